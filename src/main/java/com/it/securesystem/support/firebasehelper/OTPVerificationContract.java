/*
 * Receives the final outcome of phone OTP verification: either the verified number or the failure.
 */
package com.it.securesystem.support.firebasehelper;

public interface OTPVerificationContract {
    void onOTPVerified(String phoneNumber);

    void onOTPVerificationFailed(Exception exception);
}
