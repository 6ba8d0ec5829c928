/*
 * Covers the incident reports list, reached from the Account tab through member history, and holds
 * helpers that other test classes import. panics and chatReply create data at the backend before
 * the screen opens. requests hooks OkHttp's logger so a test can count how often the app asked for
 * a given page. open walks the real navigation through three nested fragments, draining the main
 * looper after each click. The tests then wait on the adapter count and read row text to check
 * ordering, unread badges, paging, reloading after the guard profile closes, the empty state and a
 * server error.
 */
package com.it.securesystem.ui.memberhistory.incidentreports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.it.securesystem.App;
import com.it.securesystem.R;
import com.it.securesystem.TestSupport;
import com.it.securesystem.data.events.BackCodeEvent;
import com.it.securesystem.data.rest.accounts.models.UserResponse;
import com.it.securesystem.ui.home.HomeActivity;
import com.it.securesystem.ui.memberhistory.MemberHistoryFragment;
import com.it.securesystem.ui.panic.GuardProfileFragment;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * J26: Account tab → member history → incident reports, paged, newest first; a row opens the
 * guard profile and coming back reloads the list.
 */
@RunWith(RobolectricTestRunner.class)
public class IncidentReportsFragmentTest {

    /**
     * Held, so the logger OkHttp writes to keeps the handlers added here.
     */
    private static final Logger OKHTTP = Logger.getLogger("okhttp3.OkHttpClient");

    /**
     * Raises and cancels panics of the given types at the stand-in, oldest first; returns the last
     * one's id.
     */
    static String panics(String clientId, String... types) throws Exception {
        // With no types, id stays null. Otherwise each round overwrites it, so only the last
        // panic's id is returned.
        String id = null;
        for (String type : types) {
            TestSupport.post("panicalerts/add?submit=1&company_id=5", "client_id", clientId, "panic_type", type,
                    "client_lat", "-26.2", "client_lng", "28.0", "panic_address", "Home");
            // The client's current panic is fetched right after it is raised and before it is
            // cancelled, so the id belongs to the panic just added.
            id = new JSONObject(TestSupport.post("panicalerts/getOneClientPanicAlerts?company_id=5",
                    "client_id", clientId)).getJSONObject("data").getString("panic_id");
            // Every panic made here is cancelled, which is why the list tests expect rows whose
            // status reads Cancelled.
            TestSupport.post("panicalerts/cancel_panic?company_id=5", "client_id", clientId, "panic_id", id);
        }
        return id;
    }

