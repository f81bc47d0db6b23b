/*
 * Wraps a GoogleMap so callers can move the camera, draw markers, circles and polygons, and
 * measure distances without touching the map directly. The listener setters pass straight to the
 * map when one is present; when map is null they park the listener in a field instead.
 * setListeners later hands each parked listener to the map and clears it. Reads of camera position
 * and zoom fall back to null or a default when there is no map, while the drawing and moving
 * methods assume a map is present.
 */
package de.fenvonia.callabike.map;

import android.graphics.Color;
import android.location.Location;

import com.seltetec.core.debug.TraceLog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * ************************************************************************
 * Google Maps Assistant class
 * ************************************************************************
 */
public class MapControl {
    /**
     * Zoom reported by currentZoomLevel when no map is attached, and therefore used by
     * moveTo(coord) in that case.
     */
    private static float DefaultZoomLevel = 14.0f;

    public GoogleMap map;
    public LatLng locationMarkerLocation;

    /**
     * Listeners parked here only when a setter ran while map was null; setListeners moves them
     * onto the map.
     */
    GoogleMap.OnCameraChangeListener changeListener;
    GoogleMap.OnMarkerClickListener onClickListener;
    GoogleMap.OnInfoWindowClickListener onWindowClickListener;
    GoogleMap.InfoWindowAdapter windowAdapter;

    public MapControl(GoogleMap map) {
        this.map = map;
    }

    /**
     * Call once map is non-null. Each parked listener is applied and its field nulled, so a later
     * call re-applies nothing. If one map call throws, the trace is printed and the listeners
     * after it stay parked for the next call.
     */
    public void setListeners() {
        try {
            if (null != changeListener) {
                map.setOnCameraChangeListener(changeListener);
                changeListener = null;
            }
            if (null != onClickListener) {
                map.setOnMarkerClickListener(onClickListener);
                onClickListener = null;
            }
            if (null != onWindowClickListener) {
                map.setOnInfoWindowClickListener(onWindowClickListener);
                onWindowClickListener = null;
            }
            if (null != windowAdapter) {
                map.setInfoWindowAdapter(windowAdapter);
                windowAdapter = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public LatLng locationMarkerPosition() {
        return locationMarkerLocation;
    }

    public void setLocationMarkerLocation(LatLng location) {
        locationMarkerLocation = location;
    }

    /**
     * Removes every marker, circle and polygon on the map, not only markers; does nothing without
     * a map.
     */
    public void clearMarkers() {
        if (null != map) {
            map.clear();
        }
    }

    public void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener listener) {
        if (map == null) {
            changeListener = listener;
        } else {
            map.setOnCameraChangeListener(listener);
        }
    }

    public void setMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
        if (map == null) {
            onClickListener = listener;
        } else {
            map.setOnMarkerClickListener(listener);
        }
    }

    public void setInfoClickListener(GoogleMap.OnInfoWindowClickListener onWindowClickListener) {
        if (null == map) {
            this.onWindowClickListener = onWindowClickListener;
        } else {
            map.setOnInfoWindowClickListener(onWindowClickListener);
        }
    }

    public void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter windowAdapter) {
        if (null == map) {
            this.windowAdapter = windowAdapter;
        } else {
            map.setInfoWindowAdapter(windowAdapter);
        }
    }

    /**
     * A northeast latitude within 0.01 degrees of the equator is treated as no usable region; for
     * example 0.005 yields null, as does a null region.
     */
    private LatLngBounds visibleBounds() {
        VisibleRegion visibleRegion = map.getProjection().getVisibleRegion();
        LatLngBounds bounds = null;
        if (visibleRegion != null) {
            bounds = visibleRegion.latLngBounds;
            if (Math.abs(bounds.northeast.latitude) < 0.01) {
                bounds = null;
            }
        }
        return bounds;
    }

    public LatLng currentCameraPosition() {
        return (null == map) ? null : map.getCameraPosition().target;
    }

    /**
     * Falls back to 14 when there is no map, so callers always get a usable zoom.
     */
    public float currentZoomLevel() {
        return (null == map) ? DefaultZoomLevel : map.getCameraPosition().zoom;
    }

    /**
     * Animates the camera, whereas moveTo jumps; both need a non-null map and coordinate, since
     * coord is logged before the call.
     */
    public void zoomTo(LatLng coord, float level) {
        TraceLog.Log("map", "zoom " + level + " to " + coord.toString());

        map.animateCamera(CameraUpdateFactory.newLatLngZoom(coord, level));
    }

    /**
     * Keeps the current zoom level and only changes the target.
     */
    public void moveTo(LatLng coord) {
        moveTo(coord, currentZoomLevel());
    }

    public void moveTo(LatLng coord, float level) {
        TraceLog.Log("map", "move " + level + " to " + coord.toString());

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(coord, level));
    }

    /**
     * The icon is a drawable resource id. Title and snippet are stored on the marker; the info
     * window adapters build the popup content separately.
     */
    public Marker addMarker(LatLng pos, String label, String info, int icon) {
        MarkerOptions options = new MarkerOptions().position(pos).title(label).snippet(info);
        options.icon(BitmapDescriptorFactory.fromResource(icon));
        Marker marker = map.addMarker(options);

        return marker;
    }

    /**
     * A transparent stroke leaves only the fill visible; the radius is in metres.
     */
    public Circle addCircleWithouStroke(LatLng pos, int fillColor, int radiusInMeter) {
        CircleOptions options = new CircleOptions().center(pos).radius(radiusInMeter).strokeColor(Color.TRANSPARENT).fillColor(fillColor);
        return map.addCircle(options);
    }

    public Polygon addPolygon(PolygonOptions polygonOptions) {
        return map.addPolygon(polygonOptions);
    }

    /**
     * Location.distanceBetween writes the metre distance into the first array slot, which is
     * returned.
     */
    public float distance(LatLng first, LatLng second) {
        float[] distance = new float[1];
        Location.distanceBetween(first.latitude, first.longitude, second.latitude, second.longitude, distance);
        return distance[0];
    }

}
