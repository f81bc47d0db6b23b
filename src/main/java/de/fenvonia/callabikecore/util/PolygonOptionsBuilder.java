/*
 * Builds map polygon options that shade everything outside the given areas. The outer outline
 * spans nearly the whole globe, and each supplied coordinate list is cut out of it as a hole.
 * Stroke and fill colors come from the caller, and the stroke width comes from a string resource
 * parsed as a float.
 */
package de.fenvonia.callabikecore.util;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikecore.CABCoreApplication;

import java.util.ArrayList;
import java.util.Arrays;

public class PolygonOptionsBuilder
{
    public PolygonOptions buildInverted(ArrayList<ArrayList<LatLng>> coordinates, int strokeColor, int fillColor)
    {
        PolygonOptions polygonOptions = preparePolygon(strokeColor, fillColor);

            // The world ring forms the outer outline, and the caller's areas are added separately
            // below as holes.
            polygonOptions.addAll(worldPoints());

        for (int i = 0; i < coordinates.size(); i++)
        {
            addCoordonates(polygonOptions, coordinates.get(i));
        }

        return polygonOptions;
    }

    private PolygonOptions preparePolygon(int strokeColor, int fillColor){
        PolygonOptions polygonOptions = new PolygonOptions();

        polygonOptions.strokeColor(strokeColor);
        polygonOptions.fillColor(fillColor);

        // Throws NumberFormatException if the resource text is not a valid number.
        Float strokeWidth = Float.parseFloat(CABCoreApplication.getAppContext().getResources()
                .getString(R.string.polygon_stroke_width));

        polygonOptions.strokeWidth(strokeWidth);

        return polygonOptions;
    }

    private ArrayList<LatLng> worldPoints()
    {
        // Nine points walk the globe's edge. They start on the equator at longitude -180, run
        // along latitude -89.9 out to longitude 179.9, up that edge to latitude 89.9, back along
        // it, and down to (0, -179.9). The points at longitude 0 split each long span.
        float delta = 0.1f;

        return new ArrayList<>(Arrays.asList(new LatLng(0, -180),new LatLng(-90 + delta, -180 + delta), new LatLng(-90 + delta, 0)
                , new LatLng(-90 + delta, 180 - delta)
                , new LatLng(0, 180 - delta), new LatLng(90 - delta, 180 - delta), new LatLng(90 - delta, 0)
                ,new LatLng(90 - delta, -180 + delta),new LatLng(0, -180 + delta)));
    }

    private void addCoordonates(PolygonOptions polygonOptions, ArrayList<LatLng> coordinates)
    {
        // Each list is copied into a new list before it becomes a hole, so later changes to the
        // caller's list do not reach the hole.
        ArrayList<LatLng> hole = new ArrayList<>();
        for (int i = 0; i < coordinates.size(); i++)
        {
            hole.add(coordinates.get(i));

        }
        polygonOptions.addHole(hole);
    }




}
