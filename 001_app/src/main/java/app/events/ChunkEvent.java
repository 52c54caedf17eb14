package app.events;

/**
 * A chunk of data received in a session.
 */
public class ChunkEvent {
}
