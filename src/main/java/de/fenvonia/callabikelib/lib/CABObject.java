/*
 * Base for serializable request and response objects that map to SOAP structures. Subclasses name
 * their SOAP type through getDefaultName and fill their fields by overriding readFromResponse,
 * which either constructor path or readFromRawResponse calls.
 */
package de.fenvonia.callabikelib.lib;

import java.io.Serializable;

import org.fenvonia.ksoap2.SoapFault;
import org.fenvonia.ksoap2.serialization.SoapObject;

abstract public class CABObject implements Serializable {

    private static final long serialVersionUID = 7353808472053164198L;
    protected CABServiceHelper.STATION_FLAVOR locationFlavor = null;

    public CABObject() {

    }

    public CABObject(SoapObject response) {
        super();
        // Calls the subclass override before the subclass's own field initializers have run, so
        // those initializers run afterwards and can replace values set here.
        this.readFromResponse(response);
    }

    protected void readFromResponse(SoapObject response) {
    }

    /**
     * Parses the raw response bytes, fills this object from them, and returns this same instance
     * so that calls can be chained.
     */
    public CABObject readFromRawResponse(byte[] rawResult) throws SoapFault {
        SoapObject result = (SoapObject) SoapObject.parseResponse(rawResult);
        this.readFromResponse(result);
        return this;

    }

    protected abstract String getDefaultName();

    public SoapObject createRequestObject() {
         // Builds an empty request element in the current namespace; callers add the properties.
         SoapObject requestObject = new SoapObject(CABEndpointProvider.getDefaultNameSpace(),
                this.getDefaultName());
        return requestObject;
    }

}
