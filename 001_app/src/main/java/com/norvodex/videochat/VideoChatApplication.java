/*
 * Runs the server side of a multi-room video chat on Red5. Each connected client carries its
 * profile, room, mic and list state as client attributes. The adapter keeps in-memory maps that
 * index those clients by lowercase username and by client id, cache room records loaded from
 * RoomManager2, and track which client ids sit in which room. Client calls such as joining a room,
 * changing a profile field, asking to view a webcam or sending a private message check permissions
 * from SettingsStore and user levels, update attributes and maps, then push named callbacks to
 * clients through invokeOnClient. registerUser must run before the other per-user calls, since it
 * fills the attributes and indexes they read.
 */
package com.norvodex.videochat;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IClient;
import org.red5.server.api.IConnection;
import org.red5.server.api.IScope;
import org.red5.server.api.Red5;
import org.red5.server.api.service.IServiceCapableConnection;

import chat.ErrorMessages;
import com.norvodex.videochat.util.Clock;

class VideoChatApplication extends ApplicationAdapter {
	public IScope scope =null;
	/**
	 * Maps a lowercase username to the client id string of its connection. registerUser fills it
	 * and unregisterUser clears it, and every lookup by name goes through it. Registering the same
	 * name again replaces the id.
	 */
	private HashMap clientIdsByName = new HashMap();
	/**
	 * Maps a client id string to its IServiceCapableConnection, so a lookup by name goes through
	 * clientIdsByName and then this map.
	 */
	public HashMap connections = new HashMap();
	/**
	 * Room name to room record. Records come from RoomManager2.getRoomInfo with the "pass" entry
	 * removed, and the count, mic and text-block methods modify them in place.
	 */
	public HashMap rooms = new HashMap();
	/**
	 * Room name to a Vector of the client id strings of its members; updateRoomCount walks it to
	 * count visible users.
	 */
	public HashMap roomMembers = new HashMap();
	/**
	 * Room password as loaded from the store, kept apart from the room record and sent only with
	 * an invitation; a room with no password is stored as an empty string.
	 */
	public HashMap roomPasswords = new HashMap();
	/**
	 * Room name to the last visible-user count as a string; it is sent to each client in the
	 * connected callback at registration.
	 */
	public HashMap roomCounts = new HashMap();
	private AppConfig license = AppConfig.getInstance();
	private RoomManager2 roomStore = RoomManager2.getInstance();
	private SettingsStore settings = SettingsStore.getInstance();
	public int sessionKey = 0;
	/**
	 * Keys of the form username ? room, each mapped to true. joinRoom refuses any key it finds
	 * here, and nothing in this class removes entries.
	 */
	public HashMap kickedUsers = new HashMap();
	
	public VideoChatApplication() {
		super();
		Random rand = new Random();
		// nextInt(9999) yields 0 to 9998, so the key lies between 1000 and 10998 inclusive.
		sessionKey = rand.nextInt(9999) + 1000;
		rooms = new HashMap();
	}
		
	/**
	 * Reads the room attribute that registerUser sets; a disconnected connection returns false
	 * without reading it.
	 */
	public Boolean isInRoom(IServiceCapableConnection conn) {
		if (conn.isConnected() && (conn.getClient().getAttribute("room").toString() != ""))
			return true;
		return false;
	}
	
	/**
	 * The match ignores case because getClientUsername lowercases. Every client in the current
	 * scope with that name is sent onDisconnect with the reason and then disconnected.
	 */
	public void kickUser(String username, String reason) {
		String lowerCase = username.toLowerCase();
		Iterator it = (Iterator<IClient>)Red5.getConnectionLocal().getScope().getClients().iterator();
		while ( it.hasNext() )
		{
		  IClient client = (IClient) it.next();
		  if (getClientUsername(client).equals(lowerCase)) {
		      invokeOnClient(client, "onDisconnect", new Object[]{reason});
		      client.disconnect();
		  } 
		}		
	}

	/**
	 * The name is used as given as a key of clientIdsByName, whose keys are lowercase, so callers
	 * must pass a lowercase name. An unknown name yields an empty map.
	 */
	public HashMap getUserInfoByName(String username) {
		HashMap res = new HashMap();
		if (this.clientIdsByName.containsKey(username))
			res = getUserInfoById(((String)this.clientIdsByName.get(username)).toString());
		return res;
	}
	
	
	/**
	 * Returns an empty map when the id has no registered connection.
	 */
	public HashMap getUserInfoById(String userId) {
		HashMap res = new HashMap();
		if (connections.containsKey(userId)) {
			IServiceCapableConnection conn = (IServiceCapableConnection)connections.get(userId);
			res = getUserInfo(conn.getClient());
		}  
		return res;
	}	
	
	/**
	 * Copies the public profile attributes as strings. Each one must already be set on the client,
	 * since a missing attribute makes its toString call throw. broadcastJoin sends the result as
	 * the profile.
	 */
	public HashMap getUserInfo(IClient client) {
		HashMap res = new HashMap();
		res.put("ID", client.getAttribute("ID").toString());
		res.put("username", client.getAttribute("username").toString());
		res.put("user_type", client.getAttribute("user_type").toString());
		res.put("cam", client.getAttribute("cam").toString());
		res.put("display_cam", client.getAttribute("display_cam").toString());
		res.put("mic", client.getAttribute("mic").toString());
		res.put("pic", client.getAttribute("pic").toString());
		res.put("gender", client.getAttribute("gender").toString());
		res.put("year", client.getAttribute("year").toString());
		res.put("set_profile", client.getAttribute("set_profile").toString());
		res.put("allow_private", client.getAttribute("allow_private").toString());
		res.put("has_movie", client.getAttribute("has_movie").toString());
		res.put("invisible", client.getAttribute("invisible").toString());
		res.put("country", client.getAttribute("country").toString());
		res.put("state", client.getAttribute("state").toString());
		res.put("city", client.getAttribute("city").toString());
		res.put("marital", client.getAttribute("marital").toString());
		res.put("about", client.getAttribute("about").toString());
		res.put("room", client.getAttribute("room").toString());
		res.put("votes", client.getAttribute("votes").toString());
		res.put("rate", client.getAttribute("rate").toString());
		res.put("status", client.getAttribute("status").toString());
		res.put("talk", client.getAttribute("talk").toString());
		return res;
	}

