/*
 * Checks Home's shell. A chat reply posted straight to the server must appear as "Chat (1)" on the
 * second tab once the app polls. The bottom tabs must hide while the visible height shrinks as a
 * keyboard would make it, and return when it grows back. The third tab must open the account
 * screen. controlRoomAnswers builds its multipart request by hand, with "x" as the boundary.
 */
package com.it.securesystem.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import com.it.securesystem.R;
import com.it.securesystem.TestSupport;
import com.yinglan.alphatabs.AlphaTabsIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * J16: the tabs, the chat tab's unread badge from the 4-second sync poll, and the bottom bar
 * hiding while the keyboard shows.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Sends a picture to the control room chat as the app's chat page does; the control room
     * answers with a message the client has not read.
     */
    private static void controlRoomAnswers(String clientId) throws Exception {
        // Each part starts with "--" plus the boundary declared in the Content-Type, and the
        // closing line adds a further "--".
        String b = "--x";
        String body = b + "\r\nContent-Disposition: form-data; name=\"client_id\"\r\n\r\n" + clientId + "\r\n"
                + b + "\r\nContent-Disposition: form-data; name=\"control_room_user_id\"\r\n\r\n1\r\n"
                + b + "\r\nContent-Disposition: form-data; name=\"attachment\"; filename=\"a.png\"\r\n"
                + "Content-Type: image/png\r\n\r\npng\r\n" + b + "--\r\n";
        HttpURLConnection c = (HttpURLConnection) new URL(TestSupport.BASE_URL + "chat/send_attachment?company_id=5").openConnection();
        c.setDoOutput(true);
        // "boundary=x" must match b without its leading dashes, or the server cannot split the
        // parts.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=x");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and waits for the reply; anything but 200 fails the
        // test here.
        assertEquals(200, c.getResponseCode());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void j16_chatTabBadgeFromThePollAndBottomBarHiddenWhileTheKeyboardShows() throws Exception {
        TestSupport.grantLocation();
        String userId = TestSupport.loggedInUser().getUserId();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AlphaTabsIndicator tabs = home.findViewById(R.id.atiHome);
        controlRoomAnswers(userId);
        // Half-second steps of app time until a poll has picked up the unread reply.
        TestSupport.await("the badge", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return tabs.getTabView(1).getText().toString().equals("Chat (1)");
        });

        tabs.getTabView(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.flContainer) instanceof ControlRoomChatFragment);
        View root = home.findViewById(R.id.clRoot);
        ViewTreeObserver observer = root.getViewTreeObserver();
        // Lowering the reported display height by 800 px, at xxhdpi, mimics a keyboard taking
        // screen space. Global layout is dispatched by hand because no real layout pass follows
        // the change.
        int height = ShadowDisplay.getDefaultDisplay().getHeight();
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(height - 800);
        TestSupport.await("the keyboard", () -> {
            observer.dispatchOnGlobalLayout();
            return tabs.getVisibility() == View.GONE;
        });
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(height);
        observer.dispatchOnGlobalLayout();
        // 300 ms of app time lets any delayed reshow of the tabs run before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, tabs.getVisibility());

        // Tab 2 opens the account screen.
        tabs.getTabView(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.flContainer) instanceof AccountFragment);
    }
}
