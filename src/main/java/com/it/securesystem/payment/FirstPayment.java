/*
 * Runs the first-payment checkout for a plan on behalf of a hosting screen that forwards its
 * Activity lifecycle calls and implements PaymentInteraction. openCheckoutUI opens the checkout
 * library's activity with request code 242 and wires in CheckoutBroadcastReceiver for
 * before-submit broadcasts. onActivityResult then decides whether to ask the
 * TransactionsController for the payment status of checkoutId and planId for the current user. On
 * success, PaymentSuccessListener receives the message given to the constructor, while failures
 * become a toast or an internet-issue message.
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

public final class FirstPayment {

    private static final String STATE_RESOURCE_PATH = "STATE_RESOURCE_PATH";
    private final PaymentInteraction interaction;
    private final String checkoutId;
    private final String planId;
    private final PaymentSuccessListener listener;
    private final TransactionsController transactionsController;
    private String resourcePath;
    /**
     * Supplied by the caller and passed to the listener unchanged on success; the server's status
     * response is not used.
     */
    private String responseMessage;

    public FirstPayment(@NonNull PaymentInteraction paymentInteraction,
                        String checkoutId, String planId, String responseMessage,
                        TransactionsController transactionsController,
                        PaymentSuccessListener listener) {
        this.interaction = paymentInteraction;
        this.checkoutId = checkoutId;
        this.planId = planId;
        this.responseMessage = responseMessage;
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
        // A callback-scheme Intent triggers a status request only once a completed checkout has
        // set resourcePath, or a restored Bundle has brought it back.
        if (resourcePath != null && hasCallbackScheme(intent)) {
            requestPaymentStatus();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 242) {
            interaction.hideLoadingForPayment();

            // Completed and cancelled results return from inside the switch. An error result shows
            // the payment-error dialog and then, like every other code, falls through to the
            // server-error toast and a status request, so result code 102 produces a dialog, a
            // toast and a request.
            switch (resultCode) {
                case 100:
                    /* transaction completed */
                    Transaction transaction = data.getParcelableExtra("com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_TRANSACTION");
                    // Stored for onNewIntent and the saved state; the status request itself is
                    // keyed by checkoutId and planId.
                    resourcePath = data.getStringExtra("com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_RESOURCE_PATH");

                    /* check the transaction type */
                    if (transaction.getTransactionType() == TransactionType.SYNC) {
                        /* check the status of synchronous transaction */
                        requestPaymentStatus();
                    } else {
                        if (hasCallbackScheme(interaction.getIntent())) {
                            requestPaymentStatus();
                        } else {
                            /* check the status of asynchronous transaction */
                            requestPaymentStatus();
                        }
                    }
                    return;
                case 101:
                    /* shopper canceled the checkout process */
                    return;
                case 102:
                    /* error occurred */
                    PaymentError error = data.getParcelableExtra("com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_ERROR");
                    showAlertDialog(R.string.msg_payment_error);
                    break;
                default:
                    break;
            }
            interaction.displayRedToast(R.string.msg_server_error);
            requestPaymentStatus();
        }
    }

    private void showAlertDialog(int resID) {
        // Errors from the lookup or the dialog are printed and swallowed, so onActivityResult goes
        // on to the toast and the status request.
        try {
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
        // Without a network the request is not attempted and the loader is never shown, so no hide
        // call is needed.
        if (!NetworkUtils.isNetworkAvailable(interaction.getActivity())) {
            interaction.displayInternetIssue();
            return;
        }
        interaction.displayLoadingForPayment();
        // Both callbacks hide the loader first. An API error shows the server's text, a network
        // failure shows the internet-issue message, and other failures show nothing further.
        transactionsController.requestPaymentStatus(checkoutId, planId, interaction.getUserId(),
                new Request<String>() {
                    @Override
                    public void onSuccess(String response) {
                        interaction.hideLoadingForPayment();
                        listener.onPaymentSuccess(responseMessage);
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
        // The receiver component lets the checkout activity deliver its before-submit broadcast,
        // which CheckoutBroadcastReceiver answers by continuing the submission.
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
                .setSkipCVVMode(CheckoutSkipCVVMode.FOR_STORED_CARDS)
                .setWindowSecurityEnabled(true);
    }

    private final boolean hasCallbackScheme(Intent intent) {
        // Requires a non-null Intent; one without a scheme gives false because equals is called on
        // the resource string. AddCard compares against the same first_payment_scheme string.
        return interaction.getString(R.string.first_payment_scheme).equals(intent.getScheme());
    }

    @FunctionalInterface
    public interface PaymentSuccessListener {
        void onPaymentSuccess(String responseMessage);
    }
}
