/*
 * Runs the room, presence and media-permission logic of a Red5 chat application. registerClient
 * stores each user's profile as client attributes and indexes the connection by lowercase username
 * and client id. joinRoom and leaveRoom then move users between rooms, whose settings are loaded
 * on demand from ChatApplication and cached in shared maps. Most other methods find a user through
 * usernameToId and then connectionsById, check ChatSettings permissions or the user type, and push
 * results with invoke or invokeOnClient. Broadcasts reach every client in the scope of
 * Red5.getConnectionLocal(), so they must run on a thread serving a Red5 connection;
 * handleDisconnect must run when a connection closes.
 */
package app.chat;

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
 * One shared instance, from getInstance, holds all room and user indexes in plain HashMaps keyed
 * by strings, so every room-related method reads and writes the same maps.
 */
class ChatServer extends ApplicationAdapter {
  public IScope scope = null;
  /**
   * Maps a username, lowercased by registerClient, to the Red5 client id string; lookups must
   * lowercase the name first or they miss.
   */
  private HashMap usernameToId = new HashMap();
  
  /**
   * Maps a client id string to its IServiceCapableConnection; handleDisconnect removes the entry,
   * which is how updateRoomCount and the lookups tell a departed user apart.
   */
  public HashMap connectionsById = new HashMap();
  /**
   * Room name to its info map as loaded from roomDb, with the "pass" entry moved out; methods read
   * keys such as premium, public, key, creator, type, cap, textBlocked, hands and talker, and
   * updateRoomCount adds users.
   */
  public HashMap rooms = new HashMap();
  /**
   * Room name to a Vector of client id strings for everyone who joined, invisible users included.
   */
  public HashMap roomMembers = new HashMap();
  /**
   * Room name to the password taken out of the room info, or "" when the stored value was null;
   * inviteUser passes it on to invitees.
   */
  public HashMap roomPasswords = new HashMap();
  /**
   * Room name to the visible-member count as a string, sent to each newly registered client in the
   * connected callback.
   */
  public HashMap roomUserCounts = new HashMap();
  private ServerConfig config = ServerConfig.getInstance();
  private ChatApplication roomDb = ChatApplication.getInstance();
  private ChatSettings permissions = ChatSettings.getInstance();
  
  /**
   * Set in the constructor to a value from 1000 to 10998, because nextInt(9999) yields 0 to 9998.
   */
  public int serverCode = 0;
  
  /**
   * Keys have the form "<username> ? <room>" and map to true; kickUser adds them and joinRoom
   * refuses entry while one matches.
   */
  public HashMap kickedFromRoom = new HashMap();
  
  public ChatServer() {
    // Random base 1000 plus 0..9998, for example 1000 + 4321 = 5321.
    this.serverCode = new Random().nextInt(9999) + 1000;
    this.rooms = new HashMap();
  }
  
  /**
   * Room attribute starts as "" in registerClient and only joinRoom sets it to a room name.
   */
  public Boolean isInRoom(IServiceCapableConnection conn) {
    if ((conn.isConnected()) && 
      (conn.getClient().getAttribute("room").toString() != "")) {
      return Boolean.valueOf(true);
    }
    return Boolean.valueOf(false);
  }
  
  /**
   * The name is lowercased because getUsername returns lowercase; onDisconnect is sent before
   * disconnect so the client still has an open connection to receive the message, and every client
   * with that name in the scope is dropped.
   */
  public void disconnectUser(String username, String message) {
    username = username.toLowerCase();
    Set<IClient> clients = (Set<IClient>) (Set) Red5.getConnectionLocal().getScope().getClients();
    for (IClient client : clients) {
      if (getUsername(client).equals(username)) {
        invokeOnClient(client, "onDisconnect", new Object[] { message });
        client.disconnect();
      }
    }
  }
  
  /**
   * usernameToId keys are lowercase, so a mixed-case argument yields the empty map just as an
   * offline user does.
   */
  public HashMap getUserInfoByName(String username) {
    HashMap info = new HashMap();
    if (this.usernameToId.containsKey(username)) {
      info = getUserInfoById(this.usernameToId.get(username).toString());
    }
    return info;
  }
  
  /**
   * Returns an empty map when the id is not registered, so callers can't tell an unknown id from a
   * user with no profile.
   */
  public HashMap getUserInfoById(String id) {
    HashMap info = new HashMap();
    if (this.connectionsById.containsKey(id)) {
      IServiceCapableConnection conn = (IServiceCapableConnection) this.connectionsById.get(id);
      info = getClientInfo(conn.getClient());
    }
    return info;
  }
  
  /**
   * Each listed attribute must already be set, or toString throws; registerClient sets all but
   * "invisible", which it expects to be present before it runs.
   */
  public HashMap getClientInfo(IClient client) {
    HashMap info = new HashMap();
    info.put("ID", client.getAttribute("ID").toString());
    info.put("username", client.getAttribute("username").toString());
    info.put("user_type", client.getAttribute("user_type").toString());
    info.put("cam", client.getAttribute("cam").toString());
    info.put("display_cam", client.getAttribute("display_cam").toString());
    info.put("mic", client.getAttribute("mic").toString());
    info.put("pic", client.getAttribute("pic").toString());
    info.put("gender", client.getAttribute("gender").toString());
    info.put("year", client.getAttribute("year").toString());
    info.put("set_profile", client.getAttribute("set_profile").toString());
    info.put("allow_private", client.getAttribute("allow_private").toString());
    info.put("has_movie", client.getAttribute("has_movie").toString());
    info.put("invisible", client.getAttribute("invisible").toString());
    info.put("country", client.getAttribute("country").toString());
    info.put("state", client.getAttribute("state").toString());
    info.put("city", client.getAttribute("city").toString());
    info.put("marital", client.getAttribute("marital").toString());
    info.put("about", client.getAttribute("about").toString());
    info.put("room", client.getAttribute("room").toString());
    info.put("votes", client.getAttribute("votes").toString());
    info.put("rate", client.getAttribute("rate").toString());
    info.put("status", client.getAttribute("status").toString());
    info.put("talk", client.getAttribute("talk").toString());
    return info;
  }
  
