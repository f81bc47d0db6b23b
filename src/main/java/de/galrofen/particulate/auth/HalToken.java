/*
 * Token model in which only authKey maps to JSON, as "auth_key"; expiresIn is carried only through
 * the constructor and accessors.
 */
package de.galrofen.particulate.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HalToken {

    @SerializedName("auth_key")
    @Expose
    private String authKey;

    /**
     * This Expose setting excludes the field from JSON only when the Gson instance filters on
     * Expose annotations.
     */
    @Expose(serialize = false, deserialize = false)
    private long expiresIn;

    public HalToken() {
    }

    public HalToken(String authKey, long expiresIn) {
        this.authKey = authKey;
        this.expiresIn = expiresIn;
    }

    public String getAuthKey() {
        return authKey;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
    }
}
