/*
 * Shows the user's profile in a dialog, loads it from the server and lets the user edit and save
 * it. onViewCreated binds the views, then onActivityCreated runs initMembers, setupViews and
 * loadData in that order. One action button toggles modes: the first click enters edit mode, and
 * the next click validates the fields. If the dial code and number are unchanged, the profile is
 * saved directly; otherwise the number is checked for availability and verified by OTP, and a
 * successful verification triggers the save. mUserDetails, mSelectedLocaleData, mProfileFile and
 * mIsInEditMode carry state between these steps. Avatar images come back from the camera or
 * gallery and are processed on a background handler.
 */
package com.it.securesystem.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.it.securesystem.App;
import com.it.securesystem.R;
import com.it.securesystem.base.rest.Request;
import com.it.securesystem.base.ui.BaseDialogFragment;
import com.it.securesystem.data.common.Gender;
import com.it.securesystem.data.common.LocaleData;
import com.it.securesystem.data.events.RefreshProfileDetailsEvent;
import com.it.securesystem.data.rest.accounts.AccountController;
import com.it.securesystem.data.rest.accounts.models.UserDetailsResponse;
import com.it.securesystem.data.rest.accounts.models.UserResponse;
import com.it.securesystem.location.LocationUpdateService;
import com.it.securesystem.support.Debug;
import com.it.securesystem.support.firebasehelper.OTPVerificationBottomSheetFragment;
import com.it.securesystem.support.firebasehelper.OTPVerificationContract;
import com.it.securesystem.support.helpers.EditTextAnimator;
import com.it.securesystem.support.helpers.TextChangeListener;
import com.it.securesystem.support.helpers.ThreadedHandlerFactory;
import com.it.securesystem.ui.common.CountryCodePickerDialog;
import com.it.securesystem.utils.FileUtils;
import com.it.securesystem.utils.ImageUtils;
import com.it.securesystem.utils.NetworkUtils;
import com.it.securesystem.utils.StringUtils;
import com.it.securesystem.utils.SystemUtils;
import com.it.securesystem.utils.ViewUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.greenrobot.eventbus.EventBus;

public class ProfileFragment extends BaseDialogFragment implements OTPVerificationContract {
    private static final String TAG = ProfileFragment.class.getSimpleName();
    /**
     * Argument key written by buildArgs and read in initMembers; when it is absent, the screen
     * opens in read mode.
     */
    private static final String OPEN_IN_EDIT_MODE = "open_in_edit_mode";

    private final AccountController mAccountController = new AccountController();
    private CircleImageView mCivAvatar;
    private ExpandableLayout mElEmailAddress;
    private ImageButton mIbtBack, mIbtEditSaveAction;
    private FloatingActionButton mFabChangeAvatar;
    private EditText mEtFullName, mEtIdNumber, mEtAddress, mEtMobileNumber;
    private TextView mTvDialCodeBtn, mTvCountryBtn, mTvEmailAddress,mTvAddress;
    private ImageView mIvLocationBtn;
    private Spinner mSpGender;
    private ContentLoadingProgressBar mProgressBar;
    private CountryCodePickerDialog mCountryCodePickerDialog;
    /**
     * Country list handed to the picker dialog in onViewCreated and refilled in initMembers, which
     * runs afterwards.
     */
    private final List<LocaleData> mLocaleData = new ArrayList<>();

    /**
     * Request codes for activity results; they are matched in onActivityResult.
     */
    private static final int CODE_CAPTURE = 3;
    private static final int CODE_PICK_IMAGE = 4;

    /**
     * Passed to SystemUtils.handleUriForImage as the quality and the size limit of the processed
     * avatar.
     */
    private static final int PROFILE_IMAGE_QUALITY = 70;
    private static final int MAX_PROFILE_SIZE = 400;

    /**
     * Request codes for permission prompts; they are matched in onRequestPermissionsResult, which
     * retries the matching action.
     */
    private static final int CODE_CAPTURE_PERMISSIONS = 1;
    private static final int CODE_PICK_IMAGE_PERMISSIONS = 2;

    /**
     * Background handler that processes picked or captured images; it is stopped in onStop and
     * released in onDestroy.
     */
    private final ThreadedHandlerFactory.ThreadedHandler mThreadedHandler = ThreadedHandlerFactory.Create(TAG);

