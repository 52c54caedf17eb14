package app.events;

/**
 * A chat message in a session.
 */
public class ChatMessage {
}
