/*
 * Drives the profile screen from the Account tab against the server, and holds helpers that
 * MedicalHistoryFragmentTest imports. Those helpers open Home on the Account tab, read and click
 * the latest alert, check an image's centre colour, and feed a gallery pick back as an activity
 * result. The first test stores a location through LocationUpdateService, then edits the profile
 * with that address and a new photo, saves, and reloads. The second test checks a changed number
 * against the server's registered numbers, then confirms a new dial code with an SMS code read
 * from the log. The third test walks the validation messages in order and the discard prompt.
 */
package com.it.securesystem.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.it.securesystem.App;
import com.it.securesystem.R;
import com.it.securesystem.TestSupport;
import com.it.securesystem.data.local.Prefs;
import com.it.securesystem.data.rest.accounts.models.UserResponse;
import com.it.securesystem.location.LocationUpdateService;
import com.it.securesystem.ui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * J24: the profile loads, edits and saves with a new photo and the address of the stored location;
 * a changed number goes through the availability check and the SMS code; validation and discard.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    /**
     * Kept across opens so a reopen uses the same Home. mView is the root of the profile opened
     * last.
     */
    private Fragment mAccount;
    private View mView;

    /**
     * Home with the Account tab shown, as the user opens it; grants what these screens ask for.
     */
    static Fragment accountTab() {
        // Grants location and storage up front, as these screens ask for them.
        TestSupport.grantLocation();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewGroup) home.findViewById(R.id.atiHome)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.flContainer);
    }

    /**
     * Idling after the click runs the dialog's button handler and whatever it posts.
     */
    static void clickAlert(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean alertSays(String message) {
        // String.valueOf turns an alert with no message into "null", so such an alert does not
        // match a real message.
        return message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    /**
     * Checks one pixel at the centre against the colour, allowing a summed RGB difference under 60
     * for scaling or compression. For example, a pixel of (250, 10, 5) against pure red (255, 0,
     * 0) differs by 5+10+5=20, so it matches. Any drawable that is not a bitmap, such as a vector
     * placeholder, gives false.
     */
    static boolean shows(ImageView view, int color) {
        Drawable d = view.getDrawable();
        if (!(d instanceof BitmapDrawable)) return false;
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Math.abs(Color.red(c) - Color.red(color)) + Math.abs(Color.green(c) - Color.green(color))
                + Math.abs(Color.blue(c) - Color.blue(color)) < 60;
    }

    /**
     * Taps the button, picks the gallery in the dialog and hands back an 80x60 PNG of the colour.
     */
    static void pickFromGallery(Activity home, View button, int color) {
        // The colour fills the whole bitmap, so any crop or scale still shows it at the centre.
        Bitmap picture = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The colour goes into the uri, so pictures of different colours get different uris.
        Uri uri = Uri.parse("content://gallery.test/picture/" + color);
        // Registering the bytes with the shadow resolver makes reading this uri return the PNG.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        button.performClick();
        // The first alert button is the gallery choice.
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        // The chooser result is delivered as if a picture was picked, carrying the uri as its
        // data.
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * Opens the profile from the Account tab (or with the given args, as HomeActivity does) and
     * waits for the server's details.
     */
    private ProfileFragment open(boolean inEditMode) {
        if (mAccount == null) mAccount = accountTab();
        // Edit mode can only be asked for through the launch arguments. Otherwise the Account
        // tab's profile button is used, as a user would.
        if (inEditMode) ProfileFragment.launch(mAccount.getChildFragmentManager(), ProfileFragment.buildArgs(true));
        else mAccount.requireView().findViewById(R.id.btUserProfile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ProfileFragment profile = (ProfileFragment) mAccount.getChildFragmentManager().findFragmentByTag("ProfileFragment");
        mView = profile.requireView();
        // The edit/save button turns enabled once the server's details have loaded.
        TestSupport.await("profile", () -> mView.findViewById(R.id.ibtEditSaveAction).isEnabled());
        return profile;
    }

    private TextView text(int id) {
        return mView.findViewById(id);
    }

    private void editOrSave() {
        mView.findViewById(R.id.ibtEditSaveAction).performClick();
    }

    private void saveAndExpect(String message) {
        editOrSave();
        TestSupport.await(message, () -> message.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Waits for the SMS code sheet and enters the code the sign-in stand-in logged, or another.
     */
    private void enterSmsCode(ProfileFragment profile, boolean right) {
        // Waits for both the OTP sheet and a log line under the FirebaseAuthStandIn tag, since the
        // code is read from that log.
        TestSupport.await("sms", () -> profile.getChildFragmentManager().findFragmentByTag("OTPVerificationBottomSheetFragment") != null
                && !ShadowLog.getLogsForTag("FirebaseAuthStandIn").isEmpty());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAuthStandIn");
        // Takes the six digits between ": " and a space in the latest log line.
        Matcher m = Pattern.compile(": (\\d{6}) ").matcher(logs.get(logs.size() - 1).msg);
        assertTrue(m.find());
        // A wrong code is the right one plus one, wrapped to six digits. For example, 123456 gives
        // 123457, and 999999 gives 000000.
        String code = right ? m.group(1) : String.format("%06d", (Integer.parseInt(m.group(1)) + 1) % 1000000);
        View sheet = profile.getChildFragmentManager().findFragmentByTag("OTPVerificationBottomSheetFragment").requireView();
        ((TextView) sheet.findViewById(R.id.tietOTP)).setText(code);
        sheet.findViewById(R.id.btVerify).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editsAndSavesWithAGalleryPhotoAndTheStoredAddress() throws Exception {
        UserResponse user = TestSupport.loggedInUser();
        Prefs prefs = App.getInstance().getPrefs();
        // A planted fix plus a run of LocationUpdateService puts an address in prefs before the
        // profile needs it.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-33.9249);
        location.setLongitude(18.4241);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        TestSupport.grantLocation();
        Robolectric.buildService(LocationUpdateService.class).create().startCommand(0, 1);
        TestSupport.await("stored location", () -> !prefs.getCurrentAddress().isEmpty());

        open(false);
        assertEquals("Test User", text(R.id.etFullName).getText().toString());
        assertEquals(user.getEmailAddress(), text(R.id.tvEmailAddress).getText().toString());
        assertFalse(text(R.id.etFullName).isEnabled());
        editOrSave();
        text(R.id.etFullName).setText("Nomsa Mokoena");
        text(R.id.etIdNumber).setText("8001015009087");
        ((Spinner) mView.findViewById(R.id.spGender)).setSelection(2);
        // The country is cleared so the location button has to fill it back in.
        text(R.id.tvCountryBtn).setText("");
        mView.findViewById(R.id.ivLocationBtn).performClick();
        // Advancing the clock three seconds lets the location button's delayed work finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(prefs.getCurrentAddress(), text(R.id.etAddress).getText().toString());
        assertEquals(prefs.getCurrentCountry(), text(R.id.tvCountryBtn).getText().toString());

        pickFromGallery(mAccount.requireActivity(), mView.findViewById(R.id.fabChangeAvatar), Color.RED);
        TestSupport.await("picked photo", () -> shows(mView.findViewById(R.id.civAvatar), Color.RED));

        editOrSave();
        TestSupport.await("saved", () -> alertSays("Profile updated successfully"));
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        // After the success alert, the profile is fetched again. The avatar becomes a server path
        // containing "/files/", which shows the photo was uploaded.
        TestSupport.await("reload", () -> prefs.getAvatar().contains("/files/"));
        assertEquals("Nomsa Mokoena", prefs.getFullName());
        mView.findViewById(R.id.ibtBack).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        open(false);
        assertEquals("8001015009087", text(R.id.etIdNumber).getText().toString());
        assertEquals("Female", ((Spinner) mView.findViewById(R.id.spGender)).getSelectedItem().toString());
        // After reload the address shows in tvAddress instead of the edit field.
        assertEquals(prefs.getCurrentAddress(), text(R.id.tvAddress).getText().toString());
        TestSupport.await("uploaded photo", () -> shows(mView.findViewById(R.id.civAvatar), Color.RED));
    }

    @Test
    public void aChangedNumberIsCheckedAndConfirmedBySmsBeforeItIsSaved() throws Exception {
        // Two users are created and the second is the one logged in. The first user only provides
        // a number that is already registered.
        UserResponse other = TestSupport.loggedInUser();
        UserResponse user = TestSupport.loggedInUser();
        ProfileFragment profile = open(false);
        editOrSave();
        ((Spinner) mView.findViewById(R.id.spGender)).setSelection(1);
        text(R.id.etIdNumber).setText("8001015009087");
        text(R.id.etAddress).setText("1 Long Street");
        text(R.id.etMobileNumber).setText(other.getMobileNumber());
        // The server's availability check refuses another user's number before any SMS is sent.
        saveAndExpect("This mobile number is already registered");

        text(R.id.etMobileNumber).setText(user.getMobileNumber());
        text(R.id.tvDialCodeBtn).performClick();
        // The idle steps give the picker time to show, the search filter time to run, and the list
        // time to lay out its rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Dialog picker = ShadowDialog.getLatestDialog();
        ((SearchView) picker.findViewById(R.id.searchView)).setQuery("bots", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        RecyclerView list = picker.findViewById(R.id.recyclerView);
        // "bots" matches exactly one country.
        TestSupport.await("filter", () -> list.getAdapter().getItemCount() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("+267", text(R.id.tvDialCodeBtn).getText().toString());
        assertEquals("Botswana", text(R.id.tvCountryBtn).getText().toString());

        editOrSave();
        // The dial code differs from the stored one, so the save asks for an SMS code first. A
        // wrong code leaves the stored "+27" unchanged.
        enterSmsCode(profile, false);
        assertEquals("The verification code is invalid.", ShadowToast.getTextOfLatestToast());
        assertEquals("+27", App.getInstance().getPrefs().getDialCode());
        editOrSave();
        // The save completes only after the right code.
        enterSmsCode(profile, true);
        TestSupport.await("saved", () -> "+267".equals(App.getInstance().getPrefs().getDialCode()));
        assertEquals(user.getMobileNumber(), App.getInstance().getPrefs().getMobileNumber());
    }

    @Test
    public void opensInEditModeWhenAskedNamesTheFirstMissingFieldAndAsksBeforeDiscarding() throws Exception {
        UserResponse user = TestSupport.loggedInUser();
        // In edit mode the fields are enabled without pressing edit.
        ProfileFragment profile = open(true);
        assertTrue(text(R.id.etFullName).isEnabled());
        text(R.id.etFullName).setText("");
        saveAndExpect("Please enter your full name");
        text(R.id.etFullName).setText("Jo");
        saveAndExpect("Full name must be at least 3 characters");
        text(R.id.etFullName).setText("Joe Soap");
        saveAndExpect("Please select your gender");
        ((Spinner) mView.findViewById(R.id.spGender)).setSelection(1);
        saveAndExpect("Please enter your ID number");
        text(R.id.etIdNumber).setText("8001015009087");
        text(R.id.etMobileNumber).setText("");
        saveAndExpect("Please enter your mobile number");
        text(R.id.etMobileNumber).setText("0821234");
        // A leading 0 is dropped as it is typed, so "0821234" keeps 6 digits and fails the 9-digit
        // minimum.
        assertEquals("821234", text(R.id.etMobileNumber).getText().toString());
        saveAndExpect("Mobile number must be at least 9 digits");
        text(R.id.etMobileNumber).setText(user.getMobileNumber());
        saveAndExpect("Please enter your address");
        text(R.id.etAddress).setText("1 Long Street");
        text(R.id.tvCountryBtn).setText("");
        saveAndExpect("Please select your country");
        // No save got through, so the stored name is still the original one.
        assertEquals("Test User", App.getInstance().getPrefs().getFullName());

        mView.findViewById(R.id.ibtBack).performClick();
        assertTrue(alertSays("Discard the changes to your profile?"));
        clickAlert(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(profile.isAdded());
        mView.findViewById(R.id.ibtBack).performClick();
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertFalse(profile.isAdded());
    }
}
