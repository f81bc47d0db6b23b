/*
 * Holds an amount as an integer count of hundredths plus a currency code, filled from a SOAP
 * response or built directly, and formats it as a two-decimal string for display.
 */
package de.fenvonia.callabike.apiclient.data;

import de.fenvonia.callabike.apiclient.lib.CABObject;

import org.fenvonia.ksoap2.serialization.SoapObject;

public class Price extends CABObject {
    private int value;
    private String currency;

    public Price() {
    }

    public Price(SoapObject response) {
        super(response);
    }

    public Price(int value, String currency) {
        this.value = value;
        this.currency = currency;
    }

    @Override
    protected void readFromResponse(SoapObject response) {
        // A null response gives zero in EUR instead of leaving the fields unset.
        if (response == null) {
            value = 0;
            currency = "EUR";
        } else {
            value = Integer.parseInt(response.getProperty("Value").toString());
            currency = response.getProperty("Currency").toString();
        }
    }

    @Override
    public String toString() {
        // Dividing by 100 gives two decimals, so 1250 with EUR prints as 12.50 EUR; the decimal
        // separator follows the default locale.
        return String.format("%.2f %s", (double) value / 100.0, currency).toString();
    }

    public String symbolString() {
        // Negates the value and uses the euro sign in place of currency, so a stored -350 prints
        // as 3.50 €.
        return String.format("%.2f %s", (double) -value / 100.0, "\u20ac").toString();
    }

    public int getValue() {
        return value;
    }

    public String getCurrency() {
        return currency;
    }

    @Override
    protected String getDefaultName() {
        return "Type_Price";
    }
}
