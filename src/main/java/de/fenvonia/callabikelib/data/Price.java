/*
 * An amount in hundredths of its currency together with the currency code, read from the Value and
 * Currency properties.
 */
package de.fenvonia.callabikelib.data;

import de.fenvonia.callabikelib.lib.CABObject;

import org.fenvonia.ksoap2.serialization.SoapObject;
import org.fenvonia.ksoap2.serialization.SoapPrimitive;

public class Price extends CABObject {
    private int value;
    private String currency;

    public Price() {
    }

    public Price(SoapObject soapObject) {
        super(soapObject);
    }

    public Price(int value, String currency) {
        this.value = value;
        this.currency = currency;
    }

    @Override
    protected void readFromResponse(SoapObject soapObject) {
        // A null record yields 0 in EUR.
        if (soapObject == null) {
            this.value = 0;
            this.currency = "EUR";
        } else {
            this.value = Integer.parseInt(((SoapPrimitive) soapObject.getProperty("Value")).toString());
            this.currency = ((SoapPrimitive) soapObject.getProperty("Currency")).toString();

        }
    }

    /**
     * Divides by 100, so a value of 1250 in EUR prints "12.50 EUR"; String.format uses the default
     * locale, which may give "12,50 EUR".
     */
    public String toString() {
        return (String.format("%.2f %s", value / 100.0, currency)).toString();
    }

    /**
     * Flips the sign and always shows the euro sign whatever the currency, so 1250 prints "-12.50
     * €".
     */
    public String symbolString() {
        return (String.format("%.2f %s", -value / 100.0, "\u20ac")).toString();
    }

    @Override
    protected String getDefaultName() {
        return "Type_Price";
    }

    /**
     * @return the value
     */
    public int getValue() {
        return value;
    }

    /**
     * @return the currency
     */
    public String getCurrency() {
        return currency;
    }
}
