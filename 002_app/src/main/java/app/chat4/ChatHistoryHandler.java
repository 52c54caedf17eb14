/*
 * Handles room-level chat commands: listing the clients in the caller's room, relaying a chat
 * message, and passing a user lookup to the session registry. A relayed message is truncated to a
 * configured length, filtered and checked against blocking and status rules. It is then delivered
 * to the scope's clients whose attribute matches the sender value, and a timestamped copy is
 * appended to a per-room history. The history lives in one shared map from room key to a Vector of
 * message maps, capped by a configured size and read back through getHistory.
 */
package app.chat4;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.red5.server.api.IClient;
import org.red5.server.api.service.IServiceCapableConnection;

import com.norvodex.videochat.StringDecoder;

public class ChatHistoryHandler {
	private static ChatHistoryHandler instance = null;
	private SettingsCache settings = SettingsCache.getInstance();
	private ClientSessions sessions = ClientSessions.getInstance();
	
	public HashMap history = new HashMap();
	
	/**
	 * Only the first two arguments are read; a missing or null argument becomes the empty literal,
	 * which blocks the relay and lookup branches.
	 */
	public void dispatch(IServiceCapableConnection conn, Object[] params) {
		String action = params[0].toString();
		String param1 = "";
		String param2 = "";
		if (params.length>1) {
			param1 = (params[1]==null) ? "" : params[1].toString();
		}
		if (params.length>2) {
			param2 = (params[2]==null) ? "" : params[2].toString();
		}
		
		if (action.equals(StringDecoder.decode("dWFzOGU5cjRs", "a8940322ebd4e70509ab3da882bc3998", "MGkzczJ0Mg=="))) {
			this.sendClientList(conn);
		}		
		if (action.equals(StringDecoder.decode("cDR1YmIybGFp", "4b2a0a916572fc87dd56bb200a194c1f", "MGNhbTlzMWc2")) && param1!="") {
			this.relayMessage(conn, param1, param2);
		}	
		if (action.equals(StringDecoder.decode("aTFuOHYw", "1808b0b17486c11df54012d048e6b5a8", "aTh0YmUw")) && param1!="") {
			sessions.handleUserLookup(conn, param1);
		}
	}
	
	/**
	 * Builds a map from each client's id attribute to its session data, keeping only clients whose
	 * room attribute equals the caller's, then invokes one client method with that map.
	 */
	public void sendClientList(IServiceCapableConnection conn) {		
		String room = conn.getClient().getAttribute(StringDecoder.decode("cjJvYW", "2aee1381fdbfab8d7edf74114e37825e", "9lbWU=")).toString();
		HashMap cList = new HashMap();		
		Set cons = conn.getScope().getClients();
		Iterator iter = cons.iterator();
		while (iter.hasNext()) {
			IClient cl = (IClient)iter.next();
			String clID = "";
			// A client without the id attribute is keyed by the empty string, so among such
			// clients only the last one iterated stays in the list.
			if (cl.hasAttribute(StringDecoder.decode("dTlzZWU4cjFu", "9e819072c784237320ff083c37c315cc", "OWEwbTdlMg=="))) {
				clID = cl.getAttribute(StringDecoder.decode("dTBzMGVjcjJu", "00c27c9fa79f49c725838f3dfe3805da", "N2FjbTllZg==")).toString();
			}
			String clRoom = cl.getAttribute(StringDecoder.decode("cmZvM2", "f3510cf4c79647a17bc1b4028ba16c6c", "81bTE=")).toString();
			if (clRoom.equals(room)) {
				HashMap<String, Object> cData = new HashMap<String, Object>();
				cList.put(clID, sessions.getClientData(cl));
			}			
		}
		conn.invoke(StringDecoder.decode("bzBuOFU0c2JlOH", "084b8c283d05295b612fb0e8c555ea0f", "JjbDJpOHMzdGQ="), new Object[] { cList });
	}
	
