/*
 * Binds past trips to expandable cards in a RecyclerView. Each card shows the start time, the
 * duration, the cost, and the town with the bike number. Tapping a card reveals a report-problem
 * row that starts damage reporting for that bike. The adapter keeps its own copy of the list.
 * setTrips records the previous size so that onBindViewHolder can stagger an entry animation for
 * positions at or beyond it. The reportProblemLayout field tracks the one expanded card, so a tap
 * on another card collapses the old one before expanding the new one.
 */
package de.fenvonia.callabike.fragments.bookings.past;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import de.fenvonia.callabike.R;
import de.fenvonia.callabike.apiclient.data.TripData;
import de.fenvonia.callabike.nav.IntentStarter;
import de.fenvonia.callabike.util.DateUtils;
import de.fenvonia.callabike.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TripAdapterDetails extends RecyclerView.Adapter<TripDetailsHolder> {

    /**
     * The adapter's own list. The constructor copies the given elements and setTrips swaps in a
     * shallow clone, so later adds or removes on the caller's list do not reach the adapter.
     */
    private ArrayList<TripData> trips = new ArrayList<>();
    /**
     * Root layout of the card that is currently expanded, or null. onBindViewHolder compares it by
     * reference with each holder's root.
     */
    private LinearLayout reportProblemLayout;
    private Activity hostActivity;
    /**
     * Item count before the last setTrips call. It stays 0 until then, so on the first bindings
     * every position gets the entry animation.
     */
    private int lastListSize;

    public TripAdapterDetails(final List<TripData> trips, Activity activity) {
        hostActivity = activity;
        this.trips.addAll(trips);
    }

    public void setTrips(ArrayList<TripData> trips) {
        lastListSize = this.trips.size();
        this.trips.clear();
        // clone gives a new list whose TripData objects are shared with the caller. The clear on
        // the line above only empties the list being replaced.
        this.trips = (ArrayList<TripData>) trips.clone();
    }

    @Override
    public int getItemCount() {
        return trips.size();
    }

    @Override
    public void onBindViewHolder(final TripDetailsHolder holder, int position) {
        TripData tripData = trips.get(position);
        // A recycled holder starts collapsed, whatever trip it showed before.
        if (holder.getRootLayout() == reportProblemLayout) {
            reportProblemLayout = null;
        }
        // Heights are reset on every bind because a reused holder can still carry the 110 height
        // of an expanded card.
        holder.getPastDetails().getLayoutParams().height = Utils.dpToPx(80);
        holder.getSendProblemLayout().setVisibility(View.GONE);
        holder.tripTime.setText(DateUtils.formatRentDate(tripData.getStartTime()));
        holder.tripDuration.setText(DateUtils.formatDurationInHourAndMinutes(tripData.getDuration()));
        // A price value of -1 leaves the cost text blank instead of printing an amount.
        if (tripData.getPrice().getValue() != -1) {
            String costString = tripData.getPrice().toString();
            // For English, decimal commas also become dots. A string such as "3,50 EUR" becomes
            // "3.50 €" here, while other languages get "3,50 €".
            if (Locale.getDefault().getLanguage().equals("en")) {
                holder.tripCost.setText(costString.replace("EUR", "€").replace(",", "."));
            } else {
                holder.tripCost.setText(costString.replace("EUR", "€"));
            }
        } else {
            holder.tripCost.setText("");
        }
        holder.tripLocation.setText(tripData.getTownName() + " - " + tripData.getBikeNumber());
        // Only the last row hides its divider. Both branches are needed because a reused holder
        // may arrive with either state.
        if (getItemCount() - 1 == position) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
        holder.getRootLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only on a collapsed card, so tapping a card that is already open does
                // nothing.
                if (holder.getSendProblemLayout().getVisibility() == View.GONE) {
                    // Collapse the previously opened card first. The parent check skips cards that
                    // are no longer attached. The list wraps its cards, so its height follows them.
                    if (reportProblemLayout != null && reportProblemLayout.getParent() != null) {
                        reportProblemLayout.findViewById(R.id.card_past_header).getLayoutParams().height = Utils.dpToPx(80);
                        reportProblemLayout.findViewById(R.id.send_problem_past_card).setVisibility(View.GONE);
                        reportProblemLayout.requestLayout();
                        ObjectAnimator animator = ObjectAnimator.ofFloat(reportProblemLayout, "translationY", 0, -80);
                        animator.setInterpolator(new DecelerateInterpolator());
                        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(reportProblemLayout.findViewById(R.id.card_past_send_problem_text), "alpha", 1f, 0f);
                        alphaAnimator.setDuration(160).start();
                    }
                    // Recorded before expanding, so the next tap on a different card can collapse
                    // this one.
                    reportProblemLayout = holder.getRootLayout();
                    // The header grows from the 80 set at bind time to 110. The hidden row then
                    // slides in from -80 over 320 ms while its text fades in over 500 ms.
                    holder.getPastDetails().getLayoutParams().height = Utils.dpToPx(110);
                    holder.getPastDetails().requestLayout();
                    holder.getSendProblemLayout().setVisibility(View.VISIBLE);
                    ObjectAnimator animator = ObjectAnimator.ofFloat(holder.getSendProblemLayout(), "translationY", -80, 0);
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.setDuration(320).start();
                    ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(holder.getSendProblemTextView(), "alpha", 0f, 1f);
                    alphaAnimator.setDuration(500).start();
                }
            }
        });

        // Entry animation for rows at or beyond the previous list size. For example, with
        // lastListSize 3, position 5 waits (5 - 3 + 1) * 80 = 240 ms and position 3 waits 80 ms.
        if (position >= lastListSize) {
            Rect rect = new Rect();
            holder.getRootLayout().getLocalVisibleRect(rect);
            // Kept invisible until the translation listener shows it again at start and at end, so
            // the row does not appear in place before its delayed slide.
            holder.getRootLayout().setVisibility(View.INVISIBLE);
            // Slides from the offset computed for 80 to rect.top, the top of the root's visible
            // part as filled by getLocalVisibleRect.
            ObjectAnimator translate = ObjectAnimator.ofFloat(holder.getRootLayout(), "translationY", Utils.dpToPx(80), rect.top);
            translate.setInterpolator(new DecelerateInterpolator());
            translate.setStartDelay((position - lastListSize + 1) * 80);
            translate.setDuration(450).start();
            ObjectAnimator fade = ObjectAnimator.ofFloat(holder.getRootLayout(), "alpha", 0f, 1f);
            fade.setStartDelay((position - lastListSize + 1) * 80);
            fade.setDuration(450);
            fade.start();
            translate.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    holder.getRootLayout().setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    holder.getRootLayout().setVisibility(View.VISIBLE);
                    holder.getRootLayout().clearAnimation();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
        // The bike number is captured in a final local, so the click reports the trip bound at
        // this point.
        final String bNr = tripData.getBikeNumber();
        holder.getSendProblemTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentStarter.startReportDamage(bNr, hostActivity);
            }
        });
    }

    @Override
    public void onViewDetachedFromWindow(TripDetailsHolder holder) {
        //reset animation when card is detached
        holder.getRootLayout().clearAnimation();
    }

    @Override
    public TripDetailsHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view itself. The parent only
        // supplies layout parameters.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_past_trips_detail, parent, false);
        return new TripDetailsHolder(view);
    }
}
