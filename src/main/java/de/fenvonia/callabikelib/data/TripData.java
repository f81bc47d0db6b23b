/*
 * Reads one trip from a SOAP response: bike number, MarkeName and town as strings, start and end
 * as dates, and the trip price. The getters expose these values, and getDuration computes the trip
 * length in milliseconds from the two dates.
 */
package de.fenvonia.callabikelib.data;

import de.fenvonia.callabikelib.lib.CABObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.fenvonia.ksoap2.serialization.SoapObject;

/**
 * Represents a CaB outing.
 * 
 */
public class TripData extends CABObject {

    private Price      price;
    private Date       endTime;
    private Date       startTime;
    private String     townName;
    private String     bikeNumber;
    private String     markeName;
    
    public TripData() {
        super();
    }
    
    public TripData(SoapObject resp) {
        super(resp);
    }
    
    @Override
    protected void readFromResponse(SoapObject resp) {
        bikeNumber  = resp.getStringProperty("BikeNumber");
        markeName   = resp.getStringProperty("MarkeName");
        townName    = resp.getStringProperty("TownName");
        // The raw property's text is parsed, and the same formatter is reused for EndTime below.
        String tmpStr = resp.getProperty("StartTime").toString();
        // Pattern Z reads a numeric offset written like +0100 after the seconds.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        try {
            startTime = df.parse(tmpStr);
        } catch (ParseException e) {
            // On a parse failure only the stack trace is printed, and startTime is left null.
            e.printStackTrace();
        }

        tmpStr    = resp.getProperty("EndTime").toString();
        try {
            endTime   = df.parse(tmpStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        
        try {
            price = new Price((SoapObject) resp.getProperty("TripPrice"));
        } catch (Exception e) {
        	e.printStackTrace();
            // The placeholder Price is built from -1 and an empty string.
            price = new Price(-1, "");
        }
    }
    
    @Override
    protected String getDefaultName() {
        return "Type_TripData";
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
        // Date.getTime returns epoch milliseconds, so a start at 10:00 and an end at 10:30 give
        // 1800000.
        long diff = endTime.getTime() - startTime.getTime();
        
        return diff;
    }
    
    public Price getPrice() {
        return price;
    }
    
}
