/*
 * Holds the views of one month section: the month label, the month's cost total and a nested list.
 * Each is looked up once by id.
 */
package de.fenvonia.callabike.fragments.bookings.past;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.fenvonia.callabike.R;

public class TripViewMonthHolder extends RecyclerView.ViewHolder {
    protected TextView tripMonth, tripSumCost;
    protected RecyclerView tripRecycler;
    protected LinearLayout rootLayout;

    public TripViewMonthHolder(View v) {
        super(v);
        rootLayout = itemView.findViewById(R.id.card_view_past_trip_month_root);
        tripMonth = (TextView) itemView.findViewById(R.id.card_past_header_month);
        tripSumCost = (TextView) itemView.findViewById(R.id.card_past_header_sum_cost);
        // Nested RecyclerView for the trip rows inside this month card.
        tripRecycler = (RecyclerView) itemView.findViewById(R.id.month_recycler_view);
    }

}
