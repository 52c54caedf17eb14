package app.chat3;

import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import org.red5.server.api.IClient;
import org.red5.server.api.IConnection;
import org.red5.server.api.service.IServiceCapableConnection;

public class AdminCommands {
	private static AdminCommands instance = null;
	private ChatServer userRegistry = ChatServer.getInstance();
	private ChatApplication2 chatLogger = ChatApplication2.getInstance();
	private SettingsCache permissions = SettingsCache.getInstance();
	
	public void handleAdminCommand(IServiceCapableConnection connection, Object[] params) {
		String command = params[0].toString();
		String username = "";

		// parse the target of this command
		if (params.length > 1) {
			username = params[1].toString();
		}

		String additional1 = "";

		if (params.length > 2) {
			additional1 = params[2].toString();
		}

		// kick
		if (command.equals("kick")) {
			if (!username.equals("")) {
				kickUser(connection, username, false);
			}
		}

		if (command.equals("kick_id")) {
			if (!username.equals("") && !additional1.equals("")) {
				Boolean preventRejoin = false;

				if (additional1.equals("yes")) {
					preventRejoin = true;
				}
				disconnectClient(connection, username, preventRejoin);
			}
		}

		// gag
		if (command.equals("gag")) {
			if (!username.equals("") && !additional1.equals("")) {
				gagUser(connection, username, additional1);
			}
		}

		// ban
		if (command.equals("ban")) {
			if (!username.equals("") && !additional1.equals("")) {
				banUser(connection, username, additional1);
			}
		}

		// ban ip
		if (command.equals("banip")) {
			if (!username.equals("")) {
				banIp(connection, username);
			}
		}

		// close the camera of this user
		if (command.equals("closecam")) {
			if (!username.equals("")) {
				closeCam(connection, username);
			}
		}

		// close all microfons from this user
		if (command.equals("closemic")) {
			if (!username.equals("")) {
				closeMic(connection, username);
			}
		}

		// get user's ip
		if (command.equals("getip")) {
			if (!username.equals("")) {
				showIp(connection, username);
			}
		}

		// switch user access to invisible mode
		if (command.equals("invisible")) {
			if (!username.equals("")) {
				setInvisible(connection, username);
			}
		}

		// handle microfon permissons
		if (command.equals("takeMic")) {
			if (!username.equals("") && !additional1.equals("")) {
				// only admins may handle the microfon of moderators, and nobody the one of admins
				if ((this.userRegistry.isModOrAdminByName(username) && !this.userRegistry.isAdmin(connection)) || this.userRegistry.isAdminOnline(username)) {
					HashMap<String, String> data = ChatUtils.buildErrorMap("ban", "no_access", username);
					connection.invoke("onError", new Object[] {data});
				} else {
					this.userRegistry.handleMicAction(connection, username, additional1);
				}
			}
		}

		if (command.equals("clearAllScreens")) {
			clearScreens(connection);
		}

		// handle sending global messages from this admin account
		if (command.equals("globalmsg")) {
			if (username != "") {
				sendGlobalMessage(connection, username, additional1);
			}
		}

		// block this user permanently from sending text messages
		if (command.equals("blockText")) {
			if (!username.equals("")) {
				blockText(connection, username);
			}
		}

		// show complete list of online users in the website with their ip address
		// and user id
		if (command.equals("online_users")) {
			showOnlineUsers(connection);
		}
	}
	
