/*
 * Base for a place where bikes can be found, parsed from a SOAP location record. readFromResponse
 * fills the identity, distance, station radius, address text, coordinates, outdoor flag and slot
 * counts; subclasses call it first and then read more. RentLocation overrides the free-bike
 * methods, which report none here. posLat and posLong are public so subclasses can use the
 * coordinates right after parsing.
 */
package de.fenvonia.callabikelib.data;

import de.fenvonia.callabikelib.lib.CABObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fenvonia.ksoap2.serialization.SoapObject;
import org.fenvonia.ksoap2.serialization.SoapPrimitive;

public abstract class BikeLocation extends CABObject {

    private static final long serialVersionUID = -6548098196407817975L;

    private String uid;
    private String description;
    private float virtStationRadius;
    private float distance;
    private int usedSlots;
    private int maxSlots;
    private boolean isOutside;
    public double posLat;
    public double posLong;

    public BikeLocation(SoapObject soapObject) {
        super(soapObject);
    }

    @Override
    protected String getDefaultName() {
        return "Type_LocationRenting";
    }

    /**
     * A positive radius marks a virtual station; zero or a negative value does not.
     */
    public boolean isVirtualStation() {
        return virtStationRadius > 0;
    }

    public int nrOfFreeBikes() {
        return 0;
    }

    public boolean hasFreeEBikes() {
        return false;
    }

    @Override
    protected void readFromResponse(SoapObject req) {
        // UID is optional; without it uid stays null.
        SoapPrimitive uidResult = (SoapPrimitive) req.getPropertyOrNull("UID");
        if (uidResult != null) {
            uid = uidResult.toString();
        }

        distance = (float) req.getDoubleProperty("Distance");
        virtStationRadius = (float) req.getDoubleProperty("virtStationRadius");

        // if locationRenting has no field called "Description" the address-field will be empty.
        try {
            description = req.getProperty("Description").toString();
        } catch (Exception e) {
            description = "";
        }
        // get the location
        getLocation((SoapObject) req.getProperty("Position"));
        // parseBoolean yields true only for "true" in any letter case, so any other text counts as
        // indoor.
        isOutside = Boolean.parseBoolean(req.getProperty("isOutside").toString());

        // Slot counts are parsed only when present as a non-empty primitive; otherwise the field
        // keeps 0, and non-numeric text throws NumberFormatException.
        Object usedSlots = req.getPropertyOrNull("usedSlots");
        if (usedSlots != null && usedSlots.getClass() == SoapPrimitive.class) {
            String usedSlotsString = usedSlots.toString();
            if (usedSlotsString.length() > 0) {
                this.usedSlots = Integer.parseInt(usedSlotsString);
            }
        }

        Object maxSlots = req.getPropertyOrNull("maxSlots");
        if (maxSlots != null && maxSlots.getClass() == SoapPrimitive.class) {
            String maxSlotsString = req.getProperty("maxSlots").toString();
            if (maxSlotsString.length() > 0) {
                this.maxSlots = Integer.parseInt(maxSlotsString);
            }
        }
    }

    /**
     * Position must hold Latitude and Longitude as decimal text; Double.parseDouble throws on
     * anything else.
     */
    private void getLocation(SoapObject location) {
        posLat = Double.parseDouble(location.getProperty("Latitude").toString());
        posLong = Double.parseDouble(location.getProperty("Longitude").toString());
    }

    public String getUid() {
        return uid;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns a new two-element array, latitude first, so callers may change it without touching
     * this location.
     */
    public double[] getPosition() {
        return new double[]{posLat, posLong};
    }

    public float getDistance() {
        return distance;
    }

    public String getAddress() {
        return description;
    }

    /**
     * Because matches needs the whole text to fit, an address like "12 Main Street" becomes "Main
     * Street 12", while one without leading digits, or an empty one, comes back unchanged.
     */
    public String getFormattedAddress() {
        // a leading number in the address is moved to the end
        String input = getAddress();

        Pattern pattern = Pattern.compile("(\\d+)(.*)");
        Matcher m = pattern.matcher(input);
        if (m.matches()) {
            input = m.group(2).trim() + " " + m.group(1);
        }
        return input;
    }

    /**
     * Stations are either indoor or outdoor.
     *
     * @return true if outdoor.
     */
    public boolean isOutside() {
        return isOutside;
    }

    public int getUsedSlots() {
        return usedSlots;
    }

    /**
     * Return the station's size if it is a fixed station.
     *
     * @return The station's size or 0 if this is a virtual location.
     */
    public int getMaxSlots() {
        return maxSlots;
    }
}
