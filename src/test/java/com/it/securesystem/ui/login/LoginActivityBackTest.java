/*
 * Checks the double-Back exit on LoginActivity. The first Back shows the press-again snackbar and
 * keeps the activity open. The second finishes it and leaves LocationUpdateService stopped,
 * checked on a service built from the intent the activity started.
 */
package com.it.securesystem.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.it.securesystem.R;
import com.it.securesystem.location.LocationUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J9 on the login screen: Back shows the snackbar, Back again leaves and stops the location
 * service.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityBackTest {

    @Test
    public void backTwiceLeavesAfterTheSnackbar() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        LocationUpdateService service = Robolectric.buildService(LocationUpdateService.class,
                shadowOf(activity).getNextStartedService()).create().get();

        activity.onBackPressed();
        // Idling lets the snackbar be added to the window before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The snackbar's text view is found in the decor view by the Material library's own id.
        TextView snackbar = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.msg_press_back_to_exit), snackbar.getText().toString());
        assertFalse(activity.isFinishing());

        // No looper time passes between the two presses, so the second counts as the follow-up
        // that exits.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
