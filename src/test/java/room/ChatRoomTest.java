package room;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import app.chat.ChatMember;
import app.chat.ChatUser;
import app.chat3.VideochatUsers;
import com.norvodex.videochat.AppContext;
import server.HiddenDatabase;
import server.RtmpUser;
import server.TestServer;

/**
 * Rooms of the object-model chat on vc_rooms rows, with AppContext's own RoomManager (built by
 * AppContext.start() behind HiddenDatabase) and users joining through ChatUser.routeMessage, as
 * user_cmd's join does. Names of events and codes that ChatUser takes from hidden strings arrive
 * as their stored text (the placeholder StringDecoder).
 */
class ChatRoomTest {

    static final String HISTORY = "b2NuOUg3aWNzZHQ4bzlyNnkw";
    /** routeMessage's refusals: {event, code}. */
    static final String[] NO_ACCESS = { "bzVuOUUycjlyNW9kcjE=", "cjRvZW81bTBfOG41b2JfM2EzYzNjZGVjczdzYg==" };
    static final String[] FULL = { "bzRuYUU2cmFyYm81cmE=", "cjhvYm9ibTZfZGY0dWNsNWxi" };
    static final String[] PASSWORD = { "bzduM0VicjRyOG9hcjc=", "cjBvM283bWRfZnAxYWFzN3MxdzhvY3I2ZDRfOGlmbjljMm8zcjFyM2UxY2J0Yg==" };
    static final String[] KICKED = { "bzduYkVicjFyMm8zcmM=", "cjJvYm9mbWFfYW5lbzFfOGFhY2NjNmUxc2JzNQ==" };

    final VideochatUsers users = new VideochatUsers();
    RoomManager rooms;

    @BeforeEach
    void start() throws Exception {
        TestServer.port();
        cleanup();
        TestServer.sql("insert into vc_rooms (id, name, capacity, password, permanent, user_groups) values "
                + "('7110', 'Lobby', 0, '', 1, '0'), ('7111', 'Members', 0, '', 1, '7101'), "
                + "('7112', 'Small', 1, '', 1, '0,7101'), ('7113', 'Closed', 0, 'secret', 1, '0')");
        TestServer.sql("insert into vc_user_groups (id, groupname) values (7101, 'vcrooms')");
        TestServer.sql("insert into vc_members (id, username) values (7102, 'vcrm')");
        TestServer.sql("insert into vc_members_info (uid, group_id) values ('7102', 7101)");
        TestServer.sql("insert into vc_setting values ('history_messages', '2'), ('enable_log', 'yes')");
        HiddenDatabase.open();
        AppContext.start();
        rooms = AppContext.getRoomManager();
    }

    @AfterEach
    void stop() throws Exception {
        users.close();
        HiddenDatabase.close();
        cleanup();
    }

    static void cleanup() {
        TestServer.sql("delete from vc_rooms where id between '7110' and '7114'");
        TestServer.sql("delete from vc_user_groups where id = 7101");
        TestServer.sql("delete from vc_members where id = 7102");
        TestServer.sql("delete from vc_members_info where uid = '7102'");
        TestServer.sql("delete from vc_setting where set_property in ('history_messages', 'enable_log')");
        TestServer.sql("delete from vc_reports where username like 'vcr%'");
    }

    ChatUser guest(String name) {
        return new ChatUser(users.token(0, name));
    }

