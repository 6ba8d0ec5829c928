/*
 * Dialog screen for the member's history. It shows the stored avatar and offers a back button, an
 * incident reports button that opens IncidentReportsFragment as a child dialog, and a queries
 * button that only shows a coming-soon toast. Views are looked up in onViewCreated and wired in
 * onActivityCreated, which runs afterwards, so setupViews can rely on those fields being set. The
 * loading hooks log any exception from the progress bar instead of throwing it.
 */
package com.it.securesystem.ui.memberhistory;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.FragmentManager;

import com.it.securesystem.R;
import com.it.securesystem.base.ui.BaseDialogFragment;
import com.it.securesystem.support.Debug;
import com.it.securesystem.ui.memberhistory.incidentreports.IncidentReportsFragment;
import com.it.securesystem.utils.ImageUtils;

import de.hdodenhof.circleimageview.CircleImageView;

public class MemberHistoryFragment extends BaseDialogFragment {
    public static final String TAG = MemberHistoryFragment.class.getSimpleName();

    private ImageButton mIbtBack;
    private CircleImageView mCivAvatar;
    private Button mBtIncidentReports, mBtQueries;
    private ContentLoadingProgressBar mProgressBar;

    /**
     * Opens a new instance through the inherited static Show helper, using TAG as the fragment
     * tag.
     */
    public static void launch(FragmentManager fragmentManager) {
        Show(new MemberHistoryFragment(), fragmentManager, TAG);
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.fragment_member_history;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mIbtBack = view.findViewById(R.id.ibtBack);
        mCivAvatar = view.findViewById(R.id.civAvatar);
        mBtIncidentReports = view.findViewById(R.id.btIncidentReports);
        mBtQueries = view.findViewById(R.id.btQueries);
        mProgressBar = view.findViewById(R.id.progressBar);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupViews();
    }

    private void setupViews() {
        // Hidden at the start because nothing on this screen loads data when it opens.
        mProgressBar.hide();

        //load profile avatar
        ImageUtils.setImage(mCivAvatar, getPrefs().getAvatar(), R.drawable.ic_user_avatar_placeholder);

        //handle click events
        mBtIncidentReports.setOnClickListener(v -> IncidentReportsFragment.launch(getChildFragmentManager()));
        mIbtBack.setOnClickListener(v -> dismiss());
        mBtQueries.setOnClickListener(v -> displayRedToast(R.string.msg_coming_soon));
    }

    @Override
    protected void showLoading() {
        // Any exception is logged rather than thrown. For example, a call made before
        // onViewCreated finds mProgressBar still null.
        try {
            mProgressBar.show();
        } catch (Exception e) {
            Debug.LogE(TAG, e);
        }
    }

    @Override
    protected void hideLoading() {
        try {
            mProgressBar.hide();
        } catch (Exception e) {
            Debug.LogE(TAG, e);
        }
    }

    @Override
    protected void onBackPress() {
        // The system back press closes the dialog, the same as the back button.
        dismiss();
    }
}
