/*
 * Stand-in for com.google.android.libraries.places.api.model.Place of the Google Places SDK, which
 * the served versions lack: a place found by the stand-in search, with its position.
 */
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public class Place {

    public enum Field {
        ID, NAME, LAT_LNG
    }

    private final LatLng latLng;

    public Place(LatLng latLng) {
        this.latLng = latLng;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
