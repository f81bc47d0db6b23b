/*
 * Lists the trips of one month inside a month card, binding time, duration, price, and town with
 * bike number to each row. A tap on a row expands it to show a report-problem strip.
 * reportProblemLayout remembers the expanded row so the next expansion collapses it first. The
 * strip's text opens the damage report for that trip's bike. setTrips replaces the data with a
 * copy and records the old size, so rows at new positions fade and slide in one after another when
 * bound.
 */
package de.fenvonia.callabikecore.fragments.bookings.past;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikecore.nav.IntentStarter;
import de.fenvonia.callabikecore.util.DateUtils;
import de.fenvonia.callabikecore.util.Utils;
import de.fenvonia.callabikelib.data.TripData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TripAdapterDetails extends RecyclerView.Adapter<TripDetailsHolder> {

	/**
	 * The adapter keeps its own list: the constructor copies the given list and setTrips clones
	 * it. Later changes to the caller's list therefore need another setTrips call to show.
	 */
	private ArrayList<TripData> trips = new ArrayList<>();
	/**
	 * Size before the last setTrips. It is 0 after construction, so every first-bound row
	 * animates.
	 */
	private int                 lastListSize;
	/**
	 * Root layout of the row currently expanded, or null. It is shared across all rows of this
	 * adapter.
	 */
	private LinearLayout        reportProblemLayout;
	private Activity            hostActivity;

	public TripAdapterDetails(final List<TripData> trips, Activity hostActivity) {
		this.hostActivity = hostActivity;
		this.trips.addAll(trips);
	}

	public void setTrips(final ArrayList<TripData> list) {
		lastListSize = trips.size();
		trips.clear();
		trips = (ArrayList<TripData>)list.clone();
	}

	@Override
	public int getItemCount() {
		return this.trips.size();
	}

	@Override
	public void onBindViewHolder(final TripDetailsHolder holder, final int pos) {
		TripData trip = trips.get(pos);
		holder.tripTime.setText(DateUtils.formatRentDate(trip.getStartTime()));
		holder.tripDuration.setText(DateUtils.formatDurationInHourAndMinutes(trip.getDuration()));
		// A price value of -1 means no price and leaves the cost empty. Otherwise "EUR" in the
		// text becomes "€", and for English, commas become dots.
		if (trip.getPrice()
		        .getValue() != -1) {
			String priceString = trip.getPrice()
			                         .toString();
			if (Locale.getDefault()
			          .getLanguage()
			          .equals("en")) {
				holder.tripCost.setText(priceString.replace("EUR", "€").replace(",", "."));
			} else {
				holder.tripCost.setText(priceString.replace("EUR", "€"));
			}
		} else {
			holder.tripCost.setText("");
		}
		holder.tripLocation
				.setText(trip.getTownName() + " - " + trip.getBikeNumber());
		// The last row hides its divider.
		if (this.getItemCount() - 1 == pos) {
			holder.divider.setVisibility(View.GONE);
		} else {
			holder.divider.setVisibility(View.VISIBLE);
		}
		// A recycled holder may still be expanded from another trip, so every row binds collapsed.
		holder.getSendProblemLayout().setVisibility(View.GONE);
		holder.getPastDetails().getLayoutParams().height = Utils.dpToPx(80);
		holder.getPastDetails().requestLayout();
		holder.getRootLayout().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A tap on a row that is already expanded does nothing; only a collapsed row
				// expands.
				if (holder.getSendProblemLayout().getVisibility() == View.GONE) {
					// Collapses the previously expanded row: the header returns to 80dp, and the
					// strip is hidden and faded out. The month list wraps its rows.
					if (reportProblemLayout != null && reportProblemLayout.getParent() != null) {
						reportProblemLayout.findViewById(R.id.card_past_header)
						                   .getLayoutParams().height = Utils.dpToPx(80);
						reportProblemLayout.findViewById(R.id.send_problem_past_card)
						                   .setVisibility(View.GONE);
						reportProblemLayout.requestLayout();
						final ObjectAnimator anim = ObjectAnimator.ofFloat(reportProblemLayout,
								"translationY", new float[]{0, -80});
						anim.setInterpolator(new DecelerateInterpolator());
						ObjectAnimator animTrans = ObjectAnimator.ofFloat(
								reportProblemLayout.findViewById(R.id.card_past_send_problem_text),
								"alpha", new float[]{1.0f, 0.0f});
						animTrans.setDuration(160).start();
					}
					reportProblemLayout = holder.getRootLayout();
					// Expanded height is 110dp against 80dp collapsed. The strip slides down from
					// -80 over 320ms while its text fades in over 500ms.
					holder.getPastDetails().getLayoutParams().height = Utils.dpToPx(110);
					holder.getPastDetails().requestLayout();
					holder.getSendProblemLayout().setVisibility(View.VISIBLE);
					final ObjectAnimator anim = ObjectAnimator.ofFloat(
							holder.getSendProblemLayout(), "translationY", new float[]{-80, 0});
					anim.setInterpolator(new DecelerateInterpolator());
					anim.setDuration(320).start();
					ObjectAnimator animTrans = ObjectAnimator
							.ofFloat(holder.getSendProblemTextView(), "alpha", new float[]{0.0f,
									1.0f});
					animTrans.setDuration(500).start();
				}
			}
		});
		// Rows past the old size count as new. With lastListSize 3, position 3 starts after 80ms
		// and position 4 after 160ms, giving a staggered entry. Each row starts invisible and
		// becomes visible when its slide begins.
		if (pos >= lastListSize) {
			Rect viewrect = new Rect();
			holder.getRootLayout().getLocalVisibleRect(viewrect);
			holder.getRootLayout().setVisibility(View.INVISIBLE);
			ObjectAnimator anim = ObjectAnimator.ofFloat(holder.getRootLayout(), "translationY",
					new float[]{Utils.dpToPx(80), viewrect.top});
			anim.setInterpolator(new DecelerateInterpolator());
			anim.setStartDelay((pos - lastListSize + 1) * 80);
			anim.setDuration(450).start();
			ObjectAnimator animTrans = ObjectAnimator.ofFloat(holder.getRootLayout(), "alpha", new
					float[]{0.0f, 1.0f});
			animTrans.setStartDelay((pos - lastListSize + 1) * 80);
			animTrans.setDuration(450);
			animTrans.start();
			anim.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {
					holder.getRootLayout().setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animator animator) {
					holder.getRootLayout().setVisibility(View.VISIBLE);
					holder.getRootLayout().clearAnimation();
				}

				@Override
				public void onAnimationCancel(Animator animator) {}

				@Override
				public void onAnimationRepeat(Animator animator) {}
			});
		}
		// The bike number is captured on each bind, so a recycled row reports the bike of the trip
		// it now shows.
		final String bNr = trip.getBikeNumber();
		holder.getSendProblemTextView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				IntentStarter.startReportDamage(bNr, hostActivity);
			}
		});
	}

	@Override
	public void onViewDetachedFromWindow(TripDetailsHolder tripViewHolder) {
		tripViewHolder.getRootLayout().clearAnimation();
	}

	@Override
	public TripDetailsHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View v = LayoutInflater.from(viewGroup.getContext())
		                       .inflate(R.layout.card_past_trips_detail, viewGroup, false);
		return new TripDetailsHolder(v);
	}
}
