package filetransfer;

/**
 * A file transfer as data listeners are told of it.
 */
public interface FileTransfer {
}
