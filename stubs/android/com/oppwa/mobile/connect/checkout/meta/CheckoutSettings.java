// Stand-in for the payment SDK's CheckoutSettings (the com.oppwa.mobile SDK is not served here): only what the app calls.
package com.oppwa.mobile.connect.checkout.meta;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.oppwa.mobile.connect.checkout.dialog.CheckoutActivity;
import com.oppwa.mobile.connect.provider.Connect;

import java.io.Serializable;
import java.util.Set;

/**
 * Checkout configuration; the setters chain.
 */
public class CheckoutSettings implements Serializable {

    private final String mCheckoutId;
    private final Set<String> mPaymentBrands;
    private final Connect.ProviderMode mProviderMode;
    private boolean mWebViewEnabledFor3DSecure = true;
    private CheckoutSkipCVVMode mSkipCVVMode;
    private boolean mWindowSecurityEnabled = true;

    public CheckoutSettings(String checkoutId, Set<String> paymentBrands, Connect.ProviderMode providerMode) {
        mCheckoutId = checkoutId;
        mPaymentBrands = paymentBrands;
        mProviderMode = providerMode;
    }

    /**
     * Stored only; no 3-D Secure step runs here.
     */
    public CheckoutSettings setWebViewEnabledFor3DSecure(boolean enabled) {
        mWebViewEnabledFor3DSecure = enabled;
        return this;
    }

    /**
     * Stored only; the SDK's checkout uses it to skip the CVV for stored cards, but no card form
     * shows here.
     */
    public CheckoutSettings setSkipCVVMode(CheckoutSkipCVVMode skipCVVMode) {
        mSkipCVVMode = skipCVVMode;
        return this;
    }

    public CheckoutSettings setWindowSecurityEnabled(boolean enabled) {
        mWindowSecurityEnabled = enabled;
        return this;
    }

    public boolean isWindowSecurityEnabled() {
        return mWindowSecurityEnabled;
    }

    /**
     * The receiver is not asked before submit: the stand-in never submits.
     */
    public Intent createCheckoutActivityIntent(Context context, ComponentName receiver) {
        return new Intent(context, CheckoutActivity.class)
                .putExtra(CheckoutActivity.CHECKOUT_SETTINGS, this);
    }
}
