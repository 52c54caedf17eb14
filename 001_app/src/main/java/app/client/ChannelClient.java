package app.client;

import java.util.ArrayList;
import java.util.Collection;

import app.model.Settings;
import app.net.Endpoint;
import app.wire.Message;

/**
 * A client over a channel: its own end of the channel, its settings and the handlers the channel
 * listeners keep, and the sending and disconnecting they call.
 */
public abstract class ChannelClient extends AbstractClient {

	Endpoint endpoint = new Endpoint();
	Settings settings;
	final Collection handlers = new ArrayList();

	/**
	 * The channel listeners pass false for flag.
	 */
	public abstract void send(Message message, boolean flag);

	public abstract void disconnect();

}
