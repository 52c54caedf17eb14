/*
 * Reads a command name and up to four string parameters from a remote call, then hands them to
 * VideoChatApp, ChatApplication or relayRoomEvent. Each branch compares the command with a decoded
 * name. It calls its handler only when the parameters it needs are non-empty. The branches are
 * separate ifs, so every branch whose name matches runs, in source order.
 */
package app.chat2;

import com.norvodex.videochat.StringDecoder;
import org.red5.server.api.service.IServiceCapableConnection;

public class CommandRouter {
	/**
	 * Created by getInstance on its first call.
	 */
	private static CommandRouter instance = null;
	private VideoChatApp clientManager = VideoChatApp.getInstance();
	
	/**
	 * args[0] is required. Positions 1 to 4 are optional, and a missing or null one becomes "",
	 * which the branch checks treat as absent.
	 */
	public void handleCommand (IServiceCapableConnection conn, Object[] args) {
		String cmd = args[0].toString();
		String params_1 = "";
		String params_2 = "";
		String params_3 = "";
		String params_4 = "";
		
		if (args.length > 1) {
			if (args[1] == null) {
				params_1 = "";
			}
			else {
				params_1 = args[1].toString();
			}
		}
		if (args.length > 2) {
			if (args[2] == null) {
				params_2 = "";
			}
			else {
				params_2 = args[2].toString();
			}
		}
		if (args.length > 3) {
			if (args[3] == null) {
				params_3 = "";
			}
			else {
				params_3 = args[3].toString();
			}
		}
		if (args.length > 4) {
			if (args[4] == null) {
				params_4 = "";
			}
			else {
				params_4 = args[4].toString();
			}
		}
		
		// Needs the first two parameters. The third and fourth may be empty and are still passed
		// on.
		if (cmd.equals(StringDecoder.decode("","",""))) {
			if (!params_1.equals("") && !params_2.equals("")) {
				relayRoomEvent(conn,params_1,params_2,params_3,params_4);
			}
		}
		
		if (cmd.equals(StringDecoder.decode("","",""))) {
			if (!params_1.equals("") && params_2 != "") {
				clientManager.setClientAttribute(conn,params_1,params_2,params_3);
			}
		}
		
		if (cmd.equals(StringDecoder.decode("","",""))) {
			if (!params_1.equals("")) {
				clientManager.routeDirectMessage(conn,params_1);
			}
		}
		
		if (cmd.equals(StringDecoder.decode("","",""))) {
			if (!params_1.equals("") && !params_2.equals("")) {
				clientManager.notifyPartner(conn,params_1,params_2);
			}
		}
		
		if (cmd.equals(StringDecoder.decode("","",""))) {
			if (!params_1.equals("") && !params_2.equals("")) {
				clientManager.sendChatMessage(conn,params_1,params_2,params_3);
			}
		}
		
		if (cmd.equals(StringDecoder.decode("","",""))) {
			if (!params_1.equals("")) {
				clientManager.handleLeave(conn,params_1);
			}
		}
		
		if (cmd.equals(StringDecoder.decode("","",""))) {
			if (!params_1.equals("")) {
				clientManager.removeFromList(conn,params_1);
			}
		}
		
		if (cmd.equals(StringDecoder.decode("","",""))) {
			if (!params_1.equals("")) {
				// This branch and the next call the same sendStatus, one with true and one with
				// false.
				clientManager.sendStatus(conn,params_1,true);
			}
		}
		
		if (cmd.equals(StringDecoder.decode("","",""))) {
			if (!params_1.equals("")) {
				clientManager.sendStatus(conn,params_1,false);
			}
		}
		
		if (cmd.equals(StringDecoder.decode("","",""))) {
			if (!params_1.equals("")) {
				clientManager.createRoom(conn,params_1);
			}
		}
		
		if (cmd.equals(StringDecoder.decode("","",""))) {
			if (!params_1.equals("")) {
				clientManager.requestRoomEntry(conn,params_1);
			}
		}
		
		if (cmd.equals(StringDecoder.decode("","",""))) {
			if (!params_1.equals("") && !params_2.equals("")) {
				ChatApplication.getInstance().processRequest(conn,params_1,params_2);
			}
		}
		
		if (cmd.equals(StringDecoder.decode("","",""))) {
			// Takes no parameters and works from the connection alone.
			ChatApplication.getInstance().checkExpiry(conn);
		}
		
		if (cmd.equals(StringDecoder.decode("","",""))) {
			if (!params_1.equals("") && !params_2.equals("") && !params_3.equals("")) {
				// Unlike the other handlers, this one gets only the three parameters and no
				// connection.
				clientManager.updateClientState(params_1,params_2,params_3);
			}
		}
		
		if (cmd.equals(StringDecoder.decode("","",""))) {
			if (!params_1.equals("")) {
				// Passes the connection's client instead of the connection itself, as the next
				// branch also does.
				clientManager.applyRoomPresence(conn.getClient(),params_1);
			}
		}
		
		if (cmd.equals(StringDecoder.decode("","",""))) {
			if (params_1 != "") {
				clientManager.notifyClient(conn.getClient(),params_1);
			}
		}
		
		if (cmd.equals(StringDecoder.decode("","",""))) {
			ChatApplication.getInstance().checkTimeLeft(conn);
		}
		
		if (cmd.equals(StringDecoder.decode("","",""))) {
			if (!params_1.equals("")) {
				clientManager.acceptPendingJoin(conn,params_1);
			}
		}
		
		if (cmd.equals(StringDecoder.decode("","",""))) {
			if (!params_1.equals("") && !params_2.equals("")) {
				clientManager.updateWaitingList(conn,params_1,params_2);
			}
		}
	}
	
	/**
	 * Forwards all four parameters unchanged to joinRoom.
	 */
	private void relayRoomEvent (IServiceCapableConnection conn, String params_1, String params_2, String params_3, String params_4) {
		clientManager.joinRoom(conn,params_1,params_2,params_3,params_4);
	}
	
	/**
	 * Creates the single instance on its first call and returns that instance on every later call.
	 */
	public static CommandRouter getInstance(){
        if (instance == null) {
            instance = new CommandRouter();
        }
        return instance;
    }
}
