/*
 * Lists the user's payment transactions page by page in a RecyclerView, with an empty-state text
 * and a loading bar. setupViews attaches PaymentHistoryAdapter, which reads the same mTransactions
 * list this fragment fills, and an EndlessRecyclerViewScrollListener that calls loadPage with
 * later page numbers. Each onStart schedules loadFirstPage after one second; it resets paging and
 * reloads page 0, which replaces the list. Each page response is appended to mTransactions, the
 * adapter is notified, and the empty-state text is recomputed from the adapter count after both
 * success and failure.
 */
package com.it.securesystem.ui.transaction.paymenthistory;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.it.securesystem.R;
import com.it.securesystem.base.rest.Request;
import com.it.securesystem.base.ui.BaseDialogFragment;
import com.it.securesystem.data.rest.transactions.TransactionsController;
import com.it.securesystem.data.rest.transactions.models.Transaction;
import com.it.securesystem.support.Debug;
import com.it.securesystem.support.helpers.EndlessRecyclerViewScrollListener;
import com.it.securesystem.support.helpers.SinglePostHandlerFactory;
import com.it.securesystem.ui.transaction.TransactionActivity;
import com.it.securesystem.ui.transaction.paymenthistory.adapter.PaymentHistoryAdapter;
import com.it.securesystem.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class PaymentHistoryFragment extends BaseDialogFragment {

    public static final String TAG = PaymentHistoryFragment.class.getSimpleName();

    private ImageButton mIbtBack;
    private RecyclerView mRvPaymentHistory;
    private TextView mTvNoDataFound;
    private ContentLoadingProgressBar mProgressBar;

    private final TransactionsController mTransactionsController = new TransactionsController();
    /**
     * This list is shared by reference with the adapter below, so every change here must be
     * followed by a notify call on the adapter.
     */
    private final List<Transaction> mTransactions = new ArrayList<>();
    private final PaymentHistoryAdapter mPaymentHistoryAdapter = new PaymentHistoryAdapter(mTransactions);
    private final SinglePostHandlerFactory.SinglePostHandler mSinglePostHandler = SinglePostHandlerFactory.Create();
    /**
     * Created in setupViews rather than at construction, so loadFirstPage depends on
     * onActivityCreated having run before its delayed post fires.
     */
    private EndlessRecyclerViewScrollListener mPagingListener;

    public static Fragment newInstance() {
        return new PaymentHistoryFragment();
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.fragment_payment_history;
    }
    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mIbtBack = view.findViewById(R.id.ibtBack);
        mRvPaymentHistory = view.findViewById(R.id.rvPaymentHistory);
        mTvNoDataFound = view.findViewById(R.id.tvNoDataFound);
        mProgressBar = view.findViewById(R.id.progressBar);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs loadFirstPage through mSinglePostHandler with a 1000 ms delay rather than calling
        // it directly.
        mSinglePostHandler.postMethod(this::loadFirstPage, 1000L);
    }

    @Override
    protected void showLoading() {
        SystemUtils.tryCatch(TAG, () -> mProgressBar.post(mProgressBar::show));
    }
    @Override
    protected void hideLoading() {
        SystemUtils.tryCatch(TAG, () -> mProgressBar.post(mProgressBar::hide));
    }

    private void setupViews() {
        mRvPaymentHistory.setAdapter(mPaymentHistoryAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mRvPaymentHistory.setLayoutManager(layoutManager);
        // Scrolling near the end asks the listener for the next page number.
        mPagingListener = new EndlessRecyclerViewScrollListener(layoutManager, page -> loadPage(page));
        mRvPaymentHistory.addOnScrollListener(mPagingListener);
        mIbtBack.setOnClickListener(view -> onBackPress());
    }

    @Override
    protected void onBackPress() {
        SystemUtils.hideKeyboard(getContext(), getDialog());
        if(getActivity() instanceof TransactionActivity)
            getActivity().onBackPressed();
        else dismiss();
    }

    private void loadFirstPage() {
        try {
            // Listener state is reset before the first page is requested, because that page clears
            // the list it was paging through.
            mPagingListener.resetState();
            loadPage(0);
        } catch (Exception e) {
            Debug.LogE(TAG, e);
        }
    }

    /**
     * pageNo is zero-based here and is sent to the server as pageNo + 1. For example,
     * loadFirstPage passes 0, so page 1 is requested, and a listener call with 2 requests page 3.
     * When offline it returns before showLoading.
     */
    private void loadPage(final int pageNo) {
        if (isOffline()) {
            displayInternetIssue();
            return;
        }

        showLoading();
        Request<List<Transaction>> callback = new Request<List<Transaction>>() {
            @Override
            public void onSuccess(List<Transaction> response) {
                SystemUtils.tryCatch(TAG, () -> {
                    // Only the first page clears the list, so a reload after a new onStart
                    // replaces the old rows while later pages append to them.
                    if (pageNo == 0) mTransactions.clear();
                    mTransactions.addAll(response);
                    mPaymentHistoryAdapter.notifyDataSetChanged();
                    hideLoading();
                    // Example: a first page with an empty response leaves the count at 0 and shows
                    // tvNoDataFound, while any rows hide it.
                    mTvNoDataFound.setVisibility(mPaymentHistoryAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                });
            }

            @Override
            public void onFailure(boolean cancelled, boolean displayMsg, String error) {
                handleRequestFailure(cancelled, displayMsg, error);
                // Rows already loaded stay on screen after a failed page, so the empty text
                // appears only when nothing has been loaded.
                SystemUtils.tryCatch(TAG, () -> mTvNoDataFound.setVisibility(mPaymentHistoryAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE));
            }
        };

        mTransactionsController.requestPaymentHistory(getPrefs().getUserId(), pageNo + 1, callback);
    }
}
