/*
 * Shows the user's saved credit cards in a dialog and lets them make one the default, delete one,
 * or add a new one through a payment checkout. Each action goes through TransactionsController.
 * Each list response refills mCreditCards, the list shared with CreditCardsAdapter, and then sets
 * the empty-state text and the add button. Adding a card first fetches a checkout id, then builds
 * an AddCard helper that gets this fragment as its success listener and receives the activity
 * results this fragment forwards. The fragment also acts as the PaymentInteraction, answering
 * intent, package and provider-mode queries from its host activity and from the subscription's
 * payment mode.
 */
package com.it.securesystem.ui.managecreditcards;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.it.securesystem.R;
import com.it.securesystem.base.rest.Request;
import com.it.securesystem.base.ui.BaseDialogFragment;
import com.it.securesystem.data.rest.transactions.TransactionsController;
import com.it.securesystem.data.rest.transactions.models.CreditCard;
import com.it.securesystem.data.rest.transactions.models.SubscriptionDetailsResponse;
import com.it.securesystem.payment.AddCard;
import com.it.securesystem.payment.PaymentInteraction;
import com.it.securesystem.ui.managecreditcards.adapter.CreditCardsAdapter;
import com.it.securesystem.ui.transaction.TransactionActivity;
import com.it.securesystem.utils.CollectionUtils;
import com.it.securesystem.utils.SystemUtils;
import com.oppwa.mobile.connect.provider.Connect;

import java.util.ArrayList;
import java.util.List;

