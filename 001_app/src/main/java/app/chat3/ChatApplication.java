/*
 * Red5 application adapter for the chat. appStart wires up the shared singleton helpers, clears
 * leftover state and schedules cleanup jobs. appConnect screens each incoming connection through a
 * series of checks before handing it to UserLogin and announcing the new user. After login,
 * clients call the public methods. Each one takes the calling connection from
 * Red5.getConnectionLocal() and routes to a handler only if the user manager's checks pass.
 * Per-client state lives in Red5 client attributes such as username, room, moderator and talk:
 * appConnect initializes them, and appLeave and broadcastStatus read them.
 */
package app.chat3;

import java.util.HashMap;
import java.util.Iterator;
import java.security.SecureRandom;

import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IClient;
import org.red5.server.api.IConnection;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.Red5;
import org.red5.server.api.service.IServiceCapableConnection;

import com.norvodex.videochat.ChatException;

public class ChatApplication extends ApplicationAdapter {

    private ChatServer userManager;
    private ChatConfig config;
    private SettingsCache settings;
    private AdminCommands messageHandler;
    private PrivateChatHandler privateHandler;
    private ChatHistory roomHandler;
    private IScope scope = null;

    @Override
    public boolean appStart(IScope app) {
        if (!super.appStart(app))
            return false;

        // Both values are in seconds and set Red5's client time-to-live and ghost-connection sweep
        // period.
        setClientTTL(20); // seconds
        setGhostConnsCleanupPeriod(30); // seconds

        // Stamping lastRefresh at startup means SettingsCache.refreshIfDue will not reload
        // settings until a full refresh interval has passed after start.
        SettingsCache.lastRefresh = System.currentTimeMillis() / 1000L;
        config = ChatConfig.getInstance();
        // appName must be set before load(), because load builds the path
        // webapps/<appName>/WEB-INF/visichat2.xml from it.
        config.appName = getName();
        config.load();
        settings = SettingsCache.getInstance();
        userManager = ChatServer.getInstance();
        userManager.checkLicense();
        messageHandler = AdminCommands.getInstance();
        privateHandler = PrivateChatHandler.getInstance();
        roomHandler = ChatHistory.getInstance();
        scope = app;
        userManager.scope = scope;

        ChatApplication2.getInstance().shutdown();
        ChatApplication2.getInstance().deleteUserRooms();

        // Deletes stream files older than one hour that are not in the gallery list.
        settings.cleanupStreams(app);

        addScheduledJob(3600000, new HourlyCleanupJob()); // every 1 hour

        // log_save_time is used as minutes: the job interval is the value times 60000 ms, so the
        // default "5" schedules a job every 300000 ms. A non-numeric value makes parseInt throw,
        // so appStart does not complete. Zero or a negative value schedules no log job.
        int cleanupSeconds = Integer.parseInt(SettingsCache.getInstance().getSetting("log_save_time"));

        if (cleanupSeconds > 0) {
            addScheduledJob(cleanupSeconds * 60000, new LogCleanupJob());
        }

        return true;
    }

    @Override
    public void appStop(IScope app) {
        super.appStop(scope);
    }

