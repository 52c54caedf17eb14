package app.wire;

import app.model.Protocol;

/**
 * Sent when the channel is ready, in the client's protocol.
 */
public class StatusMessage extends Message {

	public StatusMessage(Protocol protocol) {
		super(protocol);
	}

}
