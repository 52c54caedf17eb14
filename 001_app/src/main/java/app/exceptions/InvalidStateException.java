/*
 * Unchecked ProtocolException that carries only the caller's message text.
 */
package app.exceptions;

public class InvalidStateException extends ProtocolException {

	public InvalidStateException(String message) {
		super(message);
	}

}
