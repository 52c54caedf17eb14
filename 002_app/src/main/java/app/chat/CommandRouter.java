/*
 * Routes a command from a Red5 connection to ChatApplication or VideoChatApp handlers.
 * routeCommand reads params[0] as the command name and up to four more positional strings. It then
 * compares the name in turn with each string from StringDecoder.decode and calls the matching
 * handler when the arguments that handler needs are non-empty. The router's only field of its own
 * is its ChatApplication reference, which is taken once when the router is built.
 */
package app.chat;

import org.red5.server.api.service.IServiceCapableConnection;

import com.norvodex.videochat.StringDecoder;

public class CommandRouter {

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static CommandRouter sharedInstance = null;
    
    private ChatApplication roomManager = ChatApplication.getInstance();

    /**
     * Forwards its arguments unchanged, in the same order, to ChatApplication.enterRoom.
     */
    private void relayMessage(IServiceCapableConnection conn, String msg_type, String receiver, String msg, String backgroundColor) {
        roomManager.enterRoom(conn, msg_type, receiver, msg, backgroundColor);
    }

    public static CommandRouter getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new CommandRouter();
        }
        return sharedInstance;
    }

    /**
     * Parameters 1 to 4 are "" when missing or null, and params[0] must exist and be non-null or
     * the call throws. Each command test is an independent if, so checking continues through every
     * later comparison after a match. The emptiness checks in a branch name the arguments that
     * command needs; trailing ones, such as the fourth and fifth for relayMessage, may be empty.
     */
    public void routeCommand(IServiceCapableConnection conn, Object[] params) {
        String preauth_123 = params[0].toString();
        String preauth_234 = "";
        String preauth_345 = "";
        String preauth_456 = "";
        String preauth_567 = "";

        if (params.length > 1) {
            if (params[1] != null) {
                preauth_234 = ((String) params[1].toString());
            } else {
                preauth_234 = "";
            }
        }

        if (params.length > 2) {
            if (params[2] != null) {
                preauth_345 = ((String) params[2].toString());
            }
        }

        if (params.length > 3) {
            if (params[3] != null) {
                preauth_456 = ((String) params[3].toString());
            }
        }

        if (params.length > 4) {
            if (params[4] != null) {
                preauth_567 = ((String) params[4].toString());
            }
        }

        // Needs a message type and a receiver; the text and background color may be empty.
        if (preauth_123.equals(StringDecoder.decode("ajRvMm", "42bf7be97ab3cc50965996f458c1801f", "libmY=")) && !preauth_234.isEmpty() && !preauth_345.isEmpty()) {
            relayMessage(conn, preauth_234, preauth_345, preauth_456, preauth_567);
        }

        if (preauth_123.equals(StringDecoder.decode("czJlYXQyUDByMG8w", "2a200019661968b4ec60809a9fd05e0d", "cDFlOXI2dDZ5MQ==")) && !preauth_234.isEmpty() && preauth_345 != "") {
            roomManager.validateAndSendMessage(conn, preauth_234, preauth_345, preauth_456);
        }

        // Only the first argument is required.
        if (preauth_123.equals(StringDecoder.decode("dmZpN2Uxd2", "f71a4545900b26d49d83b77f6faaf729", "FjNGE1bTQ=")) && !preauth_234.isEmpty()) {
            roomManager.processUserAction(conn, preauth_234);
        }

        if (preauth_123.equals(StringDecoder.decode("YTVsZmw3bzJ3", "5f72e99a9eaaeb8774caa72ab4a4a85b", "ZWM5YTltYQ==")) && !preauth_234.isEmpty() && !preauth_345.isEmpty()) {
            roomManager.sendPrivateMessage(conn, preauth_234, preauth_345);
        }

        if (preauth_123.equals(StringDecoder.decode("cDJyMmk1djJhYnQx", "2252b1832272e086b21ed38a60081ce1", "ZThfM20yczJnNw==")) && !preauth_234.isEmpty() && !preauth_345.isEmpty()) {
            roomManager.sendChatMessage(conn, preauth_234, preauth_345, preauth_456);
        }

        if (preauth_123.equals(StringDecoder.decode("YTRzN2syYjF1", "4721731b9eab56d3489ef1de5d885d57", "N2QzZDF5Yg=="))
                && !preauth_234.isEmpty()) {
            roomManager.sendToPartner(conn, preauth_234);
        }

        if (preauth_123.equals(StringDecoder.decode("cmRlY202bzd2OWU1", "dc6795c6b843db3b515c32bfd14a9e34", "YmN1NmRiZDh5NA==")) && !preauth_234.isEmpty()) {
            roomManager.removeFromSpecialList(conn, preauth_234);
        }

        // Two command names lead to sendFlagToPeer and differ only in the boolean: true here and
        // false in the next branch.
        if (preauth_123.equals(StringDecoder.decode("YTljZmNhZTBwMXQ5", "9fa0195277a0febda9c6ae8cdbdce98f", "YjV1MmQ3ZDd5YQ==")) && !preauth_234.isEmpty()) {
            roomManager.sendFlagToPeer(conn, preauth_234, true);
        }

        if (preauth_123.equals(StringDecoder.decode("cjFlNmo4ZTBjMnQ0", "1680241a12a685a9e633de81504d872c", "YjF1YWQxZDJ5YQ==")) && !preauth_234.isEmpty()) {
            roomManager.sendFlagToPeer(conn, preauth_234, false);
        }

        if (preauth_123.equals(StringDecoder.decode("czJoZW85d2JS", "2e9b5311c653b84eb83121e1ea786d70", "NW8zbzFtMQ=="))
                && !preauth_234.isEmpty()) {
            roomManager.createRoom(conn, preauth_234);
        }

        if (preauth_123.equals(StringDecoder.decode("ZDllN2w0ZTF0NG", "9741434b8306004b0e4aee35e47a0210", "UzUjRvYm84bTM="))
                && !preauth_234.isEmpty()) {
            roomManager.handleRoomRequest(conn, preauth_234);
        }

        // Goes to VideoChatApp rather than ChatApplication and needs two non-empty arguments.
        if (preauth_123.equals(StringDecoder.decode("c2JlMW42ZDljMn", "b1692f693b840fa8d87b50b70d2c913b", "JmZTZkOWkzdGI="))
                && !preauth_234.isEmpty() && !preauth_345.isEmpty()) {
            VideoChatApp.getInstance().handleRequest(conn, preauth_234, preauth_345);
        }

        // Needs no arguments beyond the command name; only the connection is passed on.
        if (preauth_123.equals(StringDecoder.decode("YzloYWVjY2RrZWM2", "9acde60c604ebbe5312c9f4301577f40", "cjBlY2Q2aTB0NA=="))) {
            VideoChatApp.getInstance().sendStatus(conn);
        }

        // The only branch that needs three non-empty arguments, and it passes no connection, so
        // updateUserAttributes works from the given strings alone.
        if (preauth_123.equals(StringDecoder.decode("dTFwOWRhYWV0MW", "19ae1b6cfb750f2eaeb591d51cbb0f4a", "ViVjZvY3RmZWI="))
                && !preauth_234.isEmpty() && !preauth_345.isEmpty() && !preauth_456.isEmpty()) {
            roomManager.updateUserAttributes(preauth_234, preauth_345, preauth_456);
        }

        // This branch and the next hand the handler the connection's client instead of the
        // connection.
        if (preauth_123.equals(StringDecoder.decode("cmFhYmk4czNl", "ab834102745f7b9370b5a5243c384a06", "NEgxYTBuMmQ3"))
                && !preauth_234.isEmpty()) {
            roomManager.changeStatus(conn.getClient(), preauth_234);
        }

        if (preauth_123.equals(StringDecoder.decode("ZWNuOGFkYjRsMGVl", "c8d40edd745f423cf218edd67cdd9f8a", "UGT4QXZ3YNFsOROk"))
                && preauth_234 != "") {
            roomManager.clearStatus(conn.getClient(), preauth_234);
        }

        // Like the status branch, it takes only the connection and runs whenever the name matches.
        if (preauth_123.equals(StringDecoder.decode("cjllYm4yZTB3NVA2", "9b20564eb6415ebef9145134b8bf3763", "cjRlZW1iaTZ1NG0x"))) {
            VideoChatApp.getInstance().processTimedAccess(conn);
        }

        if (preauth_123.equals(StringDecoder.decode("azhpOGMya2FS", "882a5b8c5e339bdf0e7fb4b1174c21c4", "NW9ibzhtYw=="))
                && !preauth_234.isEmpty()) {
            roomManager.approveRequest(conn, preauth_234);
        }

        // The last branch needs two non-empty arguments for the ignore-list update.
        if (preauth_123.equals(StringDecoder.decode("YjZsN29h", "67a7167dc62d850c66c91ef95bc0e8d4", "YzdrMQ==")) && !preauth_234.isEmpty() && !preauth_345.isEmpty()) {
            roomManager.updateIgnoreList(conn, preauth_234, preauth_345);
        }
    }
}
