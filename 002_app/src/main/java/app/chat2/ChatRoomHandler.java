/*
 * Handles chat-room commands arriving over Red5 service-capable connections: dispatchCommand reads
 * an action and up to two arguments from an array and routes them to handlers that check the
 * caller's rights, change client attributes, remove or notify clients, and reply to the caller.
 * Permission checks combine ConfigCache flags keyed by a caller attribute with AppConfig role
 * queries on the target name, and handleLeave is the shared end point for several removal paths.
 * The handler is a lazily built singleton whose fields hold the AppConfig, ChatApplication and
 * ConfigCache singletons fetched when it is constructed. Every attribute key, invoked method name
 * and message code is produced at run time by StringDecoder.decode, and errors go back to the
 * caller as one MessageFactory.create object passed through conn.invoke.
 */
package app.chat2;

import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import org.red5.server.api.IClient;
import org.red5.server.api.IConnection;
import org.red5.server.api.service.IServiceCapableConnection;

import app.chat3.MessageFactory;
import com.norvodex.videochat.StringDecoder;

public class ChatRoomHandler {
	/**
	 * Created on the first getInstance call and then reused for every later call.
	 */
	private static ChatRoomHandler instance = null;
	/**
	 * These three references are taken once, when the singleton is built, so later calls use the
	 * instances that were current at that moment.
	 */
	private AppConfig clientRegistry = AppConfig.getInstance();
	private ChatApplication statsLogger = ChatApplication.getInstance();
	private ConfigCache settingsStore = ConfigCache.getInstance();

	/**
	 * Needs a ConfigCache flag tied to a caller attribute; without it the caller gets an error
	 * object and nothing changes. With it, the history for the caller's key is cleared, a type-4
	 * log entry is written, and a no-argument call is sent to every client in the scope whose
	 * attribute matches that key.
	 */
	private void handleLogout(IServiceCapableConnection conn) {
		// The value read here is the key used three times below: for clearHistory, as a log field
		// and to pick the clients to notify; toString throws if the attribute is missing.
		String uuidCur = conn.getClient()
				.getAttribute(StringDecoder.decode("cjhvN2", "87dd6a0621bf5d90d8f5034bcfde9263", "9kbWQ="))
				.toString();

		// check permission
		if (!ConfigCache.getInstance().hasFlag(conn.getClient()
				.getAttribute(StringDecoder.decode("dTFzN2UwcmJf", "170bd11edf5abffc70d65c8901c938da", "ZHQxeTFwZWVk"))
				.toString(),
				StringDecoder.decode("YTRsZmwxbzV3MV8zYzBsZGVh", "4f15130da2ebadec36507efd2ea245d9", "YTJyZV9ic2FjZHJlZWNlM242")))
			conn.invoke(StringDecoder.decode("bzRuOUVkcj", "49d1aae45762152b7d486954bd25498d", "FyYW9hcmU="),
					new Object[] { MessageFactory.create(StringDecoder.decode("YTJjNGNi", "24b92e966173e9cecbe6174b0f263d9f", "ZTlzMnNl"),
							StringDecoder.decode("bjFvYl8wYWRj", "1b0d2553981349669e5408eb1de2a6b7", "MmM1ZTVzM3M5"), "") });
		else {

			// The history is cleared before the log entry is written and before any client is
			// notified, so it is cleared even if the scope scan below throws.
			ConnectionService.getInstance().clearHistory(uuidCur);

			// Log type 4 records the caller's attribute, the caller's remote address and the key
			// read above; the last field is left empty.
			statsLogger.insertLog(4,
					conn.getClient()
							.getAttribute(StringDecoder.decode("dTNzYmUzcjVu", "3b35bea40a500769568e315cccb364a6", "YmFlbWFlNA==")).toString(),
					conn.getRemoteAddress().toString(), uuidCur, "");

			try {
				// The scan covers only clients in the caller's own scope; a matching client in
				// another scope gets no call.
				Set<IClient> clients = conn.getScope().getClients();
				for (IClient client : clients) {
					// Each matching client gets the call on all of its connections through
					// AppConfig.sendToClientConnections, so one user with several connections is
					// reached on each of them.
					if (client.getAttribute(StringDecoder.decode("cjhvZG", "8dc3faf35db2e0d7ab245fdb570bd3bf", "9jbTM=")).equals(uuidCur))
						AppConfig.sendToClientConnections(client, StringDecoder.decode("Y2NsOGVhYWZyY1M5", "c8afc9ca8586a6ff51325397cf6cc6a8", "Y2NyYWU4ZTVuOA=="), new Object[0]);
				}
				return;
			} catch (Exception ex) {
			}

		}
	}

