package app.wire;

import app.model.Protocol;

/**
 * Names the protocol the client's settings ask for.
 */
public class ProtocolMessage extends Message {

	private Protocol requested;

	public ProtocolMessage(Protocol protocol) {
		super(protocol);
	}

	public void setProtocol(Protocol requested) {
		this.requested = requested;
	}

}
