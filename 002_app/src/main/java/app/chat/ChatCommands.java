/*
 * Carries out moderation commands that one connected session issues against another user: banning,
 * kicking, changing a user's cooldown, showing a user's media details, giving a user a room mode
 * and resetting a user's mode. Each action first checks the caller's role for a permission. The
 * actions that take a name then resolve the target through the session handler, and a
 * ConfigException from that lookup becomes an error message. Refusals and errors go back through
 * broadcastInvoke on the caller's own session as a MessageFactory message. Successful actions
 * change the target's saved or in-memory state, notify the room, and disconnect or log as needed.
 */
package app.chat;

import java.util.Vector;

import app.chat3.MessageFactory;
import app.config.ConfigException;
import app.device.DateUtils;
import app.room.ChatRoom;
import com.norvodex.videochat.AppContext;
import com.norvodex.videochat.StringDecoder;

/**
 * Extends ConnectionService, so banUser and kickUser cast a found ChatUser back to
 * ConnectionService to reach setBannedUntil, setKicked and save; a target of any other type makes
 * that cast throw ClassCastException.
 */
public class ChatCommands extends ConnectionService {
    /**
     * Passes the session straight to ConnectionService; any ConfigException from that setup
     * propagates to the caller.
     */
    public ChatCommands(Session session) throws ConfigException {
        super(session);
    }

    /**
     * Every instance reports itself as admin. The ban, kick and cooldown checks let an admin
     * target through only by the role-level comparison, so one instance of this class can act on
     * another only when its level is at least the target's.
     */
    @Override
    public boolean isAdmin() {
        return true;
    }

    /**
     * Unlike isAdmin, this reflects the moderator field inherited from the superclass.
     */
    @Override
    public boolean isModerator() {
        return this.moderator;
    }

