/*
 * Shows a list of CreditCard items in a RecyclerView. It creates one CreditCardHolder per row from
 * the holder_credit_card layout and passes each bound card, together with the shared ClickEvents,
 * to that holder. The list is kept by reference, so changes to it appear only after the caller
 * notifies the adapter.
 */
package com.it.securesystem.ui.managecreditcards.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.it.securesystem.R;
import com.it.securesystem.data.rest.transactions.models.CreditCard;

import java.util.List;

public class CreditCardsAdapter extends RecyclerView.Adapter<CreditCardHolder> {

    private final List<CreditCard> mCreditCards;
    private final CreditCardsAdapter.ClickEvents mClickEvents;

    public CreditCardsAdapter(List<CreditCard> creditCards, ClickEvents clickEvents) {
        this.mCreditCards = creditCards;
        mClickEvents = clickEvents;
    }

    @NonNull
    @Override
    public CreditCardHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        return new CreditCardHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_credit_card, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CreditCardHolder holder, int position) {
        holder.bindData(mCreditCards.get(position), mClickEvents);
    }

    @Override
    public int getItemCount() {
        return mCreditCards.size();
    }

    /**
     * Supplied by the screen that owns the list; both callbacks receive the card of the tapped
     * row.
     */
    public interface ClickEvents {
        void onMakeDefaultClick(CreditCard creditCard);
        void onDeleteCardClick(CreditCard creditCard);
    }
}
