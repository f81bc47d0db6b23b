/*
 * Marks server-side failures as a CABException subtype, so callers can catch them apart from other
 * client errors; its four constructors mirror the parent's message and cause forms.
 */
package de.fenvonia.callabike.apiclient.exceptions;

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

    public CABServerException(String detailMessage,
                              Throwable throwable) {
        super(detailMessage, throwable);
    }
}
