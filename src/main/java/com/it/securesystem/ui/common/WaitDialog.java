package com.it.securesystem.ui.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Toast;

import com.it.securesystem.R;
import com.it.securesystem.support.Debug;

/**
 * This class provides some important methods to help in smooth functioning of ui
 */

public class WaitDialog {

    /**
     * Non-cancelable "please wait" progress dialog wrapped with exception logging.
     */
    private final static String TAG = WaitDialog.class.getSimpleName();
    private ProgressDialog dialog;
    private CountDownTimer mTimer;

    public WaitDialog(Context context) {
        dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.msg_please_wait));
        dialog.setCancelable(false);
    }

    public void show() {
        try {
            // Any earlier timer is cancelled, so repeated show calls keep a single timer.
            if (mTimer != null)
                mTimer.cancel();

            // Ticks each second; once ten seconds have passed without hide(), the wait ends.
            mTimer = new CountDownTimer(60000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (millisUntilFinished <= 50000) {
                        try {
                            Toast.makeText(dialog.getContext(), R.string.msg_something_went_wrong, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Debug.LogE(TAG, e);
                        }
                        hide();
                    }
                }

                @Override
                public void onFinish() {

                }
            }.start();

            dialog.show();
        } catch (Exception e) {
            Debug.LogE(TAG, e);
        }

    }

    /**
     * Dismissing is wrapped, so calling it when the dialog is not attached only logs the
     * exception. The timer is cancelled too, so a finished wait shows no timeout toast.
     */
    public void hide() {
        try {
            if (mTimer != null)
                mTimer.cancel();
            dialog.dismiss();
        } catch (Exception e) {
            Debug.LogE(TAG, e);
        }
    }

    public void setCustomMessage(String message) {
        dialog.setMessage(message);
    }

    @Deprecated
    public void setCancelOnTouchOutside(boolean dismiss) {
        dialog.setCanceledOnTouchOutside(dismiss);
    }

    /**
     * Overrides the non-cancelable default set in the constructor.
     */
    public void setCancelable(boolean cancellable) {
        dialog.setCancelable(cancellable);
    }
}
