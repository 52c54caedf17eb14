/*
 * Turns chat commands from a connection into user lists, invites and public messages, and keeps a
 * history of public messages for each room. handleCommand converts the arguments to strings and
 * picks the action. sendPublicMessage trims, filters and checks the text, sends it to every client
 * in the sender's room, and then stores it through addToHistory. addToHistory keeps each room's
 * list within the history_messages setting, and removeUser strips one user's entries from every
 * room. The methods that read or change historyByRoom are synchronized on the shared instance that
 * getInstance returns.
 */
package app.chat3;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.red5.server.api.IClient;
import org.red5.server.api.service.IServiceCapableConnection;

public class ChatHistory {
    /**
     * Created on the first getInstance call and returned on every later one.
     */
    private static ChatHistory instance = null;
    private SettingsCache cset = SettingsCache.getInstance();
    private ChatServer chatapp = ChatServer.getInstance();

    /**
     * Maps a room name to a Vector of message maps, with the oldest at index 0 and the newest at
     * the end.
     */
    public HashMap historyByRoom = new HashMap(); // will contain messages

    /**
     * args[0] names the command, and args[1] and args[2] become value1 and value2, with a missing
     * or null argument turned into "". An empty args array throws at args[0]. A command whose
     * required value is empty is ignored without any reply.
     */
    public void handleCommand(IServiceCapableConnection conn, Object[] args) {
        String cmd = args[0].toString();

        String value1 = "", value2 = "";

        if (args.length > 1) {
            if (args[1] == null) {
                value1 = "";
            } else {
                value1 = args[1].toString();
            }

        }

        if (args.length > 2) {
            if (args[2] == null) {
                value2 = "";
            } else {
                value2 = args[2].toString();
            }

        }

        if (cmd.equals("userlist")) {
            sendUserList(conn);
        }

        if (cmd.equals("publicmsg") && !value1.equals("")) {
            // value1 is passed in the username position and value2 as the message text.
            sendPublicMessage(conn, value1, value2);
        }

        if (cmd.equals("invite") && !value1.equals("")) {
            chatapp.inviteUser(conn, value1);
        }
    }


    /**
     * With history_messages at 0 or below, the room's list is emptied and the new entry is not
     * kept. Otherwise the entry is appended and at most one oldest entry is dropped per call. For
     * example, with a limit of 3 and 3 stored entries, the list grows to 4 and index 0 is removed,
     * leaving 3.
     */
    public synchronized void addToHistory(HashMap data, String room) {
        if (!historyByRoom.containsKey(room)) {
            historyByRoom.put(room, new Vector());
        }

        Vector roomHistory = (Vector) historyByRoom.get(room);

        if (cset.getSettingInt("history_messages") <= 0) {
            roomHistory.removeAllElements();
        } else {
            roomHistory.insertElementAt(data, roomHistory.size());

            // keep at most 'history_messages' entries, dropping the oldest
            if (roomHistory.size() > cset.getSettingInt("history_messages")) {
                roomHistory.removeElementAt(0);
            }
        }

        historyByRoom.put(room, roomHistory);
    }

    /**
     * An unknown room is left without an entry rather than given an empty list.
     */
    public synchronized void clearHistory(String room) {
        if (historyByRoom.containsKey(room)) {
            historyByRoom.put(room, new Vector());
        }
    }

    /**
     * A known room returns the stored Vector itself, the same object that addToHistory changes. An
     * unknown room returns a fresh empty Vector that is not stored.
     */
    public synchronized Vector getHistory(String room) {
        Vector result = new Vector();

        if (historyByRoom.containsKey(room)) {
            result = (Vector) historyByRoom.get(room);
        }

        return result;
    }


    public static ChatHistory getInstance() {
        if (instance == null) {
            instance = new ChatHistory();
        }

        return instance;
    }


