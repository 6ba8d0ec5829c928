/*
 * Lets the verification helper report code delivery, failure and completion to the fragment that
 * owns it.
 */
package com.it.securesystem.support.firebasehelper;

interface PhoneVerificationCallback {
    void onCodeSent();

    void onVerificationFailed(Exception exception);

    void onVerificationCompleted(String phoneNumber);
}
