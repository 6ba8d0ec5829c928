/*
 * Collects a new user's name, email, mobile number, password and dialing code, checks them
 * locally, then signs the user up in three steps: an availability request to the server, a
 * one-time-code check of the mobile number in a bottom sheet, and finally the sign-up request.
 * Between the availability success and the OTP callback, the entered values wait in
 * registrationData, because onOTPVerified receives only the code. Views are bound in onViewCreated
 * and wired in onActivityCreated, which the fragment lifecycle runs afterwards. showLoading and
 * hideLoading detach and re-attach the sign-up listener around each request, and login and terms
 * screens are requested from the host through LoginContract.
 */
package com.it.securesystem.ui.login;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.it.securesystem.App;
import com.it.securesystem.R;
import com.it.securesystem.base.rest.Request;
import com.it.securesystem.base.ui.BaseFragment;
import com.it.securesystem.data.common.LocaleData;
import com.it.securesystem.data.rest.accounts.AccountController;
import com.it.securesystem.data.rest.accounts.models.UserResponse;
import com.it.securesystem.support.Debug;
import com.it.securesystem.support.firebasehelper.OTPVerificationBottomSheetFragment;
import com.it.securesystem.support.firebasehelper.OTPVerificationContract;
import com.it.securesystem.support.helpers.TextChangeListener;
import com.it.securesystem.ui.common.CountryCodePickerDialog;
import com.it.securesystem.utils.SystemUtils;
import com.it.securesystem.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the OTPVerificationContract, so the verification sheet's result arrives here
 * through onOTPVerified or onOTPVerificationFailed.
 */
public class RegisterFragment extends BaseFragment implements OTPVerificationContract {

    /**
     * Tag
     */
    public static final String TAG = RegisterFragment.class.getSimpleName();

    /**
     * Permission Request Call
     */
    private static final int REQ_READ_PHONE_STATE = 11;

    /**
     * Arguments
     */
    private static final String EMAIL_ADDRESS = "email_address";

    // Views
    private AppCompatEditText mEtPassword;
    private AppCompatEditText mEtMobileNumber;
    private AppCompatEditText mEtEmailAddress;
    private AppCompatEditText mEtFullName;

    private FrameLayout mFlClearPasswordBtn;

    private ProgressBar mProgressBar;

    private Button mBtSignUp;
    private Button mBtDialCode;
    private Button mBtLogin;
    private Button mBtTnC;

    private AppCompatCheckBox mCbAgreeTnC;

    /**
     * Variables
     */

    private String mMobileNumber = "";

    /**
     * Contracts
     */

    private LoginContract mLoginContract;

    /**
     * Controllers
     */

    private final AccountController mAccountController = new AccountController();

    /**
     * Dialogs
     */

    private CountryCodePickerDialog mCountryCodePickerDialog;

    /**
     * Data
     */

    private final List<LocaleData> mLocaleData = new ArrayList<>();

    /**
     * Stays null until autoSelectCountry or a pick in the country dialog sets it; it is sent with
     * both the availability and sign-up requests.
     */
    private LocaleData mSelectedLocale;

    /**
     * Holds, in order, full name, email, password and mobile number. It is overwritten on every
     * successful availability check, so onOTPVerified always registers the most recently checked
     * values.
     */
    private final String[] registrationData = new String[]{
            "", "", "", ""
    };

