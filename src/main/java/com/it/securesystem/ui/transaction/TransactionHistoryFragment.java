/*
 * Shows a transaction menu screen with the user's avatar and buttons that lead to subscriptions,
 * credit cards and payment history. Views are looked up in onViewCreated and wired in
 * onActivityCreated through setupViews. Each onStart then asks TransactionsController for
 * subscription details. The credit card button starts hidden and is shown only when that response
 * reports at least one card. Navigation is handed to the host TransactionActivity; under any other
 * host the menu buttons do nothing and back dismisses the dialog.
 */
package com.it.securesystem.ui.transaction;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;

import com.it.securesystem.R;
import com.it.securesystem.base.rest.Request;
import com.it.securesystem.base.ui.BaseDialogFragment;
import com.it.securesystem.data.rest.transactions.TransactionsController;
import com.it.securesystem.data.rest.transactions.models.SubscriptionDetailsResponse;
import com.it.securesystem.utils.ImageUtils;
import com.it.securesystem.utils.SystemUtils;

import de.hdodenhof.circleimageview.CircleImageView;

public class TransactionHistoryFragment extends BaseDialogFragment {

    public static final String TAG = TransactionHistoryFragment.class.getSimpleName();

    private ImageButton mIbtBack;
    private CircleImageView mCivAvatar;
    private Button mBtManageSubscriptions, mBtManageCreditCards, mBtPaymentHistory;
    private ContentLoadingProgressBar mProgressBar;

    /**
     * One controller per fragment instance, so onBackPress can cancel the calls this screen
     * started.
     */
    private final TransactionsController mTransactionsController = new TransactionsController();

    public static Fragment newInstance() {
        return new TransactionHistoryFragment();
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.fragment_transaction_history;
    }
    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mIbtBack = view.findViewById(R.id.ibtBack);
        mCivAvatar = view.findViewById(R.id.civAvatar);
        mBtManageSubscriptions = view.findViewById(R.id.btManageSubscription);
        mBtManageCreditCards = view.findViewById(R.id.btManageCreditCards);
        mBtPaymentHistory = view.findViewById(R.id.btPaymentHistory);
        mProgressBar = view.findViewById(R.id.progressBar);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        requestSubscriptionDetails();
    }

    @Override
    protected void showLoading() {
        // View.post queues show onto the UI thread, so this can be called from a network callback
        // as well as from the main thread.
        SystemUtils.tryCatch(TAG, () -> mProgressBar.post(mProgressBar::show));
    }
    @Override
    protected void hideLoading() {
        SystemUtils.tryCatch(TAG, () -> mProgressBar.post(mProgressBar::hide));
    }

    private void setupViews() {
        mIbtBack.setOnClickListener(view -> onBackPress());
        mBtManageSubscriptions.setOnClickListener(view -> {
            // The instanceof check means a click does nothing when the fragment is hosted by some
            // other activity, instead of failing on the cast.
            if(getActivity() instanceof TransactionActivity)
                ((TransactionActivity) getActivity()).displaySubscriptions();
        });
        mBtManageCreditCards.setOnClickListener(view -> {
            if(getActivity() instanceof TransactionActivity)
                ((TransactionActivity) getActivity()).displayManageCreditCards();
        });
        mBtPaymentHistory.setOnClickListener(view -> {
            if(getActivity() instanceof TransactionActivity)
                ((TransactionActivity) getActivity()).displayPaymentHistory();
        });
        // The avatar value comes from preferences and is passed to ImageUtils together with a
        // placeholder drawable.
        ImageUtils.setImage(mCivAvatar, getPrefs().getAvatar(), R.drawable.ic_user_avatar_placeholder);
        // The button stays hidden until requestSubscriptionDetails learns the card count, so it is
        // not shown before the first reply.
        hideManageCards();
    }

    @Override
    protected void onBackPress() {
        SystemUtils.hideKeyboard(getContext(), getDialog());
        // Cancels this screen's pending controller calls before navigating away.
        mTransactionsController.cancelCalls();
        if(getActivity() instanceof TransactionActivity)
            getActivity().onBackPressed();
        else dismiss();
    }

    /**
     * This runs on every onStart, so returning from another transaction screen refreshes the card
     * button. When offline it shows the internet issue and returns before showLoading, so no
     * spinner is started.
     */
    private void requestSubscriptionDetails() {
        if (!isNetworkAvailable()) {
            displayInternetIssue();
            return;
        }

        showLoading();
        mTransactionsController.requestSubscriptionDetails(getUserId(), new Request<SubscriptionDetailsResponse>() {
            @Override
            public void onSuccess(SubscriptionDetailsResponse response) {
                SystemUtils.tryCatch(TAG, () -> {
                    hideLoading();
                    // Example: getNoOfCards of 2 shows the card button, while 0 hides it again,
                    // undoing an earlier show if the last card has since been removed.
                    if (response.getNoOfCards() > 0)
                        displayManageCards();
                    else
                        hideManageCards();
                });
            }

            @Override
            public void onFailure(boolean cancelled, boolean displayMsg, String error) {
                // The spinner is hidden first, then the failure flags and message go unchanged to
                // the base class handler.
                hideLoading();
                handleRequestFailure(cancelled, displayMsg, error);
            }
        });
    }

    private void displayManageCards() {
        mBtManageCreditCards.setVisibility(View.VISIBLE);
    }
    private void hideManageCards() {
        mBtManageCreditCards.setVisibility(View.GONE);
    }
}
