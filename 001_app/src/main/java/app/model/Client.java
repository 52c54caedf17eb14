package app.model;

import app.protocol.ChatUsers;

/**
 * A messenger client.
 */
public interface Client {

	/**
	 * The one-argument form of AbstractClient passes false for flag.
	 */
	void connect(ChatUsers contact, boolean flag);

}
