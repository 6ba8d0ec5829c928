/*
 * Drives the medical history screen, opened from the Account tab, against the server. The first
 * test seeds a blood type through a direct post, edits every field, attaches a gallery picture of
 * the card, saves, and reopens to find the values and the uploaded card. The second test empties
 * fields from a point onward so that each save names the first missing one. It then has the server
 * refuse the save for an unknown client and checks the discard prompt on back. Helpers are shared
 * with ProfileFragmentTest. mAccount and mView carry the open screen between the helpers within
 * one test.
 */
package com.it.securesystem.ui;

import static com.it.securesystem.ui.ProfileFragmentTest.accountTab;
import static com.it.securesystem.ui.ProfileFragmentTest.alertSays;
import static com.it.securesystem.ui.ProfileFragmentTest.clickAlert;
import static com.it.securesystem.ui.ProfileFragmentTest.pickFromGallery;
import static com.it.securesystem.ui.ProfileFragmentTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.it.securesystem.App;
import com.it.securesystem.R;
import com.it.securesystem.TestSupport;
import com.it.securesystem.data.rest.accounts.models.UserResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * J25: the medical history loads, edits and saves with a gallery picture of the medical-aid card,
 * shown again after reload; its validation messages, a refused save and the discard prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class MedicalHistoryFragmentTest {

    /**
     * The order matches the values and messages arrays in the tests, and also the order in which
     * the save validates the fields.
     */
    private static final int[] FIELDS = {R.id.etBloodgroup, R.id.etAllergens, R.id.etDoctorName, R.id.etDoctorNumber,
            R.id.etMedicalAid, R.id.etMedicalPlan, R.id.etMedicalAidNumber};

    /**
     * Kept across opens, so a reopen goes through the same Home and Account tab instead of
     * building a new one.
     */
    private Fragment mAccount;
    /**
     * Root view of the medical history fragment opened last. The helpers below look up fields in
     * it.
     */
    private View mView;

    /**
     * Opens the medical history from the Account tab once the server holds this blood type, and
     * waits for it to load.
     */
    private MedicalHistoryFragment open(String bloodType) {
        // Only the first open of a test builds Home and the Account tab.
        if (mAccount == null) mAccount = accountTab();
        mAccount.requireView().findViewById(R.id.btMedicalHistory).performClick();
        // Idling runs the fragment transaction started by the click, so the fragment can be found
        // by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        MedicalHistoryFragment medical = (MedicalHistoryFragment) mAccount.getChildFragmentManager().findFragmentByTag("MedicalHistoryFragment");
        mView = medical.requireView();
        // Waiting for the expected blood type proves the server's reply has loaded, not just that
        // the screen is shown.
        TestSupport.await("load", () -> text(R.id.etBloodgroup).getText().toString().equals(bloodType));
        return medical;
    }

    private TextView text(int id) {
        return mView.findViewById(id);
    }

    /**
     * One button switches the form into edit mode and, pressed again, saves it.
     */
    private void editOrSave() {
        mView.findViewById(R.id.ibtEditSaveAction).performClick();
    }

    /**
     * Success or failure is read from the latest toast, polled until it equals the message.
     */
    private void saveAndExpect(String message) {
        editOrSave();
        TestSupport.await(message, () -> message.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void editsAndSavesWithACardPhotoShownAgainAfterReload() throws Exception {
        UserResponse user = TestSupport.loggedInUser();
        // Seeds the server's record for this client directly, so the screen has something known to
        // load.
        TestSupport.post("clientmedical/edit?submit=1&company_id=5", "client_id", user.getUserId(), "blood_type", "O+");
        open("O+");
        // Fields stay disabled until edit mode is entered.
        assertFalse(text(R.id.etBloodgroup).isEnabled());
        // With no card stored, the picture button reads "add picture".
        assertEquals("add picture", text(R.id.tvAddPicturesBtn).getText().toString());

        editOrSave();
        String[] values = {"A-", "Penicillin", "Dr Naidoo", "0215551234", "Discovery", "Classic", "MA12345"};
        for (int i = 0; i < FIELDS.length; i++) text(FIELDS[i]).setText(values[i]);
        pickFromGallery(mAccount.requireActivity(), text(R.id.tvAddPicturesBtn), Color.BLUE);
        TestSupport.await("card photo", () -> shows(mView.findViewById(R.id.ivMedicalAidCard), Color.BLUE));

        editOrSave();
        // A successful save shows an alert, and the fields go back to disabled.
        TestSupport.await("saved", () -> alertSays("Medical history updated successfully"));
        assertFalse(text(R.id.etDoctorName).isEnabled());
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        mView.findViewById(R.id.ibtBack).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The wait for "A-" is what proves the reopen reloaded the saved record.
        open("A-");
        for (int i = 0; i < FIELDS.length; i++) assertEquals(values[i], text(FIELDS[i]).getText().toString());
        // With a card now stored, the button reads "update picture". The card image is fetched
        // again and must still be blue.
        assertEquals("update picture", text(R.id.tvAddPicturesBtn).getText().toString());
        TestSupport.await("uploaded card", () -> shows(mView.findViewById(R.id.ivMedicalAidCard), Color.BLUE));
    }

    @Test
    public void saveNamesTheFirstMissingFieldKeepsEditingWhenRefusedAndAsksBeforeDiscarding() throws Exception {
        UserResponse user = TestSupport.loggedInUser();
        TestSupport.post("clientmedical/edit?submit=1&company_id=5", "client_id", user.getUserId(), "blood_type", "B+");
        MedicalHistoryFragment medical = open("B+");
        editOrSave();
        String[] values = {"B+", "None", "Dr Naidoo", "0215551234", "Discovery", "Classic", "MA1"};
        String[] messages = {"Please enter your blood group", "Please enter your allergies", "Please enter your doctor's name",
                "Please enter your doctor's number", "Please enter your medical aid", "Please enter your medical aid plan",
                "Please enter your medical aid plan number"};
        // In round i, fields before i are filled and the rest are emptied, so field i is the first
        // one missing. For example, at i=2 the blood group and allergens are set and the doctor's
        // name is blank, giving "Please enter your doctor's name".
        for (int i = 0; i < FIELDS.length; i++) {
            for (int j = 0; j < FIELDS.length; j++) text(FIELDS[j]).setText(j < i ? values[j] : "");
            // At i=4 the doctor's number is filled and checked ahead of the empty medical aid. A
            // too-short number and one with letters each give the validity message before the real
            // number is put back.
            if (i == 4) {
                text(R.id.etDoctorNumber).setText("021555");
                saveAndExpect("Please enter a valid doctor's number");
                text(R.id.etDoctorNumber).setText("Dr's cell");
                saveAndExpect("Please enter a valid doctor's number");
                text(R.id.etDoctorNumber).setText(values[3]);
            }
            saveAndExpect(messages[i]);
        }

        // After the loop only the medical aid number is blank. Filling it makes the form valid.
        text(R.id.etMedicalAidNumber).setText(values[6]);
        // A stored user with id "0" makes the server answer "Client not found". The form must then
        // stay in edit mode.
        UserResponse unknown = new UserResponse();
        unknown.setUserId("0");
        App.getInstance().getPrefs().setUser(unknown);
        saveAndExpect("Client not found");
        assertTrue(text(R.id.etBloodgroup).isEnabled());

        // Back with unsaved edits asks first. The negative button keeps the screen and the
        // positive button closes it.
        mView.findViewById(R.id.ibtBack).performClick();
        assertTrue(alertSays("Discard the changes to your medical history?"));
        clickAlert(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(medical.isAdded());
        mView.findViewById(R.id.ibtBack).performClick();
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertFalse(medical.isAdded());
    }
}