  /**
   * Checks run in a fixed order and the first failure sends one onError and stops: already in
   * room, room not found, premium only, private room, kicked, wrong password, staff room, room
   * full. Only after all of them pass is the old room left and the new one entered.
   */
  public void joinRoom(IServiceCapableConnection client, String username, String msg, String room, String password) {
    String version = client.getClient().getAttribute("mode").toString();
    if (client.getClient().getAttribute("room").toString().equals(room)) {
      client.invoke("onError", new Object[] { ErrorMessages.get("join", "already_inroom", "") });
      return;
    }
    // The first join of a room loads it from roomDb and caches it; the password is split into
    // roomPasswords so the cached info, later sent to clients, no longer carries it.
    if (!this.rooms.containsKey(room)) {
      HashMap roomInfo = this.roomDb.loadRoom(room);
      if (roomInfo == null) {
        client.invoke("onError", new Object[] { ErrorMessages.get("join", "room_notfound", "") });
        return;
      }
      if (roomInfo.get("pass") == null) {
        this.roomPasswords.put(room, "");
      } else {
        this.roomPasswords.put(room, roomInfo.get("pass").toString());
      }
      roomInfo.remove("pass");
      this.rooms.put(room, roomInfo);
    }
    HashMap roomInfo = (HashMap) this.rooms.get(room);
    // Premium rooms turn away user type "user" and guests; premium, mod and admin types, and any
    // other type, get through.
    if ((roomInfo.get("premium").equals("yes")) && (
      (client.getClient().getAttribute("user_type").toString().equals("user")) || (isGuest(client)))) {
      client.invoke("onError", new Object[] { ErrorMessages.get("join", "room_premium_only", "") });
      return;
    }
    // A room whose public value is "0" admits admins, and otherwise only users whose
    // roomPermissions Vector from registerClient contains the room name.
    if ((roomInfo.get("public").toString().equals("0")) && 
      (!isAdmin(client))) {
      boolean foundPerm = false;
      Vector permissions = (Vector) client.getClient().getAttribute("roomPermissions");
      if (permissions.contains(room)) {
        foundPerm = true;
      }
      if (!foundPerm) {
        client.invoke("onError", new Object[] { ErrorMessages.get("join", "room_no_access", "") });
        return;
      }
    }
    // Kicked users are recorded as "<username> ? <room>"
    if (this.kickedFromRoom.containsKey(new StringBuilder(String.valueOf(client.getClient().getAttribute("username").toString()))
      .append(" ? ").append(room).toString())) {
      client.invoke("onError", new Object[] { ErrorMessages.get("join", "room_no_access", "") });
      return;
    } 
    // Only type "u" rooms with a non-empty key check a password; admins and the creator skip it,
    // and others must send a password whose PasswordHasher.hash equals the stored key.
    if ((roomInfo.get("key") != null) && 
      (!roomInfo.get("key").toString().equals(""))) {
      // -5 stays if the creator value is not numeric, so no user id read from an attribute matches
      // it unless that id is itself -5.
      int i = -5;
      try {
        i = Integer.valueOf(roomInfo.get("creator").toString()).intValue();
      }
      catch (NumberFormatException nfe) {}
      if (roomInfo.get("type").toString().equals("u"))
      {
        if ((!isAdmin(client)) && (getServiceUserId(client) != i))
        {
          if (!PasswordHasher.hash(password).equals(roomInfo.get("key").toString())) {
            client.invoke("onError", new Object[] { ErrorMessages.get("join", "room_password_incorrect", "") });
            return;
          }
        }
      }
    }
    String user_type = roomInfo.get("type").toString();
    
    // A cap that is missing from numbers, 0 or negative leaves maxusers at or below 0, which
    // disables the full-room check below.
    int maxusers = 0;
    try {
      maxusers = Integer.valueOf(roomInfo.get("cap").toString()).intValue();
    }
    catch (NumberFormatException nfe) {}
    // Type "h" rooms admit only moderators and admins, or connections whose mode attribute is
    // "support".
    if (user_type.equals("h"))
    {
      if ((!isModerator(client)) && (!version.equals("support"))) {
        client.invoke("onError", new Object[] { ErrorMessages.get("join", "room_no_access", "") });
        return;
      }
    }
    Vector members = new Vector();
    if (this.roomMembers.containsKey(room)) {
      members = (Vector) this.roomMembers.get(room);
    }
    // For example, cap "10" with 10 ids already in the member Vector rejects a regular user but
    // admits a moderator; invisible members count here although updateRoomCount leaves them out.
    if ((maxusers > 0) && 
      (members.size() >= maxusers) && 
      (!isModerator(client))) {
      client.invoke("onError", new Object[] { ErrorMessages.get("join", "room_full", "") });
      return;
    }
    // Must run before the room attribute is overwritten, because leaveRoom reads that attribute to
    // know which room to leave; this sends onLeave to the old room.
    leaveRoom(client.getClient(), "chroom");
    
    String id = client.getClient().getId().toString();
    client.getClient().setAttribute("room", room);
    client.getClient().setAttribute("room_id", room);
    // A repeat id is not added twice, so rejoining after a lost leave does not inflate the Vector.
    if (!members.contains(id)) {
      members.add(id);
    }
    this.roomMembers.put(room, members);
    
    // The room attribute is already set, so the joining client also receives its own onJoin.
    announceJoin(client, msg);
    
    RoomMessages messages = RoomMessages.getInstance();
    // History is looked up by the username argument, not the room, and sent with the current
    // Clock.now() value.
    Vector history = messages.getHistory(username);
    client.invoke("onHistory", new Object[] { history, Integer.valueOf(Clock.now()) });
    
    updateRoomCount(room);
    if (this.permissions.getValue("enable_log").equals("yes")) {
      ChatApplication.getInstance().addLogEntry(client.getClient(), room, "JoinLeave", "Joined this room");
    }
    ChatApplication.getInstance().setUserRoom(client.getClient(), room);
    // A room whose cached textBlocked value is "yes" broadcasts onBlockText to everyone in the
    // room again on each join.
    if (roomInfo.get("textBlocked").toString().equals("yes")) {
      setTextBlocked(client, room, "yes");
    }
  }
  
  /**
   * Releases the hand or microphone first, so the next queued speaker is promoted while the room
   * is still known. The room attribute itself is left unchanged here; joinRoom overwrites it
   * afterwards.
   */
  public void leaveRoom(IClient client, String reason) {
    String id = client.getId().toString();
    String room = client.getAttribute("room").toString();
    lowerHand(client, "no");
    // An empty room attribute means the client was in no room, so only logging and the database
    // room reset below apply.
    if (room != "") {
      if (!this.rooms.containsKey(room)) {
        return;
      }
      if (!this.roomMembers.containsKey(room)) {
        return;
      }
      Vector members = (Vector) this.roomMembers.get(room);
      if (members.contains(id)) {
        members.remove(id);
      }
      
      // The leaving client's room attribute still names this room, so it receives the onLeave as
      // well.
      broadcastLeave(client, room, reason);
      
      updateRoomCount(room);
      this.roomMembers.put(room, members);
      
      HashMap roomInfo = (HashMap) this.rooms.get(room);
      // A type "u" room left with no member ids is removed from the cache only when roomDb reports
      // the database delete succeeded.
      if ((roomInfo.get("type").toString().equals("u")) && (members.size() == 0) && 
        (this.roomDb.deleteRoom(room))) {
        removeRoom(room);
      }
      
    }
    // Logs either a disconnect (reason "dc"), even with no room, or leaving a real room.
    if ((this.permissions.getValue("enable_log").equals("yes")) && ((reason.equals("dc")) || (!room.equals("")))) {
      if (reason == "dc") {
        ChatApplication.getInstance().addLogEntry(client, room, "JoinLeave", "Left the chatroom");
      } else {
        ChatApplication.getInstance().addLogEntry(client, room, "JoinLeave", "Left this room");
      }
    }
    // "0" is the room value written to the database for a user in no room.
    ChatApplication.getInstance().setUserRoom(client, "0");
  }
  
  /**
   * Also used with msg "no" to rebroadcast a changed profile, as setProperty and sendCredit do.
   */
  private void announceJoin(IServiceCapableConnection client, String msg)
  {
    String room = client.getClient().getAttribute("room").toString();
    String username = client.getClient().getAttribute("username").toString();
    // Sends to every client whose room attribute equals the joiner's room, joiner included.
    if (room != "") {
      HashMap info = new HashMap();
      info.put("room", room);
      info.put("username", username);
      info.put("type", "join");
      info.put("default", msg);
      info.put("profile", getUserInfoById(client.getClient().getId().toString()));
      Set<IClient> clients = (Set<IClient>) (Set) client.getScope().getClients();
      for (IClient conn : clients) {
        if (conn.getAttribute("room").toString().equals(room)) {
          // Moderators and admins holding the show_ip permission also get the joiner's remote
          // address and country_name; everyone else gets only the info map.
          if ((isModOrAdmin(conn)) && 
            (this.permissions.hasPermission(conn.getAttribute("user_type").toString(), "show_ip"))) {
            invokeOnClient(conn, "onJoin", new Object[] {info, client.getRemoteAddress().toString(), client.getClient().getAttribute("country_name").toString() });
          }
          else {
            invokeOnClient(conn, "onJoin", new Object[] { info });
          }
        }
      }
    }
  }
  
  /**
   * Recipients are chosen by room attribute, and the invisible flag is passed so clients can
   * decide whether to show the leave.
   */
  public void broadcastLeave(IClient client, String room, String reason)
  {
    String username = client.getAttribute("username").toString();
    HashMap info = new HashMap();
    info.put("room", room);
    info.put("username", username);
    info.put("type", "leave");
    info.put("reason", reason);
    info.put("invisible", client.getAttribute("invisible").toString());
    Set<IClient> clients = (Set<IClient>) (Set) Red5.getConnectionLocal().getScope().getClients();
    for (IClient conn : clients) {
      if (conn.getAttribute("room").toString().equals(room)) {
        invokeOnClient(conn, "onLeave", new Object[] { info });
      }
    }
  }
  
  /**
   * Skips clients without a username attribute, which are connections not yet registered through
   * registerClient.
   */
  public void announceConnect(String username)
  {
    Set<IClient> clients = (Set<IClient>) (Set) Red5.getConnectionLocal().getScope().getClients();
    for (IClient client : clients) {
      if ((client != null) && (client.hasAttribute("username")))
      {
        invokeOnClient(client, "userConnect", new Object[] { username });
      } } }
  
  /**
   * Unlike announceConnect this sends to every client in the scope, registered or not.
   */
  public void announceDisconnect(String username)
  {
    Set<IClient> clients = (Set<IClient>) (Set) Red5.getConnectionLocal().getScope().getClients();
    for (IClient client : clients) {
      invokeOnClient(client, "userDisconnect", new Object[] { username });
    }
  }
  
