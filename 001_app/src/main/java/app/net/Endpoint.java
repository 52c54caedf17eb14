package app.net;

/**
 * The host and port of a client's end of its channel.
 */
public class Endpoint {

	private String host;
	private int port;

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

}
