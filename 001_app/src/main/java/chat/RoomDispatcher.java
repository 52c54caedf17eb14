/*
 * Routes room, profile, buddy, camera, credit and voting commands from chat clients to
 * ChatApplication or RoomService. handleCommand reads the command from argv[0] and up to four
 * parameters after it, with null or missing ones read as "". Each command name is then tested in
 * turn, and one whose required parameters are empty is ignored without an answer. A single shared
 * instance is created on the first getInstance call.
 */
package chat;

import org.red5.server.api.service.IServiceCapableConnection;

/*
 * A dispatcher to handle data of user profile and other chat functions
 */
public class RoomDispatcher {
	
	/**
	 * Created by getInstance on first use and shared afterwards.
	 */
	private static RoomDispatcher instance = null;
	private ChatApplication users = ChatApplication.getInstance();
	
	public void handleCommand(IServiceCapableConnection connObj, Object[] argv) {
		// argv[0] must be non-null; for example {"join", "lobby", "m"} gives param "lobby", param2
		// "m", and empty param3 and param4.
		String command = argv[0].toString();
		String param = "";
		String param2 = "";
		String param3 = "";
		String param4 = "";
		if(argv.length > 1) {
			if(argv[1] == null) {
				param = "";
			} else {
				param = argv[1].toString(); 
			}
		}
		if(argv.length > 2) {
			if(argv[2] != null) {
				param2 = argv[2].toString();
			}
		}
		if(argv.length > 3) {
			if(argv[3] != null) {
				param3 = argv[3].toString();
			}
		}
		if(argv.length > 4) {
			if(argv[4] != null) {
				param4 = argv[4].toString();
			}
		}
		
		// Needs a room name and gender; language and role may be empty and are passed on as "".
		if(command.equals("join") && !param.isEmpty() && !param2.isEmpty()) {
			join(connObj, param, param2, param3, param4);
		}
		
		if(command.equals("setProperty") && !param.isEmpty() && param2 != "") {
			users.setProfileProperty(connObj, param, param2, param3);
		}
		
		if(command.equals("viewcam") && !param.isEmpty()) {
			users.requestCamView(connObj, param);
		}
		
		if(command.equals("allowcam") && !param.isEmpty() && !param2.isEmpty()) {
			users.respondCamRequest(connObj, param, param2);
		}
		
		if(command.equals("private_msg") && !param.isEmpty() && !param2.isEmpty()) {
			// Needs the first two parameters; the third may be empty.
			users.sendPrivateMessage(connObj, param, param2, param3);
		}
		
		if(command.equals("askbuddy") && !param.isEmpty()) {
			users.requestBuddy(connObj, param);
		}
		
		if(command.equals("removebuddy") && !param.isEmpty()) {
			users.removeBuddy(connObj, param);
		}
		
		if(command.equals("acceptbuddy") && !param.isEmpty()) {
			users.sendBuddyResult(connObj, param, true);
		}
		
		if(command.equals("rejectbuddy") && !param.isEmpty()) {
			users.sendBuddyResult(connObj, param, false);
		}
		
		if(command.equals("showRoom") && !param.isEmpty()) {
			users.createRoom(connObj, param);
		}
		
		if(command.equals("deleteRoom") && !param.isEmpty()) {
			users.deleteRoom(connObj, param);
		}
		
		// Credit commands go to RoomService, not ChatApplication.
		if(command.equals("sendcredit") && !param.isEmpty() && !param2.isEmpty()) {
			RoomService.getInstance().sendCredit(connObj, param, param2);
		}
		
		if(command.equals("checkcredit")) {
			RoomService.getInstance().checkCredit(connObj);
		}
		
		// Needs all three parameters, and the caller's connection is not passed on.
		if(command.equals("updateVote") && !param.isEmpty() && !param2.isEmpty() && !param3.isEmpty()) {
			users.updateVotes(param, param2, param3);
		}
		
		if(command.equals("raiseHand") && !param.isEmpty()) {
			// Hand raising and lowering act on the caller's client object rather than its
			// connection.
			users.raiseHand(connObj.getClient(), param);
		}
		
		if(command.equals("enablePubMic") && !param.isEmpty()) {
			users.lowerHand(connObj.getClient(), param);
		}
		
		if(command.equals("renewPremium")) {
			RoomService.getInstance().renewPremium(connObj);
		}
		
		if(command.equals("kickRoom") && !param.isEmpty()) {
			users.kickUser(connObj, param);
		}
		
		if(command.equals("block") && !param.isEmpty() && !param2.isEmpty()) {
			users.setBlocked(connObj, param, param2);
		}
	}

	/**
	 * Passes the join parameters straight through in the same order.
	 */
	private void join(IServiceCapableConnection connObj, String name, String gender, String language, String role) {
		users.joinRoom(connObj, name, gender, language, role);
	}

	/**
	 * Lazily created shared instance.
	 */
	public static RoomDispatcher getInstance() {
		if(instance == null) {
			instance = new RoomDispatcher();
		}
		return instance;
	}

}
