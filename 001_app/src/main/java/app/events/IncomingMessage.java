package app.events;

/**
 * A message received in a session.
 */
public class IncomingMessage {
}
