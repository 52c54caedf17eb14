/*
 * Moves the transfer past the current chunk, sizes the next chunk to the bytes left, and sends
 * every message built for the connection's session.
 */
package filetransfer;

import connection.Connection;
import connection.ConnectionContext;
import message.Message;

/**
 * Sends the file one chunk at a time over a connection.
 */
class ChunkedSendTask extends TransferTask {

 	final FileTransferManager owner;	
 	ChunkedSendTask (FileTransferManager owner) {
 		this.owner = owner;
 	}


	@Override
    protected void transferChunks (Connection conn, ConnectionContext cupid) {
        // Nothing more is sent once the current chunk reaches the total size.
        if (getPosition() + getChunkSize() < getTotalSize()) {
			buffer.rewind();
            advance(getChunkSize());
			// For example, total 5000 and new position 4500 give togo 500, so the next chunk is
			// 500 bytes.
			long togo = getTotalSize() - getPosition();
			// chunks are capped at 1202 bytes
			if (togo > 1202L) {
				setChunkSize(1202);
            } else {
				// The int cast cannot truncate because togo is at most 1202 here.
				setChunkSize((int)togo);
			}
			Message[] msgs = createMessages(conn.getSession().getId());
            for (Message m : msgs) {
				conn.send(m);
            }			
        }
    }
	
}
