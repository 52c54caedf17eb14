/*
 * Keeps one shared chat service that works on the clients of the caller's room. Room membership
 * comes from comparing each client's room attribute string with the caller's. handleCommand reads
 * a command name and up to two arguments. It then sends the room's client list, relays a chat
 * message, or passes a join request to VideoChatApp. Relayed messages go to every same-room client
 * and are then stored per room in messageHistory. The synchronized history methods keep the oldest
 * entries first.
 */
package app.chat2;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import app.device.DateUtils;
import com.norvodex.videochat.StringDecoder;
import org.red5.server.api.IClient;
import org.red5.server.api.service.IServiceCapableConnection;

public class ChatHandler {

	/**
	 * Created by getInstance on its first call and shared by every caller after that.
	 */
	private static ChatHandler instance = null;
	private ConfigCache config = ConfigCache.getInstance();
	private VideoChatApp clientManager = VideoChatApp.getInstance();
	
	/**
	 * Maps a room value to a Vector of message parameter maps, oldest first. addHistory and
	 * clearHistory write it while holding the instance lock.
	 */
	public HashMap messageHistory = new HashMap();

	public static ChatHandler getInstance() {
		if (instance == null) {
			instance = new ChatHandler();
		}
		return instance;
	}
	
	/**
	 * Builds a map from each same-room client's id attribute to the info from buildClientInfo,
	 * then invokes a client-side method on the caller with that map. Clients without the id
	 * attribute are all keyed by the empty string, so only the last of them stays in the map.
	 */
	public void sendClientList (IServiceCapableConnection conn) {
		IClient client = null;
		HashMap clientList = new HashMap();
		String myRoom = conn.getClient().getAttribute(StringDecoder.decode("cjlvNm","963a42aa00e559a36893711d5df7d1a6","8zbWE=")).toString();
		Collection<IClient> clients = conn.getScope().getClients();
		
		String targetId = "";
		
		Iterator<IClient> it = clients.iterator();
		while (it.hasNext()) {
			client = (IClient) it.next();
			
			// Reset for each client so an earlier client's id is not reused for one that lacks the
			// attribute.
			targetId = "";
			if (client.hasAttribute(StringDecoder.decode("dTBzN2UxcmNu","071cf0112e3e442bafbed227adeeb0be","ZmEwbTFlMQ=="))) {
				targetId = client.getAttribute(StringDecoder.decode("dTlzZGVlcmZu","9defa269a2c19f6ad11e3027b055f04d","YWEybTZlOQ==")).toString();
			}
			
			String room = client.getAttribute(StringDecoder.decode("cjNvNm","3612aeb8329cf11cb92d032ae8212456","8xbTI=")).toString();
			if (room.equals(myRoom)) {
				HashMap clientInfo = new HashMap();
				clientInfo = clientManager.buildClientInfo(client);
				clientList.put(targetId,clientInfo);
			}
		}
		
		conn.invoke(StringDecoder.decode("b2NuN1Vic2VlYn","c7beb458ae54f7ce4b1ee46c57740fed","I0bDVpOHNhdGU="), new Object[] {clientList} );
	}
	