    @Test
    void roomsLoadAndTakeJoinsPublicMessagesAndLeavesUntilTheLastLeaveDeletesThem() throws Exception {
        assertTrue(rooms.getRooms().stream().anyMatch(r -> ((ChatRoom) r).getRoomId().equals("7110") && ((ChatRoom) r).getName().equals("Lobby")));
        // a row added after the start (as createRoom finds a room the site made) loads on first use
        TestServer.sql("insert into vc_rooms (id, name, user_groups) values ('7114', 'Temp', '0')");
        ChatUser a = guest("vcra"), b = guest("vcrb"), c = guest("vcrc");
        RtmpUser ra = users.connect(a), rb = users.connect(b), rc = users.connect(c);
        a.routeMessage("7114", "");
        b.routeMessage("7114", "");
        ChatRoom room = rooms.getRoom("7114");
        assertEquals(List.of(a, b), room.getUsers());
        assertEquals("vcra", ((Map) ra.await("onJoin")[0]).get("username"));
        assertEquals("vcrb", ((Map) ra.await("onJoin")[0]).get("username"));

        // markup is filtered; history_messages 2 keeps the last two; enable_log writes vc_reports
        room.sendPublicMessage(a, "1", "<b>one</b>");
        room.sendPublicMessage(a, "2", "two");
        room.sendPublicMessage(b, "3", "three");
        Map message = (Map) rb.await("onPublicMessage")[0];
        assertEquals("vcra", message.get("username"));
        assertEquals("one", message.get("text"));
        c.routeMessage("7114", "");
        List<?> history = (List<?>) rc.await(HISTORY)[0];
        assertEquals(List.of("two", "three"), history.stream().map(m -> ((Map) m).get("text")).toList());
        assertEquals(1, TestServer.rows("select * from vc_reports where room_id = 7114 and level = 0 and username = 'vcra' and message = 'Public Message: one'").size());

        room.leave(a, "bye");
        Map left = (Map) rb.await("onLeave")[0];
        assertEquals("vcra", left.get("username"));
        assertEquals("bye", left.get("reason"));
        assertEquals(List.of(b, c), room.getUsers());
        room.leave(b, "bye");
        room.leave(c, "bye");
        assertEquals("7114", ra.await("onRoomDelete")[0]);
        assertFalse(rooms.getRooms().contains(room));
        assertEquals(0, TestServer.rows("select * from vc_rooms where id = '7114'").size());
    }

    @Test
    void theMicGoesToTheFirstHandAndOnToAWaitingHandWhenItsHolderLeaves() throws Exception {
        ChatUser a = guest("vcra"), b = guest("vcrb"), c = guest("vcrc");
        RtmpUser ra = users.connect(a), rb = users.connect(b), rc = users.connect(c);
        for (ChatUser user : List.of(a, b, c))
            user.routeMessage("7110", "");
        users.clear();
        // raiseHand(true) is what user_cmd's raise-hand command calls
        a.raiseHand(true);
        assertEquals("vcra", rb.await("onRoomMicChange")[0]);
        // c's copy too, so that it cannot arrive after the clear below
        assertEquals("vcra", rc.await("onRoomMicChange")[0]);
        assertEquals("yes", a.getMode());
        c.raiseHand(true);
        b.raiseHand(true);
        assertEquals("hand", c.getMode());
        assertEquals("hand", b.getMode());
        // setMode keeps the hand-raise time only for the mode its hidden string names, so with the
        // stored text every time is 0 and the tie goes to the user earlier in the room's list
        assertEquals(0, c.getDuration());
        // lowering the hand (raiseHand(false)) sets the mode through applyUpdate, whose parameter
        // names are hidden strings that match none: the holder keeps the mic
        a.raiseHand(false);
        assertEquals("yes", a.getMode());
        users.clear();
        ChatRoom room = rooms.getRoom("7110");
        room.leave(a, "bye");
        assertEquals("vcrb", rc.await("onRoomMicChange")[0]);
        assertEquals("yes", b.getMode());
        assertEquals("hand", c.getMode());
    }

    static void refused(RtmpUser client, String[] refusal, ChatRoom room, ChatUser user) throws Exception {
        assertEquals(refusal[1], ((Map) client.await(refusal[0])[0]).get("code"));
        assertFalse(room.getUsers().contains(user));
    }

    @Test
    void joinRefusesOtherGroupsAFullRoomAWrongPasswordAndKickedUsers() throws Exception {
        ChatUser guest = guest("vcrg");
        ChatMember member = AppContext.getJobRunner().findUser(users.token(7102, "vcrm"));
        RtmpUser rg = users.connect(guest);
        users.connect(member);

        guest.routeMessage("7111", "");
        refused(rg, NO_ACCESS, rooms.getRoom("7111"), guest);
        member.routeMessage("7111", "");
        assertTrue(rooms.getRoom("7111").getUsers().contains(member));

        member.routeMessage("7112", "");
        guest.routeMessage("7112", "");
        refused(rg, FULL, rooms.getRoom("7112"), guest);

        ChatRoom closed = rooms.getRoom("7113");
        guest.routeMessage("7113", "wrong");
        refused(rg, PASSWORD, closed, guest);
        guest.routeMessage("7113", "secret");
        assertTrue(closed.getUsers().contains(guest));

        closed.kickUser(guest);
        rg.await("onRoomKick");
        guest.routeMessage("7110", "");
        guest.routeMessage("7113", "secret");
        refused(rg, KICKED, closed, guest);
    }
}
