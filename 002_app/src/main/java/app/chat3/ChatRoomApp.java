/*
 * Runs a Red5 chat application adapter that tracks connected users and chat rooms in in-memory
 * maps and relays events to clients through remote invocations. registerClient fills userIds and
 * connections and writes the per-client attributes that most other methods read back;
 * unregisterClient removes those entries again. joinRoom, leaveRoom and the room methods keep
 * rooms, roomUsers, roomTags and roomCounts in step, and call updateRoomCount and the notify
 * helpers after each change. Room data is loaded from ChatApplication, and permission decisions
 * come from SettingsCache flags and from the isAuthorized, isAdmin, isAvailable and isActive
 * attribute tests. Many methods reach the scope through Red5.getConnectionLocal, so they must run
 * on a thread that is serving a Red5 connection.
 */
package app.chat3;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import com.norvodex.videochat.StringDecoder;
import app.device.DateUtils;
import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IClient;
import org.red5.server.api.IConnection;
import org.red5.server.api.Red5;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.service.IServiceCapableConnection;

/**
 * Reached as a lazily created singleton through getInstance. The public constructor also allows
 * separate instances, each with its own maps and serverId.
 */
class ChatRoomApp extends ApplicationAdapter
{
    /**
     * Shared instance returned by getInstance, created on the first request.
     */
    private static ChatRoomApp instance;
    public IScope scope = null;
    /**
     * Maps a lowercased username to the Red5 client id string. registerClient writes it and
     * unregisterClient removes it, and every lookup by name (handleMessage, handleChat,
     * sendPrivateMessage, getUserIp and others) goes through it before reaching connections.
     */
    private HashMap<String, String> userIds = new HashMap<String, String>();
    /**
     * Maps a client id string to its connection. An entry stays after the connection drops until
     * unregisterClient runs, which is why most readers call isConnected before invoking.
     */
    public HashMap<String, IServiceCapableConnection> connections = new HashMap<String, IServiceCapableConnection>();
    /**
     * Maps a room id to the room's attribute map as loaded from ChatApplication. The map is
     * changed in place for the count, host and list fields, and removeRoom drops it.
     */
    public HashMap<String, HashMap<String, Object>> rooms = new HashMap<String, HashMap<String, Object>>();
    /**
     * Maps a room id to the client ids that have joined, in join order. joinRoom adds ids,
     * leaveRoom removes them, and updateRoomCount counts from this list.
     */
    public HashMap<String, Vector<String>> roomUsers = new HashMap<String, Vector<String>>();
    /**
     * Maps a room id to a string copied out of the loaded room map before an entry is removed from
     * that map; it is empty when the loaded map has no value. sendRoomInfo sends it alongside the
     * room map.
     */
    public HashMap<String, String> roomTags = new HashMap<String, String>();
    /**
     * Maps a room id to the latest count from updateRoomCount, stored as a string. The whole map
     * is sent to each client when it registers.
     */
    public HashMap<String, String> roomCounts = new HashMap<String, String>();
    private ServerConfig sSettings = ServerConfig.getInstance();
    private ChatApplication roomStore = ChatApplication.getInstance();
    private SettingsCache policy = SettingsCache.getInstance();
    /**
     * Set in the constructor to a random value from 1000 to 10998.
     */
    public int serverId = 0;
    /**
     * Keys are built by inviteUser from the invited username, a decoded separator and the
     * inviter's value, and joinRoom refuses a join whose own key of that shape is present. Values
     * are always Boolean true, and no method of this class removes entries.
     */
    public HashMap<String, Object> pendingEntries = new HashMap<String, Object>();

    /**
     * Resolves the connection by client id and builds the info map from its client. Returns an
     * empty map, never null, when the id is unknown. It also works for a dropped connection,
     * because only the map is checked.
     */
    public HashMap<String, Object> getUserInfo(String userId)
    {
        HashMap<String, Object> result = new HashMap<String, Object>();

        if (connections.containsKey(userId))
        {
            IClient client = (IClient) ((IServiceCapableConnection) connections.get(userId)).getClient();
            result = buildUserInfo(client);
        }

        return result;
    }

    /**
     * Copies a fixed set of client attributes into a new map under decoded keys, one put call per
     * attribute, 23 calls in all. Every value goes through toString, so each attribute read here
     * must already be set on the client; an absent one makes the call throw a
     * NullPointerException.
     */
    public HashMap<String, Object> buildUserInfo(IClient client)
    {
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put(StringDecoder.decode("SWVE", "e15fc8499dcc8c9be55658b0ee1a1ec3", "MQ=="), client.getAttribute(StringDecoder.decode("SWVE", "e6637a8dbfba8294828d8d75b83debb7", "Ng==")).toString());
        result.put(StringDecoder.decode("dTJzYWVlcmZu", "2aef834fadd1aa9faf384f0f71fc1b6d", "OGEzbTRlZg=="), client.getAttribute(StringDecoder.decode("dTBzYmU3cjVu", "0b759c855168c490fc092eefeca971aa", "OWFjbThlNQ==")).toString());
        result.put(StringDecoder.decode("dTVzZWUycmJf", "5e2bbe8aa842558cdd54a8e4d07232f5", "YnRleThwYWVh"), client.getAttribute(StringDecoder.decode("dWFzNmVkcjBf", "a6d0068c0b4ddeae261647d9a751d2fa", "MHQ2eThwY2Uw")).toString());
        result.put(StringDecoder.decode("Y2Vh", "e4b5d2e7b976d295e6bee30ce6e65667", "NG1i"), client.getAttribute(StringDecoder.decode("Y2Rh", "dafa6d096e370e9aacbbf11ccf722440", "YW1m")).toString());
        result.put(StringDecoder.decode("ZDVpY3NkcDBsNWE3", "5cd057870a441418e1f6c91ee51cf063", "eThfN2MwYWFtNA=="), client.getAttribute(StringDecoder.decode("ZGVpYnNicGJsMGFi", "ebbb0b0c95f28b30d96826eeefdcf4fb", "eTBmC5E3RBYcLw==")).toString());
        result.put(StringDecoder.decode("bTVp", "50ccb010a1edfb82f8305bcdf5b4a58d", "MGNj"), client.getAttribute(StringDecoder.decode("bWZp", "f03a8534c25f58b6a3be04aedbdb1eaf", "MGMz")).toString());
        result.put(StringDecoder.decode("cDVp", "58039ffd20bfc1dd190cbfee501c974d", "OGMw"), client.getAttribute(StringDecoder.decode("cGRp", "d133bb22903ed128d93eb6ab8caee1c4", "MWMz")).toString());
        result.put(StringDecoder.decode("ZzNlYm5h", "3bab7b523c30e553f6d6019871b3d33c", "ZGJlN3Ji"), client.getAttribute(StringDecoder.decode("ZzhlNG43", "847a2a83094840ad37d45e9a02bccae5", "ZGFlMnJh")).toString());
        result.put(StringDecoder.decode("eTJlOW", "291eb2357a13c358e0366655951cce39", "ExcmU="), client.getAttribute(StringDecoder.decode("eTdlZm", "7fb52866a93bd73d37bb7224a404fed1", "FicjU=")).toString());
        result.put(StringDecoder.decode("c2JlN3Q0X2ZwMXJi", "b74f1b1f70b6aa782e0d5b3e0bf4d4cd", "bzFmZmk3bDBlYg=="), client.getAttribute(StringDecoder.decode("c2NlYnRlXzhwYnIx", "cbe8b193365782a54af2e85b1b21fe8f", "bzlmM2kzbDZlNQ==")).toString());
        result.put(StringDecoder.decode("YTFsZWw1bzB3MV81cG", "1e5015db9ca99112b11879aa2d6eac95", "RyYmk5dmNhYXQ5ZTk="), client.getAttribute(StringDecoder.decode("YTdsM2wyb2Z3Zl80cD", "732ff466b4bbf543f6a6981882aa676a", "ZyNmlidjRhYnRiZWY=")).toString());
        result.put(StringDecoder.decode("aDFhNnNhXzFt", "16a13f0b98a5efe5babe7912d9599447", "M29mdjBpYmU5"), client.getAttribute(StringDecoder.decode("aDhhOXMxX2Rt", "891db3e0b4b65f9b3981e6be6e018ba2", "Ym8zdmVpMGVi")).toString());
        result.put(StringDecoder.decode("aTRuMnZiaTVz", "42b51ecce9c84ef3ca62e515a4f6ef6c", "MWllYmNsY2Vl"), client.getAttribute(StringDecoder.decode("aTZuMHY5aWRz", "609d22a038578335c478cac9617dd6ae", "MmkyYmFsMGUz")).toString());
        result.put(StringDecoder.decode("YzVvOHUxbm", "581c1f4e1f8068c09f715e186220516b", "N0MXJmeTQ="), client.getAttribute(StringDecoder.decode("Y2FvZXVhbj", "aea50c1e2263d57a58b00c6cc7d2578b", "V0MHJjeTE=")).toString());
        result.put(StringDecoder.decode("c2V0NmFj", "e6c2b2d4c12d241d9615d4e578b8463d", "dDJlYg=="), client.getAttribute(StringDecoder.decode("c2N0YmFj", "cbcc4f4e795cd90a6dbe3a6d81650cab", "dGNlNA==")).toString());
        result.put(StringDecoder.decode("Y2JpYX", "ba9fa6a711edf318d239e7eb440187d0", "Q5eWY="), client.getAttribute(StringDecoder.decode("Y2RpMX", "d1ef55afc3bb5c0be98c448ec68a824e", "RleWY=")).toString());
        result.put(StringDecoder.decode("bTFhYnI0aT", "1b48f4e69a0e62122c119f7005b5df16", "h0ZmE0bGU="), client.getAttribute(StringDecoder.decode("bWJhMHI3aT", "b07220cc91c31a1c49ad650cd65f4034", "J0MmEwbGM=")).toString());
        result.put(StringDecoder.decode("YTViZW85", "5e9e0c4e4fc5513af58e8eeeea5e4c2a", "dWV0MA=="), client.getAttribute(StringDecoder.decode("YTRiNG9h", "44a5df87fbad34a722319f781857b79e", "dTV0ZA==")).toString());
        result.put(StringDecoder.decode("cjhvMm", "821df049778b656ff3e18b73f6ac00c5", "8xbWQ="), client.getAttribute(StringDecoder.decode("cmZvMG", "f0c3e0ccfcfd8bded0fa4db36efad24f", "9jbTM=")).toString());
        result.put(StringDecoder.decode("dmFvYnQ0", "ab446576f1f2a4daedd68deb6ef84cf5", "ZTRzNg=="), client.getAttribute(StringDecoder.decode("djNvNnRi", "36bf5f156ef61525f6ab0da26997f81f", "ZWZzNQ==")).toString());
        result.put(StringDecoder.decode("cmRhZn", "df150a4830bc34e929b9454534cae368", "QxZTU="), client.getAttribute(StringDecoder.decode("cmRhOX", "d9fd70e0f48ca0b471a41c3dc80f59fd", "RmZWQ=")).toString());
        result.put(StringDecoder.decode("c2J0NmFh", "b6a9e15c3a64fbc441af45c98c303a88", "dDl1ZXMx"), client.getAttribute(StringDecoder.decode("c2J0ZmE2", "bf6e238fc6a5131a65ad9643f937b162", "dGV1MnMz")).toString());
        result.put(StringDecoder.decode("dDJhYm", "2b38aa41f552361c4765ea08b6031427", "wzazg="), client.getAttribute(StringDecoder.decode("dGRhYW", "daa2c69c2daca94b4fd7d04442d13a57", "xhazI=")).toString());

        return result;
    }

    /**
     * Runs a fixed sequence of admission checks, then moves the client into roomId. Each failed
     * check replies to the caller with a MessageFactory error and returns before any state
     * changes. The order of checks is: the client is already in the room, the room is unknown to
     * the store, a room flag combined with the caller's status, a room value combined with the
     * caller's membership list, a pending-entry key, a passcode, the room type, and the
     * participant limit. The method is synchronized on this instance, like the other room
     * mutators.
     */
    public synchronized void joinRoom(IServiceCapableConnection aClient, String crole, String clientRoomId, String roomId, String pwd)
    {
        // Read up front but used only by the room-type check further down.
        String userLevelStr = aClient.getClient().getAttribute(StringDecoder.decode("bTZvNW", "6528e00e209a6adae17891ce2fd3c254", "QyZTg=")).toString();
        // A client whose attribute already equals roomId gets an error and nothing else happens,
        // so a repeated join does not re-run leaveRoom or the notifications.
        if (aClient.getClient().getAttribute(StringDecoder.decode("cjRvN2", "4708b5caf076e574e4defa614064015f", "8wbTg=")).toString().equals(roomId))
        {
            aClient.invoke(StringDecoder.decode("bzJuOEUycm", "282bd116888909f1352c8655341f85bd", "JyZG8xcjE="), new Object[] {MessageFactory.create(StringDecoder.decode("amRvOG", "d8418eb639fe1d1b25a86dc6c2e395bc", "k0bjE="), StringDecoder.decode("YTVsOXI1ZWRhZGRheWZf", "595ddaf4e7ed77288c0b421f8d82dc72", "NGllbjdyZW9kbzdtNw=="), "")});
            return;
        }
        // The first join of an uncached room loads it from ChatApplication. Later joins reuse the
        // cached map, so changes written into it, such as counts and host, persist across joins.
        if (!rooms.containsKey(roomId))
        {
            // The store returns null for an unknown room, which ends the join with an error.
            HashMap<String, Object> room = roomStore.getUserInfo(roomId);
            if (room == null)
            {
                aClient.invoke(StringDecoder.decode("bzNuYkUycj", "3b25f63e0582e8061d0260a89ef6c6e3", "VyZm82cjM="), new Object[] {MessageFactory.create(StringDecoder.decode("ajJvM2", "23f8a4bd0133372526f1adb02883e72d", "lmbjg="), StringDecoder.decode("cjdvYW8zbWRfOG5mb2", "7a3d8ff21c2c288264d610e626fe85d4", "Z0MmYxb2N1Mm5jZDI="), "")});
                return;
            }
            // Copies a room value into roomTags, or an empty string when the map has none. The
            // removal below then takes an entry out of the map before the map is cached.
            if (room.get(StringDecoder.decode("cDhhZH", "8dcb67fe431ae933c23fbc4299a031e2", "Njc2I=")) == null)
            {
                roomTags.put(roomId, "");
            }
            else
            {
                roomTags.put(roomId, room.get(StringDecoder.decode("cDFhM3", "13e2671331f612899b3d02e706d7cde8", "NlczI=")).toString());
            }
            room.remove(StringDecoder.decode("cDJhOX", "294be80b1b6568a4af4ef88e9a67b1e1", "M0c2I="));
            rooms.put(roomId, room);
        }

        // The room is always in the cache at this point, because the branch above either cached it
        // or returned.
        HashMap<String, Object> room = (HashMap<String, Object>) rooms.get(roomId);
        // Refuses the join when a room flag equals a decoded value and the caller either has a
        // particular status value or isActive returns true.
        if ((room.get(StringDecoder.decode("cDRyM2VhbW", "43ada394f772b024e3a18197575ae615", "RpYXUzbTk=")).equals(StringDecoder.decode("eWRl", "dc52299c86206c86ad390682783fa7c1", "Y3M1"))) && (aClient.getClient().getAttribute(StringDecoder.decode("dTlzNWVjcjVf", "95c5af09a528091498b72c819a5aec28", "YXRmeTBwOWVh")).toString().equals(StringDecoder.decode("dTJzMG", "20e9da50bde420855cadb6b8725f2fac", "Vlcjk=")) || (isActive(aClient))))
        {
            aClient.invoke(StringDecoder.decode("bzNuM0U5cj", "3390fac2e80309fcdfcbfc2bbdeda60c", "ByZm9hcmM="), new Object[] {MessageFactory.create(StringDecoder.decode("ajdvNG", "74b4556115fa90ba096311d8c4cf3a6e", "libjQ="), StringDecoder.decode("cmZvNG9ibTVfY3A4cmRlMW02", "f4b5c8d160bee0d48e777bc13bc7d8d0", "aTB1Ym1lX2VvMG5kbDR5OA=="), "")});
            return;
        }
        // Refuses the join when the room value equals a decoded constant, the caller is not
        // isAvailable, and roomId is not in a Vector kept in the caller's attributes. The cast
        // requires that attribute to hold a Vector.
        if ((room.get(StringDecoder.decode("cDV1MGI0", "5048f3910e9a1bb416ecee9862fbfbd2", "bDhpZmMz")).toString().equals(StringDecoder.decode("MD", "9542a1affda8604799e69d28b5dfc7f0", "k="))) && (!isAvailable(aClient)) && (!((Vector)aClient.getClient().getAttribute(StringDecoder.decode("cmVvNm9hbTlQM2VhcmRt", "e6a93ad158bfd0cbcc08d24222c52e40", "MWk1czhzYmlmb2RuMHNj"))).contains(roomId)))
        {
            aClient.invoke(StringDecoder.decode("bzNuMUVicm", "31bf2312b3eb93df706139a185e7fc6d", "ZyMm8zcjE="), new Object[] {MessageFactory.create(StringDecoder.decode("amRvMG", "d05e9a75405f4e20a16d8f5f7b76c766", "k1bmU="), StringDecoder.decode("cjRvOG80bTBfYW43bzFf", "4840a719aadba8a2059fdbd7c8bade44", "OWFhY2FjZGVic2FzOA=="), "")});
            return;
        }
        // A match in pendingEntries blocks the join. The key is an attribute of the caller, a
        // decoded separator and crole joined as they are, with no trimming or case change.
        if (pendingEntries.containsKey(aClient.getClient().getAttribute(StringDecoder.decode("dWZzZmUxcjJu", "ff120bafa5afec2d232827835679e6c1", "MGFibWFlZg==")).toString() + StringDecoder.decode("IDI/", "2331f05fa108381bc7e6b40495a7b4fc", "MyAz") + crole))
        {
            aClient.invoke(StringDecoder.decode("bzRuZUUzcj", "4e33ef1e66bd8da6298b0be5b1dc5ede", "NyZW9mcjE="), new Object[] {MessageFactory.create(StringDecoder.decode("ajhvN2", "87170eec1dee99fa82c4635abcb7df4b", "kxbjc="), StringDecoder.decode("cjFvYm9hbWRfOW4ybzNf", "1bad92379be8b4db7bb1b517a748a410", "N2E5Y2JjZWU4c2JzNA=="), "")});
            return;
        }
        // The passcode branch runs only when the room has a non-null, non-empty value under this
        // key.
        if ((room.get(StringDecoder.decode("a2Nl", "c437bcdd957c8274a82f9e3385376816", "NHkz")) != null) && (!room.get(StringDecoder.decode("a2Fl", "a698db62cb5e7cb980df5b260d630eb4", "Nnk5")).toString().equals("")))
        {
            // Starts at -5 so that an unparsable room level can never equal getLevel, whose own
            // fallback is -1.
            int joinLevel = -5;
            try
            {
                joinLevel = Integer.valueOf(room.get(StringDecoder.decode("YzNyNmUzYW", "363d988c9b120b5655b455419eaa1da0", "R0OW84cjg=")).toString()).intValue();
            }
            catch (NumberFormatException localNumberFormatException1) {}
            // A passcode is required only when a room field equals a decoded value, the caller is
            // not isAvailable, and the caller's level differs from the room's. A caller at exactly
            // the room's level skips the passcode.
            if ((room.get(StringDecoder.decode("dDl5OX", "996ebcd1700b9138a746f61a2720b535", "A2ZWU=")).toString().equals(StringDecoder.decode("dT", "714a1e79f583508df56b9616ad58bf00", "c="))) && (!isAvailable(aClient)) && (getLevel(aClient) != joinLevel))
            {
                // pwd is hashed with HashUtil.hash and the result is compared as a string with the
                // stored room value. A mismatch ends the join.
                String passcode = HashUtil.hash(pwd);
                if (!passcode.equals(room.get(StringDecoder.decode("azhl", "8fc8a3b43e63fec2500782fe8e7b3e91", "Znlj")).toString()))
                {
                    aClient.invoke(StringDecoder.decode("bzJuNEU1cj", "2454b407f1e60fa8de60c1fccddb2717", "RyYm80cjA="), new Object[] {MessageFactory.create(StringDecoder.decode("ajhvMG", "808b30657f36f94675b21cbcd13eff76", "k4bmI="), StringDecoder.decode("cjdvY280bThfM3A5YWNzMXNld2RvMXIw", "7c4839c1ed106daeef8b62e3d416f843", "ZDZfZGlhbmVjZW9mcjhyYmU2YzJ0ZQ=="), "")});
                    return;
                }
            }
        }

        String roomType = room.get(StringDecoder.decode("dGJ5M3", "b3495c6ba5926ebcda9225a3ad17f03a", "A0ZTk=")).toString();
        // Stays 0 when the room value is not a number, and a value of 0 turns off the limit check
        // below.
        int maxParticipants = 0;
        try
        {
            maxParticipants = Integer.valueOf(room.get(StringDecoder.decode("dGF5N3", "a796b68786e8404de59423084b4bf070", "A5ZTY=")).toString()).intValue();
        }
        catch (NumberFormatException localNumberFormatException2) {}
        // Refuses the join when the room type equals a decoded value, unless the caller
        // isAuthorized or userLevelStr equals another decoded value.
        if ((roomType.equals(StringDecoder.decode("aD", "608dc1b3b07d633de61504c331c2faa1", "Y="))) && (!isAuthorized(aClient)) && (!userLevelStr.equals(StringDecoder.decode("czN1MHBkcD", "30d556521cb9119d2aeaab53ab48370b", "VvNXI2dDU="))))
        {
            aClient.invoke(StringDecoder.decode("b2RuMUVkcm", "d1dad249ce008755975b0b86d466c018", "FyZG8ycjQ="), new Object[] {MessageFactory.create(StringDecoder.decode("amVvY2", "ecf0b0afc0ffcc992582a0690d8cbc08", "lmbjA="), StringDecoder.decode("cjZvYm9mbTZfYm4ybzBf", "6bf6b20ef85f81fd8ea120204f0653d3", "ZWFmYzhjNWVmczhzMQ=="), "")});
            return;
        }

        // Uses a fresh Vector when the room has no list yet. The Vector is stored into roomUsers
        // after the client is added.
        Vector<String> users = new Vector<String>();
        if (roomUsers.containsKey(roomId))
        {
            users = (Vector<String>)roomUsers.get(roomId);
        }

        // The room is full when the list already holds maxParticipants ids. With a limit of 10 and
        // 10 ids present, an eleventh non-authorized caller is refused, while an authorized caller
        // still joins. The size counts every listed id, including dropped or admin clients that
        // updateRoomCount skips.
        if ((maxParticipants > 0) && (users.size() >= maxParticipants) && (!isAuthorized(aClient)))
        {
            aClient.invoke(StringDecoder.decode("bzhuNkVkcj", "86d231f764051033e1d7d81cf86d3869", "JyM28xcmY="), new Object[] {MessageFactory.create(StringDecoder.decode("ajVvYW", "5a0d696e39f6aaaae3a940cb218dd068", "kwbmQ="), StringDecoder.decode("cjhvMm83bTZf", "8276fd137dfadc1b74be2fc86b5faa4b", "ZmZkdTFsM2w3"), "")});
            return;
        }

        // Runs leaveRoom before the attributes below are written, so its cleanup, notification and
        // count update use the client's attributes as they stood before this join.
        leaveRoom(aClient.getClient(), StringDecoder.decode("Y2NoMXI4", "c18fa13845add64de0d62b32935426e8", "b2ZvYW0x"));

        String clientId = aClient.getClient().getId().toString();
        // Both attributes are written before notifyRoomMembers and updateRoomCount run, so those
        // calls see the client's new values.
        aClient.getClient().setAttribute(StringDecoder.decode("cjRvZG", "4de65ee7f819966b87ebca59ed5b3fb3", "9lbTY="), roomId);
        aClient.getClient().setAttribute(StringDecoder.decode("cjhvMW8zbT", "813004c55db843e6b02462793760228c", "BfMGk0ZGM="), roomId);
        // The contains check keeps each client id in the list only once, even when the join is
        // repeated.
        if (!users.contains(clientId))
        {
            users.add(clientId);
        }
        roomUsers.put(roomId, users);

        // clientRoomId is passed on as notifyRoomMembers' action argument.
        notifyRoomMembers(aClient, clientRoomId);

        // The history comes from ChatController keyed by crole, not by roomId. It is sent together
        // with the current Unix time from DateUtils.
        Vector<HashMap<String, String>> history = ChatController.getInstance().getHistory(crole);
        aClient.invoke(StringDecoder.decode("bzJuYkhlaTlz", "2be94612d93632c7b0f52a0d43707ea8", "NHQ2bzFyMnlk"), new Object[] {history, Integer.valueOf(DateUtils.unixTimestamp())});

        // Recounts the room and broadcasts its size to every client in the scope.
        updateRoomCount(roomId);

        // A pending record is added through ChatApplication only when the policy value matches a
        // decoded constant.
        if (policy.getValue(StringDecoder.decode("ZTluOWFlYjZsN2", "99e6727c193bc487116453d463b6b7cc", "UyXzdsY28xZzk=")).equals(StringDecoder.decode("eTdl", "746f1c303eb5dbf0110803a4e2605f6d", "NHM2")))
        {
            ChatApplication.getInstance().addPendingRecord(aClient.getClient(), crole, StringDecoder.decode("SmRvYWlhbmZM", "daafedb332f8d83f4d584eb7aa61729a", "ZWVkYWJ2M2Uz"), StringDecoder.decode("SjdvNmllbjFlYWQ4IGF0NG", "76e1a8a439b6232343af74aaf9c3db2d", "gzaTlzYiA2cjJvM28ybTM="));
        }

        // Stores the session with the new roomId. leaveRoom later stores it again with a decoded
        // constant.
        ChatApplication.getInstance().saveClientSession(aClient.getClient(), roomId);

        // When a room field equals a decoded value, updateRoomSetting rewrites that setting and
        // pushes it to the room's clients.
        if (room.get(StringDecoder.decode("dDRlMHhjdDBCOWxi", "40c09bdf5e11f0d0aa1338b96c168881", "b2PnOra6PJWqYZ==")).toString().equals(StringDecoder.decode("eTll", "98791911d1e1126c879fd90faf23e3c7", "OHM3")))
        {
            updateRoomSetting(aClient, roomId, StringDecoder.decode("eTBl", "0512b4a09be5428502ccd7be51e3ed7c", "NXMx"));
        }
    }

