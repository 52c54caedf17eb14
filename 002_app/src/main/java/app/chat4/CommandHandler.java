/*
 * Dispatches chat commands that arrive over a Red5 service connection. handleCommand reads a
 * command name, a target string and an optional data string from the argument array, then runs
 * each action whose name matches. The actions read room state from the ClientSessions singleton
 * (existence, private, protected, moderated, caller authorization) and caller permissions from
 * SettingsCache before they kick, ban, change slots, switch sessions or broadcast. Refusals go
 * back to the caller as a client method call carrying a message built by MessageFactory.create.
 * kickClient, ipBanFromRoom and kickFromRoomWithValue all end in kickFromRoom, which closes the
 * room and, for public rooms, logs the action through VideoChatAdapter.
 */
package app.chat4;

import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import com.norvodex.videochat.StringDecoder;
import org.red5.server.api.IClient;
import org.red5.server.api.IConnection;
import org.red5.server.api.service.IServiceCapableConnection;

/**
 * Fetches the ClientSessions, VideoChatAdapter and SettingsCache singletons once, when the handler
 * is constructed. Some methods call SettingsCache.getInstance or ClientSessions.getInstance again
 * instead of using these fields.
 */
public class CommandHandler {

    /**
     * Null until the first getInstance call, which creates the handler; later calls return that
     * same object.
     */
    private static CommandHandler instance = null;
    /**
     * Source of all room-state checks (roomExists, isPrivate, isProtected, isModerated,
     * isAuthorized) and of room updates such as closeRoom and setRoomSlot.
     */
    private ClientSessions roomStore = ClientSessions.getInstance();
    /**
     * Used for address bans, action logging and storing room values.
     */
    private VideoChatAdapter cacheManager = VideoChatAdapter.getInstance();
    /**
     * Read only by sendClientList; sendRoomInfo and clearUserSessions declare a local variable
     * with the same name, and the moderation checks call SettingsCache.getInstance directly.
     */
    private SettingsCache permissions = SettingsCache.getInstance();
    
    /**
     * args must hold at least one element, because args[0] is read without a length check. Each
     * branch below is a separate if rather than an else-if, so the command is compared with every
     * name in turn and any branch whose name matches runs.
     */
    public void handleCommand (IServiceCapableConnection connection, Object[] args) {
        
        // A null first argument makes toString throw, so no branch runs.
        String command = args[0].toString();
        // The optional arguments default to empty strings, so the isEmpty guards below skip any
        // command whose required argument is missing. For example, with args of length 2, data
        // stays "" and every branch that needs data is skipped.
        String userId = "";
        String data = "";

        if (args.length > 1) {
            userId = args[1].toString();
        }

        if (args.length > 2) {
            data = args[2].toString();
        }

        // The second argument is passed as the room name, with ipban false, so this kicks from a
        // room rather than kicking a single client.
        if (command.equals(StringDecoder.decode("azVpMW","51e10724cf5ce36c8d6ff5c6d4e71380","NlazE=")) && !userId.isEmpty()) {
            kickFromRoom(connection, userId, false);
        }

        // Only data exactly equal to the second decoded value sets permanent. Any other non-empty
        // data kicks without a ban. The flag becomes kickClient's ipban parameter.
        if (command.equals(StringDecoder.decode("azJpOGM1az","2854d943846c3cbe4b3c4fa613e3b837","RfZGk5ZDQ=")) && !userId.isEmpty() && !data.isEmpty()) {
            Boolean permanent = false;
            if (data.equals(StringDecoder.decode("eTZl","6eab3bfc2c1cb5083fa37a91732fbf6c","ZXNh"))) {
                permanent = true;
            }
            kickClient(connection, userId, permanent);
        }

        // data carries the slot as text; changeSlot parses it and reports non-numeric input
        // itself.
        if (command.equals(StringDecoder.decode("ZzVh","5d176e40fda74bf8a218321362a8d32a","ZGcx")) && !userId.isEmpty() && !data.isEmpty()) {
            changeSlot(connection, userId, data);
        }

        // data carries the numeric value that kickFromRoomWithValue parses and stores before
        // kicking.
        if (command.equals(StringDecoder.decode("YmRh","d36f8c552d29f3348b9fff9a2069bd39","M242")) && !userId.isEmpty() && !data.isEmpty()) {
            kickFromRoomWithValue(connection, userId, data);
        }

        // The second argument is taken as a room name, whose stored address is banned.
        if (command.equals(StringDecoder.decode("YjJhZm5l","2fed697fb0d728b86551b7f9798dedd3","aWRwNg==")) && !userId.isEmpty()) {
            ipBanFromRoom(connection, userId);
        }

        // The second argument is taken as a room name; the action runs on the connections of that
        // room's client.
        if (command.equals(StringDecoder.decode("YzVsZW83czZl","5e7658b7110b36be07a81f04a4de7ea4","NWM4YWJtNw==")) && !userId.isEmpty()) {
            requestRoomClientAction(connection, userId);
        }

        // Same routing as the previous command, but the room client's connections get a different
        // method call.
        if (command.equals(StringDecoder.decode("YzRsMm8zczJl","42325f72f514565fa0cfad8dd8e1b4b1","NW1maTdjMg==")) && !userId.isEmpty()) {
            requestRoomClientOtherAction(connection, userId);
        }

        // sendRoomInfo checks the caller's permission itself and does nothing if it is missing.
        if (command.equals(StringDecoder.decode("ZzVlM3Q0","5344832319c1947d6e1f32e635c50c2a","aTRwOA==")) && !userId.isEmpty()) {
            sendRoomInfo(connection, userId);
        }

        // The second argument is the switch target. switchSession compares it with the caller's
        // own attribute and with a special value.
        if (command.equals(StringDecoder.decode("aWRuNnY5aThz","d698ff5c69bcb9e8cae70cc95231b394","ZmlmYjVsY2U2")) && !userId.isEmpty()) {
            switchSession(connection, userId);
        }

        // The room update needs both a room name and data.
        if (command.equals(StringDecoder.decode("dGNhOWszZT","c932f14a258d36cbef4709d2bb54f325","JNZmkxYzQ=")) && !userId.isEmpty() && !data.isEmpty()) {
            
            // && binds tighter than ||, so this reads as (private and caller not authorized) or
            // protected. A protected room is therefore refused even for an authorized caller.
            if (roomStore.isPrivate(userId) && !roomStore.isAuthorized(connection) || roomStore.isProtected(userId)) {
                
                // Sends the refusal to the caller only; the room is left unchanged.
                connection.invoke(
                    StringDecoder.decode("bzVuMEVicj","50b626ad4786619d1f9971fedca2a272","ZyMm82cmE="), 
                    new Object[]{
                        MessageFactory.create(
                            StringDecoder.decode("YjVh","543d33020b99e889a2f3931b435aac4a","NG4z"),
                            StringDecoder.decode("bjNvNV83YWVj","357e8dc8ba6c1dcc3640348006c44b06","OGNkZWNzOHNi"),
                            userId
                        )
                    }
                );
            }
            else {
                // Reached for public, unprotected rooms, or for private, unprotected rooms when
                // the caller is authorized.
                roomStore.updateRoom(connection, userId, data);
            }
        }

        // Takes no target; clearUserSessions reads the account from the caller's own attributes.
        if (command.equals(StringDecoder.decode("Y2RsNmVmYWVyZEFmbDNs","d6fedf399d50839480be006affc21b6b","OVM5Y2RyNWUwZThuM3M5"))) {
            clearUserSessions(connection);
        }

        // The second argument is used as the room label of the broadcast and data as the message
        // text. data may be empty here.
        if (command.equals(StringDecoder.decode("Z2FsYm9jYjlh","abc96dc075932f90d809f31484d40452","NmxkbWNzMGc3")) && userId != "") {
            broadcastGlobalMessage(connection, userId, data);
        }

        // The second argument is passed as the setting data; updateRoomSetting takes the room from
        // the caller's attributes, not from the command.
        if (command.equals(StringDecoder.decode("YjNsOW8zYzlr","3939edfcf13522732b432ceb9a56ba6a","ZVRkZWZ4Y3Rm")) && !userId.isEmpty()) {
            updateRoomSetting(connection, userId);
        }

        // Needs no arguments; the permission check happens inside sendClientList.
        if (command.equals(StringDecoder.decode("b2JuMWw4aTRuM2Vi","b1843ba446ac8db59cd89a94d6e48600","X2F1NHM0ZTZyYXNj"))) {
            sendClientList(connection);
        }
    }

