/*
 * Carries out moderation commands sent by a chat client: kicking, gagging, timed and IP bans,
 * closing another user's camera or microphone, showing a user's IP, toggling the caller's own
 * invisibility, clearing room screens, global messages, text blocking and listing online users.
 * handleCommand reads the command name and up to two arguments from the parameter array and routes
 * each command to one routine. That routine checks the caller's rights against ChatUsers and
 * SiteSettings and replies through onError when it refuses. The kick, kick_id, ban and banip paths
 * can all end in doKick. doKick requires an admin caller for a moderator target and refuses a
 * target for which isAdminOnline holds. A single instance, reached through getInstance, holds the
 * ChatUsers, RoomManager2 and SiteSettings singletons.
 */
package com.norvodex.videochat;

import chat.ErrorMessages;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.red5.server.api.IClient;
import org.red5.server.api.IConnection;
import org.red5.server.api.service.IServiceCapableConnection;

public class AdminCommandHandler
{
	/**
	 * Created on the first getInstance call and then shared by every caller.
	 */
	private static AdminCommandHandler instance = null;
	
	/**
	 * Fetched once when the handler is built and reused by every command.
	 */
	private ChatUsers userRegistry = ChatUsers.getInstance();
	private RoomManager2 activityLogger = RoomManager2.getInstance();
	private SiteSettings permissions = SiteSettings.getInstance();
	
	


	/**
	 * params[0] is the command and params[1] is usually a username; for kick_id it is a connection
	 * id, and for globalmsg it is the value stored as message. params[2] is an extra value such as
	 * seconds, minutes, yes/no or text. Missing entries become empty strings, and a command whose
	 * required arguments are empty is ignored without a reply.
	 */
	public void handleCommand(IServiceCapableConnection conn, Object[] params)
	{
		String command	= params[0].toString();
		String username		= "";
		String message	= "";
		
		if (params.length > 1)
			username		= params[1].toString();
		if (params.length > 2)
			message	= params[2].toString();

		// Each test is independent, but the command names differ, so at most one branch runs; an
		// unknown command does nothing.
		if (command.equals("kick") && !username.isEmpty())
			doKick (conn,username,false);
		
		// kick_id takes a Red5 client id rather than a name. The third argument must be exactly
		// yes to also ban the target's IP; any other non-empty value kicks without an IP ban.
		if (command.equals("kick_id") && !username.isEmpty() && !message.isEmpty())
		{
			Boolean banIp = false;
			if (message.equals("yes"))
				banIp = true;
			kickUser(conn,username,banIp);
		}
		
		if (command.equals("gag") && !username.isEmpty() && !message.isEmpty())
			gagUser(conn,username,message);
		
		if (command.equals("ban") && !username.isEmpty() && !message.isEmpty())
			banUser(conn,username,message);
		
		if (command.equals("banip") && !username.isEmpty())
			banIp(conn, username);

		if (command.equals("closecam") && !username.isEmpty())
			closeCam(conn, username);
		
		if (command.equals("closemic") && !username.isEmpty())
			closeMic(conn, username);
		
		if (command.equals("getip") && !username.isEmpty())
			showIp(conn, username);
		
		if (command.equals("invisible") && !username.isEmpty())
			setInvisible(conn, username);
		
		// A moderator target is refused unless the caller is an admin, and a target for which
		// isAdminOnline holds is always refused. Otherwise ChatUsers.handleMic receives the name
		// and the third argument.
		if (command.equals("takeMic") && !username.isEmpty() && !message.isEmpty())
		{
			if ((userRegistry.isModeratorByName(username) && (!userRegistry.isAdmin(conn))) || userRegistry.isAdminOnline(username))
			{
				conn.invoke("onError", new Object[] {ErrorMessages.get("ban", "no_access", username) });
			}
			else
			{
				userRegistry.handleMic(conn,username, message);
			}
		}
			
		if (command.equals("clearAllScreens"))
				clearAllScreens(conn);
		
		// The second argument becomes the message field and the third the text, which may be
		// empty.
		if (command.equals("globalmsg") && !username.isEmpty())
			sendGlobalMessage(conn, username, message);
		
		if (command.equals("blockText") && !username.isEmpty())
			blockText(conn, username);

		if (command.equals("online_users"))
			showOnlineUsers(conn);
	}
	
