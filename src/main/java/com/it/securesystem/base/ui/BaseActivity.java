/*
 * Base for the app's activities. It adds slide transitions on open and finish, plain and
 * DynamicToast messages, fragment swapping with optional back-stack entries, connectivity checks,
 * and access to the App singleton's Prefs. Subclasses supply showLoading and hideLoading.
 * handleRequestFailure hides loading and then picks which message to show, taking the same
 * arguments as Request.onFailure.
 */
package com.it.securesystem.base.ui;

import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.it.securesystem.App;
import com.it.securesystem.R;
import com.it.securesystem.data.local.Prefs;
import com.it.securesystem.utils.NetworkUtils;
import com.it.securesystem.utils.StringUtils;
import com.it.securesystem.utils.SystemUtils;
import com.pranavpandey.android.dynamic.toasts.DynamicToast;

public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = BaseActivity.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slides the new screen in from the right as it opens; finish plays the matching
        // slide-out.
        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
    }

    protected final void displayToast(CharSequence s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    protected final void displayToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    protected final void displayRedToast(CharSequence s) {
        // Red toast via DynamicToast, using the colour set in App; the text goes through
        // StringUtils.nonNull, and the call runs inside SystemUtils.tryCatch.
        SystemUtils.tryCatch(TAG, () ->
                DynamicToast.make(this, StringUtils.nonNull(s)).show()
        );
    }

    protected final void displayRedToast(int resId) {
        displayRedToast(getString(resId));
    }

    protected final <T extends Fragment> boolean isCurrentFragment(int containerId, Class<T> cls) {
        // isInstance is false for null, so an empty container gives false; subclasses of cls also
        // count as a match.
        return cls.isInstance(getSupportFragmentManager().findFragmentById(containerId));
    }

    protected final <T extends Fragment> boolean isCurrentFragment(String tag, Class<T> cls) {
        return cls.isInstance(getSupportFragmentManager().findFragmentByTag(tag));
    }

    protected void displayError(String err) {
        displayToast(err);
    }

    protected final void displayInternetIssue() {
        displayRedToast(R.string.msg_internet_issue);
    }

    protected final boolean isOnline() {
        return NetworkUtils.isNetworkAvailable(this);
    }

    protected final boolean isOffline() {
        return !isOnline();
    }

    protected final void replaceFragment(int containerId, Fragment fragment, String tag, boolean withBackStack, boolean unnamed) {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        // The first two animations play on enter and exit; the last two play when this entry is
        // popped, sliding back to the right.
        t.setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_left,
                R.anim.slide_in_left,
                R.anim.slide_out_right
        );
        t.replace(containerId, fragment, tag);
        if (withBackStack) {
            // An unnamed entry has a null name, so it cannot be popped by tag.
            if (unnamed) {
                t.addToBackStack(null);
            } else
                t.addToBackStack(tag);
        }
        t.commit();
    }

    protected final void removeFragment(String tag) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag(tag);
        // Does nothing when no fragment has the tag.
        if (fragment != null)
            manager.beginTransaction().remove(fragment).commit();
    }

    /**
     * Same as the tagged replaceFragment but fades instead of sliding; with only two animations
     * set, popping plays none.
     */
    protected final void replaceFragmentFade(int containerId, Fragment fragment, String tag, boolean withBackStack, boolean unnamed) {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.setCustomAnimations(
                android.R.anim.fade_in,
                android.R.anim.fade_out
        );
        t.replace(containerId, fragment, tag);
        if (withBackStack) {
            if (unnamed)
                t.addToBackStack(null);
            else
                t.addToBackStack(tag);
        }
        t.commit();
    }

    /**
     * No tag and no back-stack entry, so Back cannot undo this replacement.
     */
    protected final void replaceFragment(int containerId, Fragment fragment) {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.setCustomAnimations(
                android.R.anim.fade_in,
                android.R.anim.fade_out
        );
        t.replace(containerId, fragment);
        t.commit();
    }

    protected final Prefs getPrefs() {
        // Goes through the App singleton, so App.onCreate must have run.
        return App.getInstance().getPrefs();
    }

    /**
     * The stored user's id; not named getUserId, which Context already declares.
     */
    protected final String getCurrentUserId() {
        return getPrefs().getUserId();
    }

    /**
     * Always hides loading first. A message takes precedence over the cancelled flag; cancelled
     * with no message shows nothing here.
     */
    protected final void handleRequestFailure(boolean cancelled, boolean displayMessage, String msg) {
        // Takes the same three values as Request.onFailure, so a callback can forward them
        // unchanged.
        hideLoading();
        if (displayMessage)
            displayRedToast(msg);
        else if (!cancelled)
            displayServerError();
    }

    protected final void displayServerError() {
        displayRedToast(R.string.msg_server_error);
    }

    protected abstract void showLoading();

    protected abstract void hideLoading();

    protected final int getInt(int resId) {
        return getResources().getInteger(resId);
    }

    protected final void removeAllFragments() {
        FragmentManager fm = getSupportFragmentManager();
        // The count is read once; each popBackStackImmediate removes one entry synchronously, so
        // the loop empties the back stack.
        for (int i = fm.getBackStackEntryCount(); i > 0; --i)
            fm.popBackStackImmediate();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish; 0 means no enter animation for the revealed screen while this
        // one slides out to the right.
        overridePendingTransition(0, R.anim.slide_out_right);
    }

    protected final String getFcmToken() {
        return getPrefs().getFcmToken();
    }
}
