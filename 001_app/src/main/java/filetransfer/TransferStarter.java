package filetransfer;

import app.client.AbstractClient;
import app.model.TransferCallback;
import app.model.TransferRequest;

/**
 * Starts the transfer a request asks for: the client tracks it in its transfer list.
 */
public class TransferStarter {

	private final AbstractClient client;
	private final TransferRequest request;

	public TransferStarter(AbstractClient client, TransferRequest request, TransferCallback callback) {
		this.client = client;
		this.request = request;
	}

	public void start() {
		client.getTransfers().add(request);
	}

}
