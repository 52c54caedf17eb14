/*
 * Keeps the live state of a Red5 chat application and serves its client calls: room joins and
 * leaves, hand-raising for the room microphone, private messages, webcam requests, buddies,
 * blocking, kicks and credits. Per-user data lives as attributes on each IClient, written by
 * registerClient and read back with toString(), so registerClient must run for a client before the
 * other methods touch it. Rooms are loaded lazily from ChatService into rooms, with the password
 * moved into roomPasswords, and members are tracked by client id in roomMembers. joinRoom,
 * leaveRoom and updateRoomCount keep these maps and each client's "room" attribute in step.
 * Broadcasts walk the clients of a scope and send through invokeOnClient, which ignores delivery
 * errors.
 */
package app.chat2;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import chat.ErrorMessages;
import util.Clock;
import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IClient;
import org.red5.server.api.IConnection;
import org.red5.server.api.IScope;
import org.red5.server.api.Red5;
import org.red5.server.api.service.IServiceCapableConnection;

/**
 * Holds all chat state in raw HashMaps keyed by strings; the maps are shared by every method and
 * reached through the single instance from getInstance.
 */
class ChatApplication extends ApplicationAdapter {
	/**
	 * Created on first call to getInstance and reused afterwards.
	 */
	private static ChatApplication instance;
	
	public IScope scope = null;
	/**
	 * Lowercased username to client id string. registerClient adds entries and handleDisconnect
	 * removes them; callers lowercase the name before lookup.
	 */
	private HashMap userIdsByName = new HashMap();
	/**
	 * Client id string to its IServiceCapableConnection. Most user lookups go name to id through
	 * userIdsByName, then id to connection here.
	 */
	public HashMap connections = new HashMap();
	/**
	 * Room name to the room's info map from the database, minus its "pass" entry. The same map
	 * also holds runtime entries: "users", "textBlocked", and the "hands" queue and "talker" that
	 * the mic methods read and update.
	 */
	public HashMap rooms = new HashMap();
	/**
	 * Room name to a Vector of member client ids.
	 */
	public HashMap roomMembers = new HashMap();
	/**
	 * Room name to its database password, or "" when it has none; sent along with invitations.
	 */
	public HashMap roomPasswords = new HashMap();
	/**
	 * Room name to its visible user count as a string; the whole map is sent to each client in the
	 * "connected" call.
	 */
	public HashMap roomCounts = new HashMap();
	/**
	 * Set in the constructor to a random value from 1000 to 10998.
	 */
	public int instanceId = 0;
	/**
	 * Keys of the form "username ? room" mapped to true; joinRoom refuses any user whose key is
	 * present, which is how a kick keeps someone out.
	 */
	public HashMap kickedKeys = new HashMap();
	
	/**
	 * The three collaborators are singletons fetched when this object is built.
	 */
	private ServerConfig config = ServerConfig.getInstance();
	private ChatService database = ChatService.getInstance();
	private SiteSettings settings = SiteSettings.getInstance();


	/**
	 * Runs the join checks in order and stops at the first failure with an onError call: already
	 * in the room, room unknown, premium only, private access, kicked, password, hidden type,
	 * capacity. On success it leaves the old room, records membership, notifies the room, sends
	 * history and updates counts.
	 */
	@SuppressWarnings("unchecked")
	public void joinRoom(IServiceCapableConnection conn, String roomKey, String lang, String name, String password) {
		// check condition
		String clientType = conn.getClient().getAttribute("mode").toString();

		// Rejoining the room the client is already in is refused before any database lookup.
		if (conn.getClient().getAttribute("room").toString().equals(name)) {
			conn.invoke("onError", new Object[] { ErrorMessages.format("join", "already_inroom", "") });
			return;
		}
		
		// check and create room
		if(!rooms.containsKey(name)){
			// On the first join the room is loaded from the database. Its password moves into
			// roomPasswords, which keeps it out of the room map that createRoom and inviteUser
			// send to clients.
			HashMap roomInfo = this.database.getRoom(name);
			if(roomInfo == null) {
				conn.invoke("onError", new Object[] { ErrorMessages.format("join", "room_notfound", "") });
				return;
			} else {
				if(roomInfo.get("pass") == null){
					this.roomPasswords.put(name,"");
				} else {
					this.roomPasswords.put(name,roomInfo.get("pass").toString());
				}
				
				roomInfo.remove("pass");
				this.rooms.put(name, roomInfo);
			}
		}
		
		// check room
		HashMap room = (HashMap)this.rooms.get(name);
		// Premium rooms turn away user_type "user" and guests; premium, mod and admin get through.
		// isGuest also counts a disconnected connection as a guest.
		if(room.get("premium").equals("yes") && ((conn.getClient().getAttribute("user_type").toString().equals("user")) || (this.isGuest(conn)))){
			conn.invoke("onError", new Object[] { ErrorMessages.format("join", "room_premium_only", "") });
			return;
		}
		// A room whose "public" is "0" admits only admins or clients whose roomPermissions Vector
		// holds this room name.
		if(room.get("public").toString().equals("0") && !this.isAdmin(conn)
				&& !((Vector)conn.getClient().getAttribute("roomPermissions")).contains(name)) {
			conn.invoke("onError", new Object[] { ErrorMessages.format("join", "room_no_access", "") });
			return;
		}
		// The key is built from the username as stored plus the room, for example "bob ? lobby",
		// matching what kickUser stores.
		if(this.kickedKeys.containsKey(conn.getClient().getAttribute("username").toString() + " ? " + name)){
			conn.invoke("onError", new Object[] { ErrorMessages.format("join", "room_no_access", "") });
			return;
		}
		// The password check only applies to rooms with a non-empty "key".
		if ((room.get("key") != null && !room.get("key").toString().equals(""))) {
			// -5 stays when "creator" is not numeric. getUserId never returns -5 (it falls back to
			// -1), so such a room has no creator exemption.
			int creator = -5;
			try {
				creator = Integer.valueOf(room.get("creator").toString());
			} catch(NumberFormatException nfe){}

			// check password if required and user is not room creator or admin
			if (room.get("type").toString().equals("u") && !this.isAdmin(conn)
					&& (getUserId(conn) != creator)) {
				if (!PasswordHasher.hash(password).equals(room.get("key").toString())) {
					conn.invoke("onError", new Object[] { ErrorMessages.format("join", "room_password_incorrect", "") });
					return;
				}
			}
		}
		
		// check to see if room full
		String type = room.get("type").toString();	
		// A cap of 0, or one that fails to parse, means no user limit.
		int maxUser = 0;
		try { maxUser = Integer.valueOf(room.get("cap").toString()); } catch(NumberFormatException nfe){}
		// Type "h" rooms admit only moderators and clients whose "mode" is "support".
		if(type.equals("h") && !this.isModerator(conn) && !clientType.equals("support")) {
			conn.invoke("onError", new Object[] { ErrorMessages.format("join", "room_no_access", "") });
			return;
		}

		Vector roomUsers = new Vector();
		if(this.roomMembers.containsKey(name)){
			roomUsers = (Vector)this.roomMembers.get(name);
		}

		// For example, with cap 10 and 10 members, a non-moderator gets room_full while a
		// moderator still joins.
		if(maxUser > 0) {
			if(roomUsers.size() >= maxUser) {
				if(!this.isModerator(conn)){
					conn.invoke("onError", new Object[] { ErrorMessages.format("join", "room_full", "") });
					return;
				}
			}
		}
		
		// in case user sending join request from other room
		this.leaveRoom(conn.getClient(), "chroom");
		
		// put this user in roomMembers
		String id = conn.getClient().getId().toString();
		// leaveRoom above reads the old "room" attribute, so these assignments must come after it.
		conn.getClient().setAttribute("room", name);
		conn.getClient().setAttribute("room_id", name);
		// Guards against listing the same client id twice.
		if(!roomUsers.contains(id)){
			roomUsers.add(id);
		}
		// Needed for a room's first member, whose Vector was created here rather than taken from
		// the map.
		this.roomMembers.put(name, roomUsers);
		
		// inform other members in this room
		this.broadcastJoin(conn, lang);

		// send room data to this user		
		Vector messages = RoomService.getInstance().getHistory(name);
		// History is sent with the current server time.
		conn.invoke("onHistory", new Object[] { messages, Clock.now() });

		// room user count
		this.updateRoomCount(name);

		// Join logging only happens when the site setting "enable_log" is "yes".
		if(this.settings.get("enable_log").equals("yes")) {
			ChatService.getInstance().addChatLog(conn.getClient(), name, "JoinLeave", "Joined this room");
		}
		ChatService.getInstance().setOnlineRoom(conn.getClient(), name);
		
		// A room already text-blocked broadcasts that state again to the room, so the new member
		// receives it too.
		if(room.get("textBlocked").toString().equals("yes")){
			this.setTextBlocked(conn, name, "yes");
		}
	}
	