  /**
   * Searches the whole scope, not one room, for a mod or admin who is not invisible; a null or
   * closed connection yields false.
   */
  public Boolean hasVisibleStaff(IServiceCapableConnection client)
  {
    if (client == null) {
      return Boolean.valueOf(false);
    }
    if (!client.isConnected()) {
      return Boolean.valueOf(false);
    }
    Set<IClient> clients = (Set<IClient>) (Set) client.getScope().getClients();
    for (IClient conn : clients) {
      if ((isModOrAdmin(conn)) && (!isInvisible(conn))) {
        return Boolean.valueOf(true);
      }
    }
    return Boolean.valueOf(false);
  }
  
  /**
   * Counts member ids that still have a connection entry, are connected and are not invisible. For
   * example, members [a, b, c] with b invisible and c disconnected give 1. Every cached room needs
   * a roomMembers entry or the loop fails, and a room not in the cache broadcasts 0.
   */
  public void updateRoomCount(String room) {
    int users = 0;
    if (this.rooms.containsKey(room)) {
      Vector members = (Vector) this.roomMembers.get(room);
      HashMap roomInfo = (HashMap) this.rooms.get(room);
      
      for (int i = 0; i < members.size(); i++) {
        String id = (String) members.get(i);
        if (this.connectionsById.containsKey(id)) {
          IServiceCapableConnection client = (IServiceCapableConnection) this.connectionsById.get(id);
          if ((client.isConnected()) && 
            (!isInvisible(client.getClient()))) {
            users++;
          }
        }
      }
      roomInfo.put("users", Integer.valueOf(users));
      this.rooms.put(room, roomInfo);
      
      // Stored as a string so the connected callback in registerClient can send the whole map as
      // is.
      this.roomUserCounts.put(room, String.valueOf(users));
    }
    // Every client in the scope is told, not just the room's members, so room lists stay current.
    Set<IClient> clients = (Set<IClient>) (Set) Red5.getConnectionLocal().getScope().getClients();
    for (IClient client : clients) {
      invokeOnClient(client, "onRoomCountUpdate", new Object[] { room, Integer.valueOf(users) });
    }
  }
  
  public void setProperty(IServiceCapableConnection client, String variable, String value, String msg) {
    // Strips anything shaped like a tag with a non-greedy match, for example "<b>hi</b>" becomes
    // "hi".
    value = value.replaceAll("\\<.*?\\>", "");
    String user_type = client.getClient().getAttribute("user_type").toString();
    // Only the listed attributes may be set; user_type, room, username and the like are refused
    // with invalid_property.
    if ((!variable.equals("mic")) && (!variable.equals("cam")) && (!variable.equals("display_cam")) && (!variable.equals("cam_name")) && 
    
      (!variable.equals("pic")) && (!variable.equals("gender")) && (!variable.equals("year")) && 
      (!variable.equals("allow_private")) && (!variable.equals("has_movie")) && 
      (!variable.equals("country")) && (!variable.equals("state")) && 
      (!variable.equals("city")) && (!variable.equals("marital")) && (!variable.equals("about")) && 
      (!variable.equals("status")) && 
      (!variable.equals("who_view_mycam"))) {

      client.invoke("onError", new Object[] { ErrorMessages.get("setProperty", "invalid_property", variable) });
      return;
    }
    // Only switching a feature on is gated: cam "yes" needs open_webcam, display_cam "no" needs
    // set_cam_status, and mic "yes" needs public_voice; the opposite values always pass.
    if ((variable.equals("cam")) && (value.equals("yes"))) {
      if (!this.permissions.hasPermission(user_type, "open_webcam")) {
        client.invoke("onError", new Object[] { ErrorMessages.get("access", "open_webcam_no_access", "") });
        return;
      }
    }
    if ((variable.equals("display_cam")) && (value.equals("no"))) {
      if (!this.permissions.hasPermission(user_type, "set_cam_status")) {
        client.invoke("onError", new Object[] { ErrorMessages.get("access", "no_access", "") });
        return;
      }
    }
    if ((variable.equals("mic")) && (value.equals("yes"))) {
      if (!this.permissions.hasPermission(user_type, "public_voice")) {
        client.invoke("onError", new Object[] { ErrorMessages.get("access", "public_voice_no_access", "") });
        return;
      }
    }
    // An unknown gender code becomes "n" instead of being rejected.
    if ((variable.equals("gender")) && 
      (!value.equals("c")) && (!value.equals("m")) && (!value.equals("f")) && (!value.equals("n")) && 
      (!value.equals("g")) && (!value.equals("o")) && (!value.equals("p"))) {
      value = "n";
    }
    // Any value containing "://" or ".file", in any case, is emptied; the "://" test alone already
    // covers both http checks.
    if ((variable.equals("pic")) && (
      (value.toLowerCase().indexOf(".file") != -1) || 
      (value.toLowerCase().indexOf("http://") != -1) || 
      (value.toLowerCase().indexOf("https://") != -1) || 
      (value.toLowerCase().indexOf("://") != -1))) {
      value = "";
    }
    // Non-numeric text becomes "0", for example "19x" fails to parse and stores "0"; an empty
    // value also stores "0".
    if (variable.equals("year")) {
      if (value.equals("")) {
        value = "0";
      } else {
        int y = 0;
        try {
          y = Integer.parseInt(value);
        }
        catch (NumberFormatException nfe) {}
        value = String.valueOf(y);
      }
    }
    // Any value other than "1", "2" or "3" becomes "0"; sendPrivateMessage gives meaning to each
    // of the four values.
    if (variable.equals("allow_private")) {
      if (value.equals("1")) {
        value = "1";
      } else if (value.equals("2")) {
        value = "2";
      }
      else if (value.equals("3")) {
        value = "3";
      } else {
        value = "0";
      }
    }
    // Out-of-range values fall back to "1", the default registerClient sets; requestCamView treats
    // "0", "2" and "3" as restrictions.
    if (variable.equals("who_view_mycam")) {
      if ((!value.equals("0")) && (!value.equals("1")) && 
        (!value.equals("2")) && (!value.equals("3"))) {
        value = "1";
      }
    }
    if (variable.equals("has_movie")) {
      if (value.equals("yes")) {
        value = "yes";
      } else {
        value = "no";
      }
    }
    client.getClient().setAttribute(variable, value);
    // Unless msg is "no", the changed profile is rebroadcast to the room through announceJoin.
    if (!msg.equals("no"))
    {
      announceJoin(client, "no");
    }
  }
  