public class ManageCreditCardsFragment extends BaseDialogFragment
        implements CreditCardsAdapter.ClickEvents, AddCard.AddCardSuccessListener,
        PaymentInteraction {

    public static final String TAG = ManageCreditCardsFragment.class.getSimpleName();
    /**
     * Bundle key for mCheckoutId; onSaveInstanceState writes it only while mAddCard exists, so its
     * presence tells onActivityCreated to rebuild the helper.
     */
    private static final String STATE_CHECKOUT_ID = "state_checkout_id";

    private ImageButton mIbtBack;
    private ImageButton mIbtAdd;
    private RecyclerView mRvCreditCards;
    private TextView mTvNoDataFound;
    private ContentLoadingProgressBar mProgressBar;

    /**
     * One controller serves every request here and is also handed to AddCard, so card, checkout
     * and subscription calls share it.
     */
    private final TransactionsController mTransactionsController = new TransactionsController();

    /**
     * This is the same list instance the adapter reads, so it is refilled in place rather than
     * replaced; a new list would leave the adapter showing the old one.
     */
    private final List<CreditCard> mCreditCards = new ArrayList<>();
    private final CreditCardsAdapter mCreditCardsAdapter = new CreditCardsAdapter(mCreditCards, this);

    /**
     * Stays null until onAddCardClick receives a checkout id or onActivityCreated rebuilds it from
     * saved state, which is why every use checks for null.
     */
    private AddCard mAddCard;
    /**
     * mAddCard's checkout id, saved so a recreated fragment can build it again.
     */
    private String mCheckoutId;
    /**
     * Created on the first displayLoadingForPayment call and reused for later ones.
     */
    private ProgressDialog mPaymentProgress;
    /**
     * Holds "live" until requestSubscriptionDetails replaces it with the server value;
     * getProviderMode treats exactly "live" as LIVE and anything else, null included, as TEST.
     */
    private String mPaymentMode = "live";

    @SuppressWarnings("WeakerAccess")
    public static Fragment newInstance() {
        return new ManageCreditCardsFragment();
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.fragment_manage_credit_cards;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mIbtBack = view.findViewById(R.id.ibtBack);
        mIbtAdd = view.findViewById(R.id.ibtAdd);
        mRvCreditCards = view.findViewById(R.id.rvCreditCards);
        mTvNoDataFound = view.findViewById(R.id.tvNoDataFound);
        mProgressBar = view.findViewById(R.id.progressBar);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupViews();
        // Starts with the bar hidden; the requests started in onStart show it again while they
        // run.
        hideLoading();

        // mAddCard exists only after onAddCardClick got a checkout id, so there is no checkout
        // state to restore before then; a recreated fragment builds it again from the saved id.
        if(mAddCard == null && savedInstanceState != null && savedInstanceState.getString(STATE_CHECKOUT_ID) != null) {
            mCheckoutId = savedInstanceState.getString(STATE_CHECKOUT_ID);
            mAddCard = new AddCard(this, mCheckoutId, mTransactionsController, this);
        }
        if(mAddCard != null) {
            // The same bundle is passed on so AddCard can read back whatever it wrote in
            // onSaveInstanceState.
            mAddCard.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the fragment starts, so cards and payment mode are reloaded, for example
        // after returning from the checkout screen.
        refreshCards();
        requestSubscriptionDetails();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mAddCard != null) {
            mAddCard.onSaveInstanceState(outState);
            // The id is stored alongside the helper's own state so that both exist together when
            // the fragment is recreated.
            outState.putString(STATE_CHECKOUT_ID, mCheckoutId);
        }
    }

    @Override
    protected void showLoading() {
        // View.post queues the call on the UI thread, so request callbacks can call this directly.
        SystemUtils.tryCatch(TAG, () -> mProgressBar.post(mProgressBar::show));
    }

    @Override
    protected void hideLoading() {
        SystemUtils.tryCatch(TAG, () -> mProgressBar.post(mProgressBar::hide));
    }

    private void setupViews() {

        // The add button stays hidden until refreshCards loads at least one card; with zero cards
        // only the empty text is shown.
        mIbtAdd.setVisibility(View.GONE);

        mRvCreditCards.setAdapter(mCreditCardsAdapter);
        mRvCreditCards.setLayoutManager(new LinearLayoutManager(getContext()));

        mIbtBack.setOnClickListener(v -> onBackPress());
        mIbtAdd.setOnClickListener(v -> onAddCardClick());

    }

    @SuppressWarnings("WeakerAccess")
    @Override
    protected void onBackPress() {
        SystemUtils.hideKeyboard(getContext(), getDialog());
        // Inside TransactionActivity the back press goes to the activity; anywhere else the dialog
        // itself is dismissed.
        if(getActivity() instanceof TransactionActivity){
            getActivity().onBackPressed();
        } else {
            dismiss();
        }
    }

    @Override
    public void onMakeDefaultClick(CreditCard creditCard) {

        // Tapping the card that is already the default does nothing; any other card asks for
        // confirmation before calling makeDefault.
        if(!creditCard.isDefaultCard() && getContext() != null) {
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.msg_make_this_card_default)
                    .setPositiveButton(R.string.label_yes, ((dialog, which) -> {
                        dialog.dismiss();
                        makeDefault(creditCard.getId());
                    }))
                    .setNegativeButton(R.string.label_no, ((dialog, which) -> dialog.dismiss()))
                    .create()
                    .show();
        }

    }

    @Override
    public void onDeleteCardClick(CreditCard creditCard) {

        if(getContext() == null) return;
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.msg_delete_card)
                .setPositiveButton(R.string.label_yes, ((dialog, which) -> {
                    dialog.dismiss();
                    deleteCard(creditCard.getId());
                }))
                .setNegativeButton(R.string.label_no, ((dialog, which) -> dialog.dismiss()))
                .create()
                .show();

    }

    /**
     * Sends the new default to the server, shows the server's message as an alert, then reloads
     * the list so the default marker moves.
     */
    private void makeDefault(String cardId) {

        if(!isNetworkAvailable()){
            displayInternetIssue();
            return;
        }

        showLoading();
        // Failure hides the bar first, then hands the flags and body to handleRequestFailure to
        // decide what to show.
        mTransactionsController.updateDefaultCard(cardId, getUserId(), new Request<String>() {
            @Override
            public void onSuccess(String responseBody) {
                SystemUtils.tryCatch(TAG, () -> {
                    hideLoading();
                    showAlert(responseBody);
                    refreshCards();
                });
            }

            @Override
            public void onFailure(boolean cancelled, boolean displayMsg, String errorBody) {
                hideLoading();
                handleRequestFailure(cancelled, displayMsg, errorBody);
            }
        });

    }

    /**
     * Same flow as makeDefault: check the network, show loading, alert the server message on
     * success, then reload the cards.
     */
    private void deleteCard(String cardId) {

        if(!isNetworkAvailable()){
            displayInternetIssue();
            return;
        }

        showLoading();
        mTransactionsController.deleteCard(cardId, getUserId(), new Request<String>() {
            @Override
            public void onSuccess(String responseBody) {
                SystemUtils.tryCatch(TAG, () -> {
                    hideLoading();
                    showAlert(responseBody);
                    refreshCards();
                });
            }

            @Override
            public void onFailure(boolean cancelled, boolean displayMsg, String errorBody) {
                hideLoading();
                handleRequestFailure(cancelled, displayMsg, errorBody);
            }
        });

    }

    private void refreshCards() {

        if(isOffline()){
            displayInternetIssue();
            return;
        }

        showLoading();
        Request<List<CreditCard>> requestCallback = new Request<List<CreditCard>>() {
            @Override
            public void onSuccess(List<CreditCard> responseBody) {
                SystemUtils.tryCatch(TAG, () -> {
                    // The shared list is cleared and refilled from the response before the adapter
                    // is told everything changed.
                    CollectionUtils.safelyClearAddAll(mCreditCards, responseBody);
                    mCreditCardsAdapter.notifyDataSetChanged();

                    hideLoading();

                    // For example, two cards hide the empty text and show the add button; zero
                    // cards show the text and hide the button.
                    if(mCreditCardsAdapter.getItemCount() > 0) {
                        mTvNoDataFound.setVisibility(View.GONE);
                        mIbtAdd.setVisibility(View.VISIBLE);
                    } else {
                        mTvNoDataFound.setVisibility(View.VISIBLE);
                        mIbtAdd.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onFailure(boolean cancelled, boolean displayMsg, String errorBody) {
                handleRequestFailure(cancelled, displayMsg, errorBody);
                SystemUtils.tryCatch(TAG, () -> {
                    // The earlier list is kept on failure, so the empty text appears only if no
                    // cards had been loaded before.
                    mTvNoDataFound.setVisibility(mCreditCardsAdapter.getItemCount() > 0 ?
                            View.GONE : View.VISIBLE);
                });
            }
        };
        mTransactionsController.requestCreditCards(getPrefs().getUserId(), requestCallback);

    }

    private void onAddCardClick() {

        if(!isNetworkAvailable()){
            displayInternetIssue();
            return;
        }

        showLoading();
        Request<String> requestCallback = new Request<String>() {
            @Override
            public void onSuccess(String checkoutId) {
                SystemUtils.tryCatch(TAG, () -> {
                    hideLoading();
                    // The id is stored before the helper is built so that onSaveInstanceState can
                    // save it if the fragment is recreated while the checkout screen is open.
                    mCheckoutId = checkoutId;
                    mAddCard = new AddCard(ManageCreditCardsFragment.this,
                            checkoutId, mTransactionsController,
                            ManageCreditCardsFragment.this);
                    // Control leaves here for the checkout screen; its result comes back through
                    // onActivityResult and then to AddCard.
                    mAddCard.openCheckoutUI();
                });
            }

            @Override
            public void onFailure(boolean cancelled, boolean displayMsg, String errorBody) {
                hideLoading();
                handleRequestFailure(cancelled, displayMsg, errorBody);
            }
        };
        // The checkout request carries the user id and a payment scheme read from string
        // resources.
        mTransactionsController.requestAddCardCheckoutId(getUserId(),
                getString(R.string.first_payment_scheme), requestCallback);

    }

    @Override
    public void onAddCardSuccess(String[] args) {

        SystemUtils.tryCatch(TAG, () -> {
            hideLoading();
            // Reloads the list so the new card appears, then shows only args[0] in a dialog that
            // cannot be cancelled, so the user must tap OK.
            refreshCards();
            new AlertDialog.Builder(getContext())
                    .setMessage(args[0])
                    .setPositiveButton(R.string.label_ok, (dialog, which) -> dialog.dismiss())
                    .setCancelable(false)
                    .create()
                    .show();
        });

    }

    private void showAlert(String message) {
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

    /**
     * These overrides let the payment flow treat the fragment like its host activity.
     */
    @Override
    public Intent getIntent() {
        // When detached, an empty Intent is returned so callers never receive null.
        return getActivity() != null ? getActivity().getIntent() : new Intent();
    }

    @Override
    public void setIntent(Intent newIntent) {
        if(getActivity() != null) {
            getActivity().setIntent(newIntent);
        }
    }

    @Override
    public String getPackageName() {
        // Returns an empty string when no activity is attached.
        return getActivity() != null ? getActivity().getPackageName() : "";
    }

    @Override
    public Connect.ProviderMode getProviderMode() {
        // Read when checkout runs, so a checkout opened before the subscription response arrives
        // uses LIVE.
        return "live".equals(mPaymentMode) ?
                Connect.ProviderMode.LIVE : Connect.ProviderMode.TEST;
    }

    @Override
    public void displayLoadingForPayment() {
        SystemUtils.tryCatch(TAG, () -> {
            // The dialog is built once; later calls only show it again.
            if (mPaymentProgress == null) {
                mPaymentProgress = new ProgressDialog(getContext());
                mPaymentProgress.setMessage(getString(R.string.msg_please_wait));
            }
            mPaymentProgress.show();
        });
    }

    @Override
    public void hideLoadingForPayment() {
        SystemUtils.tryCatch(TAG, () -> {
            if (mPaymentProgress != null) {
                mPaymentProgress.dismiss();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if(mAddCard != null) {
            // Results are ignored until a checkout has been started, because there is no helper to
            // handle them.
            mAddCard.onActivityResult(requestCode, resultCode, intent);
        }
    }

    private void requestSubscriptionDetails() {

        if(!isNetworkAvailable()){
            displayInternetIssue();
            return;
        }

        showLoading();
        mTransactionsController.requestSubscriptionDetails(getUserId(),
                new Request<SubscriptionDetailsResponse>() {
                    @Override
                    public void onSuccess(SubscriptionDetailsResponse responseBody) {

                        SystemUtils.tryCatch(TAG, () -> {
                            // The stored mode is what getProviderMode reports for later checkouts.
                            mPaymentMode = responseBody.getPaymentMode();
                            hideLoading();
                        });

                    }

                    @Override
                    public void onFailure(boolean cancelled, boolean displayMsg, String errorBody) {
                        handleRequestFailure(cancelled, displayMsg, errorBody);
                        hideLoading();
                    }
                });

    }

    /**
     * Returns null until a checkout id has been received or restored.
     */
    public AddCard getAddCard() {
        return mAddCard;
    }

}
