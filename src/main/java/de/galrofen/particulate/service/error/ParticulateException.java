package de.galrofen.particulate.service.error;

import java.io.IOException;

/**
 * IOException that keeps the plain reason; the exception message carries it with a "Particulate: " prefix.
 */
public class ParticulateException extends IOException {

    private final String reason;

    public ParticulateException(String reason) {
        super("Particulate: " + reason);
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
