package app.events;

/**
 * Progress of data in a session.
 */
public class ProgressEvent {
}
