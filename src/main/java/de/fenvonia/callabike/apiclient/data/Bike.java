/*
 * Bike record parsed from a SOAP response by readFromResponse, or built from just a bike number.
 * For pedelecs it builds a nested PedelecInfo, and it reports an analytics event when that info
 * came back as the parse-failure fallback. The title and brand-name methods choose localized
 * strings based on the brand ID and the pedelec flag.
 */
package de.fenvonia.callabike.apiclient.data;

import android.content.res.Resources;
import android.os.Bundle;

import de.fenvonia.callabike.R;
import de.fenvonia.callabike.analytics.AnalyticsStaticInjectionTarget;
import de.fenvonia.callabike.apiclient.lib.CABObject;

import java.io.Serializable;

import org.fenvonia.ksoap2.serialization.SoapObject;

public class Bike extends CABObject implements Serializable {

	public final static int RETURN_MAP = 1,
			RETURN_RADIO = 2,
			RETURN_GPS = 3,
			RETURN_BERLIN = 4,
			RETURN_GPS2 = 5;
	/**
	 * Brand ID used by isCargoPedelec to recognise cargo pedelecs.
	 */
	private static final int MARKE_ID_CARGO_REGIORAD = 4971;

	private String bikeNumber;

	private boolean canBeRented;

	private boolean canBeReturned;

	private boolean canBeReserved;

	private int version;

	private String markeName;

	private int markeID;

	private boolean isPedelec;

	private PedelecInfo pedelecInfo;

	private int reservationDuration;

	public Bike(SoapObject result) {
		super(result);
	}

	/**
	 * Only the bike number is set here. The flags stay false, the counts stay 0 and pedelecInfo
	 * stays null.
	 */
	public Bike(String bikeId) {
		super();
		this.bikeNumber = bikeId;
	}

	@Override
	protected void readFromResponse(SoapObject result) {
		this.bikeNumber = result.getStringProperty("Number");
		this.canBeRented = result.getBooleanProperty("canBeRented");
		this.canBeReturned = result.getBooleanProperty("canBeReturned");
		this.canBeReserved = result.getBooleanProperty("canBeReserved");
		this.version = result.getIntProperty("Version");
		this.markeID = result.getIntProperty("MarkeID");
		this.markeName = result.getStringProperty("MarkeName");
		this.isPedelec = result.getBooleanProperty("isPedelec");
		// pedelecInfo is only created for pedelecs, so for other bikes getPedelecInfo returns
		// null.
		if (isPedelec) {
			this.pedelecInfo = new PedelecInfo((SoapObject) result.getPropertyOrNull("pedelecInfo"));
			// PedelecInfo stores -1 and unknown together when parsing fails. Seeing both here
			// marks the data as unreadable, so the bike number and the raw pedelecInfo text are
			// sent for analysis, and parsing still continues.
			if (pedelecInfo.getChargeLevel() == -1 && pedelecInfo.getChargeState() == PedelecInfo.BatteryStatus.unknown) {
				Bundle bundle = new Bundle();
				bundle.putString("Number", bikeNumber);
				bundle.putString("pedelecInfo", result.getPropertyOrNull("pedelecInfo").toString());
				AnalyticsStaticInjectionTarget.getAnalytics().sendEvent("pedelec_corrupt_data", bundle);
			}
		}
		this.reservationDuration = result.getIntProperty("ReservationDuration");
	}

	public boolean canBeRented() {
		return canBeRented;
	}

	public boolean canBeReturned() {
		return canBeReturned;
	}

	public boolean canBeReserved() {
		return canBeReserved;
	}

	public boolean isPedelec() {
		return isPedelec;
	}

	/**
	 * True only when markeID equals the constant, for example 4971; every other ID returns false,
	 * whether or not isPedelec is set.
	 */
	public boolean isCargoPedelec() {
		return markeID == MARKE_ID_CARGO_REGIORAD;
	}

	public int getVersion() {
		return version;
	}

	public String getMarkeName() {
		return markeName;
	}

	public int getMarkeId() {
		return markeID;
	}

	public String getBikeNumber() {
		return bikeNumber;
	}

	@Override
	public String toString() {
		return bikeNumber;
	}

	public PedelecInfo getPedelecInfo() {
		return pedelecInfo;
	}

	public int getReservationDuration() {
		return reservationDuration;
	}

	/**
	 * Three cases, checked in order. Cargo pedelecs use the cargo name, other pedelecs get "
	 * [Pedelec]" appended to the brand name, and all remaining bikes use the plain brand name. In
	 * every case the name and the bike number fill the two placeholders of station_view_number.
	 */
	public String getBikeTitle(Resources resources) {
		return isCargoPedelec()
			? String.format(resources.getString(R.string.station_view_number), getCargoName(resources), getBikeNumber())
			: isPedelec()
			? String.format(resources.getString(R.string.station_view_number), getMarkeName() + " [Pedelec]", getBikeNumber())
			: String.format(resources.getString(R.string.station_view_number), getMarkeName(), getBikeNumber());
	}

	/**
	 * Resource-aware variant: it swaps in the cargo label for cargo pedelecs and otherwise returns
	 * the raw brand name from the response.
	 */
	public String getMarkeName(Resources resources) {
		return isCargoPedelec() ? getCargoName(resources) : getMarkeName();
	}

	private String getCargoName(Resources resources) {
		return MARKE_ID_CARGO_REGIORAD != (markeID)
			? resources.getString(R.string.cargo_pedelec)
			: resources.getString(R.string.cargo_pedelec_regiorad);
	}

	@Override
	protected String getDefaultName() {
		return "Type_BikeCustomer";
	}
}
