/*
 * Carries out moderation commands from chat clients: kick, kick by connection id, gag, timed ban,
 * IP ban, closing a user's camera or microphone, showing an IP, toggling invisibility, clearing
 * screens, global messages, blocking text and listing online users. handleCommand reads the
 * command and up to two parameters from the argument array and calls the matching method. Each
 * method first checks the caller's rights, either by user_type permissions in SiteSettings or by
 * admin status in ChatApplication, and answers a refusal with an "onError" call built by
 * ErrorMessages. A rule used in several places lets staff be acted on only by an admin caller and
 * never when the target is an online admin. User state lives in client attributes and the
 * ChatApplication singleton; bans, reports and login records go through RoomService.
 */
package chat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.red5.server.api.IClient;
import org.red5.server.api.IConnection;
import org.red5.server.api.service.IServiceCapableConnection;

/**
 * This class handles moderation commands sent by chat clients and answers them.
 * Many of the commands just dispatches the tasks to ChatApplication class.
 */
public class CommandHandler {
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static CommandHandler instance = null;
	private ChatApplication users = ChatApplication.getInstance();
	private RoomService moderation = RoomService.getInstance();
	private SiteSettings settings = SiteSettings.getInstance();
	
	/**
	 * The client must carry "invisible", "room", "room_id", "username" and "salt" attributes; a
	 * non-numeric "user_id" leaves userId at -1, which is still passed on to RoomService.
	 */
	private void toggleInvisible(IServiceCapableConnection connObj, String value) {
		String invi_state = connObj.getClient().getAttribute("invisible").toString();
		String prev = connObj.getClient().getAttribute("room").toString();
		String roomId = connObj.getClient().getAttribute("room_id").toString();
		String username = connObj.getClient().getAttribute("username").toString();
		String salt = connObj.getClient().getAttribute("salt").toString();
		int userId = -1;
		try {
			userId = Integer.valueOf(connObj.getClient().getAttribute("user_id").toString());
		} catch (NumberFormatException e) {
			// userId stays -1
		}
		// Asking for the state the client already has only returns an error, and nothing changes.
		if(invi_state.equals(value)) {
			connObj.invoke("onError", new Object[]{ErrorMessages.format("invisible", "already", value)});
			return;
		}
		
		// change visible state
		if(value.equals("no")) {
			connObj.getClient().setAttribute("invisible", "no");
			// The "room" attribute is blanked before the user rejoins the previous room prev, then
			// the connect broadcast and the login record follow.
			connObj.getClient().setAttribute("room", "");
			users.joinRoom(connObj, prev, "yes", roomId, "");
			users.broadcastUserConnect(username);
			RoomService.getInstance().setInvisible(userId, 0);
			RoomService.getInstance().userLogin(connObj, salt, username, userId);
		} else {
			connObj.getClient().setAttribute("invisible", "yes");
			// Becoming invisible leaves the room, refreshes that room's count and sends the caller
			// a fresh user list, then records a logout for this client id.
			users.leaveRoom(connObj.getClient(), "dc");
			users.updateRoomCount(prev);
			ChatHandler.getInstance().sendUserList(connObj);
			
			RoomService.getInstance().setInvisible(userId, 1);
			RoomService.getInstance().userLogout(connObj.getClient().getId(), userId, -1L);
		}
	}
	
	private void clearScreens(IServiceCapableConnection connObj) {
		String room = connObj.getClient().getAttribute("room").toString();
		// Needs the "allow_clear_screen" permission for the caller's user_type.
		if(!SiteSettings.getInstance().hasPermission(connObj.getClient().getAttribute("user_type").toString(), "allow_clear_screen")) {
			connObj.invoke("onError", new Object[]{ErrorMessages.format("access", "no_access", "")});
			return;
		}
		
		ChatHandler.getInstance().clearHistory(room);
		
		// Report type 4 records who cleared the room, from which address, and which room.
		moderation.insertReport(
				 4,
				 connObj.getClient().getAttribute("username").toString(),
				 connObj.getRemoteAddress().toString(),
				 room,
				 ""				
				);
		
		// History is already cleared and the report written before this loop, so an exception
		// swallowed here only cuts short the clearScreen calls.
		try {
			Set<IClient> clients = connObj.getScope().getClients();
			Iterator<IClient> iterator = clients.iterator();
			
			while(iterator.hasNext()) {
				IClient client = iterator.next();
				// Comparing from room's side means a client without a "room" attribute just does
				// not match.
				if(room.equals(client.getAttribute("room"))) {
					ChatApplication.invokeOnClient(client, "clearScreen", new Object[]{});
				}
			}
		} catch (Exception e) {
		}
	}

