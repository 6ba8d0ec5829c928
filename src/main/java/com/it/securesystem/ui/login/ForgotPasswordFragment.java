/*
 * Runs a two-step password reset on one screen. In request-OTP mode the user picks a dial code and
 * enters a mobile number. The number is checked through AccountController, and on success an OTP
 * bottom sheet opens; this fragment implements OTPVerificationContract to receive its outcome. A
 * verified OTP checks a ToggleButton created in code, and its change listener switches to
 * change-password mode, where the new password is validated and sent with the stored dial code and
 * number. The submit button's label and action are kept in fields so that loading states can blank
 * and restore them.
 */
package com.it.securesystem.ui.login;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.it.securesystem.R;
import com.it.securesystem.base.rest.Request;
import com.it.securesystem.base.ui.BaseFragment;
import com.it.securesystem.data.common.LocaleData;
import com.it.securesystem.data.rest.accounts.AccountController;
import com.it.securesystem.support.Debug;
import com.it.securesystem.support.firebasehelper.OTPVerificationBottomSheetFragment;
import com.it.securesystem.support.firebasehelper.OTPVerificationContract;
import com.it.securesystem.support.helpers.TextChangeListener;
import com.it.securesystem.ui.common.CountryCodePickerDialog;
import com.it.securesystem.utils.SystemUtils;
import com.it.securesystem.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