	/**
	 * Checks run in a fixed order, and each failure sends one onError and returns before any state
	 * changes: already in the room, room unknown to the store, premium room, private room, kicked,
	 * wrong key, hidden room, full room. Only after all of them pass does the client leave its old
	 * room and join this one. roomName keys every map and attribute, while roomId is used only for
	 * history and the join log.
	 */
	public void joinRoom(IServiceCapableConnection conn, String roomId, String profile, String roomName, String password) {
		// mode is read only by the hidden-room check below, where "support" opens a type h room to
		// non-moderators.
		String mode = conn.getClient().getAttribute("mode").toString();
		if (conn.getClient().getAttribute("room").toString().equals(roomName)) {
			conn.invoke("onError", new Object[]{ErrorMessages.build("join", "already_inroom", "")});
			return;
		}
		// The first join of a room loads its record from the store and caches it. Later joins
		// reuse the cached record, so store changes are not picked up until the room is removed
		// from the cache.
		if (!this.rooms.containsKey(roomName)) {
			HashMap hash = this.roomStore.getRoomInfo(roomName);
			if (hash == null) {
				conn.invoke("onError", new Object[]{ErrorMessages.build("join", "room_notfound", "")});
				return;
			} 
			if (hash.get("pass") == null)
				this.roomPasswords.put(roomName, "");
			else
				this.roomPasswords.put(roomName, hash.get("pass").toString());
			// Removing the password keeps it out of the cached record, which other methods send to
			// clients in onRoomCreate and onInvite.
			hash.remove("pass");
			this.rooms.put(roomName, hash);
		} 
		HashMap room = (HashMap)this.rooms.get(roomName);
		// Premium rooms turn away the user and guest types, and isGuest also reports a
		// disconnected connection as a guest; premium, mod and admin pass.
		if (room.get("premium").equals("yes") && (
				conn.getClient().getAttribute("user_type").toString().equals("user") || 
				isGuest(conn))) {
			conn.invoke("onError", new Object[] { ErrorMessages.build("join", "room_premium_only", "") });
			return;
		} 
		// A room whose public value is 0 is open only to admins and to users whose roomPermissions
		// Vector lists this room name.
		if (room.get("public").toString().equals("0")) {
			if (!isAdmin(conn)) {
				 Vector roomPerms = (Vector)conn.getClient().getAttribute("roomPermissions");
				 if (!roomPerms.contains(roomName)) {
					 conn.invoke("onError", new Object[] { ErrorMessages.build("join", "room_no_access", "") });
					 return;
				 }
			} 
		} 
		// kicked users are remembered as "<username> ? <room>"
		if (this.kickedUsers.containsKey(conn.getClient().getAttribute("username").toString() + " " + "?" + " " + roomName)) {
			conn.invoke("onError", new Object[] { ErrorMessages.build("join", "room_no_access", "") });
			return;
		} 
		// A key applies only to type u rooms. Admins and the creator skip it; everyone else must
		// supply a password whose Codec.encode form equals the stored key.
		if (room.get("key") != null && !room.get("key").toString().equals("")) {
			// -5 stays when creator is not numeric, so it cannot match the -1 that getUserId
			// returns for a connection without a usable user id.
			int creator = -5;
			try {
				creator = Integer.valueOf(room.get("creator").toString()).intValue();
			} catch (NumberFormatException localNumberFormatException) {
			}
			if (room.get("type").toString().equals("u"))
				if (!isAdmin(conn) && getUserId(conn) != creator)
					if (!Codec.encode(password).equals(room.get("key").toString())) {
						conn.invoke("onError", new Object[] { ErrorMessages.build("join", "room_password_incorrect", "") });
						return;
					}  
		} 
		String type = room.get("type").toString();
		// A cap of 0 or a non-numeric cap leaves max at 0, which means no limit.
		int max = 0;
		try {
			max = Integer.valueOf(room.get("cap").toString()).intValue();
		} catch (NumberFormatException localNumberFormatException1) {
		}
		// Type h rooms admit only mods and admins, or clients in support mode.
		if (type.equals("h") && 
				!isConnectedAdmin(conn) && !mode.equals("support")) {
			conn.invoke("onError", new Object[] { ErrorMessages.build("join", "room_no_access", "") });
			return;
		} 
		Vector roomMember = new Vector();
		if (this.roomMembers.containsKey(roomName))
			roomMember = (Vector)this.roomMembers.get(roomName);
		// Example: with cap 10 and 10 members listed, the join is refused with room_full unless
		// the caller is a mod or admin, who may take the room past its cap.
		if (max > 0 && 
				roomMember.size() >= max) {
			if (!isConnectedAdmin(conn)) {
				conn.invoke("onError", new Object[] { ErrorMessages.build("join", "room_full", "") });
				return;
			} 
		} 
		// Leaving happens while the room attribute still names the old room, so leaveRoom notifies
		// and recounts that old room and drops any raised hand there.
		leaveRoom(conn.getClient(), "chroom");
		String cid = conn.getClient().getId().toString();
		// Both room and room_id get roomName. Broadcasts read room and the mic methods read
		// room_id, so the two must change together.
		conn.getClient().setAttribute("room", roomName);
		conn.getClient().setAttribute("room_id", roomName);
		// The contains check keeps a client id from being listed twice when it is already a
		// member.
		if (!roomMember.contains(cid))
			roomMember.add(cid); 
		this.roomMembers.put(roomName, roomMember);
		// The announcement comes after the attributes and member list are set, so it reaches the
		// newcomer too and carries the new room.
		broadcastJoin(conn, profile);
		Vector history = ChatMessageHandler.getInstance().getHistory(roomId);
		// The history goes only to the joining connection, paired with the current Clock.now()
		// value.
		conn.invoke("onHistory", new Object[]{history, Integer.valueOf(Clock.now())});
		updateRoomCount(roomName);  
		if (this.settings.getSetting("enable_log").equals("yes"))
			RoomManager2.getInstance().addChatMessage(conn.getClient(), roomId, "JoinLeave", "Joined this room"); 
		RoomManager2.getInstance().updateRoom(conn.getClient(), roomName);
		// A room already marked textBlocked sends that state again to everyone in the room, the
		// newcomer included.
		if (room.get("textBlocked").toString().equals("yes")) 
			setTextBlocked(conn, roomName, "yes"); 
	}

	/**
	 * Removes the client from its current room and tells the room, but leaves the room and room_id
	 * attributes as they are; joinRoom overwrites them right after calling this. why goes to
	 * clients as the leave reason and chooses the log text: "dc" is logged as leaving the
	 * chatroom, any other value as leaving this room.
	 */
	public void leaveRoom(IClient client, String why) {
		String cid = client.getId().toString();
		String room = client.getAttribute("room").toString();
		// The hand is lowered first, while room_id still names the old room. This drops the user
		// from that room's queue and passes the mic on if they held it.
		lowerHand(client, "no");
		if (room != "") {
			// A room that is not cached, or that has no member list, is left untouched, and the
			// method returns before logging or updating the store.
			if (!this.rooms.containsKey(room))
				return; 
			if (!this.roomMembers.containsKey(room))
				return; 
			Vector members = (Vector)this.roomMembers.get(room);
			if (members.contains(cid))
				members.remove(cid); 
			notifyLeave(client, room, why);
			updateRoomCount(room);
			this.roomMembers.put(room, members);
			// A type u room is removed once its last member leaves, but only if the store deletion
			// succeeds; otherwise it stays cached with zero members.
			if (((HashMap)this.rooms.get(room)).get("type").toString().equals("u"))
				if (members.size() == 0)
					if (this.roomStore.deleteRoom(room))
						removeRoom(room);  
		} 
		// Logging covers a "dc" leave even when the client was in no room, and any leave from a
		// named room.
		if (this.settings.getSetting("enable_log").equals("yes"))
			if (why.equals("dc") || !room.equals(""))
				if ((why == "dc"))
					RoomManager2.getInstance().addChatMessage(client, room, "JoinLeave", "Left the chatroom");
				else
					RoomManager2.getInstance().addChatMessage(client, room, "JoinLeave", "Left this room");  
		// The store records the client as in room "0" whatever the reason.
		RoomManager2.getInstance().updateRoom(client, "0");
	}

	/**
	 * Sends onJoin to every client whose room attribute matches the sender's, the sender included.
	 * Profile changes reuse it with profile "no". The profile map comes from getUserInfoById and
	 * is empty if the connection is not registered.
	 */
	private void broadcastJoin(IServiceCapableConnection conn, String profile) {
		String room = conn.getClient().getAttribute("room").toString();
		String username = conn.getClient().getAttribute("username").toString();
		if (room != "") {
			Set clients = conn.getScope().getClients();
			HashMap params = new HashMap();
			params.put("room", room);
			params.put("username", username);
			params.put("type", "join");
			params.put("default", profile);
			params.put("profile", getUserInfoById(conn.getClient().getId().toString()));
			for (Object iClient : clients) {
				IClient clientItem = (IClient)iClient;
				// Moderators whose type has the show_ip permission get two extra arguments, the
				// sender's remote address and its country_name attribute; everyone else in the
				// room gets only the params map.
				if (clientItem.getAttribute("room").toString().equals(room))
					if (isModerator(clientItem) && 
							this.settings.hasPermission(clientItem.getAttribute("user_type").toString(), "show_ip")) {
						invokeOnClient(clientItem, "onJoin", new Object[] { params, conn.getRemoteAddress().toString(), conn.getClient().getAttribute("country_name").toString() });
					} else {
						invokeOnClient(clientItem, "onJoin", new Object[] { params });
					}  
			} 
		} 
		return;
	}

	/**
	 * Every client in the room gets onLeave, the leaving client included, because its room
	 * attribute is still set when leaveRoom calls this. The message also carries the leaver's
	 * invisible flag.
	 */
	public void notifyLeave(IClient client, String room, String why) {
		String username = client.getAttribute("username").toString();
		Iterator it = (Iterator<IClient>)Red5.getConnectionLocal().getScope().getClients().iterator();
		HashMap params = new HashMap();
		params.put("room", room);
		params.put("username", username);
		params.put("type", "leave");
		params.put("reason", why);
		params.put("invisible", client.getAttribute("invisible").toString());
		while ( it.hasNext() ) {
			IClient conn = (IClient) it.next();
			if (conn.getAttribute("room").toString().equals(room))
				invokeOnClient(conn, "onLeave", new Object[]{params}); 
		} 
	}

	/**
	 * Only clients that have a username attribute are told of the new login.
	 */
	public void notifyUserConnect(String username) {
		Set clients = Red5.getConnectionLocal().getScope().getClients();
		Iterator it = clients.iterator();
		while (it.hasNext()) {
			IClient thisClient = (IClient) it.next();
			if (thisClient != null && thisClient.hasAttribute("username") )
				invokeOnClient(thisClient, "userConnect", new Object[]{username});
		} 
	}

	/**
	 * Unlike notifyUserConnect, this notifies every client in the scope, with or without a
	 * username.
	 */
	public void notifyUserDisconnect(String username) {
		Set clients = Red5.getConnectionLocal().getScope().getClients();
		Iterator it = clients.iterator();
		while (it.hasNext()) {
			IClient thisClient = (IClient) it.next();
			invokeOnClient(thisClient, "userDisconnect", new Object[]{username});
		} 
	}

