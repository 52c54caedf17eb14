package transfer;

/**
 * A send or reply of a transfer: the key of the transfer it belongs to and the request it carries.
 */
public class TransferEvent {

	private Object key;
	private TransferRequest request;

	public Object getKey() {
		return key;
	}

	public void setKey(Object key) {
		this.key = key;
	}

	public void setRequest(TransferRequest request) {
		this.request = request;
	}

}
