/*
 * Signals that a code sent with a request was wrong, with the server's error number and text.
 */
package de.fenvonia.callabikelib.exceptions;

public class CABWrongCodeException extends CABRequestException {

	private static final long serialVersionUID = 6072597945856340376L;

	public CABWrongCodeException() {
	}

	public CABWrongCodeException(int error, String errorMsg) {
		super(error, errorMsg);
	}

}
