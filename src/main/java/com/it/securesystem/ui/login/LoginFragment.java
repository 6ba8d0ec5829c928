/*
 * Collects an email and password, validates them locally, and sends a login request with the
 * device's FCM token through AccountController. While the request runs, the login button is
 * blanked and detached and a progress bar is shown; hideLoading restores both. On success the user
 * and key are saved to prefs, and the host LoginContract is told either that a mobile number must
 * be added or that login succeeded. The forgot-password and create-account buttons clear the
 * password and pass the typed email to the host.
 */
package com.it.securesystem.ui.login;

import android.content.Context;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.it.securesystem.R;
import com.it.securesystem.base.rest.Request;
import com.it.securesystem.base.ui.BaseFragment;
import com.it.securesystem.data.rest.accounts.AccountController;
import com.it.securesystem.data.rest.accounts.models.UserResponse;
import com.it.securesystem.support.Debug;
import com.it.securesystem.utils.ViewUtils;

public class LoginFragment extends BaseFragment {

    public static final String TAG = LoginFragment.class.getSimpleName();

    private final AccountController mAccountController = new AccountController();
    /**
     * Set only if the host implements LoginContract; while it is null, the navigation buttons do
     * nothing.
     */
    private @Nullable LoginContract mLoginContract;

    private AppCompatEditText mEtPassword, mEtEmailAddress;
    private Button mBtLogin, mBtForgotPassword, mBtCreateOne;
    private FrameLayout mFlClearPassword;
    private ProgressBar mProgressBar;

    public static Fragment newInstance() {
        return new LoginFragment();
    }


    @Override
    protected int getRootLayoutId() {
        return R.layout.fragment_login;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof LoginContract)
            mLoginContract = (LoginContract) context;
    }

    @Override
    protected void showLoading() {
        try {
            mBtLogin.setText("");
            // Removing the listener prevents repeat logins while a request is running; any
            // exception is logged instead of thrown.
            mBtLogin.setOnClickListener(null);
            mProgressBar.setVisibility(View.VISIBLE);
        }catch (Exception e){Debug.LogE(TAG, e);}
    }

    @Override
    protected void hideLoading() {
        try {
            mBtLogin.setText(R.string.label_log_in);
            // Re-attaches the listener that showLoading removed.
            mBtLogin.setOnClickListener(v -> onBtLoginClicked());
            mProgressBar.setVisibility(View.GONE);
        }catch (Exception e){Debug.LogE(TAG, e);}
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mEtPassword = view.findViewById(R.id.etPassword);
        mEtEmailAddress = view.findViewById(R.id.etEmailAddress);
        mBtLogin = view.findViewById(R.id.btLogin);
        mBtForgotPassword = view.findViewById(R.id.btForgotPassword);
        mBtCreateOne = view.findViewById(R.id.btCreateOne);
        mFlClearPassword = view.findViewById(R.id.flClearPasswordBtn);
        mProgressBar = view.findViewById(R.id.progressBar);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views were found in onViewCreated, which runs before this method.
        setupViews();
    }

    private void setupViews(){
        mBtLogin.setOnClickListener(v -> onBtLoginClicked());
        mBtForgotPassword.setOnClickListener(v -> onBtForgotPasswordClicked());
        mBtCreateOne.setOnClickListener(v -> onBtCreateOneClicked());
        mFlClearPassword.setOnClickListener(v -> onFlClearPasswordBtnClicked());
    }

    private void onBtCreateOneClicked(){
        if (mLoginContract != null) {
            mEtPassword.setText(""); //clear password field
            mLoginContract.displayRegister(ViewUtils.getText(mEtEmailAddress));
        }
    }

    private void onBtForgotPasswordClicked(){
        if (mLoginContract != null) {
            mEtPassword.setText(""); //clear password field
            mLoginContract.displayForgotPassword(ViewUtils.getText(mEtEmailAddress));
        }
    }

    private void onBtLoginClicked(){
        if (isOffline()){
            displayInternetIssue();
            return;
        }

        final String email = ViewUtils.getText(mEtEmailAddress);
        final String pwd = ViewUtils.getText(mEtPassword);

        // Checks run in order: email present, email format against Patterns.EMAIL_ADDRESS,
        // password present, password length at least password_min_size, then an FCM token
        // available; only the first failure is shown. For example, "user@" fails the format check.
        if (email.isEmpty())
            displayRedToast(R.string.msg_enter_email_address);
        else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
            displayRedToast(R.string.msg_invalid_email_address);
        else if (pwd.isEmpty())
            displayRedToast(R.string.msg_enter_password);
        else if (pwd.length() < getInt(R.integer.password_min_size))
            displayRedToast(R.string.msg_invalid_password);
        else if (!hasFCMToken())
            displayRedToast(R.string.msg_something_went_wrong);
        else login(email, pwd);
    }

    private void login(String email, String pwd){
        showLoading();
        // The FCM token is sent along with the credentials.
        mAccountController.requestLogin(email, pwd, getFcmToken(), new Request<UserResponse>() {
            @Override
            public void onSuccess(UserResponse result) {
                hideLoading();
                // The user and key are saved before the contract check, so the session is stored
                // even if no host is attached.
                getPrefs().setUser(result);
                getPrefs().setKey(result.getKey());

                if (mLoginContract == null)
                    return;

                // An account with an empty mobile number is sent to profile editing instead of
                // home.
                if (result.getMobileNumber().isEmpty())
                    mLoginContract.mobileNoUpdateRequired();
                else
                    mLoginContract.loginSuccessful();
            }

            @Override
            public void onFailure(boolean cancelled, boolean displayMsg, String message) {
                handleRequestFailure(cancelled, displayMsg, message);
            }
        });
    }

    private void onFlClearPasswordBtnClicked() {
        mEtPassword.setText("");
    }
}
