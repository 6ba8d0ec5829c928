/*
 * Covers the control-room chat tab and provides public helpers other chat tests reuse. attach
 * mimics the page's JavaScript bridge calling handleClick off the main thread, then presses one
 * button of the dialog that call opens. The gallery and camera helpers then answer the activity's
 * started-for-result intent, either with a registered content Uri or with a file written where the
 * app's FileProvider points. awaitPicture fetches the chat page over HTTP until it carries an
 * image, and assertUploadedSize reads the server copy's dimensions. Permissions must be granted
 * before attach, and a result is delivered only after the intent it answers has been captured.
 */
package com.it.securesystem.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.it.securesystem.App;
import com.it.securesystem.R;
import com.it.securesystem.TestSupport;
import com.it.securesystem.data.rest.location.models.ControlRoomInfo;
import com.yinglan.alphatabs.AlphaTabsIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

/**
 * J18: the control-room chat tab, and the attach / upload / unread rules the chat pages share.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlRoomChatFragmentTest {

    /**
     * Builds a solid red bitmap of the given size and compresses it at quality 90. PNG ignores the
     * quality and JPEG uses it. 2400x1600 is large enough to be scaled down; 40x30 stays as it is.
     */
    private static byte[] picture(Bitmap.CompressFormat format, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 90, out);
        return out.toByteArray();
    }

    /**
     * Calls the page's Android.handleClick on a thread of its own, as the WebView does, and picks
     * the gallery or camera button.
     */
    private static void attach(Object bridge, int button) throws Exception {
        // Cleared so the getLatestAlertDialog below returns the dialog this click opens, not one
        // left from an earlier call.
        ShadowAlertDialog.reset();
        Thread page = new Thread(() -> {
            try {
                // Reflection lets one helper drive either the WebView's registered interface
                // object or the fragment itself, whichever has handleClick(String).
                bridge.getClass().getMethod("handleClick", String.class).invoke(bridge, "attachment");
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        page.start();
        // join makes handleClick return, and post any work to the main thread, before the main
        // looper is idled.
        page.join();
        shadowOf(Looper.getMainLooper()).idle();
        // Callers pass BUTTON_POSITIVE for the gallery and BUTTON_NEUTRAL for the camera.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The user picks a 2400x1600 PNG from the gallery: a content Uri.
     */
    public static void attachFromGallery(Activity activity, Object bridge) throws Exception {
        // Granted up front so the gallery button goes straight to the chooser instead of
        // requesting the permission, as it does in the denial test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        attach(bridge, DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // uniqueMobile gives each call its own Uri, so a supplier registered by an earlier call is
        // never the one read.
        Uri uri = Uri.parse("content://media/external/images/media/" + TestSupport.uniqueMobile());
        byte[] png = picture(Bitmap.CompressFormat.PNG, 2400, 1600);
        // The supplier returns a fresh stream over the same PNG bytes each time the app opens the
        // Uri.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * The camera writes a 40x30 JPEG into the file the app hands it through its FileProvider.
     */
    public static void attachFromCamera(Activity activity, Object bridge) throws Exception {
        // Android points java.io.tmpdir, where the app makes that file, at the app's cache dir (the
        // provider's cache-path); Robolectric does not, so the provider's root is set to tmpdir.
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        // FileProvider keeps its path strategies in the private static sCache map. Clearing it
        // forces the next getUriForFile for this authority to rebuild the strategy.
        Field strategies = FileProvider.class.getDeclaredField("sCache");
        strategies.setAccessible(true);
        ((Map<?, ?>) strategies.get(null)).clear();
        // The wrapped context reports tmpdir as its cache dir, so the rebuilt strategy is cached
        // with tmpdir as the cache-path root. The app's own later calls then reuse it. The file
        // "x" only triggers the rebuild.
        FileProvider.getUriForFile(new ContextWrapper(activity) {
            @Override
            public File getCacheDir() {
                return tmp;
            }
        }, "com.it.securesystem.provider", new File(tmp, "x"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        attach(bridge, DialogInterface.BUTTON_NEUTRAL);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri's last segment is the file name under tmpdir, so writing there plays the
        // camera's part before the result is delivered.
        Files.write(new File(tmp, output.getLastPathSegment()).toPath(), picture(Bitmap.CompressFormat.JPEG, 40, 30));
        // Camera capture returns no data intent; the app reads the file it named in EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /**
     * GETs the chat page as the WebView would (which marks its messages read) until it shows a
     * picture; returns the URL the picture hands to Android.handleimageClick.
     */
    public static String awaitPicture(String page) {
        // A one-element array lets the lambda hand the last fetched page out to the code after the
        // await.
        String[] html = {""};
        TestSupport.await("a picture on the page", () -> {
            try (InputStream in = new URL(page).openStream()) {
                html[0] = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return html[0].contains("handleimageClick('");
        });
        // 18 is the length of "handleimageClick('", so start lands on the URL's first character,
        // and the URL ends at the next single quote. For example, "handleimageClick('/img/a.png')"
        // yields "/img/a.png".
        int start = html[0].indexOf("handleimageClick('") + 18;
        return html[0].substring(start, html[0].indexOf('\'', start));
    }

    /**
     * The uploaded picture fits inside the attachment limits, keeps its aspect ratio and is not
     * enlarged.
     */
    private static void assertUploadedSize(String url, int width, int height) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // A bounds-only decode reads the header's width and height without allocating pixels.
        bounds.inJustDecodeBounds = true;
        try (InputStream in = new URL(url).openStream()) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        // Comparing "WxH" strings puts both dimensions of each side into a single failure message.
        assertEquals(width + "x" + height, bounds.outWidth + "x" + bounds.outHeight);
    }

    @Test
    public void chatTabLoadsThePageUploadsAPictureAndPreviewsIt() throws Exception {
        TestSupport.grantLocation();
        TestSupport.loggedInUser();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AlphaTabsIndicator tabs = home.findViewById(R.id.atiHome);
        // Tab 1 is the chat tab, as the cast on the container below confirms.
        tabs.getTabView(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ControlRoomChatFragment chat = (ControlRoomChatFragment) home.getSupportFragmentManager().findFragmentById(R.id.flContainer);
        TextView subtitle = chat.requireView().findViewById(R.id.tvSubtitle);
        // The subtitle fills once control-room info has arrived, and that info also stores the id
        // read on the next line.
        TestSupport.await("control room info", () -> subtitle.getText().length() > 0);
        String controlRoomId = App.getInstance().getPrefs().getControlRoomInfo().getControlRoomId();
        WebView web = chat.requireView().findViewById(R.id.wvChat);
        String page = shadowOf(web).getLastLoadedUrl();
        // The loaded URL must be the chat endpoint for the stored control room id; the URL itself
        // is the failure message.
        assertTrue(page, page.startsWith(TestSupport.BASE_URL + "chat/clientWithControlRoomChat") && page.contains("user_id=" + controlRoomId));

        // The object registered under "Android" is the bridge the page's script calls.
        attachFromGallery(home, shadowOf(web).getJavascriptInterface("Android"));
        TextView tab = tabs.getTabView(1);
        // Each round lets 4 seconds of app time pass so a sync poll fires, until the tab label
        // ends with "(1)" for the control room's unread reply.
        TestSupport.await("unread reply badge", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            return tab.getText().toString().endsWith("(1)");
        });

        String picture = awaitPicture(page);
        // The 2400x1600 upload keeps its 3:2 ratio: at 1080 wide it is 720 high.
        assertUploadedSize(picture, 1080, 720);
        // Called directly, as the page does when its picture is tapped.
        chat.handleimageClick(picture);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(chat.getChildFragmentManager().findFragmentByTag("ImagePreviewFragment"));
        // A later poll, after awaitPicture's reads, should find nothing unread and drop the count
        // from the tab label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        TestSupport.await("badge cleared", () -> !tab.getText().toString().contains("("));
    }

    /**
     * Stores control-room info before Home opens, so the chat page can be built from it at once.
     * The "target" extra opens Home straight on the chat tab.
     */
    private static ControlRoomChatFragment openTab(String storedId) {
        TestSupport.grantLocation();
        ControlRoomInfo info = new ControlRoomInfo();
        info.setControlRoomId(storedId);
        info.setMobileNumber("+27110009999");
        App.getInstance().getPrefs().setControlRoomInfo(info);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent().putExtra("target", HomeActivity.Target.CONTROL_ROOM_CHAT)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (ControlRoomChatFragment) home.getSupportFragmentManager().findFragmentById(R.id.flContainer);
    }

    @Test
    public void storedInfoServesThePageAtOnceAndACameraPictureUploads() throws Exception {
        TestSupport.loggedInUser();
        // Id "1" is a control room the server accepts; the next test's "999" is refused.
        ControlRoomChatFragment chat = openTab("1");
        assertEquals("+27110009999", ((TextView) chat.requireView().findViewById(R.id.tvSubtitle)).getText().toString());
        WebView web = chat.requireView().findViewById(R.id.wvChat);
        // Every method of this proxy answers false, so isForMainFrame() reports the error as a
        // sub-resource's, not the page's.
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> false); // not the main page
        shadowOf(web).getWebViewClient().onReceivedError(web, image, null);
        // After 600 ms of app time the WebView must still be visible: a failed sub-resource does
        // not hide the chat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.VISIBLE, web.getVisibility());
        // Here the fragment itself is the bridge, since it has handleClick.
        attachFromCamera(chat.requireActivity(), chat);
        // 40x30 is within the limits, so the server copy keeps that size.
        assertUploadedSize(awaitPicture(shadowOf(web).getLastLoadedUrl()), 40, 30);
    }

    @Test
    public void deniedPermissionAndARefusedUploadAreShown() throws Exception {
        TestSupport.loggedInUser();
        ControlRoomChatFragment chat = openTab("999");
        Activity activity = chat.requireActivity();
        // Storage permission is not granted here, so the gallery button requests it instead of
        // opening the chooser.
        attach(chat, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // Answering that request with a denial, under its own request code, must show the
        // permission-denied toast.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.msg_permission_denied), ShadowToast.getTextOfLatestToast());

        // attachFromGallery grants the permission, so this time the upload goes out and the server
        // refuses id 999 with its message.
        attachFromGallery(activity, chat);
        TestSupport.await("refusal shown", () -> "Control room not found".equals(ShadowToast.getTextOfLatestToast()));
    }
}
