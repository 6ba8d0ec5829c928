/*
 * Contract that the hosting screen implements so AddCard and FirstPayment can show loading and
 * error feedback, read resources and the provider mode, launch checkout for a result, and read or
 * replace the current Intent.
 */
package com.it.securesystem.payment;

import android.app.Activity;
import android.content.Intent;

import com.oppwa.mobile.connect.provider.Connect;

public interface PaymentInteraction {
    void displayLoadingForPayment();

    void hideLoadingForPayment();


    void displayInternetIssue();

    void displayRedToast(CharSequence msg);

    void displayRedToast(int resourceId);


    String getString(int resourceId);

    Connect.ProviderMode getProviderMode();

    String getPackageName();

    Activity getActivity();

    void startActivityForResult(Intent intent, int requestCode);

    String getUserId();

    Intent getIntent();

    void setIntent(Intent intent);
}