  /**
   * Answers come back as onViewCam with a result code (no_access, no_access_gender, no_webcam,
   * not_online), as onCamResult (accept or deny), or as an ask sent to the camera owner, who
   * replies through respondCamRequest.
   */
  public void requestCamView(IServiceCapableConnection client, String username) {
    String sender = client.getClient().getAttribute("username").toString();
    String user_type = client.getClient().getAttribute("user_type").toString();
    HashMap message = new HashMap();
    if (!this.permissions.hasPermission(user_type, "view_webcam")) {
      message.put("sender", username);
      message.put("level", "result");
      message.put("result", "no_access");
      client.invoke("onViewCam", new Object[] { message });
      return;
    }
    // Becomes true once the target has a connection entry; only when it stays false does the
    // requester get not_online.
    Boolean sent = Boolean.valueOf(false);
    if (this.usernameToId.containsKey(username.toLowerCase()))
    {
      String id = (String) this.usernameToId.get(username.toLowerCase());
      if (this.connectionsById.containsKey(id)) {
        sent = Boolean.valueOf(true);
        IServiceCapableConnection conn = (IServiceCapableConnection) this.connectionsById.get(id);
        if (conn.isConnected())
        {
          if (conn.getClient().getAttribute("cam").toString().equals("yes"))
          {
            String genderCam = conn.getClient().getAttribute("gender").toString();
            // Moderators and admins skip the gender and who_view_mycam checks below, though not
            // the block list.
            if (!isModerator(client))
            {

              // The owner's gender decides which permission the requester needs:
              // allow_view_men_cam for "m", allow_view_women_cam for "f", allow_view_other_cam for
              // any other code.
              if (genderCam.equals("m"))
              {
                if (!this.permissions.hasPermission(user_type, "allow_view_men_cam")) {
                  message.put("sender", username);
                  message.put("level", "result");
                  message.put("result", "no_access_gender");
                  client.invoke("onViewCam", new Object[] { message });
                  return;
                }
              }
              else if (genderCam.equals("f"))
              {
                if (!this.permissions.hasPermission(user_type, "allow_view_women_cam")) {
                  message.put("sender", username);
                  message.put("level", "result");
                  message.put("result", "no_access_gender");
                  client.invoke("onViewCam", new Object[] { message });
                  return;
                }
              } else if (!this.permissions.hasPermission(user_type, "allow_view_other_cam")) {
                message.put("sender", username);
                message.put("level", "result");
                message.put("result", "no_access_gender");
                client.invoke("onViewCam", new Object[] { message });
                return;
              }
              // who_view_mycam "0" refuses everyone who reaches this check, "2" admits only names
              // on the owner's buddylist, and "3" needs user level 3 or more, meaning premium, mod
              // or admin.
              if (conn.getClient().getAttribute("who_view_mycam").toString().equals("0")) {
                message.put("sender", username);
                message.put("level", "result");
                message.put("result", "no_access");
                client.invoke("onViewCam", new Object[] { message });
                return;
              }
              if (conn.getClient().getAttribute("who_view_mycam").toString().equals("2"))
              {

                if (!isBuddy(conn, sender)) {
                  message.put("sender", username);
                  message.put("level", "result");
                  message.put("result", "no_access");
                  client.invoke("onViewCam", new Object[] { message });
                  return;
                }
              }
              if (conn.getClient().getAttribute("who_view_mycam").toString().equals("3"))
              {

                if (getConnectionUserLevel(client) < 3) {
                  message.put("sender", username);
                  message.put("level", "result");
                  message.put("result", "no_access_gender");
                  client.invoke("onViewCam", new Object[] { message });
                  return;
                }
              }
            }
            // The owner's block list is matched exactly against the requester's display name, so a
            // blocked requester is denied before any permission grant applies.
            if (isBlocked(conn, client.getClient().getAttribute("username").toString()))
            {
              message.put("sender", conn.getClient().getAttribute("username").toString());
              message.put("level", "result");
              message.put("result", "deny");
              client.invoke("onCamResult", new Object[] { message });
            } else if (this.permissions.hasPermission(user_type, "view_cam_permission"))
            {
              message.put("cam_name", conn.getClient().getAttribute("cam_name").toString());
              message.put("result", "accept");
              message.put("sender", conn.getClient().getAttribute("username").toString());
              client.invoke("onCamResult", new Object[] { message });
            } else
            {
              // Otherwise the owner is asked; the request carries the requester's name and type,
              // and the owner answers through respondCamRequest.
              message.put("level", "ask");
              message.put("sender", client.getClient().getAttribute("username").toString());
              message.put("result", "getPermission");
              message.put("sender_type", user_type);
              conn.invoke("onViewCam", new Object[] { message });
            }
          }
          else {
            message.put("sender", username);
            message.put("level", "result");
            message.put("result", "no_webcam");
            client.invoke("onViewCam", new Object[] { message });
          }
        }
      }
    }
    if (!sent.booleanValue()) {
      message.put("sender", username);
      message.put("level", "result");
      message.put("result", "not_online");
      client.invoke("onViewCam", new Object[] { message });
    }
  }
  
  /**
   * The camera owner's reply; the stream name is sent only on "yes", and the requester is found
   * again by lowercased name and told only while still connected.
   */
  public void respondCamRequest(IServiceCapableConnection client, String username, String isAllow)
  {
    HashMap message = new HashMap();
    if (isAllow.equals("yes")) {
      message.put("cam_name", client.getClient().getAttribute("cam_name").toString());
      message.put("result", "accept");
    } else {
      message.put("cam_name", "");
      message.put("result", "deny");
    }
    message.put("sender", client.getClient().getAttribute("username").toString());
    if (this.usernameToId.containsKey(username.toLowerCase()))
    {
      String id = (String) this.usernameToId.get(username.toLowerCase());
      if (this.connectionsById.containsKey(id)) {
        IServiceCapableConnection conn = (IServiceCapableConnection) this.connectionsById.get(id);
        if (conn.isConnected()) {
          conn.invoke("onCamResult", new Object[] { message });
        }
      }
    }
  }
  
  /**
   * The message map's "message" key carries privateId, which the error replies below also send, so
   * the client can match a reply to its conversation.
   */
  public void sendPrivateMessage(IServiceCapableConnection client, String username, String privateId, String text)
  {
    String sender = client.getClient().getAttribute("username").toString();
    HashMap message = new HashMap();
    message.put("sender", sender);
    message.put("message", privateId);
    
    // The configured limit is used only within 50..1000; for example, a max_private_message of
    // 2000 leaves the default of 300 in place.
    int maxLength = 300;
    if ((this.permissions.getInt("max_private_message") >= 50) && 
      (this.permissions.getInt("max_private_message") <= 1000)) {
      maxLength = this.permissions.getInt("max_private_message");
    }
    if (text.length() > maxLength) {
      text = text.substring(0, maxLength);
    }
    
    // Empty text skips the flood check, so it neither counts toward nor is refused by the flood
    // limit.
    if ((text.length() > 0) && 
      (checkFlood(client)))
    {
      return;
    }
    text = ErrorMessages.filterText(text);
    message.put("text", text);
    
    // A registered but disconnected recipient gets nothing; only a name missing from usernameToId
    // falls through to the offline path.
    if (this.usernameToId.containsKey(username.toLowerCase()))
    {
      String id = (String) this.usernameToId.get(username.toLowerCase());
      if (this.connectionsById.containsKey(id)) {
        IServiceCapableConnection conn = (IServiceCapableConnection) this.connectionsById.get(id);
        if (conn.isConnected())
        {
          // Moderators and admins reach anyone regardless of the recipient's allow_private value.
          if (isModerator(client))
          {
            conn.invoke("onPrivateMessage", new Object[] { message });
          }
          else {
            // allow_private "1" accepts everyone, "2" only names on the recipient's buddylist, "3"
            // only senders of level 3 or more, and "0" nobody.
            if (conn.getClient().getAttribute("allow_private").toString().equals("1"))
            {
              conn.invoke("onPrivateMessage", new Object[] { message });
            }
            if (conn.getClient().getAttribute("allow_private").toString().equals("2"))
            {

              if (isBuddy(conn, sender)) {
                conn.invoke("onPrivateMessage", new Object[] { message });
              } else {
                client.invoke("onError", new Object[] { ErrorMessages.get("private_msg", "not_allow", privateId) });
              }
            }
            if (conn.getClient().getAttribute("allow_private").toString().equals("3"))
            {

              if (getConnectionUserLevel(client) < 3) {
                client.invoke("onError", new Object[] { ErrorMessages.get("private_msg", "not_allow_upgrade", privateId) });
              }
              else {
                conn.invoke("onPrivateMessage", new Object[] { message });
              }
            }
            if (conn.getClient().getAttribute("allow_private").toString().equals("0")) {
              client.invoke("onError", new Object[] { ErrorMessages.get("private_msg", "not_allow", privateId) });
            }
          }
          
        }
        
      }
      
    } else if ((!isGuest(client)) && 
      (!text.equals("")) && (text.length() > 0))
    {
      client.invoke("onSendOffline", new Object[] { username, text });
    }
    
    // When log_private_msg is "yes", the entry is logged with an empty room, the text and the
    // recipient name.
    if (this.permissions.getValue("log_private_msg").equals("yes"))
    {
      ChatApplication.getInstance().addLogEntry(client.getClient(), "", text, username);
    }
  }
  
  /**
   * The flag is reset first, so it ends true only when the reply is exactly "y"; any exception
   * leaves it false.
   */
  public void refreshLicense() {
    this.config.unusedFlag = false;
    try {
      // The request address is kept encoded and decoded through PasswordHasher when the method
      // runs.
      String refreshPath = PasswordHasher.decode("68798e81d9fedd1856d4b29b5a0da47a77c0c5d204651cc13c14bf3c23f2f15c34");
      URL url = new URL(refreshPath);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setRequestProperty("k", this.permissions.getValue("key"));
      conn.setRequestProperty("a", this.config.appName);
      conn.setRequestProperty("v", "3.0.0");
      String result = conn.getOutputStream().toString();
      if (!result.equals("-1")) {
        if (result.equals("n")) {
          this.config.unusedFlag = false;
        }
        if (result.equals("y")) {
          this.config.unusedFlag = true;
        }
      }
    }
    catch (Exception e) {}
  }
  
