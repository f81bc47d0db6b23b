/*
 * Checked exception for server-side failures, kept separate from CABRequestException errors; it
 * offers the same message and cause constructors as CABException.
 */
package de.fenvonia.callabikelib.exceptions;

public class CABServerException extends CABException {

	private static final long serialVersionUID = -5689029930692004605L;

	public CABServerException() {
	}

	public CABServerException(String detailMessage) {
		super(detailMessage);
	}

	public CABServerException(Throwable throwable) {
		super(throwable);
	}

	public CABServerException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
