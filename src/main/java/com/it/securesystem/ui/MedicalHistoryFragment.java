/*
 * Shows a dialog where the user views and edits their medical history, and can attach a picture of
 * their medical aid card. After the views are bound, the history is fetched from the account
 * controller and written into the fields, which stay read-only until the edit/save button is
 * tapped. A second tap checks the fields in a fixed order and sends them, together with any chosen
 * card file, then reloads. A card picture comes from the gallery or camera and is converted on a
 * background handler thread, which the fragment stops and releases as its lifecycle ends.
 */
package com.it.securesystem.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.FragmentManager;

import com.it.securesystem.R;
import com.it.securesystem.base.rest.Request;
import com.it.securesystem.base.ui.BaseDialogFragment;
import com.it.securesystem.data.rest.accounts.AccountController;
import com.it.securesystem.data.rest.accounts.models.MedicalHistoryResponse;
import com.it.securesystem.support.Debug;
import com.it.securesystem.support.helpers.ThreadedHandlerFactory;
import com.it.securesystem.utils.FileUtils;
import com.it.securesystem.utils.ImageUtils;
import com.it.securesystem.utils.StringUtils;
import com.it.securesystem.utils.SystemUtils;
import com.it.securesystem.utils.ViewUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;

public class MedicalHistoryFragment extends BaseDialogFragment {

    private static final String TAG = MedicalHistoryFragment.class.getSimpleName();
    /**
     * The four request codes are distinct so that onActivityResult can tell the camera result from
     * the gallery result; the two permission codes go only to the permission requests.
     */
    private static final int CODE_CAPTURE = 3;
    private static final int CODE_CAPTURE_PERMISSIONS = 1;
    private static final int CODE_PICK_IMAGE_PERMISSIONS = 2;
    private static final int CODE_PICK_IMAGE = 4;

    /**
     * Decides what the edit/save button does and whether back asks to discard changes; only
     * toggleEditing and the discard dialog change it.
     */
    private boolean mIsInEditMode = false;
    private AccountController mAccountController;
    /**
     * Created with the fragment instance and used to convert picked or captured images off the
     * main thread; stopped in onStop and released in onDestroy.
     */
    private ThreadedHandlerFactory.ThreadedHandler mThreadedHandler;
    private ContentLoadingProgressBar mProgressBar;
    private CircleImageView mCivAvatar;
    private EditText mEtBloodgroup;
    private EditText mEtAllergens;
    private EditText mEtDoctorName;
    private EditText mEtDoctorNumber;
    private EditText mEtMedicalAid;
    private EditText mEtMedicalPlan;
    private EditText mEtMedicalAidNumber;
    private ImageButton mIbtBack;
    private ImageButton mIbtEditSaveAction;
    private TextView mTvAddPicturesBtn;
    private ImageView mIvMedicalAidCard;
    /**
     * Set to the camera's temp file before the camera opens, or to the converted file after a pick
     * or capture, and sent as it stands on save, so it is null if no picture was ever chosen.
     */
    private File mMedicalAidCardFile;

    /**
     * Both collaborators are created here rather than in a lifecycle method, so they exist before
     * any view is bound and live as long as this instance.
     */
    public MedicalHistoryFragment() {
        mAccountController = new AccountController();
        mThreadedHandler = ThreadedHandlerFactory.Create(TAG);
    }

    public static void launch(FragmentManager fragmentManager) {
        Show(new MedicalHistoryFragment(), fragmentManager, TAG);
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.fragment_medical_history;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mIbtBack = view.findViewById(R.id.ibtBack);
        mIbtEditSaveAction = view.findViewById(R.id.ibtEditSaveAction);
        mCivAvatar = view.findViewById(R.id.civAvatar);
        mEtBloodgroup = view.findViewById(R.id.etBloodgroup);
        mEtAllergens = view.findViewById(R.id.etAllergens);
        mEtDoctorName = view.findViewById(R.id.etDoctorName);
        mEtDoctorNumber = view.findViewById(R.id.etDoctorNumber);
        mEtMedicalAid = view.findViewById(R.id.etMedicalAid);
        mEtMedicalPlan = view.findViewById(R.id.etMedicalPlan);
        mEtMedicalAidNumber = view.findViewById(R.id.etMedicalAidNumber);
        mTvAddPicturesBtn = view.findViewById(R.id.tvAddPicturesBtn);
        mIvMedicalAidCard = view.findViewById(R.id.ivMedicalAidCard);
        mProgressBar = view.findViewById(R.id.progressBar);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupViews();
        loadMedicalHistory();
    }

