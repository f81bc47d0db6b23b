/*
 * Result of the search action. Its location comes from the lat and lon query parameters, and bad
 * or missing values raise an exception instead of leaving location null.
 */
package de.fenvonia.callabikecore.remote;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

public class RemoteSearch extends RemoteControl {

    protected LatLng location;

    public RemoteSearch() {
        super();
    }

    public RemoteSearch(Uri uri) {
        super(uri);
    }

    public LatLng getLocation() {
        return location;
    }

    @Override
    protected void extractSpecificParameters(Uri uri) {
        super.extractSpecificParameters(uri);
        location = extractLocation(uri);
    }

    @Override
    public boolean isSearch() { return true; }
}