	/**
	 * Truncates the text and rate-limits non-empty text. It stops non-admins when the room's flag
	 * is set, then sends the parameter map to each same-room client. After that it stores the map
	 * with a timestamp and, depending on config, queues the text with ChatApplication.
	 */
	private void relayMessage (IServiceCapableConnection conn, String target, String msgText) {
		// Example: with a 300 limit, a 450-character message keeps only its first 300 characters.
		int max_msg_length = 300;
		
		// Use the configured length limit only when it lies in a sane range
		if (config.getInt(StringDecoder.decode("bTFhZXgwXzZwYXU0YmVsYmlj","1e06a4ebc8f2f1c58956372080a347ac","YzhfZm0yZWZzMXNjYTVnOGU5")) >= 50 && config.getInt(StringDecoder.decode("bTdhNng3X2FwYXUxYmFsOWk3","767aa1a97edb5b6be8d217c03de49e6e","Y2VfZG1iZTVzYnM2YWJnZWU4")) <= 1000) {
			max_msg_length = config.getInt(StringDecoder.decode("bWVhOHgyXzBwOHU2YjdsZmk4","e820867f84af27173e81ee7e19b9640c","YzRfYW1mZTJzN3MxYTdnM2Vl"));
		}
		
		if (msgText.length() > max_msg_length) {
			msgText = msgText.substring(0,max_msg_length);
		}
		
		// Empty text skips the rate check. When checkRateLimit returns true, the message is
		// dropped without any reply to the sender.
		if (!msgText.equals("")) {
			if (VideoChatApp.checkRateLimit(conn)) {
				return;
			}
		}
		
		String myRoom = conn.getClient().getAttribute(StringDecoder.decode("cmZvM2","f31ba91e16464a542c1b915ba4f7bff3","8xbWI=")).toString();
		
		// Room settings from clientManager.rooms. If the room has no entry there, action is null
		// and the next line throws.
		HashMap action = (HashMap)clientManager.rooms.get(myRoom);
		// When this room setting equals the decoded value, only admin clients may post. Everyone
		// else returns here before any delivery.
		if (action.get(StringDecoder.decode("dDFlNHg3dDhCZWw1","1478e5b8aff8fdc8e36515a1cb83aedc","b2JjOGthZWZkZg==")).toString().equals(StringDecoder.decode("eWFl","ae6494a6dd9c0c3ae04f19d5bf83d7e5","ZXM2")) && !clientManager.isAdminClient(conn.getClient())) {
			return;
		}
		
		HashMap params = new HashMap();
		params.put(StringDecoder.decode("dTRzMmU1cmVu","425e65522439b2bbbf30cbbb46f3340d","NmE1bTVlMg=="), conn.getClient().getAttribute(StringDecoder.decode("dWRzMWVlcmVu","d1ee35f1af0c10c4cd34205d0b38a1c3","M2E1bWZlMQ==")).toString() );
		params.put(StringDecoder.decode("cmZvOG","f81f05b494cce9d448432961d0f932bb","8xbWY="), myRoom);
		params.put(StringDecoder.decode("bTJlZnMwcz","2f09a64b18746598cd87e5eb0888601b","lhYWc2ZTQ="), target);
		// A fixed integer 0 is sent with every relayed message.
		params.put(StringDecoder.decode("dDBpN2","07db6185cbb15057a5c7c37ffbcbbd93","1kZWI="), new Integer(0) );
		params.put(StringDecoder.decode("dDllMX","919a35dba5aa51a63a2dd2867c97b4f4","g5dGE="), msgText);
		params.put(StringDecoder.decode("dDB5MX","011c1f9511ca500589a7a6e33c74f38a","AxZWM="), StringDecoder.decode("cDF1ZGJjbGRpM2","1dcd31d233731231f9c3edd114590cac","MxX2RtMnMzZzM="));
		
		Collection<IClient> clients = conn.getScope().getClients();
		Iterator<IClient> it = clients.iterator();
		while (it.hasNext()) {
			IClient otherClient = (IClient) it.next();
			
			String otherRoom = otherClient.getAttribute(StringDecoder.decode("cmZvYW","fa7be5a0eb66ba02c6e7a136fe7713fd","83bWI=")).toString();
			if (otherRoom.equals(myRoom)) {
				// Goes to every connection of each same-room client, and the sender is one of
				// those clients.
				VideoChatApp.sendToClientConnections(otherClient, StringDecoder.decode("bzRuOVBkdTBiZWxkaTVj","49d0ed588552db18b0c7bd8cdd9ccde0","OE13LGLnBNWsWBHyDxEa"), new Object[] {params} );
			}
		}
		
		// The timestamp is added only to the stored copy, after delivery
		long ts = DateUtils.unixTimestamp();
		params.put(StringDecoder.decode("dDNpOG","3848dcd0e665dc988b040113f0c2c72d","00ZTg="), new Long(ts) );
		
		// Empty messages are still delivered but are never stored in history.
		if (!msgText.equals("")) {
			addHistory(params,myRoom);
		}
		
		// When this config value matches, the text is also queued with ChatApplication, with an
		// empty final argument.
		if (config.getValue(StringDecoder.decode("ZThuNGExYjJsOW","84129c990ee6a21c8f8810b3048c1136","VjXzlsOW8wZ2U=")).equals(StringDecoder.decode("eThl","8e9cd44c77ac7ef8ae3d537c8fb96c0f","ZXM5"))) {
			ChatApplication.getInstance().queueMessage(conn.getClient(), myRoom, msgText, "");
		}
	}
	