	/**
	 * Removes the client from its current room, tells the remaining members, updates counts and
	 * deletes an emptied type "u" room. The mode is passed to clients as the leave reason; "dc"
	 * marks a disconnect in the log and joinRoom passes "chroom".
	 */
	@SuppressWarnings("unchecked")
	public void leaveRoom(IClient client, String mode) {
		// The client's raised hand is withdrawn first, so it can't stay queued for the room's mic.
		String clientId = client.getId().toString();
		String name = client.getAttribute("room").toString();
		
		// lower hand
		this.lowerHand(client, "no");

		// Room bookkeeping only applies when the client has a room name.
		if(name != "") {
			// These early returns also skip the logging and the setOnlineRoom reset at the end.
			if(!this.rooms.containsKey(name)){
				return;
			}
			
			if(!this.roomMembers.containsKey(name)){
				return;
			}
			
			// The Vector is changed in place, so the removal is seen through roomMembers at once.
			Vector roomUsers = (Vector)this.roomMembers.get(name);
			
			// remove user from room members
			if(roomUsers.contains(clientId)){
				roomUsers.remove(clientId);
			}
			
			// inform others
			this.broadcastLeave(client, name, mode);
	
			// room user count
			this.updateRoomCount(name);
			
			// Put back although the same Vector object is already stored there.
			this.roomMembers.put(name, roomUsers);

			// delete dynamic room if last user left
			HashMap room = (HashMap)this.rooms.get(name);
			// User-created rooms (type "u") are deleted when their last member leaves. The memory
			// copy is removed only if the database delete succeeds.
			if(room.get("type").toString().equals("u")){
				if(roomUsers.size() == 0){
					if(this.database.deleteRoom(name)){
						this.removeRoom(name);
					}
				}
			}
		}
		

		// Logs when the client disconnected or was in a room; the message depends on whether the
		// mode is "dc".
		if(this.settings.get("enable_log").equals("yes") &&
				(mode.equals("dc") || !name.equals(""))){
			if(mode == "dc") {
				ChatService.getInstance().addChatLog(client, name, "JoinLeave", "Left the chatroom");
			} else {
				ChatService.getInstance().addChatLog(client, name, "JoinLeave", "Left this room");
			}
		}
		// Marks the user as in no room in the database, using "0".
		ChatService.getInstance().setOnlineRoom(client, "0");
	}
	
	// -------------------------------------------------
	// Join Leave
	// -------------------------------------------------

	private void broadcastJoin(IServiceCapableConnection source, String lang) {
		// The room is read from the client's attribute, so joinRoom must set it before calling
		// this.
		String room = source.getClient().getAttribute("room").toString();

		// new user joined
		String clientUsername = source.getClient().getAttribute("username").toString();
		
		// broadcast to room members
		if(room != "") {
			// The "default" entry carries the lang argument; setProperty and sendCredit pass "no".
			HashMap members = new HashMap();
			members.put("room", room);
			members.put("username", clientUsername);
			members.put("type", "join");
			members.put("default", lang);
			members.put("profile", this.getProfileById(source.getClient().getId().toString()));
			// Every client in the source's scope whose room matches receives the notice, including
			// the source itself.
			for (Object o : source.getScope().getClients()) {
				IClient c = (IClient) o;
				if (c.getAttribute("room").toString().equals(room)) {
					// Moderators whose user type has "show_ip" also receive the joiner's remote
					// address and country name.
					if(this.isModClient(c) && this.settings.hasPermission(c.getAttribute("user_type").toString(), "show_ip")){
						invokeOnClient(c, "onJoin", new Object[] { members, source.getRemoteAddress().toString(), source.getClient().getAttribute("country_name").toString() });
					} else {
						invokeOnClient(c, "onJoin", new Object[] { members });
					}
				}
			}
		}
	}

	/**
	 * Returns an empty map when the name is unknown. The name must already be lowercase, because
	 * userIdsByName keys are lowercased and this method does not lowercase.
	 */
	public HashMap getProfileByName(String name) {
		HashMap profile = new HashMap();

		if(this.userIdsByName.containsKey(name)){
			profile = this.getProfileById(((String)this.userIdsByName.get(name)).toString());
		}
		
		return profile;
	}
	
	
	/**
	 * Returns an empty map when no registered connection has this client id.
	 */
	public HashMap getProfileById(String id) {
		HashMap profile = new HashMap();

		if(this.connections.containsKey(id)){
			IServiceCapableConnection conn = (IServiceCapableConnection)this.connections.get(id);
			
			profile = this.buildProfile(conn.getClient());
		}
		
		return profile;
	}
	
	/**
	 * Copies a fixed set of client attributes as strings. Each one must be set on the client, or
	 * toString throws NullPointerException.
	 */
	public HashMap buildProfile(IClient client){
		HashMap profile = new HashMap();
		
		profile.put("ID", client.getAttribute("ID").toString());
		profile.put("username", client.getAttribute("username").toString());
		profile.put("user_type", client.getAttribute("user_type").toString());
		profile.put("cam", client.getAttribute("cam").toString());
		profile.put("display_cam", client.getAttribute("display_cam").toString());
		profile.put("mic", client.getAttribute("mic").toString());
		profile.put("pic", client.getAttribute("pic").toString());
		profile.put("gender", client.getAttribute("gender").toString());
		profile.put("year", client.getAttribute("year").toString());
		profile.put("set_profile", client.getAttribute("set_profile").toString());
		profile.put("allow_private", client.getAttribute("allow_private").toString());
		profile.put("has_movie", client.getAttribute("has_movie").toString());
		profile.put("invisible", client.getAttribute("invisible").toString());
		profile.put("country", client.getAttribute("country").toString());
		profile.put("state", client.getAttribute("state").toString());
		profile.put("city", client.getAttribute("city").toString());
		profile.put("marital", client.getAttribute("marital").toString());
		profile.put("about", client.getAttribute("about").toString());
		profile.put("room", client.getAttribute("room").toString());
		profile.put("votes", client.getAttribute("votes").toString());
		profile.put("rate", client.getAttribute("rate").toString());
		profile.put("status", client.getAttribute("status").toString());
		profile.put("talk", client.getAttribute("talk").toString());
		
		return profile;
	}

	/**
	 * The notice carries the leaver's "invisible" flag along with the reason mode.
	 */
	public void broadcastLeave(IClient client, String room, String mode) {
		// user left
		String clientUsername = client.getAttribute("username").toString();

		// broadcast to room members
		HashMap members = new HashMap();

		members.put("room", room);
		members.put("username", clientUsername);
		members.put("type", "leave");
		members.put("reason", mode);
		members.put("invisible", client.getAttribute("invisible").toString());

		// Uses the scope of the connection bound to the current Red5 thread, so this must run
		// inside a Red5 call.
		for (Object o : Red5.getConnectionLocal().getScope().getClients()) {
			IClient c = (IClient) o;
			if (c.getAttribute("room").toString().equals(room)) {
				invokeOnClient(c, "onLeave", new Object[] { members });
			}
		}
	}
	
	
	// -------------------------------------------------
	// User Connect & Disconnect
	// -------------------------------------------------
	
	public void broadcastUserConnect(String username) {
        // Only clients that have a username attribute are notified.
        for (Object o : Red5.getConnectionLocal().getScope().getClients()) {
            IClient client = (IClient) o;
            if (client != null && client.hasAttribute("username")) {
                invokeOnClient(client, "userConnect", new Object[]{username});
            }
        }
    }

    public void broadcastUserDisconnect(String username) {
        // Unlike broadcastUserConnect, every client in the scope is notified, registered or not.
        for (Object o : Red5.getConnectionLocal().getScope().getClients()) {
            IClient client = (IClient) o;
            invokeOnClient(client, "userDisconnect", new Object[]{username});
        }
    }
    
    
    /**
     * Looks across the whole scope, not one room: true if any mod or admin there is not invisible.
     */
    public Boolean hasVisibleModerator(IServiceCapableConnection source){
    	if(source == null) return false;
    	if(!source.isConnected()) return false;
    	
        for (Object o : source.getScope().getClients()) {
            IClient client = (IClient) o;
            
            if(this.isModClient(client) && !this.isInvisible(client)) return true;
        }
        
        return false;
    }
	
	
	// -------------------------------------------------
	// Room
	// -------------------------------------------------
	
