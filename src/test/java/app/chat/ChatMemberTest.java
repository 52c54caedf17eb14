package app.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.norvodex.videochat.AppContext;
import com.norvodex.videochat.ChatException;

import room.ChatRoom;
import server.RtmpUser;
import server.TestServer;
import server.TokenLogin;

/**
 * Members of the object-model chat, logged in over RTMP with their token rows (TokenLogin) and
 * built by SessionManager and Application.appConnect: their members_info profile, friends,
 * credits, rooms, groups and permissions, and their token rows.
 */
class ChatMemberTest {

    /** Stored texts (hidden strings) of admin_cmd's gag and user_cmd's raise-hand commands and "yes". */
    static final String GAG_CMD = "ZzVhMmdh", RAISE_HAND = "cmJhN2liczJlZUhhYWFuNmQy", YES = "eWJlNXMy";

    final RtmpUser annClient = new RtmpUser();
    final RtmpUser bobClient = new RtmpUser();

    @BeforeEach
    void start() throws Exception {
        TokenLogin.start();
        TestServer.sql("delete from vc_user_groups where id in (7201, 7203)");
        TestServer.sql("insert into vc_user_groups (id, groupname, title, priority) values (7201, 'member7b', 'Member', 2)");
        TokenLogin.member(7101, "ann", 7201, 40);
        TokenLogin.member(7102, "bob", 7201, 0);
    }

    @AfterEach
    void stop() throws Exception {
        annClient.disconnect();
        bobClient.disconnect();
        Thread.sleep(300);
        TokenLogin.stop();
        TestServer.sql("delete from vc_user_groups where id in (7201, 7203)");
        TestServer.sql("delete from vc_setting where set_property like 'perm_member7b_%'");
        TestServer.sql("delete from vc_friends_list where uid = 7101");
        TestServer.sql("delete from vc_rooms where id like '73__'");
        TestServer.sql("delete from vc_members where id in (7101, 7102)");
        TestServer.sql("delete from vc_members_info where uid in ('7101', '7102')");
        TestServer.sql("delete from vc_tokens where uid in (7100, 7101, 7102)");
    }

    static Object value(String sql, Object... args) {
        return TestServer.rows(sql, args).get(0)[0];
    }

    static void room(String id, int owner, int permanent) {
        TestServer.sql("insert into vc_rooms (id, userid, name, permanent, user_groups) values (?, ?, 'room', ?, '7201')", id, owner, permanent);
    }

    @Test
    void membersHaveTheirProfileFriendsCreditsAndRooms() throws Exception {
        TestServer.sql("update vc_members_info set city = 'Oslo', ip = '10.7.1.1', salt = 's7b' where uid = '7101'");
        TestServer.sql("insert into vc_friends_list (uid, friend_uid, approved) values (7101, 7102, '1'), (7101, 7103, '0')");
        ChatMember ann = (ChatMember) TokenLogin.login(annClient, 7101);
        ChatMember bob = (ChatMember) TokenLogin.login(bobClient, 7102);

        // profile and group from members_info and user_groups; online and address saved back
        assertEquals("member7b", ann.getStatusObject().getGroupName());
        assertEquals(40f, ann.getRating());
        assertEquals("Oslo", ann.getCity());
        // an empty city becomes a default that is a hidden string: its stored text here
        assertEquals("bjM=", bob.getCity());
        assertEquals(1, value("select online from vc_members_info where uid = '7101'"));
        assertEquals("127.0.0.1", value("select ip from vc_members_info where uid = '7101'"));
        assertEquals("s7b", value("select salt from vc_members_info where uid = '7101'"));
        // the token row is marked online
        assertEquals(1, value("select online from vc_tokens where uid = 7101"));

        // friends: approved rows from this member's side
        assertTrue(ann.hasReadAccess("7102"));
        assertFalse(ann.hasReadAccess("7103"));
        assertFalse(bob.hasReadAccess("7101"));

        ann.setRating(55);
        ann.saveCredits();
        assertEquals(55f, value("select credits from vc_members_info where uid = '7101'"));

        // her room (a rooms row) announced, joined, bob added to it, deleted
        room("7301", 7101, 0);
        ann.createRoom("7301");
        assertEquals("7301", bobClient.await("onRoomCreate")[0]);
        AppContext.getRoomManager().getRoom("7301").join(ann);
        bob.setEmail("bob7b@mail.test");
        ann.addUserToRoom(bob.getName());
        assertEquals("7301", bob.getRoomKey());
        Map<?, ?> joined = (Map<?, ?>) bobClient.await("onJoin")[0];
        assertEquals("7301", joined.get("room"));
        // the room gets no member's email address
        assertFalse(joined.toString().contains("bob7b@mail.test"));
        ann.deleteRoom("7301");
        assertEquals("7301", bobClient.await("onRoomDelete")[0]);
        assertEquals(0, TestServer.rows("select * from vc_rooms where id = '7301'").size());
        assertThrows(ChatException.class, () -> AppContext.getRoomManager().getRoom("7301"));

        // leaving deletes her token row and marks her offline; bob's stays
        TokenLogin.logout(annClient, ann);
        assertEquals(0, TestServer.rows("select * from vc_tokens where uid = 7101").size());
        assertEquals(0, value("select online from vc_members_info where uid = '7101'"));
        assertEquals(1, TestServer.rows("select * from vc_tokens where uid = 7102").size());
    }

