/*
 * Base for full-screen dialog fragments that are not cancelable. Subclasses supply a layout,
 * loading hooks and onBackPress. onStart stretches the window to the whole screen on a white
 * background. A Back press calls onBackPress, then posts a BackCodeEvent to the default EventBus
 * carrying the BACK_CODE int from the arguments. It also holds toast, network, prefs and
 * failure-handling helpers like those in the activity and fragment bases.
 */
package com.it.securesystem.base.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.it.securesystem.App;
import com.it.securesystem.R;
import com.it.securesystem.data.events.BackCodeEvent;
import com.it.securesystem.data.local.Prefs;
import com.it.securesystem.support.Debug;
import com.it.securesystem.utils.NetworkUtils;
import com.it.securesystem.utils.StringUtils;
import com.pranavpandey.android.dynamic.toasts.DynamicToast;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseDialogFragment extends DialogFragment {
    /**
     * Key is used to identify request code when event is posted to EventBus.
     * use of EventBus depends upon implementation.
     **/
    protected static final String BACK_CODE = "back_code";

    private static final String TAG = BaseDialogFragment.class.getSimpleName();
    private boolean mOnceEntered = false;

    /**
     * Shows t only if no fragment of t's exact class already holds the tag, so repeated calls do
     * not stack duplicates; a different class under that tag does not block it.
     */
    protected static <T extends DialogFragment> void Show(T t, FragmentManager fm, String tag) {
        Fragment fragment = fm.findFragmentByTag(tag);
        if (!t.getClass().isInstance(fragment))
            t.show(fm, tag);
    }

    protected abstract int getRootLayoutId();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getRootLayoutId(), container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d != null && d.getWindow() != null) {
            // Set in onStart, when the dialog's window exists; MATCH_PARENT in both directions
            // makes the dialog fill the screen.
            d.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
    }

    protected final Bundle getArgs() {
        // With no arguments, a new empty Bundle is returned; values put into it are lost.
        return getArguments() != null ? getArguments() : new Bundle();
    }

    protected final boolean isNetworkAvailable() {
        return NetworkUtils.isNetworkAvailable(getContext());
    }

    protected abstract void showLoading();

    protected abstract void hideLoading();

    protected final void displayToast(CharSequence s) {
        if (getContext() != null)
            Toast.makeText(getContext(), s, Toast.LENGTH_SHORT).show();
    }

    protected final void displayToast(int resId) {
        try {
            if (getContext() != null)
                Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Debug.LogE(TAG, e);
        }
    }

    public final void displayRedToast(CharSequence s) {
        try {
            if (getContext() == null)
                return;
            // Returns early without a context; any exception from DynamicToast is logged under
            // TAG.
            DynamicToast.make(getContext(), StringUtils.nonNull(s)).show();
        } catch (Exception e) {
            Debug.LogE(TAG, e);
        }
    }

    public final void displayRedToast(int resId) {
        displayRedToast(getString(resId));
    }

    protected void displayError(String err) {
        displayToast(err);
    }

    public final void displayInternetIssue() {
        displayRedToast(R.string.msg_internet_issue);
    }

    protected abstract void onBackPress();

    protected final void displayServerError() {
        displayRedToast(R.string.msg_server_error);
    }

    protected final boolean isOnline() {
        return NetworkUtils.isNetworkAvailable(getContext());
    }

    protected final boolean isOffline() {
        return !isOnline();
    }

    protected final String getFcmToken() {
        return getPrefs().getFcmToken();
    }

    protected final Prefs getPrefs() {
        return App.getInstance().getPrefs();
    }

    /**
     * Hides loading first. A message takes precedence over cancelled; cancelled with no message
     * shows nothing.
     */
    protected final void handleRequestFailure(boolean cancelled, boolean displayMessage, String msg) {
        // Same branch order as in BaseActivity: loading is hidden before any message.
        hideLoading();
        if (displayMessage)
            displayRedToast(msg);
        else if (!cancelled)
            displayServerError();
    }

    public final String getUserId() {
        // The user id comes from the shared Prefs held by App.
        return getPrefs().getUserId();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Back goes first to the subclass hook and then to the event; super.onBackPressed is not
        // called, so the dialog stays open unless onBackPress closes it.
        Dialog dialog = new Dialog(getContext(), getTheme()) {
            @Override
            public void onBackPressed() {
                BaseDialogFragment.this.onBackPress();
                // Example: arguments without BACK_CODE post BackCodeEvent.NO_CODE, so listeners
                // can tell this Back apart from a coded one.
                EventBus.getDefault().post(new BackCodeEvent(getArgs().getInt(BACK_CODE, BackCodeEvent.NO_CODE)));
            }
        };
        // Not cancelable, so neither a Back press nor a tap outside closes the dialog by itself.
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            // requestFeature must run before content is set, so it is done here while the dialog
            // is being built.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setWindowAnimations(R.style.dialog_slide_animation);
        }
        return dialog;
    }

    protected final int getInt(int resId) {
        return getResources().getInteger(resId);
    }

}
