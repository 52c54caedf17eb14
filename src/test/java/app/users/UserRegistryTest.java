package app.users;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.norvodex.videochat.AppContext;
import com.norvodex.videochat.ChatException;

import app.chat.ChatUser;
import server.RtmpUser;
import server.TestServer;
import server.TokenLogin;

/**
 * The registry of logged-in users (AppContext.getSessionHandler()), filled and emptied by
 * Application.appConnect and appDisconnect as members log in and out over RTMP.
 */
class UserRegistryTest {

    /** Stored text (a hidden string) of ChatUser's disconnect event. */
    static final String DISCONNECT = "b2ZuYURjaTNzN2M4bzVuY243ZWRjM3Rj";

    final RtmpUser annClient = new RtmpUser();
    final RtmpUser catClient = new RtmpUser();

    @BeforeEach
    void start() throws Exception {
        TokenLogin.start();
        TestServer.sql("delete from vc_user_groups where id = 7202");
        TestServer.sql("insert into vc_user_groups (id, groupname, priority) values (7202, 'regular7b', 5)");
        TokenLogin.member(7121, "ann", 7202, 0);
        TokenLogin.member(7122, "cat", 7202, 0);
        TestServer.sql("update vc_members_info set invisible = 1 where uid = '7122'");
    }

    @AfterEach
    void stop() throws Exception {
        annClient.disconnect();
        catClient.disconnect();
        Thread.sleep(300);
        TokenLogin.stop();
        TestServer.sql("delete from vc_user_groups where id = 7202");
        TestServer.sql("delete from vc_members where id in (7121, 7122, 7123)");
        TestServer.sql("delete from vc_members_info where uid in ('7121', '7122', '7123')");
        TestServer.sql("delete from vc_tokens where uid in (7121, 7122, 7123)");
        TestServer.sql("delete from vc_reports where username in ('ann', 'cat') and message = 'Left the chat room'");
    }

    @Test
    void registersFindsCountsSendsToAllAndRemoves() throws Exception {
        // a member with a token who is not connected
        TokenLogin.member(7123, "dan", 7202, 0);
        TestServer.sql("update vc_members_info set online = 1 where uid = '7123'");
        UserRegistry users = AppContext.getSessionHandler();
        ChatUser ann = TokenLogin.login(annClient, 7121);
        ChatUser cat = TokenLogin.login(catClient, 7122);

        // registered under the client id (the user's name), found by login name in any case
        assertSame(ann, users.getUser(ann.getName()));
        assertSame(cat, users.findUserIgnoreCase("CAT"));
        assertTrue(users.hasUser("cat"));
        assertEquals(ann.getName(), annClient.await("userConnect")[0]);
        assertEquals(cat.getName(), annClient.await("userConnect")[0]);
        // cat is invisible: not counted
        assertEquals(1, users.getRegularCount());
        assertEquals(1, users.countUsersByLevel(5));

        users.sendToAll("onNotice", new Object[] {"hello"});
        assertArrayEquals(new Object[] {"hello"}, annClient.await("onNotice"));
        assertArrayEquals(new Object[] {"hello"}, catClient.await("onNotice"));

        // cat leaves (in no room): removed, the others told, her leaving reported
        TokenLogin.logout(catClient, cat);
        assertFalse(users.hasUser("cat"));
        assertEquals(cat.getName(), annClient.await("userDisconnect")[0]);
        assertEquals(1, users.getRegularCount());
        assertEquals(1, TestServer.rows("select * from vc_reports where username = 'cat' and message = 'Left the chat room'").size());

        // the last visible user leaving logs every member out: all tokens gone, nobody online
        TokenLogin.logout(annClient, ann);
        assertEquals(0, users.getRegularCount());
        assertEquals(0, TestServer.rows("select * from vc_tokens where uid = 7123").size());
        assertEquals(0, TestServer.rows("select online from vc_members_info where uid = '7123'").get(0)[0]);
    }

    @Test
    void aSecondLoginOfAMemberEndsBothSessions() throws Exception {
        ChatUser ann = TokenLogin.login(annClient, 7121);
        TestServer.sql("insert into vc_tokens (uid, username, hash) values (7121, 'ann', 'tok7121b')");
        RtmpUser second = new RtmpUser();
        second.connect("videochat", "tok7121b");
        // the new session is closed before its refusal is sent; the first one's disconnect
        // reason is the stored text of a hidden string
        assertFalse(second.connected());
        assertEquals("bDFvMmcxZ2VlMWQyX2FhZm5kbzl0Y2hhZTRyNV9jcDZsMGEzYzJlOA==", annClient.await(DISCONNECT)[0]);
        assertFalse(AppContext.getSessionHandler().getUsers().containsValue(ann));
        assertEquals(0, TestServer.rows("select * from vc_tokens where uid = 7121").size());
    }

    @Test
    void ignoresKnownKeysAndUnknownUsers() throws Exception {
        UserRegistry users = AppContext.getSessionHandler();
        ChatUser ann = TokenLogin.login(annClient, 7121);
        annClient.await("userConnect");

        // a key already registered is not added again: no count, no second userConnect
        users.addUser(ann.getName(), ann);
        assertEquals(1, users.getRegularCount());
        users.sendToAll("onNotice", new Object[] {});
        annClient.await("onNotice");
        assertFalse(annClient.got("userConnect"));

        ChatException unknown = assertThrows(ChatException.class, () -> users.getUser("nobody"));
        assertEquals("User not found.", unknown.getMessage());
        assertThrows(ChatException.class, () -> users.findUserIgnoreCase("nobody"));
        users.removeUser("nobody", "dc");
        assertSame(ann, users.getUser(ann.getName()));
        assertEquals(1, users.getRegularCount());
    }
}
