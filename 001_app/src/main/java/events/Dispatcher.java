package events;

/**
 * Hands the transfer events of a connection to its listeners.
 */
public interface Dispatcher {

	void removeListener(TransferListener listener);

}