	private void globalMessage(IServiceCapableConnection connObj, String username, String text) {
		// Admins only; text is cut to 300 characters.
		if(!ChatApplication.getInstance().isAdmin(connObj)) {
			connObj.invoke("onError", new Object[]{ErrorMessages.format("access", "no_access", "")});
			return;
		}
				
		if(text.length() > 300) {
			text = text.substring(0, 300);
		}
		
		String room = connObj.getClient().getAttribute("room").toString();
		
		HashMap<String, String> msgObj = new HashMap<String, String>();
		msgObj.put("username", connObj.getClient().getAttribute("username").toString());
		msgObj.put("message", username);
		msgObj.put("text", text);
		msgObj.put("room", room);
		msgObj.put("type", "global_msg");
		
		// Sent to every client in the scope regardless of room, and not added to any room history.
		Set<IClient> clients = connObj.getScope().getClients();
		Iterator<IClient> iterator = clients.iterator();
		
		while(iterator.hasNext()) {
			IClient client = iterator.next();
			ChatApplication.invokeOnClient(client, "onGlobalMessage", new Object[]{msgObj});
		}
		
		if(SiteSettings.getInstance().getValue("enable_log").equals("yes")) {
			RoomService.getInstance().addChatLog(
					connObj.getClient(),
					room,
					text,
					""
			);
		}
	}
	
	private void blockText(IServiceCapableConnection connObj, String value) {
		// Admins only; the block applies to the caller's current room with the given value.
		if(!ChatApplication.getInstance().isAdmin(connObj)) {
			connObj.invoke("onError", new Object[]{ErrorMessages.format("access", "no_access", "")});
			return;
		}
		String room = connObj.getClient().getAttribute("room").toString();		
		users.setTextBlocked(connObj, room, value);
	}
	
	/**
	 * Show users of all rooms
	 * @param connObj
	 */
	private void showOnlineUsers(IServiceCapableConnection connObj) {
		if(!settings.hasPermission(connObj.getClient().getAttribute("user_type").toString(), "allow_view_online_users")) {
			connObj.invoke("onError", new Object[]{ErrorMessages.format("access", "no_access", "")});
			return;
		}
		
		// Lists all clients in the scope, not only the caller's room, each with its connection id
		// and, only with the "show_ip" permission, its address.
		Vector<HashMap> userList = new Vector<HashMap>();
		Set<IClient> clients = connObj.getScope().getClients();
		Iterator<IClient> iterator = clients.iterator();
		
		while(iterator.hasNext()) {
			IClient client = iterator.next();
			HashMap profile = users.buildProfile(client);
			profile.put("conn_id", client.getId());
			if(settings.hasPermission(connObj.getClient().getAttribute("user_type").toString(), "show_ip")) {
				profile.put("ip_address", ChatApplication.getClientAddress(client));
			} else {
				profile.put("ip_address", "");
			}
			userList.add(profile);
		}
		
		connObj.invoke("onAdminOnlineUsers", new Object[]{userList});
	}

	/**
	 * Lazily created shared instance.
	 */
	public static CommandHandler getInstance() {
		if(instance == null) {
			instance = new CommandHandler();
		}
		return instance;
	}

