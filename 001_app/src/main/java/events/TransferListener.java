package events;

import transfer.TransferEvent;
import transfer.TransferReply;

/**
 * Told of transfer sends and replies; does nothing until overridden.
 */
public class TransferListener {

	public void onSendEvent(TransferEvent event) {
	}

	public void onReplyEvent(TransferEvent event, TransferReply reply) {
	}

}
