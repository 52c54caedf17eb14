package app.model;

/**
 * A container a contact is attached to or detached from.
 */
public interface ChatRoom {
}
