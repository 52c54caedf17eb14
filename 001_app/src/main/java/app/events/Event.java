package app.events;

/**
 * A message that a session connects.
 */
public class Event {
}
