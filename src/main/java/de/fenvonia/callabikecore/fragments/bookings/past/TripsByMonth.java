package de.fenvonia.callabikecore.fragments.bookings.past;

import de.fenvonia.callabikecore.util.MathUtil;
import de.fenvonia.callabikelib.data.TripData;

import java.util.ArrayList;

/**
 * Trips of one "MMyyyy" month in arrival order, with a running sum in the same units as the price
 * values.
 */
public class TripsByMonth {

	private final String        month;
	private       double currentSum;
	private       ArrayList<TripData> trips = new ArrayList<>();

	public TripsByMonth(String month, TripData firstTrip) {
		this.month = month;
		trips.add(firstTrip);
		updateSum(firstTrip);
	}

	public void addTrip(TripData trip) {
		trips.add(trip);
		updateSum(trip);
	}

	/**
	 * A missing price (-1) adds -1 to the sum. Others are rounded to 2 places: prices 250 and -1
	 * give 249.
	 */
	private void updateSum(TripData trip) {
		if (trip.getPrice()
		        .getValue() == -1 ) {
			currentSum += -1;
		} else {
			currentSum += MathUtil.round(trip.getPrice()
			                                 .getValue(), 2);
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
