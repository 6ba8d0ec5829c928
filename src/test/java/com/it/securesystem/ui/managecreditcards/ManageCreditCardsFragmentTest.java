/*
 * Drives the card-management screen inside the transaction hub under Robolectric, using card,
 * checkout and alert helpers shared from other test classes. Each test logs in, adds cards at the
 * backend and starts a request log before the screen opens, so every later registration call can
 * be counted. It then clicks rows and confirmation dialogs and waits on alerts, toasts and the
 * adapter count. Adding a card goes through the checkout intent. Its result reaches the app in one
 * of two ways: relayed from the checkout page to the hub, or passed straight to the fragment's
 * onActivityResult with chosen result codes.
 */
package com.it.securesystem.ui.managecreditcards;

import static com.it.securesystem.ui.memberhistory.incidentreports.IncidentReportsFragmentTest.count;
import static com.it.securesystem.ui.memberhistory.incidentreports.IncidentReportsFragmentTest.requests;
import static com.it.securesystem.ui.transaction.TransactionActivityTest.addCard;
import static com.it.securesystem.ui.transaction.TransactionActivityTest.alerted;
import static com.it.securesystem.ui.transaction.TransactionActivityTest.checkout;
import static com.it.securesystem.ui.transaction.TransactionActivityTest.hub;
import static com.it.securesystem.ui.transaction.TransactionActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.it.securesystem.R;
import com.it.securesystem.TestSupport;
import com.it.securesystem.ui.transaction.TransactionActivity;
import com.oppwa.mobile.connect.checkout.dialog.CheckoutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import securesystem.backend.BackendStandIn;

/**
 * J31: the client's cards — list, make default, delete, each confirmed, and adding one through the
 * payment stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageCreditCardsFragmentTest {

    /**
     * Opens the hub in home mode and waits until the cards button is visible. It then clicks the
     * button and drains the main looper, so the fragment transaction has run before the caller
     * looks for the card list.
     */
    private static TransactionActivity cards() {
        TransactionActivity hub = hub(TransactionActivity.LAUNCH_MODE_HOME).get();
        TestSupport.await("cards button", () -> hub.findViewById(R.id.btManageCreditCards).getVisibility() == View.VISIBLE);
        hub.findViewById(R.id.btManageCreditCards).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return hub;
    }

    /**
     * The view holder is null until that row has been laid out, so callers wait for the adapter
     * count before reading a row.
     */
    private static View row(TransactionActivity hub, int position, int id) {
        return ((RecyclerView) hub.findViewById(R.id.rvCreditCards)).findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /**
     * Presses the positive button of the newest alert dialog and returns that dialog's message.
     * The caller can then check which confirmation was shown, even though it has already been
     * accepted.
     */
    private static String confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void listMakeDefaultDeleteAndAddThroughThePaymentStandIn() throws Exception {
        String client = TestSupport.loggedInUser().getUserId();
        addCard(client);
        addCard(client);
        // Started before the screen opens, so registration requests made later land in this list
        // for settle to count.
        List<String> log = requests();
        TransactionActivity hub = cards();
        RecyclerView rv = hub.findViewById(R.id.rvCreditCards);
        TestSupport.await("cards", () -> rv.getAdapter().getItemCount() == 2);
        // The first card added is the default: its row shows the default label and hides its
        // delete button.
        assertEquals(View.VISIBLE, row(hub, 0, R.id.tvDefaultCardLabel).getVisibility());
        assertEquals(View.GONE, row(hub, 0, R.id.iBtDeleteCard).getVisibility());

        // Clicking a non-default row asks to make it the default. Once confirmed, the label moves
        // to row 1.
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("Make this card your default card?", confirm());
        TestSupport.await("default", () -> alerted("Default card updated")
                && row(hub, 1, R.id.tvDefaultCardLabel).getVisibility() == View.VISIBLE);
        // Row 0 is no longer the default, so its delete button is now shown; deleting it leaves
        // one card.
        row(hub, 0, R.id.iBtDeleteCard).performClick();
        assertEquals("Delete this card?", confirm());
        TestSupport.await("deleted", () -> alerted("Card deleted successfully") && rv.getAdapter().getItemCount() == 1);

        hub.findViewById(R.id.ibtAdd).performClick();
        Intent checkout = checkout(hub);
        CheckoutActivity page = Robolectric.buildActivity(CheckoutActivity.class, checkout).setup().get();
        // The checkout page must open with FLAG_SECURE set on its window.
        assertTrue((page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        ShadowActivity payment = shadowOf(page);
        // The page's result code and intent, untouched by the test, are relayed to the hub as if
        // the page had finished. The app makes one registration request, which comes back
        // incomplete, so the list still holds one card.
        shadowOf(hub).receiveResult(checkout, payment.getResultCode(), payment.getResultIntent());
        settle(log, "type=registration", 1);
        assertTrue(alerted("The payment could not be completed."));
        assertEquals("Card registration was not completed", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rv.getAdapter().getItemCount());
    }

    @Test
    public void addCardResultCodesAndAPaidRegistration() throws Exception {
        String client = TestSupport.loggedInUser().getUserId();
        addCard(client);
        List<String> log = requests();
        TransactionActivity hub = cards();
        RecyclerView rv = hub.findViewById(R.id.rvCreditCards);
        TestSupport.await("cards", () -> rv.getAdapter().getItemCount() == 1);
        hub.findViewById(R.id.ibtAdd).performClick();
        checkout(hub);
        Fragment cards = hub.getSupportFragmentManager().findFragmentByTag(ManageCreditCardsFragment.TAG);

        // With result code 101, no registration request is sent at all.
        cards.onActivityResult(242, 101, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count(log, "type=registration"));
        // Result code 5 shows the server-unreachable toast first. It still makes one registration
        // request, which ends in the not-completed toast.
        cards.onActivityResult(242, 5, new Intent());
        assertEquals("The server could not be reached. Please try again later.", ShadowToast.getTextOfLatestToast());
        settle(log, "type=registration", 1);
        assertEquals("Card registration was not completed", ShadowToast.getTextOfLatestToast());

        // Marking the last checkout id as paid in the backend's PAID_CHECKOUTS lets the next
        // registration succeed, so result code 102 adds the card and the list grows to two.
        BackendStandIn.PAID_CHECKOUTS.add(TestSupport.BACKEND.lastCheckoutId());
        cards.onActivityResult(242, 102, new Intent());
        TestSupport.await("card added", () -> alerted("Card added successfully") && rv.getAdapter().getItemCount() == 2);
    }
}
