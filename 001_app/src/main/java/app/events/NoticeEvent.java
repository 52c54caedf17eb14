package app.events;

/**
 * A notice in a session.
 */
public class NoticeEvent {
}