    @Override
    protected void showLoading() {
        // The show is posted to the bar's own queue rather than called directly, so this can also
        // be called from the background thread in prepareMedicalAidCardFile.
        SystemUtils.tryCatch(TAG, () -> mProgressBar.post(mProgressBar::show));
    }

    @Override
    protected void hideLoading() {
        SystemUtils.tryCatch(TAG, () -> mProgressBar.post(mProgressBar::hide));

    }

    /**
     * Starts in view mode: the button listener reads mIsInEditMode on each tap, so the first tap
     * only unlocks the fields and the next one saves.
     */
    private void setupViews() {
        mIsInEditMode = false;
        mIbtBack.setOnClickListener(v -> onBackPress());
        mIbtEditSaveAction.setOnClickListener(v -> {
            if (mIsInEditMode) {
                updateMedicalHistory();
            } else {
                toggleEditing(true);
            }
        });
        ImageUtils.setImage(mCivAvatar, getPrefs().getAvatar(), R.drawable.ic_user_avatar_placeholder);
        toggleEditing(false);
    }

    /**
     * When offline, nothing is requested and the loading bar is not shown. On success the bar is
     * hidden before the fields are filled, and failures go to the shared failure handler.
     */
    private void loadMedicalHistory() {
        if (isOffline()) {
            displayInternetIssue();
            return;
        }
        showLoading();
        mAccountController.requestMedicalHistory(getUserId(), new Request<MedicalHistoryResponse>() {
            @Override
            public void onSuccess(MedicalHistoryResponse data) {
                hideLoading();
                updateViews(data);
            }

            @Override
            public void onFailure(boolean cancelled, boolean displayMsg, String message) {
                handleRequestFailure(cancelled, displayMsg, message);
            }
        });
    }

    /**
     * The fields are read again at save time, so whatever the user typed is what gets checked and
     * sent.
     */
    private void updateMedicalHistory() {
        if (isOffline()) {
            displayInternetIssue();
            return;
        }
        String bloodGroup = ViewUtils.getText(mEtBloodgroup);
        String allergens = ViewUtils.getText(mEtAllergens);
        String doctorName = ViewUtils.getText(mEtDoctorName);
        String doctorNumber = ViewUtils.getText(mEtDoctorNumber);
        String medicalAid = ViewUtils.getText(mEtMedicalAid);
        String medicalPlan = ViewUtils.getText(mEtMedicalPlan);
        String medicalAidNumber = ViewUtils.getText(mEtMedicalAidNumber);

        // Only the first failing check shows a toast, in field order from blood group to medical
        // aid number, and nothing is sent unless all checks pass.
        if (bloodGroup.isEmpty()) {
            displayRedToast(R.string.msg_enter_blood_group);
        } else if (allergens.isEmpty()) {
            displayRedToast(R.string.msg_enter_allergens);
        } else if (doctorName.isEmpty()) {
            displayRedToast(R.string.msg_enter_doctor_name);
        } else if (doctorNumber.isEmpty()) {
            displayRedToast(R.string.msg_enter_doctor_number);
        } else if (!(Patterns.PHONE.matcher(doctorNumber).matches() && doctorNumber.length() >= getInt(R.integer.mobile_number_min_size))) {
            displayRedToast(R.string.msg_invalid_doctor_number);
        } else if (medicalAid.isEmpty()) {
            displayRedToast(R.string.msg_enter_medical_aid);
        } else if (medicalPlan.isEmpty()) {
            displayRedToast(R.string.msg_medical_aid_plan);
        } else if (medicalAidNumber.isEmpty()) {
            displayRedToast(R.string.msg_enter_medical_aid_plan_number);
        } else {
            showLoading();
            mAccountController.updateMedicalHistory(getUserId(), bloodGroup, allergens, doctorName, doctorNumber, medicalAid, medicalPlan, medicalAidNumber, mMedicalAidCardFile, new Request<String>() {
                @Override
                public void onSuccess(String message) {
                    // Fields are locked again before the reload, so the values the server returns
                    // are shown read-only; the alert is skipped if the fragment has lost its
                    // context.
                    toggleEditing(false);
                    hideLoading();
                    if (getContext() != null) {
                        SystemUtils.tryCatch(TAG, () -> SystemUtils.displayAlert(getContext(), message, R.string.label_ok, null));
                    }
                    loadMedicalHistory();
                }

                @Override
                public void onFailure(boolean cancelled, boolean displayMsg, String message) {
                    handleRequestFailure(cancelled, displayMsg, message);
                }
            });
        }
    }

