package app.events;

/**
 * Data received in a session.
 */
public class DataEvent {
}
