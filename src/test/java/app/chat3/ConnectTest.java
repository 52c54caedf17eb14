/*
 * Checks how the server answers a connection to visichat2: with the licence flag off any login is
 * rejected, a reserved name is refused, and a guest with an empty password is accepted and gets
 * its profile through onLogin.
 */
package app.chat3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import server.RtmpUser;

class ConnectTest extends ChatTestBase {

    @Test
    void licenceRefusesEveryLogin() throws Exception {
        // The base class sets the flag before each test, so this test turns it off itself.
        ChatConfig.getInstance().enabledFlag = false;
        RtmpUser user = connect("guest1", "", "0", "no", "0");
        assertEquals("NetConnection.Connect.Rejected", user.result.get("code"));
        assertEquals("invalid_userpass", user.refused());
    }

    @Test
    void reservedNameIsRefused() throws Exception {
        assertEquals("username_not_allowed", connect("_root", "", "0", "no", "0").refused());
    }

    @Test
    void guestLogsIn() throws Exception {
        RtmpUser user = connect("guest2", "", "0", "no", "0");
        assertTrue(user.connected());
        // The profile is the first argument of onLogin, and a guest's user_type is "guest".
        Map profile = (Map) user.await("onLogin")[0];
        assertEquals("guest2", profile.get("username"));
        assertEquals("guest", profile.get("user_type"));
    }
}
