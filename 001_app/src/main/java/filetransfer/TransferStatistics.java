package filetransfer;

import java.util.HashMap;

/**
 * Figures of a client's transfers by name; the client clears them when it closes.
 */
public class TransferStatistics extends HashMap<String, Long> {

	public void reset() {
		clear();
	}

}