	private void handleStatusChange(IServiceCapableConnection conn, String status_new) {
		String status_cur = conn.getClient()
				.getAttribute(StringDecoder.decode("aWNuNnZjaWZz", "c6cfe6a88bc90d5ed48d624896a0971c", "ZWk2YmFsOGU4"))
				.toString();

		String peer_id = conn.getClient().getAttribute(StringDecoder.decode("cjhvNm", "86af9b6c01bd8aae3900d9e893a65ca7", "9hbWY="))
				.toString();
		String curip = conn.getClient()
				.getAttribute(StringDecoder.decode("cjJvNG85bT", "2497436842d21fb293a27f34c02bbba7", "dfNGkzZDY=")).toString();
		String uuid = conn.getClient()
				.getAttribute(StringDecoder.decode("dWNzN2UxcmJu", "c71be8bc105940fb0c6648e99719a330", "ZWE4bWJlYw==")).toString();

		// callid stays -1 when the attribute is not a whole number, for example "abc"; that -1 is
		// then passed to updateStatus, recordConnection and settleRecord below.
		int callid = -1;
		try {
			callid = Integer.valueOf(conn.getClient()
					.getAttribute(StringDecoder.decode("dWFzY2U3cj", "ac79ed61f199a7c33bda49956dd385f9", "lfZWlkZDY=")).toString()).intValue();
		} catch (NumberFormatException nfe) {
		}

		String room = conn.getClient()
				.getAttribute(StringDecoder.decode("c2RhOG", "d85ab71d9cb8b7725543626a0b7bcb76", "w1dGE=")).toString();

		// A repeated request with the same status skips both branches, so no room join or leave
		// and no status update runs twice.
		if (!status_cur.equals(status_new)) {
			
			// Only this one decoded value selects the join branch; every other value that differs
			// from the current status falls through to the else branch.
			if (status_new.equals(StringDecoder.decode("bjFv", "1e5e42dc5b0f424abc36c9e63e0ae425", "ZQ==")) ) {
				
				// The status attribute is written before joinRoom and the broadcast, so other code
				// that reads the client during those calls already sees the new state.
				conn.getClient()
				.setAttribute(
						StringDecoder.decode("aTFuY3Y4aWNz", "1c8ce1aee44e4f1f48629fd123b90b60", "ZWkxYmFsZWVl"),
						StringDecoder.decode("bmJv", "b6a3d87b750999a0187ff350e280b5e7", "Ng=="));

				// This attribute is reset to an empty string when the client enters the join
				// state.
				conn.getClient()
						.setAttribute(
								StringDecoder.decode("cjNvZW", "3ec22555c281765e9aaf6af9e07b4598", "9jbTI="),
								"");

				// joinRoom gets the caller's peer id and address; the last argument is an empty
				// string.
				clientRegistry.joinRoom(conn, peer_id, StringDecoder.decode("eTZl", "60d89c3e53651cdce3a530b0a9c27130", "MHNk"), curip, "");
				
				clientRegistry.broadcastToAll(uuid);

				// updateStatus gets 0 in this branch and 1 in the leave branch, for the same
				// callid.
				ChatApplication.getInstance().updateStatus(callid, 0);

				// recordConnection runs last, after the room and status changes, and stores the
				// room, uuid and callid read at the top.
				ChatApplication.getInstance().recordConnection(conn, room, uuid, callid);
				
				
			} else {
				
				conn.getClient()
						.setAttribute(StringDecoder.decode("aTRuMnY4aWFz", "428aabc690fce98cba7f9c451b637172", "YWliYmNsNmU5"),
								StringDecoder.decode("eTdl", "70ff4b33b03bd7175e0332d66a85ecac", "MHNm"));

				// In the leave branch the client leaves the room before the count is updated and
				// the client list is sent, so both reflect the client already removed.
				clientRegistry.leaveRoom(conn.getClient(), StringDecoder.decode("ZDJj", "2f96503f4aaa7cdfc2fdfbf9272ca9a6", "Zg=="));
				
				clientRegistry.updateRoomCount(peer_id);

				ConnectionService.getInstance().sendClientList(conn);

				ChatApplication.getInstance().updateStatus(callid, 1);

				// settleRecord gets the Red5 client id rather than the uuid attribute, together
				// with callid and a fixed -1L.
				ChatApplication.getInstance().settleRecord(conn.getClient().getId(), callid, -1L);
			}
		} else {
			// Reached only when status_new equals the current status; the reply includes
			// status_new so the caller can see which value was rejected.
			conn.invoke(StringDecoder.decode("bzFuZEUwcj", "1d033aa868a0592bc8c67113aa871de2", "NyM29hcmE="),
					new Object[] { MessageFactory.create(StringDecoder.decode("aWVuNHYxaTdz", "e417dfc04c1af57110cce98844ca6fd8", "ZGlmYmNsMGU0"),
							StringDecoder.decode("YTdsNnJjZW", "76ce3932bba326e514a71e103f19a3fe", "VhM2Q5eTM="), status_new) });
		}
	}

	/**
	 * Only callers with AppConfig host role can send; others get an error object. The text is
	 * capped, wrapped in a five-entry map with the sender, text, peer id and a fixed type value,
	 * and delivered to every client in the caller's scope, the caller included.
	 */
	private void handleJoin(IServiceCapableConnection conn, String from, String message) {
		if (!AppConfig.getInstance().hasHostRole(conn))
			conn.invoke(StringDecoder.decode("bzJuYkVicj", "2bb254fd396f4799128c600cf2f77471", "JyNW80cmY="),
					new Object[] { MessageFactory.create(StringDecoder.decode("YWJjNWMy", "b52a7b84753b691a8c5e80db267ba11e", "ZWFzN3Ni"),
							StringDecoder.decode("bjlvZl9mYWRj", "9ffd99a72b53831dbfa6014fe32f9028", "OWM5ZWFzN3My"), "") });
		else {
			// Only the first 300 characters are kept, so a 450-character message sends indices 0
			// to 299 and a message of 300 characters or fewer is sent unchanged.
			if (message.length() > 300)
				message = message.substring(0, 300);
			String peer_id = conn.getClient()
					.getAttribute(StringDecoder.decode("cjBvOG", "083b9f48e9be0fafe3a77f3504ccfef6", "8zbWI=")).toString();
			// The same map instance is passed to every recipient below, so it is built once before
			// the loop.
			HashMap<String, String> clientInfo = new HashMap<String, String>();
			clientInfo.put(StringDecoder.decode("dTZzYWUzcmJu", "6a3b037886a608d1c4546909a7fccfd5", "MGEzbTdlOA=="), conn.getClient()
					.getAttribute(StringDecoder.decode("dThzYmU0cjRu", "8b44cfd11255ecab8a61eaf5dad08f88", "Y2FmbWRlMQ==")).toString());
			clientInfo.put(StringDecoder.decode("bTdlZnMycz", "7f2251f2fbbda890857bc73eb5cf3447", "JhNWcxZWY="), from);
			clientInfo.put(StringDecoder.decode("dDhlOH", "884c1bcc1f03defa373a1712944913a7", "g0dGM="), message);
			clientInfo.put(StringDecoder.decode("cjhvNm", "86009f89b7c29841a8eefc85a2e1c4f7", "8wbTA="), peer_id);
			clientInfo.put(StringDecoder.decode("dDZ5MX", "612e6054e8d50b37989fbb8912f886e6", "AyZWU="),
					StringDecoder.decode("ZzBsZm9lYjlhN2", "0fe970704a075ce4f27f6b8726677382", "wwXzdtMHM0Z2E="));

			// The sender is in its own scope's client set, so it also receives the message.
			Set<IClient> clients = conn.getScope().getClients();
			for (IClient client : clients) {
				AppConfig.sendToClientConnections(client, StringDecoder.decode("bzRuN0c0bDdvYmJiYWJs", "4747bbb9638334aea3b061816dbc30bf", "OU02ZTNzOHMzYTNnNGVh"),
						new Object[] { clientInfo });
			}

			// Queuing depends on a ConfigCache setting equal to one decoded value; any other value
			// sends the message to the scope but does not queue it.
			if (ConfigCache.getInstance()
					.getValue(StringDecoder.decode("ZTNuYWE1YjNsNm", "3a53679f847276ff254a83a0f1836777", "U3XzlsZm84ZzQ="))
					.equals(StringDecoder.decode("eWRl", "dc36578032c3be14ca65ad166cc72505", "Y3Mz")))
				ChatApplication.getInstance().queueMessage(conn.getClient(), peer_id, message, "");
		}
	}

