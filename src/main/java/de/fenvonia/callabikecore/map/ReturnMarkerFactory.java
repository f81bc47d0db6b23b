/*
 * Adds return-location markers to a MapControl, using a grey icon for locations flagged isOutside
 * and the normal return icon for all others.
 */
package de.fenvonia.callabikecore.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikelib.data.ReturnLocation;

public class ReturnMarkerFactory {

    public Marker addMarker(ReturnLocation bikeLocation, MapControl mapFragment) {
        int iconId = (bikeLocation.isOutside()) ? R.drawable.marker_return_grey : R.drawable.marker_return;

        return mapFragment.addMarker(new LatLng(bikeLocation.posLat, bikeLocation.posLong), bikeLocation.getDescription(), "", iconId);
    }
}
