/*
 * Builds a walking-route document between two points in the background through the loader
 * framework, with both points fixed when the loader is constructed. The request itself is handed
 * to GMapV2Direction.getDocument, and its result is delivered unchanged.
 */
package de.fenvonia.callabike.background;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.google.android.gms.maps.model.LatLng;

import de.fenvonia.callabike.map.GMapV2Direction;

import org.w3c.dom.Document;

public class DirectionLoader extends AsyncTaskLoader<Document> {

    // Keys for bundle
    public final static String USER_LOCATION_KEY = "de.fenvonia.callabike.background.DistanceLoader.userLocation";
    public final static String DESTINATION_KEY = "de.fenvonia.callabike.background.DistanceLoader.destination";

    private LatLng userLocation;
    private LatLng destination;

    public DirectionLoader(Context context, LatLng userLocation, LatLng destination) {
        super(context);
        this.userLocation = userLocation;
        this.destination = destination;
    }

    @Override
    public Document loadInBackground() {
        // If either point is missing, no request is made and the loader delivers null, so callers
        // must handle a null document.
        if(userLocation != null && destination != null) {
            GMapV2Direction md = new GMapV2Direction();
            Document doc = md.getDocument(userLocation, destination, "walking");
            return doc;
        }
        return null;
    }
}
