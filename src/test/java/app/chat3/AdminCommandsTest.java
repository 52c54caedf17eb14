package app.chat3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import server.RtmpUser;
import server.TestServer;

/** Moderator commands: handleChat(command, target, extra) as the client calls it. */
class AdminCommandsTest extends ChatTestBase {

    @AfterEach
    void cleanup() {
        TestServer.sql("delete from reports where username like 'm5%'");
        TestServer.sql("delete from banip where ip = '127.0.0.1'");
        TestServer.sql("delete from ip2country where i_code = 'L5'");
        TestServer.sql("delete from rooms where room_id between 501 and 509");
        TestServer.sql("delete from members where id between 501 and 505");
        TestServer.sql("delete from members_info where visi_chat_user_id between 501 and 505");
        setting("history_messages", "0");
        for (String key : new String[] { "perm_mod_allow_clear_screen", "perm_mod_allow_view_online_users" }) {
            TestServer.sql("delete from setting where set_property = ?", key);
            SettingsCache.getInstance().putSetting(key, "no");
        }
    }

    static Object error(RtmpUser user) throws Exception {
        return ((Map) user.await("onError")[0]).get("code");
    }

    static Object[] list(Object value) {
        return value instanceof Collection ? ((Collection) value).toArray() : (Object[]) value;
    }

    /** A moderator and a user, both in the given room. */
    RtmpUser[] modAndUser(int room, int modLevel) throws Exception {
        room(room, "n", "");
        RtmpUser mod = login(501, "m5mod", modLevel);
        RtmpUser bob = login(502, "m5bob", 0);
        join(mod, room, "");
        join(bob, room, "");
        bob.await("onHistory");
        return new RtmpUser[] { mod, bob };
    }

    @Test
    void kickDisconnectsTheUserAndWritesAReport() throws Exception {
        RtmpUser mod = login(501, "m5mod", 1);
        RtmpUser bob = login(502, "m5bob", 0);
        mod.call("handleChat", "kick", "m5bob");
        assertEquals("dc_kick", bob.await("onDisconnect")[0]);
        assertEquals(Arrays.asList("m5mod", "m5bob"), Arrays.asList(mod.await("onUserKick")));
        assertEquals(1, TestServer.rows("select * from reports where r_type = 2 and username = 'm5mod' and r_var = 'm5bob' and u_ip = '127.0.0.1'").size());
    }

    @Test
    void kickIdDisconnectsTheClientOfThatId() throws Exception {
        RtmpUser mod = login(501, "m5mod", 1);
        RtmpUser bob = login(502, "m5bob", 0);
        Object clientId = TestServer.rows("select visi_client_id from online_users where visi_online_username = 'm5bob'").get(0)[0];
        mod.call("handleChat", "kick_id", clientId, "no");
        assertEquals("dc_kick", bob.await("onDisconnect")[0]);
    }

    @Test
    void gagSilencesTheUserForTheGivenMinutes() throws Exception {
        RtmpUser mod = login(501, "m5mod", 1);
        RtmpUser bob = login(502, "m5bob", 0);
        mod.call("handleChat", "gag", "m5bob", "5");
        assertEquals(5, ((Number) bob.await("onGag")[0]).intValue());
    }

    @Test
    void banWritesATimedBanAndKicks() throws Exception {
        RtmpUser mod = login(501, "m5mod", 1);
        RtmpUser bob = login(502, "m5bob", 0);
        mod.call("handleChat", "ban", "m5bob", "10");
        assertEquals("dc_kick", bob.await("onDisconnect")[0]);
        long until = ((Number) TestServer.rows("select visi_chat_timely_ban from members_info where visi_chat_user_id = 502").get(0)[0]).longValue();
        assertTrue(Math.abs(until - (System.currentTimeMillis() / 1000 + 600)) < 5, "ban until " + until);
    }

    @Test
    void banIpOfTheModeratorsOwnAddressOnlyKicks() throws Exception {
        // all test clients come from 127.0.0.1: the code refuses to ban its own address, then kicks
        RtmpUser mod = login(501, "m5mod", 1);
        RtmpUser bob = login(502, "m5bob", 0);
        mod.call("handleChat", "banip", "m5bob");
        assertEquals("kick_self_ip", error(mod));
        assertEquals("dc_kick_ban", bob.await("onDisconnect")[0]);
        assertTrue(TestServer.rows("select * from banip").isEmpty());
        // the row banip writes for another address refuses that address at the next connect
        ChatApplication2.getInstance().banIp("127.0.0.1");
        ChatApplication2.getInstance().banIp("127.0.0.1");
        assertEquals(1, TestServer.rows("select * from banip where ip = '127.0.0.1'").size());
        assertEquals("ipban", connect(memberArgs(502, "m5bob", "pw502")).refused());
    }