	/**
	 * Returns true as soon as one mod or admin in the connection's scope is not invisible; a null
	 * or disconnected connection gives false.
	 */
	public Boolean hasVisibleModerator(IServiceCapableConnection conn) {
		if (conn == null)
			return Boolean.valueOf(false); 
		if (!conn.isConnected())
			return Boolean.valueOf(false); 
		Iterator<IClient> clients = conn.getScope().getClients().iterator();
		while (clients.hasNext()) {
			IClient tClient = clients.next();
			if (isModerator(tClient) && 
					!isInvisible(tClient))
				return Boolean.valueOf(true); 
		} 
		return Boolean.valueOf(false);
	}

	/**
	 * Counts the room's members whose connection is registered, connected and not invisible. The
	 * count is stored in the room record and in roomCounts, then onRoomCountUpdate goes to every
	 * client in the scope. Example: members 7, 9 and 12, where 9 is invisible and 12 has no entry
	 * in connections, give 1. A room that is not cached skips the count and broadcasts 0.
	 */
	public void updateRoomCount(String room) {
		int i = 0;
		if (rooms.containsKey(room)) {
			Vector vector = (Vector)this.roomMembers.get(room);
			HashMap h = (HashMap)this.rooms.get(room);
			for (int clientId = 0; clientId < vector.size(); clientId++) {
				String cid = (String)vector.get(clientId);
				if (this.connections.containsKey(cid)) {
					IServiceCapableConnection client = (IServiceCapableConnection)this.connections.get(cid);
					if (client.isConnected() && !isInvisible(client.getClient())) 
						i++; 
				} 
			} 
			h.put("users", Integer.valueOf(i));
			this.rooms.put(room, h);
			this.roomCounts.put(room, String.valueOf(i));
		} 
		Iterator it = (Iterator<IClient>) Red5.getConnectionLocal().getScope().getClients().iterator();
		while (it.hasNext()) {
			IClient thisClient = (IClient) it.next();
			invokeOnClient(thisClient, "onRoomCountUpdate", new Object[]{room, Integer.valueOf(i)});
		} 
	}

	/**
	 * Only whitelisted names may be set; any other name gets invalid_property. The value is first
	 * stripped of anything between angle brackets, so "<b>hi</b>" becomes "hi". It is then checked
	 * or normalized for its name, stored as a client attribute, and sent again as a profile update
	 * unless broadcast is "no". Names without a case below, such as city or about, are stored as
	 * stripped.
	 */
	public void setProperty(IServiceCapableConnection conn, String n, String v, String broadcast ) {
		String value = v.replaceAll("\\<.*?\\>", "");
		String userType = conn.getClient().getAttribute("user_type").toString();
		if (!n.equals("mic") && 
				!n.equals("cam") && 
				!n.equals("display_cam") && 
				!n.equals("cam_name") && 
				!n.equals("pic") && 
				!n.equals("gender") && 
				!n.equals("year") && 
				!n.equals("allow_private") && 
				!n.equals("has_movie") && 
				!n.equals("country") && 
				!n.equals("state") && 
				!n.equals("city") && 
				!n.equals("marital") && 
				!n.equals("about") && 
				!n.equals("status")&& 
				!n.equals("who_view_mycam")) {
			conn.invoke("onError", new Object[]{ErrorMessages.build("setProperty", "invalid_property", n)});
			return;
		} 
		// Permission checks apply only to turning the cam or mic on, or to hiding the cam with
		// display_cam no; the opposite changes always go through.
		if (n.equals("cam")) {
			if (value.equals("yes"))
				if (!this.settings.hasPermission(userType, "open_webcam")) {
					conn.invoke("onError", new Object[] { ErrorMessages.build("access", "open_webcam_no_access", "") });
					return;
				}  
		} else if (n.equals("display_cam")) {
			if (value.equals("no"))
				if (!this.settings.hasPermission(userType, "set_cam_status")) {
					conn.invoke("onError", new Object[] { ErrorMessages.build("access", "no_access", "") });
					return;
				}  
		} else if (n.equals("mic")) {
			if (value.equals("yes"))
				if (!this.settings.hasPermission(userType, "public_voice")) {
					conn.invoke("onError", new Object[] { ErrorMessages.build("access", "public_voice_no_access", "") });
					return;
				}  
		} else if (n.equals("gender")) {
			// A gender code outside the listed letters falls back to n.
			if (!value.equals("c") && 
					!value.equals("m") && 
					!value.equals("f") && 
					!value.equals("n") && 
					!value.equals("g") && 
					!value.equals("o") && 
					!value.equals("p"))
				value = "n"; 
		} else if (n.equals("pic")) {
			// pictures must not point to files or other servers
			if (value.toLowerCase().indexOf(".file") != -1 || 
					value.toLowerCase().indexOf("http://") != -1 || 
					value.toLowerCase().indexOf("https://") != -1 || 
					value.toLowerCase().indexOf("://") != -1) {
				// A value containing .file or :// in any letter case is replaced by an empty
				// picture.
				value = "";
			}
		} else if (n.equals("year")) {
			// Empty or non-numeric years become "0". A number is parsed and written back, so
			// "01985" is stored as "1985".
			if (value.equals("")) {
				value = "0";
			} else {
				int valueInt = 0;
				try {
					valueInt = Integer.parseInt(value);
				} catch (NumberFormatException localNumberFormatException3) {
				} 
				value = String.valueOf(valueInt);
			} 
		} else if (n.equals("allow_private")) {
			// Only 1, 2 and 3 are kept. Anything else becomes 0, and sendPrivateMessage then
			// refuses messages from everyone but mods and admins.
			if (value.equals("1")) {
				value = "1";
			} else if (value.equals("2")) {
				value = "2";
			} else if (value.equals("3")) {
				value = "3";
			} else {
				value = "0";
			} 
		} else if (n.equals("who_view_mycam")) {
			// Unknown values become 1, the same default that registerUser sets; requestViewCam
			// treats 0, 2 and 3 as limits.
			if (!value.equals("0") && 
					!value.equals("1") && 
					!value.equals("2") && 
					!value.equals("3"))
				value = "1"; 
		} else if (n.equals("has_movie")) {
			// Stored as exactly yes or no.
			if (value.equals("yes")) {
				value = "yes";
			} else {
				value = "no";
			} 
		} 
		conn.getClient().setAttribute(n, value);
		// The change reuses broadcastJoin with profile "no" to send the full profile to the room
		// again.
		if (!broadcast.equals("no")) broadcastJoin(conn, "no"); 
	}

