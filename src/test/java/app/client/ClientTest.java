/*
 * Unit tests of the client framework with no network. TestClient records sent messages and its
 * disconnect, Group is a minimal session that records its name and removed handles, and listener()
 * builds proxy listeners that append "name.method" to the shared calls list. The tests check that
 * fire methods reach listeners in the order they were added, that a throwing listener stops the
 * rest, how ChannelListener reacts to a session's contacts and end, how transfers and contacts are
 * kept, and the handshake and close of ConnectionListener. JUnit makes a new instance for each
 * test, so client and calls start empty every time.
 */
package app.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import app.events.Event;
import app.events.IncomingMessage;
import app.events.StatusEvent;
import app.exceptions.ProtocolException;
import app.listeners.ClientListener;
import app.messages.KeepAlivePayload;
import app.model.Client;
import app.model.Contact;
import app.model.ContactUpdate;
import app.model.Handle;
import app.model.Protocol;
import app.model.Response;
import app.model.Session;
import app.model.Transfer;
import app.model.TransferRequest;
import app.net.Channel;
import app.protocol.ChatUsers;
import app.protocol.Payload;
import app.wire.HandshakeMessage;
import app.wire.Message;
import app.wire.ProtocolMessage;
import app.wire.StatusMessage;

/** The client framework: listener groups, sessions, transfers and the channel listeners. */
class ClientTest {

    /**
     * Replaces the channel: connect does nothing, send records the message and disconnect sets a
     * flag for the assertions.
     */
    static class TestClient extends ChannelClient {
        final List<Message> sent = new ArrayList<>();
        boolean disconnected;

        public void connect(ChatUsers contact, boolean flag) {
        }

        public void send(Message message, boolean flag) {
            sent.add(message);
        }

        public void disconnect() {
            disconnected = true;
        }
    }

    /**
     * A session that stores what ChannelListener does to it, its name and each handle passed to
     * removeHandle, instead of acting on them.
     */
    static class Group extends AbstractGroup {
        String name;
        final List<Handle> removedHandles = new ArrayList<>();

        Group(Client owner) {
            super(owner);
        }

        public void setName(String name) {
            this.name = name;
        }

        public void removeHandle(Handle handle) {
            removedHandles.add(handle);
        }

        public void connect(ChatUsers contact, boolean flag) {
        }

        public void connect(Event message, boolean flag) {
        }
    }

    final TestClient client = new TestClient();
    final List<String> calls = new ArrayList<>();

