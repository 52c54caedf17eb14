package app.model;

import app.events.Event;
import app.protocol.ChatUsers;

/**
 * A session of a client with its contacts; it carries an attachment and a name.
 */
public interface Session {

	Client getOwner();

	Object getAttachment();

	void setAttachment(Object attachment);

	void setName(String name);

	void removeHandle(Handle handle);

	void connect(ChatUsers contact, boolean flag);

	void connect(Event message, boolean flag);

}