    /**
     * Kicks the client with the given id, optionally banning its address
     * 
     * @param connection IServiceCapableConnection
     * @param userId String
     * @param ipban Boolean
     */
    private void kickClient (IServiceCapableConnection connection, String userId, Boolean ipban) {
        
        // Stays null unless a client in the caller's scope has exactly this id.
        IClient toKickClient = null;
        
        // Linear scan of the caller's scope. The first client whose id equals userId is taken, and
        // the loop stops there.
        for (IClient client : (Set<IClient>) connection.getScope().getClients()) {

            if (client.getId().equals(userId)) {
                toKickClient = client;
                break;
            }
        }

        // An unknown id is reported to the caller. The method returns before any ban or
        // disconnect.
        if (toKickClient == null) {

            connection.invoke(
                StringDecoder.decode("bzZuYUVjcj","6ac7b017811c24f7021b29a0dc1cca48","dyYm8wcjE="), 
                new Object[]{
                    MessageFactory.create(
                        StringDecoder.decode("azJpOW","29c4bb822d26f1421dbfa63c54241820","NjazQ="),
                        StringDecoder.decode("bmRvN3RmXzlvNm","d7f969986105e980964b06f150dd7182","45bDlpOG42ZTE="),
                        userId
                    )
                }
            );
            // Stops here so that nothing below runs with a null client.
            return;
        }

        // Despite its name, this variable holds the value ClientSessions.getRoom returns for the
        // target. That value is used as the room for mayKickFromRoom and in the self-ban message.
        String nickname = ClientSessions.getRoom(toKickClient);

        // a client may not ban its own address
        if (ipban && mayKickFromRoom(connection, nickname)) {

            // The ban branch is reached only when ipban is set and mayKickFromRoom allows the
            // target's room. An empty room name always passes that check.
            String address = ClientSessions.getAddress(toKickClient);

            // Compares the caller's remote address with the target's stored address. A match means
            // the caller would be banning itself.
            if (connection.getRemoteAddress().toString().equals(address)) {
                
                // Only the ban is refused here. Execution continues below, and the target is still
                // kicked from its room or disconnected.
                connection.invoke(
                    StringDecoder.decode("bzluZUVjcm","9ecdb94e356118f6ff6f1b4ef906cf48","RyYm85cjQ="),
                    new Object[]{
                        MessageFactory.create(
                            StringDecoder.decode("Yjhh","830714f15dac8dfb0f8b686ed392cb82","M24w"),
                            StringDecoder.decode("azhpZGNia2FfYnNk","8dbabd12fbcabb22f98fbe5985560a68","ZTFsMmZmX2JpY3Bh"),
                            nickname
                        )
                    }
                );
            }
            else if (!address.equals("")) {

                // An empty stored address is never passed to banAddress.
                cacheManager.banAddress(address);
            }
        }
        
        // client is in a room: kick it from that room
        if (ClientSessions.getRoom(toKickClient) != "") {

            // Delegates with the same ipban flag. kickFromRoom applies its own moderation and
            // private-room checks, so the kick can still be refused there even when the ban above
            // went through.
            kickFromRoom(connection, ClientSessions.getRoom(toKickClient), ipban);
        }
        // otherwise notify the client and disconnect it
        else {

            // The client is told why before it is disconnected. The message argument depends on
            // whether a ban was requested.
            if (ipban) {
                ClientSessions.invoke(toKickClient, 
                    StringDecoder.decode("bzNuMEQ1aThzYmM5","3058b95fa42d6b42e20a603da4bb0d14","bzVuZm5hZTRjMnRk"),
                    new Object[]{
                        StringDecoder.decode("ZDdjZl84azVpZWNh","7f85ea2edfc718fef77c9c07add7c81d","azJfZWJkYWZuYw==")
                    }
                );
            }
            else {
                // Plain kick notice, sent when ipban is false.
                ClientSessions.invoke(toKickClient, 
                    StringDecoder.decode("bzRuY0QyaTFzNGMz","4c214308e20898bbabb4f5a1fcacd3a3","bzBuOG5lZTJjMHQ4"),
                    new Object[]{
                        StringDecoder.decode("ZDVjYl9laz","5be0dda60fe3b18ddd4b9be23b7261d7","BpZGNka2E=")
                    }
                );
            }
            // The client is disconnected after the notice has been invoked on it. Only clients
            // that are in no room reach this call; room members are handled by kickFromRoom.
            toKickClient.disconnect();
        }
    }