	/**
	 * Host-role callers pass their own peer id and the new value to setRoomStatus; others get an
	 * error object and nothing is set.
	 */
	private void handleAssign(IServiceCapableConnection conn, String nick_new) {
		if (!AppConfig.getInstance().hasHostRole(conn)) {
			conn.invoke(StringDecoder.decode("b2VuYkVkcm", "ebdb2ed7ca313ef996daf3ad0b1b200a", "JyMm9lcmQ="),
					new Object[] { MessageFactory.create(StringDecoder.decode("YWJjZWMz", "be3eafd790a7e57fb5925ae71957967f", "ZWVzYXNm"),
							StringDecoder.decode("bmVvMV9mYWZj", "e1ff6f07eb003771ac4e6f15f79e2416", "NmNmZTBzN3Nl"), "") });
		} else {
			String peer_id = conn.getClient()
					.getAttribute(StringDecoder.decode("cjFvMW", "114b3224db05e26b2656adb79dee3db8", "80bWI=")).toString();
			clientRegistry.setRoomStatus(conn, peer_id, nick_new);

		}
	}

	/**
	 * Needs a ConfigCache flag; without it the caller gets an error object and returns early. With
	 * it, one map per client in the scope is built and the whole list is sent back to the caller
	 * in a single call.
	 */
	private void listClients(IServiceCapableConnection conn) {
		if (!settingsStore.hasFlag(conn.getClient()
				.getAttribute(StringDecoder.decode("dTZzN2UzcmRf", "673d4365757b2e19f2686142f867bcb7", "NHQzeTZwNWU3")).toString(),
				StringDecoder.decode("YWRsY2wwb2Z3NF8ydmZpZmVjdzVfZW9j", "dc0f42ffc5eca20f3d1e2c5e9d7c4e44", "bmFsMmkwbmZlM19kdTFzZWUycmNzNQ=="))) {
			conn.invoke(StringDecoder.decode("b2RuNEVkcj", "d4d95e9dc36e22cbd1a552269eb4ff36", "lyNW9lcjk="),
					new Object[] { MessageFactory.create(StringDecoder.decode("YWNjN2Nl", "c7e89e7c90cdd5671d33ef10fa148b6b", "ZThzOXNl"),
							StringDecoder.decode("bjFvYl8wYWJj", "1b0b594e740b7633a0aa869ae152a378", "NWM5ZTRzZXM3"), "") });
			return;
		}

		// Vector keeps the order in which the scope's client set is iterated.
		Vector<HashMap<String, String>> clientEntries = new Vector<HashMap<String, String>>();

		Set<IClient> clients = conn.getScope().getClients();

		for (IClient client : clients) {
			// buildClientInfo supplies the base map, and the Red5 client id is added under another
			// key.
			HashMap<String, String> entry = clientRegistry.buildClientInfo(client);
			entry.put(StringDecoder.decode("YzZvM245bj", "6391d30e8fc00e5eb7d265dbea7d53b2", "FfZGkzZDA="), client.getId());
			// the remote address is only shown to callers holding the matching flag
			if (settingsStore.hasFlag(conn.getClient()
							.getAttribute(StringDecoder.decode("dThzYmVhcjNf", "8ba37bb0717b54497c5670ca8bf1e0be", "N3RieWJwMGU3")).toString(),
					StringDecoder.decode("c2ZoOW80dz", "f945aefed91b9a08144a076d829ed232", "VfYWllcGY=")))
				entry.put(StringDecoder.decode("aTdwNF81YThkYm", "7458b4e73acab9d89575145d09d3f57f", "Q0cmVlN3Mzc2E="),
						AppConfig.getRemoteAddressOf(client));
			else
				entry.put(StringDecoder.decode("aTRwZF9kYTNkYm", "4dd3bbb67bd9a195fb62012706f4f67b", "RicmJlNnM3c2I="), "");
			// Both branches above write the address key, so every entry has it, with an empty
			// string when the address is withheld.
			clientEntries.add(entry);
		}

		conn.invoke(
				StringDecoder.decode("bzVuYUE4ZDdtNWkwbjBPMm5h", "5a875002a4817178ead2b510ada81f15", "bDRpOG4xZTdVMXM3ZThyZXNh"),
				new Object[] { clientEntries });

	}

