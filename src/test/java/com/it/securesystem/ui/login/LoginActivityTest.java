/*
 * Logs in through LoginActivity's form against TestSupport.BACKEND and checks where it leads.
 * logIn fills email and password, clicks btLogin and idles the main looper. Local validation
 * toasts can be read straight after it, while server replies are awaited with TestSupport.await.
 * awaitNextScreen polls until some activity was started, asserts it is HomeActivity and returns
 * the intent so each test can read its target extra.
 */
package com.it.securesystem.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.it.securesystem.App;
import com.it.securesystem.R;
import com.it.securesystem.TestSupport;
import com.it.securesystem.data.local.Prefs;
import com.it.securesystem.data.rest.accounts.models.UserResponse;
import com.it.securesystem.ui.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * J4: logging in with email and password from the login screen against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity mActivity;
    private Prefs mPrefs;

    @Before
    public void setUp() {
        TestSupport.grantLocation();
        mPrefs = App.getInstance().getPrefs();
        // A non-empty token is needed for a login to reach the server. The error test clears it to
        // hit the something-went-wrong branch.
        mPrefs.setFcmToken("login-test-token");
        mActivity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void logIn(String email, String password) {
        ((EditText) mActivity.findViewById(R.id.etEmailAddress)).setText(email);
        ((EditText) mActivity.findViewById(R.id.etPassword)).setText(password);
        mActivity.findViewById(R.id.btLogin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent awaitNextScreen() {
        // peek does not consume the started intent, so the get below still returns it.
        TestSupport.await("the next screen", () -> shadowOf(mActivity).peekNextStartedActivity() != null);
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void registeredUserReachesHomeWithTheUserStored() throws Exception {
        // The email is derived from a unique mobile so each run signs up a fresh account.
        String mobile = TestSupport.uniqueMobile(), email = "login" + mobile + "@example.com";
        UserResponse user = TestSupport.signUp(email, "secret12", mobile);
        logIn(email, "secret12");
        assertEquals(HomeActivity.Target.HOME, awaitNextScreen().getIntExtra("target", -1));
        assertEquals(user.getUserId(), mPrefs.getUserId());
        assertEquals(email, mPrefs.getUserData().getEmailAddress());
    }

    @Test
    public void eachErrorShowsItsMessageInOrderAndStays() throws Exception {
        String mobile = TestSupport.uniqueMobile(), email = "login" + mobile + "@example.com";
        TestSupport.signUp(email, "secret12", mobile);
        // With an empty token, even a correct email and password stop with
        // msg_something_went_wrong, the last row below.
        mPrefs.setFcmToken("");
        // Rows pair with messages by index: blank email, "login@" as a malformed email, blank
        // password, "12345" as a rejected password, then valid credentials with no token. Each
        // toast appears without waiting, so all of these are checked before any request.
        String[][] cases = {{"", ""}, {"login@", ""}, {email, ""}, {email, "12345"}, {email, "secret12"}};
        int[] messages = {R.string.msg_enter_email_address, R.string.msg_invalid_email_address,
                R.string.msg_enter_password, R.string.msg_invalid_password, R.string.msg_something_went_wrong};
        for (int i = 0; i < cases.length; i++) {
            logIn(cases[i][0], cases[i][1]);
            assertEquals(mActivity.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }
        mPrefs.setFcmToken("login-test-token");
        // With the token restored, a wrong password reaches the server, whose refusal is awaited.
        logIn(email, "wrong-password");
        TestSupport.await("the server's refusal", () -> "Invalid email or password".equals(ShadowToast.getTextOfLatestToast()));
        // A refused login starts nothing, keeps the screen open and leaves Prefs logged out.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertFalse(mActivity.isFinishing());
        assertFalse(mPrefs.isLoggedIn());
    }

    @Test
    public void userWithoutMobileNumberIsSentToTheProfile() throws Exception {
        String mobile = TestSupport.uniqueMobile(), email = "login" + mobile + "@example.com";
        UserResponse user = TestSupport.signUp(email, "secret12", mobile);
        // Clears the account's mobile on the server so the login reply carries a user without one,
        // which must lead to EDIT_PROFILE.
        TestSupport.post("clients/edit?submit=1&company_id=5", "client_id", user.getUserId(), "mobile", "");
        logIn(email, "secret12");
        assertEquals(HomeActivity.Target.EDIT_PROFILE, awaitNextScreen().getIntExtra("target", -1));
    }
}
