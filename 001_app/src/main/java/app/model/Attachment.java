package app.model;

/**
 * What a contact is attached to or detached from, and what holds added and removed messages.
 */
public interface Attachment {
}
