package app.events;

/**
 * A message sent in a session.
 */
public class OutgoingMessage {
}
