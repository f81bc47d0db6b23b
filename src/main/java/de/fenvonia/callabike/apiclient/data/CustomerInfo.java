/*
 * Customer account snapshot parsed from a SOAP response, with a static holder for the current
 * instance. readFromResponse reads the balance, language, personal code and permissions, plus
 * renting or reservation limits. It appends one BikeCustomer per entry under "Bikes" and one
 * Reservation per entry under "Reservation". The concierge secret is derived by hashing the
 * concierge UID.
 */
package de.fenvonia.callabike.apiclient.data;

import de.fenvonia.callabike.apiclient.lib.CABObject;

import java.util.ArrayList;

import org.fenvonia.ksoap2.serialization.SoapObject;

public class CustomerInfo extends CABObject {

	private static final long serialVersionUID = -3673689460694361146L;

	private static CustomerInfo current;

	public static CustomerInfo getCurrent() {
		return current;
	}

	public static void resetCurrent() {
		current = null;
	}

	public static void setCurrent(CustomerInfo result) {
		current = result;
	}

	private CustomerSaldo saldo;

	private ArrayList<BikeCustomer> bikes;

	private ArrayList<Reservation> reservations;

	private String conciergeUID;

	private int language;

	private String privateCode;

	private int bikesAllowed;

	private boolean allowCredit;

	private boolean rentingAllowed;

	private int rentingNotAllowedReasonID;

	private String rentingNotAllowedReasonString;

	private boolean reservationAllowed;

	private int reservationDuration;

	/**
	 * The no-argument constructor creates empty lists, so getBikes and getReservations return
	 * empty lists rather than null.
	 */
	public CustomerInfo() {
		bikes = new ArrayList<>();
		reservations = new ArrayList<>();
	}

	public CustomerInfo(SoapObject result) {
		super(result);
	}

	@Override
	protected void readFromResponse(SoapObject result) {
		conciergeUID = result.getStringPropertyOrNull("UID");

		saldo = new CustomerSaldo((SoapObject) result.getProperty("Saldo"));

		language = result.getIntProperty("LanguageUID");

		privateCode = result.getStringPropertyOrNull("persCode");

		// The SoapObject constructor gives no list to start with, so one is created here. Parsed
		// entries are appended and do not replace any existing ones.
		if (bikes == null) {
			bikes = new ArrayList<>();
		}
		// Each entry must be a SoapObject; any other type fails the cast.
		for (Object obj : result.getPropertyList("Bikes")) {
			SoapObject o = (SoapObject) obj;
			bikes.add(new BikeCustomer(o));
		}

		bikesAllowed = result.getIntProperty("BikesAllowed");

		rentingAllowed = result.getBooleanProperty("RentingAllowed");

		allowCredit = result.getBooleanProperty("canRedeemBonusCode");

		rentingNotAllowedReasonID = result.getIntProperty("RentingNotAllowedReasonID");

		rentingNotAllowedReasonString = result.getStringPropertyOrNull("RentingNotAllowedReasonString");

		reservationAllowed = result.getBooleanProperty("ReservationAllowed");

		if (reservations == null) {
			reservations = new ArrayList<>();
		}
		for (Object obj : result.getPropertyList("Reservation")) {
			SoapObject o = (SoapObject) obj;
			reservations.add(new Reservation(o));
		}

		reservationAllowed = result.getBooleanProperty("ReservationAllowed");
		reservationDuration = result.getIntProperty("ReservationDuration");
	}

	public ArrayList<BikeCustomer> getBikes() {
		return bikes;
	}

	public String getConciergeUID() {
		return conciergeUID;
	}

	public void setConciergeUID(String conciergeUID) {
		this.conciergeUID = conciergeUID;
	}

	/**
	 * Hex MD5 of the concierge UID, computed by another class on every call; its handling of a
	 * null UID is not shown here.
	 */
	public String getConciergeSecret() {
		return com.seltetec.core.SecureStorage.md5(conciergeUID);
	}

	public String getPrivateCode() {
		return privateCode;
	}

	public CustomerSaldo getSaldo() {
		return saldo;
	}

	public void setSaldo(CustomerSaldo saldo) {
		this.saldo = saldo;
	}

	public int getLanguage() {
		return language;
	}

	public int getBikesAllowed() {
		return bikesAllowed;
	}

	public boolean creditAllowed() {
		return allowCredit;
	}

	public boolean isRentingAllowed() {
		return rentingAllowed;
	}

	public int getRentingNotAllowedReasonID() {
		return rentingNotAllowedReasonID;
	}

	public String getRentingNotAllowedReasonString() {
		return rentingNotAllowedReasonString;
	}

	public boolean isReservationAllowed() {
		return reservationAllowed;
	}

	public int getReservationDuration() {
		return reservationDuration;
	}

	public ArrayList<Reservation> getReservations() {
		return reservations;
	}

	@Override
	protected String getDefaultName() {
		return "Type_ResponseGetCustomerInfo";
	}
}
