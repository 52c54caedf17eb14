/*
 * Carries out moderation commands. handleCommand splits the params and routes them to kicking,
 * gagging, banning by name or IP, closing another user's camera or microphone, toggling
 * invisibility, clearing room screens, global messages, text blocking and listing online users.
 * Most actions first check authority, either through SiteSettings permissions keyed by the
 * caller's user_type attribute or through UserManager role checks. They report a refusal by
 * invoking onError on the caller with an ErrorMessages payload. Targets are found by scanning the
 * clients of the caller's scope and comparing attributes such as room, username and id. ban and
 * banIp record the ban through ChatService and then reuse kick to disconnect the user.
 */
package app.chat2;

import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import chat.ErrorMessages;
import org.red5.server.api.IClient;
import org.red5.server.api.IConnection;
import org.red5.server.api.service.IServiceCapableConnection;

public class ModerationHandler {
  private static ModerationHandler instance = null;
  /**
   * These three singletons are captured once when the handler is constructed.
   */
  private UserManager userManager = UserManager.getInstance();
  private ChatService logService = ChatService.getInstance();
  private SiteSettings settings = SiteSettings.getInstance();
  /**
   * Needs the allow_clear_screen permission for the caller's user_type. It first wipes the room's
   * stored history, then logs a report of type 4, then tells every client in the same room to
   * clear its screen.
   */
  private void clearScreen(IServiceCapableConnection client){
    String room = client.getClient().getAttribute("room").toString();
    if (!SiteSettings.getInstance().hasPermission(client.getClient().getAttribute("user_type").toString(), "allow_clear_screen")) {
      client.invoke("onError", new Object[] { ErrorMessages.build("access", "no_access", "") });
      return;
    }
    
    RoomService.getInstance().clearHistory(room);
    
    this.logService.logReport(4, client.getClient().getAttribute("username").toString(), client.getRemoteAddress().toString(), room, "");
    try
     {
      // Any exception ends the notification loop silently. The history clear and the report above
      // have already happened by then.
      Set<IClient> clients = client.getScope().getClients();
      for (IClient c : clients) {
        if (c.getAttribute("room").equals(room)) {
          this.userManager.invokeOnClient(c, "clearScreen", new Object[0]);
        }
      }
    } catch (Exception localException1) {}
  }
  
  /**
   * The value "no" makes the caller visible again, and any other value that differs from the
   * current attribute makes the caller invisible. For example, current "no" and invisible "yes"
   * takes the else branch: the caller leaves the room, the room count is updated and ChatService
   * records a logout.
   */
  private void setInvisible(IServiceCapableConnection client, String invisible) {
    String current = client.getClient().getAttribute("invisible").toString();
    String room = client.getClient().getAttribute("room").toString();
    String roomId = client.getClient().getAttribute("room_id").toString();
    String username = client.getClient().getAttribute("username").toString();
    // If user_id is not numeric, the id stays -1, and -1 is what ChatService receives.
    int userId = -1;
    try {
      userId = Integer.valueOf(client.getClient().getAttribute("user_id").toString()).intValue();
    } catch (NumberFormatException localNumberFormatException1) {}
    String salt = client.getClient().getAttribute("salt").toString();
    if (!current.equals(invisible)){
      if (invisible.equals("no")){
        client.getClient().setAttribute("invisible", "no");
        // The room attribute is emptied before joinRoom runs. The previous room was saved in room
        // and roomId above and is passed to joinRoom.
        client.getClient().setAttribute("room", "");
        this.userManager.joinRoom(client, room, "yes", roomId, "");
        this.userManager.broadcastUserConnect(username);
        ChatService.getInstance().setInvisible(userId, 0);
        ChatService.getInstance().userLogin(client, salt, username, userId);
      } else {
        client.getClient().setAttribute("invisible", "yes");
        this.userManager.leaveRoom(client.getClient(), "dc");
        this.userManager.updateRoomCount(room);
        RoomService.getInstance().sendUserList(client);
        ChatService.getInstance().setInvisible(userId, 1);
        ChatService.getInstance().userLogout(client.getClient().getId(), userId, - 1L);
      }
    } else
      client.invoke("onError", new Object[] { ErrorMessages.build("invisible", "already", invisible) });
  }
  
