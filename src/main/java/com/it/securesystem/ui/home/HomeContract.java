package com.it.securesystem.ui.home;

/**
 * Actions that HomeActivity exposes. HomeActivity is the implementation.
 */
interface HomeContract {

    void logout();

    void isKeyboardVisible(boolean isVisible);
}