	/**
	 * Answers the requester with onViewCam or onCamResult, or asks the camera owner with an
	 * ask-level onViewCam. The checks run in this order: view_webcam permission, target online,
	 * target cam on, then for non-moderators the gender permission and the owner's who_view_mycam
	 * rule, then the owner's block list for everyone, and last either a direct accept or a request
	 * to the owner.
	 */
	public void requestViewCam(IServiceCapableConnection conn, String username) {
		
		String user1 = conn.getClient().getAttribute("username").toString();
		String user1Type = conn.getClient().getAttribute("user_type").toString();
		HashMap broadcast = new HashMap();
		if (!this.settings.hasPermission(user1Type, "view_webcam")) {
			broadcast.put("sender", username);
			broadcast.put("level", "result");
			broadcast.put("result", "no_access");
			conn.invoke("onViewCam", new Object[]{broadcast});
			return;
		} 
		Boolean found = Boolean.valueOf(false);
		// found becomes true once the name maps to a registered connection, and only then is
		// not_online withheld.
		if (this.clientIdsByName.containsKey(username.toLowerCase())) {
			String cid = (String)this.clientIdsByName.get(username.toLowerCase());
			if (this.connections.containsKey(cid)) {
				found = Boolean.valueOf(true);
				IServiceCapableConnection user2Conn = (IServiceCapableConnection)this.connections.get(cid);
				if (user2Conn.isConnected())
					if (user2Conn.getClient().getAttribute("cam").toString().equals("yes")) {
						String user2Gender = user2Conn.getClient().getAttribute("gender").toString();
						// Mods and admins skip the gender and who_view_mycam checks but not the
						// block list below.
						if (!isConnectedAdmin(conn)) {
							// Cams of m, f and any other gender each need their own permission for
							// the requester's type.
							if (user2Gender.equals("m")) {
								if (!this.settings.hasPermission(user1Type, "allow_view_men_cam")) {
									broadcast.put("sender", username);
									broadcast.put("level", "result");
									broadcast.put("result", "no_access_gender");
									conn.invoke("onViewCam", new Object[]{broadcast});
									return;
								} 
							} else if (user2Gender.equals("f")) {
								if (!this.settings.hasPermission(user1Type, "allow_view_women_cam")) {
									broadcast.put("sender", username);
									broadcast.put("level", "result");
									broadcast.put("result", "no_access_gender");
									conn.invoke("onViewCam", new Object[]{broadcast});
									return;
								} 
							} else if (
									!this.settings.hasPermission(user1Type, "allow_view_other_cam")) {
								broadcast.put("sender", username);
								broadcast.put("level", "result");
								broadcast.put("result", "no_access_gender");
								conn.invoke("onViewCam", new Object[]{broadcast});
								return;
							} 
							// For non-moderators, who_view_mycam 0 refuses everyone, 2 admits only
							// names on the owner's buddy list, 3 admits requesters of level 3 or
							// above, and 1 admits all.
							if (user2Conn.getClient().getAttribute("who_view_mycam").toString().equals("0")) {
								broadcast.put("sender", username);
								broadcast.put("level", "result");
								broadcast.put("result", "no_access");
								conn.invoke("onViewCam", new Object[]{broadcast});
								return;
							} 
								if (user2Conn.getClient().getAttribute("who_view_mycam").toString().equals("2"))
									if (!isBuddy(user2Conn, user1)) {
										broadcast.put("sender", username);
										broadcast.put("level", "result");
										broadcast.put("result", "no_access");
										conn.invoke("onViewCam", new Object[]{broadcast});
										return;
									} 
									if (user2Conn.getClient().getAttribute("who_view_mycam").toString().equals("3"))
									if (getConnectionLevel(conn) < 3) {
										broadcast.put("sender", username);
										broadcast.put("level", "result");
										broadcast.put("result", "no_access_gender");
										conn.invoke("onViewCam", new Object[]{broadcast});
										return;
									} 
								
						} 
						// Looks for the requester's name in the owner's block list, matched
						// exactly as stored.
						if (isBlockedBy(user2Conn, conn.getClient().getAttribute("username").toString())) {
							broadcast.put("sender", user2Conn.getClient().getAttribute("username").toString());
							broadcast.put("level", "result");
							broadcast.put("result", "deny");
							conn.invoke("onCamResult", new Object[]{broadcast});
							return;
						} 
						// Types with view_cam_permission get the owner's cam_name at once, without
						// the owner being asked.
						if (this.settings.hasPermission(user1Type, "view_cam_permission")) {
							broadcast.put("cam_name", user2Conn.getClient()
									.getAttribute("cam_name").toString());
							broadcast.put("result", "accept");
							broadcast.put("sender", user2Conn.getClient()
                                    .getAttribute("username").toString());
							conn.invoke("onCamResult", new Object[]{broadcast});
							return;
						} 
						// Otherwise the owner is asked, and the owner's answer comes back through
						// respondCamRequest, which sends onCamResult to the requester.
						broadcast.put("level", "ask");
						broadcast.put("sender", conn.getClient().getAttribute("username").toString());
						broadcast.put("result", "getPermission");
						broadcast.put("sender_type", user1Type);
						user2Conn.invoke("onViewCam", new Object[]{broadcast});
					} else {
						broadcast.put("sender", username);
						broadcast.put("level", "result");
						broadcast.put("result", "no_webcam");
						conn.invoke("onViewCam", new Object[]{broadcast});
					}  
			} 
		} 
		if (!found.booleanValue()) {
			broadcast.put("sender", username);
			broadcast.put("level", "result");
			broadcast.put("result", "not_online");
			conn.invoke("onViewCam", new Object[]{broadcast});
		} 
	}

	/**
	 * Sends the owner's reply to the requester. A result of yes includes the owner's cam_name, and
	 * anything else is a deny with an empty name. A requester who is no longer registered or
	 * connected gets nothing.
	 */
	public void respondCamRequest(IServiceCapableConnection conn, String username, String result) {
		HashMap broadcast = new HashMap();
		if (result.equals("yes")) {
			broadcast.put("cam_name",
					conn.getClient().getAttribute("cam_name").toString());
			broadcast.put("result", "accept");
		} else {
			broadcast.put("cam_name", "");
			broadcast.put("result", "deny");
		} 
		broadcast.put("sender", conn.getClient().getAttribute("username").toString());
		if (this.clientIdsByName.containsKey(username.toLowerCase())) {
			String cid = (String)this.clientIdsByName.get(username.toLowerCase());
			if (this.connections.containsKey(cid)) {
				IServiceCapableConnection user2Conn = (IServiceCapableConnection)this.connections.get(cid);
				if (user2Conn.isConnected())
					user2Conn.invoke("onCamResult", new Object[]{broadcast}); 
			} 
		} 
	}

	/**
	 * The color argument is sent under the message key and the text under text. The text is
	 * capped, flood-checked and sanitized, then delivered according to the recipient's
	 * allow_private rule unless the sender is a mod or admin.
	 */
	public void sendPrivateMessage(IServiceCapableConnection conn, String username,	String color, String message) {
	
		String sender = conn.getClient().getAttribute("username").toString();
		HashMap broadcast = new HashMap();
		broadcast.put("sender", sender);
		broadcast.put("message", color);
		// The configured cap is used only within 50 to 1000, otherwise 300 applies; a setting of
		// 20 or 5000 still truncates at 300 characters.
		int max = 300;
		if (this.settings.getIntSetting("max_private_message") >= 50 && this.settings
				.getIntSetting("max_private_message") <= 1000)
			max = this.settings.getIntSetting("max_private_message"); 
		if (message.length() > max)
			message = message.substring(0, max); 
		// An empty message is not counted by the flood check. A flooded sender returns here before
		// anything is sent or logged.
		if (message.length() > 0 &&
				checkFlood(conn)) return;  
		message = ErrorMessages.sanitize(message);
		broadcast.put("text", message);
		if (this.clientIdsByName.containsKey(username.toLowerCase())) {
			String cid = (String)this.clientIdsByName.get(username.toLowerCase());
			if (this.connections.containsKey(cid)) {
				IServiceCapableConnection user2Conn = (IServiceCapableConnection)this.connections.get(cid);
				if (user2Conn.isConnected())
					if (isConnectedAdmin(conn)) {
						user2Conn.invoke("onPrivateMessage", new Object[]{broadcast});
					} else {
						// allow_private 1 accepts anyone, 2 only the recipient's buddies, 3 only
						// senders of level 3 or above, and 0 nobody. Each refusal sends onError to
						// the sender with the color argument.
						if (user2Conn.getClient().getAttribute("allow_private").toString().equals("1"))
							user2Conn.invoke("onPrivateMessage", new Object[]{broadcast}); 
						if (user2Conn.getClient().getAttribute("allow_private").toString().equals("2"))
							if (isBuddy(user2Conn, sender)) {
								user2Conn.invoke("onPrivateMessage", new Object[]{broadcast});
							} else {
								conn.invoke("onError", new Object[]{ErrorMessages.build("private_msg", "not_allow", color)});
							}  
						if (user2Conn.getClient().getAttribute("allow_private").toString().equals("3"))
							if (getConnectionLevel(conn) < 3) {
								conn.invoke("onError", new Object[]{ErrorMessages.build("private_msg", "not_allow_upgrade", color)});
							} else {
								user2Conn.invoke("onPrivateMessage", new Object[]{broadcast});
							}   
						if (user2Conn.getClient().getAttribute("allow_private").toString().equals("0"))
							conn.invoke("onError", new Object[]{ErrorMessages.build("private_msg", "not_allow", color)}); 
					}   
			} 
		} else if (!isGuest(conn) && 
				!message.equals("") && message.length() > 0) {
			// A name with no registered connection goes back to a non-guest sender in
			// onSendOffline, provided the text is not empty.
			conn.invoke("onSendOffline", new Object[]{username, message});
		} 
		// The message is logged whether it was delivered or refused.
		if (this.settings.getSetting("log_private_msg").equals("yes"))
			RoomManager2.getInstance().addChatMessage(conn.getClient(), "", message, username); 
	}

	/**
	 * loggingEnabled is switched off first, so any failure or unexpected answer leaves it off. The
	 * URL comes from Codec.decode, and the settings key, app name and a version string are sent as
	 * request headers k, a and v. Only a result string of y turns logging on, and every exception
	 * is swallowed.
	 */
	public void refreshLicense() {
		this.license.loggingEnabled = Boolean.valueOf(false);
		try {
			URL url;
			String data = Codec.decode("687474703a2f2f7777772e6763686174732e636f6d2f637265706f72742e706870");
			url = new URL(data);
			HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
			httpCon.setRequestProperty("k", this.settings.getSetting("key"));
			httpCon.setRequestProperty("a", this.license.appName);
			httpCon.setRequestProperty("v", "3.0.0");
			HttpURLConnection out = httpCon;
			String res = out.getOutputStream().toString();
			if (!res.equals("-1")) {
				if (res.equals("n"))
					this.license.loggingEnabled = Boolean.valueOf(false); 
				if (res.equals("y"))
					this.license.loggingEnabled = Boolean.valueOf(true); 
			} 
		} catch (Exception localException) {}
	}

