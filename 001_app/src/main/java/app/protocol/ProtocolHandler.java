package app.protocol;

/**
 * What a channel carries as its attachment: the decoder of its responses.
 */
public interface ProtocolHandler {

	Decoder getDecoder();

}
