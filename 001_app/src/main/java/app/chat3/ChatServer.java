package app.chat3;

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
import org.red5.server.api.scope.IScope;
import org.red5.server.api.Red5;
import org.red5.server.api.service.IServiceCapableConnection;

import app.chat2.HexUtil;

/**
 * The Data Server class that handles connection and data layers
 */
class ChatServer extends ApplicationAdapter {

    /**
     * Single-ton of class
     */
    private static ChatServer instance;
	public IScope scope = null;
	private HashMap usernameToClientId = new HashMap();
	public HashMap connectionsById = new HashMap();
	public HashMap roomSettings = new HashMap();
	public HashMap roomMembers = new HashMap();
	public HashMap roomPasswords = new HashMap();
    public HashMap roomUserCounts = new HashMap();
    private ChatConfig settings = ChatConfig.getInstance();
    private ChatApplication2 chatLog = ChatApplication2.getInstance();
    private SettingsCache permissions = SettingsCache.getInstance();
    public int sessionCode = 0;
    public HashMap roomKickBans = new HashMap();

    /**
	 * Constructor, reset properties
	 */
	public ChatServer () {
        // generate random session code
        Random generator = new Random();
        sessionCode = generator.nextInt(9999) + 1000;
        // reset room settings
        roomSettings = new HashMap();
	}

/*
===================================================================================================
User Management
===================================================================================================
 */

    /**
     * Pre-action class after client main connection connected. To register the user into this script and check for special handling.
     */
    public synchronized void registerClient(IServiceCapableConnection conn, String ID, String username, String user_type, String pic,
                               String gender, String year, String set_profile, String allow_private, String has_movie, String country,
                      String state, String city, String marital, String about, int votes, float rate, int user_id, Vector roomPermissions,
                               Vector blocklist, Vector buddylist) {
        // set usernameToClientId based on username
        usernameToClientId.put(username.toLowerCase(), conn.getClient().getId().toString());
        // store the connection by client ID
        connectionsById.put(conn.getClient().getId().toString(), conn);
        // set personal details of client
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
        conn.getClient().setAttribute("votes", votes);
        conn.getClient().setAttribute("rate", rate);
        conn.getClient().setAttribute("lastmsg", ChatUtils.getCurrentMillis());
	    conn.getClient().setAttribute("loginTime", ChatUtils.getCurrentMillis());
		conn.getClient().setAttribute("msgcount", 0);
		conn.getClient().setAttribute("user_id", user_id);
		conn.getClient().setAttribute("display_cam", "yes");
		conn.getClient().setAttribute("roomPermissions", roomPermissions);
		conn.getClient().setAttribute("status", "");
		conn.getClient().setAttribute("blocklist", blocklist);
		conn.getClient().setAttribute("buddylist", buddylist);
        conn.getClient().setAttribute("talk", "0");
        // get the remote address of the client
        conn.getClient().setAttribute("ip", conn.getRemoteAddress().toString());
	    // get the salt
	    String flash_key = conn.getClient().getAttribute("salt").toString();
	    // notify login
        if (!conn.getClient().getAttribute("invisible").equals("yes")) ChatApplication2.getInstance().userLogin(conn, flash_key, username, user_id);
        // connected
	    conn.invoke("connected", new Object[]{flash_key, roomUserCounts});
	}

	/**
	 * Pre-disconnect process for clients
	 */
	public synchronized void handleDisconnect(IConnection conn) {
        // make sure to reset mic of this user
        setMicOff(conn.getClient(), "no");
        // remove IServiceCapableConnection stored for this client ID
        if (connectionsById.containsKey(conn.getClient().getId()))
		    connectionsById.remove(conn.getClient().getId());
	    // get the user ID from the connection
	    int user_id = -1;
	    try {
		    user_id = Integer.valueOf(conn.getClient().getAttribute("user_id").toString());
	    } catch (NumberFormatException ignored) {}
	    // get the user login time
	    long login_time = -1;
	    try {
		    login_time = Long.valueOf(conn.getClient().getAttribute("loginTime").toString());
	    } catch (NumberFormatException ignored) {}
	    // notify log
	    chatLog.userLeft(conn.getClient().getId(), user_id, login_time);
        // make sure we have username
        if (conn.getClient().hasAttribute("username") && conn.getClient().getAttribute("username")!=null && conn.getClient().getAttribute("username").toString()!="") {
		    //get username and lowercase it
		    String username = conn.getClient().getAttribute("username").toString().toLowerCase();		    
            // remove username from usernameToClientId
            if (usernameToClientId.containsKey(username.toLowerCase()))
		        usernameToClientId.remove(username.toLowerCase());
	    }
    }

    /**
     * Disconnects a user from the server on behalf of the application script
     * @param ID Client ID to disconnect
     */
    public void disconnectById(String ID) {
        if (connectionsById.containsKey(ID)) {
            // get service capable connection
            IServiceCapableConnection conn = (IServiceCapableConnection) connectionsById.get(ID);
            // send off to the normal disconnect method
            handleDisconnect(conn);
            // close the connection itself
            conn.close();
        }
    }

    /**
     * Returns true if user is online and in this server instance, false otherwise
     * @param username Username to check
     * @return True if yes, False otherwise
     */
    public Boolean isUserOnline(String username) {
        if (usernameToClientId.containsKey(username.toLowerCase())) return true;
        else return false;
    }

    /**
     * Returns true if user is online and is an admin
     * @param username Username to check
     * @return True if yes, false otherwise
     */
    public Boolean isAdminOnline(String username) {
        // lowercase
        username = username.toLowerCase();
        // make sure online
        if (isUserOnline(username)) {
            // find client ID
            String client_id = (String)usernameToClientId.get(username);
            // find connection
            if (connectionsById.containsKey(client_id)) {
                IServiceCapableConnection target_client = (IServiceCapableConnection)connectionsById.get(client_id);
                if (isAdmin(target_client)) return true;
            }
        }
        // otherwise return false
        return false;
    }

    /**
     * Returns true if connection is admin, false otherwise
     * @param conn Connection to check
     * @return Boolean value
     */
	public Boolean isAdmin(IServiceCapableConnection conn) {
        if (conn.isConnected() && conn.getClient().getAttribute("user_type").toString().equals("admin")) return true;
        else return false;
    }

    /**
     * Returns true if ServiceApiClient is mod or admin
     * @param conn Connection to check
     * @return Boolean value
     */
    public Boolean isModOrAdminConnection(IServiceCapableConnection conn) {
        if (conn.isConnected()) return isModOrAdminClient(conn.getClient());
        else return false;
    }

    /**
     * Returns true if ApiClient is mod or admin
     * @param conn Connection to check
     * @return Boolean value
     */
    public Boolean isModOrAdminAnyConnection(IConnection conn) {
        return isModOrAdminConnection((IServiceCapableConnection) conn);
    }

    /**
     * Returns true if IClient is mod or admin, false if not
     * @param client Client to be found
     * @return Boolean value if yes/no
     */
    public Boolean isModOrAdminClient(IClient client) {
        if (client.getAttribute("user_type").toString().equals("mod") || client.getAttribute("user_type").toString().equals("admin")) return true;
        else return false;
    }

    /**
     * Returns true if username being searched is mod or admin
     * @param username Username to find in whole client list
     * @return Boolean value, yes or no
     */
    public Boolean isModOrAdminByName(String username) {
        // lowercase username
        username = username.toLowerCase();
        // now prepare to search for it in Client level
        Set<IClient> clients = (Set<IClient>) (Set) Red5.getConnectionLocal().getScope().getClients();
        // traverse
        for(Iterator<IClient> it = clients.iterator(); it.hasNext();) {
            IClient client = (IClient)it.next();
            // check username
            if (getClientUsername(client).equals(username)) {
                return isModOrAdminClient(client);
            }
        }
        // if nothing here, return false
        return false;
    }

    /**
     * Returns true if connection is premium, false otherwise
     * @param conn Connection to check
     * @return Boolean value
     */
    public Boolean isPremiumConnection(IConnection conn) {
        if (conn.isConnected()) return isPremiumClient(conn.getClient());
        else return false;
    }

    /**
     * Returns true if client is premium, false otherwise
     * @param client Client to check
     * @return Boolean value
     */
    public Boolean isPremiumClient(IClient client) {
        if (client.getAttribute("user_type").toString().equals("premium")) return true;
        else return false;
    }

