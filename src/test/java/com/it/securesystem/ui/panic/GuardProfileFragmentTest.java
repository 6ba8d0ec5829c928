/*
 * Covers the guard profile dialog, reached both from Home's guard card and from a row in the
 * incident reports list, and holds backend helpers that other tests import. guardOnTheWay raises a
 * panic and polls until its status changes, and sendPicture adds an unread chat message. The first
 * test checks the profile's details, its unread badge, the call intent, the chat options dialog
 * and the tracking page. The second shows the badge adding the guard-chat and panic-chat counts
 * while a guard is on the way, and counting only the panic chat once the panic is cancelled. Both
 * tests cancel their panic.
 */
package com.it.securesystem.ui.panic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.it.securesystem.R;
import com.it.securesystem.TestSupport;
import com.it.securesystem.data.rest.panic.models.ActivePanicDetails;
import com.it.securesystem.ui.home.HomeActivity;
import com.it.securesystem.ui.memberhistory.incidentreports.IncidentReportsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * J19: the guard profile, its unread badges and chat options.
 */
@RunWith(RobolectricTestRunner.class)
public class GuardProfileFragmentTest {

    /**
     * Raises a panic for the client at the stand-in; returns its id.
     */
    public static String raisePanic(String clientId) throws Exception {
        TestSupport.post("panicalerts/add?submit=1&company_id=5", "client_id", clientId, "panic_type", "1",
                "client_lat", "-26.19", "client_lng", "28.03", "panic_address", "Braamfontein");
        // Reads the first entry of page 1 sorted descending, which is the newest panic, so the id
        // is that of the one just raised.
        return new JsonParser().parse(TestSupport.post("panicalerts/getClientPanicAlerts?sortorder=desc&company_id=5",
                "client_id", clientId, "page", "1")).getAsJsonObject().getAsJsonArray("data").get(0)
                .getAsJsonObject().get("panic_id").getAsString();
    }

    /**
     * Raises a panic and polls as Home does until a guard has accepted it.
     */
    static ActivePanicDetails guardOnTheWay(String clientId) throws Exception {
        raisePanic(clientId);
        // Polls immediately with no wait between rounds. Rounds 0 to 9 may run; on round 10 the
        // assert fails the test instead of looping forever.
        for (int poll = 0; ; poll++) {
            assertTrue("a guard is free", poll < 10);
            ActivePanicDetails panic = new Gson().fromJson(new JsonParser().parse(TestSupport.post(
                    "panicalerts/getOneClientPanicAlerts?company_id=5", "client_id", clientId)).getAsJsonObject().get("data"),
                    ActivePanicDetails.class);
            // Returns only once the status field is "3"; any other status polls again.
            if (panic.getPanicStatus().equals("3")) return panic;
        }
    }