    public void updateRoomCount(String roomName){
    	// Counts room members whose connection is registered, still connected and not invisible,
    	// then stores the count and sends it to every client. For example, 3 members with one
    	// invisible gives 2.
    	int users = 0;
    	
    	if(this.rooms.containsKey(roomName)){
			Vector roomUsers = (Vector)this.roomMembers.get(roomName);
			HashMap room = (HashMap)this.rooms.get(roomName);
			
			for(int i = 0; i < roomUsers.size(); i++){
				String id = (String)roomUsers.get(i);
				
				// Member ids with no entry in connections are skipped.
				if(this.connections.containsKey(id)){
					IServiceCapableConnection conn = (IServiceCapableConnection)this.connections.get(id);
					
					if(conn.isConnected() && !this.isInvisible(conn.getClient())) users++;
				}
			}
			
			// put users back
			room.put("users", users);
		    this.rooms.put(roomName, room);
		    this.roomCounts.put(roomName, String.valueOf(users));
        }
    	
        // The broadcast happens even for a room that isn't loaded; it then sends 0.
        for (Object o : Red5.getConnectionLocal().getScope().getClients()) {
            IClient client = (IClient) o;
            
            invokeOnClient(client, "onRoomCountUpdate", new Object[] { roomName, users });
        }

    }
    
	/**
	 * Changes one whitelisted profile attribute of the caller after stripping tags and normalizing
	 * the value, then optionally re-announces the caller's profile to the room.
	 */
	public void setProperty(IServiceCapableConnection conn, String method, String data, String refresh) {
		// The non-greedy pattern removes each tag on its own, so "<b>hi</b>" becomes "hi".
		String clean = data.replaceAll("\\<.*?\\>", "");
		
		String userType = conn.getClient().getAttribute("user_type").toString();
		
		// Any other property name is rejected with invalid_property, so clients can't overwrite
		// attributes such as user_type or room this way.
		if(method.equals("mic") || method.equals("cam") || method.equals("display_cam") || method.equals("cam_name") || method.equals("pic") || 
				method.equals("gender") || method.equals("year") || method.equals("allow_private") || method.equals("has_movie") ||
				method.equals("country") || method.equals("state") || method.equals("city") || method.equals("marital") || 
				method.equals("about") || method.equals("status") || method.equals("who_view_mycam")) {
			//valid property
		} else {
			conn.invoke("onError", new Object[] { ErrorMessages.format("setProperty", "invalid_property", method)} );
			return;
		}
		
		// Permission is checked only for turning the camera on, hiding it and turning the mic on;
		// the opposite changes are always allowed.
		if(method.equals("cam") && clean.equals("yes")){
			if(!this.settings.hasPermission(userType, "open_webcam")){
				conn.invoke("onError", new Object[] { ErrorMessages.format("access", "open_webcam_no_access", "")} );
				return;
			}
		}
		
		if(method.equals("display_cam") && clean.equals("no")){
			if(!this.settings.hasPermission(userType, "set_cam_status")){
				conn.invoke("onError", new Object[] { ErrorMessages.format("access", "no_access", "")} );
				return;
			}
		}
		
		if(method.equals("mic") && clean.equals("yes")){
			if(!this.settings.hasPermission(userType, "public_voice")){
				conn.invoke("onError", new Object[] { ErrorMessages.format("access", "public_voice_no_access", "")} );
				return;
			}
		}
		
		// Any gender code outside the accepted set becomes "n".
		if(method.equals("gender")){
			if(!clean.equals("c") && !clean.equals("m") && !clean.equals("f") && !clean.equals("n") 
					&& !clean.equals("g") && !clean.equals("o") && !clean.equals("p")){
				clean = "n"; // set default if is not valid
			}
		}
		
		if(method.equals("pic")){
			// Any picture value containing "://" or ".file" is cleared to "", whatever its case.
			if(clean.toLowerCase().indexOf(".file") != -1 ||
			clean.toLowerCase().indexOf("http://") != -1 ||
			clean.toLowerCase().indexOf("https://") != -1 ||
			clean.toLowerCase().indexOf("://") != -1){
				clean = "";
			}
		}
		
		if (method.equals("year")) { // sanitize year input
			// Empty input becomes "0"; text that doesn't parse also becomes "0", so "1990x" gives
			// "0" and "1985" stays "1985".
			if (clean.equals("")) clean = "0";
			else {
				int year = 0;
				try {
					year = Integer.parseInt(clean);
				} catch(NumberFormatException nfe) { }
				clean = String.valueOf(year);
			}
		}

		if (method.equals("allow_private")) {
			// Only "1" to "3" are kept; anything else becomes "0", which sendPrivateMessage treats
			// as refusing all private messages.
			if (clean.equals("1")) clean = "1";
			else if (clean.equals("2")) clean = "2";
			else if (clean.equals("3")) clean = "3";
			else clean = "0";
		}
		
		if (method.equals("who_view_mycam")) {
			// Values outside "0" to "3" fall back to "1", the default set in registerClient.
			if (!clean.equals("0") && !clean.equals("1") && !clean.equals("2") && !clean.equals("3")){
				clean = "1";
			}
		}
		
		if (method.equals("has_movie")) {
			if (clean.equals("yes")) clean = "yes";
			else clean = "no";
		}
		
		// do the matter
		conn.getClient().setAttribute(method, clean);
		
		// broadcast the result
		if(!refresh.equals("no")){
			// Any refresh value other than "no" re-sends the caller's profile as an onJoin to its
			// room.
			this.broadcastJoin(conn,"no");
		}
	}
	
	/**
	 * Handles a request by the caller to watch another user's webcam. Refusals go back to the
	 * caller as onViewCam results. A granted request goes back as onCamResult, while a request
	 * needing consent goes to the camera owner as an "ask".
	 */
	public void viewCam(IServiceCapableConnection conn, String username){

		String set2User = conn.getClient().getAttribute("username").toString();
		String userType = conn.getClient().getAttribute("user_type").toString();
		
		HashMap results = new HashMap();
		
		if(!this.settings.hasPermission(userType, "view_webcam")){
			results.put("sender", username);
			results.put("level", "result");
			results.put("result", "no_access");
			conn.invoke("onViewCam", new Object[]{results});
			return;
		}
		
	    // Becomes true as soon as the owner has a registered connection. A registered but
	    // disconnected owner therefore gets no reply at all, not "not_online".
	    Boolean onlineFound = false;
	    
	    if(this.userIdsByName.containsKey(username.toLowerCase())){
		    String receiverKey = (String)this.userIdsByName.get(username.toLowerCase());
		    if(this.connections.containsKey(receiverKey)){
		    	onlineFound = true;
		    	IServiceCapableConnection connection = (IServiceCapableConnection)this.connections.get(receiverKey);
		    	if(connection.isConnected()){
		    		if(connection.getClient().getAttribute("cam").toString().equals("yes")){
		    			
		    			String receiverGender = connection.getClient().getAttribute("gender").toString();

		    			// moderators have always access to cam
		    			if(!this.isModerator(conn)){
			    			// The caller's user type needs a view permission that matches the
			    			// owner's gender: "m", "f", or any other value.
			    			if(receiverGender.equals("m")){
			    				if(!this.settings.hasPermission(userType, "allow_view_men_cam")){
									results.put("sender", username);
									results.put("level", "result");
									results.put("result", "no_access_gender");
									conn.invoke("onViewCam", new Object[]{results});
									return;
			    				}
			    			} else if(receiverGender.equals("f")){
			    				if(!this.settings.hasPermission(userType, "allow_view_women_cam")){
									results.put("sender", username);
									results.put("level", "result");
									results.put("result", "no_access_gender");
									conn.invoke("onViewCam", new Object[]{results});
									return;
			    				}
			    			} else {
			    				if(!this.settings.hasPermission(userType, "allow_view_other_cam")){
									results.put("sender", username);
									results.put("level", "result");
									results.put("result", "no_access_gender");
									conn.invoke("onViewCam", new Object[]{results});
									return;
			    				}
			    			}
			    			
			    			// check who can view my cam
			    			if(connection.getClient().getAttribute("who_view_mycam").toString().equals("0")){
			    	    		results.put("sender", username);
			    	    		results.put("level", "result");
			    	    		results.put("result", "no_access");
			    	    		conn.invoke("onViewCam", new Object[]{results});
			    	    		return;
			    			}
			    			if(connection.getClient().getAttribute("who_view_mycam").toString().equals("2")){
			    				if(!this.isInBuddyList(connection, set2User)){
			    					results.put("sender", username);
			    					results.put("level", "result");
			    					results.put("result", "no_access");
			    					conn.invoke("onViewCam", new Object[]{results});
			    					return;
			    				}	
			    			}
			    			if(connection.getClient().getAttribute("who_view_mycam").toString().equals("3")){
			    				if(this.getConnectionLevel(conn) < 3){
			    					results.put("sender", username);
			    					results.put("level", "result");
			    					results.put("result", "no_access_gender");
			    					conn.invoke("onViewCam", new Object[]{results});
			    					return;
			    				}	
			    			}
		    			}
		    			
		    			// If the owner has blocked the caller, the caller gets a deny result
		    			// naming the owner.
		    			if(this.isBlocked(connection, conn.getClient().getAttribute("username").toString())){
		    	    		results.put("sender", connection.getClient().getAttribute("username").toString());
		    	    		results.put("level", "result");
		    	    		results.put("result", "deny");
		    	    		conn.invoke("onCamResult", new Object[]{results});
		    	    		return;
		    			}
		    			
		    			// With "view_cam_permission" the caller gets the stream name at once.
		    			// Otherwise the owner is asked and answers through respondCamRequest.
		    			if(this.settings.hasPermission(userType, "view_cam_permission")){
		    				results.put("cam_name", connection.getClient().getAttribute("cam_name").toString());
		    				results.put("result", "accept");
		    				results.put("sender", connection.getClient().getAttribute("username").toString());
		    				
		    				conn.invoke("onCamResult", new Object[]{results});
		    			} else {
			    			results.put("level", "ask");
			    			results.put("sender", conn.getClient().getAttribute("username").toString());
			    			results.put("result", "getPermission");
			    			results.put("sender_type", userType);
			    			connection.invoke("onViewCam", new Object[]{results});
		    			}
		    		} else {
		    			results.put("sender", username);
		    			results.put("level", "result");
		    			results.put("result", "no_webcam");
		    			conn.invoke("onViewCam", new Object[]{results});
		    		}
		    	}
		    }
	    }
	    
	    if(!onlineFound){
			results.put("sender", username);
			results.put("level", "result");
			results.put("result", "not_online");
			conn.invoke("onViewCam", new Object[]{results});
	    }
	}
	
