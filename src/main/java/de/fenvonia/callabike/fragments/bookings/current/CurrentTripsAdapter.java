/*
 * Shows active rentals and reservations as cards in one RecyclerView list, with reservations first
 * and a separate layout for each kind chosen by getItemViewType. Rental cards count up the elapsed
 * rental time and reservation cards count down to the reservation end. Each card is driven by a
 * java.util.Timer whose ticks post text updates to the UI thread. Every timer is stored both on
 * its holder and in cardViewTimerList, so rebinding can stop the old one and clearItems or
 * cleanUpTimers can stop them all. An expired reservation cancels its timer and asks the
 * IRefreshable to reload the list.
 */
package de.fenvonia.callabike.fragments.bookings.current;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import de.fenvonia.callabike.R;
import de.fenvonia.callabike.analytics.AnalyticsStaticInjectionTarget;
import de.fenvonia.callabike.apiclient.data.Bike;
import de.fenvonia.callabike.apiclient.data.BikeCustomer;
import de.fenvonia.callabike.apiclient.data.CustomerInfo;
import de.fenvonia.callabike.apiclient.data.Reservation;
import de.fenvonia.callabike.dialogs.RentBikeConfirmDialog;
import de.fenvonia.callabike.fragments.bookings.IRefreshable;
import de.fenvonia.callabike.nav.IntentStarter;
import de.fenvonia.callabike.util.DateUtils;
import de.fenvonia.callabike.util.DialogFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class CurrentTripsAdapter extends RecyclerView.Adapter<CurrentTripsAdapter.AbstractCurrentViewHolder> {
    /**
     * The products are computed in int before widening; this fits, since a day is 86400000 ms.
     */
    private static final long DAYS_IN_MILLIS = 1000 * 60 * 60 * 24;
    private static final long HOURS_IN_MILLIS = 1000 * 60 * 60;
    private static final long MINUTES_IN_MILLIS = 1000 * 60;
    private static final long SECONDS_IN_MILLIS = 1000;
    /**
     * Holds Reservation and BikeCustomer objects together; getItemViewType and the bind methods
     * tell them apart by type and cast to match.
     */
    private ArrayList<Object> currentList = new ArrayList<>();
    /**
     * Every timer that may still be running, so it can be cancelled later.
     */
    private List<Timer> cardViewTimerList = new ArrayList<>();
    private Activity activity;
    /**
     * Told to reload when a reservation runs out.
     */
    private IRefreshable refreshable;
    /**
     * Used to show the rent confirmation dialog.
     */
    private FragmentManager childFragmentManager;

    public CurrentTripsAdapter(final Activity activity, final IRefreshable refreshable, final FragmentManager childFragmentManager) {
        this.activity = activity;
        this.refreshable = refreshable;
        this.childFragmentManager = childFragmentManager;
    }

    @Override
    public int getItemCount() {
        return currentList.size();
    }

    @Override
    public void onBindViewHolder(final AbstractCurrentViewHolder holder, final int position) {
        // The holder class follows the view type from getItemViewType, so the cast matches the
        // item at this position.
        if (holder instanceof TripCurrentViewHolder) {
            bind((TripCurrentViewHolder) holder, position);
        } else {
            bind((ReservationCurrentViewHolder) holder, position);
        }
    }

    private void bind(final TripCurrentViewHolder holder, final int position) {
        final BikeCustomer bikeCustomer = (BikeCustomer) currentList.get(position);

        // A recycled holder may still show the return text, so the non-returnable case restores
        // the label captured when the holder was created.
        if (bikeCustomer.bike.canBeReturned()) {
            holder.infoBtn.setText(activity.getResources().getString(R.string.booking_return_bike));
        } else {
            holder.infoBtn.setText(holder.infoLabel);
        }
        holder.infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Shows return help chosen by bike version and logs the screen.
                checkAndReturnBike(bikeCustomer.bike);
                AnalyticsStaticInjectionTarget.getAnalytics().sendScreen(activity, "booking-return-info");

            }
        });

        holder.problemBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                IntentStarter.startReportDamage(bikeCustomer.getBikeNumber(), activity);
            }

        });

        holder.cardViewRentTime.setText(DateUtils.formatRentDate(bikeCustomer.getRentalDate()));

        // Elapsed time is taken once at bind; later ticks add one second per tick to this snapshot
        // instead of rereading the clock.
        final long diffrInMs = Calendar.getInstance().getTimeInMillis() - bikeCustomer.getRentalDate().getTime();
        holder.cardViewCounter.setText(getTimeString(diffrInMs));

        // Every bind stops the holder's previous timer and starts another one.
        final Timer timer = replaceTimer(holder);
        // The first tick comes after one second, then one every second, and tick n shows diffrInMs
        // plus n seconds. Example: bound 90 s into a rental, after three ticks it formats 93000
        // ms, which reads as minute 2.
        timer.scheduleAtFixedRate(new TimerTask() {
            int count = 1;

            @Override
            public void run() {
                // Timer tasks run off the UI thread, so the view update is posted to it.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        holder.cardViewCounter.setText(getTimeString(diffrInMs + count * SECONDS_IN_MILLIS));
                        count++;
                    }
                });

            }

        }, SECONDS_IN_MILLIS, SECONDS_IN_MILLIS);

        // Tracked so that cleanUpTimers and replaceTimer can cancel it.
        cardViewTimerList.add(timer);

        String bikeCode;
        // For bike versions 2, 4 and 6 the card shows the customer's private code from
        // CustomerInfo instead of the code stored on the rental.
        if (bikeCustomer.bike.getVersion() == 2 || bikeCustomer.bike.getVersion() == 4 || bikeCustomer.bike.getVersion() == 6) {
            bikeCode = CustomerInfo.getCurrent().getPrivateCode();
        } else {
            bikeCode = bikeCustomer.getBikeCode();
        }

        holder.cardViewBikeCode.setText(bikeCode);
        holder.cardViewBikeNr.setText(bikeCustomer.getBikeNumber());
    }

    private void bind(final ReservationCurrentViewHolder holder, int position) {
        final Reservation reservation = (Reservation) currentList.get(position);

        holder.problemBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                IntentStarter.startReportDamage(reservation.getBikeNumber(), activity);
            }
        });

        // For reservations the time line shows when the reservation ends.
        holder.cardViewRentTime.setText(DateUtils.formatRentDate(reservation.getReservationEnd()));

        final Timer timer = replaceTimer(holder);

        // Starts at once with delay 0 and then ticks every second, recomputing the remaining time
        // from the clock on each tick.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        long diff = reservation.getReservationEnd().getTime() - Calendar.getInstance().getTimeInMillis();

                        // Once the end has passed, the card shows zero minutes and zero seconds,
                        // and this timer is stopped and dropped from the list before the list
                        // reloads.
                        if (diff <= 0) {
                            holder.cardViewCounter.setText(activity.getString(R.string.current_trips_reservation_timer_format, 0, 0));
                            timer.cancel();
                            cardViewTimerList.remove(timer);
                            refreshable.refresh();

                        } else {
                            // Only the minutes within the hour and the seconds are shown, so whole
                            // hours are dropped. Example: 125000 ms left gives 2 minutes and 5
                            // seconds.
                            long minutes = (diff % HOURS_IN_MILLIS) / MINUTES_IN_MILLIS;
                            long seconds = (diff % MINUTES_IN_MILLIS) / SECONDS_IN_MILLIS;

                            holder.cardViewCounter.setText(activity.getString(R.string.current_trips_reservation_timer_format, minutes, seconds));
                        }
                    }
                });
            }
        }, 0, SECONDS_IN_MILLIS);

        cardViewTimerList.add(timer);

        holder.cardViewBikeNr.setText(reservation.getBikeNumber());
        holder.rentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirmation for renting the reserved bike, shown through the child fragment
                // manager under the tag Rent_Dialog.
                final RentBikeConfirmDialog rentBikeConfirmDialog = RentBikeConfirmDialog.Singleton.newInstance(reservation);
                rentBikeConfirmDialog.setTitle(activity.getString(R.string.reservation_confirm_message, reservation.getBikeNumber()));
                rentBikeConfirmDialog.show(childFragmentManager, "Rent_Dialog");
            }
        });

        holder.cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming logs a reservation_cancel event and hands the bike number to
                // IntentStarter.callIn; the negative button only dismisses.
                DialogFactory.getDialogBuilder(activity)
                        .setTitle(R.string.current_trips_reservation_cancel_button)
                        .setMessage(activity.getString(R.string.reservation_cancel_message, reservation.getBikeNumber()))
                        .setPositiveButton(R.string.confirm_call_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                AnalyticsStaticInjectionTarget.getAnalytics().sendEvent("booking", "reservation_cancel");
                                IntentStarter.callIn(activity, reservation.getBikeNumber());

                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
            }
        });
    }

    /**
     * Appends rather than replaces, so calling it twice without clearItems lists items twice.
     * Reservations are added before rentals so they appear first.
     */
    public void updateItems(final ArrayList<BikeCustomer> bikeCustomers, final ArrayList<Reservation> reservations) {
        currentList.addAll(reservations);
        currentList.addAll(bikeCustomers);
        notifyDataSetChanged();
    }

    public void clearItems() {
        // Timers stop before the items are removed, so no tick writes to a card whose item is
        // gone.
        cleanUpTimers();
        currentList.clear();
        notifyDataSetChanged();
    }

    /**
     * Stops the holder's previous timer, if any, and gives the holder a new one.
     */
    private Timer replaceTimer(AbstractCurrentViewHolder holder) {
        // A recycled holder still carries the timer from its earlier binding; cancelling it stops
        // two timers from writing to one counter.
        if (holder.timer != null) {
            holder.timer.cancel();
            cardViewTimerList.remove(holder.timer);
        }
        holder.timer = new Timer();
        return holder.timer;
    }

    public void cleanUpTimers() {
        // Cancelling a java.util.Timer drops its scheduled tasks and ends its thread once any
        // running task finishes.
        for (Timer timer : cardViewTimerList) {
            timer.cancel();
        }
        cardViewTimerList.clear();
    }

    @Override
    public AbstractCurrentViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Matches the ordinals from getItemViewType; any type other than BOOKING gets the
        // reservation card.
        if (Type.BOOKING.ordinal() == viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_current_bikes, parent, false);
            return new TripCurrentViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_current_reservation, parent, false);
            return new ReservationCurrentViewHolder(view);
        }
    }

    @Override
    public int getItemViewType(final int position) {
        if (currentList.get(position) instanceof Reservation) {
            return Type.RESERVATION.ordinal();
        } else {
            return Type.BOOKING.ordinal();
        }
    }

    /**
     * Builds the days, hours and minutes text, leaving out a zero day or hour part; minutes are
     * raised by one so the count starts at 1. Example: 90061000 ms gives 1 day, 1 hour and minutes
     * (61000 / 60000) + 1 = 2.
     */
    private String getTimeString(final Long millis) {
        final long daysForCount = millis / DAYS_IN_MILLIS;
        final long hoursForCount = (millis % DAYS_IN_MILLIS) / HOURS_IN_MILLIS;
        final long minutesForCount = ((millis % HOURS_IN_MILLIS) / MINUTES_IN_MILLIS) + 1;

        String counter = activity.getString(R.string.current_trips_booking_timer_format_minutes, minutesForCount);

        if (hoursForCount != 0) {
            counter = activity.getString(R.string.current_trips_booking_timer_format_hours, hoursForCount) + " " + counter;
        }

        if (daysForCount != 0) {
            counter = activity.getString(R.string.current_trips_booking_timer_format_days, daysForCount) + " " + counter;
        }

        return counter;
    }

    private void checkAndReturnBike(Bike bike) {
        // Versions 3 and 5 get the GPS help; 1, 2 and 4 get the radio help.
        switch (bike.getVersion()) {
            case 1:
            case 2:
            case 4:
                returnRadioBike();
                break;
            case 3:
            case 5:
                returnGPSBike();
                break;
            default:
                // unknown versions get the radio return help
                returnRadioBike();
        }
    }

    /**
     * Both return dialogs only show help text with an OK button that dismisses them; nothing is
     * sent.
     */
    private void returnRadioBike() {
        DialogFactory.getDialogBuilder(activity)
                .setTitle(R.string.return_help_title)
                .setMessage(R.string.return_radio)
                .setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    private void returnGPSBike() {
        DialogFactory.getDialogBuilder(activity)
                .setTitle(R.string.return_help_title)
                .setMessage(R.string.return_gps)
                .setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    static class ReservationCurrentViewHolder extends AbstractCurrentViewHolder {
        TextView rentBtn;
        TextView cancelBtn;

        ReservationCurrentViewHolder(final View view) {
            super(view);
            rentBtn = view.findViewById(R.id.card_view_rent);
            cancelBtn = view.findViewById(R.id.card_view_cancel);
        }
    }

    static class TripCurrentViewHolder extends AbstractCurrentViewHolder {
        Button infoBtn;
        TextView cardViewBikeCode;
        CharSequence infoLabel;

        TripCurrentViewHolder(final View view) {
            super(view);
            infoBtn = view.findViewById(R.id.card_view_info_return);
            // Read from the inflated layout before any bind changes it, and used to restore the
            // button text.
            infoLabel = infoBtn.getText();
            cardViewBikeCode = view.findViewById(R.id.card_view_bike_code);
        }
    }

    /**
     * Views shared by both card layouts; timer is the one currently updating this card's counter,
     * set by replaceTimer.
     */
    static abstract class AbstractCurrentViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView cardViewRentTime;
        Button problemBtn;
        TextView cardViewCounter;
        TextView cardViewBikeNr;
        Timer timer;

        AbstractCurrentViewHolder(final View view) {
            super(view);
            cardView = view.findViewById(R.id.card_view);
            cardViewRentTime = view.findViewById(R.id.card_view_rent_time);
            problemBtn = view.findViewById(R.id.card_view_send_problem);
            cardViewCounter = view.findViewById(R.id.card_view_counter);
            cardViewBikeNr = view.findViewById(R.id.card_view_bike_number);
        }
    }

    /**
     * The ordinals serve as RecyclerView view type ids.
     */
    private enum Type {
        BOOKING, RESERVATION
    }
}