    /**
     * Sets the seven text fields, the picture label's visibility, the button icon and the mode
     * flag together, so they always match one another.
     */
    private void toggleEditing(boolean enabled) {
        ViewUtils.toggleEditing(mEtBloodgroup, enabled);
        ViewUtils.toggleEditing(mEtAllergens, enabled);
        ViewUtils.toggleEditing(mEtDoctorName, enabled);
        ViewUtils.toggleEditing(mEtDoctorNumber, enabled);
        ViewUtils.toggleEditing(mEtMedicalAid, enabled);
        ViewUtils.toggleEditing(mEtMedicalAidNumber, enabled);
        ViewUtils.toggleEditing(mEtMedicalPlan, enabled);
        ViewUtils.toggleVisibility(mTvAddPicturesBtn, enabled);
        if (enabled) {
            mIbtEditSaveAction.setImageResource(R.drawable.baseline_done_white_24);
            // The picture label gets a click listener only in edit mode and loses it otherwise, so
            // the gallery/camera choice can open only while editing.
            mTvAddPicturesBtn.setOnClickListener(v -> onAddPictureClick());
            mIsInEditMode = true;
        } else {
            mIbtEditSaveAction.setImageResource(R.drawable.baseline_edit_white_24);
            mTvAddPicturesBtn.setOnClickListener(null);
            mIsInEditMode = false;
        }
    }

    private void updateViews(MedicalHistoryResponse response) {
        mEtBloodgroup.setText(response.getBloodGroup());
        mEtAllergens.setText(response.getAllergens());
        mEtDoctorName.setText(response.getDoctorName());
        mEtDoctorNumber.setText(response.getDoctorMobileNumber());
        mEtMedicalAid.setText(response.getMedicalAid());
        mEtMedicalPlan.setText(response.getMedicalPlan());
        mEtMedicalAidNumber.setText(response.getMedicalAidNumber());
        // A blank card value hides the preview and offers "add"; otherwise the label offers
        // "update" and the image is loaded into the preview with a placeholder.
        if (StringUtils.isBlank(response.getMedicalAidCard())) {
            mIvMedicalAidCard.setVisibility(View.GONE);
            mTvAddPicturesBtn.setText(R.string.label_add_picture_small_caps);
        } else {
            mTvAddPicturesBtn.setText(R.string.label_update_picture_small_caps);
            ImageUtils.setImage(mIvMedicalAidCard, response.getMedicalAidCard(), R.drawable.image_placeholder);
            mIvMedicalAidCard.setVisibility(View.VISIBLE);
        }
    }