	/**
	 * Called by the camera owner to answer a viewer's request; a "yes" sends the owner's cam_name,
	 * anything else sends a deny with an empty name.
	 */
	public void respondCamRequest(IServiceCapableConnection conn, String username, String result){
		HashMap response = new HashMap();
		
		if(result.equals("yes")){
			response.put("cam_name", conn.getClient().getAttribute("cam_name").toString());
			response.put("result", "accept");
		} else {
			response.put("cam_name", "");
			response.put("result", "deny");
		}
		// The sender is the owner, matching the sender field of the direct accept in viewCam.
		response.put("sender", conn.getClient().getAttribute("username").toString());
		
	    // The answer is dropped if the requester is no longer registered or connected.
	    if(this.userIdsByName.containsKey(username.toLowerCase())){
		    String self2Key = (String)this.userIdsByName.get(username.toLowerCase());
		    if(this.connections.containsKey(self2Key)){
		    	IServiceCapableConnection connection = (IServiceCapableConnection)this.connections.get(self2Key);
		    	if(connection.isConnected()){
		    		connection.invoke("onCamResult", new Object[]{response});
		    	}
		    }
	    }
		
	}

	/**
	 * Delivers a private message according to the recipient's allow_private setting, or offers the
	 * sender offline delivery when the recipient isn't registered. The payload keeps plainMsg
	 * under "message" and the cut and sanitized text under "text".
	 */
	public void sendPrivateMessage(IServiceCapableConnection conn, String to, String plainMsg, String message){
		
	    String from = conn.getClient().getAttribute("username").toString();

		HashMap pm = new HashMap();
		
		pm.put("sender", from);
		pm.put("message", plainMsg);
		
	    // limit message length
	    int msgMaxLen = 300;
	    // The setting is only used if it lies from 50 to 1000. For example, 2000 leaves the limit
	    // at 300.
	    if (this.settings.getInt("max_private_message") >= 50 && this.settings.getInt("max_private_message") <= 1000) {
	    	msgMaxLen = this.settings.getInt("max_private_message");
	    }
		if(message.length() > msgMaxLen) {
			message = message.substring(0, msgMaxLen);
		}
		
		// if there's no msg content, skip flood check
		if( message.length() > 0 ) {
	        // anti flood
	        if(this.checkFlood(conn)){
	        	return;
	        }
		}
        
		// sanitize msg
        message = ErrorMessages.sanitize(message);
		
		pm.put("text", message);

	    if(this.userIdsByName.containsKey(to.toLowerCase())) {
		    String chkKey = (String)this.userIdsByName.get(to.toLowerCase());
		    if(this.connections.containsKey(chkKey)){
		    	IServiceCapableConnection connection = (IServiceCapableConnection)this.connections.get(chkKey);
		    	if(connection.isConnected()){
		    		// Moderators reach the recipient whatever their allow_private value.
		    		if(this.isModerator(conn)) { // moderator always can send
		    			connection.invoke("onPrivateMessage", new Object[]{pm});
		    		} else {
			    		// allow_private "1" accepts everyone, "2" only the recipient's buddies,
			    		// "3" callers of level 3 or more, and "0" nobody. Other values deliver
			    		// nothing and report no error.
			    		if(connection.getClient().getAttribute("allow_private").toString().equals("1")){
			    			// setting pm to all users
				    		connection.invoke("onPrivateMessage", new Object[]{pm});
			    		}
			    		if(connection.getClient().getAttribute("allow_private").toString().equals("2")){
			    			if(this.isInBuddyList(connection, from)){
			    				connection.invoke("onPrivateMessage", new Object[]{pm});
			    			} else {
			    				conn.invoke("onError", new Object[] { ErrorMessages.format("private_msg", "not_allow", plainMsg) });
			    			}
			    		}
			    		if(connection.getClient().getAttribute("allow_private").toString().equals("3")){
			    			if(this.getConnectionLevel(conn) < 3){
			    				conn.invoke("onError", new Object[] { ErrorMessages.format("private_msg", "not_allow_upgrade", plainMsg) });
			    			} else {
			    				connection.invoke("onPrivateMessage", new Object[]{pm});
			    			}
			    		}
			    		if(connection.getClient().getAttribute("allow_private").toString().equals("0")){
			    			conn.invoke("onError", new Object[] { ErrorMessages.format("private_msg", "not_allow", plainMsg) });
			    		}
		    		}
		    	}
	    	}
	    } else {
	    	// offline messages can't be used by guests
		    if(!this.isGuest(conn) && !message.equals("") && message.length() > 0) {
		    	conn.invoke("onSendOffline", new Object[]{to, message});
		    }
	    }
	    
	    // When private logging is on, the trimmed, sanitized text is logged with the recipient,
	    // even if delivery was refused.
	    if(this.settings.get("log_private_msg").equals("yes")){
			ChatService.getInstance().addChatLog(conn.getClient(), "", message, to);
	    }
	}

	/**
	 * Resets debugMode to false, then sets it from the result string: "y" turns it on and "n"
	 * keeps it off. Any exception leaves it false.
	 */
	public void checkServerLicense(){
		this.config.debugMode = false;
        try {
        	String urlStr = PasswordHasher.decode("68798e81d9fedd1856d4b29b5a0da47a77c0c5d204651cc13c14bf3c23f2f15c34");
        	URL url = new URL(urlStr);
            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            con.setRequestProperty("k", this.settings.get("key"));
            con.setRequestProperty("a", this.config.appName);
            con.setRequestProperty("v", "3.0.0");
            
            String result = con.getOutputStream().toString();

            if(!result.equals("-1")){
                if(result.equals("n")){
                	this.config.debugMode = false;
                }
                if(result.equals("y")){
                	this.config.debugMode = true;
                }
            }
        } catch (Exception e) {} 
	}
	
	/**
	 * Returns the "ip" attribute stored at registration, or "" when the name isn't registered.
	 */
	public String getIpByName(String username) {
	    if(this.userIdsByName.containsKey(username.toLowerCase())){
		    String key = ((String)this.userIdsByName.get(username.toLowerCase())).toString();
		    if(this.connections.containsKey(key)){
		    	IServiceCapableConnection connection = (IServiceCapableConnection)this.connections.get(key);
		    	return connection.getClient().getAttribute("ip").toString();
		    }
	    }
		return "";
	}