    @Override
    public boolean appConnect(IConnection conn, Object[] params) {
        // Only connections that can receive invocations are screened; any other kind falls through
        // to the final return false and is refused without a reason.
        if (conn instanceof IServiceCapableConnection) {
            ChatApplication2.lookupCountry((IServiceCapableConnection) conn);

            if (ChatApplication2.isBanned((IServiceCapableConnection) conn)) {
                rejectClient("ipban");
                return false;
            }
            String loadedIn = "";

            if (conn.getConnectParams().containsKey("swfUrl") && conn.getConnectParams().get("swfUrl") != null) {
                loadedIn = conn.getConnectParams().get("swfUrl").toString();
            }

            if (settings.getSetting("visichat_swf_path").trim().length() > 0) {
                String approvedLocation = settings.getSetting("visichat_swf_path").trim();

                if (approvedLocation.indexOf("http://www.") == 0) {
                    approvedLocation = approvedLocation.substring(11);
                }
                if (approvedLocation.indexOf("http://") == 0) {
                    approvedLocation = approvedLocation.substring(7);
                }
                if (loadedIn.indexOf("http://" + approvedLocation) != 0 && loadedIn.indexOf("http://www." + approvedLocation) != 0) {
                    rejectClient("chat_access_denied");
                    return false;
                }
            }
            // The count covers every client that has a username attribute. appConnect sets that
            // attribute to "" before login, so clients still logging in count too.
            int userCount = 0;
            Iterator sit = conn.getScope().getClients().iterator();

            while (sit.hasNext()) {
                IClient c = (IClient) sit.next();
                if (c.hasAttribute("username"))
                    userCount++;
            }
            // A user_limit of zero or less disables the limit. With a limit of 50 and 50 counted
            // clients, the new one is refused.
            if (userCount >= settings.getSettingInt("user_limit") && settings.getSettingInt("user_limit") > 0) {
                rejectClient("chat_full");
                return false;
            }
            // At least five parameters are required; a sixth is read below only if present.
            if (params.length < 5) {
                rejectClient("invalid_userpass");
                return false;
            }

            String username = "";
            String password = "";

            String profileField = "no";

            if (params[0] != null) {
                username = params[0].toString();

                // The name is cut to 40 characters, then trimmed, before the reserved-name check.
                if (username.length() > 40)
                    username = username.substring(0, 40);
                username = username.trim();

                // Rejects names starting with "_level" and the exact names "_parent", "_root" and
                // "undefined", checked after the cut and trim.
                if (username.indexOf("_level") == 0 || username.equals("_parent") || username.equals("_root") || username.equals("undefined")) {
                    rejectClient("username_not_allowed");
                    return false;
                }
            }

            // Runs even when params[0] is null, in which case the empty name is checked.
            if (TextFilter.isForbidden(username)) {
                rejectClient("username_not_allowed");
                return false;
            }
            if (params[1] != null) {
                password = params[1].toString();
            }
            int access_level = 0;

            // A non-numeric access level leaves 0; the member id and float id below fall back to 0
            // the same way.
            if (params[2] != null) {
                try {
                    access_level = Integer.valueOf(params[2].toString());
                } catch (NumberFormatException e) {
                }
            }
            if (params[3] != null) {
                profileField = params[3].toString();
            }

            int memberIdNumber = 0;
            float floatedId = 0.0f;

            if (params.length > 4 && params[4] != null) {
                try {
                    memberIdNumber = Integer.valueOf(params[4].toString());
                } catch (NumberFormatException e) {
                }
            }

            if (params.length > 5 && params[5] != null) {
                try {
                    floatedId = Float.valueOf(params[5].toString());
                } catch (NumberFormatException e) {
                }
            }

            // An empty password marks a guest. With allow_guest_no_moderator set to "no", a guest
            // is admitted only while a moderator is online.
            if (password.length() == 0 && settings.getSetting("allow_guest_no_moderator").equals("no")) {
                if (!userManager.isAnyModOnline((IServiceCapableConnection) conn)) {
                    rejectClient("no_mod_loggedin");
                    return false;
                }
            }

            // Guests also need allow_guest to be "yes" or "true", and may not take a name that is
            // already online.
            if (password.length() == 0) {
                if (!settings.getSettingBool("allow_guest")) {
                    rejectClient("allow_guest");
                    return false;
                }
                if (userManager.isUserOnline(username)) {
                    rejectClient("already_taken");
                    return false;
                }
            }

            // nextInt(9999999) yields 0 to 9999998, stored as a decimal string in the client's
            // salt attribute.
            String salt = "" + new SecureRandom().nextInt(9999999);

            conn.getClient().setAttribute("salt", salt);
            // These defaults are set before login so that every attribute the later handlers read
            // is present on the client.
            conn.getClient().setAttribute("username", "");
            conn.getClient().setAttribute("invisible", "no");
            conn.getClient().setAttribute("room", "");
            conn.getClient().setAttribute("moderator", "0");
            conn.getClient().setAttribute("gender", "");
            conn.getClient().setAttribute("mode", "chat");

            try {
                UserLogin userLogin = new UserLogin((IServiceCapableConnection) conn, username, password, access_level, profileField, memberIdNumber,
                        floatedId);

                if (!userLogin.loggedIn) {
                    rejectClient("invalid_userpass");
                    return false;
                }

                // The client may have dropped during login. onLogin, with profile and client id,
                // and the moderator flag go only to a live connection, but super.appConnect still
                // runs either way.
                if (((IServiceCapableConnection) conn).isConnected()) {
                    ((IServiceCapableConnection) conn).invoke("onLogin", new Object[] {
                            userManager.getProfileById(conn.getClient().getId().toString()), conn.getClient().getId().toString(), });

                    if (userManager.isModOrAdminConnection((IServiceCapableConnection) conn))
                        ((IServiceCapableConnection) conn).invoke("onModerator", new Object[] { "yes" });
                    userManager.broadcastUserConnect(username);
                }
                return super.appConnect(conn, params);
            } catch (ChatException banException) {
                // A message of the form "timeBan 600" is passed on as "timeBan 600" (Red5 casts
                // the reason of a refused connect to a String). If the
                // seconds do not parse, the client is refused with no reason. Any other message is
                // used as the reason as it is.
                if (banException.getMessage().indexOf("timeBan ") == 0) {
                    String[] timeParts = banException.getMessage().split(" ");

                    try {
                        int seconds = Integer.valueOf(timeParts[1]);
                        rejectClient("timeBan " + seconds);
                        return false;
                    } catch (NumberFormatException e) {
                        return false;
                    }
                } else {
                    rejectClient(banException.getMessage());
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Runs only Red5's own disconnect logic; user-manager cleanup happens in appLeave.
     */
    public void handleDisconnect(IConnection conn, Object[] params) {
        super.appDisconnect(conn);
    }

    @Override
    public void appLeave(IClient client, IScope scope) {
        super.appLeave(client, scope);

        if (client instanceof IClient && client != null) {
            // The user is removed by client id first. A disconnect is broadcast only if the client
            // got as far as having a username attribute, and the room is then left with reason
            // "dc".
            userManager.disconnectById(client.getId());

            if (client.hasAttribute("username")) {
                String username = client.getAttribute("username").toString();

                userManager.broadcastUserDisconnect(username);
            }
            userManager.leaveRoom(client, "dc");
        }
    }

    /**
     * Replies only to the calling connection, via isOnline, with a map of username, status "yes"
     * or "no", and profile.
     */
    public void sendOnlineStatus(String search_username) {
        IServiceCapableConnection conn = (IServiceCapableConnection) Red5.getConnectionLocal();
        HashMap info = new HashMap();

        info.put("username", search_username);

        if (userManager.isUserOnline(search_username))
            info.put("status", "yes");
        else {
            info.put("status", "no");
        }
        info.put("profile", userManager.getProfileByName(search_username));
        conn.invoke("isOnline", new Object[] { info });
    }

    public void handleChat(Object[] params) {
        IServiceCapableConnection conn = (IServiceCapableConnection) Red5.getConnectionLocal();
        String targetId;

        // Only moderator or admin connections have their commands passed on. Anyone else gets an
        // onError no_access map whose target is the first parameter, or "" when there are no
        // parameters.
        if (userManager.isModOrAdminConnection(conn)) {
            messageHandler.handleAdminCommand(conn, params);
        } else {
            targetId = "";
            if (params.length > 0) {
                targetId = params[0].toString();
            }
            conn.invoke("onError", new Object[] { ChatUtils.buildErrorMap(targetId, "no_access", targetId) });
        }
    }

    public void handlePrivateMessage(Object[] params) {
        IServiceCapableConnection conn = (IServiceCapableConnection) Red5.getConnectionLocal();

        if (userManager.hasUsername(conn)) {
            privateHandler.handleCommand(conn, params);
        }
    }

    public void handleRoomMessage(Object[] params) {
        IServiceCapableConnection conn = (IServiceCapableConnection) Red5.getConnectionLocal();
        String targetId;

        // Room commands need the caller to be in a room; otherwise it gets an onError must_join
        // map built the same way as in handleChat.
        if (userManager.inRoom(conn)) {
            roomHandler.handleCommand(conn, params);
        } else {
            targetId = "";

            if (params.length > 0) {
                targetId = params[0].toString();
            }
            conn.invoke("onError", new Object[] { ChatUtils.buildErrorMap(targetId, "must_join", targetId) });
        }
    }

    public void ping() {
        IServiceCapableConnection conn = (IServiceCapableConnection) Red5.getConnectionLocal();

        if (conn.isConnected()) {
            conn.invoke("pong", new Object[] {});
        }
    }

    public void broadcastStatus(String type, String detailed) {
        // Only the types typing, talk, hand and the empty string are relayed; any other type is
        // dropped silently.
        if (!type.equals("typing") && !type.equals("") && !type.equals("talk") && !type.equals("hand"))
            return;

        IServiceCapableConnection conn = (IServiceCapableConnection) Red5.getConnectionLocal();
        String username = conn.getClient().getAttribute("username").toString();

        if (conn.getClient().getAttribute("room") == null)
            return;

        String room = conn.getClient().getAttribute("room").toString();

        if (room.equals(""))
            return;

        // The talk value is also kept on the sender's client attribute, so it outlives this
        // broadcast.
        if (type.equals("talk"))
            conn.getClient().setAttribute("talk", detailed);
        // Every client in the scope whose room attribute matches, the sender included, receives
        // onUserStatus(username, type, detailed).
        Iterator sit = conn.getScope().getClients().iterator();

        while (sit.hasNext()) {
            IClient client = (IClient) sit.next();
            String roomName = client.getAttribute("room").toString();

            if (roomName.equals(room))
                ChatServer.invokeOnClient(client, "onUserStatus", new Object[] { username, type, detailed });
        }
    }
}
