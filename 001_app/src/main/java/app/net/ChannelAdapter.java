package app.net;

/**
 * Told when a channel opens, is ready or closes; does nothing until overridden.
 */
public class ChannelAdapter {

	public void opened(Channel channel) {
	}

	public void ready(Channel channel) {
	}

	public void closed(Channel channel) {
	}

}