  /**
   * Returns the "ip" attribute captured in registerClient, or "" when the name has no connection
   * entry.
   */
  public String getUserIp(String username)
  {
    if (this.usernameToId.containsKey(username.toLowerCase())) {
      String id = (String) this.usernameToId.get(username.toLowerCase());
      if (this.connectionsById.containsKey(id))
      {
        IServiceCapableConnection conn = (IServiceCapableConnection) this.connectionsById.get(id);
        
        return conn.getClient().getAttribute("ip").toString();
      }
    }
    return "";
  }
  
  /**
   * The target goes into the sender's buddylist right away, before any answer, so buddy-gated cams
   * and private messages of the target still need the target's own list to hold the sender.
   */
  public void sendBuddyRequest(IServiceCapableConnection client, String username) {
    String sender = client.getClient().getAttribute("username").toString();
    addBuddy(client, username);
    if (this.usernameToId.containsKey(username.toLowerCase()))
    {
      String id = (String) this.usernameToId.get(username.toLowerCase());
      if (this.connectionsById.containsKey(id))
      {
        IServiceCapableConnection conn = (IServiceCapableConnection) this.connectionsById.get(id);
        if (conn.isConnected())
        {
          conn.invoke("onBuddyPermission", new Object[] { sender });
        }
      }
    }
  }
  
  /**
   * The answer goes to the original requester along with the responder's name and picture.
   */
  public void sendBuddyResult(IServiceCapableConnection client, String sender, Boolean answer) {
    String img = client.getClient().getAttribute("pic").toString();
    String username = client.getClient().getAttribute("username").toString();
    if (this.usernameToId.containsKey(sender.toLowerCase()))
    {
      String id = (String) this.usernameToId.get(sender.toLowerCase());
      if (this.connectionsById.containsKey(id))
      {
        IServiceCapableConnection conn = (IServiceCapableConnection) this.connectionsById.get(id);
        if (conn.isConnected())
        {
          conn.invoke("onBuddyResult", new Object[] { username, img, answer });
        }
      }
    }
  }
  
  /**
   * Attributes change only for an online user, but the onVoteUpdate broadcast goes to every client
   * in the scope either way.
   */
  public void updateVotes(String username, String votes, String rate) {
    if (this.usernameToId.containsKey(username.toLowerCase()))
    {
      String id = (String) this.usernameToId.get(username.toLowerCase());
      if (this.connectionsById.containsKey(id))
      {
        IServiceCapableConnection conn = (IServiceCapableConnection) this.connectionsById.get(id);
        
        conn.getClient().setAttribute("votes", votes);
        conn.getClient().setAttribute("rate", rate);
      }
    }
    Set<IClient> clients = (Set<IClient>) (Set) Red5.getConnectionLocal().getScope().getClients();
    for (IClient client : clients) {
      invokeOnClient(client, "onVoteUpdate", new Object[] { username, votes, rate });
    }
  }
  
  /**
   * The sender is told first whatever happens next; a connected recipient is told and its profile
   * is rebroadcast to its room with announceJoin.
   */
  public void sendCredit(IServiceCapableConnection client, String from, String to, Float amount)
  {
    client.invoke("onCredit", new Object[] { "sent", to, amount, "" });
    if (this.usernameToId.containsKey(to.toLowerCase()))
    {
      String id = (String) this.usernameToId.get(to.toLowerCase());
      if (this.connectionsById.containsKey(id))
      {
        IServiceCapableConnection conn = (IServiceCapableConnection) this.connectionsById.get(id);
        if (conn.isConnected())
        {
          conn.invoke("onCredit", new Object[] { "got", from, amount, "" });
          announceJoin(conn, "no");
        }
      }
    }
  }
  
  /**
   * The room must already exist in roomDb; this only caches it and announces it. A room already
   * cached or missing from roomDb produces no reply.
   */
  public void createRoom(IServiceCapableConnection client, String name) {
    String user_type = client.getClient().getAttribute("user_type").toString();
    if (!this.permissions.hasPermission(user_type, "create_room")) {
      client.invoke("onError", new Object[] { ErrorMessages.get("access", "create_room_noaccess", "") });
      return;
    }
    HashMap roomInfo = this.roomDb.loadRoom(name);
    if (!this.rooms.containsKey(name))
    {
      if (roomInfo == null) {
        return;
      }
      if (roomInfo.get("pass") == null) {
        this.roomPasswords.put(name, "");
      } else {
        this.roomPasswords.put(name, roomInfo.get("pass").toString());
      }
      roomInfo.remove("pass");
      this.rooms.put(name, roomInfo);
      // An empty member Vector is stored at once, so updateRoomCount can run for the room before
      // anyone joins.
      Vector members = new Vector();
      this.roomMembers.put(name, members);
      Set<IClient> clients = (Set<IClient>) (Set) client.getScope().getClients();
      for (IClient client_s : clients) {
        invokeOnClient(client_s, "onRoomCreate", new Object[] { roomInfo });
      }
    }
  }
  
  /**
   * The room must exist in roomDb and in the cache; the creator or a moderator may delete it, and
   * only type "u" rooms can be deleted. Results are notfound, noaccess, failed or success.
   */
  public void deleteRoom(IServiceCapableConnection client, String name)
  {
    HashMap room_info = this.roomDb.loadRoom(name);
    if (room_info == null) {
      client.invoke("onRoomDeleteResult", new Object[] { "notfound" });
      return;
    }
    if (this.rooms.containsKey(name)) {
      int i = -5;
      try {
        i = Integer.valueOf(room_info.get("creator").toString()).intValue();
      }
      catch (NumberFormatException nfe) {}
      if ((i == getServiceUserId(client)) || (isModerator(client)))
      {
        if (room_info.get("type").toString().equals("u")) {
          if (this.roomDb.deleteRoom(name)) {
            client.invoke("onRoomDeleteResult", new Object[] { "success" });
            removeRoom(name);
          } else {
            client.invoke("onRoomDeleteResult", new Object[] { "failed" });
          }
        }
        else {
          client.invoke("onRoomDeleteResult", new Object[] { "noaccess" });
        }
      } else {
        client.invoke("onRoomDeleteResult", new Object[] { "noaccess" });
      }
    } else {
      client.invoke("onRoomDeleteResult", new Object[] { "notfound" });
    }
  }
  
  /**
   * Drops the room from all four maps and tells every client; members keep their room attribute
   * naming the deleted room.
   */
  private void removeRoom(String name) {
    this.rooms.remove(name);
    this.roomPasswords.remove(name);
    this.roomMembers.remove(name);
    this.roomUserCounts.remove(name);
    Set<IClient> clients = (Set<IClient>) (Set) Red5.getConnectionLocal().getScope().getClients();
    for (IClient client : clients) {
      invokeOnClient(client, "onRoomDelete", new Object[] { name });
    }
  }
  
  /**
   * The invite names the inviter's current room_id, and the confirmation comes back through the
   * onError channel with the invitesent key.
   */
  public void inviteUser(IServiceCapableConnection client, String username) {
    if (!isOnline(username)) {
      client.invoke("onError", new Object[] { ErrorMessages.get("invite", "notonline", username) });
      return;
    }
    if (this.usernameToId.containsKey(username.toLowerCase())) {
      String id = (String) this.usernameToId.get(username.toLowerCase());
      if (this.connectionsById.containsKey(id)) {
        IServiceCapableConnection conn = (IServiceCapableConnection) this.connectionsById.get(id);
        
        String roomid = client.getClient().getAttribute("room_id").toString();
        if (!this.rooms.containsKey(roomid)) {
          client.invoke("onError", new Object[] { ErrorMessages.get("invite", "roomnotfound", username) });
          return;
        }
        HashMap roomInfo = (HashMap) this.rooms.get(roomid);
        // The stored room password goes to the invitee along with the cached room info.
        conn.invoke("onInvite", new Object[] { client.getClient().getAttribute("username").toString(), roomInfo, ((String) this.roomPasswords.get(roomid)).toString() });
        client.invoke("onError", new Object[] { ErrorMessages.get("invite", "invitesent", username) });
      }
    }
  }
  