    /**
     * Silences another user's microphone by calling onMicClose on that user's connections. A
     * moderator target needs an admin caller and is refused when isAdminOnline holds for it; a
     * regular target is always allowed. Offline names get a not_online error.
     */
    public void closeMic(IServiceCapableConnection conn ,String clientName)
    {
    	if (userRegistry.isOnline(clientName)){
			Boolean continueOp = false;
			
			IClient client = ChatUsers.findClientByName(clientName);
			if (userRegistry.isModeratorByName(clientName)){
				if (userRegistry.isAdmin(conn) && !userRegistry.isAdminOnline(clientName)){
					continueOp = true;
				}else{
					conn.invoke("onError", new Object[] {ErrorMessages.get("kick", "closecam_moderator", clientName) });
				}
			}else{
				continueOp = true;
			}

			if (continueOp){
				// close the mic on every connection of the client
				Iterator itr = client.getConnections().iterator();
				while (itr.hasNext()){
					IConnection iconn = (IConnection)itr.next();
					// Connections that cannot take service calls are skipped rather than cast.
					if (iconn instanceof IServiceCapableConnection){
						((IServiceCapableConnection)iconn).invoke("onMicClose");
					}
				}
			}// operation is permitted
			
			
    	}else{
    		conn.invoke("onError", new Object[] {ErrorMessages.get("kick", "not_online", clientName) });
    	}
    }
    
    /**
     * Changes the caller's own visibility, not another user's. The argument is the wanted state:
     * no makes the caller visible again and any other value hides them. Asking for the state
     * already stored gives an invisible/already error. userId stays -1 when the stored user_id is
     * not a number, and that -1 is what RoomManager2 then receives.
     */
    private void setInvisible(IServiceCapableConnection conn, String status)
    {
    	// get current stored invisible value
    	String invisibleAttr = conn.getClient().getAttribute("invisible").toString();
    	String roomName = conn.getClient().getAttribute("room").toString();
    	String roomId = conn.getClient().getAttribute("room_id").toString();
    	String username = conn.getClient().getAttribute("username").toString();
    	int userId = -1;
    	try{
    		userId = Integer.valueOf(conn.getClient().getAttribute("user_id").toString());
    	}catch (java.lang.NumberFormatException e){
    		
    	}
    	String login_key = conn.getClient().getAttribute("salt").toString();
    	
    	if (!invisibleAttr.equals(status))
    	{
        	// Becoming visible: the room attribute is blanked before joinRoom puts the caller back
        	// into the room read above. Then other users are told of the connection, and a new
        	// login is recorded with the stored salt.
        	if (status.equals("no"))
        	{
        		// set the invisibility of the client to false
        		// change the user's invisible attribute and rejoin the room
        		conn.getClient().setAttribute("invisible","no");
        		conn.getClient().setAttribute("room","");
        		userRegistry.joinRoom(conn, roomName,"yes", roomId,"");
        		userRegistry.notifyUserConnect(username);
        		// clear the invisible flag
        		RoomManager2.getInstance().setInvisible(userId,0);
        		RoomManager2.getInstance().recordLogin(conn,login_key,username, userId);
        		
        		
        	}else{
        		// change the user's invisible attribute and leave the room
        		conn.getClient().setAttribute("invisible","yes");
        		// Going invisible: the caller leaves the room with reason dc, the room count is
        		// refreshed and the caller gets a fresh user list. Then RoomManager2 marks the
        		// user hidden and offline.
        		userRegistry.leaveRoom(conn.getClient(), "dc");
        		userRegistry.updateRoomCount(roomName);
        		ChatMessageHandler.getInstance().sendUserlist(conn);
        		RoomManager2.getInstance().setInvisible(userId,1);
        		RoomManager2.getInstance().setUserOffline(conn.getClient().getId(), userId, -1L);
        	}
    	}else{
    		// status up to date
    		conn.invoke("onError", new Object[] {ErrorMessages.get("invisible", "already", status) });
    	}
    }
    
