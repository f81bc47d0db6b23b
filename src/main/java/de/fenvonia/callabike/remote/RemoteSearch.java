package de.fenvonia.callabike.remote;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

/**
 * To search we need a name or address or a location.
 *
 */
public class RemoteSearch extends RemoteControl {

    protected LatLng location;

    public RemoteSearch() {
    }

    public RemoteSearch(Uri uri) {
        super(uri);
    }

    public LatLng getLocation() {
        return location;
    }

    /**
     * The location is read from the lat and lon query parameters. If either is missing,
     * extractRemoteControl throws and RemoteController drops the link.
     */
    @Override
    protected void extractSpecificParameters(Uri url) {
        super.extractSpecificParameters(url);
        location = extractLocation(url);
    }

    @Override
    public boolean isSearch() {
        return true;
    }

}
