package app.messages;

/**
 * A received message as it came in.
 */
public class Envelope {
}