	private void disconnectClient(IServiceCapableConnection connection, String connId, Boolean noRejoin) {
		IClient client = null;
		
		for (IClient searchClient : (Set<IClient>)connection.getScope().getClients()) {
			if (searchClient.getId().equals(connId)) {
				client = searchClient;
				break;
			}
		}
		
		if (client == null) {
			HashMap<String, String> data = ChatUtils.buildErrorMap("kick", "not_online", connId);
			connection.invoke("onError", new Object[] {data});
		} else {
			String username = userRegistry.getClientUsername(client);
			
			// only admins may ban moderators, and nobody an admin
			if (noRejoin == true && !username.equals("") && ((userRegistry.isModOrAdminByName(username) && !userRegistry.isAdmin(connection))
					|| userRegistry.isAdminOnline(username))) {
				HashMap<String, String> data = ChatUtils.buildErrorMap("ban", "kick_moderator", username);
				connection.invoke("onError", new Object[] {data});
				return;
			}
			
			// add this ip address in the banlist if needed
			if (noRejoin == true) {
				String clientIp = userRegistry.getRemoteAddressOf(client);
				if (connection.getRemoteAddress().toString().equals(clientIp)) {
					HashMap<String, String> data = ChatUtils.buildErrorMap("ban", "kick_self_ip", username);
					connection.invoke("onError", new Object[] {data});
				} else {
					if (!clientIp.equals("")) {
						chatLogger.banIp(clientIp);
					}
				}
			}
			
			if (!userRegistry.getClientUsername(client).equals("")) {
				kickUser(connection, userRegistry.getClientUsername(client), noRejoin);
			} else {
				if (noRejoin == true) {
					userRegistry.invokeOnClient(client, "onDisconnect", new Object[] {"dc_kick_ban"});
				} else {
					userRegistry.invokeOnClient(client, "onDisconnect", new Object[] {"dc_kick"});
				}
				
				client.disconnect();
			}
		}
	}

	private void kickUser(IServiceCapableConnection connection, String username, Boolean preventRejoin) {
		if (userRegistry.isUserOnline(username)) {
			if (userRegistry.isPremiumByName(username)) {
				if (SettingsCache.getInstance().hasPermission(connection.getClient().getAttribute("user_type").toString(), "allow_kick_premium") == false) {
					// this admin user doesn't have permission to kick premium users
					HashMap<String, String> data = ChatUtils.buildErrorMap("kick", "kick_premium", username);
					connection.invoke("onError", new Object[] {data});
					return;
				}
			}

			// check if the other user is a mod
			if (userRegistry.isModOrAdminByName(username) == false) {
				// this is a lower type user so can kick it
				
				// notify all users in this room about this kick event
				for (IClient client : (Set<IClient>)connection.getScope().getClients()) {
					if (client.getAttribute("room").toString().equals(connection.getClient().getAttribute("room").toString())
							&& userRegistry.getClientUsername(client).equals(username) == false) {
						userRegistry.invokeOnClient(client, "onUserKick", new Object[] {connection.getClient().getAttribute("username").toString(),
								username});
					}
				}
				
				// add this online report to database
				chatLogger.addReport(2, connection.getClient().getAttribute("username").toString(),
						connection.getRemoteAddress().toString(), username, userRegistry.getIpByName(username));
				
				if (preventRejoin == true) {
					// kick user with the ban reason
					userRegistry.disconnectUser(username, "dc_kick_ban");
				} else {
					userRegistry.disconnectUser(username, "dc_kick");
				}

			} else {
				// this user is moderator. Only admin users are allowed to kick moderators
				if ((userRegistry.isAdmin(connection) == true) && (userRegistry.isAdminOnline(username) == false)) {
					userRegistry.disconnectUser(username, "dc_kick");
				} else {
					HashMap<String, String> data = ChatUtils.buildErrorMap("kick", "kick_moderator", username);
					connection.invoke("onError", new Object[] {data});
				}
			}
		} else {
			// the user is not online
			HashMap<String, String> data = ChatUtils.buildErrorMap("kick", "not_online", username);
			connection.invoke("onError", new Object[] {data});
		}
	}
	
	private void gagUser(IServiceCapableConnection connection, String username, String minutes) {
		int banMinutes = 1;
		
		try {
			banMinutes = Integer.parseInt(minutes);
		} catch(NumberFormatException exception) {
			// invalid value for the ban time
			HashMap<String, String> data = ChatUtils.buildErrorMap("ban", "invalid_time", username);
			connection.invoke("onError", new Object[] {data});
			return;
		}
		
		if (userRegistry.isUserOnline(username)) {
			if (userRegistry.isPremiumByName(username)) {
				if (SettingsCache.getInstance().hasPermission(connection.getClient().getAttribute("user_type").toString(), "allow_kick_premium") == false) {
					// this admin user doesn't have permission to gag premium users
					HashMap<String, String> data = ChatUtils.buildErrorMap("kick", "kick_premium", username);
					connection.invoke("onError", new Object[] {data});
					return;
				}
			}
			
			if (userRegistry.isModOrAdminByName(username)) {
				// this is moderator
				if ((userRegistry.isAdmin(connection)) && (userRegistry.isAdminOnline(username) == false)) {
					// admin users are allowed to modify moderators
					userRegistry.gagUser(username, banMinutes);
				} else {
					// moderators can't gag moderators, only admin users can
					HashMap<String, String> data = ChatUtils.buildErrorMap("kick", "kick_moderator", username);
					connection.invoke("onError", new Object[] {data});
				}
			} else {
				// this is a normal user
				userRegistry.gagUser(username, banMinutes);
			}
		} else {
			HashMap<String, String> data = ChatUtils.buildErrorMap("kick", "not_online", username);
			connection.invoke("onError", new Object[] {data});
		}
	}
	
