/*
 * Drives the handlePrivateMessage commands between members with ids 4001 to 4005 and checks what
 * each side receives over RTMP. set() records a setting's cached value before its first change so
 * that restore() can put that value back into the cache after deleting the row. received() uses a
 * ping and its pong as a barrier, so a test can assert that a call did not arrive. The cleanup
 * deletes the friend, block and log rows of the test users, members 4001 to 4009 and rooms 4101 to
 * 4109.
 */
package app.chat3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import server.RtmpUser;
import server.TestServer;

/**
 * The user-to-user commands of handlePrivateMessage (private messages, profile, cams, mic,
 * buddies, blocks, votes) and the moderators' takeMic, over RTMP between logged-in members.
 * friend_list and block_list rows are read at login; the commands change only the lists in memory.
 */
class PrivateChatTest extends ChatTestBase {

    /**
     * Maps each key to its first cached value, or null when the key was not cached; putIfAbsent
     * keeps the earliest value when a test sets the same key twice.
     */
    private final Map<String, Object> saved = new HashMap<>();

    /** A setting for this test; the cached value before it comes back afterwards. */
    void set(String key, String value) {
        saved.putIfAbsent(key, SettingsCache.getInstance().settings.get(key));
        setting(key, value);
    }

    @AfterEach
    void restore() {
        // A key that had no cached value is removed instead of being put back as null.
        saved.forEach((key, value) -> {
            TestServer.sql("delete from setting where set_property = ?", key);
            if (value == null)
                SettingsCache.getInstance().settings.remove(key);
            else
                SettingsCache.getInstance().settings.put(key, value);
        });
        // Every test user name ends in 4 (ann4, bob4, cat4, mod4, adm4, guest4), so the pattern
        // catches the rows of all of them.
        TestServer.sql("delete from friend_list where username like '%4'");
        TestServer.sql("delete from block_list where username like '%4'");
        TestServer.sql("delete from log_history where username = 'ann4'");
        TestServer.sql("delete from members_info where visi_chat_user_id between 4001 and 4009");
        TestServer.sql("delete from members where id between 4001 and 4009");
        TestServer.sql("delete from rooms where room_id between 4101 and 4109");
    }

    static void send(RtmpUser from, String to, String text) throws Exception {
        from.call("handlePrivateMessage", "private_msg", to, "m1", text);
    }

    static void cmd(RtmpUser user, Object... args) throws Exception {
        user.call("handlePrivateMessage", args);
    }

    /** Whether a call of this name reached the user before an answer to a ping. */
    static boolean received(RtmpUser user, String method) throws Exception {
        // The pong is awaited first, so a call the server sent before it has had time to arrive;
        // got then tells whether the method was seen.
        user.call("ping");
        user.await("pong");
        return user.got(method);
    }

    static Map first(Object[] args) {
        return (Map) args[0];
    }

    @Test
    void privateMessageIsCutFilteredDeliveredAndLogged() throws Exception {
        set("max_private_message", "50");
        set("log_private_msg", "yes");
        set("log_save_time", "0");
        RtmpUser ann = login(4001, "ann4", 0), bob = login(4002, "bob4", 0);
        // Sixty x's inside b tags with max_private_message 50: the tags are stripped and the text
        // arrives cut to 47 characters.
        send(ann, "bob4", "<b>" + "x".repeat(60) + "</b>");
        Map msg = first(bob.await("onPrivateMessage"));
        assertEquals("ann4", msg.get("sender"));
        assertEquals("m1", msg.get("message"));
        assertEquals("x".repeat(47), msg.get("text"));
        // With log_private_msg yes, one log row is written with an empty room, the delivered text
        // and the receiver's name.
        List<Object[]> log = TestServer.rows("select room, l_message, l_to from log_history where username = 'ann4'");
        assertEquals(1, log.size());
        assertEquals(List.of("", "x".repeat(47), "bob4"), List.of(log.get(0)));
    }

    @Test
    void offlineReceiverGivesSendOfflineToMembersOnly() throws Exception {
        RtmpUser ann = login(4001, "ann4", 0), guest = guest("guest4");
        send(ann, "nobody4", "later");
        // A member writing to a name that is not online gets its name and text back in
        // onSendOffline; the guest gets no such call.
        Object[] offline = ann.await("onSendOffline");
        assertEquals(List.of("nobody4", "later"), List.of(offline));
        send(guest, "nobody4", "later");
        assertFalse(received(guest, "onSendOffline"));
    }

