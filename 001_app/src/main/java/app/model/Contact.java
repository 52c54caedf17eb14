package app.model;

/**
 * A contact in a session, known by its handle.
 */
public interface Contact {

	Session getSession();

	Handle getHandle();

}
