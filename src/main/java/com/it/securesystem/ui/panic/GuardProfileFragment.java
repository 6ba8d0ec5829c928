/*
 * Shows the guard assigned to a panic, with ways to call, chat with and track that guard. A blank
 * guard id means no guard is assigned: a notice is shown and no profile is requested. When a guard
 * is assigned, onStart requests the profile, and the response fills the views and wires the call
 * and chat buttons; onStop cancels the request. A BackCodeEvent carrying CODE_BACK_FROM_GUARD_CHAT
 * reloads the profile, and it is received only between onResume and onPause.
 */
package com.it.securesystem.ui.panic;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.it.securesystem.R;
import com.it.securesystem.base.rest.Request;
import com.it.securesystem.base.ui.BaseDialogFragment;
import com.it.securesystem.data.events.BackCodeEvent;
import com.it.securesystem.data.rest.WEB_PAGE_URLS;
import com.it.securesystem.data.rest.panic.PanicController;
import com.it.securesystem.data.rest.panic.models.GuardProfileResponse;
import com.it.securesystem.ui.WebPageFragment;
import com.it.securesystem.ui.common.PanicChatOptionDialog;
import com.it.securesystem.utils.ImageUtils;
import com.it.securesystem.utils.SystemUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class GuardProfileFragment extends BaseDialogFragment {

    public static final String TAG = GuardProfileFragment.class.getSimpleName();

    private static final int CODE_CALL_PERMISSIONS = 0x01;
    /**
     * Passed to GuardChatFragment as back_code and matched in backCodeEvent to refresh the
     * profile.
     */
    private static final int CODE_BACK_FROM_GUARD_CHAT = 0x02;

    private ImageButton mIbtBack;
    private CircleImageView mCivAvatar;
    private ImageView mIvCallGaurdBtn;
    private ImageView mIvChatBtn;
    private TextView mTvFullName;
    private TextView mTvGender;
    private TextView mTvMobileNumber;
    private TextView mTvAddress;
    private TextView mTvUnreadCount;
    private ContentLoadingProgressBar mProgressBar;
    private ImageButton mIbtTrackGuard;
    private TextView mTvNoGuardAssigned;
    private View mLlGuardInfo;


    private final PanicController mPanicController = new PanicController();
    private boolean mIsGuardAssigned = false;
    private String mGuardId = "";
    private String mPanicId = "";
    private String mGuardMobileNumber = "";
    /**
     * Compared with "2" and "3" in updateViews and passed on unchanged to the chat option dialog.
     */
    private String mPanicStatus = "";

    public static void launch(FragmentManager fragmentManager, Bundle args) {
        DialogFragment fragment = new GuardProfileFragment();
        fragment.setArguments(args);
        Show(fragment, fragmentManager, TAG);
    }

    /**
     * These keys must match the ones read in initMembers.
     */
    public static Bundle buildArgs(String guardId, String panicId, String status, int backCode) {
        Bundle args = new Bundle();
        args.putString("guard_id", guardId);
        args.putString("panic_id", panicId);
        args.putString("status", status);
        args.putInt("back_code", backCode);
        return args;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mIbtBack = view.findViewById(R.id.ibtBack);
        mCivAvatar = view.findViewById(R.id.civAvatar);
        mIvCallGaurdBtn = view.findViewById(R.id.ivCallGaurdBtn);
        mIvChatBtn = view.findViewById(R.id.ivChatBtn);
        mTvFullName = view.findViewById(R.id.tvFullName);
        mTvGender = view.findViewById(R.id.tvGender);
        mTvMobileNumber = view.findViewById(R.id.tvMobileNumber);
        mTvAddress = view.findViewById(R.id.tvAddress);
        mTvUnreadCount = view.findViewById(R.id.tvUnreadCount);
        mProgressBar = view.findViewById(R.id.progressBar);
        mIbtTrackGuard = view.findViewById(R.id.ibtTrackGuard);
        mTvNoGuardAssigned = view.findViewById(R.id.tvNoGuardAssigned);
        mLlGuardInfo = view.findViewById(R.id.llGuardInfo);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initMembers();
        setupViews();
    }

    private void initMembers() {
        mGuardId = getArgs().getString("guard_id", "");
        mPanicId = getArgs().getString("panic_id", "");
        mPanicStatus = getArgs().getString("status", "");
        // The trim makes a whitespace-only id count as unassigned. For example, " " becomes "",
        // which is empty, so mIsGuardAssigned is false.
        mIsGuardAssigned = !mGuardId.trim().isEmpty();
        // Filled from the response in updateViews. The call button is wired only there, after this
        // value is set.
        mGuardMobileNumber = "";
    }

    private void setupViews() {


        mIbtBack.setOnClickListener((v) -> dismiss());

        mIbtTrackGuard.setOnClickListener((v) -> {
            Bundle args = WebPageFragment.buildArgs(
                    WEB_PAGE_URLS.trackGuard(mGuardId),
                    getString(R.string.label_location_of_guard));
            WebPageFragment.launch(getChildFragmentManager(), args);
        });

        // Shows the placeholder straight away; updateViews replaces it with the guard's avatar.
        Glide.with(mCivAvatar)
                .load(R.drawable.ic_user_avatar_placeholder)
                .thumbnail(0.1f)
                .into(mCivAvatar);

        // With a guard, the spinner stays until the profile request calls back. The chat and call
        // buttons get listeners only in updateViews.
        if (mIsGuardAssigned) {
            mLlGuardInfo.setVisibility(View.VISIBLE);
            mTvNoGuardAssigned.setVisibility(View.GONE);
            showLoading();
            mIbtTrackGuard.setVisibility(View.VISIBLE);
        } else {
            mLlGuardInfo.setVisibility(View.GONE);
            mTvNoGuardAssigned.setVisibility(View.VISIBLE);
            hideLoading();
            mIbtTrackGuard.setVisibility(View.GONE);

            // Without a guard only the chat button is wired, with a null response. Panic chat
            // still opens, while guard chat shows the not-assigned toast.
            mIvChatBtn.setOnClickListener((v) -> displayChatOptions(null));
        }
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.fragment_guard_profile;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The profile is loaded on every start, so it is refreshed each time the dialog comes back
        // to the foreground.
        if (mIsGuardAssigned) loadGuardProfile();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause means events posted while the
        // dialog is paused are not received.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void backCodeEvent(BackCodeEvent event) {
        // Other back codes are ignored.
        if (event.backCode == CODE_BACK_FROM_GUARD_CHAT) {
            if (mIsGuardAssigned) loadGuardProfile();
        }
    }

    private void loadGuardProfile() {
        if (mIsGuardAssigned == false) return;

        // When offline it shows the internet message and sends no request, so a spinner shown by
        // setupViews stays visible.
        if (isOffline()) {
            displayInternetIssue();
            return;
        }

        mPanicController.requestGuardProfile(getUserId(), mGuardId, mPanicId, new Request<GuardProfileResponse>() {
            @Override
            public void onSuccess(GuardProfileResponse response) {
                hideLoading();
                // The view update runs inside SystemUtils.tryCatch, so an exception raised while
                // filling the views does not escape the callback.
                SystemUtils.tryCatch(TAG, () -> updateViews(response));
            }

            @Override
            public void onFailure(boolean cancelled, boolean displayMsg, String userMessage) {
                handleRequestFailure(cancelled, displayMsg, userMessage);
            }
        });
    }

    private void updateViews(GuardProfileResponse response) {

        mGuardMobileNumber = response.getMobileNumber();
        // A status of "2" or "3" sets hasGuardChat, which changes how the unread badge total is
        // computed.
        boolean hasGuardChat = "3".equals(mPanicStatus) || "2".equals(mPanicStatus);
        updateUnreadCount(response.guardUnreadMsgCount(), response.guardPanicMsgCount(), hasGuardChat);
        ImageUtils.setImage(mCivAvatar, response.getAvatar(), R.drawable.ic_user_avatar_placeholder);
        mIvCallGaurdBtn.setOnClickListener((v) -> onCallGuardBtn());
        mIvChatBtn.setOnClickListener((v) -> displayChatOptions(response));
        mTvFullName.setText(response.getFullName());
        mTvGender.setText(response.getGender());
        mTvAddress.setText(response.getAddress());
        mTvMobileNumber.setText(response.getMobileNumber());
    }

    @Override
    protected void showLoading() {
        SystemUtils.tryCatch(TAG, mProgressBar::show);
    }

    @Override
    protected void hideLoading() {
        SystemUtils.tryCatch(TAG, mProgressBar::hide);
    }

    /**
     * Without a response, both counts are empty strings. Panic chat is always offered; guard chat
     * opens only when a guard is assigned and the response is not null.
     */
    private void displayChatOptions(GuardProfileResponse response) {
        final String guardMsgCount, panicMsgCount;
        if (response != null) {
            guardMsgCount = response.getGuardMsgCount();
            panicMsgCount = response.getPanicMsgCount();
        } else {
            guardMsgCount = panicMsgCount = "";
        }
        if (getContext() == null) return;
        PanicChatOptionDialog.Factory.create(
                getContext(),
                (dialog) -> {
                    openPanicChat();
                    dialog.hide();
                },
                (dialog) -> {
                    if (mIsGuardAssigned && response != null) {
                        openGuardChat(response.getGuardId(), response.getMobileNumber(), response.getFullName(), response.getAvatar());
                    } else {
                        displayRedToast(R.string.msg_guard_not_assigned);
                    }
                    dialog.hide();
                },
                guardMsgCount,
                panicMsgCount,
                mPanicStatus
        ).show();
    }

    /**
     * The back code passed here is the value backCodeEvent matches to reload the profile.
     */
    private void openGuardChat(String guardId, String mobileNumber, String fullName, String avatar) {
        Bundle args = GuardChatFragment.buildArgs(
                guardId, fullName, mobileNumber, avatar,
                CODE_BACK_FROM_GUARD_CHAT);
        GuardChatFragment.launch(getChildFragmentManager(), args);
    }

    @Override
    protected void onBackPress() {
        SystemUtils.hideKeyboard(getContext(), getDialog());
        dismiss();
    }

    /**
     * Calls at once when CALL_PHONE is granted; otherwise it requests the permission, and
     * onRequestPermissionsResult places the call if it is granted.
     */
    private void onCallGuardBtn() {
        if (getContext() == null) return;
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            SystemUtils.makePhoneCall(getContext(), mGuardMobileNumber);
        } else {
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, CODE_CALL_PERMISSIONS);
        }
    }

    /**
     * For example, guard 2 and admin 3 give 5 when hasGuardChat, otherwise 3. A total of 0 hides
     * the badge.
     */
    private void updateUnreadCount(int guardMsgCount, int adminMsgCount, boolean hasGuardChat) {
        int total;
        if (hasGuardChat) total = guardMsgCount + adminMsgCount;
        else total = adminMsgCount;

        mTvUnreadCount.setText(String.valueOf(total));
        mTvUnreadCount.setVisibility(total > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Uses mPanicId from the arguments, so it works whether or not a guard is assigned.
     */
    private void openPanicChat() {
        Bundle args = PanicChatFragment.buildArgs(mPanicId);
        PanicChatFragment.launch(getChildFragmentManager(), args);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Checks the permission again instead of reading grantResults. A denial does nothing, with
        // no message.
        if (requestCode == CODE_CALL_PERMISSIONS && getContext() != null) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                SystemUtils.makePhoneCall(getContext(), mGuardMobileNumber);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the profile request that may still be pending; onStart requests it again on the
        // next start.
        mPanicController.cancelGuardProfileRequest();
    }
}