    /**
     * Bans in this order: announce to the target's room, store an expiry for registered users,
     * disconnect the target, then log. The expiry is in seconds; with minutes = 30 it is the
     * current Unix time plus 1800. Minutes of zero or less store nothing, so the call acts as a
     * disconnect with a different log line.
     */
    public void banUser(ChatUser cu, int minutes) {
        // A caller without the ban permission gets an error message, and nothing else happens.
        if (!this.getRole().hasPermission(StringDecoder.decode("YTVsMWwyb2R3N18xa2ZpNW", "512d71f57f12d865561b571fd6a40a9f", "M3a2ZfMXUyc2RlOHI2czU="))) {
            this.broadcastInvoke(StringDecoder.decode("bzJuYkVkcm", "2bdc461fd71f2ef75f53602bba4fdbcf", "NyNG82cjE="), new Object[]{MessageFactory.create(StringDecoder.decode("YTljN2Ni", "97b68334b06ddf13474e9a4807481421", "ZTZzOHMz"), StringDecoder.decode("bjBvMV9mYWRj", "01fd47a6e0347ad2b27ef6accca14e74", "NGM3ZWFzNnNl"), "")});
            return;
        }
        // allowed on another non-admin user, or on a user whose level is not above ours
        if (!this.getName().equals(cu.getName()) && !cu.isAdmin() || this.getRole().getLevel() >= cu.getRole().getLevel()) {
            // Protected targets also require a second permission; the refusal names the target.
            if (cu.isProtected() && !this.getRole().hasPermission(StringDecoder.decode("YThsMWwyb2J3OV82azBpZmNh", "812b960fa97c45848e8640b368aee6be", "azlfN3BjcjRlNW04aTR1OG1l"))) {
                this.broadcastInvoke(StringDecoder.decode("b2NuOEU5cj", "c896707768c80a16fd40ff68515f90e4", "ZyN28wcjc="), new Object[]{MessageFactory.create(StringDecoder.decode("a2RpNG", "d4f9e82bff2581897ab0ba7736876183", "Nmazk="), StringDecoder.decode("azFpMWNhazhfM3Ax", "11a8316f0a71eb7c97eccaf84299d64c", "cjZlZm0waWF1N20x"), cu.getName())});
                return;
            }
            // The room announcement carries both the caller's and the target's names, and is
            // skipped when the target is in no room.
            ChatRoom cr = cu.getRoom();
            if (cr != null) {
                cr.broadcastEvent(StringDecoder.decode("bzVuMlUxczRlZX", "5214e5019ba29d3e81471d4e906149cd", "I1SzBpMWM5a2I="), new Object[]{this.getName(), cu.getName()});
            }
            // Guests are never saved, so a timed ban on a guest only disconnects them.
            if (minutes > 0 && !cu.isGuest()) {
                ((ConnectionService)cu).setBannedUntil(DateUtils.unixTimestamp() + 60 * minutes);
                ((ConnectionService)cu).save();
            }
            // The target is disconnected on every path that reaches this point, whether the ban is
            // timed or not.
            cu.disconnectWithReason(StringDecoder.decode("ZGFjNF8ya2", "a42ac729a65daf9da24e15aebedec740", "FpY2M3azI="));
            if (minutes > 0) {
                // The event is logged against the target, but the text records the caller's name
                // and the caller's own remote address, plus the minute count for timed bans.
                AppContext.getEventHandler().logEvent(4, cu, new StringBuilder(String.valueOf(StringDecoder.decode("S2ZpMGNja2JlZG", "f0cbd5494b575f409c91277800a2da3a", "Q1IDRiOXk0IGI="))).append(this.getName()).append(StringDecoder.decode("Wz", "3e42bd33ddbd63070bad2b7c756ad5f5", "M=")).append(this.getConnection().getRemoteAddress()).append(StringDecoder.decode("XWQgY2Yz", "dc384f91647aad2ec476cef4df33e01b", "bzhyNCBm")).append(minutes).append(StringDecoder.decode("IDFtNmlibjZ1", "16b6568bacb96985f84bf6ddc07770c3", "NXQ2ZThzYi5h")).toString());
            } else {
                AppContext.getEventHandler().logEvent(4, cu, new StringBuilder(String.valueOf(StringDecoder.decode("SzRpMGNla2FlMm", "40ea2e84fcbc839111f820e50ebe669d", "RlIDhiNHlmIGM="))).append(this.getName()).append(StringDecoder.decode("Wz", "47a993cd90382dc1dff1b09c12bb04f3", "Q=")).append(this.getConnection().getRemoteAddress()).append(StringDecoder.decode("XT", "232d003ee7c1354f9ebd51c996fea066", "I=")).toString());
            }
            return;
        }
        // Reached when the target shares the caller's name or is an admin, and its role level is
        // above the caller's; the refusal names the target.
        this.broadcastInvoke(StringDecoder.decode("b2RuOEU5cj", "d89673ac5cca8a58a6d1ff270ba47c75", "ZyN28zcmE="), new Object[]{MessageFactory.create(StringDecoder.decode("azBpYW", "0ac2e51e2bdd567a2be232b014574689", "NjazI="), StringDecoder.decode("azJpN2NiazJfNm05bzRk", "27b2694f9c6ff8f2df6ae41692f9825b", "ZmU5cmNhNnRmb2ZyOA=="), cu.getName())});
    }

