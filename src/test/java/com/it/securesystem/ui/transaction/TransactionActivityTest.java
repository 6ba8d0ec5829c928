/*
 * Collects the helpers that the transaction tests import statically, plus two tests of
 * TransactionActivity itself. The helpers start the hub as the app does, read plan buttons and
 * text, click and confirm a plan, and wait for a checkout launch or a logged reply. They also look
 * through shown alerts, build the payment SDK's result data and save a card for a client at
 * BackendStandIn. The tests open the hub from the Account tab, checking that the cards button
 * depends on a saved card. They also send a return intent through the app's payments URL scheme
 * into the running hub and expect a second status request.
 */
package com.it.securesystem.ui.transaction;

import static com.it.securesystem.ui.memberhistory.incidentreports.IncidentReportsFragmentTest.count;
import static com.it.securesystem.ui.memberhistory.incidentreports.IncidentReportsFragmentTest.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.it.securesystem.R;
import com.it.securesystem.TestSupport;
import com.it.securesystem.ui.home.HomeActivity;
import com.it.securesystem.ui.transaction.paymenthistory.PaymentHistoryFragment;
import com.oppwa.mobile.connect.checkout.dialog.CheckoutActivity;
import com.oppwa.mobile.connect.provider.Transaction;
import com.oppwa.mobile.connect.provider.TransactionType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import securesystem.backend.BackendStandIn;