	/**
	 * Returns the ip attribute recorded at registration, or an empty string for a name that is not
	 * registered.
	 */
	public String getUserIp(String username) {
		if (this.clientIdsByName.containsKey(username.toLowerCase())) {
			String cid = ((String)this.clientIdsByName.get(username.toLowerCase())).toString();
			if (this.connections.containsKey(cid)) {
				IServiceCapableConnection conn = (IServiceCapableConnection)this.connections.get(cid);
				return conn.getClient().getAttribute("ip").toString();
			} 
		} 
		return "";
	}

	/**
	 * The requester adds the target to their own buddy list before the target is asked, even when
	 * the target is offline.
	 */
	public void sendBuddyRequest(IServiceCapableConnection conn, String username) {
		String user1 = conn.getClient().getAttribute("username").toString();
		addBuddy(conn, username);
		if (this.clientIdsByName.containsKey(username.toLowerCase())) {
			String cid = (String)this.clientIdsByName.get(username.toLowerCase());
			if (this.connections.containsKey(cid)) {
				IServiceCapableConnection user2Conn = (IServiceCapableConnection)this.connections.get(cid);
				if (user2Conn.isConnected())
					user2Conn.invoke("onBuddyPermission", new Object[]{user1}); 
			} 
		} 
	}

	/**
	 * Tells the original requester the answer, together with the responder's picture; nothing is
	 * sent if the requester is not registered and connected.
	 */
	public void sendBuddyResult(IServiceCapableConnection conn, String username, Boolean result) {
		String pic = conn.getClient().getAttribute("pic").toString();
		String user1 = conn.getClient().getAttribute("username").toString();
		if (this.clientIdsByName.containsKey(username.toLowerCase())) {
			String cid = (String)this.clientIdsByName.get(username.toLowerCase());
			if (this.connections.containsKey(cid)) {
				IServiceCapableConnection user2Conn = (IServiceCapableConnection)this.connections.get(cid);
				if (user2Conn.isConnected())
					user2Conn.invoke("onBuddyResult", new Object[]{user1, pic, result});
			} 
		} 
	}

	/**
	 * The stored votes and rate change only for an online user, yet every client in the scope
	 * receives onVoteUpdate either way.
	 */
	public void updateVote(String username, String votes, String rate) {
		if (this.clientIdsByName.containsKey(username.toLowerCase())) {
			String cid = (String)this.clientIdsByName.get(username.toLowerCase());
			if (this.connections.containsKey(cid)) {
				IServiceCapableConnection conn = (IServiceCapableConnection)this.connections.get(cid);
				conn.getClient().setAttribute("votes", votes);
				conn.getClient().setAttribute("rate", rate);
			} 
		} 
		Iterator it = (Iterator<IClient>)Red5.getConnectionLocal().getScope().getClients().iterator();
		while (it.hasNext()) {
			IClient thisClient = (IClient) it.next();
			invokeOnClient(thisClient, "onVoteUpdate", new Object[]{username, votes, rate});
		}  
	}

	/**
	 * The sender is told sent even when the recipient is offline. An online recipient gets got and
	 * a profile update sent to their room.
	 */
	public void sendCredit(IServiceCapableConnection conn, String from, String to, Float amount) {
		conn.invoke("onCredit", new Object[]{"sent", to, amount, ""});
		if (this.clientIdsByName.containsKey(to.toLowerCase())) {
			String id = (String)this.clientIdsByName.get(to.toLowerCase());
			if (this.connections.containsKey(id)) {
				IServiceCapableConnection user2Conn = (IServiceCapableConnection)this.connections.get(id);
				if (user2Conn.isConnected()) {
					user2Conn.invoke("onCredit", new Object[]{"got", from, amount, ""});
					broadcastJoin(user2Conn, "no");
				} 
			} 
		} 
	}

	/**
	 * Needs the create_room permission. A room already cached is left alone without a reply, and a
	 * room the store does not know returns silently. A new room is cached without its password,
	 * given an empty member list and announced to all clients in the scope.
	 */
	public void createRoom(IServiceCapableConnection conn, String roomId) {
		String userType = conn.getClient().getAttribute("user_type").toString();
		if (!this.settings.hasPermission(userType, "create_room")) {
			conn.invoke("onError", new Object[]{ErrorMessages.build("access", "create_room_noaccess", "")});
			return;
		} 
		HashMap hash = this.roomStore.getRoomInfo(roomId);
		if (!this.rooms.containsKey(roomId)) {
			if (hash == null)
				return; 
			if (hash.get("pass") == null)
				this.roomPasswords.put(roomId, ""); 
			else
			this.roomPasswords.put(roomId, hash.get("pass").toString());
			hash.remove("pass");
			this.rooms.put(roomId, hash);
			Vector members = new Vector();
			this.roomMembers.put(roomId, members);
			Iterator it = (Iterator<IClient>)conn.getScope().getClients().iterator();
			while (it.hasNext()) {
				IClient thisClient = (IClient) it.next();
				invokeOnClient(thisClient, "onRoomCreate", new Object[]{hash});
			} 
		} 
	}

	/**
	 * Reports notfound, noaccess, failed or success through onRoomDeleteResult. Only type u rooms
	 * can be deleted, by their creator or by a mod or admin, and the room must be both in the
	 * store and cached.
	 */
	public void deleteRoom(IServiceCapableConnection conn, String roomId) {
		HashMap hash = this.roomStore.getRoomInfo(roomId);
		if (hash == null) {
			conn.invoke("onRoomDeleteResult", new Object[]{"notfound"});
			return;
		} 
		if (this.rooms.containsKey(roomId)) {
			// Stays -5 when creator is not numeric, so a user id from getUserId cannot match it
			// and only the moderator path remains.
			int creator = -5;
			try {
				creator = Integer.valueOf(hash.get("creator").toString()).intValue();
			} catch (NumberFormatException localNumberFormatException) {
			} 
			if ((creator == getUserId(conn) || 
					isConnectedAdmin(conn)) && hash.get("type").toString().equals("u")) {
				// The cache is cleared only after the store deletion succeeds, which keeps the two
				// in step.
				if (this.roomStore.deleteRoom(roomId)) {
					conn.invoke("onRoomDeleteResult", new Object[]{"success"});
					removeRoom(roomId);
				} else {
					conn.invoke("onRoomDeleteResult", new Object[]{"failed"});
				} 
			} else {
				conn.invoke("onRoomDeleteResult", new Object[]{"noaccess"});
			}   
		} else {
			conn.invoke("onRoomDeleteResult", new Object[]{"notfound"});
		} 
	}

	/**
	 * Drops the room from all four maps and tells every client in the scope; the room attributes
	 * of former members are left as they were.
	 */
	private void removeRoom(String roomId) {
		this.rooms.remove(roomId);
		this.roomPasswords.remove(roomId);
		this.roomMembers.remove(roomId);
		this.roomCounts.remove(roomId);
		Iterator it = (Iterator<IClient>)Red5.getConnectionLocal().getScope().getClients().iterator();
		while (it.hasNext()) {
			IClient thisClient = (IClient) it.next();
			invokeOnClient(thisClient, "onRoomDelete", new Object[]{roomId});
		} 
	}

	/**
	 * The invitee receives the inviter's name, the cached room record and the room password, so a
	 * key-protected room can be joined from the invite. The inviter gets invitesent through
	 * onError.
	 */
	public void inviteUser(IServiceCapableConnection conn, String username) {
		if (!isOnline(username)) {
			conn.invoke("onError", new Object[]{ErrorMessages.build("invite", "notonline", username)});
			return;
		} 
		if (this.clientIdsByName.containsKey(username.toLowerCase())) {
			String id = (String)this.clientIdsByName.get(username.toLowerCase());
			if (this.connections.containsKey(id)) {
				IServiceCapableConnection user2Conn = (IServiceCapableConnection)this.connections.get(id);
				String roomId = conn.getClient().getAttribute("room_id").toString();
				if (!this.rooms.containsKey(roomId)) {
					conn.invoke("onError", new Object[]{ErrorMessages.build("invite", "roomnotfound", username)});
					return;
				} 
				HashMap room = (HashMap)this.rooms.get(roomId);
				user2Conn.invoke("onInvite", new Object[]{conn.getClient()
						.getAttribute("username").toString(), room, ((String)this.roomPasswords.get(roomId)).toString()});
				conn.invoke("onError", new Object[]{ErrorMessages.build("invite", "invitesent", username)});
			} 
		} 
	}

