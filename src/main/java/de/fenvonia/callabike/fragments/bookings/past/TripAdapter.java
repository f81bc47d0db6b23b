/*
 * Shows past trips grouped into one card per month key, each card holding a nested list of that
 * month's trips and their summed cost. Incoming pages are merged into a map keyed by an MMyyyy
 * string, while monthList keeps the keys in first-seen order and maps adapter positions to months.
 * An optional footer row after the last month marks a pending load; startLoadingAnimation and
 * stopLoadingAnimation toggle it and notify RecyclerView of the insert or removal.
 */
package de.fenvonia.callabike.fragments.bookings.past;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.fenvonia.callabike.R;
import de.fenvonia.callabike.apiclient.data.TripData;
import de.fenvonia.callabike.util.DateUtils;
import de.fenvonia.callabike.util.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TripAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Maps each month key to its trips; it is kept across pages, so a month split over two replies
     * stays one card.
     */
    private Map<String, TripsByMonth> tripsByMonthMap = new HashMap<>();
    /**
     * Keys in first-seen order; position N binds the month stored at index N.
     */
    private List<String> monthList = new ArrayList<>();
    private Activity hostActivity;
    /**
     * While true, one footer row is added to the item count.
     */
    private boolean isLoading = false;

    public TripAdapter(Activity hostActivity) {
        this.hostActivity = hostActivity;
    }

    public void clearAll() {
        // Both are cleared together, because positions index monthList while the count comes from
        // the map.
        tripsByMonthMap.clear();
        monthList.clear();
    }

    public void updatePastList(ArrayList<TripData> tripData) {
        groupTripsByMonth(tripData);
        notifyDataSetChanged();
    }

    private void groupTripsByMonth(ArrayList<TripData> tripData) {

        TripsByMonth tripsByMonth;
        // The key is the two-digit month followed by the four-digit year, so trips in the same
        // month of the same year share a card whatever their day.
        String stringFormat = "MMyyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(stringFormat);
        for (int i = 0; i < tripData.size(); i++) {
            TripData trip = tripData.get(i);
            String stringDate = sdf.format(trip.getStartTime());

            tripsByMonth = tripsByMonthMap.get(stringDate);
            if (tripsByMonth == null) {
                tripsByMonth = new TripsByMonth(stringDate, trip);
                tripsByMonthMap.put(stringDate, tripsByMonth);
                monthList.add(stringDate);
            } else {
                tripsByMonth.addTrip(trip);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Three months while loading gives 4 rows, with the footer as row 3.
        return tripsByMonthMap.size() + (isLoading ? 1 : 0);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof TripViewMonthHolder) {

            String key = monthList.get(position);

            TripsByMonth tripsByMonth = tripsByMonthMap.get(key);

            if (tripsByMonth == null) {
                return;
            }

            ArrayList<TripData> tripData = tripsByMonth.getTrips();

            double currentSum = tripsByMonth.getCurrentSum();

            TripViewMonthHolder tripViewHolder = (TripViewMonthHolder) holder;
            // A recycled card already owns a nested adapter, which is refilled; a fresh card gets
            // its animation, layout manager and adapter once.
            TripAdapterDetails tadp = (TripAdapterDetails) (tripViewHolder.tripRecycler.getAdapter());

            if (tadp == null) {
                // There can only be animation if there is not TripAdapterDetails
                setAnimation(tripViewHolder);
                setTripAdaterDetailsUp(tripViewHolder, tripData);
                updateView(tripViewHolder, key, currentSum);
            } else {
                tadp.setTrips(tripData);
                tripViewHolder.tripRecycler.getAdapter().notifyDataSetChanged();
                tripViewHolder.tripRecycler.getAdapter().getItemCount();

                updateView(tripViewHolder, key, currentSum);
            }

            if (!isLoading && currentSum != -1) {
                setSumText(tripViewHolder, currentSum);
            }
        } else if (holder instanceof FooterHolder) {
            // A footer at position 0 means there are no month cards yet, and it stays invisible in
            // that case.
            holder.itemView.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void setTripAdaterDetailsUp(TripViewMonthHolder holder, ArrayList<TripData> tripData) {
        LinearLayoutManager llm = new LinearLayoutManager(hostActivity, LinearLayoutManager.VERTICAL, false);
        holder.tripRecycler.setLayoutManager(llm);
        TripAdapterDetails adapter = new TripAdapterDetails(tripData, hostActivity);
        holder.tripRecycler.setAdapter(adapter);
    }

    private void setAnimation(TripViewMonthHolder holder) {
        // The card slides up from 80 dp below its place over 450 ms.
        ObjectAnimator oa = ObjectAnimator.ofFloat(holder.rootLayout, "translationY", Utils.dpToPx(80), 0);
        oa.setInterpolator(new DecelerateInterpolator());
        oa.setDuration(450).start();
    }

    private void updateView(TripViewMonthHolder holder, String month, double currentSum) {
        holder.tripMonth.setText(DateUtils.convertMMyyyyToMMMMyyyy(month));

        // A currentSum of -1 means there is no total, and the cost text is left empty.
        if (currentSum != -1) {
            setSumText(holder, currentSum);
        } else {
            holder.tripSumCost.setText("");
        }
    }

    private void setSumText(TripViewMonthHolder holder, double finalSum) {
        final String sumText;

        String pattern = "#0.00";
        DecimalFormat decimalFormat = new DecimalFormat(pattern);
        // Sums are in hundredths: 1250 formats as 12.50, shown as "12.50 €" for English and with
        // the dot replaced by a comma otherwise.
        String sumForm = decimalFormat.format(finalSum / 100.0);

        if (Locale.getDefault().getLanguage().equals("en")) {
            sumText = (sumForm);
            holder.tripSumCost.setText(sumText + " €");
        } else {
            sumText = sumForm.replace(".", ",");
            holder.tripSumCost.setText(sumText + " €");
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last row, and only while loading, is the footer.
        if (position == (getItemCount() - 1) && isLoading) {
            return ViewType.FOOTER.ordinal();
        } else {
            return ViewType.TRIP.ordinal();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ViewType.FOOTER.ordinal()) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_past_trip_item, parent, false);
            return new FooterHolder(itemView);
        }

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_past_trips, parent, false);
        return new TripViewMonthHolder(itemView);
    }

    public void startLoadingAnimation() {
        if (!isLoading) {
            isLoading = true;
            // The flag is set first so getItemCount already includes the footer and the inserted
            // index is the footer's position.
            notifyItemInserted(getItemCount() - 1);
        }
    }

    public void stopLoadingAnimation() {
        if (isLoading) {
            // The removal is reported while the count still includes the footer, so the index is
            // the footer's; only then is the flag cleared.
            notifyItemRemoved(getItemCount() - 1);
            isLoading = false;
        }
    }
    /**
     * View Type - either the list or loading at the bottom
     */
    private enum ViewType {
        TRIP,
        FOOTER
    }

    static class FooterHolder extends RecyclerView.ViewHolder {
        public FooterHolder(View itemView) {
            super(itemView);
        }
    }
}
