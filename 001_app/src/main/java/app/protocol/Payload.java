package app.protocol;

/**
 * What a response carries.
 */
public interface Payload {
}
