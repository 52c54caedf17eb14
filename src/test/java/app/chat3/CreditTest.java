/*
 * Exercises the credit commands of handlePrivateMessage between members 601 and 602: each test
 * writes a balance straight into members_info after login, sends one command over RTMP, then
 * checks the onCredit or onError answer against the stored balance and the transactions rows.
 * After each test the cleanup deletes those rows and the setting rows and puts the default values
 * back into the settings cache, so a setting changed by one test does not reach the next.
 */
package app.chat3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import server.RtmpUser;
import server.TestServer;

/** Credits and premium: handlePrivateMessage sendcredit / checkcredit / renewPremium. */
class CreditTest extends ChatTestBase {

    @AfterEach
    void cleanup() {
        TestServer.sql("delete from transactions where tra_sender_id in (601, 602)");
        TestServer.sql("delete from rooms where room_id = 601");
        TestServer.sql("delete from members where id in (601, 602)");
        TestServer.sql("delete from members_info where visi_chat_user_id in (601, 602)");
        // The defaults go into the cache with putSetting after their rows are deleted, instead of
        // through setting(), so no setting row is left behind.
        String[][] defaults = { { "send_credit_notice", "no" }, { "premium_cost", "5" }, { "premium_add_days", "31" },
                { "premium_add_hours", "0" }, { "premium_add_minutes", "0" } };
        for (String[] d : defaults) {
            TestServer.sql("delete from setting where set_property = ?", d[0]);
            SettingsCache.getInstance().putSetting(d[0], d[1]);
        }
    }

    /**
     * The members_info row only exists once login has inserted it through member(), so the update
     * has to wrap a login call; returning the same user lets it be used inline.
     */
    static RtmpUser withCredits(RtmpUser user, int id, int credits) {
        TestServer.sql("update members_info set visi_chat_credits = ? where visi_chat_user_id = ?", credits, id);
        return user;
    }

    static float credits(int id) {
        // The column comes back as some Number and is compared as a float; get(0) throws when the
        // member has no row.
        return ((Number) TestServer.rows("select visi_chat_credits from members_info where visi_chat_user_id = ?", id).get(0)[0]).floatValue();
    }

    static List<Object> transactions() {
        // Each row becomes its Arrays.toString text, for example "[601, 602, -3.0, 1]", so the
        // rows compare to a List.of strings; ordering by tra_id keeps the order in which they were
        // written.
        return TestServer.rows("select tra_sender_id, tra_receiver_id, tra_amount, tra_reason from transactions where tra_sender_id in (601, 602) order by tra_id")
                .stream().map(r -> (Object) Arrays.toString(r)).toList();
    }

    @Test
    void sendCreditMovesCreditsAndNotifies() throws Exception {
        setting("send_credit_notice", "yes");
        room(601, "n", "");
        RtmpUser alice = withCredits(login(601, "c5alice", 0), 601, 10);
        RtmpUser bob = login(602, "c5bob", 0);
        join(alice, 601, "");
        join(bob, 601, "");
        alice.call("handlePrivateMessage", "sendcredit", "c5bob", "3");
        // The amount comes back as a double; bob gets a second onCredit "notify" only because
        // send_credit_notice was set to yes above.
        assertEquals(Arrays.asList("sent", "c5bob", 3.0, ""), Arrays.asList(alice.await("onCredit")));
        assertEquals(Arrays.asList("got", "c5alice", 3.0, ""), Arrays.asList(bob.await("onCredit")));
        assertEquals(Arrays.asList("notify", "c5alice", 3.0, "c5bob"), Arrays.asList(bob.await("onCredit")));
        assertEquals(7f, credits(601));
        assertEquals(3f, credits(602));
        // A transfer of 3 from a balance of 10 leaves 7 and writes two rows: 601 to 602 with -3.0
        // and reason 1, then 602 to 601 with 3.0 and reason 2.
        assertEquals(List.of("[601, 602, -3.0, 1]", "[602, 601, 3.0, 2]"), transactions());
    }

