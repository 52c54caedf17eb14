/*
 * Serves room-scoped commands and keeps a bounded chat history for each room. handleCommand either
 * sends the caller the users of its own room, broadcasts a chat message to that room, or asks
 * ChatRoomApp for room info. For a broadcast, sendMessage truncates the text, applies the rate
 * limit and the room-mode authorisation check, sends to every client in the scope whose room
 * attribute matches the sender's, then timestamps and records the message. The history map is
 * shared and is read and written through methods synchronized on this instance.
 */
package app.chat3;

import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import com.norvodex.videochat.StringDecoder;
import app.device.DateUtils;
import org.red5.server.api.IClient;
import org.red5.server.api.service.IServiceCapableConnection;

public class RoomListProvider {

	private static RoomListProvider instance = null;
	private SettingsCache settings = SettingsCache.getInstance();
	private ChatRoomApp service = ChatRoomApp.getInstance();

	/**
	 * Maps each room name to a Vector of message maps, oldest first, and is filled by
	 * addToHistory.
	 */
	public HashMap history = new HashMap(); // history data of the rooms

	/**
	 * Only clears a room that already has an entry; an unknown room is not added.
	 */
	public synchronized void resetHistory(String room) {

		if (this.history.containsKey(room)) {
			this.history.put(room, new Vector());
		}
	}

	/**
	 * Returns the stored Vector itself, so the caller sees later appends. An unknown room gets a
	 * fresh empty Vector that is not stored.
	 */
	public synchronized Vector getHistory(String room) {
		Vector record = new Vector();
		if (this.history.containsKey(room)) {
			record = (Vector) this.history.get(room);
		}
		return record;
	}

	public static RoomListProvider getInstance() {
		if (instance == null) {
			instance = new RoomListProvider();
		}
		return instance;
	}

	/**
	 * Users are keyed by name, so clients that share a name keep only the last one seen. That
	 * includes clients without the name attribute, which all share the key "".
	 */
	public void sendClientList(IServiceCapableConnection conn) {

		// send the list of users in the same room to the requesting client
		String my_room = conn.getClient()
				.getAttribute(
						StringDecoder.decode("cmNvNm", "c6cb4348c658e239bf8fc3299d29fb83", "9jbWI="))
				.toString();

		String user_name = "";
		HashMap userlist = new HashMap();

		for (IClient client : conn.getScope().getClients()) {

			// Reset for each client, so one without the name attribute is keyed by "" and not by
			// the previous client's name.
			user_name = "";
			if (client.hasAttribute(StringDecoder.decode("dTRzMWUycmFu",
					"412a3130a42b1e73a6d3f0c9efe649f1", "M2ExbTNlMA=="))) {

				user_name = client
						.getAttribute(
								StringDecoder.decode("dTNzMGUwcjNu",
										"30035e298ef965f76f4bed5df081b14f",
										"NWFlbTJlOQ=="))
						.toString();

			}

			// check if the user is in the same room
			if (client
					.getAttribute(
							StringDecoder.decode("cjJvZm",
									"2f1729da60c784120e5ee03b2a72090e",
									"8xbTc="))
					.toString().equals(my_room)) {

				HashMap d = new HashMap();
				// build info about user

				d = service.buildUserInfo(client);

				// add it
				userlist.put(user_name, d);
			}
		}

		// The whole name-to-info map goes to the caller as a single argument.
		conn.invoke(StringDecoder.decode("bzNuN1Uyc2JlN3", "372b71cace8984ecbfd98d2df6ee4840",
				"IxbGNpYXNjdGU="), new Object[] { userlist });

	}

