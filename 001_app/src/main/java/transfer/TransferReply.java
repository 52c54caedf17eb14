package transfer;

/**
 * The answer to a transfer request.
 */
public class TransferReply {

	private final TransferRequest request;

	public TransferReply(TransferRequest request) {
		this.request = request;
	}

	public TransferRequest getRequest() {
		return request;
	}

}
