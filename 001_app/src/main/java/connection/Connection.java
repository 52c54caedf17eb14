package connection;

import events.Dispatcher;
import message.Message;

/**
 * A connection that sends messages of its session and dispatches transfer events.
 */
public interface Connection {

	Session getSession();

	void send(Message message);

	Dispatcher getDispatcher();

}
