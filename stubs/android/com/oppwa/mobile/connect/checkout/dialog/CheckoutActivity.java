// Stand-in for the payment SDK's CheckoutActivity (the com.oppwa.mobile SDK is not served here): only what the app calls.
package com.oppwa.mobile.connect.checkout.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.oppwa.mobile.connect.checkout.meta.CheckoutSettings;
import com.oppwa.mobile.connect.exception.PaymentError;

/**
 * Billing stand-in: takes no payment. It finishes at once with the error result and a
 * PaymentError, never with a paid transaction. Like the SDK's, its window is secure unless the
 * settings turn window security off.
 */
public class CheckoutActivity extends Activity {

    public static final String CHECKOUT_SETTINGS = "com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_SETTINGS";
    private static final String CHECKOUT_RESULT_ERROR = "com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_ERROR";
    private static final int RESULT_ERROR = 102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CheckoutSettings settings = (CheckoutSettings) getIntent().getSerializableExtra(CHECKOUT_SETTINGS);
        if (settings != null && settings.isWindowSecurityEnabled())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setResult(RESULT_ERROR, new Intent()
                .putExtra(CHECKOUT_RESULT_ERROR, new PaymentError("Payments are not available.")));
        finish();
    }
}
