package app.listeners;

/**
 * A listener of every group, as AbstractClient.addListener registers it.
 */
public interface ClientListener extends StateListener, DataListener, ContactListener, SessionListener,
		TransferConnectionListener, MessageListener {
}
