/*
 * A bottom sheet that drives phone number verification by one-time code. Show packs the country
 * code and number into the arguments. Once the activity is created, the fragment asks the helper
 * to send a code. The user then types the code and taps verify, or taps resend. The helper reports
 * back through the PhoneVerificationCallback methods. Each of those hides the loading dialog and
 * sends success or failure to whichever parent fragment or activity implements
 * OTPVerificationContract; onVerificationFailed and onVerificationCompleted also close the sheet.
 */
package com.it.securesystem.support.firebasehelper;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.textfield.TextInputEditText;
import com.it.securesystem.R;
import com.it.securesystem.base.ui.BaseBottomSheetDialogFragment;
import com.it.securesystem.utils.StringUtils;
import com.it.securesystem.utils.ViewUtils;

public class OTPVerificationBottomSheetFragment extends BaseBottomSheetDialogFragment implements
        PhoneVerificationCallback {

    private static final String TAG = "OTPVerificationBottomSheetFragment";
    private static final String COUNTRY_CODE = "country_code";
    private static final String PHONE_NUMBER = "phone_number";

    /**
     * Built in the constructor with this fragment as its callback, so each fragment instance has
     * its own helper and stored verification state.
     */
    private final PhoneVerificationHelper phoneVerificationHelper;
    private ProgressDialog progressDialog;
    private TextInputEditText tietOTP;

    public OTPVerificationBottomSheetFragment() {
        phoneVerificationHelper = PhoneVerificationFactory.create(this);
    }

    /**
     * Static entry point; the argument keys set here must match the ones read in
     * onActivityCreated.
     */
    public static void Show(String countryCode, String phoneNumber, FragmentManager fragmentManager) {
        BottomSheetDialogFragment fragment = new OTPVerificationBottomSheetFragment();
        Bundle args = new Bundle();
        args.putString(COUNTRY_CODE, countryCode);
        args.putString(PHONE_NUMBER, phoneNumber);
        fragment.setArguments(args);
        fragment.show(fragmentManager, TAG);
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.otp_layout;
    }

    @Override
    public void onCodeSent() {
        hideLoading();
    }

    @Override
    public void onVerificationFailed(Exception exception) {
        hideLoading();
        OTPVerificationContract contract = getContract();
        if (contract != null) contract.onOTPVerificationFailed(exception);
        dismiss();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressDialog = new ProgressDialog(view.getContext());
        progressDialog.setMessage(getString(R.string.msg_please_wait));
        // Not cancelable, so the user cannot dismiss it while a code check is pending; only
        // onVerifyClick shows it.
        progressDialog.setCancelable(false);
        tietOTP = view.findViewById(R.id.tietOTP);
        // Resend does nothing until the helper has received a resend token from an earlier
        // request.
        view.findViewById(R.id.btResendOtp).setOnClickListener(view1 -> {
            if (getActivity() != null) {
                phoneVerificationHelper.resendOTP(getActivity());
            }
        });
        view.findViewById(R.id.btVerify).setOnClickListener(view1 -> onVerifyClick());
        view.findViewById(R.id.ibtCloseOTPDialog).setOnClickListener(view1 -> dismiss());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Missing arguments fall back to empty strings, and those are still passed to the helper.
        String countryCode = args().getString(COUNTRY_CODE, "");
        String phoneNumber = args().getString(PHONE_NUMBER, "");
        // Any exception from starting the request shows a generic error and closes the sheet,
        // rather than leaving it open with no code sent.
        try {
            if (getActivity() != null) {
                phoneVerificationHelper.requestOTP(countryCode, phoneNumber, getActivity());
            }
        } catch (Exception e) {
            toast(R.string.msg_something_went_wrong);
            dismiss();
        }
    }

    @Override
    public void onVerificationCompleted(String phoneNumber) {
        hideLoading();
        OTPVerificationContract contract = getContract();
        if (contract != null) contract.onOTPVerified(phoneNumber);
        dismiss();
    }

    /**
     * The parent fragment takes precedence over the activity; if neither implements the contract,
     * the result is dropped but the sheet still closes.
     */
    private OTPVerificationContract getContract() {
        if (getParentFragment() instanceof OTPVerificationContract) {
            return (OTPVerificationContract) getParentFragment();
        }
        if (getActivity() instanceof OTPVerificationContract) {
            return (OTPVerificationContract) getActivity();
        }
        return null;
    }

    private void onVerifyClick() {
        String otp = ViewUtils.getText(tietOTP);
        // Blank input never reaches the helper; a toast asks for the code instead.
        if (StringUtils.isNotBlank(otp)) {
            showLoading();
            phoneVerificationHelper.verifyOTP(otp);
        } else {
            toast(R.string.enter_otp);
        }
    }

    private void showLoading() {
        // Any exception from showing the dialog is swallowed, so a dialog problem cannot stop the
        // verification call that follows.
        try {
            progressDialog.show();
        } catch (Exception e) {
            // nothing to do
        }
    }

    private void hideLoading() {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            // nothing to do
        }
    }
}
