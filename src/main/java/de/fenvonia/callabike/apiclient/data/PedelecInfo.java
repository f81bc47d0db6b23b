/*
 * Battery state of a pedelec, parsed from a SOAP response. If either value fails to parse, both
 * fall back to -1 and unknown. Bike treats that pair as corrupt data and reports it.
 */
package de.fenvonia.callabike.apiclient.data;

import de.fenvonia.callabike.apiclient.lib.CABObject;

import java.io.Serializable;

import org.fenvonia.ksoap2.serialization.SoapObject;

import timber.log.Timber;

public class PedelecInfo extends CABObject implements Serializable {

	private int chargeLevel;

	public enum BatteryStatus {
		unknown,
		charging,
		not_charging
	}

	private BatteryStatus chargeState;

	public PedelecInfo(SoapObject result) {
		super(result);
	}

	@Override
	protected void readFromResponse(SoapObject result) {
		try {
			this.chargeLevel = Integer.parseInt(result.getProperty("chargeLevel").toString());
			// valueOf is case-sensitive and needs the exact constant name. A mismatch throws into
			// the fallback, which also overwrites a charge level that had already parsed.
			this.chargeState = BatteryStatus.valueOf(result.getProperty("chargeState").toString());
		} catch (Exception e) {
			Timber.e(e);
			this.chargeLevel = -1;
			chargeState = BatteryStatus.unknown;
		}
	}

	public int getChargeLevel() {
		return chargeLevel;
	}

	public BatteryStatus getChargeState() {
		return chargeState;
	}

	@Override
	protected String getDefaultName() {
		return "Type_PedelecInfo";
	}

}
