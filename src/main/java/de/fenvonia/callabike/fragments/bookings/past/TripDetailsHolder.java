/*
 * Caches the views of one past-trip card, each looked up once by id from the item view, so binding
 * does not search the view tree again. TripAdapterDetails reads them through the getters and,
 * within the package, through the protected and public fields.
 */
package de.fenvonia.callabike.fragments.bookings.past;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import de.fenvonia.callabike.R;

public class TripDetailsHolder extends RecyclerView.ViewHolder {

    public View rootView, divider;
    /**
     * Protected, so the adapter in the same package sets their text directly.
     */
    protected TextView tripTime, tripDuration, tripCost, tripLocation;
    private CardView pastDetails;
    private LinearLayout sendProblemLayout, rootLayout;
    private TextView sendProblemTextView;

    public TripDetailsHolder(View itemView) {
        super(itemView);
        // Row that is visible only on expanded cards. The adapter hides it on every bind.
        sendProblemLayout = (LinearLayout) itemView.findViewById(R.id.send_problem_past_card);
        sendProblemTextView = (TextView) itemView.findViewById(R.id.card_past_send_problem_text);
        // Header card whose height the adapter switches between 80 and 110 to collapse and expand
        // it.
        pastDetails = (CardView) itemView.findViewById(R.id.card_past_header);
        tripTime = (TextView) itemView.findViewById(R.id.card_view_rent_time);
        tripDuration = (TextView) itemView.findViewById(R.id.card_past_duration);
        tripCost = (TextView) itemView.findViewById(R.id.card_past_cost);
        tripLocation = (TextView) itemView.findViewById(R.id.card_past_rent_location);
        divider = itemView.findViewById(R.id.past_details_divider);
        pastDetails = (CardView) itemView.findViewById(R.id.card_past_header);
        // Click target of the card. It is also the reference the adapter stores to know which card
        // is expanded.
        rootLayout = (LinearLayout) itemView.findViewById(R.id.card_past_container);
    }

    public View getRootView() {
        return rootView;
    }

    public View getDivider() {
        return divider;
    }

    public TextView getTripTime() {
        return tripTime;
    }

    public TextView getTripDuration() {
        return tripDuration;
    }

    public TextView getTripCost() {
        return tripCost;
    }

    public TextView getTripLocation() {
        return tripLocation;
    }

    public LinearLayout getSendProblemLayout() {
        return sendProblemLayout;
    }

    public TextView getSendProblemTextView() {
        return sendProblemTextView;
    }

    public CardView getPastDetails() {
        return pastDetails;
    }

    public LinearLayout getRootLayout() {
        return rootLayout;
    }
}