    /**
     * Decides whether the caller may act on a room. For example, a private room with an authorized
     * caller is allowed if it is unprotected and refused if it is protected. A moderated room
     * without the permission is always refused.
     */
    private boolean mayKickFromRoom (IServiceCapableConnection connection, String room) {
        
        // An empty or unknown room has no rules to enforce, so the action is allowed. This lets
        // kickClient ban clients that are not in any room.
        if ("".equals(room) || !roomStore.roomExists(room)) {
            return true;
        }
        // The permission lookup uses one of the caller's attributes converted with toString. If
        // that attribute is missing, the call throws instead of returning.
        if (roomStore.isModerated(room) && !SettingsCache.getInstance().hasPermission(connection.getClient().getAttribute(StringDecoder.decode("dWJzNWU5cmZf","b59f4cc2eb28c207a54f5f9fc0d36b41","NHRjeWNwMmVl")).toString(), StringDecoder.decode("YTRsOWxjb2V3NF81a2VpZmMw","49ce45ef0046e940dd822417a5c3b82b","azBfNHA2cmVlOW00aTB1ZG1k"))) {
            return false;
        }
        // A public room passes. A private room passes only for an authorized caller when the room
        // is not protected.
        return !roomStore.isPrivate(room) || (roomStore.isAuthorized(connection) && !roomStore.isProtected(room));
    }

    /**
     * Kick user from chat room
     * 
     * @param connection IServiceCapableConnection
     * @param room String
     * @param ipban Boolean
     */
    private void kickFromRoom (IServiceCapableConnection connection, String room, Boolean ipban) {
        
        // room exists
        if (roomStore.roomExists(room)) {
            
            // room is a moderated room and the caller lacks the permission
            if (roomStore.isModerated(room) && !SettingsCache.getInstance().hasPermission(connection.getClient().getAttribute(StringDecoder.decode("dWJzNWU5cmZf","b59f4cc2eb28c207a54f5f9fc0d36b41","NHRjeWNwMmVl")).toString(), StringDecoder.decode("YTRsOWxjb2V3NF81a2VpZmMw","49ce45ef0046e940dd822417a5c3b82b","azBfNHA2cmVlOW00aTB1ZG1k"))) {
                
                // A moderated room without the caller's permission is refused before any
                // notification, logging or closing.
                connection.invoke(
                    StringDecoder.decode("b2NuZUU2cm","ce6ad07d45adc1a5941c98d3d5dda802","FyZG8wcjc="), 
                    new Object[]{
                        MessageFactory.create(
                            StringDecoder.decode("azhpZW","8e8c756242bd87954737555598579a2f","M4a2M="),
                            StringDecoder.decode("a2VpNWM4a2ZfMHAy","e58f0216faedfc203713b9ee79137aa1","cjFlNm1maWF1ZW1k"),
                            room
                        )
                    }
                );
                return;
            }
            else {

                // Public rooms notify other clients, log the action and then close. Private rooms
                // only close, and only when the authorization check passes.
                if (!roomStore.isPrivate(room)) {

                    // notify matching clients that are not in this room
                    for (IClient client : (Set<IClient>) connection.getScope().getClients()) {
                        
                        // A client is notified when one of its attributes equals an attribute of
                        // the caller and it is not itself in the room being closed. toString on a
                        // missing attribute of any client throws and ends the loop.
                        if (
                            client.getAttribute(StringDecoder.decode("cjRvNm","462858c659b5712c4bd776327eaf7ee3","8ybTg=")).toString().equals(connection.getClient().getAttribute(StringDecoder.decode("cjBvN2","075aaa1b23387c2c8b11a4bc56bf7b4e","81bWE=")).toString()) &&
                            !ClientSessions.getRoom(client).equals(room)
                        ) {
                            // Tells each matching client which caller closed which room.
                            ClientSessions.invoke(client, 
                                StringDecoder.decode("b2JuZFVlc2RlOX","bded980810bd64a3b45388402ae34f4b","I4SzBpOGMxazA="),
                                new Object[]{
                                    connection.getClient().getAttribute(StringDecoder.decode("dWRzNWVkcjRu","d5d43d3841769867e9a8d886342f6b67","M2FkbTNlOA==")).toString(),
                                    room
                                }
                            );
                        }
                    }

                    // Numeric action code passed to logAction; clearUserSessions passes 4 for its
                    // own action.
                    int applescript = 2;
                    
                    // Logs the caller attribute, the caller's remote address, the room and the
                    // room's stored address. The room's address is read here, before closeRoom
                    // runs.
                    cacheManager
                        .logAction(
                            applescript, 
                            connection.getClient().getAttribute(StringDecoder.decode("dWNzMmUzcjBu","c230ded16f8eb80d2a44dfe715a36368","ZGFlbWRlMQ==")).toString(),
                            connection.getRemoteAddress().toString(), room, roomStore.getRoomAddress(room));

                    // The reason string given to closeRoom depends on whether the kick came with a
                    // ban.
                    if (ipban) {

                        // The ban reason; it is used whenever ipban is true, even if the address
                        // ban itself was skipped earlier.
                        roomStore.closeRoom(room, StringDecoder.decode("ZDljNF81azJpM2M1","9452350570373fcf5dc2e522fb6290f3","azBfNWI3YTBuMw=="));
                    }
                    else {

                        roomStore.closeRoom(room, StringDecoder.decode("ZDVjZV9jaz","5ec8d9195f0faa4ba912d2eb1467f7be","hpZGM5azE="));
                    }
                }
                // room is a private room
                else {
                    // Same rule as mayKickFromRoom for private rooms: the caller must be
                    // authorized and the room unprotected.
                    if (roomStore.isAuthorized(connection) && !roomStore.isProtected(room)) {
                
                        // Private rooms are closed without notifying other clients and without a
                        // log entry.
                        roomStore.closeRoom(room, StringDecoder.decode("ZDRjYV80a2","4a4dfdc25383cd30cd4b776dcce6c13b","RpZmNka2M="));
                    }
                    else {
                        
                        // An unauthorized caller or a protected private room leaves the room open
                        // and reports the refusal.
                        connection.invoke(
                            StringDecoder.decode("bzBuY0Uycm","0c2fd83b4c2c71ae51b5f68ac3cf86fd","ZyZG84cjM="), 
                            new Object[]{
                                MessageFactory.create(
                                    StringDecoder.decode("azRpYW","4a1cfec14b3358915d97142d120fa971","Mxa2M="),
                                    StringDecoder.decode("azZpMGM1azJfZG02b2Rk","6052d6dbb2dd912a4d8069e7bf68230a","YmVicjJhZHRkbzlyMQ=="),
                                    room
                                )
                            }
                        );
                    }
                }
            }
        }
        // room doesn't exist
        else {
            
            // A missing room is reported under the room name that was given.
            connection.invoke(
                StringDecoder.decode("bzhuOEVicj","88b9a2f0f8c1727c52a7bddf7b38ad69","lyYW8ycmY="), 
                new Object[]{
                    MessageFactory.create(
                        StringDecoder.decode("a2VpZG","ed4c97d91567675e93746c83ac00e661","M0a2M="),
                        StringDecoder.decode("bjZvY3RkX2JvYW","6cdba6c4313ecabdca608506bd329905","42bGNpNG4zZTE="),
                        room
                    )
                }
            );
        }
    }

