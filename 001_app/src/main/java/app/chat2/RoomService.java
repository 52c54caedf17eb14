/*
 * Handles room-level requests (user lists, public messages and invites) and keeps an in-memory
 * history of public messages for each room. handleCommand routes requests to sendUserList,
 * sendPublicMessage or UserManager.inviteUser. sendPublicMessage broadcasts to clients whose room
 * attribute matches the sender's, then stores the message through addToHistory, which trims the
 * list to the history_messages setting. The history methods are synchronized on the singleton, so
 * clearHistory calls from moderation cannot interleave with additions.
 */
package app.chat2;

import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import util.Clock;
import org.red5.server.api.IClient;
import org.red5.server.api.service.IServiceCapableConnection;

public class RoomService {
  private static RoomService instance = null;
  private SiteSettings settings = SiteSettings.getInstance();
  private UserManager userManager = UserManager.getInstance();
  /**
   * Keyed by room name. Each value is a Vector of message maps, with the oldest message first.
   */
  public HashMap roomHistory = new HashMap();
  
  public static RoomService getInstance() {
    if (instance == null) {
      instance = new RoomService();
    }
    return instance;
  }
  
  /**
   * The list sent back is keyed by username. Clients without a username attribute all share the
   * key "", so only one of them survives in the map.
   */
  public void sendUserList(IServiceCapableConnection client){
    String room = client.getClient().getAttribute("room").toString();
    
    HashMap<String, HashMap> columns = new HashMap();
    
    Set<IClient> clients = client.getScope().getClients();
    for (IClient c : clients)
    {
      String username = "";
      if (c.hasAttribute("username")) {
        username = c.getAttribute("username").toString();
      }
      if (c.getAttribute("room").toString().equals(room))
      {
        HashMap data = new HashMap();
        
        columns.put(username, this.userManager.buildProfile(c));
      }
    }
    client.invoke("onUserlist", new Object[] { columns });
  }
  
  private void sendPublicMessage(IServiceCapableConnection client, String message, String text){
    int maxLength = 300;
    // max_public_message is used only when it lies between 50 and 1000, otherwise the limit is
    // 300. For example, 2000 gives 300 and 500 gives 500.
    if ((this.settings.getInt("max_public_message") >= 50) && (this.settings.getInt("max_public_message") <= 1000))
    {
      maxLength = this.settings.getInt("max_public_message");
    }
    if (text.length() > maxLength) {
      text = text.substring(0, maxLength);
    }
    // A non-empty text that fails the flood check is dropped silently. An empty text skips the
    // flood check and is broadcast but not stored.
    if ((!text.equals("")) && (UserManager.checkFlood(client)))
    {
      return;
    }
    String room = client.getClient().getAttribute("room").toString();
    // The sender's room must have an entry in UserManager.rooms with a textBlocked value. When it
    // is "yes", only moderator clients may post.
    if (((HashMap)this.userManager.rooms.get(room)).get("textBlocked").toString().equals("yes")){
      if (!this.userManager.isModClient(client.getClient()))
      {
        return;
      }
    }
    HashMap<Object, Object> columns = new HashMap();
    
    columns.put("username", client.getClient().getAttribute("username").toString());
    columns.put("room", room);
    columns.put("message", message);
    // Live recipients receive time 0.
    columns.put("time", Integer.valueOf(0));
    columns.put("text", text);
    columns.put("type", "public_msg");
    
    Set<IClient> clients = client.getScope().getClients();
    for (IClient c : clients) {
      if (c.getAttribute("room").toString().equals(room)) {
        this.userManager.invokeOnClient(c, "onPublicMessage", new Object[] { columns });
      }
    }
    // The stored history entry carries the real timestamp
    columns.put("time", Clock.now());
    if (!text.equals(""))
    {
      addToHistory(columns, room);
    }
    if (this.settings.get("enable_log").equals("yes")) {
      ChatService.getInstance().addChatLog(client.getClient(), room, text, "");
    }
  }
  
  /**
   * params[1] is the message name (or the invitee for invite) and params[2] the text. publicmsg
   * needs a non-empty message, while its text may be empty.
   */
  public void handleCommand(IServiceCapableConnection client, Object[] params){
    String command = params[0].toString();
    String param1 = "";
    String param2 = "";
    
    String message;
    if (params.length > 1) {
      message = params[1] == null ? "" : params[1].toString();
    } else message = "";
    if (params.length > 2) {
      param2 = params[2] == null ? "" : params[2].toString();
    }
    if (command.equals("userlist")) {
      sendUserList(client);
    }
    if ((command.equals("publicmsg")) && (!message.equals(""))) {
      sendPublicMessage(client, message, param2);
    }
    if ((command.equals("invite")) && (!message.equals(""))) {
      this.userManager.inviteUser(client, message);
    }
  }
  
  /**
   * Only a room that already has history is reset. An unknown room stays absent.
   */
  public synchronized void clearHistory(String room){
    if (this.roomHistory.containsKey(room)) {
      this.roomHistory.put(room, new Vector());
    }
  }
  
  /**
   * Returns the stored Vector itself, so later additions show up in it. An unknown room gets a new
   * empty Vector that is not stored.
   */
  public synchronized Vector getHistory(String room){
    Vector history = new Vector();
    if (this.roomHistory.containsKey(room)) {
      history = (Vector)this.roomHistory.get(room);
    }
    return history;
  }
  
  /**
   * The message is appended, then one oldest entry is dropped if the size is over the limit. With
   * a limit of 3 and 3 stored, adding a fourth gives 4, and index 0 is removed. A limit of 0 or
   * less empties the list without storing the message.
   */
  public synchronized void addToHistory(HashMap message, String room){
    if (!this.roomHistory.containsKey(room)) {
      this.roomHistory.put(room, new Vector());
    }
    Vector history = (Vector)this.roomHistory.get(room);
    if (this.settings.getInt("history_messages") <= 0) {
      history.removeAllElements();
    } else {
      history.insertElementAt(message, history.size());
      if (history.size() > this.settings.getInt("history_messages")) {
        history.removeElementAt(0);
      }
    }
    this.roomHistory.put(room, history);
  }
}
