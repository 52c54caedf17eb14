package app.chat3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.red5.server.api.service.IServiceCapableConnection;

import app.chat.ChatUser;
import app.chat.SessionToken;
import com.norvodex.videochat.AppContext;
import server.RtmpUser;
import server.TestServer;

/**
 * Users of the object-model chat (videochat) for tests, built and wired as Application.appConnect
 * does it: a SessionToken from a vc_tokens row, the user from it, then its connection, address and
 * name (the client id) and its entry in the session handler. videochat admits no client while its
 * licence is refused, so each user's connection is the live server-side connection of an RtmpUser
 * logged into visichat2 as a guest (behind the room chat's licence flag, set here in test code, so
 * this class stands in the flag's package): what the user is sent reaches that RtmpUser.
 */
public class VideochatUsers {

    private final List<RtmpUser> clients = new ArrayList<>();
    private final List<String> names = new ArrayList<>();

    /** A vc_tokens row and the SessionToken built from its values, as the token verifier gives them. */
    public SessionToken token(int uid, String username) {
        names.add(username);
        TestServer.sql("delete from vc_tokens where username = ?", username);
        TestServer.sql("insert into vc_tokens (uid, username, ip, hash) values (?, ?, '127.0.0.1', ?)", uid, username, username);
        String[] keys = { "id", "uid", "username", "ip", "invisible", "timestamp" };
        Object[] row = TestServer.rows("select " + String.join(", ", keys) + " from vc_tokens where username = ?", username).get(0);
        HashMap<String, String> values = new HashMap<>();
        for (int i = 0; i < keys.length; i++)
            values.put(keys[i], String.valueOf(row[i]));
        return new SessionToken(values);
    }

    /** Gives the user a live connection and registers it; returns the client that receives its calls. */
    public RtmpUser connect(ChatUser user) throws Exception {
        RtmpUser client = new RtmpUser();
        clients.add(client);
        ChatConfig.getInstance().enabledFlag = true;
        String id;
        try {
            TestServer.sql("replace into setting (set_property, set_value) values ('allow_guest', 'yes')");
            SettingsCache.getInstance().loadSettings();
            client.connect("visichat2", user.getOwnerId(), "", "0", "no", "0");
            id = (String) client.await("onLogin")[1];
        } finally {
            ChatConfig.getInstance().enabledFlag = false;
        }
        IServiceCapableConnection conn = (IServiceCapableConnection) AppContext.getScope().getContext()
                .getClientRegistry().lookupClient(id).getConnections().iterator().next();
        user.setConnection(conn);
        user.setMedia(conn.getRemoteAddress());
        user.setName(id);
        AppContext.getSessionHandler().addUser(id, user);
        return client;
    }

    /** Clears what the clients received so far. */
    public void clear() {
        clients.forEach(RtmpUser::clear);
    }

    public void close() throws Exception {
        for (RtmpUser client : clients)
            client.disconnect();
        Thread.sleep(300);
        for (String name : names)
            TestServer.sql("delete from vc_tokens where username = ?", name);
    }
}
