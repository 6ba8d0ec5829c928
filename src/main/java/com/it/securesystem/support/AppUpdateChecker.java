/*
 * Drives the Play Core in-app update flow for one activity and asks only for immediate updates.
 * The owning activity creates it and calls check() to look for an update. It also forwards its
 * onResume(), so an immediate update already under way is shown again, and its onActivityResult(),
 * so the outcome is matched by REQUEST_CODE and logged when it is not RESULT_OK. Both lookups are
 * asynchronous Play Core tasks, and errors inside their listeners are caught and printed rather
 * than thrown.
 */
package com.it.securesystem.support;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

public class AppUpdateChecker {
    private static final String TAG = AppUpdateChecker.class.getSimpleName();

    /**
     * Request code used by both startUpdateFlowForResult calls and checked in onActivityResult; it
     * must differ from the activity's other request codes.
     */
    private static final int REQUEST_CODE = 283;

    private final Activity activity;
    private final AppUpdateManager manager;

    public AppUpdateChecker(Activity activity) {
        this.activity = activity;
        this.manager = AppUpdateManagerFactory.create(activity);
    }

    public void check() {
        final Task<AppUpdateInfo> appUpdateInfo = manager.getAppUpdateInfo();
        appUpdateInfo.addOnCompleteListener(task -> {
            try {
                // getResult() throws when the lookup task failed; the catch below absorbs that, so
                // a failed lookup starts nothing.
                if (task.getResult().updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && task.getResult().isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    manager.startUpdateFlowForResult(appUpdateInfo.getResult(), AppUpdateType.IMMEDIATE, activity, REQUEST_CODE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void onResume() {
        manager.getAppUpdateInfo().addOnSuccessListener(info -> {
            try {
                if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    manager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, activity, REQUEST_CODE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE && resultCode != Activity.RESULT_OK) {
            Log.e(TAG, "Update flow failed! Result code: " + resultCode);
        }
    }
}
