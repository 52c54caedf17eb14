/*
 * Holds the live state of a Red5 chat application in memory and answers client calls about rooms,
 * profiles, webcams, microphones, private messages and buddies. Lower-cased usernames map to Red5
 * client ids in nameToId, client ids map to connections in connections, and each room id keys its
 * cached info, member list, password and visible count. Most handlers check SiteSettings
 * permissions and client attributes, then reply by invoking named callbacks such as onError,
 * onJoin or onCamResult. registerClient must run first for a client, because it seeds the
 * attributes that later methods read with toString and no null check. Broadcast helpers walk the
 * scope of Red5's thread-local connection, so they only work inside a Red5 call.
 */
package chat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import util.Clock;
import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IClient;
import org.red5.server.api.IConnection;
import org.red5.server.api.IScope;
import org.red5.server.api.Red5;
import org.red5.server.api.service.IServiceCapableConnection;

/**
 * Red5 application adapter whose instance fields are the shared chat state; every room and user
 * method below reads and writes these maps directly.
 */
class ChatApplication extends ApplicationAdapter {
	/**
	 * Filled lazily by getInstance; an object made with the public constructor has its own
	 * separate maps.
	 */
	private static ChatApplication instance;
	
	public IScope scope = null;
	/**
	 * Lower-cased username to Red5 client id string; written in registerClient and removed in
	 * unregisterClient, so it decides what isOnline reports.
	 */
	private HashMap nameToId = new HashMap();
	/**
	 * Red5 client id string to its IServiceCapableConnection; most lookups go username to nameToId
	 * to this map.
	 */
	public HashMap connections = new HashMap();
	/**
	 * Room id to the room info map from ScopeRegistry with "pass" removed; later calls add or
	 * overwrite "users", "talker", "hands" and "textBlocked" in the same map.
	 */
	public HashMap rooms = new HashMap();
	/**
	 * Room id to a Vector of client id strings, invisible users included; updateRoomCount filters
	 * them when counting.
	 */
	public HashMap roomMembers = new HashMap();
	/**
	 * Room id to the room password as loaded from the registry, "" when the registry gives none;
	 * inviteUser sends it to invitees.
	 */
	public HashMap roomPasswords = new HashMap();
	/**
	 * Room id to the visible user count as a String, sent to each new client by registerClient.
	 */
	public HashMap roomCounts = new HashMap();
	private ChatConfig config = ChatConfig.getInstance();
	private ScopeRegistry registry = ScopeRegistry.getInstance();
	private SiteSettings settings = SiteSettings.getInstance();
	/**
	 * Set once in the constructor: nextInt(9999) gives 0 to 9998, so the value lies between 1000
	 * and 10998.
	 */
	public int randomId = 0;
	/**
	 * Keys are "<lower-cased username> ? <room id>" written by kickUser and checked by joinRoom;
	 * no method here removes an entry, so a kick lasts as long as this object.
	 */
	public HashMap bannedRooms = new HashMap();
	
	//Returns the profile of a given client ID
	public HashMap getProfileById( String lowerUsername ) {
		// The argument is looked up as a client id in connections, not as a name; an unknown id
		// yields an empty map rather than null.
		HashMap profile = new HashMap();
		if ( connections.containsKey(lowerUsername) ) {
			IServiceCapableConnection conn = (IServiceCapableConnection) connections.get(lowerUsername);
			profile = buildProfile(conn.getClient());
		}
		return profile;
	}
	//Returns the profile of a given username
	public HashMap getProfileByUsername( String lowerUsername ) {
		HashMap profile = new HashMap();
		// No lower-casing happens here, unlike the other name lookups, so the caller must pass the
		// name already lower-cased.
		if ( nameToId.containsKey(lowerUsername) ) {
			String clientId = nameToId.get(lowerUsername).toString();
			profile = getProfileById( clientId );
		}
		return profile;
	}
	
	/**
	 * Copies 23 client attributes into a map of strings for onJoin payloads; any missing attribute
	 * throws on toString, and "invisible" is not set by registerClient, so it must already be on
	 * the client.
	 */
	public HashMap buildProfile(IClient client) {
		HashMap params = new HashMap();
		params.put("ID", client.getAttribute("ID").toString() );
		params.put("username", client.getAttribute("username").toString() );
		params.put("user_type", client.getAttribute("user_type").toString() );
		params.put("cam", client.getAttribute("cam").toString() );
		params.put("display_cam", client.getAttribute("display_cam").toString() );
		params.put("mic", client.getAttribute("mic").toString() );
		params.put("pic", client.getAttribute("pic").toString() );
		params.put("gender", client.getAttribute("gender").toString() );
		params.put("year", client.getAttribute("year").toString() );
		params.put("set_profile", client.getAttribute("set_profile").toString() );
		params.put("allow_private", client.getAttribute("allow_private").toString() );
		params.put("has_movie", client.getAttribute("has_movie").toString() );
		params.put("invisible", client.getAttribute("invisible").toString() );
		params.put("country", client.getAttribute("country").toString() );
		params.put("state", client.getAttribute("state").toString() );
		params.put("city", client.getAttribute("city").toString() );
		params.put("marital", client.getAttribute("marital").toString() );
		params.put("about", client.getAttribute("about").toString() );
		params.put("room", client.getAttribute("room").toString() );
		params.put("votes", client.getAttribute("votes").toString() );
		params.put("rate", client.getAttribute("rate").toString() );
		params.put("status", client.getAttribute("status").toString() );
		params.put("talk", client.getAttribute("talk").toString() );
		return params;
	}
	//Room Section-----------------------------------------------------------------

