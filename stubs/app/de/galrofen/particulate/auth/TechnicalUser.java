// Stand-in for de.galrofen.particulate.auth.TechnicalUser of the particulate library, which no
// registry serves: the technical user in the login body (AuthData), with the members AuthData calls.
package de.galrofen.particulate.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TechnicalUser {

    @SerializedName("username")
    @Expose
    private String username;

    @SerializedName("password")
    @Expose
    private String password;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
