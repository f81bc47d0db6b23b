/*
 * Holds the views of one trip row, found once when the row is inflated so TripAdapterDetails can
 * rebind them without new lookups. The text fields and divider are reached directly within the
 * package, while the expandable parts are read through getters.
 */
package de.fenvonia.callabikecore.fragments.bookings.past;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fenvonia.callabike2core.R;

public class TripDetailsHolder extends RecyclerView.ViewHolder {
	public View rootView;
	/**
	 * Report-problem strip. Its GONE state marks a row as collapsed, and a tap checks it.
	 */
	private LinearLayout sendProblemLayout;
	private TextView     sendProblemTextView;
	/**
	 * Header card whose height TripAdapterDetails switches between 80dp collapsed and 110dp
	 * expanded.
	 */
	private CardView     pastDetails;
	protected   TextView       tripTime;
	protected   TextView       tripDuration;
	protected   TextView       tripCost;
	protected   TextView       tripLocation;
	public View       divider;
	/**
	 * Row container that receives the tap and the entry animation; it is also the view remembered
	 * as the expanded row.
	 */
	private LinearLayout rootLayout;

	public TripDetailsHolder(View v) {
		super(v);
		sendProblemLayout = (LinearLayout) v.findViewById(R.id.send_problem_past_card);
		sendProblemTextView = (TextView) v.findViewById(R.id.card_past_send_problem_text);
		pastDetails = (CardView) v.findViewById(R.id.card_past_header);

		tripTime = (TextView)v.findViewById(R.id.card_view_rent_time);
		tripDuration = (TextView)v.findViewById(R.id.card_past_duration);
		tripCost = (TextView)v.findViewById(R.id.card_past_cost);
		tripLocation = (TextView)v.findViewById(R.id.card_past_rent_location);
		divider = v.findViewById(R.id.past_details_divider);
		pastDetails = (CardView) v.findViewById(R.id.card_past_header);
		rootLayout = (LinearLayout) v.findViewById(R.id.card_past_container);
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