    /**
     * Needs allow_clear_screen for the caller's user_type. Empties the stored history of the
     * caller's room and logs report type 4 with the caller's name, address and room. Then it sends
     * clearScreen to every client whose room attribute matches.
     */
    private void clearAllScreens(IServiceCapableConnection conn)
    {
		String roomName = conn.getClient().getAttribute("room").toString();

    	if (SiteSettings.getInstance().hasPermission(conn.getClient().getAttribute("user_type").toString(), "allow_clear_screen")){
			ChatMessageHandler.getInstance().clearHistory(roomName);
			activityLogger.saveReport(4,conn.getClient().getAttribute("username").toString(),conn.getRemoteAddress().toString(),roomName, "");
			// Any exception while walking the clients ends the loop silently, and clients after
			// the failing one get no clearScreen.
			try{
				for (Object conId : conn.getScope().getClients()){
					IClient iclient = (IClient)conId;
					if (iclient.getAttribute("room").equals(roomName))
					{
		    			ChatUsers.invokeOnClient(iclient,"clearScreen", new Object[0]);	
					}
				}							
			}catch (Exception e){}
    	}else{
			conn.invoke("onError", new Object[] {ErrorMessages.get("access", "no_access", "") });
    	}
    }
    
    /**
     * Admins only. Sends one message map of type global_msg to every client in the scope
     * regardless of room. Logs the text against the caller's room when enable_log is yes.
     */
    private void sendGlobalMessage(IServiceCapableConnection conn, String message, String text)
    {
    	// check permission
		if (!ChatUsers.getInstance().isAdmin(conn)){
			conn.invoke("onError", new Object[] {ErrorMessages.get("access", "no_access", "") });
			return;
		}
		
		// bounds checking
		if (text.length() > 300){
			text = text.substring(0,300);
		}
		
		String room = conn.getClient().getAttribute("room").toString();
		HashMap messageObj = new HashMap();
    	messageObj.put("username", conn.getClient().getAttribute("username").toString());
    	messageObj.put("message", message);
    	messageObj.put("text", text);
    	messageObj.put("room", room);
    	messageObj.put("type", "global_msg");
		
		// Unlike public messages, this loop has no room filter, and nothing is added to the room
		// history.
		for (Object conId : conn.getScope().getClients()){
			IClient iclient = (IClient)conId;
			// invoke the 'onGlobalMessage' on the this client
			
			ChatUsers.invokeOnClient(iclient,"onGlobalMessage",new Object[] { messageObj });
		}		
		
        // check if message logging is enabled ?
    	if (SiteSettings.getInstance().getSetting("enable_log").equals("yes")) {
    		RoomManager2.getInstance().addChatMessage(conn.getClient(), room, text,"");
    	}
    	
    }
    
    /**
     * Admins only; this method checks rights and leaves the change itself to
     * ChatUsers.setTextBlocked for the caller's room.
     */
    private void blockText(IServiceCapableConnection conn, String username)
    {
    	// check permission
		if (!ChatUsers.getInstance().isAdmin(conn)){
			conn.invoke("onError", new Object[] {ErrorMessages.get("access", "no_access", "") });
			return;
		}
		
		String room = conn.getClient().getAttribute("room").toString();
		
		// update the text blocked 
		userRegistry.setTextBlocked(conn,room,username);
    }
    
    /**
     * Needs allow_view_online_users. Replies with onAdminOnlineUsers and a Vector holding one info
     * map for each client in the scope, across all rooms, each with the Red5 client id added as
     * conn_id. ip_address is filled only when the caller's user_type also has show_ip, and is an
     * empty string otherwise.
     */
    private void showOnlineUsers(IServiceCapableConnection conn)
    {
    	if (permissions.hasPermission(conn.getClient().getAttribute("user_type").toString(), "allow_view_online_users")){

    		Vector onlineAll = new Vector();
    		// return an entire list of all standard users
    		for (Object conId : conn.getScope().getClients()){
    			
    			IClient iclient = (IClient)conId;
    			HashMap uInfo = userRegistry.getUserInfo(iclient);
    			uInfo.put("conn_id", iclient.getId());
    			if (permissions.hasPermission(conn.getClient().getAttribute("user_type").toString(), "show_ip"))
    			{
    				uInfo.put("ip_address", ChatUsers.getClientAddress(iclient));
    			}else{
    				uInfo.put("ip_address", "");
    			}
    			
    			onlineAll.add(uInfo);
    		}
    		
    		conn.invoke("onAdminOnlineUsers", new Object[] { onlineAll });
    		
    	}else{
			conn.invoke("onError", new Object[] {ErrorMessages.get("access", "no_access", "") });
    	}
    }
    
