/*
 * Base Transfer that holds the session, contact, state, file and byte counters, with state
 * starting at IDLE, size at -1 and bytes at 0. Setters store values without cross-checks, except
 * setFile, which refuses a new file once isStarted reports true.
 */
package app.client;

import java.io.File;

import app.model.Client;
import app.model.Contact;
import app.model.Session;
import app.model.Transfer;
import app.model.TransferState;

public abstract class AbstractTransfer implements Transfer {

	private final Session session;
	private Contact contact;
	private TransferState state = TransferState.IDLE;
	private File file;
	private long fileSize = -1;
	private long bytesTransferred = 0;

	public AbstractTransfer(Session session, Contact contact) {
		this.session = session;
		this.contact = contact;
	}

	public Session getSession() {
		return this.session;
	}

	/**
	 * Looks the client up through the session's owner on every call instead of storing it.
	 */
	public Client getConnection() {
		return this.session.getOwner();
	}

	public Contact getContact() {
		return this.contact;
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}

	public TransferState getState() {
		return this.state;
	}

	/**
	 * Simply inverts isFinished; the state field is not consulted here.
	 */
	public boolean isInProgress() {
		return !isFinished();
	}

	public long getFileSize() {
		return fileSize;
	}

	public long getBytesTransferred() {
		return bytesTransferred;
	}

	public File getFile() {
		return file;
	}

	/**
	 * Null is ignored and keeps the current file; a non-null file after the transfer has started
	 * throws IllegalStateException.
	 */
	public void setFile(File file) {
		if (file != null) {
			if (isStarted()) {
				throw new IllegalStateException(
						"can't set file after transfer started");
			}
			this.file = file;
		}
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setBytesTransferred(long bytesTransferred) {
		this.bytesTransferred = bytesTransferred;
	}

	public void setState(TransferState state) {
		this.state = state;
	}

}
