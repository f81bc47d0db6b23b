/*
 * Signals a phone-number verification error, carrying the server error number and its message
 * text.
 */
package de.fenvonia.callabikelib.exceptions;

public class VerifyPhoneNrException extends CABRequestException {

	private static final long serialVersionUID = -10725693394163537L;

	public VerifyPhoneNrException() {
	}

	public VerifyPhoneNrException(int error, String errorMsg) {
		super(error, errorMsg);
	}
}