    /**
     * Sets the slot of a room
     * 
     * @param connection
     * @param userId
     * @param slot 
     */
    private void changeSlot (IServiceCapableConnection connection, String userId, String slot) {
        
        // Assigned only when parsing succeeds, because the catch block returns.
        int newSlot;
        
        try {
            // Parsing happens before any room check, so non-numeric input is rejected even for a
            // missing room. For example, "12" gives 12 and "12a" gives the error. Negative values
            // such as "-1" parse and reach setRoomSlot unchanged.
            newSlot = Integer.parseInt(slot);
        }
        catch(NumberFormatException nfe) {
            
            // Reports the unparsable slot to the caller.
            connection.invoke(
                StringDecoder.decode("bzFuYkVicm","1bba57e5de7d45c15c121c232d2fa886","FyNW83cmU="), 
                new Object[]{
                    MessageFactory.create(
                        StringDecoder.decode("YmRh","d2d5c1f6dd4641f57e026b768c357967","Mm5k"),
                        StringDecoder.decode("aThuY3YwYWVsNmli","8c0e6bff3c2e26a45d607b48ba49419b","ZGZfZnQzaWNtMmVl"),
                        userId
                    )
                }
            );
            // Leaves without touching the room.
            return;
        }
        
        // room exists
        if (roomStore.roomExists(userId)) {
            
            // room is moderated and the caller lacks the permission
            if (roomStore.isModerated(userId) && !SettingsCache.getInstance().hasPermission(connection.getClient().getAttribute(StringDecoder.decode("dWVzNmUwcjZf","e606fd339be79d549e93208d1a6202a8","ZnRkeTNwM2U5")).toString(), StringDecoder.decode("YTlsNWxlbzB3OV82azNpNmM3","95e0963675f2b2560883e7151077888d","azVfZnAycmJlMm01aTZ1MG04"))) {
                
                // A moderated room without the caller's permission keeps its slot.
                connection.invoke(
                    StringDecoder.decode("b2NuY0U4cj","cc867b3aeb197fd00ae8d44b113728f4","ZyN29icjM="), 
                    new Object[]{
                        MessageFactory.create(
                            StringDecoder.decode("azZpZG","6d84848a9e4b51650fdd1c86567a4ad3","M4azQ="),
                            StringDecoder.decode("azlpZWM1a2FfOHA0","9e5a84b420e96b83e5be6247b92c36eb","cmJlNG0yaTB1ZW05"),
                            userId
                        )
                    }
                );
                // Prevents the slot update below.
                return;
            }
            else {
                // A private room needs an authorized caller and no protection. Public rooms skip
                // this check.
                if (roomStore.isPrivate(userId)) {
                    
                    if (roomStore.isAuthorized(connection) && !roomStore.isProtected(userId)) {
                        
                        // Stores the parsed slot for the private room.
                        roomStore.setRoomSlot(userId, newSlot);
                    }
                    else {
                        
                        // Refusal for a private room the caller may not change.
                        connection.invoke(
                            StringDecoder.decode("b2VuOUU0cj","e9481386ede3ef087fdfa10c2f4f4200","hyMW8zcjg="), 
                            new Object[]{
                                MessageFactory.create(
                                    StringDecoder.decode("a2JpNG","b4345455b8d976a0288e0d4cdf340166","MzazQ="),
                                    StringDecoder.decode("a2FpMWM1azRfM20zb2Nk","a15433c67fd134862ff2ea2af71d9716","NmU3cmZhZHQxbzNyNA=="),
                                    userId
                                )
                            }
                        );
                    }
                }
                else {
                    // Public rooms take the slot directly once the moderation check has passed.
                    roomStore.setRoomSlot(userId, newSlot);
                }
            }
        }
        // room doesn't exist
        else {
            
            // The named room does not exist, so there is nothing to update.
            connection.invoke(
                StringDecoder.decode("b2VuMEVicm","e0bbe55aeeb3461ddf6adc13bc286288","JyZW81cjU="), 
                new Object[]{
                    MessageFactory.create(
                        StringDecoder.decode("a2ZpNG","f40c11eabb430008232775f9747626ee","Mwa2M="),
                        StringDecoder.decode("bmVvZXQ1XzJvY2","ee52c44f9f4798c96376ebd8b7ab8b38","40bDRpZm45ZWY="),
                        userId
                    )
                }
            );
        }
    }

    /**
     * Stores a numeric value for the room and kicks from it
     * 
     * @param connection
     * @param room
     * @param ipAddress 
     */
    public void kickFromRoomWithValue (IServiceCapableConnection connection, String room, String ipAddress) {
        
        // Parsed as (private and not authorized) or protected, as in handleCommand's room update.
        // A protected room is refused for every caller.
        if (roomStore.isPrivate(room) && !roomStore.isAuthorized(connection) || roomStore.isProtected(room)) {
        
            // Nothing is stored or kicked.
            connection.invoke(
                StringDecoder.decode("bzBuNUUzcm","053f26026a3e2f7f49b1cf5a6f1c4601","ZyMm82cjA="), 
                new Object[]{
                    MessageFactory.create(
                        StringDecoder.decode("YmNh","c5bed3682e3d1257771875fb6a6d284c","NW5i"),
                        StringDecoder.decode("azRpY2NkazVfNW1mbzhk","4cd55f87ee959a5fa3aa277dcf0bd9c0","N2VlcmVhOXQ1bzlyYQ=="),
                        room
                    )
                }
            );
        }
        else {
            // room is a moderated room and the caller lacks the permission
            if (roomStore.isModerated(room) && !SettingsCache.getInstance().hasPermission(connection.getClient().getAttribute(StringDecoder.decode("dWJzZGU1cmJf","bd5b16ad4a1d484e365451443dbb52c6","MXQ2eWFwZGU0")).toString(), StringDecoder.decode("YTJsZmwxbzB3ZV9lazFpN2My","2f10ee172b010725656853db74ff1d89","a2JfMHAxcjBlN20yaTV1Nm01"))) {
                
                // A moderated room without the permission is refused before the value is parsed.
                connection.invoke(
                    StringDecoder.decode("b2NuZEU5cm","cd9e0d8ba83fdeb6046b62a16dbda157","VyMG9kcjg="), 
                    new Object[]{
                        MessageFactory.create(
                            StringDecoder.decode("a2VpYm","eb81bd22177dd317ac4fb3bd63c4e0af","M4azE="),
                            StringDecoder.decode("a2RpMGMyazdfOXAx","d027910b3aa6a71ff1f61fef297197d5","cjBlYm0zaWF1YW02"),
                            room
                        )
                    }
                );
                // Prevents the parse, the store and the kick.
                return;
            }
        
            // The parameter named ipAddress must be an integer string.
            try {

                // For example, "5" stores 5 and "abc" reaches the catch block.
                int applescript  = Integer.parseInt(ipAddress);
                // The value is stored before kickFromRoom runs, so it stays stored even if
                // kickFromRoom then reports that the room does not exist.
                cacheManager.setRoomValue(room, applescript);
                // Always a plain kick; no address ban is requested.
                kickFromRoom(connection, room, false);   
            }
            // the value is not a number
            catch(NumberFormatException nfe) {

                // Only parseInt can throw this exception, so no value was stored and no kick was
                // attempted.
                connection.invoke(
                    StringDecoder.decode("b2RuZUUzcm","de3dddc0aa9574ff55cd1e7489b4a73d","RyZG9kcmM="), 
                    new Object[]{
                        MessageFactory.create(
                            StringDecoder.decode("YjZh","67c441789bf63105deb3883e13602468","N25j"),
                            StringDecoder.decode("aTduMHYyYWJsN2lj","702b7c5dc45e724de7761557daf0ca39","ZDVfZHRjaTRtNWVl"),
                            room
                        )
                    }
                );
            }
        }
    }

