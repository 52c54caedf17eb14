/*
 * Channel listener that runs the client's connection sequence: on open it records the local
 * endpoint and sends a handshake followed by a protocol message, on ready it sends a status
 * message, and on close it shuts the client down unless the decoder's next response holds a
 * non-persistent keep-alive.
 */
package app.client;

import java.net.Socket;

import app.messages.KeepAlivePayload;
import app.model.Response;
import app.net.Channel;
import app.net.ChannelAdapter;
import app.protocol.Payload;
import app.protocol.ProtocolHandler;
import app.wire.HandshakeMessage;
import app.wire.ProtocolMessage;
import app.wire.StatusMessage;

class ConnectionListener extends ChannelAdapter {

	final ChannelClient client;

	ConnectionListener(ChannelClient client) {
		this.client = client;
	}

	@Override
	public void opened(Channel channel) {
		Socket socket = channel.getSocket();
		// Records the socket's local address and port, not the remote peer's.
		this.client.endpoint.setHost(
				socket.getLocalAddress().getHostAddress());
		this.client.endpoint.setPort(socket.getLocalPort());
		HandshakeMessage handshake = new HandshakeMessage(null);
		handshake.setProtocols(this.client.getProtocols());
		// The handshake, which carries the client's protocol list, goes out before the message
		// naming the protocol from settings; both sends pass false.
		this.client.send(handshake, false);
		ProtocolMessage protocol = new ProtocolMessage(null);
		protocol.setProtocol(this.client.settings.getProtocol());
		this.client.send(protocol, false);
	}

	@Override
	public void ready(Channel channel) {
		StatusMessage status = new StatusMessage(this.client.getProtocol());
		this.client.send(status, false);
	}

	@Override
	public void closed(Channel channel) {
		// The channel's attachment must be a ProtocolHandler, or this cast throws
		// ClassCastException.
		ProtocolHandler handler = (ProtocolHandler) channel.getAttachment();
		Response response = handler.getDecoder().next();
		if (response.hasPayload()) {
			Payload payload = response.getPayload();
			// a pending non-persistent keep-alive leaves the client untouched
			if (payload instanceof KeepAlivePayload
					&& !((KeepAlivePayload) payload).isPersistent()) {
				return;
			}
		}
		// Order matters: disconnect, then the closed notification, and endpoint is set to null
		// only after both have run.
		this.client.disconnect();
		this.client.fireClosed();
		this.client.endpoint = null;
	}

}
