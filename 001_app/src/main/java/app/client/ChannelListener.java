/*
 * One-shot session listener that waits for a contact with a given handle to join the session whose
 * attachment is the target object, then names that session and unregisters itself. If that session
 * ends first, it removes the handle from it instead.
 */
package app.client;

import app.listeners.SessionAdapter;
import app.model.Contact;
import app.model.Handle;
import app.model.Session;

class ChannelListener extends SessionAdapter {

	final ChannelClient client;
	private final Object target;
	private final Handle key;
	private final String name;

	ChannelListener(ChannelClient client, Object target, Handle key,
			String name) {
		this.client = client;
		this.target = target;
		this.key = key;
		this.name = name;
	}

	@Override
	public void sessionEnded(Session session) {
		if (session.getAttachment() == this.target) {
			session.removeHandle(this.key);
		}
	}

	@Override
	public void contactAdded(Session session, Contact contact) {
		if (session.getAttachment() == this.target
				&& this.key.equals(contact.getHandle())) {
			// Clearing the attachment first means this session no longer matches the target
			// (compared by identity) for any later event.
			session.setAttachment(null);
			client.removeSessionListener(this);
			session.setName(this.name);
		}
	}

}
