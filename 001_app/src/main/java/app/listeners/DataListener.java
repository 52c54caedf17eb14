/*
 * Listens for data in a session, through overloads that differ in the kind of event, from data and
 * contact events to chunks, progress and files.
 */
package app.listeners;

import app.events.ChunkEvent;
import app.events.ContactEvent;
import app.events.DataEvent;
import app.events.ProgressEvent;
import app.events.StatusEvent;
import app.model.Client;
import app.model.Contact;
import app.model.Session;
import filetransfer.FileTransfer;

/**
 * Told of data, contact, status, chunk, progress and file events.
 */
public interface DataListener {

	void dataEvent(Session session, DataEvent event, Contact contact);

	/**
	 * This overload has no Session and takes local and remote folders with their keys.
	 */
	void dataEvent(String folderLocal, String keys, String folderRemote, Contact contact);

	void dataEvent(Session session, ContactEvent event, Contact contact);

	/**
	 * Status events come with the Client, not a Session.
	 */
	void dataEvent(Client client, StatusEvent event);

	void dataEvent(Session session, ChunkEvent event, Contact contact);

	void dataEvent(Session session, ProgressEvent event, Contact contact);

	void dataEvent(Session session, FileTransfer file, Contact contact);

}
