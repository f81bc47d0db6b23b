package de.fenvonia.callabikecore.dialogs;

/**
 * Provides functions to be called from the code entry dialog
 */

public interface ICodeEntry {
	/** this function is called when a value has been entered
	 * @param value the code entered */
	void codeEntered(String value);

	/** return the couponCode which is to be redeemed */
	String getCouponCode();
}