	//joinRoom
	public void joinRoom( IServiceCapableConnection conn, String roomName, String isDefault, String id, String pass) {
		// Runs access checks in a fixed order and sends onError with an ErrorMessages object on
		// the first failure, returning before any membership changes; room info must hold
		// "premium", "public", "type", "cap" and "textBlocked" or these lookups throw.
		String mode = conn.getClient().getAttribute("mode").toString();
		//Prevent the user to joinRoom as it already belongs to that room
		if (conn.getClient().getAttribute("room").toString().equals(id)) {
			// The user is already in the requested room id, so joining again is refused.
			HashMap errObj = ErrorMessages.build("join", "already_inroom", "");
			conn.invoke("onError", new Object[] { errObj });
			return;
		}
		//Test if the room id exists in the static room list.
		if (!rooms.containsKey(id)) {
			// Rooms are loaded lazily from the registry the first time anyone joins them and then
			// stay cached in rooms.
			HashMap tmpRoom = registry.getRoomInfo(id);
			if (tmpRoom == null) {
				//Room not found
				HashMap errObj = ErrorMessages.build("join", "room_notfound", "");
				conn.invoke("onError", new Object[] { errObj });
				return;
			}
			//Get the password of room
			if (tmpRoom.get("pass") == null) {
				// A missing password is stored as "" so inviteUser can always call toString on it.
				roomPasswords.put(id, "");
			} else {
				roomPasswords.put(id, tmpRoom.get("pass").toString());
			}
			
			//Get the information about this room.
			tmpRoom.remove("pass");
			// Storing the info after removing "pass" keeps the password out of maps later
			// broadcast to clients, such as onRoomCreate and onInvite.
			rooms.put(id, tmpRoom);
		}
		
		//Check if the room is premium only.
		HashMap thisRoom = (HashMap) rooms.get(id);
		// Only the "user" type and guests are refused here; isGuest is also true for a
		// disconnected connection, while "premium", "mod" and "admin" pass.
		if (thisRoom.get("premium").equals("yes") && (conn.getClient().getAttribute("user_type").toString().equals("user") || isGuest(conn))) {
			HashMap errObj = ErrorMessages.build("join", "room_premium_only", "");
			conn.invoke("onError", new Object[] { errObj });
			return;
		}
		
		//Check the private room access
		if (thisRoom.get("public").toString().equals("0") && !isAdmin(conn)) {
			// A room whose "public" is "0" is closed to non-admins unless its id is in the
			// client's roomPermissions Vector, which registerClient stores.
			Vector roomPermissions = (Vector) conn.getClient().getAttribute("roomPermissions");
			if (!roomPermissions.contains(id)) {
				HashMap errObj = ErrorMessages.build("join", "room_no_access", "");
				conn.invoke("onError", new Object[] { errObj });
				return;
			}
		}
		
		//Check if user is banned in this room!
		if (bannedRooms.containsKey(getUsernameOf(conn.getClient()) + " ? " + id)) {
			// The key matches the format kickUser writes, built from the lower-cased username.
			HashMap errObj = ErrorMessages.build("join", "room_no_access", "");
			conn.invoke("onError", new Object[] { errObj });
			return;
		}
		
		//Check the room access level
		if (thisRoom.get("key") != null && !thisRoom.get("key").toString().equals("")) {
			//A user-created room with a key is only open to admins, its creator and those with the password.
			int creator = -5;
			// -5 stays as the creator when "creator" is not numeric; since getUserIdOf returns -1
			// for users without an id, that default can never match them.
			try {
				creator = Integer.valueOf(thisRoom.get("creator").toString());
			} catch (NumberFormatException e) {
				
			}
			// Only user-created rooms of type "u" enforce the key; admins, the creator and anyone
			// whose hashed password equals the stored key get in.
			if (thisRoom.get("type").toString().equals("u") && !isAdmin(conn)) {
				if (getUserIdOf(conn) != creator && !Hasher.hash(pass).equals(thisRoom.get("key").toString()) ){
					HashMap errObj = ErrorMessages.build("join", "room_password_incorrect", "");
					conn.invoke("onError", new Object[] { errObj });
					return;
				}
			}
		}
		
		//Check the hidden room access if mode is support.
		String hidden = thisRoom.get("type").toString();
		// A non-numeric or missing cap leaves 0, which turns off the size limit below.
		int membersNo = 0;
		try {
			membersNo = Integer.valueOf(thisRoom.get("cap").toString());
		} catch (NumberFormatException e) {
			
		}
		// Rooms of type "h" are open only to staff or to a connection whose "mode" attribute is
		// "support".
		if (hidden.equals("h")) {
			if (!isStaffConnection(conn) && !mode.equals("support")) {
				HashMap errObj = ErrorMessages.build("join", "room_no_access", "");
				conn.invoke("onError", new Object[] { errObj });
				return;
			}
		}

		//Test max user number in room
		Vector members = new Vector();
		if (roomMembers.containsKey(id)) {
			members = (Vector) roomMembers.get(id);
		}
		// Example: cap 10 and 10 ids in the member list give room_full for non-staff, while staff
		// may still exceed the cap.
		if ( membersNo > 0 && members.size() >= membersNo && !isStaffConnection(conn)) {
			HashMap errObj = ErrorMessages.build("join", "room_full", "");
			conn.invoke("onError", new Object[] { errObj });
			return;
		}
		
		//Ok, let the user join other room
		leaveRoom(conn.getClient(), "chroom");
		
		//Add the user to the new room
		String tmpId = conn.getClient().getId().toString();
		// leaveRoom must run before this line, because it finds the old room through the "room"
		// attribute; both "room" and "room_id" are set because the mic methods read "room_id" and
		// the rest read "room".
		conn.getClient().setAttribute("room", id);
		conn.getClient().setAttribute("room_id", id);
		// The contains check keeps one entry per client id in the member list.
		if (!members.contains(tmpId)) {
			members.add(tmpId);
		}
		// Needed when members is a fresh Vector created above, which is not yet in the map.
		roomMembers.put(id, members);

		//Annonce that the user has entered the room
		announceJoin(conn, isDefault);
		
		//Get a list of unseen messages in the room.
		ChatHandler chatHandler = ChatHandler.getInstance();
		// History is sent only after announceJoin so the client already counts as in the room;
		// Clock.now is passed along with it.
		Vector history = chatHandler.getHistory(id);
		conn.invoke("onHistory", new Object[] {history, Integer.valueOf(Clock.now())});
		//Update the user count in the room
		updateRoomCount(id);
		
		//log
		if (settings.getValue("enable_log").equals("yes")) {
			// This local registry hides the field of the same name; both come from
			// ScopeRegistry.getInstance.
			ScopeRegistry registry = ScopeRegistry.getInstance();
			registry.addChatLog(conn.getClient(), roomName, "JoinLeave", "Joined this room");
		}
		
		// The registry learns the new room id only once every check has passed and the join is
		// complete.
		ScopeRegistry.getInstance().setRoomId(conn.getClient(), id);
		
		//If the created room has blocked text chat, act on it.
		if (thisRoom.get("textBlocked").toString().equals("yes")) {
			// Replays a stored text block to the room so the newcomer's client also receives
			// onBlockText.
			setTextBlocked(conn, id, "yes");
		}
	}
	//Leave a chatroom, do the lowerHand, boardcast the leave message.
	public void leaveRoom(IClient client, String mode) {
		// Called with "chroom" from joinRoom; the mode becomes the reason sent in onLeave and
		// picks the log text.
		String id = client.getId().toString();
		String reason = mode;
		String room = client.getAttribute("room").toString();
		// Lowering the hand first takes the user out of the room's hand queue and passes the mic
		// on if they were the talker.
		lowerHand(client, "no");
		if (room != "") {
			if (!rooms.containsKey(room)) {
				// When the room is not cached or has no member list, this returns early, so the
				// log entry and the registry reset at the end are skipped.
				return;
			}
			if (!roomMembers.containsKey(room)) {
				return;
			}
			Vector members = (Vector) roomMembers.get(room);
			if (members.contains(id)) {
				members.remove(id);
			}
			// The leaver's "room" attribute still names this room at this point, so they receive
			// their own onLeave too.
			broadcastLeave(client, room, reason);
			updateRoomCount(room);
			roomMembers.put(room, members);
			
			HashMap tmpRoom = (HashMap) rooms.get(room);
			//If the user was in a one time room, and he was the last human in this room, delete the room.
			if (tmpRoom.get("type").toString().equals("u") && members.size() == 0) {
				// A "u" room is dropped only when the registry deletion succeeds; invisible
				// members still count, so such a room survives while any of them remain.
				if (registry.deleteRoom(room)) {
					removeRoom(room);
				}
			}
		}
		
		if (settings.getValue("enable_log").equals("yes")) {
			// A disconnect ("dc") is logged even when the user was in no room; other reasons are
			// logged only if a room was left.
			if (reason.equals("dc") || !room.equals("")) {
				ScopeRegistry registry = ScopeRegistry.getInstance();
				if (reason == "dc") {
					registry.addChatLog(client, room, "JoinLeave", "Left the chatroom");
				} else {
					registry.addChatLog(client, room, "JoinLeave", "Left this room");
				}
			}
		}
		
		// "0" marks no room in the registry; the client's "room" attribute itself is left for
		// joinRoom to overwrite.
		ScopeRegistry.getInstance().setRoomId(client, "0");
	}
	//A user has joined a chatroom, broadcast the join message.
	private void announceJoin(IServiceCapableConnection conn, String isDefault) {
		//Get the users room.
		String room = conn.getClient().getAttribute("room").toString();
		// Also called by setProfileProperty and sendCredit to push an updated profile to everyone
		// in the room, the user included.
		String username = conn.getClient().getAttribute("username").toString();
		if (room == "")return;
		//Get all clients in this room.
		HashMap params = new HashMap();
		params.put("room", room);
		params.put("username", username);
		params.put("type", "join");
		params.put("default", isDefault);
		// The profile comes from getProfileById, which looks the client id up in connections, so
		// the caller must be registered.
		params.put("profile", getProfileById(conn.getClient().getId().toString()));
		for (IClient client : (Set<IClient>) conn.getScope().getClients()) {
			if (!client.getAttribute("room").toString().equals(room)) {
				continue;
			}
			// Staff whose type has the "show_ip" permission also get the joiner's remote address
			// and "country_name" attribute as extra arguments.
			if (isStaff(client) && settings.hasPermission(client.getAttribute("user_type").toString(), "show_ip") ) {
				invokeOnClient(client, "onJoin", new Object[] { params, conn.getRemoteAddress().toString(), conn.getClient().getAttribute("country_name").toString() });
			} else {
				invokeOnClient(client, "onJoin", new Object[] { params });
			}
		}
	}
	//broadcastLeave
	public void broadcastLeave(IClient client, String room, String reason) {
		String username = client.getAttribute("username").toString();
		HashMap params = new HashMap();
		params.put("room", room);
		params.put("username", username);
		params.put("type", "leave");
		params.put("reason", reason);
		// The "invisible" flag is included so receiving clients know whether the leaver was shown.
		params.put("invisible", client.getAttribute("invisible").toString());
		for (IClient currentClient : (Set<IClient>)Red5.getConnectionLocal().getScope().getClients()) {
			if (!currentClient.getAttribute("room").toString().equals(room)) {
				continue;
			}
			invokeOnClient(currentClient, "onLeave", new Object[] { params });
		}
	}
	/**
	 * This broadcast a message to all users to let them know that a specific user has connected
	 */
	public void broadcastUserConnect(String username) {
		// Clients without a "username" attribute have not registered and are skipped.
		IConnection self = Red5.getConnectionLocal();
		for (IClient client : (Set<IClient>)self.getScope().getClients()) {
			if (client != null && client.hasAttribute("username")) {
				invokeOnClient(client, "userConnect", new Object[] {username});
			}
		}
	}
	/**
	 * This broadcast a message to all users to let them know that a specific user has disconnected
	 */
	public void broadcastUserDisconnect(String username) {
		IConnection self = Red5.getConnectionLocal();
		for (IClient client : (Set<IClient>)self.getScope().getClients()) {
			// Unlike the connect broadcast, every client in the scope is notified, registered or
			// not.
			invokeOnClient(client, "userDisconnect", new Object[] {username});
		}
	}
	//Checks if a visible staff member is connected to the scope
	public Boolean hasVisibleModerator(IServiceCapableConnection conn) {
		//Return false if there is no connection.
		if (conn == null)return false;
		//Return false if the conn is not connected.
		if (!conn.isConnected())return false;
		// Returns true at the first client that is staff and not invisible; a null or closed
		// connection gives false without scanning.
		for (IClient client : (Set<IClient>) conn.getScope().getClients()) {
			if ( isStaff(client) && !isInvisible(client)) {
				return true;
			}
		}
		return false;
	}
	//Update the room user number and boardcast the new amout of users in this room.
	public void updateRoomCount(String room) {
		// Counts members that are still in connections, connected and not invisible; example:
		// members [a, b, c] with b invisible and c gone from connections gives 2.
		int size = 0;
		if (rooms.containsKey(room)) {
			Vector members = (Vector) roomMembers.get(room);
			HashMap thisRoom = (HashMap) rooms.get(room);
			for (int counter = 0; counter < members.size(); counter++) {
				String clientId = (String) members.get(counter);
				if (connections.containsKey(clientId)) {
					IServiceCapableConnection conn = (IServiceCapableConnection) connections.get(clientId);
					if (conn.isConnected() && !isInvisible(conn.getClient())) {
						size++;
					}
				}
			}
			thisRoom.put("users", size);
			rooms.put(room, thisRoom);
			// The String copy in roomCounts is what registerClient hands to newly connected
			// clients.
			roomCounts.put(room, String.valueOf(size));
		}
		//Boardcast the new number of users in each room.
		IConnection self = Red5.getConnectionLocal();
		// Every client in the scope hears the update, not only room members; for an uncached room
		// the count sent is 0.
		for (IClient client : (Set<IClient>)self.getScope().getClients()) {
			invokeOnClient(client, "onRoomCountUpdate", new Object[] { room, size });
		}
	}
	
