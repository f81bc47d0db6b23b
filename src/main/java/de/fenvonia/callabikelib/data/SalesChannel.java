/*
 * Builds a SOAP request object carrying the referrer string under the property "referrer".
 */
package de.fenvonia.callabikelib.data;

import de.fenvonia.callabikelib.lib.CABObject;

import org.fenvonia.ksoap2.serialization.SoapObject;

/**
 * Represents the partner ID.
 */
public class SalesChannel extends CABObject {
    private String referrer;
    
    /**
     * The referrer is stored as given and sent unchanged; no null check is made here.
     */
    public SalesChannel(String strReferrer) {
        referrer = strReferrer;
    }
    
    @Override
    public SoapObject createRequestObject() {
        SoapObject base = super.createRequestObject();
        
        base.addProperty("referrer", referrer);
        
        return base;
    }
    
    @Override
    protected String getDefaultName() {
        return "Type_SalesChannel";
    }
}
