package app.listeners;

import app.model.Transfer;

/**
 * Told when a transfer's connection opens, closes, changes or fails.
 */
public interface TransferConnectionListener {

	void opened(Transfer transfer);

	void closed(Transfer transfer);

	void changed(Transfer transfer);

	void failed(Transfer transfer);

}
