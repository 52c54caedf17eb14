package app.protocol;

import app.model.Response;

/**
 * Reads the responses of a channel in turn.
 */
public interface Decoder {

	Response next();

}
