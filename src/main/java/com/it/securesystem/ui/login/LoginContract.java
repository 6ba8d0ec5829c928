/*
 * Callbacks that login-flow fragments use to ask their host activity to switch screens or report
 * results; FragmentContract lets a fragment decide back handling.
 */
package com.it.securesystem.ui.login;

import androidx.annotation.NonNull;

public interface LoginContract {
    void displayRegister(@NonNull String email);
    void displayLogin();
    void displayForgotPassword(@NonNull String email);
    void displayTNC();

    void mobileNoUpdateRequired();
    void loginSuccessful();
    void registrationSuccessful();

    interface FragmentContract {
        boolean canGoBack();
    }
}