    @Test
    void closeCamAndCloseMicReachTheUser() throws Exception {
        RtmpUser mod = login(501, "m5mod", 1);
        RtmpUser bob = login(502, "m5bob", 0);
        mod.call("handleChat", "closecam", "m5bob");
        bob.await("onCamClose");
        mod.call("handleChat", "closemic", "m5bob");
        bob.await("onMicClose");
    }

    @Test
    void getIpAnswersTheUsersAddress() throws Exception {
        // a range that starts at the user's address (127.0.0.1)
        TestServer.sql("insert into ip2country (i_from, i_to, i_code, i_name) values (2130706433, 2130706687, 'L5', 'Loopland')");
        RtmpUser mod = login(501, "m5mod", 1);
        login(502, "m5bob", 0);
        mod.call("handleChat", "getip", "m5bob");
        assertEquals(Arrays.asList("m5bob", "127.0.0.1", "Loopland"), Arrays.asList(mod.await("onIP")));
        mod.call("handleChat", "getip", "m5nobody");
        assertEquals("not_online", error(mod));
    }

    @Test
    void invisibleLeavesTheRoomListAndComesBack() throws Exception {
        RtmpUser[] u = modAndUser(501, 1);
        RtmpUser mod = u[0], bob = u[1];
        String stored = "select visi_chat_invisible from members_info where visi_chat_user_id = 501";
        String online = "select * from online_users where visi_online_username = 'm5mod'";
        setting("history_messages", "10");
        mod.call("handleRoomMessage", "publicmsg", "from mod", "from mod");
        bob.call("handleRoomMessage", "publicmsg", "from bob", "from bob");
        bob.await("onPublicMessage");
        bob.clear();
        TestServer.sql("update members_info set visi_chat_last_online = '1-1-2000', visi_chat_online_sec = 50 where visi_chat_user_id = 501");
        mod.call("handleChat", "invisible", "yes");
        Map leave = (Map) bob.await("onLeave")[0];
        assertEquals("m5mod", leave.get("username"));
        assertEquals("yes", leave.get("invisible"));
        assertEquals(Arrays.asList("501", 1), Arrays.asList(bob.await("onRoomCountUpdate")));
        RtmpUser later = guest("m5later");
        join(later, 501, "");
        Object[] history = list(later.await("onHistory")[0]);
        assertEquals(1, history.length);
        assertEquals("m5bob", ((Map) history[0]).get("username"));
        assertEquals("m5later", ((Map) bob.await("onJoin")[0]).get("username"));
        assertTrue(TestServer.rows(online).isEmpty());
        // going invisible adds no session time to the new day's count
        assertEquals(0L, TestServer.rows("select visi_chat_online_sec from members_info where visi_chat_user_id = 501").get(0)[0]);
        assertEquals("0", TestServer.rows(stored).get(0)[0]); // kept for the next login only when allowed
        mod.call("handleChat", "invisible", "yes");
        assertEquals("already", error(mod));
        mod.call("handleChat", "invisible", "no");
        assertEquals("m5mod", ((Map) bob.await("onJoin")[0]).get("username"));
        assertEquals(1, TestServer.rows(online).size());
        TestServer.sql("update members_info set visi_chat_allow_invisible = '1' where visi_chat_user_id = 501");
        mod.call("handleChat", "invisible", "yes");
        assertEquals("1", TestServer.rows(stored).get(0)[0]);
    }

    @Test
    void takeMicGivesAndTakesTheRoomMic() throws Exception {
        RtmpUser[] u = modAndUser(502, 1);
        RtmpUser mod = u[0], bob = u[1];
        mod.call("handleChat", "takeMic", "m5bob", "give");
        assertEquals("m5bob", bob.await("onRoomMicChange")[0]);
        mod.call("handleChat", "takeMic", "m5bob", "take");
        assertEquals(Arrays.asList("m5bob", "take"), Arrays.asList(bob.await("onTakeMic")));
    }

