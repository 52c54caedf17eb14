/*
 * Listens for the client starting and stopping, for contacts being added, changed, updated or
 * removed, for contacts being attached to and detached from an Attachment or a ChatRoom, and for
 * messages added to or removed from an Attachment.
 */
package app.listeners;

import app.model.Attachment;
import app.model.ChatRoom;
import app.model.Client;
import app.model.Contact;
import app.model.ContactUpdate;

/**
 * Told of the client lifecycle and of contact and message changes.
 */
public interface ContactListener {

	void starting(Client client);

	void started(Client client);

	void stopping(Client client);

	void stopped(Client client);

	void contactAdded(Client client, Contact contact);

	void contactAttached(Client client, Contact contact, Attachment latest);

	void contactDetached(Client client, Contact contact, Attachment latest);

	void contactAttachedTo(Client client, Contact contact, ChatRoom container);

	void contactDetachedFrom(Client client, Contact contact, ChatRoom container);

	void messageAdded(Client client, Attachment container);

	void messageRemoved(Client client, Attachment container);

	/**
	 * Receives a whole batch of changes in one call instead of one call per contact.
	 */
	void contactsUpdated(Client client, ContactUpdate[] updates);

	void contactChanged(Client client, Contact contact);

	void contactUpdated(Client client, Contact contact);

	void contactRemoved(Client client, Contact contact);

}
