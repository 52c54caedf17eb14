package com.norvodex.videochat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import server.HiddenDatabase;
import server.RtmpUser;
import server.TestServer;

/**
 * The object-model chat (webapp videochat) in the running server. Its refusal reasons are hidden
 * strings: the placeholder StringDecoder gives their stored text, which the tests expect.
 */
class ApplicationTest {

    /** Stored text of the reason when the settings cannot be read. */
    static final String SETTINGS_ERROR = "ZjNhYWlhbDhlYmQx";
    /** Stored text of the reason when the token does not log in. */
    static final String TOKEN_REFUSED = "aTFuZHY2YWZsMGkyZDFfNnVmczVlM3I0cGZhNXNkc2Q=";
    /** Stored text of the reason when the connect arguments are not one token. */
    static final String BAD_ARGUMENTS = "aTNuOXZjYTJsZGlhZGZfYnU2czhlZHJicDFhMHNkczg=";

    static Object refusal(Object... args) throws Exception {
        RtmpUser user = new RtmpUser();
        user.connect("videochat", args);
        assertEquals("NetConnection.Connect.Rejected", user.result.get("code"));
        return user.refused();
    }

    @Test
    void refusesEveryClientWhileItsDatabaseIsHidden() throws Exception {
        TestServer.port();
        assertEquals(SETTINGS_ERROR, refusal("token1"));
        assertNull(AppContext.getTokenVerifier());
    }

    @Test
    void refusesTheTokenWhenTheLicenceServerRefuses() throws Exception {
        TestServer.port();
        TestServer.sql("delete from vc_tokens where hash in ('token2', 'token3')");
        TestServer.sql("insert into vc_tokens (uid, username, hash) values (0, 'guest', 'token2'), (0, 'guest', 'token3')");
        HiddenDatabase.open();
        try {
            int asked = license.LicenseServer.requests.get();
            AppContext.start();
            assertTrue(license.LicenseServer.requests.get() > asked);
            assertNull(AppContext.getTokenVerifier());

            assertEquals(TOKEN_REFUSED, refusal("token2"));
            assertEquals(0, TestServer.rows("select * from vc_tokens where hash = 'token2'").size());

            assertEquals(BAD_ARGUMENTS, refusal("token3", "x"));
            assertEquals(1, TestServer.rows("select * from vc_tokens where hash = 'token3'").size());
        } finally {
            HiddenDatabase.close();
            TestServer.sql("delete from vc_tokens where hash in ('token2', 'token3')");
        }
    }
}