    private void onAddPictureClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.label_choose_medical_card_options);
        // Gallery is the positive button and camera the neutral one; each one starts its flow and
        // then closes the chooser.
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

    private void pickImage() {
        // Without permission this only requests it, and no picker is opened in this call.
        if (SystemUtils.hasWritePermissions(getContext())) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            // Limits the picker to images already on the device, so the returned URI can be read
            // and converted.
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.label_image_picker)), CODE_PICK_IMAGE);
        } else {
            SystemUtils.requestWritePermissions(this, CODE_PICK_IMAGE_PERMISSIONS);
        }
    }

    private void captureImage() {
        if (SystemUtils.hasCapturePermissions(getContext())) {
            try {
                // The temp file is created and stored first because the camera writes into it
                // through EXTRA_OUTPUT and returns no image data; onActivityResult then reads the
                // picture back from this field. If creating the file fails, the error is logged
                // and the camera does not open.
                mMedicalAidCardFile = FileUtils.createTempFile();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getFileUri(getContext(), mMedicalAidCardFile));
                startActivityForResult(intent, CODE_CAPTURE);
            } catch (IOException exception) {
                Debug.LogE(TAG, exception);
            }
        } else {
            SystemUtils.requestCapturePermissions(this, CODE_CAPTURE_PERMISSIONS);
        }
    }

    @Override
    public void onBackPress() {
        SystemUtils.hideKeyboard(getContext(), getDialog());
        // In edit mode back asks first; the discard dialog clears the flag and calls this again,
        // and this time the dialog closes.
        if (mIsInEditMode) {
            displayDiscardChanges();
        } else {
            dismiss();
        }
    }

    private void displayDiscardChanges() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.msg_discard_edit_medical_changes);
        // Not cancelable, so the user must pick yes or no; "no" leaves the fields and edit mode as
        // they are.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.label_yes, (dialog, which) -> {
            dialog.dismiss();
            mIsInEditMode = false;
            onBackPress();
        });
        builder.setNegativeButton(R.string.label_no, (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopped here and released in onDestroy, so an image conversion cannot keep working on a
        // hidden dialog.
        mThreadedHandler.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mThreadedHandler.release();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CODE_CAPTURE:
                // The camera result needs no intent data because the picture was already written
                // to mMedicalAidCardFile; the gallery case needs data.getData() for its URI.
                if (resultCode == Activity.RESULT_OK) {
                    // Conversion is posted to the background handler; getActivity() is read when
                    // the task runs and may be null by then, which prepareMedicalAidCardFile
                    // checks.
                    mThreadedHandler.postMethod(() -> prepareMedicalAidCardFile(getActivity(), Uri.fromFile(mMedicalAidCardFile)));
                }
                break;
            case CODE_PICK_IMAGE:
                if (data != null && resultCode == Activity.RESULT_OK) {
                    mThreadedHandler.postMethod(() -> prepareMedicalAidCardFile(getActivity(), data.getData()));
                }
                break;
        }

    }

    /**
     * Runs on the handler thread: the file is converted there, but every view change goes through
     * runOnUiThread. A null activity or URI ends it before the loading bar is shown.
     */
    private void prepareMedicalAidCardFile(Activity activity, Uri uri) {
        if (activity == null || uri == null) {
            return;
        }
        showLoading();
        try {
            // If conversion throws, the preview and label are left as they were and the user is
            // told the picture could not be used.
            mMedicalAidCardFile = SystemUtils.handleUriForImage(activity, uri);
        } catch (Exception exception) {
            Debug.LogE(TAG, exception);
            activity.runOnUiThread(() -> displayRedToast(R.string.msg_something_went_wrong));
            hideLoading();
            return;
        }
        // The preview and label are only changed after the file is ready, so the preview always
        // shows the file that would be sent on save.
        activity.runOnUiThread(() -> {
            mIvMedicalAidCard.setVisibility(View.VISIBLE);
            ImageUtils.setImage(mIvMedicalAidCard, mMedicalAidCardFile, R.drawable.ic_user_avatar_placeholder);
            mTvAddPicturesBtn.setText(R.string.label_update_picture_small_caps);
        });
        hideLoading();
    }
}