    /**
     * Lazily creates the single handler on the first call and returns the same one afterwards.
     */
    public static AdminCommandHandler getInstance()
    {
    	if (AdminCommandHandler.instance == null){
    		AdminCommandHandler.instance = new AdminCommandHandler();
    	}
    	
    	return AdminCommandHandler.instance;
    }
    
    // methods
    
    private void kickUser (IServiceCapableConnection conn, String connId, Boolean banIp)
    {
    	// Finds the target by Red5 client id with a linear scan of the caller's scope. An id with
    	// no match gets a not_online error and nothing else happens.
    	IClient client = null;

		for (Object conIDD : conn.getScope().getClients()){
			IClient iclient = (IClient)conIDD;
			if (iclient.getId().equals(connId)){
				client = iclient;
				break;
			}
		}
		if (client == null)
		{
			conn.invoke("onError", new Object[] {ErrorMessages.get("kick", "not_online", connId) });
			return;
		}
		String clientName = ChatUsers.getClientUsername(client);
		
    	// With banIp set, the target's address is banned unless it is empty or equals the caller's
    	// own remote address; the latter gives a kick_self_ip error instead. The kick below goes
    	// ahead in every case.
    	if (banIp){
    		String address = ChatUsers.getClientAddress(client);
    		
    		if (!(conn.getRemoteAddress().toString().equals(address))){
    			if (!address.equals(""))
    				activityLogger.addIpBan(address);
    		}else{
    			// ip is own ip, can't ban self
    			conn.invoke("onError", new Object[] {ErrorMessages.get("ban", "kick_self_ip", clientName) });
    		}
    	}
    	
    	// When getClientUsername does not return the empty-string literal, the kick goes through
    	// doKick, which adds the permission checks, room notice and report. Otherwise the client
    	// is sent onDisconnect with dc_kick_ban or dc_kick and is disconnected directly.
    	if (ChatUsers.getClientUsername(client) != ""){
    		doKick(conn,ChatUsers.getClientUsername(client),banIp);
    		return;
    	}
		if (banIp){
			ChatUsers.invokeOnClient(client, "onDisconnect",new Object[] { "dc_kick_ban" });
		}else{
			ChatUsers.invokeOnClient(client, "onDisconnect",new Object[] { "dc_kick" });
		}
		
		client.disconnect();
    }
    
    /**
     * Shared end point of kick, kick_id, ban and banip. The target must be online by name, and a
     * premium target needs allow_kick_premium on the caller's user_type.
     */
    private void doKick(IServiceCapableConnection conn, String clientName, Boolean banIp)
    {
    	if (userRegistry.isOnline(clientName)){
    		
    		// check priv
    		if (userRegistry.isPremiumByName(clientName) && 
    				(!SiteSettings.getInstance().hasPermission(conn.getClient().getAttribute("user_type").toString(), "allow_kick_premium")))
    		{
    			// user is premium and theres no permission to kick
    			conn.invoke("onError", new Object[] {ErrorMessages.get("kick", "kick_premium", clientName) });
    		}else{

    			// A non-moderator target is kicked after the room is notified. A moderator target
    			// can be kicked only by an admin caller and is refused when isAdminOnline holds
    			// for it; such a kick uses dc_kick and sends no room notice or report.
    			if (!userRegistry.isModeratorByName(clientName)){
    				
    				// notify room ppl
    		    	for (Object conIDD : conn.getScope().getClients()){
    		    		// Every client in the caller's room except those named like the target
    		    		// gets onUserKick with the kicker's name and the target's name.
    		    		IClient iclient = (IClient)conIDD;
    		    		// check if is the same room and is not the kicked user
    		    		if ((iclient.getAttribute("room").toString().equals(conn.getClient().getAttribute("room").toString())) && 
    		    				!ChatUsers.getClientUsername(iclient).equals(clientName))
    		    		{
    		    			// invoke the 'onUserKick' on the this client
    		    			ChatUsers.invokeOnClient(iclient,"onUserKick",new Object[] {conn.getClient().getAttribute("username").toString(), clientName });
    		    		}    			
    		    	}    				
    				// If the user being kicked is not a moderator we kick them -- LOG IT
    				activityLogger.saveReport(2, conn.getClient().getAttribute("username").toString(),conn.getRemoteAddress().toString(), clientName,userRegistry.getUserIp(clientName));
    				
    				// The reason string tells the kicked client whether an IP ban came with the
    				// kick. Report type 2 above has already logged the kicker, kicker address,
    				// target and target IP.
    				if (banIp){
    					userRegistry.kickUser(clientName,"dc_kick_ban");
    				}else{
    					userRegistry.kickUser(clientName,"dc_kick");
    				}
    				
    			}else{

    				
    				// If the user booting is admin
    				if ((userRegistry.isAdmin(conn)) && !userRegistry.isAdminOnline(clientName))
    				{
    					// kick the moderator
    					userRegistry.kickUser(clientName,"dc_kick");
    				}
    				else
    				{
    					conn.invoke("onError", new Object[] {ErrorMessages.get("kick", "kick_moderator", clientName) });
    				}
    			}
    		}
	    		
    	}else{
    		// receiving client is not online
    		conn.invoke("onError", new Object[] {ErrorMessages.get("kick", "not_online", clientName) });
    	}
    }
    

