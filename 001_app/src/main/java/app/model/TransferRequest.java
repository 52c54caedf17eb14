package app.model;

/**
 * A request to start a transfer; AbstractClient starts only types 2 and 3.
 */
public interface TransferRequest {

	int getType();

}