    /**
     * Avatar file sent with the profile update; it stays null until the camera or gallery path
     * assigns it.
     */
    private File mProfileFile;
    private final LocaleData mSelectedLocaleData = new LocaleData();
    /**
     * Working copy of the loaded details; updateViews refreshes it, and updateProfile overwrites
     * its fields before any request.
     */
    private UserDetailsResponse mUserDetails = new UserDetailsResponse();
    private boolean mIsInEditMode = false;
    private boolean mIsOpenedInEditMode = false;
    private EditTextAnimator mAddressAnimator;
    /**
     * Latest mobile text seen by the listener, after a leading zero is removed.
     */
    private String mMobileNumber="";

    /**
     * Opens nothing when there is no network; it only shows the internet warning.
     */
    public static void launch(FragmentManager fragmentManager, Bundle args) {
        if(!NetworkUtils.isNetworkAvailable(App.getInstance())){
            App.getInstance().displayInternetIssue();
            return;
        }
        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(args);
        Show(fragment, fragmentManager, TAG);
    }

    public static Bundle buildArgs(boolean isInEditMode) {
        Bundle args = new Bundle();
        args.putBoolean(OPEN_IN_EDIT_MODE, isInEditMode);
        return args;
    }

    /**
     * Only binds views here; the picker dialog is built now because it needs the view context and
     * the selection callback.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mIbtBack = view.findViewById(R.id.ibtBack);
        mIbtEditSaveAction = view.findViewById(R.id.ibtEditSaveAction);
        mCivAvatar = view.findViewById(R.id.civAvatar);
        mFabChangeAvatar = view.findViewById(R.id.fabChangeAvatar);
        mEtFullName = view.findViewById(R.id.etFullName);
        mEtIdNumber = view.findViewById(R.id.etIdNumber);
        mSpGender = view.findViewById(R.id.spGender);
        mTvDialCodeBtn = view.findViewById(R.id.tvDialCodeBtn);
        mEtMobileNumber = view.findViewById(R.id.etMobileNumber);
        mElEmailAddress = view.findViewById(R.id.elEmailAddress);
        mTvEmailAddress = view.findViewById(R.id.tvEmailAddress);
        mEtAddress = view.findViewById(R.id.etAddress);
        mTvAddress = view.findViewById(R.id.tvAddress);
        mIvLocationBtn = view.findViewById(R.id.ivLocationBtn);
        mTvCountryBtn = view.findViewById(R.id.tvCountryBtn);
        mProgressBar = view.findViewById(R.id.progressBar);
        mCountryCodePickerDialog = new CountryCodePickerDialog(view.getContext(), this::onCountrySelected, mLocaleData);
        mAddressAnimator = new EditTextAnimator(mEtAddress);


    }

    /**
     * Order matters: initMembers must read the edit-mode flag and fill the country list before
     * setupViews uses them, and loadData runs last.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initMembers();
        setupViews();
        loadData();
    }

    private void initMembers() {
        mLocaleData.clear();
        mLocaleData.addAll(CountryCodePickerDialog.readCountriesData(getContext()));
        mIsOpenedInEditMode = getArgs().getBoolean(OPEN_IN_EDIT_MODE, false);
    }

    /**
     * Progress bar calls are wrapped so that a failure is only logged and never ends the flow.
     */
    protected void showLoading() {
        try {
            mProgressBar.show();
        } catch (Exception e) {
            Debug.LogE(TAG, e);
        }
    }

    protected void hideLoading() {
        try {
            mProgressBar.hide();
        } catch (Exception e) {
            Debug.LogE(TAG, e);
        }
    }

