package app.model;

/**
 * Told about a transfer that a client starts for a request.
 */
public interface TransferCallback {
}