	private void relayMessage(IServiceCapableConnection conn, String id, String message) {
		// check to see if the message is greater than the limit
		int limit = 300;
		// The configured limit replaces the default only when both range checks pass; otherwise
		// 300 stays in force.
		if (settings.getInt(StringDecoder.decode("bTNhM3gxX2RwZnUzYjlsNGlm", "331df394ff3dc7a9216e6d81cd3113bb", "Y2ZfM21kZWNzN3NhYTlnMmUx"))>=50 && settings.getInt(StringDecoder.decode("bTNhNngxXzNwZnU2YjZsMGkw", "3613f6600e2c47fc464c5c7fd9145584", "Y2VfMm1jZTRzN3NmYWNnNGU2"))<=1000) {
			limit = settings.getInt(StringDecoder.decode("bTRhOXg0XzlwMHU3YjVsOGk2", "494907586dacbf7e031ca74ec23120f2", "Y2RfYW1jZWJzZnM3YWVnMGUz"));
		}
		// Example: with the default limit a 450-character message keeps its first 300 characters
		// before filtering.
		if (message.length()>limit) {
			message = message.substring(0, limit);
		}
		String relayMsg = MessageFilter.filter(message);
		// A blocked sender is stopped only when the filtered text is non-empty; an empty result
		// still goes on to be delivered but is never stored.
		if (!relayMsg.equals("") && ClientSessions.isSendBlocked(conn)) {
			return;
		}
		String sender = conn.getClient().getAttribute(StringDecoder.decode("cjlvY2", "9cb7b561f501218b62a78622f001dd55", "9ibTc=")).toString();
		// The sender must have an entry in userProperties with the status key, or the chained get
		// calls throw a NullPointerException.
		HashMap sProps = (HashMap) sessions.userProperties.get(sender);
		String status = sProps.get(StringDecoder.decode("dDllNXg2dDJCZmxh", "9562fa76eeee7e4728ff8851372c9d90", "bzdjNmtlZWVkZQ==")).toString();
		// The canSend check applies only when the status matches this one decoded value; any other
		// status skips it.
		if (status.equals(StringDecoder.decode("eWZl", "f64f60e655bfd4272c844db2da0299f5", "NnM0")))
		{
			if (!sessions.canSend(conn.getClient())) {
				return;
			}
		}
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put(StringDecoder.decode("dWNzNWVicmVu", "c5bed0d9b4ad9942fe7a12676058d16c", "ZGEwbWRlOQ=="), conn.getClient().getAttribute(StringDecoder.decode("dWZzYmU0cjdu", "fb4756606474de13ca010a65c064cd09", "NWE2bTZlMA==")).toString());		
		data.put(StringDecoder.decode("cjNvMG", "30a54b411fc93e8c289eaafa8e8a85c8", "9hbTU="), sender);
		data.put(StringDecoder.decode("bWNlOHMwcz", "c805abcdeae9ba21b42e757a1a9be87c", "VhYWdiZWM="), id);
		data.put(StringDecoder.decode("dDRpZm", "4f74e5b89af191f6730b441daac4cc79", "03ZTQ="), 0);
		data.put(StringDecoder.decode("dDRlYX", "4a0d6706b75e2f8d782487cab9f47d83", "gwdGQ="), relayMsg);
		data.put(StringDecoder.decode("dDl5ZX", "9ea5deb809af3ed12736ceb7f5849918", "BhZTU="), StringDecoder.decode("cDR1NWJibDdpN2", "45b772a02fb6636284d1f80be05e23cf", "MyX2FtMHMyZ2Y="));
		
		Set cons = conn.getScope().getClients();
		Iterator iter = cons.iterator();
		// Delivery goes to every client in the scope whose attribute equals the sender value,
		// including the sending client itself when it matches.
		while (iter.hasNext()) {
			IClient cl = (IClient)iter.next();
			String clUID = cl.getAttribute(StringDecoder.decode("cjRvNm", "468dffdab0c7ef86a0df8256e99c6b81", "84bWQ=")).toString();
			if (clUID.equals(sender)) {
				ClientSessions.invokeClient(cl, StringDecoder.decode("bzZuY1A1dWViN2wxaTVj", "6c5e7158bee9ce4b2518df5548ed5b63", "OE1iZWVzZXM5YWNnZWU0"), new Object[] { data });
			}			
		}
		
		// store messages in history
		data.put(StringDecoder.decode("dDZpMm", "6252da6dabcd76459b34f382e8e8e009", "01ZTI="), TimeUtil.currentTimeMillis());		
		// The timestamp is put into the same map after the delivery loop, so only the stored
		// history entry is guaranteed to carry it.
		if (!relayMsg.equals("")) {
			this.addToHistory(data, sender);
		}		
			
		if (settings.getValue(StringDecoder.decode("ZTluZWE1YmJsZm", "9e5bf5fb58c5c0dba7091179163f2d83", "U1X2ZsYm81Zzg=")).equals(StringDecoder.decode("eTRl", "439c5f4f8493d448bb07a705dc8650d9", "M3M5"))) {
			VideoChatAdapter.getInstance().queueMessage(conn.getClient(), sender, relayMsg, "");
		}
	}
	
	/**
	 * Creates the room's Vector on first use, then either clears it or appends, keeping the newest
	 * entries in order from oldest to newest.
	 */
	public void addToHistory(HashMap data, String room) {
		if (!history.containsKey(room)) {
			history.put(room, new Vector());
		}
		
		Vector roomHistory = (Vector)history.get(room);		
		// A size setting of zero or less empties the room history and stores nothing, turning
		// history off.
		if (settings.getInt(StringDecoder.decode("aDVpNXNmdDBvZHJmeTdfOW", "55f0df794fbf9ef120ce737ebb8933bb", "00GDMmIuVvUDrnKSWjbyY="))<=0) {
			roomHistory.removeAllElements();
		} else {
			roomHistory.insertElementAt(data, roomHistory.size());
			// At most one element is removed per call. Example: with a cap of 20, the 21st message
			// evicts the oldest, so the size stays at 20; lowering the cap later keeps the size
			// where it was rather than shrinking it.
			if (roomHistory.size()>settings.getInt(StringDecoder.decode("aDVpNnM0dGFvN3JmeTFfNW", "564a7f15c70d09c7afc6690f222ccdb3", "1jZTdzMHNkYTBnOWVjczc="))) {
				roomHistory.removeElementAt(0);
			}
		}
		history.put(room, roomHistory);
	}
	
	/**
	 * Unknown rooms are left absent instead of getting an empty Vector.
	 */
	public void clearHistory(String room) {
		if (history.containsKey(room)) {
			history.put(room, new Vector());
		}		
	}
	
	/**
	 * For a known room the stored Vector itself is returned, so changes made by the caller alter
	 * the history; unknown rooms get a fresh empty Vector.
	 */
	public Vector getHistory(String room) {
		Vector rHist = new Vector();
		if (history.containsKey(room)) {
			rHist = (Vector)history.get(room);
		}		
		return rHist;	
	}
	
	/**
	 * Lazily created on the first call and shared afterwards, so all callers see the same history
	 * map.
	 */
	public static ChatHistoryHandler getInstance() {
		if (instance == null) {
			instance = new ChatHistoryHandler();
		}
		return instance;
	}

}
