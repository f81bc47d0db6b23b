package de.fenvonia.callabikecore.fragments.bookings.current;

import java.util.TimerTask;

/**
 * A timer task bound to one view holder. Its count starts at 1 and is kept across runs.
 */
class CurrentTripsAdapter$3 extends TimerTask {
    final /* synthetic */ CurrentTripsAdapter this$0;
    final /* synthetic */ long val$days;
    final /* synthetic */ long val$diffrInMs;
    int count;
    final /* synthetic */ CurrentTripsAdapter.TripCurrentViewHolder val$holder;

    CurrentTripsAdapter$3(CurrentTripsAdapter this$0, long l, long l2, CurrentTripsAdapter.TripCurrentViewHolder tripCurrentViewHolder) {
        this.this$0 = this$0;
        this.count = 1;
        this.val$diffrInMs = l;
        this.val$days = l2;
        this.val$holder = tripCurrentViewHolder;
    }

    @Override
    public void run() {
        // TimerTask runs off the main thread, so the view work is handed to the activity's UI
        // thread.
        this.this$0.activity.runOnUiThread(new CurrentTripsAdapter$3$1(this));
    }
}