    /**
     * Follows the same permission and rank pattern as banUser. It marks registered targets as
     * kicked instead of setting an expiry, and logs through the scope against the target's address
     * rather than through the event handler.
     */
    public void kickUser(ChatUser obj) {
        if (!this.getRole().hasPermission(StringDecoder.decode("YTlsM2xibzB3Yl9mYjhhZm5m", "93b0bf8fff1c684b98e598a8fd384b78", "X2ZpMXBjXzZ1OHM0ZWJyOXM4"))) {
            this.broadcastInvoke(StringDecoder.decode("b2RuZkUwcj", "df00d804dd8e259e73e381fbc58c1758", "ByZG84cjA="), new Object[]{MessageFactory.create(StringDecoder.decode("YWVjZGM4", "ed851be07d78ed0826b23ae6a558befd", "ZTVzMXNi"), StringDecoder.decode("bjZvMV8yYWFj", "612af7f1359048f8e53bd50734c97e5a", "ZmM3ZWZzMXMz"), "")});
            return;
        }
        if (!this.getName().equals(obj.getName()) && !obj.isAdmin() || this.getRole().getLevel() >= obj.getRole().getLevel()) {
            // Refuses when the caller's and the target's media have the same string form; the
            // refusal names the target.
            if (this.getMedia().toString().equals(obj.getMedia().toString())) {
                this.broadcastInvoke(StringDecoder.decode("bzhuOUUxcj", "8910ee2e0f28730591032f6dd7d822ea", "ByZW9lcjI="), new Object[]{MessageFactory.create(StringDecoder.decode("YmFh", "a42c64fde6228fcbd3dad2cb6961bad9", "NG4y"), StringDecoder.decode("azlpMGM2azhfM3M1", "906835b6ee1593e0e23a865ba31937c4", "ZWJsNmZlX2VpMXA1"), obj.getName())});
                return;
            }
            // Protected targets need an extra permission here too, checked only after the media
            // comparison.
            if (obj.isProtected() && !this.getRole().hasPermission(StringDecoder.decode("YWNsNWxjbzh3MF9ma2RpNGNj", "c5c80fd4c0bacffd7517aec1a2b46b6e", "azBfYnBhcmNlZm1maWR1N201"))) {
                this.broadcastInvoke(StringDecoder.decode("b2VuMEUycm", "e02bc6c06945370b042956e6218a3c9c", "JyY282cmM="), new Object[]{MessageFactory.create(StringDecoder.decode("azRpYW", "4afa660a3d894dbc88796225ea16cee1", "Nma2E="), StringDecoder.decode("azRpZWM3azZfNHA1", "4e76455770d3a275b61ee13035c8adff", "cjVlN203aTB1ZG0z"), obj.getName())});
                return;
            }
            // As with a timed ban, guests get no saved kicked flag.
            if (!obj.isGuest()) {
                ((ConnectionService)obj).setKicked(true);
                ((ConnectionService)obj).save();
            }
            obj.disconnectWithReason(StringDecoder.decode("ZDFjZV8za2JpY2Nm", "1e3bcf84722f3eb97353326531d410d6", "azhfNGI3YTJuMg=="));
            // The log key is the target's remote address, read after disconnectWithReason. The
            // text records the caller's name and the caller's address.
            AppContext.getScope().logAddress(obj.getConnection().getRemoteAddress(), new StringBuilder(String.valueOf(StringDecoder.decode("QjhhOW42bjBlZm", "8960ff6e3c8bf323de085c2618e7ea54", "RmIDZiZXkzIGM="))).append(this.getName()).append(StringDecoder.decode("W2", "b8d6ba3cebb27be7b5f9aca6e2be1afd", "I=")).append(this.getConnection().getRemoteAddress()).append(StringDecoder.decode("XT", "7b50174ae7db07a118631015aebf23f9", "c=")).toString());
            return;
        }
        // Reached under the same condition as the final refusal in banUser.
        this.broadcastInvoke(StringDecoder.decode("bzNuOEU4cj", "38801b97656d8849ad576cfa9a061771", "ByMW9icjk="), new Object[]{MessageFactory.create(StringDecoder.decode("azRpZm", "4fd1b4b359812093fb9ffbfc3a6b96c9", "NkazE="), StringDecoder.decode("a2ZpNWNla2VfMW1jb2Jk", "f5ee1cb28a281960390408ae381e2049", "MmU4cmFhMnQ4bzFyOQ=="), obj.getName())});
    }

