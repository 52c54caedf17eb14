/*
 * Root of the exceptions in this package; because it extends RuntimeException, callers such as
 * startTransfer need no throws clause.
 */
package app.exceptions;

public class ProtocolException extends RuntimeException {

	public ProtocolException() {
	}

	public ProtocolException(String message) {
		super(message);
	}

	public ProtocolException(String message, Throwable cause) {
		super(message, cause);
	}

	public ProtocolException(Throwable cause) {
		super(cause);
	}

}