	/**
	 * Lazy creation: the first call builds the handler and its three field references, and each
	 * later call returns that same object.
	 */
	public static ChatRoomHandler getInstance() {
		if (instance == null)
			instance = new ChatRoomHandler();
		return instance;
	}

	/**
	 * Looks up a client in the caller's scope by Red5 client id. A missing id is reported back
	 * with the peerId. A named client is handed to handleLeave; a client without a name is sent a
	 * notice and disconnected here directly.
	 */
	private void disconnectClient(IServiceCapableConnection conn, String peerId, Boolean showMsg) {
		IClient clientToDisconnect = null;
		Set<IClient> clients = conn.getScope().getClients();
		for (IClient cur : clients) {
			// The loop stops at the first match; an id that matches no client leaves
			// clientToDisconnect null and takes the error branch.
			if (cur.getId().equals(peerId)) {
				clientToDisconnect = cur;
				break;
			}
		}
		if (clientToDisconnect == null) {
			conn.invoke(StringDecoder.decode("b2VuMEVjcm", "e0ce53f7b94fd66b19dd9994c2789eca", "VyNW8zcmY="),
					new Object[] { MessageFactory.create(StringDecoder.decode("azlpNG", "94ede10c2c7b08872d25b45f5c606814", "Nla2Q="),
							StringDecoder.decode("bjNvZnRmXzNvOW", "3ff39034cee0be43f416d07949960868", "4wbDNpNG5jZWU="), peerId) });
			return;
		} else {
			String clientName = AppConfig.getClientName(clientToDisconnect);
			// When showMsg is true, a target at the caller's own remote address gets a message to
			// the caller instead of a record, and a target with a non-empty address gets
			// ensureRecord; an empty address records nothing.
			if (showMsg) {
				String remoteAddFailure = AppConfig.getRemoteAddressOf(clientToDisconnect);
				if (conn.getRemoteAddress().toString().equals(remoteAddFailure))
					conn.invoke(StringDecoder.decode("bzhuMkVjcj", "82c6585a549c82170713d3d673f4fb20", "ZyNW84cjU="),
							new Object[] { MessageFactory.create(StringDecoder.decode("YjRh", "42af2e5fe35c9ab17f4063ed53e09c9c", "Mm5h"),
									StringDecoder.decode("a2NpMWMwazdfMXMx", "c107118ccdb79d85ac1e4ee92bdef1cd", "ZThsY2ZjX2RpYnA3"), clientName) });
				else if (!remoteAddFailure.equals(""))
					statsLogger.ensureRecord(remoteAddFailure);
			}
			// A non-empty name sends removal through handleLeave, which applies its registration
			// and role checks and removes through kickByName rather than disconnect.
			if (!"".equals(AppConfig.getClientName(clientToDisconnect)))
				handleLeave(conn, AppConfig.getClientName(clientToDisconnect), showMsg);
			else {
				// showMsg picks which of two decoded calls and arguments the nameless client
				// receives before its disconnect.
				if (showMsg)
					AppConfig.sendToClientConnections(clientToDisconnect, StringDecoder.decode("b2FuYkRmaWRzYmM3", "abfdb7965df0088e7d3a564bdeff3738", "bzluNm41ZWRjZnQw"), new Object[] { StringDecoder.decode("ZDJjMF9jazlpYmM3", "20c9b70620a1f007831997e13326e426", "azBfNmIyYTBuYQ==") });
				else
					AppConfig.sendToClientConnections(clientToDisconnect, StringDecoder.decode("bzluZkRkaTlzN2Nh", "9fd97a53aaa5b03ac2294d7cdbe767d1", "bzVuM25hZWFjYXQ1"), new Object[] { StringDecoder.decode("ZDFjN183a2", "1774be5550d3cafabdb5b6c854121051", "NpZmM1azk=") });
				// disconnect runs only in this nameless branch, after the notice is sent, so the
				// client gets the notice before the connection closes.
				clientToDisconnect.disconnect();
			}
		}
	}

