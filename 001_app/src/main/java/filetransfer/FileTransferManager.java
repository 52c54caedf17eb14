package filetransfer;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import connection.Connection;
import transfer.FileTransfer;
import transfer.TransferEvent;
import transfer.TransferRequest;

/**
 * The file transfers of one connection: a reply to a request creates the transfer.
 */
public class FileTransferManager {

	static final Log log = LogFactory.getLog(FileTransferManager.class);

	Connection connection;

	FileTransfer createTransfer(TransferEvent event, TransferRequest request, File file) {
		return new FileTransfer(request, file);
	}

}
