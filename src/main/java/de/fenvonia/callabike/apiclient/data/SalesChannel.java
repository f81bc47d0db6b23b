/*
 * Request-only value with no response constructor: it builds the superclass request object and
 * adds the referrer string to it.
 */
package de.fenvonia.callabike.apiclient.data;

import de.fenvonia.callabike.apiclient.lib.CABObject;

import org.fenvonia.ksoap2.serialization.SoapObject;

public class SalesChannel extends CABObject {
    private String referrer;

    public SalesChannel(String referrer) {
        this.referrer = referrer;
    }

    @Override
    public SoapObject createRequestObject() {
        SoapObject salesChannel = super.createRequestObject();
        salesChannel.addProperty("referrer", referrer);
        return salesChannel;
    }

    @Override
    protected String getDefaultName() {
        return "Type_SalesChannel";
    }
}