    /**
     * Pass the Bundle from buildArgs so the email field can be prefilled.
     */
    public static Fragment newInstance(Bundle args) {
        RegisterFragment fragment = new RegisterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static Bundle buildArgs(String emailAddress) {
        Bundle bundle = new Bundle();
        bundle.putString(EMAIL_ADDRESS, emailAddress);
        return bundle;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If the host does not implement LoginContract the field stays null, which is why every
        // use of it is null-checked.
        if (context instanceof LoginContract) {
            mLoginContract = (LoginContract) context;
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mEtPassword = view.findViewById(R.id.etPassword);
        mEtMobileNumber = view.findViewById(R.id.etMobileNumber);
        mEtEmailAddress = view.findViewById(R.id.etEmailAddress);
        mEtFullName = view.findViewById(R.id.etFullName);

        mProgressBar = view.findViewById(R.id.progressBar);

        mBtDialCode = view.findViewById(R.id.btDialCode);
        mBtSignUp = view.findViewById(R.id.btSignUp);
        mFlClearPasswordBtn = view.findViewById(R.id.flClearPasswordBtn);
        mBtLogin = view.findViewById(R.id.btLogin);
        mBtTnC = view.findViewById(R.id.btTnC);

        mCbAgreeTnC = view.findViewById(R.id.cbAgreeTnC);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Clearing first keeps the list from holding duplicate countries if this callback runs
        // again for the same fragment instance.
        mLocaleData.clear();
        mLocaleData.addAll(CountryCodePickerDialog.readCountriesData(getContext()));

        // Each pick replaces the selected locale and shows its dial code on the button.
        mCountryCodePickerDialog = new CountryCodePickerDialog(getContext(), selectedLocale -> {
            mSelectedLocale = selectedLocale;
            mBtDialCode.setText(mSelectedLocale.getDialCode());
        }, mLocaleData);

        // Must run after the dialog is created, because the dial code button opens it.
        setupViews();
        autoSelectCountry();
    }

    private void setupViews() {
        // The clear button is visible only while the password field has text.
        mEtPassword.addTextChangedListener(new TextChangeListener(newValue ->
                mFlClearPasswordBtn.setVisibility(newValue.isEmpty() ? View.GONE : View.VISIBLE)));

        mBtSignUp.setOnClickListener(view -> onBtSignUpClick());
        mBtLogin.setOnClickListener(view -> onBtLoginClick());
        mBtDialCode.setOnClickListener(view -> onBtDialCodeClick());
        mBtTnC.setOnClickListener(view -> onBtTnCClick());

        mFlClearPasswordBtn.setOnClickListener(view -> onFlClearPasswordBtnClick());

        // Prefills the email from the arguments. A missing key gives an empty field.
        mEtEmailAddress.setText(getArgs().getString(EMAIL_ADDRESS, ""));

        handleEtMobileNumber();
    }

    private void handleEtMobileNumber() {
        // The listener must be attached before autoFetchAndSetPhoneNumber runs, so a fetched
        // number is also stripped of its leading zero.
        mEtMobileNumber.addTextChangedListener(new TextChangeListener(newValue -> {
            mMobileNumber = newValue;

            // Remove the leading zero from the number
            if (mMobileNumber.startsWith("0")) {

                // Either branch drops the first character: "0821" becomes "821" and "0" becomes
                // "". setText fires this listener again with the shorter text, so "007" is trimmed
                // to "07" and then to "7".
                if (mMobileNumber.length() > 1) {
                    mMobileNumber = mMobileNumber.substring(1);
                } else {
                    mMobileNumber = mMobileNumber.substring(1);
                }

                mEtMobileNumber.setText(mMobileNumber);
            }
        }));

        if (hasReadPhoneStatePermissions()) {
            autoFetchAndSetPhoneNumber();
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, REQ_READ_PHONE_STATE);
        }

    }

    /**
     * Keeps an existing selection, for example one picked before the view was recreated, and
     * otherwise defaults to ZA with +27. Either way the button shows the current dial code.
     */
    private void autoSelectCountry() {

        // Default the country to South Africa
        if (mSelectedLocale == null) {
            mSelectedLocale = new LocaleData("South Africa", "+27", "ZA");
            mBtDialCode.setText(mSelectedLocale.getDialCode());
        } else {
            mBtDialCode.setText(mSelectedLocale.getDialCode());
        }
    }

    /**
     * Switching to the login screen is left to the host; without a contract the attempt is only
     * logged.
     */
    private void onBtLoginClick() {
        if (mLoginContract != null) {
            mLoginContract.displayLogin();
        } else {
            Debug.LogE(TAG, "onBtLoginClick", new Throwable("LoginContract is Null"));
        }
    }

    private void onBtSignUpClick() {

        if (isOffline()) {
            displayRedToast(R.string.msg_internet_issue);
            return;
        }

        String fullName = ViewUtils.getText(mEtFullName);
        String emailAddress = ViewUtils.getText(mEtEmailAddress);
        String password = ViewUtils.getText(mEtPassword);
        String mobileNumber = ViewUtils.getText(mEtMobileNumber);
        boolean isTnCChecked = mCbAgreeTnC.isChecked();

        // Only the first failing check shows a toast. If the name is empty and the email is
        // invalid, only the empty-name message appears. Minimum lengths come from integer
        // resources.
        if (fullName.isEmpty()) {
            displayRedToast(R.string.msg_enter_full_name);
        } else if (fullName.length() < getInt(R.integer.fullname_min_size)) {
            displayRedToast(R.string.msg_invalid_full_name);
        } else if (emailAddress.isEmpty()) {
            displayRedToast(R.string.msg_enter_email_address);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
            displayRedToast(R.string.msg_invalid_email_address);
        } else if (mobileNumber.isEmpty()) {
            displayRedToast(R.string.msg_enter_mobile_number);
        } else if (mobileNumber.length() < getInt(R.integer.mobile_number_min_size)) {
            displayRedToast(R.string.msg_invalid_mobile_number);
        } else if (password.isEmpty()) {
            displayRedToast(R.string.msg_enter_password);
        } else if (password.length() < getInt(R.integer.password_min_size)) {
            displayRedToast(R.string.msg_invalid_password);
        } else if (mSelectedLocale == null) {
            displayRedToast(R.string.msg_select_dialcode);
        } else if (!isTnCChecked) {
            displayRedToast(R.string.msg_accept_tnc);
        } else if (hasFCMToken()) {
            checkAvailability(fullName, emailAddress, password, mobileNumber);
        } else {
            displayRedToast(R.string.msg_something_went_wrong);
        }

    }

    /**
     * A successful check does not create the account. It only opens the OTP sheet for the chosen
     * dial code and number.
     */
    private void checkAvailability(String fullName, String email, String password, String mobileNumber) {

        showLoading();

        mAccountController.requestAvailability(fullName, email, password,
                mobileNumber, mSelectedLocale, getFcmToken(), new Request<UserResponse>() {

                    @Override
                    public void onSuccess(UserResponse userPayloadResponse) {

                        // Loading is hidden before the sheet opens, so the sign-up button works
                        // again while the code is being verified.
                        hideLoading();
                        // Verify the mobile number before registering the user.
                        OTPVerificationBottomSheetFragment.Show(mSelectedLocale.getDialCode(), mobileNumber, getChildFragmentManager());

                        registrationData[0] = fullName;
                        registrationData[1] = email;
                        registrationData[2] = password;
                        registrationData[3] = mobileNumber;
                    }

                    @Override
                    public void onFailure(boolean cancelled, boolean displayMsg, String message) {
                        handleRequestFailure(cancelled, displayMsg, message);
                    }
                });

    }

    /**
     * Called only from onOTPVerified, after the mobile number has been verified.
     */
    private void register(String fullName, String emailAddress, String password, String mobileNumber) {

        showLoading();

        mAccountController.requestSignUp(fullName, emailAddress, password, mobileNumber, mSelectedLocale, getFcmToken(), new Request<UserResponse>() {
            @Override
            public void onSuccess(UserResponse userPayloadResponse) {

                hideLoading();

                // Mark user is logged in.
                App.getInstance().getPrefs().setUser(userPayloadResponse);
                // The user and key are saved before the host is notified, so the host sees a
                // logged-in state.
                App.getInstance().getPrefs().setKey(userPayloadResponse.getKey());

                // Notify that the registration succeeded
                if (mLoginContract != null) {
                    mLoginContract.registrationSuccessful();
                }
            }

            @Override
            public void onFailure(boolean cancelled, boolean displayMsg, String message) {
                handleRequestFailure(cancelled, displayMsg, message);
            }
        });
    }

    /**
     * Does nothing when no LoginContract host is attached.
     */
    private void onBtTnCClick() {
        if (mLoginContract != null) {
            mLoginContract.displayTNC();
        }
    }

    /**
     * Setting empty text also hides this button through the password listener.
     */
    private void onFlClearPasswordBtnClick() {
        mEtPassword.setText("");
    }

    private void onBtDialCodeClick() {
        mCountryCodePickerDialog.show();
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.fragment_register;
    }

    @Override
    protected void showLoading() {
        try {

            // Hide text and display progress bar
            mBtSignUp.setText("");
            // Removing the listener stops repeated taps from sending the same request twice. If
            // the views are not bound yet, the resulting exception is logged instead of thrown.
            mBtSignUp.setOnClickListener(null);

            // Display loading bar
            mProgressBar.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            Debug.LogE(TAG, e);
        }
    }

    @Override
    public void onOTPVerified(String verificationCode) {
        // The verification code itself is not sent. Registration uses the values stored when the
        // availability check succeeded.
        register(registrationData[0], registrationData[1], registrationData[2], registrationData[3]);
    }

    /**
     * Clears any loading state and shows the verification error's message.
     */
    @Override
    public void onOTPVerificationFailed(Exception e) {
        hideLoading();
        displayRedToast(e.getMessage());
    }

    @Override
    protected void hideLoading() {
        try {

            // Hide progressbar and reset text
            mBtSignUp.setText(R.string.label_sign_up);

            // Re-attaches the sign-up handler that showLoading removed.
            mBtSignUp.setOnClickListener(view -> onBtSignUpClick());

            // Hide loading bar
            mProgressBar.setVisibility(View.GONE);

        } catch (Exception e) {
            Debug.LogE(TAG, e);
        }
    }

    /**
     * Decides whether the phone number can be read at once or the READ_PHONE_STATE permission has
     * to be requested first.
     */
    private boolean hasReadPhoneStatePermissions() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The fetched number passes through the mobile number listener, so a leading zero is removed.
     */
    private void autoFetchAndSetPhoneNumber() {
        mEtMobileNumber.setText(SystemUtils.getPhoneNumber(getContext()));
    }

}
