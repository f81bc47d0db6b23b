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
	private       boolean priced;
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
	 * A missing price (-1) adds nothing to the sum. Others are rounded to 2 places: prices 250 and
	 * -1 give 250.
	 */
	private void updateSum(TripData trip) {
		if (trip.getPrice()
		        .getValue() != -1 ) {
			currentSum += MathUtil.round(trip.getPrice()
			                                 .getValue(), 2);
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