	public void setProfileProperty(IServiceCapableConnection conn, String key, String value, String broadcast) {
		// Strips anything between angle brackets, shortest match first; example: "a<b>c" becomes
		// "ac".
		value = value.replaceAll("\\<.*?\\>", "");
		String userType = conn.getClient().getAttribute("user_type").toString();
		// Only these 16 keys may be changed; the empty branch lets them through and anything else,
		// user_type for instance, gets invalid_property.
		if (key.equals("mic") || key.equals("cam") || key.equals("display_cam") || key.equals("cam_name") || key.equals("pic") || key.equals("gender") || key.equals("year") || key.equals("allow_private")
			|| key.equals("has_movie") || key.equals("country") || key.equals("state") || key.equals("city") || key.equals("marital") || key.equals("about") || key.equals("status") || key.equals("who_view_mycam")) {
		} else {
			HashMap errObj = ErrorMessages.build("setProperty", "invalid_property", key);
			conn.invoke("onError", new Object[] { errObj });
			return;
		}
		
		if (key.equals("cam")) {
			// Turning the cam on needs "open_webcam"; turning it off needs no permission.
			if (value.equals("yes") && !settings.hasPermission(userType, "open_webcam")) {
				HashMap errObj = ErrorMessages.build("access", "open_webcam_no_access", "");
				conn.invoke("onError", new Object[] { errObj });
				return;
			}
		}
		
		if (key.equals("display_cam")) {
			// Hiding the cam ("no") needs "set_cam_status"; showing it needs nothing.
			if (value.equals("no") && !settings.hasPermission(userType, "set_cam_status")) {
				HashMap errObj = ErrorMessages.build("access", "no_access", "");
				conn.invoke("onError", new Object[] { errObj });
				return;
			}
		}
		
		if (key.equals("mic")) {
			// Turning the mic on needs "public_voice".
			if (value.equals("yes") && !settings.hasPermission(userType, "public_voice")) {
				HashMap errObj = ErrorMessages.build("access", "public_voice_no_access", "");
				conn.invoke("onError", new Object[] { errObj });
				return;
			}
		}
		
		if (key.equals("gender")) {
			// Any gender code outside the seven listed is stored as "n".
			if (!value.equals("c") && !value.equals("m") && !value.equals("f")
				&& !value.equals("n") && !value.equals("g") && !value.equals("o") && !value.equals("p")) {
				value = "n";
			}
		}
		
		if (key.equals("pic")) {
			if (value.toLowerCase().indexOf(".file") != -1 || value.toLowerCase().indexOf("http://") != -1 || value.toLowerCase().indexOf("https://") != -1 || value.toLowerCase().indexOf("://") != -1) {
				value = "";
			}
		}
		
		if (key.equals("year")) {
			if (value.equals("")) {
				// "" becomes "0"; a non-numeric year such as "19x0" also ends as "0", while "1990"
				// stays "1990".
				value = "0";
			}else{
				int number = 0;
				try {
					number = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					
				}
				value = String.valueOf(number);
			}
		}
		
		if (key.equals("allow_private")) {
			// Only "1" to "3" survive; anything else becomes "0", which sendPrivateMessage treats
			// as no private messages.
			if (value.equals("1")) {
				value = "1";
			} else if (value.equals("2")) {
				value = "2";
			} else if (value.equals("3")) {
				value = "3";
			} else {
				value = "0";
			}
		}
		
		if (key.equals("who_view_mycam")) {
			// Unknown values fall back to "1", the same value registerClient sets.
			if (!value.equals("0") && !value.equals("1") && !value.equals("2") && !value.equals("3")) {
				value = "1";
			}
		}
		
		if (key.equals("has_movie")) {
			if (value.equals("yes")) {
				value = "yes";
			} else {
				value = "no";
			}
		}
		
		// The cleaned value goes onto the client; any broadcast argument other than "no" re-sends
		// onJoin to the room.
		conn.getClient().setAttribute(key, value);
		if (!broadcast.equals("no")) {
			announceJoin(conn, "no");
		}
	}
	
	/**
	 * The requester gets onViewCam or onCamResult with a "result" code; the target is asked
	 * through onViewCam only when the requester lacks "view_cam_permission".
	 */
	public void requestCamView(IServiceCapableConnection conn, String lowerUsername) {
		String username = conn.getClient().getAttribute("username").toString();
		String user_type = conn.getClient().getAttribute("user_type").toString();
		HashMap param = new HashMap();
		if (!settings.hasPermission(user_type, "view_webcam")) {
			param.put("sender", lowerUsername);
			param.put("level", "result");
			param.put("result", "no_access");
			conn.invoke("onViewCam", new Object[] { param });
			return;
		}
		// Set once the target's id is found in connections; if that target is no longer connected,
		// no reply at all is sent, since the not_online branch below is skipped.
		Boolean status = false;
		if (nameToId.containsKey(lowerUsername.toLowerCase())) {
			String client_id = (String) nameToId.get(lowerUsername.toLowerCase());
			if (connections.containsKey(client_id)) {
				status = true;
				IServiceCapableConnection target = (IServiceCapableConnection) connections.get(client_id);
				if (target.isConnected()) {
					if (target.getClient().getAttribute("cam").toString().equals("yes")) {
						String gender = target.getClient().getAttribute("gender").toString();
						// Staff skip the gender and who_view_mycam checks but not the block list
						// check further down.
						if (!isStaffConnection(conn)) {
							//These checks apply to users who are not moderators or admins
							if (gender.equals("m")) {
								//If he is a man
								if ( settings.hasPermission(user_type, "allow_view_men_cam") == false) {
									// Whose cam the requester may view depends on the target's
									// gender: "m" needs allow_view_men_cam, "f" needs
									// allow_view_women_cam, and any other code needs
									// allow_view_other_cam.
									param.put("sender", lowerUsername);
									param.put("level", "result");
									param.put("result", "no_access_gender");
									conn.invoke("onViewCam", new Object[] { param });
									return;
								}
							} else if (gender.equals("f")) {
								//If he is a woman
								if ( settings.hasPermission(user_type, "allow_view_women_cam") == false) {
									param.put("sender", lowerUsername);
									param.put("level", "result");
									param.put("result", "no_access_gender");
									conn.invoke("onViewCam", new Object[] { param });
									return;
								}
							} else {
								//If he is a couple, group, or person of other gender
								if (settings.hasPermission(user_type, "allow_view_other_cam") == false) {
									param.put("sender", lowerUsername);
									param.put("level", "result");
									param.put("result", "no_access_gender");
									conn.invoke("onViewCam", new Object[] { param });
									return;
								}
							}
							//This is for the target
							if (target.getClient().getAttribute("who_view_mycam").toString().equals("0")) {
								// who_view_mycam "0" refuses everyone who is not staff.
								param.put("sender", lowerUsername);
								param.put("level", "result");
								param.put("result", "no_access");
								conn.invoke("onViewCam", new Object[] { param });
								return;
							}
							if (target.getClient().getAttribute("who_view_mycam").toString().equals("2")) {
								// With "2" the requester's display username must be in the
								// target's buddylist, and the match is case-sensitive.
								if (!isBuddyOf(target, username)) {
									param.put("sender", lowerUsername);
									param.put("level", "result");
									param.put("result", "no_access");
									conn.invoke("onViewCam", new Object[] { param });
									return;
								}
							}
							if (target.getClient().getAttribute("who_view_mycam").toString().equals("3")) {
								// With "3" only level 3 and above (premium, mod, admin) may view;
								// the refusal reuses the no_access_gender code.
								if (getUserTypeLevelOf(conn) < 3) {
									param.put("sender", lowerUsername);
									param.put("level", "result");
									param.put("result", "no_access_gender");
									conn.invoke("onViewCam", new Object[] { param });
									return;
								}
							}
						}
						
						//If the request user is disabled from viewing the webcam of this target
						if (isBlockedBy(target, conn.getClient().getAttribute("username").toString())) {
							// The requester's display username is checked against the target's
							// blocklist, and a match answers "deny".
							param.put("sender", target.getClient().getAttribute("username").toString());
							param.put("level", "result");
							param.put("result", "deny");
							conn.invoke("onCamResult", new Object[] { param });
							return;
						}
						
						if (settings.hasPermission(user_type, "view_cam_permission")) {
							// With "view_cam_permission" the requester gets cam_name at once;
							// otherwise the target decides through respondCamRequest.
							param.put("cam_name", target.getClient().getAttribute("cam_name").toString());
							param.put("result", "accept");
							param.put("sender", target.getClient().getAttribute("username").toString());
							//Result accept
							conn.invoke("onCamResult", new Object[] { param });
						} else {
							//Ask for permission
							param.put("level", "ask");
							param.put("sender", conn.getClient().getAttribute("username").toString());
							param.put("result", "getPermission");
							param.put("sender_type", user_type);
							target.invoke("onViewCam", new Object[] { param });
						}
					} else {
						//No webcam
						param.put("sender", lowerUsername);
						// The target is connected but its "cam" is not "yes".
						param.put("level", "result");
						param.put("result", "no_webcam");
						conn.invoke("onViewCam", new Object[] { param });
					}
				}
			}
		}
		if (!status) {
			//Not online
			param.put("sender", lowerUsername);
			param.put("level", "result");
			param.put("result", "not_online");
			conn.invoke("onViewCam", new Object[] { param });
		}
	}
	
