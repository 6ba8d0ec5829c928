/*
 * Creates the phone verification helper, wiring the given callback into the Firebase-based
 * implementation.
 */
package com.it.securesystem.support.firebasehelper;

public class PhoneVerificationFactory {
    public static PhoneVerificationHelper create(PhoneVerificationCallback callback) {
        return new PhoneVerificationHelperImpl(callback);
    }
}
