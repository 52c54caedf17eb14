package server;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import com.norvodex.videochat.AppContext;

import app.chat.ChatUser;

/**
 * Test code only, behind the licence and the hidden strings of the object-model chat: start()
 * gives AppContext the test database (HiddenDatabase), starts it as appStart does, and hands it a
 * token verifier, which the program gets only from a licence answer. This verifier gives the
 * vc_tokens row of a hash as SessionToken reads it. Clients then log in over RTMP to videochat
 * with their token, and Application.appConnect builds and registers their users.
 */
public class TokenLogin {

    /** The verifier's method as AppContext calls it: verify(hash, tablePrefix, connection). */
    public static HashMap<String, String> verify(String hash, String prefix, Connection con) throws SQLException {
        HashMap<String, String> row = new HashMap<>();
        try (PreparedStatement st = con.prepareStatement("select * from " + prefix + "tokens where hash = ?")) {
            st.setString(1, hash);
            ResultSet rs = st.executeQuery();
            if (rs.next())
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    row.put(rs.getMetaData().getColumnName(i), rs.getString(i));
        }
        return row;
    }

    public static void start() throws Exception {
        TestServer.port();
        HiddenDatabase.open();
        AppContext.start();
        verifier(TokenLogin.class.getMethod("verify", String.class, String.class, Connection.class));
    }

    /** Takes the database and the verifier away again, as a start without licence leaves them. */
    public static void stop() throws Exception {
        verifier(null);
        HiddenDatabase.close();
    }

    private static void verifier(Method method) throws Exception {
        Field verifier = AppContext.class.getDeclaredField("tokenVerifier");
        verifier.setAccessible(true);
        verifier.set(null, method);
    }

    /** A vc_members row, its vc_members_info row (group, credits) and a token "tok<uid>". */
    public static void member(int uid, String name, int groupId, float credits) {
        TestServer.sql("delete from vc_members where id = ?", uid);
        TestServer.sql("delete from vc_members_info where uid = ?", String.valueOf(uid));
        TestServer.sql("delete from vc_tokens where uid = ?", uid);
        TestServer.sql("insert into vc_members (id, username) values (?, ?)", uid, name);
        TestServer.sql("insert into vc_members_info (uid, group_id, credits) values (?, ?, ?)", String.valueOf(uid), groupId, credits);
        TestServer.sql("insert into vc_tokens (uid, username, hash) values (?, ?, ?)", uid, name, "tok" + uid);
    }

    /** Connects with the member's token; the user that appConnect registered for it. */
    public static ChatUser login(RtmpUser client, int uid) throws Exception {
        client.connect("videochat", "tok" + uid);
        if (!client.connected())
            throw new AssertionError("refused: " + client.refused());
        for (Object user : AppContext.getSessionHandler().getUsers().values())
            if (((ChatUser) user).getUsername().equals(String.valueOf(uid)))
                return (ChatUser) user;
        throw new AssertionError("not registered: " + uid);
    }

    /** Disconnects and waits until appDisconnect has taken the user out of the registry. */
    public static void logout(RtmpUser client, ChatUser user) throws Exception {
        client.disconnect();
        for (int i = 0; i < 100 && AppContext.getSessionHandler().getUsers().containsValue(user); i++)
            Thread.sleep(50);
    }
}
