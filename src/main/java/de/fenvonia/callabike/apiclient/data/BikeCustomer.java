/*
 * Bike that a customer currently has rented, parsed from a SOAP response. The response supplies a
 * nested Bike, an optional opening code and the trip duration in seconds. The rental start is not
 * in the response; getRentalDate computes it from the duration the first time it is asked for. A
 * second constructor fills fixed values for mocking.
 */
package de.fenvonia.callabike.apiclient.data;

import de.fenvonia.callabike.apiclient.lib.CABObject;

import java.util.Date;

import org.fenvonia.ksoap2.serialization.SoapObject;
import org.fenvonia.ksoap2.serialization.SoapPrimitive;

public class BikeCustomer extends CABObject {

	public Bike bike;

	private Date rentalDate;

	private String bikeCode;

	private long duration;

	public BikeCustomer(SoapObject result) {
		super(result);
	}

	public BikeCustomer(Bike bike) {
		// For Mocking
		this.bike = bike;
		this.duration = 42;
		this.rentalDate = new Date();
		this.bikeCode = "4242";
	}

	@Override
	protected void readFromResponse(SoapObject result) {
		SoapObject bikeResult = (SoapObject) result.getProperty("Bike");
		this.bike = new Bike(bikeResult);
		// The code is only kept when the property is exactly a SoapPrimitive, which excludes
		// subclasses. Otherwise bikeCode stays null.
		if (result.getProperty("OpeningCode").getClass() == SoapPrimitive.class)
			this.bikeCode = ((SoapPrimitive) result.getProperty("OpeningCode")).toString();
		// TripDuration must be a decimal integer; non-numeric text makes Long.parseLong throw.
		this.duration = Long.parseLong(((SoapPrimitive) result.getProperty("TripDuration")).toString());
	}

	/**
	 * Computed once and cached, so it reflects the moment of the first call. For example, a
	 * duration of 120 gives now minus 120000 ms, and later calls return that same Date.
	 */
	public Date getRentalDate() {
		if (rentalDate == null) {
			rentalDate = new Date(System.currentTimeMillis() - duration * 1000);
		}
		return rentalDate;
	}

	public String getBikeNumber() {
		return bike.getBikeNumber();
	}

	public String getBikeCode() {
		return bikeCode;
	}

	public long getDuration() {
		return duration;
	}

	@Override
	protected String getDefaultName() {
		return "Type_BikeCustomer";
	}

}
