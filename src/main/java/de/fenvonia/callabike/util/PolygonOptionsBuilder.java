/*
 * Builds map polygons for no-go zones in two ways. build returns one polygon covering the globe
 * with each zone cut out as a hole, so the fill lands outside the zones. buildNoGoZone instead
 * adds every zone to the map through MapControl as its own filled polygon. Both take colours and
 * the resource-defined stroke width from preparePolygon.
 */
package de.fenvonia.callabike.util;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import de.fenvonia.callabike.App;
import de.fenvonia.callabike.R;
import de.fenvonia.callabike.map.MapControl;

import java.util.ArrayList;
import java.util.Arrays;

public class PolygonOptionsBuilder {

    public PolygonOptions build(ArrayList<ArrayList<LatLng>> noGoZones,
            int strokeColor, int fillColor) {

        PolygonOptions polygonOptions = preparePolygon(strokeColor, fillColor);

        polygonOptions.addAll(worldPoints());

        for(ArrayList<LatLng> noGoZone : noGoZones) {
            polygonOptions.addHole(noGoZone);
        }

        return polygonOptions;
    }

    /**
     * Every zone is added to the map, but only the last polygon is returned, and null when the
     * list is empty.
     */
    public Polygon buildNoGoZone(ArrayList<ArrayList<LatLng>> noGoZones, MapControl mapControl,
            int strokeColor, int fillColor) {

        Polygon polygon = null;
        for (ArrayList<LatLng> noGoZone : noGoZones) {
            PolygonOptions polygonOptions = preparePolygon(strokeColor, fillColor);

            polygonOptions.addAll(noGoZone);

            polygon = mapControl.addPolygon(polygonOptions);
        }
        return polygon;
    }

    private PolygonOptions preparePolygon(int strokeColor, int fillColor) {
        PolygonOptions polygonOptions = new PolygonOptions();

        polygonOptions.strokeColor(strokeColor);

        polygonOptions.fillColor(fillColor);

        // The width comes from a string resource; a value that is not a number makes parseFloat
        // throw NumberFormatException.
        polygonOptions.strokeWidth(Float.valueOf(
                Float.parseFloat(App.getAppContext().getResources().getString(
                R.string.polygon_stroke_width))
        ));

        return polygonOptions;
    }

    /**
     * Outer ring near the edges of the map, kept at 89.9 degrees latitude and 179.9 degrees
     * longitude rather than the exact poles and antimeridian.
     */
    private ArrayList<LatLng> worldPoints() {
        return new ArrayList<>(Arrays.asList(new LatLng(0, -180),
                new LatLng(-89.9f, -179.9f),
                new LatLng(-89.9f, 0),
                new LatLng(-89.9f, 179.9f),
                new LatLng(0, 179.9f),
                new LatLng(89.9f, 179.9f),
                new LatLng(89.9f, 0),
                new LatLng(89.9f, -179.9f),
                new LatLng(0, -179.9f)));
    }

}
