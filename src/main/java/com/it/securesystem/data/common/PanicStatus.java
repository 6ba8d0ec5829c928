/*
 * Panic request states, encoded as the string codes "1" through "6".
 */
package com.it.securesystem.data.common;

public interface PanicStatus {

    String OPEN = "1";
    String REQUEST_SEND = "2";
    String GUARD_ON_THE_WAY = "3";
    String CLOSED = "4";
    String CANCEL = "5";
    String COMPLETED = "6";
}
