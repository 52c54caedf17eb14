/*
 * Dispatches one client command array: the first element names the command, and up to four more
 * elements become the string parameters p to p3, where a missing, null or empty element becomes
 * "". Each decoded command name is tested in its own if, not an else-if chain, so every branch
 * whose name equals cmd and whose required parameters are non-empty runs. Most branches forward to
 * the ChatRoomApp instance captured at construction, and a few go to the MessageRouter singleton.
 * Unknown commands, or commands missing a required parameter, are ignored without any reply.
 */
package app.chat3;

import com.norvodex.videochat.StringDecoder;
import org.red5.server.api.service.IServiceCapableConnection;

public class CommandRouter {

	/**
	 * Created by the first getInstance call and reused after that.
	 */
	private static CommandRouter instance = null;
	/**
	 * Bound once when the router is constructed, so every command goes to whichever ChatRoomApp
	 * instance existed at that moment.
	 */
	private ChatRoomApp roomHandler = ChatRoomApp.getInstance();
 
	public void handleCommand(IServiceCapableConnection conn, Object[] arg) {

		// arg must hold at least one element and arg[0] must be non-null, or this line throws
		// before any branch is tested.
		String cmd = arg[0].toString();
		String p = "";
		String p1 = "";
		String p2 = "";
		String p3 = "";

		if (arg.length > 1) {
			// An empty string maps to the literal "", so the later p != "" checks treat empty and
			// missing the same way. For example, {cmd, null, "", "a"} gives p = "", p1 = "", p2 =
			// "a" and p3 = "".
			p = arg[1] == null || arg[1].toString().isEmpty() ? "" : arg[1].toString();
		}

		if (arg.length > 2) {
			p1 = arg[2] == null || arg[2].toString().isEmpty() ? "" : arg[2].toString();
		}

		if (arg.length > 3) {
			p2 = arg[3] == null || arg[3].toString().isEmpty() ? "" : arg[3].toString();
		}

		if (arg.length > 4) {
			p3 = arg[4] == null || arg[4].toString().isEmpty() ? "" : arg[4].toString();
		}

		// Needs both p and p1; p2 and p3 go through even when empty.
		if (cmd.equals(StringDecoder.decode("ajRvM2", "43b3b4e9f2771a0c74333c8be7661c1d", "libjM="))
				&& p != "" && p1 != "") {
			this.handleRoomAction(conn, p, p1, p2, p3);
		}

		if (cmd.equals(StringDecoder.decode("czhlZXQ4UDNyM29j", "8e833c476d9d4fb93ddd1b7997228e84",
				"cDRlN3I2dGR5OQ==")) && p != "" && p1 != "") {
			roomHandler.updateAttribute(conn, p, p1, p2);
		}

		if (cmd.equals(StringDecoder.decode("djdpN2Uwdz", "7702bfd3727596ecef9a3714eb46face", "JjYmFmbWQ="))
				&& p != "") {
			roomHandler.handleMessage(conn, p);
		}

		if (cmd.equals(StringDecoder.decode("YTNsNmxkbzV3", "36d5ae84e6859fb8a0cd521f61a7fb0d", "YWNlYThtNA=="))
				&& p != "" && p1 != "") {
			roomHandler.sendPrivateMessage(conn, p, p1);
		}

		if (cmd.equals(StringDecoder.decode("cGVyNGkwdmFhN3Q2", "e40a766811334ccd367bf657ad2d305c", "ZTZfOG0xczFnMw=="))
				&& p != "" && p1 != "") {
			roomHandler.handleChat(conn, p, p1, p2);
		}

		if (cmd.equals(StringDecoder.decode("YTBzMGtlYmF1", "00ea168efc7f7628ea87c6cfdae86dd4", "MWQ2ZDh5ZQ==")) && p != "") {
			roomHandler.handleLeave(conn, p);
		}

		if (cmd.equals(StringDecoder.decode("cjBlM205b2J2YWVk", "039bad0aa564a71a79a7e932cd8c3651", "YjB1YWRhZDV5Ng==")) && p != "") {
			roomHandler.removeFromList(conn, p);
		}

		if (cmd.equals(StringDecoder.decode("YWFjNGNlZTdwM3Qz", "a4e7339db6e22ba5f676f8c09f5f7eee", "Yjl1ZGRiZDZ5ZQ==")) && p != "") {
			roomHandler.sendFlag(conn, p, true);
		}

		if (cmd.equals(StringDecoder.decode("cjZlZmoyZWZjZXRi", "6f2feb0a607e49040bc30afbd6851e23", "YjV1LAS3UOZ4Dd==")) && p != "") {
			roomHandler.sendFlag(conn, p, false);
		}

		if (cmd.equals(StringDecoder.decode("czNoYm9idzBS", "3bb015aa137c783b8c01772f8a499c0f", "MW81b2FtYQ=="))
				&& p != "") {
			roomHandler.handleRoomEntry(conn, p);
		}

		if (cmd.equals(StringDecoder.decode("ZDllNWw0ZWR0N2", "954d7f2dc98128c873add56510fed9d5", "VmUjJvZG9jbTk="))
				&& p != "") {
			roomHandler.handleRoomRequest(conn, p);
		}

		if (cmd.equals(StringDecoder.decode("c2ZlZm43ZDdjNX", "ff7755c7a09816af672935ba66710339", "I1ZWNkN2lhdDA="))
				&& p != "" && p1 != "") {
			MessageRouter.getInstance().processRequest(conn, p, p1);
		}

		// Takes no parameters, so only the command name has to match.
		if (cmd.equals(StringDecoder.decode("YzNoZmU0YzRrZWM5", "3f44e96e26fdef918dc8c800262a0822", "cjZlZWQyaTZ0Zg==")) ) {
			MessageRouter.getInstance().notifyTimeRemaining(conn);
		}
		
		// Needs all three parameters and passes no connection, so the target cannot tell which
		// caller made the change.
		if (cmd.equals(StringDecoder.decode("dThwZmQ3YTF0OG", "8f718f7c079d4717da1589c6cef58ffa", "VmVjdvY3QwZTc=")) && p != "" && p1 != "" && p2 != "") {
			roomHandler.setUserAttributes(p, p1, p2);
		}
		
		if (cmd.equals(StringDecoder.decode("cmJhOWk4c2Jl", "b98b44dd7902cbcea25782f1ed721e64", "NEg0YWRuZGQ3")) && p != "") {
			// Passes the connection's client rather than the connection itself.
			roomHandler.handleClientEvent(conn.getClient(), p);
		}

		if (cmd.equals(StringDecoder.decode("ZTluOGFkYmZsZGUy", "98dfd203d601249999b10a5481f94d4b", "UDO4N1GvDHSmTFMs")) && p != "") {
			roomHandler.handleClientLeave(conn.getClient(), p);
		}

		if (cmd.equals(StringDecoder.decode("cmJlOW5iZTB3MVBl", "b9b01e79a9052fd23f0a4cfe4998b3a0", "cjdlOW1haTl1MG01"))) {
			// Like the time-remaining command, it runs with no parameter check.
			MessageRouter.getInstance().handleCharge(conn);
		}

		if (cmd.equals(StringDecoder.decode("azhpZmM4azNS", "8f83bbb316dc781b0df4e3fd0cd49b31", "Ym9ib2JtMw==")) && p != "") {
			roomHandler.handleRequest(conn, p);
		}
		
		if (cmd.equals(StringDecoder.decode("YjZsNW8y", "652b6abd1f6280349773b656c8fac534", "Y2JrNg==")) && p != "" && p1 != "") {
			roomHandler.updateList(conn, p, p1);
		}

		return;
	}

	/**
	 * Maps the positional parameters to joinRoom's arguments in order: room, title, description,
	 * type.
	 */
	private void handleRoomAction(IServiceCapableConnection conn, String room, String title, String description, String type) {
		roomHandler.joinRoom(conn, room, title, description, type);
	}

	public static CommandRouter getInstance() {
		if (instance == null) {
			instance = new CommandRouter();
		}
		return instance;
	}
}
