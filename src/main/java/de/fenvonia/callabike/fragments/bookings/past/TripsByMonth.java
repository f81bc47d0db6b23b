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
        // An unpriced trip (-1) adds -1 to the sum unchanged. Other prices are rounded to two
        // decimals before being added.
        if (trip.getPrice().getValue() == -1) {
            currentSum += -1D;
        } else {
            currentSum += MathUtil.round(trip.getPrice().getValue(), 2);
        }
    }

    public String getMonth() {
        return month;
    }

    public double getCurrentSum() {
        return currentSum;
    }

    public ArrayList<TripData> getTrips() {
        return trips;
    }
}
