package report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.norvodex.videochat.AppContext;

import app.chat.ChatUser;
import server.TestServer;
import server.TokenLogin;

/** Reports of a member built by SessionManager from its token row, written to vc_reports. */
class ReportSaverTest {

    ChatUser ann;

    @BeforeEach
    void start() throws Exception {
        TokenLogin.start();
        TokenLogin.member(7131, "rep7b", 0, 0);
        // The address is stored before authenticate builds the ChatUser, so the report's ip column
        // can take it from the user.
        TestServer.sql("update vc_members_info set ip = '10.7.3.1' where uid = '7131'");
        ann = AppContext.getJobRunner().authenticate("tok7131");
    }

    @AfterEach
    void stop() throws Exception {
        TokenLogin.stop();
        TestServer.sql("delete from vc_reports where username in ('rep7b', 'guest7b')");
        TestServer.sql("delete from vc_rooms where id in ('7304', 'r7b')");
        TestServer.sql("delete from vc_members where id = 7131");
        TestServer.sql("delete from vc_members_info where uid = '7131'");
        TestServer.sql("delete from vc_tokens where uid in (7130, 7131)");
    }

    static List<String> reports() {
        return TestServer.rows("select room_id, level, username, ip, message from vc_reports where username in ('rep7b', 'guest7b') order by id")
                .stream().map(Arrays::toString).toList();
    }

    static void join(ChatUser user, String room) throws Exception {
        // The room row must exist before getRoom, which loads it from vc_rooms; user_groups '0'
        // lets the member in.
        TestServer.sql("insert into vc_rooms (id, userid, name, user_groups) values (?, 0, 'room', '0')", room);
        AppContext.getRoomManager().getRoom(room).join(user);
    }

    @Test
    void savesAReportRow() throws Exception {
        // This first report is made before any join, so its room_id is null; the report after
        // joining 7304 stores that id, and the level constants are stored as 1 and 0.
        AppContext.getReportSaver().saveReport(ReportSaver.LEVEL_1, ann, "Private Message [7132]: hi");
        join(ann, "7304");
        AppContext.getReportSaver().saveReport(ReportSaver.LEVEL_0, ann, "Public Message: hello");
        assertEquals(List.of("[null, 1, rep7b, 10.7.3.1, Private Message [7132]: hi]",
                "[7304, 0, rep7b, 10.7.3.1, Public Message: hello]"), reports());
        // The timestamp column comes back as a Long and must be positive.
        assertTrue((Long) TestServer.rows("select timestamp from vc_reports where username = 'rep7b'").get(0)[0] > 0);
    }

    @Test
    void storesOtherRoomIdsAsZeroAndDropsWhatItCannotWrite() throws Exception {
        // 'r7b' is not a number, so its report stores room_id 0.
        join(ann, "r7b");
        AppContext.getReportSaver().saveReport(ReportSaver.LEVEL_2, ann, "in a named room");
        // a user without an address (a guest the application has not connected) gives no row
        TestServer.sql("insert into vc_tokens (uid, username, hash) values (0, 'guest7b', 'tok7130')");
        ChatUser guest = AppContext.getJobRunner().authenticate("tok7130");
        // saveReport returns normally here, so a row it cannot write does not raise an error for
        // the caller.
        AppContext.getReportSaver().saveReport(ReportSaver.LEVEL_2, guest, "no address");
        assertEquals(List.of("[0, 2, rep7b, 10.7.3.1, in a named room]"), reports());
    }
}
