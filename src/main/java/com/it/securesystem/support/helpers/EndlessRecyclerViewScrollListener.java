/*
 * Scroll listener for endless lists. On each scroll it compares the last visible position with the
 * item count. Once the end is within a threshold and no page is loading, it advances the page
 * number and reports it. Loading stays set until the adapter's item count grows, which marks the
 * page as arrived. A drop in the count, such as a cleared list, resets paging to the starting
 * page.
 */
package com.it.securesystem.support.helpers;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public final class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener{
    /**
     * Number of items from the end that triggers a load; the grid and staggered constructors
     * multiply it by the span count, so 3 spans give 15.
     */
    private int visibleThreshold = 5;
    private RecyclerView.LayoutManager mLayoutManager;
    private final DataMethod<Integer> mOnLoadMore;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = true;
    private int startingPageIndex = 0;

    public EndlessRecyclerViewScrollListener(GridLayoutManager layoutManager, DataMethod<Integer> onLoadMore) {
        this.mLayoutManager = layoutManager;
        mOnLoadMore = onLoadMore;
        visibleThreshold = visibleThreshold * layoutManager.getSpanCount();
    }

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager, DataMethod<Integer> onLoadMore) {
        this.mLayoutManager = layoutManager;
        mOnLoadMore = onLoadMore;
    }

    public EndlessRecyclerViewScrollListener(StaggeredGridLayoutManager layoutManager, DataMethod<Integer> onLoadMore) {
        this.mLayoutManager = layoutManager;
        mOnLoadMore = onLoadMore;
        visibleThreshold = visibleThreshold * layoutManager.getSpanCount();
    }

    /**
     * Returns the largest of the per-span last positions; an empty array gives 0.
     */
    public int getLastVisibleItem(int[] lastVisibleItemPositions) {
        int maxSize = 0;
        for (int i = 0; i < lastVisibleItemPositions.length; i++) {
            if (i == 0) {
                maxSize = lastVisibleItemPositions[i];
            } else if (lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i];
            }
        }
        return maxSize;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int lastVisibleItemPosition = 0;
        int totalItemCount = mLayoutManager.getItemCount();

        if (mLayoutManager instanceof StaggeredGridLayoutManager) {
            int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) mLayoutManager).findLastVisibleItemPositions(null);
            lastVisibleItemPosition = getLastVisibleItem(lastVisibleItemPositions);
        } else if (mLayoutManager instanceof GridLayoutManager) {
            lastVisibleItemPosition = ((GridLayoutManager) mLayoutManager).findLastVisibleItemPosition();
        } else if (mLayoutManager instanceof LinearLayoutManager) {
            lastVisibleItemPosition = ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition();
        }

        if (totalItemCount < previousTotalItemCount) {
            currentPage = startingPageIndex;
            previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                loading = true;
            }
        }

        // Growth in the item count means the requested page arrived, so loading is cleared.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        // Example: 20 items, last visible 16 and threshold 5 give 16 + 5 = 21 > 20, so the page
        // becomes 1 and both the hook and the callback run.
        if (!loading && (lastVisibleItemPosition + visibleThreshold) > totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount, view);
            mOnLoadMore.execute(currentPage);
            loading = true;
        }
    }

    /**
     * Call this when the list is replaced, so paging starts over from the starting page.
     */
    public void resetState() {
        this.currentPage = this.startingPageIndex;
        this.previousTotalItemCount = 0;
        this.loading = true;
    }

    /**
     * Called with the new page, the item count and the view just before the DataMethod callback;
     * its body is empty.
     */
    public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {}
}
