/*
 * Signals an account-type error from a request, carrying the numeric server code and its message.
 */
package de.fenvonia.callabikelib.exceptions;

public class CABAccountTypeException extends CABRequestException {

    private static final long serialVersionUID = -10725693394163537L;

    public CABAccountTypeException() {
    }

    public CABAccountTypeException(int error, String errorMsg) {
        super(error, errorMsg);
    }
}
