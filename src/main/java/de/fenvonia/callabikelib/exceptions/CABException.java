/*
 * Root checked exception of the library; the server and request exception types derive from it,
 * and it offers the standard message and cause constructors.
 */
package de.fenvonia.callabikelib.exceptions;

public class CABException extends Exception {

	private static final long serialVersionUID = 1L;

	public CABException() {
	}

	public CABException(String detailMessage) {
		super(detailMessage);
	}

	public CABException(Throwable throwable) {
		super(throwable);
	}

	public CABException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
