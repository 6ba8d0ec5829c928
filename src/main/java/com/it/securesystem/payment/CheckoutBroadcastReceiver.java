/*
 * Answers the checkout library's before-submit broadcast by immediately relaunching its
 * CheckoutActivity with the same action, the received checkout id and a false aborted flag, so no
 * app-side check stands between the shopper and submission. Broadcasts with any other action are
 * ignored.
 */
package com.it.securesystem.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oppwa.mobile.connect.checkout.dialog.CheckoutActivity;

public class CheckoutBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.oppwa.mobile.connect.checkout.dialog.action.ACTION_ON_BEFORE_SUBMIT".equals(intent.getAction())) {
            intent.getStringExtra("com.oppwa.mobile.connect.checkout.dialog.EXTRA_PAYMENT_BRAND");
            String checkoutId = intent.getStringExtra("com.oppwa.mobile.connect.checkout.dialog.EXTRA_CHECKOUT_ID");

            /* always continue the transaction */
            Intent submitIntent = new Intent(context, CheckoutActivity.class);
            submitIntent.setAction("com.oppwa.mobile.connect.checkout.dialog.action.ACTION_ON_BEFORE_SUBMIT");
            // NEW_TASK is required because startActivity is called from a receiver's Context
            // rather than an Activity.
            submitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            submitIntent.putExtra("com.oppwa.mobile.connect.checkout.dialog.EXTRA_CHECKOUT_ID", checkoutId);
            submitIntent.putExtra("com.oppwa.mobile.connect.checkout.dialog.EXTRA_TRANSACTION_ABORTED", false);
            context.startActivity(submitIntent);

        }

    }

}
