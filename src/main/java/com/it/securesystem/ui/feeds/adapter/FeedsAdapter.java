/*
 * Binds a feed list owned by the caller to rows inflated from holder_feeds, and passes each row's
 * text and tap handling to FeedsHolder. The list is kept by reference, not copied, so the item
 * count follows the caller's list, and the caller must notify the adapter after changing it.
 */
package com.it.securesystem.ui.feeds.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.it.securesystem.R;
import com.it.securesystem.data.rest.feeds.models.Feed;

import java.util.List;

public class FeedsAdapter extends RecyclerView.Adapter<FeedsHolder> {

    /**
     * Row tap callback that receives the feed and its adapter position as read at tap time.
     */
    public interface ClickEvents {
        void onFeedClick(Feed feed, int position);
    }

    private final List<Feed> mFeeds;
    private final ClickEvents mClickEvents;

    public FeedsAdapter(List<Feed> feeds, ClickEvents clickEvents) {
        mFeeds = feeds;
        mClickEvents = clickEvents;
    }

    @Override
    public FeedsHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row view itself.
        return new FeedsHolder(layoutInflater.inflate(R.layout.holder_feeds, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FeedsHolder holder, int position) {
        holder.bindData(mFeeds.get(position), mClickEvents);
    }

    @Override
    public int getItemCount() {
        return mFeeds.size();
    }
}