  /**
   * Only admins may send this. The text is capped at 300 characters, so a 450-character text keeps
   * its first 300. The message is logged only when enable_log is "yes".
   */
  private void sendGlobalMessage(IServiceCapableConnection client, String message, String text) {
    if (!UserManager.getInstance().isAdmin(client))
    {
      client.invoke("onError", new Object[] { ErrorMessages.build("access", "no_access", "") });
      return;
    }
    
    if (text.length() > 300) {
      text = text.substring(0, 300);
    }
    String room = client.getClient().getAttribute("room").toString();
    HashMap<Object, Object> columns = new HashMap();
    
    columns.put("username", client.getClient().getAttribute("username").toString());
    columns.put("message", message);
    columns.put("text", text);
    columns.put("room", room);
    columns.put("type", "global_msg");
    
    // The message goes to every client in the scope, whatever room it is in.
    Set<IClient> clients = client.getScope().getClients();
    for (IClient c : clients) {
      this.userManager.invokeOnClient(c, "onGlobalMessage", new Object[] { columns });
    }
    if (SiteSettings.getInstance().get("enable_log").equals("yes")) {
      ChatService.getInstance().addChatLog(client.getClient(), room, text, "");
    }
  }
  
  /**
   * Only admins may do this. The value is passed unchanged to setTextBlocked for the caller's
   * current room.
   */
  private void blockText(IServiceCapableConnection client, String value){
    if (!UserManager.getInstance().isAdmin(client))
    {
      client.invoke("onError", new Object[] { ErrorMessages.build("access", "no_access", "") });
    } else {
      String room = client.getClient().getAttribute("room").toString();
      this.userManager.setTextBlocked(client, room, value);
    }
  }
  
  /**
   * Needs allow_view_online_users. The caller receives one profile per client in the scope, each
   * with its connection id added.
   */
  private void showOnlineUsers(IServiceCapableConnection client) {
    if (!this.settings.hasPermission(client.getClient().getAttribute("user_type").toString(), "allow_view_online_users"))
    {
      client.invoke("onError", new Object[] { ErrorMessages.build("access", "no_access", "") });
      return;
    }
    Vector<HashMap> clients = new Vector();
    Set<IClient> allClients = client.getScope().getClients();
    for (IClient c : allClients) {
      HashMap profile = this.userManager.buildProfile(c);
      
      profile.put("conn_id", c.getId());
      // When the caller lacks show_ip, ip_address is still present but set to "", so every profile
      // has the same keys.
      if (this.settings.hasPermission(client.getClient().getAttribute("user_type").toString(), "show_ip")) {
        profile.put("ip_address", UserManager.getRemoteAddress2(c));
      } else {
        profile.put("ip_address", "");
      }
      clients.add(profile);
    }
    client.invoke("onAdminOnlineUsers", new Object[] { clients });
  }
  
  public static ModerationHandler getInstance() {
    if (instance == null) {
      instance = new ModerationHandler();
    }
    return instance;
  }
  