    @Test
    void sendCreditRefusedWithoutEnoughCreditOrABadAmount() throws Exception {
        RtmpUser alice = withCredits(login(601, "c5alice", 0), 601, 2);
        login(602, "c5bob", 0);
        // The balance is 2, so an amount of 3 gives not_enough_credit.
        alice.call("handlePrivateMessage", "sendcredit", "c5bob", "3");
        assertEquals("not_enough_credit", ((Map) alice.await("onError")[0]).get("code"));
        // An amount of 1.5 is answered with invalid_amount.
        alice.call("handlePrivateMessage", "sendcredit", "c5bob", "1.5");
        assertEquals("invalid_amount", ((Map) alice.await("onError")[0]).get("code"));
        alice.call("handlePrivateMessage", "sendcredit", "c5alice", "1");
        assertEquals("cant_send_credit_yourself", ((Map) alice.await("onError")[0]).get("code"));
        // None of the three refused sends changes the balance or writes a row.
        assertEquals(2f, credits(601));
        assertTrue(transactions().isEmpty());
    }

    @Test
    void checkCreditAnswersBalanceAndPremiumTimeLeft() throws Exception {
        RtmpUser alice = withCredits(login(601, "c5alice", 2), 601, 12);
        // The expiry is stored in Unix seconds, one hour from now.
        TestServer.sql("update members_info set visi_chat_expire = ? where visi_chat_user_id = 601", System.currentTimeMillis() / 1000 + 3600);
        alice.call("handlePrivateMessage", "checkcredit");
        Object[] answer = alice.await("onCredit");
        assertEquals("[check, c5alice, 12.0]", Arrays.toString(Arrays.copyOf(answer, 3)));
        long left = Long.parseLong((String) answer[3]);
        // The fourth answer element is a string in milliseconds, so one hour is about 3600000; ten
        // seconds of slack cover the time between the update and the answer.
        assertTrue(left > 3590000 && left <= 3600000, "left " + left);
    }

    @Test
    void renewPremiumChargesAndExtends() throws Exception {
        setting("premium_cost", "4");
        setting("premium_add_days", "1");
        setting("premium_add_hours", "2");
        setting("premium_add_minutes", "3");
        RtmpUser alice = withCredits(login(601, "c5alice", 0), 601, 10);
        alice.call("handlePrivateMessage", "renewPremium");
        // The renew answer has an empty name and empty fourth element, with the new balance 6.0
        // (10 minus the cost 4).
        assertEquals("[renew, , 6.0, ]", Arrays.toString(alice.await("onCredit")));
        assertEquals(6f, credits(601));
        Object[] row = TestServer.rows("select visi_chat_expire, visi_chat_is_mod from members_info where visi_chat_user_id = 601").get(0);
        // Expected expiry: now plus 1 day (86400 s), 2 hours (7200 s) and 3 minutes (180 s), that
        // is now + 93780 s, allowed within 5 seconds.
        long expected = System.currentTimeMillis() / 1000 + 86400 + 2 * 3600 + 3 * 60;
        assertTrue(Math.abs(((Number) row[0]).longValue() - expected) < 5, "expire " + row[0]);
        // A member with visi_chat_is_mod 0 is premium (2) after the renewal.
        assertEquals(2, row[1]);
        // A single row: sender 601, receiver 0, amount -4.0, reason 4.
        assertEquals(List.of("[601, 0, -4.0, 4]"), transactions());
    }

    @Test
    void renewPremiumRefusedWithoutEnoughCredit() throws Exception {
        // The cost of 20 is above the balance of 10, so nothing is charged.
        setting("premium_cost", "20");
        RtmpUser alice = withCredits(login(601, "c5alice", 0), 601, 10);
        alice.call("handlePrivateMessage", "renewPremium");
        assertEquals("not_enough_credit", ((Map) alice.await("onError")[0]).get("code"));
        assertEquals(10f, credits(601));
        assertTrue(transactions().isEmpty());
    }
}
