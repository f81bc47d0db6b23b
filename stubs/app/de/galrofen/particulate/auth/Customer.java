// Stand-in for de.galrofen.particulate.auth.Customer of the particulate library, which no
// registry serves: the customer in the login body (AuthData), with the members AuthData calls.
package de.galrofen.particulate.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Customer {

    @SerializedName("password")
    @Expose
    private String password;

    @SerializedName("membershipNo")
    @Expose
    private String membershipNo;

    @SerializedName("membershipTelNo")
    @Expose
    private String membershipTelNo;

    public void setPassword(String password) {
        this.password = password;
    }

    public void setMembershipNo(String membershipNo) {
        this.membershipNo = membershipNo;
    }

    public void setMembershipTelNo(String membershipTelNo) {
        this.membershipTelNo = membershipTelNo;
    }
}
