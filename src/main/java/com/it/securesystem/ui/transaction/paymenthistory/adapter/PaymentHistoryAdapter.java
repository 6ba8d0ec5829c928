/*
 * Adapts a list of Transaction objects to RecyclerView rows. It inflates holder_payment_history
 * for each new row and lets PaymentHistoryHolder fill it in.
 */
package com.it.securesystem.ui.transaction.paymenthistory.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.it.securesystem.R;
import com.it.securesystem.data.rest.transactions.models.Transaction;

import java.util.List;

public class PaymentHistoryAdapter extends RecyclerView.Adapter<PaymentHistoryHolder> {

    /**
     * This is the very list object the caller passed in, not a copy, so the caller's additions
     * appear once it notifies the adapter. The item count and binding always read the list's
     * current contents.
     */
    private final List<Transaction> mTransactions;

    public PaymentHistoryAdapter(List<Transaction> transactions) {
        mTransactions = transactions;
    }

    @NonNull
    @Override
    public PaymentHistoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to its parent itself.
        return new PaymentHistoryHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.holder_payment_history, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PaymentHistoryHolder holder, int position) {
        holder.bindData(mTransactions.get(position));
    }

    @Override
    public int getItemCount() {
        return mTransactions.size();
    }
}
