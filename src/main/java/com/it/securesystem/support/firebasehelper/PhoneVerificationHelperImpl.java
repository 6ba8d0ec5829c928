/*
 * Implements the OTP steps with Firebase phone auth. requestOTP stores the full number and starts
 * verification. Firebase's onCodeSent then stores the verification id and resend token, which
 * verifyOTP and resendOTP depend on. Every outcome is passed to the single callback: automatic
 * completion, a successful sign-in or a failure.
 */
package com.it.securesystem.support.firebasehelper;

import android.app.Activity;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.concurrent.TimeUnit;

class PhoneVerificationHelperImpl implements PhoneVerificationHelper {

    private final PhoneVerificationCallback callback;
    /**
     * Empty until onCodeSent arrives; verifyOTP builds its credential from whatever value is held
     * here.
     */
    private String verificationId = "";
    /**
     * Null until the first code is sent, and while it is null resendOTP does nothing.
     */
    private PhoneAuthProvider.ForceResendingToken forceResendingToken = null;
    private String phoneNumber = "";

    public PhoneVerificationHelperImpl(PhoneVerificationCallback callback) {
        this.callback = callback;
    }

    private final PhoneAuthProvider.OnVerificationStateChangedCallbacks firebaseCallback = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        @Override
        public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
            // Reports the stored full number; the credential passed in is not used here.
            callback.onVerificationCompleted(phoneNumber);
        }

        @Override
        public void onVerificationFailed(FirebaseException e) {
            callback.onVerificationFailed(e);
        }

        @Override
        public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
            PhoneVerificationHelperImpl.this.verificationId = verificationId;
            PhoneVerificationHelperImpl.this.forceResendingToken = forceResendingToken;
            callback.onCodeSent();
        }

    };

    @Override
    public void requestOTP(String countryCode, String phoneNumber, Activity activity) {
        // The country code and number are joined with no separator, so "+1" and "5550100" become
        // "+15550100".
        this.phoneNumber = countryCode.concat(phoneNumber);
        // Codes time out after 60 seconds; progress arrives on firebaseCallback, tied to the given
        // activity.
        PhoneAuthProvider.getInstance()
                .verifyPhoneNumber(this.phoneNumber,
                        60, TimeUnit.SECONDS,
                        activity, firebaseCallback);
    }

    @Override
    public void verifyOTP(String otp) {
        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(verificationId, otp))
                .addOnSuccessListener(authResult -> callback.onVerificationCompleted(phoneNumber))
                .addOnFailureListener(callback::onVerificationFailed);
    }

    @Override
    public void resendOTP(Activity activity) {
        // Reuses the stored full number, so it relies on an earlier requestOTP.
        if (forceResendingToken != null) {
            PhoneAuthProvider.getInstance()
                    .verifyPhoneNumber(phoneNumber,
                            60, TimeUnit.SECONDS,
                            activity, firebaseCallback, forceResendingToken);
        }
    }
}
