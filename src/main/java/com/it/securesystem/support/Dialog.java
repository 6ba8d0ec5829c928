/*
 * Contract for something that can be shown and hidden on request.
 */
package com.it.securesystem.support;

public interface Dialog {

    void show();

    void hide();
}
