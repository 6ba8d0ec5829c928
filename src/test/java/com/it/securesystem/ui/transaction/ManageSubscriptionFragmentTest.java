/*
 * Drives the plan screen of TransactionActivity under Robolectric for a logged-in user against
 * BackendStandIn, reading buttons, labels, alerts and toasts through helpers imported from
 * TransactionActivityTest. Each test reaches the plans either from the home tab's panic flow or by
 * starting the hub in subscriptions mode, then clicks a plan row and confirms. Without a saved
 * card, a paid plan starts CheckoutActivity for a result; the test hands a result back and waits
 * with settle for the logged payment-status reply. With a saved card, the plan changes without any
 * checkout.
 */
package com.it.securesystem.ui.transaction;

import static com.it.securesystem.ui.memberhistory.incidentreports.IncidentReportsFragmentTest.count;
import static com.it.securesystem.ui.memberhistory.incidentreports.IncidentReportsFragmentTest.requests;
import static com.it.securesystem.ui.transaction.TransactionActivityTest.addCard;
import static com.it.securesystem.ui.transaction.TransactionActivityTest.alerted;
import static com.it.securesystem.ui.transaction.TransactionActivityTest.checkout;
import static com.it.securesystem.ui.transaction.TransactionActivityTest.clickPlan;
import static com.it.securesystem.ui.transaction.TransactionActivityTest.completed;
import static com.it.securesystem.ui.transaction.TransactionActivityTest.hub;
import static com.it.securesystem.ui.transaction.TransactionActivityTest.planButtons;
import static com.it.securesystem.ui.transaction.TransactionActivityTest.settle;
import static com.it.securesystem.ui.transaction.TransactionActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.it.securesystem.R;
import com.it.securesystem.TestSupport;
import com.it.securesystem.payment.CheckoutBroadcastReceiver;
import com.it.securesystem.ui.home.HomeActivity;
import com.oppwa.mobile.connect.checkout.dialog.CheckoutActivity;
import com.oppwa.mobile.connect.provider.TransactionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import securesystem.backend.BackendStandIn;

