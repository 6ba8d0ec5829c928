/*
 * Holds the views of one credit card row and fills them from a CreditCard each time the adapter
 * binds it. The default card shows its label and hides the delete button, and any other card does
 * the opposite. Taps on the row and on the delete button are passed to the adapter's ClickEvents
 * along with the card bound at that moment.
 */
package com.it.securesystem.ui.managecreditcards.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.it.securesystem.R;
import com.it.securesystem.data.rest.transactions.models.CreditCard;

class CreditCardHolder extends RecyclerView.ViewHolder {
    private final TextView mTvCardNo;
    private final TextView mTvCardType;
    private final TextView mTvNameOnCard;
    private final TextView mTvExpiresOn;
    private final TextView mTvDefaultCardLabel;
    private final ImageButton mIBtDeleteCard;

    CreditCardHolder(View itemView) {
        super(itemView);

        mTvCardNo = itemView.findViewById(R.id.tvCardNo);
        mTvCardType = itemView.findViewById(R.id.tvCardType);
        mTvNameOnCard = itemView.findViewById(R.id.tvNameOnCard);
        mTvExpiresOn = itemView.findViewById(R.id.tvExpiresOn);
        mTvDefaultCardLabel = itemView.findViewById(R.id.tvDefaultCardLabel);
        mIBtDeleteCard = itemView.findViewById(R.id.iBtDeleteCard);
    }

    void bindData(CreditCard creditCard, CreditCardsAdapter.ClickEvents clickEvents) {
        mTvCardNo.setText(creditCard.getFormattedCardNo());
        mTvCardType.setText(creditCard.getCardType());
        mTvNameOnCard.setText(creditCard.getHolderName());
        mTvExpiresOn.setText(creditCard.getExpiresOn());

        // Both branches set both views, because a recycled holder keeps whatever visibility it had
        // for the card it showed before.
        if (creditCard.isDefaultCard()) {
            mTvDefaultCardLabel.setVisibility(View.VISIBLE);
            mIBtDeleteCard.setVisibility(View.GONE);
        } else {
            mTvDefaultCardLabel.setVisibility(View.GONE);
            mIBtDeleteCard.setVisibility(View.VISIBLE);

        }

        // Listeners are replaced on every bind, so a recycled row reports the card it shows now
        // and not an earlier one.
        itemView.setOnClickListener(v -> clickEvents.onMakeDefaultClick(creditCard));

        mIBtDeleteCard.setOnClickListener(v -> clickEvents.onDeleteCardClick(creditCard));
    }
}
