/*
 * A BikeLocation that differs only in the type name it reports, which marks it as a return
 * location.
 */
package de.fenvonia.callabike.apiclient.data;

import org.fenvonia.ksoap2.serialization.SoapObject;

/**
 * Marks return locations.
 */
public class ReturnLocation extends BikeLocation {

    private static final long serialVersionUID = -9059760550931418927L;

    public ReturnLocation(SoapObject resp) {
        super(resp);
    }
    
    @Override
    protected String getDefaultName() {
        return "Type_LocationReturning";
    }
    
}
