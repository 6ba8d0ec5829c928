package com.it.securesystem.ui.launcher;

import android.os.Bundle;
import android.os.Handler;

import com.it.securesystem.R;
import com.it.securesystem.base.ui.BaseActivity;
import com.it.securesystem.ui.home.HomeActivity;
import com.it.securesystem.ui.login.LoginActivity;
import com.it.securesystem.utils.SystemUtils;

/**
 * Waits for location permission, then routes to home or login unless a notification has already
 * opened a screen.
 */
public class SplashActivity extends BaseActivity {

    /**
     * Pause in milliseconds before routing.
     */
    private static final long REDIRECT_DELAY = 786L;

    private final Handler mHandler = new Handler();
    private final Runnable mRedirectRunnable = () -> {
        if (getPrefs().isLoggedIn()) {
            HomeActivity.startWith(this, HomeActivity.Target.HOME);

        } else {
            LoginActivity.startWith(this);
        }

        // Finishing here keeps back navigation from returning to the splash screen.
        finish();
    };

    private static final int CODE_LOCATION_PERMISSIONS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        checkAndRedirect(CODE_LOCATION_PERMISSIONS);
    }

    private void startEngine() {
        if (LaunchHelper.isLaunchedFromNotification(this, getIntent())) {
            // HomeActivity has already been started for the notification.
            finish();
            return;
        }
        mHandler.postDelayed(mRedirectRunnable, REDIRECT_DELAY);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cancels the pending redirect so it cannot open a screen after the user has left.
        mHandler.removeCallbacks(mRedirectRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash recreated on rotation posts its own redirect, so this one must not fire too.
        mHandler.removeCallbacks(mRedirectRunnable);
    }

    @Override
    protected void showLoading() {

    }

    @Override
    protected void hideLoading() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == CODE_LOCATION_PERMISSIONS) {
            checkAndRedirect(requestCode);
        }
    }

    private void checkAndRedirect(int requestCode) {
        // Nothing proceeds without permission. Dismissing the alert closes the app, and each
        // permission result runs this check again.
        if (SystemUtils.hasLocationPermissions(this)) {
            startEngine();
            return;
        }

        SystemUtils.displayAlert(this, null, R.string.msg_location_permissions,
                R.string.label_show_permissions_request_dialog, R.string.label_dismiss,
                () -> SystemUtils.requestLocationPermissions(this, requestCode), this::finish);
    }
}