  /**
   * user is a connection id, matched against IClient.getId() rather than against a username. When
   * ban is true, the target's IP is banned before the kick. The IP ban is skipped when the IP is
   * empty or equals the caller's own address.
   */
  private void kickById(IServiceCapableConnection client, String user, Boolean ban) {
    IClient kickUser = null;
    Set<IClient> clients = client.getScope().getClients();
    for (IClient c : clients) {
      if (c.getId().equals(user)) {
        kickUser = c;
        break;
      }
    }
    if (kickUser == null) {
      client.invoke("onError", new Object[] { ErrorMessages.build("kick", "not_online", user) });
      return;
    }
    String userName = UserManager.getClientUsername(kickUser);
    if (ban.booleanValue()) {
      String ip = UserManager.getRemoteAddress2(kickUser);
      // A matching IP only blocks the IP ban. The kick further down still runs.
      if (client.getRemoteAddress().toString().equals(ip))
      {
        client.invoke("onError", new Object[] { ErrorMessages.build("ban", "kick_self_ip", userName) });
      }
      else {
        if (!ip.equals("")) {
          this.logService.addIpBan(ip);
        }
      }
    }
    // Clients with a username go through the name-based kick
    if (!UserManager.getClientUsername(kickUser).equals("")){
      kick(client, UserManager.getClientUsername(kickUser), ban);
    } else {
      // A client without a username cannot go through kick, so it is told the reason code and
      // disconnected directly. The code is dc_kick_ban when ban is true and dc_kick otherwise.
      if (ban.booleanValue()){
        UserManager.invokeOnClient(kickUser, "onDisconnect", new Object[] { "dc_kick_ban" });
      } else {
        UserManager.invokeOnClient(kickUser, "onDisconnect", new Object[] { "dc_kick" });
      }
      kickUser.disconnect();
    }
  }
  
  /**
   * Checks run in order: is the user online, is a premium target blocked by allow_kick_premium,
   * and is the target a moderator. A moderator can be kicked only by an admin, and only when the
   * moderator is not an online admin. That branch always disconnects with dc_kick, even when ban
   * is true.
   */
  private void kick(IServiceCapableConnection client, String user, Boolean ban) {
    if (this.userManager.isOnline(user)) {
      if ((this.userManager.isPremiumByName(user)) && (!SiteSettings.getInstance().hasPermission(client.getClient().getAttribute("user_type").toString(), "allow_kick_premium"))) {
        client.invoke("onError", new Object[] { ErrorMessages.build("kick", "kick_premium", user) });
        return;
      }
      if (!this.userManager.isModeratorByName(user)){
        Set<IClient> clients = client.getScope().getClients();
        for (IClient c : clients) {
          // Clients in the caller's room, other than the target, are told about the kick. The
          // target's own room is not looked up.
          if ((c.getAttribute("room").toString().equals(client.getClient().getAttribute("room").toString())) && (!UserManager.getClientUsername(c).equals(user))) {
            this.userManager.invokeOnClient(c, "onUserKick", new Object[] { client.getClient().getAttribute("username").toString(), user });
          }
        }
        // The kick is logged as report type 2, with the caller's address and the target's IP.
        this.logService.logReport(2, client.getClient().getAttribute("username").toString(), client.getRemoteAddress().toString(), user, this.userManager.getIpByName(user));
        if (ban.booleanValue()) {
          this.userManager.disconnectByName(user, "dc_kick_ban");
        } else {
          this.userManager.disconnectByName(user, "dc_kick");
        }
      } else {
        if ((this.userManager.isAdmin(client)) && (!this.userManager.isAdminOnline(user))) {
          this.userManager.disconnectByName(user, "dc_kick");
        } else {
          client.invoke("onError", new Object[] { ErrorMessages.build("kick", "kick_moderator", user) });
        }
      }
    } else {
      client.invoke("onError", new Object[] { ErrorMessages.build("kick", "not_online", user) });
    }
  }
  