    /**
     * Returns true if username is premium, false otherwise
     * @param username Username to check
     * @return Boolean value
     */
    public Boolean isPremiumByName(String username) {
        // lowercase username
        username = username.toLowerCase();
        // now prepare to search for it in Client level
        Set<IClient> clients = (Set<IClient>) (Set) Red5.getConnectionLocal().getScope().getClients();
        // traverse
        for(Iterator<IClient> it = clients.iterator(); it.hasNext();) {
            IClient client = (IClient)it.next();
            // check username
            if (getClientUsername(client).equals(username)) {
                return isPremiumClient(client);
            }
        }
        // if nothing here, return false
        return false;
    }

/**
 * Returns true if ServiceCapableConnection is invisible, false otherwise
 * @param conn Connection to check
 * @return Boolean value
 */
public Boolean isInvisibleConnection(IConnection conn) {
    if (conn instanceof IServiceCapableConnection && conn.isConnected()) return isInvisibleClient(conn.getClient());
    else return false;
}

    /**
     * Returns true if client is invisible
     * @param client Client to check
     * @return Boolean value
     */
    public Boolean isInvisibleClient(IClient client) {
        if (client.getAttribute("invisible").toString().equals("yes")) return true;
        else return false;
    }

    /**
     * Returns true if connection is a guest, false otherwise
     * @param conn Connection to check
     * @return Boolean value
     */
    public Boolean isGuest(IServiceCapableConnection conn) {
        if (conn.isConnected() && !conn.getClient().getAttribute("user_type").toString().equals("guest")) return false;
        else return true;
    }

    /**
     * Returns true if coonection has a username, false otherwise
     * @param conn Connection to check
     * @return Boolean value
     */
    public Boolean hasUsername(IServiceCapableConnection conn) {
        if (conn.isConnected() && conn.getClient().getAttribute("username").toString()!="") return true;
        else return false;
    }

/**
 * Returns true if connection is inside room, false otherwise
 * @param conn Connection to check
 * @return Boolean value
 */
public Boolean inRoom(IServiceCapableConnection conn) {
    if (conn.isConnected() && conn.getClient().getAttribute("room").toString()!="") return true;
    else return false;
}

    /**
     * Forcefully disconnects a user with reason
     * @param username Username to disconnect
     * @param reason Reason of disconnection
     */
    public void disconnectUser(String username, String reason) {
        // lowercase username
        username = username.toLowerCase();
        // now prepare to search for it in Client level
        IConnection current = Red5.getConnectionLocal();
        Set<IClient> clients = (Set<IClient>) (Set) current.getScope().getClients();
        // traverse
        for(Iterator<IClient> it = clients.iterator(); it.hasNext();) {
            IClient client = (IClient)it.next();
            // check username
            if (getClientUsername(client).equals(username)) {
                // call IClient to tell client that we are disconnecting
                invokeOnClient(client, "onDisconnect", new Object[]{reason});
                // disconnect all connections from the client
                client.disconnect();
                // the disconnect leaves the closed connection as the thread's connection
                Red5.setConnectionLocal(current);
            }
        }
    }

    /**
     * Returns a profile hashmap by searching for the username
     * @param username Username to search
     * @return HashMap with information
     */
    public HashMap getProfileByName(String username) {
        HashMap profile = new HashMap();
        if (usernameToClientId.containsKey(username.toLowerCase())) {
            profile = getProfileById(((String)usernameToClientId.get(username.toLowerCase())).toString());
        }
        return profile;
    }

    /**
     * Returns a profile hashmap by searching for the ID
     * @param ID ID to find client in map
     * @return HashMap with information
     */
    public HashMap getProfileById(String ID) {
        HashMap profile = new HashMap();
        if (connectionsById.containsKey(ID)) {
            IClient client = ((IServiceCapableConnection) connectionsById.get(ID)).getClient();
            profile = getClientProfile(client);
        }
        return profile;
    }

