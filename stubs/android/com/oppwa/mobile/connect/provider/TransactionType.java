// Stand-in for the payment SDK's TransactionType (the com.oppwa.mobile SDK is not served here): only what the app calls.
package com.oppwa.mobile.connect.provider;

public enum TransactionType {
    SYNC,
    ASYNC
}