  /**
   * timeLength must parse as an int. For example, "abc" gives an invalid_time error before any
   * online check, and "10" ends in gagUser(user, 10). A moderator can be gagged only by an admin,
   * and only when the moderator is not an online admin.
   */
  private void gag(IServiceCapableConnection client, String user, String timeLength){
    
    int time = 1;
    try {
      time = Integer.parseInt(timeLength);
    } catch (NumberFormatException e) {
      client.invoke("onError", new Object[] { ErrorMessages.build("ban", "invalid_time", user) });
      return;
    }
    if (this.userManager.isOnline(user)) {
      if ((this.userManager.isPremiumByName(user)) && (!SiteSettings.getInstance().hasPermission(client.getClient().getAttribute("user_type").toString(), "allow_kick_premium"))) {
        client.invoke("onError", new Object[] { ErrorMessages.build("kick", "kick_premium", user) });
        return;
      }
      if (this.userManager.isModeratorByName(user)) {
        if ((this.userManager.isAdmin(client)) && (!this.userManager.isAdminOnline(user))) {
          this.userManager.gagUser(user, time);
        } else {
          client.invoke("onError", new Object[] { ErrorMessages.build("kick", "kick_moderator", user) });
        }
      } else {
        this.userManager.gagUser(user, time);
      }
    } else {
      client.invoke("onError", new Object[] { ErrorMessages.build("kick", "not_online", user) });
    }
  }
  
  
  public void ban(IServiceCapableConnection client, String user, String durationStr) {
    // Goes ahead only when the target is not a moderator or the caller is an admin, and the target
    // is not an online admin.
    if (((!this.userManager.isModeratorByName(user)) || (this.userManager.isAdmin(client))) && (!this.userManager.isAdminOnline(user))){
      if ((this.userManager.isPremiumByName(user)) && (!SiteSettings.getInstance().hasPermission(client.getClient().getAttribute("user_type").toString(), "allow_kick_premium"))) {
        client.invoke("onError", new Object[] { ErrorMessages.build("kick", "kick_premium", user) });
        return;
      }
      try {
        int duration = Integer.parseInt(durationStr);
        // The timed ban is recorded before kick runs. An offline user is therefore still banned,
        // and kick then reports not_online.
        this.logService.setTimelyBan(user, duration);
        kick(client, user, Boolean.valueOf(false));
      } catch (NumberFormatException localNumberFormatException) {
        client.invoke("onError", new Object[] { ErrorMessages.build("ban", "invalid_time", user) });
      }
    } else {
      client.invoke("onError", new Object[] { ErrorMessages.build("ban", "kick_moderator", user) });
    }
  }
  
  /**
   * Without the show_ip permission the call returns silently. Otherwise the caller receives the
   * name, the IP and the target's country_name attribute.
   */
  public void showIp(IServiceCapableConnection client, String user) {
    if (!SiteSettings.getInstance().hasPermission(client.getClient().getAttribute("user_type").toString(), "show_ip")) {
      return;
    }
    client.invoke("onIP", new Object[] { user, UserManager.getInstance().getIpByName(user), UserManager.findClientByName(user).getAttribute("country_name").toString() });
  }
  
  /**
   * The IP is looked up before the authority check. It uses the same rule as ban: not a moderator
   * or the caller is an admin, and the target is not an online admin.
   */
  public void banIp(IServiceCapableConnection client, String user) {
    String ip = UserManager.getInstance().getIpByName(user);
    if (((!this.userManager.isModeratorByName(user)) || (this.userManager.isAdmin(client))) && (!this.userManager.isAdminOnline(user))){
      if (client.getRemoteAddress().toString().equals(ip))
      {
        client.invoke("onError", new Object[] { ErrorMessages.build("ban", "kick_self_ip", user) });
      } else {
        this.logService.addIpBan(ip);
      }
      // The kick, with ban set to true, runs even after the same-IP error above.
      kick(client, user, Boolean.valueOf(true));
    } else {
      client.invoke("onError", new Object[] { ErrorMessages.build("ban", "kick_moderator", user) });
    }
  }
  
  /**
   * Invokes onCamClose on every service-capable connection the target holds. A moderator target
   * can be reached only by an admin, and only when the moderator is not an online admin.
   */
  public void closeCam(IServiceCapableConnection client, String user) {
    if (this.userManager.isOnline(user)) {
      Boolean go = Boolean.valueOf(false);
      IClient clientToClose = UserManager.findClientByName(user);
      if (this.userManager.isModeratorByName(user)) {
        if ((this.userManager.isAdmin(client)) && (!this.userManager.isAdminOnline(user))) {
          go = Boolean.valueOf(true);
        } else {
          client.invoke("onError", new Object[] { ErrorMessages.build("kick", "closecam_moderator", user) });
        }
      } else {
        go = Boolean.valueOf(true);
      }
      if (go.booleanValue()) {
        Set<IConnection> conns = clientToClose.getConnections();
        for (IConnection conn : conns)
          if ((conn instanceof IServiceCapableConnection)) {
            IServiceCapableConnection serviceConn = (IServiceCapableConnection)conn;
            serviceConn.invoke("onCamClose");
          }
      }
    } else {
      client.invoke("onError", new Object[] { ErrorMessages.build("kick", "not_online", user) });
    }
  }
  
