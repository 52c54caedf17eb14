/*
 * Turns private-chat commands from a connection into calls on ChatServer, or on ChatApplication2
 * for credit and premium actions. handleCommand converts args[1] to args[4] into value1 to value4,
 * with a missing or null argument left as "". Each command name is then tested in its own if,
 * together with the arguments it needs. A command lacking those arguments is ignored without any
 * reply.
 */
package app.chat3;

import org.red5.server.api.service.IServiceCapableConnection;

public class PrivateChatHandler {
    private static PrivateChatHandler instance = null;
    private ChatServer chatapp = ChatServer.getInstance();

    /**
     * Passes all its arguments to chatapp.joinRoom unchanged. The last one carries value4.
     */
    private void joinRoom(IServiceCapableConnection conn, final String username, String qry, String qry2, String password) {
        chatapp.joinRoom(conn, username, qry, qry2, password);
    }

    public static PrivateChatHandler getInstance() {
        if (instance == null) {
            instance = new PrivateChatHandler();
        }

        return instance;
    }

    /**
     * args[0] must exist and name the command, or the toString call throws.
     */
    public void handleCommand(IServiceCapableConnection conn, Object[] args) {
        String cmd = args[0].toString();
        String value1 = "", value3 = "", value4 = "", value2 = "";

        if (args.length > 1) {
            if (args[1] == null) {
                value1 = "";
            } else {
                value1 = args[1].toString();
            }
        }

        if (args.length > 2) {
            if (args[2] != null) {
                value2 = args[2].toString();
            }
        }

        if (args.length > 3) {
            if (args[3] != null) {
                value3 = args[3].toString();
            }
        }

        if (args.length > 4) {
            if (args[4] != null) {
                value4 = args[4].toString();
            }
        }

        // join needs value1 and value2. value3 and value4 may stay empty.
        if (cmd.equals("join") && !value1.equals("") && !value2.equals("")) {
            joinRoom(conn, value1, value2, value3, value4);
        }

        if (cmd.equals("setProperty") && !value1.equals("") && value2 != "") {
            chatapp.setProperty(conn, value1, value2, value3);
        }

        if (cmd.equals("viewcam") && !value1.equals("")) {
            chatapp.requestCamView(conn, value1);
        }

        if (cmd.equals("allowcam") && !value1.equals("") && !value2.equals("")) {
            chatapp.answerCamRequest(conn, value1, value2);
        }

        // value3, the third argument, may stay empty.
        if (cmd.equals("private_msg") && !value1.equals("") && !value2.equals("")) {
            chatapp.sendPrivateMessage(conn, value1, value2, value3);
        }


        if (cmd.equals("askbuddy") && !value1.equals("")) {
            chatapp.sendBuddyRequest(conn, value1);
        }

        if (cmd.equals("removebuddy") && !value1.equals("")) {
            chatapp.removeBuddy(conn, value1);
        }

        if (cmd.equals("acceptbuddy") && !value1.equals("")) {
            // Both acceptbuddy and rejectbuddy go to sendBuddyResult, and only the boolean tells
            // them apart.
            chatapp.sendBuddyResult(conn, value1, true);
        }

        if (cmd.equals("rejectbuddy") && !value1.equals("")) {
            chatapp.sendBuddyResult(conn, value1, false);
        }

        // showRoom is handled by createRoom.
        if (cmd.equals("showRoom") && !value1.equals("")) {
            chatapp.createRoom(conn, value1);
        }

        if (cmd.equals("deleteRoom") && !value1.equals("")) {
            chatapp.deleteRoom(conn, value1);
        }

        if (cmd.equals("sendcredit") && !value1.equals("") && !value2.equals("")) {
            ChatApplication2.getInstance().sendCredit(conn, value1, value2);
        }

        if (cmd.equals("checkcredit")) {
            ChatApplication2.getInstance().checkCredit(conn);
        }

        // updateVote needs all three values and is called without the connection.
        if (cmd.equals("updateVote") && !value1.equals("") && !value2.equals("") && !value3.equals("")) {
            chatapp.updateVotes(value1, value2, value3);
        }

        if (cmd.equals("raiseHand") && !value1.equals("")) {
            // raiseHand and enablePubMic pass the connection's client rather than the connection.
            chatapp.handleMicRequest(conn.getClient(), value1);
        }

        if (cmd.equals("enablePubMic") && value1 != "") {
            chatapp.setMicOff(conn.getClient(), value1);
        }

        if (cmd.equals("renewPremium")) {
            ChatApplication2.getInstance().renewPremium(conn);
        }

        if (cmd.equals("kickRoom") && !value1.equals("")) {
            chatapp.kickFromRoom(conn, value1)
            ;
        }

        // block needs both value1 and value2.
        if (cmd.equals("block") && !value1.equals("") && !value2.equals("")) {
            chatapp.updateBlockList(conn, value1, value2);
        }
    }

}
