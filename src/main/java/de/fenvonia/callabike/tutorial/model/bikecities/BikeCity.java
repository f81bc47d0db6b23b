/*
 * Gson model of one city: its name and a GeoPos, read from the JSON keys name and geoPos.
 */
package de.fenvonia.callabike.tutorial.model.bikecities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BikeCity {

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("geoPos")
    @Expose
    private GeoPos geoPos;

    public String getName() {
        return name;
    }

    public GeoPos getGeoPos() {
        return geoPos;
    }

}
