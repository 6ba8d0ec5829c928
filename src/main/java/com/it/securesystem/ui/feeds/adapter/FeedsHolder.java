/*
 * Holds one feed row's three text views, found once when the holder is created, and on each bind
 * it sets their text and replaces the row's tap listener.
 */
package com.it.securesystem.ui.feeds.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.it.securesystem.R;
import com.it.securesystem.data.rest.feeds.models.Feed;

class FeedsHolder extends RecyclerView.ViewHolder {

    private final TextView mTvSubject;
    private final TextView mTvBody;
    private final TextView mTvCreatedAt;

    FeedsHolder(@NonNull View itemView) {
        super(itemView);

        mTvSubject = itemView.findViewById(R.id.tvSubject);
        mTvBody = itemView.findViewById(R.id.tvBody);
        mTvCreatedAt = itemView.findViewById(R.id.tvCreatedAt);
    }

    public void bindData(Feed feed, FeedsAdapter.ClickEvents clickEvents) {
        mTvSubject.setText(feed.getSubject());
        mTvBody.setText(feed.getBody());
        mTvCreatedAt.setText(feed.getCreatedAt());

        // The position is read at tap time, not at bind time, so it reflects moves since binding;
        // it can be RecyclerView.NO_POSITION while the row is being removed.
        itemView.setOnClickListener(v -> clickEvents.onFeedClick(feed, getAdapterPosition()));
    }
}
