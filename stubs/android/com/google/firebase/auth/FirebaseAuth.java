// Stand-in for Firebase Auth's FirebaseAuth (firebase-auth is not served here): only what the app calls.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

/**
 * Signs in only with the code PhoneAuthProvider made for the credential's verification id.
 */
public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<Void> signInWithCredential(PhoneAuthCredential credential) {
        String code = PhoneAuthProvider.sSentCodes.get(credential.mVerificationId);
        if (code != null && code.equals(credential.mSmsCode)) {
            return Tasks.forResult(null);
        }
        return Tasks.forException(new FirebaseException("The verification code is invalid."));
    }
}