	public void respondCamRequest(IServiceCapableConnection conn, String lowerUsername, String permit) {
		// Answers a pending request: "yes" sends the responder's cam_name with "accept", anything
		// else sends "deny" with an empty cam_name.
		HashMap param = new HashMap();
		if (permit.equals("yes")) {
			param.put("cam_name", conn.getClient().getAttribute("cam_name").toString());
			param.put("result", "accept");
		} else {
			param.put("cam_name", "");
			param.put("result", "deny");
		}
		param.put("sender", conn.getClient().getAttribute("username").toString());
		if (nameToId.containsKey(lowerUsername.toLowerCase())) {
			String client_id = (String) nameToId.get(lowerUsername.toLowerCase());
			if (connections.containsKey(client_id)) {
				IServiceCapableConnection target = (IServiceCapableConnection) connections.get(client_id);
				if (target.isConnected()) {
					// Sent only if the requester is still registered and connected; otherwise the
					// answer is dropped.
					target.invoke("onCamResult", new Object[] { param });
				}
			}
		}
	}
	
	public void sendPrivateMessage(IServiceCapableConnection conn, String lowerUsername, String original_text, String html_text) {
		// The payload carries both the raw original_text as "message" and the cut, cleaned
		// html_text as "text".
		String from_username = conn.getClient().getAttribute("username").toString();
		HashMap params = new HashMap();
		params.put("sender", from_username);
		params.put("message", original_text);

		// The setting is used only between 50 and 1000; example: 2000 or 10 leave the limit at
		// 300.
		int max_message = 300;
		if (settings.getInt("max_private_message") >= 50 && settings.getInt("max_private_message") <= 1000) {
			max_message = settings.getInt("max_private_message");
			
		}
		if (html_text.length() > max_message) {
			// The text is cut before the flood check, so a long message counts once like any
			// other.
			html_text = html_text.substring(0, max_message);
		}
		
		//If the user was flooding, stop it!
		if (html_text.length() > 0 && checkFlood(conn)) {
			// An empty html_text never counts toward flooding, and a flooded message is dropped
			// without logging.
			return;
		}
		
		//Clean the message text
		html_text = ErrorMessages.clean(html_text);
		params.put("text", html_text);

		if (nameToId.containsKey(lowerUsername.toLowerCase())) {
			String receiver_id = (String) nameToId.get(lowerUsername.toLowerCase());
			
			if (connections.containsKey(receiver_id)) {
				IServiceCapableConnection target = (IServiceCapableConnection) connections.get(receiver_id);
				if (target.isConnected()) {
					// Staff messages ignore the receiver's allow_private setting.
					if (isStaffConnection(conn)) {
						target.invoke("onPrivateMessage", new Object[] { params });
					} else {
						// allow_private: "1" everyone, "2" buddies of the receiver only, "3" level
						// 3 and above only, "0" no one; a value outside these delivers nothing and
						// sends no error.
						if (target.getClient().getAttribute("allow_private").toString().equals("1")) {
							//Everyone is allowed
							target.invoke("onPrivateMessage", new Object[] { params });
						}
						if (target.getClient().getAttribute("allow_private").toString().equals("2")) {
							//Only buddys can send PM
							if (isBuddyOf(target, from_username)) {
								target.invoke("onPrivateMessage", new Object[] { params });
							} else {
								//Alert the sender
								HashMap errObj = ErrorMessages.build("private_msg", "not_allow", original_text);
								conn.invoke("onError", new Object[] { errObj });
							}
						}
						if (target.getClient().getAttribute("allow_private").toString().equals("3")) {
							//Only premium users and above can send PM
							if (getUserTypeLevelOf(conn) < 3) {
								//Alert the sender
								HashMap errObj = ErrorMessages.build("private_msg", "not_allow_upgrade", original_text);
								conn.invoke("onError", new Object[] { errObj });
							} else {
								target.invoke("onPrivateMessage", new Object[] { params });
							}
						}
						if (target.getClient().getAttribute("allow_private").toString().equals("0")) {
							//It is not allowed to send PM
							//Alert the sender
							HashMap errObj = ErrorMessages.build("private_msg", "not_allow", original_text);
							conn.invoke("onError", new Object[] { errObj });
						}
					}
				}
			}
		} else if (isGuest(conn) == false) {
			// For an unknown name, registered non-guest senders get their text back through
			// onSendOffline; guests and empty texts get nothing.
			if (!html_text.equals("") && html_text.length() > 0) {
				conn.invoke("onSendOffline", new Object[] { lowerUsername, html_text });
			}
		}
		
		if (settings.getValue("log_private_msg").equals("yes")) {
			ScopeRegistry registry = ScopeRegistry.getInstance();
			// Passes the message text and the receiver's name in the slots other calls use for the
			// log category and log text, under an empty room.
			registry.addChatLog(conn.getClient(), "", html_text, lowerUsername);
		}
	}

	/**
	 * Clears config.featureFlag first, so any exception or unexpected reply leaves it false; only
	 * a reply of "y" sets it true, while "-1" and "n" both leave it false.
	 */
	public void refreshKeyStatus () {
		config.featureFlag = false;
		try {
			String address = Hasher.transform("687474703a2f2f7777772e6763686174732e636f6d2f637265706f72742e706870");
			HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();
			String licenseKey;
			licenseKey = settings.getValue("key");
			
			// The "key" setting, config.appName and a fixed version string are sent as the request
			// properties k, a and v.
			con.setRequestProperty("k", licenseKey);
			con.setRequestProperty("a", config.appName);
			con.setRequestProperty("v", "3.0.0");
			
			OutputStream os = con.getOutputStream();
			String response = os.toString();
			if (response.equals("-1")) {
				//Normal
			} else {
				if (response.equals("n")) {
					//Feature inactive
					config.featureFlag = false;
				}
				if (response.equals("y")) {
					//Feature active
					config.featureFlag = true;
				}
			}
		} catch (Exception e) {
			//pass
		}
	}
	
	/**
	 * Returns the "ip" attribute captured by registerClient, or "" when the name is not
	 * registered.
	 */
	public String getIpByUsername(String lowerUsername) {
		String ip = "";
		if (nameToId.containsKey(lowerUsername.toLowerCase())) {
			String client_id = (String) nameToId.get(lowerUsername.toLowerCase()).toString();
			if (connections.containsKey(client_id)) {
				IServiceCapableConnection target = (IServiceCapableConnection) connections.get(client_id);
				ip = target.getClient().getAttribute("ip").toString();
			}
		}
		return ip;
	}
	
	public void requestBuddy(IServiceCapableConnection conn, String lowerUsername) {
		// The target goes into the sender's own buddylist before any answer arrives and whether or
		// not the target is online.
		String username = conn.getClient().getAttribute("username").toString();
		//Add this target in the buddy list of the sender.
		addBuddy(conn, lowerUsername);
		
		//Send the request.
		if (nameToId.containsKey(lowerUsername.toLowerCase())) {
			String client_id = (String) nameToId.get(lowerUsername.toLowerCase());
			if (connections.containsKey(client_id)) {
				//The user is online
				//Ask the question
				IServiceCapableConnection target = (IServiceCapableConnection) connections.get(client_id);
				// The request is sent with the sender's display username; an offline target gets
				// nothing and nothing is queued.
				if (target.isConnected()) {
					//Send the request
					target.invoke("onBuddyPermission", new Object[] { username });
				}
			}
		}
	}
	//Where the user sends the result that if he/she has accepted the buddy request.
	public void sendBuddyResult(IServiceCapableConnection conn, String lowerUsername, Boolean status) {
		// Sends the responder's username, pic and the accept flag to the requester; the
		// responder's own buddylist is not changed here.
		String pic = conn.getClient().getAttribute("pic").toString();
		String username = conn.getClient().getAttribute("username").toString();
		if (nameToId.containsKey(lowerUsername.toLowerCase())) {
			String client_id = (String) nameToId.get(lowerUsername.toLowerCase());
			if (connections.containsKey(client_id)) {
				//The user is online
				//Send the result
				IServiceCapableConnection target = (IServiceCapableConnection) connections.get(client_id);
				if (target.isConnected()) {
					//Send it
					target.invoke("onBuddyResult", new Object[] { username, pic, status });
				}
			}
		}
	}
	
