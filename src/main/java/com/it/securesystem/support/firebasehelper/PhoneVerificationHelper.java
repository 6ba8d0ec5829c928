/*
 * The steps of a phone OTP flow: request a code, check a typed code, and resend; requestOTP must
 * run first.
 */
package com.it.securesystem.support.firebasehelper;

import android.app.Activity;

interface PhoneVerificationHelper {
    void requestOTP(String countryCode, String phoneNumber, Activity activity);

    void verifyOTP(String otp);

    void resendOTP(Activity activity);
}