	/**
	 * Central removal path. An unregistered name is reported back. A moderator target needs a
	 * ConfigCache flag on the caller. An admin target needs caller host role and must not be a
	 * broadcaster connection. Any other target's scope peers are notified, a type-2 log entry is
	 * written and kickByName runs with a reason chosen by disconnect.
	 */
	private void handleLeave(IServiceCapableConnection conn, String clientName, Boolean disconnect) {
		if (clientRegistry.hasRegisteredName(clientName)) {
			// The moderator check comes before the admin check, so a name that is both needs the
			// caller flag first.
			if (clientRegistry.isModeratorByName(clientName) && !ConfigCache.getInstance().hasFlag(conn.getClient().getAttribute(StringDecoder.decode("dTVzY2VkcmRf", "5cdd4de2c80fc644d363f587276597a5", "NHRkeWVwMmVj")).toString(), StringDecoder.decode("YWJsYWw5bzh3Zl85azBpMWM4", "ba98f9018898d4b6198b46cfaa9dd63f", "azhfOXA4cmRlNG1iaTZ1MW05"))) {
				conn.invoke(StringDecoder.decode("b2JuMUVmcj", "b1f23973b404a287cb02403110d1605a", "JyM285cjc="),
						new Object[]{MessageFactory.create(StringDecoder.decode("azlpY2", "9cf099addc74eb792945c32926920e39", "NmazA="),
								StringDecoder.decode("azhpOWM1a2FfMnBh", "895a2a50afd54a3ae6a0e2b92bba51fe", "cjVlMG1haWZ1ZG01"), clientName)});
			} else {
				if (clientRegistry.isNameAdmin(clientName)) {
					// Even a host-role caller cannot remove a broadcaster connection; that case
					// gets the error object instead.
					if (clientRegistry.hasHostRole(conn) && !clientRegistry.isBroadcasterConnection(clientName))
						clientRegistry.kickByName(clientName, StringDecoder.decode("ZGRjYl83az", "db79033fec099f01e8e219345350767e", "lpMGMzazM="));
					else
						conn.invoke(StringDecoder.decode("b2VuZEVicm", "edbc2571dc717d86dc99339243a153c5", "NyMm81cjc="), new Object[]{MessageFactory.create(StringDecoder.decode("azRpYm", "4bb347e77d25c7f1e3f919d1219d9630", "NiazM="), StringDecoder.decode("a2JpMmNmazVfZm1lb2Rk", "b2f5fed4cc0e77661133cb5e0783f3c8", "NGVjcmNhMHRlbzdyNw=="), clientName)});
				} else {
					// Peers are chosen by comparing their attribute with the caller's, and the
					// target is left out, so it does not receive this notice about itself.
					Set<IClient> clients = conn.getScope().getClients();
					for (IClient client : clients) {
						if (client.getAttribute(StringDecoder.decode("cjVvOW", "597ae1432930cff4ebc5388a7a2280ac", "83bWE=")).toString().equals(conn.getClient().getAttribute(StringDecoder.decode("cjdvY2", "7c5b1d7b54c10dbf2c94f31476c22917", "81bWI=")).toString()))
							if (!AppConfig.getClientName(client).equals(clientName))
								AppConfig.sendToClientConnections(client, StringDecoder.decode("bzZuZFU0c2JlMn", "6d4b2be842ba196099f3ca4284273c8c", "JiS2VpOGM0azI="), new Object[]{conn.getClient().getAttribute(StringDecoder.decode("dWJzZmUwcjlu", "bf098b314013148414153343f7a03b0c", "OGFibTNlMQ==")).toString(),
										clientName});
					}
					// Log type 2 records the caller attribute, caller address, target name and the
					// target's peer id from AppConfig.
					statsLogger.insertLog(2,
							conn.getClient().getAttribute(StringDecoder.decode("dWNzOWU1cjlu", "c959eb10e4564094c60d6863f1d0b708", "ZWFibTFlMA==")).toString(),
							conn.getRemoteAddress().toString(), clientName, clientRegistry.getPeerId(clientName));
					// disconnect is true when reached from banClient and false from sendStatus and
					// from the plain removal action; disconnectClient passes its showMsg value.
					if (disconnect)
						clientRegistry.kickByName(clientName, StringDecoder.decode("ZDJjMV83azRpMGNl", "21740ec6d41351da715002d616553cc2", "a2NfNmJkYTRuMQ=="));
					else
						clientRegistry.kickByName(clientName, StringDecoder.decode("ZDVjN19jaz", "57c50badb5cdf6b6bce3e0139d2a4114", "VpMGNia2E="));
				}
			}
		} else {
			conn.invoke(StringDecoder.decode("bzZuM0Vlcj", "63e85631f22cbe35ac1ab77ad546da51", "hyNW82cjM="),
					new Object[]{MessageFactory.create(StringDecoder.decode("azVpNm", "56a74d06d726179710b7e5a69403fa96", "Nhazc="), StringDecoder.decode("bmZvY3QxXzdvY2", "fc17c8165e7f87130251c5f4181e24e5", "44bDFpNm41ZWU="), clientName)});
		}
	}

	/**
	 * Parses slotValue first and stops with an error if it is not a whole number. After that it
	 * uses the same registration, moderator and admin checks as handleLeave, and passes the number
	 * to notifyCount instead of removing the client.
	 */
	private void handleSetSlot(IServiceCapableConnection conn, String clientName, String slotValue) {
		int slot = 1;
		try {
			// Parsing happens before any name checks, so "abc" is rejected even for an
			// unregistered name; "5" yields slot 5.
			slot = Integer.parseInt(slotValue);
		} catch (NumberFormatException nfe) {
			conn.invoke(StringDecoder.decode("bzJuY0Uxcm", "2c1cdc89db46d9e9545831b258fc821c", "NyZG9jcjg="), new Object[]{MessageFactory.create(StringDecoder.decode("YmRh", "dbb6d9acadad30e113f1019cb905f2e0", "Ym5i"), StringDecoder.decode("aWFuNXY5YTFsMmk5", "a591291aafd1eb6a4717f740066bb765", "ZDFfYXRhaWZtZGUx"), clientName)});
			return;
		}
		// An unregistered name gets an error object; the remaining branches run only for
		// registered names.
		if (!clientRegistry.hasRegisteredName(clientName))
			conn.invoke(StringDecoder.decode("b2VuNEUzcj", "e4363d5e0d1701a7880644a6137cd7cb", "ZyM29kcjU="), new Object[]{MessageFactory.create(StringDecoder.decode("a2ZpNW", "f56c131d69e54e175f146e0b8e2614e9", "M2a2M="), StringDecoder.decode("bjhvNnRhXzFvMG", "86a106b5baaa5f6aec08401c0f2898f4", "42bGJpNW5iZWE="), clientName)});
		else if (!(clientRegistry.isModeratorByName(clientName) && !ConfigCache.getInstance().hasFlag(conn.getClient().getAttribute(StringDecoder.decode("dTlzZGUwcjhf", "9d088aab2664aaa65b7888dfe84885f9", "OHRheWFwYmUy")).toString(), StringDecoder.decode("YTRsOGwxbzF3MV85azNpM2M0", "481119334b7be41b40216079205e68c1", "a2JfN3BicmVlNG0xaWJ1NG0w")))) {
			// Admin targets follow the same rule as in handleLeave: host-role caller and a target
			// that is not a broadcaster connection.
			if (clientRegistry.isNameAdmin(clientName)) {
				if (clientRegistry.hasHostRole(conn) && !clientRegistry.isBroadcasterConnection(clientName))
					clientRegistry.notifyCount(clientName, slot);
				else
					conn.invoke(StringDecoder.decode("bzFuYUVicm", "1abcfce30ba3c8669565d05cd6d20779", "NyZm9jcmU="), new Object[]{MessageFactory.create(StringDecoder.decode("a2NpZW", "ce9f0f170c29f16b2fc9684f48171873", "M5a2Y="), StringDecoder.decode("azFpN2M0a2VfOW00bzVk", "174e9452321f122359fce65674479ce8", "MmUzcjJhMXRmbzFyMg=="), clientName)});
			} else
				clientRegistry.notifyCount(clientName, slot);
		} else
			conn.invoke(StringDecoder.decode("bzhuZUVmcm", "8efd05410a79502e468b43e3f7574d18", "RyMG81cjQ="),
					new Object[]{MessageFactory.create(StringDecoder.decode("azFpZm", "1f2d06622380e173933af985e0b929af", "Mya2Q="), StringDecoder.decode("a2FpY2NmazNfOHBj", "acf38cf9ef5271000886f4e24cedc1a4", "cmZlOW1laWZ1NW0y"), clientName)});
	}

