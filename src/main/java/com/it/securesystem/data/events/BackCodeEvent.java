/*
 * Immutable event carrying an integer back code, where NO_CODE (-1) means none.
 */
package com.it.securesystem.data.events;

public final class BackCodeEvent {

    public static final int NO_CODE = -1;
    public final int backCode;

    public BackCodeEvent(int backCode) {
        this.backCode = backCode;
    }
}
