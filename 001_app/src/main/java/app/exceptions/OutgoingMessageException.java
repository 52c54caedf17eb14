/*
 * Unchecked exception that holds the message that could not be sent; no text is passed up, so
 * getMessage stays null, and toString describes the outgoing message instead.
 */
package app.exceptions;

import app.wire.Message;

public class OutgoingMessageException extends ProtocolException {

	private final Message outgoing;

	public OutgoingMessageException(Message outgoing) {
		this.outgoing = outgoing;
	}

	public Message getOutgoing() {
		return outgoing;
	}

	public String toString() {
		StringBuilder out = new StringBuilder();
		out.append("OutgoingMSG not be sent: ").append(this.outgoing);
		return out.toString();
	}

}