	/**
	 * Kicks the client with the given id; with ban set, its address is banned too.
	 */
	private void kickById(IServiceCapableConnection connObj, String kickID, Boolean ban) {
		// Finds the first client in the scope whose id equals kickID.
		Boolean isOnline = false;
		
		IClient kickClient = null;
		Set<IClient> clients = connObj.getScope().getClients();
		Iterator<IClient> iterator = clients.iterator();
		while(iterator.hasNext()) {
			IClient client = iterator.next();
			if(client.getId().equals(kickID)) {
				isOnline = true;
				kickClient = client;
				break;
			}
		}
		
		if(!isOnline) {
			connObj.invoke("onError", new Object[]{ErrorMessages.format("kick", "not_online", kickID)});
			return;
		}
		
		String username = ChatApplication.getUsernameOf(kickClient);
		
	
		// An IP ban is added only when ban is set and the target has no username, is not staff, or
		// the caller is an admin and the target is not an online admin; otherwise the kick goes on
		// without it.
		if(ban && (username.equals("") || !users.isStaffByName(username) || (users.isAdmin(connObj) && !users.isAdminOnline(username)))) {
			String remote_address = ChatApplication.getClientAddress(kickClient);
			// If the target shares the caller's address, the caller gets an error but the kick
			// below still runs; an empty address is never banned.
			if(connObj.getRemoteAddress().toString().equals(remote_address)) {
				connObj.invoke("onError", new Object[]{ErrorMessages.format("ban", "kick_self_ip", username)});
			} else if(!remote_address.equals("")) {
				moderation.banIp(remote_address);
			}
		}
		
		// A named target goes through kick, which applies the rank checks; an unnamed client is
		// told the reason and disconnected here.
		if(ChatApplication.getUsernameOf(kickClient) != "") {
			kick(connObj, ChatApplication.getUsernameOf(kickClient), ban);
		} else {
			if(ban) {
				ChatApplication.invokeOnClient(kickClient, "onDisconnect", new Object[]{"dc_kick_ban"});
			} else {
				ChatApplication.invokeOnClient(kickClient, "onDisconnect", new Object[]{"dc_kick"});
			}
			kickClient.disconnect();
		}
	}
	
	/**
	 * Kicks the online user with the given name.
	 */
	private void kick(IServiceCapableConnection connObj, String username, Boolean ban) {
		// Checks run in order: online, premium needing "allow_kick_premium", then staff rank.
		if(users.isOnline(username)) {
			
			if(users.isPremiumByName(username) && !SiteSettings.getInstance().hasPermission(connObj.getClient().getAttribute("user_type").toString(), "allow_kick_premium")) {
				connObj.invoke("onError", new Object[]{ErrorMessages.format("kick", "kick_premium", username)});
				return;
			}
			
			if(users.isStaffByName(username)) {
				// An admin kicking staff who is not an online admin disconnects with "dc_kick" at
				// once, with no report, no room notice and no ban reason even when ban is set.
				if(users.isAdmin(connObj) && !users.isAdminOnline(username)) {
					// staff is kicked without a report
					users.disconnectByName(username, "dc_kick");
					return;
				} else {
					connObj.invoke("onError", new Object[]{ErrorMessages.format("kick", "kick_moderator", username)});
					return;
				}
			} else {
				// notify the other users of the room
				Set<IClient> clients = connObj.getScope().getClients();
				Iterator<IClient> iterator = clients.iterator();
				while(iterator.hasNext()) {
					IClient client = iterator.next();
					// Every client in the scope needs a "room" attribute; the others in the
					// kicker's room receive the kicker's and target's names.
					if(
						client.getAttribute("room").toString()
						.equals(connObj.getClient().getAttribute("room").toString())
						&& 
						!ChatApplication
						.getUsernameOf(client)
						.equals(username)
					) {
						ChatApplication.invokeOnClient(client, "onUserKick", new Object[]{connObj.getClient().getAttribute("username").toString(), username});
					}
				}
			}
			
			// Report type 2 records the kicker, the kicker's address, the target and the target's
			// address.
			moderation.insertReport(
					 2,
					 connObj.getClient().getAttribute("username").toString(),
					 connObj.getRemoteAddress().toString(),
					 username,
					 users.getIpByUsername(username)
					);
			
			if(ban) {
				users.disconnectByName(username, "dc_kick_ban");
			} else {
				users.disconnectByName(username, "dc_kick");
			}
		} else {			
			connObj.invoke("onError", new Object[]{ErrorMessages.format("kick", "not_online", username)});
		}
	}
	
	
	private void gag(IServiceCapableConnection connObj, String username, String minute_string) {
		// Minutes are parsed before anything else, so a bad number is rejected even for an offline
		// user; negative or zero values are not rejected here.
		int minute_i;
		try {
			minute_i = Integer.parseInt(minute_string);
		} catch (NumberFormatException e) {
			connObj.invoke("onError", new Object[]{ErrorMessages.format("ban", "invalid_time", username)});
			return;
		}
		
		if(users.isOnline(username)) {
			
			if(users.isPremiumByName(username) && !SiteSettings.getInstance().hasPermission(connObj.getClient().getAttribute("user_type").toString(), "allow_kick_premium")) {
				connObj.invoke("onError", new Object[]{ErrorMessages.format("kick", "kick_premium", username)});
				return;
			}
			
			// Staff can be gagged only by an admin and only when the target is not an online
			// admin.
			if(users.isStaffByName(username)) {
				if(users.isAdmin(connObj) && !users.isAdminOnline(username)) {
					// allowed to gag
				} else {
					connObj.invoke("onError", new Object[]{ErrorMessages.format("kick", "kick_moderator", username)});
					return;
				}
			}
			
			
			users.gagUser(username, minute_i);
		} else {
			connObj.invoke("onError", new Object[]{ErrorMessages.format("kick", "not_online", username)});
		}
		
	}
	