    /**
     * Sends the caller information about a room, if permitted
     * 
     * @param userId String
     */
    public void sendRoomInfo (IServiceCapableConnection connection, String userId) {
        
        // Shadows the field of the same name but refers to the same SettingsCache singleton.
        SettingsCache permissions = SettingsCache.getInstance();
        // Without the permission the method returns silently; no refusal is sent, unlike the other
        // actions.
        if (permissions.hasPermission(connection.getClient().getAttribute(StringDecoder.decode("dTRzMGU3cmZf","407feddf301b1851acca2c5def0a590c","ZXRkeWRwZmUz")).toString(), StringDecoder.decode("czFoMG9idz","10b746b242afa0f159408cc360734b40","dfNGk2cGI="))) {
            
            // Sends the room name, the room's stored address and an attribute of the room's client
            // to the caller only.
            connection.invoke(
                StringDecoder.decode("b2RuME","d04fd879d132ac4f915c81d03b931fce","k0UGY="), 
                new Object[]{
                    userId,
                    ClientSessions.getInstance().getRoomAddress(userId), 
                    ClientSessions.getRoomClient(userId).getAttribute(StringDecoder.decode("Y2RvNHU3bmZ0MnJm","d47f2f5ae8e1777366cde23a1fd74623","eTVfYW5lYThtZWUx")).toString()
                }
            );
        }
    }

    /**
     * Bans the address of a chat room and kicks from it
     * 
     * @param connection
     * @param room String
     */
    public void ipBanFromRoom (IServiceCapableConnection connection, String room) {
        
        // The address is read before the checks and is used both for the self-ban test and for the
        // ban.
        String address = ClientSessions.getInstance().getRoomAddress(room);
        
        // The caller may go on if the room is public or the caller is authorized, and only if the
        // room is not protected. For example, a private room with an unauthorized caller is
        // refused.
        if ((!roomStore.isPrivate(room) || roomStore.isAuthorized(connection)) && !roomStore.isProtected(room)) {
            
            // the room's address is the caller's own address
            if (connection.getRemoteAddress().toString().equals(address)) {
                
                // Self-ban refusal message for the caller.
                connection.invoke(
                    StringDecoder.decode("bzhuN0Vhcj","87a5d8b249d7043ad3ac5d2c9f42356f","VyZG84cmI="), 
                    new Object[]{
                        MessageFactory.create(
                            StringDecoder.decode("YmNh","cf71e8b1196e4d368141a49eb9c1cf7a","Zm43"),
                            StringDecoder.decode("a2RpN2Mza2NfNHM1","d73c45498351040d3e9483ca862ea3e7","ZTRsOWY4XzNpNXAx"),
                            room
                        )
                    }
                );
            }
            else if (mayKickFromRoom(connection, room)) {
                
                // The ban also requires mayKickFromRoom, so a moderated room without the
                // permission is kicked but not banned.
                cacheManager.banAddress(address);
            }
            
            // Runs for every caller that passed the outer check, whether or not the ban happened.
            // ipban true makes closeRoom get the ban reason.
            kickFromRoom(connection, room, true);
        }
        else {
            
            // Refusal for private rooms without authorization, or for protected rooms.
            connection.invoke(
                StringDecoder.decode("b2RuM0Uwcm","d30a1147cbc296d0772009466d9d3464","FyMW8xcjQ="), 
                new Object[]{
                    MessageFactory.create(
                        StringDecoder.decode("Yjhh","8b0f67e6996da533edd51a11f6d02f58","Ym4w"),
                        StringDecoder.decode("a2NpZGNka2ZfOW01b2Rk","cddf95d41c94942e66ffc555591d826e","NGUxcmNhOXQ0bzlyNA=="),
                        room
                    )
                }
            );
        }
    }

    /**
     * Invokes a callback on the connections of the room's client
     * 
     * @param connection
     * @param room String
     */
    public void requestRoomClientAction (IServiceCapableConnection connection, String room) {
        
        // An unknown room is reported; a known room goes through the privacy check before any call
        // is made.
        if (roomStore.roomExists(room)) {
            
            // Set only when the caller may act on the room.
            Boolean flag = false;

            // The room's client is fetched before the privacy check, but it is used only when flag
            // is set.
            IClient client = ClientSessions.getRoomClient(room);
            
            // Private rooms need an authorized caller and no protection; public rooms are always
            // allowed.
            if (roomStore.isPrivate(room)) {
                
                if (roomStore.isAuthorized(connection) && !roomStore.isProtected(room)) {
                    
                    flag = true;
                }
                else {
                    
                    // Refusal for a private room the caller may not act on.
                    connection.invoke(
                        StringDecoder.decode("b2JuMUUzcj","b131eb2824878b5892507651e772a024","FyZW9icjI="), 
                        new Object[]{
                            MessageFactory.create(
                                StringDecoder.decode("a2FpMm","a243819279d5b738908b48f79bb72dc8","M0azM="),
                                StringDecoder.decode("YzdsY280czRlZWMzYTZtMl83","7c44e36278f0fcb53da54dcb36c82db8","bThvZmQwZWZyY2FidDVvM3Jk"),
                                room
                            )
                        }
                    );
                }
            }
            else {

                // Public rooms need no further check.
                flag = true;
            }

            // Calls a no-argument client method on every connection of the room's client that can
            // take service calls. Other connection types are skipped.
            if (flag) {
                
                for (IConnection conn : (Set<IConnection>) client.getConnections()) {
                    
                    if (conn instanceof IServiceCapableConnection) {
                        
                        ((IServiceCapableConnection)conn).invoke(
                            StringDecoder.decode("b2JuY0MxYTRtM0","bc143eecf82f943d8a0c6b80f046dc11","NlbGVvY3NmZTg=")
                        );
                    }
                }
            }
        }
        else {
            
            // The room does not exist.
            connection.invoke(
                StringDecoder.decode("b2JuZkVicj","bfb74641de62408fcd8f01b3d8d83581","dyNG82cjQ="), 
                new Object[]{
                    MessageFactory.create(
                        StringDecoder.decode("azNpYW","3a22d37a0ec86656fb16e6219e41c5c7","MyazI="),
                        StringDecoder.decode("bjVvMHQ2XzBvMW","5060191e8d372331b348d890751542cc","45bDFpZW44ZWQ="),
                        room
                    )
                }
            );
        }
    }

