// Stand-in for the payment SDK's Transaction (the com.oppwa.mobile SDK is not served here): only what the app calls.
package com.oppwa.mobile.connect.provider;

import android.os.Parcelable;

/**
 * A completed checkout's transaction. The billing stand-in never completes one, so none exists.
 */
public abstract class Transaction implements Parcelable {

    public abstract TransactionType getTransactionType();
}