	private void sendMessage(IServiceCapableConnection conn, String clienturl,
			String msg) {
		// limit message
		int msg_limit = 300;
		// The limit is taken from settings only when the values read here are at least 50 and at
		// most 1000; otherwise it stays at 300. For example, a value of 40 fails the lower bound
		// and leaves the limit at 300.
		if (settings
				.getInt(StringDecoder.decode("bTZhZXgyXzVwZnU1YjdsMWk2",
						"6e25f5716ec840743f0b782b00ee6533",
						"Y2VfY204ZTRzMHM3YTRnM2Vm")) >= 50
				&& settings
						.getInt(StringDecoder.decode("bTFhMng1X2ZwMXUzYjJsMGk0",
								"125f1320470943a3c273496d37571319",
								"YzdfMG05ZTRzM3NhYTNnY2Uy")) <= 1000) {
			msg_limit = settings
					.getInt(StringDecoder.decode("bTBhN3g4XzBwN3VhYjVsOGll",
							"07807a58e91424110e264382e51d6d2c",
							"YzlfMW00ZTJzNHMxYTFnMGVl"));
		}
		// With a limit of 300, a 450-character message keeps only its first 300 characters.
		if (msg.length() > msg_limit) {

			msg = msg.substring(0, msg_limit);
		}

		// check the rate limiting for sending message
		if (!msg.equals(""))
			if (ChatRoomApp.checkRateLimit(conn))
				return;

		String user_name = "";
		String my_room = "";
		// Get username and roomName of current client
		my_room = conn.getClient()
				.getAttribute(
						StringDecoder.decode("cjVvMG", "506b38b20170c7a302e2ad3b11f7590a",
								"82bWI="))
				.toString();

		// check if the user is allowed to send message in this room
		HashMap info = (HashMap) service.rooms.get(my_room);

		// The rooms map must hold an entry for the caller's room, and that entry must contain the
		// mode key, because neither lookup is null-guarded.
		String mode = info
				.get(StringDecoder.decode("dGJlOXg1dDJCM2xi",
						"b9523b528309348d419b16ca2b06f0b3", "bzVjMms4ZTNkMA=="))
				.toString();

		// In this one mode only authorised clients may post; every other mode lets anyone post.
		if (mode
				.equals(StringDecoder.decode("eTVl",
						"5d2628e4378104cb384a519a1d013f08", "ZHMy"))) {
			// check if user is in authorized list or not
			if (!service.isAuthorizedClient(conn.getClient())) {
				// An unauthorised post is dropped without any notice to the sender.
				return;
			}
		}

		user_name = conn
				.getClient()
				.getAttribute(
						StringDecoder.decode("dThzZWUzcjBu",
								"8e307b744cb2a82d4ac1f1a5f047b07a", "N2FibTdlNA=="))
				.toString();

		// build the msg to send to other clients
		HashMap message = new HashMap();
		message.put(
				StringDecoder.decode("dTJzNmUxcjJu",
						"26121ac0bed296e3fceb47e87804c4af", "MWFhbWNlMA=="),
				user_name);
		message.put(
				StringDecoder.decode("cjdvOG", "788d4dcabe8c094c1533b74bf0177330",
						"84bWQ="), my_room);
		message.put(
				StringDecoder.decode("bTJlMXMwc2", "210fa4fb62f5225e4375e76fccd59667",
						"ZhYWc0ZWY="), clienturl);
		message.put(
				StringDecoder.decode("dDVpM2", "5371480060f35f5e468363382aa4353f",
						"03ZTE="), 0);
		message.put(
				StringDecoder.decode("dGFlZn", "af1f807de1c294ac851fe7b3123a5758",
						"gxdGY="), msg);
		message.put(
				StringDecoder.decode("dDJ5NH", "245e9ee85d959ce2611213155bba36dc",
						"A1ZWU="),
				StringDecoder.decode("cGJ1MWIzbGNpZW", "b13ce1007328992b6c2774e48288a172",
						"MxXzBtMHM3ZzM="));

		// The sender's own client also matches its room, so it receives its own message.
		for (IClient client : conn.getScope().getClients()) {
			if (client
					.getAttribute(
							StringDecoder.decode("cjZvMG",
									"6087de2acc4092de3de621f0cfd453f7",
									"84bTc="))
					.toString().equals(my_room)) {
				ChatRoomApp
						.invokeOnClient(
								client,
								StringDecoder
										.decode("bzduOFBkdTBiNWwyaTVj",
												"78d0525e2cd73f3bd719fd421f0f87b6",
												"ZU6eZDUbLJL7HOMxMzKv"),
								new Object[] { message });
			}
		}

		// start recording
		message.put(
				StringDecoder.decode("dDVpN2", "57defe79a97e713f09fc47f2ba7f2e0e",
						"1kZWU="), DateUtils.unixTimestamp());

		// Record this action
		if (!msg.equals("")) {
			// An empty message is still broadcast but never recorded. The timestamp is added after
			// the broadcast loop.
			this.addToHistory(message, my_room);
		}
		// end recording

		// check for record...
		if (settings
				.getValue(
						StringDecoder
								.decode("ZWRuOWE0YjlsNW",
										"d9495ca043079e01d9ee5ca742b17341",
										"VjX2FsMG80ZzM="))
				.equals(StringDecoder.decode("eWVl",
						"ea54155eb01ee30f4cea85869be701d5", "YXM1"))) {
			// Queued whenever this setting matches, even for an empty message.
			MessageRouter.getInstance().addPendingRecord(conn.getClient(),
					my_room, msg, "");
		}
	}

