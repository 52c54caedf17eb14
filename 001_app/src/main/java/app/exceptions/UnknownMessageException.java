/*
 * Unchecked exception that keeps the unrecognized envelope; getMessage stays null, and toString
 * prints the envelope.
 */
package app.exceptions;

import app.messages.Envelope;

public class UnknownMessageException extends ProtocolException {
	private Envelope message;

	public UnknownMessageException(Envelope message) {
		this.message = message;
	}

	public String toString() {
		StringBuilder out = new StringBuilder();
		out.append("unknown message: ").append(this.message.toString());
		return out.toString();
	}

}
