/*
 * Holds the views of one month card: its month title, its summed cost and a nested RecyclerView.
 * TripAdapter fills that RecyclerView with a TripAdapterDetails on first bind and reuses it when
 * the holder is recycled.
 */
package de.fenvonia.callabikecore.fragments.bookings.past;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fenvonia.callabike2core.R;

public class TripViewMonthHolder extends RecyclerView.ViewHolder {
	protected   TextView       tripMonth;
	protected   TextView       tripSumCost;
	protected   LinearLayout   rootLayout;
	protected   RecyclerView tripRecycler;
	public TripViewMonthHolder(View v) {
		super(v);
		rootLayout = (LinearLayout)v.findViewById(R.id.card_view_past_trip_month_root);
		tripMonth = (TextView)v.findViewById(R.id.card_past_header_month);
		tripSumCost = (TextView)v.findViewById(R.id.card_past_header_sum_cost);
		tripRecycler = (RecyclerView) v.findViewById(R.id.month_recycler_view);
	}
	
}
