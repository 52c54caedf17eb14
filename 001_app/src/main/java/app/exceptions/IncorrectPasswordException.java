/*
 * Unchecked ProtocolException with the fixed message "incorrect password".
 */
package app.exceptions;

public class IncorrectPasswordException extends ProtocolException {

	public IncorrectPasswordException() {
		super("incorrect password");
	}

}