	/**
	 * Manages the room's speaking queue. The room record holds "hands", a Vector of waiting
	 * usernames, and "talker", the user holding the mic or an empty string. Example: in a quiet
	 * room A raises and gets the mic at once; B raises and waits as [B]; when A lowers, talker is
	 * cleared and promoteNextSpeaker gives B the mic.
	 */
	public void raiseHand(IClient client, String result) {
		String sender = client.getAttribute("username").toString();
		String roomId = client.getAttribute("room_id").toString();
		String userType = client.getAttribute("user_type").toString();
		// Only raising needs the public_voice permission; lowering always goes through.
		if ((!this.settings.hasPermission(userType, "public_voice")) && result.equals("yes")) {
     		invokeOnClient(client, "onTakeMic", new Object[]{ErrorMessages.build("access", "public_voice_no_access", "")});
			return;
		}
		Boolean change = false;
		// mic is hand while the user waits, and giveMic later switches it to yes.
		if (result.equals("yes")) client.setAttribute("mic", "hand");
		else client.setAttribute("mic", "no");
		Iterator it = (Iterator<IClient>)Red5.getConnectionLocal().getScope().getClients().iterator();
		while (it.hasNext()) {
			IClient thisClient = (IClient) it.next();
			// Every client with the same room_id is told of the change, the sender included.
			if (thisClient.getAttribute("room_id").toString().equals(roomId))
				invokeOnClient(thisClient, "onRaiseHand", new Object[]{sender, result});
		} 
		if (this.rooms.containsKey(roomId)) {
			HashMap room = (HashMap)this.rooms.get(roomId);
			Vector hands = (Vector)room.get("hands");
			String curTalker = room.get("talker").toString();
			if (result.equals("yes")) {
				// nobody talking and nobody waiting: the mic goes straight to the sender
				if (hands.size() == 0 && curTalker.equals("")) {
					// giveMic already updates talker and hands, so returning here skips the
					// write-back below.
					giveMic(sender, roomId);
					return;
				} 
				// Raising a second time does not queue the user twice.
				if (!hands.contains(sender))
					hands.add(sender); 
			} else {
				if (hands.contains(sender))
					hands.remove(sender); 
				// change is set only when the current talker lowers, which frees the mic for the
				// next user in line.
				if (curTalker.equals(sender)) {
					curTalker = "";
					change = true;
				} 
			} 
			room.put("talker", curTalker);
			room.put("hands", hands);
			this.rooms.put(roomId, room);
			if (change) promoteNextSpeaker(roomId); 
		} 
	}

	/**
	 * Gives the mic to the user who has waited longest, the first in hands, but only while nobody
	 * is talking.
	 */
	public void promoteNextSpeaker(String roomId) {
		if (this.rooms.containsKey(roomId)) {
			HashMap room = (HashMap)this.rooms.get(roomId);
			Vector hands = (Vector)room.get("hands");
			String curTalker = room.get("talker").toString();
			if (hands.size() > 0 && curTalker.equals(""))
				giveMic(((String)hands.get(0)).toString(), roomId);
		} 
	}

	/**
	 * Clears the caller's own mic first, whatever the result. take silences the named user in the
	 * caller's room, removes them from the queue and, if they held the mic, lets the next waiting
	 * user speak. give hands the mic straight to the named user.
	 */
	public void handleMic(IServiceCapableConnection conn, String username, String result) {
		conn.getClient().setAttribute("mic", "no");
		String roomId = conn.getClient().getAttribute("room_id").toString();
		if (result.equals("take")) {
			Iterator i = conn.getScope().getClients().iterator();
			while (i.hasNext()) {
				IClient thisClient = (IClient)i.next();
				if (thisClient.getAttribute("room_id").toString().equals(roomId)) {
					// getClientUsername lowercases, so the username argument must be lowercase to
					// match here.
					if (getClientUsername(thisClient).equals(username))
						thisClient.setAttribute("mic", "no"); 
					invokeOnClient(thisClient, "onTakeMic", new Object[]{username, result});
				} 
			} 
			if (this.rooms.containsKey(roomId)) {
				HashMap room = (HashMap)this.rooms.get(roomId);
				Vector hands = (Vector)room.get("hands");
				String curTalker = room.get("talker").toString();
				if (hands.contains(username))
					hands.remove(username); 
				if (curTalker.equals(username)) curTalker = ""; 
				room.put("talker", curTalker);
				room.put("hands", hands);
				this.rooms.put(roomId, room);
				promoteNextSpeaker(roomId);
			} 
		} 
		if (result.equals("give"))
			giveMic(username, roomId); 
	}

	/**
	 * Sets mic to yes for the named user and to no for any other client in the room whose mic was
	 * yes, and leaves waiting hands as they are. Every client with that room_id gets
	 * onRoomMicChange. The name is compared exactly as stored.
	 */
	public void giveMic(String username, String roomId) {
		Iterator it = (Iterator<IClient>)Red5.getConnectionLocal().getScope().getClients().iterator();
		while (it.hasNext()) {
			IClient thisClient = (IClient) it.next();
			if (thisClient.getAttribute("room_id").toString().equals(roomId)) {
				if (thisClient.getAttribute("username").toString().equals(username)) {
					thisClient.setAttribute("mic", "yes");
				} else if (thisClient.getAttribute("mic").toString().equals("yes")) {
					thisClient.setAttribute("mic", "no"); 
				} 
				invokeOnClient(thisClient, "onRoomMicChange", new Object[]{username});
			} 
		} 
		if (this.rooms.containsKey(roomId)) {
			HashMap room = (HashMap)this.rooms.get(roomId);
			// talker is set even when no client with that name was found in the room.
			room.put("talker", username);
			Vector hands = (Vector)room.get("hands");
			if (hands.contains(username))
				hands.remove(username); 
			room.put("hands", hands);
			this.rooms.put(roomId, room);
		} 
	}

	/**
	 * The caller must be in a room and be its creator by user_id, or be a mod or admin. The target
	 * must be online, not a moderator and in the same room. It is sent onRoomKick and recorded in
	 * kickedUsers, which blocks a rejoin through joinRoom; the server-side member list is not
	 * changed here.
	 */
	public void kickFromRoom(IServiceCapableConnection conn, String username) {
		String room = conn.getClient().getAttribute("room").toString();
		String userId = conn.getClient().getAttribute("user_id").toString();
		if (room.equals(""))
			return; 
		HashMap hash = this.roomStore.getRoomInfo(room);
		if (!(userId.equals(hash.get("creator").toString())) && !isConnectedAdmin(conn))
			return; 
		if (!isOnline(username))
			return; 
		IClient user = findClientByName(username);
		if (isModeratorByName(username))
			return; 
		if (!(user.getAttribute("room").equals(room)))
			return; 
		invokeOnClient(user, "onRoomKick", new Object[0]);
		this.kickedUsers.put(user.getAttribute("username").toString() + " " + "?" + " " + room, Boolean.valueOf(true));
	}

	/**
	 * With yes, a name is added to the caller's block list only if it is not there yet and
	 * isModeratorByName is false for it; a name with no client online counts as not a moderator.
	 * Any other v removes the name.
	 */
	public void setBlock(IServiceCapableConnection conn, String username, String v) {
		Vector blocklist = (Vector)conn.getClient().getAttribute("blocklist");
		if (v.equals("yes")) {
			if (!isBlockedBy(conn, username) && 
					!isModeratorByName(username))
				blocklist.add(username); 
		} else {
			blocklist.remove(username);
		} 
		conn.getClient().setAttribute("blocklist", blocklist);
	}

	/**
	 * findClientByName returns null for an unknown name, invokeOnClient then catches the resulting
	 * exception, and nothing is sent.
	 */
	public void gagUser(String username, int duration) {
		IClient user = findClientByName(username);
		invokeOnClient(user, "onGag", new Object[]{Integer.valueOf(duration)});
	}

	/**
	 * True when the given connection's own block list holds username, compared exactly, case
	 * included.
	 */
	public Boolean isBlockedBy(IServiceCapableConnection conn, String username) {
		Vector blocklist = (Vector)conn.getClient().getAttribute("blocklist");
		for (int i = 0; i < blocklist.size(); i++) {
			if (((String)blocklist.get(i)).equals(username))
				return Boolean.valueOf(true); 
		} 
		return Boolean.valueOf(false);
	}

	/**
	 * True when the connection's buddy list holds username, compared exactly, case included.
	 */
	public Boolean isBuddy(IServiceCapableConnection conn, String username) {
		Vector buddylist = (Vector)conn.getClient().getAttribute("buddylist");
		for (int i = 0; i < buddylist.size(); i++) {
			if (((String)buddylist.get(i)).equals(username))
				return Boolean.valueOf(true); 
		} 
		return Boolean.valueOf(false);
	}

	/**
	 * Appends the name once and writes the Vector back to the attribute.
	 */
	public void addBuddy(IServiceCapableConnection conn, String username) {
		if (!isBuddy(conn, username)) {
			Vector buddylist = (Vector)conn.getClient().getAttribute("buddylist");
			buddylist.add(username);
			conn.getClient().setAttribute("buddylist", buddylist);
		} 
	}

