/*
 * Turns one client command array into a call on the shared session registry or the video chat
 * adapter. The first element names the action and up to four more elements become string
 * arguments, with absent or null elements becoming the empty literal. Each action branch runs only
 * when its required arguments are non-empty. All branches are plain ifs evaluated in sequence, so
 * the method has no state of its own beyond the lazily created instance and the cached registry
 * reference.
 */
package app.chat4;

import org.red5.server.api.service.IServiceCapableConnection;

import com.norvodex.videochat.StringDecoder;

public class ChatCommandDispatcher {
	private static ChatCommandDispatcher instance = null;
	private ClientSessions sessions = ClientSessions.getInstance();
	
	/**
	 * params must hold at least one non-null element, since params[0] is read without a check;
	 * elements past index 4 are ignored.
	 */
	public void dispatch(IServiceCapableConnection conn, Object[] params) {
		String action = params[0].toString();
		String param1 = "";
		String param2 = "";
		String param3 = "";
		String param4 = "";
		if (params.length>1) {
			param1 = (params[1]==null) ? "" : params[1].toString();
		}
		if (params.length>2) {
			param2 = (params[2]==null) ? "" : params[2].toString();
		}
		if (params.length>3) {
			param3 = (params[3]==null) ? "" : params[3].toString();
		}
		if (params.length>4) {
			param4 = (params[4]==null) ? "" : params[4].toString();
		}
		
		// The != tests compare against the same "" literal assigned above, so an argument left
		// unset or passed as null fails the check and the branch is skipped.
		if (action.equals(StringDecoder.decode("", "", "")) && param1!="" && param2!="") {
			this.forward(conn, param1, param2, param3, param4);
		}		
		
		if (action.equals(StringDecoder.decode("", "", "")) && param1!="" && param2!="") {
			sessions.sendRequest(conn, param1, param2, param3);
		}		
		if (action.equals(StringDecoder.decode("", "", "")) && param1!="") {
			sessions.openSession(conn, param1);
		}		
		if (action.equals(StringDecoder.decode("", "", "")) && param1!="" && param2!="") {
			sessions.sendToUser(conn, param1, param2);
		}
		if (action.equals(StringDecoder.decode("", "", "")) && param1!="" && param2!="") {
			sessions.answerRequest(conn, param1, param2, param3);
		}		
		if (action.equals(StringDecoder.decode("", "", "")) && param1!="") {
			sessions.closeSession(conn, param1);
		}
		if (action.equals(StringDecoder.decode("", "", "")) && param1!="") {
			sessions.reportUser(conn, param1);
		}
		if (action.equals(StringDecoder.decode("", "", "")) && param1!="") {
			sessions.setUserFlag(conn, param1, true);
		}
		if (action.equals(StringDecoder.decode("", "", "")) && param1!="") {
			sessions.setUserFlag(conn, param1, false);
		}
		if (action.equals(StringDecoder.decode("", "", "")) && param1!="") {
			sessions.addWatch(conn, param1);
		}
		if (action.equals(StringDecoder.decode("", "", "")) && param1!="") {
			sessions.removeWatch(conn, param1);
		}
		if (action.equals(StringDecoder.decode("", "", "")) && param1!="" && param2!="") {
			VideoChatAdapter.getInstance().processPayment(conn, param1, param2);
		}
		// Status and VIP-expiry branches take no arguments, so they run on the action match alone.
		if (action.equals(StringDecoder.decode("", "", ""))) {
			VideoChatAdapter.getInstance().sendStatus(conn);
		}
		// setValue is the only branch needing three non-empty arguments and the only one that does
		// not pass the connection.
		if (action.equals(StringDecoder.decode("", "", "")) && param1!="" && param2!="" && param3!="") {
			sessions.setValue(param1, param2, param3);
		}	
		if (action.equals(StringDecoder.decode("", "", "")) && param1!="") {
			sessions.addClientEntry(conn.getClient(), param1);
		}
		if (action.equals(StringDecoder.decode("", "", "")) && param1!="") {
			sessions.removeClientEntry(conn.getClient(), param1);
		}	
		if (action.equals(StringDecoder.decode("", "", ""))) {
			VideoChatAdapter.getInstance().checkVipExpiry(conn);
		}
		if (action.equals(StringDecoder.decode("", "", "")) && param1!="") {
			sessions.fetchUser(conn, param1);
		}
		if (action.equals(StringDecoder.decode("", "", "")) && param1!="" && param2!="") {
			sessions.updateUserField(conn, param1, param2);
		}		
	}
	
	/**
	 * Passes all four arguments straight to updateUser; the last one is the fifth command element,
	 * not the dispatched action name.
	 */
	private void forward(IServiceCapableConnection conn, String uid, String room, String model, String action) {
		sessions.updateUser(conn, uid, room, model, action);
	}

	/**
	 * Created on the first call and reused afterwards, so every caller shares one dispatcher and
	 * one sessions reference.
	 */
	public static ChatCommandDispatcher getInstance() {
		if (instance == null) {
			instance = new ChatCommandDispatcher();
		}
		return instance;
	}
}
