/*
 * Tests room membership over RTMP. It covers joining, changing rooms and disconnecting with the
 * leave reasons sent to others, each code a refused join returns, creating and deleting a user
 * room with its broadcasts, and a moderator's user list, invite and kick. Rooms and members use
 * ids 320 to 339, and the AfterEach method deletes them from rooms, members and members_info.
 */
package app.chat3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import server.RtmpUser;
import server.TestServer;

class RoomTest extends ChatTestBase {

    @AfterEach
    void rows() {
        TestServer.sql("delete from rooms where room_id between 320 and 339");
        TestServer.sql("delete from members where id between 320 and 339");
        TestServer.sql("delete from members_info where visi_chat_user_id between 320 and 339");
    }

    /**
     * Waits for the user's next onError call and returns the code field of its first argument, so
     * a test can compare refusal codes directly.
     */
    static Object error(RtmpUser user) throws Exception {
        return ((Map) user.await("onError")[0]).get("code");
    }

    @Test
    void joinLeaveAndLeaveOnDisconnect() throws Exception {
        room(321, "n", null);
        room(322, "n", null);
        RtmpUser alice = login(321, "i3alice", 0);
        RtmpUser bob = guest("i3bob");
        join(alice, 321, "");
        // The first onJoin alice gets is for her own join.
        Map joined = (Map) alice.await("onJoin")[0];
        assertEquals("i3alice", joined.get("username"));
        assertEquals("321", joined.get("room"));
        alice.await("onHistory");
        // The online_users row stores the room as the number 321, while onJoin carries it as the
        // string "321".
        assertEquals(321, TestServer.rows("select visi_room_id from online_users where visi_online_username = 'i3alice'").get(0)[0]);

        join(bob, 321, "");
        assertEquals("i3bob", ((Map) alice.await("onJoin")[0]).get("username"));
        // Joining 322 takes bob out of 321, so alice, still in 321, gets onLeave with reason
        // "chroom".
        join(bob, 322, "");
        Map left = (Map) alice.await("onLeave")[0];
        assertEquals("i3bob", left.get("username"));
        assertEquals("chroom", left.get("reason"));

        // Alice moves to 322 so that bob sees her arrive. Awaiting that onJoin and then clearing
        // leaves the disconnect's onLeave as the next call bob waits for.
        join(alice, 322, "");
        bob.await("onJoin");
        bob.clear();
        alice.disconnect();
        left = (Map) bob.await("onLeave")[0];
        assertEquals("i3alice", left.get("username"));
        assertEquals("dc", left.get("reason"));
    }

    @Test
    void joinIsRefused() throws Exception {
        // A "u" room with a password, used to check refused and accepted passwords.
        room(323, "u", "secret");
        room(324, "n", null);
        // With a capacity of 1, carol alone fills room 324, so dave's join gets room_full.
        TestServer.sql("update rooms set room_capacity = 1 where room_id = 324");
        // Deleting 339 first makes sure the later join finds no room and returns room_notfound.
        TestServer.sql("delete from rooms where room_id = 339");
        RtmpUser carol = login(323, "i3carol", 0);
        join(carol, 323, "nope");
        assertEquals("room_password_incorrect", error(carol));
        join(carol, 323, "secret");
        carol.await("onJoin");
        // A second join into the room carol is already in is refused even with the right password.
        join(carol, 323, "secret");
        assertEquals("already_inroom", error(carol));
        join(carol, 339, "");
        assertEquals("room_notfound", error(carol));

        join(carol, 324, "");
        RtmpUser dave = guest("i3dave");
        join(dave, 324, "");
        assertEquals("room_full", error(dave));
    }

    @Test
    void roomIsCreatedAndDeleted() throws Exception {
        room(325, "u", null);
        // The creator is stored as text; login(325, ...) below makes frank the member with that
        // number.
        TestServer.sql("update rooms set room_creator = '325' where room_id = 325");
        RtmpUser guest = guest("i3erin");
        // A guest who did not create the room gets create_room_noaccess, and nothing is broadcast
        // for it.
        guest.call("handlePrivateMessage", "showRoom", "325");
        assertEquals("create_room_noaccess", error(guest));

        RtmpUser owner = login(325, "i3frank", 0);
        owner.call("handlePrivateMessage", "showRoom", "325");
        // Once the creator calls showRoom, other users get onRoomCreate with the room id as a
        // string.
        assertEquals("325", ((Map) guest.await("onRoomCreate")[0]).get("id"));
        owner.call("handlePrivateMessage", "deleteRoom", "325");
        assertEquals("success", owner.await("onRoomDeleteResult")[0]);
        // The owner gets "success", others get onRoomDelete with the id, and the row is gone from
        // the table.
        assertEquals("325", guest.await("onRoomDelete")[0]);
        assertTrue(TestServer.rows("select * from rooms where room_id = 325").isEmpty());
    }

    @Test
    void kickInviteAndUserList() throws Exception {
        room(326, "n", null);
        room(327, "n", null);
        RtmpUser mod = login(326, "i3mod", 1);
        RtmpUser grace = guest("i3grace");
        RtmpUser heidi = guest("i3heidi");
        join(mod, 326, "");
        join(grace, 326, "");
        mod.call("handleRoomMessage", "userlist");
        Map list = (Map) mod.await("onUserlist")[0];
        // The list is a map keyed by username, holding the two users in room 326.
        assertEquals(2, list.size());
        assertEquals("guest", ((Map) list.get("i3grace")).get("user_type"));

        mod.call("handleRoomMessage", "invite", "i3heidi");
        Object[] invite = heidi.await("onInvite");
        assertEquals("i3mod", invite[0]);
        assertEquals("326", ((Map) invite[1]).get("id"));
        // The inviter's confirmation comes through onError with code "invitesent", not a separate
        // call.
        assertEquals("invitesent", error(mod));

        mod.call("handlePrivateMessage", "kickRoom", "i3grace");
        grace.await("onRoomKick");
        // After the kick, grace goes to 327 and tries to come back, so the refusal shows the kick
        // still holds after she has left the room.
        join(grace, 327, "");
        join(grace, 326, "");
        assertEquals("room_no_access", error(grace));
        // a kick with the name typed in another case holds too
        join(heidi, 326, "");
        mod.call("handlePrivateMessage", "kickRoom", "I3Heidi");
        heidi.await("onRoomKick");
        join(heidi, 327, "");
        join(heidi, 326, "");
        assertEquals("room_no_access", error(heidi));
    }
}
