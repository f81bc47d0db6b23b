/*
 * Reports a failed login as a CABRequestException built from the error code and text in the
 * server's answer.
 */
package de.fenvonia.callabike.apiclient.exceptions;

public class CABLoginException extends CABRequestException {

    private static final long serialVersionUID = 5318005608796988031L;

    public CABLoginException(int code,
                             String text) {
        super(code, text);
    }
}
