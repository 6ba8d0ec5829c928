// Stand-in for the payment SDK's Connect (the com.oppwa.mobile SDK is not served here): only what the app calls.
package com.oppwa.mobile.connect.provider;

public final class Connect {

    public enum ProviderMode {
        TEST,
        LIVE
    }
}
