package app.model;

/**
 * A protocol the client offers in its handshake. No caller names a protocol, so there is one,
 * the default.
 */
public enum Protocol {
	DEFAULT;

	public static Protocol[] defaults() {
		return values();
	}
}
