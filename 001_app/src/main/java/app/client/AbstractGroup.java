/*
 * Base Session that tracks the contacts of one owning Client and a set of Transfer listeners.
 * Contacts keep insertion order and are mapped to the handle each had when added. Each method that
 * touches either collection locks that collection, and the getters return array copies taken under
 * the lock, so callers can iterate without holding it.
 */
package app.client;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import app.events.Event;
import app.model.Client;
import app.model.Contact;
import app.model.Handle;
import app.model.Session;
import app.model.Transfer;
import app.protocol.ChatUsers;

public abstract class AbstractGroup implements Session {

	private final Client owner;
	private Object attachment;
	/**
	 * Key is the contact, value is whatever contact.getHandle() returned at add time.
	 */
	private final Map contacts = new LinkedHashMap();
	private final Set listeners = new LinkedHashSet();

	public AbstractGroup(Client owner) {
		this.owner = owner;
	}

	public Client getOwner() {
		return this.owner;
	}

	public Object getAttachment() {
		return this.attachment;
	}

	public void setAttachment(Object attachment) {
		this.attachment = attachment;
	}

	public Contact[] getContacts() {
		Contact[] contacts;
		synchronized (this.contacts) {
			contacts = new Contact[this.contacts.size()];
			this.contacts.keySet().toArray(contacts);
		}
		return contacts;
	}

	public void addContact(Contact contact) {
		// Null contacts, and contacts whose session has a different owner (compared by identity),
		// are ignored without error. Re-adding a contact replaces its stored handle but keeps its
		// original position in the order.
		if (contact != null && contact.getSession().getOwner() == getOwner()) {
			synchronized (this.contacts) {
				this.contacts.put(contact, contact.getHandle());
			}
		}
	}

	public void removeContact(Contact contact) {
		synchronized (this.contacts) {
			this.contacts.remove(contact);
		}
	}

	public boolean hasContact(Contact contact) {
		boolean hasContact;
		synchronized (this.contacts) {
			hasContact = this.contacts.keySet().contains(contact);
		}
		return hasContact;
	}

	/**
	 * Scans the stored handles one by one, comparing with equals.
	 */
	public boolean hasHandle(Handle handle) {
		boolean hasHandle;
		synchronized (this.contacts) {
			hasHandle = this.contacts.values().contains(handle);
		}
		return hasHandle;
	}

	/**
	 * The backing set drops duplicate listeners and keeps the order they were added in.
	 */
	public Transfer[] getListeners() {
		Transfer[] listeners;
		synchronized (this.listeners) {
			listeners = new Transfer[this.listeners.size()];
			this.listeners.toArray(listeners);
		}
		return listeners;
	}

	public void addListener(Transfer listener) {
		synchronized (this.listeners) {
			this.listeners.add(listener);
		}
	}

	public void removeListener(Transfer listener) {
		synchronized (this.listeners) {
			this.listeners.remove(listener);
		}
	}

	public void connect(ChatUsers contact) {
		connect(contact, false);
	}

	public void connect(Event message) {
		connect(message, false);
	}

}
