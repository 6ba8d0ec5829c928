/*
 * Shows the signed-in user's name, mobile number and avatar, all read from preferences, and sends
 * its buttons to the profile, member history, medical history and transaction screens or to
 * logout. Views are bound in onViewCreated and their listeners are wired in onActivityCreated, so
 * every field is set before any click can happen. The user details are reread from preferences on
 * each onStart and on each RefreshProfileDetailsEvent received while the fragment is registered
 * with EventBus, which lasts from onResume to onPause. Logout is handed to the host activity
 * through HomeContract.
 */
package com.it.securesystem.ui.home;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;

import com.it.securesystem.R;
import com.it.securesystem.base.ui.BaseFragment;
import com.it.securesystem.data.events.RefreshProfileDetailsEvent;
import com.it.securesystem.data.local.Prefs;
import com.it.securesystem.ui.MedicalHistoryFragment;
import com.it.securesystem.ui.ProfileFragment;
import com.it.securesystem.ui.memberhistory.MemberHistoryFragment;
import com.it.securesystem.ui.transaction.TransactionActivity;
import com.it.securesystem.utils.ImageUtils;
import com.it.securesystem.utils.SystemUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AccountFragment extends BaseFragment {

    public static final String TAG = AccountFragment.class.getSimpleName();
    /**
     * Set in onAttach only when the host activity implements HomeContract; if it stays null, the
     * logout button does nothing.
     */
    private HomeContract mHomeContract;
    private CircleImageView mCivAvatar;
    private TextView mTvUserName, mTvCompleteMobileNumber;
    private Button mBtUserProfile;
    private Button mBtMemberHistory;
    private Button mBtMedicalHistory;
    private Button mBtTransactionHistory;
    private ContentLoadingProgressBar mProgressBar;
    private ImageButton mIbtLogout;

    public AccountFragment() {
    }

    public static Fragment newInstance() {
        return new AccountFragment();
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.fragment_account;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof HomeContract) {
            mHomeContract = (HomeContract) context;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTvUserName = view.findViewById(R.id.tvUserName);
        mTvCompleteMobileNumber = view.findViewById(R.id.tvCompleteMobileNumber);
        mCivAvatar = view.findViewById(R.id.civAvatar);
        mBtUserProfile = view.findViewById(R.id.btUserProfile);
        mBtMemberHistory = view.findViewById(R.id.btMemberHistory);
        mBtMedicalHistory = view.findViewById(R.id.btMedicalHistory);
        mBtTransactionHistory = view.findViewById(R.id.btTransactionHistory);
        mProgressBar = view.findViewById(R.id.progressBar);
        mIbtLogout = view.findViewById(R.id.ibtLogout);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setupViews runs here, after onViewCreated has bound every view field it uses.
        setupViews();
    }

    private void setupViews() {
        // The bar starts hidden; showLoading and hideLoading toggle it later.
        mProgressBar.hide();
        mBtUserProfile.setOnClickListener(v -> {
            // The profile and history screens open through this fragment's child fragment manager,
            // while the transaction screen is a separate activity started from the clicked view's
            // context.
            ProfileFragment.launch(getChildFragmentManager(), ProfileFragment.buildArgs(false));
        });
        mBtMemberHistory.setOnClickListener(v -> {
            MemberHistoryFragment.launch(getChildFragmentManager());
        });
        mBtMedicalHistory.setOnClickListener(v -> {
            MedicalHistoryFragment.launch(getChildFragmentManager());
        });
        mBtTransactionHistory.setOnClickListener(v -> {
            TransactionActivity.launch(v.getContext(), TransactionActivity.LAUNCH_MODE_HOME);
        });
        mIbtLogout.setOnClickListener(v -> {
            if (mHomeContract != null) {
                mHomeContract.logout();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rereading in onStart shows values that changed while the fragment was stopped as soon as
        // it becomes visible again.
        updateUserInfo();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with the unregister in onPause, so RefreshProfileDetailsEvent is
        // only delivered between onResume and onPause; events posted while paused are not seen
        // here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    private void updateUserInfo() {
        Prefs prefs = getPrefs();
        // Full name, mobile number and avatar come from the same Prefs instance, and ImageUtils
        // also receives the placeholder drawable id.
        mTvUserName.setText(prefs.getFullName());
        mTvCompleteMobileNumber.setText(prefs.getMobileNumber());
        ImageUtils.setImage(mCivAvatar, prefs.getAvatar(), R.drawable.ic_user_avatar_placeholder);
    }

    @Override
    protected void showLoading() {
        // The call runs through SystemUtils.tryCatch under this class's TAG, not directly on the
        // bar.
        SystemUtils.tryCatch(TAG, () -> {
            mProgressBar.show();
        });
    }

    @Override
    protected void hideLoading() {
        SystemUtils.tryCatch(TAG, () -> {
            mProgressBar.hide();
        });
    }

    @Subscribe
    public void refreshProfileEvent(RefreshProfileDetailsEvent event) {
        updateUserInfo();
    }
}