    /**
     * The third argument is a count of seconds. A non-numeric value such as 10s gets invalid_time
     * before any other check; a numeric one goes to ChatUsers.gagUser unchanged, including zero or
     * negative values. The online, premium and moderator rules match doKick.
     */
    private void gagUser(IServiceCapableConnection conn, String clientName, String sSeconds)
    {
    	int iSeconds = 1;
    	try{
    		
    		iSeconds = Integer.parseInt(sSeconds);
    		
    	}catch (java.lang.NumberFormatException e)
    	{
			conn.invoke("onError", new Object[] {ErrorMessages.get("ban", "invalid_time", clientName) });
			return;
    	}
    	
    	if (userRegistry.isOnline(clientName)){
    		
    		// check if the user is premium + admin doing gagging
    		// check priv
    		if (userRegistry.isPremiumByName(clientName) && 
    				(!SiteSettings.getInstance().hasPermission(conn.getClient().getAttribute("user_type").toString(), "allow_kick_premium")))
    		{
    			// user is premium and theres no permission to kick
    			conn.invoke("onError", new Object[] {ErrorMessages.get("kick", "kick_premium", clientName) });
    			
    		}else{
    			
    			if (!userRegistry.isModeratorByName(clientName)){
            		userRegistry.gagUser(clientName,iSeconds);
    			}else{
    				// If the user booting is admin
    				if ((userRegistry.isAdmin(conn) && (!userRegistry.isAdminOnline(clientName))))
    				{
    					userRegistry.gagUser(clientName,iSeconds);
    				}
    				else
    				{
    					conn.invoke("onError", new Object[] {ErrorMessages.get("kick", "kick_moderator", clientName) });
    				}
    			}
    			
    		} // end else
	    		
    	}else{
    		// receiving client is not online
    		conn.invoke("onError", new Object[] {ErrorMessages.get("kick", "not_online", clientName) });
    	}

    }
    
