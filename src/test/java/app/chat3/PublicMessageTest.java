/*
 * Tests how public room messages are handled in the RTMP chat. A message reaches only the members
 * of the sender's room, a sender in no room is refused, a later joiner gets the message in its
 * history, and the buffered log reaches log_history only when LogCleanupJob runs. Tests change
 * server settings and rows for rooms 340 to 349, and the AfterEach method restores the settings
 * and deletes those rows, so no test depends on another's leftovers.
 */
package app.chat3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import server.RtmpUser;
import server.TestServer;

class PublicMessageTest extends ChatTestBase {

    /**
     * Runs after every test, even a failed one, so enable_log and history_messages are back to no
     * and 0 for whatever runs next.
     */
    @AfterEach
    void rows() {
        setting("enable_log", "no");
        setting("history_messages", "0");
        TestServer.sql("delete from rooms where room_id between 340 and 349");
        // log_history keeps the room as text, so its range is given as quoted strings, while
        // rooms.room_id is compared as a number.
        TestServer.sql("delete from log_history where room between '340' and '349'");
    }

    @Test
    void messageReachesTheRoomAndItsHistory() throws Exception {
        // History has to be on for kim's later join to bring an onHistory list that holds the
        // message.
        setting("history_messages", "10");
        room(341, "n", null);
        room(342, "n", null);
        RtmpUser ivan = guest("i3ivan");
        RtmpUser judy = guest("i3judy");
        RtmpUser kim = guest("i3kim");
        join(ivan, 341, "");
        join(judy, 341, "");
        join(kim, 342, "");
        // Both receivers get the text as plain "hello", so the markup in the arguments does not
        // reach them.
        ivan.call("handleRoomMessage", "publicmsg", "<b>hello</b>", "<i>hello</i>");
        for (RtmpUser user : List.of(ivan, judy)) {
            Map message = (Map) user.await("onPublicMessage")[0];
            assertEquals("i3ivan", message.get("username"));
            assertEquals("hello", message.get("text"));
        }
        assertFalse(kim.got("onPublicMessage"));

        // Drops what kim received so far, so the await below sees the history sent for this join.
        kim.clear();
        join(kim, 341, "");
        List history = (List) kim.await("onHistory")[0];
        // The message is expected as the last entry, the newest in the list.
        assertEquals("hello", ((Map) history.get(history.size() - 1)).get("text"));
    }

    @Test
    void messageOutsideARoomIsRefused() throws Exception {
        RtmpUser user = guest("i3lone");
        user.call("handleRoomMessage", "publicmsg", "hi", "hi");
        assertEquals("must_join", ((Map) user.await("onError")[0]).get("code"));
    }

    @Test
    void logIsWrittenWhenFlushed() throws Exception {
        setting("enable_log", "yes");
        setting("log_save_time", "5");
        room(343, "n", null);
        RtmpUser user = guest("i3logger");
        join(user, 343, "");
        user.call("handleRoomMessage", "publicmsg", "logged", "logged");
        // Waiting for the echo makes sure the server has handled the message before the table is
        // checked for a row that should not yet exist.
        user.await("onPublicMessage");
        String sql = "select username from log_history where room = '343' and l_message = 'logged'";
        assertTrue(TestServer.rows(sql).isEmpty());

        // Runs the job directly with a null context, doing at once the flush that the scheduler
        // would run later.
        new LogCleanupJob().execute(null);
        assertEquals("i3logger", TestServer.rows(sql).get(0)[0]);
    }
}
