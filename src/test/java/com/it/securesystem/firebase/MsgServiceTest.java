/*
 * Plays the Firebase host's part against MsgService: a new token is handed in, then messages built
 * as FCM delivers them. The test checks that the token lands in the app's prefs and that a
 * data-only message posts nothing. It also checks that a message with a notification part posts
 * one notification keyed by its sender_id, on the "ss" channel, whose tap opens SplashActivity
 * with the message data as extras. `message` is public static so it builds the same bundles
 * wherever it is called.
 */
package com.it.securesystem.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.it.securesystem.App;
import com.it.securesystem.ui.launcher.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * J3: Firebase's part played as its host would: a new token, then a message with a notification
 * and one with data only.
 */
@RunWith(RobolectricTestRunner.class)
public class MsgServiceTest {

    /**
     * A message as FCM hands it over: data pairs, plus a notification part when a title is given.
     */
    public static RemoteMessage message(String title, String body, String... data) {
        // The bundle carries the raw key/value pairs that the RemoteMessage constructor wraps, so
        // the service sees the same shape as a real delivery.
        Bundle bundle = new Bundle();
        // Strings are read two at a time as key then value, so data must hold an even count. For
        // example ("type", "general", "sender_id", "7") gives type=general and sender_id=7.
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        // A null title leaves out every notification key, giving a data-only message.
        if (title != null) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.notification.title", title);
            bundle.putString("gcm.notification.body", body);
        }
        // RemoteMessage wraps the bundle directly, with no Firebase app or network behind it.
        return new RemoteMessage(bundle);
    }

    @Test
    public void storesTheTokenAndShowsMessagesWithANotificationOnly() {
        // setupService creates the service and runs onCreate, so its callbacks can be called
        // directly, as the host would.
        MsgService service = Robolectric.setupService(MsgService.class);
        service.onNewToken("token-1");
        assertEquals("token-1", App.getInstance().getPrefs().getFcmToken());

        ShadowNotificationManager manager = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
        // Same data as the next message but with no title: nothing may be posted, so data-only
        // pushes stay silent.
        service.onMessageReceived(message(null, null, "type", "general", "sender_id", "7"));
        assertEquals(0, manager.size());

        service.onMessageReceived(message("Control room", "A guard is on the way", "type", "general", "sender_id", "7"));
        assertEquals(1, manager.size());
        // The notification is looked up by id 7, the sender_id sent, so each sender gets its own
        // notification slot.
        Notification notification = manager.getNotification(7);
        assertEquals("ss", notification.getChannelId());
        assertEquals("A guard is on the way", shadowOf(notification).getContentText());
        // The pending intent is unwrapped to the Intent it will fire, so its target and extras can
        // be checked.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("general", tap.getStringExtra("type"));
        assertEquals("7", tap.getStringExtra("sender_id"));

        // A later push keeps the earlier notification's tap on its own message.
        service.onMessageReceived(message("Guard", "I am at your gate", "type", "chat", "chat_type", "guard", "sender_id", "41"));
        // A second sender_id (41) gives a second notification. The first one's intent still says
        // 7, so the later intent did not overwrite its extras.
        assertEquals("41", shadowOf(manager.getNotification(41).contentIntent).getSavedIntent().getStringExtra("sender_id"));
        assertEquals("7", shadowOf(manager.getNotification(7).contentIntent).getSavedIntent().getStringExtra("sender_id"));
    }
}
