/*
 * Handles Firebase Cloud Messaging for the app. A refreshed registration token is saved to the app
 * preferences. An incoming message that carries both a notification and a data payload is shown as
 * a system notification, which opens SplashActivity with every data entry copied in as an Intent
 * extra. The notification id comes from the sender_id data value when present, otherwise from the
 * current time.
 */
package com.it.securesystem.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.it.securesystem.App;
import com.it.securesystem.R;
import com.it.securesystem.support.CommonConstants;
import com.it.securesystem.ui.launcher.SplashActivity;
import com.it.securesystem.utils.StringUtils;

import java.util.Map;

public class MsgService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Each rotation overwrites the previously stored token.
        App.getInstance().getPrefs().setFcmToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        Map<String, String> data = remoteMessage.getData();

        // A message that lacks either payload is dropped silently, so a data-only message produces
        // no notification.
        if (data != null && notification != null) {
            Intent intent = new Intent(this, SplashActivity.class);
            for (String key : data.keySet()) {
                String value = data.get(key);
                intent.putExtra(key, value);
            }

            String title = StringUtils.nonNull(notification.getTitle());
            String body = StringUtils.nonNull(notification.getBody());
            sendNotification(title, body, intent, getNotificationId(data));
        }
    }

    private void sendNotification(String title, String body, Intent intent, int notificationId) {
        String appName = getString(R.string.app_name);
        // With CLEAR_TOP and SINGLE_TOP, an existing SplashActivity in the task is brought forward
        // with the activities above it cleared, and it receives the extras through onNewIntent
        // instead of a second instance being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Keyed by the notification id, so each notification keeps its own message's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        int defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CommonConstants.NOTIFICATION_CHANNEL_ID);
        // An empty title falls back to the app name.
        builder.setContentTitle(title.isEmpty() ? appName : title);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.mipmap.notification_icon);
        builder.setLargeIcon(bitmap);
        builder.setContentText(body);
        builder.setDefaults(defaults);
        builder.setLights(1, 500, 1000);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        Notification notification = builder.build();
        // Set on the built Notification so that tapping it also removes it from the shade.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(notificationId, notification);
        }

    }

    private int getNotificationId(Map<String, String> data) {
        // Narrowing the millisecond time to int keeps only the low 32 bits. The fallback id can
        // therefore be negative, and it changes every millisecond.
        int notificationId = Long.valueOf(System.currentTimeMillis()).intValue();
        if (data.containsKey("sender_id")) {
            String val = data.get("sender_id");
            // The time-based id is passed as the fallback, so a sender_id that
            // StringUtils.getIntValue cannot use leaves that id in place. Messages with the same
            // numeric sender_id share an id, and each one replaces the previous notification.
            notificationId = StringUtils.getIntValue(val, notificationId);
        }
        return notificationId;
    }
}
