/*
 * Groups the six amounts of a customer's Saldo, each read from a named child of the record into a
 * Price.
 */
package de.fenvonia.callabikelib.data;

import de.fenvonia.callabikelib.lib.CABObject;

import org.fenvonia.ksoap2.serialization.SoapObject;

public class CustomerSaldo extends CABObject {
    public Price balance;
    public Price balanceInvoice;
    public Price balanceOpen;
    public Price credit;
    public Price creditOpen;
    public Price creditUsed;

    /**
     * Leaves every amount null.
     */
    public CustomerSaldo() {
    }

    public CustomerSaldo(SoapObject soapObject) {
        super(soapObject);
    }

    @Override
    protected void readFromResponse(SoapObject response) {
        // A missing child passes null to Price, which reads it as 0 EUR, so no field is null after
        // parsing.
        balance = new Price((SoapObject) response.getPropertyOrNull("Balance"));
        balanceInvoice = new Price((SoapObject) response.getPropertyOrNull("BalanceInvoice"));
        balanceOpen = new Price((SoapObject) response.getPropertyOrNull("BalanceOpen"));
        credit = new Price((SoapObject) response.getPropertyOrNull("Credit"));
        creditOpen = new Price((SoapObject) response.getPropertyOrNull("CreditOpen"));
        creditUsed = new Price((SoapObject) response.getPropertyOrNull("CreditUsed"));
    }

    @Override
    protected String getDefaultName() {
        return "Type_Saldo";
    }

}