/**
 * J29: subscriptions — the plan table, free plans and card holders subscribing at once, paid plans
 * through the payment stand-in's checkout, its result codes and the status replies.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageSubscriptionFragmentTest {

    /**
     * Opens the panic options on the home tab and clicks the one whose label equals type. It waits
     * for exactly four rows because the loop reads children 0 to 3. A label that matches none
     * leaves option null, so the click fails the test with a NullPointerException.
     */
    private static void panic(Fragment homeTab, String type) {
        homeTab.getView().findViewById(R.id.ibtPanic).performClick();
        ViewGroup options = homeTab.getView().findViewById(R.id.llPanicBtns);
        TestSupport.await("panic types", () -> options.getChildCount() == 4);
        View option = null;
        // When two rows share a label, the last one wins, because the loop keeps overwriting
        // option.
        for (int i = 0; i < 4; i++)
            if (((TextView) options.getChildAt(i).findViewById(R.id.tvPanicOption)).getText().toString().equals(type))
                option = options.getChildAt(i);
        option.performClick();
    }

    @Test
    public void paidServiceDialogOpensThePlansWhereAFreePlanSubscribesAtOnce() throws Exception {
        TestSupport.loggedInUser();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Fragment homeTab = home.getSupportFragmentManager().findFragmentById(R.id.flContainer);
        panic(homeTab, "Armed response");
        // The second check passes over any other dialog shown first. It waits until the latest
        // dialog is the one that holds btSignUp.
        TestSupport.await("paid-service dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btSignUp) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btSignUp).performClick();
        // Robolectric only records started activities. So the sign-up intent, named mode1 as it
        // stands, is built into a real TransactionActivity here.
        Intent mode1 = shadowOf(home).getNextStartedActivity();
        TransactionActivity hub = Robolectric.buildActivity(TransactionActivity.class, mode1).setup().get();
        // The user starts on Basic, the first of three rows. So that row offers Unsubscribe and
        // both higher rows offer Upgrade.
        TestSupport.await("plans", () -> planButtons(hub).size() == 3);
        assertEquals("Basic", text(hub, R.id.tvCurrentPlan));
        assertEquals("Basic", text(hub, R.id.tvNextPlan));
        // The renewal text must be two digits, a dash, a run of word characters, a dash and two
        // more digits.
        assertTrue(text(hub, R.id.tvRenewOn).matches("\\d\\d-\\w+-\\d\\d"));
        assertEquals(Arrays.asList("Unsubscribe", "Upgrade", "Upgrade"), planButtons(hub));

        // clickPlan confirms at once. Unsubscribing clears next month's plan, so tvNextPlan
        // becomes "-" and every row switches to Subscribe.
        assertEquals("Unsubscribe from the Basic plan?", clickPlan(hub, 0));
        TestSupport.await("unsubscribed", () -> planButtons(hub).equals(Arrays.asList("Subscribe", "Subscribe", "Subscribe")));
        assertTrue(alerted("You have unsubscribed."));
        assertEquals("-", text(hub, R.id.tvNextPlan));
        // Basic is the free plan of the test's name. Subscribing to it sets tvNextPlan back with
        // no checkout started.
        assertEquals("Subscribe to the Basic plan?", clickPlan(hub, 0));
        TestSupport.await("subscribed", () -> "Basic".equals(text(hub, R.id.tvNextPlan)));
        assertTrue(alerted("You have subscribed."));

        // The same home tab is used after the trip through the plans. A Medical panic is expected
        // to reach the control room.
        panic(homeTab, "Medical");
        TestSupport.await("panic raised", () -> alerted("Your panic alert has been sent to the control room"));
    }

    @Test
    public void paidPlanWithoutACardGoesThroughTheCheckoutWhichStaysUnpaid() throws Exception {
        TestSupport.loggedInUser();
        List<String> log = requests();
        TransactionActivity hub = hub(TransactionActivity.LAUNCH_MODE_SUBSCRIPTIONS).get();
        TestSupport.await("plans", () -> planButtons(hub).size() == 3);
        assertEquals("Upgrade to the Standard plan?", clickPlan(hub, 1));
        // With no card saved, confirming the Standard upgrade starts CheckoutActivity for a result
        // instead of changing the plan.
        Intent checkout = checkout(hub);

        CheckoutActivity page = Robolectric.buildActivity(CheckoutActivity.class, checkout).setup().get();
        // FLAG_SECURE keeps the checkout window's content out of screenshots and the recent-apps
        // preview.
        assertTrue((page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        ShadowActivity payment = shadowOf(page);
        // The result code and data are whatever the page set during setup. receiveResult routes
        // them to the hub's onActivityResult as the framework would.
        shadowOf(hub).receiveResult(checkout, payment.getResultCode(), payment.getResultIntent());
        // An unfinished payment first raises an alert. The app then still asks once for the
        // payment status, the "not completed" reply shows as a toast, and the plan stays Basic.
        assertTrue(alerted("The payment could not be completed."));
        settle(log, "type=payment", 1);
        assertEquals("Payment was not completed", ShadowToast.getTextOfLatestToast());
        assertEquals("Basic", text(hub, R.id.tvCurrentPlan));

        // The SDK's before-submit question, which the app's receiver answers by going on.
        Intent ask = new Intent("com.oppwa.mobile.connect.checkout.dialog.action.ACTION_ON_BEFORE_SUBMIT")
                .putExtra("com.oppwa.mobile.connect.checkout.dialog.EXTRA_CHECKOUT_ID", "C1");
        // onReceive is called directly, without sending a broadcast. The receiver's startActivity
        // therefore lands on the application's shadow, where the next line reads it.
        new CheckoutBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), ask);
        Intent go = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("C1", go.getStringExtra("com.oppwa.mobile.connect.checkout.dialog.EXTRA_CHECKOUT_ID"));
        // The default of true makes this fail when the extra is missing, so the receiver must put
        // false explicitly.
        assertEquals(false, go.getBooleanExtra("com.oppwa.mobile.connect.checkout.dialog.EXTRA_TRANSACTION_ABORTED", true));
    }

    @Test
    public void planButtonsFollowNextMonthsPlanAndACardHolderSubscribesAtOnce() throws Exception {
        String client = TestSupport.loggedInUser().getUserId();
        // addCard saves a card for this client at BackendStandIn. That card is what lets the plan
        // changes below skip the checkout.
        addCard(client);
        TransactionActivity hub = hub(TransactionActivity.LAUNCH_MODE_SUBSCRIPTIONS).get();
        TestSupport.await("plans", () -> planButtons(hub).size() == 3);
        assertEquals("Upgrade to the Standard plan?", clickPlan(hub, 1));
        TestSupport.await("upgraded", () -> "Standard".equals(text(hub, R.id.tvCurrentPlan)));
        // Nothing was started for a result, so the upgrade was paid through the saved card without
        // opening CheckoutActivity.
        assertNull(shadowOf(hub).peekNextStartedActivityForResult());
        assertTrue(alerted("Your plan has been upgraded to Standard."));
        // Labels are relative to the plan held. On Standard, Basic below reads Downgrade, Standard
        // itself reads Unsubscribe, and Premium above reads Upgrade.
        assertEquals(Arrays.asList("Downgrade", "Unsubscribe", "Upgrade"), planButtons(hub));

        clickPlan(hub, 2);
        TestSupport.await("premium", () -> "Premium".equals(text(hub, R.id.tvCurrentPlan)));
        // Premium is the top row, so once it is held both lower rows read Downgrade.
        assertEquals(Arrays.asList("Downgrade", "Downgrade", "Unsubscribe"), planButtons(hub));
        assertEquals("Downgrade to the Standard plan?", clickPlan(hub, 1));
        TestSupport.await("downgraded", () -> alerted("Your plan has been downgraded to Standard."));
    }

    @Test
    public void aDisabledPlanTheUserDoesNotHoldHasNoButton() throws Exception {
        TestSupport.loggedInUser();
        // DISABLED_PLANS is a static set shared by every test in the JVM, so the finally block
        // clears it even when an assertion fails. Id 2 is the plan behind the middle row.
        BackendStandIn.DISABLED_PLANS.add("2");
        try {
            TransactionActivity hub = hub(TransactionActivity.LAUNCH_MODE_SUBSCRIPTIONS).get();
            TestSupport.await("plans", () -> planButtons(hub).size() == 3);
            // The disabled plan keeps its row; only its button is hidden, which planButtons
            // reports as "". The held Basic row keeps Unsubscribe.
            assertEquals(Arrays.asList("Unsubscribe", "", "Upgrade"), planButtons(hub));
        } finally {
            BackendStandIn.DISABLED_PLANS.clear();
        }
    }

    @Test
    public void aCheckoutResultAfterRecreationStillAsksForTheStatus() throws Exception {
        TestSupport.loggedInUser();
        List<String> log = requests();
        ActivityController<TransactionActivity> controller = hub(TransactionActivity.LAUNCH_MODE_SUBSCRIPTIONS);
        TestSupport.await("plans", () -> planButtons(controller.get()).size() == 3);
        clickPlan(controller.get(), 1);
        TestSupport.await("checkout", () -> shadowOf(controller.get()).peekNextStartedActivityForResult() != null);
        // The request code is kept from the first instance so that it can be replayed into the
        // rebuilt hub after recreate.
        int requestCode = shadowOf(controller.get()).getNextStartedActivityForResult().requestCode;

        controller.recreate();
        // The result reaches an instance that never saw the click. A cancel with an empty intent
        // must still lead to one payment-status request.
        shadowOf(controller.get()).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, new Intent());
        settle(log, "type=payment", 1);
        assertEquals("Payment was not completed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkoutResultCodesAndStatusReplies() throws Exception {
        TestSupport.loggedInUser();
        List<String> log = requests();
        TransactionActivity hub = hub(TransactionActivity.LAUNCH_MODE_SUBSCRIPTIONS).get();
        TestSupport.await("plans", () -> planButtons(hub).size() == 3);
        clickPlan(hub, 1);
        checkout(hub);
        // The test calls onActivityResult on the fragment directly to try request and result codes
        // one at a time.
        Fragment plans = hub.getSupportFragmentManager().findFragmentByTag(ManageSubscriptionFragment.TAG);
        Intent completed = completed(TransactionType.SYNC);

        // Both calls are ignored, with no status request and no toast: request 242 with result
        // 101, and request 7 with result 100 and a completed transaction. So only request 242 with
        // a known result code is handled.
        plans.onActivityResult(242, 101, new Intent());
        plans.onActivityResult(7, 100, completed);
        // Idling lets anything those calls posted run before the log and toast are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count(log, "type=payment"));
        assertNull(ShadowToast.getTextOfLatestToast());

        // A cancel first shows a server-unreachable toast. The status reply that follows replaces
        // it with "Payment was not completed".
        plans.onActivityResult(242, Activity.RESULT_CANCELED, new Intent());
        assertEquals("The server could not be reached. Please try again later.", ShadowToast.getTextOfLatestToast());
        settle(log, "type=payment", 1);
        assertEquals("Payment was not completed", ShadowToast.getTextOfLatestToast());

        // Marking the last checkout id created at BackendStandIn as paid turns the next status
        // reply into a success. Result 100 now upgrades the plan to Standard.
        BackendStandIn.PAID_CHECKOUTS.add(TestSupport.BACKEND.lastCheckoutId());
        plans.onActivityResult(242, 100, completed);
        TestSupport.await("paid", () -> "Standard".equals(text(hub, R.id.tvCurrentPlan)));
        assertTrue(alerted("Your plan has been upgraded to Standard."));
    }
}