	/**
	 * Rejects admin targets for callers without host role and rejects broadcaster connections for
	 * everyone. Also rejects moderator targets for callers without a ConfigCache flag. Otherwise
	 * it parses message as a number, adds it through addMinutes and then removes the target
	 * through handleLeave without the disconnect reason.
	 */
	public void sendStatus(IServiceCapableConnection conn, String clientName, String message) {
		// By Java precedence this is (admin and caller lacks host role) or broadcaster, so the
		// broadcaster test applies even to host-role callers.
		if (clientRegistry.isNameAdmin(clientName) && !clientRegistry.hasHostRole(conn) || clientRegistry.isBroadcasterConnection(clientName))
			conn.invoke(StringDecoder.decode("bzJuZEUxcj", "2d194c4e75acf62731bf6517c6e3ee1a", "lyNG9jcjQ="), new Object[]{MessageFactory.create(StringDecoder.decode("YjFh", "16baf6e837325f42a5ad8e80a2a50f0c", "Nm5i"), StringDecoder.decode("a2RpZmM5azhfNG1lb2Fk", "df984ea1727d82462ffeafa7e2759fa5", "MWU3cjJhN3RkbzhyMg=="), clientName)});
		else {
			if (clientRegistry.isModeratorByName(clientName) && !ConfigCache.getInstance().hasFlag(conn.getClient().getAttribute(StringDecoder.decode("dWNzZWU4cjJf", "ce824b4c1b077a241cc68a7fd19107a1", "NHRieTRwY2Ux")).toString(), StringDecoder.decode("YThsZGxibzZ3ZF80azJpOWMw", "8db6d4290ffcc6db1caaed2d8d7032f3", "a2ZfZnBjcmNlNm1kaWJ1MW1j"))) {
				conn.invoke(StringDecoder.decode("bzFuMEU0cj", "10416e8603eabdd9affb40c6fa4628ae", "FyNm9lcjg="), new Object[]{MessageFactory.create(StringDecoder.decode("azVpNG", "54c940d0041015440450ba461a1fb005", "Njazk="), StringDecoder.decode("azdpMGMyazlfN3Ax", "70297112c9a63a3ee1d90f8c0c1e1ec7", "cjFlMm1jaTl1YW02"), clientName)});
				return;
			}
			try {
				// A non-numeric message such as "ten" goes to the catch, so neither addMinutes nor
				// handleLeave runs.
				int slot = Integer.parseInt(message);
				statsLogger.addMinutes(clientName, slot);
				// addMinutes runs before handleLeave, which still applies its own registration and
				// role checks, so the minutes are added even if handleLeave then rejects the name.
				handleLeave(conn, clientName, false);
			} catch (NumberFormatException nfe) {
				conn.invoke(StringDecoder.decode("b2FuZEVhcj", "ada9072538932e33fcb9584a81d97848", "lyMG83cjI="), new Object[]{MessageFactory.create(StringDecoder.decode("YmFh", "a8c5d71b9646062d7a2104ac84fbe4eb", "OG5j"), StringDecoder.decode("aTluM3ZhYTBsNGk2", "93a0469d5ff1601fb184da4d909b1a1f", "ZDlfZHQ1aWZtZmUx"), clientName)});
			}
		}
	}

	
	/**
	 * Only callers with a ConfigCache flag get a reply, made of the name, its AppConfig peer id
	 * and an attribute of the client found by that name; callers without the flag get no reply at
	 * all.
	 */
	public void notifyBloat(IServiceCapableConnection conn, String clientName) {
		if (ConfigCache.getInstance().hasFlag(conn.getClient().getAttribute(StringDecoder.decode("dTZzZmVlcjFf", "6fe19d1d052f9039a8625898f81de971", "OXRkeTFwZGUw")).toString(), StringDecoder.decode("c2JoNm8wdz", "b6039405891fbb414c26512e140623a7", "NfOWk0cDA=")))
			conn.invoke(StringDecoder.decode("b2NuYk", "cbf8ac5351ff4ef86acfef3fece72961", "lmUDg="),
					new Object[]{clientName, AppConfig.getInstance().getPeerId(clientName), AppConfig.findClientByName(clientName).getAttribute(StringDecoder.decode("YzlvM3U5bmZ0OHI3", "939f8795e4b01c6be6e3c49a39ecf6a4", "eTlfNW5lYTRtYmUw")).toString()});
	}


