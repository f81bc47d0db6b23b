package de.fenvonia.callabike.apiclient.exceptions;

/**
 * Request exception built from the error code and text of a CAB request answer.
 */
public class CABWrongCodeException extends CABRequestException {
    private static final long serialVersionUID = 6072597945856340376L;

    public CABWrongCodeException() {
    }

    /**
     *
     * @param code  Error-Code from an CAB Request-Answer
     * @param text  Error-Text from an CAB Request-Answer
     */
    public CABWrongCodeException(int code,
                                 String text) {
        super(code, text);

    }
}
