/*
 * Opens the sign-up form from LoginActivity, then the dial-code picker. The test checks the first
 * rows, with names capitalised and ordered by name with their dial codes. It then searches by the
 * start of a name and picks a result. Picking closes the dialog and puts the code on the form's
 * dial-code button.
 */
package com.it.securesystem.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.it.securesystem.R;
import com.it.securesystem.TestSupport;
import com.it.securesystem.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * J7: the picker on the sign-up screen lists raw/countrycodes with capitalised names, searches by
 * the start of the name, and a pick sets the dial code.
 */
@RunWith(RobolectricTestRunner.class)
public class CountryCodePickerDialogTest {

    /**
     * Reads the i-th laid-out child, not an adapter position, so the list must be laid out when
     * this is called.
     */
    private static String row(RecyclerView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.tvName)).getText().toString();
    }

    @Test
    public void searchAndPickSetsTheDialCode() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        // Switches the login screen to its sign-up form, where the dial-code button is.
        activity.findViewById(R.id.btCreateOne).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btDialCode).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.recyclerView);
        assertEquals("Afghanistan (+93)", row(list, 0));
        // "Åland Islands" comes right after "Afghanistan", so a name starting with Å sorts before
        // those starting with "Al".
        assertEquals("Åland Islands (+358)", row(list, 1));

        ((SearchView) dialog.findViewById(R.id.searchView)).setQuery("uni", false);
        // The filter is given 300 ms to apply, then 100 ms more for the rows to lay out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // "uni" matches three names by their start. "United Kingdom" is the second row.
        TestSupport.await("the filter", () -> list.getAdapter().getItemCount() == 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("United Kingdom (+44)", row(list, 1));

        // Clicking the row closes the dialog and passes its code to the sign-up form.
        list.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("+44", ((Button) activity.findViewById(R.id.btDialCode)).getText().toString());
    }
}