    static void cancel(String clientId, String panicId) throws Exception {
        TestSupport.post("panicalerts/cancel_panic?company_id=5", "client_id", clientId, "panic_id", panicId);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void guardCardOpensTheProfileWithCallChatsBadgeAndTracking() throws Exception {
        TestSupport.grantLocation();
        String clientId = TestSupport.loggedInUser().getUserId();
        ActivePanicDetails panic = guardOnTheWay(clientId);
        sendPicture(clientId, "guard_id", panic.getGuardId());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View avatar = home.findViewById(R.id.civGuardAvatar);
        // Clicking does nothing useful until a listener is attached, so the test waits for one
        // rather than for the view itself.
        TestSupport.await("guard card", avatar::hasOnClickListeners);
        avatar.performClick();
        idle();
        // The profile is a child of the fragment in flContainer, not of Home's own fragment
        // manager.
        GuardProfileFragment profile = (GuardProfileFragment) home.getSupportFragmentManager().findFragmentById(R.id.flContainer)
                .getChildFragmentManager().findFragmentByTag(GuardProfileFragment.TAG);
        View view = profile.requireView();
        TestSupport.await("guard details", () -> text(view, R.id.tvFullName).equals(panic.getGuardName()));
        assertEquals(panic.getGuardMobileNumber(), text(view, R.id.tvMobileNumber));
        // One picture was sent to the guard chat, so the badge reads 1.
        assertEquals("1", text(view, R.id.tvUnreadCount));

        // With the permission already granted, the call button starts the dial intent at once,
        // with no permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        view.findViewById(R.id.ivCallGaurdBtn).performClick();
        assertEquals("tel:" + panic.getGuardMobileNumber(), shadowOf(home).getNextStartedActivity().getDataString());

        view.findViewById(R.id.ivChatBtn).performClick();
        // The chat button opens an options dialog. Its guard-chat entry opens the guard chat as a
        // child of the profile.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvGuardChatBtn).performClick();
        idle();
        View chat = profile.getChildFragmentManager().findFragmentByTag(GuardChatFragment.TAG).requireView();
        assertTrue(shadowOf((WebView) chat.findViewById(R.id.wvChat)).getLastLoadedUrl().contains("guard_id=" + panic.getGuardId()));

        view.findViewById(R.id.ibtTrackGuard).performClick();
        idle();
        // Tracking opens as a child fragment tagged WebPageFragment; its web view must load the
        // guard tracking URL for this guard.
        WebView track = profile.getChildFragmentManager().findFragmentByTag("WebPageFragment").requireView().findViewById(R.id.webView);
        String url = shadowOf(track).getLastLoadedUrl();
        assertTrue(url, url.startsWith(TestSupport.BASE_URL + "guards/trackGuard") && url.contains("guard_id=" + panic.getGuardId()));
        cancel(clientId, panic.getPanicId());
    }

    /**
     * Posts a picture to a chat as the app's upload does.
     */
    static void sendPicture(String clientId, String chatKey, String chatId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestSupport.BASE_URL + "chat/send_attachment?company_id=5").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
        // Part template: field name, then optional extra header text such as a filename, then the
        // value. Three parts plus the closing boundary make up the body.
        String part = "--b\r\nContent-Disposition: form-data; name=\"%s\"%s\r\n\r\n%s\r\n";
        String body = String.format(part, "client_id", "", clientId) + String.format(part, chatKey, "", chatId)
                + String.format(part, "attachment", "; filename=\"a.jpg\"", "picture") + "--b--\r\n";
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // Reading the reply is what sends the request, and the reply must carry status "1".
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"status\":\"1\""));
    }

    /**
     * Idles one second so the list's first load can run, then waits until row 0 shows the expected
     * status. It opens that row's profile, waits for a non-empty name and presses the chat button,
     * so the options dialog is open when the view is returned.
     */
    private static View openFromIncidentReport(DialogFragment reports, String status) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView list = reports.requireView().findViewById(R.id.rvPanicAlerts);
        TestSupport.await("incident report", () -> list.findViewHolderForAdapterPosition(0) != null
                && text(list.findViewHolderForAdapterPosition(0).itemView, R.id.tvStatus).equals(status));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        View view = reports.getChildFragmentManager().findFragmentByTag(GuardProfileFragment.TAG).requireView();
        TestSupport.await("guard details", () -> text(view, R.id.tvFullName).length() > 0);
        view.findViewById(R.id.ivChatBtn).performClick();
        return view;
    }

    @Test
    public void badgeSumsBothChatsOnlyWhileAGuardIsOnTheWay() throws Exception {
        String clientId = TestSupport.loggedInUser().getUserId();
        ActivePanicDetails panic = guardOnTheWay(clientId);
        sendPicture(clientId, "guard_id", panic.getGuardId());
        sendPicture(clientId, "panic_id", panic.getPanicId());
        // A bare AppCompatActivity hosts the reports dialog through its static launch, so Home's
        // own screens play no part.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        IncidentReportsFragment.launch(host.getSupportFragmentManager());
        idle();
        DialogFragment reports = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(IncidentReportsFragment.TAG);
        // There is one unread picture in each chat, so while the status reads Guard on the way the
        // badge adds them to 2.
        assertEquals("2", text(openFromIncidentReport(reports, "Guard on the way"), R.id.tvUnreadCount));

        // After cancelling, backing out of the profile lets the list reload, and the reopened row
        // must read Cancelled.
        cancel(clientId, panic.getPanicId());
        ((DialogFragment) reports.getChildFragmentManager().findFragmentByTag(GuardProfileFragment.TAG)).getDialog().onBackPressed();
        idle();
        // Once the panic is cancelled, the badge counts only the panic chat, the guard-chat option
        // is hidden, and the dialog's panic chat count reads 1.
        assertEquals("1", text(openFromIncidentReport(reports, "Cancelled"), R.id.tvUnreadCount));
        Dialog options = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, options.findViewById(R.id.tvGuardChatBtn).getVisibility());
        assertEquals("1", text(options.getWindow().getDecorView(), R.id.tvPanicUnreadCount));
    }
}
