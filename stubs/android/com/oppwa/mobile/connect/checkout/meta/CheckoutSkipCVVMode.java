// Stand-in for the payment SDK's CheckoutSkipCVVMode (the com.oppwa.mobile SDK is not served here): only what the app calls.
package com.oppwa.mobile.connect.checkout.meta;

public enum CheckoutSkipCVVMode {
    FOR_STORED_CARDS
}