    @Test
    void receiverThatAllowsNoPrivateMessagesRefusesThem() throws Exception {
        RtmpUser ann = login(4001, "ann4", 0), bob = login(4002, "bob4", 0), mod = login(4003, "mod4", 1);
        // With allow_private "0" bob refuses ann's message, and ann gets a private_msg not_allow
        // error; the moderator's message still gets through.
        cmd(bob, "setProperty", "allow_private", "0", "no");
        send(ann, "bob4", "hi");
        Map error = first(ann.await("onError"));
        assertEquals("private_msg", error.get("level"));
        assertEquals("not_allow", error.get("code"));
        assertFalse(received(bob, "onPrivateMessage"));
        send(mod, "bob4", "from a moderator");
        assertEquals("from a moderator", first(bob.await("onPrivateMessage")).get("text"));
    }

    @Test
    void floodingSenderIsStopped() throws Exception {
        RtmpUser ann = login(4001, "ann4", 0), bob = login(4002, "bob4", 0);
        // Six messages sent back to back: ann gets flooding, bob gets the first five in order and
        // no sixth.
        for (int i = 0; i < 6; i++)
            send(ann, "bob4", "m" + i);
        ann.await("flooding");
        for (int i = 0; i < 5; i++)
            assertEquals("m" + i, first(bob.await("onPrivateMessage")).get("text"));
        assertFalse(received(bob, "onPrivateMessage"));
    }

    @Test
    void setPropertyIsSeenByTheRoom() throws Exception {
        room(4101, "n", "");
        RtmpUser ann = login(4001, "ann4", 0), bob = login(4002, "bob4", 0);
        join(ann, 4101, "");
        join(bob, 4101, "");
        // Both users wait for the history sent on joining and clear what they got, so the onJoin
        // awaited below comes from setProperty and not from the join.
        ann.await("onHistory");
        bob.await("onHistory");
        ann.clear();
        bob.clear();
        // With "yes" as the last argument the change reaches the room as a fresh onJoin with the
        // new profile, and the i tags are stripped from about.
        cmd(ann, "setProperty", "about", "<i>hello</i>", "yes");
        Map joined = first(bob.await("onJoin"));
        assertEquals("ann4", joined.get("username"));
        assertEquals("hello", ((Map) joined.get("profile")).get("about"));
        bob.call("sendOnlineStatus", "ann4");
        assertEquals("hello", ((Map) first(bob.await("isOnline")).get("profile")).get("about"));
    }

    @Test
    void setPropertyRefusesUnknownFieldsAndWhatTheRoleMayNotDo() throws Exception {
        set("perm_user_open_webcam", "no");
        RtmpUser ann = login(4001, "ann4", 0);
        // user_type cannot be set (invalid_property), and cam is refused while
        // perm_user_open_webcam is no; the profile read back afterwards is unchanged.
        cmd(ann, "setProperty", "user_type", "admin", "no");
        assertEquals("invalid_property", first(ann.await("onError")).get("code"));
        cmd(ann, "setProperty", "cam", "yes", "no");
        assertEquals("open_webcam_no_access", first(ann.await("onError")).get("code"));
        ann.call("sendOnlineStatus", "ann4");
        Map profile = (Map) first(ann.await("isOnline")).get("profile");
        assertEquals("user", profile.get("user_type"));
        assertEquals("no", profile.get("cam"));
    }

    @Test
    void viewcamAsksTheOwnerAndAllowcamAnswers() throws Exception {
        set("perm_user_allow_view_other_cam", "yes");
        RtmpUser ann = login(4001, "ann4", 0), bob = login(4002, "bob4", 0);
        cmd(ann, "setProperty", "cam", "yes", "no");
        // bob asks to view ann's cam: ann gets an "ask" with bob's name, and her allowcam "yes"
        // gives bob an "accept".
        cmd(bob, "viewcam", "ann4");
        Map ask = first(ann.await("onViewCam"));
        assertEquals("ask", ask.get("level"));
        assertEquals("bob4", ask.get("sender"));
        assertEquals("getPermission", ask.get("result"));
        cmd(ann, "allowcam", "bob4", "yes");
        Map answer = first(bob.await("onCamResult"));
        assertEquals("accept", answer.get("result"));
        assertEquals("ann4", answer.get("sender"));
    }