public class ForgotPasswordFragment extends BaseFragment
        implements LoginContract.FragmentContract, OTPVerificationContract {

    public static final String TAG = ForgotPasswordFragment.class.getSimpleName();
    /**
     * Request code for the phone-state permission prompt; onRequestPermissionsResult matches on it
     * to fill in the number once the permission is granted.
     */
    private static final int REQ_READ_PHONE_STATE = 0x0B;

    private final AccountController mController = new AccountController();
    /**
     * Set only when the host activity implements LoginContract, so every use of it is
     * null-checked.
     */
    private @Nullable LoginContract mLoginContract;

    /**
     * Its checked state is the screen's mode flag: unchecked means request an OTP, checked means
     * change the password.
     */
    private ToggleButton mTbRequestOTPMode;
    private Button mBtDialCode, mBtSubmit;
    private AppCompatEditText mEtMobileNumber, mEtOTP, mEtNewPassword, mEtConfirmPassword;
    private FrameLayout mFlClearNewPasswordBtn, mFlClearConfirmPasswordBtn;
    private ExpandableLayout mElNewPassword;

    /**
     * Country list, loaded in onActivityCreated and handed to the picker dialog.
     */
    private final List<LocaleData> mLocaleData = new ArrayList<>();
    private @Nullable CountryCodePickerDialog mCountryCodePickerDialog;
    /**
     * Dial code sent with the number; it is set by the picker or defaulted in autoSelectCountry.
     */
    private @Nullable LocaleData mSelectedLocale;

    /**
     * The current mode's submit label and action are saved here so that hideLoading can put back
     * whichever mode is active after showLoading cleared the button.
     */
    private @StringRes int mSubmitBtnText = R.string.label_request_otp;
    private View.OnClickListener mOnSubmitClick = v -> { };
    private ProgressBar mProgressBar;

    /**
     * Number sent to the server. The text watcher updates it, the OTP request re-reads it, and
     * change-password mode reuses it as it is, because its field is locked in that mode.
     */
    private String mMobileNumber = "";

    public static Fragment newInstance() {
        return new ForgotPasswordFragment();
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.fragment_forgot_password;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof LoginContract) {
            mLoginContract = (LoginContract) context;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBtSubmit = view.findViewById(R.id.btSubmit);
        mEtOTP = view.findViewById(R.id.etOTP);

        mEtNewPassword = view.findViewById(R.id.etNewPassword);
        mFlClearNewPasswordBtn = view.findViewById(R.id.flClearNewPasswordBtn);
        mEtConfirmPassword = view.findViewById(R.id.etConfirmPassword);
        mFlClearConfirmPasswordBtn = view.findViewById(R.id.flClearConfirmPasswordBtn);
        mElNewPassword = view.findViewById(R.id.elNewPassword);

        mEtMobileNumber = view.findViewById(R.id.etMobileNumber);
        mProgressBar = view.findViewById(R.id.progressBar);
        mBtDialCode = view.findViewById(R.id.btDialCode);
        // Created here instead of being looked up in the layout, so it only carries state and
        // needs setupViews to attach its listener.
        mTbRequestOTPMode = new ToggleButton(getContext());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Cleared first so that a repeated call does not duplicate the countries.
        mLocaleData.clear();
        mLocaleData.addAll(
                CountryCodePickerDialog.readCountriesData(getContext())
        );

        // Picking a country in the dialog replaces mSelectedLocale and shows its dial code on the
        // button.
        mCountryCodePickerDialog = new CountryCodePickerDialog(
                getContext(),
                selected ->
                {
                    mSelectedLocale = selected;
                    mBtDialCode.setText(mSelectedLocale.getDialCode());
                },
                mLocaleData
        );

        // The views were found in onViewCreated, which runs before this method, so they can be
        // wired here; autoSelectCountry then sets the dial button's text.
        setupViews();
        autoSelectCountry();
    }

    private void setupViews() {
        mTbRequestOTPMode.setOnCheckedChangeListener((buttonView, isChecked) ->
                onTbRequestOTPCheckChange(isChecked)
        );
        // A new ToggleButton is already unchecked, so this call fires no change event;
        // activateRequestOtpMode is therefore called directly to set up the first mode.
        mTbRequestOTPMode.setChecked(false);
        activateRequestOtpMode();

        mBtDialCode.setOnClickListener(v -> onBtDialCodeClick());
        mFlClearNewPasswordBtn.setOnClickListener(v -> onFlClearNewPasswordClick());
        mFlClearConfirmPasswordBtn.setOnClickListener(v -> onFlClearConfirmPasswordBtnClick());

        // Each clear button is shown only while its field has text.
        mEtNewPassword.addTextChangedListener(new TextChangeListener(text ->
                mFlClearNewPasswordBtn.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE))
        );
        mEtConfirmPassword.addTextChangedListener(new TextChangeListener(text ->
                mFlClearConfirmPasswordBtn.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE))
        );

        handleEtMobileNumber();
    }

    private void handleEtMobileNumber(){
        // strips a leading trunk "0" from the number as it is typed
        mEtMobileNumber.addTextChangedListener(new TextChangeListener(text ->
        {
            mMobileNumber = text;
            // Example: typing "0821234567" stores "821234567" and writes it back to the field,
            // because the dial code such as "+27" is sent separately.
            if (mMobileNumber.startsWith("0")){
                if (mMobileNumber.length() > 1)
                    mMobileNumber = mMobileNumber.substring(1);
                else
                    mMobileNumber = mMobileNumber.substring(1);

                mEtMobileNumber.setText(mMobileNumber);
            }
        }));
        // Without the permission the field starts empty and the system prompt is shown; the answer
        // is handled in onRequestPermissionsResult.
        if (hasReadPhoneStatePermissions())
            autoFetchAndSetPhoneNumber();
        else
            requestPermissions(new String[]{ Manifest.permission.READ_PHONE_STATE }, REQ_READ_PHONE_STATE);
    }

    private boolean hasReadPhoneStatePermissions() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void autoFetchAndSetPhoneNumber() {
        // The fetched number goes in through setText, so the watcher added above also sees it.
        mEtMobileNumber.setText(SystemUtils.getPhoneNumber(getContext()));
    }

    private void autoSelectCountry() {
        if (mSelectedLocale == null) {
            // Default used when nothing has been picked, so the button reads "+27".
            mSelectedLocale = new LocaleData("South Africa", "+27", "ZA");
            mBtDialCode.setText(mSelectedLocale.getDialCode());
        } else {
            mBtDialCode.setText(mSelectedLocale.getDialCode());
        }
    }

    private void onTbRequestOTPCheckChange(boolean checked) {
        if (checked)
            activateChangePwdMode();
        else
            activateRequestOtpMode();
    }

    private void onBtDialCodeClick() {
        // The dialog is built in onActivityCreated, and this click listener is attached only after
        // that.
        mCountryCodePickerDialog.show();
    }

    private void onFlClearConfirmPasswordBtnClick() {
        mEtConfirmPassword.setText("");
    }

    private void onFlClearNewPasswordClick() {
        mEtNewPassword.setText("");
    }

    private void activateRequestOtpMode() {
        // Clears the OTP and password fields so that nothing from an earlier attempt carries over
        // when coming back from change-password mode.
        mEtOTP.setText("");
        mEtConfirmPassword.setText("");
        mEtNewPassword.setText("");
        mSubmitBtnText = R.string.label_request_otp;
        // The label and listener are stored before being applied so that hideLoading restores this
        // mode.
        mOnSubmitClick = v -> onRequestOTPClick();

        // The password section is collapsed and all three of its fields are disabled; only the
        // number and dial code can be edited.
        mElNewPassword.setExpanded(false);
        mEtNewPassword.setEnabled(false);
        mEtConfirmPassword.setEnabled(false);
        mEtOTP.setEnabled(false);

        mEtMobileNumber.setEnabled(true);
        mEtMobileNumber.setVisibility(View.VISIBLE);
        mBtDialCode.setVisibility(View.VISIBLE);

        mBtSubmit.setText(mSubmitBtnText);
        mBtSubmit.setOnClickListener(mOnSubmitClick);
    }

    private void activateChangePwdMode() {
        // Mirror of activateRequestOtpMode. The number and dial code are locked and made
        // INVISIBLE, which keeps their space, so mMobileNumber stays the number the OTP was sent
        // to.
        mOnSubmitClick = v -> onRequestChangePasswordClick();
        mSubmitBtnText = R.string.label_change_password;

        mElNewPassword.setExpanded(true);
        mEtNewPassword.setEnabled(true);
        mEtConfirmPassword.setEnabled(true);
        mEtOTP.setEnabled(true);

        mEtMobileNumber.setEnabled(false);
        mEtMobileNumber.setVisibility(View.INVISIBLE);
        mBtDialCode.setVisibility(View.INVISIBLE);

        mBtSubmit.setText(mSubmitBtnText);
        mBtSubmit.setOnClickListener(mOnSubmitClick);
    }

    private void onRequestOTPClick() {
        // Checks run in order: connectivity, dial code, then a non-empty number; only the first
        // failure is shown.
        if (isOffline()) {
            displayInternetIssue();
            return;
        }

        // Re-read from the field so the request uses exactly what is on screen.
        mMobileNumber = ViewUtils.getText(mEtMobileNumber);

        if (mSelectedLocale == null)
            displayRedToast(R.string.msg_select_dialcode);
        else if (mMobileNumber.isEmpty())
            displayRedToast(R.string.msg_enter_mobile_number);
        else checkAvailability();
    }

    private void checkAvailability() {
        showLoading();

        // Captured in finals so the OTP sheet gets the values that were checked, even if the
        // selection changes while the request runs.
        final String dialCode = mSelectedLocale.getDialCode();
        final String phoneNo = mMobileNumber;

        mController.requestAccountAvailability(dialCode, phoneNo,
                new Request<String>() {
                    @Override
                    public void onSuccess(String result) {
                        hideLoading();
                        // Opened with the child fragment manager; the result comes back through
                        // onOTPVerified or onOTPVerificationFailed.
                        OTPVerificationBottomSheetFragment.Show(dialCode, phoneNo,
                                getChildFragmentManager()
                        );
                    }

                    @Override
                    public void onFailure(boolean cancelled, boolean displayMsg, String message) {
                        handleRequestFailure(cancelled, displayMsg, message);
                    }
                }
        );
    }

    private void onRequestChangePasswordClick() {
        if (isOffline()) {
            displayInternetIssue();
            return;
        }

        final String pwd = ViewUtils.getText(mEtNewPassword);
        final String confirm = ViewUtils.getText(mEtConfirmPassword);

        // Rejects an empty password, one shorter than the password_min_size resource, and a
        // confirmation that is empty or different. For example, "secret12" confirmed as "secret13"
        // gets the confirm-password message.
        if (pwd.isEmpty())
            displayRedToast(R.string.msg_enter_password);
        else if (pwd.length() < getInt(R.integer.password_min_size))
            displayRedToast(R.string.msg_invalid_password);
        else if (confirm.isEmpty() || !confirm.equals(pwd))
            displayRedToast(R.string.msg_invalid_confirm_password);
        else requestChangePassword(pwd);
    }

    private void requestChangePassword(String password) {
        showLoading();
        // Uses the dial code and number kept from the OTP step, not fresh values from the fields.
        mController.requestChangePassword(
                mSelectedLocale.getDialCode(),
                mMobileNumber,
                password,
                new Request<String>() {
                    @Override
                    public void onSuccess(String result) {
                        hideLoading();
                        // Shows the server's result text as a toast.
                        displayRedToast(result);
                        // Resets to request-OTP mode before calling displayLogin. The host's back
                        // handling asks canGoBack, which lets the screen close only when the
                        // toggle is unchecked.
                        mTbRequestOTPMode.setChecked(false);
                        if (mLoginContract != null)
                            mLoginContract.displayLogin();
                    }

                    @Override
                    public void onFailure(boolean cancelled, boolean displayMsg, String message) {
                        handleRequestFailure(cancelled, displayMsg, message);
                    }
                }
        );
    }

    @Override
    protected void showLoading() {
        try {
            // A blank label and no listener stop repeat submits while the progress bar shows; any
            // exception, such as one from a null view, is logged instead of thrown.
            mBtSubmit.setText("");
            mBtSubmit.setOnClickListener(null);
            mProgressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Debug.LogE(TAG, e);
        }
    }

    @Override
    protected void hideLoading() {
        try {
            // Restores the label and action of whichever mode is current.
            mBtSubmit.setText(mSubmitBtnText);
            mBtSubmit.setOnClickListener(mOnSubmitClick);
            mProgressBar.setVisibility(View.GONE);
        } catch (Exception e) {
            Debug.LogE(TAG, e);
        }
    }

    @Override
    public boolean canGoBack() {
        // In change-password mode, back returns to request-OTP mode, cancels the pending
        // change-password request and returns false so the host keeps this screen. Otherwise it
        // cancels the OTP request and returns true so the host can go back.
        if (mTbRequestOTPMode.isChecked()) {
            mTbRequestOTPMode.setChecked(false);
            mController.cancelChangePasswordRequest();
            return false;
        } else {
            mController.cancelOTPRequest();
            return true;
        }
    }

    @Override
    public void onOTPVerified(String phoneToken) {
        // Checking the toggle fires its listener, which switches to change-password mode.
        mTbRequestOTPMode.setChecked(true);
    }

    @Override
    public void onOTPVerificationFailed(Exception e) {
        // Returns to request-OTP mode, which clears the entered fields, then shows the error
        // message.
        mTbRequestOTPMode.setChecked(false);
        hideLoading();
        displayRedToast(e.getMessage());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQ_READ_PHONE_STATE:
                // Checks the permission again instead of reading grantResults, and fills in the
                // number only if it was granted.
                if (hasReadPhoneStatePermissions())
                    autoFetchAndSetPhoneNumber();
                break;
        }
    }
}
