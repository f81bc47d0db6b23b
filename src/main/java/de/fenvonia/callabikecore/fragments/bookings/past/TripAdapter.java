/*
 * Builds the outer list of past trips, one card per calendar month, each holding a nested
 * RecyclerView driven by TripAdapterDetails. Incoming trips are grouped into TripsByMonth buckets
 * keyed by month. monthList keeps the order in which months first appeared and gives each card its
 * position, while the map holds the data. A footer row is appended while isLoading is set, and
 * startLoadingAnimation and stopLoadingAnimation toggle it with insert and remove notifications.
 */
package de.fenvonia.callabikecore.fragments.bookings.past;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikecore.util.DateUtils;
import de.fenvonia.callabikecore.util.Utils;
import de.fenvonia.callabikelib.data.TripData;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TripAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

	private Activity hostActivity;
	/**
	 * Keys are "MMyyyy" strings. The map has no order, so card positions come from monthList.
	 */
	private Map<String,TripsByMonth> tripsByMonthMap = new HashMap<>();
	private List<String> monthList = new ArrayList<>();
	private enum ViewType {
		TRIP, FOOTER
	};
	private boolean isLoading = false;

	public TripAdapter(Activity hostActivity) {
		this.hostActivity = hostActivity;
	}

	public void clearAll() {
		tripsByMonthMap.clear();
		monthList.clear();
	}

	public void updatePastList(ArrayList<TripData> newBikes) {
		groupTripsByMonth(newBikes);
		notifyDataSetChanged();
	}

	/**
	 * A trip in March gets the key "03" followed by its four-digit year. A trip whose month is
	 * already present joins that bucket, so a batch that continues a month extends its card
	 * instead of adding a new one.
	 */
	private void groupTripsByMonth(ArrayList<TripData> newBikes) {
		final SimpleDateFormat df = new SimpleDateFormat("MMyyyy");
		for (int i = 0; i < newBikes.size(); i++) {
			final TripData trip = newBikes.get(i);
			final String month = df.format(trip.getStartTime());
			TripsByMonth tripsByMonth = tripsByMonthMap.get(month);
			if(tripsByMonth == null) {
				tripsByMonth = new TripsByMonth(month,trip);
				tripsByMonthMap.put(month, tripsByMonth);
				monthList.add(month);
			} else {
				tripsByMonth.addTrip(trip);
			}
		}
	}

	@Override
	public int getItemCount() {
		// With 3 months and a load running this returns 4, and position 3 is the footer.
		final int size = tripsByMonthMap.size();
		return size + (isLoading ? 1 : 0);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
		if (holder instanceof TripViewMonthHolder) {
			final String  month    = monthList.get(pos);
			final TripsByMonth tripsByMonth  = tripsByMonthMap.get(month);
			final ArrayList<TripData> trips  = tripsByMonth.getTrips();
			final double              sum    = tripsByMonth.getCurrentSum();
			TripViewMonthHolder       tripHolder = (TripViewMonthHolder) holder;
			// A fresh holder gets its nested adapter and slide-in animation. A recycled holder
			// keeps its adapter and only swaps in this month's trips.
			if (tripHolder.tripRecycler.getAdapter() == null) {
				setAnimation(tripHolder);
				setTripAdaterDetailsUp(tripHolder, trips);
				updateView(tripHolder, month, sum);
			} else {
				((TripAdapterDetails)tripHolder.tripRecycler.getAdapter()).setTrips(trips);
				tripHolder.tripRecycler.getAdapter().notifyDataSetChanged();
				tripHolder.tripRecycler.getAdapter().getItemCount();
				updateView(tripHolder, month, sum);
			}
			// The sum is set again only when no load is running and at least one trip has a price;
			// otherwise the sum is -1.
			if (! isLoading && sum != -1) {
				setSumText(tripHolder, sum);
			}
		} else if (holder instanceof FooterHolder) {
			// At position 0 the footer is the only row, so it stays hidden while the first batch
			// loads.
			holder.itemView.setVisibility(pos == 0 ? View.INVISIBLE : View.VISIBLE);
		}
	}

	private void setTripAdaterDetailsUp(TripViewMonthHolder holder, ArrayList<TripData> trips) {
		final LinearLayoutManager llm = new LinearLayoutManager(hostActivity, LinearLayoutManager.VERTICAL,false);
		holder.tripRecycler.setLayoutManager(llm);
		final TripAdapterDetails adapter = new TripAdapterDetails(trips,hostActivity);
		holder.tripRecycler.setAdapter(adapter);
	}

	private void setAnimation(TripViewMonthHolder holder) {
		final ObjectAnimator anim = ObjectAnimator.ofFloat(holder.rootLayout, "translationY", new float[]{Utils.dpToPx(80), 0});
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setDuration(450).start();
	}

	private void updateView(TripViewMonthHolder holder, String month, double sum) {
		holder.tripMonth.setText(DateUtils.convertMMyyyyToMMMMyyyy(month));
		if (sum != -1) {
			setSumText(holder,sum);
		} else {
			holder.tripSumCost.setText("");
		}
	}

	/**
	 * Amounts are divided by 100 and formatted with two decimals: 1250 gives "12.50 €" for English
	 * and "12,50 €" for other languages.
	 */
	private void setSumText(TripViewMonthHolder holder, double sum) {
		final NumberFormat formatter = new DecimalFormat("#0.00");
		String price = formatter.format(sum / 100);
		if (Locale.getDefault().getLanguage().equals("en")) {
			holder.tripSumCost.setText(price + " €");
		} else {
			holder.tripSumCost.setText(price.replace(".", ",") + " €");
		}
	}

	@Override
	public int getItemViewType(int position) {
		return (position == getItemCount() - 1 && isLoading) ? ViewType.FOOTER.ordinal() : ViewType.TRIP.ordinal();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		RecyclerView.ViewHolder viewHolder;
		if (viewType == ViewType.FOOTER.ordinal()) {
			View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.footer_past_trip_item, viewGroup, false);
			viewHolder = new FooterHolder(v);
		} else {
			final View v = LayoutInflater.from(viewGroup.getContext())
			                       .inflate(R.layout.card_past_trips, viewGroup, false);
			viewHolder = new TripViewMonthHolder(v);
		}
		return viewHolder;
	}
	
	public void startLoadingAnimation() {
		// The flag is set before notifying, so getItemCount already includes the footer at the
		// inserted index.
		if (! isLoading) {
			isLoading = true;
			notifyItemInserted(getItemCount() - 1);
		}
	}

	public void stopLoadingAnimation() {
		if (isLoading) {
			// Removal is notified while the flag still counts the footer, so the index points at
			// it. Clearing the flag first would name the last month card instead.
			notifyItemRemoved(getItemCount() - 1);
			isLoading = false;
		}
	}

	static class FooterHolder extends RecyclerView.ViewHolder {

		public FooterHolder(View itemView) {
			super(itemView);
		}
	}
}
