package app.model;

/**
 * The settings of a client: the protocol it asks for once connected.
 */
public interface Settings {

	Protocol getProtocol();

}
