/*
 * Hosts the login, registration and forgot-password fragments in one full-screen container built
 * in code, and serves as the LoginContract those fragments call to change screens or report
 * results. Back presses depend on the fragment on screen: the forgot-password fragment can refuse
 * them, and on the login screen a first press shows a snackbar while a second one exits. The
 * location service starts when the activity is created and is stopped on that exit. After a
 * successful login or registration, HomeActivity opens only once location permissions are held;
 * they are requested if needed, with a code that records which screen to open.
 */
package com.it.securesystem.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.it.securesystem.R;
import com.it.securesystem.base.ui.BaseActivity;
import com.it.securesystem.data.rest.WEB_PAGE_URLS;
import com.it.securesystem.location.LocationUpdateService;
import com.it.securesystem.ui.WebPageFragment;
import com.it.securesystem.ui.home.HomeActivity;
import com.it.securesystem.utils.SystemUtils;

public class LoginActivity extends BaseActivity implements LoginContract {

    /**
     * Fixed view id given to the root FrameLayout so that fragments can be placed in it and found
     * in it.
     */
    private static final int CONTAINER_ID = 0x312;

    public static void startWith(Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));
    }

    /**
     * Tells onRequestPermissionsResult whether to open home after login or edit profile after
     * registration.
     */
    private static final int CODE_PERMISSION_REQUEST_FOR_LOGIN = 0x01;
    private static final int CODE_PERMISSION_REQUEST_FOR_REGISTER = 0x02;

    private Snackbar mSnackbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final FrameLayout layout = new FrameLayout(this);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setBackgroundResource(R.drawable.dark_gradient_bg);
        layout.setId(CONTAINER_ID);
        setContentView(layout);

        // Snackbar for the "press back again to exit" prompt.
        mSnackbar = Snackbar.make(layout, R.string.msg_press_back_to_exit, Snackbar.LENGTH_SHORT);

        // A recreated activity keeps the screen its fragment manager restored.
        if (savedInstanceState == null)
            replaceFragment(CONTAINER_ID,
                    LoginFragment.newInstance(),
                    LoginFragment.TAG,
                    false, false);

        // Started on every creation, including when the activity is recreated.
        LocationUpdateService.start(this);
    }

    @Override
    protected void showLoading() {

    }

    @Override
    protected void hideLoading() {

    }

    @Override
    public void onBackPressed() {
        // The fragment currently in the container decides how back is handled.
        final Fragment fragment = getSupportFragmentManager().findFragmentById(CONTAINER_ID);

        if (fragment instanceof ForgotPasswordFragment) {
            if (((ForgotPasswordFragment) fragment).canGoBack())
                super.onBackPressed();
        } else {
            if (fragment instanceof LoginFragment) {
                // Exiting needs a second press while the snackbar is still showing; once it has
                // hidden, the next press shows it again.
                if (!mSnackbar.isShown())
                    mSnackbar.show();
                else {
                    LocationUpdateService.stop();
                    super.onBackPressed();
                }
            } else super.onBackPressed();
        }
    }

    @Override
    public void displayRegister(@NonNull String email) {
        replaceFragment(CONTAINER_ID,
                RegisterFragment.newInstance(
                        RegisterFragment.buildArgs(email)
                ), RegisterFragment.TAG,
                true,
                true);
    }

    @Override
    public void displayLogin() {
        // Goes through the same back handling, so on the forgot-password screen canGoBack decides
        // whether the screen closes.
        onBackPressed();
    }

    @Override
    public void displayForgotPassword(@NonNull String email) {
        replaceFragment(CONTAINER_ID,
                ForgotPasswordFragment.newInstance(),
                ForgotPasswordFragment.TAG,
                true, true);
    }

    @Override
    public void displayTNC() {
        final Bundle args = WebPageFragment.buildArgs(WEB_PAGE_URLS.tncPage(), getString(R.string.label_tnc));
        WebPageFragment.launch(getSupportFragmentManager(), args);
    }

    @Override
    public void mobileNoUpdateRequired() {
        // Opens profile editing so the missing mobile number can be entered; finishing removes the
        // login screen.
        HomeActivity.startWith(this, HomeActivity.Target.EDIT_PROFILE);
        finish(); //close myself
    }

    @Override
    public void loginSuccessful() {
        // Home opens only with location permissions; otherwise the flow continues in
        // onRequestPermissionsResult.
        if (SystemUtils.hasLocationPermissions(this))
            openHomePage();
        else
            SystemUtils.requestLocationPermissions(this, CODE_PERMISSION_REQUEST_FOR_LOGIN);
    }

    private void openHomePage() {
        HomeActivity.startWith(this, HomeActivity.Target.HOME);
        finish(); //close myself
    }

    private void openEditProfilePage() {
        HomeActivity.startWith(this, HomeActivity.Target.EDIT_PROFILE);
        finish();
    }

    @Override
    public void registrationSuccessful() {
        if (SystemUtils.hasLocationPermissions(this))
            openEditProfilePage();
        else
            SystemUtils.requestLocationPermissions(this, CODE_PERMISSION_REQUEST_FOR_REGISTER);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case CODE_PERMISSION_REQUEST_FOR_LOGIN:
                // Checks permissions again instead of reading grantResults; if they are denied,
                // the user stays here and sees a toast.
                if (SystemUtils.hasLocationPermissions(this))
                    openHomePage();
                else
                    displayRedToast(R.string.msg_permission_denied);
                break;
            case CODE_PERMISSION_REQUEST_FOR_REGISTER:
                if (SystemUtils.hasLocationPermissions(this))
                    openEditProfilePage();
                else
                    displayRedToast(R.string.msg_permission_denied);
                break;
        }
    }
}