	public void banUser(IServiceCapableConnection connection, String username, String minutes) {
		// moderators are allowed to ban normal users only
		if ((userRegistry.isModOrAdminByName(username) && !userRegistry.isAdmin(connection))
				|| userRegistry.isAdminOnline(username)) {
			// the handled user is moderator
			HashMap<String, String> data = ChatUtils.buildErrorMap("ban", "kick_moderator", username);
			connection.invoke("onError", new Object[] {data});
		} else {
			// this is not a moderator
			if (userRegistry.isPremiumByName(username)) {
				// check if this user has permission to ban premium users
				if (SettingsCache.getInstance().hasPermission(connection.getClient().getAttribute("user_type").toString(), "allow_kick_premium") == false) {
					// this user doesn't have permission to kick premium users
					HashMap<String, String> data = ChatUtils.buildErrorMap("kick", "kick_premium", username);
					connection.invoke("onError", new Object[] {data});
					return;
				}
			}
			
			// ban the handled user
			
			int bannedMinutes = 0;
			
			// validate the value from the minutes
			try {
				bannedMinutes = Integer.parseInt(minutes);
			} catch(NumberFormatException exception) {
				// invalid value for the ban time
				HashMap<String, String> data = ChatUtils.buildErrorMap("ban", "invalid_time", username);
				connection.invoke("onError", new Object[] {data});
				return;
			}
			
			// ban this user now in the database
			chatLogger.setTimelyBan(username, bannedMinutes);
			
			// disconnect him now
			kickUser(connection, username, false);
		}
	}
	
	public void showIp(IServiceCapableConnection connection, String username) {
		if (SettingsCache.getInstance().hasPermission(connection.getClient().getAttribute("user_type").toString(), "show_ip")) {
			if (!userRegistry.isUserOnline(username)) {
				HashMap<String, String> data = ChatUtils.buildErrorMap("kick", "not_online", username);
				connection.invoke("onError", new Object[] {data});
				return;
			}
			connection.invoke("onIP", new Object[] {username, ChatServer.getInstance().getIpByName(username),
					userRegistry.findClientByName(username).getAttribute("country_name").toString()});
		}
	}
	
	public void banIp(IServiceCapableConnection connection, String username) {
		String ip = ChatServer.getInstance().getIpByName(username);
		
		// check if this user is a moderator
		if ((userRegistry.isModOrAdminByName(username) && !userRegistry.isAdmin(connection))
				|| userRegistry.isAdminOnline(username)) {
			HashMap<String, String> data = ChatUtils.buildErrorMap("ban", "kick_moderator", username);
			connection.invoke("onError", new Object[] {data});
		} else {
			// check if this admin user wants to ban his own ip address
			if (connection.getRemoteAddress().toString().equals(ip)) {
				HashMap<String, String> data = ChatUtils.buildErrorMap("ban", "kick_self_ip", username);
				connection.invoke("onError", new Object[] {data});
			} else {
				chatLogger.banIp(ip);
			}
			
			// disconnect this user now
			kickUser(connection, username, true);
		}
	}
	