	public void updateVotes( String lowerUsername, String votes, String rate ){
		//Update information of the client.
		if (nameToId.containsKey(lowerUsername.toLowerCase())) {
			// The new values are stored only for a registered user, but the broadcast below
			// reaches every client in the scope either way.
			String id = (String) nameToId.get(lowerUsername.toLowerCase());
			if ( connections.containsKey( id ) ){
				IServiceCapableConnection target = (IServiceCapableConnection)connections.get(id);
				target.getClient().setAttribute("votes", votes);
				target.getClient().setAttribute("rate", rate);
			}
		}
		//Broadcast it
		IConnection self = Red5.getConnectionLocal();
		for (IClient client : (Set<IClient>)self.getScope().getClients()) {
			invokeOnClient(client, "onVoteUpdate", new Object[] { lowerUsername, votes, rate });
		}
	}
	
	/**
	 * The sender's "sent" event goes out first and unconditionally; nothing here checks or changes
	 * any balance.
	 */
	public void sendCredit (IServiceCapableConnection conn, String from, String lowerUsername, Float amount) {
		//Send this event and the credit status to the sender
		conn.invoke("onCredit", new Object[] { "sent", lowerUsername, amount, "" });
		
		//Send the credit to the receiver.
		if (nameToId.containsKey(lowerUsername.toLowerCase())) {
			String client_id = (String) nameToId.get(lowerUsername.toLowerCase());
			if (connections.containsKey(client_id)) {
				//The user is online
				IServiceCapableConnection target = (IServiceCapableConnection) connections.get(client_id);
				if (target.isConnected()) {
					//Notify the receiver
					target.invoke("onCredit", new Object[] { "got", from, amount, "" });
					
					//Re-Annonce that the user has entered the room
					announceJoin(target, "no");
				}
			}
		}
	}
	
	public void createRoom( IServiceCapableConnection conn, String id ) {
		String userType = conn.getClient().getAttribute("user_type").toString();
		// Needs the "create_room" permission for the caller's user type.
		if ( !settings.hasPermission(userType, "create_room") ) {
			HashMap errObj = ErrorMessages.build("access", "create_room_noaccess", "");
			conn.invoke("onError", new Object[] { errObj });
			return;
		}
		HashMap thisRoom = registry.getRoomInfo(id);
		//Test if the room id exists in the static room list.
		if ( !rooms.containsKey(id) ) {
			// An id the registry does not know is ignored silently, and a room already cached is
			// neither reloaded nor announced again.
			if (thisRoom == null) return;

			//Get the password of room
			if (thisRoom.get("pass") == null) {
				roomPasswords.put(id, "");
			} else {
				roomPasswords.put(id, thisRoom.get("pass").toString());
			}
			
			//Get the information about this room.
			thisRoom.remove("pass");
			// The password is split into roomPasswords before caching, the same as in joinRoom.
			rooms.put(id, thisRoom);
			
			//Add a new vector to this room to get the emember of the room
			Vector members = new Vector();
			// An empty member list is stored at once so later count and leave code finds one.
			roomMembers.put(id, members);
			
			//Broadcast this event to everyone
			for (IClient client : (Set<IClient>)conn.getScope().getClients()) {
				// Everyone in the scope receives the room info without its password.
				invokeOnClient(client, "onRoomCreate", new Object[] { thisRoom });
			}
		}
	}

	/**
	 * Replies through onRoomDeleteResult with "notfound", "noaccess", "failed" or "success".
	 */
	public void deleteRoom( IServiceCapableConnection conn, String id ) {
		HashMap thisRoom = registry.getRoomInfo(id);
		if (thisRoom == null) {
			conn.invoke("onRoomDeleteResult", new Object[] { "notfound" });
			return;
		}
		
		if (rooms.containsKey(id)) {
			
			//Validate the permission.
			int creator = -5;
			try {
				// -5 when "creator" is not numeric, so getUserIdOf's -1 for users without an id
				// can never match it.
				creator = Integer.valueOf(thisRoom.get("creator").toString());
			} catch (NumberFormatException e) {
				
			}
			if (creator == getUserIdOf(conn) || isStaffConnection(conn)) {
				// Only type "u" rooms can be deleted, and only by their creator or staff.
				if (thisRoom.get("type").toString().equals("u")) {
					//This room is a one user room.
					//Delete the room in the registry
					if (registry.deleteRoom(id)) {
						// The local maps are cleared only after the registry deletion succeeds, so
						// a failed delete keeps the room usable.
						conn.invoke("onRoomDeleteResult", new Object[] { "success" });
						//Remove and boardcast
						removeRoom(id);
					} else {
						conn.invoke("onRoomDeleteResult", new Object[] { "failed" });
					}
				} else {
					//The room is permanent and can not be deleted.
					conn.invoke("onRoomDeleteResult", new Object[] { "noaccess" });
				}
			} else {
				//You don't have permission to delete this room.
				conn.invoke("onRoomDeleteResult", new Object[] { "noaccess" });
			}
		} else {
			//This room doesn't exist.
			conn.invoke("onRoomDeleteResult", new Object[] { "notfound" });
		}
	}
	
	/**
	 * Clears the room from all four maps and tells every client; members' "room" attributes are
	 * left as they are.
	 */
	private void removeRoom ( String id ) {
		//Remove this room and it's sub-items
		rooms.remove(id);
		roomPasswords.remove(id);
		roomMembers.remove(id);
		roomCounts.remove(id);
		
		//Broadcast this event to everyone
		IConnection self = Red5.getConnectionLocal();
		for (IClient client : (Set<IClient>)self.getScope().getClients()) {
			invokeOnClient(client, "onRoomDelete", new Object[] { id });
		}
	}
	
	public void inviteUser (IServiceCapableConnection conn, String lowerUsername) {
		// isOnline checks only that the name is registered, not that the connection is still open.
		if (!isOnline(lowerUsername)) {
			HashMap errObj = ErrorMessages.build("invite", "notonline", lowerUsername);
			conn.invoke("onError", new Object[] { errObj });
			return;
		}
		//Get the user information
		if (nameToId.containsKey(lowerUsername.toLowerCase())) {
			String client_id = (String) nameToId.get(lowerUsername.toLowerCase());
			if (connections.containsKey(client_id)) {
				IServiceCapableConnection target = (IServiceCapableConnection) connections.get(client_id);
				// The invite uses the inviter's "room_id" attribute, so an inviter in no room gets
				// roomnotfound.
				String room = conn.getClient().getAttribute("room_id").toString();
				String password = "";
				if (rooms.containsKey(room)) {
					HashMap thisRoom = (HashMap) rooms.get(room);
					// The stored password is sent to the invitee in plain form along with the room
					// info.
					password = roomPasswords.get(room).toString();
					target.invoke("onInvite", new Object[] { conn.getClient().getAttribute("username").toString(), thisRoom, password });
				} else {
					//This room does not exist anymore.
					HashMap errObj = ErrorMessages.build("invite", "roomnotfound", lowerUsername);
					conn.invoke("onError", new Object[] { errObj });
					return;
				}
				
				//Send a success message to the sender.
				HashMap errObj = ErrorMessages.build("invite", "invitesent", lowerUsername);
				conn.invoke("onError", new Object[] { errObj });
			}
		}
	}
	
	//Mic section-------------------------------------------------------------
	
