package de.fenvonia.callabike.apiclient.exceptions;

/**
 * Base of the exceptions built from the error code and text of a CAB request answer; the text is the message.
 */
public class CABRequestException extends CABException {
    private static final long serialVersionUID = 1L;

    protected int code;

    public CABRequestException() {
    }

    /**
     *
     * @param code  Error-Code from an CAB Request-Answer
     * @param text  Error-Text from an CAB Request-Answer
     */
    public CABRequestException(int code,
                               String text) {
        super(text);
        this.code = code;
    }
}
