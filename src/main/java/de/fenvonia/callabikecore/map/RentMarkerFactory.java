/*
 * Places rental markers on a MapControl and chooses each marker's drawable from the location's
 * state and provider flags. addMarker builds the position, adds a translucent circle under station
 * markers for which isLidl is true, then adds the marker with the icon from getIconResource. Icon
 * choice is a fixed order of checks, so the first matching condition wins.
 */
package de.fenvonia.callabikecore.map;

import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikecore.CABCoreApplication;
import de.fenvonia.callabikelib.data.RentLocation;

public class RentMarkerFactory {

    /**
     * 40 percent opacity: (int)(0.4*255) = 102.
     */
    private static final int SHADOW_ALPHA = (int)(0.4*255);
    private static final int SHADOW_RADIUS_IN_METER = 25;

    private int markerIcon = R.drawable.marker_bike_red;

    private int stationCABIcon = R.drawable.pin_station_callabike;
    private int stationStadtradHHIcon = R.drawable.pin_station_stadtradhamburg;
    private int stationKonradIcon = R.drawable.pin_station_konrad;
    private int stationLidlBikeIcon = R.drawable.pin_station_lidlbike;
    private int stationFordBikeIcon = R.drawable.pin_station_ford;
    private int stationEbikeIcon = R.drawable.pin_station_ebike;

    private int freeCABIcon = R.drawable.pin_freefloat_callabike;
    private int freeStadtradHHIcon = R.drawable.pin_freefloat_stadtradhamburg;
    private int freeKonradIcon = R.drawable.pin_freefloat_konrad;
    private int freeLidlBikeIcon = R.drawable.pin_freefloat_lidlbike;
    private int freeFordBikeIcon = R.drawable.pin_freefloat_ford;
    private int freeEbikeIcon = R.drawable.pin_freefloat_ebike;

    private int stationIcon = R.drawable.marker_station_red;
    private int emptyStationIcon = R.drawable.marker_station_grey;
    private int emptyLidlStationIcon = R.drawable.marker_station_lidlbike_grey;
    private int eBikeStationIcon = R.drawable.marker_station_yellow;

    public Marker addMarker(RentLocation bikeLocation, MapControl mapFragment) {
        LatLng pt = new LatLng(bikeLocation.posLat, bikeLocation.posLong);

        // translucent circle in the primary color under Lidl station markers
        if (bikeLocation.isLidl() && bikeLocation.isStationMarker()) {
            // The primary colour with alpha 102; the circle is added before the marker so it is
            // drawn beneath it.
            int fillColor = ColorUtils.setAlphaComponent(ContextCompat.getColor(CABCoreApplication.getAppContext(), R.color.color_primary), SHADOW_ALPHA);
            mapFragment.addCircleWithouStroke(pt, fillColor, SHADOW_RADIUS_IN_METER);
        }

        int iconId = getIconResource(bikeLocation);
        // The description becomes the marker title and the snippet stays empty.
        Marker marker = mapFragment.addMarker(pt, bikeLocation.getDescription(), "", iconId);

        return marker;
    }

    /**
     * Station markers: no free bikes gives a grey icon (a separate grey when isLidl), else any
     * free e-bike gives the yellow icon, else the provider pin. Free-floating bikes get the
     * provider pin with no empty or e-bike check. For example, a station with 0 free bikes shows
     * grey even if hasFreeEBikes is true.
     */
    public int getIconResource(RentLocation bikeLocation) {
        int iconId;
        if (bikeLocation.isStationMarker()) {
            if (bikeLocation.nrOfFreeBikes() == 0) {
                iconId = bikeLocation.isLidl() ? emptyLidlStationIcon : emptyStationIcon;
            } else if (bikeLocation.hasFreeEBikes()) {
                iconId = eBikeStationIcon;
            } else {
                Log.d("cab soap", "rentlocation flavor " + bikeLocation.getLocationStationFlavor());
                // Provider flags are tried in this order, so a location matching two of them gets
                // the first one's icon; no match falls back to the isCallaBike icon.
                if (bikeLocation.isCallaBike()) {
                    iconId = stationCABIcon;
                } else if (bikeLocation.isStadtrad()) {
                    iconId = stationStadtradHHIcon;
                } else if (bikeLocation.isKonrad()) {
                    iconId = stationKonradIcon;
                } else if (bikeLocation.isLidl()) {
                    iconId = stationLidlBikeIcon;
                } else if (bikeLocation.isFordBike()) {
                    iconId = stationFordBikeIcon;
                } else {
                    iconId = stationCABIcon;
                }
            }
        } else {
            // Same provider order and fallback as for stations, using the free-floating pins.
            if (bikeLocation.isCallaBike()) {
                iconId = freeCABIcon;
            } else if (bikeLocation.isStadtrad()) {
                iconId = freeStadtradHHIcon;
            } else if (bikeLocation.isKonrad()) {
                iconId = freeKonradIcon;
            } else if (bikeLocation.isLidl()) {
                iconId = freeLidlBikeIcon;
            } else if (bikeLocation.isFordBike()) {
                iconId = freeFordBikeIcon;
            } else {
                iconId = freeCABIcon;
            }
        }
        return iconId;
    }
}