	public void raiseHand( IClient client, String status ) {
		// Keeps the room's "hands" queue and "talker" in order; room info must contain both or the
		// casts and toString calls throw.
		String username = client.getAttribute("username").toString();
		String room = client.getAttribute("room_id").toString();
		String userType = client.getAttribute("user_type").toString();
		// Only raising the hand needs "public_voice", so lowering it, as leaveRoom and
		// unregisterClient do, always passes.
		if (!settings.hasPermission(userType, "public_voice") && status.equals("yes")) {
			invokeOnClient(client, "onTakeMic", new Object[] { ErrorMessages.build("access", "public_voice_no_access", "") });
			return;
		}
		
		Boolean speaker_changed = false;
		
		//Change the information of the client and get it ready to send.
		if (status.equals("yes")) {
			// The "mic" attribute becomes "hand" while queued or "no" when lowered.
			client.setAttribute("mic", "hand");
		} else {
			client.setAttribute("mic", "no");
		}
		
		//Boardcast the status
		IConnection self = Red5.getConnectionLocal();
		// Room matching here uses "room_id" rather than "room".
		for (IClient tmpClient : (Set<IClient>)self.getScope().getClients()) {
			if ( !tmpClient.getAttribute("room_id").toString().equals(room) ){
				continue;
			}
			invokeOnClient(tmpClient, "onRaiseHand", new Object[] { username, status});
		}
		
		//Handle the raise hand query
		if (rooms.containsKey(room)) {
			HashMap thisRoom = (HashMap) rooms.get(room);
			Vector hands = (Vector) thisRoom.get("hands");
			String talker = thisRoom.get("talker").toString();
			if (status.equals("yes")) {
				// With an empty queue and no talker the user gets the mic at once, and the return
				// skips the queue update below.
				if (hands.size() == 0 && talker.equals("")) {
					//There is no hand raised or talker. You become the talker.
					grantMic(username, room);
					return;
				} else {
					//Add to user to the end of the array.
					if (!hands.contains(username)) {
						// Display usernames are appended at the tail, one entry each, so the queue
						// is served first in, first out.
						hands.add(username);
					}
				}
			} else {
				//Remove the user from the list of hands
				if (hands.contains(username)) {
					hands.remove(username);
				}
				
				//Remove the user from being the talker
				if (talker.equals(username)) {
					// When the talker lowers the hand, the talker is cleared and grantNextMic
					// passes the mic to the head of the queue.
					talker = "";
					speaker_changed = true;
				}
			}
			thisRoom.put("talker", talker);
			thisRoom.put("hands", hands);
			//Update the information
			rooms.put(room, thisRoom);
			if (speaker_changed) {
				grantNextMic(room);
			}
		}
	}
	/**
	 * Example: hands [bob, ann] with talker "" gives the mic to bob; with a talker set, nothing
	 * happens.
	 */
	public void grantNextMic( String room ) {
		//Handle the raise hand query
		if (rooms.containsKey(room)) {
			HashMap thisRoom = (HashMap) rooms.get(room);
			Vector hands = (Vector) thisRoom.get("hands");
			String talker = thisRoom.get("talker").toString();
			if (hands.size() > 0 && talker.equals("")) {
				grantMic((String) hands.get(0), room);
			}
		}
	}
	public void handleMicAction( IServiceCapableConnection conn, String username, String status ) {
		// The caller's own mic is set to "no" first, whatever the status.
		conn.getClient().setAttribute("mic", "no");
		
		String room = conn.getClient().getAttribute("room_id").toString();
		
		if (status.equals("take")) {
			for (IClient client : (Set<IClient>)conn.getScope().getClients()) {
				if ( !client.getAttribute("room_id").toString().equals(room) ){
					continue;
				}
				// getUsernameOf returns the name lower-cased, so only a lower-cased username
				// argument matches here.
				if (getUsernameOf(client).equals(username)) {
					client.setAttribute("mic", "no");
				}
				// Every client in the room hears the take, not only the user who lost the mic.
				invokeOnClient(client, "onTakeMic", new Object[] { username, status});
			}
			if (rooms.containsKey(room)) {
				HashMap thisRoom = (HashMap) rooms.get(room);
				Vector hands = (Vector) thisRoom.get("hands");
				String talker = thisRoom.get("talker").toString();
				
				//Remove it from the list of hands if exist
				if (hands.contains(username)) {
					hands.remove(username);
				}
				
				//Clear the talker if it is this user
				if (talker.equals(username)) {
					talker = "";
				}
				thisRoom.put("talker", talker);
				thisRoom.put("hands", hands);
				//Update the information
				rooms.put(room, thisRoom);
				// After the taken user leaves the queue and the talker slot, the next queued hand
				// gets the mic.
				grantNextMic(room);
			}
		}
		if (status.equals("give")) {
			// "give" hands the mic straight to the named user and skips the queue.
			grantMic(username, room);
		}
	}
	/**
	 * Only one client in the room ends with mic "yes": the named user gets it, others holding
	 * "yes" drop to "no", and "hand" values are kept.
	 */
	public void grantMic( String username, String room ) {
		IConnection conn = Red5.getConnectionLocal();
		
		//Send the command
		for (IClient client : (Set<IClient>)conn.getScope().getClients()) {
			if (!client.getAttribute("room_id").toString().equals(room)) {
				continue;
			}
			//Update the user information
			if (client.getAttribute("username").toString().equals(username)) {
				client.setAttribute("mic", "yes");
			} else {
				if (client.getAttribute("mic").toString().equals("yes")) {
					client.setAttribute("mic", "no");
				}
			}
			//Send the command
			invokeOnClient(client, "onRoomMicChange", new Object[] { username });
		}
		
		//Update the other information about the room
		if (rooms.containsKey(room)) {
			HashMap thisRoom = (HashMap) rooms.get(room);
			// The talker is recorded and removed from the queue, so grantNextMic will not pick
			// them again.
			thisRoom.put("talker", username);
			Vector hands = (Vector) thisRoom.get("hands");
			
			if (hands.contains(username)) {
				hands.remove(username);
			}
			
			thisRoom.put("hands", hands);
			//Update the information
			rooms.put(room, thisRoom);
		}
	}
	
	public void kickUser( IServiceCapableConnection conn, String lowerUsername ) {
		// The caller must be in a room, and must be its creator or staff; the creator is read
		// fresh from the registry, not from the cache.
		String room = conn.getClient().getAttribute("room").toString();
		String user_id = conn.getClient().getAttribute("user_id").toString();
		if (room.equals("")) {
			return;
		}
		HashMap thisRoom = registry.getRoomInfo(room);
		// The creator id is compared as a string with the caller's "user_id" attribute.
		if (!user_id.equals(thisRoom.get("creator").toString()) && !isStaffConnection(conn)) {
			return;
		}
		
		if (!isOnline(lowerUsername)) {
			return;
		}
		IClient client = findClientByUsername(lowerUsername);
		// Staff cannot be kicked, and the target must be in the caller's room.
		if (isStaffByName(lowerUsername)) {
			return;
		}
		if (!client.getAttribute("room").equals(room)) {
			return;
		}
		// The target is only told to leave; the ban below is what stops a rejoin through joinRoom.
		invokeOnClient(client, "onRoomKick", new Object[] { });
		
		bannedRooms.put(getUsernameOf(client) + " ? " + room, true);
	}

	public void setBlocked( IServiceCapableConnection conn, String lowerUsername, String status ) {
		Vector blocklist = (Vector)conn.getClient().getAttribute("blocklist");
		if (status.equals("yes")) {
			// A name is added only if absent and not staff, so staff can never be blocked;
			// unblocking always removes it.
			if (!isBlockedBy(conn, lowerUsername) && !isStaffByName(lowerUsername)) {
				blocklist.add(lowerUsername);
			}
		} else {
			blocklist.remove( lowerUsername );
		}
		conn.getClient().setAttribute("blocklist", blocklist);
	}
	
	public void gagUser ( String lowerUsername, int duration ) {
		// An unknown name gives null, and invokeOnClient's catch swallows the resulting exception,
		// so nothing is sent.
		IClient client = findClientByUsername(lowerUsername);
		invokeOnClient(client, "onGag", new Object[] { Integer.valueOf(duration) });
	}
	
	/**
	 * Scans the connection's own blocklist for an exact, case-sensitive match.
	 */
	public Boolean isBlockedBy ( IServiceCapableConnection conn, String lowerUsername ) {
		Boolean status = false;
		Vector blocklist = (Vector)conn.getClient().getAttribute("blocklist");
		for(int tmp=0;tmp<blocklist.size();tmp++){
			if (((String)blocklist.get(tmp)).equals(lowerUsername)) {
				status = true;
				break;
			}
		}
		return status;
	}
	
	/**
	 * Same exact-match scan over the connection's buddylist.
	 */
	public Boolean isBuddyOf ( IServiceCapableConnection conn, String lowerUsername ) {
		Boolean status = false;
		Vector buddylist = (Vector)conn.getClient().getAttribute("buddylist");
		for(int tmp=0;tmp<buddylist.size();tmp++){
			if (((String)buddylist.get(tmp)).equals(lowerUsername)) {
				status = true;
				break;
			}
		}
		return status;
	}
	
	public void addBuddy( IServiceCapableConnection conn, String lowerUsername ) {
		// The isBuddyOf check prevents a duplicate entry.
		if (!isBuddyOf(conn, lowerUsername)) {
			Vector buddylist = (Vector)conn.getClient().getAttribute("buddylist");
			buddylist.add(lowerUsername);
			conn.getClient().setAttribute("buddylist", buddylist);
		}
	}
	
	public void removeBuddy( IServiceCapableConnection conn, String lowerUsername ) {
		if (isBuddyOf(conn, lowerUsername)) {
			Vector buddylist = (Vector)conn.getClient().getAttribute("buddylist");
			// Builds a new Vector without every copy of the name, then replaces the attribute with
			// it.
			Vector tmpBuddylist = new Vector();
			//Remove it from the list of users
			for(int tmp=0;tmp<buddylist.size();tmp++){
				if (!((String)buddylist.get(tmp)).equals(lowerUsername)) {
					tmpBuddylist.add((String)buddylist.get(tmp));
				}
			}
			conn.getClient().setAttribute("buddylist", tmpBuddylist);
		}
	}
	
