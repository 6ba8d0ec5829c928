/*
 * Sets up process-wide state when the application starts. It stores itself in a static field that
 * getInstance returns, gives DynamicToast a default accent background, builds the shared Prefs
 * object and registers two notification channels. The base activity, fragment and dialog classes
 * reach preferences through App.getInstance().getPrefs(), so they rely on onCreate having already
 * run.
 */
package com.it.securesystem;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.it.securesystem.data.local.Prefs;
import com.it.securesystem.support.CommonConstants;
import com.it.securesystem.support.Debug;
import com.it.securesystem.utils.SystemUtils;
import com.pranavpandey.android.dynamic.toasts.DynamicToast;

public class App extends Application {

    private static final String TAG = App.class.getSimpleName();

    /**
     * Assigned in onCreate; getInstance returns null until then.
     */
    private static App sInstance;
    /**
     * Shared preferences wrapper returned by getPrefs; built in onCreate and built again lazily if
     * it is still null.
     */
    private Prefs mPrefs;

    public static synchronized App getInstance() {
        return sInstance;
    }

    public App() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so code that runs during the rest of onCreate can already call
        // getInstance.
        sInstance = this;
        // Applied once at start-up, before any red toast in the base screens calls
        // DynamicToast.make.
        DynamicToast.Config
                .getInstance()
                .setDefaultBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent))
                .apply();

        mPrefs = new Prefs(this);

        createGeneralNotificationChannel();
        createLocationServiceNotificationChannel();

    }

    private void createGeneralNotificationChannel() {
        try {

            // Notification channels exist only from API 26 (O); on older versions this block is
            // skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(
                        CommonConstants.NOTIFICATION_CHANNEL_ID,
                        getString(R.string.general_notification_title),
                        NotificationManager.IMPORTANCE_DEFAULT
                );
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // getSystemService can return null, so the channel is only registered when a
                // manager is available.
                if (notificationManager != null)
                    notificationManager.createNotificationChannel(notificationChannel);
            }

        } catch (Exception e) {
            // A failure while creating the channel is logged and swallowed, so start-up goes on.
            Debug.LogE(TAG, e);
        }
    }

    private void createLocationServiceNotificationChannel() {
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(
                        CommonConstants.LOCATION_SERVICE_NOTIFICATION_CHANNEL_ID,
                        getString(R.string.location_service_notification_title),
                        NotificationManager.IMPORTANCE_DEFAULT
                );
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // A null sound makes notifications on this channel silent, while the general
                // channel keeps its default sound.
                notificationChannel.setSound(null, null);
                if (notificationManager != null)
                    notificationManager.createNotificationChannel(notificationChannel);
            }

        } catch (Exception e) {
            Debug.LogE(TAG, e);
        }
    }

    public synchronized Prefs getPrefs() {
        // Builds Prefs if none exists yet; synchronized, so concurrent first callers end up
        // sharing one instance.
        return mPrefs == null ? (mPrefs = new Prefs(this)) : mPrefs;
    }

    public void displayInternetIssue() {
        // Uses the application context, so it needs no activity; the toast is built and shown
        // inside SystemUtils.tryCatch under TAG.
        SystemUtils.tryCatch(TAG, () -> DynamicToast.make(this, getString(R.string.msg_internet_issue)).show());
    }
}
