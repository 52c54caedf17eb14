package app.users;

import app.chat.ChatUser;
import app.chat.ChatMember;

import com.norvodex.videochat.ChatException;

import com.norvodex.videochat.AppContext;
import com.norvodex.videochat.ChatLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Holds every connected client by key and keeps regularCount in step with the map, so adds and
 * removals should go through addUser and removeUser.
 */
public class UserRegistry {
  private HashMap users;
  // number of registered users that are not hidden
  private int regularCount;
  
  public UserRegistry() {
    users = new HashMap();
    regularCount = 0;
  }
  
  /**
   * A key that is already present is ignored: no second broadcast and no change to the count. The
   * put comes before the broadcast, so the new client also receives its own userConnect.
   */
  public void addUser(String key, ChatUser client) {
    if (users.containsKey(key)) {
      return;
    }
    
    users.put(key, client);
    sendToAll("userConnect", new Object[] {client.getName()});
    
    // The count relies on isHidden() giving the same answer here and in removeUser; if it changes
    // while the client is registered, the count drifts.
    if (!client.isHidden()) {
      regularCount++;
    }
  }
  
  /**
   * An unknown key makes getUser throw. That is logged and nothing is removed, but the empty-room
   * check below still runs.
   */
  public void removeUser(String key, String reason) {
    try {
      ChatUser client = getUser(key);
      
      if (!client.isGuest()) {
        ((ChatMember) client).setOnline(false);
        ((ChatMember) client).disconnectWithReason(reason);
      }
      if (!client.isHidden()) {
        regularCount--;
      }
      
      // A user who joined no room has none to leave.
      if (client.getRoom() != null) {
        client.getRoom().leave(client, reason);
      }
      
      // Removed before the broadcast so the leaving client is not sent its own userDisconnect.
      users.remove(key);
      sendToAll("userDisconnect", new Object[] {client.getName()});
      
      ChatLogger.log(client.getName() + " disconnected (" + reason + ")", 0);
      AppContext.getReportSaver().saveReport(2, client, "Left the chat room");
    } catch (ChatException e) {
      ChatLogger.log(e.getMessage(), -1);
    }
    
    // Runs when no visible users remain, including when only hidden users are still connected.
    if (regularCount == 0) {
      AppContext.getJobRunner().logoutAll();
    }
  }

  /**
   * Get user from registry, based on key
   * @param key
   * @return ChatUser
   */
  public ChatUser getUser(String key) throws ChatException {
    if (users.containsKey(key)) {
      return (ChatUser) users.get(key);
    } else {
      throw new ChatException("User not found.");
    }
  }

  /**
   * Find user by name, not case sensitive
   * @param username
   * @return ChatUser
   * @throws ChatException
   */
  public ChatUser findUserIgnoreCase(String username) throws ChatException {
    Iterator keys = this.users.keySet().iterator();
    
    while (keys.hasNext()) {
      String key = (String) keys.next();
      ChatUser loopingUser = (ChatUser) this.users.get(key);
      // Returns the first match in HashMap order, which has no fixed sequence, if two names differ
      // only in case.
      if (loopingUser.getOwnerId().toLowerCase().equals(username.toLowerCase())) {
          return loopingUser;
      }
    }
    throw new ChatException("User not found.");
  }

  /**
   * Check if a user with this name is registered
   * @param username
   * @return boolean
   */
  public boolean hasUser(String username) {
    try {
      this.findUserIgnoreCase(username);
    } catch (ChatException e) {
      return false;
    }
    return true;
  }
  
  /**
   * Check whether any registered user is active
   * @return boolean
   */
  public boolean hasActiveUser() {
    for (Iterator i = users.keySet().iterator(); i.hasNext(); ) {
      String key = (String) i.next();
      ChatUser otherUser = (ChatUser) users.get(key);
      if (otherUser.isActive()) {
        return true;
      }
    }
    
    return false;
  }
  
  public int getRegularCount() {
    return regularCount;
  }
  
  /**
   * Count the users that are not hidden and have a specific access level
   * @param level
   * @return int
   */
  public int countUsersByLevel(int level) {
    ChatUser user;
    
    int total = 0;
    for (Iterator it = users.values().iterator(); it.hasNext(); ) {
      user = (ChatUser) it.next();
      if (user.getStatusObject().getPriority() == level && !user.isHidden()) {
        total++;
      }
    }
    
    return total;
  }
  
  /**
   * Get the users registry hashmap
   * @return HashMap of ChatUser objects
   */
  public HashMap getUsers() {
    return this.users;
  }
  
  /**
   * Send a message to all connected users
   * @param command
   * @param parameters
   */
  public void sendToAll(String command, Object[] parameters) {
    // A ChatException for one recipient is dropped so the rest still get the message.
    for (String key : (Set<String>) users.keySet()) {
      try {
        getUser(key).broadcastInvoke(command, parameters);
      } catch (ChatException e) {}
    }
  }

}
