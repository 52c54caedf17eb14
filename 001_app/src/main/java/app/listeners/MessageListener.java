/*
 * Listens for messages in a session, through overloads that differ in the event type: incoming,
 * outgoing, notice and chat. Each overload also receives the contact involved.
 */
package app.listeners;

import app.events.ChatMessage;
import app.events.IncomingMessage;
import app.events.NoticeEvent;
import app.events.OutgoingMessage;
import app.model.Contact;
import app.model.Session;

/**
 * Told of messages and notices in a session.
 */
public interface MessageListener {

	void messageEvent(Session session, IncomingMessage message, Contact contact);

	void messageEvent(Session session, OutgoingMessage message, Contact contact);

	void messageEvent(Session session, NoticeEvent event, Contact contact);

	void messageEvent(Session session, ChatMessage message, Contact contact);

}
