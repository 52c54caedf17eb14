package app.listeners;

import app.model.Contact;
import app.model.Session;

/**
 * Told when a session starts or ends and when its contacts change.
 */
public interface SessionListener {

	void sessionStarted(Session session);

	void sessionEnded(Session session);

	void contactAdded(Session session, Contact contact);

	void contactRemoved(Session session, Contact contact);

}
