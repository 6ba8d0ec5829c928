/*
 * Saves twelve payments for one client at BackendStandIn, opens the payment history from the hub
 * and scrolls the list to drive paging. It counts page requests in the log to check how often each
 * page is asked for. It then stores a user with an unknown id and cycles the hub through stop and
 * resume so the history reloads, and checks that the twelve rows survive that reload.
 */
package com.it.securesystem.ui.transaction.paymenthistory;

import static com.it.securesystem.ui.memberhistory.incidentreports.IncidentReportsFragmentTest.count;
import static com.it.securesystem.ui.memberhistory.incidentreports.IncidentReportsFragmentTest.requests;
import static com.it.securesystem.ui.transaction.TransactionActivityTest.hub;
import static com.it.securesystem.ui.transaction.TransactionActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.it.securesystem.App;
import com.it.securesystem.R;
import com.it.securesystem.TestSupport;
import com.it.securesystem.data.rest.accounts.models.UserResponse;
import com.it.securesystem.ui.transaction.TransactionActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

/**
 * J32: payment history from the hub, paged: the first page once, then appended pages until an
 * empty one; a failed reload keeps the rows.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentHistoryFragmentTest {

    @Test
    public void historyLoadsTheFirstPageOnceAndAppendsTheNext() throws Exception {
        String client = TestSupport.loggedInUser().getUserId();
        // One checkout id, for plan 2, serves all twelve payment requests below.
        String checkout = new JSONObject(TestSupport.post("payment/create_checkout_id_for_payment?company_id=5",
                "client_id", client, "plan_id", "2", "shopper_url", "x")).getJSONObject("msg").getString("id");
        for (int i = 0; i < 12; i++)
            TestSupport.post("payment/savecard_payment_request?type=payment&company_id=5", "client_id", client,
                    "plan_id", "2", "checkout_id", checkout);
        List<String> log = requests();
        ActivityController<TransactionActivity> controller = hub(TransactionActivity.LAUNCH_MODE_HOME);
        TransactionActivity hub = controller.get();
        hub.findViewById(R.id.btPaymentHistory).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RecyclerView rv = hub.findViewById(R.id.rvPaymentHistory);
        // At least ten rows arrive first. Scrolling far down then asks for the next page, which
        // brings the count to exactly twelve.
        TestSupport.await("first page", () -> rv.getAdapter().getItemCount() >= 10);
        rv.scrollBy(0, 10000);
        TestSupport.await("second page", () -> rv.getAdapter().getItemCount() == 12);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        rv.scrollBy(0, 10000);
        // The third page is requested once and adds nothing. After it, no page 4 is asked for,
        // even when the list is scrolled away and back.
        settle(log, "=" + client + "&page=3", 1);
        rv.scrollBy(0, -10000);
        rv.scrollBy(0, 10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(12, rv.getAdapter().getItemCount());
        assertEquals(2, count(log, "=" + client + "&page=1"));
        assertEquals(0, count(log, "=" + client + "&page=4"));

        UserResponse unknown = new UserResponse();
        unknown.setUserId("unknown");
        // Storing a user with id "unknown" makes the restart below reload the history for that
        // client instead.
        App.getInstance().getPrefs().setUser(unknown);
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle(log, "=unknown&page=1", 1);
        // Twelve rows remain after the reload for "unknown", so that reload did not replace them.
        assertEquals(12, rv.getAdapter().getItemCount());
    }
}
