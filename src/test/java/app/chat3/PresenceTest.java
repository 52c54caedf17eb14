/*
 * Checks the presence calls of a connected user: ping is answered with pong, sendOnlineStatus
 * reports whether a name is online along with its profile, and broadcastStatus is passed on to the
 * other users in the same room. The cleanup deletes member and room rows with ids 310 to 319.
 */
package app.chat3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import server.RtmpUser;
import server.TestServer;

class PresenceTest extends ChatTestBase {

    @AfterEach
    void rows() {
        TestServer.sql("delete from members where id between 310 and 319");
        TestServer.sql("delete from members_info where visi_chat_user_id between 310 and 319");
        TestServer.sql("delete from rooms where room_id between 310 and 319");
    }

    @Test
    void pingIsAnswered() throws Exception {
        RtmpUser user = guest("i3pinger");
        user.call("ping");
        user.await("pong");
    }

    @Test
    void onlineStatusOfANameIsSent() throws Exception {
        RtmpUser user = login(311, "i3online", 0);
        // The name is given as "I3Online" and still finds "i3online", so this lookup does not
        // depend on letter case.
        user.call("sendOnlineStatus", "I3Online");
        Map online = (Map) user.await("isOnline")[0];
        assertEquals("yes", online.get("status"));
        assertEquals("311", ((Map) online.get("profile")).get("ID"));

        // For a name that is not online the answer carries the name itself and status "no",
        // without a profile.
        user.call("sendOnlineStatus", "i3nobody");
        Map offline = (Map) user.await("isOnline")[0];
        assertEquals("i3nobody", offline.get("username"));
        assertEquals("no", offline.get("status"));
    }

    @Test
    void statusReachesTheRoom() throws Exception {
        room(312, "n", null);
        RtmpUser typing = guest("i3typing");
        RtmpUser other = guest("i3other");
        join(typing, 312, "");
        join(other, 312, "");

        typing.call("broadcastStatus", "typing", "yes");
        // The other user gets the sender's name, the status name and its value as three separate
        // arguments.
        assertArrayEquals(new Object[] { "i3typing", "typing", "yes" }, other.await("onUserStatus"));
        typing.call("broadcastStatus", "dance", "yes");
        typing.call("broadcastStatus", "hand", "up");
        // The "dance" status is not passed on, so the first onUserStatus the other user gets is
        // the "hand" one.
        assertEquals("hand", other.await("onUserStatus")[1]);
        // After the hand status no further onUserStatus is expected.
        assertFalse(other.got("onUserStatus"));
    }
}