	/**
	 * Bans the user for the given time and kicks him.
	 */
	public void ban(IServiceCapableConnection connObj, String username, String minute_string) {
		// Refuses staff unless the caller is an admin, and refuses any online admin target.
		if((users.isStaffByName(username) && !users.isAdmin(connObj)) || users.isAdminOnline(username)) {
			connObj.invoke("onError", new Object[]{ErrorMessages.format("ban", "kick_moderator", username)});
		} else {
			
			if(users.isPremiumByName(username) && !SiteSettings.getInstance().hasPermission(connObj.getClient().getAttribute("user_type").toString(), "allow_kick_premium")) {
				connObj.invoke("onError", new Object[]{ErrorMessages.format("kick", "kick_premium", username)});
				return;
			}
			
			int minute = 0;
			try {
				// The timed ban is stored before the kick, so for a user who is offline the ban is
				// still recorded and kick then answers "not_online"; the kick uses ban=false, so
				// the disconnect reason is "dc_kick".
				minute = Integer.parseInt(minute_string);
				
				// record the ban with its duration
				moderation.setTimelyBan(username, minute);
				
				// do the kick
				kick(connObj, username, false);
			} catch (NumberFormatException e) {
				connObj.invoke("onError", new Object[]{ErrorMessages.format("ban", "invalid_time", username)});
			}
			
			
		}
	}
	
	public void getIp(IServiceCapableConnection connObj, String username) {
		// Without "show_ip" the call returns with no answer; the user must be findable by name and
		// have a "country_name" attribute.
		if(!SiteSettings.getInstance().hasPermission(connObj.getClient().getAttribute("user_type").toString(), "show_ip")) {
			return;
		}
		connObj.invoke("onIP", new Object[]{
				username,
				ChatApplication.getInstance().getIpByUsername(username),
				ChatApplication.findClientByUsername(username).getAttribute("country_name").toString()
		});
	}
	
	public void banIp(IServiceCapableConnection connObj, String username) {
		// The address is looked up before the rank check; a target sharing the caller's address is
		// not banned, but is still kicked with ban set.
		String ip = ChatApplication.getInstance().getIpByUsername(username);
		if((users.isStaffByName(username) && !users.isAdmin(connObj)) || users.isAdminOnline(username)) {
			connObj.invoke("onError", new Object[]{ErrorMessages.format("ban", "kick_moderator", username)});
		} else {
			if(connObj.getRemoteAddress().toString().equals(ip)) {
				connObj.invoke("onError", new Object[]{ErrorMessages.format("ban", "kick_self_ip", username)});
			} else {
				moderation.banIp(ip);
			}
			kick(connObj, username, true);
		}
	}
	
