/*
 * Gson model of an authentication response, holding an auth key and a validity value under those
 * JSON names, with plain accessors.
 */
package de.galrofen.particulate.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HalResponse {

    @SerializedName("authKey")
    @Expose
    private String authKey;
    @SerializedName("validity")
    @Expose
    private long validity;

    public String getAuthKey() {
        return authKey;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public long getValidity() {
        return validity;
    }

    public void setValidity(long validity) {
        this.validity = validity;
    }
}
