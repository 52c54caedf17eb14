/*
 * Carries out chat moderation commands sent by a client connection. The first argument names the
 * action and up to two more are passed on as strings. Each action checks the caller's rights
 * through the shared ChatServer, ChatApplication and ChatSettings singletons and answers a refusal
 * by invoking onError on the caller. Otherwise it acts on target clients in the caller's scope by
 * invoking client-side methods, writing reports or logs, or disconnecting them. banUser and banIp
 * end by calling kickFromRoom, and disconnectUser hands named clients to kickFromRoom too.
 */
package app.chat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import chat.ErrorMessages;
import org.red5.server.api.IClient;
import org.red5.server.api.IConnection;
import org.red5.server.api.service.IServiceCapableConnection;

/**
 * Used as a process-wide singleton through getInstance, which builds it on first use.
 */
public class AdminCommands {
    private static AdminCommands instance = null;

    /**
     * The three collaborator references are fetched once, when the single instance is built, and
     * every command below goes through them.
     */
    private ChatServer chatapp = ChatServer.getInstance();
    private ChatApplication ca = ChatApplication.getInstance();
    private ChatSettings cset = ChatSettings.getInstance();

    /**
     * args must hold at least one element, and args[0] must not be null, or toString throws. Each
     * command name matches at most one branch. For example, ["kick_id", "abc", "yes"] sets value1
     * to "abc" and value2 to "yes" and calls disconnectUser(conn, "abc", true).
     */
    public void handleCommand(IServiceCapableConnection conn, Object[] args) {
        String cmd = args[0].toString();

        // Arguments that were not sent stay as empty strings. The branches below treat an empty
        // value as missing.
        String value1 = "", value2 = "";

        if (args.length > 1) {
            value1 = args[1].toString();
        }

        if (args.length > 2) {
            value2 = args[2].toString();
        }

        if (cmd.equals("kick") && value1 != "") {
            kickFromRoom(conn, value1, false);
        }

        if (cmd.equals("kick_id") && value1 != "" && value2 != "") {
            // Only the exact string "yes" turns the kick into a ban. Any other second argument
            // gives a plain kick.
            Boolean ban = false;

            if (value2.equals("yes")) {
                ban = true;
            }

            disconnectUser(conn, value1, ban);
        }

        if (cmd.equals("gag") && value1 != "" && value2 != "") {
            gag(conn, value1, value2);
        }

        if (cmd.equals("ban") && value1 != "" && value2 != "") {
            banUser(conn, value1, value2);
        }

        if (cmd.equals("banip") && value1 != "") {
            banIp(conn, value1);
        }

        if (cmd.equals("closecam") && value1 != "") {
            closeCam(conn, value1);
        }

        if (cmd.equals("closemic") && value1 != "") {
            closeMic(conn, value1);
        }

        if (cmd.equals("getip") && value1 != "") {
            showIp(conn, value1);
        }

        if (cmd.equals("invisible") && value1 != "") {
            toggleInvisible(conn, value1);
        }

        if (cmd.equals("takeMic") && value1 != "" && value2 != "") {
            // A moderator or admin target may only be handled by an admin caller, and a target
            // that is an online admin is refused for everyone. value2 is handed through unchanged
            // as the mic action.
            if ((chatapp.isModOrAdminByName(value1) && !chatapp.isAdmin(conn)) ||
                    chatapp.isAdminOnline(value1)) {
                conn.invoke("onError", new Object[]{ErrorMessages.get("ban", "no_access", value1)});
            } else {
                chatapp.handleMicAction(conn, value1, value2);
            }
        }

        // clearAllScreens and online_users need no arguments, so they run even when args holds
        // only the command name.
        if (cmd.equals("clearAllScreens")) {
            clearScreens(conn);
        }

        if (cmd.equals("globalmsg") && value1 != "") {
            // value1 ends up under the "message" key and value2 under "text". value2 may be empty
            // here.
            sendGlobalMessage(conn, value1, value2);
        }

        if (cmd.equals("blockText") && value1 != "") {
            blockText(conn, value1);
        }

        if (cmd.equals("online_users")) {
            listOnlineUsers(conn);
        }
    }

