package app.messages;

import app.protocol.Payload;

/**
 * A keep-alive; a channel that closes with a non-persistent one pending leaves its client as it is.
 */
public class KeepAlivePayload implements Payload {

	private final boolean persistent;

	public KeepAlivePayload(boolean persistent) {
		this.persistent = persistent;
	}

	public boolean isPersistent() {
		return persistent;
	}

}
