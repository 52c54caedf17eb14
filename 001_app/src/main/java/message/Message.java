package message;

/**
 * A message of a session carrying data.
 */
public class Message {

	private final String sessionId;
	private final byte[] data;

	public Message(String sessionId, byte[] data) {
		this.sessionId = sessionId;
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

}
