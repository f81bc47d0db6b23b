/*
 * Describes one bike a customer has rented: the nested Bike, its opening code and the trip
 * duration in seconds, from which getRentalDate works out the start time.
 */
package de.fenvonia.callabikelib.data;

import de.fenvonia.callabikelib.lib.CABObject;

import java.util.Date;

import org.fenvonia.ksoap2.serialization.SoapObject;
import org.fenvonia.ksoap2.serialization.SoapPrimitive;

public class BikeCustomer extends CABObject {
    public Bike bike;

    private String bikeCode;   // the four digit bike code
    private Date rentalDate;
    private long duration;  // [.s] - trip duration

    public BikeCustomer(SoapObject soapObject) {
        super(soapObject);
    }

    /**
     * Builds a local rental with fixed values: a 42-second duration, the code "4242" and a start
     * time of now.
     */
    public BikeCustomer(Bike bike) {
        this.bike = bike;

        duration = 42;
        rentalDate = new Date();
        bikeCode = "4242";
    }

    @Override
    protected void readFromResponse(SoapObject soapObject) {

        SoapObject so = (SoapObject) soapObject.getProperty("Bike");
        bike = new Bike(so);
        // The opening code is copied only when it is a primitive value; otherwise bikeCode stays
        // null.
        Object p = soapObject.getProperty("OpeningCode");
        if (p.getClass() == SoapPrimitive.class) {
            bikeCode = ((SoapPrimitive) soapObject.getProperty("OpeningCode")).toString();
        }
        duration = Long.parseLong(((SoapPrimitive) soapObject.getProperty("TripDuration")).toString());
    }

    protected String getDefaultName() {
        return "Type_BikeCustomer";
    }

    /**
     * For a parsed rental rentalDate starts null, so the first call sets it to now minus the
     * duration, e.g. 600 s gives ten minutes ago, and later calls return that cached date.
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

    /**
     * get the duration of this rent
     *
     * @return amount of time bike is rented in seconds
     */
    public long getDuration() {
        return duration;
    }
}
