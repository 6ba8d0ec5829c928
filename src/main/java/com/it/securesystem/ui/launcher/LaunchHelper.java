package com.it.securesystem.ui.launcher;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.it.securesystem.data.common.NotificationSenderDetails;
import com.it.securesystem.support.Debug;
import com.it.securesystem.ui.home.HomeActivity;
import com.it.securesystem.ui.panic.GuardChatFragment;
import com.it.securesystem.ui.panic.PanicChatFragment;
import com.it.securesystem.utils.StringUtils;

final class LaunchHelper {

    private static final String TAG = LaunchHelper.class.getSimpleName();

    private LaunchHelper() { }

    /**
     * Returns true only when it has already started HomeActivity, in which case the caller should
     * finish.
     */
    static boolean isLaunchedFromNotification(Activity activity, Intent intent) {

        // Location notifications go through the normal splash flow.
        boolean isFromLocationService = intent.getBooleanExtra("is_location_notification", false);
        if (isFromLocationService) {
            return false;
        }

        String subject = intent.getStringExtra("subject");
        // A "subject" extra opens feeds whatever the "type" is.
        if (subject != null) {
            HomeActivity.startWith(activity, HomeActivity.Target.FEEDS);
            return true;
        }

        // nonNull guards the switch, which throws on a null String.
        String type = StringUtils.nonNull(intent.getStringExtra("type"));
        switch (type) {
            case "general":
                HomeActivity.startWith(activity, HomeActivity.Target.HOME);
                return true;

            case "chat":
                return launchChat(activity, intent);
        }

        return false;
    }

    private static boolean launchChat(Activity activity, Intent intent) {

        String chatType = StringUtils.nonNull(intent.getStringExtra("chat_type"));
        NotificationSenderDetails senderDetails;
        try {
            String json = intent.getStringExtra("sender_detail");
            // If the sender JSON is missing or fails to parse, empty details are used so that the
            // chat still opens.
            senderDetails = new Gson().fromJson(json, NotificationSenderDetails.class);
            if (senderDetails == null) senderDetails = new NotificationSenderDetails();

        } catch (Exception e) {
            e.printStackTrace();
            senderDetails = new NotificationSenderDetails();
            Debug.LogE(TAG, e);
        }

        switch (chatType) {
            case "panic":
                HomeActivity.startWith(activity, HomeActivity.Target.PANIC_CHAT,
                        PanicChatFragment.buildArgs(senderDetails.getId()));
                return true;

            case "guard":
                HomeActivity.startWith(activity, HomeActivity.Target.GUARD_CHAT,
                        GuardChatFragment.buildArgs(
                                senderDetails.getId(),
                                senderDetails.getFullName(),
                                senderDetails.getMobileNumber(),
                                senderDetails.getAvatar(),
                                -1));
                return true;

            // The control room chat does not use the sender details.
            case "controlroom":
                HomeActivity.startWith(activity, HomeActivity.Target.CONTROL_ROOM_CHAT);
                return true;
        }

        return false;
    }


}
