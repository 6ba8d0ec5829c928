/*
 * Drives the sign-up form LoginActivity opens from btCreateOne: validation, the SMS-code sheet,
 * account creation and the terms page. fill sets all five inputs at once, so every validation case
 * starts from a complete form. enterSmsCode reads the latest code from the FirebaseAuthStandIn log
 * and can mistype it on purpose. accountExists asks the server's forgot-password check whether a
 * mobile is registered, which confirms an account was or was not created without logging in.
 */
package com.it.securesystem.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.it.securesystem.App;
import com.it.securesystem.R;
import com.it.securesystem.TestSupport;
import com.it.securesystem.data.local.Prefs;
import com.it.securesystem.ui.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * J5 sign-up from the login screen's "create one", its validation and refusals, and J8 the terms
 * page from the sign-up screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterFragmentTest {

    private LoginActivity mActivity;

    @Before
    public void openSignUp() {
        TestSupport.grantLocation();
        App.getInstance().getPrefs().setFcmToken("fcm-sign-up");
        mActivity = Robolectric.setupActivity(LoginActivity.class);
        // Each test starts on the sign-up screen, reached through the login screen's button.
        click(R.id.btCreateOne);
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        // Idling after each click lets validation toasts and fragment changes land before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fill(String name, String email, String mobile, String password, boolean agree) {
        ((EditText) mActivity.findViewById(R.id.etFullName)).setText(name);
        ((EditText) mActivity.findViewById(R.id.etEmailAddress)).setText(email);
        ((EditText) mActivity.findViewById(R.id.etMobileNumber)).setText(mobile);
        ((EditText) mActivity.findViewById(R.id.etPassword)).setText(password);
        ((CheckBox) mActivity.findViewById(R.id.cbAgreeTnC)).setChecked(agree);
    }

    /**
     * The SMS sheet lives in this fragment's child manager, so lookups go through it.
     */
    private Fragment register() {
        return mActivity.getSupportFragmentManager().findFragmentByTag(RegisterFragment.TAG);
    }

    /**
     * Waits for the SMS-code sheet, types the code the sign-in stand-in sent (or a wrong one) and
     * presses Verify.
     */
    private void enterSmsCode(boolean right) {
        // The code is sent asynchronously, so the test waits for the first log entry under that
        // tag.
        TestSupport.await("the SMS code", () -> !ShadowLog.getLogsForTag("FirebaseAuthStandIn").isEmpty());
        DialogFragment sheet = (DialogFragment) register().getChildFragmentManager()
                .findFragmentByTag("OTPVerificationBottomSheetFragment");
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("FirebaseAuthStandIn");
        // Keeps the six digits between ": " and the next space of the latest entry. A wrong code
        // appends "0", making seven digits that cannot match.
        String code = sms.get(sms.size() - 1).msg.replaceAll(".*: (\\d{6}) .*", "$1");
        ((EditText) sheet.getDialog().findViewById(R.id.tietOTP)).setText(right ? code : code + "0");
        sheet.getDialog().findViewById(R.id.btVerify).performClick();
    }

    private boolean accountExists(String mobile) throws Exception {
        // Checks the raw reply for the "success":"1" text. The mobile is sent with the +27 code,
        // as the sign-up form uses it.
        return TestSupport.post("userlogin/checkforgot_exist?company_id=5", "mobile_code", "+27", "mobile", mobile)
                .contains("\"success\":\"1\"");
    }

    @Test
    public void signUpWithTheSmsCodeCreatesTheAccountAndOpensHomeOnTheProfile() throws Exception {
        String mobile = TestSupport.uniqueMobile();
        fill("Jane Doe", "jane" + mobile + "@example.com", mobile, "secret12", true);
        click(R.id.btSignUp);
        enterSmsCode(true);
        // A right code creates the account and finishes LoginActivity on the way to Home.
        TestSupport.await("home", () -> mActivity.isFinishing());

        Prefs prefs = App.getInstance().getPrefs();
        // Prefs must now hold the logged-in user with the name and mobile typed into the form.
        assertTrue(prefs.isLoggedIn());
        assertEquals("Jane Doe", prefs.getFullName());
        assertEquals(mobile, prefs.getMobileNumber());
        assertTrue(accountExists(mobile));
        Intent home = shadowOf(mActivity).getNextStartedActivity();
        // Building Home from the forwarded intent must open ProfileFragment.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("ProfileFragment"));
    }

    @Test
    public void validationStopsAtTheFirstFaultInTheOrderTheFormIsChecked() {
        // Each row holds name, email, mobile, password and the expected message, in the order the
        // form is checked. Only the field under test is bad. "08212345" loses its leading zero as
        // typed, leaving seven digits, which is refused. "821234567" has nine and passes.
        String[][] cases = {
                {"", "a@b.co", "821234567", "secret12", "msg_enter_full_name"},
                {"Jo", "a@b.co", "821234567", "secret12", "msg_invalid_full_name"},
                {"Jane", "", "821234567", "secret12", "msg_enter_email_address"},
                {"Jane", "a@b", "821234567", "secret12", "msg_invalid_email_address"},
                {"Jane", "a@b.co", "", "secret12", "msg_enter_mobile_number"},
                {"Jane", "a@b.co", "08212345", "secret12", "msg_invalid_mobile_number"},
                {"Jane", "a@b.co", "821234567", "", "msg_enter_password"},
                {"Jane", "a@b.co", "821234567", "12345", "msg_invalid_password"},
                {"Jane", "a@b.co", "821234567", "secret12", "msg_accept_tnc"},
        };
        for (String[] c : cases) {
            // The terms box is ticked for every row except the last, which expects msg_accept_tnc.
            fill(c[0], c[1], c[2], c[3], !c[4].equals("msg_accept_tnc"));
            click(R.id.btSignUp);
            int id = mActivity.getResources().getIdentifier(c[4], "string", mActivity.getPackageName());
            assertEquals(mActivity.getString(id), ShadowToast.getTextOfLatestToast());
        }
        // With an empty token, a fully valid form must stop before sending any code.
        App.getInstance().getPrefs().setFcmToken("");
        // The typed "0821234567" becomes "821234567" in the field.
        fill("Jane", "a@b.co", "0821234567", "secret12", true);
        // A leading trunk zero is dropped as it is typed.
        assertEquals("821234567", ((EditText) mActivity.findViewById(R.id.etMobileNumber)).getText().toString());
        click(R.id.btSignUp);
        assertEquals(mActivity.getString(R.string.msg_something_went_wrong), ShadowToast.getTextOfLatestToast());
        // No SMS sheet may exist, which shows the flow never reached verification.
        assertNull(register().getChildFragmentManager().findFragmentByTag("OTPVerificationBottomSheetFragment"));
    }

    @Test
    public void takenEmailShowsTheServersMessageAndAWrongSmsCodeCreatesNothing() throws Exception {
        String taken = TestSupport.uniqueMobile();
        TestSupport.signUp("taken" + taken + "@example.com", "secret12", taken);
        fill("Jane Doe", "taken" + taken + "@example.com", TestSupport.uniqueMobile(), "secret12", true);
        click(R.id.btSignUp);
        // A taken email passes local checks and is refused by the server, so the toast is awaited.
        TestSupport.await("the refusal", () -> "This email is already registered".equals(ShadowToast.getTextOfLatestToast()));

        String mobile = TestSupport.uniqueMobile();
        fill("Jane Doe", "jane" + mobile + "@example.com", mobile, "secret12", true);
        click(R.id.btSignUp);
        // A mistyped code must leave no account on the server, no login in Prefs and the sign-up
        // screen still open.
        enterSmsCode(false);
        TestSupport.await("the failure", () -> "The verification code is invalid.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!accountExists(mobile) && !App.getInstance().getPrefs().isLoggedIn() && !mActivity.isFinishing());
    }

    @Test
    public void termsLinkOpensTheTermsPage() {
        click(R.id.btTnC);
        Fragment page = mActivity.getSupportFragmentManager().findFragmentByTag("WebPageFragment");
        android.webkit.WebView web = page.requireView().findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        // The terms URL must start with TestSupport.BASE_URL plus page/term? and carry
        // company_id=5. The url is the assertion message so a failure shows it.
        assertTrue(url, url.startsWith(TestSupport.BASE_URL + "page/term?") && url.contains("company_id=5"));
        // The page's toolbar title must be label_tnc.
        assertEquals(mActivity.getString(R.string.label_tnc),
                ((TextView) page.requireView().findViewById(R.id.tvCustomToolbar)).getText().toString());
    }
}
