/*
 * Shows one feed item in a dialog: the feed is stored as a Parcelable by buildArgs, read back in
 * onActivityCreated, and setupViews fills in the subject, body and optional attachment image. The
 * progress bar is hidden as soon as the views are found. Tapping the attachment opens an image
 * preview as a child fragment, and both the back button and a back press dismiss the dialog.
 */
package com.it.securesystem.ui.feeds;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.request.RequestOptions;
import com.it.securesystem.R;
import com.it.securesystem.base.ui.BaseDialogFragment;
import com.it.securesystem.data.rest.feeds.models.Feed;
import com.it.securesystem.ui.common.ImagePreviewFragment;
import com.it.securesystem.utils.ImageUtils;
import com.it.securesystem.utils.StringUtils;
import com.it.securesystem.utils.SystemUtils;

public class FeedDetailFragment extends BaseDialogFragment {

    /**
     * Bundle key shared by buildArgs and onActivityCreated; both must use it for the feed to make
     * the round trip.
     */
    private static final String FEED_OBJ = "feed_obj";
    public static final String TAG = FeedDetailFragment.class.getSimpleName();

    private ImageButton mIbtBack;
    private TextView mTvSubject;
    private TextView mTvBody;
    private ImageView mIvAttachment;
    private ContentLoadingProgressBar mProgressBar;

    private Feed mFeed;

    /**
     * Expects a bundle made by buildArgs; arguments without a feed under FEED_OBJ leave mFeed
     * null, and the dialog then closes itself in setupViews.
     */
    public static void launch(
            @NonNull FragmentManager fragmentManager,
            @NonNull Bundle args) {
        FeedDetailFragment fragment = new FeedDetailFragment();
        fragment.setArguments(args);
        Show(fragment, fragmentManager, TAG);
    }

    public static Bundle buildArgs(Feed feed) {
        Bundle args = new Bundle();
        args.putParcelable(FEED_OBJ, feed);
        return args;
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.fragment_feed_detail;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mIbtBack = view.findViewById(R.id.ibtBack);
        mTvSubject = view.findViewById(R.id.tvSubject);
        mTvBody = view.findViewById(R.id.tvBody);
        mIvAttachment = view.findViewById(R.id.ivAttachment);
        mProgressBar = view.findViewById(R.id.progressBar);

        hideLoading();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onViewCreated, so every view that setupViews touches is already bound here.
        mFeed = getArgs().getParcelable(FEED_OBJ);
        setupViews();
    }

    @Override
    protected void showLoading() {
        SystemUtils.tryCatch(TAG, mProgressBar::show);
    }

    @Override
    protected void hideLoading() {
        SystemUtils.tryCatch(TAG, mProgressBar::hide);
    }

    private void setupViews() {
        // The listener is set before the null check because the null branch depends on it:
        // performClick below fires this dismiss.
        mIbtBack.setOnClickListener(v -> dismiss());
        if (mFeed != null) {
            mTvSubject.setText(mFeed.getSubject());
            mTvBody.setText(mFeed.getBody());
            // A blank attachment hides the image view with GONE so it takes no layout space.
            if (StringUtils.isBlank(mFeed.getAttachment())) {
                mIvAttachment.setVisibility(View.GONE);
            } else {
                ImageUtils.setImage(mIvAttachment, mFeed.getAttachment(), new RequestOptions());
                // The preview reads the attachment from mFeed when tapped, and it uses the child
                // fragment manager so it opens on top of this dialog.
                mIvAttachment.setOnClickListener(v -> {
                    Bundle args = ImagePreviewFragment.buildArgs(mFeed.getAttachment());
                    ImagePreviewFragment.launch(getChildFragmentManager(), args);
                });
            }
        } else {
            // With no feed to show, the dialog closes itself through the back button's dismiss
            // listener set above.
            mIbtBack.performClick();
        }
    }

    @Override
    protected void onBackPress() {
        dismiss();
    }
}
