package app.events;

/**
 * A status change of the client.
 */
public class StatusEvent {
}
