/*
 * Drives the card-saving checkout for a hosting screen that forwards its Activity lifecycle calls
 * here and implements PaymentInteraction. openCheckoutUI launches the checkout library's activity
 * with request code 242 and registers CheckoutBroadcastReceiver for its before-submit broadcast.
 * onActivityResult then handles the result and, for completed, failed or unknown results, asks the
 * TransactionsController for the card status using checkoutId and the user id. On success a
 * String[] status reaches AddCardSuccessListener, while failures become toasts or an
 * internet-issue message.
 */
package com.it.securesystem.payment;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.it.securesystem.R;
import com.it.securesystem.base.rest.Request;
import com.it.securesystem.data.rest.transactions.TransactionsController;
import com.it.securesystem.support.CommonConstants;
import com.it.securesystem.utils.NetworkUtils;
import com.oppwa.mobile.connect.checkout.meta.CheckoutSettings;
import com.oppwa.mobile.connect.checkout.meta.CheckoutSkipCVVMode;
import com.oppwa.mobile.connect.exception.PaymentError;
import com.oppwa.mobile.connect.provider.Transaction;
import com.oppwa.mobile.connect.provider.TransactionType;

public final class AddCard {

    private static final String STATE_RESOURCE_PATH = "STATE_RESOURCE_PATH";
    private final AddCardSuccessListener listener;
    private final String checkoutId;
    private final PaymentInteraction interaction;
    private final TransactionsController transactionsController;
    /**
     * Null until a completed checkout result or a restored Bundle sets it. onNewIntent only checks
     * whether it is non-null, and the status request does not send it.
     */
    private String resourcePath;

    public AddCard(@NonNull PaymentInteraction paymentInteraction,
                   String checkoutId,
                   TransactionsController transactionsController,
                   AddCardSuccessListener listener) {
        this.interaction = paymentInteraction;
        this.checkoutId = checkoutId;
        this.listener = listener;
        this.transactionsController = transactionsController;
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            resourcePath = savedInstanceState.getString(STATE_RESOURCE_PATH);
        }
    }

    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString(STATE_RESOURCE_PATH, resourcePath);
    }

    public void onNewIntent(@NonNull Intent intent) {
        interaction.setIntent(intent);
        // The new Intent is stored before the check, so a later onActivityResult that reads
        // interaction.getIntent sees it. A callback-scheme Intent triggers a status request only
        // after a checkout has produced a resource path.
        if (resourcePath != null && hasCallbackScheme(intent)) {
            requestPaymentStatus();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 242) {
            // Hidden before the result is inspected, so the loading state ends even when the
            // checkout is cancelled.
            interaction.hideLoadingForPayment();

            switch (resultCode) {
                case 100:
                    /* transaction completed */
                    Transaction transaction = data.getParcelableExtra("com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_TRANSACTION");
                    resourcePath = data.getStringExtra("com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_RESOURCE_PATH");

                    /* check the transaction type */
                    if (transaction.getTransactionType() == TransactionType.SYNC) {
                        /* check the status of synchronous transaction */
                        requestPaymentStatus();
                    } else {
                        if (hasCallbackScheme(interaction.getIntent())) {

                            // check the status of the payment
                            requestPaymentStatus();
                        } else {
                            /* check the status of asynchronous transaction */
                            requestPaymentStatus();
                        }
                    }
                    break;
                case 101:
                    /* shopper canceled the checkout process */
                    break;
                case 102:
                    /* error occurred */
                    PaymentError error = data.getParcelableExtra("com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_ERROR");
                    // An error result both starts the status request and shows the payment-error
                    // dialog.
                    requestPaymentStatus();
                    showAlertDialog(R.string.msg_payment_error);
                    break;
                default:
                    // Any other result code shows the server-error toast and still requests the
                    // status.
                    interaction.displayRedToast(R.string.msg_server_error);
                    requestPaymentStatus();
            }
        }
    }

    private void showAlertDialog(int resID) {
        try {
            // Failures in looking up the string or showing the dialog are printed rather than
            // thrown to the caller.
            String message = interaction.getString(resID);
            showAlertDialog(message);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showAlertDialog(String message) {
        try {
            new AlertDialog.Builder(interaction.getActivity())
                    .setMessage(message)
                    .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                    .create()
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void requestPaymentStatus() {
        if (!NetworkUtils.isNetworkAvailable(interaction.getActivity())) {
            interaction.displayInternetIssue();
        }
        interaction.displayLoadingForPayment();
        // Both callbacks hide the loading indicator shown just above. An API error shows the
        // server's message, a network failure shows the internet-issue message, and any other
        // failure only hides the loader.
        transactionsController.requestAddCardStatus(checkoutId, interaction.getUserId(), new Request<String[]>() {
            @Override
            public void onSuccess(String[] cardStatus) {
                interaction.hideLoadingForPayment();
                listener.onAddCardSuccess(cardStatus);
            }

            @Override
            public void onFailure(boolean isNetworkAvailable, boolean isApiError, String errorMessage) {
                interaction.hideLoadingForPayment();
                if (isApiError) {
                    interaction.displayRedToast(errorMessage);
                } else if (!isNetworkAvailable) {
                    interaction.displayInternetIssue();
                }
            }
        });
    }

    public void openCheckoutUI() {
        /* create Checkout settings */
        CheckoutSettings checkoutSettings = createCheckoutSettings(checkoutId);
        // Names the receiver so the checkout activity can deliver its before-submit broadcast to
        // CheckoutBroadcastReceiver.
        ComponentName componentName = new ComponentName(interaction.getPackageName(), CheckoutBroadcastReceiver.class.getName());
        /* create intent to open a checkout form and receive a callback */
        Intent intent = checkoutSettings.createCheckoutActivityIntent(interaction.getActivity(), componentName);
        /* set up the Intent and start the checkout activity */
        interaction.startActivityForResult(intent, 242);
    }

    /**
     * Used for the Checkout initialization
     */
    private CheckoutSettings createCheckoutSettings(String checkoutId) {
        /* create configuration for the CheckoutActivity */
        return new CheckoutSettings(checkoutId, CommonConstants.PAYMENT_BRANDS, interaction.getProviderMode())
                .setWebViewEnabledFor3DSecure(false)
                .setSkipCVVMode(CheckoutSkipCVVMode.FOR_STORED_CARDS)
                .setWindowSecurityEnabled(true);
    }

    private final boolean hasCallbackScheme(Intent intent) {
        // The Intent must be non-null. An Intent with no scheme yields false, because equals is
        // called on the resource string.
        return interaction.getString(R.string.first_payment_scheme).equals(intent.getScheme());
    }

    @FunctionalInterface
    public interface AddCardSuccessListener {
        void onAddCardSuccess(String[] cardStatus);
    }
}
