/*
 * Holds one bike as the SOAP service reports it: readFromResponse copies the number, the rent and
 * return flags, the pedelec flag, the version and the MarkeID and MarkeName values from named
 * properties, while the String constructor builds a bike that knows only its number. BikeCustomer
 * and RentLocation build one instance per bike entry.
 */
package de.fenvonia.callabikelib.data;

import de.fenvonia.callabikelib.lib.CABObject;

import java.io.Serializable;

import org.fenvonia.ksoap2.serialization.SoapObject;

public class Bike extends CABObject implements Serializable {
    public static final int RETURN_MAP = 1;
    public static final int RETURN_RADIO = 2;
    public static final int RETURN_GPS = 3;
    public static final int RETURN_BERLIN = 4;
    public static final int RETURN_GPS2 = 5;

    private String bikeNumber;

    private boolean canBeRented;
    private boolean canBeReturned;
    private boolean isPedelec;
    private int version;
    private int markeID;
    private String markeName;

    public Bike(SoapObject object) {
        super(object);
    }

    /**
     * Only the number is set; the flags stay false, the ints stay 0 and the MarkeName stays null.
     */
    public Bike(String bikeNumber) {
        this.bikeNumber = bikeNumber;
    }

    /**
     * Property names must match the service's spelling exactly, mixed case included, such as
     * "Number" next to "canBeRented".
     */
    @Override
    protected void readFromResponse(SoapObject soapObject) {
        this.bikeNumber = soapObject.getStringProperty("Number");
        this.canBeRented = soapObject.getBoolProperty("canBeRented");
        this.canBeReturned = soapObject.getBoolProperty("canBeReturned");
        this.version = soapObject.getIntProperty("Version");
        this.markeID = soapObject.getIntProperty("MarkeID");
        this.markeName = soapObject.getStringProperty("MarkeName");
        this.isPedelec = soapObject.getBoolProperty("isPedelec");
    }

    public boolean canBeRented() {
        return canBeRented;
    }

    public boolean canBeReturned() {
        return canBeReturned;
    }

    public boolean isPedelec() {
        return isPedelec;
    }

    public int getVersion() {
        return version;
    }

    public String getMarkeName() {
        return markeName;
    }

    @Override
    protected String getDefaultName() {
        return "Type_BikeCustomer";
    }

    public String getBikeNumber() {
        return bikeNumber;
    }

    /**
     * Gives the bike number alone, with no flags or MarkeName.
     */
    @Override
    public String toString() {
        return bikeNumber;
    }
}
