package app.model;

/**
 * A file transfer with a contact of a session.
 */
public interface Transfer {

	boolean isStarted();

	boolean isFinished();

}
