/*
 * Feeds PanicAlert items to a RecyclerView, inflating holder_panic_alert rows and binding each one
 * with the shared ClickEvents. The list is the same object the fragment fills, so the adapter sees
 * its changes but redraws only after a notify call.
 */
package com.it.securesystem.ui.memberhistory.incidentreports;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.it.securesystem.R;
import com.it.securesystem.data.rest.panic.models.PanicAlert;

import java.util.List;

class PanicAlertsAdapter extends RecyclerView.Adapter<PanicAlertHolder> {

    private final List<PanicAlert> mAlerts;
    private final ClickEvents mClickEvents;

    PanicAlertsAdapter(List<PanicAlert> panicAlerts, ClickEvents clickEvents) {
        this.mAlerts = panicAlerts;
        mClickEvents = clickEvents;
    }

    @NonNull
    @Override
    public PanicAlertHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PanicAlertHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_panic_alert, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PanicAlertHolder holder, int position) {
        holder.bindData(mAlerts.get(position), mClickEvents);
    }

    @Override
    public int getItemCount() {
        return mAlerts.size();
    }

    /**
     * The fragment implements this with a method reference; position is the row's adapter position
     * at the time of the tap.
     */
    public interface ClickEvents {
        void onPanicClick(PanicAlert panicAlert, int position);
    }
}
