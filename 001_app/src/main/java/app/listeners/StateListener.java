package app.listeners;

import app.model.Client;

/**
 * Told when a client opens, closes or fails.
 */
public interface StateListener {

	void opened(Client client);

	void closed(Client client);

	void error(Client client, Throwable th);

}
