// Stand-in for Firebase Auth's PhoneAuthCredential (firebase-auth is not served here): only what the app calls.
package com.google.firebase.auth;

/**
 * A verification id with the code the user typed, built by PhoneAuthProvider.getCredential.
 */
public class PhoneAuthCredential {

    final String mVerificationId;
    final String mSmsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        mVerificationId = verificationId;
        mSmsCode = smsCode;
    }
}