    /**
     * The caller's username attribute is matched with equals against each entry's "username" in
     * every room. Removal goes through the iterator, so the Vector is not changed behind the loop.
     */
    public synchronized void removeUser(IServiceCapableConnection conn) {
        String username = conn.getClient().getAttribute("username").toString();

        for (Object roomHistory : historyByRoom.values()) {
            Iterator<?> it = ((Vector) roomHistory).iterator();

            while (it.hasNext()) {
                if (((HashMap) it.next()).get("username").equals(username)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Builds a map from username to profile for the clients in the caller's scope whose room
     * attribute equals the caller's, then invokes onUserlist with it. Clients without a username
     * are all keyed under "", so they share one entry.
     */
    public void sendUserList(IServiceCapableConnection conn) {
        String room = conn.getClient().getAttribute("room").toString();

        HashMap userInfo, cvec = new HashMap();

        Set<?> clientset = conn.getScope().getClients();

        Iterator<?> it = clientset.iterator();

        while (it.hasNext()) {
            IClient client = (IClient) it.next();
            String value2;

            if (client.hasAttribute("username")) {
                value2 = client.getAttribute("username").toString();
            } else {
                value2 = "";
            }

            if (!client.getAttribute("room").toString().equals(room)) // only get users of this room
            {
                continue;
            }

            userInfo = new HashMap();
            userInfo = chatapp.getClientProfile(client);
            cvec.put(value2, userInfo);
        }

        conn.invoke("onUserlist", new Object[]{cvec});
    }

    /**
     * The limit is 300 unless max_public_message lies within 50 to 1000. For example, 2000 keeps
     * 300, while 500 gives 500. The flood check runs only for non-empty text, and a true result
     * drops the message.
     */
    private void sendPublicMessage(IServiceCapableConnection conn, String username, String message) {
        int maxlen = 300;

        if (cset.getSettingInt("max_public_message") >= 50 && cset.getSettingInt("max_public_message") <= 1000) {
            maxlen = cset.getSettingInt("max_public_message");
        }

        if (message.length() > maxlen) {
            message = message.substring(0, maxlen);
        }

        if (!message.equals("")) {
            Boolean checked = ChatServer.checkFlood(conn);

            if (checked == true) {
                return;
            }
        }

        // Tags are removed after trimming, so the text may come out empty. For example, "<b></b>"
        // becomes "", which is still sent to the room but is not stored.
        message = TextFilter.filter(message);

        String room = conn.getClient().getAttribute("room").toString();

        // check if the text is still blocked
        HashMap rd = (HashMap) chatapp.roomSettings.get(room);

        // Only a room whose textBlocked setting is "yes" blocks senders, and moderators and admins
        // are let through.
        if (rd.get("textBlocked").toString().equals("yes") && !chatapp.isModOrAdminClient(conn.getClient())) {
            return;
        }

        HashMap map = new HashMap();
        map.put("username", conn.getClient().getAttribute("username").toString());
        map.put("room", room);
        // The "message" key holds the username argument of the command, and the filtered text goes
        // under "text".
        map.put("message", username);
        map.put("time", 0);
        map.put("text", message);
        map.put("type", "public_msg");

        Set<?> clientset = conn.getScope().getClients();

        Iterator<?> it = clientset.iterator();

        while (it.hasNext()) {
            IClient client = (IClient) it.next();

            // A client whose room attribute differs from the sender's is skipped.
            if (client.getAttribute("room").toString().equals(room)) {
                chatapp.invokeOnClient(client, "onPublicMessage", new Object[]{map});
            }
        }

        // The clients are invoked while time is still 0. The stored history entry carries the
        // current time.
        map.put("time", ChatUtils.getCurrentMillis());

        if (!message.equals("")) {
            addToHistory(map, room);
        }

        if (cset.getSetting("enable_log").equals("yes")) {
            ChatApplication2.getInstance().addChatMessage(conn.getClient(), room, message, "");
        }
    }

}
