/*
 * Holds the outcome of returning a bike as read from a SOAP response: the return time as text, the
 * trip price, the trip duration as a whole number and, when the response carries it, the customer
 * saldo.
 */
package de.fenvonia.callabike.apiclient.data;

import de.fenvonia.callabike.apiclient.lib.CABObject;

import org.fenvonia.ksoap2.serialization.SoapObject;
import org.fenvonia.ksoap2.serialization.SoapPrimitive;

/**
 * Describes the bike return process.
 * 
 */
public class ReturnBikeInfo extends CABObject {
    private Price price;
    private String  returnTime;
    private CustomerSaldo saldo;
    private int     duration;
    
    public ReturnBikeInfo() {
        super();
    }
    
    public ReturnBikeInfo(SoapObject resp) {
        super(resp);
    }
    
    @Override
    protected void readFromResponse(SoapObject resp) {
        returnTime  = ((SoapPrimitive) resp.getProperty("returnTime")).toString();
        price       = new Price((SoapObject) resp.getProperty("TripPrice"));
    	// CustomerSaldo may be absent, and then saldo stays null, so callers of getSaldo must
    	// handle null.
    	Object obj = resp.getPropertyOrNull("CustomerSaldo");
    	if (obj != null)
    		saldo       = new CustomerSaldo((SoapObject) obj);
        // parseInt needs a plain integer; "12" gives 12, while "12.5" throws
        // NumberFormatException.
        duration    = Integer.parseInt(((SoapPrimitive) resp.getProperty("TripDuration")).toString());
    }
    
    @Override
    protected String getDefaultName() {
        return "Type_ResponseReturnBike";
    }
    
    public String getReturnTime() {
        return returnTime;
    }
    
    public int getDuration() {
        return duration;
    }
    
    public Price getPrice() {
        return price;
    }
    
    public CustomerSaldo getSaldo() {
        return saldo;
    }
}
