package app.chat2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.norvodex.videochat.AppContext;

import server.TestServer;
import server.TokenLogin;

/** Address bans of the object-model chat (AppContext.getBanList()), rows of vc_ban. */
class IpBanStoreTest {

    @BeforeEach
    void start() throws Exception {
        TokenLogin.start();
    }

    @AfterEach
    void stop() throws Exception {
        TokenLogin.stop();
        TestServer.sql("delete from vc_ban where signature like '10.7.4.%'");
    }

    @Test
    void bansAnAddress() throws Exception {
        IpBanStore bans = AppContext.getBanList();
        // as ModeratorUser.banUser calls it: the address and who banned it
        bans.addBan("10.7.4.1", "Banned by mod[127.0.0.1]");
        Object[] row = TestServer.rows("select signature, comment, timestamp from vc_ban where signature like '10.7.4.%'").get(0);
        assertEquals("[10.7.4.1, Banned by mod[127.0.0.1]]", Arrays.toString(Arrays.copyOf(row, 2)));
        assertTrue((Long) row[2] > 0);
        assertTrue(bans.isBanned("10.7.4.1"));
        assertFalse(bans.isBanned("10.7.4.2"));
    }
}