	public void closeCam(IServiceCapableConnection connection, String username) {
		if (userRegistry.isUserOnline(username) == true) {
			Boolean allowed = false;
			
			// find the handled client
			IClient client = userRegistry.findClientByName(username);
			
			// check if the handled user is moderator
			if (userRegistry.isModOrAdminByName(username)) {
				// this is a moderator
				if ((userRegistry.isAdmin(connection) == true) && (userRegistry.isAdminOnline(username) == false)) {
					// admins are allowed to close all cameras of moderators
					allowed = true;
				} else {
					HashMap<String, String> data = ChatUtils.buildErrorMap("kick", "closecam_moderator", username);
					connection.invoke("onError", new Object[] {data});
				}
			} else {
				// allowed to close camera for normal users by moderators
				allowed = true;
			}
			
			if (allowed) {
				// now close each open camera stream for this user
				for (IConnection clientConnection : (Set<IConnection>)client.getConnections()) {
					if (clientConnection instanceof IServiceCapableConnection) {
						((IServiceCapableConnection)clientConnection).invoke("onCamClose");
					}
				}
			}
		} else {
			HashMap<String, String> data = ChatUtils.buildErrorMap("kick", "not_online", username);
			connection.invoke("onError", new Object[] {data});
		}
	}
	
	public void closeMic(IServiceCapableConnection connection, String username) {
		if (userRegistry.isUserOnline(username) == true) {
			Boolean allowed = false;
			
			// find the handled client
			IClient client = userRegistry.findClientByName(username);
			
			// check if the handled user is moderator
			if (userRegistry.isModOrAdminByName(username)) {
				// this is a moderator
				if ((userRegistry.isAdmin(connection) == true) && (userRegistry.isAdminOnline(username) == false)) {
					// admins are allowed to close all microfons of moderators
					allowed = true;
				} else {
					HashMap<String, String> data = ChatUtils.buildErrorMap("kick", "closecam_moderator", username);
					connection.invoke("onError", new Object[] {data});
				}
			} else {
				// allowed to close microfon for normal users by moderators
				allowed = true;
			}
			
			if (allowed) {
				// now close each open microfon stream for this user
				for (IConnection clientConnection : (Set<IConnection>)client.getConnections()) {
					if (clientConnection instanceof IServiceCapableConnection) {
						((IServiceCapableConnection)clientConnection).invoke("onMicClose");
					}
				}
			}
		} else {
			HashMap<String, String> data = ChatUtils.buildErrorMap("kick", "not_online", username);
			connection.invoke("onError", new Object[] {data});
		}
	}
	
	private void setInvisible(IServiceCapableConnection connection, String invisible) {
		// check if the saved invisible mode is different than the one from the user's request
		String currentState = connection.getClient().getAttribute("invisible").toString();
		String lastRoom = connection.getClient().getAttribute("room").toString();
		String roomId = connection.getClient().getAttribute("room_id").toString();
		String username = connection.getClient().getAttribute("username").toString();
		
		int userId = -1;
		
		try {
			userId = Integer.valueOf(connection.getClient().getAttribute("user_id").toString());
		} catch(NumberFormatException exception) {
		}
		
		String salt = connection.getClient().getAttribute("salt").toString();
		
		if (currentState.equals(invisible) == false) {
			if (invisible.equals("no")) {
				// remove the invisible status of this user
				connection.getClient().setAttribute("invisible", "no");
				connection.getClient().setAttribute("room", "");
				
				// send now the user connect event and register this user in the room again
				userRegistry.joinRoom(connection, lastRoom, "yes", roomId, "");
				userRegistry.broadcastUserConnect(username);
				
				// update the online log status of this user
				ChatApplication2.getInstance().setInvisible(userId, 0);
				
				// re-save the online status of this user in the database
				ChatApplication2.getInstance().userLogin(connection, salt, username, userId);
			} else {
				// set this user as invisible
				connection.getClient().setAttribute("invisible", "yes");
				userRegistry.leaveRoom(connection.getClient(), "dc");
				userRegistry.updateRoomCount(lastRoom);
				
				// remove this user from the saved chat history
				ChatHistory.getInstance().removeUser(connection);
				
				// update the online log status of this user
				ChatApplication2.getInstance().setInvisible(userId, 1);
				
				// clear the online log of this user's current session
				ChatApplication2.getInstance().userLeft(connection.getClient().getId(), userId, -1L);
			}
		} else {
			// the invisible state is the same as the received one from the user
			HashMap<String, String> data = ChatUtils.buildErrorMap("invisible", "already", invisible);
			connection.invoke("onError", new Object[] {data});
		}
	}
	