    @Test
    void viewcamIsRefusedWhereTheSettingsSayNo() throws Exception {
        RtmpUser ann = login(4001, "ann4", 0), bob = login(4002, "bob4", 0);
        cmd(ann, "setProperty", "cam", "yes", "no");
        // no perm_user_allow_view_other_cam setting: ann's gender "c" may not be viewed
        cmd(bob, "viewcam", "ann4");
        // The first request is refused for ann's gender; once perm_user_view_webcam is no, the
        // refusal becomes no_access, and neither request reaches ann.
        assertEquals("no_access_gender", first(bob.await("onViewCam")).get("result"));
        set("perm_user_view_webcam", "no");
        cmd(bob, "viewcam", "ann4");
        assertEquals("no_access", first(bob.await("onViewCam")).get("result"));
        assertFalse(received(ann, "onViewCam"));
    }

    @Test
    void raisedHandsQueueAndTheNextSpeakerIsPromoted() throws Exception {
        room(4102, "n", "");
        RtmpUser ann = login(4001, "ann4", 0), bob = login(4002, "bob4", 0);
        join(ann, 4102, "");
        join(bob, 4102, "");
        // With the mic free, ann's raised hand gives her the mic, and the room gets
        // onRoomMicChange with her name.
        cmd(ann, "raiseHand", "yes");
        assertEquals("ann4", bob.await("onRoomMicChange")[0]);
        ann.clear();
        // bob's hand, raised while ann speaks, is queued: ann only gets onRaiseHand and the mic
        // does not change.
        cmd(bob, "raiseHand", "yes");
        assertEquals(List.of("bob4", "yes"), List.of(ann.await("onRaiseHand")));
        assertFalse(received(ann, "onRoomMicChange"));
        // ann gives up the mic and the next raised hand, bob's, gets it.
        cmd(ann, "enablePubMic", "no");
        assertEquals("bob4", bob.await("onRoomMicChange")[0]);
        // bob gives up the mic as well before the users disconnect.
        cmd(bob, "enablePubMic", "no");
    }

    @Test
    void raiseHandIsRefusedWithoutPublicVoice() throws Exception {
        set("perm_user_public_voice", "no");
        RtmpUser ann = login(4001, "ann4", 0);
        cmd(ann, "raiseHand", "yes");
        assertEquals("public_voice_no_access", first(ann.await("onTakeMic")).get("code"));
    }

    @Test
    void moderatorTakesAndGivesTheMic() throws Exception {
        room(4103, "n", "");
        RtmpUser mod = login(4003, "mod4", 1), ann = login(4001, "ann4", 0), bob = login(4002, "bob4", 0);
        RtmpUser adm = login(4004, "adm4", 3);
        for (RtmpUser user : List.of(mod, ann, bob, adm))
            join(user, 4103, "");
        cmd(ann, "raiseHand", "yes");
        cmd(bob, "raiseHand", "yes");
        ann.clear();
        // The moderator takes ann's mic: she gets onTakeMic "take", and the mic moves to bob, next
        // in the queue; "give" hands it back to her.
        mod.call("handleChat", "takeMic", "ann4", "take");
        assertEquals(List.of("ann4", "take"), List.of(ann.await("onTakeMic")));
        assertEquals("bob4", ann.await("onRoomMicChange")[0]);
        mod.call("handleChat", "takeMic", "ann4", "give");
        assertEquals("ann4", ann.await("onRoomMicChange")[0]);
        // a moderator may not take an admin's mic
        mod.call("handleChat", "takeMic", "adm4", "take");
        // A moderator (1) taking the mic of an admin (3) gets no_access.
        assertEquals("no_access", first(mod.await("onError")).get("code"));
        cmd(ann, "enablePubMic", "no");
        cmd(bob, "enablePubMic", "no");
    }

