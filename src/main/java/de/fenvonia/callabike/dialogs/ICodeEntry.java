/*
 * Host contract that supplies a coupon code and receives an entered one.
 */
package de.fenvonia.callabike.dialogs;

public interface ICodeEntry 
{
	String getCouponCode();

	void codeEntered(String code);
}
