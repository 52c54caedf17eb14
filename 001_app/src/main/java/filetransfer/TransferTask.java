package filetransfer;

import java.nio.ByteBuffer;

import connection.Connection;
import connection.ConnectionContext;
import message.Message;

/**
 * Sends the data in buffer in chunks: the current chunk starts at position and is chunkSize bytes
 * long; transferChunks moves on to the next one.
 */
abstract class TransferTask {

	ByteBuffer buffer;
	private long position;
	private int chunkSize;

	protected abstract void transferChunks(Connection conn, ConnectionContext context);

	long getPosition() {
		return position;
	}

	long getTotalSize() {
		return buffer.limit();
	}

	int getChunkSize() {
		return chunkSize;
	}

	void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}

	void advance(int bytes) {
		position += bytes;
	}

	/**
	 * The current chunk, as one message of the given session.
	 */
	Message[] createMessages(String sessionId) {
		byte[] chunk = new byte[chunkSize];
		buffer.position((int) position);
		buffer.get(chunk);
		return new Message[] { new Message(sessionId, chunk) };
	}

}
