/*
 * A location where bikes can be rented, extending BikeLocation with its list of free bikes and a
 * STATION_FLAVOR value. readFromResponse lets the base class parse the coordinates first, then
 * sets the flavor to LIDLBIKE inside a circle around a fixed Berlin point, or else from the
 * MarkeID of the first free bike. It marks the location a return location when a station radius is
 * present. Each is... check compares locationFlavor with one flavor.
 */
package de.fenvonia.callabikelib.data;

import android.location.Location;
import android.util.Log;

import de.fenvonia.callabikelib.lib.CABServiceHelper;
import de.fenvonia.callabikelib.lib.CABServiceHelper.STATION_FLAVOR;

import java.util.ArrayList;
import java.util.List;

import org.fenvonia.ksoap2.serialization.SoapObject;
import org.fenvonia.ksoap2.serialization.SoapPrimitive;

public class RentLocation extends BikeLocation {

    private static final long serialVersionUID = -1233089607125205762L;

    // Berlin Fernsehturm is used as center for the Lidl-Bike bounding circle
    private static final double BERLIN_FERNSEHTURM_LAT = 52.52093;
    private static final double BERLIN_FERNSEHTURM_LONG = 13.409723;
    /**
     * The radius is in meters, matching what Location.distanceBetween reports.
     */
    private static final int BERLIN_RADIUS_IN_M = 25000;

    /**
     * MarkeID values compared with a bike's MarkeID in extractMarkerIdFromSoap.
     */
    private static final int CAB_MARKER_ID = 1312;
    private static final int STADTRADHH_MARKER_ID = 1672;
    private static final int LIDLBIKE_MARKER_ID = 3914;
    private static final int FORDBIKE_MARKER_ID = 3931;
    private static final int KONRAD_MARKER_ID = 1768;

    private ArrayList<Bike> freeBikes;
    private boolean isReturnLocation;

    /**
     * Logs at info level on every call.
     */
    public STATION_FLAVOR getLocationStationFlavor() {
        Log.i("cab station", "rent location " + locationFlavor);
        return locationFlavor;
    }

    /**
     * A missing MarkeID maps to STADTRADHH, while 1312 and any unlisted ID map to CALLABIKE;
     * "3931", for example, gives FORDBIKE. Non-numeric text makes Integer.valueOf throw
     * NumberFormatException.
     */
    private STATION_FLAVOR extractMarkerIdFromSoap(SoapObject location) {
        STATION_FLAVOR locationFlavor = CABServiceHelper.STATION_FLAVOR.CALLABIKE;
        String strMarkerID = location.getStringProperty("MarkeID");

        if (strMarkerID != null) {
            Log.d("markerId", "MARKERID " + strMarkerID);
            int markerID = Integer.valueOf(strMarkerID);
            switch (markerID) {
                case STADTRADHH_MARKER_ID:
                    locationFlavor = STATION_FLAVOR.STADTRADHH;
                    break;
                case LIDLBIKE_MARKER_ID:
                    locationFlavor = STATION_FLAVOR.LIDLBIKE;
                    break;
                case FORDBIKE_MARKER_ID:
                    locationFlavor = STATION_FLAVOR.FORDBIKE;
                    break;
                case KONRAD_MARKER_ID:
                    locationFlavor = STATION_FLAVOR.KONRAD;
                    break;
                default:
                case CAB_MARKER_ID:
                    locationFlavor = STATION_FLAVOR.CALLABIKE;
                    break;
            }
        } else {
            locationFlavor = STATION_FLAVOR.STADTRADHH;
        }

        return locationFlavor;
    }

    public boolean isCallaBike() {
        return this.locationFlavor == STATION_FLAVOR.CALLABIKE;
    }

    public boolean isStadtrad() {
        return this.locationFlavor == STATION_FLAVOR.STADTRADHH;
    }

    public boolean isLidl() {
        return this.locationFlavor == STATION_FLAVOR.LIDLBIKE;
    }

    public boolean isFordBike() {
        return this.locationFlavor == STATION_FLAVOR.FORDBIKE;
    }

    public boolean isKonrad() {
        return this.locationFlavor == STATION_FLAVOR.KONRAD;
    }

    public RentLocation(SoapObject location) {
        super(location);
    }

    @Override
    protected void readFromResponse(SoapObject req) {
        // Must run first: the distance check below needs posLat and posLong from the base class.
        super.readFromResponse(req);

        Log.d("cab", "rentlocation " + req.toString());

        float[] results = new float[2];
        Location.distanceBetween(BERLIN_FERNSEHTURM_LAT, BERLIN_FERNSEHTURM_LONG, posLat, posLong, results);
        // results[0] holds the distance in meters; a station 10 km from the center falls inside
        // the 25000 m circle.
        if (results[0] < BERLIN_RADIUS_IN_M) {
            locationFlavor = STATION_FLAVOR.LIDLBIKE;
        }

        freeBikes = new ArrayList<Bike>(0);

        List<SoapObject> bikes = req.getPropertyList("FreeBikes");
        for (SoapObject bike : bikes) {
            freeBikes.add(new Bike(bike));

            // Only the first bike decides the flavor, and only if the Berlin check left it null; a
            // location with no free bikes gets no flavor here.
            if (locationFlavor == null) {
                locationFlavor = extractMarkerIdFromSoap(bike);
            }
            Log.d("cab", "rent flavor " + locationFlavor);
        }

        SoapPrimitive radius = (SoapPrimitive) req.getPropertyOrNull("virtStationRadius");
        // The presence of the property is enough, so a radius of 0 still counts as a return
        // location, though isVirtualStation would say false.
        isReturnLocation = radius != null;
    }

    public ArrayList<Bike> getFreeBikes() {
        return freeBikes;
    }

    @Override
    public int nrOfFreeBikes() {
        return freeBikes.size();
    }

    /**
     * @return true, if the location can be used to return a bike.
     */
    public boolean isReturnLocation() {
        return isReturnLocation;
    }

    /**
     * @return true, if the location represents a fixed station.
     */
    public boolean isStationMarker() {
        // A fixed station has a positive slot count or accepts returns.
        return getMaxSlots() > 0 || isReturnLocation();
    }

    /**
     * Stops at the first pedelec; an empty list gives false.
     */
    public boolean hasFreeEBikes() {
        boolean result = false;

        for (Bike bike : freeBikes) {
            if (bike.isPedelec()) {
                result = true;
                break;
            }
        }

        return result;
    }

}