	/**
	 * Unlike CommandRouter, an empty argument stays as it is; only null becomes "".
	 */
	public void handleCommand(IServiceCapableConnection conn, Object[] arg) {
		String cmd = arg[0].toString();
		String p = "";
		String p1 = "";

		if (arg.length > 1) {
			p = arg[1] == null ? "" : arg[1].toString();
		}

		if (arg.length > 2) {
			p1 = arg[2] == null ? "" : arg[2].toString();
		}

		if (cmd.equals(StringDecoder.decode("dTZzM2VicjNs", "63b363e9a8e7fa267b59ef9e863e20c3",
				"Nmkzc2V0OQ=="))) {
			// send the list of users in this room to the requesting client
			this.sendClientList(conn);
		}
		if (cmd.equals(StringDecoder.decode("cGF1NWI5bGVp",
				"a59ea6e57045a91f0a36d9502b9d62f6", "YWM2bWVzNWc3"))) {

			// The target value p must be non-empty, while the message text p1 may be empty.
			if (!p.equals("")) {
				this.sendMessage(conn, p, p1);
			}
		}

		if (cmd.equals(StringDecoder.decode("aTBuMnYz", "0236d8de8eaf21b833e6d06c4db4261f",
				"aTZ0ZGU4"))) {
			if (!p.equals("")) {
				service.sendRoomInfo(conn, p);
			}
		}
		return;
	}

	// serve for data recording.
	public synchronized void addToHistory(HashMap record, String room) {

		if (!this.history.containsKey(room)) {
			this.history.put(room, new Vector());
		}

		Vector v = (Vector) this.history.get(room);

		// a non-positive limit keeps no history for this room
		if (settings.getInt(StringDecoder.decode("aGFpZHMydGRvM3IweWRfOW",
				"ad2d30d963cf65e379e84765483576b4", "02ZTNzY3NmYTZnNWVlczM="))
				+ 0 <= 0) {
			// Also clears entries recorded before the limit was set to zero or below.
			v.removeAllElements();
		} else {

			// check if the limit is reached or not
			v.insertElementAt(record, v.size());

			if (v.size() > settings.getInt(StringDecoder.decode(
					"aDNpYnNmdGJvMHI3eTBfMG", "3bfb07000733385d8f57a4c2db666b41",
					"0wZTdzM3MzYTNnOGU1c2Q="))) {
				v.removeElementAt(0);
			}
		}
		this.history.put(room, v);
	}
}
