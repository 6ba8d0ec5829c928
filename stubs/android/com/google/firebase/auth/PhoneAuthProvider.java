// Stand-in for Firebase Auth's PhoneAuthProvider (firebase-auth is not served here): only what the app calls.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Sends no SMS: each request makes up a 6-digit code, writes it to the log as the SMS would carry
 * it, and hands a new verification id to onCodeSent.
 */
public class PhoneAuthProvider {

    private static final String TAG = "FirebaseAuthStandIn";
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    /**
     * Code sent for each verification id; FirebaseAuth checks credentials against it.
     */
    static final Map<String, String> sSentCodes = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks, null);
    }

    /**
     * onCodeSent is posted to the main looper, as the real SMS arrives later.
     */
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks,
                                  ForceResendingToken token) {
        String code = String.format(Locale.US, "%06d", mRandom.nextInt(1000000));
        String verificationId = UUID.randomUUID().toString();
        sSentCodes.put(verificationId, code);
        Log.i(TAG, "SMS to " + phoneNumber + ": " + code + " is your verification code.");
        new Handler(Looper.getMainLooper()).post(
                () -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    public static class ForceResendingToken {
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException exception);

        public abstract void onCodeSent(String verificationId, ForceResendingToken token);
    }
}
