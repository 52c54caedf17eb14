package filetransfer;

import java.io.File;

import events.TransferListener;
import transfer.FileTransfer;
import transfer.TransferEvent;
import transfer.TransferReply;
import transfer.TransferRequest;

/**
 * A highly specialized listener that listens for a particular send and reply
 * in a synchronous/blocking way.
 *
 */
class FileTransferListener extends TransferListener {
	
	Object key = null;
	TransferRequest request = null;
	File file = null;
	FileTransfer transfer = null;
	final FileTransferManager owner;

	FileTransferListener (FileTransferManager owner, Object key, TransferRequest request, File file) {
		super();
		this.owner = owner;
		this.key = key;
		this.request = request;
		this.file = file;
	}

	/**
	 * Fills in the request when the event carries this listener's key.
	 * @param event TransferEvent
	 */
	@Override
	public void onSendEvent(TransferEvent event) {
		// Keys are compared by identity, so only the same key object matches, not an equal one.
		if (event.getKey() == key)
			event.setRequest(request);
	}

	/**
	 * Ignores replies that don't match this listener's key and request.
	 * On a match, unregisters this listener, creates the transfer and
	 * wakes up any thread waiting for it.
	 */
	@Override
	public void onReplyEvent(TransferEvent event, TransferReply e) {
		if (event.getKey() == key && request.equals(e.getRequest())) {
			event.setKey(null);
			owner.connection.getDispatcher().removeListener(this);
			
			transfer = owner.createTransfer(event, request, file);

			synchronized (this) {
				notifyAll();
			}
		}
	}

	/**
     * Will block until a FileTransfer 'request' response is received
     * or the timeout runs out.
     * @return the FileTransfer if a response is received, otherwise null.
     */
    public FileTransfer awaitTransfer(long timeout) {
		FileTransferManager.log.trace("Waiting for a FileTransfer Status Event");
		synchronized (this) {
			// A reply that arrived before this call has already sent its notification, so return
			// it instead of waiting for one that will not come.
			if (transfer != null) return transfer;

			try {
				// A timeout of 0 waits until notified, with no time limit.
				wait(timeout);
				if (transfer != null) {
					FileTransferManager.log.trace("Received a FileTransfer.");
				} else {
					FileTransferManager.log.trace("No FileTransfer received for "+timeout+"ms.");
				}
				return transfer;
			}
			catch (InterruptedException ex) {
				FileTransferManager.log.debug("Interrupted while waiting for a FileTransfer",ex);
				Thread.currentThread().interrupt();
				// An interrupt gives the same null result as a timeout.
				return null;
			}
		}

    }
}
