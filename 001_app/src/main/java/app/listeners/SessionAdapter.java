package app.listeners;

import app.model.Contact;
import app.model.Session;

/**
 * A session listener that does nothing; subclasses override what they need.
 */
public class SessionAdapter implements SessionListener {

	public void sessionStarted(Session session) {
	}

	public void sessionEnded(Session session) {
	}

	public void contactAdded(Session session, Contact contact) {
	}

	public void contactRemoved(Session session, Contact contact) {
	}

}