    @Test
    void clearAllScreensClearsTheRoomAndWritesAReport() throws Exception {
        setting("perm_mod_allow_clear_screen", "yes");
        RtmpUser[] u = modAndUser(503, 1);
        u[0].call("handleChat", "clearAllScreens");
        u[1].await("clearScreen");
        assertEquals(1, TestServer.rows("select * from reports where r_type = 4 and username = 'm5mod' and r_var = '503'").size());
    }

    @Test
    void globalMessageReachesEveryone() throws Exception {
        RtmpUser admin = login(501, "m5mod", 3);
        RtmpUser bob = login(502, "m5bob", 0);
        admin.call("handleChat", "globalmsg", "http://link", "hello all");
        Map msg = (Map) bob.await("onGlobalMessage")[0];
        assertEquals("hello all", msg.get("text"));
        assertEquals("m5mod", msg.get("username"));
    }

    @Test
    void blockTextStopsTheRoomsMessages() throws Exception {
        RtmpUser[] u = modAndUser(504, 3);
        RtmpUser admin = u[0], bob = u[1];
        admin.call("handleChat", "blockText", "yes");
        assertEquals("yes", ((Map) bob.await("onBlockText")[0]).get("value"));
        bob.call("handleRoomMessage", "publicmsg", "m", "blocked");
        bob.call("ping");
        bob.await("pong");
        assertFalse(bob.got("onPublicMessage"));
        admin.call("handleChat", "blockText", "no");
        bob.call("handleRoomMessage", "publicmsg", "m", "free");
        assertEquals("free", ((Map) bob.await("onPublicMessage")[0]).get("text"));
    }

    @Test
    void onlineUsersListsEveryoneWithAddress() throws Exception {
        setting("perm_mod_allow_view_online_users", "yes");
        RtmpUser mod = login(501, "m5mod", 1);
        login(502, "m5bob", 0);
        mod.call("handleChat", "online_users");
        Map bob = Arrays.stream(list(mod.await("onAdminOnlineUsers")[0])).map(m -> (Map) m)
                .filter(m -> "m5bob".equals(m.get("username"))).findFirst().orElseThrow();
        assertEquals("127.0.0.1", bob.get("ip_address"));
    }

    @Test
    void commandsRefusedWithoutRightsOrWithBadInput() throws Exception {
        RtmpUser mod = login(501, "m5mod", 1);
        RtmpUser bob = login(502, "m5bob", 0);
        bob.call("handleChat", "kick", "m5mod");
        Map refused = (Map) bob.await("onError")[0];
        assertEquals("no_access", refused.get("code"));
        assertEquals("kick", refused.get("level"));
        for (String command : new String[] { "globalmsg", "blockText", "clearAllScreens", "online_users" }) {
            mod.call("handleChat", command, "yes", "text");
            assertEquals("no_access", error(mod), command);
        }
        mod.call("handleChat", "gag", "m5bob", "soon");
        assertEquals("invalid_time", error(mod));
        mod.call("handleChat", "kick", "m5nobody");
        assertEquals("not_online", error(mod));
    }

    @Test
    void moderatorsCannotActOnAdminsModeratorsOrPremium() throws Exception {
        RtmpUser mod = login(501, "m5mod", 1);
        RtmpUser admin = login(503, "m5admin", 3);
        RtmpUser mod2 = login(504, "m5mod2", 1);
        login(505, "m5prem", 2);
        mod.call("handleChat", "kick", "m5admin");
        assertEquals("kick_moderator", error(mod));
        mod.call("handleChat", "ban", "m5admin", "10");
        assertEquals("kick_moderator", error(mod));
        assertEquals(0L, TestServer.rows("select visi_chat_timely_ban from members_info where visi_chat_user_id = 503").get(0)[0]);
        mod.call("handleChat", "closecam", "m5mod2");
        assertEquals("closecam_moderator", error(mod));
        mod.call("handleChat", "takeMic", "m5admin", "take");
        assertEquals("no_access", error(mod));
        mod.call("handleChat", "kick", "m5prem");
        assertEquals("kick_premium", error(mod));
        admin.call("handleChat", "kick", "m5mod2");
        assertEquals("dc_kick", mod2.await("onDisconnect")[0]);
    }
}
