/*
 * Dispatches chat commands from a Red5 connection and keeps a per-room message history.
 * handleCommand compares its first parameter with strings returned by StringDecoder.decode and
 * calls sendUserList, sendMessage or ChatApplication.deliverRoomMessage. sendMessage shortens the
 * text, applies a rate limit and a room check, pushes a message map to every client in the scope
 * whose room attribute matches the sender's, then records the map through addToHistory. History
 * lives in the history map keyed by room name, and the history methods lock on the ChatHandler
 * instance.
 */
package app.chat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.red5.server.api.IClient;
import org.red5.server.api.service.IServiceCapableConnection;

import app.device.DateUtils;
import com.norvodex.videochat.StringDecoder;

public class ChatHandler {

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static ChatHandler sharedInstance = null;
    
    private SettingsCache config = SettingsCache.getInstance();
    private ChatApplication roomManager = ChatApplication.getInstance();

    /**
     * Maps each room name to a Vector of message HashMaps, oldest first. It is public, so code
     * that writes to it directly does not take the lock the synchronized methods hold.
     */
    public HashMap history = new HashMap();

    /**
     * The if tests have no else, so every branch whose decoded name equals params[0] runs.
     * params[1] and params[2] become strings, and a missing or null entry becomes "".
     */
    public void handleCommand(IServiceCapableConnection conn, Object[] params) {
        // Throws if params is empty or params[0] is null.
        String preauth_123 = params[0].toString();
        String preauth_234 = "";
        String preauth_345 = "";

        if (params.length > 1) {
            if (params[1] != null) {
                preauth_234 = ((String) params[1].toString());
            } else {
                preauth_234 = "";
            }
        } else {
            preauth_234 = "";
        }

        if (params.length > 2) {
            if (params[2] != null) {
                preauth_345 = ((String) params[2].toString());
            } else {
                preauth_345 = "";
            }
        }

        if (preauth_123.equals(StringDecoder.decode("dTVzNGVicjZs", "54b67463ef2aae5ddc20d9553a98fb1c", "N2k0czZ0Mw=="))) {
            sendUserList(conn);
        }

        // Sending needs a non-empty second parameter (the message type); the third may be empty
        // and is passed as the text.
        if (preauth_123.equals(StringDecoder.decode("cDh1ZGI4bDJp", "8d82783ea1238f5fa93108f8b0bb5efe", "N2M4bTNzZWdh")) && !preauth_234.equals("")) {
            sendMessage(conn, preauth_234, preauth_345);
        }

        if (preauth_123.equals(StringDecoder.decode("aTVuZHY0", "5d453f2410a8b5135e85ecd39323fea0", "aTV0M2Vm")) && !preauth_234.equals("")) {
            roomManager.deliverRoomMessage(conn, preauth_234);
        }
    }

    /**
     * Creates the room's Vector on first use. If the first configured value is zero or negative,
     * the room's history is wiped and the new message is not kept. Otherwise the message is
     * appended and one oldest entry is dropped when the size exceeds the second configured value.
     * For example, with that value at 20, the 21st message removes element 0 and leaves 20. Only
     * one entry goes per call, so lowering the limit shrinks an existing history by one per new
     * message.
     */
    public synchronized void addToHistory(HashMap message, String room) {
        if (!history.containsKey(room)) {
            history.put(room, new Vector());
        }

        Vector rhistory = (Vector) history.get(room);

        if (config.getInt(StringDecoder.decode("aGJpY3M0dGRvY3I1eWRfNG", "bc4dc5d41e209befdcc2f7218c164818", "0xZWVzMnMwYTlnYmVlc2Y=")) <= 0) {
            rhistory.removeAllElements();
        } else {
            // Inserting at index size() appends to the end.
            rhistory.insertElementAt(message, rhistory.size());

            if (rhistory.size() > config.getInt(StringDecoder.decode("aDFpNHNmdGVvZnI5eTNfNm", "14fef93687a1808caa0ff85e9b040ace", "04ZTdzYXMxYThnMGU4c2M="))) {
                rhistory.removeElementAt(0);
            }
        }

        history.put(room, rhistory);
    }

