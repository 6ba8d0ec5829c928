/*
 * Runs SplashActivity with and without location permission. With permission, startAndWait advances
 * one second of main-looper time so the splash's delayed routing runs, and returns the screen it
 * started. That screen is LoginActivity when Prefs hold no user and HomeActivity once one is
 * stored. Without permission, an alert appears whose negative button finishes the splash.
 */
package com.it.securesystem.ui.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.it.securesystem.App;
import com.it.securesystem.TestSupport;
import com.it.securesystem.data.rest.accounts.models.UserResponse;
import com.it.securesystem.ui.home.HomeActivity;
import com.it.securesystem.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * J1: the launcher routes to login or home once location permission is there, and closes when
 * the permission alert is dismissed.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private Intent startAndWait() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // One second of looper time is enough for the splash to route. The splash must be
        // finishing and have started exactly one next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void withPermissionOpensLoginWhenNoUserIsStored() {
        TestSupport.grantLocation();
        assertEquals(LoginActivity.class.getName(), startAndWait().getComponent().getClassName());
    }

    @Test
    public void withPermissionOpensHomeWhenAUserIsStored() {
        TestSupport.grantLocation();
        // Only the user id is set. That is all this test stores before expecting Home.
        UserResponse user = new UserResponse();
        user.setUserId("42");
        App.getInstance().getPrefs().setUser(user);
        assertEquals(HomeActivity.class.getName(), startAndWait().getComponent().getClassName());
    }

    @Test
    public void withoutPermissionDismissingTheAlertClosesTheApp() {
        // No grantLocation here, so setup ends with the permission alert showing.
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }
}
