/*
 * Shows the user's current plan, next month's plan with its renewal date, and the available plans,
 * each with one action button chosen from the server's subscription details. Details are fetched
 * on every start and rendered by updateViews. Each button tap goes through a yes/no dialog to
 * subscribe, unsubscribe or start a first-time payment. The first-time path requests a checkout ID
 * and hands it to FirstPayment. This fragment serves FirstPayment as its PaymentInteraction and
 * success listener, passes it activity results, and refreshes the details once a payment succeeds.
 * The checkout data is saved with the instance state so FirstPayment can be rebuilt after the
 * fragment is recreated.
 */
package com.it.securesystem.ui.transaction;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;

import com.it.securesystem.R;
import com.it.securesystem.base.rest.Request;
import com.it.securesystem.base.ui.BaseDialogFragment;
import com.it.securesystem.data.rest.transactions.TransactionsController;
import com.it.securesystem.data.rest.transactions.models.SubscriptionDetailsResponse;
import com.it.securesystem.payment.FirstPayment;
import com.it.securesystem.payment.PaymentInteraction;
import com.it.securesystem.support.CommonConstants;
import com.it.securesystem.utils.ImageUtils;
import com.it.securesystem.utils.StringUtils;
import com.it.securesystem.utils.SystemUtils;
import com.oppwa.mobile.connect.provider.Connect;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class ManageSubscriptionFragment extends BaseDialogFragment implements PaymentInteraction, FirstPayment.PaymentSuccessListener {

    /**
     * Also used as the fragment transaction tag, which TransactionActivity looks up to route
     * payment redirect intents back to this fragment.
     */
    public static final String TAG = ManageSubscriptionFragment.class.getSimpleName();
    private static final char BULLET_SYMBOL = '\u2022';
    /**
     * The click handler switches on these tags, so each only has to differ from the other two. A
     * button with no tag is handled as Unsubscribe.
     */
    private static final String UPGRADE_PLAN_TAG = "upgade_plan";
    private static final String DOWNGRADE_PLAN_TAG = "downgrade_plan";
    private static final String SUBSCRIBE_PLAN_TAG = "subscribe_plan";
    private static final String STATE_CHECKOUT = "state_checkout";
    /**
     * One params object is shared by every bullet TextView that inflatePanicsInPlan creates: full
     * width and wrapping height.
     */
    private static final LinearLayout.LayoutParams PLAN_PANIC_PARAMS = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);

    /**
     * Every network call of this screen goes through this controller, and FirstPayment is given
     * the same instance. dismiss cancels its pending calls.
     */
    private final TransactionsController mTransactionsController = new TransactionsController();
    private ContentLoadingProgressBar mProgressBar;
    private ImageButton mIbtBack;
    private CircleImageView mCivAvatar;
    private TextView mTvCurrentPlan;
    private TextView mTvNextPlan;
    private TextView mTvRenewOn;
    private LinearLayout mLlAvailablePlans;
    private TextView mTvAvailablePlansLabel;
    /**
     * Null until a checkout ID arrives or the fragment is rebuilt from mCheckout. While it is
     * null, no payment is in progress and the lifecycle forwarding below is skipped.
     */
    private FirstPayment mFirstPayment;
    /**
     * Checkout id, plan id and success message of mFirstPayment, saved so a recreated fragment can
     * build it again.
     */
    private String[] mCheckout;
    /**
     * Created on the first displayLoadingForPayment and then reused, so repeated calls never stack
     * dialogs.
     */
    private ProgressDialog mPaymentProgress;
    /**
     * Overwritten by each subscription details response. Before the first response the default
     * gives LIVE provider mode.
     */
    private String mPaymentMode = "live";

    public static Fragment newInstance() {
        return new ManageSubscriptionFragment();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mIbtBack = view.findViewById(R.id.ibtBack);
        mCivAvatar = view.findViewById(R.id.civAvatar);
        mTvCurrentPlan = view.findViewById(R.id.tvCurrentPlan);
        mTvNextPlan = view.findViewById(R.id.tvNextPlan);
        mTvRenewOn = view.findViewById(R.id.tvRenewOn);
        mLlAvailablePlans = view.findViewById(R.id.llAvailablePlans);
        mProgressBar = view.findViewById(R.id.progressBar);
        mTvAvailablePlansLabel = view.findViewById(R.id.tvAvailablePlansLabel);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupViews();
        // FirstPayment exists only after a checkout ID was received, so state is restored only
        // when one is present; a recreated fragment builds it again from the saved checkout.
        if(mFirstPayment == null && savedInstanceState != null && savedInstanceState.getStringArray(STATE_CHECKOUT) != null) {
            mCheckout = savedInstanceState.getStringArray(STATE_CHECKOUT);
            mFirstPayment = new FirstPayment(this, mCheckout[0], mCheckout[1], mCheckout[2], mTransactionsController, this);
        }
        // Runs after the rebuild above, so a restored FirstPayment is handed the same saved bundle
        // its own onSaveInstanceState wrote into.
        if(mFirstPayment != null) { mFirstPayment.onCreate(savedInstanceState); }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-requesting on every start refreshes the plan list after the user returns from the
        // checkout UI or another screen.
        requestSubscriptionDetails();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only written while a payment is in progress. Without the checkout array,
        // onActivityCreated could not rebuild FirstPayment after recreation.
        if(mFirstPayment != null) {
            mFirstPayment.onSaveInstanceState(outState);
            outState.putStringArray(STATE_CHECKOUT, mCheckout);
        }
    }

    @Override
    protected void showLoading() {
        // Posting to the progress bar's message queue runs show on the UI thread, so the request
        // callbacks below can call this directly.
        SystemUtils.tryCatch(TAG, () -> mProgressBar.post(() -> mProgressBar.show()));
    }

    @Override
    protected void hideLoading() {
        SystemUtils.tryCatch(TAG, () -> mProgressBar.post(() -> mProgressBar.hide()));
    }

    private void setupViews() {
        // Hidden here so the bar stays hidden until requestSubscriptionDetails calls showLoading.
        hideLoading();
        ImageUtils.setImage(mCivAvatar, getPrefs().getAvatar(), R.drawable.ic_user_avatar_placeholder);
        mIbtBack.setOnClickListener(v -> onBackPress());
    }

    @Override
    protected void onBackPress() {
        SystemUtils.hideKeyboard(getContext(), getDialog());
        // Inside TransactionActivity the activity's own back handling decides what appears next.
        // Elsewhere the fragment simply dismisses itself.
        if(getActivity() instanceof TransactionActivity) {
            getActivity().onBackPressed();
        } else {
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Pending requests are cancelled after the dismiss, so their callbacks do not try to
        // update a closed screen.
        mTransactionsController.cancelCalls();
    }

    private void requestSubscriptionDetails() {
        // When offline, the internet issue is shown and the views keep whatever they showed
        // before.
        if(!isNetworkAvailable()) {
            displayInternetIssue();
            return;
        }
        showLoading();
        mTransactionsController.requestSubscriptionDetails(getUserId(), new Request<SubscriptionDetailsResponse>() {
            @Override
            public void onSuccess(SubscriptionDetailsResponse response) {
                SystemUtils.tryCatch(TAG, () -> {
                    // Stored before the views are rebuilt, so a checkout started from the
                    // refreshed list uses this response's provider mode.
                    mPaymentMode = response.getPaymentMode();
                    hideLoading();
                    updateViews(response);
                });
            }

            @Override
            public void onFailure(boolean cancelled, boolean displayMsg, String message) {
                handleRequestFailure(cancelled, displayMsg, message);
                hideLoading();
            }
        });
    }

    /**
     * Rebuilds the whole screen from one response. The plan container is cleared first, so a
     * repeated call replaces the rows instead of adding to them.
     */
    private void updateViews(SubscriptionDetailsResponse response) {
        //current plan
        if(response.isSubscriptionActive() && !response.getActivePlanName().trim().isEmpty()) {
            mTvCurrentPlan.setText(response.getActivePlanName());
        } else {
            mTvCurrentPlan.setText("-");
        }
        //next plan
        if(response.isSubscriptionActive() && response.isRecurring() && !response.getNextPlanName().trim().isEmpty()) {
            mTvNextPlan.setText(response.getNextPlanName());
            mTvRenewOn.setText(response.getRenewOn());
        } else {
            mTvNextPlan.setText("-");
            mTvRenewOn.setText("-");
        }
        //plans
        this.mLlAvailablePlans.removeAllViews();
        final List<SubscriptionDetailsResponse.PlanDetail> planDetails = response.getPlanDetails();
        final LayoutInflater layoutInflater = LayoutInflater.from(requireContext());
        // Labels are read once, outside the loop. The unsubscribe label is compared again below to
        // pick the button colour.
        final String subscribe = getString(R.string.label_subscribe);
        final String unsubscribe = getString(R.string.label_unsubscribe);
        final String upgrade = getString(R.string.label_upgrade);
        final String downgrade = getString(R.string.label_downgrade);
        final int cyan = ContextCompat.getColor(requireContext(), R.color.cyan700);
        final int accentColor = ContextCompat.getColor(requireContext(), R.color.colorAccent);
        // Button rules for an active recurring subscription. The most expensive plan gets
        // Unsubscribe if it is also next month's plan, Upgrade if enabled, and is hidden
        // otherwise. Next month's plan gets Unsubscribe. Other enabled plans are priced against
        // next month's plan, and other disabled ones are hidden. With no active recurring
        // subscription, enabled plans get Subscribe and disabled ones are hidden.
        for(final SubscriptionDetailsResponse.PlanDetail planDetail : planDetails) {
            final View rootView = layoutInflater.inflate(R.layout.holder_available_plan, mLlAvailablePlans, false);
            ((TextView) rootView.findViewById(R.id.tvPlanName)).setText(planDetail.getName());
            // Panic names come as one comma-separated string, so "a,b" becomes two bullets. An
            // empty string gives no bullets.
            inflatePanicsInPlan(rootView.findViewById(R.id.llPanics), TextUtils.split(planDetail.getPanicNames(), ","));
            final Button button = rootView.findViewById(R.id.btSubscription);
            // Every row starts with a visible cyan button. The branches below relabel the button
            // or hide it.
            button.setVisibility(View.VISIBLE);
            button.setBackgroundColor(cyan);
            if(response.isRecurring() && response.isSubscriptionActive()) {
                // For example, when the most expensive plan is also next month's plan, its button
                // reads Unsubscribe.
                if(planDetail.getId().equals(response.getMostExpensivePlanId())) {
                    if(planDetail.getId().equals(response.getNextMonthPlanId())) {
                        button.setText(unsubscribe);
                        // The tag is cleared because the button is reused across rebinds. A
                        // missing tag sends the click to the unsubscribe branch.
                        button.setTag(null);
                    } else if(planDetail.isEnabled()) {
                        button.setText(upgrade);
                        button.setTag(UPGRADE_PLAN_TAG);
                    } else {
                        button.setVisibility(View.GONE);
                    }
                } else if(planDetail.getId().equals(response.getNextMonthPlanId())) {
                    button.setText(unsubscribe);
                    button.setTag(null);
                } else if(planDetail.isEnabled()) {
                    //upgrade or downgrade compared to next month's plan
                    try {
                        // A higher price gives Upgrade, and an equal or lower price gives
                        // Downgrade. For example, 20 against 10 is Upgrade and 10 against 10 is
                        // Downgrade.
                        if(planDetail.getPrice() > response.getNextMonthPlan().getPrice()) {
                            button.setText(upgrade);
                            button.setTag(UPGRADE_PLAN_TAG);
                        } else {
                            button.setText(downgrade);
                            button.setTag(DOWNGRADE_PLAN_TAG);
                        }
                    } catch (Exception e) {
                        //fail safe
                        e.printStackTrace();
                        button.setText(subscribe);
                        button.setTag(SUBSCRIBE_PLAN_TAG);
                    }
                } else {
                    button.setVisibility(View.GONE);
                }
            } else if(planDetail.isEnabled()) {
                button.setText(subscribe);
                button.setTag(SUBSCRIBE_PLAN_TAG);
            } else {
                button.setVisibility(View.GONE);
            }
            // Unsubscribe buttons are recognised by their label and take the accent colour. Every
            // other visible button stays cyan.
            if(button.getText().equals(unsubscribe)) {
                button.setBackgroundColor(accentColor);
            }
            // The tag is read when the button is clicked, not when the listener is set. Hidden
            // buttons get a listener too, but they cannot be clicked.
            button.setOnClickListener(v -> {
                final String message;
                // Unsubscribe buttons carry no tag and end in the default branch.
                switch (StringUtils.nonNull(button.getTag())) {
                    case UPGRADE_PLAN_TAG:
                        message = String.format(getString(R.string.msg_upgrade_confirmation), planDetail.getName());
                        final String upgraded = String.format(getString(R.string.msg_plan_upgraded), planDetail.getName());
                        // Passes true when the user has at least one saved card, which lets
                        // onSubscribeClicked skip the payment checkout.
                        onSubscribeClicked(message, upgraded, planDetail, response.getNoOfCards() > 0);
                        break;
                    case DOWNGRADE_PLAN_TAG:
                        message = String.format(getString(R.string.msg_downgrade_confirmation), planDetail.getName());
                        final String downgraded = String.format(getString(R.string.msg_plan_downgraded), planDetail.getName());
                        onSubscribeClicked(message, downgraded, planDetail, response.getNoOfCards() > 0);
                        break;
                    case SUBSCRIBE_PLAN_TAG:
                        message = String.format(getString(R.string.msg_subscribe_confirmation), planDetail.getName());
                        // Plain subscriptions use a fixed success message with no plan name,
                        // unlike upgrades and downgrades.
                        onSubscribeClicked(message, getString(R.string.msg_subscribed), planDetail, response.getNoOfCards() > 0);
                        break;
                    default:
                        message = getString(R.string.msg_unbscribed);
                        onUnsubscribeClicked(message, planDetail);
                        break;
                }
            });
            mLlAvailablePlans.addView(rootView);
        }
        // Rows with a hidden button still count as children, so the label shows whenever the
        // response lists at least one plan.
        mTvAvailablePlansLabel.setVisibility(mLlAvailablePlans.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Adds one bulleted white line per name. The padding of 8 is in pixels, while the text size of
     * 12 is in dip.
     */
    private void inflatePanicsInPlan(LinearLayout container, String[] panics) {
        for(final String panic : panics) {
            final TextView textView = new TextView(getContext());
            textView.setLayoutParams(PLAN_PANIC_PARAMS);
            textView.setPadding(8, 8, 8, 8);
            textView.setText(BULLET_SYMBOL + " " + panic);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            container.addView(textView);
        }
    }

    /**
     * requireCard is true when the user already has a saved card. The success message is passed on
     * and shown only after the server or the payment confirms.
     */
    private void onSubscribeClicked(String dialogMsg, final String successMsg, final SubscriptionDetailsResponse.PlanDetail planDetail, final boolean requireCard) {
        new AlertDialog.Builder(getContext())
                .setMessage(dialogMsg)
                .setPositiveButton(R.string.label_yes, (dialog, which) -> {
                    dialog.dismiss();
                    // Free plans, and users who already have a saved card, subscribe directly.
                    // Anyone else must pay first, for example a paid plan with zero saved cards
                    // goes to processFirstTimePayment.
                    if(CommonConstants.PLAN_TYPE_FREE.equals(planDetail.getPlanType()) || requireCard) {
                        activateSubscription(successMsg, planDetail.getId());
                    } else {
                        processFirstTimePayment(successMsg, planDetail.getId());
                    }
                })
                .setNegativeButton(R.string.label_no, (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    /**
     * The confirmation text is built here from the plan name. responseMsg is shown only after the
     * server accepts the unsubscribe.
     */
    private void onUnsubscribeClicked(String responseMsg, final SubscriptionDetailsResponse.PlanDetail planDetail) {
        final String dialogMsg = String.format(getString(R.string.msg_unsubscribe_confirmation), planDetail.getName());
        new AlertDialog.Builder(getContext())
                .setMessage(dialogMsg)
                .setPositiveButton(R.string.label_yes, (dialog, which) -> {
                    dialog.dismiss();
                    deactivateSubscription(responseMsg, planDetail.getId());
                })
                .setNegativeButton(R.string.label_no, (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    /**
     * On success it shows the message and then reloads the details, so every button reflects the
     * new subscription state.
     */
    private void deactivateSubscription(final String successMsg, String planId) {
        if(!isNetworkAvailable()) {
            displayInternetIssue();
            return;
        }
        showLoading();
        mTransactionsController.unsubscribeToPlan(planId, getUserId(), new Request<String>() {
            @Override
            public void onSuccess(String response) {
                SystemUtils.tryCatch(TAG, () -> {
                    hideLoading();
                    showAlert(successMsg);
                    requestSubscriptionDetails();
                });
            }

            @Override
            public void onFailure(boolean cancelled, boolean displayMsg, String message) {
                hideLoading();
                handleRequestFailure(cancelled, displayMsg, message);
            }
        });
    }

    //first-time payment
    private void processFirstTimePayment(final String successMsg, final String planId) {
        // Offline checks come before showLoading, so the progress bar is never left showing
        // without a request.
        if(!isNetworkAvailable()) {
            displayInternetIssue();
            return;
        }
        showLoading();
        final Request<String> request = new Request<String>() {
            @Override
            public void onSuccess(String checkoutId) {
                SystemUtils.tryCatch(TAG, () -> {
                    hideLoading();
                    // The order must match the FirstPayment constructor arguments that
                    // onActivityCreated reads back: checkout ID, then plan ID, then message.
                    mCheckout = new String[]{checkoutId, planId, successMsg};
                    // The fragment is passed twice: once as the payment host and once as the
                    // success listener.
                    mFirstPayment = new FirstPayment(ManageSubscriptionFragment.this, checkoutId, planId, successMsg, mTransactionsController, ManageSubscriptionFragment.this);
                    mFirstPayment.openCheckoutUI();
                });
            }

            @Override
            public void onFailure(boolean cancelled, boolean displayMsg, String message) {
                hideLoading();
                handleRequestFailure(cancelled, displayMsg, message);
            }
        };
        // The first-payment scheme sent here is the same string TransactionActivity matches
        // against incoming intent data to find this fragment.
        mTransactionsController.requestPaymentCheckoutID(planId, getString(R.string.first_payment_scheme), getUserId(), request);
    }

    //subscribes to a free plan, or to a paid plan when a card is already saved
    private void activateSubscription(final String successMsg, final String planId) {
        if(!isNetworkAvailable()) {
            displayInternetIssue();
            return;
        }
        showLoading();
        final Request<String> request = new Request<String>() {
            @Override
            public void onSuccess(String response) {
                SystemUtils.tryCatch(TAG, () -> {
                    hideLoading();
                    // The success alert comes before the refresh, so it appears even if the reload
                    // request later fails.
                    showAlert(successMsg);
                    requestSubscriptionDetails();
                });
            }

            @Override
            public void onFailure(boolean cancelled, boolean displayMsg, String message) {
                hideLoading();
                handleRequestFailure(cancelled, displayMsg, message);
            }
        };
        mTransactionsController.subscribeToPlan(planId, getUserId(), request);
    }

    /**
     * Exceptions from building or showing the dialog are printed and dropped, so a failed alert
     * does not break the callback that called it.
     */
    private void showAlert(final String message) {
        try {
            new AlertDialog.Builder(getContext())
                    .setMessage(message)
                    .setPositiveButton(R.string.label_ok, (dialog, which) -> dialog.dismiss())
                    .create()
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //payment processing -->>
    @Override
    public Intent getIntent() {
        // Returns an empty Intent rather than null when the fragment has no activity.
        return getActivity() != null ? getActivity().getIntent() : new Intent();
    }

    @Override
    public void setIntent(Intent intent) {
        if(getActivity() != null) {
            getActivity().setIntent(intent);
        }
    }

    @Override
    public String getPackageName() {
        // Returns an empty string when the fragment has no activity.
        return getActivity() != null ? getActivity().getPackageName() : "";
    }

    @Override
    public Connect.ProviderMode getProviderMode() {
        // Only an exact "live" selects LIVE. For example, "LIVE", "test" or null all give TEST.
        return "live".equals(mPaymentMode) ? Connect.ProviderMode.LIVE : Connect.ProviderMode.TEST;
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.fragment_manage_subscription;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(mFirstPayment != null) {
            // Results are forwarded only while a payment is in progress, so activities started for
            // the payment report back to FirstPayment.
            mFirstPayment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPaymentSuccess(final String successMsg) {
        SystemUtils.tryCatch(TAG, () -> {
            new AlertDialog.Builder(getContext())
                    .setMessage(successMsg)
                    .setPositiveButton(R.string.label_ok, (dialog, which) -> dialog.dismiss())
                    .create()
                    .show();
            // Reloads the details after the dialog is shown, so the paid plan appears with its new
            // button.
            requestSubscriptionDetails();
        });
    }

    @Override
    public void displayLoadingForPayment() {
        SystemUtils.tryCatch(TAG, () -> {
            // Built once and reused, so showing it repeatedly never creates a second dialog.
            if(mPaymentProgress == null) {
                mPaymentProgress = new ProgressDialog(getContext());
                mPaymentProgress.setMessage(getString(R.string.msg_please_wait));
            }
            mPaymentProgress.show();
        });
    }

    @Override
    public void hideLoadingForPayment() {
        SystemUtils.tryCatch(TAG, () -> {
            if(mPaymentProgress != null) {
                mPaymentProgress.dismiss();
            }
        });
    }

    /**
     * TransactionActivity reads this to pass payment redirect intents on. It is null when no
     * payment is in progress.
     */
    public FirstPayment getFirstPayment() {
        return mFirstPayment;
    }
    //payment processing <<--
}
