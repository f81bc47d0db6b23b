// Stand-in for de.galrofen.particulate.model.ParticulateResponse of the particulate library, which
// no registry serves: the customer's coins from the programme backend ({"available":N,"spent":M}).
package de.galrofen.particulate.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A login answer carries no coins: both stay null.
 */
public class ParticulateResponse {

    @SerializedName("available")
    @Expose
    private Integer available;

    @SerializedName("spent")
    @Expose
    private Integer spent;

    public Integer getAvailable() {
        return available;
    }

    public Integer getSpent() {
        return spent;
    }
}
