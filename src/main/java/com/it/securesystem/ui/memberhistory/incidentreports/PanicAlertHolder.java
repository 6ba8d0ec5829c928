/*
 * Fills one row of the incident list from a PanicAlert: name, status, creation time, an
 * unread-count badge and a circular image with a warning placeholder. Row taps go to the adapter's
 * ClickEvents with the holder's adapter position read at click time. A blank creation time shows
 * as a dash, and the badge is hidden when the count is zero or less.
 */
package com.it.securesystem.ui.memberhistory.incidentreports;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.it.securesystem.R;
import com.it.securesystem.data.rest.panic.models.PanicAlert;
import com.it.securesystem.utils.ImageUtils;

class PanicAlertHolder extends RecyclerView.ViewHolder {
    private final TextView mTvPanicName, mTvUnreadCount, mTvStatus, mTvCreatedAt;
    private final ImageView ivPanic;

    PanicAlertHolder(@NonNull View itemView) {
        super(itemView);

        mTvPanicName = itemView.findViewById(R.id.tvPanicName);
        mTvUnreadCount = itemView.findViewById(R.id.tvUnreadCount);
        mTvStatus = itemView.findViewById(R.id.tvStatus);
        mTvCreatedAt = itemView.findViewById(R.id.tvCreatedAt);
        ivPanic = itemView.findViewById(R.id.ivPanic);
    }

    public void bindData(PanicAlert panicAlert, PanicAlertsAdapter.ClickEvents clickEvents) {
        mTvPanicName.setText(panicAlert.getPanicName());
        mTvStatus.setText(panicAlert.getPanicStatus());

        // The call to isEmpty means getCreatedAt must not return null here.
        if (panicAlert.getCreatedAt().isEmpty()) {
            mTvCreatedAt.setText("-");
        } else {
            mTvCreatedAt.setText(panicAlert.getCreatedAt());
        }

        // The badge shows the two counts added together, so 2 and 3 give 5.
        setUnreadMsgCount(panicAlert.guardPanicMsgCount() + panicAlert.guardUnreadMsgCount());

        ImageUtils.setImage(ivPanic, panicAlert.getPanicImage(), new RequestOptions()
                .fitCenter()
                .circleCrop()
                .placeholder(R.drawable.baseline_warning_white_24));

        // The position is read when the tap happens, not at bind time, so it reflects later moves.
        // It can be RecyclerView.NO_POSITION while the row is being removed.
        itemView.setOnClickListener(v -> clickEvents.onPanicClick(panicAlert, getAdapterPosition()));
    }

    /**
     * set unread message count and visibility
     *
     * @param unreadMsgCount int
     */
    private void setUnreadMsgCount(int unreadMsgCount) {
        // The text is set even when the count is zero; visibility alone decides whether it shows.
        mTvUnreadCount.setText(String.valueOf(unreadMsgCount));
        mTvUnreadCount.setVisibility(unreadMsgCount > 0 ? View.VISIBLE : View.GONE);
    }
}