    /**
     * The value n goes to the target's setCooldown once the rank rule allows it; no range is
     * checked here, so zero or negative values pass through unchanged.
     */
    public void setUserLevel(String s, int n) {
        if (!this.getRole().hasPermission(StringDecoder.decode("YTJsOGwwb2N3Nl83Zzlh", "280c679113468873916e9d32e714ec7a", "MWcxXzN1NHM2ZThyOHM3"))) {
            this.broadcastInvoke(StringDecoder.decode("bzduY0Uwcm", "7c0f2646ae7d56419e9870ece01a46ce", "ZyMm82cjQ="), new Object[]{MessageFactory.create(StringDecoder.decode("YWNjZWMy", "ce27da9a724d92fb370d9ba0d9184cac", "ZTdzZHNh"), StringDecoder.decode("bmZvNV8wYWFj", "f50a97def052b3cf0376d564cbfa656d", "OWM3ZWRzZXNm"), "")});
            return;
        }
        ChatUser t = null;
        try {
            // A lookup failure arrives as a ConfigException and is answered with an error message
            // naming s.
            t = AppContext.getSessionHandler().findUser(s);
        }
        catch (ConfigException e) {
            this.broadcastInvoke(StringDecoder.decode("b2JuM0U0cj", "b3490dfa1fbf3a071949d64bd8eb0746", "lyMG9kcmY="), new Object[]{MessageFactory.create(StringDecoder.decode("azJpMW", "21434240c58ef8449352a0cd9bb30cad", "M0azM="), StringDecoder.decode("bjdvOHQzXzdvZm", "7837f799f4a96e7d0018d31c8b85801c", "43bDlpOW5mZTQ="), s)});
            return;
        }
        // Same rank rule as banUser: another non-admin target, or any target whose role level does
        // not exceed the caller's.
        if (!this.getName().equals(t.getName()) && !t.isAdmin() || this.getRole().getLevel() >= t.getRole().getLevel()) {
            t.setCooldown(n);
            return;
        }
        this.broadcastInvoke(StringDecoder.decode("bzBuOEU2cm", "086f80a138705b9eac568b579cc9658d", "ZyOG8wcmE="), new Object[]{MessageFactory.create(StringDecoder.decode("azBpZG", "0d1ed493625996f486a712d06fed955c", "Mxa2U="), StringDecoder.decode("azVpMWM1azFfNW04bzBk", "5151580088cabbb4845ee07635d4c5da", "MGU4cjhhY3Rhb2JyYg=="), s)});
    }

    /**
     * Looks the user up before checking the permission. A failed lookup is therefore reported even
     * to callers without the permission, while such a caller who names an existing user gets no
     * reply at all.
     */
    public void showUserInfo(String s) {
        ChatUser t = null;
        try {
            t = AppContext.getSessionHandler().findUser(s);
        }
        catch (ConfigException e) {
            this.broadcastInvoke(StringDecoder.decode("bzNuZUUzcj", "3e3024510c6c6d28c1a72cb8d20d90ab", "ByMm80cjU="), new Object[]{MessageFactory.create(StringDecoder.decode("azVpY2", "5c5ab1a3e381fbad83d0ae43b2aa6c66", "M1a2E="), StringDecoder.decode("bjhvOXQ2X2NvYm", "896cb0deef56a3a4b2c293f79b2a78c5", "4wbGRpZW5lZWY="), s)});
            return;
        }
        if (this.getRole().hasPermission(StringDecoder.decode("c2NoMG8ydz", "c02644b46ca5f03a0805408ab15690c6", "ZfNGk0cGI="))) {
            // Sends the caller the target's name, the string form of its media and the media's
            // details.
            this.broadcastInvoke(StringDecoder.decode("b2JuN0", "b7a2e17f1f3a98ae7578069d11f48dc5", "lhUDI="), new Object[]{t.getName(), t.getMedia().toString(), t.getMedia().getDetails()});
        }
    }

    /**
     * Moves a room mode to the named user. Every member of the caller's room holding one mode
     * value is reset to an empty mode, then the target is given a mode and the room is told its
     * name. When the caller is in no room nothing happens and no reply is sent; the target's own
     * room is never checked.
     */
    public void setChannelOwner(String s) {
        if (!this.getRole().hasPermission(StringDecoder.decode("YTRsMGw3b2N3Zl8zdDhhZGs1ZTZf", "407cf38d56e21c899ed64e077aad7d54", "ZW0yaTFjY184dTlzOWVlcmRzNg=="))) {
            this.broadcastInvoke(StringDecoder.decode("bzNuYUVjcj", "3ac0d694196d2aa1d98cf05c1358e44e", "ByZG82cjk="), new Object[]{MessageFactory.create(StringDecoder.decode("YTRjY2Nm", "4cff46a67889f5959328479604bd243d", "ZWZzNHM2"), StringDecoder.decode("bjRvN185YTVj", "4795f288c82eba0fd0054e1987933da7", "ZmMyZThzOHNj"), "")});
            return;
        }
        ChatUser t = null;
        try {
            t = AppContext.getSessionHandler().findUser(s);
        }
        catch (ConfigException e) {
            this.broadcastInvoke(StringDecoder.decode("bzRuM0Vmcj", "43f9f090d556117dcdef75d206d36bd1", "lyZm8wcjk="), new Object[]{MessageFactory.create(StringDecoder.decode("azVpNG", "54f0fda417e8d2f031d2fd44866d389a", "NmazA="), StringDecoder.decode("bjlvMXQxXzRvNm", "911461891b985faf1858b81fbd1cb4e4", "4xbDhpOW4xZWI="), s)});
            return;
        }
        if (this.getRoom() != null) {
            // Loops by index over the raw Vector and casts each entry to ChatUser, so the member
            // list must hold only ChatUser objects.
            Vector vector = this.getRoom().getMembers();
            int n = 0;
            while (n < vector.size()) {
                if (((ChatUser)vector.get(n)).getMode().equals(StringDecoder.decode("eWVl", "e057b3306c12111c23db81a9dd7cf894", "MHM1"))) {
                    ((ChatUser)vector.get(n)).setMode("");
                }
                ++n;
            }
            // Set after the loop, so the loop's clearing never applies to the value given here.
            t.setMode(StringDecoder.decode("eWJl", "b090eab60ac6eca7fc298622684634d4", "MHM5"));
            this.getRoom().broadcastEvent(StringDecoder.decode("b2JuM1I0bzBvN21kTWVp", "b3407dece93e58e3ab4b7f4fbe2735b1", "Y2NlQzloM2FlbjVnOGVl"), new Object[]{t.getName()});
            return;
        }
    }

