/*
 * Reads one trip record from a SOAP response: BikeNumber, MarkeName and TownName strings, start
 * and end timestamps and a nested price. It reports the trip length in milliseconds.
 */
package de.fenvonia.callabike.apiclient.data;

import de.fenvonia.callabike.apiclient.lib.CABObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.fenvonia.ksoap2.serialization.SoapObject;

import timber.log.Timber;

public class TripData extends CABObject {
    private String bikeNumber;

    private String markeName;

    private String townName;

    private Date startTime;

    private Date endTime;

    private Price price;

    public TripData() {
    }

    public TripData(SoapObject response) {
        super(response);
    }

    @Override
    protected void readFromResponse(SoapObject response) {
        bikeNumber = response.getStringProperty("BikeNumber");
        markeName = response.getStringProperty("MarkeName");
        townName = response.getStringProperty("TownName");

        // StartTime and EndTime use the same offset pattern, each in its own try block. An
        // unparseable value is logged and leaves that field unset, without stopping the rest of
        // the read.
        String startTimeStamp = response.getProperty("StartTime").toString();
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

        try {
            startTime = dateFormatter.parse(startTimeStamp);
        } catch (ParseException e) {
            Timber.e(e);
        }

        String endTimeStamp = response.getProperty("EndTime").toString();
        try {
            endTime = dateFormatter.parse(endTimeStamp);
        } catch (ParseException e) {
            Timber.e(e);
        }

        // Any failure reading TripPrice, including a ClassCastException when it is not a
        // SoapObject, falls back to Price(-1, ""), which toString shows as "-0.01 ".
        try {
            SoapObject priceObject = (SoapObject) response.getProperty("TripPrice");
            price = new Price(priceObject);
        } catch (Exception e) {
            Timber.e(e);
            price = new Price(-1, "");
        }
    }

    public String getBikeNumber() {
        return bikeNumber;
    }

    public String getMarkeName() {
        return markeName;
    }

    public String getTownName() {
        return townName;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public long getDuration() {
        // Both times must be set, or this throws NullPointerException. A 30-minute trip gives
        // 1,800,000.
        return endTime.getTime() - startTime.getTime();
    }

    public Price getPrice() {
        return price;
    }

    @Override
    protected String getDefaultName() {
        return "Type_TripData";
    }
}
