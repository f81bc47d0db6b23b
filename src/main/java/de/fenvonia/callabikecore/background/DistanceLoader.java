/*
 * Fetches walking directions between two fixed points in the background and reduces them to a
 * walking-time string for display. The result is null if either point is missing, empty if the
 * duration value reaches the cut-off, and otherwise the duration text from the directions
 * document.
 */
package de.fenvonia.callabikecore.background;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.google.android.gms.maps.model.LatLng;

import de.fenvonia.callabikecore.map.GMapV2Direction;

import org.w3c.dom.Document;

public class DistanceLoader extends AsyncTaskLoader<String> {

    public static final String DESTINATION_KEY = "de.fenvonia.callabikecore.background.DistanceLoader.destination";
    public static final String USER_LOCATION_KEY = "de.fenvonia.callabikecore.background.DistanceLoader.userLocation";
    private LatLng userLocation;

    /**
     * Cut-off for the duration value taken from the directions; values at or above it give an
     * empty string.
     */
    private static final int MAX_DISTANCE_DISPLAY = 3550;

    private LatLng destination;

    public DistanceLoader(Context context, LatLng userLocation, LatLng destination) {
        super(context);

        this.userLocation = userLocation;
        this.destination = destination;
    }

    @Override
    public String loadInBackground() {

        String walktime = null;
        if (userLocation != null && destination != null) {
            GMapV2Direction md = new GMapV2Direction();
            Document doc = md.getDocument(userLocation, destination, "walking");

            // For example, a duration value of 600 passes and its text is shown, while 3550 or
            // more gives an empty string.
            if (md.getDurationValue(doc) < MAX_DISTANCE_DISPLAY ) {
                walktime = md.getDurationText(doc);
            } else {
                walktime = "";
            }
        }
        return walktime;
    }
}
