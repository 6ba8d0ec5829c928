/*
 * Opens Home from a notification-style intent that targets the guard chat, then checks the chat
 * fragment built from buildArgs. It verifies the title, the chat page URL carrying the guard and
 * client ids, the call button's permission path, and a camera upload that ends in an image
 * preview. The camera and picture helpers come from the control room chat test; idle and text come
 * from the guard profile test.
 */
package com.it.securesystem.ui.panic;

import static com.it.securesystem.ui.home.ControlRoomChatFragmentTest.attachFromCamera;
import static com.it.securesystem.ui.home.ControlRoomChatFragmentTest.awaitPicture;
import static com.it.securesystem.ui.panic.GuardProfileFragmentTest.idle;
import static com.it.securesystem.ui.panic.GuardProfileFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;

import com.it.securesystem.R;
import com.it.securesystem.TestSupport;
import com.it.securesystem.ui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * J20: the guard chat.
 */
@RunWith(RobolectricTestRunner.class)
public class GuardChatFragmentTest {

    @Test
    public void guardChatCallsTheGuardUploadsACameraPictureAndPreviewsIt() throws Exception {
        TestSupport.grantLocation();
        String clientId = TestSupport.loggedInUser().getUserId();
        // The target extra, merged with the fragment's own arguments, is what makes Home open the
        // guard chat directly.
        Intent notification = new Intent().putExtra("target", HomeActivity.Target.GUARD_CHAT)
                .putExtras(GuardChatFragment.buildArgs("12", "Anele Dlamini", "+27821110012", "", -1));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, notification).setup().get();
        idle();
        GuardChatFragment chat = (GuardChatFragment) home.getSupportFragmentManager().findFragmentByTag(GuardChatFragment.TAG);
        View view = chat.requireView();
        assertEquals("Anele Dlamini", text(view, R.id.tvTitle));
        String page = shadowOf((WebView) view.findViewById(R.id.wvChat)).getLastLoadedUrl();
        assertTrue(page, page.startsWith(TestSupport.BASE_URL + "chat/clientWithGuardChat")
                && page.contains("guard_id=12") && page.contains("client_id=" + clientId));

        view.findViewById(R.id.ivPhoneCallBtn).performClick();
        // The click asks for the phone permission. The test grants it in the shadow application
        // and replays the result to Home, which must then start a dial intent for the number given
        // to buildArgs.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("tel:+27821110012", shadowOf(home).getNextStartedActivity().getDataString());

        attachFromCamera(home, chat);
        // The value from awaitPicture is passed to handleimageClick. After idling, the preview
        // fragment must be present under its tag in the chat's child manager.
        chat.handleimageClick(awaitPicture(page));
        idle();
        assertNotNull(chat.getChildFragmentManager().findFragmentByTag("ImagePreviewFragment"));
    }
}