    /**
     * Removes the client from the room named by its attribute, notifies that room, recounts it and
     * may delete it. After that it may add a log record, and it saves the session. joinRoom calls
     * it with a decoded action string before it switches rooms.
     */
    public synchronized void leaveRoom(IClient client, String action)
    {
        String clientId = client.getId().toString();
        String roomId = client.getAttribute(StringDecoder.decode("cjVvOW", "5996ad2561c807ee528761e54d65819f", "85bTY=")).toString();
        // clearClientFlag runs before the client is removed, so setClientFlag still reads the
        // client's current room attributes and can update that room's host and list.
        clearClientFlag(client, StringDecoder.decode("bmZv", "f2ca45136fdea133cd6ba3e196d6dfed", "Mg=="));
        if (roomId != "")
        {
            // Returns from the whole method, skipping the log and session save below, when the
            // room or its user list is not cached.
            if (!rooms.containsKey(roomId)) {
                return;
            }
            if (!roomUsers.containsKey(roomId)) {
                return;
            }
            Vector<String> users = (Vector<String>)roomUsers.get(roomId);
            if (users.contains(clientId))
            {
                users.remove(clientId);
            }
            // Room peers are told with the action string passed in, before the count is updated.
            notifyUserStatus(client, roomId, action);
            updateRoomCount(roomId);
            // Stores the same Vector back; it has already been changed in place.
            roomUsers.put(roomId, users);
            // Only a room whose type field equals a decoded value is deleted when it becomes
            // empty, and only when roomStore.insertLog reports success. Otherwise the empty room
            // stays cached.
            if (((HashMap<String, Object>)rooms.get(roomId)).get(StringDecoder.decode("dDd5Nn", "76bb8f51a8d0761d270670233a158ef8", "BiZWI=")).toString().equals(StringDecoder.decode("dW", "a9a17d95abe12062f530f189608f22d9", "E=")))
            {
                if ((users.size() == 0) && (roomStore.insertLog(roomId)))
                {
                    removeRoom(roomId);
                }
            }
        }

        // Logs when the policy value matches and either the action equals a decoded value or the
        // client had a room.
        if ((policy.getValue(StringDecoder.decode("ZWFuM2E3YjZsNG", "a3764e96a855d45243e88940f345b8c9", "VlXzlsNm9hZzg=")).equals(StringDecoder.decode("eTVl", "507071dffee1fb64825e4de80c41b454", "MHM3"))) && (
                ((action.equals(StringDecoder.decode("ZDZj", "6ee8aa39345e26805c0ed607c229cecc", "ZQ=="))) || (!roomId.equals("")))))
        {
            // The action selects which of two record variants is written.
            if (action.equals(StringDecoder.decode("ZDFj", "1e16156d678c02aaf47e94cc38d4d917", "ZQ==")))
            {
                ChatApplication.getInstance().addPendingRecord(client, roomId, StringDecoder.decode("SmNvZGllbjBM", "cde0876bbc8b15722f8b5ede20778db5", "OGU3YTZ2YmVi"), StringDecoder.decode("TDllZGZhdDUgYnRlaDhlNiAz", "9da5be863290d8461bbc7289ce1308e3", "YzFsLAOjcRDsWG33wbXuCS=="));
            }
            else
            {
                ChatApplication.getInstance().addPendingRecord(client, roomId, StringDecoder.decode("SjNvMWkxbmVM", "311e9d3dca903571568c0feac8321080", "OWVkYTN2ZGVj"), StringDecoder.decode("TGVlYWZldDkgNnRhaDFp", "eae96a1aca525f3bbd836874102cfc4f", "YXWoGYCqZD5gxiJwWl=="));
            }
        }

        // Runs whenever the method gets this far, and stores the session with a decoded constant
        // in place of a room id.
        ChatApplication.getInstance().saveClientSession(client, StringDecoder.decode("MD", "8a39eeefa7b2225634b4172624f9382d", "g="));
    }

