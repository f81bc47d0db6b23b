/*
 * Holds paging bounds for a trip-list request and sends them as FirstEntry and EntryCount strings.
 * Nothing is read back from a response.
 */
package de.fenvonia.callabike.apiclient.data;

import de.fenvonia.callabike.apiclient.lib.CABObject;

import org.fenvonia.ksoap2.serialization.SoapObject;

public class TripLimits extends CABObject {

    public static final int MAX_COUNT = 20;

    private int firstEntry = 0;

    private int entryCount = MAX_COUNT;

    public void resetLimit() {
        firstEntry = 0;
        entryCount = MAX_COUNT;
    }

    public void setupForNextTrips() {
        // Advances one page: starting from the defaults, successive calls give first entries 20,
        // 40 and 60, each with count 20. resetLimit returns to 0.
        firstEntry += entryCount;
        entryCount = MAX_COUNT;
    }

    @Override
    protected void readFromResponse(SoapObject response) {

    }

    @Override
    public SoapObject createRequestObject() {
        SoapObject result = super.createRequestObject();
        result.addProperty("FirstEntry", Integer.toString(firstEntry));
        result.addProperty("EntryCount", Integer.toString(entryCount));
        return result;
    }

    @Override
    protected String getDefaultName() {
        return "Type_TripLimits";
    }
}
