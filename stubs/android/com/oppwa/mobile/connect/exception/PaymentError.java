// Stand-in for the payment SDK's PaymentError (the com.oppwa.mobile SDK is not served here): only what the app calls.
package com.oppwa.mobile.connect.exception;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The error a failed checkout returns with its result.
 */
public class PaymentError implements Parcelable {

    public static final Creator<PaymentError> CREATOR = new Creator<PaymentError>() {
        @Override
        public PaymentError createFromParcel(Parcel in) {
            return new PaymentError(in.readString());
        }

        @Override
        public PaymentError[] newArray(int size) {
            return new PaymentError[size];
        }
    };

    private final String mErrorMessage;

    public PaymentError(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mErrorMessage);
    }
}
