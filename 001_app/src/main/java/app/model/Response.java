package app.model;

import app.protocol.Payload;

/**
 * A response read by a protocol decoder, which may carry a payload.
 */
public interface Response {

	boolean hasPayload();

	Payload getPayload();

}
