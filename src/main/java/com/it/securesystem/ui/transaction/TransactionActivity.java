/*
 * Hosts the transaction screens in one container built in code. The transaction history is the
 * base screen, and the subscriptions screen can be opened straight away when the launch mode asks
 * for it. Each display method pops the back stack's top entry and then shows its screen over the
 * history. Incoming intents whose data starts with the first-payment scheme go to the payment
 * object of the subscriptions screen, or, when that screen is absent, to the card-adding object of
 * the credit cards screen.
 */
package com.it.securesystem.ui.transaction;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.it.securesystem.R;
import com.it.securesystem.base.ui.BaseActivity;
import com.it.securesystem.payment.AddCard;
import com.it.securesystem.payment.FirstPayment;
import com.it.securesystem.ui.managecreditcards.ManageCreditCardsFragment;
import com.it.securesystem.ui.transaction.paymenthistory.PaymentHistoryFragment;

public class TransactionActivity extends BaseActivity {

    private static final String LAUNCH_MODE = "launch_mode";
    public static final int LAUNCH_MODE_HOME = 0;
    public static final int LAUNCH_MODE_SUBSCRIPTIONS = 1;
    /**
     * A fixed view ID lets the fragment manager find the same container again when the activity is
     * recreated.
     */
    private static final int CONTAINER_ID = 786;

    public static void launch(Context context, int mode) {
        final Intent intent = new Intent(context, TransactionActivity.class);
        intent.putExtra(LAUNCH_MODE, mode);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FrameLayout container = new FrameLayout(this);
        container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        container.setId(CONTAINER_ID);
        container.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        setContentView(container);
        // A recreated activity keeps the screens its fragment manager restored.
        if(savedInstanceState != null) return;
        replaceFragment(CONTAINER_ID, TransactionHistoryFragment.newInstance());
        // A missing extra counts as LAUNCH_MODE_HOME, so only the history is shown.
        if(getIntent().getIntExtra(LAUNCH_MODE, LAUNCH_MODE_HOME) == LAUNCH_MODE_SUBSCRIPTIONS) {
            displaySubscriptions();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            handleNewIntent(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The intent is handled before the super call. Exceptions from the routing are printed and
        // dropped.
        super.onNewIntent(intent);
    }

    private void handleNewIntent(final Intent intent) {
        if(intent.getData() != null) {
            // Only redirects to the first-payment scheme are routed. Any other data is ignored.
            if (intent.getData().toString().startsWith(getString(R.string.first_payment_scheme))) {
                // The subscriptions screen takes priority. The credit cards screen is only looked
                // up when no subscriptions fragment is found under its tag.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(ManageSubscriptionFragment.TAG);
                if (fragment instanceof ManageSubscriptionFragment) {
                    FirstPayment firstPayment = ((ManageSubscriptionFragment) fragment).getFirstPayment();
                    // A subscriptions screen with no payment in progress drops the redirect.
                    if(firstPayment != null) {
                        firstPayment.onNewIntent(intent);
                    }
                } else {
                    fragment = getSupportFragmentManager().findFragmentByTag(ManageCreditCardsFragment.TAG);
                    if (fragment instanceof ManageCreditCardsFragment) {
                        try {
                            AddCard addCard = ((ManageCreditCardsFragment) fragment).getAddCard();
                            if (addCard != null) {
                                addCard.onNewIntent(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    public void displaySubscriptions() {
        // Pops the top back-stack entry, if there is one, before the new screen is shown. The same
        // step opens each of the three display methods.
        getSupportFragmentManager().popBackStackImmediate();
        replaceFragmentFade(CONTAINER_ID, ManageSubscriptionFragment.newInstance(), ManageSubscriptionFragment.TAG, true, true);
    }

    public void displayPaymentHistory() {
        getSupportFragmentManager().popBackStackImmediate();
        replaceFragmentFade(CONTAINER_ID, PaymentHistoryFragment.newInstance(), PaymentHistoryFragment.TAG, true, true);
    }

    public void displayManageCreditCards() {
        getSupportFragmentManager().popBackStackImmediate();
        replaceFragmentFade(CONTAINER_ID, ManageCreditCardsFragment.newInstance(), ManageCreditCardsFragment.TAG, true, true);
    }

    /**
     * The activity shows no loading indicator of its own. Each hosted fragment shows its own.
     */
    @Override
    protected void hideLoading() {}

    @Override
    protected void showLoading() {}
}
