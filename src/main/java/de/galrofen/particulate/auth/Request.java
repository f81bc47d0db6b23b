/*
 * Gson model for the inner request of a login call, carrying a technical user and a customer under
 * JSON names technicalUser and customer; AuthData fills both through the setters.
 */
package de.galrofen.particulate.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Request {


    @SerializedName("technicalUser")
    @Expose
    private TechnicalUser technicalUser;

    @SerializedName("customer")
    @Expose
    private Customer customer;

    public TechnicalUser getTechnicalUser() {
        return technicalUser;
    }

    public void setTechnicalUser(TechnicalUser technicalUser) {
        this.technicalUser = technicalUser;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }
}