	/**
	 * Uses the same admin and broadcaster gate as sendStatus. A target whose peer id equals the
	 * caller's remote address gets a message to the caller; any other target gets ensureRecord on
	 * that value. Both paths then remove the target through handleLeave with disconnect set to
	 * true.
	 */
	public void banClient(IServiceCapableConnection conn, String clientName) {
		// The value from getPeerId is compared with the caller's remote address and passed to
		// ensureRecord, so here it is used as an address.
		String remoteAdd = AppConfig.getInstance().getPeerId(clientName);
		if (clientRegistry.isNameAdmin(clientName) && !clientRegistry.hasHostRole(conn) || clientRegistry.isBroadcasterConnection(clientName))
			conn.invoke(StringDecoder.decode("bzhuZkU2cm", "8f6c9d04f9244cd14aae9a81a6235537", "NyOW9kcjA="), new Object[]{MessageFactory.create(StringDecoder.decode("Yjhh", "8d4f2c339ed2f39dd7865e1283af493d", "ZG40"), StringDecoder.decode("a2FpMWM0azVfYW1lbzhk", "a145ae85a4924a3092012ca75656ad30", "NWVhcjRhOXQybzRyYQ=="), clientName)});
		else {
			if (conn.getRemoteAddress().toString().equals(remoteAdd))
				conn.invoke(StringDecoder.decode("bzBuN0U4cj", "0788fbfdc338a71e1b4a3a1768db4a1c", "hyZm9icmY="), new Object[]{MessageFactory.create(StringDecoder.decode("Yjdh", "7a80238775ef5e6993b34d375325907a", "YW44"), StringDecoder.decode("azJpNWM4azBfM3My", "258032bde15acaef9b255011044bfe64", "ZWJsZGZlXzFpNXBh"), clientName)});
			else
				statsLogger.ensureRecord(remoteAdd);
			// ensureRecord has already run by this point, so a record is made even if handleLeave
			// then rejects the name for being unregistered or a moderator.
			handleLeave(conn, clientName, true);
		}

	}

	/**
	 * Entry point for one command array: cmd[0] is the action and cmd[1] and cmd[2] become p1 and
	 * p2. The checks are separate ifs rather than an else-if chain, so each branch whose decoded
	 * action equals p_action and whose argument rules hold runs in turn. Most branches need a
	 * non-empty p1, and some also need p2.
	 */
	public void dispatchCommand(IServiceCapableConnection conn, Object[] cmd) {
		// cmd must hold at least one element; an empty array throws ArrayIndexOutOfBoundsException
		// here before any branch runs.
		String p_action = cmd[0].toString();
		// Missing arguments stay as empty strings, so a one-element array fails every branch that
		// needs p1 or p2.
		String p1 = ""; String p2 = "";
		if (cmd.length > 1) p1 = cmd[1].toString();
		if (cmd.length > 2) p2 = cmd[2].toString();
		if ( p_action.equals(StringDecoder.decode("a2RpZm", "df8a3681c8a9494b17b6f65c2753b410", "M4a2E=")) && !p1.equals("") ) {
			handleLeave(conn, p1, false);
		}
		if ( p_action.equals(StringDecoder.decode("a2ZpY2M5a2", "fcead4c70aa0497927c7aad769ab0074", "FfYmk2ZDk=")) && !p1.equals("") && !p2.equals("")) {
			// The flag is true only when p2 equals one decoded value; any other non-empty p2
			// becomes false and is passed to disconnectClient as showMsg.
			Boolean b_assign = false;
			if (p2.equals(StringDecoder.decode("eTdl", "70d5638f4a3151d5132eeade930113a8", "MHNk")))
				b_assign = true;
			disconnectClient(conn, p1, b_assign);
		}
		if ( p_action.equals(StringDecoder.decode("Z2Jh", "b3f109572eb0fa9e9c86d644146603e5", "M2dm")) && !p1.equals("") && !p2.equals("")) {
			handleSetSlot(conn, p1, p2);
		}
		if ( p_action.equals(StringDecoder.decode("YjVh", "50e5ea424936cbb954ae7b2571f6c78d", "MG5l")) && !p1.equals("") && !p2.equals("")) {
			sendStatus(conn, p1, p2);
		}
		if ( p_action.equals(StringDecoder.decode("YjRhOW5l", "49e20bbb2f31ebc1e0aace5e051ef9a6", "aTJwMA==")) && !p1.equals("") ) {
			banClient(conn, p1);
		}
		if ( p_action.equals(StringDecoder.decode("YzNsNG8yc2Nl", "342cb4ce86bbadc4ecd57bf40622daaa", "YmM0YWNtZQ==")) && !p1.equals("") ) {
			notifyConnections(conn, p1);
		}
		if ( p_action.equals(StringDecoder.decode("YzZsMm81czFl", "62515da26edac25c53ff81af12358e05", "NW1kaWFjMg==")) && !p1.equals("") ) {
			alertConnections(conn, p1);
		}
		if ( p_action.equals(StringDecoder.decode("Z2RlZXRk", "ded1ca31677252ef3b8fea9a656a72e1", "aTFwYw==")) && !p1.equals("") ) {
			notifyBloat(conn, p1);
		}
		if ( p_action.equals(StringDecoder.decode("aWRuY3YyaWVz", "dc2e0437295ccb2dcb637e5af07dd934", "MGk0YjNsN2Uy")) && !p1.equals("") ) {
			handleStatusChange(conn, p1);
		}
		// This branch checks rights inline with the same rule as sendStatus and banClient, then
		// passes both arguments to broadcastMessage.
		if ( p_action.equals(StringDecoder.decode("dGVhYWs3ZW", "ea7b19d9deb3efef518a5f740c84f35d", "JNMWk5Y2Q=")) && !p1.equals("") && !p2.equals("")) {
			if (clientRegistry.isNameAdmin(p1) && !clientRegistry.hasHostRole(conn) || clientRegistry.isBroadcasterConnection(p1))
				conn.invoke(StringDecoder.decode("bzFuY0U5cm", "1c9ba0aaba60f5e1b2f5bda6ddee982a", "JyYW8wcmE="), new Object[]{MessageFactory.create(StringDecoder.decode("YmZh", "ff68622bf41570079d17e24c824520b3", "Zm42"), StringDecoder.decode("bjZvNV9jYWZj", "65cfe601c4be7c7bf4bd4bc99cd6ad54", "ZWM2ZTBzMXNj"), p1)});
			else
				clientRegistry.broadcastMessage( conn, p1, p2);
		}
		// No arguments are needed; handleLogout reads everything it uses from the caller's own
		// attributes.
		if ( p_action.equals(StringDecoder.decode("YzlsMmU5YTJyZkE4bDRs", "9292f84c14d02d4e81c041514898a1a5", "Y1MxYzRyZGUwZTJuZHM0")) ) {
			handleLogout(conn);
		}
		if ( p_action.equals(StringDecoder.decode("Z2ZsY29hYjRh", "fca43b95fcf09045da40ba494ffcee9e", "M2xibTlzNWdm")) && p1 != "" ) {
			// p2 becomes the message text and may be the empty string when only two elements were
			// sent.
			handleJoin(conn, p1, p2);
		}
		if ( p_action.equals(StringDecoder.decode("YmFsMm9lYzJr", "a2e28b7a432c6660811c08fda80c91d7", "OFRiZTd4YXQ0")) && !p1.equals("") ) {
			handleAssign(conn, p1);
		}
		// Needs no arguments; listClients applies its own flag check.
		if ( p_action.equals(StringDecoder.decode("bzduMmwzaTRuOGVk", "72348da1b50da58eafbf9dd9107be570", "X2E5XQQsWYZuEVAg")) ) {
			listClients(conn);
		}
	}



