/*
 * Base for serializable data objects that fill themselves from a SOAP answer and build their
 * request element, named by the subclass's getDefaultName, in the server namespace current at call
 * time.
 */
package de.fenvonia.callabike.apiclient.lib;

import java.io.Serializable;

import org.fenvonia.ksoap2.SoapFault;
import org.fenvonia.ksoap2.serialization.SoapObject;

public abstract class CABObject implements Serializable {

    private static final long serialVersionUID = 7353808472053164198L;

    protected CABServiceHelper.STATION_FLAVOR locationFlavor = null;


    public CABObject() {
    }

    public CABObject(SoapObject soapObject) {
        readFromResponse(soapObject);
    }

    /**
     * Parses the raw bytes, fills this object and returns it for chaining; a SoapFault from
     * parsing propagates.
     */
    public CABObject readFromRawResponse(byte[] rawResponse) throws SoapFault {
        final SoapObject response = SoapObject.parseResponse(rawResponse);
        readFromResponse(response);
        return this;
    }

    protected void readFromResponse(SoapObject response) {
    }

    public SoapObject createRequestObject() {
        return new SoapObject(CABEndpointProvider.getDefaultNameSpace(), getDefaultName());
    }

    protected abstract String getDefaultName();
}
