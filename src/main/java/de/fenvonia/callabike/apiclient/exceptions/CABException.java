/*
 * Base checked exception for this client, with optional message and cause forms;
 * CABServerException extends it so server failures can be caught together with other client
 * errors.
 */
package de.fenvonia.callabike.apiclient.exceptions;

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

    public CABException(String detailMessage,
                        Throwable throwable) {
        super(detailMessage, throwable);
    }
}