    @Test
    void buddyRequestsReachTheOtherUser() throws Exception {
        RtmpUser ann = login(4001, "ann4", 0), bob = login(4002, "bob4", 0), cat = login(4005, "cat4", 0);
        // With allow_private "2" this test shows a buddy's message getting through while other
        // users get not_allow.
        cmd(ann, "setProperty", "allow_private", "2", "no");
        cmd(ann, "askbuddy", "bob4");
        assertEquals("ann4", bob.await("onBuddyPermission")[0]);
        cmd(bob, "acceptbuddy", "ann4");
        // onBuddyResult carries the answering name, an empty string, and true for accept or false
        // for reject.
        assertEquals(List.of("bob4", "", true), List.of(ann.await("onBuddyResult")));
        cmd(ann, "askbuddy", "cat4");
        cmd(cat, "rejectbuddy", "ann4");
        assertEquals(List.of("cat4", "", false), List.of(ann.await("onBuddyResult")));
        // ann lets her buddies' private messages in
        send(bob, "ann4", "hi");
        assertEquals("hi", first(ann.await("onPrivateMessage")).get("text"));
        // Once bob is removed from ann's buddies, his next message is refused.
        cmd(ann, "removebuddy", "bob4");
        send(bob, "ann4", "again");
        assertEquals("not_allow", first(bob.await("onError")).get("code"));
    }

    @Test
    void friendListRowsAreTheBuddiesAtLogin() throws Exception {
        // The row is inserted before login because friend_list is read only at login, which makes
        // bob a buddy of ann from the start.
        TestServer.sql("insert into friend_list (username, friendname) values ('ann4', 'bob4')");
        RtmpUser ann = login(4001, "ann4", 0), bob = login(4002, "bob4", 0), cat = login(4005, "cat4", 0);
        cmd(ann, "setProperty", "allow_private", "2", "no");
        send(bob, "ann4", "hi");
        assertEquals("hi", first(ann.await("onPrivateMessage")).get("text"));
        send(cat, "ann4", "hi");
        assertEquals("not_allow", first(cat.await("onError")).get("code"));
        assertFalse(received(ann, "onPrivateMessage"));
    }

    @Test
    void blockedUsersAreDeniedTheCam() throws Exception {
        set("perm_user_allow_view_other_cam", "yes");
        // The block row is read at login, so bob is denied ann's cam from the start.
        TestServer.sql("insert into block_list (username, blockname) values ('ann4', 'bob4')");
        RtmpUser ann = login(4001, "ann4", 0), bob = login(4002, "bob4", 0), cat = login(4005, "cat4", 0);
        cmd(ann, "setProperty", "cam", "yes", "no");
        cmd(bob, "viewcam", "ann4");
        assertEquals("deny", first(bob.await("onCamResult")).get("result"));
        // "no" unblocks bob and "yes" blocks cat; cat is then denied, and bob's request reaches
        // ann as an ask.
        cmd(ann, "block", "bob4", "no");
        cmd(ann, "block", "cat4", "yes");
        cmd(cat, "viewcam", "ann4");
        assertEquals("deny", first(cat.await("onCamResult")).get("result"));
        cmd(bob, "viewcam", "ann4");
        assertEquals("bob4", first(ann.await("onViewCam")).get("sender"));
    }

    @Test
    void moderatorsCannotBeBlocked() throws Exception {
        RtmpUser ann = login(4001, "ann4", 0), mod = login(4003, "mod4", 1);
        cmd(ann, "setProperty", "cam", "yes", "no");
        // Blocking a moderator has no effect here: the moderator's viewcam still gets accept.
        cmd(ann, "block", "mod4", "yes");
        cmd(mod, "viewcam", "ann4");
        assertEquals("accept", first(mod.await("onCamResult")).get("result"));
    }

    @Test
    void updateVoteSetsVotesAndRateForEveryone() throws Exception {
        RtmpUser ann = login(4001, "ann4", 0), bob = login(4002, "bob4", 0);
        // bob's vote on ann reaches both users as the name, the votes and the rate as strings, and
        // ann's profile then shows the same votes and rate.
        cmd(bob, "updateVote", "ann4", "3", "4.5");
        assertEquals(List.of("ann4", "3", "4.5"), List.of(ann.await("onVoteUpdate")));
        assertEquals(List.of("ann4", "3", "4.5"), List.of(bob.await("onVoteUpdate")));
        bob.call("sendOnlineStatus", "ann4");
        Map profile = (Map) first(bob.await("isOnline")).get("profile");
        assertEquals("3", profile.get("votes"));
        assertEquals("4.5", profile.get("rate"));
    }
}