    /**
     * Sends a picture to the panic's chat as the app's upload does; the control room's reply is
     * unread.
     */
    static void chatReply(String clientId, String panicId) throws Exception {
        // Writes a hand-built multipart body with boundary B: text parts client_id and panic_id,
        // then a one-byte file part named attachment.
        HttpURLConnection c = (HttpURLConnection) new URL(TestSupport.BASE_URL + "chat/send_attachment?company_id=5").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=B");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--B\r\nContent-Disposition: form-data; name=\"client_id\"\r\n\r\n" + clientId
                    + "\r\n--B\r\nContent-Disposition: form-data; name=\"panic_id\"\r\n\r\n" + panicId
                    + "\r\n--B\r\nContent-Disposition: form-data; name=\"attachment\"; filename=\"a.png\"\r\n\r\nx\r\n--B--\r\n").getBytes());
        }
        // Reading the reply makes the connection actually send the request. The stream is closed
        // at once and its body is not checked.
        c.getInputStream().close();
    }

    /**
     * Collects the request ("-->") and reply ("<--") lines OkHttp's logger writes, to count the
     * app's calls.
     */
    public static List<String> requests() {
        // A copy-on-write list, because OkHttp's logger publishes from its own threads while the
        // test thread reads and counts.
        List<String> lines = new CopyOnWriteArrayList<>();
        // Nothing here removes the handler, so every line logged after this call is collected,
        // including lines from other screens.
        OKHTTP.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                lines.add(r.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return lines;
    }

    /**
     * Matches the part anywhere in a line. One call therefore counts twice when its text appears
     * in both the "-->" request line and the "<--" reply line.
     */
    public static long count(List<String> requests, String part) {
        return requests.stream().filter(r -> r.contains(part)).count();
    }

    /**
     * Clicks child index 2 of the bottom bar, then member history, then incident reports. Each
     * fragment is looked up in its parent's child fragment manager, following that nesting. The
     * final three-second idle lets timed posts on the main looper run before the fragment is
     * returned.
     */
    static IncidentReportsFragment open() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewGroup) home.findViewById(R.id.atiHome)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment account = home.getSupportFragmentManager().findFragmentById(R.id.flContainer);
        account.getView().findViewById(R.id.btMemberHistory).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment history = account.getChildFragmentManager().findFragmentByTag(MemberHistoryFragment.TAG);
        history.getView().findViewById(R.id.btIncidentReports).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return (IncidentReportsFragment) history.getChildFragmentManager().findFragmentByTag(IncidentReportsFragment.TAG);
    }

    static RecyclerView list(Fragment f) {
        return f.getView().findViewById(R.id.rvPanicAlerts);
    }

    /**
     * Throws if the row at that position has not been laid out yet, so callers wait on the adapter
     * count first.
     */
    static String row(RecyclerView rv, int position, int id) {
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void listsPanicsNewestFirstAndReloadsAfterTheGuardProfile() throws Exception {
        String client = TestSupport.loggedInUser().getUserId();
        // Two panics are raised oldest first, and one picture is sent to the newer one, so only
        // row 0 carries an unread count.
        chatReply(client, panics(client, "1", "2"));
        IncidentReportsFragment reports = open();
        RecyclerView rv = list(reports);
        TestSupport.await("first page", () -> rv.getAdapter().getItemCount() == 2);
        // Row 0 is the newest panic, type 2, shown as Fire. Row 1 has no unread messages, so its
        // badge is gone.
        assertEquals("Fire", row(rv, 0, R.id.tvPanicName));
        assertEquals("Cancelled", row(rv, 0, R.id.tvStatus));
        assertEquals("1", row(rv, 0, R.id.tvUnreadCount));
        assertEquals(View.GONE, rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tvUnreadCount).getVisibility());
        ImageView icon = rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivPanic);
        // Waits for a loaded bitmap wider than 24 pixels, then checks that its top-left pixel is
        // fully transparent.
        TestSupport.await("panic image", () -> icon.getDrawable() instanceof BitmapDrawable && icon.getDrawable().getIntrinsicWidth() > 24);
        assertEquals(0, Color.alpha(((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(0, 0)));

        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GuardProfileFragment profile = (GuardProfileFragment) reports.getChildFragmentManager().findFragmentByTag(GuardProfileFragment.TAG);
        assertNotNull(profile);

        // A third panic is raised while the profile is open. Pressing back on the profile's dialog
        // must reload the list, which then holds three rows with the new type-1 panic on top as
        // Medical.
        panics(client, "1");
        profile.getDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        TestSupport.await("reload", () -> rv.getAdapter().getItemCount() == 3);
        assertEquals("Medical", row(rv, 0, R.id.tvPanicName));
    }

    @Test
    public void secondPageAppendsAndAnEmptyPageEndsPaging() throws Exception {
        String client = TestSupport.loggedInUser().getUserId();
        // Twelve panics are made, the oldest of type 2. The first page holds at least ten rows,
        // and the oldest ends up at index 11 as Fire.
        panics(client, "2", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1");
        List<String> requests = requests();
        RecyclerView rv = list(open());
        TestSupport.await("first page", () -> rv.getAdapter().getItemCount() >= 10);
        // Scrolling to the end loads page 2, which brings the count to exactly 12.
        rv.scrollBy(0, 10000);
        TestSupport.await("second page", () -> rv.getAdapter().getItemCount() == 12);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        rv.scrollBy(0, 10000);
        // Expecting 2 means page 3 was requested once and its reply logged, one matching line
        // each.
        TestSupport.await("empty third page", () -> count(requests, "=" + client + "&page=3") == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Scrolling away and back after the empty page must neither ask for page 4 nor change the
        // count.
        rv.scrollBy(0, -10000);
        rv.scrollBy(0, 10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(12, rv.getAdapter().getItemCount());
        assertEquals("Fire", row(rv, 11, R.id.tvPanicName));
        assertEquals(0, count(requests, "=" + client + "&page=4"));
    }

    @Test
    public void emptyHistoryShowsNoDataAndAFailureShowsTheServerMessage() throws Exception {
        TestSupport.loggedInUser();
        IncidentReportsFragment reports = open();
        View noData = reports.getView().findViewById(R.id.tvNoDataFound);
        TestSupport.await("empty page", () -> noData.getVisibility() == View.VISIBLE);

        // The stored user is replaced with one whose id is "none". Posting BackCodeEvent(1) is
        // followed by a request for that user, whose failure message appears as a toast while the
        // no-data text stays visible.
        UserResponse nobody = new UserResponse();
        nobody.setUserId("none");
        App.getInstance().getPrefs().setUser(nobody);
        EventBus.getDefault().post(new BackCodeEvent(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        TestSupport.await("failure", () -> "Client not found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, noData.getVisibility());
    }
}
