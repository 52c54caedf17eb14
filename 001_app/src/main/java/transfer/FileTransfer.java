package transfer;

import java.io.File;

/**
 * A transfer of a file, created when a request is answered.
 */
public class FileTransfer {

	private final TransferRequest request;
	private final File file;

	public FileTransfer(TransferRequest request, File file) {
		this.request = request;
		this.file = file;
	}

}
