/*
 * Builds info popup content for return locations, reusing the rental popup layout. The marker id
 * is looked up in a shared map of location objects; unknown ids get a fixed location label. Known
 * ones show the address and a free-slot message whose wording depends on capacity and how many
 * slots are free.
 */
package de.fenvonia.callabikecore.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikelib.data.ReturnLocation;
import de.fenvonia.callabikelib.lib.CABObject;

import java.util.HashMap;

public class CABInfoReturnWindowAdapter implements GoogleMap.InfoWindowAdapter {

    protected LayoutInflater inflater;
    protected Context context;
    protected HashMap<String, CABObject> objectMap;

    public CABInfoReturnWindowAdapter() {
        super();
    }
    /**
     * Only this constructor sets the inflater and map that getInfoContents relies on.
     */
    public CABInfoReturnWindowAdapter(Context context, HashMap<String, CABObject> objectMap) {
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

        // Entries for marker ids must be ReturnLocation objects, or the cast fails.
        ReturnLocation location = (ReturnLocation)objectMap.get(marker.getId());
        if (null==location) {
            TextView locationMarkerLabel = (TextView) markerView.findViewById(R.id.address_text);
            locationMarkerLabel.setText(R.string.location_marker_label);
        } else {
            TextView addressTextView = (TextView) markerView.findViewById(R.id.address_text);
            addressTextView.setText(location.getAddress());
            TextView textView = (TextView) markerView.findViewById(R.id.free_text);
            // Clamped at zero: 10 max slots with 12 used gives 0, not -2.
            int nrOfFreeSlots = Math.max(0, location.getMaxSlots() - location.getUsedSlots());
            String bikeText;
            // A capacity of 0 is checked first and gets its own message, even though nrOfFreeSlots
            // is also 0 then.
            if (location.getMaxSlots() == 0) {
                bikeText = context.getString(R.string.return_free);
            } else if (nrOfFreeSlots == 1) {
                bikeText = context.getString(R.string.rent_return_free1);
            } else {
                bikeText = String.format(context.getString(R.string.rent_return_free), Integer.valueOf(nrOfFreeSlots));
            }
            textView.setText(bikeText);
        }
        return markerView;
    }
}
