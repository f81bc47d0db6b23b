/*
 * Abstract base for SOAP locations where bikes can be rented. readFromResponse fills the UID,
 * distance, virtual-station radius, description, coordinates, outside flag and slot counts, and
 * tolerates several fields that may be absent. Subclasses inherit the getters plus defaults that
 * report no free bikes. getFormattedAddress rearranges the description for display.
 */
package de.fenvonia.callabike.apiclient.data;

import de.fenvonia.callabike.apiclient.lib.CABObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fenvonia.ksoap2.serialization.SoapObject;
import org.fenvonia.ksoap2.serialization.SoapPrimitive;

public abstract class BikeLocation extends CABObject {

	private static final long serialVersionUID = -6548098196407817975L;

	public double posLat, posLong;

	private String uid;

	private String description;

	private float distance;

	private boolean isOutside;

	private int usedSlots;

	private int maxSlots;

	private float virtStationRadius;

	public BikeLocation(SoapObject result) {
		super(result);
	}

	/**
	 * A positive radius marks a virtual station; zero or negative does not.
	 */
	public boolean isVirtualStation() {
		return virtStationRadius > 0;
	}

	@Override
	protected void readFromResponse(SoapObject result) {
		SoapPrimitive objectResult = (SoapPrimitive) result.getPropertyOrNull("UID");
		if (objectResult != null) {
			uid = objectResult.toString();
		}
		distance = (float) result.getDoubleProperty("Distance");
		virtStationRadius = (float) result.getDoubleProperty("virtStationRadius");

		// Any failure while reading Description leaves an empty string, so getDescription and
		// getFormattedAddress never get null from this path.
		try {
			description = result.getProperty("Description").toString();
		} catch (Exception e) {
			description = "";
		}
		getLocation((SoapObject) result.getProperty("Position"));
		isOutside = Boolean.parseBoolean(result.getProperty("isOutside").toString());

		// Slot counts are only parsed when present as a non-empty SoapPrimitive; otherwise they
		// keep their previous value (0 on a fresh object). Non-numeric text makes Integer.parseInt
		// throw.
		Object property = result.getPropertyOrNull("usedSlots");
		if (property != null && property.getClass() == SoapPrimitive.class) {
			String usedSlots = property.toString();
			if (usedSlots.length() > 0) {
				this.usedSlots = Integer.parseInt(usedSlots);
			}
		}

		property = result.getPropertyOrNull("maxSlots");
		if (property != null && property.getClass() == SoapPrimitive.class) {
			String maxSlots = result.getProperty("maxSlots").toString();
			if (maxSlots.length() > 0) {
				this.maxSlots = Integer.parseInt(maxSlots);
			}
		}
	}

	/**
	 * Latitude and Longitude are required here; parseDouble throws on text that is not a number.
	 */
	private void getLocation(SoapObject coordinate) {
		posLat = Double.parseDouble(coordinate.getProperty("Latitude").toString());
		posLong = Double.parseDouble(coordinate.getProperty("Longitude").toString());
	}

	public String getUid() {
		return uid;
	}

	public String getDescription() {
		return description;
	}

	public double[] getPosition() {
		return new double[]{posLat, posLong};
	}

	public float getDistance() {
		return distance;
	}

	/**
	 * Attempts to format the address into a more user-friendly form.
	 * Implementation is some heuristics and might fail in some cases.
	 *
	 * @return The formatted address or, upon failure, the plain address.
	 */
	public String getFormattedAddress() {
		// matches() needs the whole string to fit, so a description without a leading digit comes
		// back unchanged. Because the pattern lacks DOTALL, a line break after the number does
		// too. The pattern is compiled again on every call.
		String address = getDescription();
		Pattern pattern = Pattern.compile("(\\d+)(.*)"); // Swap, e.g., "5678 Main St" to "Main St 5678"
		Matcher matcher = pattern.matcher(address);
		return matcher.matches() ? (matcher.group(2).trim() + " " + matcher.group(1)) : address;
	}

	public boolean isOutside() {
		return isOutside;
	}

	public int getUsedSlots() {
		return usedSlots;
	}

	public int getMaxSlots() {
		return maxSlots;
	}

	@Override
	protected String getDefaultName() {
		return "Type_LocationRenting";
	}

	/**
	 * Default for subclasses that do not report free bikes.
	 */
	public boolean hasFreeEBikes() {
		return false;
	}

	public int nrOfFreeBikes() {
		return 0;
	}
}
