package app.model;

/**
 * The state of a transfer; a new one is idle.
 */
public enum TransferState {
	IDLE
}
