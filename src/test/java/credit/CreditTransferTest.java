/*
 * Tests CreditTransfer against the database with two real members, ann holding 100 credits and bob
 * 5, both logged in through their tokens before each test. A transfer either writes one send row
 * and one receive row and moves both balances, or throws a ChatException whose message is a key
 * and writes nothing. In both cases the connection is back in auto-commit. rows() and credits()
 * read back what a transfer left, and teardown deletes every row these uids touched, including the
 * guest token 7110.
 */
package credit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.norvodex.videochat.AppContext;
import com.norvodex.videochat.ChatException;

import app.chat.ChatUser;
import server.TestServer;
import server.TokenLogin;

/** Credit transfers between members built by SessionManager from their token rows. */
class CreditTransferTest {

    ChatUser ann, bob;

    @BeforeEach
    void start() throws Exception {
        TokenLogin.start();
        TokenLogin.member(7111, "ann", 0, 100);
        TokenLogin.member(7112, "bob", 0, 5);
        ann = AppContext.getJobRunner().authenticate("tok7111");
        bob = AppContext.getJobRunner().authenticate("tok7112");
    }

    @AfterEach
    void stop() throws Exception {
        TokenLogin.stop();
        TestServer.sql("delete from vc_transactions where from_uid in ('7111', '7112')");
        TestServer.sql("delete from vc_members where id in (7111, 7112)");
        TestServer.sql("delete from vc_members_info where uid in ('7111', '7112')");
        TestServer.sql("delete from vc_tokens where uid in (7110, 7111, 7112)");
    }

    static List<String> rows() {
        // Only rows sent by 7111 or 7112, ordered by id so the send row comes before the receive
        // row; each row is turned into a string with Arrays.toString for list comparison.
        return TestServer.rows("select userid, from_uid, to_uid, subject, credits from vc_transactions"
                + " where from_uid in ('7111', '7112') order by id").stream().map(Arrays::toString).toList();
    }

    static Object credits(String uid) {
        // Takes the first column of the first row; the balance column comes back as a Float, hence
        // the 70f-style expectations.
        return TestServer.rows("select credits from vc_members_info where uid = ?", uid).get(0)[0];
    }

    @Test
    void movesCreditsWithARowForEachSide() throws Exception {
        new CreditTransfer().transfer(ann, bob, 30);
        // Each side gets its own row with its uid in userid; 100 - 30 = 70 for ann and 5 + 30 = 35
        // for bob.
        assertEquals(List.of("[7111, 7111, 7112, send, 30]", "[7112, 7111, 7112, receive, 30]"), rows());
        assertEquals(70f, credits("7111"));
        assertEquals(35f, credits("7112"));
        // the transaction is over: the connection commits on its own again
        assertTrue(AppContext.getDatabase().getConnection().getAutoCommit());
    }

    @Test
    void refusesAndWritesNothing() throws Exception {
        TestServer.sql("insert into vc_tokens (uid, username, hash) values (0, 'guest7b', 'tok7110')");
        ChatUser guest = AppContext.getJobRunner().authenticate("tok7110");
        CreditTransfer credit = new CreditTransfer();
        // the balance counted is the stored one
        TestServer.sql("update vc_members_info set credits = 20 where uid = '7111'");
        // Each call fails on a single check: too little credit, a guest receiver (uid 0), sending
        // to oneself, and an amount of 0.
        assertEquals("not_enough_credit", assertThrows(ChatException.class, () -> credit.transfer(ann, bob, 30)).getMessage());
        assertEquals("cant_send_credit_guest", assertThrows(ChatException.class, () -> credit.transfer(ann, guest, 1)).getMessage());
        assertEquals("cant_send_credit_yourself", assertThrows(ChatException.class, () -> credit.transfer(ann, ann, 1)).getMessage());
        assertEquals("invalid_amount", assertThrows(ChatException.class, () -> credit.transfer(ann, bob, 0)).getMessage());
        // After four refusals there are no transaction rows and the balances stay 20 and 5, so a
        // refused transfer leaves no partial write.
        assertEquals(List.of(), rows());
        assertEquals(20f, credits("7111"));
        assertEquals(5f, credits("7112"));
        assertTrue(AppContext.getDatabase().getConnection().getAutoCommit());
    }
}
