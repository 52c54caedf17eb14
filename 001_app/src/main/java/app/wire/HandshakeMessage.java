package app.wire;

import app.model.Protocol;

/**
 * The first message on a channel: the protocols the client offers.
 */
public class HandshakeMessage extends Message {

	private Protocol[] protocols;

	public HandshakeMessage(Protocol protocol) {
		super(protocol);
	}

	public void setProtocols(Protocol[] protocols) {
		this.protocols = protocols;
	}

}