    /** A listener of every group that logs "name.method" and throws on the method named. */
    ClientListener listener(String name, String throwOn) {
        // One proxy implements every ClientListener interface. Object's methods are answered
        // directly so the listener compares by identity and prints its name. Every other call is
        // logged and returns null, or throws IllegalStateException carrying the name when the
        // method is throwOn.
        return (ClientListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ClientListener.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "equals":
                        // Equality by identity lets removeListener(a) take out only that proxy.
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "toString":
                        return name;
                    }
                    calls.add(name + "." + method.getName());
                    if (method.getName().equals(throwOn))
                        throw new IllegalStateException(name);
                    return null;
                });
    }

    /**
     * A contact tied to a fixed session and handle, letting tests choose whose session a contact
     * belongs to.
     */
    static Contact contact(Session session, Handle handle) {
        return new Contact() {
            public Session getSession() {
                return session;
            }

            public Handle getHandle() {
                return handle;
            }
        };
    }

    @Test
    void eachGroupIsCalledInOrderByItsFireMethods() {
        ClientListener a = listener("a", null), b = listener("b", null);
        client.addListener(a);
        client.addListener(b);
        client.addStateListener(listener("state", null));
        // The closed listener below prints the statistics. The expected "figures {}" shows this
        // entry is empty by the time closed listeners run.
        client.getStatistics().put("bytes", 5L);
        client.addStateListener(new app.listeners.StateListener() {
            public void opened(Client c) {
            }

            public void closed(Client c) {
                calls.add("figures " + client.getStatistics());
            }

            public void error(Client c, Throwable th) {
            }
        });
        Session session = new Group(client);
        Transfer transfer = null;

        client.fireOpened();
        client.fireClosed();
        client.fireDataEvent(new StatusEvent());
        client.fireMessageEvent(session, new IncomingMessage(), null);
        client.fireContactsUpdated(new ContactUpdate[0]);
        client.started();
        client.fireSessionContactAdded(session, null);
        client.fireConnectionFailed(transfer);
        // The general listeners a and b get every event in the order they were added. The state
        // listeners get only opened and closed, after a and b.
        assertEquals(List.of("a.opened", "b.opened", "state.opened", "a.closed", "b.closed", "state.closed", "figures {}",
                "a.dataEvent", "b.dataEvent", "a.messageEvent", "b.messageEvent", "a.contactsUpdated",
                "b.contactsUpdated", "a.started", "b.started", "a.contactAdded", "b.contactAdded", "a.failed",
                "b.failed"), calls);

        calls.clear();
        client.removeListener(a);
        // Once a is removed, only b is called.
        client.fireSessionEnded(session);
        client.fireContactRemoved(null);
        assertEquals(List.of("b.sessionEnded", "b.contactRemoved"), calls);
    }

    @Test
    void aThrowingListenerStopsTheRest() {
        client.addListener(listener("a", null));
        client.addListener(listener("b", "messageEvent"));
        client.addListener(listener("c", null));
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> client.fireMessageEvent(null, new IncomingMessage(), null));
        // The listener's exception propagates unchanged, and c is never called.
        assertEquals("b", e.getMessage());
        assertEquals(List.of("a.messageEvent", "b.messageEvent"), calls);
    }

    @Test
    void channelListenerNamesTheSessionOnceItsContactJoins() {
        Object target = new Object();
        Handle key = new Handle() {
        };
        Group session = new Group(client);
        session.setAttachment(target);
        // The listener watches for a contact with handle key in a session whose attachment is
        // target.
        client.addSessionListener(new ChannelListener(client, target, key, "room"));
        client.addSessionListener(listener("b", null));

        // A contact with another handle leaves the session's attachment as it was.
        client.fireSessionContactAdded(session, contact(session, new Handle() {
        }));
        assertSame(target, session.getAttachment());
        client.fireSessionContactAdded(session, contact(session, key));
        // When the key contact joins, the attachment is cleared and the session is named "room".
        // The b proxy still gets both contactAdded calls.
        assertNull(session.getAttachment());
        assertEquals("room", session.name);
        assertEquals(List.of("b.contactAdded", "b.contactAdded"), calls);

        Handle other = new Handle() {
        };
        client.addSessionListener(new ChannelListener(client, target, other, "other"));
        // With no attachment, this session end removes no handle. After target is set again, the
        // second end removes only the later listener's handle, other, not key.
        client.fireSessionEnded(session);
        session.setAttachment(target);
        client.fireSessionEnded(session);
        assertEquals(List.of(other), session.removedHandles);
    }

    @Test
    void transfersAreTracked() {
        TransferRequest upload = () -> 2;
        client.startTransfer(upload, null);
        // Requests returning 1 or null are both refused with ProtocolException, so the list keeps
        // only upload.
        assertThrows(ProtocolException.class, () -> client.startTransfer(() -> 1, null));
        assertThrows(ProtocolException.class, () -> client.startTransfer(null, null));
        assertEquals(List.of(upload), client.getTransfers());

        Group session = new Group(client);
        AbstractTransfer first = new AbstractTransfer(session, null) {
            public boolean isStarted() {
                return true;
            }

            public boolean isFinished() {
                return false;
            }
        };
        session.addListener(first);
        // Adding the same transfer twice leaves a single entry.
        session.addListener(first);
        assertArrayEquals(new Transfer[] { first }, session.getListeners());
        // The transfer reaches the client through the session it was built with.
        assertSame(client, first.getConnection());
        assertTrue(first.isInProgress());
        // While the transfer reports started and not finished, setFile throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> first.setFile(new java.io.File("f")));
        session.removeListener(first);
        assertEquals(0, session.getListeners().length);
    }

    @Test
    void groupKeepsTheHandlesOfItsOwnersContacts() {
        Group session = new Group(client);
        Handle h1 = new Handle() {
        }, h2 = new Handle() {
        };
        Contact own = contact(session, h1);
        session.addContact(own);
        // The contact belongs to a Group of another client, so addContact keeps only the one whose
        // session is this group.
        session.addContact(contact(new Group(new TestClient()), h2));
        assertArrayEquals(new Contact[] { own }, session.getContacts());
        assertTrue(session.hasHandle(h1));
        assertFalse(session.hasHandle(h2));
    }

    @Test
    void connectionListenerHandshakesAndClosesTheClient() {
        client.setProtocol(Protocol.DEFAULT);
        client.settings = () -> Protocol.DEFAULT;
        // A one-element array lets the anonymous Response see a later change, so setting it to
        // null makes hasPayload false.
        Payload[] pending = { new KeepAlivePayload(false) };
        Response response = new Response() {
            public boolean hasPayload() {
                return pending[0] != null;
            }

            public Payload getPayload() {
                return pending[0];
            }
        };
        Channel channel = new Channel() {
            public Socket getSocket() {
                return new Socket();
            }

            public Object getAttachment() {
                // Nested lambdas of the protocol interfaces end in the response above, so the
                // listener finds it through the channel's attachment.
                return (app.protocol.ProtocolHandler) () -> () -> response;
            }
        };
        ConnectionListener listener = new ConnectionListener(client);
        listener.opened(channel);
        listener.ready(channel);
        // Opening and then readying the channel sends exactly a handshake, a protocol message and
        // a status message, in that order.
        assertEquals(3, client.sent.size());
        assertInstanceOf(HandshakeMessage.class, client.sent.get(0));
        assertInstanceOf(ProtocolMessage.class, client.sent.get(1));
        assertInstanceOf(StatusMessage.class, client.sent.get(2));

        client.addListener(listener("a", null));
        listener.closed(channel);
        // While the response still has a payload, closing neither disconnects nor calls listeners.
        assertFalse(client.disconnected);
        pending[0] = null;
        listener.closed(channel);
        // With no payload left, close disconnects the client, calls each listener's closed once
        // and clears the endpoint.
        assertTrue(client.disconnected);
        assertEquals(List.of("a.closed"), calls);
        assertNull(client.endpoint);
    }
}
