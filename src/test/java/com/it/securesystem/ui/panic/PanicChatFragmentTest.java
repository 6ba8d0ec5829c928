/*
 * Opens Home with an intent targeting the panic chat for a freshly raised panic, then checks the
 * chat fragment. It verifies that the call button is hidden, that the chat page URL carries the
 * panic id, and that a gallery upload then shows up on that page. Next it feeds the web view's
 * client a host-lookup error. The error layout must replace the web view, and Retry must bring the
 * web view back with exactly one reload. The panic is cancelled at the end.
 */
package com.it.securesystem.ui.panic;

import static com.it.securesystem.ui.home.ControlRoomChatFragmentTest.attachFromGallery;
import static com.it.securesystem.ui.home.ControlRoomChatFragmentTest.awaitPicture;
import static com.it.securesystem.ui.panic.GuardProfileFragmentTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.it.securesystem.R;
import com.it.securesystem.TestSupport;
import com.it.securesystem.ui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;

/**
 * J21: the panic chat, and its error page with Retry.
 */
@RunWith(RobolectricTestRunner.class)
public class PanicChatFragmentTest {

    @Test
    public void panicChatUploadsAPictureAndShowsTheErrorPageWithRetry() throws Exception {
        TestSupport.grantLocation();
        String clientId = TestSupport.loggedInUser().getUserId();
        String panicId = GuardProfileFragmentTest.raisePanic(clientId);
        Intent notification = new Intent().putExtra("target", HomeActivity.Target.PANIC_CHAT)
                .putExtras(PanicChatFragment.buildArgs(panicId));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, notification).setup().get();
        idle();
        PanicChatFragment chat = (PanicChatFragment) home.getSupportFragmentManager().findFragmentByTag(PanicChatFragment.TAG);
        View view = chat.requireView();
        assertEquals(View.GONE, view.findViewById(R.id.ivPhoneCallBtn).getVisibility());
        WebView web = view.findViewById(R.id.wvChat);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith(TestSupport.BASE_URL + "chat/clientWithPanicChat") && page.contains("panic_id=" + panicId));
        attachFromGallery(home, chat);
        awaitPicture(page);

        // A dynamic proxy answers getUrl with the chat page's URL and every other call with true,
        // so checks such as isForMainFrame read as true.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(page) : true);
        // The error goes straight to the client the fragment set on the web view, the same path a
        // failed load takes.
        shadowOf(web).getWebViewClient().onReceivedError(web, request, new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        // Idling 600 ms lets posted and delayed main-looper work run before the visibilities are
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        View error = view.findViewById(R.id.webPageErrorLayout);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        view.findViewById(R.id.btRetry).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        // Retry must reload the web view exactly once.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        GuardProfileFragmentTest.cancel(clientId, panicId);
    }
}
