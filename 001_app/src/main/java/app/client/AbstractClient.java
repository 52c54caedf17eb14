/*
 * Base Client that keeps connection flags, the offered protocol list, transfer statistics and
 * counters, and six separate listener collections for state, data, message, contact, session and
 * transfer-connection events. Each add and remove method ignores null, and each fire method walks
 * exactly one collection and calls one callback on every listener, passing this client as the
 * source where the callback accepts one. addListener and removeListener spread a single
 * ClientListener across all six collections. startTransfer checks the request type and hands the
 * work to a TransferStarter bound to this client.
 */
package app.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import app.exceptions.ProtocolException;
import app.listeners.ClientListener;
import app.listeners.ContactListener;
import app.listeners.DataListener;
import app.listeners.MessageListener;
import app.listeners.SessionListener;
import app.listeners.StateListener;
import app.listeners.TransferConnectionListener;
import app.events.ChatMessage;
import app.events.ChunkEvent;
import app.events.ContactEvent;
import app.events.DataEvent;
import app.events.IncomingMessage;
import app.events.NoticeEvent;
import app.events.OutgoingMessage;
import app.events.ProgressEvent;
import app.events.StatusEvent;
import app.model.Attachment;
import app.model.ChatRoom;
import app.model.Client;
import app.model.Contact;
import app.model.ContactUpdate;
import app.model.Protocol;
import app.model.Session;
import app.model.Transfer;
import app.model.TransferCallback;
import app.model.TransferRequest;
import app.protocol.ChatUsers;
import app.util.ListenerList;
import filetransfer.FileTransfer;
import filetransfer.FileTransferManager;
import filetransfer.TransferStarter;
import filetransfer.TransferStatistics;

public abstract class AbstractClient implements Client {

	/**
	 * Used only by fireContactAttached, the one fire method that logs.
	 */
	private static final Log log = LogFactory.getLog(AbstractClient.class);

	/**
	 * Opaque caller-owned value; this class only stores and returns it and never reads it.
	 */
	private Object attachment;

	/**
	 * Returned as is by getTransfers, so callers that add or remove entries change this client's
	 * own list.
	 */
	private ArrayList transfers = new ArrayList(0);
	/**
	 * Plain flags written only through their setters; nothing in this class updates them from
	 * events, and they are neither volatile nor guarded by a lock.
	 */
	private boolean connected;
	private boolean encrypted;
	/**
	 * Starts as Protocol.defaults() and cannot become null or empty through setProtocols, because
	 * that setter ignores such input.
	 */
	private Protocol[] protocols = Protocol.defaults();
	/**
	 * Selected protocol, null until setProtocol is called.
	 */
	private Protocol protocol;

	/**
	 * statistics is reset at the start of every fireClosed; counters is only handed out by
	 * getCounters.
	 */
	private TransferStatistics statistics = new TransferStatistics();
	private FileTransferManager counters = new FileTransferManager();

	/**
	 * One collection per listener family; every fire method reads exactly one of them, so a
	 * listener hears only the families it was registered for. The contact collection also receives
	 * the lifecycle and message added or removed callbacks.
	 */
	private final Collection stateListeners = new ListenerList();
	private final Collection dataListeners = new ListenerList();
	private final Collection messageListeners = new ListenerList();
	private final Collection contactListeners = new ListenerList();
	private final Collection sessionListeners = new ListenerList();
	private final Collection connectionListeners = new ListenerList();

	public AbstractClient() {
	}

	/**
	 * Returns the internal list itself, not a copy.
	 */
	public ArrayList getTransfers() {
		return transfers;
	}

	public Object getAttachment() {
		return attachment;
	}

