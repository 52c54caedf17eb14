/*
 * Handles public chat traffic: the client commands for the user list, public messages and
 * invitations, plus an in-memory history of recent messages for each room. handleCommand turns
 * null or missing arguments into empty strings and dispatches. sendPublicMessage truncates,
 * flood-checks and lock-checks a message, broadcasts it to the sender's room, then appends it
 * through addHistory and optionally logs it. The history map lives in the single shared instance,
 * and AdminCommandHandler clears it by room.
 */
package com.norvodex.videochat;

import java.util.HashMap;
import java.util.Vector;

import util.Clock;
import org.red5.server.api.IClient;
import org.red5.server.api.service.IServiceCapableConnection;

@java.lang.SuppressWarnings({"unchecked","rawtypes"})
public class ChatMessageHandler
{
	private static ChatMessageHandler instance = null;
	
	private SiteSettings permissions = SiteSettings.getInstance();
	private ChatUsers userRegistry = ChatUsers.getInstance();

	// public history
	public HashMap history = new HashMap();

	// params[1] is a username, or the message field for publicmsg, and params[2] is the text.
	// userlist needs no argument; publicmsg and invite are ignored when params[1] is empty.
	public void handleCommand(IServiceCapableConnection conn, Object[] params)
	{
		String command	= params[0].toString();
		String username		= "";
		String text	= "";
		
		if (params.length > 1)
		{
			if (params[1] == null)
			{
				String ternVal = "";
				username = ternVal;				
			}else{
				username = params[1].toString();
			}

		}
		if (params.length > 2)
		{
			if (params[2] == null)
			{
				String ternVal = "";
				text = ternVal;				
			}else{
				text = params[2].toString();
			}
		}

		if (command.equals("userlist"))
			sendUserlist(conn);
		
		if (command.equals("publicmsg") && !username.equals(""))
			sendPublicMessage(conn, username, text);
		
		if (command.equals("invite") && !username.equals(""))
			userRegistry.inviteUser(conn, username);
			
	}
	
	// The cap is read from history_messages on each call. With a cap of 3 and three stored
	// messages, a fourth is appended and the one at index 0 removed, leaving three. A cap of 0 or
	// less empties the room's list instead of storing.
	public void addHistory(HashMap messageObj,String room)
    {
    	if (!history.containsKey(room)){
    		history.put(room,new Vector());
    	}
    	
    	Vector thisHistory = (Vector)history.get(room);		
    	

    	if (permissions.getIntSetting("history_messages") <= 0){
    		
    		thisHistory.removeAllElements();
    		
    	}else{
        	// append message to history
     		thisHistory.insertElementAt(messageObj, thisHistory.size());
        	
        	if (thisHistory.size() > permissions.getIntSetting("history_messages")){
        		thisHistory.removeElementAt(0);
        	}    		
    	}
    	
    	// update the history for the room instance
    	history.put(room,thisHistory);
    }
    
    // Only replaces the lists of rooms already in the map; unknown rooms stay absent.
    public void clearHistory(String room)
    {
    	if (history.containsKey(room)){
    		history.put(room,new Vector());
    	}
    }
    
    // Returns the stored Vector itself for a known room, so changes to it change the history. An
    // unknown room gets a new empty Vector that is not stored.
    public Vector getHistory(String room)
    {
    	Vector thisHistory = new Vector();
    	if (history.containsKey(room)){
    		thisHistory = (Vector) history.get(room);
    	}
    	
    	return thisHistory;
    	
    }
    
	public static ChatMessageHandler getInstance()
	{
		if (ChatMessageHandler.instance == null){
			ChatMessageHandler.instance = new ChatMessageHandler();
		}
		
		return ChatMessageHandler.instance;
	}

	// Replies with onUserlist and a map from username to getUserInfo for each client in the
	// caller's room. Clients without a username attribute are keyed by the empty string. Clients
	// sharing a key overwrite each other, so the last one in scope order wins.
	public void sendUserlist(IServiceCapableConnection conn)
	{
		String callingRoom = conn.getClient().getAttribute("room").toString();
		HashMap rList = new HashMap();
		
		for (Object conId : conn.getScope().getClients()){
			String users = "";
			IClient iclient = (IClient)conId;
			if (iclient.hasAttribute("username")){
				users = iclient.getAttribute("username").toString();
			}
			if (iclient.getAttribute("room").toString().equals(callingRoom)){
				HashMap meOb = new HashMap();
				rList.put(users, userRegistry.getUserInfo(iclient));
			}
		}
		
		conn.invoke("onUserlist", new Object[] {rList});
		
	}	
    
    // The length cap is max_public_message only when it lies between 50 and 1000 inclusive,
    // otherwise 300. A setting of 2000 or 0 still cuts text at 300 characters.
    private void sendPublicMessage(IServiceCapableConnection conn, String message, String text)
    {
    	int maxLen = 300;
		if ((permissions.getIntSetting("max_public_message") >= 50) && (permissions.getIntSetting("max_public_message") <= 1000)){
			maxLen = permissions.getIntSetting("max_public_message");
		}
		
		if (text.length() > maxLen){
			text = text.substring(0,maxLen);
		}
		
        // check for flooding
        // only flood check if the chat message is not empty
        if (!text.equals("")){
        	if (ChatUsers.checkFlood(conn)){
        		// flooder sending msgs too fast, ignore
        		return;
        	}
        }
        
        // check if text is locked down
        String room = conn.getClient().getAttribute("room").toString();
        // The sender's room must have an entry with a textBlocked value in ChatUsers.rooms. While
        // that value is yes, only moderators' messages pass.
        if (((HashMap)userRegistry.rooms.get(room)).get("textBlocked").toString().equals("yes")){
        	// the room is locked and the user is not a moderator, don't save or send the message
        	if (!userRegistry.isModerator(conn.getClient())){
        		return;
        	}
        }
        
		
    	
    	HashMap messageObj = new HashMap();
    	messageObj.put("username", conn.getClient().getAttribute("username").toString());
    	messageObj.put("room", room);
    	messageObj.put("message", message);
    	// time stays 0 while the map is broadcast. It is set to Clock.now only afterwards, and
    	// that is the value kept in the history.
    	messageObj.put("time", 0);
    	messageObj.put("text", text);
    	messageObj.put("type", "public_msg");
    	
    	// send to room occupants
		for (Object conId : conn.getScope().getClients()){
			IClient iclient = (IClient)conId;
			// check if they are in the same room
			if (iclient.getAttribute("room").toString().equals(room)){
				// invoke the 'onPublicMessage' on the this client
				ChatUsers.invokeOnClient(iclient,"onPublicMessage",new Object[] { messageObj });
			}
		}
    	// update the timestamp on the message object 
    	messageObj.put("time", Clock.now());
    	
    	// only messages with text go into the history
    	if (!text.equals("")){
    		addHistory(messageObj, room);
    	}
    	
        // check if message logging is enabled ?
    	if (permissions.getSetting("enable_log").equals("yes")){
    		RoomManager2.getInstance().addChatMessage(conn.getClient(), room, text,"");
    	}	    	
    }
}
