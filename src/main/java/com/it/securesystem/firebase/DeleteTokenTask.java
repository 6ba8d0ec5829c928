/*
 * Deletes the Firebase instance ID off the main thread, allowing one run at a time through the
 * static sInstance. Starting a new run cancels the previous one with interruption, and cancel()
 * clears it. The callbacks frame the work: onStart runs before the blocking call and onComplete
 * after it.
 */
package com.it.securesystem.firebase;

import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;
import com.it.securesystem.support.Debug;

import java.io.IOException;

public class DeleteTokenTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = DeleteTokenTask.class.getSimpleName();
    private static DeleteTokenTask sInstance;
    private final Callbacks mCallbacks;

    private DeleteTokenTask(Callbacks callbacks) {
        this.mCallbacks = callbacks;
    }

    public static void execute(final Callbacks callbacks) {
        if (sInstance != null) {
            sInstance.cancel(true);
        }
        sInstance = new DeleteTokenTask(callbacks);
        sInstance.execute();
    }

    public static void cancel() {
        if (sInstance != null) {
            sInstance.cancel(true);
        }
        sInstance = null;
    }

    @Override
    protected void onPreExecute() {
        mCallbacks.onStart();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (IOException e) {
            Debug.LogE(TAG, e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        mCallbacks.onComplete();
    }

    public interface Callbacks {
        void onStart();

        void onComplete();
    }
}