    /**
     * The target is added to the sender's buddy list first, whether or not the target is online.
     * The target is then asked through onBuddyPermission if connected.
     */
    public void sendBuddyRequest(IServiceCapableConnection conn, String username){
        String sender = conn.getClient().getAttribute("username").toString();

        addBuddy(conn, username);
        
        if(this.userIdsByName.containsKey(username.toLowerCase())){
            String receiverKey = (String)this.userIdsByName.get(username.toLowerCase());
            if(this.connections.containsKey(receiverKey)){
                IServiceCapableConnection connection = (IServiceCapableConnection)this.connections.get(receiverKey);
                if(connection.isConnected()){
                    connection.invoke("onBuddyPermission", new Object[]{sender});
                }
            }
        }
    }

    /**
     * Tells the requesting user the caller's answer, along with the caller's name and picture.
     */
    public void sendBuddyResult(IServiceCapableConnection conn, String username, Boolean result){

        String pic = conn.getClient().getAttribute("pic").toString();
        String sender = conn.getClient().getAttribute("username").toString();
        String otherUsername = username;
        
        if(this.userIdsByName.containsKey(otherUsername.toLowerCase())) {
            String otherKey = (String)this.userIdsByName.get(otherUsername.toLowerCase());
            if(this.connections.containsKey(otherKey)){
                IServiceCapableConnection connection = (IServiceCapableConnection)this.connections.get(otherKey);
                if(connection.isConnected()){
                    connection.invoke("onBuddyResult", new Object[]{sender, pic, result});
                }
            }
        }
    }
	
	/**
	 * Stores the new votes and rate on the rated user's client if registered, then tells every
	 * client in the scope.
	 */
	public void broadcastVote(String username, String points, String rate){
		if(this.userIdsByName.containsKey(username.toLowerCase())) {
            String otherKey = (String)this.userIdsByName.get(username.toLowerCase());
            if(this.connections.containsKey(otherKey)){
                IServiceCapableConnection connection = (IServiceCapableConnection)this.connections.get(otherKey);
                connection.getClient().setAttribute("votes", points);
                connection.getClient().setAttribute("rate", rate);
            }
        }
		
		// inform other users 
        for (Object o : Red5.getConnectionLocal().getScope().getClients()){
            IClient client = (IClient) o;
            invokeOnClient(client, "onVoteUpdate", new Object[] { username, points, rate });
        }
	}
	
    /**
     * The sender is always notified. A connected receiver is notified too and has its profile
     * re-sent to its room.
     */
    public void sendCredit(IServiceCapableConnection conn, String sender, String receiver, Float amount){
    	// notify sender
        conn.invoke("onCredit", new Object[]{"sent", receiver, amount, ""});
        
        if(this.userIdsByName.containsKey(receiver.toLowerCase())){
            String receiverKey = (String)this.userIdsByName.get(receiver.toLowerCase());
            if(this.connections.containsKey(receiverKey)){
                IServiceCapableConnection connection = (IServiceCapableConnection)this.connections.get(receiverKey);
                if(connection.isConnected()){
                    connection.invoke("onCredit", new Object[]{"got", sender, amount, ""});
                    this.broadcastJoin(connection, "no");
                }
            }
        }
    }
	
    /**
     * Needs the "create_room" permission. It loads the room from the database only if it isn't
     * loaded yet and exists, and returns silently otherwise.
     */
    public void createRoom(IServiceCapableConnection conn, String roomName){
    	String userType = conn.getClient().getAttribute("user_type").toString();
    	
		if(!this.settings.hasPermission(userType, "create_room")){
			conn.invoke("onError", new Object[] { ErrorMessages.format("access", "create_room_noaccess", "")} );
			return;
    	}

		HashMap roomInfo = this.database.getRoom(roomName);
		if(!this.rooms.containsKey(roomName)){
			if(roomInfo == null) {
				return;
			} else {
				if(roomInfo.get("pass") == null){
					this.roomPasswords.put(roomName,"");
				} else {
					this.roomPasswords.put(roomName,roomInfo.get("pass").toString());
				}
				
				roomInfo.remove("pass");
				this.rooms.put(roomName, roomInfo);
				// The room starts with an empty member list, so updateRoomCount can read it before
				// anyone joins.
				Vector users = new Vector();
				this.roomMembers.put(roomName, users);
				
				// create room for other users
		        for (Object o : conn.getScope().getClients()) {
		            IClient client = (IClient) o;
		            invokeOnClient(client, "onRoomCreate", new Object[]{roomInfo});
		        }
			}
		}
    }
    
    /**
     * Reports notfound, noaccess, success or failed to the caller through onRoomDeleteResult.
     */
    public void deleteRoom(IServiceCapableConnection conn, String roomName){
    	
		HashMap roomInfo = this.database.getRoom(roomName);
		if(roomInfo == null) {
			conn.invoke("onRoomDeleteResult", new Object[] { "notfound" });
		} else {
			if(this.rooms.containsKey(roomName)){
				int creator = -5;
				try {
					creator = Integer.valueOf(roomInfo.get("creator").toString());
				} catch(NumberFormatException nfe){}

				// check room type and user
				if(creator != this.getUserId(conn) && !this.isModerator(conn) || !roomInfo.get("type").toString().equals("u")) {
					conn.invoke("onRoomDeleteResult", new Object[] { "noaccess" });
				} else {
					if(this.database.deleteRoom(roomName)){
						conn.invoke("onRoomDeleteResult", new Object[] { "success" });
						this.removeRoom(roomName);
					} else {
						conn.invoke("onRoomDeleteResult", new Object[] { "failed" });
					}
				}
			} else {
				conn.invoke("onRoomDeleteResult", new Object[] { "notfound" });
			}
		}
    }
    
    @SuppressWarnings("unchecked")
	private void removeRoom(String roomName){
		this.rooms.remove(roomName);
		this.roomPasswords.remove(roomName);
		this.roomMembers.remove(roomName);
		this.roomCounts.remove(roomName);
		
		// delete room from other users
        for (Object o : Red5.getConnectionLocal().getScope().getClients()) {
            IClient client = (IClient) o;
            invokeOnClient(client, "onRoomDelete", new Object[]{roomName});
        }
    }
    
	/**
	 * Sends the caller's current room and its password to an online user, then confirms to the
	 * caller through an onError message keyed "invitesent".
	 */
	public void inviteUser(IServiceCapableConnection conn, String username){
		
		if(!this.isOnline(username)){
			conn.invoke("onError", new Object[] { ErrorMessages.format("invite", "notonline", username)} );
			return;
		}
		
	    if(this.userIdsByName.containsKey(username.toLowerCase())) {
		    String otherKey = (String)this.userIdsByName.get(username.toLowerCase());
		    if(this.connections.containsKey(otherKey)){
		    	IServiceCapableConnection otherUser = (IServiceCapableConnection)this.connections.get(otherKey);

		    	// The room comes from room_id, which joinRoom sets to the same name as room.
		    	String roomName = conn.getClient().getAttribute("room_id").toString();

		    	if(!this.rooms.containsKey(roomName)){
					conn.invoke("onError", new Object[] { ErrorMessages.format("invite", "roomnotfound", username)} );
					return;
		    	}
		    	
		    	HashMap room = (HashMap)this.rooms.get(roomName);
		    	
		    	otherUser.invoke("onInvite", new Object[]{
		    		conn.getClient().getAttribute("username").toString(),
		    		room, this.roomPasswords.get(roomName).toString()
		    		});
		    	
		    	conn.invoke("onError", new Object[] { ErrorMessages.format("invite", "invitesent", username)} );
		    }
	    }
	}
	
	@SuppressWarnings("unchecked")
	public void raiseHand(IClient client, String raise) {

		// my info
		String myUsername = client.getAttribute("username").toString();
		String userRoom = client.getAttribute("room_id").toString();
		String userType = client.getAttribute("user_type").toString();
		// Permission is only checked when raising, so lowering always works, which leaveRoom and
		// handleDisconnect rely on.
		if(!this.settings.hasPermission(userType, "public_voice") && raise.equals("yes")){
			invokeOnClient(client, "onTakeMic", new Object[] { ErrorMessages.format("access", "public_voice_no_access", "") });
			return;
		}
		
		Boolean next = false;
		
		// set the mic state
		if(raise.equals("yes")) {
			// The "mic" attribute is "hand" while waiting and "no" after lowering.
			client.setAttribute("mic", "hand");
		} else {
			client.setAttribute("mic", "no");
		}

		// inform other users 
        for (Object o : Red5.getConnectionLocal().getScope().getClients()){
            IClient c = (IClient) o;
            if (c.getAttribute("room_id").toString().equals(userRoom))  {
            	invokeOnClient(c, "onRaiseHand", new Object[] { myUsername, raise });
            }
        }

        // The room map must already hold a "hands" Vector and a "talker" string, since both are
        // read without checks.
        if(this.rooms.containsKey(userRoom)){
            HashMap room = (HashMap)this.rooms.get(userRoom);
            Vector hands = (Vector)room.get("hands"); // people who raised their hand
            String talker = room.get("talker").toString(); // person who is talking
            
            if(raise.equals("yes")) {
                if(hands.size() == 0 && talker.equals("")) {
                	// first one to raise hand
                    this.grantMic(myUsername, userRoom);
                    // Returns early because grantMic has already stored the new talker.
                    return;
                } else {
                	// queue the hand once
                    if(!hands.contains(myUsername)) {
                    	hands.add(myUsername);
                    }
                }
            } else {
                if(hands.contains(myUsername)) {
                	hands.remove(myUsername);
                }
                if(talker.equals(myUsername)) {
                    talker = "";
                    next = true;
                }
            }
            room.put("talker", talker);
            room.put("hands", hands);
            
            this.rooms.put(userRoom, room);
            // The talker is cleared and saved before granting, so grantNextHand sees a free slot.
            if(next) {
            	this.grantNextHand(userRoom);
            }
        }
	}