	/**
	 * Builds a new list without any copy of the name and stores that Vector in place of the old
	 * one.
	 */
	public void removeBuddy(IServiceCapableConnection conn, String username) {
		if (isBuddy(conn, username)) {
			Vector tmp = new Vector();
			Vector buddylist = (Vector)conn.getClient().getAttribute("buddylist");
			for (int i = 0; i < buddylist.size(); i++) {
				if (!((String)buddylist.get(i)).equals(username))
					tmp.add(buddylist.get(i));
			}
			conn.getClient().setAttribute("buddylist", tmp);
		}
	}

	/**
	 * Same as raiseHand with no: the user leaves the queue and, if talking, passes the mic on.
	 */
	public void lowerHand(IClient client, String lock) {
		raiseHand(client, "no");
	}

	/**
	 * Returns 0 for a disconnected connection or a client id that is not numeric.
	 */
	public int getConnectionId(IConnection conn) {
		int res = 0;
		if (conn.isConnected()) {
			res = getClientId(conn.getClient());
		}
		return res;
	}
	
	public int getConnectionId(IServiceCapableConnection conn) {
		int res = 0;
		if (conn.isConnected()) {
			res = getClientId(conn.getClient());
		}
		return res;
	}
	
	/**
	 * Client ids are strings; a non-numeric id gives 0.
	 */
	public int getClientId(IClient client) {
		int res = 0;
		String Id = client.getId();
		try {
			res = Integer.valueOf(Id).intValue();
		} catch (NumberFormatException e) {}
		return res;
	}
	
	/**
	 * Returns -1 when disconnected or when user_id is missing or not numeric.
	 */
	public int getUserId(IServiceCapableConnection conn) {
		int res = -1;
		if (conn.isConnected()) {
			res = getUserId(conn.getClient());
		}
		return res;
	}	
	
	public int getUserId(IClient client) {
		int res = -1;
		if (client.getAttribute("user_id") != null) {
			try {
				res = Integer.valueOf(client.getAttribute("user_id").toString()).intValue();
			} catch (NumberFormatException localNumberFormatException1) {}
		}
		return res;
	}	

	/**
	 * Returns an empty string when disconnected.
	 */
	public static String getLowerUsername(IConnection conn) {
		String res = "";
		if (conn.isConnected()) {
			res = getClientUsername(conn.getClient());
		}
		return res.toLowerCase();
	}

	/**
	 * Returns the name lowercased, or empty when the attribute is absent or null; name comparisons
	 * in this class rely on this lowercase form.
	 */
	public static String getClientUsername(IClient client) {
		String res = "";
		if (client.hasAttribute("username") && client.getAttribute("username") != null)
			res = client.getAttribute("username").toString(); 
		return res.toLowerCase();
	}

	/**
	 * Returns the first client in the current scope whose username matches ignoring case, or null.
	 */
	public static IClient findClientByName(String username) {
		Iterator it = Red5.getConnectionLocal().getScope().getClients().iterator();
		while (it.hasNext()) {
		    IClient thisClient = (IClient) it.next();
		    if (thisClient.hasAttribute("username") && 
		    		thisClient.getAttribute("username") != null && 
		    		thisClient.getAttribute("username").toString().toLowerCase().equals(username.toLowerCase())) return thisClient; 
		} 
		return null;
	}

	/**
	 * Calls the method on each connected, service-capable connection of the client. Any exception
	 * is swallowed, so a failure stops delivery to that client's remaining connections but never
	 * reaches the caller's loop over clients.
	 */
	public static void invokeOnClient(IClient client, String methodName, Object[] params) {
		try {
			Iterator it = client.getConnections().iterator();
			while (it.hasNext()) {
				IConnection iConnection = (IConnection) it.next();
				if (iConnection instanceof IServiceCapableConnection)
					if (iConnection.isConnected())
						((IServiceCapableConnection)iConnection).invoke(methodName, params); 
			} 
		} catch (Exception localException) {}
	}

	/**
	 * Anything but yes is stored as no. The room must be cached, because its record is updated in
	 * place before the clients in the room get onBlockText.
	 */
	public void setTextBlocked(IServiceCapableConnection conn, String room, String b) {
		if (!b.equals("yes")) b = "no";
		HashMap h = (HashMap)this.rooms.get(room);
		h.put("textBlocked", b);
		this.rooms.put(room, h);
		HashMap broadcast = new HashMap();
		broadcast.put("room", room);
		broadcast.put("value", b);
		Set clients = conn.getScope().getClients();
		Iterator it = clients.iterator();
		while (it.hasNext()) {
			IClient client = (IClient) it.next();
			if (client.getAttribute("room").toString().equals(room))
				invokeOnClient(client, "onBlockText", new Object[]{broadcast}); 
		} 
	}

	/**
	 * Sends a notify onCredit with the sender's name, note and amount to everyone in the sender's
	 * room.
	 */
	public void notifyCredit(IServiceCapableConnection conn, String amount, float note) {
		String room = conn.getClient().getAttribute("room").toString();
		String username = conn.getClient().getAttribute("username").toString(); 
		Iterator<IClient> clients = conn.getScope().getClients().iterator();
		while (clients.hasNext()) {
			IClient client = clients.next();
			if (client.getAttribute("room").toString().equals(room))
				invokeOnClient(client, "onCredit", new Object[]{"notify", username, Float.valueOf(note), amount}); 
		} 
	}

	/**
	 * Levels are admin 5, mod 4, premium 3, user 2, and 1 for anything else including guest, so
	 * the checks against 3 elsewhere admit premium, mod and admin.
	 */
	public static int getUserLevel(IClient client) {
		int res = 1;
		if (client.getAttribute("user_type").toString().equals("user")) res = 2; 
		if (client.getAttribute("user_type").toString().equals("premium")) res = 3; 
		if (client.getAttribute("user_type").toString().equals("mod")) res = 4; 
		if (client.getAttribute("user_type").toString().equals("admin")) res = 5; 
		return res;
	}

	/**
	 * Returns the remote address of the last connected service-capable connection, or an empty
	 * string; exceptions are swallowed.
	 */
	public static String getClientAddress(IClient client) {
		String res = "";
		try {
			Iterator it = client.getConnections().iterator();
			while (it.hasNext()) {
				IConnection iConnection = (IConnection) it.next();
				if (iConnection instanceof IServiceCapableConnection && 
						iConnection.isConnected() && 
						((IServiceCapableConnection)iConnection).getRemoteAddress().toString() != "") {
					res = ((IServiceCapableConnection)iConnection).getRemoteAddress().toString();
				} 
			} 
		} catch (Exception localException) {}
		return res;
	}

	// Allows five messages within 8 seconds; beyond that the sender is held back for another 30 seconds.
	public static Boolean checkFlood(IServiceCapableConnection conn) {
		// The window starts at lastmsg and does not slide, because lastmsg stays put inside it.
		// Example: the first message after a quiet spell resets msgcount to 0, stamps lastmsg and
		// stores 1; messages two to five raise the count to 5. The sixth within 8 seconds sees 5 >
		// 4, moves lastmsg 30000 ms ahead and returns true, refusing messages until 38 seconds
		// later, and each further attempt pushes that point out again.
		long lastMsg = Long.valueOf(conn.getClient().getAttribute("lastmsg").toString()).longValue();
		int msgCount = Integer.valueOf(conn.getClient().getAttribute("msgcount").toString()).intValue();
		if (Clock.now() > lastMsg + 8000L) {
			conn.getClient().setAttribute("msgcount", Integer.valueOf(0));
			conn.getClient().setAttribute("lastmsg", Clock.now());
			msgCount = 0;
		} else {
			if (msgCount > 4) {
				conn.getClient().setAttribute("lastmsg", Clock.now() + 30000);
				// The sender is told through a flooding call with no arguments.
				conn.invoke("flooding");
				return Boolean.valueOf(true);
			} 
		} 
		conn.getClient().setAttribute("msgcount", msgCount + 1);
		return Boolean.valueOf(false);
	}

	public static int getConnectionLevel(IServiceCapableConnection conn) {
		return getUserLevel(conn.getClient());
	}

	private static VideoChatApplication instance;
	
	/**
	 * Creates an instance on the first call and returns that same one afterwards.
	 */
	public static VideoChatApplication getInstance() {
		if (instance == null)
			instance = new VideoChatApplication(); 
		return instance;
	}

