package app.chat3;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import app.chat2.HexUtil;
import server.RtmpUser;
import server.TestServer;

/**
 * Room chat tests: the server started once, users connected over RTMP to visichat2, and the
 * licence flag set by the test itself (the program never sets it). Settings are written to the
 * setting table and loaded the way appStart loads them.
 */
abstract class ChatTestBase {

    final List<RtmpUser> users = new ArrayList<>();

    @BeforeAll
    static void server() {
        TestServer.port();
    }

    @BeforeEach
    void licence() {
        ChatConfig.getInstance().enabledFlag = true;
        setting("allow_guest", "yes");
    }

    @AfterEach
    void disconnect() throws Exception {
        for (RtmpUser user : users)
            user.disconnect();
        Thread.sleep(300);
        ChatConfig.getInstance().enabledFlag = false;
    }

    static void setting(String key, String value) {
        TestServer.sql("replace into setting (set_property, set_value) values (?, ?)", key, value);
        SettingsCache.getInstance().loadSettings();
    }

    /** A members row and its members_info row; visi_chat_is_mod 0 user, 1 mod, 2 premium, 3 admin. */
    static void member(int id, String name, String pass, int isMod) {
        TestServer.sql("delete from members where id = ?", id);
        TestServer.sql("delete from members_info where visi_chat_user_id = ?", id);
        TestServer.sql("insert into members (id, username, passmd5) values (?, ?, ?)", id, name, pass);
        TestServer.sql("insert into members_info (visi_chat_user_id, visi_chat_is_mod) values (?, ?)", id, isMod);
    }

    /** The connect arguments of a member: the password as UserLogin checks it. */
    static Object[] memberArgs(int id, String name, String pass) {
        return new Object[] { name, HexUtil.hashLowerHex(pass + id), String.valueOf(id), "no", "0" };
    }

    /** A member row, connected and logged in (onLogin received). */
    RtmpUser login(int id, String name, int isMod) throws Exception {
        member(id, name, "pw" + id, isMod);
        RtmpUser user = connect(memberArgs(id, name, "pw" + id));
        user.await("onLogin");
        return user;
    }

    RtmpUser guest(String name) throws Exception {
        RtmpUser user = connect(name, "", "0", "no", "0");
        user.await("onLogin");
        return user;
    }

    /** A rooms row of the given type ("n" normal, "u" user room, "h" hidden). */
    static void room(int id, String type, String key) {
        TestServer.sql("delete from rooms where room_id = ?", id);
        TestServer.sql("insert into rooms (room_id, room_name, room_type, room_key) values (?, ?, ?, ?)", id, "room" + id, type, key);
    }

    /** Joins a room through handlePrivateMessage "join", as the client does. */
    static void join(RtmpUser user, int roomId, String pass) throws Exception {
        user.call("handlePrivateMessage", "join", String.valueOf(roomId), "no", String.valueOf(roomId), pass);
    }

    RtmpUser connect(Object... args) throws Exception {
        RtmpUser user = new RtmpUser();
        users.add(user);
        user.connect("visichat2", args);
        return user;
    }
}
