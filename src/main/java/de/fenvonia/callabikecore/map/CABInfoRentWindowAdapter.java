/*
 * Builds the content of a map marker's info popup for rental locations. The marker id is looked up
 * in a shared map from marker ids to location objects; ids with no entry, such as the user's own
 * position marker, get a fixed location label. Otherwise the popup shows the address and a count
 * of free bikes, formatted differently for virtual stations.
 */
package de.fenvonia.callabikecore.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikelib.data.RentLocation;
import de.fenvonia.callabikelib.lib.CABObject;

import java.util.HashMap;

public class CABInfoRentWindowAdapter implements GoogleMap.InfoWindowAdapter {

    protected LayoutInflater inflater;
    protected Context context;
    protected HashMap<String, CABObject> objectMap;

    public CABInfoRentWindowAdapter() {
        super();
    }
    /**
     * Only this constructor sets the inflater and map that getInfoContents relies on.
     */
    public CABInfoRentWindowAdapter(Context context, HashMap<String, CABObject> objectMap) {
        super();
        this.context = context;
        this.objectMap = objectMap;
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View markerView = inflater.inflate(R.layout.info_bike_rent, null);

        // Entries for marker ids must be RentLocation objects, or the cast fails.
        RentLocation location = (RentLocation)objectMap.get(marker.getId());
        if (null==location) {
            TextView locationMarkerLabel = (TextView) markerView.findViewById(R.id.address_text);
            locationMarkerLabel.setText(R.string.location_marker_label);
        } else {
            TextView textView = (TextView) markerView.findViewById(R.id.free_text);
            String virtualFormat = context.getString(R.string.virtual_return_label);
            String normalFormat = context.getString(R.string.rent_free);
            TextView addressTextView = (TextView) markerView.findViewById(R.id.address_text);
            addressTextView.setText(location.getAddress());
            String bikeText;
            // Both format strings take the same single integer, the free bike count; only the
            // wording differs.
            if (location.isVirtualStation()) {
                bikeText = String.format(virtualFormat, Integer.valueOf(location.nrOfFreeBikes()));
            } else {
                bikeText = String.format(normalFormat, Integer.valueOf(location.nrOfFreeBikes()));
            }
            textView.setText(bikeText);
        }
        return markerView;
    }
}
