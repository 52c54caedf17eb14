/*
 * Tests the jobs that appStart schedules and the work it does once at start. HourlyCleanupJob
 * reloads settings only when lastRefresh is old enough, and LogCleanupJob writes the buffered log.
 * Stream cleanup keeps new files and files named in gallery_movies, shutdown resets the online
 * state only on an instance not yet stopped, and deleteUserRooms removes only "u" rooms. The
 * SettingsCache singleton and the streams directory are shared with the running server, so cleanup
 * restores the cache, deletes the j5 rows and files, and removes the directory.
 */
package app.chat3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import server.TestServer;

/** The scheduled jobs appStart adds, and the work appStart does once at start. */
class ScheduledJobsTest extends ChatTestBase {

    /**
     * Located under the red5.root system property, the same tree the running server uses.
     */
    final File streams = new File(System.getProperty("red5.root"), "webapps/visichat2/streams");

    @AfterEach
    void cleanup() {
        TestServer.sql("delete from setting where set_property in ('j5_probe', 'enable_log')");
        // The probe is removed from both the table and the in-memory map. enable_log is written
        // straight into the cache because its row is deleted just above.
        SettingsCache.getInstance().settings.remove("j5_probe");
        SettingsCache.getInstance().putSetting("enable_log", "no");
        TestServer.sql("delete from log_history where l_message like 'j5%'");
        TestServer.sql("delete from rooms where room_id between 701 and 703");
        TestServer.sql("delete from gallery_movies where movie = 'j5movie'");
        TestServer.sql("delete from members where id = 701");
        TestServer.sql("delete from members_info where visi_chat_user_id = 701");
        // listFiles returns null when the directory does not exist, as in tests that never create
        // it.
        File[] files = streams.listFiles((dir, name) -> name.startsWith("j5"));
        if (files != null)
            for (File f : files)
                f.delete();
        // File.delete removes a directory only when it is empty, so any other files there leave it
        // in place.
        streams.delete();
    }

    @Test
    void hourlyJobReloadsSettingsWhenDue() {
        TestServer.sql("replace into setting (set_property, set_value) values ('j5_probe', 'new')");
        // lastRefresh is in seconds. Setting it to now makes a refresh not yet due.
        SettingsCache.lastRefresh = System.currentTimeMillis() / 1000;
        new HourlyCleanupJob().execute(null);
        // The row exists but the cache was not reloaded, so the unknown key reads as "".
        assertEquals("", SettingsCache.getInstance().getSetting("j5_probe"));
        // Moving lastRefresh 301 seconds back makes the refresh due on the next run.
        SettingsCache.lastRefresh -= 301;
        new HourlyCleanupJob().execute(null);
        assertEquals("new", SettingsCache.getInstance().getSetting("j5_probe"));
    }

    @Test
    void logJobWritesTheBufferedLog() throws Exception {
        setting("enable_log", "yes");
        room(701, "n", "");
        join(guest("j5guest"), 701, "");
        String sql = "select username, room from log_history where l_message = 'j5guest Joined this room'";
        assertTrue(TestServer.rows(sql).isEmpty());
        new LogCleanupJob().execute(null);
        assertEquals(1, TestServer.rows(sql).size());
        // The join entry is logged under the name "|chat console|", not the guest's name.
        assertEquals("|chat console|", TestServer.rows(sql).get(0)[0]);
    }

    @Test
    void staleStreamsAreDeletedAtStart() throws Exception {
        streams.mkdirs();
        // Two hours back, in milliseconds.
        long old = System.currentTimeMillis() - 2 * 3600000;
        File stale = stream("j5old.flv", old), fresh = stream("j5new.flv", System.currentTimeMillis()),
                movie = stream("j5movie.flv", old), meta = stream("j5movie.flv.meta", old);
        TestServer.sql("insert into gallery_movies (movie) values ('j5movie')");
        SettingsCache.getInstance().cleanupStreams(null); // as appStart calls it
        assertFalse(stale.exists());
        assertTrue(fresh.exists() && movie.exists() && meta.exists());
    }

    /**
     * Creates an empty file in the streams directory and sets its modification time in
     * milliseconds.
     */
    File stream(String name, long modified) throws Exception {
        File f = new File(streams, name);
        f.createNewFile();
        f.setLastModified(modified);
        return f;
    }

    @Test
    void startResetsOnlineStateOnce() {
        member(701, "j5stale", "x", 0);
        TestServer.sql("update members_info set visi_chat_is_online = 1 where visi_chat_user_id = 701");
        TestServer.sql("insert into online_users (visi_online_userid, visi_online_username) values (701, 'j5stale')");
        String online = "select * from online_users where visi_online_username = 'j5stale'";
        // the running chat did its reset at start; the stopped flag keeps it from running again
        ChatApplication2.getInstance().shutdown();
        // The row is still there, so the running instance's shutdown did not reset again.
        assertEquals(1, TestServer.rows(online).size());
        new ChatApplication2().shutdown(); // as appStart runs it on a fresh start
        assertTrue(TestServer.rows(online).isEmpty());
        // A fresh instance's reset also sets visi_chat_is_online back to 0 in members_info.
        assertEquals(0, TestServer.rows("select visi_chat_is_online from members_info where visi_chat_user_id = 701").get(0)[0]);
    }

    @Test
    void userRoomsAreRemovedAtStart() {
        // A "u" room is removed at start, while an "n" room stays.
        room(702, "u", "");
        room(703, "n", "");
        ChatApplication2.getInstance().deleteUserRooms(); // as appStart calls it
        assertTrue(TestServer.rows("select * from rooms where room_id = 702").isEmpty());
        assertEquals(1, TestServer.rows("select * from rooms where room_id = 703").size());
    }
}
