/*
 * Shows a paged list of feeds in a dialog and opens a detail dialog for a tapped item.
 * onViewCreated finds the views, onActivityCreated reads the auto-display flag and wires the
 * RecyclerView, adapter and endless-scroll listener, and onStart schedules the first page load
 * through a single-post handler that onStop stops. Each page is fetched from FeedsController for
 * the current user and added to mFeeds, which the adapter reads directly. When the flag is set,
 * the first successful load also opens the detail of the first feed.
 */
package com.it.securesystem.ui.feeds;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.it.securesystem.R;
import com.it.securesystem.base.rest.Request;
import com.it.securesystem.base.ui.BaseDialogFragment;
import com.it.securesystem.data.rest.feeds.FeedsController;
import com.it.securesystem.data.rest.feeds.models.Feed;
import com.it.securesystem.support.helpers.EndlessRecyclerViewScrollListener;
import com.it.securesystem.support.helpers.SinglePostHandlerFactory;
import com.it.securesystem.ui.feeds.adapter.FeedsAdapter;
import com.it.securesystem.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class FeedsFragment extends BaseDialogFragment {

    /**
     * Argument key read in onActivityCreated and written back as false after the first successful
     * load.
     */
    static final String AUTO_DISPLAY_FIRST_FEED = "autoDisplayFirstFeed";
    public static final String TAG = FeedsFragment.class.getSimpleName();

    private ImageButton mIbtBack;
    private RecyclerView mRvFeeds;
    private View mTvNoDataFound;
    private ContentLoadingProgressBar mProgressBar;

    /**
     * The adapter reads this same list, so every change made here must be followed by
     * notifyDataSetChanged.
     */
    private final List<Feed> mFeeds = new ArrayList<>();
    private final FeedsAdapter mFeedsAdapter;
    private EndlessRecyclerViewScrollListener mPagingListener;

    private final FeedsController mFeedsController = new FeedsController();
    /**
     * Handed loadFirstPage in onStart and stopped in onStop, so those two calls stay paired.
     */
    private SinglePostHandlerFactory.SinglePostHandler mSinglePostHandler = SinglePostHandlerFactory.Create();

    /**
     * Set from the arguments, then cleared after the first load, whether it succeeds or fails, so
     * later pages never reopen the detail.
     */
    private boolean mAutoDisplayFirstFeed;

    public FeedsFragment() {
        // Built here because the field is final and the adapter must wrap the same mFeeds instance
        // that loadPage fills.
        mFeedsAdapter = new FeedsAdapter(mFeeds, (feed, position) -> onFeedClick(feed, position));
    }

    public static void launch(
            @NonNull FragmentManager fragmentManager,
            @NonNull Bundle args) {
        FeedsFragment fragment = new FeedsFragment();
        fragment.setArguments(args);
        Show(fragment, fragmentManager, TAG);
    }

    public static Bundle buildArgs(boolean autoDisplayFirstFeed) {
        Bundle args = new Bundle();
        args.putBoolean(AUTO_DISPLAY_FIRST_FEED, autoDisplayFirstFeed);
        return args;
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.fragment_feeds;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mIbtBack = view.findViewById(R.id.ibtBack);
        mRvFeeds = view.findViewById(R.id.rvFeeds);
        mProgressBar = view.findViewById(R.id.progressBar);
        mTvNoDataFound = view.findViewById(R.id.tvNoDataFound);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAutoDisplayFirstFeed = getArgs().getBoolean(AUTO_DISPLAY_FIRST_FEED, false);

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
        mRvFeeds.setAdapter(mFeedsAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mRvFeeds.setLayoutManager(layoutManager);
        // The scroll listener calls loadPage with its next page number as the user scrolls;
        // loadFirstPage resets its count.
        mPagingListener = new EndlessRecyclerViewScrollListener(layoutManager, page -> loadPage(page));
        mRvFeeds.addOnScrollListener(mPagingListener);

        mIbtBack.setOnClickListener(v -> dismiss());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start reloads from page 0 through the handler with the 1000L argument, rather than
        // calling loadFirstPage directly.
        mSinglePostHandler.postMethod(this::loadFirstPage, 1000L);
    }

    private void loadFirstPage() {
        // Resetting first keeps the listener's page count in step with the list that page 0 is
        // about to replace.
        mPagingListener.resetState();
        loadPage(0);
    }

    private void loadPage(int pageNo) {
        // When offline no request is sent, the loading indicator is not shown and the current list
        // stays as it is.
        if (isOffline()) {
            displayInternetIssue();
            return;
        }
        showLoading();
        // The listener counts pages from zero while the request takes pageNo + 1, so page 0 is
        // sent as 1, page 1 as 2, and so on.
        mFeedsController.requestFeeds(
                getPrefs().getUserId(),
                pageNo + 1,
                new Request<List<Feed>>() {
                    @Override
                    public void onSuccess(List<Feed> response) {
                        SystemUtils.tryCatch(TAG, () -> {
                            // Only page 0 replaces the list; later pages append, so a reload after
                            // reaching page 3 first drops all earlier items.
                            if (pageNo == 0) {
                                mFeeds.clear();
                            }
                            mFeeds.addAll(response);
                            mFeedsAdapter.notifyDataSetChanged();
                            hideLoading();
                            // The empty-state text is visible only when the adapter has no items
                            // after this page is added.
                            mTvNoDataFound.setVisibility(mFeedsAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                        });
                        SystemUtils.tryCatch(TAG, () -> {
                            // Opens index 0 of the whole list only while the flag is still set and
                            // at least one feed is present.
                            if (!mFeeds.isEmpty() && mAutoDisplayFirstFeed) {
                                Bundle args = FeedDetailFragment.buildArgs(mFeeds.get(0));
                                FeedDetailFragment.launch(getChildFragmentManager(), args);
                            }
                        });

                        // Writing the cleared flag into the bundle from getArgs means a fragment
                        // rebuilt from the same arguments will not open the detail again.
                        mAutoDisplayFirstFeed = false;
                        getArgs().putBoolean(AUTO_DISPLAY_FIRST_FEED, mAutoDisplayFirstFeed);
                    }

                    @Override
                    public void onFailure(boolean cancelled, boolean displayMsg, String message) {
                        // Items loaded earlier are kept on failure; the empty-state text shows
                        // only if nothing was loaded before, and auto display is dropped for this
                        // instance.
                        handleRequestFailure(cancelled, displayMsg, message);
                        mTvNoDataFound.setVisibility(mFeedsAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                        mAutoDisplayFirstFeed = false;
                    }
                }
        );
    }

    /**
     * position is not used; only the tapped feed goes to the detail dialog, which opens as a child
     * fragment.
     */
    private void onFeedClick(Feed feed, int position) {
        Bundle args = FeedDetailFragment.buildArgs(feed);
        FeedDetailFragment.launch(getChildFragmentManager(), args);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the handler that onStart posted loadFirstPage to.
        mSinglePostHandler.stop();
    }

    @Override
    protected void onBackPress() {
        dismiss();
    }
}