    /**
     * Removes a leading zero from each text change and writes the result back into the field, so
     * typing "0501" leaves "501".
     */
    private void handleEtMobileNumber() {
        mEtMobileNumber.addTextChangedListener(new TextChangeListener(s -> {
            mMobileNumber = s;
            if (mMobileNumber.startsWith("0")) {
                if (mMobileNumber.length() > 1) {
                    mMobileNumber = mMobileNumber.substring(1);
                } else {
                    mMobileNumber = mMobileNumber.substring(1);
                }
                mEtMobileNumber.setText(mMobileNumber);
            }
        }));
    }
    private void setupViews() {
        // Stays disabled until updateViews receives data, so the save path cannot run on empty
        // details.
        mIbtEditSaveAction.setEnabled(false);
        mIbtBack.setOnClickListener(v -> onBackPress());
        mIbtEditSaveAction.setOnClickListener(v -> {
            if (mIsInEditMode) {
                updateProfile();
            } else {
                toggleEditing(true);
            }
        });


        mIsInEditMode = false;

        // The expansion state drives which address view is shown; toggleEditing changes the state
        // and this listener reacts to it.
        mElEmailAddress.setOnExpansionUpdateListener((expansionFraction, state) -> {
            // Collapsed (edit mode) shows the editable address field, and expanded (read mode)
            // shows the address text. The in-between animation states change nothing.
            switch (state) {
                case ExpandableLayout.State.COLLAPSED:
                    ViewUtils.toggleVisibility(mTvAddress, false);
                    ViewUtils.toggleVisibility(mEtAddress, true);
                    ViewUtils.toggleEditing(mEtAddress,true);
                    break;
                case ExpandableLayout.State.EXPANDED:
                    ViewUtils.toggleVisibility(mTvAddress, true);
                    ViewUtils.toggleVisibility(mEtAddress, false);
                    ViewUtils.toggleEditing(mEtAddress,false);
                    break;
                default:
                    /*
                     * no-op
                     * */
            }
        });


        mFabChangeAvatar.setOnClickListener(v -> onChangeAvatarClick());
        // The spinner lists every Gender value, and updateViews selects the entry through
        // Gender.getIndex.
        mSpGender.setAdapter(new ArrayAdapter<>(mSpGender.getContext(), R.layout.edit_profile_spinner_item, Gender.values()));
        // Recolors the selected item white after each change, through SystemUtils.tryCatch so that
        // a failed cast is only logged.
        mSpGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateSpinnerSelectionTextColor(parent);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                updateSpinnerSelectionTextColor(parent);
            }
        });

        mIvLocationBtn.setOnClickListener(v -> onLocationBtn());

        // Starts in read mode; when opened in edit mode, the simulated click finds mIsInEditMode
        // false and so enters edit mode.
        toggleEditing(false);
        if (mIsOpenedInEditMode) mIbtEditSaveAction.performClick();

        handleEtMobileNumber();
    }

    /**
     * With GPS on, it shows loading and waits 2000 ms before reading the saved address; otherwise
     * it starts the location service and asks the user to enable location.
     */
    private void onLocationBtn() {
        if (SystemUtils.isGpsEnabled(getContext())) {
            showLoading();
            mEtAddress.postDelayed(mUpdateAddressOnViewsRunnable, 2000);
        } else {
            LocationUpdateService.start(getContext());
            SystemUtils.requestEnableLocation(getContext());
        }
    }

    private void updateSpinnerSelectionTextColor(AdapterView<?> parent) {
        SystemUtils.tryCatch(TAG, () -> {
            ((TextView) parent.getSelectedView()).setTextColor(getResources().getColor(R.color.white));
        });
    }

    /**
     * Returns early when offline; on success the response is saved to prefs and shown, and any
     * failure goes to handleRequestFailure.
     */
    private void loadData() {

        if (isOffline()) {
            displayInternetIssue();
            return;
        }
        mAccountController.requestUserDetails(getUserId(), new Request<UserDetailsResponse>() {
            @Override
            public void onSuccess(UserDetailsResponse userDetailsResponse) {
                hideLoading();
                getPrefs().setUser(userDetailsResponse);
                updateViews(userDetailsResponse);
            }

            @Override
            public void onFailure(boolean cancelled, boolean displayMsg, String errorMessage) {
                handleRequestFailure(cancelled, displayMsg, errorMessage);
            }
        });
    }

    /**
     * Fills every field from the response and enables the edit/save button, which was disabled in
     * setupViews.
     */
    private void updateViews(UserDetailsResponse userDetailsResponse) {
        mUserDetails.update(userDetailsResponse);

        mIbtEditSaveAction.setEnabled(true);

        mTvCountryBtn.setText(userDetailsResponse.getCountryName());
        mTvDialCodeBtn.setText(userDetailsResponse.getDialCode());

        if (!userDetailsResponse.getAddress().isEmpty()) {
            mTvAddress.setText(userDetailsResponse.getAddress());
        }

        mTvEmailAddress.setText(userDetailsResponse.getEmailAddress());

        // The stored number passes through StringUtils.extractPhoneNumber before it is shown,
        // while the dial code has its own view.
        mEtMobileNumber.setText(StringUtils.extractPhoneNumber(userDetailsResponse.getMobileNumber()));
        mEtFullName.setText(userDetailsResponse.getFullName());
        mEtIdNumber.setText(userDetailsResponse.getIdNumber());
        mTvAddress.setText(userDetailsResponse.getAddress());
        ImageUtils.setImage(mCivAvatar, userDetailsResponse.getAvatar(), R.drawable.ic_user_avatar_placeholder);
        mSpGender.setSelection(Gender.getIndex(userDetailsResponse.getGender()));
    }

    /**
     * Gallery is the positive button and camera the neutral one; each closes the dialog after
     * starting its action.
     */
    private void onChangeAvatarClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.label_choose_avatar_options);
        builder.setPositiveButton(R.string.label_gallery, (dialog, which) -> {
            pickImage();
            dialog.dismiss();
        });
        builder.setNeutralButton(R.string.label_camera, (dialog, which) -> {
            captureImage();
            dialog.dismiss();
        });
        builder.create().show();
    }

    /**
     * With write permission it opens a chooser limited to local images; otherwise it asks for
     * permission, and a grant calls this method again.
     */
    private void pickImage() {
        if (SystemUtils.hasWritePermissions(getContext())) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.label_image_picker)), CODE_PICK_IMAGE);
        } else {
            SystemUtils.requestWritePermissions(this, CODE_PICK_IMAGE_PERMISSIONS);
        }
    }

    /**
     * Creates the temp file first, so the camera writes the full image there via EXTRA_OUTPUT, and
     * onActivityResult reads it from mProfileFile. An IOException is only logged, and no camera is
     * opened.
     */
    private void captureImage() {
        if (SystemUtils.hasCapturePermissions(getContext())) {
            try {
                mProfileFile = FileUtils.createTempFile();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getFileUri(getContext(), mProfileFile));
                startActivityForResult(intent, CODE_CAPTURE);
            } catch (IOException e) {
                Debug.LogE(TAG, e);
            }
        } else {
            SystemUtils.requestCapturePermissions(this, CODE_CAPTURE_PERMISSIONS);
        }
    }

    /**
     * Checks the fields in a fixed order, and the first failure shows its toast and stops. For
     * example, if fullname_min_size were 3, "Al" would fail at the second check. Only after every
     * check passes are the values copied into mUserDetails, with gender lowercased.
     */
    private void updateProfile() {
        if (isOffline()) {
            displayInternetIssue();
            return;
        }

        String fullName = ViewUtils.getText(mEtFullName);
        Gender gender = (Gender) mSpGender.getSelectedItem();
        String idNumber = ViewUtils.getText(mEtIdNumber);
        String dialCode = ViewUtils.getText(mTvDialCodeBtn);
        String mobileNumber = ViewUtils.getText(mEtMobileNumber);
        String address = ViewUtils.getText(mEtAddress);
        String country = ViewUtils.getText(mTvCountryBtn);
        if(fullName.isEmpty()){
            this.displayRedToast(R.string.msg_enter_full_name);
        } else if (fullName.length() < getInt(R.integer.fullname_min_size)) {
            this.displayRedToast(R.string.msg_invalid_full_name);
        } else if (gender == Gender.NOT_DEFINED) {
            this.displayRedToast(R.string.msg_select_gender);
        }else if(idNumber.isEmpty()){
            this.displayRedToast(R.string.msg_enter_id_number);
        } else if (mobileNumber.isEmpty()) {
            this.displayRedToast(R.string.msg_enter_mobile_number);
        } else if (mobileNumber.length() < getInt(R.integer.mobile_number_min_size)) {
            this.displayRedToast(R.string.msg_invalid_mobile_number);
        } else if(address.isEmpty()){
            this.displayRedToast(R.string.msg_enter_address);
        }else if (country.isEmpty()) {
            this.displayRedToast(R.string.msg_select_country);
        }else {
            mUserDetails.setFullName(fullName);
            mUserDetails.setGender(gender.getValue().toLowerCase());
            mUserDetails.setDialCode(dialCode);
            mUserDetails.setMobileNumber(mobileNumber);
            mUserDetails.setAddress(address);
            mUserDetails.setCountryName(country);
            mUserDetails.setIdNumber(idNumber);

            // Looks up full locale data by dial code and country; when none matches, only those
            // two values are stored.
            LocaleData localeData = mCountryCodePickerDialog.getLocaleData(dialCode, country);
            if (localeData != null) {
                mSelectedLocaleData.update(localeData);
            } else {
                mSelectedLocaleData.setDialCode(dialCode);
                mSelectedLocaleData.setCountryName(country);
            }

            // Compares with the saved user ignoring surrounding spaces: an unchanged number is
            // saved directly, and a changed one must first pass availability and OTP.
            UserResponse existingUser = getPrefs().getUserData();
            if (StringUtils.trimEquals(existingUser.getDialCode(), dialCode) && StringUtils.trimEquals(existingUser.getMobileNumber(), mobileNumber)) {
                requestUpdateProfile();
            } else {
                requestAvailability();
            }
        }
    }

    private void requestAvailability() {
        showLoading();
        String number = String.valueOf(System.currentTimeMillis());
        mAccountController.requestAvailability(mUserDetails.getFullName(), "abc".concat(number).concat("@testing.test"), number, mUserDetails.getMobileNumber(), mSelectedLocaleData, getFcmToken(), new Request<UserResponse>() {
            @Override
            public void onSuccess(UserResponse userResponse) {
                hideLoading();
                OTPVerificationBottomSheetFragment.Show(mUserDetails.getDialCode(), mUserDetails.getMobileNumber(), getChildFragmentManager());
            }

            @Override
            public void onFailure(boolean cancelled, boolean displayMsg, String errorMessage) {
                handleRequestFailure(cancelled, displayMsg, errorMessage);
            }
        });
    }

    /**
     * Sends the fields of mUserDetails plus mProfileFile. On success it reloads the details and
     * shows the server's message, and pressing OK returns to read mode.
     */
    private void requestUpdateProfile() {
        showLoading();
        mAccountController.updateProfile(getUserId(), mUserDetails.getIdNumber(),mUserDetails.getFullName(), mUserDetails.getGender(), mUserDetails.getDialCode(), mUserDetails.getMobileNumber(), mUserDetails.getAddress(),mUserDetails.getCountryName(), mProfileFile, new Request<String>() {
            @Override
            public void onSuccess(String message) {
                hideLoading();
                loadData();
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(message);
                builder.setPositiveButton(R.string.label_ok, (dialog, which) -> {
                    dialog.dismiss();
                    toggleEditing(false);
                });
                builder.create().show();
            }

            @Override
            public void onFailure(boolean cancelled, boolean displayMsg, String errorMessage) {
                handleRequestFailure(cancelled, displayMsg, errorMessage);
            }
        });
    }

    /**
     * Enabling collapses the layout, which the expansion listener turns into a visible, editable
     * address field seeded from the address text. Disabling expands it again and clears the field.
     * Both branches set mIsInEditMode last.
     */
    private void toggleEditing(final boolean enable) {

        if (enable) {

            mElEmailAddress.setExpanded(false);
            mIbtEditSaveAction.setImageResource(R.drawable.baseline_done_white_24);
            mSpGender.setEnabled(true);

            ViewUtils.toggleEditing(mEtMobileNumber, true);
            ViewUtils.toggleEditing(mEtFullName, true);
            ViewUtils.toggleEditing(mEtIdNumber, true);
            // The picker opens only in edit mode; the read-mode branch removes these listeners.
            mTvDialCodeBtn.setOnClickListener(v -> mCountryCodePickerDialog.show());
            mTvCountryBtn.setOnClickListener(v -> mCountryCodePickerDialog.show());
            ViewUtils.toggleVisibility(mIvLocationBtn, true);
            mEtAddress.setText(ViewUtils.getText(mTvAddress));
            mFabChangeAvatar.show();
            mIsInEditMode = true;
        } else {
            mElEmailAddress.setExpanded(true);
            mIbtEditSaveAction.setImageResource(R.drawable.baseline_edit_white_24);
            mSpGender.setEnabled(false);

            ViewUtils.toggleEditing(mEtMobileNumber, false);
            ViewUtils.toggleEditing(mEtFullName, false);
            ViewUtils.toggleEditing(mEtIdNumber, false);
            mFabChangeAvatar.hide();
            mTvDialCodeBtn.setOnClickListener(null);
            mTvCountryBtn.setOnClickListener(null);
            ViewUtils.toggleVisibility(mIvLocationBtn, false);
            mEtAddress.setText("");
            mIsInEditMode = false;
        }
    }

    /**
     * In read mode it cancels pending requests and closes; in edit mode it asks before discarding
     * changes.
     */
    @Override
    protected void onBackPress() {
        SystemUtils.hideKeyboard(getContext(), getDialog());
        if (!mIsInEditMode) {
            mAccountController.cancelUserDetailsRequest();
            mAccountController.cancelUpdateProfileRequest();
            dismiss();
        } else displayDiscardChanges();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Posts a refresh event on every dismissal so that listeners can reload profile details.
        EventBus.getDefault().post(new RefreshProfileDetailsEvent());
        super.onDismiss(dialog);
    }

    private void displayDiscardChanges() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.msg_discard_edit_profile_changes);
        builder.setCancelable(false);
        // Clears the edit flag before calling onBackPress again, so the second call takes the
        // dismiss path.
        builder.setPositiveButton(R.string.label_yes, (dialog, which) -> {
            dialog.dismiss();
            mIsInEditMode = false;
            onBackPress();
        });
        builder.setNegativeButton(R.string.label_no, (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Picker callback: it only fills the dial code and country views, and updateProfile reads them
     * back later.
     */
    private void onCountrySelected(LocaleData localeData) {
        mTvDialCodeBtn.setText(localeData.getDialCode());
        mTvCountryBtn.setText(localeData.getCountryName());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks the permission state again rather than grantResults; when it is granted, the
        // original action is retried.
        switch (requestCode) {
            case CODE_CAPTURE_PERMISSIONS: {
                if (SystemUtils.hasCapturePermissions(getContext())) {
                    captureImage();
                } else {
                    displayRedToast(R.string.msg_permission_denied);
                }
            }
            break;
            case CODE_PICK_IMAGE_PERMISSIONS: {
                if (SystemUtils.hasWritePermissions(getContext())) {
                    pickImage();
                } else {
                    displayRedToast(R.string.msg_permission_denied);
                }
            }
            break;
            default:
                /* no-op */

        }
    }

    /**
     * Stops the handler so that no image processing continues, and releases the address animator.
     */
    @Override
    public void onStop() {
        super.onStop();
        mThreadedHandler.stop();

        if (mAddressAnimator != null)
            mAddressAnimator.release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mThreadedHandler.release();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera result reads the file created in captureImage, and the gallery result uses
        // the returned URI; both are processed off the UI thread.
        switch (requestCode) {
            case CODE_CAPTURE: {
                if (resultCode == Activity.RESULT_OK) {
                    mThreadedHandler.postMethod(() -> this.prepareImageFile(getActivity(), Uri.fromFile(mProfileFile)));
                }
            }
            break;
            case CODE_PICK_IMAGE: {
                if (data != null && resultCode == Activity.RESULT_OK) {
                    mThreadedHandler.postMethod(() -> this.prepareImageFile(getActivity(), data.getData()));
                }
            }
        }
    }

    /**
     * Returns quietly on a null activity or URI. The image is resized to MAX_PROFILE_SIZE at
     * PROFILE_IMAGE_QUALITY, and if that throws, mProfileFile keeps its earlier value. The avatar
     * is then set on the UI thread.
     */
    private void prepareImageFile(Activity activity, Uri uri) {
        if (activity == null || uri == null) return;
        showLoading();
        try {
            mProfileFile = SystemUtils.handleUriForImage(activity, uri, MAX_PROFILE_SIZE, PROFILE_IMAGE_QUALITY);
        } catch (Exception e) {
            Debug.LogE(TAG, e);
        }
        activity.runOnUiThread(() -> ImageUtils.setImage(mCivAvatar, mProfileFile, R.drawable.ic_user_avatar_placeholder));
        hideLoading();
    }

    /**
     * Runs 2000 ms after onLocationBtn, reading the current address and country saved in prefs.
     * Blank values leave the views unchanged, the address is animated into the field when an
     * animator exists, and loading is hidden at the end.
     */
    private final Runnable mUpdateAddressOnViewsRunnable = () -> SystemUtils.tryCatch(TAG, () -> {
        String address = getPrefs().getCurrentAddress();
        String country = getPrefs().getCurrentCountry();

        if (StringUtils.isNotBlank(address)) {
            if (mAddressAnimator != null) mAddressAnimator.animate(address);
            else mEtAddress.setText(address);
        }
        if (StringUtils.isNotBlank(country)) mTvCountryBtn.setText(country);
        hideLoading();
    });

    /**
     * A verified number proceeds straight to the profile update that the availability check held
     * back.
     */
    @Override
    public void onOTPVerified(String verificationCode) {
        requestUpdateProfile();
    }

    @Override
    public void onOTPVerificationFailed(Exception e) {
        hideLoading();
        displayRedToast(e.getMessage());
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.fragment_profile;
    }
}