    /**
     * The target must be online. If it is a moderator or admin, the caller must be an admin and
     * the target must not be an online admin. When the check passes, onMicClose is sent to each of
     * the target's service-capable connections.
     */
    public void closeMic(IServiceCapableConnection conn, String username) {
        if (!chatapp.isOnline(username)) {
            conn.invoke("onError", new Object[]{ErrorMessages.get("kick", "not_online", username)});
            return;
        }

        Boolean passedTest = false;
        IClient target = ChatServer.getClientByUsername(username);

        if (chatapp.isModOrAdminByName(username)) {
            if (chatapp.isAdmin(conn) && !chatapp.isAdminOnline(username)) {
                passedTest = true;
            } else {
                conn.invoke("onError", new Object[]{ErrorMessages.get("kick", "closecam_moderator", username)});
            }
        } else {
            passedTest = true;
        }

        if (passedTest) {
            //close mic of this client
            Iterator<IConnection> it = target.getConnections().iterator();
            while (it.hasNext()) {
                IConnection iconn = it.next();

                if (iconn instanceof IServiceCapableConnection) {
                    ((IServiceCapableConnection) iconn).invoke("onMicClose");
                }
            }
        }
    }

    /**
     * Any value1 other than "no" that differs from the current flag makes the caller invisible.
     * For example, a current value of "no" with value1 "yes" takes the else branch. Asking for the
     * state already held gives an "already" error. The attributes read here must be set on the
     * client, or toString on a null value throws.
     */
    private void toggleInvisible(IServiceCapableConnection conn, String value1) {
        String invisible = conn.getClient().getAttribute("invisible").toString();
        String room = conn.getClient().getAttribute("room").toString();
        String roomId = conn.getClient().getAttribute("room_id").toString();
        String username = conn.getClient().getAttribute("username").toString();
        int userId = -1;

        // -1 stands in for the user id in setInvisible and the session calls when the attribute
        // does not parse as an integer.
        try {
            userId = Integer.valueOf(conn.getClient().getAttribute("user_id").toString());
        } catch (NumberFormatException ex) {
            // keep -1 when the user id is not numeric
        }

        String salt = conn.getClient().getAttribute("salt").toString();

        if (!invisible.equals(value1)) {
            if (value1.equals("no")) {
                conn.getClient().setAttribute("invisible", "no");
                conn.getClient().setAttribute("room", ""); // fake leave room
                // Rejoins the saved room name and id so the caller reappears in that room, then
                // announces the connection and records a new session.
                chatapp.joinRoom(conn, room, "yes", roomId, "");
                chatapp.announceConnect(username);
                ca.setInvisible(userId, 0);
                ca.addSession(conn, salt, username, userId);
            } else {
                conn.getClient().setAttribute("invisible", "yes");
                // The room name was saved before leaving, so the count for that room is refreshed
                // and the caller receives the updated user list.
                chatapp.leaveRoom(conn.getClient(), "dc");
                chatapp.updateRoomCount(room);
                RoomMessages.getInstance().sendUserList(conn);
                ca.setInvisible(userId, 1);
                ca.updateSession(conn.getClient().getId(), userId, -1L);
            }
        } else {
            conn.invoke("onError", new Object[]{ErrorMessages.get("invisible", "already", value1)});
        }
    }

