/*
 * Pages through a trip list by holding the offset and count sent in each request, plus a fixed
 * start-time cut-off two years back. resetLimit returns to the first twenty entries, and each
 * setup method moves the offset past the page just requested before setting the next page size.
 */
package de.fenvonia.callabikelib.data;

import com.seltetec.core.DateUtils;

import de.fenvonia.callabikelib.lib.CABObject;

import java.util.Calendar;

import org.fenvonia.ksoap2.serialization.SoapObject;

/**
 * Represents the count and starting entry for the list of trips.
 * 
 * Default settings: the first twenty outings
 */
public class TripLimits extends CABObject {

    public  static final int MAX_COUNT = 20;
    /**
     * Computed once when the class loads, so a long-running process keeps the same cut-off.
     */
    private static final Calendar START_TIME_LIMIT = Calendar.getInstance();
    static {
    	START_TIME_LIMIT.add(Calendar.YEAR, -2);
    }
    
    private int firstEntry = 0;
    private int entryCount = MAX_COUNT;
    
    public TripLimits() {
        super();
    }
    
    public TripLimits(final SoapObject sResp) {
        super(sResp);
    }
    
    @Override
    protected void readFromResponse(final SoapObject sResp) {
        // no conversion necessary, we know these values.
    }

    /**
     * Starting from 0 and 20, this gives firstEntry 20 and entryCount 10, and a second call gives
     * 30 and 10.
     */
    public void setupForNext() {
        firstEntry += entryCount;
        
        entryCount = MAX_COUNT / 2;
    }
    
    public void resetLimit() {
        firstEntry = 0;
        entryCount = MAX_COUNT;
    }
    
    public void setupForNextTrips() {
        firstEntry += entryCount;

        // Same offset step as setupForNext, but the page size stays at 20, so 0 and 20 become 20
        // and 20.
        entryCount = MAX_COUNT;
    }
    
    @Override
    public SoapObject createRequestObject() {
        final SoapObject base = super.createRequestObject();
        
        // Both numbers are sent as decimal strings.
        base.addProperty("FirstEntry", Integer.toString(firstEntry));
        base.addProperty("EntryCount", Integer.toString(entryCount));
        base.addProperty("StartTime", DateUtils.toISO8601(START_TIME_LIMIT));
        
        return base;
    }
    
    @Override
    protected String getDefaultName() {
        return "Type_TripLimits";
    }
}
