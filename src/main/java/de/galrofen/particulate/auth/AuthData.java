/*
 * Gson request body for a login call, with the function fixed to "Api.login" and a request holding
 * technical-user credentials and customer data set by the constructor.
 */
package de.galrofen.particulate.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AuthData {


    @SerializedName("function")
    @Expose
    private String function = "Api.login";

    @SerializedName("request")
    @Expose
    private Request request = new Request();

    /**
     * memberLogin becomes the customer's password and seasonTicketNo the customer's membership
     * telephone number.
     */
    public AuthData(String login, String password, String memberLogin, String membershipNo,
            String seasonTicketNo) {
        TechnicalUser techUser = new TechnicalUser();
        techUser.setUsername(login);
        techUser.setPassword(password);
        request.setTechnicalUser(techUser);
        Customer customer = new Customer();
        customer.setPassword(memberLogin);
        customer.setMembershipNo(membershipNo);
        customer.setMembershipTelNo(seasonTicketNo);
        request.setCustomer(customer);
    }

    public Request getRequest() {
        return request;
    }

    public void setRequest(Request request) {
        this.request = request;
    }
}
