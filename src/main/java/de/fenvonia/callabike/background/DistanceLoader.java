/*
 * Produces, in the background, a display text for the walking duration between two points fixed at
 * construction. It fetches a route document through GMapV2Direction, reads its numeric duration
 * value and returns that document's duration text only when the value lies in the display range.
 */
package de.fenvonia.callabike.background;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.google.android.gms.maps.model.LatLng;

import de.fenvonia.callabike.map.GMapV2Direction;

import org.w3c.dom.Document;

public class DistanceLoader extends AsyncTaskLoader<String> {

    // Keys for bundle
    public final static String USER_LOCATION_KEY = "de.fenvonia.callabike.background.DistanceLoader.userLocation";
    public final static String DESTINATION_KEY = "de.fenvonia.callabike.background.DistanceLoader.destination";

    private LatLng userLocation;
    private LatLng destination;

    /**
     * The range is half-open: MIN_DISTANCE_DISPLAY is included and MAX_DISTANCE_DISPLAY is
     * excluded.
     */
    private final static int MIN_DISTANCE_DISPLAY = 1;
    private final static int MAX_DISTANCE_DISPLAY = 3550;

    public DistanceLoader(Context context, LatLng userLocation, LatLng destination) {
        super(context);
        this.userLocation = userLocation;
        this.destination = destination;
    }

    @Override
    public String loadInBackground() {
        // A missing point yields null, while an out-of-range value yields an empty string, so
        // callers can tell the two apart.
        if(userLocation != null && destination != null) {
            GMapV2Direction md = new GMapV2Direction();
            Document doc = md.getDocument(userLocation, destination, "walking");
            int currentDistance = md.getDurationValue(doc);
            // For example, a value of 0 gives "", 3549 gives the text and 3550 gives "".
            if(MIN_DISTANCE_DISPLAY <= currentDistance && currentDistance < MAX_DISTANCE_DISPLAY) {
                return md.getDurationText(doc);
            }
            else return "";
        }
        return null;
    }
}