    /**
     * Allowed only when the caller's user_type has allow_clear_screen. The room's history is
     * cleared and a report is written before any client is told.
     */
    private void clearScreens(IServiceCapableConnection conn) {
        String room = conn.getClient().getAttribute("room").toString();

        if (!ChatSettings.getInstance().hasPermission(conn.getClient().getAttribute("user_type").toString(), "allow_clear_screen")) {
            conn.invoke("onError", new Object[]{ErrorMessages.get("access", "no_access", "")});
            return;
        }

        RoomMessages.getInstance().clearHistory(room);
        ca.insertReport(4, conn.getClient().getAttribute("username").toString(),
                conn.getRemoteAddress().toString(), room, "");

        try {
            Set<?> clientset = conn.getScope().getClients();
            Iterator<?> it = clientset.iterator();

            // Only clients whose room attribute equals the caller's room get clearScreen.
            while (it.hasNext()) {
                IClient client = (IClient) it.next();

                if (client.getAttribute("room").equals(room)) {
                    chatapp.invokeOnClient(client, "clearScreen", new Object[0]);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Only admins may send. The message goes to every client in the scope, not only to those in
     * the caller's room.
     */
    private void sendGlobalMessage(IServiceCapableConnection conn, String nick, String text) {
        if (!chatapp.isAdmin(conn)) {
            conn.invoke("onError", new Object[]{ErrorMessages.get("access", "no_access", "")});
            return;
        }

        // Text longer than 300 characters is cut. A 450-character text sends only characters 0 to
        // 299.
        if (text.length() > 300) {
            text = text.substring(0, 300);
        }

        String room = conn.getClient().getAttribute("room").toString();

        HashMap map = new HashMap();
        map.put("username", conn.getClient().getAttribute("username").toString());
        map.put("message", nick);
        map.put("text", text);
        map.put("room", room);
        map.put("type", "global_msg");

        Set<?> clientset = conn.getScope().getClients();

        Iterator<?> it = clientset.iterator();

        while (it.hasNext()) {
            IClient client = (IClient) it.next();
            chatapp.invokeOnClient(client, "onGlobalMessage", new Object[]{map});
        }

        // A log entry is written only when the enable_log setting is exactly "yes".
        if (ChatSettings.getInstance().getValue("enable_log").equals("yes")) {
            ca.addLogEntry(conn.getClient(), room, text, "");
        }
    }

    /**
     * Only admins may block. The block applies in the caller's current room.
     */
    private void blockText(IServiceCapableConnection conn, String username) {
        if (!ChatServer.getInstance().isAdmin(conn)) {
            conn.invoke("onError", new Object[]{ErrorMessages.get("access", "no_access", "")});
            return;
        }

        String room = conn.getClient().getAttribute("room").toString();
        chatapp.setTextBlocked(conn, room, username);
    }

    /**
     * Needs allow_view_online_users. It builds one map per client in the caller's scope and sends
     * them all in a single onAdminOnlineUsers call.
     */
    private void listOnlineUsers(IServiceCapableConnection conn) {
        HashMap adminmap;
        Vector cvec = new Vector();

        if (!cset.hasPermission(conn.getClient().getAttribute("user_type").toString(), "allow_view_online_users")) {
            conn.invoke("onError", new Object[]{ErrorMessages.get("access", "no_access", "")});
            return;
        }

        Set<?> clientset = conn.getScope().getClients();

        Iterator<?> it = clientset.iterator();

        while (it.hasNext()) {
            IClient client = (IClient) it.next();

            adminmap = chatapp.getClientInfo(client);
            // conn_id carries the client id, which is the value the kick_id command later matches
            // in disconnectUser.
            adminmap.put("conn_id", client.getId());

            // This permission depends only on the caller, so every entry either carries an IP or
            // gets an empty string.
            if (cset.hasPermission(conn.getClient().getAttribute("user_type").toString(), "show_ip")) {
                adminmap.put("ip_address", ChatServer.getClientAddress(client));
            } else {
                adminmap.put("ip_address", "");
            }

            cvec.add(adminmap);
        }

        conn.invoke("onAdminOnlineUsers", new Object[]{cvec});
    }

    /**
     * There is no locking around the null check; the first caller creates the instance.
     */
    public static AdminCommands getInstance() {
        if (instance == null) {
            instance = new AdminCommands();
        }

        return instance;
    }

    /**
     * cid is matched against client ids in the caller's scope, and the loop stops at the first
     * match. An unknown id gives not_online.
     */
    private void disconnectUser(IServiceCapableConnection conn, String cid, Boolean ban) {
        IClient client = null;
        Set<?> clientset = conn.getScope().getClients();
        Iterator<?> it = clientset.iterator();

        while (it.hasNext()) {
            IClient bclient = (IClient) it.next();

            if (bclient.getId().equals(cid)) {
                client = bclient;
                break;
            }
        }

        if (client == null) {
            conn.invoke("onError", new Object[]{ErrorMessages.get("kick", "not_online", cid)});
            return;
        }

        String username = ChatServer.getUsername(client);

        // The rank check runs only for a ban of a client that has a username. A plain kick_id kick
        // of a moderator is judged later by kickFromRoom.
        if (ban && !username.equals("") && ((chatapp.isModOrAdminByName(username) && !chatapp.isAdmin(conn)) ||
                chatapp.isAdminOnline(username))) {
            conn.invoke("onError", new Object[]{ErrorMessages.get("ban", "kick_moderator", username)});
            return;
        }

        if (ban) {
            String ip = ChatServer.getClientAddress(client);

            // make sure we don't ban ourselves
            if (conn.getRemoteAddress().toString().equals(ip)) {
                conn.invoke("onError", new Object[]{ErrorMessages.get("ban", "kick_self_ip", username)});
            } else {
                // An empty address is not banned, but the kick below still happens.
                if (!ip.equals("")) {
                    ca.banIp(ip);
                }
            }
        }

        // Clients with a username go through kickFromRoom, which repeats the online and rank
        // checks. Clients without one are told the reason code and then disconnected directly.
        if (!ChatServer.getUsername(client).equals("")) {
            kickFromRoom(conn, ChatServer.getUsername(client), ban);
        } else {
            if (ban) {
                chatapp.invokeOnClient(client, "onDisconnect", new Object[]{"dc_kick_ban"});
            } else {
                chatapp.invokeOnClient(client, "onDisconnect", new Object[]{"dc_kick"});
            }
            client.disconnect();
        }
    }

    /**
     * The online check comes first, then the premium permission. A target that is not a moderator
     * or admin is announced to its room, reported and disconnected, with reason dc_kick_ban when
     * ban is true and dc_kick otherwise.
     */
    private void kickFromRoom(IServiceCapableConnection conn, String username, Boolean ban) {
        if (!chatapp.isOnline(username)) {
            conn.invoke("onError", new Object[]{ErrorMessages.get("kick", "not_online", username)});
            return;
        }

        if (chatapp.isPremiumByName(username) && !ChatSettings.getInstance().hasPermission(conn.getClient().getAttribute("user_type").toString(), "allow_kick_premium")) {
            conn.invoke("onError", new Object[]{ErrorMessages.get("kick", "kick_premium", username)});
            return;
        }

        if (!chatapp.isModOrAdminByName(username)) {
            Set<?> clientset = conn.getScope().getClients();
            Iterator<?> it = clientset.iterator();

            while (it.hasNext()) {
                IClient client = (IClient) it.next();

                // notify the other users of this room, excluding the kicked user
                if (client.getAttribute("room").toString().equals(conn.getClient().getAttribute("room").toString())) {
                    // Only clients in the caller's room are compared. A client in another room
                    // with the same name is never reached here.
                    if (!ChatServer.getUsername(client).equals(username)) {
                        chatapp.invokeOnClient(client, "onUserKick", new Object[]{conn.getClient().getAttribute("username").toString(), username});
                    }
                }
            }

            ca.insertReport(2, conn.getClient().getAttribute("username").toString(),
                    conn.getRemoteAddress().toString(), username,
                    chatapp.getUserIp(username));

            if (ban) {
                chatapp.disconnectUser(username, "dc_kick_ban");
            } else {
                chatapp.disconnectUser(username, "dc_kick");
            }
        } else {
            // An admin caller can disconnect a moderator, or an admin who is not online as admin.
            // The reason is always dc_kick, whatever ban says, and the room is not notified and no
            // report is written.
            if ((chatapp.isAdmin(conn) && !chatapp.isAdminOnline(username))) {
                chatapp.disconnectUser(username, "dc_kick");
            } else {
                conn.invoke("onError", new Object[]{ErrorMessages.get("kick", "kick_moderator", username)});
                return;
            }
        }
    }


    /**
     * The minutes are parsed before any other check. For example, "abc" yields invalid_time even
     * when the nick is offline. Any int that parseInt accepts is passed to gagUser unchanged.
     */
    private void gag(IServiceCapableConnection conn, String nick, String value2) {
        int minutes;

        try {
            minutes = Integer.parseInt(value2);
        } catch (NumberFormatException ex) {
            conn.invoke("onError", new Object[]{ErrorMessages.get("ban", "invalid_time", nick)});
            return;
        }

        if (!chatapp.isOnline(nick)) {
            conn.invoke("onError", new Object[]{ErrorMessages.get("kick", "not_online", nick)});
            return;
        }

        if (chatapp.isPremiumByName(nick) && !ChatSettings.getInstance().hasPermission(conn.getClient().getAttribute("user_type").toString(), "allow_kick_premium")) {
            conn.invoke("onError", new Object[]{ErrorMessages.get("kick", "kick_premium", nick)});
            return;
        }

        if (chatapp.isModOrAdminByName(nick)) {
            // Gagging a moderator or admin follows the same rank rule as kicking: an admin caller
            // only, and never an online admin.
            if (chatapp.isAdmin(conn) && !chatapp.isAdminOnline(nick)) {
                chatapp.gagUser(nick, minutes);
            } else {
                conn.invoke("onError", new Object[]{ErrorMessages.get("kick", "kick_moderator", nick)});
            }
        } else {
            chatapp.gagUser(nick, minutes);
        }
    }


    /**
     * The rank check runs before the premium check. The temporary ban is stored before
     * kickFromRoom runs, so the ban stays even if the kick then reports that the user is not
     * online.
     */
    public void banUser(IServiceCapableConnection conn, String username, String value2) {
        if ((chatapp.isModOrAdminByName(username) && !chatapp.isAdmin(conn)) ||
                chatapp.isAdminOnline(username)) {
            conn.invoke("onError", new Object[]{ErrorMessages.get("ban", "kick_moderator", username)});
        } else {
            if (chatapp.isPremiumByName(username) && !ChatSettings.getInstance().hasPermission(conn.getClient().getAttribute("user_type").toString(), "allow_kick_premium")) {
                conn.invoke("onError", new Object[]{ErrorMessages.get("kick", "kick_premium", username)});
            } else {
                try {
                    int minutes = Integer.parseInt(value2);
                    ca.banUserTemporarily(username, minutes);
                    // ban is false here, so the kicked user gets dc_kick rather than dc_kick_ban.
                    kickFromRoom(conn, username, false);
                } catch (NumberFormatException ex) {
                    conn.invoke("onError", new Object[]{ErrorMessages.get("ban", "invalid_time", username)});
                }
            }
        }
    }

    /**
     * Callers without show_ip get no reply at all, not an error. The reply holds the username, its
     * IP and the client's country_name attribute.
     */
    public void showIp(IServiceCapableConnection conn, String username) {
        if (ChatSettings.getInstance().hasPermission(conn.getClient().getAttribute("user_type").toString(), "show_ip")) {
            if (!chatapp.isOnline(username)) {
                conn.invoke("onError", new Object[]{ErrorMessages.get("kick", "not_online", username)});
                return;
            }
            conn.invoke("onIP", new Object[]{username, ChatServer.getInstance().getUserIp(username), ChatServer.getClientByUsername(username).getAttribute("country_name").toString()});
        }
    }

    public void banIp(IServiceCapableConnection conn, String username) {
        // The IP is looked up by username before any rank check. It is compared with the caller's
        // own address so a moderator does not block their own address.
        String ip = ChatServer.getInstance().getUserIp(username);

        if ((chatapp.isModOrAdminByName(username) && !chatapp.isAdmin(conn)) ||
                chatapp.isAdminOnline(username)) {
            conn.invoke("onError", new Object[]{ErrorMessages.get("ban", "kick_moderator", username)});
        } else {
            // make sure we don't ban ourselves
            if (conn.getRemoteAddress().toString().equals(ip)) {
                conn.invoke("onError", new Object[]{ErrorMessages.get("ban", "kick_self_ip", username)});
            } else {
                ca.banIp(ip);
            }

            // The kick with ban set runs after the self-address check whether or not the IP was
            // stored.
            kickFromRoom(conn, username, true);
        }
    }

    /**
     * Same checks as closeMic, except that onCamClose is sent to each of the target's
     * service-capable connections instead.
     */
    public void closeCam(IServiceCapableConnection conn, String username) {
        if (!chatapp.isOnline(username)) {
            conn.invoke("onError", new Object[]{ErrorMessages.get("kick", "not_online", username)});
            return;
        }

        Boolean passedTest = false;
        IClient target = ChatServer.getClientByUsername(username);

        if (chatapp.isModOrAdminByName(username)) {
            if (chatapp.isAdmin(conn) && !chatapp.isAdminOnline(username)) {
                passedTest = true;
            } else {
                conn.invoke("onError", new Object[]{ErrorMessages.get("kick", "closecam_moderator", username)});
            }
        } else {
            passedTest = true;
        }

        if (passedTest) {
            Iterator<IConnection> it = target.getConnections().iterator();

            while (it.hasNext()) {
                IConnection iconn = it.next();
                if (iconn instanceof IServiceCapableConnection) {
                    ((IServiceCapableConnection) iconn).invoke("onCamClose");
                }
            }
        }
    }

}