    /**
     * Invokes another callback on the connections of the room's client
     * 
     * @param connection
     * @param room String
     */
    public void requestRoomClientOtherAction (IServiceCapableConnection connection, String room) {
        
        // Same checks as requestRoomClientAction; only the client method invoked at the end
        // differs.
        if (roomStore.roomExists(room)) {
            
            // Set only when the caller may act on the room.
            Boolean flag = false;

            // Looked up before the privacy check and used only if flag is set.
            IClient client = ClientSessions.getRoomClient(room);

            // Private rooms need authorization and no protection.
            if (roomStore.isPrivate(room)) {
                
                if (roomStore.isAuthorized(connection) && !roomStore.isProtected(room)) {
                
                    flag = true;
                }
                else {
                    
                    // Refusal for a private room.
                    connection.invoke(
                        StringDecoder.decode("bzBuMUUwcm","010e43a10153716712d25019d309cca8","VyNG8zcmE="), 
                        new Object[]{
                            MessageFactory.create(
                                StringDecoder.decode("a2FpNG","a44cbc60f26bf587b1e043f3a138a46e","M0a2M="),
                                StringDecoder.decode("YzVsNW9hczNlNmMzYTdtYl8w","55a3637b092d57125fbe9f7a2b75732c","bTlvMmRkZTVyN2ExdDJvNXJm"),
                                room
                            )
                        }
                    );
                }
            }
            else {
                // Public rooms are allowed directly.
                flag = true;
            }

            // Reaches every service-capable connection of the room's client.
            if (flag) {
                
                for (IConnection conn : (Set<IConnection>) client.getConnections()) {
                
                    if (conn instanceof IServiceCapableConnection) {
                    
                        ((IServiceCapableConnection)conn).invoke(
                            StringDecoder.decode("b2VuN01maWRjME","e7fd0e21b910203eed2446fb458fa194","NlbDJvMXNiZTk=")
                        );
                    }
                }   
            }
        }
        else {
            
            // The room does not exist.
            connection.invoke(
                StringDecoder.decode("b2ZuYUVmcm","faffec2eb94ad558e6ecbf2647f9a4ae","ZyZW9jcjI="), 
                new Object[]{
                    MessageFactory.create(
                        StringDecoder.decode("azNpZW","3ed1e93f682b65b7da8033ae6766f915","NkazE="),
                        StringDecoder.decode("bmZvNHRjXzRvNG","f4c444129160765af95d5a75ed59ee68","40bDFpMm45ZTE="),
                        room
                    )
                }
            );
        }
    }

    /**
     * Moves the caller's session to the given target
     * 
     * @param connection
     * @param room String
     */
    private void switchSession (IServiceCapableConnection connection, String room) {
        
        // All caller attributes are read before anything changes. The room name is captured here,
        // so leaveRoom below gets the room the caller was in before the switch. toString throws if
        // an attribute is missing.
        String userId           = connection.getClient().getAttribute(StringDecoder.decode("aTJuY3ZkaWRz","2cdd856b0dbcc342a6af5d712c758de6","OGk1YjZsYmUw")).toString();
        String roomName         = connection.getClient().getAttribute(StringDecoder.decode("cmNvY2","cc3694e4b3b1dac38ea4d9349c6ae65a","8zbTY=")).toString();
        // Passed to resetClient when switching to the special target.
        String orfax            = connection.getClient().getAttribute(StringDecoder.decode("cjZvMG85bW","609a5e72e234e40d1b289004ce67f96d","FfNWllZDc=")).toString();
        // Used both to remove the device and to join again.
        String deviceKey        = connection.getClient().getAttribute(StringDecoder.decode("dTlzZmUxcjdu","9f17cff107f9f49547c34817a44bede1","Y2FmbWZlMQ==")).toString();
        
        // Stays -1 when the account attribute is not numeric. For example, "abc" leaves -1, and -1
        // is what setAccountStatus, join and registerClient then receive.
        int accountId           = -1;
   
        try {
       
            // A NumberFormatException is swallowed, so a non-numeric account id does not stop the
            // switch.
            accountId = Integer.valueOf(
                connection.getClient().getAttribute(StringDecoder.decode("dTZzZmUxcj","6f13909fb590854fd97d317b9a87ebab","NfOWkwZDk=")).toString()
            );
        }
        catch(NumberFormatException nfe) {}
        
        // Passed to join in the first branch only.
        String sessionKey       = connection.getClient().getAttribute(StringDecoder.decode("czJhMG","202251492ddd80c6c165a5a201b40e14","wydDI=")).toString();
        
        // the caller is not already at the target
        if (!userId.equals(room)) {
            
            // One specific target value resets the caller's state and joins again. Any other
            // target takes the second branch.
            if (room.equals(StringDecoder.decode("bjlv","9d7c46bf0a2288fd7245a3a9ce06a984","ZA=="))) {
                
                // Sets one attribute to a fixed value and clears another before the reset, so the
                // caller no longer carries its old value while it rejoins.
                connection.getClient().setAttribute(StringDecoder.decode("aThuOHZlaTFz","88e19f61e444bbcd92de699dadcaafc7","OWlmYjZsMWVl"),StringDecoder.decode("bmJv","b2733833b21b2f5790a2c5202b2ae424","Mg=="));
                connection.getClient().setAttribute(StringDecoder.decode("cjFvMW","1133c2e3279dd239d5ce5f23fae9592b","8zbTM="),"");
                
                // reset user and room data before join
                roomStore.resetClient(connection, roomName, StringDecoder.decode("eWZl","f4580d46972d5fbf487247af77adb890","NHM1"), orfax, "");
                // The caller's current device entry is removed before join registers the same
                // device key again.
                roomStore.removeDevice(deviceKey);
                // The account status is set to 0 before join is called.
                VideoChatAdapter.getInstance().setAccountStatus(accountId, 0);
                
                // Joins again with the session key, device key and account id read at the start.
                VideoChatAdapter.getInstance().join(connection, sessionKey, deviceKey, accountId);
            }
            else {
                
                // In the other branch, the caller is marked, given a new client state and taken
                // out of its previous room.
                connection.getClient().setAttribute(StringDecoder.decode("aWFuNXZkaWNz","a5dcfd2464ba5ca760d5a24fab627dc4","ZmlkYjJsNGU2"), StringDecoder.decode("eTZl","618bdc9f8c569dd880f22e33cb3718ad","MXM4"));
                roomStore.setClientState(connection.getClient(), StringDecoder.decode("ZDhj","8756f34916f7472bd53a2de2e0231f29","Nw=="));
                // Uses the room name read before any attribute changed.
                roomStore.leaveRoom(roomName);
                
                // The connection is registered with SessionManager before the account status is
                // set to 1.
                SessionManager.getInstance().addConnection(connection);
            
                VideoChatAdapter.getInstance().setAccountStatus(accountId, 1);
                
                // Registers the client id and account id with -1L as the third argument.
                VideoChatAdapter.getInstance().registerClient(
                    connection.getClient().getId(),
                    accountId,
                    -1L
                );
            }
        }
        else {
            
            // The target equals the caller's current attribute value, so nothing is switched and
            // the caller is told.
            connection.invoke(
                StringDecoder.decode("bzBuNkUzcj","0638d2b62687cdfbb7b2ccc0dbd1b18b","hyZG8ycmI="), 
                new Object[]{
                    MessageFactory.create(
                        StringDecoder.decode("aTZuZnZlaTZz","6fe6e2b07cda263a3f0231c8ccbd1b11","ZWkyYmJsMGU3"),
                        StringDecoder.decode("YWZsZnJjZT","ffc445b4996765ebcda17b0c9b1cf4fc","RhNGQ1eWI="),
                        room
                    )
                }
            );
        }
    }

