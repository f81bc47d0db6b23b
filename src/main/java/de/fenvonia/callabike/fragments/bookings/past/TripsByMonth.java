package de.fenvonia.callabike.fragments.bookings.past;

import de.fenvonia.callabike.apiclient.data.TripData;
import de.fenvonia.callabike.util.MathUtil;

import java.util.ArrayList;

/**
 * Groups trips under one month label. It is created with its first trip, so the list is never
 * empty.
 */
public class TripsByMonth {

    private final String month;
    private ArrayList<TripData> trips = new ArrayList<>();
    private double currentSum;
    private boolean priced;

    public TripsByMonth(String month, TripData trip) {
        this.month = month;
        this.trips.add(trip);
        updateSum(trip);
    }

    public void addTrip(TripData data) {
        trips.add(data);
        updateSum(data);
    }

    private void updateSum(TripData trip) {
        // An unpriced trip (-1) adds nothing to the sum. Other prices are rounded to two
        // decimals before being added.
        if (trip.getPrice().getValue() == -1) {
            currentSum += 0D;
        } else {
            currentSum += MathUtil.round(trip.getPrice().getValue(), 2);
            priced = true;
        }
    }

    public String getMonth() {
        return month;
    }

    /**
     * -1, which TripAdapter shows as no amount, while no trip of the month has a price.
     */
    public double getCurrentSum() {
        return priced ? currentSum : -1;
    }

    public ArrayList<TripData> getTrips() {
        return trips;
    }
}
