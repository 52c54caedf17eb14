/*
 * Keeps client.handlers in step with open channels by adding this listener's handler when its
 * channel opens and removing it when the channel closes.
 */
package app.client;

import app.net.Channel;
import app.net.ChannelAdapter;

class HandlerListener extends ChannelAdapter {

	final ChannelClient client;
	private final Handler handler;

	HandlerListener(ChannelClient client, Handler handler) {
		this.client = client;
		this.handler = handler;
	}

	@Override
	public void opened(Channel channel) {
		// Locks the collection itself, so any other code that touches client.handlers must lock
		// the same object.
		synchronized (client.handlers) {
			client.handlers.add(handler);
		}
	}

	@Override
	public void closed(Channel channel) {
		synchronized (client.handlers) {
			client.handlers.remove(handler);
		}
	}

}