    /**
     * Returns a profile hashmap by reading client attributes
     * @param client IClient to get hashmap of
     * @return HashMap of information
     */
    public HashMap getClientProfile(IClient client) {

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

/*
===================================================================================================
Room Management
===================================================================================================
 */

	/**
	 * Joins a new server room
	 * @param conn Connecting client
	 * @param roomvar Room name variable
	 * @param defaultRoom If yes, room is default, if no, room is normal
	 * @param room Room name after filter
	 * @param pass Room password
	 */
	public synchronized void joinRoom(IServiceCapableConnection conn, String roomvar, String defaultRoom, String room, String pass) {

        // get client mode
        String client_mode = conn.getClient().getAttribute("mode").toString();

		// first check if user is already inside same room
		if (conn.getClient().getAttribute("room").toString().equals(room)) {
			conn.invoke("onError", new Object[]{ChatUtils.buildErrorMap("join", "already_inroom","")});
			return;
		}

        // get room info
        if (!roomSettings.containsKey(room)) {
            // load room info
            HashMap roomInfo = chatLog.getRoomInfo(room);
            if (roomInfo==null) {
                conn.invoke("onError", new Object[]{ChatUtils.buildErrorMap("join", "room_notfound","")});
                return;
            }
            // set roompass
            if (roomInfo.get("pass")==null) roomPasswords.put(room, ""); else roomPasswords.put(room, roomInfo.get("pass").toString());
            // remove pass key for security
            roomInfo.remove("pass");
            // set new room
            roomSettings.put(room, roomInfo);
        }

        // get room info
        HashMap roomInfo = (HashMap)roomSettings.get(room);

        // if room is premium, and user is normal user or guest
        if (roomInfo.get("premium").equals("yes") &&
                (conn.getClient().getAttribute("user_type").toString().equals("user") || isGuest(conn))) {
            conn.invoke("onError", new Object[]{ChatUtils.buildErrorMap("join", "room_premium_only","")});
            return;
        }

        // check if room has permission if room is not public and user is not admin
        if (roomInfo.get("public").toString().equals("0") &&
               !isAdmin(conn) && !((Vector) conn.getClient().getAttribute("roomPermissions")).contains(room)) {
		    conn.invoke("onError", new Object[]{ChatUtils.buildErrorMap("join", "room_no_access","")});
		    return;
	    }

        // kick ban check
	    if (roomKickBans.containsKey(new StringBuilder(String.valueOf(conn.getClient().getAttribute("username").toString())).append(" ? ").append(room).toString())) {
		    conn.invoke("onError", new Object[]{ChatUtils.buildErrorMap("join", "room_no_access","")});
		    return;
	    }

        // if room password does not match
	    if (roomInfo.get("key") != null && !roomInfo.get("key").toString().equals("")) {
            int creator_id;
            // get the creator attribute
            try {
                creator_id = Integer.valueOf(roomInfo.get("creator").toString());
            } catch (NumberFormatException ignored) {  creator_id = -5; }
            // check password if user is not admin and user is not the creator and user is entering a user room
            if (roomInfo.get("type").toString().equals("u") &&
                    !isAdmin(conn) &&
                    getUserIdFromConnection(conn) != creator_id &&
                    !HexUtil.hashLowerHex(pass).equals(roomInfo.get("key").toString())) {
                conn.invoke("onError", new Object[]{ChatUtils.buildErrorMap("join", "room_password_incorrect", "")});
                return;
            }

        }

        // get room type
        String roomType = roomInfo.get("type").toString();
        int roomLimit = 0;

        // if room has a capacity, we limit the size of the room
        try {
            roomLimit = Integer.valueOf(roomInfo.get("cap").toString());
        } catch (NumberFormatException ignored) {}

        // if user is not mod and room type is hidden and client is NOT in support mode
        if (roomType.equals("h") && !isModOrAdminConnection(conn) && !client_mode.equals("support")) {
            conn.invoke("onError", new Object[]{ChatUtils.buildErrorMap("join", "room_no_access","")});
            return;
        }

        // create place for this member
        Vector roomMembersList = new Vector();
        if (roomMembers.containsKey(room)) {
            roomMembersList = (Vector) roomMembers.get(room);
        }

        // if room has a limit, if room count reached the limit, and user is not mod or admin
        if (roomLimit>0 && roomMembersList.size() >= roomLimit && !isModOrAdminConnection(conn)) {
            // room is full
            conn.invoke("onError", new Object[]{ChatUtils.buildErrorMap("join", "room_full", "")});
            return;
        }

        // if user is currently in another room, leave room
        leaveRoom(conn.getClient(), "chroom");

        // get client ID
        String clientID = conn.getClient().getId().toString();
        // set new room
        conn.getClient().setAttribute("room", room);
	    conn.getClient().setAttribute("room_id", room);
        // add this user to list if not exist
        if (!roomMembersList.contains(clientID))
            roomMembersList.add(clientID);
        // reset member list
        roomMembers.put(room, roomMembersList);

        // join announcement
        broadcastJoin(conn, defaultRoom);

        // get room history (as an array: Red5 writes a Vector of maps as AMF3 without its marker)
        Vector history = ChatHistory.getInstance().getHistory(room);
        conn.invoke("onHistory", new Object[]{history.toArray(), ChatUtils.getCurrentMillis()});

        // update count
        updateRoomCount(room);

        // log message
	    if (permissions.getSetting("enable_log").equals("yes"))
            ChatApplication2.getInstance().addChatMessage(conn.getClient(), room, "JoinLeave", "Joined this room");

        // update last room
        ChatApplication2.getInstance().updateUserRoom(conn.getClient(), room);

        // block text for this user if room text is blocked
        if (roomInfo.get("textBlocked").toString().equals("yes")) {
            setTextBlocked(conn, room, "yes");
        }
	}

    /**
     * Make the user leave the current room
     * @param client Client leaving currnet room
     * @param reason If dc, leaving on disconnect, chroom if changing room
     */
    public synchronized void leaveRoom(IClient client, String reason) {

        // get client ID
        String clientID = client.getId().toString();
	    // get room
        String room = client.getAttribute("room").toString();
	    // set mic off if on
	    setMicOff(client, "no");
        // if room is not empty, then is currently in a room
        if (room != "") {
            // make sure room settings is not null
            if (!roomSettings.containsKey(room)) return;
            // if members list is missing
            if (!roomMembers.containsKey(room)) return;
            // get room member list
            Vector roomMembersList = (Vector) roomMembers.get(room);
            // remove this room member
            if (roomMembersList.contains(clientID))
                roomMembersList.remove(clientID);
            // leave announcement
            broadcastLeave(client, room, reason);
	        // update count
	        updateRoomCount(room);
            // reset room member list
            roomMembers.put(room, roomMembersList);
            // attempt delete room if is a user room and is empty
	        removeroom:
	        {
                // get room type
                HashMap roomInfo = (HashMap)roomSettings.get(room);
		        String roomType = roomInfo.get("type").toString();
                // if room is not user room, break out of block
		        if (!roomType.equals("u")) break removeroom;
                // if list is not empty
		        if (roomMembersList.size() != 0) break removeroom;
                // attempt to delete room
		        if (chatLog.deleteRoom(room))
                    removeRoom(room);
	        }

        }

        // log message if log is enabled and user either got disconnected or was in a room and left
	    if (permissions.getSetting("enable_log").equals("yes") && (reason.equals("dc") || !room.equals(""))) {
		    // if we got disconnected
            if (reason == "dc")
                ChatApplication2.getInstance().addChatMessage(client, room, "JoinLeave", "Left the chatroom");
            else
                ChatApplication2.getInstance().addChatMessage(client, room, "JoinLeave", "Left this room");
	    }

        ChatApplication2.getInstance().updateUserRoom(client, "0");

    }

    /**
     * Broadcast a join room event to all users in the same room as the user
     * @param conn Joining client
     */
    private synchronized void broadcastJoin(IServiceCapableConnection conn, String defaultRoom) {

	    // get room
	    String room = conn.getClient().getAttribute("room").toString();
	    // get username
	    String username = conn.getClient().getAttribute("username").toString();

	    // if room is not empty
	    if (room != "") {

		    // create HashMap for room users
		    HashMap roomUsers = new HashMap();
		    roomUsers.put("room", room);
		    roomUsers.put("username", username);
		    roomUsers.put("type", "join");
		    roomUsers.put("default", defaultRoom);
		    roomUsers.put("profile", getProfileById(conn.getClient().getId().toString()));

            // get all connected clients
            Set<IClient> clients = (Set<IClient>) (Set) conn.getScope().getClients();
            // traverse
            for(Iterator<IClient> it = clients.iterator(); it.hasNext();) {
                IClient client = (IClient)it.next();
                // check room
                if (client.getAttribute("room").toString().equals(room)) {
                    // if admin
                    if (isModOrAdminClient(client) && permissions.hasPermission(client.getAttribute("user_type").toString(), "show_ip")) {
                        invokeOnClient(client, "onJoin", new Object[]{roomUsers, conn.getRemoteAddress().toString(),
	                        conn.getClient().getAttribute("country_name").toString()});
                    } else {
                        invokeOnClient(client, "onJoin", new Object[]{roomUsers});
                    }
                }
            }

	    }

    }

	/**
	 * Broadcast leave room event to all users
     * @param client Leaving client
     * @param room Room of user leaving
     * @param reason If dc, then user got disconnected, chroom if changing room
	 */
	public synchronized void broadcastLeave (IClient client, String room, String reason) {

		// get username
		String username = client.getAttribute("username").toString();

		// create HashMap for room users
		HashMap roomUsers = new HashMap();
		roomUsers.put("room", room);
		roomUsers.put("username", username);
		roomUsers.put("type", "leave");
		roomUsers.put("reason", reason);
		roomUsers.put("invisible", client.getAttribute("invisible").toString());

        // get all connected clients
        Set<IClient> ssClients = (Set<IClient>) (Set) Red5.getConnectionLocal().getScope().getClients();
        // traverse
        for(Iterator<IClient> it = ssClients.iterator(); it.hasNext();) {
            IClient ssClient = (IClient)it.next();
            // make sure room is the same
            if (ssClient.getAttribute("room").toString().equals(room))
                invokeOnClient(ssClient, "onLeave", new Object[]{roomUsers});
        }

	}

	/**
	 * Broadcasts user connected event with the username
     * @param username Username that connected
	 */
	public void broadcastUserConnect(String username) {

        // get all connected clients
        Set<IClient> clients = (Set<IClient>) (Set) Red5.getConnectionLocal().getScope().getClients();
        // traverse
        for(Iterator<IClient> it = clients.iterator(); it.hasNext();) {
            IClient client = (IClient)it.next();
            // make sure client exist and have username encoded
            if (client!=null && client.hasAttribute("username")) {
                // call the onConnect request
                invokeOnClient(client, "userConnect", new Object[]{username});
            }
        }
	}

	/**
	 * Broadcasts user disconnect
     * @param username Username to disconnect
	 */
	public void broadcastUserDisconnect(String username) {

        // get all connected clients
        Set<IClient> clients = (Set<IClient>) (Set) Red5.getConnectionLocal().getScope().getClients();
        // traverse
        for(Iterator<IClient> it = clients.iterator(); it.hasNext();) {
            IClient client = (IClient)it.next();
            // call the onDisconnect request
            invokeOnClient(client, "userDisconnect", new Object[]{username});
        }
	}

    /**
     * Checks whether any visible mod or admin is in the server
     * @param conn ServiceCapableConnection to test
     * @return Boolean yes/no
     */
    public Boolean isAnyModOnline(IServiceCapableConnection conn) {
        // check if connection is filled
        if (conn==null) return false;
        // check if connection is connected
        if (!conn.isConnected()) return false;
        // now prepare to search for it in Client level
        Set<IClient> clients = (Set<IClient>) (Set) conn.getScope().getClients();
        // traverse
        for(Iterator<IClient> it = clients.iterator(); it.hasNext();) {
            IClient client = (IClient)it.next();
            if (isModOrAdminClient(client)) {
                if (!isInvisibleClient(client))
                    return true;
            }
        }
        // if nothing here, return false
        return false;
    }

	/**
	 * Updates room user count for this room
     * @param room Room to check
	 */
	public synchronized void updateRoomCount (String room) {
		// do room check
		int roomUserCount = 0;
		if (roomSettings.containsKey(room)) {
			// get room members
			Vector roomMembersList = (Vector) roomMembers.get(room);
			// get roomInfo
            HashMap roomInfo = (HashMap)roomSettings.get(room);
            // traverse vector
			for (int i = 0; i < roomMembersList.size(); i++) {
                String client_id = (String) roomMembersList.get(i);
                if (connectionsById.containsKey(client_id)) {
                    // get IServiceCapableConnection
                    IServiceCapableConnection client = (IServiceCapableConnection) connectionsById.get(client_id);
                    // check if connected and not invisible
                    if (client.isConnected() && !isInvisibleClient(client.getClient())) {
                        roomUserCount++;
                    }
				}
			}
            // set the new user count
            roomInfo.put("users", roomUserCount);
            // reset roomSettings
            roomSettings.put(room, roomInfo);
            // set count in roomUserCounts
            roomUserCounts.put(room, String.valueOf(roomUserCount));
		}

        // broadcast to everybody that there is a room count update
        Set<IClient> clients = (Set<IClient>) (Set) Red5.getConnectionLocal().getScope().getClients();
        // traverse
        for(Iterator<IClient> it = clients.iterator(); it.hasNext();) {
            IClient client = (IClient)it.next();
            invokeOnClient(client, "onRoomCountUpdate", new Object[]{room, roomUserCount});
        }

	}

/*
===================================================================================================
Room Actions
===================================================================================================
 */

	/**
	 * Sets property of the client
	 * @param conn Client to be set
	 * @param property Property to be set
	 * @param value Value to insert into property
	 * @param refresh Whether to refresh profile or not
	 */
	public void setProperty (IServiceCapableConnection conn, String property, String value, String refresh) {

        // filter value in tags
        value = value.replaceAll("\\<.*?\\>", "");
        // get user role
        String user_type = conn.getClient().getAttribute("user_type").toString();

		// check property
        if (property.equals("mic") || property.equals("cam") || property.equals("display_cam") || property.equals("cam_name") ||
		        property.equals("pic") || property.equals("gender") || property.equals("year") || property.equals("allow_private") ||
                property.equals("has_movie") || property.equals("country") || property.equals("state") || property.equals("city") ||
                property.equals("marital") || property.equals("about") || property.equals("status") || property.equals("who_view_mycam")) {
            // check for cam
	        if (property.equals("cam") && value.equals("yes") && !permissions.hasPermission(user_type, "open_webcam")) {
		        // not allowed to set profile
		        conn.invoke("onError", new Object[]{ChatUtils.buildErrorMap("access", "open_webcam_no_access", "")});
		        return;
	        }
            // check for cam hide
	        if (property.equals("display_cam") && value.equals("no") && !permissions.hasPermission(user_type, "set_cam_status")) {
		        // not allowed to set profile
		        conn.invoke("onError", new Object[]{ChatUtils.buildErrorMap("access", "no_access", "")});
		        return;
	        }
            // check setting mic
	        if (property.equals("mic") && value.equals("yes")) {
                // check permission for public voice
		        if (!permissions.hasPermission(user_type, "public_voice")) {
			        // not allowed to set profile
			        conn.invoke("onError", new Object[]{ChatUtils.buildErrorMap("access", "public_voice_no_access", "")});
			        return;
		        }
	        }

            // check gender
	        if (property.equals("gender") && !value.equals("c") && !value.equals("m") && !value.equals("f") &&
                    !value.equals("n") && !value.equals("g") && !value.equals("o") && !value.equals("p"))
                value = "n";

	        // check picture
	        if (property.equals("pic"))
                // if file, or contain http://
		        if (value.toLowerCase().indexOf(".file") != -1 || value.toLowerCase().indexOf("http://") != -1 ||
                        value.toLowerCase().indexOf("https://") != -1 || value.toLowerCase().indexOf("://") != -1)
                    // clear the value out
			        value = "";

	        // check year
            if (property.equals("year")) {
	            if (value.equals("")) {
		            value = "0";
	            } else {
		            // the year to be converted
		            int calc_age = 0;
		            // first try parsing out integer
		            try {
			            calc_age = Integer.parseInt(value);
		            } catch (NumberFormatException ignored) {}
		            // reset value
		            value = String.valueOf(calc_age);
	            }
            }

            // check allow private value
	        if (property.equals("allow_private")) {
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

        // check who view mycam
        if (property.equals("who_view_mycam")) {
            if (!value.equals("0") && !value.equals("1") && !value.equals("2") && !value.equals("3"))
                value = "1";
        }

            // check has movie
			if (property.equals("has_movie")) {
				if (value.equals("yes")) {
					value = "yes";
				} else {
					value = "no";
				}
			}


			// set this user's property check refresh attribute
			conn.getClient().setAttribute(property, value);
			// if refresh is not suppressed
			if (!refresh.equals("no"))
				broadcastJoin(conn, "no");

		} else {
			// not allowed to set profile
			conn.invoke("onError", new Object[]{ChatUtils.buildErrorMap("setProperty", "invalid_property", property)});
		}

	}

    /**
     * Requests to be able to view cam of client
     * @param conn Connection requesting cam
     * @param username Username to view cam of
     */
    public void requestCamView (IServiceCapableConnection conn, String username) {

	    String yourname = conn.getClient().getAttribute("username").toString();

        String user_type = conn.getClient().getAttribute("user_type").toString();

        HashMap result = new HashMap();

        // if not allowed to do this
        if (!permissions.hasPermission(user_type, "view_webcam")) {
            result.put("sender", username);
            result.put("level", "result");
            result.put("result", "no_access");
            conn.invoke("onViewCam", new Object[]{result});
            return;
        }

        // if username found
        Boolean userFoundFlag = false;
        // if username exist in main list
        if (usernameToClientId.containsKey(username.toLowerCase())) {
            // get client id
            String user_id = (String) usernameToClientId.get(username.toLowerCase());
            // if client exist in connectionById
            if (connectionsById.containsKey(user_id)) {
                // set userFound flag
                userFoundFlag = true;
                // get client connection
                IServiceCapableConnection client_conn = (IServiceCapableConnection) connectionsById.get(user_id);
                // if connection exist
                if (client_conn.isConnected()) {
                    // check whether camera is on
                    if (client_conn.getClient().getAttribute("cam").toString().equals("yes")) {

                        // get gender of camera user
	                    String vCamGender = client_conn.getClient().getAttribute("gender").toString();
                        // if user is admin, we do not need to do any checks on whether person can view cam
                        if (!isModOrAdminConnection(conn)) {
                            // if this camera user is male
                            if (vCamGender.equals("m")) {
                                // get male view profile
                                if (!permissions.hasPermission(user_type, "allow_view_men_cam")) {
                                    result.put("sender", username);
                                    result.put("level", "result");
                                    result.put("result", "no_access_gender");
                                    // no access
                                    conn.invoke("onViewCam", new Object[]{result});
                                    return;
                                }
                            }
                            // if this camera user is female
                            else if (vCamGender.equals("f")) {
                                // get female view profile
                                if (!permissions.hasPermission(user_type, "allow_view_women_cam")) {
                                    result.put("sender", username);
                                    result.put("level", "result");
                                    result.put("result", "no_access_gender");
                                    // no access
                                    conn.invoke("onViewCam", new Object[]{result});
                                    return;
                                }
                            } else {
                                if (!permissions.hasPermission(user_type, "allow_view_other_cam")) {
                                    result.put("sender", username);
                                    result.put("level", "result");
                                    result.put("result", "no_access_gender");
                                    // no access
                                    conn.invoke("onViewCam", new Object[]{result});
                                    return;
                                }
                            }
                            // check who view mycam settings 0=none, 1=everyone, 2=buddyonly, 3=premiumonly
		                    if (client_conn.getClient().getAttribute("who_view_mycam").toString().equals("0")) {
                                // failed with no access
                                result.put("sender", username);
                                result.put("level", "result");
                                result.put("result", "no_access");
                                conn.invoke("onViewCam", new Object[]{result});
                                return;
		                    }
                            else if (client_conn.getClient().getAttribute("who_view_mycam").toString().equals("2")) {
                                // get viewer's buddylist
			                    if (!isBuddy(client_conn, yourname)) {
                                    // failed with no access
                                    result.put("sender", username);
                                    result.put("level", "result");
                                    result.put("result", "no_access");
                                    conn.invoke("onViewCam", new Object[]{result});
                                    return;

			                    }
                            }
                            else if (client_conn.getClient().getAttribute("who_view_mycam").toString().equals("3") && getUserLevelOfConnection(conn)<3) {
                                // failed with no access
                                result.put("sender", username);
                                result.put("level", "result");
                                result.put("result", "no_access_gender");
                                conn.invoke("onViewCam", new Object[]{result});
                                return;
                            }
                        }

                        // get blocklist
                        boolean blocked = isBlocked(client_conn, conn.getClient().getAttribute("username").toString());
                        // if blocked
                        if (blocked) {
                            // notify
                            result.put("sender", client_conn.getClient().getAttribute("username").toString());
                            result.put("level", "result");
                            result.put("result", "deny");
                            conn.invoke("onCamResult", new Object[]{result});
                            return;
                        }

                        // if permission is not required for this person
                        if (permissions.hasPermission(user_type, "view_cam_permission")) {
                            result.put("cam_name", client_conn.getClient().getAttribute("cam_name").toString());
                            result.put("result", "accept");
                            result.put("sender", client_conn.getClient().getAttribute("username").toString());
                            conn.invoke("onCamResult", new Object[]{result});
                            return;
                        }

                        // ask whether it is ok to publish cam
                        result.put("level", "ask");
                        result.put("sender", conn.getClient().getAttribute("username").toString());
                        result.put("result", "getPermission");
                        result.put("sender_type", user_type);
                        client_conn.invoke("onViewCam", new Object[]{result});

                    }
                    else {
                        // if camera not opened yet
                        result.put("sender", username);
                        result.put("level", "result");
                        result.put("result", "no_webcam");
                        conn.invoke("onViewCam", new Object[]{result});
                    }
                }
            }
        }
        // if username was not found
        if (!userFoundFlag) {
            // not here
            result.put("sender", username);
            result.put("level", "result");
            result.put("result", "not_online");
            conn.invoke("onViewCam", new Object[]{result});
        }

    }

    /**
     * Answers a cam request
     * @param conn Connection of camview
     * @param victim Sender username
     * @param answer yes means opened nad no means otherwise
     */
    public void answerCamRequest (IServiceCapableConnection conn, String victim, String answer) {
        HashMap result = new HashMap();

        // set answer
		if (answer.equals("yes")) {
            result.put("cam_name", conn.getClient().getAttribute("cam_name").toString());
            result.put("result", "accept");
		} else {
            result.put("cam_name", "");
            result.put("result", "deny");
		}

        // notify based on answer
		result.put("sender", conn.getClient().getAttribute("username").toString());

        // find the victim user with the username
        if (usernameToClientId.containsKey(victim.toLowerCase())) {
            // get client id
            String user_id = (String) usernameToClientId.get(victim.toLowerCase());
            // if client exist in connectionById
            if (connectionsById.containsKey(user_id)) {
                // get client connection
                IServiceCapableConnection client_conn = (IServiceCapableConnection) connectionsById.get(user_id);
                // if connection exist
                if (client_conn.isConnected()) {
                    client_conn.invoke("onCamResult", new Object[]{result});
                }
            }
        }

    }

    /**
     * Sends private message to an online user in same server instance nad does all checks necessary, else send offline msg
     * @param conn Connection sending PM
     * @param username Username to send to
     * @param ID ID to notify from script
     * @param text Message to send in PM
     */
    public void sendPrivateMessage (IServiceCapableConnection conn, String username, String ID, String text) {

        // get current username
        String current_user = conn.getClient().getAttribute("username").toString();

        // create hashmap
        HashMap result = new HashMap();

        result.put("sender", current_user);
        result.put("message", ID);

        // filter
        int filterLimit = 300;
        if (permissions.getSettingInt("max_private_message")>=50 && permissions.getSettingInt("max_private_message")<=1000)
            filterLimit = permissions.getSettingInt("max_private_message");
        if(text.length() > filterLimit)
            text = text.substring(0, filterLimit);

        // check for flood
        if (text.length()>0 && checkFlood(conn)) return;

        // first filter text
        text = TextFilter.filter(text);

        // continue
        result.put("text", text);

        // set found flag
        String userFoundFlag = "";

        // if username found in main list
        if (usernameToClientId.containsKey(username.toLowerCase())) {
            // get client id
            String client_id = (String) usernameToClientId.get(username.toLowerCase());
            // if client exist in connectionById
            if (connectionsById.containsKey(client_id)) {
                // get client connection
                IServiceCapableConnection client_conn = (IServiceCapableConnection) connectionsById.get(client_id);
                // if connection exist
                if (client_conn.isConnected()) {
                    // if either admin or moderator
                    if (isModOrAdminConnection(conn)) {
                        client_conn.invoke("onPrivateMessage", new Object[]{result});
                    } else {
                        // otherwise, check private messaging permission
                        boolean block_private = false;
                        if (client_conn.getClient().getAttribute("allow_private").toString().equals("1"))
                            block_private = true;
                        if (client_conn.getClient().getAttribute("allow_private").toString().equals("2")) {

                            if (isBuddy(client_conn, current_user)) {
                                block_private = true;
                            } else {
                                conn.invoke("onError", new Object[]{ChatUtils.buildErrorMap("private_msg", "not_allow", ID)});
                            }
                        }
                        if (client_conn.getClient().getAttribute("allow_private").toString().equals("3")) {
                            if (getUserLevelOfConnection(conn)<3) {
                                conn.invoke("onError", new Object[]{ChatUtils.buildErrorMap("private_msg", "not_allow_upgrade", ID)});
                            } else {
                                block_private = true;
                            }
                        }
                        if (client_conn.getClient().getAttribute("allow_private").toString().equals("0")) {
                            block_private = false;
                            conn.invoke("onError", new Object[]{ChatUtils.buildErrorMap("private_msg", "not_allow", ID)});
                        }

                        // forward message if allowed
                        if (block_private) {
                            // notify out from local instance
                            client_conn.invoke("onPrivateMessage", new Object[]{result});
                        }
                    }
                }
            }
        } else {
            userFoundFlag = "not_found";
        }

        // if user was not found
        if (userFoundFlag.equals("not_found")) {
            if (!isGuest(conn) && !text.equals("") && text.length()>0) {
                conn.invoke("onSendOffline", new Object[]{username, text});
            }
        }

        // send off to private message log
        if (permissions.getSetting("log_private_msg").equals("yes"))
            ChatApplication2.getInstance().addChatMessage(conn.getClient(), "", text, username);

    }

    /**
     * Check registration info online
     */
	public void checkLicense() {

		// create enabled flag
		settings.enabledFlag = false;
		try {
			// get service url
			String serviceUrl = HexUtil.hexToString("687474703a2f2f7777772e6763686174732e636f6d2f637265706f72742e706870");
			// start the connection
			HttpURLConnection connection = (HttpURLConnection) new URL(serviceUrl).openConnection();
			// set the connection properties
			String key = permissions.getSetting("key");
			connection.setRequestProperty("k", key);
			connection.setRequestProperty("a", settings.appName);
			connection.setRequestProperty("v", "3.0.0");

			// get the output stream as a string
			String output = connection.getOutputStream().toString();
			if (!output.equals("-1")) {
				//now try the values
				if(output.equals("n")) settings.enabledFlag = false;
				if(output.equals("y")) settings.enabledFlag = true;
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Gets the IP Address by searching the name inside usernameToClientId list
	 * @param username Username to get information of
	 * @return IP String variable or blank string if not found
	 */
	public String getIpByName(String username) {

        // check if username found in usernameToClientId list
        if (usernameToClientId.containsKey(username.toLowerCase())) {
            // get clientId first
            String clientId = ((String)usernameToClientId.get(username.toLowerCase())).toString();
            // if ID is contained in connectionsById
            if (connectionsById.containsKey(clientId)) {
                // get the connection
                IServiceCapableConnection conn = (IServiceCapableConnection)connectionsById.get(clientId);
                // return the needed value
                return conn.getClient().getAttribute("ip").toString();
            }
        }

		// otherwise return nothing
		return "";
	}

	/**
	 * Sends buddy request to another user
	 */
	public void sendBuddyRequest(IServiceCapableConnection conn, String username) {

        // get current username
        String current_user = conn.getClient().getAttribute("username").toString();
        // add the requested user to the requester's buddy list
	    addBuddy(conn, username);

        // if found in main list
        if (usernameToClientId.containsKey(username.toLowerCase())) {
            // get client id
            String user_id = (String) usernameToClientId.get(username.toLowerCase());
            // if client exist in connectionById
            if (connectionsById.containsKey(user_id)) {
                // get client connection
                IServiceCapableConnection client_conn = (IServiceCapableConnection) connectionsById.get(user_id);
                // if connection exist
                if (client_conn.isConnected()) {
                    // allow permission to be private
                    client_conn.invoke("onBuddyPermission", new Object[]{current_user});
                }
            }
        }

	}

	/**
	 * Gets buddy result based on answer
	 */
	public void sendBuddyResult(IServiceCapableConnection conn, String username, Boolean result) {

        // get pic and username
        String sender_pic = conn.getClient().getAttribute("pic").toString();
        String sender_username = conn.getClient().getAttribute("username").toString();

        // if found in main list
        if (usernameToClientId.containsKey(username.toLowerCase())) {
            // get client id
            String user_id = (String) usernameToClientId.get(username.toLowerCase());
            // if client exist in connectionById
            if (connectionsById.containsKey(user_id)) {
                // get client connection
                IServiceCapableConnection client_conn = (IServiceCapableConnection) connectionsById.get(user_id);
                // if connection exist
                if (client_conn.isConnected()) {
                    // allow permission to be private
                    client_conn.invoke("onBuddyResult", new Object[]{sender_username, sender_pic, result});
                }
            }
        }

	}

	/**
	 * Set the votes and rate of this client
	 */
	public void updateVotes (String username, String votes, String rate) {

        // if username exist in main list
        if (usernameToClientId.containsKey(username.toLowerCase())) {
            // get client id
            String client_id = (String) usernameToClientId.get(username.toLowerCase());
            // if client exist in connectionById
            if (connectionsById.containsKey(client_id)) {
                // get client connection
                IServiceCapableConnection conn = (IServiceCapableConnection) connectionsById.get(client_id);
                // set votes and rate
                conn.getClient().setAttribute("votes", votes);
                conn.getClient().setAttribute("rate", rate);
            }
        }

        // broadcast to all users
        // get all connected clients
        Set<IClient> clients = (Set<IClient>) (Set) Red5.getConnectionLocal().getScope().getClients();
        // traverse
        for(Iterator<IClient> it = clients.iterator(); it.hasNext();) {
            IClient client = (IClient)it.next();
            invokeOnClient(client, "onVoteUpdate", new Object[]{username, votes, rate});
        }

	}

    /**
     * Sdends credit to a client in application if present in room
     */
    public void sendCredit(IServiceCapableConnection conn, String sender_username, String username, Float credit) {

        // subtract credit for current person
        conn.invoke("onCredit", new Object[]{"sent", username, credit, ""});

        // if username exist in main list
        if (usernameToClientId.containsKey(username.toLowerCase())) {
            // get client id
            String client_id = (String) usernameToClientId.get(username.toLowerCase());
            // if client exist in connectionById
            if (connectionsById.containsKey(client_id)) {
                // get client connection
                IServiceCapableConnection client_conn = (IServiceCapableConnection) connectionsById.get(client_id);
                // if connection exist
                if (client_conn.isConnected()) {
                    // notify
                    client_conn.invoke("onCredit", new Object[]{"got", sender_username, credit, ""});
                    // announce credit for them
                    broadcastJoin(client_conn, "no");
                }
            }
        }

    }

/*
===================================================================================================
Room API
===================================================================================================
 */

	/**
	 * Creates a room in server and broadcasts to all users
	 */
	public synchronized void createRoom(IServiceCapableConnection conn, String room) {

		String user_type = conn.getClient().getAttribute("user_type").toString();
		if (!permissions.hasPermission(user_type, "create_room")) {
			conn.invoke("onError", new Object[]{ChatUtils.buildErrorMap("access", "create_room_noaccess", "")});
			return;
		}

		// load room info
		HashMap roomInfo = chatLog.getRoomInfo(room);
		// create room if not exist
		if (!roomSettings.containsKey(room)) {
            if (roomInfo==null) return;
			// set roompass
			if (roomInfo.get("pass")==null) roomPasswords.put(room, ""); else roomPasswords.put(room, roomInfo.get("pass").toString());
			// remove pass key for security
			roomInfo.remove("pass");
			// set new room
			roomSettings.put(room, roomInfo);
			// create vector list
			Vector members = new Vector();
			roomMembers.put(room, members);
            // Broadcast to everybody
            // get all connected clients
            Set<IClient> clients = (Set<IClient>) (Set) conn.getScope().getClients();
            // traverse
            for(Iterator<IClient> it = clients.iterator(); it.hasNext();) {
                IClient client = (IClient)it.next();
                invokeOnClient(client, "onRoomCreate", new Object[]{roomInfo});
            }
		}

	}

	/**
	 * Deletes a room and broadcasts to all users
	 * @param conn Connection deleting room
	 * @param room Room name to delete (after filter)
	 */
	public void deleteRoom(IServiceCapableConnection conn, String room) {

        HashMap roomInfo = chatLog.getRoomInfo(room);
        if (roomInfo==null) {
            conn.invoke("onRoomDeleteResult", new Object[]{"notfound"});
	        return;
        }

        // if room is loaded
        if (roomSettings.containsKey(room)) {

            // get creator
            int creator = -5;
            // get the creator attribute
            try {
                creator = Integer.valueOf(roomInfo.get("creator").toString());
            } catch (NumberFormatException ignored) {}

            // if user is not creator and not either admin or moderator
            if (creator != getUserIdFromConnection(conn) && !isModOrAdminConnection(conn)) {
                conn.invoke("onRoomDeleteResult", new Object[]{"noaccess"});
                return;
            }

            // if room type is user room
            if (roomInfo.get("type").toString().equals("u")) {
                // attempt delete room
                if (chatLog.deleteRoom(room)) {
                    // deletion succcess
                    conn.invoke("onRoomDeleteResult", new Object[]{"success"});
	                removeRoom(room);
                } else {
                    conn.invoke("onRoomDeleteResult", new Object[]{"failed"});
                }
            } else {
                // deletion failed
                conn.invoke("onRoomDeleteResult", new Object[]{"noaccess"});
            }

        }
        else {
            conn.invoke("onRoomDeleteResult", new Object[]{"notfound"});
        }

	}

	/**
	 * Removes a room from the server
	 */
	private synchronized void removeRoom (String room) {

		// remove room from list
		roomSettings.remove(room);
		roomPasswords.remove(room);
		roomMembers.remove(room);
		roomUserCounts.remove(room);
        // Broadcast to everybody
        // get all connected clients
        Set<IClient> clients = (Set<IClient>) (Set) Red5.getConnectionLocal().getScope().getClients();
        // traverse
        for(Iterator<IClient> it = clients.iterator(); it.hasNext();) {
            IClient client = (IClient)it.next();
            invokeOnClient(client, "onRoomDelete", new Object[]{room});
        }

	}

	/**
	 * Invites a user to this user's current room
     * @param conn Connection inviting a user
     * @param username Username to invite to room
	 */
    public void inviteUser(IServiceCapableConnection conn, String username) {

	    if (!isUserOnline(username)) {
		    conn.invoke("onError", new Object[]{ChatUtils.buildErrorMap("invite", "notonline", username)});
		    return;
	    }

        // if found in main list
        if (usernameToClientId.containsKey(username.toLowerCase())) {
            // get client id
            String user_id = (String) usernameToClientId.get(username.toLowerCase());
            // if client exist in connectionById
            if (connectionsById.containsKey(user_id)) {
                // get client connection
                IServiceCapableConnection client_conn = (IServiceCapableConnection) connectionsById.get(user_id);

                // get room info
                String room = conn.getClient().getAttribute("room_id").toString();

                if (!roomSettings.containsKey(room)) {
                    conn.invoke("onError", new Object[]{ChatUtils.buildErrorMap("invite", "roomnotfound", username)});
                    return;
                }

                // get room
                HashMap roomInfo = (HashMap)roomSettings.get(room);
                // call invite event for client
                client_conn.invoke("onInvite", new Object[]{conn.getClient().getAttribute("username").toString(), roomInfo, ((String) roomPasswords.get(room)).toString()});
	            conn.invoke("onError", new Object[]{ChatUtils.buildErrorMap("invite", "invitesent", username)});
            }
        }

    }

	/**
	 * Handles a raise hand request
	 * @param client Client requesting hand raise
	 * @param state State of hand (yes or no)
	 */
    public synchronized void handleMicRequest(IClient client, String state) {

        String username = client.getAttribute("username").toString();
        String room_id = client.getAttribute("room_id").toString();
        String user_role = client.getAttribute("user_type").toString();

        // if user is not allowed to talk
        if (!permissions.hasPermission(user_role, "public_voice") && state.equals("yes")) {
            // no access error
	        invokeOnClient(client, "onTakeMic", new Object[]{ChatUtils.buildErrorMap("access", "public_voice_no_access", "")});
            return;
        }

        Boolean doNextSpeech = false;

        // reset mic attribute
	    if (state.equals("yes")) {
		    client.setAttribute("mic", "hand");
	    } else {
		    client.setAttribute("mic", "no");
	    }

        // broadcast to room about user raising hand
        // get all connected clients
        Set<IClient> clients = (Set<IClient>) (Set) Red5.getConnectionLocal().getScope().getClients();
        // traverse
        for(Iterator<IClient> it = clients.iterator(); it.hasNext();) {
            IClient ssClient = (IClient)it.next();
	        // make sure room is the same
            if (ssClient.getAttribute("room_id").toString().equals(room_id))
                invokeOnClient(ssClient, "onRaiseHand", new Object[]{username, state});
        }

        // if room settings exists in room settings
        if (roomSettings.containsKey(room_id))
        {

            // current hashmap
            HashMap roomInfo = (HashMap)roomSettings.get(room_id);
            // get hands and talker
	        Vector hands = (Vector) roomInfo.get("hands");
            String talker = roomInfo.get("talker").toString();

            // set hand
            if (state.equals("yes")) {
                // if hands vector is empty and talker attribute is empty
                if (hands.size()==0 && talker.equals("")) {
                    // do a setROomTalker
                    setRoomTalker(username, room_id);
                    // stop code from continuing, since this is the only one speaking
                    return;
                } else {
                    // warning! now someone else is talking, raise hand
                    // add this to hands, if not exist already
                    if (!hands.contains(username))
                        hands.add(username);
                }
            } else {
                // remove this from hands if not exist
                if (hands.contains(username))
                    hands.remove(username);
                if (talker.equals(username)) {
                    // no one is talking, let's reflect this on room settings
                    talker = "";
                    // also remember to do next speech
                    doNextSpeech = true;
                }
            }

            // reset talker and hands of room info
            roomInfo.put("talker", talker);
            roomInfo.put("hands", hands);
            roomSettings.put(room_id, roomInfo);

            // check if next speech is needed
            if (doNextSpeech)
                promoteNextSpeaker(room_id);

        }

    }

	/**
	 * Promotes the next speaker
	 */
	public void promoteNextSpeaker(String room) {

        if (roomSettings.containsKey(room)) {

            // now room settings
            HashMap roomInfo = (HashMap)roomSettings.get(room);
            // now current hands and talker of room
	        Vector hands = (Vector) roomInfo.get("hands");
            String talker = roomInfo.get("talker").toString();

            // if any hands, and talker is empty
            if (hands.size()>0 && talker.equals(""))
                setRoomTalker((String) hands.get(0), room);

        }

	}

	/**
	 * Handles a give mic request
     * @param conn Connection raising hand
     * @param victim Current or victim username to get hand
     * @param action take or give
	 */
    public synchronized void handleMicAction(IServiceCapableConnection conn, String victim, String action) {

        // make sure the connection has their mic attribute set to no
        conn.getClient().setAttribute("mic", "no");

        // get room
        String room = conn.getClient().getAttribute("room_id").toString();

        if (action.equals("take")) {

            // broadcast about this to everybody
            Set<IClient> clients = (Set<IClient>) (Set) conn.getScope().getClients();
            // traverse
            for(Iterator<IClient> it = clients.iterator(); it.hasNext();) {
                IClient client = (IClient)it.next();
                // make sure room is the same
                if (client.getAttribute("room_id").toString().equals(room))
                {
                    // reset flash access of this person if this victim
                    if (getClientUsername(client).equals(victim.toLowerCase()))
                        // make mic to empty
                        client.setAttribute("mic", "no");
                    invokeOnClient(client, "onTakeMic", new Object[]{victim, action});
                }
            }

            // when telling a user to take his hand, the person should also be removed from hands if found
            if (roomSettings.containsKey(room)) {

                // now room settings
                HashMap roomInfo = (HashMap)roomSettings.get(room);
                // now current hands and talker of room
	            Vector hands = (Vector) roomInfo.get("hands");
                String talker = roomInfo.get("talker").toString();

                // if this victim is in hands, remove
                if (hands.contains(victim))
                    hands.remove(victim);

                // if this victim is talker, then we now reset talker
                if (talker.equals(victim))
                    talker = "";

                // put values back in
                roomInfo.put("talker", talker);
                roomInfo.put("hands", hands);
                roomSettings.put(room, roomInfo);

                // promote to next speaker
                promoteNextSpeaker(room);

            }

        }

        if (action.equals("give")) {

            // set to room talker
            setRoomTalker(victim, room);

        }

    }

	/**
	 * Sets the room talker
	 * @param username Username to be as current talker
	 * @param room Room to set the talker of
	 */
    public synchronized void setRoomTalker(String username, String room) {

        // broadcast to all in room
        Set<IClient> clients = (Set<IClient>) (Set) Red5.getConnectionLocal().getScope().getClients();
        // traverse
        for(Iterator<IClient> it = clients.iterator(); it.hasNext();) {
            IClient client = (IClient)it.next();
            // make sure room is the same
            if (client.getAttribute("room_id").toString().equals(room)) {
                // set for this user's client that they have mic access
                if (client.getAttribute("username").toString().equals(username))
                    client.setAttribute("mic", "yes");
                else {
                    // previous person had mic access, so we should set him off
                    if (client.getAttribute("mic").toString().equals("yes"))
                        client.setAttribute("mic", "no");
                }
                invokeOnClient(client, "onRoomMicChange", new Object[]{username});
            }
        }

        // if this victim is in room settings
        if (roomSettings.containsKey(room)) {

            // get current attributes
            HashMap roomInfo = (HashMap)roomSettings.get(room);
            // change talker
	        roomInfo.put("talker", username);
            // get hands
	        Vector hands = (Vector) roomInfo.get("hands");
            // if victim is inside hands
            if (hands.contains(username))
                // remove this from hands list
                hands.remove(username);
            // reset hands to room info
            roomInfo.put("hands", hands);
            // reset room settings
            roomSettings.put(room, roomInfo);

        }

    }

    /**
     * Kicks user from a room
     * @param conn Connection that has the appropriate permission to kick a user
     * @param username Username to kick
     */
    public synchronized void kickFromRoom(IServiceCapableConnection conn, String username) {

        // get room
        String room = conn.getClient().getAttribute("room").toString();
        // get user ID
        String user_id = conn.getClient().getAttribute("user_id").toString();

        // make sure room is not empty
        if (room.equals("")) return;
        // make sure this user is room creator or admin or mod
        HashMap roomInfo = chatLog.getRoomInfo(room);
        if ((roomInfo == null || !user_id.equals(roomInfo.get("creator").toString())) && !isModOrAdminConnection(conn)) return;
        // make sure user is online
        if (!isUserOnline(username)) return;
        // now get client
        IClient victim = findClientByName(username);
        // make sure victim is not admin or mod
        if (isModOrAdminByName(username)) return;
        // make sure victim is inside room
        if (!victim.getAttribute("room").equals(room)) return;

        // notify user of room ref
        invokeOnClient(victim, "onRoomKick", new Object[0]);

        // put all kickbannings
	    roomKickBans.put(new StringBuilder(String.valueOf(victim.getAttribute("username").toString())).append(" ? ").append(room).toString(), true);

    }

	/**
	 * Updates the client's block list
	 */
	public void updateBlockList(IServiceCapableConnection conn, String username, String action) {

        Vector blocklist = (Vector) conn.getClient().getAttribute("blocklist");
        // action must be yes or no, where yes is add and no is remove
        if (action.equals("yes")) {
            // if this user has not been blocked yet
            if (!isBlocked(conn, username) && !isModOrAdminByName(username))
                blocklist.add(username);
        } else {
            blocklist.remove(username);
        }
        conn.getClient().setAttribute("blocklist", blocklist);

	}

	/**
	 * Gags a user
	 * @param username Username to check
	 * @param seconds Seconds that user is muted
	 */
	public void gagUser(String username, int seconds) {
        // now search for this client
		invokeOnClient(findClientByName(username), "onGag", new Object[]{seconds});
	}

    /**
     * Returns whether this connection has blocked the username
     * @param conn Connection to check
     * @param username Username to check
     * @return Boolean yes/no
     */
    public Boolean isBlocked(IServiceCapableConnection conn, String username) {

        Vector blocklist = (Vector) conn.getClient().getAttribute("blocklist");
        for (int b = 0; b < blocklist.size(); b++) {
            if (((String) blocklist.get(b)).equals(username)) return true;
        }
        return false;

    }

    /**
     * Checks if username is buddy of connection
     * @param conn Connection to be checked
     * @param username Username to be checked
     * @return Boolean result
     */
    public Boolean isBuddy(IServiceCapableConnection conn, String username) {

        Vector buddylist = (Vector)conn.getClient().getAttribute("buddylist");
        for (int vb = 0; vb < buddylist.size(); ++vb) {
            if (((String) buddylist.get(vb)).equals(username)) return true;

        }
        return false;

    }

    /**
     * Add another user name into buddy list if not exist
     * @param conn Connection that wants to add buddy
     * @param username Username to be added as buddy
     */
    public void addBuddy(IServiceCapableConnection conn, String username) {

        if (!isBuddy(conn, username)) {
            Vector buddylist = (Vector)conn.getClient().getAttribute("buddylist");
            buddylist.add(username);
            conn.getClient().setAttribute("buddylist", buddylist);
        }

    }

    /**
     * Removes another user name from buddy list if exist
     * @param conn Connection that wants to remove buddy
     * @param username Username to be removed from buddy
     */
    public void removeBuddy(IServiceCapableConnection conn, String username) {
        if (isBuddy(conn, username)) {
            Vector buddylist = (Vector)conn.getClient().getAttribute("buddylist");
            Vector newList = new Vector();
            for(int vb = 0; vb < buddylist.size(); ++vb) {
                if (!((String) buddylist.get(vb)).equals(username)) {
                    // keep every other buddy in the rebuilt list
                    newList.add((String)buddylist.get(vb));
                }
            }
            // allow new buddylist (Red5 keeps an attribute's old collection on setAttribute)
            conn.getClient().removeAttribute("buddylist");
            conn.getClient().setAttribute("buddylist", newList);
        }
    }

    /**
     * Sets mic off if it is on
     * @param client Client to set off
     * @param reason yes means is dropped, else, no
     */
    public void setMicOff(IClient client, String reason) {
        // removes current hands and drop talker if any
        handleMicRequest(client, "no");
    }

/*
===================================================================================================
Application API
===================================================================================================
 */

    /**
     * Gets connection client ID from IConnection
     * @param conn Connection to get ID from
     * @return ClientID of connection or 0 if nothing
     */
    public int getConnectionClientId(IConnection conn) {
        int clientId = 0;
        if (conn.isConnected())
            clientId = parseClientId(conn.getClient());
        return clientId;
    }

    /**
     * Gets connection client ID from IServiceCapableConnection
     * @param conn Connection to get ID from
     * @return ClientID of connection or 0 if nothing
     */
    public int getServiceClientId(IServiceCapableConnection conn) {
        int clientId = 0;
        if (conn.isConnected())
            clientId = parseClientId(conn.getClient());
        return clientId;
    }

    /**
     * Parses out the client ID from the client detail
     * @param client Client to get from
     * @return Integer ID number
     */
    public int parseClientId(IClient client) {
        int clientId = 0;
        // get client string id
        String clientID_str = client.getId();
        // now try get integer
        try {
		    clientId = Integer.valueOf(clientID_str);
        } catch (NumberFormatException ignored) { }
        // return client id or 0 if not found
        return clientId;
    }

    /**
     * Gets the user ID of connection
     * @param conn Connection to get ID from
     * @return Integer number or -1 if not found
     */
    public int getUserIdFromConnection(IServiceCapableConnection conn) {
        int userId = -1;
        if (conn.isConnected())
            userId = getUserIdFromClient(conn.getClient());
        return userId;
    }

    /**
     * Gets the user ID of client
     * @param client Client to get from
     * @return User ID integer value
     */
    public int getUserIdFromClient(IClient client) {
        int userId = -1;
        if (client.getAttribute("user_id")!=null) {
            try {
                userId = Integer.valueOf(client.getAttribute("user_id").toString());
            } catch (NumberFormatException ignored) {}
        }
        return userId;
    }

    /**
     * Gets username of connection or empty string if not found
     * @param conn Connection to get username from
     * @return String username
     */
    public static String getLowerUsername(IConnection conn) {
        String username = "";
        if (conn.isConnected())
            username = getClientUsername(conn.getClient());
        return username.toLowerCase();
    }

    /**
     * Gets username of client or empty string if not found
     * @param client Client to get username from
     * @return String username
     */
    public static String getClientUsername(IClient client) {
        String username = "";
        if (client.hasAttribute("username") && client.getAttribute("username")!=null)
            username = client.getAttribute("username").toString();
        return username.toLowerCase();
    }

    /**
     * Finds a client by it's username or returns null if not found
     * @param username Username to look for
     * @return IClient object
     */
    public static IClient findClientByName(String username) {
        // now prepare to search for it in Client level
        Set<IClient> clients = (Set<IClient>) (Set) Red5.getConnectionLocal().getScope().getClients();
        // traverse
        for(Iterator<IClient> it = clients.iterator(); it.hasNext();) {
            IClient client = (IClient)it.next();
            // make sure client has username first
            if (client.hasAttribute("username") && client.getAttribute("username")!=null) {
                // check username
                if (client.getAttribute("username").toString().toLowerCase().equals(username.toLowerCase()))
                    // return this client
                    return client;
            }
        }
        // otherwise return null
        return null;
    }

	/**
	 * Invokes a client method on client
     * @param client Client to invoke method
     * @param method Method to call
	 * @param options Arguments of the method
	 */
	public static void invokeOnClient (IClient client, String method, Object[] options) {
		try {
			// now prepare to search for it in Connection level
			Set<IConnection> connections = (Set<IConnection>) (Set) client.getConnections();
			// traverse
			for(Iterator<IConnection> itc = connections.iterator(); itc.hasNext();) {
				IConnection conn = (IConnection)itc.next();
				if (conn instanceof IServiceCapableConnection && conn.isConnected()) {
					((IServiceCapableConnection) conn).invoke(method, options);
				}
			}
        } catch (Exception ignored) { }
	}

    /**
     * Sets text in textbox either blocked or unblocked
     * @param conn Connection calling
     * @param room Room name
     * @param action yes means block, no means unblock
     */
    public synchronized void setTextBlocked(IServiceCapableConnection conn, String room, String action) {
        // reject any other values
        if (!action.equals("yes")) action = "no";
        // set action in room info
        HashMap roomInfo = (HashMap)roomSettings.get(room);
	    roomInfo.put("textBlocked", action);
        roomSettings.put(room, roomInfo);
        // now notify all inside room
        HashMap roomUsers = new HashMap();
        roomUsers.put("room", room);
        roomUsers.put("value", action);
        // now prepare to search for it in Client level
        Set<IClient> clients = (Set<IClient>) (Set) conn.getScope().getClients();
        // traverse
        for(Iterator<IClient> it = clients.iterator(); it.hasNext();) {
            IClient client = (IClient)it.next();
            // check room
            if (client.getAttribute("room").toString().equals(room)) {
                invokeOnClient(client, "onBlockText", new Object[]{roomUsers});
            }
        }
    }

    /**
     * Notifies room about credit being used for application
     * @param conn Connection
     * @param action Action to notify
     * @param credit Credit used to do action
     */
    public void notifyCredit(IServiceCapableConnection conn, String action, float credit) {
        // get current room
        String room = conn.getClient().getAttribute("room").toString();
        // get current username
        String sender_username = conn.getClient().getAttribute("username").toString();
        // now prepare to search for it in Client level
        Set<IClient> clients = (Set<IClient>) (Set) conn.getScope().getClients();
        // traverse
        for(Iterator<IClient> it = clients.iterator(); it.hasNext();) {
            IClient client = (IClient)it.next();
            // check room
            if (client.getAttribute("room").toString().equals(room)) {
                invokeOnClient(client, "onCredit", new Object[]{"notify", sender_username, credit, action});
            }
        }
    }

    /**
     * Gets user type level
     * @param client Client to get level
     * @return Integer number
     */
    public static int getUserLevel(IClient client) {
        int userLevel = 1;
        if (client.getAttribute("user_type").toString().equals("user")) userLevel = 2;
        if (client.getAttribute("user_type").toString().equals("premium")) userLevel = 3;
        if (client.getAttribute("user_type").toString().equals("mod")) userLevel = 4;
        if (client.getAttribute("user_type").toString().equals("admin")) userLevel = 5;
        return userLevel;
    }

	/**
	 * Gets the client remote address
     * @param client Client to get from
     * @return String connection remote address
	 */
	public static String getRemoteAddressOf (IClient client) {

		String address = "";
		try {
			// now prepare to search for it in Connection level
			Set<IConnection> connections = (Set<IConnection>) (Set) client.getConnections();
			// traverse
			for(Iterator<IConnection> itc = connections.iterator(); itc.hasNext();) {
				IConnection conn = (IConnection)itc.next();
				// if type is ServiceCapableConnection, then has remote address
				if (conn instanceof IServiceCapableConnection && conn.isConnected()) {
					if (((IServiceCapableConnection) conn).getRemoteAddress().toString()!="")
						address = ((IServiceCapableConnection) conn).getRemoteAddress().toString();
				}
			}
            // return address
            return address;
        } catch (Exception e2) {
	        // otherwise return empty string
	        return address;
        }
	}

    /**
     * Checks a users flood limit
     * @param conn Conn to use
     * @return Boolean yes means flooding
     */
	public static Boolean checkFlood(IServiceCapableConnection conn) {

        long lastmsg = Long.valueOf(conn.getClient().getAttribute("lastmsg").toString());
        int msgcount = Integer.valueOf(conn.getClient().getAttribute("msgcount").toString());

        // flood control
        if (ChatUtils.getCurrentMillis() > lastmsg+8000) {
            // too much time has passed, reset the message count
            conn.getClient().setAttribute("msgcount", 0);
            conn.getClient().setAttribute("lastmsg", ChatUtils.getCurrentMillis());
            // reset msgcount to use in our case
            msgcount = 0;
        } else {
            // too soon, flood check user
            if (msgcount>4) {
                // set that user has to wait 30 seconds
                conn.getClient().setAttribute("lastmsg", ChatUtils.getCurrentMillis()+30000);
                // notify user
                conn.invoke("flooding");
                // return true
                return true;
            }
        }

        // increment msg count of this user
        conn.getClient().setAttribute("msgcount", msgcount+1);

        // otherwise false
        return false;

	}

    /**
     * Gets the user Level of a service connection
     * @param conn Service connection to check
     * @return Integer user level
     */
    public static int getUserLevelOfConnection(IServiceCapableConnection conn) {
        return getUserLevel(conn.getClient());
    }

	/**
	 * Singleton handler for ChatServer instance
	 * @return Instance of ChatServer data server
	 */
	public static ChatServer getInstance() {
		if (ChatServer.instance == null) {
			ChatServer.instance = new ChatServer();
		}
		return ChatServer.instance;
	}

}