	/**
	 * Staff targets follow the admin rule; others need only to be online, and premium status is
	 * not checked here.
	 */
	public void closeCam(IServiceCapableConnection connObj, String username) {
		if(users.isOnline(username)) {
			Boolean doIt = false;
			IClient client = ChatApplication.findClientByUsername(username);
			if(users.isStaffByName(username)) {
				if(users.isAdmin(connObj) && !users.isAdminOnline(username)) {
					doIt = true;
				} else {
					connObj.invoke("onError", new Object[]{ErrorMessages.format("kick", "closecam_moderator", username)});
				}
			} else {
				doIt = true;
			}
			
			if(doIt) {
				// Every service-capable connection of the target client gets "onCamClose".
				Set<IConnection> connections = client.getConnections();
				Iterator<IConnection> iterator = connections.iterator();
				while(iterator.hasNext()) {
					IConnection conn = iterator.next();
					if(conn instanceof IServiceCapableConnection) {
						((IServiceCapableConnection) conn).invoke("onCamClose");
					}
				}
			}
		} else {
			connObj.invoke("onError", new Object[]{ErrorMessages.format("kick", "not_online", username)});
		}
	}

	/**
	 * argv[1] and argv[2] are used without a null check, so a null argument throws; each command
	 * below is tested in turn and needs the parameters it checks to be non-empty.
	 */
	public void handleCommand(IServiceCapableConnection connObj,
			Object[] argv) {

		String command = argv[0].toString();
		String param = "";
		String param2 = "";
		if(argv.length > 1) {
			param = argv[1].toString();
		}
		if(argv.length > 2) {
			param2 = argv[2].toString();
		}
		
		if(command.equals("kick") && param != "") {
			this.kick(connObj, param, false);
		}
		
		if(command.equals("kick_id") && param != "" && param2 != "") {
			// The ban is applied only when param2 is exactly "yes".
			Boolean ban = false;
			if(param2.equals("yes")) {
				ban = true;
			}
			this.kickById(connObj, param, ban);
		}
		
		if(command.equals("gag") && param != "" && param2 != "") {
			this.gag(connObj, param, param2);
		}

		if(command.equals("ban") && param != "" && param2 != "") {
			this.ban(connObj, param, param2);
		}
		
		if(command.equals("banip") && param != "") {
			this.banIp(connObj, param);
		}
		
		if(command.equals("closecam") && param != "") {
			this.closeCam(connObj, param);
		}
		
		if(command.equals("closemic") && param != "") {
			this.closeMic(connObj, param);
		}
		
		if(command.equals("getip") && param != "") {
			this.getIp(connObj, param);
		}
		
		if(command.equals("invisible") && param != "") {
			this.toggleInvisible(connObj, param);
		}
		
		if(command.equals("takeMic") && param != "" && param2 != "") {
			// Same staff and online-admin rule as ban before handing the mic action to
			// ChatApplication.
			if(
					(users.isStaffByName(param) && !users.isAdmin(connObj)) || users.isAdminOnline(param)
			) {
				connObj.invoke("onError", new Object[]{ErrorMessages.format("ban", "no_access", param)});
			} else {
				users.handleMicAction(connObj, param, param2);
			}
		}
		
		if(command.equals("clearAllScreens")) {
			this.clearScreens(connObj);
		}
		
		if(command.equals("globalmsg") && param != "") {
			this.globalMessage(connObj, param, param2);
		}
		
		if(command.equals("blockText") && param != "") {
			this.blockText(connObj, param);
		}
		if(command.equals("online_users")) {
			this.showOnlineUsers(connObj);
		}
	}

	/**
	 * Mirrors closeCam but sends "onMicClose", and staff refusals reuse the "closecam_moderator"
	 * message.
	 */
	public void closeMic(IServiceCapableConnection connObj, String username) {
		if(users.isOnline(username)) {
			Boolean doIt = false;
			IClient client = ChatApplication.findClientByUsername(username);
			if(users.isStaffByName(username)) {
				if(users.isAdmin(connObj) && !users.isAdminOnline(username)) {
					doIt = true;
				} else {
					connObj.invoke("onError", new Object[]{ErrorMessages.format("kick", "closecam_moderator", username)});
				}
			} else {
				doIt = true;
			}
			
			if(doIt) {
				Set<IConnection> connections = client.getConnections();
				Iterator<IConnection> iterator = connections.iterator();
				while(iterator.hasNext()) {
					IConnection conn = iterator.next();
					if(conn instanceof IServiceCapableConnection) {
						((IServiceCapableConnection) conn).invoke("onMicClose");
					}
				}
			}
		} else {
			connObj.invoke("onError", new Object[]{ErrorMessages.format("kick", "not_online", username)});
		}
	}
}
