/*
 * Signals a failed customer login; its only constructor requires both the numeric code and the
 * message text.
 */
package de.fenvonia.callabikelib.exceptions;

public class CABLoginException extends CABRequestException {

	private static final long serialVersionUID = 5318005608796988031L;

	public CABLoginException(int customerLoginFailed, String customerLoginFailedText) {
		super(customerLoginFailed, customerLoginFailedText);
	}

}
