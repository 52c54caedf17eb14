/*
 * Covers member login against the members and members_info tables: the rows a login and a logout
 * leave behind, a second login of the same member, and the reasons a connection is refused (wrong
 * password, ban, timed ban, guests not allowed, IP ban, full chat). The tests use member ids 300
 * to 309 and room 304, which the cleanup deletes after each test.
 */
package app.chat3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import server.RtmpUser;
import server.TestServer;

class LoginTest extends ChatTestBase {

    @AfterEach
    void rows() {
        TestServer.sql("delete from members where id between 300 and 309");
        TestServer.sql("delete from members_info where visi_chat_user_id between 300 and 309");
        TestServer.sql("delete from rooms where room_id = 304");
    }

    static List<Object[]> online(String name) {
        return TestServer.rows("select visi_online_userid from online_users where visi_online_username = ?", name);
    }

    static Object[] info(int id) {
        return TestServer.rows("select visi_chat_is_online, visi_chat_last_online from members_info where visi_chat_user_id = ?", id).get(0);
    }

    @Test
    void memberLogsInAndOutWithItsRows() throws Exception {
        member(301, "i3member", "pw301", 1);
        RtmpUser user = connect(memberArgs(301, "i3member", "pw301"));
        Map profile = (Map) user.await("onLogin")[0];
        assertEquals("301", profile.get("ID"));
        assertEquals("i3member", profile.get("username"));
        assertEquals("mod", profile.get("user_type"));
        // A logged-in member has its id in online_users under its name, and visi_chat_is_online
        // set to 1.
        assertEquals(301, online("i3member").get(0)[0]);
        assertEquals(1, ((Number) info(301)[0]).intValue());

        user.disconnect();
        // The wait gives the server time to handle the disconnect before the rows are read.
        Thread.sleep(500);
        assertTrue(online("i3member").isEmpty());
        assertEquals(0, ((Number) info(301)[0]).intValue());
        // visi_chat_last_online holds today's date as text in the pattern d-M-yyyy, day and month
        // without zero padding.
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("d-M-yyyy")), info(301)[1]);
    }

    @Test
    void secondLoginTakesOverTheSession() throws Exception {
        RtmpUser first = login(303, "i3twice", 0);
        // Connecting again with the same name and password sends onDisconnect
        // "logged_another_place" to the first session; the second session works on, joins a room,
        // and still only one online row remains.
        RtmpUser second = connect(memberArgs(303, "i3twice", "pw303"));
        assertEquals("logged_another_place", first.await("onDisconnect")[0]);
        assertEquals("303", ((Map) second.await("onLogin")[0]).get("ID"));
        room(304, "n", null);
        join(second, 304, "");
        assertEquals("i3twice", ((Map) second.await("onJoin")[0]).get("username"));
        assertEquals(1, online("i3twice").size());
    }

    @Test
    void memberIsRefused() throws Exception {
        member(302, "i3banned", "pw302", 0);
        // A wrong password is refused as invalid_userpass.
        assertEquals("invalid_userpass", connect(memberArgs(302, "i3banned", "wrong")).refused());

        TestServer.sql("update members_info set visi_chat_user_banned = 1 where visi_chat_user_id = 302");
        assertEquals("banned", connect(memberArgs(302, "i3banned", "pw302")).refused());

        // A timed ban 600 seconds ahead gives the text "timeBan" and the seconds left, which must
        // lie between 591 and 600.
        TestServer.sql("update members_info set visi_chat_user_banned = 0, visi_chat_timely_ban = unix_timestamp() + 600 where visi_chat_user_id = 302");
        String[] timeBan = connect(memberArgs(302, "i3banned", "pw302")).refused().toString().split(" ");
        assertEquals("timeBan", timeBan[0]);
        assertTrue(Integer.parseInt(timeBan[1]) > 590 && Integer.parseInt(timeBan[1]) <= 600);
        assertTrue(online("i3banned").isEmpty());
    }

    @Test
    void serverRefuses() throws Exception {
        setting("allow_guest", "no");
        assertEquals("allow_guest", connect("i3guest", "", "0", "no", "0").refused());
        setting("allow_guest", "yes");

        // The pattern covers the local address the test client connects from; the finally removes
        // it so the later connections in this test are not refused.
        TestServer.sql("insert into banip (ip) values ('127.0.0.*')");
        try {
            assertEquals("ipban", connect("i3guest", "", "0", "no", "0").refused());
        } finally {
            TestServer.sql("delete from banip where ip = '127.0.0.*'");
        }

        guest("i3first");
        // With the guest i3first online, a limit of 1 makes the next connection chat_full; the
        // finally sets it back to 0 even when the assertion fails.
        setting("user_limit", "1");
        try {
            assertEquals("chat_full", connect("i3guest", "", "0", "no", "0").refused());
        } finally {
            setting("user_limit", "0");
        }
    }
}