  /**
   * Each room keeps a FIFO hand queue in its "hands" Vector and the current speaker in "talker".
   * Raising with an empty queue and no speaker makes the raiser speak at once; lowering removes
   * the user and, if that user was speaking, promotes the next in line.
   */
  public void setRaiseHand(IClient client, String on)
  {
    String username = client.getAttribute("username").toString();
    String room_id = client.getAttribute("room_id").toString();
    String user_type = client.getAttribute("user_type").toString();
    // Only raising needs public_voice; lowering is always allowed, so leaveRoom and
    // handleDisconnect can release a hand.
    if ((!this.permissions.hasPermission(user_type, "public_voice")) && (on.equals("yes"))) {
      invokeOnClient(client, "onTakeMic", new Object[] { ErrorMessages.get("access", "public_voice_no_access", "") });
      return;
    }
    // Set when the lowering user was the speaker, so the queue advances only after the room map is
    // written back.
    Boolean next = Boolean.valueOf(false);
    if (on.equals("yes")) {
      client.setAttribute("mic", "hand");
    } else {
      client.setAttribute("mic", "no");
    }
    Set<IClient> clients = (Set<IClient>) (Set) Red5.getConnectionLocal().getScope().getClients();
    for (IClient client_s : clients) {
      if (client_s.getAttribute("room_id").toString().equals(room_id)) {
        invokeOnClient(client_s, "onRaiseHand", new Object[] { username, on });
      }
    }
    // The cached room info must hold both hands and talker, or the casts and toString below fail.
    if (this.rooms.containsKey(room_id)) {
      HashMap room_info = (HashMap) this.rooms.get(room_id);
      Vector hands = (Vector) room_info.get("hands");
      String talker = room_info.get("talker").toString();
      
      if (on.equals("yes")) {
        if ((hands.size() == 0) && (talker.equals(""))) {
          setTalker(username, room_id);
          return;
        }
        if (!hands.contains(username)) {
          hands.add(username);
        }
      }
      else {
        if (hands.contains(username)) {
          hands.remove(username);
        }
        // For example, hands [a, b] with talker c: c lowering empties talker and promoteNextHand
        // makes a the speaker, leaving [b].
        if (talker.equals(username)) {
          talker = "";
          next = Boolean.valueOf(true);
        }
      }
      room_info.put("talker", talker);
      room_info.put("hands", hands);
      this.rooms.put(room_id, room_info);
      if (next.booleanValue()) {
        promoteNextHand(room_id);
      }
    }
  }
  
  /**
   * Promotes the head of the queue only when nobody is speaking; setTalker then removes that user
   * from the queue.
   */
  public void promoteNextHand(String room_id) {
    if (this.rooms.containsKey(room_id)) {
      HashMap room_info = (HashMap) this.rooms.get(room_id);
      Vector hands = (Vector) room_info.get("hands");
      String talker = room_info.get("talker").toString();
      if ((hands.size() > 0) && (talker.equals(""))) {
        setTalker((String) hands.get(0), room_id);
      }
    }
  }
  
  /**
   * The caller's own mic is set to "no" for either action. "take" strips the named user of the mic
   * and the queue, tells the room and advances the queue; "give" hands the mic to the named user
   * directly.
   */
  public void handleMicAction(IServiceCapableConnection client, String username, String action) {
    client.getClient().setAttribute("mic", "no");
    String room_id = client.getClient().getAttribute("room_id").toString();
    
    if (action.equals("take")) {
      Set<IClient> clients = (Set<IClient>) (Set) client.getScope().getClients();
      for (IClient client_s : clients) {
        if (client_s.getAttribute("room_id").toString().equals(room_id)) {
          // Matched lowercase through getUsername, so the username argument must be lowercase to
          // clear that user's mic.
          if (getUsername(client_s).equals(username)) {
            client_s.setAttribute("mic", "no");
          }
          invokeOnClient(client_s, "onTakeMic", new Object[] { username, action });
        }
      }
      if (this.rooms.containsKey(room_id)) {
        HashMap room_info = (HashMap) this.rooms.get(room_id);
        Vector hands = (Vector) room_info.get("hands");
        String talker = room_info.get("talker").toString();
        if (hands.contains(username)) {
          hands.remove(username);
        }
        if (talker.equals(username)) {
          talker = "";
        }
        room_info.put("talker", talker);
        room_info.put("hands", hands);
        this.rooms.put(room_id, room_info);
        promoteNextHand(room_id);
      }
      
    }
    
    if (action.equals("give")) {
      setTalker(username, room_id);
    }
  }
  
  /**
   * Leaves exactly one "yes" mic in the room: the new speaker's, with any other "yes" reset to
   * "no"; users whose mic is "hand" keep it.
   */
  public void setTalker(String username, String room_id) {
    Set<IClient> clients = (Set<IClient>) (Set) Red5.getConnectionLocal().getScope().getClients();
    for (IClient client_s : clients) {
      if (client_s.getAttribute("room_id").toString().equals(room_id)) {
        if (client_s.getAttribute("username").toString().equals(username))
        {
          client_s.setAttribute("mic", "yes");
        } else if (client_s.getAttribute("mic").toString().equals("yes"))
        {
          client_s.setAttribute("mic", "no");
        }
        invokeOnClient(client_s, "onRoomMicChange", new Object[] { username });
      }
    }
    if (this.rooms.containsKey(room_id)) {
      HashMap room_info = (HashMap) this.rooms.get(room_id);
      room_info.put("talker", username);
      
      Vector hands = (Vector) room_info.get("hands");
      if (hands.contains(username)) {
        hands.remove(username);
      }
      room_info.put("hands", hands);
      this.rooms.put(room_id, room_info);
    }
  }
  
  /**
   * Only the room creator, matched by user_id against the creator in roomDb, or a moderator may
   * kick; the target must be online, not staff, and in the kicker's room.
   */
  public void kickUser(IServiceCapableConnection client, String username) {
    String room = client.getClient().getAttribute("room").toString();
    String user_id = client.getClient().getAttribute("user_id").toString();
    if (room.equals("")) {
      return;
    }
    HashMap room_info = this.roomDb.loadRoom(room);
    if ((!user_id.equals(room_info.get("creator").toString())) && (!isModerator(client))) {
      return;
    }
    if (!isOnline(username)) {
      return;
    }
    IClient conn = findClientByName(username);
    if (isModOrAdminByName(username)) {
      return;
    }
    // Compares the target's room attribute with the kicker's room, so a user in another room
    // cannot be kicked from here.
    if (!conn.getAttribute("room").equals(room)) {
      return;
    }
    // The target is only told and recorded; room membership is not changed here.
    invokeOnClient(conn, "onRoomKick", new Object[0]);
    this.kickedFromRoom.put(new StringBuilder(String.valueOf(username)).append(" ? ").append(room).toString(), Boolean.valueOf(true));
  }
  
  /**
   * The blocklist Vector from registerClient is changed in place; mods and admins can't be added,
   * and removal takes out the first matching entry.
   */
  public void setUserBlocked(IServiceCapableConnection client, String username, String block) {
    Vector blocklist = (Vector) client.getClient().getAttribute("blocklist");
    if (block.equals("yes"))
    {
      if ((!isBlocked(client, username)) && 
        (!isModOrAdminByName(username))) {
        blocklist.add(username);
      }
    }
    else {
      blocklist.remove(username);
    }
    client.getClient().setAttribute("blocklist", blocklist);
  }
  
  /**
   * When the name is not found the null client makes invokeOnClient throw inside its try, so
   * nothing is sent and no error reaches the caller.
   */
  public void gagUser(String username, int seconds) {
    IClient client = findClientByName(username);
    invokeOnClient(client, "onGag", new Object[] { Integer.valueOf(seconds) });
  }
  
  /**
   * Exact, case-sensitive match against the client's own blocklist.
   */
  public Boolean isBlocked(IServiceCapableConnection client, String username)
  {
    Vector blocklist = (Vector) client.getClient().getAttribute("blocklist");
    for (int i = 0; i < blocklist.size(); i++) {
      if (((String) blocklist.get(i)).equals(username)) {
        return Boolean.valueOf(true);
      }
    }
    return Boolean.valueOf(false);
  }
  
  /**
   * Exact, case-sensitive match against the client's own buddylist.
   */
  public Boolean isBuddy(IServiceCapableConnection client, String username) {
    Vector buddylist = (Vector) client.getClient().getAttribute("buddylist");
    for (int i = 0; i < buddylist.size(); i++) {
      if (((String) buddylist.get(i)).equals(username)) {
        return Boolean.valueOf(true);
      }
    }
    return Boolean.valueOf(false);
  }
  
  public void addBuddy(IServiceCapableConnection client, String username) {
    if (!isBuddy(client, username)) {
      Vector buddylist = (Vector) client.getClient().getAttribute("buddylist");
      buddylist.add(username);
      client.getClient().setAttribute("buddylist", buddylist);
    }
  }
  