    /**
     * Clears the named user's mode and restarts the session of the caller's room. Admin targets
     * are refused with a message naming s.
     */
    public void resetUserState(String s) {
        if (!this.getRole().hasPermission(StringDecoder.decode("YTJsMGxmb2J3MF9kdDJhNGszZWZf", "20fb0d243f1a91ebec813a4d24ac0937", "MW1haTljMV9ldWJzZWVjcjhzMQ=="))) {
            this.broadcastInvoke(StringDecoder.decode("bzZuN0Uzcm", "673be36bb5f0ab4a35923ac5e33b69fd", "JyZW8zcjY="), new Object[]{MessageFactory.create(StringDecoder.decode("YWRjMWNl", "d1efefd4da0571dd3e9c4e141c9fd1c5", "ZWZzZXNm"), StringDecoder.decode("bmJvOF84YTFj", "b881881ee628e08eb18eb18182cf2e60", "OGM4ZTFzZXNl"), "")});
            return;
        }
        ChatUser t = null;
        try {
            t = AppContext.getSessionHandler().findUser(s);
        }
        catch (ConfigException e) {
            this.broadcastInvoke(StringDecoder.decode("b2FuOEVjcm", "a8cdcdd411e028aa0f9f303f97d1009d", "RyY29kcmQ="), new Object[]{MessageFactory.create(StringDecoder.decode("azFpZm", "1fcc73441379122df52e293262c99d21", "Nja2M="), StringDecoder.decode("bjJvZHQ3X2VvNW", "2d7e5ef8ddce98e2cd0e4d315958b5c1", "5lbGZpOG5kZWQ="), s)});
            return;
        }
        if (t.isAdmin()) {
            this.broadcastInvoke(StringDecoder.decode("bzFuZEVjcj", "1dc3aa59cf318a0bc21cb808a6a1e802", "NyYW9hcjU="), new Object[]{MessageFactory.create(StringDecoder.decode("a2FpY2", "ac2f73452de848361d02105dd200ac53", "Mya2Y="), StringDecoder.decode("YzNsM29lczBlM2NiYTVtYl8z", "33e03b5b30a7056473b3b43049361d71", "bTBvYWQ3ZTByNWE2dDRvN3Iz"), s)});
            return;
        }
        // Without a room, the call ends silently after the checks.
        if (this.getRoom() != null) {
            t.setMode("");
            // The target, not the caller, receives this invoke, carrying its own name and a fixed
            // value.
            t.broadcastInvoke(StringDecoder.decode("b2RuYVQ3YTFr", "da7163b1fbe8b30e357def94c93a5142", "NmUzTWJpMWNm"), new Object[]{t.getName(), StringDecoder.decode("dDBhN2", "07051c883ddd6f2e84b396cde2258838", "swZTU=")});
            // Runs on the caller's room after the target's mode is cleared, even when the target
            // is in another room.
            this.getRoom().startSession();
        }
    }
}
