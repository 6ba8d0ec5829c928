/*
 * Opens Home, switches to its third tab and checks the account screen against the user TestSupport
 * stored. It then clicks each button, expecting two child fragments by tag and a
 * TransactionActivity launch. Last, it renames the user at the server before opening the profile.
 * The account tab's name therefore stays stale while the profile shows the new one, and the
 * refresh on closing the profile can be observed.
 */
package com.it.securesystem.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.it.securesystem.R;
import com.it.securesystem.TestSupport;
import com.it.securesystem.data.rest.accounts.models.UserResponse;
import com.it.securesystem.ui.ProfileFragment;
import com.it.securesystem.ui.transaction.TransactionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J23: the Account tab shows the stored user, its buttons open their screens, and closing the
 * profile refreshes it.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {

    @Test
    public void showsTheUserOpensItsScreensAndRefreshesWhenTheProfileCloses() throws Exception {
        TestSupport.grantLocation();
        UserResponse user = TestSupport.loggedInUser();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewGroup) home.findViewById(R.id.atiHome)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the idle the container holds the third tab's fragment; the cast fails if that is
        // not the account screen.
        AccountFragment account = (AccountFragment) home.getSupportFragmentManager().findFragmentById(R.id.flContainer);
        TextView name = account.requireView().findViewById(R.id.tvUserName);
        assertEquals("Test User", name.getText().toString());
        assertEquals(user.getMobileNumber(), ((TextView) account.requireView().findViewById(R.id.tvCompleteMobileNumber)).getText().toString());

        FragmentManager fm = account.getChildFragmentManager();
        // Both clicks come before a single idle, so both child transactions run together and both
        // tags must be present afterwards.
        account.requireView().findViewById(R.id.btMemberHistory).performClick();
        account.requireView().findViewById(R.id.btMedicalHistory).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(fm.findFragmentByTag("MemberHistoryFragment"));
        assertNotNull(fm.findFragmentByTag("MedicalHistoryFragment"));
        account.requireView().findViewById(R.id.btTransactionHistory).performClick();
        // No idle is needed: the transaction history button starts an activity, which the shadow
        // records at once.
        assertEquals(TransactionActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Changes the name only at the server, so what the profile fetches differs from the stored
        // user the account tab shows.
        TestSupport.post("clients/edit?submit=1&company_id=5", "client_id", user.getUserId(), "fname", "Renamed User");
        account.requireView().findViewById(R.id.btUserProfile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ProfileFragment profile = (ProfileFragment) fm.findFragmentByTag("ProfileFragment");
        TextView fullName = profile.requireView().findViewById(R.id.etFullName);
        // The profile loads asynchronously. Seeing the new name proves it read the server, while
        // the account tab still shows the old one.
        TestSupport.await("profile", () -> fullName.getText().toString().equals("Renamed User"));
        assertEquals("Test User", name.getText().toString());
        profile.requireView().findViewById(R.id.ibtBack).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the profile with its back button is what makes the account tab reload and show
        // the new name.
        assertEquals("Renamed User", name.getText().toString());
    }
}