  /**
   * Builds a new Vector without every copy of the name, so duplicates are dropped as well.
   */
  public void removeBuddy(IServiceCapableConnection client, String username) {
    if (isBuddy(client, username)) {
      Vector buddylist = (Vector) client.getClient().getAttribute("buddylist");
      Vector buddylist_new = new Vector();
      for (int i = 0; i < buddylist.size(); i++) {
        if (!((String) buddylist.get(i)).equals(username)) {
          buddylist_new.add((String) buddylist.get(i));
        }
      }
      client.getClient().setAttribute("buddylist", buddylist_new);
    }
  }
  
  public void lowerHand(IClient client, String reason) {
    setRaiseHand(client, "no");
  }
  
  /**
   * Returns 0 for a closed connection or a client id that isn't numeric.
   */
  public int getConnectionId(IConnection conn)
  {
    int id = 0;
    if (conn.isConnected()) {
      id = parseClientId(conn.getClient());
    }
    return id;
  }
  
  public int getServiceConnectionId(IServiceCapableConnection conn)
  {
    int id = 0;
    if (conn.isConnected()) {
      id = parseClientId(conn.getClient());
    }
    return id;
  }
  
  /**
   * 0 is the fallback when the id does not parse as an integer.
   */
  public int parseClientId(IClient client)
  {
    int id = 0;
    String idStr = client.getId();
    try {
      id = Integer.valueOf(idStr).intValue();
    }
    catch (NumberFormatException nfe) {}
    return id;
  }
  
  /**
   * Returns -1 when disconnected or when user_id is missing or not numeric.
   */
  public int getServiceUserId(IServiceCapableConnection client)
  {
    int uid = -1;
    if (client.isConnected()) {
      uid = getUserId(client.getClient());
    }
    return uid;
  }
  
  public int getUserId(IClient client)
  {
    int uid = -1;
    if (client.getAttribute("user_id") != null) {
      try {
        uid = Integer.valueOf(client.getAttribute("user_id").toString()).intValue();
      }
      catch (NumberFormatException nfe) {}
    }
    return uid;
  }
  
  /**
   * getUsername already lowercases, so the result is lowercase, and "" for a closed connection.
   */
  public static String getUsernameLower(IConnection conn) {
    String username = "";
    if (conn.isConnected()) {
      username = getUsername(conn.getClient());
    }
    return username.toLowerCase();
  }
  
  /**
   * Returns "" when the attribute is missing or null, so callers can compare without null checks.
   */
  public static String getUsername(IClient conn) {
    String username = "";
    if ((conn.hasAttribute("username")) && 
      (conn.getAttribute("username") != null)) {
      username = conn.getAttribute("username").toString();
    }
    return username.toLowerCase();
  }
  
  /**
   * Case-insensitive, first match in the scope; returns null when nobody has that name.
   */
  public static IClient findClientByName(String name) {
    Set<IClient> clients = (Set<IClient>) (Set) Red5.getConnectionLocal().getScope().getClients();
    for (IClient client : clients) {
      if ((client.hasAttribute("username")) && 
        (client.getAttribute("username") != null) && 
        (client.getAttribute("username").toString().toLowerCase().equals(name.toLowerCase()))) {
        return client;
      }
    }
    return null;
  }
  
  /**
   * Pushes the call to each connected service-capable connection of the client. Any exception,
   * including one for a null client, is swallowed, so a broken client ends its own delivery
   * without stopping the broadcast loops that call this.
   */
  public static void invokeOnClient(IClient client, String method, Object[] params)
  {
    try
    {
      Set<IConnection> conns = (Set<IConnection>) (Set) client.getConnections();
      for (IConnection conn : conns) {
        if (((conn instanceof IServiceCapableConnection)) && 
          (conn.isConnected())) {
          ((IServiceCapableConnection) conn).invoke(method, params);
        }
      }
    } catch (Exception localException) {}
  }
  
  /**
   * Any value other than "yes" is stored as "no"; the room must be cached, and only clients whose
   * room attribute matches are told.
   */
  public void setTextBlocked(IServiceCapableConnection client, String room, String value)
  {
    if (!value.equals("yes")) {
      value = "no";
    }
    HashMap room_info = (HashMap) this.rooms.get(room);
    room_info.put("textBlocked", value);
    this.rooms.put(room, room_info);
    HashMap message = new HashMap();
    message.put("room", room);
    message.put("value", value);
    Set<IClient> clients = (Set<IClient>) (Set) client.getScope().getClients();
    for (IClient client_s : clients) {
      if (client_s.getAttribute("room").toString().equals(room)) {
        invokeOnClient(client_s, "onBlockText", new Object[] { message });
      }
    }
  }
  
  /**
   * Broadcasts the credit notice to every client in the sender's current room, sender included.
   */
  public void notifyCredit(IServiceCapableConnection client, String message, float amount)
  {
    String roomname = client.getClient().getAttribute("room").toString();
    String username = client.getClient().getAttribute("username").toString();
    
    Set<IClient> clients = (Set<IClient>) (Set) client.getScope().getClients();
    for (IClient connection : clients) {
      if (connection.getAttribute("room").toString().equals(roomname)) {
        invokeOnClient(connection, "onCredit", new Object[] { "notify", username, Float.valueOf(amount), message });
      }
    }
  }
  