	/**
	 * For a registered name, sends a no-argument call to each service-capable connection of the
	 * client found by that name. Admin targets need caller host role and must not be broadcaster
	 * connections; unregistered names are reported back to the caller.
	 */
	public void alertConnections(IServiceCapableConnection conn, String clientName) {
		if (clientRegistry.hasRegisteredName(clientName)) {
			// isRegistered becomes true only when the role check allows the call; it stays false
			// when the admin check rejects it, so the loop below is skipped.
			Boolean isRegistered = false;
			IClient joinedClient = AppConfig.findClientByName(clientName);
			if (clientRegistry.isNameAdmin(clientName)) {
				if (clientRegistry.hasHostRole(conn) && !clientRegistry.isBroadcasterConnection(clientName))
					isRegistered = true;
				else
					conn.invoke(StringDecoder.decode("b2RuZEUycj", "dd2554ebbc0b974e2f384683d131b860", "VyNW80cmU="), new Object[]{MessageFactory.create(StringDecoder.decode("azRpNG", "4436be543cff83235b4e3035ac3ba001", "MzazY="), StringDecoder.decode("YzNsNW8wczJlMWMyYTdtZV9k", "3502127ed99f39eb064cd91f5908c21f", "bTlvOWRmZTNyOWFldGJvMHI2"), clientName)});
			} else
				isRegistered = true;
			if (isRegistered) {
				// Connections that are not IServiceCapableConnection are skipped, so only those
				// that can take a method call receive it.
				for (IConnection c : joinedClient.getConnections()) {
					if (c instanceof IServiceCapableConnection)
						((IServiceCapableConnection) c).invoke(StringDecoder.decode("b2FuYU1haTdjY0", "aaa7cb9c61924703043e8d3851226186", "NibDlvY3M2ZTE="));
				}
			}
		} else
			conn.invoke(StringDecoder.decode("bzduNkVicj", "76b86ea0f9efd6a9181899236c1430cd", "hyNm9lcmE="), new Object[]{MessageFactory.create(StringDecoder.decode("azJpZW", "2e417a1c0bd6bd30dc5cf7df21e544e0", "M0azE="), StringDecoder.decode("bjRvZXQxXzRvYW", "4e14a72d5867e11d4c4805efa3b825db", "43bDJpZG41ZTg="), clientName)});
	}

	/**
	 * Same flow as alertConnections, but a different decoded method name is invoked on the
	 * target's connections. Like that method, it has no moderator check, only the admin and
	 * broadcaster rule.
	 */
	public void notifyConnections(IServiceCapableConnection conn, String clientName) {
		if (clientRegistry.hasRegisteredName(clientName)) {
			Boolean isRegistered = false;
			IClient joinedClient = AppConfig.findClientByName(clientName);
			if (clientRegistry.isNameAdmin(clientName)) {
				if (clientRegistry.hasHostRole(conn) && !clientRegistry.isBroadcasterConnection(clientName))
					isRegistered = true;
				else
					conn.invoke(StringDecoder.decode("b2JuNkUxcj", "b61494c5e8ae42af816766cb1d0061b0", "RyOW80cmM="), new Object[]{MessageFactory.create(StringDecoder.decode("azhpOW", "898d62ab57839d0889f32301fef31c89", "M4a2Q="), StringDecoder.decode("Y2FsY28xczJlMmMxYWJtOF8y", "ac1221b82903baf7857428717199e7ae", "bTlvMGQzZWJyYWFmdDdvOHI1"), clientName)});
			} else
				isRegistered = true;
			// The call carries no arguments and is sent once per service-capable connection of the
			// target client.
			if (isRegistered) {
				for (IConnection c : joinedClient.getConnections()) {
					if (c instanceof IServiceCapableConnection)
						((IServiceCapableConnection) c).invoke(StringDecoder.decode("bzluZEMyYThtYk", "9d28baab4c6628ab129742bea46b814d", "NhbGFvYnM0ZWM="));
				}
			}
		} else
			conn.invoke(StringDecoder.decode("bzVuNEUxcm", "541c2bb687af986cf519d90a840afb04", "NyMm9icmI="), new Object[]{MessageFactory.create(StringDecoder.decode("azBpZm", "0f389314cf57e7b825aea7213794537d", "Mzazg="), StringDecoder.decode("bjVvNnQ0XzZvN2", "5646746e5f56cbf5e6a60ee637c7f721", "40bDZpZW41ZWY="), clientName)});
	}

}
