package de.galrofen.particulate.service.error;

/**
 * Interface for custom ErrorHandler to handle specific errors from particulate services
 */
public interface RetrofitErrorHandler {
    void handle(Throwable cause);
}