  /**
   * Guest and unknown types are 1, user 2, premium 3, mod 4, admin 5; the level 3 gates on cams
   * and private messages admit premium and staff.
   */
  public static int getUserLevel(IClient client) {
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
  
  /**
   * When several connections qualify, the last one iterated wins; any failure returns what was
   * found so far, possibly "".
   */
  public static String getClientAddress(IClient client)
  {
    String ip = "";
    try {
      Set<IConnection> connections = (Set<IConnection>) (Set) client.getConnections();
      for (IConnection connection : connections) {
        if (((connection instanceof IServiceCapableConnection)) && 
          (connection.isConnected()) && 
          (((IServiceCapableConnection) connection).getRemoteAddress().toString() != ""))
        {
          ip = ((IServiceCapableConnection) connection).getRemoteAddress().toString();
        }
      }
    } catch (Exception localException) {}
    return ip;
  }
  
  // More than 4 messages inside an 8 second window blocks the sender for another 30 seconds.
  public static Boolean checkFlood(IServiceCapableConnection client)
  {
    // lastmsg is the window start, or the end of a block plus a fresh window; msgcount counts
    // messages in the current window.
    long resetTime = Long.valueOf(client.getClient().getAttribute("lastmsg").toString()).longValue();
    int count = Integer.valueOf(client.getClient().getAttribute("msgcount").toString()).intValue();
    
    // For example, after registerClient the count starts at 0: five messages within the window
    // raise it to 5, and the sixth finds 5 > 4 and is refused. Each further attempt during the
    // block pushes lastmsg forward again, because the count stays above 4.
    if (Clock.now() > resetTime + 8000L) {
      client.getClient().setAttribute("msgcount", Integer.valueOf(0));
      client.getClient().setAttribute("lastmsg", Clock.now());
      count = 0;
    }
    else if (count > 4) {
      // Adds 30000 Clock.now() units to the window start, so the window can't expire until 38000
      // units after this call.
      client.getClient().setAttribute("lastmsg", Clock.now() + 30000);
      client.invoke("flooding");
      return Boolean.valueOf(true);
    }
    
    client.getClient().setAttribute("msgcount", Integer.valueOf(count + 1));
    return Boolean.valueOf(false);
  }
  
  public static int getConnectionUserLevel(IServiceCapableConnection client)
  {
    return getUserLevel(client.getClient());
  }
  
  /**
   * Created on the first getInstance call and returned on every later one.
   */
  private static ChatServer instance;
  public static ChatServer getInstance() {
    if (instance == null) {
      instance = new ChatServer();
    }
    return instance;
  }
  
  /**
   * Must run before any other method touches this user, since nearly all of them read these
   * attributes with toString. The salt and invisible attributes must already be set, because they
   * are read here.
   */
  public void registerClient(IServiceCapableConnection client, String ID, String visibleName, String userLevel, String pictureUrl, String gender, String ageText, String profileCompletion, String privateChatPermission, String portraitPermission, String countryCode, String stateCode, String cityName, String relationshipStatus, String aboutMe, int voteScore, float credits, int userId, Vector chatroomPermissions, Vector ignoredUsers, Vector friends) {
    // A second login under the same name replaces the mapping to the newer client id.
    this.usernameToId.put(visibleName.toLowerCase(), client.getClient().getId().toString());
    this.connectionsById.put(client.getClient().getId().toString(), client);
    
    client.getClient().setAttribute("ID", ID);
    client.getClient().setAttribute("username", visibleName);
    client.getClient().setAttribute("room", "");
    client.getClient().setAttribute("room_id", "");
    client.getClient().setAttribute("user_type", userLevel);
    client.getClient().setAttribute("cam", "no");
    client.getClient().setAttribute("mic", "no");
    client.getClient().setAttribute("pic", pictureUrl);
    client.getClient().setAttribute("gender", gender);
    client.getClient().setAttribute("year", ageText);
    client.getClient().setAttribute("cam_name", "");
    client.getClient().setAttribute("set_profile", profileCompletion);
    client.getClient().setAttribute("allow_private", privateChatPermission);
    // "1" is the same default setProperty falls back to for a bad who_view_mycam value.
    client.getClient().setAttribute("who_view_mycam", "1");
    client.getClient().setAttribute("has_movie", portraitPermission);
    client.getClient().setAttribute("country", countryCode);
    client.getClient().setAttribute("state", stateCode);
    client.getClient().setAttribute("city", cityName);
    client.getClient().setAttribute("marital", relationshipStatus);
    client.getClient().setAttribute("about", aboutMe);
    client.getClient().setAttribute("votes", Integer.valueOf(voteScore));
    client.getClient().setAttribute("rate", Float.valueOf(credits));
    // Starts the flood window for checkFlood and the session time recorded by handleDisconnect.
    client.getClient().setAttribute("lastmsg", Clock.now());
    client.getClient().setAttribute("loginTime", Clock.now());
    client.getClient().setAttribute("msgcount", Integer.valueOf(0));
    client.getClient().setAttribute("user_id", Integer.valueOf(userId));
    client.getClient().setAttribute("display_cam", "yes");
    client.getClient().setAttribute("roomPermissions", chatroomPermissions);
    client.getClient().setAttribute("status", "");
    client.getClient().setAttribute("blocklist", ignoredUsers);
    client.getClient().setAttribute("buddylist", friends);
    client.getClient().setAttribute("talk", "0");
    client.getClient().setAttribute("ip", client.getRemoteAddress().toString());
    
    String sessToken = client.getClient().getAttribute("salt").toString();
    // Invisible users are not marked online in the database.
    if (!client.getClient().getAttribute("invisible").equals("yes")) {
      ChatApplication.getInstance().markUserOnline(client, sessToken, visibleName, userId);
    }
    // Sends the session token and the current visible counts for all rooms.
    client.invoke("connected", new Object[] { sessToken, this.roomUserCounts });
  }
  
  /**
   * The hand or mic is released first, so the queue advances while the room attribute is still
   * readable. Member Vectors keep the id, but updateRoomCount skips it once its connection entry
   * is gone.
   */
  public void handleDisconnect(IConnection client)
  {
    lowerHand(client.getClient(), "no");
    if (this.connectionsById.containsKey(client.getClient().getId())) {
      this.connectionsById.remove(client.getClient().getId());
    }
    // -1 stands in for a user_id or loginTime that is not numeric.
    int id = -1;
    try {
      id = Integer.valueOf(client.getClient().getAttribute("user_id").toString()).intValue();
    }
    catch (NumberFormatException nfe) {}
    long loginTime = -1L;
    try {
      loginTime = Long.valueOf(client.getClient().getAttribute("loginTime").toString()).longValue();
    }
    catch (NumberFormatException nfe) {}
    this.roomDb.setUserOffline(client.getClient().getId(), id, loginTime);
    if ((client.getClient().hasAttribute("username")) && 
      (client.getClient().getAttribute("username") != null) && 
      (client.getClient().getAttribute("username").toString() != "")) {
      String username = client.getClient().getAttribute("username").toString().toLowerCase();
      if (this.usernameToId.containsKey(username.toLowerCase())) {
        this.usernameToId.remove(username.toLowerCase());
      }
    }
  }
  
  /**
   * Clears the server-side indexes only; no network disconnect is made.
   */
  public void disconnectById(String id) {
    if (this.connectionsById.containsKey(id)) {
      handleDisconnect((IConnection) this.connectionsById.get(id));
    }
  }
  
  /**
   * Means registered in usernameToId; a client that has lost its connection but was not cleaned up
   * still counts.
   */
  public Boolean isOnline(String username) {
    if (this.usernameToId.containsKey(username.toLowerCase())) {
      return Boolean.valueOf(true);
    }
    return Boolean.valueOf(false);
  }
  
  public Boolean isAdminOnline(String username) {
    username = username.toLowerCase();
    if (isOnline(username)) {
      String id = (String) this.usernameToId.get(username);
      if (this.connectionsById.containsKey(id)) {
        IServiceCapableConnection conn = (IServiceCapableConnection) this.connectionsById.get(id);
        if (isAdmin(conn)) {
          return Boolean.valueOf(true);
        }
      }
    }
    return Boolean.valueOf(false);
  }
  
  /**
   * A closed connection is never an admin.
   */
  public Boolean isAdmin(IServiceCapableConnection client)
  {
    if ((client.isConnected()) && 
      (client.getClient().getAttribute("user_type").toString().equals("admin"))) {
      return Boolean.valueOf(true);
    }
    return Boolean.valueOf(false);
  }
  

  /**
   * True for user types "mod" and "admin" on an open connection.
   */
  public Boolean isModerator(IServiceCapableConnection client) {
	  if (client.isConnected()) {
		  return Boolean.valueOf(isModOrAdmin(client.getClient()));
	  }
	  return Boolean.valueOf(false);
  }
  
  /**
   * The connection must be an IServiceCapableConnection, or the cast throws.
   */
  public Boolean isModeratorConnection(IConnection client) {
    return isModerator((IServiceCapableConnection) client);
  }
  
  public Boolean isModOrAdmin(IClient client)
  {
    if ((!client.getAttribute("user_type").toString().equals("mod")) && 
      (!client.getAttribute("user_type").toString().equals("admin"))) {
      return Boolean.valueOf(false);
    }
    return Boolean.valueOf(true);
  }
  
  /**
   * Checks the first client in the scope whose lowercase name matches; a name not found counts as
   * non-staff.
   */
  public Boolean isModOrAdminByName(String username) {
    username = username.toLowerCase();
    Set<IClient> clients = (Set<IClient>) (Set) Red5.getConnectionLocal().getScope().getClients();
    for (IClient client : clients) {
      if (getUsername(client).equals(username)) {
        return isModOrAdmin(client);
      }
    }
    return Boolean.valueOf(false);
  }
  
  public Boolean isPremiumConnection(IConnection client)
  {
    if (client.isConnected()) {
      return isPremium(client.getClient());
    }
    return Boolean.valueOf(false);
  }
  
  public Boolean isPremium(IClient client)
  {
    if (client.getAttribute("user_type").toString().equals("premium")) {
      return Boolean.valueOf(true);
    }
    return Boolean.valueOf(false);
  }
  
  public Boolean isPremiumByName(String username) {
    username = username.toLowerCase();
    Set<IClient> clients = (Set<IClient>) (Set) Red5.getConnectionLocal().getScope().getClients();
    for (IClient client : clients) {
      if (getUsername(client).equals(username)) {
        return isPremium(client);
      }
    }
    return Boolean.valueOf(false);
  }
  
  /**
   * Only open service-capable connections are checked; any other connection counts as visible.
   */
  public Boolean isInvisibleConnection(IConnection client)
  {
    if (((client instanceof IServiceCapableConnection)) && (client.isConnected())) {
      return isInvisible(client.getClient());
    }
    return Boolean.valueOf(false);
  }
  
  public Boolean isInvisible(IClient client) {
    if (client.getAttribute("invisible").toString().equals("yes")) {
      return Boolean.valueOf(true);
    }
    return Boolean.valueOf(false);
  }
  
  /**
   * A closed connection counts as a guest, so guest-only restrictions also block it.
   */
  public Boolean isGuest(IServiceCapableConnection client) {
    if ((!client.isConnected()) || (client.getClient().getAttribute("user_type").toString().equals("guest"))) {
      return Boolean.valueOf(true);
    }
    return Boolean.valueOf(false);
  }
  
  public Boolean isLoggedIn(IServiceCapableConnection client) {
    if ((client.isConnected()) && 
      (client.getClient().getAttribute("username").toString() != "")) {
      return Boolean.valueOf(true);
    }
    return Boolean.valueOf(false);
  }
}
