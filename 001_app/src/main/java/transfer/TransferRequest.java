package transfer;

/**
 * A request to transfer a file; a reply names the request it answers.
 */
public class TransferRequest {
}
