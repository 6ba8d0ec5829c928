/*
 * Checks how notification extras become a HomeActivity intent with a target extra. The first test
 * goes end to end: MsgService gets a chat payload and posts a notification. The notification's
 * content intent is fed to SplashActivity, whose forwarded intent then opens HomeActivity on the
 * guard chat with the sender's id and name. The second test calls
 * LaunchHelper.isLaunchedFromNotification through route() for each kind of extras, including those
 * it must leave alone.
 */
package com.it.securesystem.ui.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.it.securesystem.TestSupport;
import com.it.securesystem.firebase.MsgService;
import com.it.securesystem.firebase.MsgServiceTest;
import com.it.securesystem.ui.home.HomeActivity;
import com.it.securesystem.ui.panic.GuardChatFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J2: opening the app from a notification, and LaunchHelper's routing by the extras.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchFromNotificationTest {

    @Test
    public void tappingAGuardChatNotificationOpensThatChat() throws Exception {
        TestSupport.loggedInUser();
        TestSupport.grantLocation();
        // The payload is delivered by calling onMessageReceived directly on a set-up service
        // instance.
        MsgService service = Robolectric.setupService(MsgService.class);
        service.onMessageReceived(MsgServiceTest.message("Thabo Nkosi", "Sent you a picture", "type", "chat",
                "chat_type", "guard", "sender_id", "11",
                "sender_detail", "{\"sender_id\":\"11\",\"fname\":\"Thabo Nkosi\",\"mobile\":\"+27821110011\"}"));
        // The notification is looked up under id 11, the same value as sender_id in the payload.
        Notification n = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(11);

        // getSavedIntent gives the Intent inside the content PendingIntent, so the splash starts
        // exactly as a tap would.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        // No looper time is advanced before this check, so the splash forwards and finishes during
        // setup.
        assertTrue(splash.isFinishing());
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.Target.GUARD_CHAT, home.getIntExtra("target", -1));

        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The guard_id and fname arguments must come from the sender_detail JSON in the payload.
        GuardChatFragment chat = (GuardChatFragment) activity.getSupportFragmentManager().findFragmentByTag(GuardChatFragment.TAG);
        assertNotNull(chat);
        assertEquals("11", chat.getArguments().getString("guard_id"));
        assertEquals("Thabo Nkosi", chat.getArguments().getString("fname"));
    }

    /**
     * The screen LaunchHelper opens for these extras, or null when it leaves the plain start.
     */
    private static Intent route(Intent extras) {
        // A built but never created Activity is enough to start another from. The started intent
        // is then read back from its shadow.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // A false return means LaunchHelper left the normal start alone, which the callers see as
        // null.
        return LaunchHelper.isLaunchedFromNotification(activity, extras) ? shadowOf(activity).getNextStartedActivity() : null;
    }

    private static Intent chat(String chatType) {
        return new Intent().putExtra("type", "chat").putExtra("chat_type", chatType);
    }

    @Test
    public void routesByTheExtras() {
        // A subject extra sends even a guard chat to FEEDS.
        Intent feeds = route(chat("guard").putExtra("subject", "Safety tip"));
        assertEquals(HomeActivity.Target.FEEDS, feeds.getIntExtra("target", -1));
        assertEquals(HomeActivity.Target.HOME, route(new Intent().putExtra("type", "general")).getIntExtra("target", -1));
        // panic_id is taken from sender_id inside the sender_detail JSON, so {"sender_id":"42"}
        // gives "42".
        Intent panic = route(chat("panic").putExtra("sender_detail", "{\"sender_id\":\"42\"}"));
        assertEquals(HomeActivity.Target.PANIC_CHAT, panic.getIntExtra("target", -1));
        assertEquals("42", panic.getStringExtra("panic_id"));
        assertEquals(HomeActivity.Target.CONTROL_ROOM_CHAT, route(chat("controlroom")).getIntExtra("target", -1));
        // A missing or unparseable sender_detail still routes to GUARD_CHAT. guard_id is then an
        // empty string rather than absent.
        for (Intent noSender : new Intent[]{chat("guard"), chat("guard").putExtra("sender_detail", "not json")}) {
            Intent guard = route(noSender);
            assertEquals(HomeActivity.Target.GUARD_CHAT, guard.getIntExtra("target", -1));
            assertEquals("", guard.getStringExtra("guard_id"));
        }
        // Location notifications, unknown chat types and unknown types all leave the normal start,
        // so route gives null.
        assertNull(route(new Intent().putExtra("is_location_notification", true).putExtra("subject", "x")));
        assertNull(route(chat("other")));
        assertNull(route(new Intent().putExtra("type", "other")));
    }
}
