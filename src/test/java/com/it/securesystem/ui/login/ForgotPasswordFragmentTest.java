/*
 * Walks LoginActivity's forgot-password flow: mobile number, SMS code in a bottom sheet, new
 * password, and finally a login with it. Each test begins with a freshly signed-up account on a
 * unique mobile and the reset screen already open. The code is never a constant: verifyMobile
 * reads it from the latest log entry under the FirebaseAuthStandIn tag. One btSubmit button serves
 * every step, so submitLabel is how the tests tell which step is showing.
 */
package com.it.securesystem.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.it.securesystem.App;
import com.it.securesystem.R;
import com.it.securesystem.TestSupport;
import com.it.securesystem.ui.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * J6: forgot password from the login screen, from the mobile number through the SMS code to the
 * new password, and the rules of each step.
 */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordFragmentTest {

    private LoginActivity mActivity;
    private String mMobile;

    @Before
    public void openForgotPassword() throws Exception {
        TestSupport.grantLocation();
        // A non-empty FCM token is set because the login and sign-up tests show that an empty one
        // stops requests with the something-went-wrong message.
        App.getInstance().getPrefs().setFcmToken("fcm-forgot");
        // A unique mobile keeps this account from clashing with accounts other tests created on
        // the same backend.
        mMobile = TestSupport.uniqueMobile();
        TestSupport.signUp("forgot" + mMobile + "@example.com", "oldpass1", mMobile);
        mActivity = Robolectric.setupActivity(LoginActivity.class);
        click(R.id.btForgotPassword);
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        // Idling after each click lets fragment changes and posted callbacks finish before the
        // test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(int id, String text) {
        ((EditText) mActivity.findViewById(id)).setText(text);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String submitLabel() {
        return ((Button) mActivity.findViewById(R.id.btSubmit)).getText().toString();
    }

    /**
     * Requests the code for the account's mobile and types the one the sign-in stand-in sent.
     */
    private void verifyMobile() {
        type(R.id.etMobileNumber, mMobile);
        click(R.id.btSubmit);
        // The code request is asynchronous, so the test waits until the first log entry under that
        // tag appears.
        TestSupport.await("the SMS code", () -> !ShadowLog.getLogsForTag("FirebaseAuthStandIn").isEmpty());
        // The SMS sheet is a child of ForgotPasswordFragment, so it is found through that
        // fragment's child manager, not the activity's.
        DialogFragment sheet = (DialogFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag(ForgotPasswordFragment.TAG).getChildFragmentManager()
                .findFragmentByTag("OTPVerificationBottomSheetFragment");
        // The regex keeps the six digits between ": " and the next space, so a message ending in
        // ": 123456 sent" yields "123456". The latest entry is used.
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("FirebaseAuthStandIn");
        ((EditText) sheet.getDialog().findViewById(R.id.tietOTP))
                .setText(sms.get(sms.size() - 1).msg.replaceAll(".*: (\\d{6}) .*", "$1"));
        sheet.getDialog().findViewById(R.id.btVerify).performClick();
        // The button label switching to label_change_password is the sign that the password step
        // is showing.
        TestSupport.await("the password step", () -> submitLabel().equals(mActivity.getString(R.string.label_change_password)));
    }

    @Test
    public void newPasswordAfterTheSmsCodeIsSavedAndLogsIn() {
        verifyMobile();
        type(R.id.etNewPassword, "newpass1");
        type(R.id.etConfirmPassword, "newpass1");
        click(R.id.btSubmit);
        TestSupport.await("the reply", () -> "Password changed successfully".equals(toast()));
        // A resumed LoginFragment shows the flow returned to the login screen after the change.
        assertTrue(mActivity.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG).isResumed());

        type(R.id.etEmailAddress, "forgot" + mMobile + "@example.com");
        type(R.id.etPassword, "newpass1");
        click(R.id.btLogin);
        // Logging in with the new password finishes LoginActivity and starts HomeActivity, proving
        // the server stored it.
        TestSupport.await("home", () -> mActivity.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachStepRefusesWhatItMustAndBackReturnsToTheMobileStep() {
        type(R.id.etMobileNumber, "");
        // An empty mobile is refused at once, without waiting, so the check happens before any
        // request.
        click(R.id.btSubmit);
        assertEquals(mActivity.getString(R.string.msg_enter_mobile_number), toast());
        type(R.id.etMobileNumber, TestSupport.uniqueMobile());
        click(R.id.btSubmit);
        // An unknown mobile passes the local check and is refused by the server, so this toast has
        // to be awaited.
        TestSupport.await("the refusal", () -> "No account with this mobile number".equals(toast()));

        verifyMobile();
        // Each row holds the new password, the confirmation and the expected string resource name,
        // resolved with getIdentifier. They cover empty, too short ("abc"), missing confirmation
        // and mismatch.
        String[][] cases = {
                {"", "", "msg_enter_password"},
                {"abc", "abc", "msg_invalid_password"},
                {"newpass1", "", "msg_invalid_confirm_password"},
                {"newpass1", "newpass2", "msg_invalid_confirm_password"},
        };
        for (String[] c : cases) {
            type(R.id.etNewPassword, c[0]);
            type(R.id.etConfirmPassword, c[1]);
            click(R.id.btSubmit);
            int id = mActivity.getResources().getIdentifier(c[2], "string", mActivity.getPackageName());
            assertEquals(mActivity.getString(id), toast());
        }

        // Back from the password step returns to the mobile step inside the same fragment instead
        // of leaving it.
        mActivity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mActivity.getString(R.string.label_request_otp), submitLabel());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.etMobileNumber).getVisibility());
        assertTrue(mActivity.getSupportFragmentManager().findFragmentByTag(ForgotPasswordFragment.TAG).isResumed());
    }

    @Test
    public void recreatingTheActivityKeepsTheResetScreen() {
        // Uses its own ActivityController because recreate needs one. mActivity from setup plays
        // no part here.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        login.get().findViewById(R.id.btForgotPassword).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        login.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.get().getSupportFragmentManager().findFragmentByTag(ForgotPasswordFragment.TAG).isResumed());
    }
}