    /**
     * Clear account sessions
     * 
     * @param connection 
     */
    private void clearUserSessions (IServiceCapableConnection connection) {
        
        // The account identifier comes from the caller's own attribute. It is used to clear
        // sessions, in the log entry and to select which clients to notify.
        String userId = connection.getClient().getAttribute(StringDecoder.decode("cmRvNW","d5e02f7b7fa9dda3606625dc31a3d6bd","9lbTA=")).toString();
        
        // Local reference to the same SettingsCache singleton as the field.
        SettingsCache permissions = SettingsCache.getInstance();

        // caller lacks the permission
        if (!permissions.hasPermission(
            connection.getClient().getAttribute(StringDecoder.decode("dWZzMmUycmFf","f22a51b711d4aa04de65627703fe6ef4","NXQxeWJwN2Ux")).toString(),
            StringDecoder.decode("YTRsNWw4bzN3MF82Y2VsNWUw","458306e507feec8f8a10dfd3e47e22ef","YTdyZl9lc2VjY3I4ZWZlOG5h")
        )) {
            
            // Callers without the permission get a refusal with an empty argument. Nothing is
            // cleared.
            connection.invoke(
                StringDecoder.decode("bzNuZkVicj","3fb7d562085224795552aedc08861103","dyZG81cjY="), 
                new Object[]{
                    MessageFactory.create(
                        StringDecoder.decode("YWVjZWNi","eebf62bfbddedf7859b1f19898dec319","ZWZzNnMy"),
                        StringDecoder.decode("bmZvZl9iYWFj","ffbafea8a87723a5a67b53eea67e4721","ZmNlZWFzOHNh"),
                        ""
                    )
                }
            );
            
            // Sessions stay untouched when the permission is missing.
            return;
        }
        
        // clear session manager
        SessionManager.getInstance().clearSessions(userId);
        
        // Action code for logAction; kickFromRoom uses 2 for its own action.
        int applescript = 4;
        
        // The account identifier takes the room's place in the log entry, and an empty string
        // takes the room-address place.
        cacheManager
            .logAction(
                applescript, 
                connection.getClient().getAttribute(StringDecoder.decode("dTBzMmUxcmNu","021c387b35fea5a998a0bdd2fe1489d4","M2E4bTdlYg==")).toString(),
                connection.getRemoteAddress().toString(), userId, "");
        
        // notify the clients of this user
        try {
            
            // Any exception, for example from a client without the matching attribute, ends the
            // loop and is discarded. Clients already handled stay notified, and later ones are
            // skipped.
            for (IClient client : (Set<IClient>) connection.getScope().getClients()) {
                
                // equals is called on the attribute value, so a client lacking the attribute
                // throws here.
                if (client.getAttribute(StringDecoder.decode("cjRvNG","441e140341ab3ec6bf01aed0defc5108","8xbWU=")).equals(userId)) {
                    
                    // Each matching client gets a no-argument call.
                    ClientSessions.invoke(client, StringDecoder.decode("Y2NsOWU4YTlyZlNm","c989ff63b9ebf0d72af148108c87242f","YzZyM2ViZTluZQ=="), new Object[0]);
                }
            }
        }
        catch(Exception e) {}
    }   
    
