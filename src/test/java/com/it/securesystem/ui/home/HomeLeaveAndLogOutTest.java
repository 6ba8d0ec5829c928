/*
 * Drives HomeActivity under Robolectric through its two exits: Back from the home screen, which
 * asks for confirmation, and log out from the child at index 2 of atiHome. Setup grants location,
 * stores a logged-in user, builds the activity, and then builds LocationUpdateService from the
 * service intent the activity started, so each test can later ask that service's shadow whether it
 * stopped itself. The main looper is idled after clicks and dialog buttons so posted work has run
 * before the asserts read fragments, dialogs or toasts.
 */
package com.it.securesystem.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.it.securesystem.App;
import com.it.securesystem.R;
import com.it.securesystem.TestSupport;
import com.it.securesystem.data.local.Prefs;
import com.it.securesystem.data.rest.accounts.models.UserResponse;
import com.it.securesystem.location.LocationUpdateService;
import com.it.securesystem.ui.launcher.SplashActivity;
import com.it.securesystem.ui.login.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * J9 on Home: Back asks before leaving. J10: log out from the Account tab.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeLeaveAndLogOutTest {

    private UserResponse mUser;
    private HomeActivity mHome;
    /**
     * Built from HomeActivity's started-service intent in openHome. Robolectric does not run it on
     * its own, so this instance is the one whose self-stop the tests check.
     */
    private LocationUpdateService mService;

    @Before
    public void openHome() throws Exception {
        TestSupport.grantLocation();
        mUser = TestSupport.loggedInUser();
        mHome = Robolectric.buildActivity(HomeActivity.class).setup().get();
        mService = Robolectric.buildService(LocationUpdateService.class,
                shadowOf(mHome).getNextStartedService()).create().get();
        // Runs whatever the activity and service posted during setup, so each test starts from a
        // settled home screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backOnHomeLeavesOnlyWhenConfirmed() {
        ((ViewGroup) mHome.findViewById(R.id.atiHome)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With the child at index 2 selected, this first Back only returns flContainer to
        // HomeFragment. It shows no exit dialog yet.
        mHome.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mHome.getSupportFragmentManager().findFragmentById(R.id.flContainer) instanceof HomeFragment);

        mHome.onBackPressed();
        // The exit dialog is an androidx AlertDialog, not android.app.AlertDialog, so it is
        // fetched through ShadowDialog.getLatestDialog and cast.
        androidx.appcompat.app.AlertDialog exit = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Negative keeps the app open. Neither the activity finishing nor the dialog still showing
        // may be true afterwards.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mHome.isFinishing() || exit.isShowing());

        mHome.onBackPressed();
        exit = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Positive must both finish the activity and make the location service stop itself.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mHome.isFinishing());
        assertTrue(shadowOf(mService).isStoppedBySelf());
    }

    @Test
    public void logOutFromTheAccountTabWipesAllButTheTokenAndReturnsToLogin() throws Exception {
        Prefs prefs = App.getInstance().getPrefs();
        // The token is made from the user id so it is unique to this user, and BACKEND can be
        // asked about exactly this pair.
        String token = "fcm-" + mUser.getUserId();
        prefs.setFcmToken(token);
        // Registers the token on the server by posting the login form directly, so the test can
        // later see log out remove it there.
        TestSupport.post("userlogin/?login=Login&company_id=5", "email", mUser.getEmailAddress(),
                "password", "secret12", "fcm_token", token);
        assertTrue(TestSupport.BACKEND.hasFcmToken(mUser.getUserId(), token));
        // Set before log out so the test can check that log out clears it.
        prefs.setSatelliteMode(true);

        ((ViewGroup) mHome.findViewById(R.id.atiHome)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        mHome.findViewById(R.id.ibtLogout).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mHome.getString(R.string.label_logout_confirmation), shadowOf(confirm).getMessage().toString());
        synchronized (TestSupport.BACKEND) { // the server stalls: the wait dialog gives up
            // While the BACKEND lock is held, the log-out request cannot complete, so only the
            // wait dialog's own timeout can close it.
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            android.app.Dialog waiting = ShadowDialog.getLatestDialog();
            assertTrue(waiting.isShowing());
            // Eleven seconds of looper time carries the wait dialog past the point where it gives
            // up. It is showing before and gone after.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            assertFalse(waiting.isShowing());
            assertEquals(mHome.getString(R.string.msg_something_went_wrong), ShadowToast.getTextOfLatestToast());
        }
        // Leaving the synchronized block lets the stalled request finish. The test then polls
        // until the activity finishes.
        TestSupport.await("log out", () -> mHome.isFinishing());

        // After success the server's toast is shown and the token is gone from BACKEND. Login and
        // satellite flags are cleared, but the local FCM token survives.
        assertEquals("Logged out successfully", ShadowToast.getTextOfLatestToast());
        assertFalse(TestSupport.BACKEND.hasFcmToken(mUser.getUserId(), token));
        assertFalse(prefs.isLoggedIn() || prefs.isSatelliteMode());
        assertEquals(token, prefs.getFcmToken());
        assertTrue(shadowOf(mService).isStoppedBySelf());

        // Log out starts SplashActivity rather than LoginActivity. Building it and advancing one
        // second lets its delayed routing run, and with no user stored it must go to login.
        Intent splash = shadowOf(mHome).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
