/*
 * Keeps the four text views of one payment history row and fills them from a Transaction on each
 * bind.
 */
package com.it.securesystem.ui.transaction.paymenthistory.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.it.securesystem.R;
import com.it.securesystem.data.rest.transactions.models.Transaction;

class PaymentHistoryHolder extends RecyclerView.ViewHolder {

    private final TextView mTvCardNo, mTvAmount, mTvStatus, mTvCreatedAt;

    /**
     * The views are found once here, so rebinding a recycled holder only sets text.
     */
    PaymentHistoryHolder(View itemView) {
        super(itemView);
        mTvCardNo = itemView.findViewById(R.id.tvCardNo);
        mTvAmount = itemView.findViewById(R.id.tvAmount);
        mTvStatus = itemView.findViewById(R.id.tvStatus);
        mTvCreatedAt = itemView.findViewById(R.id.tvCreatedAt);
    }

    void bindData(Transaction transaction) {
        mTvCardNo.setText(transaction.getFormattedCardNo());
        mTvAmount.setText(transaction.getTransactionAmountWithCurrency());
        // The status is passed as the format argument with a leading space added. For example, a
        // status of Paid is inserted as " Paid" into the payment_status string.
        mTvStatus.setText(String.format(itemView.getContext().getString(R.string.payment_status),
                " " + transaction.getPaymentStatus()));
        mTvCreatedAt.setText(transaction.getCreatedAt());
    }
}