  /**
   * Only params[1] and params[2] are read, and each command has its own independent if.
   */
  public void handleCommand(IServiceCapableConnection client, Object[] params) {
    String command = params[0].toString();
    String param1 = "";
    String param2 = "";
    if (params.length > 1) {
      param1 = params[1].toString();
    }
    if (params.length > 2) {
      param2 = params[2].toString();
    }
    if ((command.equals("kick")) && (param1 != "")) {
      kick(client, param1, Boolean.valueOf(false));
    }
    if ((command.equals("kick_id")) && (param1 != "") && (param2 != "")) {
      Boolean ban = Boolean.valueOf(false);
      // Only the exact value "yes" means ban. For example, {"kick_id","abc","no"} calls
      // kickById(client, "abc", false).
      if (param2.equals("yes")) ban = Boolean.valueOf(true);
      kickById(client, param1, ban);
    }
    if ((command.equals("gag")) && (param1 != "")  && (param2 != "")) {
      gag(client, param1, param2);
    }
    if ((command.equals("ban")) && (param1 != "") && (param2 != "")) {
      ban(client, param1, param2);
    }
    if ((command.equals("banip")) && (param1 != "")) {
      banIp(client, param1);
    }
    if ((command.equals("closecam")) && (param1 != "")) {
      closeCam(client, param1);
    }
    if ((command.equals("closemic")) && (param1 != "")) {
      closeMic(client, param1);
    }
    if ((command.equals("getip")) && (param1 != "")) {
      showIp(client, param1);
    }
    if ((command.equals("invisible")) && (param1 != "")) {
      setInvisible(client, param1);
    }
    if ((command.equals("takeMic")) && (param1 != "") && (param2 != ""))
    {
      // This uses the same authority rule as ban before handing the mic action to UserManager.
      if (((!this.userManager.isModeratorByName(param1)) || (this.userManager.isAdmin(client))) && (!this.userManager.isAdminOnline(param1))){
        this.userManager.handleMicAction(client, param1, param2);
      } else {
        client.invoke("onError", new Object[] { ErrorMessages.build("ban", "no_access", param1) });
      }
    }
    
    // clearAllScreens and online_users need no arguments. globalmsg passes param1 as the message
    // and param2 as the text, and the text may be empty.
    if (command.equals("clearAllScreens")) clearScreen(client);
    if ((command.equals("globalmsg")) && (param1 != "")) sendGlobalMessage(client, param1, param2);
    if ((command.equals("blockText")) && (param1 != "")) blockText(client, param1);
    if ((command.equals("online_users"))) showOnlineUsers(client);
  }
  
  /**
   * Works like closeCam but invokes onMicClose. A refused moderator target reuses the
   * closecam_moderator error key.
   */
  public void closeMic(IServiceCapableConnection client, String user) {
    if (this.userManager.isOnline(user)) {
      Boolean go = Boolean.valueOf(false);
      IClient clientToClose = UserManager.findClientByName(user);
      if (this.userManager.isModeratorByName(user)){
        if ((this.userManager.isAdmin(client)) && (!this.userManager.isAdminOnline(user))) {
          go = Boolean.valueOf(true);
        } else {
          client.invoke("onError", new Object[] { ErrorMessages.build("kick", "closecam_moderator", user) });
        }
      } else {
        go = Boolean.valueOf(true);
      }
      if (go.booleanValue()){
        Set<IConnection> conns = clientToClose.getConnections();
        for (IConnection conn : conns) {
          if ((conn instanceof IServiceCapableConnection)) {
            IServiceCapableConnection serviceConn = (IServiceCapableConnection)conn;
            serviceConn.invoke("onMicClose");
          }
        }
      }
    } else {
      client.invoke("onError", new Object[] { ErrorMessages.build("kick", "not_online", user) });
    }
  }
}
