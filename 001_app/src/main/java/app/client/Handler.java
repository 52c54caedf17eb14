package app.client;

/**
 * A handler that a client holds while its channel is open.
 */
public interface Handler {
}
