/*
 * Dialog that lists the user's panic alerts page by page and opens a guard profile when one is
 * tapped. mAlerts is the list shared with PanicAlertsAdapter: each response appends to it, and a
 * page 0 response clears it first, so a reload replaces the items instead of duplicating them. The
 * first page is requested on every onStart through the single-post handler, and the scroll
 * listener requests later pages. While resumed, the fragment listens on EventBus, and a back code
 * from the guard profile reloads the first page.
 */
package com.it.securesystem.ui.memberhistory.incidentreports;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.it.securesystem.R;
import com.it.securesystem.base.rest.Request;
import com.it.securesystem.base.ui.BaseDialogFragment;
import com.it.securesystem.data.events.BackCodeEvent;
import com.it.securesystem.data.rest.panic.PanicController;
import com.it.securesystem.data.rest.panic.models.PanicAlert;
import com.it.securesystem.support.helpers.EndlessRecyclerViewScrollListener;
import com.it.securesystem.support.helpers.SinglePostHandlerFactory;
import com.it.securesystem.ui.panic.GuardProfileFragment;
import com.it.securesystem.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class IncidentReportsFragment extends BaseDialogFragment {
    /**
     * Handed to GuardProfileFragment; a BackCodeEvent that carries this value triggers a
     * first-page reload.
     */
    private static final int CODE_BACK_FROM_GUARD_PROFILE = 1;
    public static final String TAG = IncidentReportsFragment.class.getSimpleName();

    private ImageButton mIbtBack;
    private RecyclerView mRvPanicAlerts;
    private TextView mTvNoDataFound;
    private ContentLoadingProgressBar mProgressBar;
    private EndlessRecyclerViewScrollListener mPagingListener;

    private final List<PanicAlert> mAlerts = new ArrayList<>();
    /**
     * The adapter wraps mAlerts itself, so after changing the list the fragment must call
     * notifyDataSetChanged.
     */
    private final PanicAlertsAdapter mAdapter = new PanicAlertsAdapter(mAlerts, this::onPanicClick);

    private final PanicController mPanicController = new PanicController();
    private final SinglePostHandlerFactory.SinglePostHandler mSinglePostHandler = SinglePostHandlerFactory.Create();

    public static void launch(FragmentManager fragmentManager) {
        new IncidentReportsFragment().show(fragmentManager, TAG);
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.fragment_incident_reports;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mProgressBar = view.findViewById(R.id.progressBar);
        mIbtBack = view.findViewById(R.id.ibtBack);
        mRvPanicAlerts = view.findViewById(R.id.rvPanicAlerts);
        mTvNoDataFound = view.findViewById(R.id.tvNoDataFound);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //setup view
        setupViews();
    }

    private void setupViews() {
        //setup recycler view
        mRvPanicAlerts.setAdapter(mAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mRvPanicAlerts.setLayoutManager(layoutManager);

        //paging
        mPagingListener = new EndlessRecyclerViewScrollListener(layoutManager, this::loadPage);
        // The listener calls loadPage with a page number as the user scrolls down the list.
        mRvPanicAlerts.addOnScrollListener(mPagingListener);

        //handle click events
        mIbtBack.setOnClickListener(v -> dismiss());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so coming back to this screen reloads from page 0.
        mSinglePostHandler.postMethod(this::loadFirstPage, 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the pair balanced, since EventBus
        // throws if the same subscriber registers twice.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void backCodeEvent(BackCodeEvent event) {
        // Back codes other than the guard profile's are ignored.
        if (event.backCode == CODE_BACK_FROM_GUARD_PROFILE) {
            mSinglePostHandler.postMethod(this::loadFirstPage, 100);
        }
    }

    /**
     * load first page
     */
    private void loadFirstPage() {
        // The scroll listener is reset before page 0 is requested, so its paging state starts over
        // together with the list.
        mPagingListener.resetState();
        loadPage(0);
    }

    /**
     * start network request to load more data
     *
     * @param pageNo page number to be loaded
     */
    private void loadPage(int pageNo) {
        // When offline, nothing is requested and the loading indicator is not shown.
        if (isOffline()) {
            displayInternetIssue();
            return;
        }

        showLoading();

        // The request receives pageNo + 1, so listener page 0 is sent as 1 and page 2 as 3.
        mPanicController.requestPanicAlerts(getPrefs().getUserId(), pageNo + 1, new Request<List<PanicAlert>>() {
            @Override
            public void onSuccess(List<PanicAlert> panicAlerts) {
                SystemUtils.tryCatch(TAG, () -> {
                    if (pageNo == 0) mAlerts.clear();

                    mAlerts.addAll(panicAlerts);
                    mAdapter.notifyDataSetChanged();

                    hideLoading();

                    // The empty label shows only when the list has no items after the update, for
                    // example when page 0 returns an empty list.
                    mTvNoDataFound.setVisibility(mAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                });
            }

            @Override
            public void onFailure(boolean cancelled, boolean displayMsg, String message) {
                handleRequestFailure(cancelled, displayMsg, message);

                // On failure the old items stay, so the empty label appears only if nothing was
                // loaded before.
                mTvNoDataFound.setVisibility(mAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
            }
        });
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
     * launch guard profile screen
     *
     * @param panicAlert PanicAlert
     * @param position Int
     */
    private void onPanicClick(PanicAlert panicAlert, int position) {
        // Opens the profile as a child dialog with the alert's guard, panic and status IDs and the
        // back code that later triggers a reload.
        GuardProfileFragment.launch(getChildFragmentManager(), GuardProfileFragment.buildArgs(panicAlert.getGuardId(), panicAlert.getPanicId(), panicAlert.getPanicStatusId(), CODE_BACK_FROM_GUARD_PROFILE));
    }

    @Override
    public void onStop() {
        super.onStop();
        // The handler is stopped both here and in onDismiss, so a pending post does not run while
        // the screen is stopped or closed.
        mSinglePostHandler.stop();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        mSinglePostHandler.stop();
    }

    @Override
    protected void onBackPress() {
        dismiss();
    }
}