    /**
     * Broadcasts a chat message to all clients
     * 
     * @param connection
     * @param room
     * @param msg 
     */
    private void broadcastGlobalMessage (IServiceCapableConnection connection, String room, String msg) {
        
        // Only authorized callers may broadcast; all others get a refusal with an empty argument.
        if (!ClientSessions.getInstance().isAuthorized(connection)) {
            
            connection.invoke(
                StringDecoder.decode("bzVuNkVmcj","56f9384a540ac249ee1d87c2a939eb18","lyM284cjQ="), 
                new Object[]{
                    MessageFactory.create(
                        StringDecoder.decode("YThjYmM1","8b50ac8f0009bb29e78a3b130f208f0c","ZTBzYXNj"),
                        StringDecoder.decode("bjVvOV81YTJj","5952445c4b1751d78178aef5c45b0017","NGM0ZTVzY3M0"),
                        ""
                    )
                }
            );
            // Nothing is sent to other clients.
            return;
        }
        
        // limit the message length
        if (msg.length() > 300) {

            // Longer messages keep their first 300 characters. For example, a 450-character
            // message is sent as its first 300.
            msg = msg.substring(0, 300);
        }

        // Read once and used both in the broadcast payload and in forwardMessage.
        String nickname             = connection.getClient().getAttribute(StringDecoder.decode("cjhvYW","8aedde14ccbf6e53f56d13dd8e834a23","9lbWQ=")).toString();
        // One map is built and the same object is passed to every client in the loop below.
        HashMap broadcastData       = new HashMap();
        
        // The payload has five entries: a caller attribute, the room label, the truncated message,
        // the value read above and a fixed type value.
        broadcastData.put(StringDecoder.decode("dWRzOWUycjRu","d924c170061e96e1850e987116ef9344","Y2ExbTdlMA=="), connection.getClient().getAttribute(StringDecoder.decode("dWZzNmVmcjRu","f6f4320ef98d57e7e964005f406c253d","M2EybTBlZQ==")).toString());
        broadcastData.put(StringDecoder.decode("bWJlM3Njcz","b3c7a81839c623d1ba844204dc81803f","dhYWc4ZTE="), room);
        broadcastData.put(StringDecoder.decode("dDhlZn","8fb056aeafe2243bce7d8cfe86134c4e","hidDA="), msg);
        broadcastData.put(StringDecoder.decode("cjFvN2","176c6b2d97bad1163a5fde6c0f6e59ea","82bWM="), nickname);
        broadcastData.put(StringDecoder.decode("dGZ5Nn","f6f350009fbb2273c3484178800321d5","BmZTM="), StringDecoder.decode("ZzJsYm9iYjNhMG","2bb3013b9494c401f86be6c45d7c8eaa","wxXzNtYnM5ZzQ="));
        
        // Every client in the caller's scope gets the payload, including the caller.
        for (IClient client : (Set<IClient>) connection.getScope().getClients()) {

            ClientSessions.invoke(client, StringDecoder.decode("bzFuZEdlbDlvMWJjYTBs","1de91c012e46ae173c7fc37fb1eab003","MU8ePTHcYUP6OSAxRCMb"), new Object[]{broadcastData});
        }
        
        // forward the message when the setting is enabled
        if (SettingsCache.getInstance().getSetting(StringDecoder.decode("ZWVuMmFiYjZsNG","e2b64fa86503c079c1b779208c47b80d","VmX2FsOG82ZzU=")).equals(StringDecoder.decode("eTll","951900d6bf4765e6e3e01666d0239233","NXMx"))) {

            // Forwarding happens only when the setting equals the compared value. It sends the
            // truncated message with an empty last argument.
            VideoChatAdapter.getInstance().forwardMessage(connection.getClient(), nickname, msg, "");
        }
    }
    
    /**
     * Applies a setting to the caller's room
     * 
     * @param connection
     * @param data
     */
    private void updateRoomSetting (IServiceCapableConnection connection, String data) {
        
        // Unauthorized callers get a refusal and no setting is applied.
        if (!ClientSessions.getInstance().isAuthorized(connection)) {
            
            connection.invoke(
                StringDecoder.decode("bzFuMUUwcm","110f1bc405f31e76d891c00ea9b356d2","ZyMW9icmM="), 
                new Object[]{
                    MessageFactory.create(
                        StringDecoder.decode("YTZjNWM1","655e89466c8e21c6a594203f2f9a1126","ZWVzOHM5"),
                        StringDecoder.decode("bmZvYV9hYTVj","faa5a4d0b088f1d5b1773c74396c07aa","YWM0ZWRzMHNi"),
                        ""
                    )
                }
            );
            // The room is not touched.
            return;
        }

        // The room comes from the caller's attribute, so a caller can only change settings of the
        // room recorded on its own client.
        String room = connection.getClient().getAttribute(StringDecoder.decode("cjdvYW","7a3674448cbb237b0d197dce735defc4","8zbTY=")).toString();
        // data is the second command argument that handleCommand passed in.
        roomStore.applyRoomSetting(connection, room, data);
    }
    
    /**
     * Sends the caller a list of the connected clients
     * 
     * @param connection 
     */
    private void sendClientList (IServiceCapableConnection connection) {
        
        // Listing clients needs one permission; including addresses needs a second one, checked
        // for each client.
        if (!permissions.hasPermission(
            connection.getClient().getAttribute(StringDecoder.decode("dTdzYmUxcjZf","7b16e41afd8b15a74d47322f074d3232","ZXQ0eTFwYWVm")).toString(),
            StringDecoder.decode("YThsNWxkbzR3Y19kdjNpNmU3d2VfZW8x","85d4cd367ee12c6da3b723290d6fe733","bjJsY2k2bmRlYV8zdWJzN2UycjNzMg==")
        )) {
            
            // Refusal with an empty argument.
            connection.invoke(
                StringDecoder.decode("bzJuZUVhcj","2ea663b591dc7c6245c7036916671ccf","ZyNm8zcmI="), 
                new Object[]{
                    MessageFactory.create(
                        StringDecoder.decode("YTljYmNi","9bb9ffbec6acb9374cc3d04306d40656","ZTlzZnNm"),
                        StringDecoder.decode("bmFvNV9iYTRj","a5b457b5aa3954b386dc38843998f3a8","NWM3ZWJzNXNh"),
                        ""
                    )
                }
            );
            
            // No list is built.
            return;
        }
        
        // Collects one map per client in the caller's scope.
        Vector ipList = new Vector();
        
        for (IClient client : (Set<IClient>) connection.getScope().getClients()) {
            
            // Entries below are put into the map that getClientInfo returns for this client.
            HashMap hm = roomStore.getClientInfo(client);
            
            // The client id is added so that entries can be told apart.
            hm.put(StringDecoder.decode("YzBvNG4wbj","040837a60d8db146195508d0209e360e","hfM2k3ZGE="), client.getId());
            
            // addresses are only included with the permission
            if (permissions.hasPermission(
                    connection.getClient().getAttribute(StringDecoder.decode("dTVzOGU5cmNf","589c8151c9ad428f69bc7e879629400e","OHQxeTVwMWVj")).toString(),
                    StringDecoder.decode("c2VoYW8zd2","ea3cebd1369e6efb8ba2bc13c5368bef","NfZWlicGQ=")
            )) {
                
                // With the address permission, the client's stored address is added.
                hm.put(StringDecoder.decode("aWZwN183YWRkOW","f77d948887e24ec9bf0b554f1e8fbd4c","Q0cjhlOHM4czc="), ClientSessions.getAddress(client));
            }
            else {
                
                // Without it, the same key is still present but holds an empty string, so every
                // entry has the same set of keys.
                hm.put(StringDecoder.decode("aTNwNV9hYTNkN2","35a3788bd4cc73880722b89cdbe9dbf9","Q4cjhlYnNkczQ="), "");
            }
            
            ipList.add(hm);
        }
        
        // The whole list is sent in one call, as a single argument.
        connection.invoke(
            StringDecoder.decode("bzZuMUFmZDVtOGkzbjZPZW5m","61f5836ef5b1a013a3e54ff68aacc4f9","bDVpYm4xZWFVMHMxZTNyYXMz"), 
            new Object[]{
                ipList
            }
        );
    }
    
    /**
     * Returns CommandHandler instance
     * 
     * @return CommandHandler
     */
    public static CommandHandler getInstance() {
        
        // Creates the handler on first use; every later call returns the same object.
        if (instance == null) {
            
            instance = new CommandHandler();
        }
        
        return instance;
    }
}
