/*
 * Keeps a per-room history of public chat messages, sends a room's user list to a client, and
 * relays public messages to the clients in the sender's room. A single shared instance is reached
 * through getInstance, and its roomMessages map from room name to Vector is the history that
 * addToHistory, getHistory and clearHistory share. handleCommand turns the client's argument array
 * into a command and up to two parameters. A public message is broadcast first, then stamped with
 * the clock time, stored in history if its text is non-empty, and logged when the "enable_log"
 * setting is "yes".
 */
package chat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.red5.server.api.IClient;
import org.red5.server.api.service.IServiceCapableConnection;

/**
 * Handle chat message, userlist
 */
public class ChatHandler {
	/**
	 * Created on the first getInstance call and reused by every later call.
	 */
	private static ChatHandler instance = null;
	private SiteSettings settings = SiteSettings.getInstance();
	private ChatApplication users = ChatApplication.getInstance();
	
	/**
	 * room messages are stored with the room name as key.
	 */
	public HashMap roomMessages = new HashMap();
	
	/**
	 * Only a room that already has history gets a fresh empty Vector, so clearing an unknown room
	 * adds no entry to the map.
	 */
	public void clearHistory(String room) {
		if(roomMessages.containsKey(room)) {
			roomMessages.put(room, new Vector());
		}
	}
	
	/**
	 * Returns the Vector held in the map, so changes to it change the stored history; an unknown
	 * room gets a new empty Vector that is not stored.
	 */
	public Vector getHistory(String room) {
		Vector history = new Vector();
		if(roomMessages.containsKey(room)) {
			history = (Vector) roomMessages.get(room);
		}
		return history;
	}

	public ChatHandler() {
		
	}

	public static ChatHandler getInstance() {
		if(instance == null) {
			instance = new ChatHandler();
		}
		return instance;
	}

	/**
	 * send userlist of the room to the client AS map,
	 * which key is username and value is HashMap for user profile.
	 * @param connObj
	 */
	public void sendUserList(IServiceCapableConnection connObj) {
		// The caller's client must have a "room" attribute, or toString on null throws.
		String room = connObj.getClient().getAttribute("room").toString();
		
		HashMap userlist = new HashMap();
		Set clients = connObj.getScope().getClients();
		Iterator iterator = clients.iterator();
		while(iterator.hasNext()) {
			IClient client = (IClient) iterator.next();
			// Clients without a username are keyed under "", so several of them in one room
			// overwrite each other and only the last one stays in the map.
			String username = "";
			if(client.hasAttribute("username")) {
				username = client.getAttribute("username").toString();		
			}
			
			if(client.getAttribute("room").toString().equals(room)) {
				HashMap profile = new HashMap();
				profile = users.buildProfile(client);
				userlist.put(username, profile);
			}
		}
		
		connObj.invoke("onUserlist", new Object[]{ userlist });
		
	}
	
	private void sendPublicMessage(IServiceCapableConnection connObj, String username, String text) {		
		// Default cap of 300 characters; the setting is used only when it lies in 50..1000, so
		// 2000 keeps 300 and 80 gives 80.
		int maxlen = 300;

		if(settings.getInt("max_public_message") >= 50 && settings.getInt("max_public_message") <= 1000) {
			maxlen = settings.getInt("max_public_message");
		}
		
		if(text.length() > maxlen) {
			text = text.substring(0, maxlen);
		}
		
		// flood control
		if(!text.equals("") && ChatApplication.checkFlood(connObj)) {
			return;
		}
		
		String room = connObj.getClient().getAttribute("room").toString();
		
		// While the room's "textBlocked" entry is "yes", messages from non-staff are dropped
		// without any answer; the room must be present in users.rooms.
		if(((HashMap) users.rooms.get(room)).get("textBlocked").toString().equals("yes")) {
			if(!users.isStaff(connObj.getClient())) {
				return;
			}
		}
		
		HashMap msgObj = new HashMap();
		msgObj.put("username", connObj.getClient().getAttribute("username").toString());
		msgObj.put("room", room);
		// "message" carries the command's first parameter, while "username" is the sender's own
		// attribute.
		msgObj.put("message", username);
		msgObj.put("time", 0);
		msgObj.put("text", text);
		msgObj.put("type", "public_msg");
		
		Set clients = connObj.getScope().getClients();
		Iterator iterator = clients.iterator();
		
		while(iterator.hasNext()) {
			IClient client = (IClient) iterator.next();
			if(client.getAttribute("room").toString().equals(room)) {
				ChatApplication.invokeOnClient(client, "onPublicMessage", new Object[]{msgObj});
			}
		}
		
		// The history copy gets the current clock time, set after the loop that broadcasts the
		// message.
		msgObj.put("time", util.Clock.now());
		
		// add to history
		if(!text.equals("")) {
			addToHistory(msgObj, room);
		}
		
		if(settings.getValue("enable_log").equals("yes")) {
			RoomService.getInstance().addChatLog(
					connObj.getClient(),
					room,
					text,
					""
			);
		}
	}
	
	/**
	 * argv[0] is the command, argv[1] and argv[2] the parameters, with a null or missing one read
	 * as ""; for example {"publicmsg", "bob", null} sends an empty text, which is broadcast but
	 * not stored.
	 */
	public void handleCommand(IServiceCapableConnection connObj, Object[] argv) {
		String command = argv[0].toString();
		String param = "";
		String param2 = "";
		if(argv.length > 1) {
			if(argv[1] == null) {
				param = "";
			} else {
				param = argv[1].toString();
			}
		}
		if(argv.length > 2) {
			if(argv[2] == null) {
				param2 = "";
			} else {
				param2 = argv[2].toString();
			}
		}
				
		if(command.equals("userlist")) {
			sendUserList(connObj);
		}
		
		if(command.equals("publicmsg") && !param.equals("")) {
			sendPublicMessage(connObj, param, param2);
		}
		
		if(command.equals("invite") && !param.equals("")) {
			users.inviteUser(connObj, param);
		}
	}
	
	/**
	 * With "history_messages" at 3 and three stored entries, a fourth is appended, the size
	 * becomes 4 > 3, and index 0 (the oldest) is removed; a limit of 0 or less empties the history
	 * instead.
	 */
	public void addToHistory(HashMap msgObj, String room) {
		if(!roomMessages.containsKey(room)) {
			roomMessages.put(room, new Vector());
		}
		
		Vector history = (Vector) roomMessages.get(room);
		
		if(settings.getInt("history_messages") <= 0) {
			history.removeAllElements();
		} else {
			history.insertElementAt(msgObj, history.size());
			
			if(history.size() > settings.getInt("history_messages")) {
				history.removeElementAt(0);
			}
		}
		roomMessages.put(room, history);
	}
}
