package room;

import app.chat3.ChatUtils;
import app.chat3.TextFilter;
import com.norvodex.videochat.AppContext;
import com.norvodex.videochat.ChatException;
import report.ReportSaver;
import app.chat.ChatUser;
import app.chat.UserGroup;
import app.device.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * This class represents the chat rooms and the corresponding methods such as
 * joining a room, leaving, room permissions and broadcasting messages to room
 * users.
 */
public class ChatRoom {
    private String roomId = "";
    private int ownerId = 0;
    private String name = "";
    private int capacity = 0;
    private String password = "";
    private boolean adult = false;
    private boolean permanent = false;
    private boolean blockText = false;
    private boolean micActive = false;
    /**
     * allowedGroups holds UserGroup objects, users holds ChatUser objects, messages holds
     * ChatMessage objects and kickedUsers holds usernames.
     */
    private Vector allowedGroups;
    private Vector users;
    private Vector messages;
    private Vector kickedUsers;

    public ChatRoom(String id, int ownerId, String name, int capacity, String password,
            boolean adult, boolean permanent, String allowedGroupsString) {
        this.roomId = id;
        this.ownerId = ownerId;
        this.name = name;
        this.capacity = capacity;
        this.password = password;
        this.adult = adult;
        this.permanent = permanent;
        users = new Vector();
        messages = new Vector();
        kickedUsers = new Vector();
        
        // A null groups string leaves the list empty, and then canAccess refuses every client.
        if (allowedGroupsString != null) {
            setAllowedGroups(allowedGroupsString);
        } else allowedGroups = new Vector();
    }
    
