/*
 * Gson-mapped holder for a JSON object's "bikeCity" array, exposed as a mutable list of BikeCity
 * entries.
 */
package de.fenvonia.callabike.tutorial.model.bikecities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BikeCityInfo {

    /**
     * Stays null if the JSON lacks this key and the setter is never called.
     */
    @SerializedName("bikeCity")
    @Expose
    private List<BikeCity> bikeCity = null;

    public List<BikeCity> getBikeCity() {
        return bikeCity;
    }

    public void setBikeCity(List<BikeCity> bikeCity) {
        this.bikeCity = bikeCity;
    }

}