    @Test
    void roomCommandsAskTheGroupAndTheOwner() throws Exception {
        ChatMember ann = (ChatMember) TokenLogin.login(annClient, 7101);
        ChatMember bob = (ChatMember) TokenLogin.login(bobClient, 7102);
        room("7302", 7102, 0);
        room("7303", 7101, 1);

        // perm_<group>_<perm> settings; a permission without a setting is granted
        TestServer.sql("replace into vc_setting (set_property, set_value) values ('perm_member7b_create_room', 'no')");
        AppContext.getSettings().load();
        assertFalse(ann.getStatusObject().hasPermission("create_room"));
        assertTrue(ann.getStatusObject().hasPermission("allow_delete_rooms"));
        ann.createRoom("7303");
        assertEquals("create_room_noaccess", ((Map<?, ?>) annClient.await("onError")[0]).get("code"));

        TestServer.sql("replace into vc_setting (set_property, set_value) values ('perm_member7b_create_room', 'yes')");
        AppContext.getSettings().load();
        // a room of someone else is not announced, nor deleted; permanent rooms stay too
        ann.createRoom("7302");
        ann.deleteRoom("7302");
        ann.deleteRoom("7303");
        ann.deleteRoom("7399");
        assertEquals("noaccess", annClient.await("onRoomDeleteResult")[0]);
        assertEquals("noaccess", annClient.await("onRoomDeleteResult")[0]);
        assertEquals("notfound", annClient.await("onRoomDeleteResult")[0]);
        assertFalse(annClient.got("onRoomCreate"));
        assertEquals(2, TestServer.rows("select * from vc_rooms where id in ('7302', '7303')").size());

        // only the owner of a room (or a moderator) adds users to it
        AppContext.getRoomManager().getRoom("7302").join(ann);
        ann.addUserToRoom(bob.getName());
        assertEquals("no_access", ((Map<?, ?>) annClient.await("onError")[0]).get("code"));
        assertEquals("", bob.getRoomKey());
    }

    @Test
    void aStaffGroupMemberLogsInAsModeratorAndGagsAMemberByLoginName() throws Exception {
        TestServer.sql("insert into vc_user_groups (id, groupname, is_admin) values (7203, 'staff7b', 1)");
        TestServer.sql("update vc_members_info set group_id = 7203 where uid = '7101'");
        assertTrue(TokenLogin.login(annClient, 7101) instanceof ModeratorUser);
        ChatMember bob = (ChatMember) TokenLogin.login(bobClient, 7102);
        assertFalse(bob instanceof ModeratorUser);
        annClient.call("admin_cmd", GAG_CMD, "bob", "5");
        assertEquals(5, ((Number) bobClient.await(ModeratorUserTest.GAG)[0]).intValue());
        assertTrue(bob.isCoolingDown());
    }

    @Test
    void aMemberRaisesAHandAndGetsTheMic() throws Exception {
        ChatMember ann = (ChatMember) TokenLogin.login(annClient, 7101);
        room("7304", 7101, 1);
        ann.routeMessage("7304", "");
        annClient.call("user_cmd", RAISE_HAND, YES);
        assertEquals("ann", annClient.await("onRoomMicChange")[0]);
        assertEquals("yes", ann.getMode());
    }

    @Test
    void anInvisibleMemberIsNotCountedAndLeavesUnseen() throws Exception {
        TestServer.sql("update vc_members_info set invisible = 1 where uid = '7102'");
        ChatMember ann = (ChatMember) TokenLogin.login(annClient, 7101);
        ChatMember bob = (ChatMember) TokenLogin.login(bobClient, 7102);
        room("7305", 7101, 1);
        ann.routeMessage("7305", "");
        bob.routeMessage("7305", "");
        ChatRoom joined = AppContext.getRoomManager().getRoom("7305");
        assertEquals(1, joined.countVisibleUsers());
        joined.leave(bob, "bye");
        Map<?, ?> left = (Map<?, ?>) annClient.await("onLeave")[0];
        assertEquals("bob", left.get("username"));
        assertEquals(true, left.get("invisible"));
    }

    @Test
    void groupsComeFromUserGroups() throws Exception {
        UserGroupDao groups = AppContext.getGroupManager();
        UserGroup member = groups.findGroupByName("member7b");
        assertEquals(List.of(7201, "Member", 2, false), List.of(member.getId(), member.getTitle(), member.getPriority(), member.isAdmin()));
        assertEquals("member7b", groups.findGroupById(7201).getGroupName());
        // unknown groups are the built-in guest group
        assertEquals(0, groups.findGroupById(7299).getId());
        assertEquals("guest", groups.findGroupByName("nogroup7b").getGroupName());

        // a guest's token (uid 0) makes a ChatUser; its starting group is looked up by a hidden
        // name, which no user_groups row has, so it is the built-in guest group
        TestServer.sql("insert into vc_tokens (uid, username, hash) values (0, 'guest7b', 'tok7100')");
        ChatUser guest = AppContext.getJobRunner().authenticate("tok7100");
        assertFalse(guest instanceof ChatMember);
        assertEquals(0, guest.getStatusObject().getId());
        assertEquals("guest", guest.getStatusObject().getGroupName());
    }
}