    public String getRoomId() {
        return roomId;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isAdult() {
        return adult;
    }

    public void setAdult(boolean adult) {
        this.adult = adult;
    }

    public boolean isPermanent() {
        return permanent;
    }

    public Vector getAllowedGroups() {
        return allowedGroups;
    }

    /**
     * Creates the allowed groups vector using the comma separated allowed
     * groups string.
     * @param val The comma separated allowed group-ids.
     */
    public void setAllowedGroups(String val) {
        allowedGroups = new Vector();
        // Entries that do not parse as integers are skipped. "1,x,3" gives groups 1 and 3, and "1,
        // 3" gives only group 1, because " 3" has a space and fails to parse. An empty string
        // gives no groups.
        String[] groupIds = val.split(",");
        for (int i=0; i<groupIds.length; i++) {
            try {
                int intId = Integer.valueOf(groupIds[i]);
                allowedGroups.add(AppContext.getGroupManager().findGroupById(intId));
            }
            catch(NumberFormatException e) {}
        }
    }

    public boolean isBlockText() {
        return blockText;
    }

    /**
     * Enables/Disables messaging in the room.
     * @param val The new text-blocking state
     */
    public void setBlockText(boolean val) {
        blockText = val;
        HashMap msgMap = new HashMap();        
        msgMap.put("room", getRoomId());
        // The state is sent as the string "yes" or "no", not as a boolean.
        if (val) msgMap.put("value", "yes"); else msgMap.put("value", "no");
        broadcast("onBlockText", new Object[] { msgMap });
    }

    /**
     * Returns number of visible users in the room.
     * @return Visible users.
     */
    public int countVisibleUsers() {
        int total = 0;
        for (int i=0; i<users.size(); i++) {
            if (((ChatUser)users.get(i)).isInvisible() == false) total++;
        }
        return total;
    }
    
    /**
     * Access depends only on group membership. Capacity, password and the adult flag are not
     * checked here.
     */
    public boolean canAccess(ChatUser client) {
        for (int i=0; i<allowedGroups.size(); i++) {
            if (((UserGroup)allowedGroups.get(i)).getId() == client.getStatusObject().getId()) return true;
        }
        return false;
    }
    
    public Vector getUsers() {
        return users;
    }

    /**
     * Returns public messages history of the room.
     */
    public ArrayList getHistory() {
        ArrayList history = new ArrayList();
        for (int i=0; i<messages.size(); i++) {
            history.add(((ChatMessage)messages.get(i)).getData());
        }
        return history;        
    }

    /**
     * Adds the client to the room and sends join messages to the room users.
     * @param user Client to be added to the room.
     */
    public void join(ChatUser user) {
        try {
            // This is read before setRoomId, so it reflects whether the user was in any room
            // before this join.
            String hidden = "no";
            if (user.getRoom() == null) hidden = "yes";
            user.setRoomKey(getRoomId());

            // Matching is by username, so a repeated join does not add the same user twice.
            try {
                findUser(user.getOwnerId());
            }
            catch (ChatException e) {
                // add user to room array if it is not already in there
                users.add(user);
            }

            HashMap msgMap = new HashMap();
            msgMap.put("room", getRoomId());
            msgMap.put("username", user.getOwnerId());
            msgMap.put("type", "join");
            msgMap.put("profile", user.toProperties());
            msgMap.put("default", hidden);

            // The joining user is already in the list, so they also get their own onJoin. Admins
            // with the show_ip permission also get the joiner's address and host.
            for (int i=0; i<users.size(); i++) {
                if (((ChatUser) users.get(i)).getStatusObject().hasPermission("show_ip")
                        && ((ChatUser) users.get(i)).getStatusObject().isAdmin()) {
                    ((ChatUser) users.get(i)).broadcastInvoke("onJoin", new Object[] { msgMap, user.getMedia().toString(), user.getMedia().getCountryName() });
                } else {
                    ((ChatUser) users.get(i)).broadcastInvoke("onJoin", new Object[] { msgMap });
                }
            }

            user.broadcastRoster();

            // The new visible count is sent server-wide, not just to this room.
            AppContext.getSessionHandler().sendToAll("onRoomCountUpdate",
                    new Object[] { getRoomId(), countVisibleUsers() });

        }
        catch (Exception ce) {
            // Any failure while joining reaches the client as "room_notfound".
            user.broadcastInvoke("onError", new Object[]{ChatUtils.buildErrorMap("join", "room_notfound", "")});
        }
    }

    /**
     * Sends leave message to other users and removes the client from the room.
     * @param user User to be removed.
     */
    public void leave(ChatUser user, String reason) {
        HashMap msgMap = new HashMap();
        msgMap.put("room", getRoomId());
        msgMap.put("username", user.getOwnerId());
        msgMap.put("type", "leave");
        msgMap.put("reason", reason);
        msgMap.put("invisible", user.isInvisible());

        // The broadcast runs before removal, so the leaving user also gets onLeave.
        broadcast("onLeave", new Object[] { msgMap });

        for (int i=0; i<users.size(); i++) {
            if (((ChatUser)users.get(i)).getOwnerId().equals(user.getOwnerId())){
                users.remove(i);
            }
        }

        AppContext.getSessionHandler().sendToAll("onRoomCountUpdate",
                new Object[] {getRoomId(), countVisibleUsers()});
                
        // The mic is handed on only if the leaver held it. This runs after removal, so the leaver
        // cannot be granted it again.
        if (user.getMode().equals("yes")) updateMicState(user);
        
        // A non-permanent room is deleted once its last user leaves. A deletion failure is
        // ignored.
        if (!isPermanent() && users.size() == 0) {
            try { deleteRoom(); } catch (ChatException e2) { }
        }
    }

    /**
     * Returns true if the client is kicked from this room.
     * @param username Username of the client
     * @return True if kicked
     */
    public boolean isKicked(String username) {
        // Kicks are kept by username for as long as this room object exists.
        for (int i=0; i<kickedUsers.size(); i++) {
            if (((String)kickedUsers.get(i)).equals(username)) return true;
        }
        return false;
    }

    /**
     * Finds and returns the user with the given username.
     * @param username Username of the client to be found.
     * @return User with the given username
     * @throws ChatException If the client is not found.
     */
    public ChatUser findUser(String username) throws ChatException {
        for (int i=0; i<users.size(); i++) {
            if (((ChatUser) users.get(i)).getOwnerId().equals(username)) {
                return (ChatUser) users.get(i);
            }
        }
        throw new ChatException("User not found.");
    }

    /**
     * Finds the earliest user who raised their hand to request the mic.
     * @return User with the earliest hand raise
     * @throws ChatException
     */
    public ChatUser findEarliestHandRaise() throws ChatException {
        // The lowest hand-raise time wins. With equal times, the user earlier in the list wins,
        // because the comparison is strict.
        ChatUser user = null;
        for (int i=0; i<users.size(); i++) {
            if (((ChatUser)users.get(i)).getMode().equals("hand")) {
                if (user == null) {
                    user = (ChatUser)users.get(i);
                } else if (((ChatUser)users.get(i)).getDuration() < user.getDuration()) {
                    user = (ChatUser)users.get(i);
                }
            }
        }
        if (user == null) throw new ChatException("User not found.");
        return user;
    }
    
    /**
     * Gives mic to the earliest user who raised their hand.
     */
    public void grantMic() {
        try {
            // do nothing when hand raises are moderated
            if (AppContext.getSettings().getSettingBoolean("moderated_hand_raise")) return;
        } catch (ChatException e2) { }

        try {
            ChatUser user = findEarliestHandRaise();
            // remove mic from mic-active user (if exists)
            for (int i = 0; i < users.size(); i++) {
                if (((ChatUser)users.get(i)).getMode().equals("yes")) {
                    ((ChatUser)users.get(i)).setMode("");
                }
            }
            user.setMode("yes");
            broadcast("onRoomMicChange", new Object[] { user.getOwnerId() });
            micActive = true;            
        } catch (ChatException e) {
            // No raised hand means no one holds the mic, so the next raiseHand will trigger a
            // grant.
            micActive = false;
        }
    }
    
    /**
     * Sets the client's mic state to "hand".
     * @param client The client who requests the mic.
     */
    public void raiseHand(ChatUser client) {
        double time = DateUtils.unixTimestamp();
        client.setDuration(time);
        client.setMode("hand");
        
        // if there is no current mic-active user grant mic to
        // the earliest hand raise
        if (!micActive) {
            grantMic();
        }
    }
    
    /**
     * Called by the leave method to grant the mic to the first hand request.
     * @param client The user who is leaving the room
     */
    public void updateMicState(ChatUser client) {
        // If someone still holds the mic, it stays with them. Otherwise it goes to the earliest
        // raised hand, if there is one.
        for (int i = 0; i < users.size(); i++) {
            if (((ChatUser)users.get(i)).getMode().equals("yes")) {
                micActive = true;
                return;
            }
        }        
        micActive = false;
        grantMic();
    }
    
    /**
     * Broadcasts the chat message to all users in the room.
     * @param fromUser Client that sent the message
     * @param msgId Message id
     * @param message Message
     */
    public void sendPublicMessage(ChatUser fromUser, String msgId, String message) {
        // The limit defaults to 300 and takes the setting only when it is within 50 to 1000. For
        // example, a setting of 2000 leaves it at 300.
        int max_length = 300;
        try {
            if (AppContext.getSettings().getSettingInt("max_public_message") >= 50 && AppContext.getSettings().getSettingInt("max_public_message") <= 1000)
                max_length = AppContext.getSettings().getSettingInt("max_public_message");
        }
        catch (ChatException e) { }

        // Admin messages are never truncated. Truncation happens before filtering.
        if (message.length() > max_length && !fromUser.isPrivileged())
            message = message.substring(0, max_length);

        // check public message permission
        if (!fromUser.isPrivileged() && !fromUser.getStatusObject().hasPermission("public_msg"))
            return;
        
        String safeMsg = TextFilter.filter(message);
        
        // The mute and flood checks apply only when the filtered text is not empty.
        if (!safeMsg.equals("")) {
            if (fromUser.checkRateLimit()) return;
            
            if (fromUser.isCoolingDown()) return;
        }
        
        // While text is blocked, only moderators can still post.
        if (blockText && !fromUser.isModerator()) return;
        
        HashMap msgMap = new HashMap();
        msgMap.put("username", fromUser.getOwnerId());
        msgMap.put("room", getRoomId());
        msgMap.put("message", msgId);
        msgMap.put("time", 0);
        msgMap.put("text", safeMsg);
        msgMap.put("type", "public_msg");
        msgMap.put("time", DateUtils.unixTimestamp());
        
        // add the message to messages group
        messages.add(new ChatMessage(fromUser.getOwnerId(), msgMap));
        
        // trim the history to the configured size
        try {
            // The oldest messages are dropped first. With 20, the last 20 are kept. Zero or a
            // negative value keeps none. If the setting cannot be read, nothing is trimmed.
            int maxHistory = AppContext.getSettings().getSettingInt("history_messages");
            if (maxHistory > 0) {
                while (messages.size() > maxHistory) messages.removeElementAt(0);
            } else {
                messages.removeAllElements();
            }
        }
        catch (ChatException e) { }
        
        broadcast("onPublicMessage", new Object[] { msgMap });
        
        try {
            // Logging happens only when enable_log is on and the filtered text is not empty.
            if (AppContext.getSettings().getSettingBoolean("enable_log") && safeMsg.length() > 0)
                AppContext.getReportSaver().saveReport(ReportSaver.LEVEL_0,
                        fromUser, "Public Message: " + safeMsg);
        } catch (ChatException e) { }
    }

    /**
     * Kicks the given user from the room.
     * @param user User to be kicked
     */
    public void kickUser(ChatUser user) {
        // Moderators cannot be kicked. A username is recorded at most once.
        if (!user.isModerator()) {
            user.broadcastInvoke("onRoomKick", new Object[] { });
            if (!isKicked(user.getOwnerId())) kickedUsers.add(user.getOwnerId());
        }
    }
    
    /**
     * Deletes the room from database and from RoomManager's room vector.
     */
    public void deleteRoom() throws ChatException {
        // The room is removed from the manager before clients are told it is gone.
        AppContext.getRoomManager().deleteRoom(getRoomId());
        AppContext.getSessionHandler().sendToAll("onRoomDelete", new Object[] { getRoomId() });
    }

    /**
     * Clears the message history of this room.
     */
    public void clearHistory() {
        // A new vector replaces the old one, so history lists returned earlier keep their
        // contents.
        messages = new Vector();
        broadcast("clearScreen", new Object[] {});
    }
    
    /**
     * Broadcasts an event to all users in the room.
     * @param eventName Name of the event
     * @param eventData Event data
     */
    public void broadcast(String eventName, Object[] eventData) {
        // Non-admins are called first and admins second. Each user is called exactly once.
        for (int i=0; i<users.size(); i++) {
            if (!((ChatUser)users.get(i)).isPrivileged())
                ((ChatUser)users.get(i)).broadcastInvoke(eventName, eventData);
        }
        for (int i=0; i<users.size(); i++) {
            if (((ChatUser)users.get(i)).isPrivileged())
                ((ChatUser)users.get(i)).broadcastInvoke(eventName, eventData);
        }
        
    }
}