	/**
	 * args[0] is the command name, args[1] the target and args[2] the message text. A missing or
	 * null argument becomes "". The three checks are separate ifs, not else-ifs, so each one is
	 * tested for every call.
	 */
	public void handleCommand (IServiceCapableConnection conn, Object[] args) {
		String cmd = args[0].toString();
		String target_name = "", cmdParams = "";
		
		if (args.length > 1) {
			if (args[1] == null) {
				target_name = "";
			}
			else {
				target_name = args[1].toString();
			}
		}
		
		if (args.length > 2) {
			if (args[2] == null) {
				cmdParams = "";
			}
			else {
				cmdParams = args[2].toString();
			}
		}
		
		
		if (cmd.equals(StringDecoder.decode("dTZzNmU1cmFs","665a46dc8aee5c95eb0fbbbd174f3f71","NGk2c2R0Yw=="))) {
			sendClientList(conn);
		}
		
		if (cmd.equals(StringDecoder.decode("cDF1NGIybDNp","142332cc192cea0b38e760da7a7dfac6","M2MybWNzY2cx")) && target_name != "") {
			relayMessage(conn,target_name,cmdParams);
		}
		
		if (cmd.equals(StringDecoder.decode("aThuY3Y4","8c8314c980fb7e100baa870ed949d955","aTN0MWU0")) && target_name != "") {
			clientManager.requestJoin(conn,target_name);
		}
	}
	
	/**
	 * Empties only rooms that already have an entry, so an unknown room is not added to the map.
	 */
	public synchronized void clearHistory (String target) {
		if (messageHistory.containsKey(target)) {
			messageHistory.put(target, new Vector());
		}
	}
	
	/**
	 * Returns the stored Vector itself, so later addHistory calls show up in it. An unknown room
	 * gets a new empty Vector that is not stored.
	 */
	public synchronized Vector getHistory (String target) {
		Vector history = new Vector();
		
		if (messageHistory.containsKey(target)) {
			history = (Vector)messageHistory.get(target);
		}
		
		return history;
	}
	
	/**
	 * Creates the room's Vector on first use and appends to its end. Example: with a limit of 3
	 * and 3 stored, a fourth entry makes the size 4, which is over 3, so index 0 is removed and 3
	 * remain.
	 */
	public synchronized void addHistory (HashMap params, String target) {
		if (!messageHistory.containsKey(target)) {
			messageHistory.put(target, new Vector());
		}
		
		Vector history = (Vector)messageHistory.get(target);
		
		// A non-positive history size disables the history; otherwise the oldest entry is dropped once the limit is passed
		if (config.getInt(StringDecoder.decode("aDJpOHM5dDRvMXJleTFfY2","28941e1c7061fdf9766043961dc36dee","03ZTBzNnMxYWZnZGVmczk=")) <= 0) {
			history.removeAllElements();
		}
		else {
			history.insertElementAt(params, history.size());
			if (history.size() > config.getInt(StringDecoder.decode("aDRpMHNmdGRvNXIzeTFfMG","40fd5310eb06daa935d365d80188882a","1lKMVtJKH2XWPlWUEkaau="))) {
				history.removeElementAt(0);
			}
		}
		
		messageHistory.put(target, history);
	}
	
}
