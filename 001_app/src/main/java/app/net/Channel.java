package app.net;

import java.net.Socket;

/**
 * A connection of a client over a socket, with an attachment.
 */
public interface Channel {

	Socket getSocket();

	Object getAttachment();

}
