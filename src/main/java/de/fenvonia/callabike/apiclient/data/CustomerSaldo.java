/*
 * Account balance and credit figures parsed from a SOAP response. Each of the six public fields is
 * built as a Price from an optional sub-object; the value from getPropertyOrNull is passed to
 * Price as is, so handling of a missing field is up to Price. The no-argument constructor leaves
 * every field null.
 */
package de.fenvonia.callabike.apiclient.data;

import de.fenvonia.callabike.apiclient.lib.CABObject;

import org.fenvonia.ksoap2.serialization.SoapObject;

public class CustomerSaldo extends CABObject {

	public Price balance;

	public Price balanceOpen;

	public Price balanceInvoice;

	public Price credit;

	public Price creditOpen;

	public Price creditUsed;

	public CustomerSaldo() {
		super();
	}

	public CustomerSaldo(SoapObject result) {
		super(result);
	}

	@Override
	protected void readFromResponse(SoapObject result) {
		this.balance = new Price((SoapObject) result.getPropertyOrNull("Balance"));
		this.balanceInvoice = new Price((SoapObject) result.getPropertyOrNull("BalanceInvoice"));
		this.balanceOpen = new Price((SoapObject) result.getPropertyOrNull("BalanceOpen"));
		this.credit = new Price((SoapObject) result.getPropertyOrNull("Credit"));
		this.creditOpen = new Price((SoapObject) result.getPropertyOrNull("CreditOpen"));
		this.creditUsed = new Price((SoapObject) result.getPropertyOrNull("CreditUsed"));
	}

	@Override
	protected String getDefaultName() {
		return "Type_Saldo";
	}

}
