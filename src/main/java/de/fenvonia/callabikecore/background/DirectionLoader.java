/*
 * Loads a walking-route directions document between a user location and a destination on a
 * background thread, and delivers the parsed XML DOM to whoever observes this loader. Both points
 * are fixed at construction and are read only in loadInBackground.
 */
package de.fenvonia.callabikecore.background;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.google.android.gms.maps.model.LatLng;

import de.fenvonia.callabikecore.map.GMapV2Direction;

import org.w3c.dom.Document;

public class DirectionLoader extends AsyncTaskLoader<Document> {

    /**
     * Both keys use the DistanceLoader name prefix, so they hold the same strings as that class's
     * keys.
     */
    public static final String DESTINATION_KEY = "de.fenvonia.callabikecore.background.DistanceLoader.destination";
    public static final String USER_LOCATION_KEY = "de.fenvonia.callabikecore.background.DistanceLoader.userLocation";
    private LatLng userLocation;

    private LatLng destination;

    public DirectionLoader(Context context, LatLng userLocation, LatLng destination) {
        super(context);

        this.userLocation = userLocation;
        this.destination = destination;
    }

    @Override
    public Document loadInBackground() {

        // Stays null when either point is missing, so callers must handle a null result.
        Document doc = null;
        if (userLocation != null && destination != null) {
            GMapV2Direction md = new GMapV2Direction();
            doc = md.getDocument(userLocation, destination, "walking");
        }
        return doc;
    }
}