	private void clearScreens(IServiceCapableConnection connection) {
		// get the name of the room
		String room = connection.getClient().getAttribute("room").toString();
		
		// check if this user has permission to clear screen
		if (SettingsCache.getInstance().hasPermission(connection.getClient().getAttribute("user_type").toString(), "allow_clear_screen") == false) {
			// this user doesn't have permission to clear screen
			HashMap<String, String> data = ChatUtils.buildErrorMap("access", "no_access", "");
			connection.invoke("onError", new Object[] {data});
			return;
		}
		
		// clear the saved chat history for this room
		ChatHistory.getInstance().clearHistory(room);
		
		// add this chat clear event to the database report
		chatLogger.addReport(4, connection.getClient().getAttribute("username").toString(),
				connection.getRemoteAddress().toString(), room, "");
		
		// clear each chat screen
		try {
			for (IClient client : (Set<IClient>)connection.getScope().getClients()) {
				if (room.equals(client.getAttribute("room"))) {
					userRegistry.invokeOnClient(client, "clearScreen", new Object[] {});
				}
			}
		} catch(Exception e) {
			
		}
	}
	
	private void sendGlobalMessage(IServiceCapableConnection connection, String link, String message) {
		// check this user to be admin
		if (ChatServer.getInstance().isAdmin(connection) == false) {
			// no access to send global messages
			HashMap<String, String> data = ChatUtils.buildErrorMap("access", "no_access", "");
			connection.invoke("onError", new Object[] {data});
			return;
		}
		
		if (message.length() > 300) {
			message = message.substring(0, 300);
		}
		
		String room = connection.getClient().getAttribute("room").toString();
		
		// build the message to send to the clients
		HashMap map = new HashMap<String,String>();
		
		map.put("username", connection.getClient().getAttribute("username").toString());
		map.put("message", link);
		map.put("text", message);
		map.put("room", room);
		map.put("type", "global_msg");
		
		// broadcast this global message to all users
		for (IClient client : (Set<IClient>)connection.getScope().getClients()) {
			userRegistry.invokeOnClient(client, "onGlobalMessage", new Object[] {map});
		}
		
		// save this message to the database if that option is enabled
		if (SettingsCache.getInstance().getSetting("enable_log").equals("yes")) {
			ChatApplication2.getInstance().addChatMessage(connection.getClient(), room, message, "");
		}
	}
	
	private void blockText(IServiceCapableConnection connection, String username) {
		// check if this user to be admin
		if (ChatServer.getInstance().isAdmin(connection) == false) {
			// the user is not an administrator, prevent blocking text
			HashMap<String, String> data = ChatUtils.buildErrorMap("access", "no_access", "");
			connection.invoke("onError", new Object[] {data});
			return;
		}
		
		String room = connection.getClient().getAttribute("room").toString();
		userRegistry.setTextBlocked(connection, room, username);
	}
	
	private void showOnlineUsers(IServiceCapableConnection connection) {
		if (permissions.hasPermission(connection.getClient().getAttribute("user_type").toString(), "allow_view_online_users") == false) {
			// the user is not allowed to see online users' list
			HashMap<String, String> data = ChatUtils.buildErrorMap("access", "no_access", "");
			connection.invoke("onError", new Object[] {data});
			return;
		}
		
		// loop through all online users and send theirs information to the client
		Vector users = new Vector();
		
		for (IClient client : (Set<IClient>)connection.getScope().getClients()) {
			HashMap map = userRegistry.getClientProfile(client);
			map.put("conn_id", client.getId());
			if (permissions.hasPermission(connection.getClient().getAttribute("user_type").toString(), "show_ip")) {
				map.put("ip_address", userRegistry.getRemoteAddressOf(client));
			} else {
				map.put("ip_address", "");
			}
			users.add(map);
		}
		
		// now send the list of online users to this user (as an array: Red5 writes a Vector
		// argument as an AMF3 vector without the AMF3 marker, which the client cannot read)
		connection.invoke("onAdminOnlineUsers", new Object[] {users.toArray()});
	}
	
	public static AdminCommands getInstance() {
		if (instance == null) {
			instance = new AdminCommands();
		}
		
		return instance;
	}
}
