package chat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.norvodex.videochat.AppContext;

import app.chat.ChatUser;
import server.TestServer;
import server.TokenLogin;

/** The country of a user's address, from the vc_ip2country ranges. */
class IpCountryLookupTest {

    @BeforeEach
    void start() throws Exception {
        TokenLogin.start();
        // 10.72.0.0 - 10.72.255.255
        TestServer.sql("insert into vc_ip2country (i_from, i_to, i_name, i_code) values (172490752, 172556287, 'Testland', 'T7')");
    }

    @AfterEach
    void stop() throws Exception {
        TokenLogin.stop();
        TestServer.sql("delete from vc_ip2country where i_code = 'T7'");
        TestServer.sql("delete from vc_members where id = 7141");
        TestServer.sql("delete from vc_members_info where uid = '7141'");
        TestServer.sql("delete from vc_tokens where uid = 7141");
    }

    @Test
    void findsTheCountryOfAMembersAddress() throws Exception {
        TokenLogin.member(7141, "geo7b", 0, 0);
        // The address is stored before authenticate builds the ChatUser, so its media carries this
        // ip and the country looked up from it.
        TestServer.sql("update vc_members_info set ip = '10.72.1.5' where uid = '7141'");
        ChatUser user = AppContext.getJobRunner().authenticate("tok7141");
        assertEquals("10.72.1.5", user.getMedia().toString());
        assertEquals("Testland", user.getMedia().getCountryName());
        assertEquals("T7", user.getMedia().getCountryCode());
        // the first address of the range is in it
        assertEquals("Testland", new IpCountryLookup("10.72.0.0").getCountryName());
    }

    @Test
    void findsNoCountryForAnAddressThatIsNotIpv4() {
        assertEquals(0, new IpCountryLookup("0:0:0:0:0:ffff:a48:105").ipToLong());
        assertEquals("", new IpCountryLookup("0:0:0:0:0:ffff:a48:105").getCountryName());
        assertEquals("", new IpCountryLookup("10.72.1").getCountryName());
    }
}