    /**
     * Timed ban: message holds minutes. A moderator target needs an admin caller, a target for
     * which isAdminOnline holds is refused, and a premium target needs allow_kick_premium. timeBan
     * stores the ban before doKick runs, so the ban stays even if doKick then refuses, for example
     * for an offline target. A non-numeric minutes value neither bans nor kicks.
     */
    public void banUser(IServiceCapableConnection conn, String clientName, String message)
    {
    	// check if the client is admin or moderator
		if ((userRegistry.isModeratorByName(clientName) && (!userRegistry.isAdmin(conn))) || userRegistry.isAdminOnline(clientName))
		{
			// user is moderator or client is admin.. cannot ban admin
			conn.invoke("onError", new Object[] {ErrorMessages.get("ban", "kick_moderator", clientName) });
			
		}else{
			// check if the client is premium and the user doing the banning does not have permission to kick premium users
    		if (userRegistry.isPremiumByName(clientName) && 
    				(!SiteSettings.getInstance().hasPermission(conn.getClient().getAttribute("user_type").toString(), "allow_kick_premium")))
    		{
    			// user is premium and theres no permission to kick
    			conn.invoke("onError", new Object[] {ErrorMessages.get("kick", "kick_premium", clientName) });
    			return;
    		}
    		
    		// we're ok to ban
        	try {
        		int minutes = Integer.parseInt(message);
        	
        		activityLogger.timeBan(clientName, minutes);
        		doKick(conn,clientName,false);

    		} catch (java.lang.NumberFormatException e)
    		{
    			conn.invoke("onError", new Object[] {ErrorMessages.get("ban", "invalid_time", clientName) });		
    		}
			
		}

    }
    
    /**
     * Needs show_ip on the caller's user_type; without it the call returns with no reply. Replies
     * with onIP carrying the name, the IP from ChatUsers.getUserIp and the target's country_name,
     * or with not_online when no client has that name.
     */
    public void showIp(IServiceCapableConnection conn,String clientName)
    {
    	// check if this moderator can view ips
    	if (SiteSettings.getInstance().hasPermission(conn.getClient().getAttribute("user_type").toString(), "show_ip"))
    	{
    		// return the ip of the client
    		IClient target = ChatUsers.findClientByName(clientName);
    		if (target == null){
    			conn.invoke("onError", new Object[] {ErrorMessages.get("kick", "not_online", clientName) });
    			return;
    		}
    		conn.invoke("onIP", new Object[] {  clientName, ChatUsers.getInstance().getUserIp(clientName),target.getAttribute("country_name").toString()  });
    	}
    	
    }
    
    /**
     * After the moderator and admin checks, bans the target's IP as known to ChatUsers and kicks
     * with the IP-ban reason. The IP ban is skipped with kick_self_ip when the address matches the
     * caller's own. doKick still runs in that case and applies its own online, premium and
     * moderator checks.
     */
    public void banIp(IServiceCapableConnection conn,String clientName)
    {
    	// check if the client is admin or moderator
    	String ipAddress = ChatUsers.getInstance().getUserIp(clientName);
		if ((userRegistry.isModeratorByName(clientName) && (!userRegistry.isAdmin(conn))) || userRegistry.isAdminOnline(clientName))
		{
			// user is moderator or client is admin.. cannot ban admin
			conn.invoke("onError", new Object[] {ErrorMessages.get("ban", "kick_moderator", clientName) });
			
		}else{

    		
    		if (!(conn.getRemoteAddress().toString().equals(ipAddress))){
    			activityLogger.addIpBan(ipAddress);
    		}else{
    			// ip is own ip, can't ban self
    			conn.invoke("onError", new Object[] {ErrorMessages.get("ban", "kick_self_ip", clientName) });
    		}
    		
    		doKick(conn,clientName,true);
		}
    }
    
    /**
     * Same rules as closeMic, but calls onCamClose on each of the target's service-capable
     * connections.
     */
    public void closeCam(IServiceCapableConnection conn,String clientName)
    {
    	if (userRegistry.isOnline(clientName)){
			Boolean continueOp = false;
			
			IClient client = ChatUsers.findClientByName(clientName);
			if (userRegistry.isModeratorByName(clientName)){
				if (userRegistry.isAdmin(conn) && !userRegistry.isAdminOnline(clientName)){
					continueOp = true;
				}else{
					conn.invoke("onError", new Object[] {ErrorMessages.get("kick", "closecam_moderator", clientName) });
				}
			}else{
				continueOp = true;
			}
			
			if (continueOp){
				// close the cam on every connection of the client
				Iterator itr = client.getConnections().iterator();
				while (itr.hasNext()){
					IConnection iconn = (IConnection)itr.next();
					if (iconn instanceof IServiceCapableConnection){
						((IServiceCapableConnection)iconn).invoke("onCamClose");
					}	
				}				
			}	
    		
    	}else{
    		// receiving client is not online
    		conn.invoke("onError", new Object[] {ErrorMessages.get("kick", "not_online", clientName) });
    	}
    }

}