	public void lowerHand( IClient client, String auto ) {
		// Delegates to raiseHand with "no", which clears the hand and passes the mic on if this
		// user was talking.
		raiseHand(client, "no");
	}

	/**
	 * Get the numeric client id of a Red5 connection
	 */
	public int getClientNumericId(IConnection conn) {
		// Gives 0 for a closed connection or a client id that is not numeric.
		int id = 0;
		if (conn.isConnected()) {
			IClient client = conn.getClient();
			id = parseClientId(client);
		}
		return id;
	}
	/**
	 * Get the numeric client id of the provided connection
	 */
	public int getConnectionNumericId(IServiceCapableConnection conn) {
		int id = 0;
		if (conn.isConnected()) {
			IClient client = conn.getClient();
			id = parseClientId(client);
		}
		return id;
	}
	/**
	 * Parse the id of the provided Red5 client as a number, 0 if it is not numeric
	 */
	public int parseClientId(IClient client) {
		// Example: client id "17" gives 17, and "abc" gives 0.
		int id = 0;
		String userId = client.getId();
		try {
			id = Integer.valueOf(userId);
		} catch (NumberFormatException e) {
			
		}
		return id;
	}
	/**
	 * Get the user id of the user with the provided connection.
	 * If the user is not connected or never got an id, it will return -1
	 */
	public int getUserIdOf(IServiceCapableConnection conn) {
		//Return -1 if the user never got an USER ID or have not registered yet.
		int id = -1;
		// A closed connection gives -1, the same as a user without a numeric "user_id".
		if (conn.isConnected()) {
			id = getUserIdOfClient(conn.getClient());
		}
		return id;
	}
	
	//Return the user id of red5 client supplied.
	public int getUserIdOfClient(IClient client) {
		int id = -1;
		if (client.getAttribute("user_id") != null) {
			try {
				// registerClient stores the database id as an int, so this is a toString followed
				// by a parse.
				id = Integer.valueOf(client.getAttribute("user_id").toString());
			} catch (NumberFormatException e) {
				
			}
		}
		return id;
	}
	
	/**
	 * Gets the lower-cased username from the provided connection
	 * it will return empty string if there is no user attached to this connection
	 */
	public static String getLowerUsername(IConnection conn) {
		// Gives "" for a closed connection or a client without a username.
		String username = "";
		if (conn.isConnected()) {
			username = getUsernameOf(conn.getClient());
		}
		return username.toLowerCase();
	}
	
	//Gets the lower-cased username from the red5 client supplied
	public static String getUsernameOf(IClient client) {
		String username = "";
		if (client.hasAttribute("username") && client.getAttribute("username") != null) {
			username = client.getAttribute("username").toString();
		}
		return username.toLowerCase();
	}

	/**
	 * Finds a user by the supplied username, ignoring case
	 */
	public static IClient findClientByUsername(String lowerUsername) {
		// Matches case-insensitively and returns the first client found, or null when none
		// matches.
		IConnection self = Red5.getConnectionLocal();
		for (IClient client : (Set<IClient>)self.getScope().getClients()) {
			if (!client.hasAttribute("username") || client.getAttribute("username") == null || !client.getAttribute("username").toString().toLowerCase().equals(lowerUsername.toLowerCase())) {
				continue;
			}
			return client;
		}
		return null;
	}
	/**
	 * Calls a method on the client of provided Red5 IClient.
	 */
	public static void invokeOnClient(IClient client, String method, Object[] args) {
		// Calls the method on every open service-capable connection of the client; any exception,
		// including one from a null client, is swallowed and ends the loop.
		try {
			for (IConnection conn : (Set<IConnection>) client.getConnections()) {
				if (conn instanceof IServiceCapableConnection && conn.isConnected()) {
					((IServiceCapableConnection) conn).invoke(method, args);
				}
			}
		} catch (Exception e) {
			
		}
	}
	/**
	 * Blocks or unblocks the text chat of a room
	 */
	public void setTextBlocked(IServiceCapableConnection conn, String room, String text) {
		// Any value other than "yes" is stored as "no"; the room must already be cached.
		if (!text.equals("yes")) {
			text = "no";
		}
		HashMap thisRoom = (HashMap) rooms.get(room);
		thisRoom.put("textBlocked", text);
		rooms.put(room, thisRoom);
		
		HashMap params = new HashMap();
		params.put("room", room);
		params.put("value", text);
		// Only clients whose "room" matches hear the change.
		for (IClient client : (Set<IClient>)conn.getScope().getClients()) {
			if ( !client.getAttribute("room").toString().equals(room) ){
				continue;
			}
			invokeOnClient(client, "onBlockText", new Object[] { params });
		}
	}
	
	/**
	 * Notifies users in the room about what Gift or Credit action has taken place.
	 */
	public void notifyRoomCredit(IServiceCapableConnection conn, String text, float amount) {
		String room = conn.getClient().getAttribute("room").toString();
		String from = conn.getClient().getAttribute("username").toString();
		// The sender is in the room too, so they receive their own "notify" event.
		for (IClient client : (Set<IClient>)conn.getScope().getClients()) {
			if (!client.getAttribute("room").toString().equals(room)) {
				continue;
			}
			invokeOnClient(client, "onCredit", new Object[]{"notify", from, Float.valueOf(amount), text});
		}
	}

	/**
	 * @return The Permission level of a user by his user type. Permission is 1 for guests, 2 for normal users, 3 for premium users, 4 for moderators and 5 for admins.
	 */
	public static int getUserTypeLevel(IClient client) {
		// Checks run in order and the last match wins; example: "mod" gives 4, while "guest" or
		// any unknown type stays at 1.
		int level = 1;
		if (client.getAttribute("user_type").toString().equals("user")) {
			level = 2;
		}
		if (client.getAttribute("user_type").toString().equals("premium")) {
			level = 3;
		}
		if (client.getAttribute("user_type").toString().equals("mod")) {
			level = 4;
		}
		if (client.getAttribute("user_type").toString().equals("admin")) {
			level = 5;
		}
		return level;
	}
	
	public static String getClientAddress(IClient client) {
		String clientAddress = "";
		try {
			for (IConnection conn : (Set<IConnection>) client.getConnections()) {
				// When the client has several open connections, the address of the last one in the
				// set wins; on an exception the address found so far is returned.
				if (conn instanceof IServiceCapableConnection && conn.isConnected() && ((IServiceCapableConnection) conn).getRemoteAddress().toString() != "") {
					clientAddress = ((IServiceCapableConnection) conn).getRemoteAddress().toString();
				}
			}
		} catch(Exception e) {
			return clientAddress;
		}
		return clientAddress;
	}
	
	/**
	 * Allows five counted messages per window that starts at the last reset; the window lasts 8000
	 * units of Clock.now.
	 */
	public static Boolean checkFlood(IServiceCapableConnection conn) {
		long lastmsg = Long.valueOf(conn.getClient().getAttribute("lastmsg").toString());
		int msgcount = Integer.valueOf(conn.getClient().getAttribute("msgcount").toString());
		// The window restarts only when it has run out; example after login (lastmsg now, count
		// 0): messages one to five store counts 1 to 5, and a sixth inside the window sees 5 > 4
		// and floods.
		if (Clock.now() > lastmsg + 8000) {
			conn.getClient().setAttribute("msgcount", 0);
			conn.getClient().setAttribute("lastmsg", Clock.now());
			msgcount = 0;
		} else if (msgcount > 4) {
			// lastmsg moves 30000 into the future, so the window cannot reset until 38000 after
			// the flood, and every message until then is refused.
			conn.getClient().setAttribute("lastmsg", Clock.now() + 30000);
			conn.invoke("flooding");
			return true;
		}
		// The count is raised only for messages let through.
		conn.getClient().setAttribute("msgcount", msgcount + 1);
		return false;
	}
	
	public static int getUserTypeLevelOf(IServiceCapableConnection conn) {
		return getUserTypeLevel(conn.getClient());
	}

	
	/**
	 * Lazy single instance; the first caller creates it.
	 */
	public static ChatApplication getInstance() {
		if (instance == null) {
			instance = new ChatApplication();
		}
		return instance;
	}
	
