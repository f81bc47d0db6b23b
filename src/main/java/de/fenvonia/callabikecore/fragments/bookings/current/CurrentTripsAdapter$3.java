/*
 * A TimerTask that holds an adapter, a view holder and two time values. Each run hands a
 * CurrentTripsAdapter$3$1 to the adapter's activity, so that work happens on the UI thread.
 */
package de.fenvonia.callabikecore.fragments.bookings.current;

import java.util.TimerTask;

class CurrentTripsAdapter$3 extends TimerTask {
    final /* synthetic */ CurrentTripsAdapter adapter;
    final /* synthetic */ long days;
    final /* synthetic */ long diffrInMs;
    int count;
    final /* synthetic */ CurrentTripsAdapter.TripCurrentViewHolder holder;

    CurrentTripsAdapter$3(CurrentTripsAdapter adapter, long diffrInMs, long days, CurrentTripsAdapter.TripCurrentViewHolder holder) {
        this.adapter = adapter;
        // count starts at 1 and, unlike the other fields, is not final.
        this.count = 1;
        this.diffrInMs = diffrInMs;
        this.days = days;
        this.holder = holder;
    }

    @Override
    public void run() {
        this.adapter.activity.runOnUiThread(new CurrentTripsAdapter$3$1(this));
    }
}