	/**
	 * Indexes the connection by lowercase username and by client id, then sets the attributes the
	 * rest of the class reads, starting outside any room with cam and mic off. The client must
	 * already carry salt and invisible attributes, which are read here. Invisible users are not
	 * passed to recordLogin; every registering connection gets connected with the salt and the
	 * current room counts.
	 */
	public void registerUser(IServiceCapableConnection conn, String ID, String username, String user_type, String pic, String gender, String year, String set_profile, String allow_private, String has_movie, String country, String state, String city, String marital, String about, int votes, float rate, int userId, Vector roomPermissions, Vector blocklist, Vector buddylist) {
		this.clientIdsByName.put(username.toLowerCase(), conn.getClient().getId().toString());
		this.connections.put(conn.getClient().getId().toString(), conn);
		conn.getClient().setAttribute("ID", ID);
		conn.getClient().setAttribute("username", username);
		conn.getClient().setAttribute("room", "");
		conn.getClient().setAttribute("room_id", "");
		conn.getClient().setAttribute("user_type", user_type);
		conn.getClient().setAttribute("cam", "no");
		conn.getClient().setAttribute("mic", "no");
		conn.getClient().setAttribute("pic", pic);
		conn.getClient().setAttribute("gender", gender);
		conn.getClient().setAttribute("year", year);
		conn.getClient().setAttribute("cam_name", "");
		conn.getClient().setAttribute("set_profile", set_profile);
		conn.getClient().setAttribute("allow_private", allow_private);
		conn.getClient().setAttribute("who_view_mycam", "1");
		conn.getClient().setAttribute("has_movie", has_movie);
		conn.getClient().setAttribute("country", country);
		conn.getClient().setAttribute("state", state);
		conn.getClient().setAttribute("city", city);
		conn.getClient().setAttribute("marital", marital);
		conn.getClient().setAttribute("about", about);
		conn.getClient().setAttribute("votes", Integer.valueOf(votes));
		conn.getClient().setAttribute("rate", Float.valueOf(rate));
		// lastmsg and msgcount seed checkFlood, and unregisterUser passes loginTime to
		// setUserOffline.
		conn.getClient().setAttribute("lastmsg", Clock.now());
		conn.getClient().setAttribute("loginTime", Clock.now());
		conn.getClient().setAttribute("msgcount", Integer.valueOf(0));
		conn.getClient().setAttribute("user_id", Integer.valueOf(userId));
		conn.getClient().setAttribute("display_cam", "yes");
		conn.getClient().setAttribute("roomPermissions", roomPermissions);
		conn.getClient().setAttribute("status", "");
		conn.getClient().setAttribute("blocklist", blocklist);
		conn.getClient().setAttribute("buddylist", buddylist);
		conn.getClient().setAttribute("talk", "0");
		conn.getClient().setAttribute("ip", conn.getRemoteAddress().toString());
		String sessionHash = conn.getClient().getAttribute("salt").toString();
		if (!conn.getClient().getAttribute("invisible").equals("yes"))
			RoomManager2.getInstance().recordLogin(conn, sessionHash, username, userId); 
		conn.invoke("connected", new Object[]{sessionHash, this.roomCounts});
	}

	/**
	 * Lowers the hand first while the attributes still exist, then removes the connection and name
	 * indexes. The user is reported offline with user_id and loginTime, each -1 when missing or
	 * not numeric. Room membership is not touched here.
	 */
	public void unregisterUser(IConnection conn) {
		lowerHand((IClient)conn.getClient(), "no");
		if (this.connections.containsKey(conn.getClient().getId())) this.connections.remove(conn.getClient().getId());
		int userId = -1;
		try {
			userId = Integer.valueOf(conn.getClient().getAttribute("user_id").toString()).intValue();
		}catch (NumberFormatException localNumberFormatException1) {}
		long sTime = -1;
		try {
			sTime = Long.valueOf(conn.getClient().getAttribute("loginTime").toString()).longValue();
		}catch (NumberFormatException localNumberFormatException2) {}
		this.roomStore.setUserOffline(conn.getClient().getId(), userId, sTime);
		if (conn.getClient().hasAttribute("username") && conn.getClient().getAttribute("username") != null && conn.getClient().getAttribute("username").toString() != "") {
			String username = conn.getClient().getAttribute("username").toString().toLowerCase();
			if (this.clientIdsByName.containsKey(username.toLowerCase()))
				this.clientIdsByName.remove(username.toLowerCase());
		} 
	}

	/**
	 * The argument is used as a key of connections, which is keyed by client id.
	 */
	public void disconnectUser(String username) {
		if (this.connections.containsKey(username)) {
			IServiceCapableConnection conn = (IServiceCapableConnection)this.connections.get(username);
			unregisterUser(conn);
		} 
	}

	/**
	 * Online means registered under the lowercase name, whether or not the connection is still up.
	 */
	public Boolean isOnline(String username) {
		if (this.clientIdsByName.containsKey(username.toLowerCase()))
			return Boolean.valueOf(true); 
		return Boolean.valueOf(false);
	}

	/**
	 * Only the admin type counts here, not mod.
	 */
	public Boolean isAdminOnline(String username) {
		String lc = username.toLowerCase();
		if (isOnline(lc)) {
			String id = ((String)this.clientIdsByName.get(lc)).toString();
			if (this.connections.containsKey(id))
				if (isAdmin((IServiceCapableConnection)this.connections.get(id)))
					return Boolean.valueOf(true); 
		} 
		return Boolean.valueOf(false);
	}

	public Boolean isAdmin(IServiceCapableConnection conn) {
		if (conn.isConnected() && 
				conn.getClient().getAttribute("user_type").toString()
				.equals("admin"))
			return Boolean.valueOf(true); 
		return Boolean.valueOf(false);
	}

	/**
	 * True for connected mod and admin types alike, through isModerator.
	 */
	public Boolean isConnectedAdmin(IServiceCapableConnection conn) {
		if (conn.isConnected())
			return isModerator(conn.getClient()); 
		return Boolean.valueOf(false);
	}

	/**
	 * The connection is cast without a check, so it must be an IServiceCapableConnection.
	 */
	public Boolean isAdminConnection(IConnection connection) {
		return isConnectedAdmin((IServiceCapableConnection)connection);
	}

	/**
	 * True for the user types mod and admin.
	 */
	public Boolean isModerator(IClient client) {
		if (!client.getAttribute("user_type").toString()
				.equals("mod"))
			if (!client.getAttribute("user_type").toString()
					.equals("admin"))
				return Boolean.valueOf(false);  
		return Boolean.valueOf(true);
	}

	/**
	 * Judges the first client in the scope with that name, ignoring case; if nobody with that name
	 * is online the result is false.
	 */
	public Boolean isModeratorByName(String username) {
		String lc = username.toLowerCase();
		Iterator it = Red5.getConnectionLocal().getScope().getClients().iterator();
		while ( it.hasNext() ) {
			IClient thisClient = (IClient) it.next();
			if (getClientUsername(thisClient).equals(lc)) return isModerator(thisClient);
		} 
		return Boolean.valueOf(false);
	}

	public Boolean isPremiumConnection(IConnection connection) {
		if (connection.isConnected())
			return isPremium(connection.getClient());  
		return Boolean.valueOf(false);
	}

	/**
	 * True only for the exact premium type; mods and admins give false.
	 */
	public Boolean isPremium(IClient client) {
		if (client.getAttribute("user_type").toString()
				.equals("premium"))
			return Boolean.valueOf(true); 
		return Boolean.valueOf(false);
	}

	public Boolean isPremiumByName(String username) {
		String lc = username.toLowerCase();
		Iterator it = Red5.getConnectionLocal().getScope().getClients().iterator();
		while ( it.hasNext() ) {
			IClient thisClient = (IClient) it.next();
				if (getClientUsername(thisClient).equals(lc)) 
					return isPremium(thisClient); 
		} 
		return Boolean.valueOf(false);
	}

	/**
	 * Connections that are not service-capable, or are disconnected, count as visible.
	 */
	public Boolean isInvisibleConnection(IConnection conn) {
		if (conn instanceof IServiceCapableConnection && 
				conn.isConnected())
			return isInvisible(conn.getClient()); 
		return Boolean.valueOf(false);
	}

	public Boolean isInvisible(IClient client) {
		if (client.getAttribute("invisible").toString()
				.equals("yes"))
			return Boolean.valueOf(true); 
		return Boolean.valueOf(false);
	}

	/**
	 * A disconnected connection counts as a guest; a connected one is a guest only if its type is
	 * guest.
	 */
	public Boolean isGuest(IServiceCapableConnection conn) {
		if (conn.isConnected() && 
				!conn.getClient().getAttribute("user_type").toString()
				.equals("guest"))
			return Boolean.valueOf( false); 
		return Boolean.valueOf(true);
	}

	public Boolean hasUsername(IServiceCapableConnection conn) {
		if (conn.isConnected() && 
				conn.getClient().getAttribute("username").toString() != "")
			return Boolean.valueOf(true); 
		return Boolean.valueOf( false);
	}
	
}