    /**
     * Builds a params map that describes the caller, including its getUserInfo map. It invokes
     * that map on each client in the caller's scope whose attribute equals the caller's value read
     * into from.
     */
    private void notifyRoomMembers(IServiceCapableConnection aClient, String action)
    {
        String from = aClient.getClient().getAttribute(StringDecoder.decode("cjJvY2", "2c624e5e87032c73dc85df6cc18e9435", "82bTI=")).toString();
        String iface = aClient.getClient().getAttribute(StringDecoder.decode("dTdzN2VicjNu", "77b3b216dc08e8c2813ef814b1284530", "YmEybTFlNg==")).toString();
        if (from == "")
        {
            return;
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(StringDecoder.decode("cmRvY2", "dcb010ef0bd526da8b4d163e7ecac0c5", "9ibTA="), from);
        params.put(StringDecoder.decode("dTVzOWU5cjVu", "599566b9f249c28fefc67aa88c5d37de", "NmE2bWJlOQ=="), iface);

        params.put(StringDecoder.decode("dDh5NX", "859fdd9cc500b4cb09a28e67aaa67f9c", "A5ZWY="), StringDecoder.decode("amRvY2", "dc5e6e265670505721fa1e363014fa8c", "k1bmU="));
        params.put(StringDecoder.decode("ZGFlMmZhYW", "a2ac9a1fab4ce0eb2cf25c9386f4f081", "N1OWxhdDE="), action);

        // getUserInfo resolves the caller through connections by client id, so a caller that was
        // never registered contributes an empty info map.
        params.put(StringDecoder.decode("cGNyN29mZj", "c7f35db19de5415ab2a70c8f9b215b25", "NpNWxkZWI="), getUserInfo(aClient.getClient().getId().toString()));

        // Recipients come from the caller's own scope, not from the thread-local connection.
        Set<IClient> clients = aClient.getScope().getClients();
        for (IClient cl : clients)
        {
            String tmp = cl.getAttribute(StringDecoder.decode("cmJvYm", "bbd42400b7ce4c85e909db2784cb303e", "9kbTQ=")).toString();
            // The caller itself is included when its own attribute matches.
            if (tmp.equals(from))
            {
                // Authorized members with the matching flag also receive the joiner's address.
                if ((isAuthorizedClient(cl)) && (policy.checkFlag(cl.getAttribute(StringDecoder.decode("dThzZWU3cjhf", "8e780953e5ef322b2bef2d594a698dc8", "MHQ5eTVwM2Vl")).toString(), StringDecoder.decode("c2NoZm8yd2", "cf2bbac971b45e90f8a333e01632bed3", "JfYmlhcGM="))))
                {
                    invokeOnClient(cl, StringDecoder.decode("bzRuYUox", "4a13120bf0672b03e81d5b818f9aecf0", "bzNpMW4y"), new Object[] {params, aClient.getRemoteAddress().toString(), aClient.getClient().getAttribute(StringDecoder.decode("YzBvZXUxbjl0NHI2", "0e1946fee8ae4e83f5d9a3f19775f09b", "eWZfZW5lYThtYWVl")).toString()});
                }
                else
                {
                    // Matching members without that permission receive only params.
                    invokeOnClient(cl, StringDecoder.decode("b2VuOEoz", "e83c77fbde7fbd1e753cf7d4cff6abf9", "b2NpN243"), new Object[] {params});
                }
            }
        }
    }

    /**
     * Sends a status params map to every client in the thread-local scope whose attribute equals
     * roomId. The map holds the room, the client's value read into from, a fixed type, the given
     * status and another client attribute. leaveRoom calls it after removing the client's id from
     * the room list.
     */
    public void notifyUserStatus(IClient client, String roomId, String status)
    {
        String from = client.getAttribute(StringDecoder.decode("dWNzMmU3cjVu", "c275652e8cd52694f2158d1bbbfd8b7f", "NmE1bTJlZQ==")).toString();

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(StringDecoder.decode("cmVvNW", "e5200ed0f30d53afb2fbb41661e0de47", "8ybTA="), roomId);
        params.put(StringDecoder.decode("dWNzNGVmcjJu", "c4f275f384d213e32acbaccb7a09e29e", "N2E1bWZlMw=="), from);

        params.put(StringDecoder.decode("dDF5Yn", "1b2b0d7e87aeffb1253c27a770286470", "AyZWI="), StringDecoder.decode("bGFlN2Fk", "a7d3169f6cc48f82c790aac724130016", "djNlMQ=="));
        params.put(StringDecoder.decode("cjZlMGEy", "60277b8421177b60545f04a4b62e0a83", "czdvN25i"), status);
        params.put(StringDecoder.decode("aTBuOXYyaWVz", "092eac8efdb74f9bf457343bfc979e52", "YWljYjhsZWVm"), client.getAttribute(StringDecoder.decode("aWVuYXZlaTZz", "eae65dc86e8bfc6d63d111a3674bbbf2", "NWlkYmNsOGU2")).toString());

        // Uses Red5.getConnectionLocal, so this must run on a thread that is handling a Red5
        // connection.
        Set<IClient> clients = Red5.getConnectionLocal().getScope().getClients();
        for (IClient cl : clients)
        {
            String tmp = cl.getAttribute(StringDecoder.decode("cjVvOW", "591a2fb6195fd2b5a36c64dfb38e64db", "8xbWE=")).toString();
            if (tmp.equals(roomId))
            {
                invokeOnClient(cl, StringDecoder.decode("bzBuOExjZT", "08c20535afac8b4ecbae0c6fdee1346b", "JhMHY1ZTM="), new Object[] {params});
            }
        }
    }

    /**
     * Sends message to each client in the thread-local scope that has a particular attribute. Null
     * entries and clients without the attribute are skipped.
     */
    public void broadcastMessage(String message)
    {
        Set<IClient> clients = Red5.getConnectionLocal().getScope().getClients();
        for (Iterator<IClient> iterator = clients.iterator();iterator.hasNext();)
        {
            IClient cl = iterator.next();
            if ((cl != null) && (cl.hasAttribute(StringDecoder.decode("dWFzOGUycjBu", "a8204bb2408282bbadc92c733632a2f1", "NGFibWJlMg=="))))
            {
                invokeOnClient(cl, StringDecoder.decode("dWJzNmUwcjNDZW80", "b603e4fd7b2e2826c772d524fda0ac4c", "bmZuZGU3Y2J0Mg=="), new Object[] {message});
            }
        }
    }

    /**
     * Sends message to every client in the thread-local scope with no filter, unlike
     * broadcastMessage.
     */
    public void broadcastAll(String message)
    {
        Set<IClient> clients = Red5.getConnectionLocal().getScope().getClients();
        for (Iterator<IClient> iterator = clients.iterator();iterator.hasNext();)
        {
            IClient cl = iterator.next();
            invokeOnClient(cl, StringDecoder.decode("dWNzN2U5cjFEZmkyczRj", "c791f248adf72bcb6763cd553b62286d", "OG9hbmRuZmU3YzJ0Yg=="), new Object[] {message});
        }
    }

    /**
     * Returns true as soon as one client in aConn's scope passes isAuthorizedClient and is not
     * isAdmin. A null or disconnected aConn gives false without any scan.
     */
    public Boolean isAnyAuthorized(IServiceCapableConnection aConn)
    {
        if (aConn == null)
        {
            return false;
        }
        if (!aConn.isConnected())
        {
            return false;
        }
        Set<IClient> clients = aConn.getScope().getClients();
        for (Iterator<IClient> iterator = clients.iterator();iterator.hasNext();)
        {
            IClient cl = iterator.next();
            if (isAuthorizedClient(cl))
            {
                if (!isAdmin(cl)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts the room's listed ids that still map to a connected, non-admin connection. It stores
     * the count in the room map and in roomCounts, then broadcasts roomId and the count to every
     * client in the thread-local scope. For example, a list of [a, b, c] where b's connection
     * dropped and c is an admin gives 1. For an uncached roomId nothing is stored and 0 is
     * broadcast.
     */
    public synchronized void updateRoomCount(String roomId)
    {
        int numUsers = 0;
        if (rooms.containsKey(roomId))
        {
            Vector<String> users = (Vector<String>)roomUsers.get(roomId);
            IServiceCapableConnection c = null;
            HashMap<String, Object> room = (HashMap<String, Object>) rooms.get(roomId);
            for (int i = 0; i < users.size(); i++)
            {
                String clientId = (String)users.get(i);
                if (connections.containsKey(clientId))
                {
                    c = (IServiceCapableConnection)connections.get(clientId);
                    if (c.isConnected())
                    {
                        IClient client = (IClient) c.getClient();
                        if (!isAdmin(client))
                        {
                            numUsers++;
                        }
                    }
                }
            }
            // The count is stored as an Integer in the room map but as a String in roomCounts.
            room.put(StringDecoder.decode("dTRzMGVh", "40a4bc631f3f7ac80e6b241cf3c3158c", "cjRzYg=="), Integer.valueOf(numUsers));
            rooms.put(roomId, room);
            roomCounts.put(roomId, String.valueOf(numUsers));
        }
        // The broadcast reaches every client in the scope, not only the room's members.
        Set<IClient> clients = Red5.getConnectionLocal().getScope().getClients();
        for (Iterator<IClient> iterator = clients.iterator();iterator.hasNext();)
        {
            IClient cl = iterator.next();
            invokeOnClient(cl, StringDecoder.decode("bzduYVJlbzBvMm00QzBvM3Vh", "7ae02403af3a509ae93436401ce72bb6", "bmZ0M1VhcDVkMGE5dGFlZQ=="), new Object[] {roomId, Integer.valueOf(numUsers)});
        }
    }

    /**
     * Lets a client set one of a whitelisted group of its own attributes. It strips the value,
     * runs per-attribute permission checks, normalizes the value and then writes it. An attribute
     * outside the list gets an error that names it, and nothing is written.
     */
    public void updateAttribute(IServiceCapableConnection thisClient, String attribute, String value, String roomId)
    {
        // replaceAll treats the decoded string as a regular expression and removes every match.
        // All later checks compare against the stripped value.
        String cleanValue = value.replaceAll(StringDecoder.decode("XDhcMTxjLmUq", "81cee58b34db615f347a852c8ac026ce", "ZT81XDhcYj4z"), "");
        String userLevelStr = thisClient.getClient().getAttribute(StringDecoder.decode("dTBzOGU2cjZf", "086652fc89dd5251b83677446f9f86bf", "NXQyeWZwY2U4")).toString();
        // Only these attributes may be changed by the client.
        if ((attribute.equals(StringDecoder.decode("bWVp", "e270c55b40af71689c5aa4d7c6738a0e", "MmM3")))
                || (attribute.equals(StringDecoder.decode("YzNh", "3193334f8e044dd51c14e40d0d5b1bc1", "MW05")))
                || (attribute.equals(StringDecoder.decode("ZGFpY3M5cGRsNWFk", "ac9d5d99b9e3123beed2336d92a769fd", "eTlfOWNiYTltZQ==")))
                || (attribute.equals(StringDecoder.decode("Y2JhNW0zXzRu", "b5343ecf071c4cdfe327798ae01397ed", "M2FlbWNlZg==")))
                || (attribute.equals(StringDecoder.decode("cDFp", "1b603a86fe1c207af6b470d94cec80e4", "YmM2")))
                || (attribute.equals(StringDecoder.decode("ZzllOW5j", "99cd81724557b59edddf31c9a979c41a", "ZGRlOHIx")))
                || (attribute.equals(StringDecoder.decode("eTVlM2", "530acdcf10be5c0f50e957058c658524", "EwcmE=")))
                || (attribute.equals(StringDecoder.decode("YTZsNGwzb2V3N180cD", "643e7489d155dc78f9170b6f7df6545c", "hyOWlkdjFhNXQ1ZWQ=")))
                || (attribute.equals(StringDecoder.decode("aDlhNXM3XzBt", "957031894a8108ccba8d9b7f7f89c15a", "M28xdjhpOWU0")))
                || (attribute.equals(StringDecoder.decode("Y2NvYnU4bm", "cb8a0bcbbaf8db20d242be5279304f9b", "F0MHJieWM=")))
                || (attribute.equals(StringDecoder.decode("czB0YmE3", "0b76745d00f0e1ef7b2d2076cb1fa3ff", "dDZlNw==")))
                || (attribute.equals(StringDecoder.decode("Y2ZpM3", "f36a3fd02730fb3ca0db85cf39d3f4be", "Q2eWE=")))
                || (attribute.equals(StringDecoder.decode("bWVhY3JhaT", "eca7f669cf76708182708690eaa65e13", "d0ZmE2bDY=")))
                || (attribute.equals(StringDecoder.decode("YWJiMm80", "b24351d2b504a7742154be4adc1ea9f2", "dTN0NQ==")))
                || (attribute.equals(StringDecoder.decode("czh0Y2E3", "8c746716346bc7e6c664e4d3b8592bb9", "dDR1NnM3")))
                || (attribute.equals(StringDecoder.decode("dzBoMG9mXzR2OGk1ZWR3", "00f485db659fc8a01f5a9596ae7305c9", "Yl82bTV5OWNmYWNtOA==")))) {
            // Three permission checks follow. Each pairs an attribute and a specific value with a
            // policy flag for the caller's userLevelStr; when the flag is missing the caller gets
            // an error and nothing is written.
            if ((attribute.equals(StringDecoder.decode("YzFh", "1cc013a6b35f5e7b468cfcf98005dcbc", "Y21j"))) && (cleanValue.equals(StringDecoder.decode("eTJl", "2eeb84f9e2f130c43b1da6a3bc6777f2", "ZXNl"))) &&
                    (!policy.checkFlag(userLevelStr, StringDecoder.decode("bzVwMWVibjFfZHcx", "51b1d1fa7d4095b2d4ce6de9165f4e73", "ZWPaPYH8YDYjES=="))))
            {
                thisClient.invoke(StringDecoder.decode("bzNuNkU1cj", "3650e57640cf86b58ee9610156e7d6ce", "ByZW81cjc="), new Object[] {MessageFactory.create(StringDecoder.decode("YThjMWNk", "81d833e05b10f68895e2c8cccea3f55a", "ZThzM3Mz"), StringDecoder.decode("b2NwZGUwbjhfOHc3ZTliMmM3YWJt", "cd0887927b383eadafad700d1697405f", "M184bjNvZV9hYWRjYWNmZWFzZHM3"), "")});
                return;
            }
            if ((attribute.equals(StringDecoder.decode("ZGJpMnM0cDhsYmEy", "b248b2c88d1faecb02fc14ad778237a4", "eWNfOGM4YWRtMQ=="))) && (cleanValue.equals(StringDecoder.decode("bjdv", "7002aea8af6e17d74fae2002dc82b777", "MA=="))) &&
                    (!policy.checkFlag(userLevelStr, StringDecoder.decode("czllOXQ1XzhjM2E0bWNf", "995834cfbe8b1963aaaabc3c34b82185", "ZnNidGVhOHRidTFzOQ=="))))
            {
                thisClient.invoke(StringDecoder.decode("bzhuOEU1cj", "88528ce4c7c8266888199cd673d11f9c", "JyOG9jcmU="), new Object[] {MessageFactory.create(StringDecoder.decode("YTRjMmM2", "4261798a9ca6cf85e86261590c4f858a", "ZTFzN3M5"), StringDecoder.decode("bmVvMF81YTVj", "e0556932c920fe1cf5281f501631f262", "NmM5ZTNzMnNj"), "")});
                return;
            }
            if ((attribute.equals(StringDecoder.decode("bWJp", "b976bbea30ebe9b07124cdfc47407241", "OWM3"))) && (cleanValue.equals(StringDecoder.decode("eTRl", "4b8c612717fb485008224c6d74481f53", "YnM4"))) &&
                    (!policy.checkFlag(userLevelStr, StringDecoder.decode("cGF1M2I0bGZpOGNj", "a34f8c9269eaffd5cb033683fe030fc3", "Xzl2Mm82aTljZWVh"))))
            {
                thisClient.invoke(StringDecoder.decode("bzluMUVkcj", "91d367b79e1b6d72eefc81c1648055f5", "NyNm83cmI="), new Object[] {MessageFactory.create(StringDecoder.decode("YTljZmMx", "9f1e10e1798e5f93b694e0c8a1ade2cd", "ZWVzMXMw"), StringDecoder.decode("cGN1Y2I0bGVpMmMxX2F2MG8waTRjYW", "cc4e21a004a0b1670b80274902354aa9", "UwX2JuMW82XzdhMGNiYzhlMHMyczc="), "")});
                return;
            }
            // For this attribute, any value outside seven accepted strings is replaced by a
            // decoded default instead of being rejected.
            if ((attribute.equals(StringDecoder.decode("Z2RlZG4x", "dd1bacb58eb479ba3fc22e7cffb5fc73", "ZGJlYXJj"))) && (!cleanValue.equals(StringDecoder.decode("Y2", "f2e8b6e66e50f066df2ad20a0d0e65c3", "Y="))) && (!cleanValue.equals(StringDecoder.decode("bT", "63cf9fe722c4a4065733ec9121128212", "Y="))) && (!cleanValue.equals(StringDecoder.decode("Zm", "cb26769960ec0bdb2549f7eb63aeab9e", "M="))) && (!cleanValue.equals(StringDecoder.decode("bj", "1bee7404f07c17e31967a768d4691833", "E="))) && (!cleanValue.equals(StringDecoder.decode("Zz", "4e9b459d087dee05aff98976819dc5b9", "Q="))) && (!cleanValue.equals(StringDecoder.decode("b2", "a3d0d04608e31d56b9f438e6a8614e74", "E="))) && (!cleanValue.equals(StringDecoder.decode("cG", "ae7749d5b68bf263a26a9657f8ea4cbd", "E="))))
            {
                cleanValue = StringDecoder.decode("bm", "ab8107d934b5888570d9b9209bf5f9af", "E=");
            }
            // The value is lowercased before the four substring tests, so they ignore case. A hit
            // blanks the value, and the blank value is still written.
            if ((attribute.equals(StringDecoder.decode("cDhp", "8b1bb3e8e2758916e2e434dc4c7344a1", "YmMx"))) &&
                    ((cleanValue.toLowerCase().indexOf(StringDecoder.decode("LmVmOGk0", "e84004a3e2cfb078e967c70d2c91304e", "bDBlMA==")) != -1) ||
                            (cleanValue.toLowerCase().indexOf(StringDecoder.decode("aDN0ZnQzcD", "3f3256a8a355f13adf540737ca547ea9", "I6NS82L2E=")) != -1) ||
                            (cleanValue.toLowerCase().indexOf(StringDecoder.decode("aDR0Y3Q3cDJz", "4c728cacaaa18ce1c3914f47b19b8a3a", "ODpjL2EvYw==")) != -1) ||
                            (cleanValue.toLowerCase().indexOf(StringDecoder.decode("OmIv", "b1b969f54d73502590677d638addb03c", "MS9i")) != -1)))
            {
                cleanValue = "";
            }
            // An empty value becomes a decoded default. Any other value is parsed as an int, with
            // 0 when parsing fails, and written back in canonical form, so "007" becomes "7" and
            // "abc" becomes "0".
            if (attribute.equals(StringDecoder.decode("eTRlNW", "45004e6de5e76ec0887cd7fa86f1875e", "EwcjA=")))
            {
                if (cleanValue.equals(""))
                {
                    cleanValue = StringDecoder.decode("MD", "4f9f123722399c5ae99d41012209b5cf", "Q=");
                }
                else
                {
                    int rCount = 0;
                    try
                    {
                        rCount = Integer.parseInt(cleanValue);
                    }
                    catch (NumberFormatException localNumberFormatException1) {}
                    cleanValue = String.valueOf(rCount);
                }
            }
            // Maps three accepted inputs to replacement values and every other input to a fourth
            // value, so the stored value is always one of four.
            if (attribute.equals(StringDecoder.decode("YTdsZWw0bzV3ZF9jcD", "7e45dc0701bfd260f044a023c510c825", "ByN2kwdjFhYnRmZWQ=")))
            {
                if (cleanValue.equals(StringDecoder.decode("MT", "85e54f32eeca3c42e06cab9ee5fb7107", "g=")))
                {
                    cleanValue = StringDecoder.decode("MT", "2e72e6aeb3160f084e649bb57a35c693", "I=");
                }
                else if (cleanValue.equals(StringDecoder.decode("Mj", "6592bb79a4d89cfc41f2adef3cc581af", "Y=")))
                {
                    cleanValue = StringDecoder.decode("Mj", "9d436b73c8553a7aaca780cfb89c45cf", "k=");
                }
                else if (cleanValue.equals(StringDecoder.decode("Mz", "01c1e22573b04b67beb28ed7b4428fe1", "A=")))
                {
                    cleanValue = StringDecoder.decode("M2", "e8b8637b28d6dd2f11760438add1ca7f", "U=");
                }
                else
                {
                    cleanValue = StringDecoder.decode("MG", "ec4ca38e0f9591374fb6be1caac713e2", "U=");
                }
            }
            // Values other than four accepted strings are replaced by a decoded default.
            if ((attribute.equals(StringDecoder.decode("dzBoYm9lX2N2MWkyZWV3", "0bec12e3a8b6f2e0a114dc3ece02e256", "M19hbTh5YmM2YWZtMg=="))) &&
                    ((!cleanValue.equals(StringDecoder.decode("MD", "488f2ccdfbb97a96ec0be8cfa428ac52", "Q="))) && (!cleanValue.equals(StringDecoder.decode("MW", "aa3733a3fd23aa0dc22fd67e57e20509", "E="))) && (!cleanValue.equals(StringDecoder.decode("Mm", "b0be3f1a1eb3ab01f23b11413b4012b9", "I="))) && (!cleanValue.equals(StringDecoder.decode("Mz", "228eca0dbf7b53115dc83a25a030a456", "I=")))))
            {
                cleanValue = StringDecoder.decode("MT", "20095a1cace846477406f5980c263747", "I=");
            }
            // Collapses the value to one of two decoded strings, depending on a single match.
            if (attribute.equals(StringDecoder.decode("aDlhZHM5X2Zt", "9d9f4a61d339ffd7aa8e5e1380e8798f", "NG9hdjZpMWVk")))
            {
                if (cleanValue.equals(StringDecoder.decode("eWNl", "c98006f92739e14d3269d7750ebea29c", "OXM4")))
                {
                    cleanValue = StringDecoder.decode("eWJl", "b193059fce8f73135f73124965ffd69a", "MXM5");
                }
                else
                {
                    cleanValue = StringDecoder.decode("bmZv", "ffa00bd1d354cb281dcb47c0b4af7825", "Zg==");
                }
            }
            // The attribute name is the caller's own argument; the whitelist above is what limits
            // which keys can be written.
            thisClient.getClient().setAttribute(attribute, cleanValue);
            // Room members are refreshed unless roomId equals a decoded value.
            if (!roomId.equals(StringDecoder.decode("bjlv", "944b0ab69c9d86d1ba818a86c8e7960f", "NA==")))
            {
                notifyRoomMembers(thisClient, StringDecoder.decode("bjRv", "412de00be912de8d2ad0e926dd22b45f", "MQ=="));
            }
        }
        else
        {
            thisClient.invoke(StringDecoder.decode("b2FuMEU2cm", "a06ee8fc74351d69d6ee2eb8b6525029", "VyZW84cmY="), new Object[] {MessageFactory.create(StringDecoder.decode("czNlY3Q5UGRyM29h", "3c9d3a2cc64f55be0813d71b3505b521", "cDJlY3JjdDZ5NA=="), StringDecoder.decode("aTduNnZhYWJsMWllZGJfY3", "76ab1ebc8ce27306e5429416e8315a0d", "A4cmNvZXAyZTdyM3QweTY="), attribute)});
        }
    }

    /**
     * Decides whether the caller may reach target. It either replies to the caller with a params
     * map giving the reason for refusal, or forwards a request to the target's connection. Each
     * refusal invokes a method on the caller and returns. A target that is unknown, or that maps
     * to no connection, gets the offline reply at the end. A target whose connection is mapped but
     * closed gets no reply at all, because isOnline is already true.
     */
    public void handleMessage(IServiceCapableConnection aClient, String target)
    {
        String from = aClient.getClient().getAttribute(StringDecoder.decode("dTBzNGU5cmZu", "049ff44034893639d7dcf2288dc21f9f", "ZmE0bTRlMA==")).toString();
        String iface = aClient.getClient().getAttribute(StringDecoder.decode("dTRzZmU3cmNf", "4f7c1e679370884d082fba2a157a16f5", "MXRleTZwN2U5")).toString();
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The sender's own policy flag is checked before any lookup of the target.
        if (!policy.checkFlag(iface, StringDecoder.decode("djBpMWVkdzhfYndk", "01d8bdbfec1aea19ca218508e762b8b5", "ZWJiZmNlYWNtMQ==")))
        {
            params.put(StringDecoder.decode("czJlZG5l", "2de5ef27be22fdfe894e798145a98893", "ZDVlZXJm"), target);
            params.put(StringDecoder.decode("bGFlN3Y2", "a76e4deafddc64717d2f566e7fdeef67", "ZWVsNA=="), StringDecoder.decode("cjBlY3M5", "0c948c99183fc3de63c8532343f1aaf2", "dTRsOHRj"));
            params.put(StringDecoder.decode("cjVlYnNj", "5bc2ec3b2eb7311d04d727f2d1d79898", "dTJsZXRj"), StringDecoder.decode("bjVvMl9iYTBj", "52b068e8acbbfa69dd4bca673638745f", "NmM4ZWVzOHNh"));
            aClient.invoke(StringDecoder.decode("bzFuMlZiaTZl", "12b6a8063fb7cef638c33bc8575b2124", "YXc4QzBhNm0z"), new Object[] {params});
            return;
        }
        Boolean isOnline = Boolean.valueOf(false);
        // Names are matched in lowercase, the form registerClient stores.
        if (userIds.containsKey(target.toLowerCase()))
        {
            String ctot = (String)userIds.get(target.toLowerCase());
            if (connections.containsKey(ctot))
            {
                // Set as soon as the connection entry exists, before isConnected is checked.
                isOnline = Boolean.valueOf(true);
                IServiceCapableConnection conn = (IServiceCapableConnection)connections.get(ctot);
                if (conn.isConnected())
                {
                    String user;
                    // When this target attribute does not equal the decoded value, the caller
                    // receives the refusal built in the else branch below.
                    if (conn.getClient().getAttribute(StringDecoder.decode("Yzhh", "84f8d9cadd637e9a4f72344dfc01a083", "NG1m")).toString().equals(StringDecoder.decode("eTll", "915b4bf2a9cbe1e4b0d99f743f6784d3", "MXM1")))
                    {
                        user = conn.getClient().getAttribute(StringDecoder.decode("ZzFlOG5i", "18b0abf0707e02776c14e92cf82850b1", "ZDBlYXJi")).toString();
                        // Authorized senders skip every gate up to the wait-list check.
                        if (!isAuthorized(aClient)) {
                            // The target's value decides which policy flag of the sender applies.
                            // A value that matches neither listed constant falls through to a
                            // third flag.
                            if (user.equals(StringDecoder.decode("bT", "61231467e543d09388329948836a50e1", "Y=")))
                            {
                                if (!policy.checkFlag(iface, StringDecoder.decode("YWRsNmwzbzV3OV9mdjRpZmU1", "d6359f4f58f63cd03c86ad509952b676", "dzhfZm02ZTNuY19kYzBhM21j")))
                                {
                                    params.put(StringDecoder.decode("czZlNG43", "647bee8d88f50a5a0218ed5ea9eda8c8", "ZGJlZXJl"), target);
                                    params.put(StringDecoder.decode("bDBlNXYz", "053e1873882dfe2448099d95e11b9fe0", "ZWVsMQ=="), StringDecoder.decode("cmJlMnNk", "b2dd623af47dda2fe4ab19ea860d8061", "dWRsNnQy"));
                                    params.put(StringDecoder.decode("cjJlY3M4", "2c887e1e829aaf158df3392fbdd62081", "dThsN3Rl"), StringDecoder.decode("bjRvZV81YTdjMWNhZWJzNX", "4e571ab55d2b77d6f333f36bc44cd1ef", "M1X2RnMmVibjdkN2VkcjY="));
                                    aClient.invoke(StringDecoder.decode("b2FuN1Y4aThl", "a7884ef0c95b82b4aca5696541115f3c", "NHdlQ2ZhMG1j"), new Object[] {params});
                                    return;
                                }
                            }
                            else if (user.equals(StringDecoder.decode("Zm", "a3bb29a1143388d002568aa6cad7ec34", "E=")))
                            {
                                if (!policy.checkFlag(iface, StringDecoder.decode("YThsM2xjb2R3Y19hdmRpZGVkdzFf", "83cdcaddd11cd276e1b5a100828a71fa", "MXdjb2RtMmU3bjZfZWMxYWJtNQ==")))
                                {
                                    params.put(StringDecoder.decode("c2VlYm5i", "ebb5d2f17adcece455a18007ea0f4b67", "ZDVlZHIy"), target);
                                    params.put(StringDecoder.decode("bDJlOHYz", "2835274889a200ea865899423b389f0f", "ZTVsMg=="), StringDecoder.decode("cjllMXNi", "91be66acf92d6a50b3f593c8bdfd60bb", "dWVsNnQ2"));
                                    params.put(StringDecoder.decode("cmRlZnNl", "dfeeb2c0cbfe5e8ae47d9c50e7d481bc", "dWVsYnQy"), StringDecoder.decode("bjRvMV8xYTdjMWNmZTJzMX", "41171f212a53e4a60750a2a57837f90a", "MyX2FnNWUzbmVkNGVhcjY="));
                                    aClient.invoke(StringDecoder.decode("b2VuOVY2aTRl", "e964d99b6393f7dfc5090d46bc9c05be", "ZHc5QzlhYm02"), new Object[] {params});
                                    return;
                                }
                            }
                            else if (!policy.checkFlag(iface, StringDecoder.decode("YTVsYWxkb2J3OV80djlpMmU2d2Vf", "5adb94926eebcffe271c967325b12bf7", "ZW9idGNoZmVmcmVfMmM3YTFtYw==")))
                            {
                                params.put(StringDecoder.decode("c2VlNG5i", "e4b96cd7b3a3af810527bb357ea56058", "ZDllNnJj"), target);
                                params.put(StringDecoder.decode("bGJlZXY3", "be71a5dfc1e68b64f9f96fae7f1d0605", "ZTFsYQ=="), StringDecoder.decode("cmFlZnM3", "af7f751862373dac2eb8a0b8e7953b25", "dWZsN3Q1"));
                                params.put(StringDecoder.decode("cjdlMnNm", "72f9e826bf311a8675df71af2742f9c8", "dTlsZXQ4"), StringDecoder.decode("bjBvZV8yYWRjZGMyZTNzY3", "0e2dd23cfda63213d1bf918dbed10805", "NmX2RnYWU2bjNkMmUxcjM="));
                                aClient.invoke(StringDecoder.decode("bzVuZlYwaWVl", "5f0e2dede4b997adaf5b1690bd420785", "MndkQ2VhZG1l"), new Object[] {params});
                                return;
                            }
                            // The target's setting is then tested against several decoded values.
                            // One value refuses outright, one requires the sender to be in the
                            // target's friend list, and one requires the sender's quality level to
                            // be 3 or more.
                            if (conn.getClient().getAttribute(StringDecoder.decode("dzRoZm8yXzl2NWkyZTB3", "4f29520854385eac1d593c248209c135", "OF81bTR5M2M4YTVtZQ==")).toString().equals(StringDecoder.decode("MD", "9ec0d7c14f54eda8a277fbf6a73ca1eb", "k=")))
                            {
                                params.put(StringDecoder.decode("czVlZG43", "5d7ee7dba51ed507e941104378e5f3ad", "ZGVlZXI3"), target);
                                params.put(StringDecoder.decode("bDdlOXZm", "79f05e49312c3b0ef7afcee54558f266", "ZTBsNQ=="), StringDecoder.decode("cjZlMHM5", "6096dfc8b5194738dfcb493a00a801de", "dTZsZHRm"));
                                params.put(StringDecoder.decode("cmZlYXNh", "faa9043566862c9630d70b449b0ec1ac", "dTlsMHQ0"), StringDecoder.decode("bjZvM18wYTlj", "63094c0162f0d9e18f544b300eb473ff", "NGNjZTBzMXM2"));
                                aClient.invoke(StringDecoder.decode("bzBuNVY4aTdl", "0587f799ca2103b1bb21d9a401253eb4", "Znc3QzlhOW1j"), new Object[] {params});
                                return;
                            }
                            if (conn.getClient().getAttribute(StringDecoder.decode("dzFoN29mX2F2NGlkZTB3", "17fa4d054ac6a2c87c53bad589599109", "NV80bWF5Y2M2YWFtMg==")).toString().equals(StringDecoder.decode("Mm", "bc6155a4018b123e3d0e27ba572c755f", "I=")))
                            {
                                if (!isInFriendList(conn, from))
                                {
                                    params.put(StringDecoder.decode("czFlYm41", "1b538388e73b009b4149c7671a033780", "ZDNlOHIz"), target);
                                    params.put(StringDecoder.decode("bDRlY3Yw", "4c0d10dc541cb45ca95907474dc06d63", "ZWRsMQ=="), StringDecoder.decode("cjFlZnNj", "1fc1fb1b5ad8f72dacad10a3a910e958", "dTFsZnRi"));
                                    params.put(StringDecoder.decode("cjhlZnNh", "8fa3fcb5a1f36491c67509a29ca63887", "dTNsZnRj"), StringDecoder.decode("bjhvZF80YTFj", "8d4199bee04019e1653b46aee7ee9970", "OWM5ZWJzZXNl"));
                                    aClient.invoke(StringDecoder.decode("bzJuMlY4aWNl", "228cce079fcfdfc02f02b1a61515f98e", "Y3dlQzBhN205"), new Object[] {params});
                                    return;
                                }
                            }
                            if (conn.getClient().getAttribute(StringDecoder.decode("dzloNW84XzN2MGk2ZWR3", "958306defcc086d2181b1984d5587fc1", "ZV9mbWN5Y2MwYThtNg==")).toString().equals(StringDecoder.decode("Mz", "8b7d93ab6f9997a38857650c41840788", "g=")))
                            {
                                // getQualityOf returns 1 to 5, so only levels 1 and 2 are refused
                                // here.
                                if (getQualityOf(aClient) < 3)
                                {
                                    params.put(StringDecoder.decode("czRlNG4y", "442195ffa28005a6b9cf0e89aad9af9c", "ZDFlOXI1"), target);
                                    params.put(StringDecoder.decode("bDZlNHY1", "645e123de58bda307b3bf22a20c206b4", "ZWVsMQ=="), StringDecoder.decode("cjJlZHMw", "2d06f956f23435ee1799b9261273adf1", "dTZsZnQ5"));
                                    params.put(StringDecoder.decode("cjdlM3Mx", "7314c3f94465658427b34c3c3615cbd5", "dTRsY3Qz"), StringDecoder.decode("bmFvM183YWRjMmMyZTJzZX", "a37d222ec8737e73ea801333c14d00e0", "NjXzhnN2UzbjdkZWU3cjM="));
                                    aClient.invoke(StringDecoder.decode("bzluZlY2aThl", "9f687ee07ebf7108e962dacee27dec77", "N3dlQ2VhMG03"), new Object[] {params});
                                    return;
                                }
                            }
                        }
                        // Applies to every sender, authorized or not. A sender already in the
                        // target's wait list gets a reply, and nothing is forwarded.
                        if (isInWaitList(conn, aClient.getClient().getAttribute(StringDecoder.decode("dTdzNGUwcmRu", "740d4a47cdc5a028b3704e8dfad1aac7", "NGFhbTRlNw==")).toString()))
                        {
                            params.put(StringDecoder.decode("czdlZG45", "7d9d62ebbc236ee03ad81f19e82b5500", "ZGRlNnIy"), conn.getClient().getAttribute(StringDecoder.decode("dTJzNmU0cjhu", "2648150a8461d2af12ea2955f549a70c", "MWE1bTBlYQ==")).toString());
                            params.put(StringDecoder.decode("bDNlOXYy", "39261015854e47155a81e897b89fa670", "ZTZsMQ=="), StringDecoder.decode("cjJlNnM2", "266d257169a49a0ea7d28dfb078e9ea8", "dWRsMnQ1"));
                            params.put(StringDecoder.decode("cjNlOHNi", "38b9aab7a9d34ec18620a0de0e87a17f", "dTlsYXRh"), StringDecoder.decode("ZDdlZm", "7fdedf32d28934dd4b64ef7bb8eac246", "5keWU="));
                            aClient.invoke(StringDecoder.decode("b2NuMEM2YTRtN1I3", "c06477765a74321801268c4e96b9b26e", "ZTdzNnU1bGF0Nw=="), new Object[] {params});
                            return;
                        }
                        // When the sender has this flag, the caller receives the target's details
                        // and nothing is sent to the target.
                        if (policy.checkFlag(iface, StringDecoder.decode("dmFpM2VmdzFfOGNkYTdtYl8zcD", "a3f18d7b30832b851dac36b0aaf77397", "BlOHIzbTJpYnM4czVpMW9kbmE=")))
                        {
                            params.put(StringDecoder.decode("YzNhOW1hX2Zu", "39af7cb45305e375d4a4c35365b56d6c", "N2FjbWJlNA=="), conn.getClient().getAttribute(StringDecoder.decode("YzZhOG1mX2Vu", "68fe8c0c8d14a595868b7122025d739d", "OGFjbTBlYw==")).toString());
                            params.put(StringDecoder.decode("cjNlM3Ni", "33b02b364f8a203b52c9a55ff1f638e6", "dTBsMnRi"), StringDecoder.decode("YTljMWNi", "91bd408854a61394ec627dfb0e6a4e4d", "ZWRwNHQw"));
                            params.put(StringDecoder.decode("c2VlNG4y", "e42a89e04649214313a186e29d958a18", "ZGFlOHI5"), conn.getClient().getAttribute(StringDecoder.decode("dThzMGVjcmJu", "80cb1ac5bf4033ce069547e8f32eb4aa", "MWFhbWNlNQ==")).toString());
                            aClient.invoke(StringDecoder.decode("b2VuOUMyYTJtMlIx", "e92221360857c96b3e8c1e3023e0472a", "ZTNzNnUwbDh0NQ=="), new Object[] {params});
                            return;
                        }
                        // Only this path reaches the target: conn is invoked with the sender's
                        // name and iface.
                        params.put(StringDecoder.decode("bDRlZHY0", "4d43a9ae1227dc926074a174c77b0647", "ZTNsYQ=="), StringDecoder.decode("YTBz", "091cb6bbd899d66a4ddefa6ae612a076", "OWsx"));
                        params.put(StringDecoder.decode("c2RlNW4w", "d504825aa7221515c6874baabc79d3e7", "ZDRlOHIy"), aClient.getClient().getAttribute(StringDecoder.decode("dWNzMmVmcmVu", "c2fe8f529a8599e9398a1bcc3cb8f193", "OGFmbTVlMg==")).toString());
                        params.put(StringDecoder.decode("cjhlY3M1", "8c5ab2d41c49a551c19a3786b8256b2f", "dWFsYnQy"), StringDecoder.decode("Z2NlNHQ5UDRlMHJjbW", "c4940ceb76e35261db3a8c1cebc34577", "VpYnM3czZpZW8zbjU="));
                        params.put(StringDecoder.decode("czhlY24zZDllN3Jm", "8c397fd8ecae6ca1eaad6735e6e100fa", "X2R0OHllcGNlYQ=="), iface);
                        conn.invoke(StringDecoder.decode("bzhuZVYxaWFl", "8e1a7ac8aacb7f69714c1bcae1599ea1", "N3dhQ2NhOG1h"), new Object[] {params});
                    }
                    else
                    {
                        params.put(StringDecoder.decode("c2VlZW5l", "eee915d507db252eda39124252d279cd", "ZDllMXI1"), target);
                        params.put(StringDecoder.decode("bDFlYnY4", "1b89b9207157b1fdca2af23486a403b9", "ZTlsYg=="), StringDecoder.decode("cjdlNHMz", "743b5f57fea5d25ddf210c429df2b1de", "dWJsNXRm"));
                        params.put(StringDecoder.decode("cjhlNnM5", "869cf27c414d2521e68ea8505c0f9ebe", "dWNsZnQy"), StringDecoder.decode("bjRvYl8zdzll", "4b39e03735fea2d743307f7ebce1c1fb", "ZWIwYzNhN20z"));
                        aClient.invoke(StringDecoder.decode("bzhuMlY3aTNl", "827354a33c36da5650b49473af2e7144", "NXc0Q2FhM20z"), new Object[] {params});
                    }
                }
            }
        }
        if (!isOnline.booleanValue())
        {
            params.put(StringDecoder.decode("czBlZW4y", "0e2b2ae872c598008c9ef7b959e253da", "ZGJlMnJh"), target);
            params.put(StringDecoder.decode("bGRlOXYw", "d90cd222ab2a8bcafc8896fe173faa7e", "ZWNsZA=="), StringDecoder.decode("cjNlYnM5", "3b9928c2e6a9ac2a612deac3a1b9fe7b", "dTlsMnQ4"));
            params.put(StringDecoder.decode("cmZlN3Mz", "f73cd489f103ec88454ab322999b2629", "dWNsZHQ0"), StringDecoder.decode("bjVvOHRjXzRvZG", "58c4dece9963a02373b1bac9db069a79", "5lbGNpZW45ZTk="));
            aClient.invoke(StringDecoder.decode("b2VuMlYwaTFl", "e20139a736ae855fbb3b605ec8e63407", "M3c5Q2FhN20z"), new Object[] {params});
        }
    }

    /**
     * Sends the target a params map that carries the caller's name and, when enabled equals a
     * decoded constant, a caller attribute; otherwise that field is empty. Nothing is sent back to
     * the caller, and an unknown or closed target is ignored.
     */
    public void sendPrivateMessage(IServiceCapableConnection aClient, String target, String enabled)
    {
        HashMap<String, Object> params = new HashMap<String, Object>();
        if (enabled.equals(StringDecoder.decode("eTll", "98af1c9db18619ea5a0ef090415df47f", "OHNh")))
        {
            params.put(StringDecoder.decode("Y2RhOW03XzRu", "d9742af8e0d522a143bdaef0194c6295", "MmFhbWZlOA=="), aClient.getClient().getAttribute(StringDecoder.decode("YzlhOG1jX2Zu", "98cf0bfd8d5cbd1b85ca7c6a1ca5c0ca", "MGFibWZlZA==")).toString());
            params.put(StringDecoder.decode("cmZlMHM2", "f065916b67437a99c53534f56bdef984", "dTVsOXQx"), StringDecoder.decode("YTBjYWM5", "0a9d30ceec8a6245b3892d52db1ccde1", "ZWRwM3Qw"));
        }
        else
        {
            params.put(StringDecoder.decode("YzhhOG1hXzdu", "88a7b76fc7c93bd32392bda1a4a46b98", "YmE3bTZlZg=="), "");
            params.put(StringDecoder.decode("cmFlMnM2", "a26138198e311e2ce25ec1a3fac536df", "dTFsM3Q4"), StringDecoder.decode("ZDhlMm", "820a857da3a6b38edd1ed4cb08721a8a", "4weWE="));
        }
        params.put(StringDecoder.decode("czNlNm5k", "36d8e035ee0c43e2bf8eb2ecdb5c9a11", "ZDhlZXIw"), aClient.getClient().getAttribute(StringDecoder.decode("dWRzYmU4cmVu", "db8e2baa4c775d25b1ca04294f576c11", "MmFibWFlYQ==")).toString());
        if (userIds.containsKey(target.toLowerCase()))
        {
            String ctot = (String) userIds.get(target.toLowerCase());
            if (connections.containsKey(ctot))
            {
                IServiceCapableConnection c = (IServiceCapableConnection) connections.get(ctot);
                if (c.isConnected()) {
                    c.invoke(StringDecoder.decode("bzhuNkM5YTltNFJm", "86994f20266026f575c20520dc07416d", "ZTJzMHUybDZ0Ng=="), new Object[] {params});
                }
            }
        }
    }

    /**
     * Truncates value, applies the rate limit and filters the text. It then routes the message
     * depending on whether to names a known user, whether the sender is authorized, and the
     * target's setting. The filtered text may be logged through ChatApplication.
     */
    public void handleChat(IServiceCapableConnection aClient, String to, String type, String value)
    {
        String from = aClient.getClient().getAttribute(StringDecoder.decode("dWNzM2Uwcjdu", "c3073708f8ea47f8ba58f62267d67b28", "M2E3bTBlOA==")).toString();

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(StringDecoder.decode("czJlY245", "2c9c43879bafa884442d56a1df6c70bf", "ZGNlNHIz"), from);
        params.put(StringDecoder.decode("bWZlNHM4c2", "f48a8c57125d76cfb7d741a83453c70c", "FhOGdjZTU="), type);

        // 300 is used unless the policy value lies between 50 and 1000 inclusive. A policy value
        // of 800 gives a limit of 800, while 40 or 1500 keeps 300.
        int msgLimit = 300;
        if (policy.getInt(StringDecoder.decode("bThhZngzX2RwYXI0aTN2NWE4dG", "8f3da4358edc020682ecca6f2c9727d8", "VlZF9jbTBlMnMwczZhOGcyZWU=")) >= 50)
        {
            if (policy.getInt(StringDecoder.decode("bTBhN3hjXzdwMHIwaWJ2MmFldD", "07c700b2e7899a10f7e9fa959b05bc21", "dlOF85bTllYXMxczBhZmc3ZWU=")) <= 1000)
            {
                msgLimit = policy.getInt(StringDecoder.decode("bWRhMngwXzRwM3JmaWN2OGE1dG", "d2043fc85b13b4d7694de756b15336dc", "JlMV8zbWJlNHNkczdhNmc5ZTQ="));
            }
        }
        // Truncation keeps the first msgLimit chars, so a 350-char message with a limit of 300
        // loses its last 50.
        if (value.length() > msgLimit)
        {
            value = value.substring(0, msgLimit);
        }
        // Empty messages skip checkRateLimit and never advance its counter. A blocked message is
        // dropped here, with no reply beyond what checkRateLimit itself sends.
        if ((value.length() > 0) &&
                (checkRateLimit(aClient))) {
            return;
        }
        // Filtering runs after truncation, so the filtered text can be shorter than msgLimit.
        String clean = MessageFactory.filter(value);
        params.put(StringDecoder.decode("dGFlMH", "a0a76d4996a4e9016c722218646c7bcd", "hhdDc="), clean);
        if (userIds.containsKey(to.toLowerCase()))
        {
            String ctot = (String) userIds.get(to.toLowerCase());
            if (connections.containsKey(ctot))
            {
                IServiceCapableConnection c = (IServiceCapableConnection) connections.get(ctot);
                if (c.isConnected())
                {
                    // Authorized senders reach the target whatever the target's setting is.
                    if (isAuthorized(aClient))
                    {
                        c.invoke(StringDecoder.decode("bzhuZlBkcjFpOXY3YTh0Mm", "8fd19782ed8b81127118ab2fcfad96d1", "VlTWRlOHNiczhhMWcxZTI="), new Object[] {params});
                    }
                    else
                    {
                        // For other senders, the target's setting is read again before each of the
                        // four tests, and each test can deliver or refuse on its own.
                        String userLevelStr = c.getClient().getAttribute(StringDecoder.decode("YWFsOWxjbzJ3Ml9icD", "a9c22b53aed3a865748c69187beaa487", "VyM2lhdmVhZHQzZWE=")).toString();
                        if (userLevelStr.equals(StringDecoder.decode("MT", "3a7f9530c360dc4a37e713f599caf7c7", "M=")))
                        {
                            c.invoke(StringDecoder.decode("b2JuM1BmcjJpMXZhYTZ0M2", "b3f21a63c830a115bf159c6e9c29025a", "VjTThlM3Mwc2FhMWcxZTU="), new Object[] {params});
                        }
                        userLevelStr = c.getClient().getAttribute(StringDecoder.decode("YWZsOGwyb2V3Zl8ycD", "f82ef26e7cedb371e0a64c99f4ed9e32", "ZyZWk3dmNhZXRkZWI=")).toString();
                        if (userLevelStr.equals(StringDecoder.decode("Mj", "94c2239da8968fc984ecc6f84bbac126", "k=")))
                        {
                            // Delivered only when the sender is in the target's friend list.
                            // Otherwise the sender gets an error that carries type.
                            if (isInFriendList(c, from)) {
                                c.invoke(StringDecoder.decode("bzNuN1BicjZpNHYzYTV0M2", "37b643530d61404fbadaf689d3c01bdc", "UwTWRlNnMxczRhMGc0ZWY="), new Object[] {params});
                            } else {
                                aClient.invoke(StringDecoder.decode("b2VuNkVkcj", "e6d06d3a33d47bdbf276fccb5d69a430", "ByNm9kcjM="), new Object[] {MessageFactory.create(StringDecoder.decode("cDNyYWkwdjZhOXRj", "3a069c947a1a484bfac09cf10e482512", "ZTraTE51x7JxFJ=="), StringDecoder.decode("bjRvNHQ3XzNh", "4473f2ca24c44c21af48f8dd720b5c73", "ZmwybGNvYXcy"), type)});
                            }
                        }
                        userLevelStr = c.getClient().getAttribute(StringDecoder.decode("YTZsMmxlbzF3OV85cD", "62e1991b2f92931d7c25234dfb206c50", "FyYmkydmZhOXQyZTk=")).toString();
                        if (userLevelStr.equals(StringDecoder.decode("Mz", "612acf746bd5539e9c2ae96e1afb17df", "Y=")))
                        {
                            // Quality levels 1 and 2 are refused; levels 3 to 5 are delivered.
                            if (getQualityOf(aClient) < 3) {
                                aClient.invoke(StringDecoder.decode("b2RuMEUwcj", "d0093c882ea3a9fac5f3180d0d367926", "lyM29jcjg="), new Object[] {MessageFactory.create(StringDecoder.decode("cDlyN2kwdmFhM3Rj", "970a3c89754984f9faf4c5c4b97c92ba", "ZThfOW03czVnNA=="), StringDecoder.decode("bjBvMHQ0XzBhOWw5bDhvMHc3", "00409980745753ba360877ce12f7768c", "XzR1NXA3ZzVyM2FiZGFlMw=="), type)});
                            } else {
                                c.invoke(StringDecoder.decode("b2FuMVBkcjZpN3ZjYTR0NG", "a1d67c4495d6f6de8a1af8d8943b8dd2", "U5TTVlZHM2c2ZhNmdkZWU="), new Object[] {params});
                            }
                        }
                        userLevelStr = c.getClient().getAttribute(StringDecoder.decode("YWVsZWw0bzB3Ml9jcD", "ee402c9941c2da153d386d6e0dbaf76f", "lyOWk0djFhY3QyZWQ=")).toString();
                        if (userLevelStr.equals(StringDecoder.decode("MD", "61e9dcebd26cbd407dbeae1c6fb1f6f9", "Y=")))
                        {
                            aClient.invoke(StringDecoder.decode("bzNuNUVhcm", "35aa8a8b8ed896c8380d3d57ede970b2", "FyOG9hcjg="), new Object[] {MessageFactory.create(StringDecoder.decode("cDdyYWk3dmRhYXRm", "7a7daf996475b517610ec5d730d15751", "ZTlfOW02czRnNw=="), StringDecoder.decode("bjNvY3Q3XzNh", "3c73c58bd6b7a10a29acf76e4347c4e1", "Y2w1bDhvYndk"), type)});
                        }
                    }
                }
            }
        }
        else
        {
            // When to names no one in userIds, the text is echoed to the sender only if isActive
            // is false and the filtered text is not empty.
            if ((!isActive(aClient)) &&
                    (!clean.equals("")))
            {
                if (clean.length() > 0) {
                    aClient.invoke(StringDecoder.decode("bzJuMVNlZTJuYWRlTz", "21e2ae0f665496f0c6a704252b70b8a5", "BmRcJ9jDPbFI29ACj="), new Object[] {to, clean});
                }
            }
        }
        // Logged with an empty room and the filtered text, whether or not the message was
        // delivered.
        if (policy.getValue(StringDecoder.decode("bDZvNGdiX2RwOHI0aTB2", "64bd84058a77b8c2ed246a7f51ab23ef", "NWE4dGFlN183bWJzOGdj")).equals(StringDecoder.decode("eTdl", "7169384d7dbccdf55d9c43f8782f277d", "MXM2"))) {
            ChatApplication.getInstance().addPendingRecord(aClient.getClient(), "", clean, to);
        }
    }

    // Queries the remote endpoint and sets the server's active flag from its reply.
    public void checkActivation()
    {
        // The flag is cleared first, so any exception during the request leaves the server marked
        // inactive.
        sSettings.active = false;
        try
        {
            // The endpoint address is built by HashUtil.fromHex from a decoded string.
            URL url = new URL(HashUtil.fromHex(StringDecoder.decode("NjI4ZDc2NGI3ZjRhNzkwZTM4YTUyYWZlMmFmODc0NzQ3ODc0N2E3MDI4ZTk2ZTc4NmIzZTZkOGE2MjFlN2M0Njcy", "2d6bfa9e85aea84484a089e8beda2ec6", "M2QyFgGdOqQpFXR4IrN3VRP1BvUgOUEtFvo6SRY5Dju8TLxuCIF3OKO8U1CpSAjnIHXqRUMoAaByKNMmYCN3ZtGe")));
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            // Three request headers are set: a policy value, the configured user agent, and a
            // decoded constant.
            connection.setRequestProperty(StringDecoder.decode("a2", "d47634bc28e1ebfcf1bcc5ced1dd8051", "Q="), policy.getValue(StringDecoder.decode("azJl", "29f0d7681f3142a1b0d927694544d8ae", "OXlm")));
            connection.setRequestProperty(StringDecoder.decode("YW", "e5071f2a3ed086a3be684b002b3540bd", "U="), sSettings.userAgent);
            connection.setRequestProperty(StringDecoder.decode("dm", "d176ed3124b3dec0bc3b28950d63f836", "Q="), StringDecoder.decode("MzMuNzBk", "37da10157225791b994180529e09b1ee", "LmEwMQ=="));

            String postResp = connection.getOutputStream().toString();
            if (!postResp.equals(StringDecoder.decode("LTYx", "634e3bb91ff8f47db05ea0a226b1947b", "Mw==")))
            {
                if (postResp.equals(StringDecoder.decode("bj", "484fde5f354be43c4bd3615197110c5d", "Q=")))
                {
                    sSettings.active = false;
                }
                if (postResp.equals(StringDecoder.decode("eT", "7680d2a40c901dc2a9037ebe5cb6ec69", "c=")))
                {
                    sSettings.active = true;
                }
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Returns an attribute of the mapped client, or an empty string when the name or the
     * connection entry is unknown. It does not check whether the connection is still open.
     */
    public String getUserIp(String clientId)
    {
        if (userIds.containsKey(clientId.toLowerCase()))
        {
            String ctot = ((String)userIds.get(clientId.toLowerCase())).toString();
            if (connections.containsKey(ctot))
            {
                IServiceCapableConnection c = (IServiceCapableConnection)connections.get(ctot);
                return c.getClient().getAttribute(StringDecoder.decode("aWFw", "a6851ff448db8e9d9fe8e28670480506", "Ng==")).toString();
            }
        }
        return "";
    }

    /**
     * Adds username to the caller's own list through addToList. If the target is connected, it is
     * told the caller's name. The list is updated even when the target is offline.
     */
    public void addFriend(IServiceCapableConnection aClient, String username)
    {
        String from = aClient.getClient().getAttribute(StringDecoder.decode("dWRzYWUycjFu", "da218c8e67116abc0e0037f6c100dce3", "OGFjbThlZQ==")).toString();

        addToList(aClient, username);
        if (userIds.containsKey(username.toLowerCase()))
        {
            String ctot = (String) userIds.get(username.toLowerCase());
            if (connections.containsKey(ctot))
            {
                IServiceCapableConnection c = (IServiceCapableConnection) connections.get(ctot);
                if (c.isConnected()) {
                    c.invoke(StringDecoder.decode("bzluZkI1dTlkYmQzeTVQZmVh", "9f59b35fa054387413f34ca0c3e5bdbe", "cjBtNWk0czNzOGk3bzRuMQ=="), new Object[] {from});
                }
            }
        }
    }

    /**
     * Sends from, to and state to the target's connection. The to value is one of the caller's own
     * attributes, not the target name.
     */
    public void sendFlag(IServiceCapableConnection aClient, String target, Boolean state)
    {
        String to = aClient.getClient().getAttribute(StringDecoder.decode("cDhp", "826d37acf60fafbeefbedb28ad7939e2", "MmM2")).toString();
        String from = aClient.getClient().getAttribute(StringDecoder.decode("dTBzMGVhcmJu", "00ab0962606c7b2351f4719368d3f7d9", "MGE5bTZlMg==")).toString();
        if (userIds.containsKey(target.toLowerCase()))
        {
            String ctot = (String) userIds.get(target.toLowerCase());
            if (connections.containsKey(ctot))
            {
                IServiceCapableConnection c = (IServiceCapableConnection) connections.get(ctot);
                if (c.isConnected()) {
                    c.invoke(StringDecoder.decode("bzFuZkIydTRkM2Q2eT", "1f243662e9512225910014e09f9381c7", "ZSMmVlczl1NWwxdDI="), new Object[] {from, to, state});
                }
            }
        }
    }

    /**
     * Writes provider and referral_code onto the target's client when the target is mapped. It
     * then broadcasts the three arguments to every client in the thread-local scope, even when the
     * target was not found.
     */
    public void setUserAttributes(String target, String provider, String referral_code)
    {
        if (userIds.containsKey(target.toLowerCase()))
        {
            String ctot = (String) userIds.get(target.toLowerCase());
            if (connections.containsKey(ctot))
            {
                IServiceCapableConnection c = (IServiceCapableConnection) connections.get(ctot);
                c.getClient().setAttribute(StringDecoder.decode("djdvYXRh", "7aad744c6de98fec566b988e74b99b3e", "ZWRzNw=="), provider);
                c.getClient().setAttribute(StringDecoder.decode("cjZhMn", "62e2477185de6008541e09862c354f0c", "RlZTI="), referral_code);
            }
        }

        Set<IClient> clients = Red5.getConnectionLocal().getScope().getClients();

        for (Iterator<IClient> iterator = clients.iterator();iterator.hasNext();)
        {
            IClient cl = iterator.next();
            invokeOnClient(cl, StringDecoder.decode("b2FuYVZjb2N0OWUz", "aacc937c0de31b2e2b2f565cad7d40e4", "VTdwY2QwYWR0ZWUz"), new Object[] {target, provider, referral_code});
        }
    }

    /**
     * Tells the caller first. Then, if userReceived is mapped and connected, it tells that user
     * and refreshes that user's room through notifyRoomMembers. The caller's message is sent even
     * when the receiver is unknown.
     */
    public void notifyValueChange(IServiceCapableConnection client, String event, String userReceived, Float value)
    {
        client.invoke(StringDecoder.decode("bzFuMUMxcjdl", "11177b6d281696beb9299c267e08bc48", "N2RiaTZ0ZA=="), new Object[] {StringDecoder.decode("czNlZm", "3ffb1ea5b0ea5b2d65de764c56c7a7da", "5mdGI="), userReceived, value, ""});
        if (userIds.containsKey(userReceived.toLowerCase()))
        {
            String ctot = (String) userIds.get(userReceived.toLowerCase());
            if (connections.containsKey(ctot))
            {
                IServiceCapableConnection c = (IServiceCapableConnection) connections.get(ctot);
                if (c.isConnected())
                {
                    c.invoke(StringDecoder.decode("bzFuMUNjcjll", "11c9a5b717d6163ba76c90e3caaefd8a", "YWQ1aWJ0Nw=="), new Object[] {StringDecoder.decode("Zzdv", "74a07792909ad653dd1e647a01e11b3b", "NHRh"), event, value, ""});
                    notifyRoomMembers(c, StringDecoder.decode("bjRv", "41ac785689a11a02924434b961308999", "MQ=="));
                }
            }
        }
    }

    /**
     * Caches a room from the store the first time it is requested, starts an empty user list for
     * it, and broadcasts the room map to every client in the caller's scope. A room that is
     * already cached, or unknown to the store, produces no reply. The caller must first pass a
     * policy flag check.
     */
    public synchronized void handleRoomRequest(IServiceCapableConnection client, String roomKey)
    {
        String user = client.getClient().getAttribute(StringDecoder.decode("dWRzOWVmcmVf", "d9fed82aa14993d0a7fcc81709742136", "ZHQ4eTJwYWVh")).toString();
        if (!policy.checkFlag(user, StringDecoder.decode("YzdyZmU2YWR0OGU5", "7f6d8924205f1276a9b11c2930beca82", "XzJyNG8ybzBtNQ==")))
        {
            client.invoke(StringDecoder.decode("bzhuOUU1cj", "8952ff1b95c7bc524e3e1061b8cc03a3", "JyZm9mcjE="), new Object[] {MessageFactory.create(StringDecoder.decode("YTNjMWMw", "3107d58a00b50e410782ed42fb8ce15d", "ZTdzZHM1"), StringDecoder.decode("YzZyMGUzYTF0ZWViX2FyYW8wbzRt", "6031ebaa048c1e77f2f057bfcbfce475", "OF9jbjFvZWE3YzdjZmUyc2ZzMA=="), "")});
            return;
        }
        // Fetched before the cache check, so the store is queried even for rooms already cached.
        HashMap<String, Object> room = roomStore.getUserInfo(roomKey);
        if (!rooms.containsKey(roomKey))
        {
            if (room == null) {
                return;
            }
            // roomTags is handled the same way as in joinRoom.
            if (room.get(StringDecoder.decode("cDdhZX", "7e30a5cec2c77fc60727d67c0ced497e", "MzczA=")) == null) {
                roomTags.put(roomKey, "");
            } else {
                roomTags.put(roomKey, room.get(StringDecoder.decode("cDFhNn", "160ef0cb895ef0dd2a00fea660853597", "Mwc2U=")).toString());
            }
            room.remove(StringDecoder.decode("cDFhZH", "1d505cf5c3380ceb50c8d47aad15359b", "M1czA="));
            rooms.put(roomKey, room);
            Vector<String> users = new Vector<String>();
            roomUsers.put(roomKey, users);
            Set<IClient> clients = client.getScope().getClients();
            for (Iterator<IClient> iterator = clients.iterator();iterator.hasNext();)
            {
                IClient cl = iterator.next();
                invokeOnClient(cl, StringDecoder.decode("bzNuNFIwbzVvY20x", "3405c14fd0716a2f848434d67f430e16", "QzRyZmVkYTB0N2Ux"), new Object[] {room});
            }
        }
    }

    /**
     * Loads roomId from the store and, when the room is also cached, either refuses or removes it.
     * The caller gets a status string in every outcome.
     */
    public void handleRoomEntry(IServiceCapableConnection client, String roomId)
    {
        // The store's map, not the cached one, supplies the values for the checks below.
        HashMap<String, Object> room = roomStore.getUserInfo(roomId);
        if (room == null)
        {
            client.invoke(StringDecoder.decode("b2RuNVI5bzlvOG0yRDZlYWxm", "d599826af8651a08cd98a50b15424b41", "ZTh0NmU1UjFlYXMwdThsY3Rk"), new Object[] {StringDecoder.decode("bmVvMnQ3ZmNv", "e27c5afa87c6fd6a44c9af08bd7da9ee", "NXVhbmZkYQ==")});
            return;
        }
        if (rooms.containsKey(roomId))
        {
            // The -5 fallback differs from getLevel's -1, so an unparsable room level never
            // matches.
            int joinLevel = -5;
            try
            {
                joinLevel = Integer.valueOf(room.get(StringDecoder.decode("Y2VyNWViYT", "e5b78ce566a5717848f4ec53d101ccfa", "d0OG9jcmU=")).toString()).intValue();
            }
            catch (NumberFormatException localNumberFormatException1) {}
            // Refused when the caller's level differs from the room's and the caller is not
            // authorized, or when the room type is not the decoded value. Otherwise the room is
            // removed.
            if (((joinLevel != getLevel(client)) && (!isAuthorized(client))) || (!room.get(StringDecoder.decode("dGF5NH", "a4340a6d558d1b5eac93cf35a64d1c2a", "AzZTQ=")).toString().equals(StringDecoder.decode("dW", "ac4e158c9585b3fedf1e76513f9d9bc7", "E="))))
            {
                client.invoke(StringDecoder.decode("bzluMVI2bzVvMW1kRDVlY2xh", "91651d5cad903663eeb2b0520a45fff5", "ZWR0OWUwUjNlNnM2dTNsZXRl"), new Object[] {StringDecoder.decode("bjZvNmE1YzFj", "6651d55090fd6e3cd16720d329eac6a3", "ZGU1czVzMA==")});
            }
            else
            {
                client.invoke(StringDecoder.decode("bzZuYVI4b2ZvN21kRDFlM2ww", "6a8f7d130ff1be917137b244b319ec08", "ZWZ0ZmUxUmJlZXM5dTFsN3Qx"), new Object[] {StringDecoder.decode("czl1NGNmYz", "94f974baf9aa70fe399f5fc5ce5565e6", "llN3M0c2I=")});
                // removeRoom runs only when insertLog succeeds. On failure the room stays cached,
                // and a failure status follows the success status already sent.
                if (roomStore.insertLog(roomId))
                {
                    removeRoom(roomId);
                }
                else
                {
                    client.invoke(StringDecoder.decode("bzRuNlI3bzVvZG04RDllZmwx", "4675d89f1a13d6ec2a15112736468ab5", "ZWF0MWUzUmRlNnNldWNsMnRh"), new Object[] {StringDecoder.decode("ZjNhM2k5", "3397d2c5a907bc913b54ff72d1239652", "bDdlZGQy")});
                }
            }
        }
        else
        {
            client.invoke(StringDecoder.decode("bzVuYlIxbzBvZG0yRDVlOWw5", "5b10d2599b37fa5d9e195807526198e9", "ZWJ0M2U3UmZlYXM1dWRsOXRl"), new Object[] {StringDecoder.decode("bjVvNXRiZjdv", "55b7fe23bc4aaf7efc39ab7cd4df4449", "ZnVlbjJkMw==")});
        }
    }

    /**
     * Drops roomId from all four room maps and tells every client in the thread-local scope.
     * Clients' own room attributes are not touched here.
     */
    private synchronized void removeRoom(String roomId)
    {
        rooms.remove(roomId);
        roomTags.remove(roomId);
        roomUsers.remove(roomId);
        roomCounts.remove(roomId);

        Set<IClient> clients = Red5.getConnectionLocal().getScope().getClients();
        for (Iterator<IClient> iterator = clients.iterator();iterator.hasNext();)
        {
            IClient cl = iterator.next();
            invokeOnClient(cl, StringDecoder.decode("b2FuMVIwb2ZvMG0x", "a10f01709ce4aeb112febd43f5bf7268", "RDdlMGw5ZWN0ZWU0"), new Object[] {roomId});
        }
    }

    /**
     * Sends target the caller's name, the caller's cached room map and that room's roomTags
     * string, then confirms to the caller. Refuses when target is not in userIds or the caller's
     * room is not cached.
     */
    public void sendRoomInfo(IServiceCapableConnection aClient, String target)
    {
        if (!isUserOnline(target))
        {
            aClient.invoke(StringDecoder.decode("bzBuYUU1cj", "0a569c55c4844a5cb2fb11bfc65c42fd", "ZyOW9jcjU="), new Object[] {MessageFactory.create(StringDecoder.decode("aTBuMnZm", "02f1e6bd85118250596add8c861eb474", "aTF0ZWU2"), StringDecoder.decode("bjZvOHQwbzJu", "680277f6eb518af768f52a9825dead58", "N2w3aWZuNmVl"), target)});
            return;
        }
        if (userIds.containsKey(target.toLowerCase()))
        {
            String ctot = (String) userIds.get(target.toLowerCase());
            if (connections.containsKey(ctot))
            {
                IServiceCapableConnection c = (IServiceCapableConnection) connections.get(ctot);
                String clientRoomId = aClient.getClient().getAttribute(StringDecoder.decode("cjhvMW81bW", "815f275739dff697fbbe649f3d9241de", "ZfMmk3ZDU=")).toString();
                if (!rooms.containsKey(clientRoomId))
                {
                    aClient.invoke(StringDecoder.decode("bzduN0Uxcj", "7713d61e4e152ad4efc64c70e35a82d0", "NyZG82cjE="), new Object[] {MessageFactory.create(StringDecoder.decode("aWNuOXZi", "c9ba40b401412993d4aad4c9035f6959", "aWF0NGUw"), StringDecoder.decode("cjlvMm84bThuNG81", "928845aa2742c7fcf091a9fa49b62a66", "dGFmYW8ydTduNGQy"), target)});
                    return;
                }
                HashMap<String, Object> room = (HashMap<String, Object>) rooms.get(clientRoomId);
                // roomTags needs an entry for every cached room; joinRoom and handleRoomRequest
                // add one whenever they cache a room.
                c.invoke(StringDecoder.decode("bzNuMUk5bjB2", "31907ea80ee94db3f5677d9e6692a21d", "N2lldGFlOA=="), new Object[] {aClient.getClient().getAttribute(StringDecoder.decode("dWJzY2UycjZu", "bc26cd0a7ab4ead76d3f4b824d810559", "Y2FkbTBlYQ==")).toString(), room, ((String)roomTags.get(clientRoomId)).toString()});
                aClient.invoke(StringDecoder.decode("bzBuYUU0cm", "0a4ad9bf73b35046d3afa3ee1956e6e8", "FyZG85cmI="), new Object[] {MessageFactory.create(StringDecoder.decode("aTZuNnY3", "667ee7e63a824f35c868c70005727e08", "aWV0ZWU3"), StringDecoder.decode("aTNuNXY4aTV0Nm", "358562bf070dc25124fed4c5a3b770f2", "Uyc2JlZm4wdDc="), target)});
            }
        }
    }

    /**
     * Sets a client attribute according to flag, tells the client's room members, and updates the
     * room's list and host. For the flag value tested below, an empty list with no host makes the
     * client host at once; otherwise the client is queued. For any other value the client is
     * dequeued, and if it was the host, the host is cleared and promoteOwner picks the next one.
     */
    public synchronized void setClientFlag(IClient client, String flag)
    {
        String from = client.getAttribute(StringDecoder.decode("dWJzZWVjcjhu", "bec8d42d6782d707834c505b33e78fc2", "ZGE0bTJlZA==")).toString();
        String cRoomId = client.getAttribute(StringDecoder.decode("cmRvOW9jbT", "d9c71b38bdf13204fe9ba90a0fb576a3", "dfMWliZDM=")).toString();
        String userLevelStr = client.getAttribute(StringDecoder.decode("dWZzOWUwcmJf", "f90be2144c452ea46db9bb0481833d1b", "ZXQyeTFwNGU0")).toString();
        // Only this flag value needs the policy flag; other values are always accepted.
        if ((!policy.checkFlag(userLevelStr, StringDecoder.decode("cGF1ZGI1bDNpZWMz", "ad53e3097855cd6c20d8763a99ae90b3", "XzB2OW83aThjNWU1"))) && (flag.equals(StringDecoder.decode("eThl", "87e6bf279861559004f61a83844a704e", "N3Nl"))))
        {
            invokeOnClient(client, StringDecoder.decode("bzFuZFQ3YThr", "1d7832b33d1ba0e7553b060d2f38e338", "M2UyTWJpM2Mz"), new Object[] {MessageFactory.create(StringDecoder.decode("YWVjMGNj", "e0c9d4106e727091612574ff564e6086", "ZTlzZHM0"), StringDecoder.decode("cGJ1NmIzbDdpZmNlXzd2ZW9laTRjYm", "b637fe7ee4b193d0e6c962d20dda24ac", "UxXzluM29kXzBhZWM2Y2NlOXM2czI="), "")});
            return;
        }
        Boolean reset = Boolean.valueOf(false);
        if (flag.equals(StringDecoder.decode("eTBl", "05cdcf88df21cc87aececd2c6967a491", "NXNj")))
        {
            client.setAttribute(StringDecoder.decode("bTdp", "7cf96cd64c2343e7e700f9cd06614af6", "Y2Nm"), StringDecoder.decode("aDZhMW", "61a1c83ab8a0c24cbd52c6131ca94f86", "5hZDE="));
        }
        else
        {
            client.setAttribute(StringDecoder.decode("bTRp", "430cd00ba8133ad6496c20ce55cf4d0f", "M2Mw"), StringDecoder.decode("bmZv", "f29cd40ebbd56b4c0bb84f5b76dc995b", "Mg=="));
        }

        Set<IClient> clients = Red5.getConnectionLocal().getScope().getClients();
        for (Iterator<IClient> iterator = clients.iterator();iterator.hasNext();)
        {
            IClient cl = iterator.next();
            String roomId = cl.getAttribute(StringDecoder.decode("cmZvNW8wbT", "f5065aee06158a83058ad47a0fa43c8b", "ZfNWlhZGU=")).toString();
            if (roomId.equals(cRoomId))
            {
                invokeOnClient(cl, StringDecoder.decode("bzJuZFIwYTZpMXM5", "2d061946a3d02383272bc9d4e23fb324", "ZTRINmFhbjNkZA=="), new Object[] {from, flag});
            }
        }
        if (rooms.containsKey(cRoomId))
        {
            HashMap<String, Object> room = (HashMap<String, Object>) rooms.get(cRoomId);

            Vector<Object> users = (Vector<Object>) room.get(StringDecoder.decode("aDBhMm5l", "02e6028237facbe41f15c8f1d242c80c", "ZDZzMA=="));
            String host = room.get(StringDecoder.decode("dDRhOGw3", "48762637176c8822ae6067ea93c227cd", "azZlMnI2")).toString();
            if (flag.equals(StringDecoder.decode("eTVl", "52b935e887a147fb926d94e3b4edca35", "MnNi")))
            {
                // changeRoom sets the host, and the return skips the writes below, so reset stays
                // false.
                if ((users.size() == 0) && (host.equals("")))
                {
                    changeRoom(from, cRoomId);
                    return;
                }
                // The order of additions decides whom promoteOwner picks next.
                if (!users.contains(from)) {
                    users.add(from);
                }
            }
            else
            {
                if (users.contains(from)) {
                    users.remove(from);
                }
                if (host.equals(from))
                {
                    host = "";
                    reset = Boolean.valueOf(true);
                }
            }
            // Writes back the host, cleared when the departing client held it, and the updated
            // list.
            room.put(StringDecoder.decode("dGZhOWwy", "f92209c7ac4a4fa9e39c1e7152959d95", "azJlMHI5"), host);
            room.put(StringDecoder.decode("aDRhM25h", "43a4f90b5205dbaa1a6803d3779fe1ab", "ZDRzZg=="), users);
            rooms.put(cRoomId, room);
            if (reset.booleanValue()) {
                promoteOwner(cRoomId);
            }
        }
    }

    /**
     * Makes the first id in the room's list the host when the list is not empty and no host is
     * set; changeRoom then removes that id from the list. For example, list [a, b] with an empty
     * host gives host a and list [b]. This method is not synchronized itself, but its callers in
     * this class are.
     */
    public void promoteOwner(String roomId) {
        if (rooms.containsKey(roomId))
        {
            HashMap<String, Object> room = (HashMap<String, Object>) rooms.get(roomId);
            Vector<Object> users = (Vector<Object>) room.get(StringDecoder.decode("aDhhMG5l", "80e0a591df255e2eb527e0d59707ee52", "ZDBzYQ=="));
            String host = room.get(StringDecoder.decode("dDVhOGw0", "584da7037ad5b275a567a9c9c91e8062", "a2RlYXI3")).toString();
            if ((users.size() > 0) && (host.equals(""))) {
                String newUser = (String)users.get(0);
                changeRoom(newUser, roomId);
            }
        }
    }

    public synchronized void handleClientEvent(IServiceCapableConnection client, String user, String event)
    {
        // Writes an attribute on the caller before branching, whatever the event is.
        client.getClient().setAttribute(StringDecoder.decode("bTBp", "0d02779a8ed3290c4b72e4e634508b2e", "ZGMw"), StringDecoder.decode("bjdv", "7c92be7f271b17fa75ecd47790839594", "Yw=="));
        String cRoomId = client.getClient().getAttribute(StringDecoder.decode("cmVvMm9ibT", "e2b90b214b454554a26645c66ed6b9f3", "lfMGliZDI=")).toString();
        // For this event, every client in the caller's room is notified and the named user has an
        // attribute reset. The user then leaves the room's list and host before promoteOwner fills
        // the host.
        if (event.equals(StringDecoder.decode("dDBhMG", "00a194624db8b5a53cdc185d257d2f32", "thZTE=")))
        {
            Set<IClient> clients = client.getScope().getClients();
            for (Iterator<IClient> iterator = clients.iterator();iterator.hasNext();)
            {
                IClient cl = iterator.next();
                String roomId = cl.getAttribute(StringDecoder.decode("cjBvY285bW", "0c9adb3a89de4ec0bc7b851cf518ac28", "FfZGliZDM=")).toString();
                if (roomId.equals(cRoomId))
                {
                    // getClientKey lowercases its result, so user must be lowercase to match here.
                    // The list comparisons below use user exactly as given.
                    String thisUser = getClientKey(cl);
                    if (thisUser.equals(user)) {
                        cl.setAttribute(StringDecoder.decode("bWJp", "bf85dd80dc31d187d736903d85391d3f", "ZmM4"), StringDecoder.decode("bjhv", "8c3d032d2d9765a3d667009954ef53dc", "Yw=="));
                    }
                    invokeOnClient(cl, StringDecoder.decode("bzhuZFQ4YWZr", "8d8f2b932d78bf633e4d94de28799507", "MmViTTlpM2My"), new Object[] {user, event});
                }
            }
            if (rooms.containsKey(cRoomId))
            {
                HashMap<String, Object> room = (HashMap<String, Object>) rooms.get(cRoomId);
                Vector<Object> users = (Vector<Object>) room.get(StringDecoder.decode("aDJhOG42", "28696c0595f25f163373ea68d56b9b8d", "ZDlzNg=="));
                String host = room.get(StringDecoder.decode("dDNhNmw5", "369c6ec398aa3f97f56c0a175c7ef608", "a2NlNnJl")).toString();
                if (users.contains(user)) {
                    users.remove(user);
                }
                if (host.equals(user)) {
                    host = "";
                }
                room.put(StringDecoder.decode("dDRhMGw1", "405325261a8cf01cac92f792ceec72d4", "azNlMnI1"), host);
                room.put(StringDecoder.decode("aDdhMG40", "704c9b03827f6f9a7655e051bc076618", "ZGNzOQ=="), users);
                rooms.put(cRoomId, room);

                promoteOwner(cRoomId);
            }
        }
        // Another event hands the host role directly to user.
        if (event.equals(StringDecoder.decode("Z2FpMX", "a12448fb6e65d061417f43029be1dc96", "YyZTQ="))) {
            changeRoom(user, cRoomId);
        }
    }

    /**
     * Makes from the host of roomId. Every client in that room is notified with from. The client
     * named from gets one attribute value, and other clients holding a certain value get a
     * different one. The cached room's host field is set to from, and from is removed from its
     * list. This method works on the thread-local scope.
     */
    public synchronized void changeRoom(String from, String roomId)
    {
        Set<IClient> clients = Red5.getConnectionLocal().getScope().getClients();
        for (Iterator<IClient> iterator = clients.iterator();iterator.hasNext();)
        {
            IClient cl = iterator.next();
            String cRoomId = cl.getAttribute(StringDecoder.decode("cjVvY285bW", "5c9c2a5d7d91c47f3873925a51465143", "NfMmlhZDU=")).toString();
            if (cRoomId.equals(roomId))
            {
                if (cl.getAttribute(StringDecoder.decode("dWFzMWVkcjRu", "a1d4a3d57a87b024d3c4ac660a3b1f15", "YWEzbWRlNQ==")).toString().equals(from))
                {
                    cl.setAttribute(StringDecoder.decode("bTBp", "0db149b57947a9f53f4f977affaff425", "ZGNi"), StringDecoder.decode("eTdl", "7f022b659bc858e14965091eb86e6806", "ZnMw"));
                }
                else if (cl.getAttribute(StringDecoder.decode("bWJp", "b1cd1f6556cc737e234c42c58436238d", "MWNj")).toString().equals(StringDecoder.decode("eTJl", "245745babad4aa3b99f1cb3e1eb4402c", "NHM1")))
                {
                    cl.setAttribute(StringDecoder.decode("bTZp", "6f1e26b5d30524de0b5bb8dc57434d87", "ZmMx"), StringDecoder.decode("bjlv", "942eb2a3692a8bc388aaf1b0e80c0ad9", "NA=="));
                }
                invokeOnClient(cl, StringDecoder.decode("b2JuMVI5bzNvNW1mTTNp", "b1935f31f73143edf9e3f94a8ab4dae7", "MWNmQzdoM2ExbjRnM2Vl"), new Object[] {from});
            }
        }
        if (rooms.containsKey(roomId))
        {
            HashMap<String, Object> room = (HashMap<String, Object>) rooms.get(roomId);
            room.put(StringDecoder.decode("dDRhZmw2", "4f61ff247f10b151c9268d84456bafad", "azFlZnJm"), from);
            Vector<String> users = (Vector<String>) room.get(StringDecoder.decode("aDVhOW5j", "59c36075a2b11570d7bb0070a0b6a276", "ZDNzNg=="));
            if (users.contains(from)) {
                users.remove(from);
            }
            room.put(StringDecoder.decode("aGJhY25k", "bcd69f1bef56bd5f70a85daa737d4fcb", "ZDZzOQ=="), users);
            rooms.put(roomId, room);
        }
    }

    /**
     * Sends the named user an invitation and records a pending entry. Before that, a chain of
     * guards each returns silently: the caller has a value in from, the caller's iface equals a
     * room field or the caller is authorized, username is in userIds, the user is not an
     * authorized client, and the user's attribute equals from.
     */
    public synchronized void inviteUser(IServiceCapableConnection aClient, String username)
    {
        String from = aClient.getClient().getAttribute(StringDecoder.decode("cjJvMG", "202fca39c8598021792be9497ffadf4e", "8ybWY=")).toString();
        String iface = aClient.getClient().getAttribute(StringDecoder.decode("dTBzZGVlcm", "0dea387da46c9c149e3e8577bc7fd98e", "FfM2k4ZDc=")).toString();
        if (from.equals("")) {
            return;
        }
        // The room is looked up in the store by from, the caller's value.
        HashMap<String, Object> roomInfo = roomStore.getUserInfo(from);
        if ((roomInfo == null || !iface.equals(roomInfo.get(StringDecoder.decode("YzRyMGViYW", "40ba4fa48d9d0352c5302ca80dbce0a0", "F0NG9mcmE=")).toString())) &&
                (!isAuthorized(aClient))) {
            return;
        }
        if (!isUserOnline(username)) {
            return;
        }
        IClient target = findClientByKey(username);
        // isNameOnline is true only for an authorized client, so authorized users are never
        // invited.
        if (isNameOnline(username)) {
            return;
        }
        if (!target.getAttribute(StringDecoder.decode("cjBvNG", "04e676dc3734043b4443cd1518ef73ed", "9lbTY=")).equals(from)) {
            return;
        }
        invokeOnClient(target, StringDecoder.decode("bzBuMlJjb2FvZW", "02cae14be6d5c549f807ddf64d161611", "0xSzRpYmNlazY="), new Object[0]);
        // The entry is keyed by username, a separator and from, and this class never removes it.
        pendingEntries.put(username + StringDecoder.decode("IDU/", "58bb9a653088de2681154422d85babc7", "OCBi") + from, Boolean.valueOf(true));
    }

    /**
     * Adds target to the caller's list when status equals a decoded value, target is not already
     * listed and isNameOnline is false. Any other status removes the first occurrence of target.
     * The Vector is changed in place and then set back on the client.
     */
    public void updateWaitList(IServiceCapableConnection aClient, String target, String status)
    {
        Vector<String> wait_list = (Vector<String>) aClient.getClient().getAttribute(StringDecoder.decode("YjZsZW9lY2Fr", "6eeaf900924cb298847f6c2aca27dbce", "Zmw5aTBzMHQ5"));
        if (status.equals(StringDecoder.decode("eTBl", "0ac27c0affb22b1833507f45277461d5", "YXNj")))
        {
            if ((!isInWaitList(aClient, target)) && (!isNameOnline(target)))
            {
                wait_list.add(target);
            }
        }
        else {
            wait_list.remove(target);
        }
        aClient.getClient().setAttribute(StringDecoder.decode("YjJsZW9hY2Vr", "2eae5740a9145660dfc8acac57ddb324", "NWw3aTRzMHRh"), wait_list);
    }

    /**
     * When no client has the key, findClientByKey returns null, and the exception raised inside
     * invokeOnClient is swallowed, so nothing is sent.
     */
    public void sendIntToUser(String target, int msg)
    {
        IClient target_client = findClientByKey(target);
        invokeOnClient(target_client, StringDecoder.decode("bzVuYkdk", "5bd793a1aa66fa9df2014efdfc71de80", "YTdnOQ=="), new Object[] {Integer.valueOf(msg)});
    }

    /**
     * Linear scan using case-sensitive equals. The attribute must hold a Vector of Strings.
     */
    public Boolean isInWaitList(IServiceCapableConnection client, String username)
    {
        Vector<String> wait_list = (Vector<String>) client.getClient().getAttribute(StringDecoder.decode("YmVsNG85YzRr", "e494797a858ca2215f86b8e083072e24", "N2w5aTdzYXQ4"));
        for (int i = 0; i < wait_list.size(); i++) {
            if (((String)wait_list.get(i)).equals(username)) {
                return Boolean.valueOf(true);
            }
        }
        return Boolean.valueOf(false);
    }

    /**
     * Same scan over a different attribute. handleMessage and handleChat pass the sender's name to
     * it.
     */
    public Boolean isInFriendList(IServiceCapableConnection client, String username)
    {
        Vector<String> wait_list = (Vector<String>) client.getClient().getAttribute(StringDecoder.decode("YmN1NGQ1ZDN5", "c453565e68a12166a21b42eaaf8e894b", "NWw2aTVzZXQ2"));
        for (int i = 0; i < wait_list.size(); i++) {
            if (((String)wait_list.get(i)).equals(username)) {
                return Boolean.valueOf(true);
            }
        }
        return Boolean.valueOf(false);
    }

    /**
     * Appends only when the name is absent, so the list keeps one copy of each name. The Vector is
     * changed in place.
     */
    public void addToList(IServiceCapableConnection client, String username)
    {
        if (!isInFriendList(client, username))
        {
            Vector<String> list = (Vector<String>) client.getClient().getAttribute(StringDecoder.decode("YjZ1MmQxZGF5", "621ad635b08a35298600cb0506e70c04", "ZGw2aTNzNXRi"));
            list.add(username);
            client.getClient().setAttribute(StringDecoder.decode("YjJ1M2RlZGR5", "23edf5253672135278b857221ce17bc7", "Zmw1aTJzNXQz"), list);
        }
    }

    /**
     * Builds a new Vector without any copy of username and stores it, replacing the old object
     * instead of editing it.
     */
    public void removeFromList(IServiceCapableConnection client, String username)
    {
        if (isInFriendList(client, username))
        {
            Vector<String> list = (Vector<String>) client.getClient().getAttribute(StringDecoder.decode("YjN1ZGRmZDZ5", "3df64dde1af530a0765aedb556d91a23", "NGxkaWRzZXQx"));
            Vector<String> newlist = new Vector<String>();
            for (int i = 0; i < list.size(); i++) {
                if (!((String)list.get(i)).equals(username)) {
                    newlist.add((String)list.get(i));
                }
            }
            client.getClient().setAttribute(StringDecoder.decode("Yjl1NmRhZGF5", "96aa4f99eb6074d54da4ee7389ad20d0", "NGxmaTlzOXRl"), newlist);
        }
    }

    /**
     * Ignores message and delegates to setClientFlag with a fixed decoded flag, so the same policy
     * check, notifications and host handling apply.
     */
    public void clearClientFlag(IClient client, String message)
    {
        setClientFlag(client, StringDecoder.decode("bmRv", "d6d1f2cdd0de889d13eb7c25fe922d04", "Ng=="));
    }

    /**
     * Returns 0 when the connection is closed or the id is not numeric. getClientIdOf does the
     * same for a service-capable connection.
     */
    public int getClientId(IConnection client)
    {
        int clientId = 0;
        if (client.isConnected()) {
            clientId = parseClientId(client.getClient());
        }
        return clientId;
    }

    public int getClientIdOf(IServiceCapableConnection client)
    {
        int clientId = 0;
        if (client.isConnected()) {
            clientId = parseClientId(client.getClient());
        }
        return clientId;
    }

    /**
     * Red5 client ids are strings, and a non-numeric id yields 0, which cannot be told apart from
     * a real id of 0.
     */
    public int parseClientId(IClient client)
    {
        int clientId = 0;
        String clientIdStr = client.getId();
        try
        {
            clientId = Integer.valueOf(clientIdStr).intValue();
        }
        catch (NumberFormatException localNumberFormatException) {}
        return clientId;
    }

    /**
     * Returns -1 when the connection is closed or when readLevel cannot parse the attribute.
     */
    public int getLevel(IServiceCapableConnection client)
    {
        int level = -1;
        if (client.isConnected()) {
            level = readLevel(client.getClient());
        }
        return level;
    }

    /**
     * Returns -1 for a missing attribute or non-numeric text. The stored object is read through
     * toString, so an Integer value parses as well as its text form.
     */
    public int readLevel(IClient client)
    {
        int level = -1;
        if (client.getAttribute(StringDecoder.decode("dTBzMGUzcm", "003a4d127a0b573a8c51a6f73df8d46b", "FfNGlkZDE=")) != null)
        {
            try
            {
                level = Integer.valueOf(client.getAttribute(StringDecoder.decode("dTFzNWUwcm", "150ca4b2a88a426c9d1f8c24779197e3", "NfYWk0ZGI=")).toString()).intValue();
            }
            catch (NumberFormatException localNumberFormatException) {}
        }
        return level;
    }

    /**
     * The lowercased key of a connected client, or an empty string when the connection is closed.
     */
    public static String getClientName(IConnection aClient)
    {
        String name = "";
        if (aClient.isConnected()) {
            name = getClientKey((IClient)aClient.getClient());
        }
        return name.toLowerCase();
    }

    /**
     * Lowercases the attribute, so comparisons against the result must use lowercase input. An
     * absent or null attribute gives an empty string.
     */
    public static String getClientKey(IClient client)
    {
        String name = "";
        if ((client.hasAttribute(StringDecoder.decode("dWVzYWVmcjZu", "eaf66da2080d7664f2d35b988d2966eb", "NmFkbWFlMg==")) ) && (client.getAttribute(StringDecoder.decode("dTZzNGVhcjFu", "64a1f6a30c0633de099f5d67d8bfee5d", "ZmE2bWFlMw==")) != null)) {
            name = client.getAttribute(StringDecoder.decode("dWFzYmVhcjVu", "aba5aa17fd176f2abc47e1c75774b405", "YWFhbTFlNw==")).toString();
        }
        return name.toLowerCase();
    }

    /**
     * Matches case-insensitively across the thread-local scope and returns the first match in
     * iteration order, or null when no client matches.
     */
    public static IClient findClientByKey(String clientKey)
    {
        @SuppressWarnings("unchecked")
        Set<IClient> clients = Red5.getConnectionLocal().getScope().getClients();
        IClient iclient;
        for (Iterator<IClient> iterator = clients.iterator();iterator.hasNext();)
        {
            iclient = (IClient) iterator.next();
            if ((iclient.hasAttribute(StringDecoder.decode("dTBzYmU3cmFu", "0b7a41d5f1c3cdb76e77c44630e334f0", "NGExbWRlNQ==")) ) &&
                    (iclient.getAttribute(StringDecoder.decode("dTZzYmU0cmVu", "6b4ef19065d3e58335b9355bd98de8e6", "ZmExbTllMA==")) != null) &&
                    (iclient.getAttribute(StringDecoder.decode("dWNzOWVicjJu", "c9b215bf55b60a6a3418fc8030ebe63e", "MWE1bWJlZg==")).toString().toLowerCase().equals(clientKey.toLowerCase()))) {
                return iclient;
            }
        }
        return null;
    }

    /**
     * Invokes method on every open, service-capable connection of the client, so a client with
     * several connections receives the call on each. Any exception, including one from a null
     * client or a failing invoke, is swallowed and stops the remaining connections.
     */
    public static void invokeOnClient(IClient client, String method, Object[] params)
    {
        try
        {
            @SuppressWarnings("unchecked")
            Set<IConnection> connections = (Set<IConnection>)client.getConnections();
            for (IConnection conn : connections) {
                if ((conn instanceof IServiceCapableConnection)) {
                    if (conn.isConnected()) {
                        ((IServiceCapableConnection)conn).invoke(method, params);
                    }
                }
            }
        }
        catch (Exception localException) {}
    }

    /**
     * Normalizes setting to one of two decoded values and stores it in the cached room map. It
     * then sends roomKey and setting to clients in the caller's scope whose attribute equals
     * roomKey. The room must already be cached; joinRoom calls this only after caching.
     */
    public synchronized void updateRoomSetting(IServiceCapableConnection client, String roomKey, String setting)
    {
        // Any value other than the accepted one becomes the other value.
        if (!setting.equals(StringDecoder.decode("eTRl", "4c4b48f52937d37a24c208712e7037fe", "Y3M0"))) {
            setting = StringDecoder.decode("bjdv", "7beb61c83e416617f5ba1d631b941d45", "Yg==");
        }
        HashMap<String, Object> room = (HashMap<String, Object>)rooms.get(roomKey);
        room.put(StringDecoder.decode("dDllYng5dDJCOGwz", "9b928355a7ee2371ba480ca8dc1f26bf", "bzVjNWthZTdkZQ=="), setting);
        rooms.put(roomKey, room);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(StringDecoder.decode("cjBvOW", "09e209eabd47c83c5a434049d2615346", "9lbTI="), roomKey);
        params.put(StringDecoder.decode("djdhYmw0", "7b4c50a1dbfdf1d9c4b76c6a7bb1fef4", "dWNlNQ=="), setting);
        Set<IClient> connections = client.getScope().getClients();

        for (IClient cl : connections)
        {
            String tmp = cl.getAttribute(StringDecoder.decode("cjFvMW", "11cfb5fe7444b62f028bc17c80957468", "9jbWY=")).toString();
            if (tmp.equals(roomKey))
            {
                invokeOnClient(cl, StringDecoder.decode("bzVuY0JhbGNvY2Mz", "5cacc3a3f237497f3a2c3d42e6059bac", "a2FUM2VmeDJ0Mw=="), new Object[] {params});
            }
        }
    }

    /**
     * Sends a fixed label, the caller's name, msg and toUser to every client in the caller's scope
     * whose attribute equals the caller's value read into groupName, the caller included. toUser
     * only travels inside the payload; it does not select recipients.
     */
    public void sendFloat(IServiceCapableConnection client, String toUser, float msg)
    {
        String groupName = client.getClient().getAttribute(StringDecoder.decode("cjVvM2", "53c2f2ba3585911fcad1dadf9c86a796", "9jbTI=")).toString();
        String from = client.getClient().getAttribute(StringDecoder.decode("dWVzYmU5cjlu", "eb99b0fab03f3509c3a7636edb03dcd4", "YmEwbWZlYQ==")).toString();

        Set<IClient> connections = client.getScope().getClients();
        for (Iterator<IClient> iterator = connections.iterator();iterator.hasNext();)
        {
            IClient cl = iterator.next();
            String room = cl.getAttribute(StringDecoder.decode("cjVvZG", "5d64d1e7d8501c4f1ff689ea9540c462", "82bTQ=")).toString();
            if (room.equals(groupName)) {
                invokeOnClient(cl, StringDecoder.decode("bzduN0NmcjFl", "77f116b3d270b80e1f7381fe3c3f1c80", "MWQ2aWJ0Mw=="), new Object[] {StringDecoder.decode("bjdvNnQ4", "768aca7b9d0c8b5b9307894bb8039e0c", "aWFmY3lh"), from, Float.valueOf(msg), toUser});
            }
        }
    }

    /**
     * Starts at 1, and each later match overwrites an earlier one, so when several conditions hold
     * the highest number wins and the result is always from 1 to 5. handleMessage and handleChat
     * refuse levels below 3 in some cases.
     */
    public static int getQualityLevel(IClient cl)
    {
        int qualityLevel = 1;
        if (cl.getAttribute(StringDecoder.decode("dWVzNGU2cmJf", "e46ba897fa20ee51a9fc5b0bf6bbfd04", "YXQ4eTlwN2Vm")).toString().equals(StringDecoder.decode("dTlzNG", "944cf7d54240ca0c6e24f3883ae02b37", "U0cmM="))) {
            qualityLevel = 2;
        }
        if (cl.getAttribute(StringDecoder.decode("dWVzNmVhcjZf", "e6a65a8a64680afdbd588ac5574dd8fa", "NXRheThwYWU2")).toString().equals(StringDecoder.decode("cGVyZWU5bW", "ee9c420e9012ef3e3b1fcdb7080c85eb", "NpNHUybTA="))) {
            qualityLevel = 3;
        }
        if (cl.getAttribute(StringDecoder.decode("dTFzNWVjcjBf", "15c0c7f3535bfbf6dd9024f87ee6a90a", "Y3Q3eWZwM2U1")).toString().equals(StringDecoder.decode("bTZv", "62b50a6def1c02e0ca7df11161a2d782", "MmRi"))) {
            qualityLevel = 4;
        }
        if (cl.getAttribute(StringDecoder.decode("dWJzNmUycmRf", "b62d9823581a7ed5aaa4557e12fee994", "OXQ4eTJwM2U1")).toString().equals(StringDecoder.decode("YTlkN205", "97978943da4829c4383a52f9842bcef0", "aTduOA=="))) {
            qualityLevel = 5;
        }
        return qualityLevel;
    }

    /**
     * Returns the address of the last open, service-capable connection met during iteration.
     * Returns an empty string when there is none or when any exception occurs.
     */
    public static String getClientAddress(IClient client)
    {
        String addr = "";
        try
        {
            Set<IConnection> connections = (Set<IConnection>)client.getConnections();
            for (IConnection conn : connections) {
                if ((conn instanceof IServiceCapableConnection)) {
                    if ((conn.isConnected()) && (((IServiceCapableConnection)conn).getRemoteAddress().toString() != "")) {
                        addr = ((IServiceCapableConnection)conn).getRemoteAddress().toString();
                    }
                }
            }
            return addr;
        }
        catch (Exception localException) {}
        return addr;
    }

    // Returns true when the sender has sent too many messages within the current 8 second window.
    public static Boolean checkRateLimit(IServiceCapableConnection client)
    {
        // Both values are parsed from attribute text, so the attributes must hold numbers; a
        // missing or non-numeric value throws.
        long lastPing = Long.valueOf(client.getClient().getAttribute(StringDecoder.decode("bDFhNHMydG", "142a125a02725c3280ea4033a1ef580b", "FtMXMyZzU=")).toString()).longValue();
        int pingCount = Integer.valueOf(client.getClient().getAttribute(StringDecoder.decode("bThzN2djY2Rv", "87cd03f293068173da3c344f07c54388", "MHUzbmZ0Mg==")).toString()).intValue();
        // Window test: with a stored time of 100 and a current time of 109, 109 > 108, so the
        // count restarts at 0 and the message passes.
        if (DateUtils.unixTimestamp() > lastPing + 8L)
        {
            client.getClient().setAttribute(StringDecoder.decode("bWRzZmczYzBv", "df3025c3454f7a9a6458077d10cadd5f", "MnU1bmN0Mw=="), Integer.valueOf(0));
            client.getClient().setAttribute(StringDecoder.decode("bDlhMXMydD", "91246045ce33a4d5969f3c973c201189", "RtNnMwZzQ="), DateUtils.unixTimestamp());
            pingCount = 0;
        }
        else if (pingCount > 4)
        {
            // A count above 4 blocks the message. A time 30 seconds ahead is written (a call at
            // 200 writes 230), and a method is invoked on the client; the count is not incremented
            // on this path.
            client.getClient().setAttribute(StringDecoder.decode("bGVhNHMydD", "e42398a55b5eab5c26a5d4df52b30385", "NtOXM4Z2E="), DateUtils.unixTimestamp() + 30);
            client.invoke(StringDecoder.decode("ZmVsNW8xb2Rk", "e51d2044d21ff52fff03d9cf8bb802e0", "MmkwbjRnNA=="));
            return Boolean.valueOf(true);
        }
        // Passing calls write pingCount + 1. Read back as the count above, this lets five messages
        // through a fresh window and blocks the sixth.
        client.getClient().setAttribute(StringDecoder.decode("bTFzYWdmYzZv", "1af64559ca92e7c8761f4cf7f1325eb2", "NHU1bjV0OQ=="), pingCount + 1);
        return Boolean.valueOf(false);
    }

    public static int getQualityOf(IServiceCapableConnection client)
    {
        return getQualityLevel(client.getClient());
    }

    /**
     * Creates the instance on the first call; later calls return the same object.
     */
    public static ChatRoomApp getInstance() {
        if (instance == null) {
            instance = new ChatRoomApp();
        }
        return instance;
    }

    public ChatRoomApp()
    {
        // nextInt(9999) gives 0 to 9998, so serverId ranges from 1000 to 10998.
        serverId = new Random().nextInt(9999) + 1000;
        rooms = new HashMap<String, HashMap<String, Object>>();
    }

    /**
     * Returns false for a closed connection; otherwise the result depends on one client attribute.
     */
    public Boolean hasToken(IServiceCapableConnection client)
    {
        if ((!client.isConnected()) ||
                (client.getClient().getAttribute(StringDecoder.decode("cjRvM2", "43b3a62589060aeb77d047ea1f1a934e", "9ibTM=")).toString() == "")) {
            return Boolean.valueOf(false);
        }
        return Boolean.valueOf(true);
    }

    /**
     * Sends msg to every client whose key equals the lowercased name and then disconnects that
     * client. When several clients share the key, all of them are disconnected.
     */
    public void sendToUser(String targetKeyName, String msg)
    {
        targetKeyName = targetKeyName.toLowerCase();

        Set<IClient> connections = Red5.getConnectionLocal().getScope().getClients();
        for (Iterator<IClient> iterator = connections.iterator();iterator.hasNext();)
        {
            IClient client = iterator.next();
            if (getClientKey(client).equals(targetKeyName))
            {
                invokeOnClient(client, StringDecoder.decode("b2NuOEQ3aWJzNGNl", "c87b4e0b5b1100b03ea44314b01d1f11", "bzBuYm41ZWJjMXQx"), new Object[] {msg});
                client.disconnect();
            }
        }
    }

    public Boolean hasUserId(IServiceCapableConnection client)
    {
        if ((!client.isConnected()) ||
                (client.getClient().getAttribute(StringDecoder.decode("dTlzM2UxcjFu", "93119f1bbeaffff2c478a69abd9139a0", "OWFmbTFlYg==")).toString() == "")) {
            return Boolean.valueOf(false);
        }
        return Boolean.valueOf(true);
    }

    /**
     * Indexes the connection under its lowercased username and its client id, then writes the
     * per-client attributes that the rest of the class reads back, with lists, counters and
     * timestamps set to their starting values. It ends by sending the client its id string and the
     * roomCounts map. Registering the same username again overwrites its userIds entry, so lookups
     * by name then reach the newer client.
     */
    public synchronized void registerClient(IServiceCapableConnection aClient, String crole, String username, String ownerKey, String host_username, String host_id, String type, String pwd, String tag, String nick, String photoUrl, String country, String gender, String age, String birthday, int maxUsers, float cred, int level, @SuppressWarnings("rawtypes") Vector friends_list, @SuppressWarnings("rawtypes") Vector block_list, @SuppressWarnings("rawtypes") Vector wait_list)
    {
        userIds.put(username.toLowerCase(), aClient.getClient().getId().toString());
        connections.put(aClient.getClient().getId().toString(), aClient);

        aClient.getClient().setAttribute(StringDecoder.decode("SWNE", "c508f5027f936135f21518910c0e093a", "NQ=="), crole);
        aClient.getClient().setAttribute(StringDecoder.decode("dTZzN2VkcmRu", "67dd4706cc2ecdde36e9487a00406898", "NGE3bTBlNg=="), username);
        // Several attributes start as empty strings or decoded defaults, so later toString calls
        // on them do not hit null.
        aClient.getClient().setAttribute(StringDecoder.decode("cjNvMm", "3244dc0c536671e3218c7acee66149bf", "80bTQ="), "");

        aClient.getClient().setAttribute(StringDecoder.decode("cjlvOW9jbT", "99c38b4d6639a0f0c029a7e85809dc66", "NfOGliZDQ="), "");

        aClient.getClient().setAttribute(StringDecoder.decode("dTNzM2U3cmVf", "337e10b7d5fbd8ac9ba4d4224f9b6974", "MXQweWJwN2Vk"), ownerKey);

        aClient.getClient().setAttribute(StringDecoder.decode("Y2Nh", "c2f222afa8238750539e7d78d402569a", "Mm1m"), StringDecoder.decode("bjVv", "5a12ef75e6601121194f74322ab1fde9", "YQ=="));
        aClient.getClient().setAttribute(StringDecoder.decode("bTBp", "0764670d3668d204ac9ed6e675a8afde", "N2M2"), StringDecoder.decode("bjVv", "512a247d2d45fbd9287194e1a959ae41", "MQ=="));
        aClient.getClient().setAttribute(StringDecoder.decode("cDRp", "4f5070e76960994db8c71ce633cef455", "ZmM1"), host_username);
        aClient.getClient().setAttribute(StringDecoder.decode("ZzllNm44", "968720c1017959c3018f1f97e15a5443", "ZDdlMnIw"), host_id);

        aClient.getClient().setAttribute(StringDecoder.decode("eWZlOW", "f91819783ae952d1ad4c02cb3830edd4", "Excjg="), type);
        aClient.getClient().setAttribute(StringDecoder.decode("YzlhY202XzZu", "9c66315a35c0ada88396942b56ec5566", "M2ExbTVlYQ=="), "");
        aClient.getClient().setAttribute(StringDecoder.decode("c2NlMnRkX2RwOXIz", "c2dd93455bb10a4637e534be76ddd2d3", "bzRmNWk1bGJlYg=="), pwd);
        aClient.getClient().setAttribute(StringDecoder.decode("YTFsNmw5b2Z3N18ycD", "169f721bd4e5fbc612a28f46e9aa6f9d", "FyYmlkdjRhZXQ1ZWY="), tag);
        aClient.getClient().setAttribute(StringDecoder.decode("dzRoNW8xXzJ2OWllZWF3", "45129eac45a2afac516dbba8c249a66c", "Y180bTV5YWMyYWFtZg=="), StringDecoder.decode("MT", "3643fbe07053cbf7601955936a98d298", "M="));
        aClient.getClient().setAttribute(StringDecoder.decode("aGFhNHMwXzRt", "a404b97f9807fd855ac3f91394ac5692", "Ym85djdpZmU5"), nick);
        aClient.getClient().setAttribute(StringDecoder.decode("YzRvYXVlbj", "4ae672c20e6a3b083f2a0a3ced004ab5", "Z0N3IyeWM="), photoUrl);
        aClient.getClient().setAttribute(StringDecoder.decode("c2V0MGEw", "e003bbfaae0ffcea42272345e6c15dc0", "dDNlYg=="), country);
        aClient.getClient().setAttribute(StringDecoder.decode("YzNpZH", "3db74343e4416a04f2693cc9e42a28e7", "RieTc="), gender);
        aClient.getClient().setAttribute(StringDecoder.decode("bTVhNXI3aT", "55794a1efe4097a460e1dc5d3ab542e8", "l0NGFhbDE="), age);
        aClient.getClient().setAttribute(StringDecoder.decode("YWRiOW9m", "d9f11f623d02f578b0bc4757cf6fbd30", "dTF0MQ=="), birthday);

        aClient.getClient().setAttribute(StringDecoder.decode("dmJvYXRk", "bad1dfaf4f6df5e261f977bc8d810bb6", "ZTFzZA=="), Integer.valueOf(maxUsers));
        aClient.getClient().setAttribute(StringDecoder.decode("cmFhOH", "a8cf5bd8aed7d7d527970693c7ddb38d", "RjZWY="), Float.valueOf(cred));
        // Timestamps come from DateUtils.unixTimestamp, and the counter starts at 0;
        // checkRateLimit later parses attributes of this kind as numbers.
        aClient.getClient().setAttribute(StringDecoder.decode("bDNhMHMydG", "302badd521db7bb1cf8fc05d92affc22", "JtYXNkZ2Q="), DateUtils.unixTimestamp());
        aClient.getClient().setAttribute(StringDecoder.decode("bGZvMGdiaWVu", "f0be1505c2f91584e12f0dcd5c7bf2cc", "MVQ1aTBtNWVj"), DateUtils.unixTimestamp());
        aClient.getClient().setAttribute(StringDecoder.decode("bWNzM2c1YzBv", "c3500a462292d2a72bea719ce1aeb095", "MHVhbjR0Ng=="), Integer.valueOf(0));

        aClient.getClient().setAttribute(StringDecoder.decode("dWZzYWU3cm", "fa7a7f48f8a31c969b40c875677517c2", "FfN2lmZDQ="), Integer.valueOf(level));
        aClient.getClient().setAttribute(StringDecoder.decode("ZDZpZXMzcGFsMmFh", "6e3a2a2fb2d40f7fa5e0b526ea5d38d2", "eTJfZmNiYTJtZA=="), StringDecoder.decode("eTdl", "7bb849cf9e96a8103be8666559f957d1", "YnNi"));

        aClient.getClient().setAttribute(StringDecoder.decode("cjZvOW9lbWVQNWU5cjFt", "69ee591f5fc8d162dba2be83f71ef537", "Zmk1c2ZzY2k4b2RuMXM2"), friends_list);
        aClient.getClient().setAttribute(StringDecoder.decode("czF0ZGFi", "1db888ec218b7b7120b1b482f73286fd", "dDh1OHM4"), "");
        aClient.getClient().setAttribute(StringDecoder.decode("YmNsMm84Y2Fr", "c28aeb5b147affa494c472733bf096bf", "ZWxiaTVzYnQx"), block_list);
        aClient.getClient().setAttribute(StringDecoder.decode("YjF1N2RjZDV5", "17c5732ae93669bfc14f2bbdf9bad036", "N2wzaTJzYXRl"), wait_list);
        aClient.getClient().setAttribute(StringDecoder.decode("dDZhMW", "614577415e9cbcfd364e27e880dc3b9d", "w0azU="), StringDecoder.decode("MG", "ab51540823fa8d14478da08c8c0ba4e0", "E="));

        aClient.getClient().setAttribute(StringDecoder.decode("aWVw", "e5c5c34b216fe321c8c29612f1dbf07c", "NQ=="), aClient.getRemoteAddress().toString());

        String clientIdStr = aClient.getClient().getAttribute(StringDecoder.decode("czJhOG", "2878f3f99651cd53ac57964f7608ae74", "w3dDg=")).toString();
        // The visit is logged through ChatApplication unless this attribute equals a decoded
        // value.
        if (!aClient.getClient().getAttribute(StringDecoder.decode("aTRuN3Y3aWRz", "477d0ed8452a1b034f099b58642eee23", "MGllYmRsOGU0")).equals(StringDecoder.decode("eTJl", "26efd32a0aa18703f693cfc79e2c579a", "NnNl"))) {
            ChatApplication.getInstance().logVisit(aClient, clientIdStr, username, level);
        }
        // The live roomCounts map itself is passed to invoke.
        aClient.invoke(StringDecoder.decode("Y2NvMW5jbmVl", "c1ce8d31ffcdb0389916f8db45ca33c7", "OGNkdDNlMWRm"), new Object[] {clientIdStr, this.roomCounts});
    }

    /**
     * Clears the flag through clearClientFlag, removes the connection entry, reports usage times
     * to the store and drops the username entry. It does not call leaveRoom, so roomUsers and the
     * room count are not updated here.
     */
    public synchronized void unregisterClient(IConnection aClient)
    {
        clearClientFlag((IClient)aClient.getClient(), StringDecoder.decode("bjFv", "1d713173a9fbf295c20a06347ab6ecf1", "ZA=="));
        if (connections.containsKey(aClient.getClient().getId())) {
            connections.remove(aClient.getClient().getId());
        }
        // -1 marks an unparsable value, and both fallbacks are passed to updateUsage as they are.
        int time = -1;
        try
        {
            time = Integer.valueOf(aClient.getClient().getAttribute(StringDecoder.decode("dWNzNGU1cm", "c45a9058e277f59dd57a54239ff029c6", "FfOWkwZDU=")).toString()).intValue();
        }
        catch (NumberFormatException localNumberFormatException1) {}
        long startTime = -1L;
        try
        {
            startTime = Long.valueOf(aClient.getClient().getAttribute(StringDecoder.decode("bGJvZGc4aThu", "bd8821d10fd5591ba7a2d4b125845f93", "MlQxaWRtMWUw")).toString()).longValue();
        }
        catch (NumberFormatException localNumberFormatException2) {}
        roomStore.updateUsage(aClient.getClient().getId(), time, startTime);
        if ((aClient.getClient().hasAttribute(StringDecoder.decode("dWNzY2U3cjhu", "cc781ee5ea0a32f1107d4f1db0a225e5", "MWFlbWVlNQ==")) ) &&
                (aClient.getClient().getAttribute(StringDecoder.decode("dWJzY2VkcmRu", "bcdd9b88b61a3a8b33fbb81a000c77a3", "OWFibThlOA==")) != null) &&
                (aClient.getClient().getAttribute(StringDecoder.decode("dTJzMWVhcjdu", "21a7521df5e2e1a458061009cb6a5481", "NWEybTFlZA==")).toString() != "")) {
            // The name is removed in lowercase, matching how registerClient stored it.
            if (userIds.containsKey(aClient.getClient().getAttribute(StringDecoder.decode("dTJzYmVlcjVu", "2be5ba7e46d0449446f64c8df8cf816e", "YmFhbTdlZQ==")).toString().toLowerCase())) {
                userIds.remove(aClient.getClient().getAttribute(StringDecoder.decode("dTJzYmVlcjVu", "2be5ba7e46d0449446f64c8df8cf816e", "YmFhbTdlZQ==")).toString().toLowerCase());
            }
        }
    }

    /**
     * Only unregisters; the connection itself is not closed here.
     */
    public void disconnectUser(String clientId)
    {
        if (connections.containsKey(clientId)) {
            unregisterClient((IConnection)connections.get(clientId));
        }
    }

    /**
     * Tests userIds only, so a name whose connection dropped but was never unregistered still
     * counts as online.
     */
    public Boolean isUserOnline(String username)
    {
        username = username.toLowerCase();
        if (userIds.containsKey(username)) {
            return Boolean.valueOf(true);
        }
        return Boolean.valueOf(false);
    }

    /**
     * Requires the name to be in userIds, a connection entry, and isAvailable, which also checks
     * that the connection is open.
     */
    public Boolean isUserActive(String username)
    {
        username = username.toLowerCase();
        if (isUserOnline(username))
        {
            String ctot = (String)userIds.get(username);
            if (connections.containsKey(ctot))
            {
                IServiceCapableConnection c = (IServiceCapableConnection)connections.get(ctot);
                if (isAvailable(c)) {
                    return Boolean.valueOf(true);
                }
            }
        }
        return Boolean.valueOf(false);
    }

    /**
     * True only for a connected client whose attribute equals a decoded value.
     */
    public Boolean isAvailable(IServiceCapableConnection client)
    {
        if ((!client.isConnected()) ||
                (!client.getClient().getAttribute(StringDecoder.decode("dWFzY2UycmVf", "ac2e7a78c8cf52ad13a6fa5a48c49ea1", "N3RheTdwOGVj")).toString().equals(StringDecoder.decode("YWZkN201", "f7536ed3f116b99e17b85992b8c8fb43", "aTNuNg==")))) {
            return Boolean.valueOf(false);
        }
        return Boolean.valueOf(true);
    }

    /**
     * False for a closed connection; otherwise the result of isAuthorizedClient.
     */
    public Boolean isAuthorized(IServiceCapableConnection aClient)
    {
        if (aClient.isConnected()) {
            return isAuthorizedClient((IClient) aClient.getClient());
        }
        return Boolean.valueOf(false);
    }

    /**
     * The cast requires a service-capable connection.
     */
    public Boolean isAuthorizedConn(IConnection aClient)
    {
        return isAuthorized((IServiceCapableConnection)aClient);
    }

    /**
     * True when the attribute equals either of two decoded values.
     */
    public Boolean isAuthorizedClient(IClient client)
    {
        if ((client.getAttribute(StringDecoder.decode("dWVzOWVicjJf", "e9b2930f885c7b16c6ac41d7a99c21b2", "OXQzeTBwZmU4")).toString().equals(StringDecoder.decode("bWRv", "d63c06844e0a92a0c7fd08f4bef75eb1", "NmQz"))) ||
                (client.getAttribute(StringDecoder.decode("dTNzZGUwcjJf", "3d027bcffea3e82366ad0faad4f7f709", "N3RieWNwZmVm")).toString().equals(StringDecoder.decode("YTFkNm0w", "1603742a1c5fa907048c9841220df6ff", "aTNuNw=="))))
        {
            return Boolean.valueOf(true);
        }
        return Boolean.valueOf(false);
    }

    /**
     * Returns the authorization of the first client in the thread-local scope whose key equals the
     * lowercased name, and false when none matches. An online client that is not authorized also
     * gives false.
     */
    public Boolean isNameOnline(String clientKey)
    {
        clientKey = clientKey.toLowerCase();
        @SuppressWarnings("unchecked")
        Set<IClient> clients = Red5.getConnectionLocal().getScope().getClients();
        for (Iterator<IClient> iterator = clients.iterator();iterator.hasNext();)
        {
            IClient client = (IClient) iterator.next();
            if (getClientKey(client).equals(clientKey)) {
                return Boolean.valueOf(isAuthorizedClient(client));
            }
        }
        return Boolean.valueOf(false);
    }

    /**
     * False for a closed connection; otherwise the result of isHost.
     */
    public Boolean isOwner(IConnection aClient)
    {
        if (aClient.isConnected()) {
            return isHost((IClient) aClient.getClient());
        }
        return Boolean.valueOf(false);
    }

    /**
     * True when an attribute equals a decoded value.
     */
    public Boolean isHost(IClient client)
    {
        if (client.getAttribute(StringDecoder.decode("dTFzMWVjcjRf", "11c4ba6b16e79072eeac40a99b99d234", "YnRheTZwYmUx")).toString().equals(StringDecoder.decode("cGFyM2VmbW", "a3fbd930d3cec436155dc8ecb116f1c3", "JpZHU5bTM="))) {
            return Boolean.valueOf(true);
        }
        return Boolean.valueOf(false);
    }

    /**
     * Same search as isNameOnline, but returns isHost for the matching client.
     */
    public Boolean isHostOnline(String username)
    {
        username = username.toLowerCase();
        @SuppressWarnings("unchecked")
        Set<IClient> clients = Red5.getConnectionLocal().getScope().getClients();
        for (Iterator<IClient> iterator = clients.iterator();iterator.hasNext();)
        {
            IClient client = (IClient) iterator.next();
            if (getClientKey(client).equals(username)) {
                return Boolean.valueOf(isHost(client));
            }
        }
        return Boolean.valueOf(false);
    }

    /**
     * Returns isAdmin for an open, service-capable connection, and false otherwise.
     */
    public Boolean isConnectedClient(IConnection conn)
    {
        if ((conn instanceof IServiceCapableConnection)) {
            if (conn.isConnected()) {
                return Boolean.valueOf(isAdmin((IClient) conn.getClient()));
            }
        }
        return Boolean.valueOf(false);
    }

    /**
     * Admins are left out of updateRoomCount and isAnyAuthorized.
     */
    public Boolean isAdmin(IClient client)
    {
        if (client.getAttribute(StringDecoder.decode("aWNuN3ZhaTlz", "c7a90da6de8422efb055b7942de93246", "MGlkYmFsNmVk")).toString().equals(StringDecoder.decode("eTFl", "126961b5ea68963c3e9a700348c2d42f", "MnM2"))) {
            return Boolean.valueOf(true);
        }
        return Boolean.valueOf(false);
    }

    public Boolean isActive(IServiceCapableConnection client)
    {
        if ((client.isConnected()) &&
                (!client.getClient().getAttribute(StringDecoder.decode("dWZzZWU3cmNf", "fe7c1731213ff745658728b807890f2e", "MXQ3eTNwMWUy")).toString().equals(StringDecoder.decode("Zzd1N2Uw", "770680c5dc635cd29ad3a025753723a1", "czZ0OA==")))) {
            return Boolean.valueOf(false);
        }
        return Boolean.valueOf(true);
    }

    /**
     * Other name lookups lowercase the name first, but this one uses the argument as given, so
     * callers must pass the lowercase form to get a match. Returns an empty map when there is no
     * match.
     */
    public HashMap<String, Object> getUserInfoByName(String username)
    {
        HashMap<String, Object> result = new HashMap<String, Object>();
        if (userIds.containsKey(username))
        {
            return getUserInfo(((String)userIds.get(username)).toString());
        }
        return result;
    }
}
