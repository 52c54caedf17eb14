package app.chat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import app.chat3.VideochatUsers;
import app.device.DateUtils;
import com.norvodex.videochat.AppContext;
import server.HiddenDatabase;
import server.RtmpUser;
import server.TestServer;

/**
 * A moderator of the object-model chat acting on users found by login name in AppContext's
 * session handler, on vc_* rows behind HiddenDatabase.
 * The permissions are perm_<group>_<name> settings (an unset one allows).
 */
class ModeratorUserTest {

    /** Stored texts (hidden strings) of ChatUser's disconnect and gag events. */
    static final String DISCONNECT = "b2ZuYURjaTNzN2M4bzVuY243ZWRjM3Rj";
    static final String GAG = "bzBuYkc4YTVnMw==";

    final VideochatUsers users = new VideochatUsers();

    @BeforeEach
    void start() throws Exception {
        TestServer.port();
        cleanup();
        TestServer.sql("insert into vc_user_groups (id, groupname, priority) values (7201, 'vcmods', 5), (7202, 'vcmembers', 1), (7203, 'vcadmins', 9)");
        TestServer.sql("insert into vc_members_info (uid, group_id) values ('7211', 7201), ('7212', 7202), ('7213', 7203), ('7214', 7202)");
        TestServer.sql("insert into vc_rooms (id, name, permanent, user_groups) values ('7210', 'Mods', 1, '0,7201,7202')");
        TestServer.sql("insert into vc_ip2country values (2130706432, 2130706687, 'vcLoopback', 'LB')");
        TestServer.sql("insert into vc_setting values ('perm_vcmembers_allow_kick_users', 'no')");
        HiddenDatabase.open();
        AppContext.start();
    }

    @AfterEach
    void stop() throws Exception {
        users.close();
        HiddenDatabase.close();
        cleanup();
    }

    static void cleanup() {
        TestServer.sql("delete from vc_user_groups where id between 7201 and 7203");
        TestServer.sql("delete from vc_members_info where uid between '7211' and '7214'");
        TestServer.sql("delete from vc_rooms where id = '7210'");
        TestServer.sql("delete from vc_ip2country where i_name = 'vcLoopback'");
        TestServer.sql("delete from vc_setting where set_property = 'perm_vcmembers_allow_kick_users'");
        TestServer.sql("delete from vc_reports where username like 'vcm%'");
        TestServer.sql("delete from vc_ban where comment like 'Banned by %' and signature = '127.0.0.1'");
    }

    static Object error(RtmpUser client) throws Exception {
        return ((Map) client.await("onError")[0]).get("code");
    }

    @Test
    void aModeratorShowsAnAddressGivesAndTakesTheMicGagsKicksAndBans() throws Exception {
        ModeratorUser mod = new ModeratorUser(users.token(7211, "vcmod"));
        ChatMember member = new ChatMember(users.token(7212, "vcmem"));
        ChatUser guest = new ChatUser(users.token(0, "vcmguest"));
        ChatMember other = new ChatMember(users.token(7214, "vcmother"));
        RtmpUser rmod = users.connect(mod), rmember = users.connect(member), rguest = users.connect(guest), rother = users.connect(other);
        for (ChatUser user : List.of(mod, member, guest))
            user.routeMessage("7210", "");
        users.clear();

        mod.showIp(member.getOwnerId());
        assertArrayEquals(new Object[] { member.getName(), "127.0.0.1", "vcLoopback" }, rmod.await("onIP"));

        mod.grantMic(guest.getOwnerId());
        assertEquals(guest.getName(), rmember.await("onRoomMicChange")[0]);
        assertEquals("yes", guest.getMode());
        mod.closeCamera(guest.getOwnerId());
        assertArrayEquals(new Object[] { guest.getName(), "take" }, rguest.await("onTakeMic"));
        assertEquals("", guest.getMode());

        mod.gagUser(member.getOwnerId(), 5);
        assertEquals(5, ((Number) rmember.await(GAG)[0]).intValue());
        assertTrue(member.isCoolingDown());

        mod.kickUser(guest, 0);
        assertArrayEquals(new Object[] { mod.getName(), guest.getName() }, rmember.await("onUserKick"));
        assertEquals("dc_kick", rguest.await(DISCONNECT)[0]);
        assertEquals(0, TestServer.rows("select * from vc_tokens where username = 'vcmguest'").size());
        assertEquals(1, TestServer.rows("select * from vc_reports where level = 4 and username = 'vcmguest' and message = ?",
                "Kicked by " + mod.getName() + "[127.0.0.1]").size());

        // a timed ban: the member's ban_release is the kick time plus the minutes
        long before = DateUtils.unixTimestamp();
        mod.kickUser(member, 15);
        assertEquals("dc_kick", rmember.await(DISCONNECT)[0]);
        Object[] row = TestServer.rows("select ban_release, online from vc_members_info where uid = '7212'").get(0);
        assertTrue((Long) row[0] >= before + 900 && (Long) row[0] <= DateUtils.unixTimestamp() + 900);
        assertEquals(0, ((Number) row[1]).intValue());
        assertEquals(1, TestServer.rows("select * from vc_reports where level = 4 and username = 'vcmem' and message = ?",
                "Kicked by " + mod.getName() + "[127.0.0.1] for 15 minutes.").size());

        // the address ban is refused for a target with the moderator's own address (all test
        // clients are on 127.0.0.1), so this one shows the address a remote client would have
        other.setMedia("10.7.2.14");
        mod.banUser(other);
        assertEquals("dc_kick_ban", rother.await(DISCONNECT)[0]);
        assertEquals(1, ((Number) TestServer.rows("select banned from vc_members_info where uid = '7214'").get(0)[0]).intValue());
        assertEquals(1, TestServer.rows("select * from vc_ban where signature = '127.0.0.1' and comment = ?",
                "Banned by " + mod.getName() + "[127.0.0.1]").size());
    }

    @Test
    void refusesWithoutPermissionAHigherModeratorItsOwnAddressAndNamesNotOnline() throws Exception {
        ModeratorUser mod = new ModeratorUser(users.token(7211, "vcmod"));
        ModeratorUser weak = new ModeratorUser(users.token(7214, "vcmweak"));
        ModeratorUser high = new ModeratorUser(users.token(7213, "vcmhigh"));
        RtmpUser rmod = users.connect(mod), rweak = users.connect(weak);
        users.connect(high);

        weak.kickUser(high, 0);
        assertEquals("no_access", error(rweak));
        mod.kickUser(high, 0);
        assertEquals("kick_moderator", error(rmod));
        mod.banUser(weak);
        assertEquals("kick_self_ip", error(rmod));
        mod.closeCamera(high.getOwnerId());
        assertEquals("closecam_moderator", error(rmod));
        mod.gagUser("nobody", 5);
        assertEquals("not_online", error(rmod));
        assertFalse(high.isCoolingDown());
        // nobody was disconnected: their token rows stay
        assertEquals(2, TestServer.rows("select * from vc_tokens where username in ('vcmhigh', 'vcmweak')").size());
    }
}