	@SuppressWarnings("unchecked")
	public void grantNextHand(String roomName) {

        if(this.rooms.containsKey(roomName)){
            HashMap room = (HashMap)this.rooms.get(roomName);
            Vector hands = (Vector)room.get("hands"); // people who raised their hand
            String talker = room.get("talker").toString(); // person who is talking

	        // check if no one is talking and other people are waiting
	        if(hands.size() > 0 && talker.equals("")) {
	            String nextUser = (String)hands.get(0);
	           this.grantMic(nextUser, roomName);
	        }
        }
	}

	// take the mic from or give it to the specified user, and broadcast to the room
	@SuppressWarnings("unchecked")
	public void handleMicAction(IServiceCapableConnection conn, String username, String action) {
		
		// turn off my mic
		conn.getClient().setAttribute("mic", "no");

		String userRoom = conn.getClient().getAttribute("room_id").toString();
		
		if(action.equals("take")) { 
			// inform room members that the mic was taken
	        for (Object o : conn.getScope().getClients()) {
	            IClient client = (IClient) o;
	            if(client.getAttribute("room_id").toString().equals(userRoom)) {
	            	// Names are compared in lowercase on the client side, so the username argument
	            	// must be lowercase to match.
	            	if(this.getClientUsername(client).equals(username)){
	            		client.setAttribute("mic", "no");
	            	}
	            	invokeOnClient(client, "onTakeMic", new Object[] { username, action });
	            }
	        }
	        
	        if(this.rooms.containsKey(userRoom)){
	            HashMap room = (HashMap)this.rooms.get(userRoom);
	            Vector hands = (Vector)room.get("hands"); // people who raised their hand
	            String talker = room.get("talker").toString(); // person who is talking
	            
	            // check if this person is in hand-raising and remove it if so
		        if(hands.contains(username)) {
		            hands.remove(username);
		        }
		        
		        // if it's person who is talking, free it
		        if(talker.equals(username)) {
		            talker = "";
		        }
		        
	            room.put("talker", talker);
	            room.put("hands", hands);
	            
	            this.rooms.put(userRoom, room);
	            
	            this.grantNextHand(userRoom);
	        }
		} 
		
		// Any action other than "take" or "give" only turns off the caller's own mic.
		if(action.equals("give")){
	            this.grantMic(username, userRoom);
		}
	}
	
	// give the mic on/off flag to specified user
	// and off for everyone else in the room
	@SuppressWarnings("unchecked")
	public void grantMic(String username, String roomId){
        for (Object o : Red5.getConnectionLocal().getScope().getClients()) {
            IClient client = (IClient) o;
            if(client.getAttribute("room_id").toString().equals(roomId)) {
            	if(client.getAttribute("username").toString().equals(username)) {
            		// turn my mic on
            		client.setAttribute("mic", "yes");
            	} else {
            		if(client.getAttribute("mic").toString().equals("yes")){
            			client.setAttribute("mic", "no");
            		}
            	}
            	invokeOnClient(client, "onRoomMicChange", new Object[] { username });
            }
        }
           
        // The new talker is recorded and taken out of the queue so it isn't granted twice.
        if(this.rooms.containsKey(roomId)){
            HashMap room = (HashMap)this.rooms.get(roomId);
            room.put("talker", username);
            Vector hands = (Vector)room.get("hands"); // people who raised their hand
            if(hands.contains(username)) {
                hands.remove(username);
            }
            room.put("hands", hands);
            this.rooms.put(roomId, room);
        }
	}
	
	/**
	 * Lets a room's creator or a moderator kick a user out of the caller's room; every failed
	 * check returns silently.
	 */
	public void kickUser(IServiceCapableConnection conn, String targetUser) {
        String currentRoom = conn.getClient().getAttribute("room").toString();
        String currentUserId = conn.getClient().getAttribute("user_id").toString();

        // kicker must be in a room
        if(currentRoom.equals("")) {
            return;
        }

        // The room is read fresh from the database, and its creator is compared as a string with
        // the caller's user_id.
        HashMap roomInfo = this.database.getRoom(currentRoom);

        // only the room creator or a moderator may kick
        if(!currentUserId.equals(roomInfo.get("creator").toString()) && !this.isModerator(conn)) {
            return; 
        }
        
        // check if target is online
        if(!this.isOnline(targetUser)){
            return;
        }

        // retrieve target user
        IClient client = this.findClientByName(targetUser);
        
        // can't kick admin or other moderator
        if(this.isModeratorByName(targetUser)) {
        	return;
        }
        
        // make sure kickee is in the same room as kicker
        if(!client.getAttribute("room").equals(currentRoom)) {
            return;
        }

        invokeOnClient(client, "onRoomKick", new Object[] {});
        
        // The kick key makes joinRoom refuse this user for this room from now on.
        this.kickedKeys.put(client.getAttribute("username").toString() + " ? " + currentRoom, true);
	}
	
	public void blockUser(IServiceCapableConnection conn, String targetUsername, String block) {
		// The blocklist Vector is changed in place. Moderators can't be blocked, and a name is
		// added only once.
		Vector list = (Vector)conn.getClient().getAttribute("blocklist");
		
		if(block.equals("yes")){
			if(!this.isBlocked(conn, targetUsername)){
				if(!this.isModeratorByName(targetUsername)){
		        	list.add(targetUsername);
				}
			}
		} else {
			list.remove(targetUsername);	
		}
		conn.getClient().setAttribute("blocklist", list);
	}
	
	/**
	 * If the user isn't in the scope, the client is null and invokeOnClient's catch swallows the
	 * failure, so nothing is sent.
	 */
	public void gagUser(String username, int day) {
		IClient client = this.findClientByName(username);
		
		invokeOnClient(client, "onGag", new Object[] { day });
	}
	
