/*
 * Base for fragment screens. onCreateView is final and only inflates getRootLayoutId, so
 * subclasses cannot replace view creation. Helpers give argument access, connectivity checks,
 * toasts, and preferences from the App singleton. Loading display is left to subclasses, and
 * handleRequestFailure picks the failure message.
 */
package com.it.securesystem.base.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.it.securesystem.App;
import com.it.securesystem.R;
import com.it.securesystem.data.local.Prefs;
import com.it.securesystem.support.Debug;
import com.it.securesystem.utils.NetworkUtils;
import com.it.securesystem.utils.StringUtils;
import com.pranavpandey.android.dynamic.toasts.DynamicToast;

@SuppressWarnings("ALL")
public abstract class BaseFragment extends Fragment {

    private static final String TAG = BaseFragment.class.getSimpleName();


    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getRootLayoutId(), container, false);
    }

    protected abstract int getRootLayoutId();

    protected final Bundle getArgs() {
        // With no arguments, a new empty Bundle is returned, so reads fall back to their defaults.
        return getArguments() != null ? getArguments() : new Bundle();
    }

    protected final boolean isOnline() {
        return NetworkUtils.isNetworkAvailable(getContext());
    }

    protected final boolean isOffline() {
        return !isOnline();
    }

    protected abstract void showLoading();

    protected abstract void hideLoading();

    protected final void displayToast(CharSequence s) {
        if (getContext() != null)
            Toast.makeText(getContext(), s, Toast.LENGTH_SHORT).show();
    }

    protected final void displayToast(int resId) {
        if (getContext() != null)
            Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    protected final void displayRedToast(CharSequence s) {
        // Returns early when detached; only the toast call itself is inside the try.
        if (getContext() == null)
            return;
        try {
            DynamicToast.make(getContext(), StringUtils.nonNull(s)).show();
        } catch (Exception e) {
            Debug.LogE(TAG, e);
        }
    }

    protected final void displayRedToast(int resId) {
        displayRedToast(getString(resId));
    }

    protected final void displayInternetIssue() {
        displayRedToast(R.string.msg_internet_issue);
    }

    protected final void displayServerError() {
        displayRedToast(R.string.msg_server_error);
    }

    protected final boolean hasFCMToken() {
        // An empty stored token counts as no token.
        return !getFcmToken().isEmpty();
    }

    protected final String getFcmToken() {
        return getPrefs().getFcmToken();
    }

    protected final Prefs getPrefs() {
        // Reads through App.getInstance(), so App must be created first.
        return App.getInstance().getPrefs();
    }

    protected final int getInt(int resId) {
        return getResources().getInteger(resId);
    }

    /**
     * Hides loading first. A message takes precedence over cancelled; cancelled with no message
     * shows nothing.
     */
    protected final void handleRequestFailure(boolean cancelled, boolean displayMessage, String msg) {
        // Takes the arguments of Request.onFailure, hides loading, then shows msg or the server
        // error, or nothing when cancelled without a message.
        hideLoading();
        if (displayMessage)
            displayRedToast(msg);
        else if (!cancelled)
            displayServerError();
    }

    protected final String getUserId() {
        return getPrefs().getUserId();
    }
}
