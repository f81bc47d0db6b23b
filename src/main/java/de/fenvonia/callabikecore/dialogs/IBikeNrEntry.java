package de.fenvonia.callabikecore.dialogs;

/**
 * Provides functions to be called from the code entry dialog
 */

public interface IBikeNrEntry {
	/** this function is called when a value has been entered
	 * @param value the bikenum entered or selected from QR code */
	void bikeNrEntered(String value);

}