    /**
     * Only rooms that already have an entry are reset; an unknown room stays absent.
     */
    public synchronized void clearHistory(String room) {
        if (history.containsKey(room)) {
            history.put(room, new Vector());
        }
    }

    /**
     * Returns the stored Vector itself, so callers see later additions and any change they make
     * reaches the history. An unknown room gets a new empty Vector that is not stored.
     */
    public synchronized Vector getHistory(String room) {
        Vector rhistory = new Vector();

        if (history.containsKey(room)) {
            rhistory = (Vector) history.get(room);
        }

        return rhistory;
    }

    /**
     * Synchronized so that two first calls at the same time cannot each build a handler.
     */
    public static synchronized ChatHandler getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new ChatHandler();
        }
        return sharedInstance;
    }

    /**
     * Maps username to ChatApplication.buildClientInfo output for each scope client whose room
     * attribute equals the caller's, then invokes one client-side method with the map. A client
     * that fails the hasAttribute check is keyed by "", so such clients overwrite each other and
     * only the last one stays. Throws if the caller or any client has no room attribute.
     */
    public void sendUserList(IServiceCapableConnection conn) {
        String room = conn.getClient().getAttribute(StringDecoder.decode("cmRvZG", "ddafbd490b463220f258d4169a3d8e7a", "9hbWY=")).toString();

        HashMap userslist = new HashMap();
        Iterator<IClient> it = (Iterator<IClient>) conn.getScope().getClients().iterator();

        while (it.hasNext()) {
            IClient client = (IClient) it.next();
            String username = "";

            if (client.hasAttribute(StringDecoder.decode("dThzNWU3cmFu", "857a4e014dafb01ce2c319bae01f10f0", "NGFlbTBlMQ=="))) {
                username = client.getAttribute(StringDecoder.decode("dWJzN2U1cjRu", "b754cb5526fa92b1a73dcb343b7f8b5e", "Y2FibTVlNQ==")).toString();
            }

            if (client.getAttribute(StringDecoder.decode("cmNvNW", "c56fdef0a3f5e190b3a547f4eca4eecf", "82bWY=")).toString().equals(room)) {
                HashMap userlist = new HashMap();
                userlist = roomManager.buildClientInfo(client);
                userslist.put(username, userlist);
            }
        }

        conn.invoke(StringDecoder.decode("bzJuOFVkczNlYn", "28d3b9dc077c3adccd62c2dbe29634e1", "I5bGRpY3MwdDc="), new Object[]{userslist});
    }

    private void sendMessage(IServiceCapableConnection conn, String msg_type, String msg) {
        // The cap stays 300 unless the first configured value is at least 50 and the second at
        // most 1000; then the third value is used as it is. If all three read 500, the cap is 500;
        // if the first reads 20, the cap stays 300.
        int maxlength = 300;

        if (config.getInt(StringDecoder.decode("bTJhZnhmXzBwYXUzYjVsZWlm", "2ff0a35ef0e7553c18d56609217f1bee", "YzSkYB61MDVaPMTaOAMqFQQ0")) >= 50 && config.getInt(StringDecoder.decode("bWVhY3g4XzJwOHUyYjhsNGkz", "ec828284302f6532a65061ef3bc087d8", "YzBfMm1mZTZzNXMzYTJnYWU2")) <= 1000) {
            maxlength = config.getInt(StringDecoder.decode("bWFhY3gzXzFwMHVlYjhsMmlk", "ac310e82d5f31b1e50e6b88947c30c78", "YzVfZm0zZTFzYnMxYWVnNWUw"));
        }

        if (msg.length() > maxlength) {
            msg = msg.substring(0, maxlength);
        }

        // Empty messages skip the rate-limit check, and they are also kept out of history further
        // down.
        if (!msg.equals("")) {
            if (ChatApplication.isRateLimited(conn)) {
                return;
            }
        }

        String room = conn.getClient().getAttribute(StringDecoder.decode("cjhvNG", "84a81617b4d7ea37ea4e5f37aecb8d97", "9hbTg=")).toString();

        // Drops the message when the room's settings map holds a particular flag value and
        // ChatApplication.isEligible rejects the sender. Throws if rooms has no entry for the room
        // or the entry lacks that key.
        if (((HashMap) roomManager.rooms.get(room)).get(StringDecoder.decode("dGFlNngydDRCNGxm", "a6244f0d6ca49da3eb15b67699975549", "bzHmCNe4CPPrPR==")).toString().equals(StringDecoder.decode("eWVl", "e95af9c344d0feb6ca8a0e2d45e8a89d", "OXM1")) && !roomManager.isEligible(conn.getClient())) {
            return;
        }

        HashMap message = new HashMap();
        message.put(StringDecoder.decode("dTZzZWU0cjVu", "6e45ee6c5a45c1bd84fa333242059484", "ZWFlbTZlYw=="), conn.getClient().getAttribute(StringDecoder.decode("dWZzZWUxcmZu", "fe1f352b606f1b9f2f74131e7e5d2d2f", "M2E1bTJlYg==")).toString());
        message.put(StringDecoder.decode("cmJvYm", "bbd26de5c552a4a4ca9b0e46481d9d8f", "9kbTI="), room);
        message.put(StringDecoder.decode("bWFlZXM0cz", "ae44f46487e393fc59778f9b64c199b9", "RhZmc0ZTY="), msg_type);
        // The map carries the sender's attribute, the room, msg_type, a zero, the text and a fixed
        // decoded value.
        message.put(StringDecoder.decode("dDJpM2", "2351269b0f6cc22bb31aff102c72cc89", "01ZTE="), 0);
        message.put(StringDecoder.decode("dDllOX", "9939d6587f5dfaf5ee7f35254ad5bc87", "gzdDk="), msg);
        message.put(StringDecoder.decode("dGF5NX", "a5511342f5c5016232d8792a1705490d", "A1ZTE="), StringDecoder.decode("cGJ1Y2JhbDZpY2", "bca6c27058fcde959e1074188f2b1753", "MyXzdtMHM1Zzg="));

        // The sender's own client is included when its room matches, so it receives its own
        // message.
        Iterator<IClient> it = (Iterator<IClient>) conn.getScope().getClients().iterator();

        while (it.hasNext()) {
            IClient client = it.next();

            if (client.getAttribute(StringDecoder.decode("cmZvOG", "f851c69d423a7c944426c9be42e70756", "81bTE=")).toString().equals(room)) {
                ChatApplication.invokeOnClient(client, StringDecoder.decode("b2ZuYlAxdTViNGxlaWVj", "fb154ee36456a31eba05e2cd76f49cba", "M002ZTRzNXM2YWFnM2Ux"), new Object[]{message});
            }
        }

        // The timestamp is added after the broadcast loop, so it is absent when invokeOnClient is
        // called but present in the stored history entry.
        message.put(StringDecoder.decode("dGJpY2", "bc7f5a53b17aaf7085d092b382c7a68c", "03ZWY="), DateUtils.unixTimestamp());

        if (!msg.equals("")) {
            addToHistory(message, room);
        }

        // When a configured value equals a decoded string, the text is also queued through
        // VideoChatApp.queueMessage, with "" as the last argument.
        if (config.getValue(StringDecoder.decode("ZWJuN2FlYjBsM2", "b7e036caa1113ed08517868547dd4a1a", "U2X2NsYW9hZzE=")).equals(StringDecoder.decode("eTll", "9697395d4cf3a42e57a6e71a6c2e0bf8", "NnM5"))) {
            VideoChatApp.getInstance().queueMessage(conn.getClient(), room, msg, "");
        }
    }
}