	public void registerClient(IServiceCapableConnection conn, String id, String username, String userType, String pic, String gender, String year, String setProfile, String allowPrivate, String hasMovie, String country, String state, String city, String marital, String about, int votes, float rate, int dbId, Vector roomPermissions , Vector blocklist , Vector buddylist) {
		
		// A second login under the same name overwrites the mapping, so name lookups reach the
		// newest client.
		nameToId.put(username.toLowerCase(), conn.getClient().getId().toString() );
		connections.put( conn.getClient().getId().toString(), conn);
		conn.getClient().setAttribute("ID", id);
		conn.getClient().setAttribute("username", username);
		// Empty room and room_id mark no room; joinRoom checks the old room against these values.
		conn.getClient().setAttribute("room", "");
		conn.getClient().setAttribute("room_id", "");
		conn.getClient().setAttribute("user_type", userType);
		conn.getClient().setAttribute("cam", "no");
		conn.getClient().setAttribute("mic", "no");
		conn.getClient().setAttribute("pic", pic);
		conn.getClient().setAttribute("gender", gender);
		conn.getClient().setAttribute("year", year);
		conn.getClient().setAttribute("cam_name", "");
		conn.getClient().setAttribute("set_profile", setProfile);
		conn.getClient().setAttribute("allow_private", allowPrivate);
		// Defaults: cam and mic off, who_view_mycam "1", display_cam "yes", allow_private as
		// given.
		conn.getClient().setAttribute("who_view_mycam", "1");
		conn.getClient().setAttribute("has_movie", hasMovie); 
		conn.getClient().setAttribute("country", country);
		conn.getClient().setAttribute("state", state);
		conn.getClient().setAttribute("city", city);
		conn.getClient().setAttribute("marital", marital);
		conn.getClient().setAttribute("about", about);
		conn.getClient().setAttribute("votes", votes);
		conn.getClient().setAttribute("rate", rate);
		// lastmsg and msgcount seed checkFlood, and loginTime is read back by unregisterClient.
		conn.getClient().setAttribute("lastmsg", Clock.now());
		conn.getClient().setAttribute("loginTime", Clock.now());
		conn.getClient().setAttribute("msgcount", 0);
		conn.getClient().setAttribute("user_id", dbId);
		conn.getClient().setAttribute("display_cam", "yes");
		conn.getClient().setAttribute("roomPermissions", roomPermissions);
		conn.getClient().setAttribute("status", "");
		conn.getClient().setAttribute("blocklist", blocklist);
		conn.getClient().setAttribute("buddylist", buddylist);
		conn.getClient().setAttribute("talk", "0" );
		conn.getClient().setAttribute("ip", conn.getRemoteAddress().toString() );
		
		// "salt" and "invisible" are not set here, so they must already be on the client or
		// toString and equals throw.
		String regName = conn.getClient().getAttribute("salt").toString();
		
		// Invisible users are not reported to the registry as logged in.
		if (!conn.getClient().getAttribute("invisible").equals("yes")) {
			ScopeRegistry.getInstance().userLogin(conn, regName, username, dbId);
		}
		
		// The salt value and current room counts go back to the client through the "connected"
		// callback.
		conn.invoke("connected", new Object[] { regName, roomCounts });
	}
	
	/**
	 * The mic is released first; the client id stays in roomMembers, and updateRoomCount ignores
	 * it because the id leaves connections here.
	 */
	public void unregisterClient(IConnection connection) {
		//remove the user from lower-hand list of rooms.
		lowerHand(connection.getClient(), "no");
		
		if (connections.containsKey(connection.getClient().getId())) {
			connections.remove(connection.getClient().getId());
		}
		
		// Both values fall back to -1 when they are not numeric, and the registry logout is called
		// either way.
		int userId = -1;
		try {
			userId = Integer.valueOf(connection.getClient().getAttribute("user_id").toString());			
		} catch (NumberFormatException e) {
			//Not logged in
		}
		long loginTime = -1;
		try {
			loginTime = Long.valueOf(connection.getClient().getAttribute("loginTime").toString());			
		} catch (NumberFormatException e) {
			//Not logged in
		}
		registry.userLogout(connection.getClient().getId(), userId, loginTime);
		if (connection.getClient().hasAttribute("username") && connection.getClient().getAttribute("username") != null && connection.getClient().getAttribute("username").toString() != "") {
			String username = connection.getClient().getAttribute("username").toString().toLowerCase();
			if (nameToId.containsKey(username.toLowerCase())) {
				nameToId.remove(username.toLowerCase());
			}
		}
	}
	
	/**
	 * Only clears the server-side state through unregisterClient; the Red5 connection itself stays
	 * open.
	 */
	public void disconnectUser (String clientId) {
		if (connections.containsKey(clientId)) {
			unregisterClient( (IServiceCapableConnection)connections.get(clientId) );
		}
	}
	//Check if a user is connected to get information from him/her.
	public Boolean isOnline (String lowerUsername) {
		// Only checks the name map; it does not check that the connection is still open.
		Boolean status = false;
		if (nameToId.containsKey(lowerUsername.toLowerCase())) {
			status = true;
		}
		return status;
	}
	
	public Boolean isAdminOnline (String lowerUsername){
		Boolean status = false;
		if ( isOnline(lowerUsername) ) {
			String client_id = (String)nameToId.get( lowerUsername.toLowerCase() );
			if (connections.containsKey(client_id)) {
				IServiceCapableConnection target = (IServiceCapableConnection)connections.get(client_id);
				if ( isAdmin( target ) ) {
					status = true;
				}
			}
		}
		return status;
	}
	//isAdmin
	public Boolean isAdmin( IServiceCapableConnection conn ) {
		// A closed connection is never admin.
		Boolean status = false;
		if (conn.isConnected()) {
			if (conn.getClient().getAttribute("user_type").toString().equals("admin")) {
				status = true;
			}
		}
		return status;
	}
	//isStaff
	public Boolean isStaffConnection( IServiceCapableConnection conn ) {
		// Staff means user type "mod" or "admin"; a closed connection gives false.
		Boolean status = false;
		if (conn.isConnected()) {
			status = isStaff(conn.getClient());
		}
		return status;
	}
	
	/**
	 * The cast throws for a connection that is not service-capable.
	 */
	public Boolean isConnectionStaff(IConnection conn) {
		return isStaffConnection((IServiceCapableConnection) conn);
	}
	
	public Boolean isStaff(IClient client) {
		Boolean status = false;
		if (client.getAttribute("user_type").toString().equals("mod") || client.getAttribute("user_type").toString().equals("admin")) {
			status = true;
		}
		return status;
	}
	
	/**
	 * Returns the staff flag of the first client with this name, or false when none is found.
	 */
	public Boolean isStaffByName( String lowerUsername ) {
		String lower = lowerUsername.toLowerCase();
		IConnection self = Red5.getConnectionLocal();
		for (IClient client : (Set<IClient>)self.getScope().getClients()) {
		    if ( getUsernameOf(client).equals( lower ) ) {
			    return isStaff(client);
		    }
		}
		return false;
	}
	
	/**
	 * Premium means exactly user type "premium"; mods and admins are not premium here.
	 */
	public Boolean isPremiumConnection(IConnection conn) {
		Boolean status = false;
		if (conn.isConnected()) {
			status = isPremium(conn.getClient());
		}
		return status;
	}
	
	public Boolean isPremium( IClient client ) {
		Boolean status = false;
		if ( client.getAttribute("user_type").toString().equals("premium") ) {
			status = true;
		}
		return status;
	}

	
	/**
	 * First client with this name decides; an unknown name gives false.
	 */
	public Boolean isPremiumByName(String lowerUsername) {
		String lower = lowerUsername.toLowerCase();
		IConnection self = Red5.getConnectionLocal();
		for (IClient client : (Set<IClient>)self.getScope().getClients()) {
		    if ( getUsernameOf(client).equals( lower ) ) {
			    return isPremium(client);
		    }
		}
		return false;
	}


	/**
	 * Connections that are not service-capable or are closed count as visible.
	 */
	public Boolean isInvisibleConnection(IConnection conn) {
		Boolean status = false;
		if (conn instanceof IServiceCapableConnection && conn.isConnected()) {
			status = isInvisible(conn.getClient());
		}
		return status;
	}
	
	public Boolean isInvisible( IClient client ) {
		Boolean status = false;
		if ( client.getAttribute("invisible").toString().equals("yes") ) {
			status = true;
		}
		return status;
	}
	//Is Guest
	public Boolean isGuest( IServiceCapableConnection conn ) {
		// A closed connection counts as a guest, which joinRoom's premium check and the offline
		// path of sendPrivateMessage rely on.
		Boolean status = false;
		if (conn.isConnected()) {
			if (conn.getClient().getAttribute("user_type").toString().equals("guest")) {
				status = true;
			}
		} else {
			//Not online
			status = true;
		}
		return status;
	}
	//isLoggedIn
	public Boolean isLoggedIn( IServiceCapableConnection conn ) {
		// True only for an open connection whose username attribute is set.
		Boolean status = false;
		if (conn.isConnected()) {
			if (conn.getClient().getAttribute("username").toString() != "") {
				status = true;
			}
		}
		return status;
	}
	
	//isInRoom
	public Boolean isInRoom( IServiceCapableConnection conn ) {
		// True only for an open connection whose "room" attribute is set.
		Boolean status = false;
		if (conn.isConnected()) {
			if (conn.getClient().getAttribute("room").toString() != "") {
				status = true;
			}
		}
		return status;
	}
	
	public ChatApplication () {
		Random rand = new Random();
		// nextInt(9999) gives 0 to 9998, so randomId lies between 1000 and 10998.
		randomId = rand.nextInt(9999) + 1000;
		rooms = new HashMap();
	}
	
	public void disconnectByName(String lowerUsername, String reason) {
		String lower = lowerUsername.toLowerCase();
		IConnection self = Red5.getConnectionLocal();
		for (IClient client : (Set<IClient>)self.getScope().getClients()) {
		    if ( getUsernameOf(client).equals( lower ) ) {
		    	// onDisconnect is sent before the disconnect so the reason can reach the client;
		    	// every client with this name is dropped.
		    	invokeOnClient(client, "onDisconnect", new Object[]{reason});
			    client.disconnect();
		    }
		}
	}
}
