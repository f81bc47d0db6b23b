package de.fenvonia.callabike.apiclient.exceptions;

/**
 * Request exception built from the error code and text of a CAB request answer.
 */
public class VerifyPhoneNrException extends CABRequestException {
    private static final long serialVersionUID = -10725693394163537L;

    public VerifyPhoneNrException() {
    }

    /**
     *
     * @param code  Error-Code from an CAB Request-Answer
     * @param text  Error-Text from an CAB Request-Answer
     */
    public VerifyPhoneNrException(int code,
                                  String text) {
        super(code, text);

    }
}