	/**
	 * Matching is exact and case-sensitive.
	 */
	public Boolean isBlocked(IServiceCapableConnection conn, String victim) {
		Vector list = (Vector) conn.getClient().getAttribute("blocklist");
		  
		for (int i = 0; i < list.size(); i++) {
			if(((String)list.get(i)).equals(victim)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Matching is exact and case-sensitive, so a buddy must be stored with the same casing the
	 * caller uses.
	 */
	public Boolean isInBuddyList(IServiceCapableConnection conn, String buddy) {
		Vector list = (Vector) conn.getClient().getAttribute("buddylist");
		  
		for (int i = 0; i < list.size(); i++) {
			if(((String)list.get(i)).equals(buddy)){
				return true;
			}
		}
		return false;
	}

	public void addBuddy(IServiceCapableConnection conn, String username){
		if(!this.isInBuddyList(conn, username)){
			Vector list = (Vector) conn.getClient().getAttribute("buddylist");
			list.add(username);
			conn.getClient().setAttribute("buddylist", list);
		}
	}
	
	/**
	 * Builds a new Vector without any copies of the name, instead of editing the stored list.
	 */
	public void removeBuddy(IServiceCapableConnection conn, String username){
		if(this.isInBuddyList(conn, username)){
			Vector list = (Vector) conn.getClient().getAttribute("buddylist");
			
			Vector n = new Vector();
			
			// create a new list
			for (int i = 0; i < list.size(); i++) {
				if(!((String)list.get(i)).equals(username)){
					n.add((String)list.get(i));
				}
			}
			
			conn.getClient().setAttribute("buddylist", n);
		}
	}

	/**
	 * Lowering is done through raiseHand with "no", which also frees the talker slot.
	 */
	public void lowerHand(IClient client, String show) {
		this.raiseHand(client, "no");
	}
	
	/**
	 * 0 when the connection is closed or the client id isn't numeric.
	 */
	public int getClientId(IConnection conn){
		int id = 0;

		if(conn.isConnected()){
			id = this.parseClientId(conn.getClient());
		}
		
		return id;
	}
	
	public int getClientIdOf(IServiceCapableConnection conn){
		int id = 0;

		if(conn.isConnected()){
			id = this.parseClientId(conn.getClient());
		}
		
		return id;
	}
	
	/**
	 * Parses the Red5 client id, for example "17" gives 17 and "abc" gives 0.
	 */
	public int parseClientId(IClient client){
		int id = 0;
		String sid = client.getId();
		try {
			id = Integer.valueOf(sid);		
		} catch(NumberFormatException nfe){}
		
		return id;
	}
	
	/**
	 * -1 when the connection is closed or user_id is missing or non-numeric.
	 */
	public int getUserId(IServiceCapableConnection conn){
		int userId = -1;
		if(conn.isConnected()) {
			userId = this.parseUserId(conn.getClient());
		}
		return userId;
	}
	
	public int parseUserId(IClient client){
		int userId = -1;
		if(client.getAttribute("user_id") != null){
			try {
				userId = Integer.valueOf(client.getAttribute("user_id").toString());
			} catch(NumberFormatException nfe){}
		}
		return userId;
	}
	
	/**
	 * "" when the connection is closed; otherwise the lowercased username.
	 */
	public static String getLowerUsername(IConnection conn){
		String username = "";
		if(conn.isConnected()){
			username = ChatApplication.getClientUsername(conn.getClient());
		}
		return username.toLowerCase();
	}
	
	/**
	 * "" when the client has no username attribute; otherwise the username in lowercase.
	 */
	public static String getClientUsername(IClient client){
		String username = "";
		if(client.hasAttribute("username") && client.getAttribute("username") != null){
			username = client.getAttribute("username").toString();
		}
		return username.toLowerCase();
	}
	
	/**
	 * Case-insensitive search of the current scope; returns the first match or null.
	 */
	public static IClient findClientByName(String name) {
		for (Object o : Red5.getConnectionLocal().getScope().getClients()) {
            IClient client = (IClient) o;
            if(client.hasAttribute("username") && client.getAttribute("username") != null){
	            if (client.getAttribute("username").toString().toLowerCase().equals(name.toLowerCase())) {
	            	return client;
	            }
           }
        }
        return null;
	}
	
	/**
	 * Sends the call on every connected service-capable connection of the client. Any exception is
	 * swallowed, so a broken client doesn't stop the broadcast loops that call this.
	 */
	public static void invokeOnClient(IClient client, String method, Object[] args){
		try {
			@SuppressWarnings("unchecked")
			Set<IConnection> set = client.getConnections();
			for (IConnection conn : set) {
				if (conn instanceof IServiceCapableConnection) {
					if(conn.isConnected()){
	                    IServiceCapableConnection isConn = (IServiceCapableConnection)conn;
	                    isConn.invoke(method, args);
					}
				}
			}
		} catch(Exception e){}
	}
	
	/**
	 * Any state other than "yes" is stored as "no". The room must be loaded, and each client in
	 * the caller's scope that is in that room is told.
	 */
	public void setTextBlocked(IServiceCapableConnection conn, String roomName, String state){
		
		if(!state.equals("yes")) state = "no";
		
		HashMap room = (HashMap)this.rooms.get(roomName);
		room.put("textBlocked", state);
		this.rooms.put(roomName, room);
	
		HashMap blockText  = new HashMap();
		blockText.put("room", roomName);
		blockText.put("value", state);
		
        for (Object o : conn.getScope().getClients()) {
            IClient client = (IClient) o;
            if (client.getAttribute("room").toString().equals(roomName)) {
            	invokeOnClient(client, "onBlockText", new Object[] { blockText });
            }
        }
		
	}
	
	/**
	 * Tells every client in the caller's room, the caller included, about the credit amount and
	 * subject.
	 */
	public void notifyCredit(IServiceCapableConnection conn, String subject, float amount){
		
		String roomName = conn.getClient().getAttribute("room").toString();
		String username = conn.getClient().getAttribute("username").toString();
		
        for (Object o : conn.getScope().getClients()) {
            IClient client = (IClient) o;
            if (client.getAttribute("room").toString().equals(roomName)) {
            	invokeOnClient(client, "onCredit", new Object[] { "notify", username, amount, subject });
            }
        }
	}
	
	/**
	 * Maps user_type to a level: guest 1, user 2, premium 3, mod 4, admin 5. Unknown types count
	 * as 1. The level-3 checks in viewCam and sendPrivateMessage use this.
	 */
	public static int getUserLevel(IClient client){
		int level = 1; // guests
		
		if(client.getAttribute("user_type").toString().equals("user")) level = 2;
		if(client.getAttribute("user_type").toString().equals("premium")) level = 3;
		if(client.getAttribute("user_type").toString().equals("mod")) level = 4;
		if(client.getAttribute("user_type").toString().equals("admin")) level = 5;

		return level;
	}
	
	/**
	 * With several connected connections, the last non-empty address found is returned.
	 */
	public static String getRemoteAddress2(IClient client){
		String ip = "";

		try {
			@SuppressWarnings("unchecked")
			Set<IConnection> set = client.getConnections();
			for (IConnection conn : set) {
				if (conn instanceof IServiceCapableConnection) {
					if(conn.isConnected()){
	                    IServiceCapableConnection isConn = (IServiceCapableConnection)conn;
	                    if(isConn.getRemoteAddress().toString() != ""){
		                    ip = isConn.getRemoteAddress().toString();
	                    }
					}
				}
			}
			
			return ip;
		} catch(Exception e){}

		return ip;
	}
	   
	
	/**
	 * Allows 5 messages in a window of 8 seconds that starts at the first message after a reset.
	 * The sixth sets lastmsg 30 seconds ahead, so messages stay refused until 38 seconds after
	 * that point, because the count isn't reset until then.
	 */
	public static Boolean checkFlood(IServiceCapableConnection conn){
        long lastMsg = Long.valueOf(conn.getClient().getAttribute("lastmsg").toString()).longValue();
        int msgCount = Integer.valueOf(conn.getClient().getAttribute("msgcount").toString()).intValue();
        
        // Clock.now() is in milliseconds here, as the 8-second window is written as 1000 * 8.
        if(Clock.now() > lastMsg + (1000 * 8)) { // 8secs
        	// reset count
        	conn.getClient().setAttribute("msgcount", 0);
        	conn.getClient().setAttribute("lastmsg", Clock.now());
        	// The count restarts at 0, and the increment below makes this message count as the
        	// first.
        	msgCount = 0; // to avoid condition below
        } else {
        	if(msgCount > 4){ // allow 5 msgs during 8secs
		       	// flooding found
        		conn.getClient().setAttribute("lastmsg", Clock.now() + 30000);
		        conn.invoke("flooding");	       
		        return true;
        	}
        }
        conn.getClient().setAttribute("msgcount", msgCount + 1);
        
        return false;
	}
	
	public static int getConnectionLevel(IServiceCapableConnection conn){
		IClient client = conn.getClient();
		
		return ChatApplication.getUserLevel(client);
	}
	
	/**
	 * Creates the instance on first use.
	 */
	public static ChatApplication getInstance(){
		if (ChatApplication.instance == null) {
			ChatApplication.instance = new ChatApplication();
		}
		return ChatApplication.instance;
	}
	
	/**
	 * Records the user in userIdsByName and connections, sets every client attribute the other
	 * methods read, logs the user in and sends the "connected" call. The client's "salt" and
	 * "invisible" attributes must already be set, because they are read here.
	 */
	@SuppressWarnings("unchecked")
	public void registerClient(IServiceCapableConnection conn, String ID, String username, 
			String user_type, String pic, String gender, String year, String set_profile, String allow_private, 
			String has_movie, String country, String state, String city, String marital, 
			String about, int votes, float rate, int user_id, Vector roomPermissions, Vector blocklist, Vector buddylist){
		
		// register client ID
		this.userIdsByName.put(username.toLowerCase(), conn.getClient().getId().toString());
		this.connections.put(conn.getClient().getId().toString(), conn);
		
		// this is data for current user connect to chat system
		conn.getClient().setAttribute("ID", ID);
		conn.getClient().setAttribute("username", username);
		// An empty room means the lobby, which isInRoom and broadcastJoin treat as no room.
		conn.getClient().setAttribute("room", ""); // default lobby
		conn.getClient().setAttribute("room_id", ""); // default lobby
		conn.getClient().setAttribute("user_type", user_type); // guest, user, premium, mod, admin
		conn.getClient().setAttribute("cam", "no");
		conn.getClient().setAttribute("mic", "no");
		conn.getClient().setAttribute("pic", pic);
		conn.getClient().setAttribute("gender", gender);
		conn.getClient().setAttribute("year", year);
		conn.getClient().setAttribute("cam_name", "");
		conn.getClient().setAttribute("set_profile", set_profile);
		conn.getClient().setAttribute("allow_private", allow_private);
		// New users allow everyone to view their camera by default.
		conn.getClient().setAttribute("who_view_mycam", "1");
		conn.getClient().setAttribute("has_movie", has_movie);
		conn.getClient().setAttribute("country", country);
		conn.getClient().setAttribute("state", state);
		conn.getClient().setAttribute("city", city);
		conn.getClient().setAttribute("marital", marital);
		conn.getClient().setAttribute("about", about);
		conn.getClient().setAttribute("votes", votes);
		conn.getClient().setAttribute("rate", rate);
		// Starts the flood window from registration time.
		conn.getClient().setAttribute("lastmsg", Clock.now());
		conn.getClient().setAttribute("loginTime", Clock.now());
		conn.getClient().setAttribute("msgcount", 0);
		conn.getClient().setAttribute("user_id", user_id);
		conn.getClient().setAttribute("display_cam", "yes");
		conn.getClient().setAttribute("roomPermissions", roomPermissions);
		conn.getClient().setAttribute("status", "");
		conn.getClient().setAttribute("blocklist", blocklist);
		conn.getClient().setAttribute("buddylist", buddylist);
		conn.getClient().setAttribute("talk", "0");
		conn.getClient().setAttribute("ip", conn.getRemoteAddress().toString());
		
		// send the connection flag
		String salt = conn.getClient().getAttribute("salt").toString();
    	// Invisible users aren't recorded through userLogin.
    	if(!conn.getClient().getAttribute("invisible").equals("yes")){
			ChatService.getInstance().userLogin(conn, salt, username, user_id);
    	}
		// The client gets its salt and the current room counts.
		conn.invoke("connected", new Object[]{salt, this.roomCounts});
	}

	
	/**
	 * Lowers the hand, drops the connection entry, logs the user out in the database and frees the
	 * username.
	 */
	public void handleDisconnect(IConnection conn) {
		
		this.lowerHand(conn.getClient(), "no");
		
		if(this.connections.containsKey(conn.getClient().getId())){
			this.connections.remove(conn.getClient().getId());
		}

		// Both values fall back to -1 when missing or non-numeric and are still passed to
		// userLogout.
		int userId = -1;
		try {
			userId = Integer.valueOf(conn.getClient().getAttribute("user_id").toString());
		} catch(NumberFormatException nfe){}

		long loginTime = -1;
		try {
			loginTime = Long.valueOf(conn.getClient().getAttribute("loginTime").toString());
		} catch(NumberFormatException nfe){}
		
		// clear disconnected user from db
		this.database.userLogout(conn.getClient().getId(), userId, loginTime);
		
		// remove it from userIds array
		if(conn.getClient().hasAttribute("username") && conn.getClient().getAttribute("username") != null){
			if(conn.getClient().getAttribute("username").toString() != ""){
				String username = conn.getClient().getAttribute("username").toString().toLowerCase();
				if(this.userIdsByName.containsKey(username.toLowerCase())){
					this.userIdsByName.remove(username.toLowerCase());
				}
			}
		}
	}
	
	/**
	 * The key is a client id, as stored in connections.
	 */
	public void disconnectUser(String key){
		if(this.connections.containsKey(key)){
			IServiceCapableConnection conn = (IServiceCapableConnection)this.connections.get(key);
			this.handleDisconnect((IConnection)conn);
		}
	}
	
	// -------------------------------------------------
	// Checks
	// -------------------------------------------------
	
	// Check whether username already taken by chat user
	public Boolean isOnline(String username){
	    // True from registerClient until handleDisconnect, whether or not the connection is still
	    // open.
	    if(this.userIdsByName.containsKey(username.toLowerCase()))
	        return true;
	    
	    return false;
	}
	
	
	public Boolean isAdminOnline(String username) {
		String lowerUsername = username.toLowerCase();
	    // True only for a registered user whose connection is still open and whose type is admin.
	    if(this.isOnline(lowerUsername)){
		    String conKey = (String)this.userIdsByName.get(lowerUsername);
		    if(this.connections.containsKey(conKey)){
		    	IServiceCapableConnection conn = (IServiceCapableConnection)this.connections.get(conKey);
		    	if(this.isAdmin(conn)) 	return true;	
		    }
	    }
	   	
	    return false;
	}
	
	public Boolean isAdmin(IServiceCapableConnection conn){
		if(conn.isConnected()){
    		if(conn.getClient().getAttribute("user_type").toString().equals("admin")){
    			return true;
    		}
		}
	    return false;
	}
	
	/**
	 * Mods and admins both count; a closed connection never does.
	 */
	public Boolean isModerator(IServiceCapableConnection conn){
		if(conn.isConnected()) {
			return this.isModClient(conn.getClient());
		}
	    return false;
	}
	
	public Boolean isModeratorConnection(IConnection conn){
		return this.isModerator((IServiceCapableConnection)conn);
	}
	
	public Boolean isModClient(IClient client){
	    if(client.getAttribute("user_type").toString().equals("mod")
	    || client.getAttribute("user_type").toString().equals("admin")){
	    	return true;
	    }
	    
	    return false;
	}
	
	/**
	 * Checks the first client in the current scope with this name; false when there is none.
	 */
	public Boolean isModeratorByName(String username){
		username = username.toLowerCase();
		
		for (Object o : Red5.getConnectionLocal().getScope().getClients()) {
            IClient client = (IClient) o;
            
            if (ChatApplication.getClientUsername(client).equals(username)) {
            	return this.isModClient(client);
            }
        }

		return false;
	}
	
	public Boolean isPremiumConnection(IConnection conn){
		if(conn.isConnected()) {
		    return this.isPremium(conn.getClient());
		}
		
		return false;
	}
	
	/**
	 * Only user_type "premium" counts; mods and admins don't.
	 */
	public Boolean isPremium(IClient client){
	    if(client.getAttribute("user_type").toString().equals("premium")){
	    	return true;
	    }
	    
	    return false;
	}

	public Boolean isPremiumByName(String username) {
		username = username.toLowerCase();
		
		for (Object o : Red5.getConnectionLocal().getScope().getClients()) {
            IClient client = (IClient) o;
            
            if (ChatApplication.getClientUsername(client).equals(username)) {
            	return this.isPremium(client);
            }
        }

		return false;
	}
	
	/**
	 * False for connections that aren't service-capable or are closed.
	 */
	public Boolean isInvisibleConnection(IConnection conn){
		if(conn instanceof IServiceCapableConnection){
			if(conn.isConnected()) {
				return this.isInvisible(conn.getClient());
			}
		}
		return false;
	}
	
	public Boolean isInvisible(IClient client){
	    if(client.getAttribute("invisible").toString().equals("yes")){
	    	return true;
	    }
	    
	    return false;
	}
	
	// return true if user is a guest or not connected
	public Boolean isGuest(IServiceCapableConnection conn){
		if(conn.isConnected()) {
			if(!conn.getClient().getAttribute("user_type").toString().equals("guest")){
				return false;
			}
		}
	    return true;
	}
	
	public Boolean isLoggedIn(IServiceCapableConnection conn){
		if(conn.isConnected()) {
			if(conn.getClient().getAttribute("username").toString() != ""){
				return true;
			}
		}
	    return false;
	}
	
	
	// -------------------------------------------------
	// Constructor
	// -------------------------------------------------
	
	public ChatApplication(){
		Random rand = new Random();
		// nextInt(9999) gives 0 to 9998, so the id falls from 1000 to 10998.
		this.instanceId = rand.nextInt(9999) + 1000;
		this.rooms = new HashMap();
	}
	
	public Boolean isInRoom(IServiceCapableConnection conn){
		if(conn.isConnected()) {
			if(conn.getClient().getAttribute("room").toString() != ""){
				return true;
			}
		}
	    return false;
	}
	
	
	/**
	 * Every client in the scope with that username, matched in lowercase, is told the mode through
	 * onDisconnect and then disconnected.
	 */
	public void disconnectByName(String nick, String mode){
		nick = nick.toLowerCase();
		
		for (Object o : Red5.getConnectionLocal().getScope().getClients()) {
            IClient client = (IClient) o;
            
            if (ChatApplication.getClientUsername(client).equals(nick)) {
                invokeOnClient(client, "onDisconnect", new Object[] { mode });
                client.disconnect();
            }
        }
	}
    
}