	public void setAttachment(Object attachment) {
		this.attachment = attachment;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Only records the value; no state event fires when the flag changes.
	 */
	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public Protocol[] getProtocols() {
		return this.protocols;
	}

	/**
	 * Null or zero-length arrays are ignored and the previous list stays; for example,
	 * setProtocols(new Protocol[0]) leaves the defaults in place. An accepted array is stored by
	 * reference, so later changes to its elements show through getProtocols.
	 */
	public void setProtocols(Protocol[] protocols) {
		if (protocols != null && protocols.length > 0) {
			this.protocols = protocols;
		}
	}

	public Protocol getProtocol() {
		return this.protocol;
	}

	public void setProtocol(Protocol protocol) {
		this.protocol = protocol;
	}

	/**
	 * Convenience overload that calls the two-argument connect with false.
	 */
	public void connect(ChatUsers contact) {
		connect(contact, false);
	}

	/**
	 * Checks before any work: a null request, or one whose type is neither 3 nor 2, throws an
	 * unchecked ProtocolException with no message. For example, type 1 throws, while type 2 or 3
	 * creates a TransferStarter for this client, request and callback and calls start() on it at
	 * once.
	 */
	public void startTransfer(TransferRequest request, TransferCallback callback) {
		if (request == null) {
			throw new ProtocolException();
		}
		if (request.getType() != 3
				&& request.getType() != 2) {
			throw new ProtocolException();
		}
		TransferStarter transfer = new TransferStarter(this, request, callback);
		transfer.start();
	}

	public TransferStatistics getStatistics() {
		return this.statistics;
	}

	public FileTransferManager getCounters() {
		return this.counters;
	}

	/**
	 * Adds the same object to all six collections, which compiles only because ClientListener can
	 * be used as each of the six listener types; the object then receives every event family. A
	 * null argument adds nothing, since each add method skips null.
	 */
	public void addListener(ClientListener listener) {
		addStateListener(listener);
		addDataListener(listener);
		addContactListener(listener);
		addSessionListener(listener);
		addConnectionListener(listener);
		addMessageListener(listener);
	}

	/**
	 * Counterpart of addListener: takes the object out of all six collections.
	 */
	public void removeListener(ClientListener listener) {
		removeStateListener(listener);
		removeDataListener(listener);
		removeContactListener(listener);
		removeSessionListener(listener);
		removeConnectionListener(listener);
		removeMessageListener(listener);
	}

	/**
	 * Null listeners are skipped without error; every add and remove method below follows the same
	 * rule.
	 */
	public void addStateListener(StateListener listener) {
		if (listener != null) {
			this.stateListeners.add(listener);
		}
	}

	public void removeStateListener(StateListener listener) {
		if (listener != null) {
			this.stateListeners.remove(listener);
		}
	}

	/**
	 * Every fire method has this loop shape: an exception thrown by one listener propagates to the
	 * caller, and the listeners after it in the iteration are not called.
	 */
	public void fireOpened() {
		for (Iterator i = this.stateListeners.iterator(); i.hasNext();) {
			StateListener listener = (StateListener) i.next();
			listener.opened(this);
		}
	}

	/**
	 * Statistics are reset before any listener runs, so closed callbacks see the reset state
	 * rather than the session totals; read the totals before calling fireClosed if they are
	 * needed.
	 */
	public void fireClosed() {
		if (this.statistics != null) {
			this.statistics.reset();
		}
		for (Iterator i = this.stateListeners.iterator(); i.hasNext();) {
			StateListener listener = (StateListener) i.next();
			listener.closed(this);
		}
	}

	/**
	 * Passes the throwable unchanged to each state listener; this method does not log it or change
	 * the connected flag.
	 */
	public void fireError(Throwable th) {
		for (Iterator i = this.stateListeners.iterator(); i.hasNext();) {
			StateListener listener = (StateListener) i.next();
			listener.error(this, th);
		}
	}

	public void addDataListener(DataListener listener) {
		if (listener != null) {
			this.dataListeners.add(listener);
		}
	}

	public void removeDataListener(DataListener listener) {
		if (listener != null) {
			this.dataListeners.remove(listener);
		}
	}

	/**
	 * The overloads differ by the static type of the event argument; the compiler picks one, and
	 * that choice decides which dataEvent overload each listener receives.
	 */
	public void fireDataEvent(Session session, DataEvent event, Contact contact) {
		for (Iterator i = this.dataListeners.iterator(); i.hasNext();) {
			DataListener listener = (DataListener) i.next();
			listener.dataEvent(session, event, contact);
		}
	}

	/**
	 * Unlike the other overloads, this one carries two folder strings and a keys string instead of
	 * an event object and passes them through unchanged.
	 */
	public void fireDataEvent(String folderLocal, String keys, String folderRemote, Contact contact) {
		for (Iterator i = this.dataListeners.iterator(); i.hasNext();) {
			DataListener listener = (DataListener) i.next();
			listener.dataEvent(folderLocal, keys, folderRemote, contact);
		}
	}

	public void fireDataEvent(Session session, ContactEvent event, Contact contact) {
		for (Iterator i = this.dataListeners.iterator(); i.hasNext();) {
			DataListener listener = (DataListener) i.next();
			listener.dataEvent(session, event, contact);
		}
	}

	/**
	 * The only data overload without a session or contact; this client is passed as the source
	 * instead.
	 */
	public void fireDataEvent(StatusEvent event) {
		for (Iterator i = this.dataListeners.iterator(); i.hasNext();) {
			DataListener listener = (DataListener) i.next();
			listener.dataEvent(this, event);
		}
	}

	public void fireDataEvent(Session session, ChunkEvent event, Contact contact) {
		for (Iterator i = this.dataListeners.iterator(); i.hasNext();) {
			DataListener listener = (DataListener) i.next();
			listener.dataEvent(session, event, contact);
		}
	}

	public void fireDataEvent(Session session, ProgressEvent event, Contact contact) {
		for (Iterator i = this.dataListeners.iterator(); i.hasNext();) {
			DataListener listener = (DataListener) i.next();
			listener.dataEvent(session, event, contact);
		}
	}

	public void fireDataEvent(Session session, FileTransfer file, Contact contact) {
		for (Iterator i = this.dataListeners.iterator(); i.hasNext();) {
			DataListener listener = (DataListener) i.next();
			listener.dataEvent(session, file, contact);
		}
	}

	public void addMessageListener(MessageListener listener) {
		if (listener != null) {
			this.messageListeners.add(listener);
		}
	}

	public void removeMessageListener(MessageListener listener) {
		if (listener != null) {
			this.messageListeners.remove(listener);
		}
	}

	/**
	 * Message overloads mirror fireDataEvent: incoming, outgoing, notice and chat messages each
	 * reach the listener's messageEvent overload for that type.
	 */
	public void fireMessageEvent(Session session, IncomingMessage message, Contact contact) {
		for (Iterator i = this.messageListeners.iterator(); i.hasNext();) {
			MessageListener listener = (MessageListener) i.next();
			listener.messageEvent(session, message, contact);
		}
	}

	public void fireMessageEvent(Session session, OutgoingMessage message, Contact contact) {
		for (Iterator i = this.messageListeners.iterator(); i.hasNext();) {
			MessageListener listener = (MessageListener) i.next();
			listener.messageEvent(session, message, contact);
		}
	}

	public void fireMessageEvent(Session session, NoticeEvent event, Contact contact) {
		for (Iterator i = this.messageListeners.iterator(); i.hasNext();) {
			MessageListener listener = (MessageListener) i.next();
			listener.messageEvent(session, event, contact);
		}
	}

	public void fireMessageEvent(Session session, ChatMessage message, Contact contact) {
		for (Iterator i = this.messageListeners.iterator(); i.hasNext();) {
			MessageListener listener = (MessageListener) i.next();
			listener.messageEvent(session, message, contact);
		}
	}

	public void addContactListener(ContactListener listener) {
		if (listener != null) {
			this.contactListeners.add(listener);
		}
	}

	public void removeContactListener(ContactListener listener) {
		if (listener != null) {
			this.contactListeners.remove(listener);
		}
	}

	/**
	 * The starting, started, stopping and stopped notifications go to contact listeners, not state
	 * listeners, and this class never calls them itself.
	 */
	public void starting() {
		for (Iterator i = this.contactListeners.iterator(); i.hasNext();) {
			ContactListener listener = (ContactListener) i.next();
			listener.starting(this);
		}
	}

	public void started() {
		for (Iterator i = this.contactListeners.iterator(); i.hasNext();) {
			ContactListener listener = (ContactListener) i.next();
			listener.started(this);
		}
	}

	public void stopping() {
		for (Iterator i = this.contactListeners.iterator(); i.hasNext();) {
			ContactListener listener = (ContactListener) i.next();
			listener.stopping(this);
		}
	}

	public void stopped() {
		for (Iterator i = this.contactListeners.iterator(); i.hasNext();) {
			ContactListener listener = (ContactListener) i.next();
			listener.stopped(this);
		}
	}

	/**
	 * Goes to contact listeners with this client as source; fireSessionContactAdded reports a
	 * contact joining a session to session listeners instead.
	 */
	public void fireContactAdded(Contact contact) {
		for (Iterator i = this.contactListeners.iterator(); i.hasNext();) {
			ContactListener listener = (ContactListener) i.next();
			listener.contactAdded(this, contact);
		}
	}

	/**
	 * The debug line builds its text from the contact and the whole listener collection through
	 * their toString methods.
	 */
	public void fireContactAttached(Contact contact, Attachment latest) {
		log.debug("fire contact add " + contact + " listeners: "
				+ this.contactListeners);
		for (Iterator i = this.contactListeners.iterator(); i.hasNext();) {
			ContactListener listener = (ContactListener) i.next();
			listener.contactAttached(this, contact, latest);
		}
	}

	public void fireContactDetached(Contact contact, Attachment latest) {
		for (Iterator i = this.contactListeners.iterator(); i.hasNext();) {
			ContactListener listener = (ContactListener) i.next();
			listener.contactDetached(this, contact, latest);
		}
	}

	/**
	 * These variants name the chat room the contact joined or left, rather than an Attachment.
	 */
	public void fireContactAttachedTo(Contact contact, ChatRoom container) {
		for (Iterator i = this.contactListeners.iterator(); i.hasNext();) {
			ContactListener listener = (ContactListener) i.next();
			listener.contactAttachedTo(this, contact, container);
		}
	}

	public void fireContactDetachedFrom(Contact contact, ChatRoom container) {
		for (Iterator i = this.contactListeners.iterator(); i.hasNext();) {
			ContactListener listener = (ContactListener) i.next();
			listener.contactDetachedFrom(this, contact, container);
		}
	}

	/**
	 * Message added and removed are delivered to contact listeners, so an object registered only
	 * as a MessageListener does not see them.
	 */
	public void fireMessageAdded(Attachment container) {
		for (Iterator i = this.contactListeners.iterator(); i.hasNext();) {
			ContactListener listener = (ContactListener) i.next();
			listener.messageAdded(this, container);
		}
	}

	public void fireMessageRemoved(Attachment container) {
		for (Iterator i = this.contactListeners.iterator(); i.hasNext();) {
			ContactListener listener = (ContactListener) i.next();
			listener.messageRemoved(this, container);
		}
	}

	public void addSessionListener(SessionListener listener) {
		if (listener != null) {
			this.sessionListeners.add(listener);
		}
	}

	public void removeSessionListener(SessionListener listener) {
		if (listener != null) {
			this.sessionListeners.remove(listener);
		}
	}

	/**
	 * Session callbacks get only the session, not this client; a listener that needs the client
	 * must reach it through the session, for example with getOwner.
	 */
	public void fireSessionEnded(Session session) {
		for (Iterator i = this.sessionListeners.iterator(); i.hasNext();) {
			SessionListener listener = (SessionListener) i.next();
			listener.sessionEnded(session);
		}
	}

	public void fireSessionStarted(Session session) {
		for (Iterator i = this.sessionListeners.iterator(); i.hasNext();) {
			SessionListener listener = (SessionListener) i.next();
			listener.sessionStarted(session);
		}
	}

	public void fireSessionContactAdded(Session session, Contact contact) {
		for (Iterator i = this.sessionListeners.iterator(); i.hasNext();) {
			SessionListener listener = (SessionListener) i.next();
			listener.contactAdded(session, contact);
		}
	}

	public void fireSessionContactRemoved(Session session, Contact contact) {
		for (Iterator i = this.sessionListeners.iterator(); i.hasNext();) {
			SessionListener listener = (SessionListener) i.next();
			listener.contactRemoved(session, contact);
		}
	}

	/**
	 * Passes the whole update array in one call rather than one callback per entry; the array is
	 * handed on without copying.
	 */
	public void fireContactsUpdated(ContactUpdate[] updates) {
		for (Iterator i = this.contactListeners.iterator(); i.hasNext();) {
			ContactListener listener = (ContactListener) i.next();
			listener.contactsUpdated(this, updates);
		}
	}

	/**
	 * Both fireContactChanged and fireContactUpdated carry one contact; this class draws no
	 * distinction between them beyond the callback it calls.
	 */
	public void fireContactChanged(Contact contact) {
		for (Iterator i = this.contactListeners.iterator(); i.hasNext();) {
			ContactListener listener = (ContactListener) i.next();
			listener.contactChanged(this, contact);
		}
	}

	public void fireContactUpdated(Contact contact) {
		for (Iterator i = this.contactListeners.iterator(); i.hasNext();) {
			ContactListener listener = (ContactListener) i.next();
			listener.contactUpdated(this, contact);
		}
	}

	public void fireContactRemoved(Contact contact) {
		for (Iterator i = this.contactListeners.iterator(); i.hasNext();) {
			ContactListener listener = (ContactListener) i.next();
			listener.contactRemoved(this, contact);
		}
	}

	/**
	 * Transfer-connection listeners; the fire methods below pass only the Transfer, not this
	 * client.
	 */
	public void addConnectionListener(TransferConnectionListener listener) {
		if (listener != null) {
			this.connectionListeners.add(listener);
		}
	}

	public void removeConnectionListener(TransferConnectionListener listener) {
		if (listener != null) {
			this.connectionListeners.remove(listener);
		}
	}

	public void fireConnectionOpened(Transfer transfer) {
		for (Iterator i = this.connectionListeners.iterator(); i.hasNext();) {
			TransferConnectionListener listener = (TransferConnectionListener) i
					.next();
			listener.opened(transfer);
		}
	}

	public void fireConnectionClosed(Transfer transfer) {
		for (Iterator i = this.connectionListeners.iterator(); i.hasNext();) {
			TransferConnectionListener listener = (TransferConnectionListener) i
					.next();
			listener.closed(transfer);
		}
	}

	public void fireConnectionChanged(Transfer transfer) {
		for (Iterator i = this.connectionListeners.iterator(); i.hasNext();) {
			TransferConnectionListener listener = (TransferConnectionListener) i
					.next();
			listener.changed(transfer);
		}
	}

	/**
	 * A failure is reported on its own; this method does not also call closed.
	 */
	public void fireConnectionFailed(Transfer transfer) {
		for (Iterator i = this.connectionListeners.iterator(); i.hasNext();) {
			TransferConnectionListener listener = (TransferConnectionListener) i
					.next();
			listener.failed(transfer);
		}
	}

}
