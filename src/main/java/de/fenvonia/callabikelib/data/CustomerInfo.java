/*
 * Holds the account summary from a customer-info response: the Saldo, the allowed bike count,
 * renting permission and its reasons, codes, and the list of current rentals, each parsed as a
 * BikeCustomer. A static current instance lets other code share the last fetched summary;
 * setCurrent replaces it and resetCurrent clears it. getConciergeSecret derives a hash from the
 * stored UID.
 */
package de.fenvonia.callabikelib.data;

import de.fenvonia.callabikelib.lib.CABObject;

import java.util.ArrayList;

import org.fenvonia.ksoap2.serialization.SoapObject;

public class CustomerInfo extends CABObject {
    /**
     * Shared summary, null until setCurrent.
     */
    private static CustomerInfo current = null;

    private static final long serialVersionUID = -3673689460694361146L;

    private ArrayList<BikeCustomer> bikes;
    private CustomerSaldo saldo;
    private String conciergeUID;

    private int language;
    private int bikesAllowed;
    private boolean allowCredit;
    private boolean rentingAllowed;
    private String privateCode;
    private int rentingNotAllowedReasonID;
    private String rentingNotAllowedReasonString;

    /**
     * Starts with an empty rental list and every other field at its default, with no Saldo.
     */
    public CustomerInfo() {
        bikes = new ArrayList<BikeCustomer>();
    }

    public CustomerInfo(SoapObject soapObject) {
        super(soapObject);
    }

    public static CustomerInfo getCurrent() {
        return current;
    }

    public static void resetCurrent() {
        CustomerInfo.current = null;
    }

    public static void setCurrent(CustomerInfo current) {
        CustomerInfo.current = current;
    }

    @Override
    protected void readFromResponse(SoapObject req) {
        // UID, persCode and the reason string may be absent, so their getters can return null.
        conciergeUID = req.getStringPropertyOrNull("UID");
        saldo = new CustomerSaldo((SoapObject) req.getProperty("Saldo"));
        language = req.getIntProperty("LanguageUID");
        privateCode = req.getStringPropertyOrNull("persCode");

        // The SOAP constructor does not create the list, so it is made here; parsed bikes are
        // appended and never replace earlier entries.
        if (bikes == null) {
            bikes = new ArrayList<BikeCustomer>();
        }
        // Every child of Bikes is cast to SoapObject, so a non-object entry throws
        // ClassCastException.
        for (Object property : req.getPropertyList("Bikes")) {
            bikes.add(new BikeCustomer((SoapObject) property));
        }

        bikesAllowed = req.getIntProperty("BikesAllowed");
        rentingAllowed = req.getBooleanProperty("RentingAllowed");
        allowCredit = req.getBooleanProperty("canRedeemBonusCode");
        rentingNotAllowedReasonID = req.getIntProperty("RentingNotAllowedReasonID");
        rentingNotAllowedReasonString = req.getStringPropertyOrNull("RentingNotAllowedReasonString");
    }

    @Override
    protected String getDefaultName() {
        return "Type_ResponseGetCustomerInfo";
    }

    /**
     * Returns the live list, not a copy, so changes made by callers show here.
     */
    public ArrayList<BikeCustomer> getBikes() {
        return this.bikes;
    }

    public String getConciergeUID() {
        return conciergeUID;
    }

    public void setConciergeUID(String conciergeId) {
        this.conciergeUID = conciergeId;
    }

    /**
     * Recomputed from conciergeUID on every call through com.seltetec.core.SecureStorage.md5, not
     * the SecureStorage of this package.
     */
    public String getConciergeSecret() {
        return com.seltetec.core.SecureStorage.md5(this.conciergeUID);
    }

    public String getPrivateCode() {
        return privateCode;
    }

    public CustomerSaldo getSaldo() {
        return saldo;
    }

    /**
     * Replaces the Saldo object without touching the other fields.
     */
    public void setSaldo(CustomerSaldo saldo) {
        this.saldo = saldo;
    }

    public int getLanguage() {
        return language;
    }

    public int getBikesAllowed() {
        return bikesAllowed;
    }

    public boolean creditAllowed() {
        return allowCredit;
    }

    public boolean isRentingAllowed() {
        return rentingAllowed;
    }

    public int getRentingNotAllowedReasonID() {
        return rentingNotAllowedReasonID;
    }

    public String getRentingNotAllowedReasonString() {
        return rentingNotAllowedReasonString;
    }

}
