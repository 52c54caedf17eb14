package app.events;

/**
 * A data event about a contact.
 */
public class ContactEvent {
}
