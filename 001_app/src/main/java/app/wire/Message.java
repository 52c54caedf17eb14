package app.wire;

import app.model.Protocol;

/**
 * A message a client sends, for the protocol given (null before one is agreed).
 */
public class Message {

	private final Protocol protocol;

	public Message(Protocol protocol) {
		this.protocol = protocol;
	}

}