/**
 * J28: the transaction hub from the Account tab; J30: the payment page's return through the app's
 * URL scheme into the live hub.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionActivityTest {

    /**
     * Gives the client a card at the stand-in: a card checkout that test code marks paid.
     */
    public static void addCard(String client) throws Exception {
        // The JSON reply's msg.id is the new checkout id. It is marked paid before the
        // registration request, so that request finds it already paid.
        String id = new JSONObject(TestSupport.post("payment/create_checkout_id_for_savecard?company_id=5",
                "client_id", client, "shopper_url", "x")).getJSONObject("msg").getString("id");
        BackendStandIn.PAID_CHECKOUTS.add(id);
        TestSupport.post("payment/savecard_payment_request?type=registration&company_id=5", "checkout_id", id, "client_id", client);
    }

    /**
     * Starts the hub as TransactionActivity.launch does.
     */
    public static ActivityController<TransactionActivity> hub(int mode) {
        // A bare Activity acts as the caller for launch. The for-result record of the launch is
        // taken off, and the hub is built from the plain started intent that Robolectric also
        // keeps.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        TransactionActivity.launch(from, mode);
        shadowOf(from).getNextStartedActivityForResult();
        return Robolectric.buildActivity(TransactionActivity.class, shadowOf(from).getNextStartedActivity()).setup();
    }

    /**
     * Waits for the payment stand-in's checkout to be started for a result, returning its intent.
     */
    public static Intent checkout(Activity hub) {
        // The class check holds the wait until the next for-result start is CheckoutActivity
        // itself. getNext then removes it, so a second call waits for a new launch.
        TestSupport.await("checkout", () -> shadowOf(hub).peekNextStartedActivityForResult() != null
                && shadowOf(hub).peekNextStartedActivityForResult().intent.getComponent().getClassName().equals(CheckoutActivity.class.getName()));
        return shadowOf(hub).getNextStartedActivityForResult().intent;
    }

    /**
     * Whether an alert with this message has been shown.
     */
    public static boolean alerted(String message) {
        // Every dialog shown so far is searched, so an alert still counts after another dialog has
        // opened over it. String.valueOf keeps a dialog with no message from throwing.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return true;
        return false;
    }

    /**
     * Waits for the n-th reply whose URL holds part, then runs the main looper a little for its
     * callback.
     */
    public static void settle(List<String> log, String part, int n) {
        // Only lines starting with "<--", the replies, count, and n is a minimum. For example,
        // settle(log, "type=payment", 2) returns once a second payment reply is logged. The
        // following 100 ms of wall-clock waiting gives that reply's callback time to run.
        TestSupport.await(part, () -> log.stream().filter(l -> l.startsWith("<--") && l.contains(part)).count() >= n);
        long end = System.currentTimeMillis() + 100;
        TestSupport.await("callback", () -> System.currentTimeMillis() > end);
    }

    /**
     * The plan rows' button labels, hidden buttons as "".
     */
    public static List<String> planButtons(Activity hub) {
        LinearLayout plans = hub.findViewById(R.id.llAvailablePlans);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < plans.getChildCount(); i++) {
            Button b = plans.getChildAt(i).findViewById(R.id.btSubscription);
            // Any visibility other than VISIBLE gives "". A row list such as [Unsubscribe, "",
            // Upgrade] therefore keeps one entry per row, in order.
            labels.add(b.getVisibility() == View.VISIBLE ? b.getText().toString() : "");
        }
        return labels;
    }

    /**
     * Clicks the plan's button and answers yes to the confirmation, returning its message.
     */
    public static String clickPlan(Activity hub, int row) {
        ((LinearLayout) hub.findViewById(R.id.llAvailablePlans)).getChildAt(row).findViewById(R.id.btSubscription).performClick();
        // The latest alert dialog is taken to be the confirmation the click just opened. Idling
        // after the yes click runs whatever that click posted before the message is returned.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(confirm).getMessage().toString();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    /**
     * The payment SDK's result data for a completed checkout of the given type.
     */
    public static Intent completed(TransactionType type) {
        // Only getTransactionType carries meaning. The Parcelable methods are empty, and the
        // Intent goes straight to onActivityResult in the same process.
        Transaction transaction = new Transaction() {
            @Override
            public TransactionType getTransactionType() {
                return type;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
            }
        };
        return new Intent().putExtra("com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_TRANSACTION", transaction)
                .putExtra("com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_RESOURCE_PATH", "/v1/checkouts/x/payment");
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void accountTabOpensTheHubWhoseCardsButtonNeedsACard() throws Exception {
        String client = TestSupport.loggedInUser().getUserId();
        List<String> log = requests();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewGroup) home.findViewById(R.id.atiHome)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        home.getSupportFragmentManager().findFragmentById(R.id.flContainer).getView().findViewById(R.id.btTransactionHistory).performClick();
        ActivityController<TransactionActivity> controller = Robolectric.buildActivity(TransactionActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        TransactionActivity hub = controller.get();
        // Waiting for the subscription_detail reply lets the hub finish loading before the cards
        // button is read. With no card saved, it is GONE.
        settle(log, "subscription_detail", 1);
        assertEquals(View.GONE, hub.findViewById(R.id.btManageCreditCards).getVisibility());

        hub.findViewById(R.id.btPaymentHistory).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(hub.getSupportFragmentManager().findFragmentByTag(PaymentHistoryFragment.TAG));
        // The card is saved while payment history is on top. Going back to the hub is then
        // expected to reload and show btManageCreditCards.
        addCard(client);
        hub.onBackPressed();
        TestSupport.await("cards button", () -> hub.findViewById(R.id.btManageCreditCards).getVisibility() == View.VISIBLE);
        hub.findViewById(R.id.btManageSubscription).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(hub.getSupportFragmentManager().findFragmentByTag(ManageSubscriptionFragment.TAG));

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreate, the fragment manager must restore the plans fragment under its tag,
        // still added.
        assertTrue(controller.get().getSupportFragmentManager().findFragmentByTag(ManageSubscriptionFragment.TAG).isAdded());
    }

    @Test
    public void paymentReturnReachesTheLiveHubAndAsksForTheStatus() throws Exception {
        TestSupport.loggedInUser();
        List<String> log = requests();
        ActivityController<TransactionActivity> controller = hub(TransactionActivity.LAUNCH_MODE_SUBSCRIPTIONS);
        TransactionActivity hub = controller.get();
        TestSupport.await("plans", () -> planButtons(hub).size() == 3);
        clickPlan(hub, 1);
        checkout(hub);
        Fragment plans = hub.getSupportFragmentManager().findFragmentByTag(ManageSubscriptionFragment.TAG);
        // As the payment SDK answers an asynchronous payment that goes on in the browser.
        plans.onActivityResult(242, 100, completed(TransactionType.ASYNC));
        // Even the asynchronous result leads to one payment-status request, whose reply this waits
        // for.
        settle(log, "type=payment", 1);

        // Resolving the payments-scheme URI through the package manager checks that the manifest
        // routes it to TransactionActivity.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("com.it.securesystem.payments://callback?id=x"));
        assertEquals(TransactionActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(back, 0).activityInfo.name);
        // newIntent hands the URI to the running hub instead of starting a new one. That leads to
        // a second status request, answered "not completed".
        controller.newIntent(back);
        settle(log, "type=payment", 2);
        assertEquals("Payment was not completed", ShadowToast.getTextOfLatestToast());
    }
}
