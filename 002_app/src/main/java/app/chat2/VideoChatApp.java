/*
 * Runs a Red5 application adapter that keeps an in-memory registry of clients and chat rooms and
 * answers client calls for joining and leaving rooms, messaging, per-client settings and a
 * per-room name queue. registerClient fills the two lookup maps, nameToClientId (lowercase name to
 * client id) and connectionsById (client id to connection), and sets many client attributes that
 * other methods later read with toString, so it has to run for a client before that client's other
 * calls. Rooms are loaded lazily from the ChatApplication record store into rooms, with titles,
 * member id Vectors and counts kept in parallel maps keyed by room name and cleared together in
 * removeRoom. Outbound traffic goes through IServiceCapableConnection.invoke, mostly via
 * sendToClientConnections over the clients of the current Red5 scope, filtered by a per-client
 * room attribute. Every key, callback name and constant comes from a StringDecoder.decode call, so
 * two call sites agree only if their decoded results do.
 */
package app.chat2;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IClient;
import org.red5.server.api.IConnection;
import org.red5.server.api.Red5;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.service.IServiceCapableConnection;

import app.chat3.MessageFactory;
import app.device.DateUtils;
import com.norvodex.videochat.StringDecoder;

class VideoChatApp extends ApplicationAdapter {
    /**
     * Backs getInstance; it is created on the first call and reused afterwards. The public
     * constructor can still build further instances, each with its own maps and sessionSalt.
     */
    private static VideoChatApp instance;
    public IScope scope = null;
    /**
     * Maps a lowercase client name to the client's id string. registerClient puts entries and
     * disconnectClientConnection removes them; every lookup lowercases the name first, so "Alice"
     * and "alice" resolve to the same entry, and a later registration under the same name replaces
     * the earlier id.
     */
    private HashMap nameToClientId = new HashMap();
    /**
     * Maps a client id string to its IServiceCapableConnection. Entries are removed only on
     * disconnect, so callers check isConnected before invoking on a looked-up connection, and
     * updateRoomCount uses it to skip members whose entry is gone.
     */
    public HashMap connectionsById = new HashMap();
    /**
     * Maps a room name to the room's record HashMap, taken from roomStore.findRecord the first
     * time joinRoom or setRoomStatus2 sees the name. The cached map is edited in place by
     * setRoomStatus, updateRoomCount, pushUserEventToName, updateWaitingList and removeFromRoom,
     * and removeRoom drops it.
     */
    public HashMap rooms = new HashMap();
    /**
     * Maps a room name to a Vector of member client id strings; joinRoom adds the joiner's id,
     * leaveRoom removes it and updateRoomCount walks it. Because the stored Vector is edited
     * directly, the put calls after edits only matter when a new Vector was created.
     */
    public HashMap roomMembers = new HashMap();
    /**
     * Room name to title String. An empty title is stored when the record has no title entry, so
     * requestJoin can call toString on the lookup for any room cached by joinRoom or
     * setRoomStatus2.
     */
    public HashMap roomTitles = new HashMap();
    /**
     * Room name to the latest counted total as a String, written by updateRoomCount;
     * registerClient sends the whole map to each newly registered client.
     */
    public HashMap roomCounts = new HashMap();

    /**
     * The three singletons are fetched once when the instance is built and shared by all methods:
     * roomStore serves and persists room records, featureFlags answers role flag checks and
     * setting values.
     */
    private AppConfig config = AppConfig.getInstance();
    private ChatApplication roomStore = ChatApplication.getInstance();
    private ConfigCache featureFlags = ConfigCache.getInstance();
    /**
     * Set in the constructor to new Random().nextInt(9999) + 1000; nextInt gives 0..9998, so the
     * value lies in 1000..10998.
     */
    public int sessionSalt = 0;
    /**
     * Keys are built from a name-like value, a decoded separator and a room or connection id;
     * acceptPendingJoin stores them with the value true and joinRoom refuses a join when its own
     * composed key is present, so only the presence of a key matters.
     */
    public HashMap joinFlags = new HashMap();

	/**
	 * Handles a join request as a chain of guards, each of which replies to conn with a decoded
	 * error callback carrying a MessageFactory message and returns: a client attribute already
	 * equal to roomName, an unknown room, a record flag combined with the client's type, a
	 * restricted room without the client's entry, a present joinFlags key, a failed key check, a
	 * restricted status and a full room. Only when all pass does it leave the previous room, store
	 * roomName on the client, add the member id, notify the room, send the client list, refresh
	 * counts and persist the room through ChatApplication.
	 */
	public void joinRoom(IServiceCapableConnection conn, String netConnectionId, String clientsCdn, String roomName, String roomToken) {
		// clientRole is read up front because the status guard further down compares it with a
		// decoded role; like the other attribute reads here, toString throws NullPointerException
		// if the attribute was never set.
		String clientRole = conn.getClient().getAttribute(StringDecoder.decode("bTNvYW", "3ab48e9b4e2a2bc3ffc612d95b2df904", "RiZTQ=")).toString();
		
		// A client whose attribute already equals roomName is turned away before any room loading,
		// so a repeated join request ends here without touching room state.
		if(conn.getClient().getAttribute(StringDecoder.decode("cjZvZW", "6e47efb0114168fa64d81679316d2460", "80bTc=")).toString().equals(roomName)) {
			conn.invoke(StringDecoder.decode("b2ZuMEVicj", "f0b4d3024e07a98aa8ebc23f79d90e36", "RyZG8zcjA="), new Object[] {MessageFactory.createMessage(StringDecoder.decode("ajFvYm", "1b406bad8e9965a31af58bae5284d7ba", "k0bjA="), StringDecoder.decode("YTNsM3I2ZTRhY2Q1eTZf", "3364c563e44a44d855254474d31c1552", "M2llbjRyNG9hbzRtNA=="), "")});
			return;
        	}
		
		// The first join of a room name loads its record from roomStore; a null record means the
		// store has no such room and the client gets an error. The title is cached separately,
		// falling back to "" when the record lacks it, so later title lookups for this room find a
		// String.
		if(!rooms.containsKey(roomName)) {
			HashMap room = roomStore.findRecord(roomName);
			if((room == null)) {
				conn.invoke(StringDecoder.decode("bzRuOEVicj", "48b752998ad2ccf6a212b30fa7753355", "dyNW8ycjk="), new Object[] {MessageFactory.createMessage(StringDecoder.decode("ajFvYW", "1a15c994943e166a16f30d15613b8bf3", "kxbjU="), StringDecoder.decode("cmFvNG80bTJfZW5lbz", "a442ee6ee86e4487e6d6eb16fa6edb62", "Z0ZWZlbzh1Nm5lZDQ="), "")});
				return;
            	} else if((room.get(StringDecoder.decode("cDhhMX", "8115951ea691a5f81af561bf2c8aadcf", "MxczU=")) == null)) {
				roomTitles.put(roomName, "");
            	} else {
				roomTitles.put(roomName, (room.get(StringDecoder.decode("cGFhY3", "ac2e297a0d254fee3cab88ff815869ed", "Myc2U=")).toString()));
			}
			// One entry is removed from the record before caching, so it is absent from the room
			// map that requestJoin and setRoomStatus2 later send to clients.
			room.remove(StringDecoder.decode("cDJhMH", "20241e02b75cc8d36f1936d26885c086", "MyczQ="));
			rooms.put(roomName, room);
		}

		// roomDetails is the cached map itself, not a copy, so changes made by other methods such
		// as setRoomStatus are seen here.
		HashMap roomDetails = ((HashMap)rooms.get(roomName));
		// The record must contain this entry, because equals is called on the value directly; when
		// it matches and the client either has a given type value or hasNonEmptyTag reports true,
		// the join is refused. hasNonEmptyTag also returns true for a disconnected connection.
		if(roomDetails.get(StringDecoder.decode("cGRyY2VkbW", "dcdbc018186c23cd8090450ebbdb9e2d", "JpY3UwbTE=")).equals(StringDecoder.decode("eWZl", "f442dcf83a93b723b7bfee02c3099105", "NHM0"))  && ((conn.getClient().getAttribute(StringDecoder.decode("dWFzOGU4cjVf", "a885c9094ee4cd9bf0d6abbb4d6e8da5", "Y3Q5eTBwOWU0")).toString().equals(StringDecoder.decode("dThzMm", "821768cf1c884cb57ade4d266d1a167f", "Uxcjc="))) || hasNonEmptyTag(conn))) {
			conn.invoke(StringDecoder.decode("bzRuMkVjcj", "42c1c29e0a8ab807085fb8045846989f", "FyY28ycjk="), new Object[] {MessageFactory.createMessage(StringDecoder.decode("ajlvZm", "9f346c58514f8102269a7a3f73103db6", "kzbjQ="), StringDecoder.decode("cmZvYW85bWRfN3BlcjJlNm1i", "fa9d7e26b89e9d582a5e9ab79dbaf6a0", "aTh1OW1lXzlvZG41bDh5Mg=="), "")});
			return;
		}
		// When this record field equals a decoded value, only a host per hasHostRole or a client
		// whose Vector attribute contains roomName may enter. The attribute must hold a Vector:
		// another type throws ClassCastException and null throws NullPointerException.
		if((roomDetails.get(StringDecoder.decode("cGF1M2Iz", "a33038a87d21a089ea1537b38940a855", "bDBpM2M4")).toString().equals(StringDecoder.decode("MD", "441d47d4128a092913d6b3949f8c5765", "Q=")) && !(hasHostRole(conn) || (((Vector)conn.getClient().getAttribute(StringDecoder.decode("cjhvMG8wbThQNmU2cmFt", "800866a361e4eaf63672d3e5e566eef5", "M2k2czFzZWk0b2VuYXNm"))).contains(roomName))))) {
			conn.invoke(StringDecoder.decode("bzduZEU1cj", "7d57cee95ecc4dbcf9bb2472335734b2", "dyY29lcmU="), new Object[] {MessageFactory.createMessage(StringDecoder.decode("ajRvM2", "43a971ba9b59be314bbfaf8ff4665247", "lhbjk="), StringDecoder.decode("cmRvOG83bTRfZm44b2Rf", "d874f8d10d5a63d28e1d59866b0e465e", "MWEwY2RjNWVhczZzMw=="), "")});
			return;
		}
		// The lookup key joins a client attribute, a decoded separator and netConnectionId; any
		// joinFlags entry with exactly that text blocks the join.
		if(joinFlags.containsKey((new StringBuilder(String.valueOf(conn.getClient().getAttribute(StringDecoder.decode("dTlzZWU4cjlu", "9e89ab41de75ce731a29e123deca8285", "YWFibTRlMQ==")).toString()))).append(StringDecoder.decode("IGE/", "af337b51fcf65de681aa73502de3f2be", "ZiAz")).append(netConnectionId).toString())) {
			conn.invoke(StringDecoder.decode("b2NuNkU2cm", "c66b363e7e34939586ed3bbba0ef35b3", "JyM282cjM="), new Object[] {MessageFactory.createMessage(StringDecoder.decode("ajlvM2", "9338b9892347883b47752f7df1a94bf6", "kzbjg="), StringDecoder.decode("cjBvYm9lbWVfYm5lbzdf", "0beebe78601df4395ccf777a75a3e6d8", "OGE2YzBjMWVkc2ZzNA=="), "")});
			return;
        	}
		// The key check applies only when the record has a non-empty value for this entry.
		// createId starts at -5 and stays there when the creator field is not numeric; since
		// getClientIndex returns -1 for a client without a usable index, an unparsable creator
		// cannot match such a client.
		if(roomDetails.get(StringDecoder.decode("a2Rl", "d2f6eac712b7fd240e4c7f29e7e15c90", "Mnlm")) != null && !roomDetails.get(StringDecoder.decode("azVl", "5e3ef558fafd6f07f106faadc9c0f838", "ZXkz")).toString().equals("")) {
			int createId = -5;
			try { createId = Integer.valueOf(roomDetails.get(StringDecoder.decode("Y2JyNWVjYW", "b5cb8cb2bbeb2e51efb31f1cd844c98d", "J0OG9jcmI=")).toString()); } catch(NumberFormatException exception) { }
			// Refused only when the type field matches the decoded value and the client is not a
			// host, is not the creator by index, and HexUtil.hashLowerHex of roomToken differs
			// from the stored value; any one of the three lets the client in. Example: creator
			// index 12, client index 12, wrong token gives entry.
			if(roomDetails.get(StringDecoder.decode("dGJ5MH", "b0763194e3f17fbfd9ed7d96b74c4484", "A3ZTY=")).toString().equals(StringDecoder.decode("dT", "01c1d05f961467958dce63dbae4c545a", "A=")) && !(hasHostRole(conn) || ((getClientIndex(conn) == createId || HexUtil.hashLowerHex(roomToken).equals(roomDetails.get(StringDecoder.decode("azdl", "7f46ee043c751585fa68ae358a2a8531", "Znk0")).toString()))))) {
				conn.invoke(StringDecoder.decode("bzJuMEVmcj", "20f8296f0c05a2af2da688be6c3aed38", "hyMm85cjY="), new Object[] {MessageFactory.createMessage(StringDecoder.decode("amZvYm", "fb4f6d0138ab2ff4ae3e0d2c94a273b8", "k0bmY="), StringDecoder.decode("cjdvM28ybWNfY3A1YTFzYXM1dzhvYXJl", "732cc51a58ae567fd6b2accdb76c71bc", "ZDVfNmk3bmZjZG82cmJyMmVhY2N0Yw=="), "")});
				return;
            	}
		}
		// The record must hold this status entry. maxUsers stays 0 when the stored limit is not
		// numeric, and the capacity guard below only applies above 0, so a malformed limit means
		// no cap.
		String roomStatus = roomDetails.get(StringDecoder.decode("dDd5ZX", "7e2ca226f5fb280bf4b1d264daae6b7d", "AyZWM=")).toString();
		int maxUsers = 0;
		try { maxUsers = Integer.valueOf(roomDetails.get(StringDecoder.decode("dGZ5OH", "f88547550a901abc5494103e28411991", "A4ZTU=")).toString()); } catch(NumberFormatException exception2) { }
		// When the room status equals a decoded value, only admins per isClientAdmin or clients
		// whose role equals a decoded role get past.
		if(roomStatus.equals(StringDecoder.decode("aD", "7648682d18acea66ab0e9d7e2519957a", "c=")) && !((isClientAdmin(conn) || clientRole.equals(StringDecoder.decode("czd1NXBhcD", "75a0c62c245c52be3996889522ad393c", "BvY3I2dDI="))))) {
			conn.invoke(StringDecoder.decode("b2ZuZEU2cj", "fd620bcc942bbfe7bb39bf0ca0d5698b", "JyMG9icmM="), new Object[] {MessageFactory.createMessage(StringDecoder.decode("ajdvYm", "7bf9740444a53c7296705d52b89322e0", "lmbjk="), StringDecoder.decode("cmNvYW9jbWZfZG44bzJf", "cacfd82f972e63d4ddb82de02df4dc27", "ZmE5YzdjMmVlczZzMw=="), "")});
			return;
		}
		// If the room already has members, clients is the stored Vector itself, so add below
		// changes roomMembers directly; otherwise a new Vector is created and stored by the put
		// further down.
		Vector clients = new Vector();
		if(roomMembers.containsKey(roomName)) {
			clients = ((Vector)roomMembers.get(roomName));
		}
		// Worked case: maxUsers 10 with 10 ids listed is refused unless isClientAdmin; maxUsers 0
		// skips the check. The count is of listed ids, including disconnected clients and
		// broadcasters that updateRoomCount leaves out.
		if(maxUsers > 0 && clients.size() >= maxUsers && !(isClientAdmin(conn))) {
			conn.invoke(StringDecoder.decode("bzduM0Vjcm", "73cce7d6203e3c52f42cfe28185e3f65", "NyZW83cmQ="), new Object[] {MessageFactory.createMessage(StringDecoder.decode("amNvYW", "ca2e99dfa64f82fba9f14db28d03c6fb", "kybmU="), StringDecoder.decode("cmFvYW9kbWVf", "aadee4adb444a7cde1c793145dfe3f19", "ZWY0dWFsZGxi"), "")});
			return;
		}
		
		// leaveRoom has to run before the two attributes below are overwritten with roomName, so
		// it acts on the client's prior values; its own saveClientId call is later superseded by
		// the one at the end of this method.
		leaveRoom(conn.getClient(), StringDecoder.decode("Y2RoNXJk", "d5d5f841863b458e973105a1a0450fe6", "bzVvZm04"));
		String clientId = conn.getClient().getId().toString();
		conn.getClient().setAttribute(StringDecoder.decode("cjNvOW", "39fb0b641ed58f46cf45eb864d313c21", "9mbWI="), roomName);
		conn.getClient().setAttribute(StringDecoder.decode("cjFvN29hbT", "17a392c86af47a894ac674a062a80e34", "NfOWkyZGM="), roomName);
		// Keeps the member list free of a second copy of the same client id, so counts stay per
		// client.
		if(!clients.contains(clientId)) {
			clients.add(clientId);
		}
		roomMembers.put(roomName, clients);
		// Runs after the member list is updated; clientsCdn becomes the extra value in the info
		// map sent to each room client.
		notifyRoomClients(conn, clientsCdn);
		// The joining client receives the client list for netConnectionId together with the
		// current DateUtils.unixTimestamp value.
		Vector clientDetails = ConnectionService.getInstance().getClientsFor(netConnectionId);
		conn.invoke(StringDecoder.decode("bzJuMkhhaTRz", "22a45600a8ed7e9d034def84ed9773b4", "NXQ2bzByMHlh"), new Object[] {clientDetails,  DateUtils.unixTimestamp() });
		
		//UPDATE COUNTS
		updateRoomCount(roomName);

		// When this setting equals a decoded value a join entry is queued through
		// ChatApplication.queueMessage; saveClientId then records roomName for the client in
		// either case.
		if(featureFlags.getValue(StringDecoder.decode("ZTRuN2FmYjVsOG", "47f58eb4709d2aae40c7b72c214ebba2", "VlX2JsNG83ZzA=")).equals(StringDecoder.decode("eTll", "90ec57df9f08aad855592becb08eaf51", "MHNl"))) {
			ChatApplication.getInstance().queueMessage(conn.getClient(), netConnectionId, StringDecoder.decode("SjRvZmkybjhM", "4f2849523879292a21140bc183f8586a", "NGU5YTV2MmUz"), StringDecoder.decode("SmJvMGk5bmRlN2Q2IDh0Nm", "b09d76866e9c93c558a74e6ce395314c", "g2aWVzOSBjcjlvM29jbTU="));
		}
		ChatApplication.getInstance().saveClientId(conn.getClient(), roomName);

		// If the record's field matches a decoded value, setRoomStatus is called with a decoded
		// status, which updates the cached record and notifies clients in the room.
		if(roomDetails.get(StringDecoder.decode("dDFlZnhidGFCNGxk", "1fba4d7cbd433b476265d6cdd984d444", "bzrzG3syFBNwAZ==")).toString().equals(StringDecoder.decode("eThl", "87ae947bfa170fc6137e901921e97243", "N3Nh"))) {
			setRoomStatus(conn, roomName, StringDecoder.decode("eTNl", "395915be6c141f3dd1b893e742952609", "OXM1"));
		}
	}
	
	/**
	 * Removes the client from the room named by its room attribute and refreshes that room's
	 * state; the roomName parameter is a reason code passed to pushUserEvent and compared with
	 * decoded values for the queued message, not the room to leave. It ends by storing a decoded
	 * value through saveClientId.
	 */
	public void leaveRoom(IClient client, String roomName) {
		String clientId = client.getId().toString();
		String roomLabel = client.getAttribute(StringDecoder.decode("cjFvZG", "1d0412a462b8e7d22e7524cc6e1d36c1", "8wbTQ=")).toString();
		// onClientLeave runs even when the client is in no room, so the status update in
		// pushUserEventToName happens on every leave.
		onClientLeave(client, StringDecoder.decode("bjBv", "00ef8e3b6ec8edecfb72e02d063920a5", "MA=="));
		if(roomLabel != "") {
			// These early returns also skip the queued message and the saveClientId call at the
			// end, so a label that is not cached leaves the stored client id untouched.
			if(!rooms.containsKey(roomLabel)) {
				return;
			}
			if(!roomMembers.containsKey(roomLabel)) {
				return;
			}
			Vector members = ((Vector)roomMembers.get(roomLabel));
			if(members.contains(clientId)) {
				members.remove(clientId);
			}
			// Remaining members hear about the departure before counts are refreshed;
			// pushUserEvent filters recipients by room, while updateRoomCount broadcasts to the
			// whole scope.
			pushUserEvent(client, roomLabel, roomName);
			updateRoomCount(roomLabel);
			roomMembers.put(roomLabel, members);
			HashMap room = ((HashMap)rooms.get(roomLabel));
			// Once the last member is gone and the record's type field matches the decoded value,
			// the room is deleted only if roomStore.addRecord returns true; otherwise the cached
			// room stays with an empty member list. The type field must be present.
			if(room.get(StringDecoder.decode("dDh5MH", "80d7cda65bfa5457132157f9319e8eb0", "BkZTc=")).toString().equals(StringDecoder.decode("dT", "7f25324d5c2031aabcc235b942fb0366", "c="))  && (members.size() == 0)) {
				if(roomStore.addRecord(roomLabel)) {
					removeRoom(roomLabel);
				}
			}
		}
		if(featureFlags.getValue(StringDecoder.decode("ZWJuNWE4YjBsZW", "b580e7377bd26624f57ad19dfee1df2d", "U3XzNsN283Z2I=")).equals(StringDecoder.decode("eWJl", "bba84633519ebb60b935d6c76f8017ec", "YnNh"))) {
			// The message is queued either when roomName equals one decoded code or when the
			// client had a room label; the inner check then picks between two message texts by
			// comparing roomName again.
			if((roomName.equals(StringDecoder.decode("ZDNj", "37c33f429769b44d75bdbec8758809f7", "Nw==")) || !roomLabel.equals(""))) {
				if((roomName.equals(StringDecoder.decode("ZDFj", "1cab2fa334a0d6ce30f67caa7a3217a0", "Yw==")))) {
					ChatApplication.getInstance().queueMessage(client, roomLabel, StringDecoder.decode("SmZvYmlhbmJM", "fbabe3da2694aa390dab1dc480be449a", "ZWUzYWR2YWUy"), StringDecoder.decode("TDRlOWZidDMgMnQyaDFlOSAz", "49b32219314a3817e5626b4750114d0a", "YzJzNXUrpHOfNG8opbpvVY=="));
				} else {
					ChatApplication.getInstance().queueMessage(client, roomLabel, StringDecoder.decode("SmNvN2k0bjRM", "c7440c9f0e4c8db4a33f3bdc515fee4f", "MGVjYTl2ZmUw"), StringDecoder.decode("TGZlM2YwdGUgNHQzaDJp", "f30e4320cde201a2a98b65a18d973f06", "MHNjIGRyZW8ybzBtMQ=="));
				}
			}
		}
		// Every leave that reaches this point overwrites the stored client id with a decoded
		// value.
		ChatApplication.getInstance().saveClientId(client, StringDecoder.decode("MG", "af455351367ccf52bb5ee2aa4c980b51", "E="));
	}
	
	/**
	 * Deletes the room from all four room maps and tells every client in the current scope, not
	 * only the room's members, which room was removed. It needs Red5.getConnectionLocal() to
	 * return the connection bound to the current call.
	 */
	private void removeRoom(String roomLabel) {
		rooms.remove(roomLabel);
		roomTitles.remove(roomLabel);
		roomMembers.remove(roomLabel);
		roomCounts.remove(roomLabel);
		Iterator clients = Red5.getConnectionLocal().getScope().getClients().iterator();
		while(clients.hasNext()) {
			IClient currClient = ((IClient)clients.next());
			sendToClientConnections(currClient, StringDecoder.decode("bzNuNVJkbzhvMm1i", "35d82bfd1f311dc0c04b14bdf920a0bc", "RGZlZGwxZWZ0M2Ux"), new Object[] {roomLabel});
		}
	}

    
    /**
     * Builds one info map about conn's client (its label, a descriptor, a decoded type, the extra
     * value and the getUserInfo snapshot) and sends it to every scope client whose attribute
     * equals the sender's label. Admins whose type has a flag set get a different callback that
     * also carries the sender's remote address and one more sender attribute.
     */
    private void notifyRoomClients(IServiceCapableConnection conn, String extra) {
        String clientLabel = conn.getClient().getAttribute(StringDecoder.decode("cjdvNW", "755c29734e33f30cddebe409d6f2b21b", "81bWM=")).toString();
        String roomDescriptor = conn.getClient().getAttribute(StringDecoder.decode("dTlzYmU4cmFu", "9b8a9d4884a07c5f331505be6e33400e", "OWFkbTRlOA==")).toString();
        if((clientLabel != "")) {
            HashMap infoEntries = (new HashMap());
			infoEntries.put(StringDecoder.decode("cjBvZW", "0e82f5f1e5b1b6eb4d9d6a0e9c0ad31a", "84bTI="), clientLabel);
			infoEntries.put(StringDecoder.decode("dTNzNWVlcmZu", "35efc941bc8bc16a40e4b32a7c0dff2d", "Y2E5bTRlMQ=="), roomDescriptor);
			infoEntries.put(StringDecoder.decode("dDN5Nn", "360ab0c72eab0efe65d5aafd8bd4bc9e", "AwZWE="), StringDecoder.decode("amZvZG", "fd1a06d09331a4329c6b200d4f320451", "kxbmE="));
			infoEntries.put(StringDecoder.decode("ZDRlN2ZjYW", "47cf0b174a7e2aee1554d9583b3758de", "Z1MGxidDE="), extra);
			// getUserInfo looks the sender up by id in connectionsById and returns an empty map
			// when it is not registered, so an unregistered sender yields an empty profile rather
			// than an error.
			infoEntries.put(StringDecoder.decode("cDRyMm85Zj", "42935ebdcb06d3aec512f4f612e2f2e2", "NpNWxlZWI="), getUserInfo(conn.getClient().getId().toString()));
            Set clients = conn.getScope().getClients();
			Iterator iter = clients.iterator();
			while(iter.hasNext()) {
				IClient client = (IClient)iter.next();
				if(client.getAttribute(StringDecoder.decode("cmZvNW", "f5e93c1016bf89e5cde84312ba224513", "9lbTk=")).toString().equals(clientLabel)) { //makes sure client is in room
                    // Recipients that pass isAdminClient and whose type has the flag set get the
                    // richer callback; everyone else in the room gets only infoEntries.
                    if(isAdminClient(client) && featureFlags.isFlagSet(client.getAttribute(StringDecoder.decode("dTVzZGUwcmVf", "5d0e7396a23e7bf3b82eaf46777a6108", "N3QzeTlwNmVh")).toString(), StringDecoder.decode("c2JoY29hdz", "bca8dc5750db1f2ed581567062581ed7", "hfZGljcDU="))) {
						sendToClientConnections(client, StringDecoder.decode("b2NuMEoz", "c035c91829f6f3b67c5c9f70cb89a55d", "bzVpY245"), new Object[] {infoEntries, conn.getRemoteAddress().toString(), conn.getClient().getAttribute(StringDecoder.decode("Y2JvN3UwbjR0ZXJk", "b704ed61862f2f8562e0c3ca28e67109", "eTZfMW44YTZtMmVm")).toString()});
                    } else {
						sendToClientConnections(client, StringDecoder.decode("bzduN0o0", "774a97a691897bb79ab92cf20c5a86dc", "b2FpOW43"), new Object[] {infoEntries});
					}
				}
			}
        }
    }
    
    /**
     * Returns a fresh attribute snapshot for a registered client id, or a new empty map when the
     * id is not in connectionsById; whether the connection is still open is not checked.
     */
    public HashMap getUserInfo(String clientId) {
        HashMap entries = (new HashMap());
		if(connectionsById.containsKey(clientId)) {
			return buildClientInfo(((IServiceCapableConnection)connectionsById.get(clientId)).getClient());
        }
		return entries;
    }
	
	/**
	 * Copies 23 client attributes into a new map under decoded output keys, calling toString on
	 * each, so every one of them must be set or a NullPointerException escapes to the caller.
	 */
	public HashMap buildClientInfo(IClient client) {
		HashMap outgoingEntries = (new HashMap());
		outgoingEntries.put(StringDecoder.decode("STJE", "209a10e3d6db80e11edcfe8c1ee9d411", "MA=="), client.getAttribute(StringDecoder.decode("SThE", "85ab5c08aaf91e279f7952f2f8932231", "NQ==")).toString());
		outgoingEntries.put(StringDecoder.decode("dTZzZmU4cmRu", "6f8d202486d350ac2e303f25405dbc9e", "MmEwbTJlNA=="), client.getAttribute(StringDecoder.decode("dWRzMmU4cjdu", "d287f1de731e2c6934c1c64881dc1b7d", "ZmExbWRlZQ==")).toString());
		outgoingEntries.put(StringDecoder.decode("dTlzY2U1cjhf", "9c587400e382bdd0d7d3b15f99782653", "N3Q0eTBwMGVl"), client.getAttribute(StringDecoder.decode("dWRzM2VmcjNf", "d3f3177c4e62e3674c0db931560765ea", "MXQ3eTdwY2U0")).toString());
		outgoingEntries.put(StringDecoder.decode("Y2Rh", "d35e68f54dbb148a428dd3eb2ffeaf34", "M201"), client.getAttribute(StringDecoder.decode("YzJh", "257024d3d5a53dea1d5b3b960060ca94", "NW03")).toString());
		outgoingEntries.put(StringDecoder.decode("ZDZpN3NkcDVsYWE3", "67d5a7324b910a2687b77e14fcf3e589", "eTNfMmM0YWJtOQ=="), client.getAttribute(StringDecoder.decode("ZDNpOHM1cDVsM2Fh", "38553ab8df7dc8f52ad8484335566e7c", "eWJfOGNkYWZtNw==")).toString());
		outgoingEntries.put(StringDecoder.decode("bTlp", "9b023d82168b21a473149eeb70e9d35a", "YmMw"), client.getAttribute(StringDecoder.decode("bTNp", "31146fb6a7c2d63669626825bc5e9b59", "MWMx")).toString());
		outgoingEntries.put(StringDecoder.decode("cDhp", "8b799ea7dde64795d0aa6d0167d8ff6e", "YmM3"), client.getAttribute(StringDecoder.decode("cDZp", "60917a7fb6476644200aacfc5da9a1a9", "MGM5")).toString());
		outgoingEntries.put(StringDecoder.decode("Z2NlOG42", "c86b7cbca2461e7e1e00f1bc648885d6", "ZGJlN3Jj"), client.getAttribute(StringDecoder.decode("ZzRlYm4x", "4b1999b5a4b36fe406fa49670d483e90", "ZDllOXI5")).toString());
		outgoingEntries.put(StringDecoder.decode("eTllZm", "9fe1967d151ba0ef626b68805aaba577", "FlcjE="), client.getAttribute(StringDecoder.decode("eWVlNm", "e699c1a20b40f3e550f4a0a7c3a4b578", "E5cjk=")).toString());
		outgoingEntries.put(StringDecoder.decode("czhlOXQ2XzlwMHJh", "89690afbec05ec8a66753f6bb1f1d1ee", "b2ZmYmllbGNlMA=="), client.getAttribute(StringDecoder.decode("czllM3RhXzFwYXJl", "93a1ae60fa4967f6a0542dc44e788b64", "bzZmMGlmbGFlNA==")).toString());
		outgoingEntries.put(StringDecoder.decode("YTBsN2w3b2V3M18ycD", "077e322517d9539b3eff9d40773ee014", "JyNWkxdjdhZHQ5ZTU="), client.getAttribute(StringDecoder.decode("YTNsM2wzb2N3N19hcD", "333c7a82ec2dae42184e7104bf3b7082", "hyMmlldmNhMnRkZWE=")).toString());
		outgoingEntries.put(StringDecoder.decode("aGFhYnMzXzht", "ab38f998c13084d462f7a93c24593a31", "Zm85djlpOGVj"), client.getAttribute(StringDecoder.decode("aDZhZHMxX2Vt", "6d1e96f6aedae048932647de166debea", "OW82dmZpNmVh")).toString());
		outgoingEntries.put(StringDecoder.decode("aTFuMHZmaTNz", "10f39663250d9c0e42496082d3c30295", "OWk2YjZsM2Uy"), client.getAttribute(StringDecoder.decode("aTduNHY2aTNz", "746369a6d2c29f5d049f202fb52478f4", "Nmk5YmFsNmVk")).toString());
		outgoingEntries.put(StringDecoder.decode("YzhvMHVibm", "80ba14ccbdeb2727b17e4b6106340f3b", "F0MXI0eWM="), client.getAttribute(StringDecoder.decode("YzZvNHVkbj", "64d3ecf0c72aa722709961ee26a65c91", "N0ZXJjeWY=")).toString());
		outgoingEntries.put(StringDecoder.decode("czJ0ZmEw", "2f0251b3fa2afc7a54622efee7e589bb", "dDJlNQ=="), client.getAttribute(StringDecoder.decode("czF0NWFm", "15ffd6cc18ba6b3dc1b77340a25aaae1", "dGZlZA==")).toString());
		outgoingEntries.put(StringDecoder.decode("YzdpYX", "7aa3a2e01ceb206f28b756ed189ae4fb", "RheTM="), client.getAttribute(StringDecoder.decode("Y2ZpZX", "fe69ba3a22e3ccbe2bf5ad47f90c0639", "Q2eTk=")).toString());
		outgoingEntries.put(StringDecoder.decode("bWZhYXJlaT", "fae4c026b059a767524b4ea7a0f318fc", "R0Y2EwbDI="), client.getAttribute(StringDecoder.decode("bWRhMXI5aT", "d1943e3053567a0b23e0161894a6c738", "R0M2FlbDM=")).toString());
		outgoingEntries.put(StringDecoder.decode("YWFiN28y", "a72156144f5461af38230a8a82439465", "dTF0NQ=="), client.getAttribute(StringDecoder.decode("YTFiMm85", "1292e339b7dccc9d9ed6743c982e0664", "dTJ0ZQ==")).toString());
		outgoingEntries.put(StringDecoder.decode("cjNvYW", "3a24d7e1e624de5aca2eb9fbb6ad2a0a", "8ybTQ="), client.getAttribute(StringDecoder.decode("cjdvNG", "747fcc2b77970979ce91adcc3695ef6e", "83bWY=")).toString());
		outgoingEntries.put(StringDecoder.decode("djRvM3Q1", "435486c588ab28b49da19a2a76ae7cff", "ZTRzOA=="), client.getAttribute(StringDecoder.decode("dmVvMHQx", "e01a9b8ee05e02b75e716b11dabe8b3a", "ZWFzOQ==")).toString());
		outgoingEntries.put(StringDecoder.decode("cjJhY3", "2c35539ccbabd1be012857dd7bea8fd5", "QzZTU="), client.getAttribute(StringDecoder.decode("cmJhZX", "beb6651a6eeb985bda47afd0a139be67", "RiZTY=")).toString());
		outgoingEntries.put(StringDecoder.decode("c2N0YmFk", "cbd275090dc300197bee7c88c79138f3", "dDJ1N3M1"), client.getAttribute(StringDecoder.decode("c2F0MmFl", "a2e68c5002ee24ebe06ff2fe28baf428", "dDZ1OHNj")).toString());
		outgoingEntries.put(StringDecoder.decode("dDdhMW", "71edfc03c2429f03d6031e73a6b89510", "xla2Q="), client.getAttribute(StringDecoder.decode("dGJhN2", "b77b8a328ced0bac7796d33073ff97fb", "w3a2I=")).toString());
		return outgoingEntries;
	}

    /**
     * Announces a room event for client to every scope client whose room attribute equals rowCode;
     * the map holds rowCode, the client's name, a decoded event type, the room argument (the
     * reason code when called from leaveRoom) and one more client attribute.
     */
    public void pushUserEvent(IClient client, String rowCode, String room) {
        String nickName = client.getAttribute(StringDecoder.decode("dWJzMmVmcjNu", "b2f342701e8e3942631af21e3ea919cc", "NGEybTdlMA==")).toString();
        HashMap entries = (new HashMap());
		entries.put(StringDecoder.decode("cjFvOW", "1924c46aeb85ebe9d2748d7f0ea1f923", "8ybTQ="), rowCode);
		entries.put(StringDecoder.decode("dWZzZmVmcjdu", "fff7f8452bc921077bca89ac4b3c6a52", "ZmE4bTRlNQ=="), nickName);
		entries.put(StringDecoder.decode("dDh5NX", "856d0c46eb225c4f198738e2151bb897", "A2ZWQ="), StringDecoder.decode("bDFlNWE0", "15414dc5f0eaa9f1ea177a601b931158", "djFlNA=="));
		entries.put(StringDecoder.decode("cjZlM2E2", "6368e6ec16f23e1b3b71eb774104f1ac", "czhvZW42"), room);
		entries.put(StringDecoder.decode("aTluM3YxaWRz", "931d6ee14bc6e79f62fa9eaa0a9698db", "NmllYmVsMWU0"), client.getAttribute(StringDecoder.decode("aTRuNHYwaWJz", "440b77e91a018241013e554b2002cfb7", "N2k3YmVsOWUx")).toString());
        Iterator clients = Red5.getConnectionLocal().getScope().getClients().iterator();
		while(clients.hasNext()) {
			IClient currClient = (IClient)clients.next();
			// Matching is exact String equality with rowCode, so a recipient whose attribute
			// differs only in case is skipped.
			if(currClient.getAttribute(StringDecoder.decode("cjVvZG", "5d54ca8c11cd9c30a6286cf0b556dce7", "81bTQ=")).toString().equals(rowCode)) { //makes sure client is in room
				sendToClientConnections(currClient, StringDecoder.decode("b2FuOUwyZT", "a928374cbaa9b3a62e0c79745516a875", "hhM3Y3ZTQ="), new Object[] {entries});
			}
		}
    }

    /**
     * Sends message to every client of the current scope that has the decoded attribute, skipping
     * null entries and clients without it.
     */
    public void broadcastToAll(String message) {
		Iterator clients = Red5.getConnectionLocal().getScope().getClients().iterator();
		while(clients.hasNext()) {
			IClient client = (IClient)clients.next();
			if(client != null && client.hasAttribute(StringDecoder.decode("dTBzZmU2cjRu", "0f64e6973c98af585f9834490cdbef58", "ZWE2bTllNw=="))) {
				sendToClientConnections(client, StringDecoder.decode("dWVzNWU4cjFDY28w", "e581c02a53a53a6f0264df969379c969", "bjJuYWU1YzN0YQ=="), new Object[] {message});
			}
        }
	}
	
	/**
	 * Sends command to every client in the current scope with no filtering.
	 */
	public void sendToAllClients(String command) {
		Iterator clients = Red5.getConnectionLocal().getScope().getClients().iterator();
		while(clients.hasNext()) {
			IClient client = (IClient)clients.next();
			sendToClientConnections(client, StringDecoder.decode("dTZzMWVkcjhENGlkc2Fj", "61d84da80378499a064d3d78765376b4", "OG8wbjNuN2U4YzR0OQ=="), new Object[] {command});
		}
	}
    
    /**
     * Returns true as soon as one client in exceptConn's scope is an admin and not a broadcaster;
     * exceptConn's own client is scanned too. A null or disconnected connection gives false
     * without scanning.
     */
    public Boolean hasAdminOnline(IServiceCapableConnection exceptConn) {
        if(exceptConn == null) {
            return false;
        }
        if(!exceptConn.isConnected()) {
            return false;
        }
        Iterator clients = exceptConn.getScope().getClients().iterator();
		while (clients.hasNext()) {
			IClient currClient = (IClient)clients.next();
			if(isAdminClient(currClient) && !isBroadcaster(currClient)) {
                return true;
            }
		}
        return false;
    }
    
	/**
	 * Callers pass a room name here. For a cached room it counts listed ids that are in
	 * connectionsById, still connected and not broadcasters: members [a, b, c] with a disconnected
	 * and b a broadcaster give 1. A cached room must also have a roomMembers entry or size()
	 * throws. The total goes into the record as an Integer and into roomCounts as a String, and is
	 * broadcast to every scope client; for an uncached room the broadcast still happens with 0.
	 */
	public void updateRoomCount(String currentConnectionId) {
		int roomTotal = 0;
		if(rooms.containsKey(currentConnectionId)) {
			Vector clientReferences = ((Vector)roomMembers.get(currentConnectionId));
			HashMap roomData = ((HashMap)rooms.get(currentConnectionId));
			for(int pos = 0; pos < clientReferences.size(); pos++) {
				String clientIdentifier = (String)clientReferences.get(pos);
				if(connectionsById.containsKey(clientIdentifier)) {
					IServiceCapableConnection conn = (IServiceCapableConnection)connectionsById.get(clientIdentifier);
					if(conn.isConnected()) {
						if(!isBroadcaster(conn.getClient())) { //don't count them
							roomTotal++;
						}
					}
				}
			}
			roomData.put(StringDecoder.decode("dWNzZWU4", "ce8aea5588c273b231cad76c1348191c", "cmFzZQ=="), roomTotal);
			rooms.put(currentConnectionId, roomData);
			roomCounts.put(currentConnectionId, String.valueOf(roomTotal));
		}
		Iterator clients = Red5.getConnectionLocal().getScope().getClients().iterator();
		while(clients.hasNext()) {
			IClient currClient = ((IClient)clients.next());
			sendToClientConnections(currClient, StringDecoder.decode("bzRuY1I3bzBvMW0zQ2FvYnUw", "4c7013ab0a32268a4be31d8b93371305", "bmF0M1UycDJkNmE4dGFlNA=="), new Object[] {currentConnectionId, roomTotal});
		}
    }
    
	/**
	 * Updates one of 16 allowed client attributes after filtering newValue; any other name gets an
	 * error reply naming the attribute and nothing is stored. Three attribute and value pairs are
	 * refused unless the client's role has a matching flag, several attributes have their values
	 * clamped to fixed sets, and the room is then told unless silent equals a decoded value.
	 */
	public void setClientAttribute(IServiceCapableConnection conn, String attrib, String newValue, String silent) {
		// Every match of a decoded regular expression is stripped from newValue before any check,
		// so the checks below see the filtered text; newValue must not be null.
		newValue = newValue.replaceAll(StringDecoder.decode("XDlcMDw3LmYq", "907f1d59ef77371dbbd00f4007a14635", "MT9kXDVcOT5l"), "");
		String clientRole = conn.getClient().getAttribute(StringDecoder.decode("dTRzNmUzcjZf", "46367164ea182d991b3ef979d3694741", "N3QxeTZwNGVl")).toString();
		// The allow-list is a chain of exact, case-sensitive equals calls against 16 decoded
		// names.
		if (!(attrib.equals(StringDecoder.decode("bTJp", "29a34bcafbf61e7a071be98f7b837fa9", "OWNh"))
				|| attrib.equals(StringDecoder.decode("Yzhh", "8adad94a558cd449390b00143501eb24", "YW1k"))
				|| attrib.equals(StringDecoder.decode("ZDdpOXM5cDZsYWFm", "7996afd7cddbf913dff1bfb4e3d750e1", "eWRfN2NjYWRtZA=="))
				|| attrib.equals(StringDecoder.decode("Y2FhMm1kXzZu", "a2d65ff545e1380bf6d3ed12eb0ae5a4", "NWFmbWZlNQ=="))
				|| attrib.equals(StringDecoder.decode("cGRp", "df7f88f806ec5ec2d7ae52f074cc4f17", "ZmM3"))
				|| attrib.equals(StringDecoder.decode("Z2FlMG4x", "a0145ac1e6224c40dd669c129a5549d1", "ZDRlNXJh"))
				|| attrib.equals(StringDecoder.decode("eWVlY2", "ecaf23c7a8aedd075d72cf08b3bef6c5", "FhcmY="))
				|| attrib.equals(StringDecoder.decode("YWFsYWxjbzZ3Y19hcD", "aac6ca4b5dfec7085c5ebdc0d6a301dd", "RyYmk1dmRhZnRlZWM="))
				|| attrib.equals(StringDecoder.decode("aGVhOHM5Xzht", "e8985060fc72e3f2819df1f696b52103", "NW8wdjZpMGVm"))
				|| attrib.equals(StringDecoder.decode("Y2NvM3U5bj", "c39006deaa6edba780ffabb3b1c61799", "B0MHI2eWQ="))
				|| attrib.equals(StringDecoder.decode("c2J0NWE5", "b59a6f3c0f06db1ce21cd3d96ece700d", "dGFlNg=="))
				|| attrib.equals(StringDecoder.decode("YzNpNH", "34011bbeeb31753a27fffbd7b45d9337", "QweTE="))
				|| attrib.equals(StringDecoder.decode("bWZhOHJlaT", "f8e400f2b423651c1f76ff1b3fe00622", "R0MGEwbGY="))
				|| attrib.equals(StringDecoder.decode("YTBiOG84", "088fdf1e4161e839e3968984d4cdbea3", "dWZ0ZA=="))
				|| attrib.equals(StringDecoder.decode("c2V0ZWEy", "ee27f71dcc4497810fcdfbb86de9a163", "dDd1ZnM3"))
				|| attrib.equals(StringDecoder.decode("d2JoZG9lXzN2MGk2ZTN3", "bde30631c5b3cb5d0ebd00ed5df0ec09", "MV9jbTV5YmMzYWNtYg==")))) {
			conn.invoke(StringDecoder.decode("bzJuZEVhcj", "2da02edb7d8e2ce11cdad85c791ffb57", "ByMm9lcmQ="), new Object[] {MessageFactory.createMessage(StringDecoder.decode("c2RlM3Q3UDFyN281", "d37175eb0e9ac001e9fe717c68bc2053", "cGVlYnIwdGV5OQ=="), StringDecoder.decode("aThuMnY5YTdsY2llZGRfYX", "8297ceda4fb75128a216bbefd093ba51", "A0cmZvYnA3ZTVyMXQyeTg="), attrib)});
		} else {
			// Each of these three branches refuses one attribute and value pair when
			// featureFlags.isFlagSet for the client's role is false, replying with an error and
			// returning before anything is stored.
			if ((attrib.equals(StringDecoder.decode("Y2Nh", "c3343f3fdb9985c4aea9d2dddf5f85b1", "M20z"))) && (newValue.equals(StringDecoder.decode("eWZl", "fffe02c091edd1c0c8622efff1f00aaf", "ZnNm"))) && !(featureFlags.isFlagSet(clientRole, StringDecoder.decode("b2VwYWVlbmFfZndi", "eaeafb33984903151653680f39a4a779", "ZTNiM2M5YThtNA==")))) {
				conn.invoke(StringDecoder.decode("bzhuOEUxcj", "8818dc93e2731ab9c7d117da855085ac", "hyZG9jcjk="), new Object[] {MessageFactory.createMessage(StringDecoder.decode("YWVjOGM2", "e861a16362566bf4ae89ea904e1cd177", "ZTFzYXMx"), StringDecoder.decode("b2NwYWUzbmZfOXdiZTBiZmM0YTFt", "ca3f9b0f419645b2c5265e3b9a14389a", "OV82bjRvNV9iYTJjY2M1ZTJzNnM1"), "")});
				return;
			} else if ((attrib.equals(StringDecoder.decode("ZGZpNnM2cDZsY2Fj", "f666cc9c72446c2ac4585ebeaf7bac83", "eTlfY2M3YTJtNA=="))) && (newValue.equals(StringDecoder.decode("bmZv", "f52387a64cb1d4cac0ae702f78f6a20a", "NQ=="))) && !(featureFlags.isFlagSet(clientRole, StringDecoder.decode("czdlYnQxXzVjY2E5bTVf", "7b15c953d6b57f48fec464167041d220", "M3NkdDZhYnQ1dTdzZg=="))))  {
				conn.invoke(StringDecoder.decode("bzBuNkVicj", "06b6fa32a7597807bc92c492fa499e27", "ZyZm9hcjM="), new Object[] {MessageFactory.createMessage(StringDecoder.decode("YWFjZmM3", "af7b04035aaaac56657fd2ac38fbe6e4", "ZWJzMHM0"), StringDecoder.decode("bjlvYl8wYTJj", "9b02b6dbe0f56844063cc95d2b852c7d", "YmM2ZWRzYnNl"), "")});
				return;
			} else if ((attrib.equals(StringDecoder.decode("bThp", "84d30cc3e869bbb10d540c41b9b1e4e5", "NGNk"))) && (newValue.equals(StringDecoder.decode("eTdl", "7efc5d5cb397f3cd36bd32f8a55e8686", "ZXNm"))) && !(featureFlags.isFlagSet(clientRole, StringDecoder.decode("cDd1NWI5bDNpMGNm", "75930f9fe143e1fb8d6e661c1d01244e", "Xzl2Zm9laTFjNGUz")))) {
				conn.invoke(StringDecoder.decode("bzVuMEVkcm", "50dbff2f104cc3620c54c23b23f60eeb", "JyZm9mcjI="), new Object[] {MessageFactory.createMessage(StringDecoder.decode("YTNjMmNi", "32b65713b6d438f58f5f971584f5d353", "ZTZzNXM3"), StringDecoder.decode("cDJ1YWJibDdpOGM0Xzh2Ym8zaTZjOG", "2ab7848b368b1db6e5d0283e914dacbb", "ViXzFuZG9iXzZhZWM1Y2RlMHMyczg="), "")});
				return;
			} else if ((attrib.equals(StringDecoder.decode("ZzBlZW42", "0e6bd466cd0a5a4fc0d25ce694146fde", "ZGJlZHI0")))
					&& !(newValue.equals(StringDecoder.decode("Y2", "c61412ceb9e013117bb905d19af5adcd", "M="))
					|| newValue.equals(StringDecoder.decode("bT", "7cad09009f09b62994cf6827a7d183c6", "c="))
					|| newValue.equals(StringDecoder.decode("Zm", "d5d6c9fa7156d750b3dc4bc7b0eb6d0e", "Q="))
					|| newValue.equals(StringDecoder.decode("bj", "402fe5347d676eb9e4b8bc0bbc6aeb6b", "Q="))
					|| newValue.equals(StringDecoder.decode("Zz", "5fde1d0cc9f3a4012076b56dbcea1f06", "U="))
					|| newValue.equals(StringDecoder.decode("b2", "b1b0ce2c4d75822a0ce85f52b31cf5d8", "I="))
					|| newValue.equals(StringDecoder.decode("cD", "24b7af5b9583a168aa6b39a79636dddf", "I=")))) {
				newValue = StringDecoder.decode("bm", "e2ec6eec6dbecf342b9e7d76a2b0fd1a", "U=");
			}
			// If the lowercased value contains any of four decoded substrings it is cleared to "",
			// and that empty value is still stored.
			if (attrib.equals(StringDecoder.decode("cGVp", "e1796203ffcc15de6b394a64857fd73c", "MWM3"))
					&& (newValue.toLowerCase().indexOf(StringDecoder.decode("LmFmOWlk", "a9d9c979afd6032e230e9595629cb978", "bDllYw==")) != -1
					|| newValue.toLowerCase().indexOf(StringDecoder.decode("aDl0ZXRjcD", "9ec63a12919c036947fd10a094f8dd0b", "Y6My9hLzE=")) != -1
					|| newValue.toLowerCase().indexOf(StringDecoder.decode("aDF0ZXQ4cDBz", "1e80dec4b030e11aa0d2f59f5288b511", "ZDplL2MvNA==")) != -1
					|| newValue.toLowerCase().indexOf(StringDecoder.decode("OjUv", "5c1e46ab2dfc6d5be90c7f0f73336f13", "Yy8x")) != -1)) {
				newValue = "";
			}
			// For this attribute an empty value becomes a decoded default; anything else is parsed
			// as an int and written back, so "042" becomes "42", "-7" stays "-7" and "abc" or
			// "3.5" become "0".
			if (attrib.equals(StringDecoder.decode("eTFlOG", "18045e1cb60cd2dab2b3816eaa2d7321", "EwcjQ="))) {
				if (newValue.equals("")) {
					newValue = StringDecoder.decode("MD", "677ab6fd646855718d3ac00d54296e38", "Y=");
				} else {
					int total = 0;
					try { total = Integer.parseInt(newValue); } catch (NumberFormatException er) { }
					newValue = String.valueOf(total);
				}
			}
			// Three specific inputs each map to a fixed decoded output and every other input
			// collapses to one default, so this attribute ends up as one of four strings.
			if ((attrib.equals(StringDecoder.decode("YTdsYmwwbzB3Nl9jcD", "7b006c369f3361590f6a2c15f48dbf96", "NyNmk5dmZhM3QzZTY=")))) {
				if (newValue.equals(StringDecoder.decode("MT", "77cbb8b92077cc180b833a5911972597", "c="))) {
					newValue = StringDecoder.decode("MT", "8dd1f3dbea030a073b2908ea4e57f6a6", "g=");
				} else if (newValue.equals(StringDecoder.decode("Mj", "83f187053d32662d59727e61c2e4903d", "g="))) {
					newValue = StringDecoder.decode("Mm", "b9bd6bb3287bc19d9ff968f1114b8f4a", "I=");
				} else if (newValue.equals(StringDecoder.decode("Mz", "4d82a6cb056767c2275e6f905d53d28e", "Q="))) {
					newValue = StringDecoder.decode("Mz", "0e5ae8033659ef996510d101bf2cd2a0", "A=");
				} else {
					newValue = StringDecoder.decode("MD", "14cf1a26307ca5d8b5cd87865ceb461f", "E=");
				}
			}
			// Values outside four decoded choices are replaced with a decoded default.
			if ((attrib.equals(StringDecoder.decode("d2NoMW8wXzB2M2llZWJ3", "c1003ebdafd6158ca103fb957ba9998b", "ZF9hbWZ5ZGM2YTFtNQ==")))
					&& !(newValue.equals(StringDecoder.decode("MG", "a6270af4b5dbf264bd128c788de9122a", "E="))
					|| newValue.equals(StringDecoder.decode("MT", "44623a8354a6bf2609c87cb72a7858e3", "Q="))
					|| newValue.equals(StringDecoder.decode("Mj", "47ef0eae16d8cd81fc7ef5e2c0600c4a", "Q="))
					|| newValue.equals(StringDecoder.decode("Mz", "28002fb96992a8a662fc6c0fdf559acb", "I=")))) {
				newValue = StringDecoder.decode("MW", "fe77a220fe40f14f637267d135b6c246", "Y=");
			}
			// Normalises to one of two decoded values: a match on the check yields one, any other
			// input the other.
			if (attrib.equals(StringDecoder.decode("aGFhNXNlXzFt", "a5e1b20258ff144e897adaab37af4895", "Ym8ydjBpMmU1"))) {
				if (newValue.equals(StringDecoder.decode("eTVl", "51a5ce61e9d61d8d1e5e912d757d6e55", "MXNh"))) {
					newValue = StringDecoder.decode("eWFl", "ae33d36f17baf0a3740585e8247d9836", "ZXMz");
				} else {
					newValue = StringDecoder.decode("bmFv", "a25e6a3243c6518f50a8bbe35247a77e", "Mg==");
				}
			}
			// The write happens after all normalisation; notifyRoomClients then sends the
			// refreshed info map to the client's room with a decoded extra value.
			conn.getClient().setAttribute(attrib, newValue);
			if(!(silent.equals(StringDecoder.decode("bjhv", "829c09fd82a15ba6308d8e7055ca4acd", "Mg==")))) {
				notifyRoomClients(conn, StringDecoder.decode("bmNv", "c16eb666d4911ddda62634800e2933e7", "MQ=="));
			}
		}
    }

    /**
     * Handles a direct contact request from conn to the client named clientLabel. Senders whose
     * role lacks a flag are refused first. The target is resolved through nameToClientId and
     * connectionsById; non-admin senders are then filtered by the target's role and by a target
     * attribute that selects who may reach it, and finally the target's list attribute and another
     * role flag decide between a direct reply to the sender and forwarding the request to the
     * target.
     */
    public void routeDirectMessage(IServiceCapableConnection conn, String clientLabel) {
        String fromName = conn.getClient().getAttribute(StringDecoder.decode("dThzYWUzcjNu", "8a33921315d27318e0ee7c9368c5dc20", "OWEybTFlMw==")).toString();
		String clientRole = conn.getClient().getAttribute(StringDecoder.decode("dTNzNGUzcjBf", "343098602fb08cc249b19689ec3af467", "OXQ4eTZwMGUy")).toString();
		HashMap generalEntries = (new HashMap());
		if(!(featureFlags.isFlagSet(clientRole, StringDecoder.decode("djBpNGUydzFfNHc2", "042146dd7c2016a065c85abc03bbe39d", "ZWRiZGM3YWNtMg==")))) {
			generalEntries.put(StringDecoder.decode("c2RlZG4z", "dd35b873107155853e0bb64c22bc3fe1", "ZDVlYnI4"), clientLabel);
			generalEntries.put(StringDecoder.decode("bGZlN3Zm", "f7f030fc0bae3f491f9037412015faef", "ZTBsMw=="), StringDecoder.decode("cmZlNHM3", "f47cc6e57e1779aa99837f0cca545c51", "dWNsY3Q2"));
			generalEntries.put(StringDecoder.decode("cjZlY3Ni", "6cb50d7cc66720006d33950f28dc613b", "dTVsMHRk"), StringDecoder.decode("bjNvMl84YTdj", "3287ef5b6b49493bdca68793de41502e", "ZWNmZTVzYnM2"));
			conn.invoke(StringDecoder.decode("bzNuY1ZlaTBl", "3ce011aede8456dbc99ae2db6d8522e4", "MXcxQ2FhZW1k"), new Object[] {generalEntries});
			return;
		}
		// Set as soon as the target id is found in connectionsById, before the connectivity check,
		// so a known but disconnected target produces no reply at all, while an unknown name gets
		// the failure reply at the end.
		Boolean isDescriptorDelivered = false;
		if (nameToClientId.containsKey(clientLabel.toLowerCase())) {
			String descriptorRow = (String)nameToClientId.get(clientLabel.toLowerCase());
			if (connectionsById.containsKey(descriptorRow)) {
				isDescriptorDelivered = true;
				IServiceCapableConnection outputConn = (IServiceCapableConnection)connectionsById.get(descriptorRow);
				if(outputConn.isConnected()) {
					// The target's attribute must equal a decoded value; otherwise the sender gets
					// a failure map from the else branch below.
					if(outputConn.getClient().getAttribute(StringDecoder.decode("YzJh", "2faaeb45e74f085d7d2095069bb17c4d", "Zm1h")).toString().equals(StringDecoder.decode("eTdl", "791cf3be883dca775b2542c405ee5afe", "OXMx"))) {
						String outputRole = outputConn.getClient().getAttribute(StringDecoder.decode("ZzdlY25i", "7cbca6a5c928019cd84d40aa3b989269", "ZGNlYXI2")).toString();
						// The checks in this block apply only to non-admin senders; admins go
						// straight to the list and flag checks.
						if(!(isClientAdmin(conn))) {
							// Which role flag the sender must hold depends on the target's role:
							// one decoded value, another, or anything else; a missing flag ends
							// the call with a failure map.
							if (outputRole.equals(StringDecoder.decode("bT", "73189c79887b639791a768de7a6d58f6", "c="))) {
								if(!(featureFlags.isFlagSet(clientRole, StringDecoder.decode("YWJsMWw2bzB3MF9hdjNpNWVk", "b1600a35d3ba2c997980a38207b8a776", "dzNfYm1hZTJuY185YzlhN205")))) {
									generalEntries.put(StringDecoder.decode("czRlY25k", "4cdc205e9912731ab666d80ba52972d5", "ZGNlMnIw"), clientLabel);
									generalEntries.put(StringDecoder.decode("bGJlN3Y5", "b79aa7a1f54727019198f82a2fc4383e", "ZWFsYQ=="), StringDecoder.decode("cjBlYnM5", "0b953671664bf9845a5a5dcfaa7aa232", "dTVsM3Q2"));
									generalEntries.put(StringDecoder.decode("cjhlNXM5", "85965d641f9a33ba6368087f0adb5262", "dTZsNXRk"), StringDecoder.decode("bjNvNl83YTRjZmNhZWFzNX", "3674faa533d3b0fb422e427e9f965092", "MzXzNnZGUzbmJkMGVmcmI="));
									conn.invoke(StringDecoder.decode("bzJuOVYwaWNl", "290c0d01386ff5629ae629110c9d396a", "MHdkQzBhMW0z"), new Object[] {generalEntries});
									return;
								}
							} else if (outputRole.equals(StringDecoder.decode("Zj", "29fc5d7624f0adaa67c553f7bb9943ff", "I="))) {
								if(!(featureFlags.isFlagSet(clientRole, StringDecoder.decode("YTNsOWwybzh3OV9kdjFpZWU4dzlf", "39289d1e89d9033d487c91946f5a8a14", "ZHc5bzBtM2UzbmRfNGM4YTdtYw=="))))  {
									generalEntries.put(StringDecoder.decode("czRlNG5j", "44c5f0880867ea7f31cc93341ed45b4c", "ZDVlZnIw"), clientLabel);
									generalEntries.put(StringDecoder.decode("bGZlYXYz", "fa3bff7d0dcc0fc96d915e410ca86481", "ZWJsZg=="), StringDecoder.decode("cmZlYXNi", "fab9c92f812fe5ecca99bddcd18204cc", "dTlsY3Q5"));
									generalEntries.put(StringDecoder.decode("cjVlN3M5", "5790256f7db76d164d055048a7a81451", "dTBsMnQ1"), StringDecoder.decode("bjZvZV84YWNjMWM4ZThzNX", "6e8c18857bc0e1e4748f516c846bcf73", "M3X2JnY2UwbmVkMWVlcjQ="));
									conn.invoke(StringDecoder.decode("bzVuNVY5aWFl", "559a6b6824ec507c2770d56f232e6430", "NndiQzZhOG0y"), new Object[] {generalEntries});
									return;
								}
                            } else if (!(featureFlags.isFlagSet(clientRole, StringDecoder.decode("YTVsNGwzbzB3ZV9mdjdpM2UwdzFf", "5430ef730187b232a504c6b37428b1f9", "OG83dGJoMmUzcjJfYWM1YTBtNA=="))))  {
								generalEntries.put(StringDecoder.decode("czNlN25j", "37c8f95b985e78eecb149e9cf150b83c", "ZDhlZnI5"), clientLabel);
								generalEntries.put(StringDecoder.decode("bGNlNXZh", "c5a8043f984306912597aa7b96845026", "ZThsMA=="), StringDecoder.decode("cmZlN3Nk", "f7d074d6c275345e567ece85d122f5a4", "dTBsN3Q0"));
								generalEntries.put(StringDecoder.decode("cmNlNXNl", "c5ece06e77c4dc37984ecd3309db1e3d", "dWNsZXQw"), StringDecoder.decode("bjJvY183YTFjMmMwZTJzZn", "2c71202f6ac11c3cf857ed6e1c7df665", "M2X2FnY2UxbjFkY2UzcmM="));
								conn.invoke(StringDecoder.decode("b2VuMVY5aTNl", "e1939685b5b0eb706e26ab2c6268101b", "OXc2QzhhNW1i"), new Object[] {generalEntries});
								return;
							}
							// The target's attribute then selects its reach setting: one value
							// refuses everyone, a second refuses senders that hasBlockedEntry does
							// not find on the target, and a third refuses senders whose
							// getConnectionLevel is below 3.
							if(outputConn.getClient().getAttribute(StringDecoder.decode("dzNoM29iXzN2NmkzZTJ3", "33b3632c3ea3292a0672a6c1df519147", "Y18zbWV5YWMzYTJtOQ==")).toString().equals(StringDecoder.decode("MD", "9a57ae6932f3c26886a407934bf1552c", "k="))) {
								generalEntries.put(StringDecoder.decode("czJlYm5k", "2bd5e566c4eb8cd9addccfaf8dec545d", "ZDVlZXI1"), clientLabel);
								generalEntries.put(StringDecoder.decode("bGFlM3Zm", "a3f42bca97562860706f84d0df96dc89", "ZTRsMg=="), StringDecoder.decode("cmRlOHM4", "d88c4f2c96648ce44baad76705524f90", "dWNsNHRm"));
								generalEntries.put(StringDecoder.decode("cjNlY3Nm", "3cf45499d9d7779681a1c31b17e201fb", "dTRsNXQ0"), StringDecoder.decode("bmRvZl8yYTdj", "df273b3c67361d24203bee1875458dd6", "M2NiZTNzY3M2"));
								conn.invoke(StringDecoder.decode("bzVuMlYyaWVl", "522e61f433b487cbf792253fc71d151b", "NncxQ2ZhNG0z"), new Object[] {generalEntries});
								return;
							}
							if(outputConn.getClient().getAttribute(StringDecoder.decode("dzloOW9jXzN2MGk3ZWF3", "99c307a8988a6da9d969cb49c8fdd63f", "OF85bTh5OGNhYTZtZA==")).toString().equals(StringDecoder.decode("Mm", "cf26af9f4e9a1c5d0ac891cd92faf976", "M=")) && !(hasBlockedEntry(outputConn, fromName))) {
								generalEntries.put(StringDecoder.decode("czdlNm42", "7666bca3e67bc9deefd13f6a34fe4795", "ZDZlYnJj"), clientLabel);
								generalEntries.put(StringDecoder.decode("bGRlOHZh", "d8a35e309156e19b03176893417bc08d", "ZTNsNQ=="), StringDecoder.decode("cmRlZnNh", "dfab4c44e3a4db6d8ac6eaa736135622", "dWJsNHRj"));
								generalEntries.put(StringDecoder.decode("cjZlMHMz", "6031feaccf0ff3cb8a76c70cc8a8985e", "dTFsZnRl"), StringDecoder.decode("bmRvYV9hYWVj", "daaeacfbb427552776736f32efb98437", "YWNjZWZzYnNi"));
								conn.invoke(StringDecoder.decode("bzNuYlZmaWZl", "3bff4c8ece57aa1c40430bd6111335d6", "NHdjQzhhZW1j"), new Object[] {generalEntries});
								return;
							}
							if(outputConn.getClient().getAttribute(StringDecoder.decode("dzZoNm9hXzN2NGliZTF3", "66a34b17f9599e6a88eed2e0abc2d8fb", "N19mbTl5NWM5YTltZQ==")).toString().equals(StringDecoder.decode("M2", "affd1172e3e416b43c507a168b826de6", "E="))) {
								if(getConnectionLevel(conn) < 3) {
									generalEntries.put(StringDecoder.decode("c2NlMm42", "c2683d02da855e7584c7d38e91ae2fb8", "ZDhlM3Jk"), clientLabel);
									generalEntries.put(StringDecoder.decode("bGRlOXY1", "d959c1a83620e5dcac943d51831d7ad8", "ZTlsYw=="), StringDecoder.decode("cmZlOXMw", "f90b98540f5d0ed4a091edfcf4c4c257", "dWJsOXQ4"));
									generalEntries.put(StringDecoder.decode("cmRlYnM0", "db4df8a9f37282dfca9976b16672b2f9", "dWRsZnQ4"), StringDecoder.decode("bjRvOV84YTBjNWMyZWJzZX", "498052bef94fddd63f2cc46d062f9b35", "NmXzlnNGVmbmRkZGVkcjY="));
									conn.invoke(StringDecoder.decode("bzduY1Y5aTFl", "7c91cc9a93690eca5bbf1849034ed148", "Y3djQzlhYW05"), new Object[] {generalEntries});
									return;
								}
							}
						}
						// If the sender's name is in the target's hasListEntry list, the sender
						// gets a reply naming the target instead of the request being forwarded.
						if(hasListEntry(outputConn, conn.getClient().getAttribute(StringDecoder.decode("dThzZWU2cmNu", "8e6cf66dc2c67dbce4ef347f98dfd2a7", "ZmE2bTZlZA==")).toString())) {
							generalEntries.put(StringDecoder.decode("czFlYW43", "1a7a9b9c3833352100629a30e976d92b", "ZGFlOXJi"), outputConn.getClient().getAttribute(StringDecoder.decode("dWRzZWVlcmVu", "deeeb68afacab2efb54901bac6886a82", "YmE2bThlYQ==")).toString());
							generalEntries.put(StringDecoder.decode("bGRlM3Y4", "d38a91450c6a4b98a98f9f6ba51fdf52", "ZWFsOQ=="), StringDecoder.decode("cjllMnM3", "92704368207d9a94929fb853390e6141", "dTBsNHQz"));
							generalEntries.put(StringDecoder.decode("cjFlMHM5", "1097411ed719b8d92a7349db00daf84a", "dTdsNHQx"), StringDecoder.decode("ZDBlNm", "06bab6f90ba10a59f39dec9834d1d684", "5ieWE="));
							conn.invoke(StringDecoder.decode("bzZuY0MwYTVtM1I4", "6c05384269b9f1909177cd8d56f05688", "ZTRzMnU2bDl0Yg=="), new Object[] {generalEntries});
							return;
						}
						// With this role flag set the sender receives the target's attribute and
						// name directly; without it the request goes to the target, carrying the
						// sender's name and role.
						if(featureFlags.isFlagSet(clientRole, StringDecoder.decode("djdpMWVjd2JfOWM0YTNtNV83cG", "71cb94357e4b942544557283bf2c1920", "VlNHJibTlpNHMyczVpNG80bjU="))) {
							generalEntries.put(StringDecoder.decode("YzRhMW0wX2Zu", "410f4a9c3081ca3281d42e54ed1e05dd", "NGFhbTllYw=="), outputConn.getClient().getAttribute(StringDecoder.decode("Y2NhMW1mXzZu", "c1f629ad5c4313b9c044002ea8c07fe0", "MmE5bWFlZA==")).toString());
							generalEntries.put(StringDecoder.decode("cjBlN3M4", "0784d779eb4dff2456c78c45cd005f62", "dTRsZHQ3"), StringDecoder.decode("YThjMGM2", "8062e808f76c8ce6445d27e08e7f68e8", "ZTJwZXQ4"));
							generalEntries.put(StringDecoder.decode("c2NlZW4w", "ce0780c87b4caa8d3aab2fbfc55e87f2", "ZDdlOHIw"), outputConn.getClient().getAttribute(StringDecoder.decode("dTVzMGVmcjdu", "50f78d2fc5764276f8ae1c71724bba3f", "OGFkbTJlZg==")).toString());
							conn.invoke(StringDecoder.decode("bzBuNkM3YWFtZFI4", "067ad860ddbf618971d786942a3c4bc5", "ZTZzMHVkbGR0Yg=="), new Object[] {generalEntries});
							return;
						} else {
							generalEntries.put(StringDecoder.decode("bDVlZnZi", "5fb8d123858e9eab20373c186a30d423", "ZThsZA=="), StringDecoder.decode("YTVz", "573ae818b4c269928f81534bbbc518b3", "N2sz"));
							generalEntries.put(StringDecoder.decode("c2ZlYm4w", "fb0cd74baca8a4ea4e70566b08211d79", "ZGNlZHI3"), conn.getClient().getAttribute(StringDecoder.decode("dThzMWU3cjFu", "8171b0ee4974f4d52d0bea143b66e23b", "YmEwbWVlZQ==")).toString());
							generalEntries.put(StringDecoder.decode("cjJlMnM2", "226c2748d16f824ba286e0275587d8bb", "dWNsMnQ3"), StringDecoder.decode("Z2NlY3Q0UDBlY3JmbW", "cc40cfddab38ab1fe30a6bbfe73a5c7b", "RpZHNhc2JpM284bmE="));
							generalEntries.put(StringDecoder.decode("czllNG5mZDBlN3I5", "94f079dbfced83fb791a13a4d2d40924", "X2R0YnlmcGNlZQ=="), clientRole);
							outputConn.invoke(StringDecoder.decode("bzJuYlZjaTdl", "2bc7443f7557aee47b2c63406f7df408", "NHc0QzNhZm03"), new Object[] {generalEntries});
						}
					} else {
						generalEntries.put(StringDecoder.decode("czRlYW5j", "4aced3994f4c4827d399dcfad396be57", "ZGVlZHIz"), clientLabel);
						generalEntries.put(StringDecoder.decode("bGVlOHZl", "e8e959d9f98481cc9bb21ec9d32d3b9a", "ZTlsNQ=="), StringDecoder.decode("cjNlYXM1", "3a5523597cac4f28a4d5e9cc4716ffd1", "dTVsMnQz"));
						generalEntries.put(StringDecoder.decode("cjFlMHMx", "10120e6a17e63ee524d0f04c2dd8cf9f", "dTJsMHRl"), StringDecoder.decode("bjBvMF9jd2Fl", "00cab4a95880e9eb2d8bcde54d1e0b16", "YmI0Y2FhOW01"));
						conn.invoke(StringDecoder.decode("b2RuN1ZkaTRl", "d7d4a0f93c84b96dd6bf5292d1f3c942", "YXcwQ2ZhOW0z"), new Object[] {generalEntries});
					}
				}
			}
		}
		 if(!(isDescriptorDelivered)) {
			generalEntries.put(StringDecoder.decode("czFlY25i", "1cbfa566bf75396ac13b4fa34d9ca087", "ZGZlYXI1"), clientLabel);
			generalEntries.put(StringDecoder.decode("bDBlZXY2", "0e64e5cc452796d787f7e82ac7c94f51", "ZTRsZQ=="), StringDecoder.decode("cmNlNHMx", "c41dd59d3dee495901b00239c08be900", "dWRsZHQ1"));
			generalEntries.put(StringDecoder.decode("cjllMXMz", "9136c090a3cd9b9e29f4883445ac68c3", "dTZsY3Qw"), StringDecoder.decode("bmNvY3QxX2NvN2", "cc1c7adee7e827a845d38e4ff168337a", "5hbGRpZW5lZTc="));
			conn.invoke(StringDecoder.decode("b2NuMFY1aTJl", "c052fb5c5f0dd78c76fc609e59f8993c", "ZndiQzVhY201"), new Object[] {generalEntries});
		}
    }
    
    /**
     * Sends conn's client name and a small result map to the client registered as call: when
     * display equals the decoded value the map carries one of conn's attributes and one decoded
     * result, otherwise an empty attribute and another result. An unknown name or a disconnected
     * target means nothing is sent and nothing is reported back.
     */
    public void notifyPartner(IServiceCapableConnection conn, String call, String display) {
        HashMap messageData = (new HashMap());
		if(display.equals(StringDecoder.decode("eTNl", "3eb99582bcfa681cf490de31fe27ec4a", "ZXNi"))) {
			messageData.put(StringDecoder.decode("Y2FhMG05XzVu", "a095cc28fe946eacfb7650e4d64c039d", "Y2FjbTJlOA=="), conn.getClient().getAttribute(StringDecoder.decode("Y2JhY203XzRu", "bcd04f7156a096a8dfaf7631d60b2e22", "MWFmbTRlNA==")).toString());
			messageData.put(StringDecoder.decode("cmNlM3Mz", "c33dc0ed78859b9c8a36460508c473e4", "dWRsY3Qw"), StringDecoder.decode("YTljNGMw", "940c0e844814f8f52ed7f5d32d95d601", "ZWNwMHRl"));
		} else {
			messageData.put(StringDecoder.decode("YzBhOW1jXzhu", "09c822f33c31875b4f84a446c05880a8", "MmEybWZlMw=="), "");
			messageData.put(StringDecoder.decode("cjRlZHM0", "4d48f745612f8f7934986a7299e29d14", "dThsZnQ3"), StringDecoder.decode("ZGJlOW", "b9fe027bf980efb62e13ef31d8976e91", "5meWU="));
        }
		messageData.put(StringDecoder.decode("c2JlNm4z", "b637a9d9c8bdaadd210cdef25b6e6e76", "ZDdlYXI5"), conn.getClient().getAttribute(StringDecoder.decode("dTVzOGVicjFu", "58b1d65e6c136f865d2b1977cfd59387", "ZGE2bTVlZQ==")).toString());
		if (nameToClientId.containsKey(call.toLowerCase())) {
			String delivererReferenceId = (String)nameToClientId.get(call.toLowerCase());
			if (connectionsById.containsKey(delivererReferenceId)) {
				IServiceCapableConnection remoteConn = (IServiceCapableConnection)connectionsById.get(delivererReferenceId);
				if(remoteConn.isConnected()) {
					remoteConn.invoke(StringDecoder.decode("bzFuY0NkYTltY1Ix", "1cd9c10d9142f8e3ed150c617950f8a2", "ZTBzZHU5bDF0NA=="), new Object[] {messageData});
				}
			}
		}
	}

    //SEND MESSAGE TO CLIENT
    public void broadcastMessage(IServiceCapableConnection conn, String recipientName, String restriction, String textValue) {
        // Delivers a text message from conn to recipientName after length capping, rate limiting
        // and MessageFactory.sanitize. Admin senders reach any connected registered recipient; for
        // others the recipient's attribute decides between delivery, delivery only when
        // hasBlockedEntry finds the sender, delivery only for level 3 or above, or an error reply.
        // An unregistered recipient name leads to a different callback to the sender, and a
        // setting can queue each message through ChatApplication.
        String senderName = conn.getClient().getAttribute(StringDecoder.decode("dTFzM2UycjRu", "132412d5716a614b014ba79ce9185342", "MWEybWRlNQ==")).toString();
        HashMap messageData = (new HashMap());
		messageData.put(StringDecoder.decode("czZlN240", "6748479836b33d649506cb3306e7c655", "ZDhlNHI3"), senderName);
		messageData.put(StringDecoder.decode("bTBlM3M5c2", "039dbf3aa8201135a2919f04c23008d9", "RhYmdmZTM="), restriction);
        
        //ADJUST MAX CHAT CHARACTERS HERE
		int maxLength = 300;
		// The configured length replaces 300 only when the checked settings are neither below 50
		// nor above 1000; a setting of 500 gives 500, while 20 or 2000 leave 300.
		if(!(featureFlags.getInt(StringDecoder.decode("bWJhOHhhX2ZwZXI1aTZ2ZGE0dD", "b8afe56d424b7d5fdf3016bc2b67e12f", "JlNF9ibTdlZHM1c2ZhZGdmZTM=")) < 50 || featureFlags.getInt(StringDecoder.decode("bThhZXg4X2FwMXIwaTF2Y2E2dD", "8e8a101c6134bfbc8c0f805b7468a1cd", "FlM180bWJlZnNic2NhOGdjZTA=")) > 1000)) {
			maxLength = featureFlags.getInt(StringDecoder.decode("bWZhMHhlXzNwYXJjaTR2YWFkdG", "f0e3ac4ade84c5ac5864614154cf15b8", "VlOF80bWNlNXNhc2NhNWc4ZTY="));
        }
        // Example: 450 characters with maxLength 300 keep the first 300.
        if((textValue.length() > maxLength)) {
            textValue = textValue.substring(0, maxLength);
        }
		// Empty text skips checkRateLimit and is not counted; a true result drops the message with
		// no delivery and no queuing, after checkRateLimit has invoked its own callback on the
		// sender.
		if(((textValue.length() > 0) && (checkRateLimit(conn)))) {
			return;
        }
        String sanitizedValue = MessageFactory.sanitize(textValue);
		messageData.put(StringDecoder.decode("dDBlOX", "09774bea25e6c7255917a5139b2f1b4d", "g3dDc="), sanitizedValue);
		if (nameToClientId.containsKey(recipientName.toLowerCase())) {
			String outReferenceId = (String)nameToClientId.get(recipientName.toLowerCase());
			if (connectionsById.containsKey(outReferenceId)) {
				IServiceCapableConnection outConn = (IServiceCapableConnection)connectionsById.get(outReferenceId);
				if(outConn.isConnected()) {
					if(isClientAdmin(conn)) {
						outConn.invoke(StringDecoder.decode("bzduZlBhcjNpMnY0YTh0YW", "7fa3248aa74f7c141a0397405096e4b9", "VhTTdlNHNmczdhY2cxZTQ="), new Object[] {messageData});
					} else {
						// These four checks are separate if statements on the same attribute, each
						// against its own decoded value.
						if(outConn.getClient().getAttribute(StringDecoder.decode("YTdsOGw5bzJ3MV80cD", "7892140079d4749e87034dbb6dbb44e5", "ByMGk3djlhZHQ0ZTc=")).toString().equals(StringDecoder.decode("MW", "d6b3222e74317830025cafdd897e58e9", "Q="))) {
							outConn.invoke(StringDecoder.decode("b2FuNlBjcmZpNXY2YWV0NW", "a6cf56e54089d07de896b18b4def6f36", "U0TTBlOHM5c2RhMGc3ZWQ="), new Object[] {messageData});
						}
						if(outConn.getClient().getAttribute(StringDecoder.decode("YTVsYWxjbzJ3Yl9icG", "5ac2bbc7859ca17d31f2d87cca0ba47b", "NyN2k4djVhOXRjZWE=")).toString().equals(StringDecoder.decode("Mj", "7b5035e54d71642abd34c98ae7106ade", "c="))) {
							// Delivery here happens only when the sender appears in the
							// recipient's hasBlockedEntry list; otherwise the sender gets an error
							// carrying restriction.
							if(hasBlockedEntry(outConn, senderName)) {
								outConn.invoke(StringDecoder.decode("b2NuYVBmcjhpNnYyYTB0Nm", "caf8620607e944ad2b666c68eda8824c", "UwTTdlZXM5czRhNGdhZWQ="), new Object[] {messageData});
							} else {
								conn.invoke(StringDecoder.decode("b2VuM0U3cj", "e373d302d0953442d343eda857be2869", "NyZG8zcjA="), new Object[] {MessageFactory.createMessage(StringDecoder.decode("cDRyOGkzdjZhN3Ri", "48367b5937c62651a400a553a05c5485", "ZTVfOW0zczdnYw=="), StringDecoder.decode("bjlvZHQ4X2Rh", "9d8d5841d7edcc496cb75188dbd7bb70", "NWw4bDRvMXdk"), restriction)});
							}
                        }
						if(outConn.getClient().getAttribute(StringDecoder.decode("YWZsMGw3bzJ3Zl9kcD", "f072fd2d4dd237910a96ef37d9352b87", "JyZGk0dmRhZHQyZTM=")).toString().equals(StringDecoder.decode("Mz", "033a5f47222a0af91d6d70010797a4c8", "A="))) {
							// Level comes from getUserLevel; senders below 3 get an error instead
							// of delivery.
							if(getConnectionLevel(conn) < 3) {
								conn.invoke(StringDecoder.decode("bzVuYUU3cm", "5a7bff43a98814f608c80e3d01e1fcc8", "JyZm9mcjQ="), new Object[] {MessageFactory.createMessage(StringDecoder.decode("cDByOWlmdjRhNnQ4", "09f468686aa77e0362febbf90729883e", "ZTZfOG02c2FnYQ=="), StringDecoder.decode("bmJvNnRlX2NhYmw5bDJvNndj", "b6ecb926c4a6e0a9b2f0451f7cda3f4a", "XzR1YXA2Z2VyMGFhZDllYg=="), restriction)});
							} else {
								outConn.invoke(StringDecoder.decode("bzduYlBmcjBpOXZjYWR0OW", "7bf09cd9153eb779575bf6545f6ad225", "UxTTVlM3Nlc2JhN2c3ZTk="), new Object[] {messageData});
							}
                        }
						if(outConn.getClient().getAttribute(StringDecoder.decode("YWNsM2xjbzd3NF9hcG", "c3c74ae971e65a2b13aa4f7cd34b4e65", "VyOWk3djFhZXQ2ZTU=")).toString().equals(StringDecoder.decode("MD", "67f7928755c0a80d3052cfda816da7bb", "Y="))) {
							conn.invoke(StringDecoder.decode("b2VuZEU5cj", "ed927ee76aebdabbae7fef8078fdd3df", "JyN29lcmU="), new Object[] {MessageFactory.createMessage(StringDecoder.decode("cGVyMGkwdmVhY3Q1", "e00ec580c2f2e73131691945588c8dd5", "ZThfMG1jczJnZg=="), StringDecoder.decode("bmZvM3Q0Xzlh", "f34907429462b353d4394cbdd5961cfe", "MGw3bDRvMnc5"), restriction)});
						}
                    }
                }
            }
        } else {
			// For a name not in nameToClientId the text goes back to the sender with the recipient
			// name through another callback, but only when hasNonEmptyTag is false and the
			// sanitised text is not empty.
			if(!(hasNonEmptyTag(conn)) && !(sanitizedValue.equals("")) && sanitizedValue.length() > 0) {
				conn.invoke(StringDecoder.decode("bzduNlM2ZTVuOWRiTz", "76659b845c842cfd86ea15aded39067f", "hmNGY1bGNpOG40ZTI="), new Object[] {recipientName, sanitizedValue});
            }
        }
		// Queuing follows any delivery attempt, including ones that ended in an error reply, and
		// passes the recipient name with the sanitised text.
		if(featureFlags.getValue(StringDecoder.decode("bDRvZWc2XzZwNHJlaTV2", "4e664e5e722ca5dd3eb0095e349eb37c", "ZWE3dDJlMl9jbWFzNWdk")).equals(StringDecoder.decode("eTNl", "3dc59be8a7cf001682b9c5ef268baedb", "ZHNj"))) {
			ChatApplication.getInstance().queueMessage(conn.getClient(), "", sanitizedValue, recipientName);
        }
    }
    
    /**
     * Resets config.secureFlag to false, then opens a connection to a decoded URL with three
     * header values (a setting, config.configFile and a decoded constant) and sets the flag from
     * the resulting text. Any exception is swallowed and leaves the flag false, as does text
     * matching neither decoded constant.
     */
    public void refreshRemoteStatus() {
        config.secureFlag = false;
		try {
            String serverName = HexUtil.hexToString(StringDecoder.decode("NjQ4Njc1NGQ3NjQwNzMwNDM5YWYyNmY4MjhmNTdjN2I3MDczN2M3YjI2ZTE2Mjc5NmYzYjY2ODQ2OTE2Nzc0Yjc0", "465d60349f6885cb03cb6129fb64967b", "MzYyXEMgAsLzMJZoPsT6JGEgWjYsLNW3OtS1PnXeVjX1OtjbQUI4XcTnAcGwPSjoZWRfRvW4JxziNnV1QST1CGN2"));
            HttpURLConnection remoteLink = (HttpURLConnection)(new URL(serverName)).openConnection();
            remoteLink.setRequestProperty(StringDecoder.decode("a2", "ce0fe1a4093d3b8910b1208a9bcfc1c9", "M="), featureFlags.getValue(StringDecoder.decode("azFl", "14a4b6003f987b160351e7d43035cc96", "NHlh")));
            remoteLink.setRequestProperty(StringDecoder.decode("YT", "5b42168a6be5fda47ff0c2d2a71fcc9b", "U="), config.configFile);
            remoteLink.setRequestProperty(StringDecoder.decode("dj", "7bf2c25ab3000bd84a5b5836c5c3635c", "c="), StringDecoder.decode("MzcuNDBh", "74a74589b3b5960d4d760298834d1b53", "LjcwNA=="));
            String responseData = remoteLink.getOutputStream().toString();
            if(!(responseData.equals(StringDecoder.decode("LTYx", "60a8b4e0665f2efdceb9beb3054307a7", "MA==")))) {
                if(responseData.equals(StringDecoder.decode("bj", "020d6160ecd731f9ee55a897051cff84", "A="))) {
                    config.secureFlag = false;
                }
                if(responseData.equals(StringDecoder.decode("eW", "f070f03d57b10344875af259efc283c8", "Y="))) {
                    config.secureFlag = true;
                }
            }
        } catch(Exception error) { }	
    }
    
    /**
     * Returns one attribute of the client registered under clientLabel, matched
     * case-insensitively, or "" when the name or its connection is unknown; connectivity is not
     * checked.
     */
    public String getPeerId(String clientLabel) {
        if (nameToClientId.containsKey(clientLabel.toLowerCase())) {
            String idReference = ((String)nameToClientId.get(clientLabel.toLowerCase())).toString();
			if (connectionsById.containsKey(idReference)) {
                return ((IServiceCapableConnection)connectionsById.get(idReference)).getClient().getAttribute(StringDecoder.decode("aTVw", "55b40b4086fdcae24c6885d636b4f13a", "NQ==")).toString();
            }
		}
		return "";
    }
    
    /**
     * Adds recipientName to conn's list via addToList, then, if the recipient is registered and
     * connected, invokes a callback on it with conn's name. The list update happens even when the
     * recipient is unknown.
     */
    public void handleLeave(IServiceCapableConnection conn, String recipientName) {
        String clientLabel = conn.getClient().getAttribute(StringDecoder.decode("dWZzNWUycmVu", "f52e4e6cee62fb0cb196aeddac7b143b", "NGFlbTZlYw==")).toString();
		addToList(conn, recipientName);

		if (nameToClientId.containsKey(recipientName.toLowerCase())) {
			String mobReferenceId = (String)nameToClientId.get(recipientName.toLowerCase());
			if (connectionsById.containsKey(mobReferenceId)) {
				IServiceCapableConnection mobConn = (IServiceCapableConnection)connectionsById.get(mobReferenceId);
				if(mobConn.isConnected()) {
					mobConn.invoke(StringDecoder.decode("b2RuMkJhdTZkZWQ0eWFQNGU3", "d2a6e4a47470e616fc33fbb72da7c7ab", "cjRtN2kwc2VzNmkxbzZuZg=="), new Object[] {clientLabel});
				}
			}
		}
    }
    
    /**
     * Forwards conn's name, one of its attributes and statusFlag to the connected client
     * registered as receiverLabel; unknown or disconnected receivers get nothing and no reply goes
     * back.
     */
    public void sendStatus(IServiceCapableConnection conn, String receiverLabel, Boolean statusFlag) {
		String idReference = conn.getClient().getAttribute(StringDecoder.decode("cGRp", "d6dd5c6b5ced1b4de5b846c4651923a5", "NmNk")).toString();
        String clientLabel = conn.getClient().getAttribute(StringDecoder.decode("dThzYmUxcmZu", "8b1f65c744c3522350d59cd1de3bb5ee", "NmE1bWNlNw==")).toString();
		if (nameToClientId.containsKey(receiverLabel.toLowerCase())) {
			String channelSessionId = (String)nameToClientId.get(receiverLabel.toLowerCase());
			if (connectionsById.containsKey(channelSessionId)) {
				IServiceCapableConnection channelConn = (IServiceCapableConnection)connectionsById.get(channelSessionId);
				if(channelConn.isConnected()) {
					channelConn.invoke(StringDecoder.decode("bzVuM0IzdTJkNGQ2eT", "5332469d0ba1c16ad6d85c1c0979b27c", "lSZGUwc2J1YWwxdGM="), new Object[] {clientLabel, idReference, statusFlag});
				}
			}
		}
    }

    /**
     * Writes refreshedValue and hostValue into two attributes of the client registered as value
     * without checking that it is connected, then broadcasts all three arguments to every scope
     * client even when the name was not found.
     */
    public void updateClientState(String value, String refreshedValue, String hostValue) {
        if (nameToClientId.containsKey(value.toLowerCase())) {
			String devReferenceId = (String)nameToClientId.get(value.toLowerCase());
			if (connectionsById.containsKey(devReferenceId)) {
				IServiceCapableConnection devConn = (IServiceCapableConnection)connectionsById.get(devReferenceId);
				devConn.getClient().setAttribute(StringDecoder.decode("dmJvZHRj", "bdcee84146cf04077a09390fb28f98f8", "ZWVzZQ=="), refreshedValue);
				devConn.getClient().setAttribute(StringDecoder.decode("cjRhM3", "43e08a861eb5f9a684d9835f2891023e", "RlZTA="), hostValue);
            }
		}
		Iterator clients = Red5.getConnectionLocal().getScope().getClients().iterator();
		while(clients.hasNext()) {
			IClient currClient = (IClient)clients.next();
			sendToClientConnections(currClient, StringDecoder.decode("bzRuN1Yyb2R0MGUx", "472d019a21e0cba5810f7ef85c3e9799", "VTlwYWQyYTF0ZWUw"), new Object[] {value, refreshedValue, hostValue});
		}
	}

    /**
     * Sends the score to both sides with a decoded leading value each: first back to conn with
     * recipientName, then to the connected recipient with clientLabel, followed by
     * notifyRoomClients for the recipient so its room receives its refreshed info.
     */
    public void broadcastScore(IServiceCapableConnection conn, String clientLabel, String recipientName, Float scoreValue) {
        conn.invoke(StringDecoder.decode("bzRuZUNmcmNl", "4efc48596d78b7be5e5c8938a7e4eb18", "NGQ4aTV0OQ=="), new Object[] {StringDecoder.decode("czFlZW", "1e5c4dfc277e828baf844c2dcf5db7b9", "41dGM="), recipientName, scoreValue, ""});
		if (nameToClientId.containsKey(recipientName.toLowerCase())) {
			String recipientReferenceId = (String)nameToClientId.get(recipientName.toLowerCase());
			if (connectionsById.containsKey(recipientReferenceId)) {
				IServiceCapableConnection recipientConn = (IServiceCapableConnection)connectionsById.get(recipientReferenceId);
				if(recipientConn.isConnected()) {
					recipientConn.invoke(StringDecoder.decode("b2RuNUMycjJl", "d522984a45bebd05ed1be314d365239a", "OWQ4aTR0YQ=="), new Object[] {StringDecoder.decode("ZzRv", "4f072a0ab537c6cb0108e677d988c477", "ZnQw"), clientLabel, scoreValue, ""});
					notifyRoomClients(recipientConn, StringDecoder.decode("bjFv", "1346a65d448a9fae77348be97f1ace72", "Mw=="));
				}
			}
		}
	}

	/**
	 * Loads a room record into the cache and announces it to every scope client, for senders whose
	 * role has a flag; others get an error reply. A room already cached or missing from the store
	 * leaves everything unchanged with no reply. It also stores an empty roomMembers Vector, so
	 * the room has a member list before anyone joins.
	 */
	public void setRoomStatus2(IServiceCapableConnection conn, String connectionId) {
		String clientRole = conn.getClient().getAttribute(StringDecoder.decode("dWNzOWUxcmFf", "c91a6e3dad1aacaf2b170203b424dd2b", "NnRleTNwZGVh")).toString();
		if((!(featureFlags.isFlagSet(clientRole, StringDecoder.decode("YzFyYmUyYWV0OWVh", "1b2e9ae7b264f3f642c1028defbe8f4a", "X2VyN29ibzJtNg=="))))) {
			conn.invoke(StringDecoder.decode("bzVuNEU4cj", "5489256b8385732d42666b47bf5ab015", "lyMm81cjY="), new Object[] {MessageFactory.createMessage(StringDecoder.decode("YWJjM2Nl", "b3e7f772c34bac4ac0df1aa3cd51f894", "ZTdzZnM3"), StringDecoder.decode("Y2RyN2VjYWN0Y2ViX2NyNm9mbzdt", "d7cccbc6f78395b65cb290e7d63d7fe9", "OF8zbjlvNWFiYzZjNWVjc2JzMg=="), "")});
			return;
		}
		// findRecord is called even when the room is already cached; its result is only used on
		// the uncached path.
		HashMap room = roomStore.findRecord(connectionId);
		if(!rooms.containsKey(connectionId)) {
			if((room == null)) {
				return;
			}
			if((room.get(StringDecoder.decode("cGNhYX", "ca61048ab85f21e66cbc37488758a937", "M2czE=")) == null)) {
				roomTitles.put(connectionId, "");
			} else {
				roomTitles.put(connectionId, (room.get(StringDecoder.decode("cDBhYn", "0b0c0ebd3561f4b2b18ac1e01286681e", "Mwc2M=")).toString()));
			}
			room.remove(StringDecoder.decode("cGZhZn", "ffb8692cbe6de46a7ff3ac3c1f19f10e", "Niczg="));
			rooms.put(connectionId, room);
			Vector clients = new Vector();
			roomMembers.put(connectionId, clients);
			Iterator iter = conn.getScope().getClients().iterator();
			while(iter.hasNext()) {
				IClient currClient = ((IClient)iter.next());
				sendToClientConnections(currClient, StringDecoder.decode("bzhuY1I0b2ZvZW00", "8c4fe4023a88d26bd855c1ae0fcc87ed", "QzByMmUzYWF0OGU4"), new Object[] {room});
			}
		}
	}

	/**
	 * Deletes a room on request. An unknown record or an uncached room gets a decoded reply; a
	 * cached room can be deleted only by its creator (by index) or an admin, and only when the
	 * store record's type field matches a decoded value. On that path a success reply is sent
	 * before roomStore.addRecord runs, so a false result adds a second, failure reply and the
	 * cache keeps the room.
	 */
	public void requestRoomEntry(IServiceCapableConnection conn, String roomLabel) {
		HashMap room = roomStore.findRecord(roomLabel);
		if((room == null)) {
			conn.invoke(StringDecoder.decode("b2ZuYVI4bzdvM21mRDZlN2xh", "fa873f67a573238efb5b716be78cd4ea", "ZTV0N2UzUjJlM3M4dWVsZnRi"), new Object[] {StringDecoder.decode("bjBvYnRhZjBv", "0ba0280a564a210ee1e349708f35d8ba", "MnU4bjBkYQ==")});
			return;
        }
		if(rooms.containsKey(roomLabel)) {
			int createId = -5;
			// -5 keeps an unparsable creator field from matching the -1 that getClientIndex
			// returns for a client without a usable index.
			try { createId = Integer.valueOf(room.get(StringDecoder.decode("YzByZWVhYW", "0eaf16de529d3b0da83bad246ab435f7", "Z0MW82cmQ=")).toString()); } catch(NumberFormatException exception1) { } 
			if((createId == getClientIndex(conn) || isClientAdmin(conn)) && room.get(StringDecoder.decode("dDZ5ZX", "6e8c0b6f2b079fa8ba477b80c8319c30", "A4ZWM=")).toString().equals(StringDecoder.decode("dT", "5e48e4cb374f68563f1eb9f98448d11f", "U="))) {
				conn.invoke(StringDecoder.decode("bzhuNFI5bzNvN20yRDllYmw0", "8493729b4632bdae5d71f958e1fbef59", "ZTZ0M2UyUmJlZHNhdWVsNXRk"), new Object[] {StringDecoder.decode("czZ1YWM0Y2", "6a4fd6962917ebc260bcab1754e37486", "ZlZHM2czk=")});
				if(roomStore.addRecord(roomLabel)) {
					removeRoom(roomLabel);
                } else {
					conn.invoke(StringDecoder.decode("b2FuOFI5bzNvOG0zRDFlNmw4", "a89383168562a2803415c2cf6935b36a", "ZTV0NmUyUmFlMnM4dTBsM3Q0"), new Object[] {StringDecoder.decode("ZjlhY2kw", "9c05c66087e336e2d5e0ea0ea3119e4c", "bDVlY2Q2")});
				}
			} else {
				conn.invoke(StringDecoder.decode("bzNuNFI1b2FvNG02RDNlMGww", "345a46300666e7509e732b3496482ee5", "ZTZ0NmU2UmVlN3M1dTBsOXRl"), new Object[] {StringDecoder.decode("bjNvMWE3Yzdj", "31773aac574f14c07bfcf146fb191dd1", "M2Vhc2FzYw==")});
			}
        } else {
			conn.invoke(StringDecoder.decode("bzVuN1JlbzVvZW00RDFlOGxh", "57e5e418a2b3a2965c6e17ab65306b22", "ZTJ0YmUzUmFlMnM5dTZsNXRj"), new Object[] {StringDecoder.decode("bjdvZXRmZjFv", "7ef1218000cba1844d06b410423d4ad8", "MnUxbjhkMA==")});
		}
	}
    
	/**
	 * Forwards a join request: clientLabel must be registered (else an error naming it) and the
	 * sender's room attribute must name a cached room. The target receives the sender's name, the
	 * cached room map and its title; the sender gets a confirmation. If the name is registered but
	 * its id is missing from connectionsById nothing is sent, and the target's connectivity is not
	 * checked.
	 */
	public void requestJoin(IServiceCapableConnection conn, String clientLabel) {
		if(!(hasRegisteredName(clientLabel))) {
			conn.invoke(StringDecoder.decode("bzFuM0Vhcj", "13a59b3751db8d6f667fbcbeea6b2db6", "VyOW9icjM="), new Object[] {MessageFactory.createMessage(StringDecoder.decode("aWFuM3Yz", "a33ca5a86be49b7e0d8beb8fee34bef4", "aWN0YWU1"), StringDecoder.decode("bjNvYnQ1bzRu", "3b543836463605afc8da1c325903a2d1", "M2w4aTNuNmU0"), clientLabel)});
			return;
        }
		if (nameToClientId.containsKey(clientLabel.toLowerCase())) {
			String currentReferenceId = (String)nameToClientId.get(clientLabel.toLowerCase());
			if (connectionsById.containsKey(currentReferenceId)) {
				IServiceCapableConnection currentConn = (IServiceCapableConnection)connectionsById.get(currentReferenceId);
				String connectionId = conn.getClient().getAttribute(StringDecoder.decode("cjlvMm8xbT", "9213f1ddacd41d64a71716abf6caab5e", "NfZmkxZGQ=")).toString();
				if(!(rooms.containsKey(connectionId))) {
					conn.invoke(StringDecoder.decode("b2JuZUU5cm", "be9f44d599d572afe0a9844e654a5d57", "ZyNG80cmQ="), new Object[] {MessageFactory.createMessage(StringDecoder.decode("aTJuY3Zl", "2ce0f458041b82a102afa373ecf8d7ca", "aTB0ZmU0"), StringDecoder.decode("cmRvMG83bTduMG81", "d07705bc0f09fde9dde82cce6765eb3d", "dGJmY28wdWZuMGQ5"), clientLabel)});
					return;
				}
				HashMap room = ((HashMap)rooms.get(connectionId));
				// roomTitles holds a String for every room cached by joinRoom or setRoomStatus2,
				// since both store "" when the title is missing, so this toString finds a value
				// for those rooms.
				currentConn.invoke(StringDecoder.decode("bzluNElmbjh2", "94f881bf99f5e0eb6dedf3819a3f5312", "OGkxdGJlZg=="), new Object[] {conn.getClient().getAttribute(StringDecoder.decode("dWNzY2U1cjdu", "cc578a36b5be8e8612c104c7de94345d", "OGFhbTNlNg==")).toString(), room, ((String)roomTitles.get(connectionId)).toString()});
                conn.invoke(StringDecoder.decode("b2ZuY0U2cm", "fc6f9d760940c0d1608f9764a09bc7f8", "ZyOW9kcjc="), new Object[] {MessageFactory.createMessage(StringDecoder.decode("aWVuYnY4", "eb876340506875198a6ff11e2d5ebad8", "aTd0NmUz"), StringDecoder.decode("aWJuZnZmaTJ0M2", "bff23586b415c8e1bedde5b2062f225a", "U1czhlNm5idDQ="), clientLabel)});
            }
        }
	}
	
	/**
	 * Updates a client's status attribute and its room's queue. Clients whose role lacks a flag
	 * and whose status equals a decoded value get an error and return. Otherwise the status is
	 * stored, announced to the room, and the cached record's Vector and the name entry that
	 * removeFromRoom fills (the holder) are edited: one status adds the name to the Vector, any
	 * other removes it and, if the client was the holder, clears the holder and lets
	 * acceptPendingJoin2 promote the next name.
	 */
	public void pushUserEventToName(IClient client, String currentStatus) {
        String nickName = client.getAttribute(StringDecoder.decode("dTFzN2Vjcjhu", "17c8cf55d7c49f7d3c8c325977e2e8cb", "Y2FmbTVlNQ==")).toString();
		String roomLabel = client.getAttribute(StringDecoder.decode("cjJvZG8zbW", "2d3e6f9849e313156ff5e07a0aba88ec", "VfNmlmZDk=")).toString();
        String rowCode = client.getAttribute(StringDecoder.decode("dTVzY2VkcmVf", "5cdeb7f2368324bf87f2d72021084ade", "YnQ3eWZwMmUz")).toString();
		if((!(featureFlags.isFlagSet(rowCode, StringDecoder.decode("cGV1ZWI4bDFpMWM5", "ee81197d4ed52e4cececaaa115903eea", "Xzd2ZG80aWVjZGU1")))) && currentStatus.equals(StringDecoder.decode("eWJl", "b41b15e180d4fa3ff877319f80f48093", "NHMx"))) {
			sendToClientConnections(client, StringDecoder.decode("bzZuYVRjYWRr", "6acd8cf822d37bae9706fa73a74e59b0", "OGVjTWZpOGMy"), new Object[] {MessageFactory.createMessage(StringDecoder.decode("YTZjOWM2", "6964a211d9c7ef7b9bec97bfdfe6b532", "ZTRzYXMy"), StringDecoder.decode("cDF1ZmIwbDlpZWM5XzN2NG9haTdjNG", "1f09e934a74b167e90d87216de118018", "ViXzFuNm83X2VhOWMwY2RlOHM3czI="), "")});
			return;
        }
        Boolean execCheck = false;
        if((currentStatus.equals(StringDecoder.decode("eWVl", "e3bc811b6cabc2abb8fb3657b69d6ca6", "M3Ni")))) {
			client.setAttribute(StringDecoder.decode("bTBp", "01de6e4f733a4fd43f7cfb211d609303", "MWNk"), StringDecoder.decode("aDhhNm", "861ca0dfac01b9c9221645b1e256d62a", "4xZGM="));
        } else {
			client.setAttribute(StringDecoder.decode("bTFp", "1cfa50f240e3f8ba2278cd9d602abad9", "Y2Nm"), StringDecoder.decode("bmNv", "cf0242ca98c8665ba6a8343de9b262e5", "Zg=="));
        }
        Iterator clients = Red5.getConnectionLocal().getScope().getClients().iterator();
		while(clients.hasNext()) {
			IClient currClient = ((IClient)clients.next());
			if(currClient.getAttribute(StringDecoder.decode("cjdvZm8zbT", "7f334738869273da94a54a38909c0d0f", "NfNGk3ZDM=")).toString().equals(roomLabel)) { //makes sure client is in room
				sendToClientConnections(currClient, StringDecoder.decode("bzhuZVI0YWJpNnM1", "8e4b654646afcc2ad72174d9b5ddec33", "ZTRINmE0bjZkYQ=="), new Object[] {nickName, currentStatus});
			}
		}
		if(rooms.containsKey(roomLabel)) {
			HashMap room = ((HashMap)rooms.get(roomLabel));
			// The record must hold a Vector under this key and a non-null holder entry; without
			// them the size call or toString throws NullPointerException.
			Vector clientReferences = ((Vector)room.get(StringDecoder.decode("aDhhOG4x", "8812b70046a4bb175689357cc3eef167", "ZDJzYg==")));
			String executorRow = room.get(StringDecoder.decode("dDFhMWwy", "1124d133f48f691f19cfde1f7cdc4773", "azRlZHIx")).toString();
            if((currentStatus.equals(StringDecoder.decode("eWVl", "e4f0a10cc26f4b974e30674a8c9a5f4e", "NHNm")))) {
				// With an empty Vector and an empty holder, removeFromRoom makes this client the
				// holder at once and writes the record itself, so the method returns before the
				// puts below.
				if ((clientReferences.size() == 0 && executorRow.equals(""))) {
					removeFromRoom(nickName, roomLabel);
					return;
				} else if(!(clientReferences.contains(nickName))) {
					clientReferences.add(nickName);
				}
            } else {
                if(clientReferences.contains(nickName)) {
                    clientReferences.remove(nickName);
                }
				if(executorRow.equals(nickName)) {
					executorRow = "";
					execCheck = true;
				}
			}
			room.put(StringDecoder.decode("dGZhMGxm", "f0fc51034c641a472635a9a231e68156", "a2NlNXIx"), executorRow);
			room.put(StringDecoder.decode("aGZhMm41", "f25af3c3f32a1e17d83052dcb5c85e89", "ZGFzZg=="), clientReferences);
			rooms.put(roomLabel, room);
			// acceptPendingJoin2 runs only after the cleared holder is stored, because it reads
			// the record again.
			if(execCheck) {
				acceptPendingJoin2(roomLabel);
            }
		}
	}
    
    /**
     * Promotes the first name in the room's Vector when the holder is empty: with [x, y] and
     * holder "", removeFromRoom(x) makes x the holder and leaves [y]. A non-empty holder, an empty
     * Vector or an uncached room does nothing.
     */
    public void acceptPendingJoin2(String rowCode) {
        if(rooms.containsKey(rowCode)) {
			HashMap room = ((HashMap)rooms.get(rowCode));
			Vector clientReferences = ((Vector)room.get(StringDecoder.decode("aDJhMm4z", "223c310bf55b9f624b81d1001f468a42", "ZGNzMw==")));
			String executorRow = room.get(StringDecoder.decode("dDhhYWxl", "8aef0f49c952383a42c9e8917451f721", "a2ZlMHJm")).toString();
			if((clientReferences.size() > 0 && executorRow.equals(""))) {
				removeFromRoom(((String)clientReferences.get(0)), rowCode);
			}
		}
    }
    
	/**
	 * Handles a change to clientLabel's queue state in the caller's room. For one update value it
	 * resets an attribute on the matching room client, tells everyone in the room, removes
	 * clientLabel from the Vector and the holder and promotes the next name; for another it makes
	 * clientLabel the holder through removeFromRoom. The caller's own attribute is set first in
	 * every case.
	 */
	public void updateWaitingList(IServiceCapableConnection conn, String clientLabel, String update) {
		conn.getClient().setAttribute(StringDecoder.decode("bWNp", "cd4c6fe54319b043a4577045cb0424a8", "ZGM0"), StringDecoder.decode("bjhv", "887ac45657b52b8c6aaf6706aa5afc8f", "OA=="));
		String rowCode = conn.getClient().getAttribute(StringDecoder.decode("cjlvY29lbW", "9cef03114069ee0f507a342c31fd1031", "ZfMGkzZDE=")).toString();
		if(update.equals(StringDecoder.decode("dGJhOW", "b914791ac6a9ffc46b9684d32a7bffeb", "sxZTQ="))) {
			Iterator clients = conn.getScope().getClients().iterator();
			while(clients.hasNext()) {
				IClient currClient = ((IClient)clients.next());
				if(currClient.getAttribute(StringDecoder.decode("cjNvMG9kbW", "30dfeb7bd4c7cc45eb88a2a776758060", "ZfZWliZDc=")).toString().equals(rowCode)) { //makes sure client is in room
					// The recipient match is case-insensitive, since readClientName lowercases and
					// clientLabel is lowercased, while the Vector and holder comparisons below use
					// clientLabel exactly as given.
					if (readClientName(currClient).equals(clientLabel.toLowerCase())) {
						currClient.setAttribute(StringDecoder.decode("bTdp", "7f79e0fab0bb5573afdc277f10c67c48", "ZmM3"), StringDecoder.decode("bjJv", "2c4ec71badd2a4298514954ecbd4c181", "Yw=="));
                    }
					sendToClientConnections(currClient, StringDecoder.decode("bzVuMlRiYTJr", "52b2f2739d27cbf0cbf2f4e56fc2c79f", "ZmUyTTdpM2M5"), new Object[] {clientLabel, update});
				}
			}
			if(rooms.containsKey(rowCode)) {
				HashMap room = ((HashMap)rooms.get(rowCode));
				Vector clientReferences = ((Vector)room.get(StringDecoder.decode("aDRhOG44", "488bb9d8c30e58622317c5a985b631a1", "ZGJzYg==")));
				String executorRow = room.get(StringDecoder.decode("dDJhM2xm", "23f96c0fd7461085e3d52b924b25071c", "azllNnJj")).toString();
				if(clientReferences.contains(clientLabel)) {
					clientReferences.remove(clientLabel);
				}
				if(executorRow.equals(clientLabel)) {
					executorRow = "";
				}
				room.put(StringDecoder.decode("dDVhZWwz", "5e32f8400aeacde2a5e18b87007b6dd5", "azJlZnI4"), executorRow);
				room.put(StringDecoder.decode("aDRhMW5h", "41a78c0b93d8dcade2ecd602e029e26b", "ZDdzOA=="), clientReferences);
				rooms.put(rowCode, room);
				acceptPendingJoin2(rowCode);
			}
		}
		if(update.equals(StringDecoder.decode("ZzhpMH", "8007596653c8bbf28d418262be7f085c", "YwZTc="))) {
			removeFromRoom(clientLabel, rowCode);
		}
	}
	
	/**
	 * Makes clientLabel the holder of room rowCode. Within the room the named client gets one
	 * attribute set, other clients whose attribute equals a decoded value get it reset, and all of
	 * them are told. The record's holder entry then becomes clientLabel and the name is dropped
	 * from the Vector. Name matching here is exact and case-sensitive.
	 */
	public void removeFromRoom(String clientLabel, String rowCode) {
		Iterator clients = Red5.getConnectionLocal().getScope().getClients().iterator();
		while(clients.hasNext()) {
			IClient currClient = ((IClient)clients.next());
			if(currClient.getAttribute(StringDecoder.decode("cjlvZG81bT", "9d57aae0ce96761758a142b3fa6340dd", "dfYWlhZGU=")).toString().equals(rowCode)) { //makes sure client is in room
				if(currClient.getAttribute(StringDecoder.decode("dTFzY2VicmJu", "1cbb86f7bbd816df8aae13381e693cff", "OGE2bWZlNw==")).toString().equals(clientLabel)) {
					currClient.setAttribute(StringDecoder.decode("bThp", "80ef210f1c29e2f26675d197c11bbf4d", "MGNl"), StringDecoder.decode("eTdl", "722f3d522adca005ec2cf64e058405c9", "MnMy"));
				} else if(currClient.getAttribute(StringDecoder.decode("bTRp", "44fd62ef52c87142e28b3632f936c615", "NGNm")).toString().equals(StringDecoder.decode("eWZl", "f08ecfb2974159fbb7a50a916c9bb772", "MHM4"))) {
					currClient.setAttribute(StringDecoder.decode("bWJp", "b35c983f0998a76192ec6adf4cb46ac9", "M2M1"), StringDecoder.decode("bjNv", "3a5a4740b035aef634c6b2518052176a", "YQ=="));
                }
                sendToClientConnections(currClient, StringDecoder.decode("bzNuNFI1b2FvYm04TWRp", "345ab8da8fc6aff7dcf626b0dee23ab4", "YWM4Q2ZoY2E2bmFnZmVm"), new Object[] {clientLabel});
			}
		}
		if(rooms.containsKey(rowCode)) {
			HashMap room = ((HashMap)rooms.get(rowCode));
			room.put(StringDecoder.decode("dGVhYWw4", "ea89279d7437b1b8e899ee148e99035e", "azllMnI3"), clientLabel);
			Vector clientReferences = ((Vector)room.get(StringDecoder.decode("aDdhY24z", "7c33c2a01a83311b0befc7bf65c1350c", "ZDNzYw==")));
			if(clientReferences.contains(clientLabel)) {
				clientReferences.remove(clientLabel);
			}
			room.put(StringDecoder.decode("aDFhNG5h", "14a3df6a87c46e34aa06f88aa7721f96", "ZDNzZA=="), clientReferences);
			rooms.put(rowCode, room);
		}
	}
    
	/**
	 * Lets the room's creator or an admin approve clientLabel: the caller's room attribute must be
	 * non-empty, the caller must match the stored creator field or be an admin, and the target
	 * must be registered, not an admin and in the same room. The target then gets a callback and
	 * joinFlags records name, separator and room, for example "bob", the separator and "lobby"
	 * joined, which joinRoom checks.
	 */
	public void acceptPendingJoin(IServiceCapableConnection conn, String clientLabel) {
		String otherRow = conn.getClient().getAttribute(StringDecoder.decode("cjBvZG", "0d8c97364d78a84d9068da463159b563", "84bWM=")).toString();
		String descriptorRow = conn.getClient().getAttribute(StringDecoder.decode("dTFzM2Vlcj", "13e45051b98d39ecb38252a82c4af831", "RfNWkwZDU=")).toString();
		if(otherRow.equals("")) {
			return;
        }
		HashMap ownerRecord = roomStore.findRecord(otherRow);
		// A missing record fails the creator check, but an admin caller passes regardless of the
		// record.
		if((ownerRecord == null || !(descriptorRow.equals(ownerRecord.get(StringDecoder.decode("YzJyNGVjYT", "24c06f80e91a26f80c9c4247ef9309e6", "B0Nm9mcjg=")).toString()))) && !(isClientAdmin(conn))) {
			return;
        }
		if(!(hasRegisteredName(clientLabel))) {
			return;
        }
		IClient devClient = findClientByName(clientLabel);
        if(isNameAdmin(clientLabel)) {
                return;
        }
        if(!(devClient.getAttribute(StringDecoder.decode("cjRvZW", "4ed315aea11465a6a2bf97cf82857c09", "9kbTM=")).equals(otherRow))) { //makes sure client is in room
                return;
        }
        sendToClientConnections(devClient, StringDecoder.decode("b2NuMVJkbzRvNm", "c1d460e9300663dbcf4575c6cf2bb107", "0wS2VpOWMzazA="), new Object[0]);
		joinFlags.put((new StringBuilder(String.valueOf(clientLabel))).append(StringDecoder.decode("IGM/", "ce657929fb70b58b3993b28d687a6038", "ZSA2")).append(otherRow).toString(), true);
	}
	
	/**
	 * Adds clientLabel to the caller's Vector attribute when update matches a decoded value and
	 * the name is neither listed nor an admin; any other update removes its first occurrence. The
	 * same Vector object is written back.
	 */
	public void updateGroupList(IServiceCapableConnection conn, String clientLabel, String update) {
		Vector devices = (Vector)(conn.getClient().getAttribute(StringDecoder.decode("YjFsMm83Y2Jr", "127bb42c50ffa830b7c6c512a0aba940", "Ymw0aTJzY3Q1")));
		if(update.equals(StringDecoder.decode("eTRl", "43e6bd7fda90c2337e58355861f9743d", "M3Nl"))) {
			if (!(hasListEntry(conn, clientLabel)) && !(isNameAdmin(clientLabel))) {
                devices.add(clientLabel);
            }
		} else {
            devices.remove(clientLabel);
        }
		conn.getClient().setAttribute(StringDecoder.decode("YjFsNm8xYzlr", "1619e79639628ef276eb1360f50e3e29", "ZWw3aTlzNnQz"), devices);
	}
    
    /**
     * Sends othersTotal to the scope client named nextEntity; when no client has that name
     * findClientByName returns null and sendToClientConnections swallows the resulting exception,
     * so nothing is sent.
     */
    public void notifyCount(String nextEntity, int othersTotal) {
		IClient devClient = findClientByName(nextEntity);
		sendToClientConnections(devClient, StringDecoder.decode("b2JuYUc2", "ba6208f55dd441b42641365d674c6864", "YTJnMA=="), new Object[] {othersTotal});
	}
	
	/**
	 * Linear, case-sensitive scan of a Vector attribute; the attribute must be a Vector of
	 * Strings, since null throws NullPointerException on size().
	 */
	public Boolean hasListEntry(IServiceCapableConnection conn, String clientLabel) {
		Vector currEntries = (Vector)(conn.getClient().getAttribute(StringDecoder.decode("YjVsM29hYzhr", "53a89ba989b8aac38b18ce050186df39", "OWxiaWFzOXQ4")));
        for (int pos = 0; pos < currEntries.size(); pos++) {
			String clientReference = (String)currEntries.get(pos);
			if(clientReference.equals(clientLabel)) {
				return true;
            }
        }
        return false;
	}

	/**
	 * Same scan as hasListEntry, over the attribute named by its own decoded key.
	 */
	public Boolean hasBlockedEntry(IServiceCapableConnection conn, String clientLabel) {
		Vector currEntries = (Vector)(conn.getClient().getAttribute(StringDecoder.decode("YjR1NmQ0ZDh5", "4648686178833d295679b5fd0954c859", "Nmw4aTZzMXQ3")));
		for (int pos = 0; pos < currEntries.size(); pos++) {
			String clientReference = (String)currEntries.get(pos);
			if(clientReference.equals(clientLabel)) {
				return true;
			}
        }
        return false;
	}
	
	/**
	 * Appends clientLabel to a Vector attribute only when hasBlockedEntry reports no match, then
	 * writes that Vector back.
	 */
	public void addToList(IServiceCapableConnection conn, String clientLabel) {
		if(!(hasBlockedEntry(conn, clientLabel))) {
			Vector blocked = (Vector)(conn.getClient().getAttribute(StringDecoder.decode("YjR1OGRkZGF5", "48da95a5bc9e56223e9c72321d7406ae", "OWw1aWFzNXRi")));
			blocked.add(clientLabel);
			conn.getClient().setAttribute(StringDecoder.decode("YmJ1M2Q1ZDV5", "b3e4e2bb579bb791bdd5f2502aa98eae", "YmxlaWVzNHQ5"), blocked);
        }
	}
	
	/**
	 * Rebuilds the Vector without every occurrence of clientLabel and stores the new Vector, so
	 * [a, b, a] with a gives [b]; nothing changes when hasBlockedEntry finds no match.
	 */
	public void removeFromList(IServiceCapableConnection conn, String clientLabel) {
		if(hasBlockedEntry(conn, clientLabel)) {
			Vector blocked = (Vector)(conn.getClient().getAttribute(StringDecoder.decode("Yjl1OGQzZDN5", "9833de8f8829357b3e68fdd53dd0e3ff", "ZGxlaThzZnQ4")));
			Vector updated = new Vector();
			for(int pos = 0; pos < blocked.size(); pos++) {
				if(!(((String)blocked.get(pos)).equals(clientLabel))) {
					updated.add((String)blocked.get(pos));
                }
            }
			conn.getClient().setAttribute(StringDecoder.decode("Yjd1N2RmZDF5", "77f1614f8f0cbfb52d11ba09a0adcbd0", "NmwxaTRzZnQ4"), updated);
        }
	}
    
	/**
	 * notice_type is not used; each leave reports the same decoded status through
	 * pushUserEventToName.
	 */
	public void onClientLeave(IClient currConnection, String notice_type) {
		pushUserEventToName(currConnection, StringDecoder.decode("bmVv", "ebd5f2fbbff58cb94302c5dcd2268798", "Yg=="));
	}
    
    /**
     * Returns the numeric client id, or 0 when the connection is closed or the id is not an
     * integer.
     */
    public int getConnectionId(IConnection iconnection) {
		int connectionId = 0;
		if (iconnection.isConnected()) {
			connectionId = getClientId(iconnection.getClient());
		}
		return connectionId;
	}
	
	public int getClientId(IServiceCapableConnection iconnection) {
		int connectionId = 0;
		if (iconnection.isConnected()) {
			connectionId = getClientId(iconnection.getClient());
		}
		return connectionId;
	}

	/**
	 * Integer.valueOf on the id: "17" gives 17 and "abc" gives 0, so an id of "0" cannot be told
	 * apart from a failure.
	 */
	public int getClientId(IClient client) {
        int connectionId = 0;
		String id = client.getId();
		try { connectionId = Integer.valueOf(id); } catch(NumberFormatException exception3) { }
        return connectionId;
    }

    /**
     * -1 means a closed connection, no index attribute or a non-numeric one; joinRoom and
     * requestRoomEntry compare this with a creator id that defaults to -5.
     */
    public int getClientIndex(IServiceCapableConnection iconnection) {
		int clientIndex = -1;
		if (iconnection.isConnected()) {
			clientIndex = getClientIndexAttr(iconnection.getClient());
		}
		return clientIndex;
	}

    public int getClientIndexAttr(IClient client) {
        int clientIndex = -1;
		if(client.getAttribute(StringDecoder.decode("dTlzNGU4cj", "94899c42e446fe1f1a4559c56608e6ba", "lfOWljZDQ=")) != null) {
            try { clientIndex = Integer.valueOf(client.getAttribute(StringDecoder.decode("dWJzY2Vlcj", "bce13fa6157801abd15485085fe94e85", "FfM2lmZGE=")).toString()); } catch(NumberFormatException exception5) { }
		}
		return clientIndex;
	}

	/**
	 * Both name readers return lowercase text, and "" when the connection is closed or the
	 * attribute is absent or null, so callers compare against lowercased labels.
	 */
	public static String getClientName(IConnection iconnection) {
		String clientName = "";
		if (iconnection.isConnected()) {
			clientName = readClientName(iconnection.getClient());
		}
		return clientName.toLowerCase();
	}

	public static String readClientName(IClient client) {
		String clientName = "";
		if (client.hasAttribute(StringDecoder.decode("dTRzOWVicmJu", "49bb2b2df2c82f26e49abe72449bb3b9", "MmFibTJlZA=="))) {
			if (client.getAttribute(StringDecoder.decode("dTNzN2U3cjNu", "377368950c905c85201ccbd48075b608", "NmE4bTllNQ==")) != null) {
				clientName = client.getAttribute(StringDecoder.decode("dTNzMGUycmJu", "302b71edec2b5d738c4da5aaca218d8b", "N2ExbWVlZA==")).toString();
            }
        }
		return clientName.toLowerCase();
	}

	/**
	 * Returns the first scope client whose name attribute matches case-insensitively, or null;
	 * which client comes first follows the scope's client set iteration.
	 */
	public static IClient findClientByName(String clientName) {
		Iterator clients = Red5.getConnectionLocal().getScope().getClients().iterator();
		while (clients.hasNext()) {
			IClient client = (IClient)clients.next();
			if (client.hasAttribute(StringDecoder.decode("dTZzZWU1cjJu", "6e52ec210c1d1e3cbb8198e35082250b", "ZWFjbTJlMQ=="))) {
				if (client.getAttribute(StringDecoder.decode("dTFzZGVkcmJu", "1ddb02ec69ae08a474f3f47bed2323f4", "MGEybWVlYw==")) != null) {
					if(client.getAttribute(StringDecoder.decode("dWZzN2U2cmVu", "f76ea756a019dff335f47bbf2536789a", "YWE3bTVlNg==")).toString().toLowerCase().equals(clientName.toLowerCase())) {
						return client;
					}
                }
			}
		}
		return null;
	}

	/**
	 * Invokes command on every connected service-capable connection of target. Any exception,
	 * including a NullPointerException for a null target, is swallowed, so a failed send stops the
	 * loop and the caller is not told.
	 */
	public static void sendToClientConnections(IClient target, String command, Object[] params) {

		try {
			Iterator iter = target.getConnections().iterator();
			while(iter.hasNext()) {
				IConnection connection = (IConnection)iter.next();
				if (connection instanceof IServiceCapableConnection) { 
					if(connection.isConnected()) {
						IServiceCapableConnection sc = (IServiceCapableConnection) connection;
						sc.invoke(command, params);
					}
				}
			}
		} catch(Exception error) { }
	}

    /**
     * Any status other than one decoded value is replaced by another, so this method stores only
     * two values. The room must already be cached: rooms.get returns null otherwise and put
     * throws. The change goes to clients whose room attribute equals connectionId.
     */
    public void setRoomStatus(IServiceCapableConnection conn, String connectionId, String status) {
		if(!(status.equals(StringDecoder.decode("eTBl", "04048ed31eda1537487aec7504dd1b1f", "NHMw")))) {
			status = StringDecoder.decode("bjFv", "1dd9ff77ecd54df4018e796fd47a0e05", "ZA==");
		}
		HashMap room = ((HashMap)rooms.get(connectionId));
		room.put(StringDecoder.decode("dDhlN3g1dDRCNGxl", "87544e678258f3c979761ed95e7cb2e0", "bzZjN2s4ZTJkNQ=="), status);
		rooms.put(connectionId, room);
		HashMap roomDetails = (new HashMap());
		roomDetails.put(StringDecoder.decode("cjRvYm", "4bfb2f8c389bbcfa6923e168f05e7a82", "9mbWI="), connectionId);
		roomDetails.put(StringDecoder.decode("dmJhY2xi", "bcb2f16c163edf6772064f49dffac448", "dTJlZg=="), status);
		Set clients = conn.getScope().getClients();
		Iterator iter = clients.iterator();
		while(iter.hasNext()) {
			IClient client = (IClient)iter.next();
			if(client.getAttribute(StringDecoder.decode("cjhvMW", "817b286941b7f04280f573663bc7c057", "83bWI=")).toString().equals(connectionId)) { //client is in room
				sendToClientConnections(client, StringDecoder.decode("bzNuNEJkbGNvOWM1", "34dc95d00af7d5c3ff1135874b3a9f23", "a2RUMGUweGF0Zg=="), new Object[] {roomDetails});
			}
		}
	}
	
	/**
	 * Sends newLevel with the sender's name and clientRow to every scope client whose room
	 * attribute equals the sender's, the sender included.
	 */
	public void sendLevel(IServiceCapableConnection from, String clientRow, float newLevel) {
		String idReference = from.getClient().getAttribute(StringDecoder.decode("cjhvOG", "887a98cf1e515563758959dec5d8e44e", "83bWE=")).toString();
		String clientName = from.getClient().getAttribute(StringDecoder.decode("dWFzOGU3cmRu", "a87d69b4740965f4c0f3d82bbc7ae99f", "NmE5bWJlNA==")).toString();
		Iterator clients = from.getScope().getClients().iterator();
		while(clients.hasNext()) {
			IClient client = (IClient)clients.next();
			if(client.getAttribute(StringDecoder.decode("cjdvZG", "7d5fdda7ab7cd5f75827d8bae2219727", "81bWY=")).toString().equals(idReference)) { //client is in room
				sendToClientConnections(client, StringDecoder.decode("bzhuZEM2cjll", "8d69daa306c29a8a8852bf6a21e59ed4", "ZGRhaWF0Mw=="), new Object[] {StringDecoder.decode("bmVvNXQz", "e531d1ecd30fa54d5dbc7376868b723f", "aTFmZHkx"), clientName, newLevel, clientRow});
							
            }
        }
    }
    
	/**
	 * Starts at 1; each matching comparison sets it to 2, 3, 4 or 5 in turn, and a later match
	 * overrides an earlier one, so the result is the value of the last match. Callers compare the
	 * result with 3.
	 */
	public static int getUserLevel(IClient client) {
        int connectionLevel = 1;
		if(client.getAttribute(StringDecoder.decode("dWVzNmU3cjJf", "e672dd2a29c1337c100a53e547709069", "ZHRkeTJwYWUy")).toString().equals(StringDecoder.decode("dThzMG", "80cf711704107d9870295b5815c00eb0", "VjcmY="))) {
			connectionLevel = 2;
        }
		if(client.getAttribute(StringDecoder.decode("dWZzMmU0cmFf", "f24a26e970ec8a9e15a43213a1f25a9c", "MnQ2eWVwOWU3")).toString().equals(StringDecoder.decode("cDVyOWU0bT", "5948ef6f4128f7ebc31f5a1372c1b532", "hpZXVmbTY="))) {
			connectionLevel = 3;
        }
		if(client.getAttribute(StringDecoder.decode("dTZzYmVicmVf", "6bbed8874798b0a40ed7594c1dd9a017", "ZHQ4eThwN2U0")).toString().equals(StringDecoder.decode("bWVv", "e5a09b46e0a35695bec65e818d7bd97a", "NWRh"))) {
			connectionLevel = 4;
        }
		if(client.getAttribute(StringDecoder.decode("dTFzZWVjcmVf", "1ece82113014270bc935b65be26619e6", "OHQyeTFwMWUz")).toString().equals(StringDecoder.decode("YTVkNG1h", "54a026fca0b1c70e4f76921827135166", "aTBuMg=="))) {
			connectionLevel = 5;
        }
        return connectionLevel;
	}
    
	/**
	 * Returns the address of the last connected service-capable connection in iteration order, or
	 * "" when there is none or an exception occurs.
	 */
	public static String getRemoteAddressOf(IClient client) {
		String remoteAddress = "";
		try {
			Iterator iter = client.getConnections().iterator();
			while(iter.hasNext()) {
				IConnection connection = (IConnection)iter.next();
				if (connection instanceof IServiceCapableConnection) { 
					if(connection.isConnected()) {
						if(((IServiceCapableConnection)connection).getRemoteAddress().toString() != "") {
							remoteAddress = ((IServiceCapableConnection)connection).getRemoteAddress().toString();
                        }
                    }
                }
            }
			return remoteAddress;
        } catch(Exception error) { }
		return remoteAddress;
	}
    
    /**
     * Throttles with two client attributes, a window start time and a counter. If more than 8 *
     * 1000 time units have passed since the start, the counter resets to 0 and the start to now;
     * otherwise a counter above 4 pushes the start 30000 units ahead, invokes a callback and
     * returns true. Example: five calls in a window pass with counts 1 to 5 and the sixth is
     * refused; each refused call pushes the start again, so sending resumes only after 38000 units
     * without an attempt. Both attributes must be numeric.
     */
    public static Boolean checkRateLimit(IServiceCapableConnection conn) {
        long currentTime = Long.valueOf(conn.getClient().getAttribute(StringDecoder.decode("bGNhYXM3dD", "ca72814607fcac8a9ca0e98f17fd374c", "JtOHMxZzQ=")).toString());
        int lastBeat = Integer.valueOf(conn.getClient().getAttribute(StringDecoder.decode("bTFzNmdlYzRv", "16e422ba002babf2896a1737c23d22cc", "MnUybmJ0YQ==")).toString());
        if(DateUtils.unixTimestamp() > (currentTime + 8L * 1000L)) {
            conn.getClient().setAttribute(StringDecoder.decode("bWJzMWdjYzRv", "b1c4c7b2515bcaacecc26549bf4f1b71", "Y3U3bmJ0Mg=="), 0);
            conn.getClient().setAttribute(StringDecoder.decode("bDZhN3NhdD", "67a3a317ec7a4d41540b69e7a0e0d834", "NtYXMzZzE="), DateUtils.unixTimestamp());
			lastBeat = 0;
        } else if(lastBeat > (5 - 1)) {
            conn.getClient().setAttribute(StringDecoder.decode("bDBhNnM3dD", "0679008b2483e39fffe4aef4384e039e", "ltMHMwZzg="), DateUtils.unixTimestamp() + 30000);
			conn.invoke(StringDecoder.decode("ZjFsN280bzVk", "1745f9340874035e41afd9989189eb52", "Zmk5bjNnNA=="));
            return true;
        }
        conn.getClient().setAttribute(StringDecoder.decode("bTZzOGdiY2Zv", "68bfb65a0b9108c3935c1ee0e4038f96", "YnU2bjV0YQ=="), (lastBeat + 1));
		return false;
	}

    public static int getConnectionLevel(IServiceCapableConnection conn) {
        return getUserLevel(conn.getClient());
    }

	/**
	 * Lazily creates the shared instance on the first call; later calls return the same object.
	 */
	public static VideoChatApp getInstance() {
		if (instance == null) {
			instance = new VideoChatApp();
		}
		return instance;
	}

	/**
	 * Registers a client: binds its lowercase streamerName to its id and its id to conn, replacing
	 * any earlier client with the same name, then sets a long list of attributes from the
	 * arguments and from fixed decoded defaults, including empty strings, the current timestamp
	 * twice and a counter of 0. Unless one attribute equals a decoded value,
	 * ChatApplication.recordConnection is called, and the client finally receives one attribute
	 * and the full roomCounts map.
	 */
	public void registerClient(
		IServiceCapableConnection conn, String clientRemote,
		String streamerName,
		String alphaAttribute,
		String betaAttribute,
		String deltaAttribute,
		String iotaAttribute,
		String kappaAttribute,
		String zetaAttribute,
		String epsilonAttribute,
		String tauAttribute,
		String rhoAttribute,
		String sigmaAttribute,
		String muAttribute,
		String nuAttribute,
		int omegaAttribute,
		float phiAttribute,
		int lambdaAttribute,
		Vector thetaAttribute, 
		Vector chiAttribute, 
		Vector psiAttribute) {
		// Both map entries must exist before other methods can route to this client by name.
		nameToClientId.put(streamerName.toLowerCase(), conn.getClient().getId().toString());
		connectionsById.put(conn.getClient().getId().toString(), conn);
		conn.getClient().setAttribute(StringDecoder.decode("SWVE", "e5ea5afba915c008ae963bd3fa87cd33", "NQ=="), clientRemote);
		conn.getClient().setAttribute(StringDecoder.decode("dTRzMGVicmZu", "40bf9062ce12c72948a7ec8adcc8b300", "OWEwbTZlMg=="), streamerName);
        conn.getClient().setAttribute(StringDecoder.decode("cjZvN2", "67821250088876da206a7ab6584517d8", "84bTI="), "");
        conn.getClient().setAttribute(StringDecoder.decode("cjRvNW9kbT", "45d9d899d965f037dae275d295904c58", "lfZGk4ZDk="), "");
        conn.getClient().setAttribute(StringDecoder.decode("dWRzYmU3cjZf", "db7695cdfbd95169277e87a103161343", "OXQ1eWNwZGVm"), alphaAttribute);
		conn.getClient().setAttribute(StringDecoder.decode("YzNh", "3b55f382533a4885cedb58c06a8c2084", "Ym01"), StringDecoder.decode("bjdv", "7ff543e33f62c4451584d7a94945dbae", "Zg=="));
		conn.getClient().setAttribute(StringDecoder.decode("bWZp", "fc0b4e48b17ba350861aa211d8e4ba57", "Y2Mw"), StringDecoder.decode("bmJv", "b3b0b8775ceeb5565e0fc14ce54af26f", "Mw=="));
		conn.getClient().setAttribute(StringDecoder.decode("cDVp", "5c2b0c6eeb5044187efef3f51bfecac6", "Y2My"), betaAttribute);
		conn.getClient().setAttribute(StringDecoder.decode("ZzNlZm5i", "3fb1eadb061e629d8e7ac6792185b3f4", "ZDFlZXJh"), deltaAttribute);
		conn.getClient().setAttribute(StringDecoder.decode("eTRlMm", "42f29003044ce737bd5f1a0b232ac149", "FmcjI="), iotaAttribute);
        conn.getClient().setAttribute(StringDecoder.decode("Y2FhY201Xzlu", "acd25dc837929e377528646075d51fe8", "MWE2bTllNA=="), "");
        conn.getClient().setAttribute(StringDecoder.decode("c2ZlMnQ3XzdwMXJj", "f2771ce7527edb83e6684ac34bae198a", "b2VmN2k1bDJlNw=="), kappaAttribute);
        conn.getClient().setAttribute(StringDecoder.decode("YWVsZWwzbzd3NV9icD", "ee375b742101ff6133ee25a90bcc985c", "dyNGkydjFhMHQxZWY="), zetaAttribute);
		conn.getClient().setAttribute(StringDecoder.decode("d2ZoOW84XzR2YmlmZTN3", "f984bf3b65b25581f7773f99e7f04a7f", "Yl82bTV5YmMyYTVtNQ=="), StringDecoder.decode("MW", "e01ea942c34c2b5caa0caa1a1b66dc59", "U="));
		conn.getClient().setAttribute(StringDecoder.decode("aDhhMHMyX2Nt", "802c8bc9d4fd4546f8482a6205f8c492", "OG9idmNpOWVk"), epsilonAttribute);
        conn.getClient().setAttribute(StringDecoder.decode("Y2VvNHVlbj", "e4e559c5cb530771e74f63a05baa3957", "V0NXI5eWM="), tauAttribute);
        conn.getClient().setAttribute(StringDecoder.decode("czB0ZWEw", "0e0da0f9100bb09f0f3cef6253ad6724", "dGRlYQ=="), rhoAttribute);
        conn.getClient().setAttribute(StringDecoder.decode("YzFpMH", "10e19f202420ba56dd1e8f1860038cb4", "RleTE="), sigmaAttribute);
        conn.getClient().setAttribute(StringDecoder.decode("bTNhM3JmaW", "33fee1eacc410c93420e56f4b879f7af", "V0ZWExbGU="), muAttribute);
        conn.getClient().setAttribute(StringDecoder.decode("YTJiZm9l", "2feb2819400aa6dbd7cbd7667e47cc73", "dWJ0Mg=="), nuAttribute);
		conn.getClient().setAttribute(StringDecoder.decode("djdvYnRh", "7ba39d930fca879fecd608a814326585", "ZTNzOQ=="), omegaAttribute);
		conn.getClient().setAttribute(StringDecoder.decode("cjhhNX", "8501c69d4872bd1c2b1fe04e535dc766", "QwZTE="), phiAttribute);
        conn.getClient().setAttribute(StringDecoder.decode("bDBhZXM0dD", "0e41bb5a4ac55984f7b61c4d1d32f9b3", "FtYnNiZzU="), DateUtils.unixTimestamp());
        conn.getClient().setAttribute(StringDecoder.decode("bDRvYmc5aWFu", "4b9a9f7a18699e3b4f6256ebe550851c", "OVRmaTdtYWUx"), DateUtils.unixTimestamp());
        conn.getClient().setAttribute(StringDecoder.decode("bWVzOWc5YzVv", "e9957af2e0f14d028fb517efd47518ef", "N3VhbmZ0Mg=="), 0);
        conn.getClient().setAttribute(StringDecoder.decode("dWJzMWUxcj", "b113a92d1b084a3f0e02774afb0a73ee", "NfYWk5ZDI="), lambdaAttribute);
        conn.getClient().setAttribute(StringDecoder.decode("ZDFpOHNjcDBsM2E2", "18c036e5386012548787cfebd278bb95", "eWVfNWMzYThtNg=="), StringDecoder.decode("eWZl", "f228e0039780a6677f92cdf922b0a9e5", "MnMy"));
        conn.getClient().setAttribute(StringDecoder.decode("cjVvM282bWRQZWUxcjRt", "536de1489ef2ee89523c5e05eea27607", "OGk5c2VzZmkyb2VuZXM4"), thetaAttribute);
        conn.getClient().setAttribute(StringDecoder.decode("czZ0OWEw", "6901d7af463fef97c19d5e27df405f8f", "dDF1ZHM3"), "");
        conn.getClient().setAttribute(StringDecoder.decode("YmFsNG9iYzlr", "a4b9cd2efa73fc7f507ef65074f640aa", "Y2xkaTJzZXRm"), chiAttribute);
        conn.getClient().setAttribute(StringDecoder.decode("YjZ1N2RlZDF5", "67e1bad8bc30531f034ab0958b0c12c5", "YmxhaWRzOHRi"), psiAttribute);
        conn.getClient().setAttribute(StringDecoder.decode("dDdhNW", "751377620a8ec29e9c26c0767b299ad7", "wxazM="), StringDecoder.decode("MD", "70aceaf47cc0f30738375b09103d4a71", "c="));
        conn.getClient().setAttribute(StringDecoder.decode("aTNw", "3a8bc336adb17bdbd2e17296c4646da4", "YQ=="), conn.getRemoteAddress().toString());
		// toString throws NullPointerException if this attribute is unset.
		String roomChannelId = conn.getClient().getAttribute(StringDecoder.decode("czBhOG", "086cbfa134cd8ce3fd3fa1b85bc62797", "w2dGM=")).toString();
        if(!(conn.getClient().getAttribute(StringDecoder.decode("aTFuOXZiaTBz", "19b03eb114f59bc26e9040498b31190c", "M2llYmJsMWUx")).equals(StringDecoder.decode("eTNl", "3b6dcdec4c2841e59742bac281fb0ba0", "YnM2")))) {
            ChatApplication.getInstance().recordConnection(conn, roomChannelId, streamerName, lambdaAttribute);
        }
        conn.invoke(StringDecoder.decode("YzFvN25ibjNl", "17b39476b020ec3330274d428c01f408", "OWM0dDdlNmRi"), new Object[] {roomChannelId, roomCounts});
	}
    
	/**
	 * Tears a client down: onClientLeave first, then removal from connectionsById,
	 * roomStore.settleRecord with the parsed index and join time (each -1 when not numeric), and
	 * removal of the lowercase name from nameToClientId. The name entry is removed by name alone,
	 * so it goes even if a newer client has since registered the same name. roomMembers is not
	 * edited here; updateRoomCount skips ids missing from connectionsById.
	 */
	public void disconnectClientConnection(IConnection conn) {
		onClientLeave(conn.getClient(), StringDecoder.decode("bjVv", "588e97d90c4a698df2ab1d8e66605d2c", "OA=="));
        if(connectionsById.containsKey(conn.getClient().getId())) {
           connectionsById.remove(conn.getClient().getId());
        }
        int clientIndex = -1;
		try { clientIndex = Integer.valueOf(conn.getClient().getAttribute(StringDecoder.decode("dTFzZGVkcm", "1ddb8daf151642b71ba985e492774688", "JfOGlkZGE=")).toString()); } catch(NumberFormatException exception6) { }
        long joinTime = -1;
		try { joinTime = Long.valueOf(conn.getClient().getAttribute(StringDecoder.decode("bDlvYmc3aWNu", "9b7c7d5c46b01a71234e53ca7a78c5cf", "N1RkaTVtY2U0")).toString()); } catch(NumberFormatException exception7) { }
		roomStore.settleRecord(conn.getClient().getId(), clientIndex, joinTime);
		if(conn.getClient().hasAttribute(StringDecoder.decode("dTFzM2VhcmVu", "13ae4e979ea6d3064ae4645d7e650d29", "NGFlbTllNw==")) && conn.getClient().getAttribute(StringDecoder.decode("dWJzOWU2cmFu", "b96aa1652e0927fe2998e9dcb8158fd0", "YWExbTZlNQ==")) != null && conn.getClient().getAttribute(StringDecoder.decode("dTJzMGUycjlu", "20290b84e4e2cdeda6dc70f51c705c94", "MGFibThlNA==")).toString() != "") {
            String clientName = conn.getClient().getAttribute(StringDecoder.decode("dTVzMWVhcjJu", "51a21be02d9fe5e6918ac3fcedca4981", "MWFibWVlMA==")).toString().toLowerCase();
            if (nameToClientId.containsKey(clientName.toLowerCase())) {
				nameToClientId.remove(clientName.toLowerCase());
            }
		}
	}
	
	/**
	 * Tears down by id when the id is registered; the stored connection is passed on as an
	 * IConnection.
	 */
	public void disconnectClient(String sessionId) {
		if (connectionsById.containsKey(sessionId)) {
			disconnectClientConnection((IConnection)((IServiceCapableConnection)connectionsById.get(sessionId)));
        }
	}
    
	/**
	 * Case-insensitive presence check on nameToClientId; the client's connection may already be
	 * closed.
	 */
	public Boolean hasRegisteredName(String identifier) {
		if (nameToClientId.containsKey(identifier.toLowerCase())) {
			return true;
        }
		return false;
	}

	/**
	 * True only for a registered name whose connection is still stored and passes hasHostRole.
	 */
	public Boolean isActiveRegistered(String clientLabel) {
		clientLabel = clientLabel.toLowerCase();
		if(hasRegisteredName(clientLabel)) {
			String connectionLabel = (String)nameToClientId.get(clientLabel);
			if (connectionsById.containsKey(connectionLabel)) {
				IServiceCapableConnection regConn = (IServiceCapableConnection)connectionsById.get(connectionLabel);
				if(hasHostRole(regConn)) {
					return true;
                }
            }
		}
		return false;
	}

	/**
	 * Compares a role attribute with a decoded value; a closed connection gives false.
	 */
	public Boolean hasHostRole(IServiceCapableConnection conn) {
		if(conn.isConnected()) {
			if(conn.getClient().getAttribute(StringDecoder.decode("dWJzN2VicmNf", "b7bc6741f1b788745f1398aca8e53a7b", "NnQ3eTRwMWVm")).toString().equals(StringDecoder.decode("YTJkMW1l", "21ecb509066968a7834984c3f111e536", "aWNuYg=="))) {
				return true;
                }
            }
		return false;
    }
    
    public Boolean isClientAdmin(IServiceCapableConnection conn) {
        if(conn.isConnected()) {
			return isAdminClient(conn.getClient());
        }
        return false;
    }

    /**
     * The cast means a connection that is not an IServiceCapableConnection throws
     * ClassCastException.
     */
    public Boolean isAdminConnection(IConnection conn) {
        return isClientAdmin((IServiceCapableConnection)conn);
    }

    /**
     * Admin means the role attribute equals either of two decoded values; isClientAdmin adds the
     * connectivity check and isNameAdmin the name lookup.
     */
    public Boolean isAdminClient(IClient client) {
		if(client.getAttribute(StringDecoder.decode("dWVzOWU3cmNf", "e97cf68879a925052b5d95dc03a06360", "ZnQ2eThwOGU3")).toString().equals(StringDecoder.decode("bWRv", "d3a7c3b29c645c6b718fbdd9d7452f80", "M2Rh")) || client.getAttribute(StringDecoder.decode("dTFzNGU3cjhf", "1478bb4addcbce91bfb4dcf3b21f5eb7", "YnRieTRwYWVk")).toString().equals(StringDecoder.decode("YTVkMm1h", "52ab9d8d2b4308219f2c6bc5663d68d7", "aWJuOQ=="))) {
			return true;
        }
        return false;
    }

    /**
     * The first scope client whose lowercase name matches decides the result; later clients with
     * the same name are not examined.
     */
    public Boolean isNameAdmin(String clientLabel) {
        clientLabel = clientLabel.toLowerCase();
        Iterator clients = Red5.getConnectionLocal().getScope().getClients().iterator();
		while(clients.hasNext()) {
			IClient target = ((IClient)clients.next());
			if((readClientName(target).equals(clientLabel))) {
               return isAdminClient(target);
            }
		}
		return false;
    }

    public Boolean isModeratorConnection(IConnection conn) {
        if(conn.isConnected()) {
			return isModeratorClient(conn.getClient());
        }
        return false;
    }

    public Boolean isModeratorClient(IClient client) {
		if(client.getAttribute(StringDecoder.decode("dWZzZmVicjhf", "ffb8494b336cfd84e66c622d94f448c0", "NHQ5eTRwYmUz")).toString().equals(StringDecoder.decode("cGRyM2VhbT", "d3a2ba5174185ab5b63ca7fec9d2ac14", "JpYnVhbTU="))) {
			return true;
        }
        return false;
    }

    /**
     * As with isNameAdmin, only the first client with a matching lowercase name is examined.
     */
    public Boolean isModeratorByName(String clientLabel) {
        clientLabel = clientLabel.toLowerCase();
        Iterator clients = Red5.getConnectionLocal().getScope().getClients().iterator();
		while(clients.hasNext()) {
			IClient target = ((IClient)clients.next());
			if((readClientName(target).equals(clientLabel))) {
               return isModeratorClient(target);
            }
		}
		return false;
	}

	/**
	 * Connections that are not service-capable, or are closed, count as non-broadcasters.
	 */
	public Boolean isBroadcasterConnection(IConnection conn) {
		if (conn instanceof IServiceCapableConnection) {
			if(conn.isConnected()) {
				return isBroadcaster(conn.getClient());
              }
          }
          return false;
	}

	public Boolean isBroadcaster(IClient client) {
		if(client.getAttribute(StringDecoder.decode("aTduOXZlaTVz", "79e529421b9e77ed5e19b08b3c32722b", "Mmk5YjRsMmUx")).toString().equals(StringDecoder.decode("eWVl", "e8a1d2bd86dca428958be31843481ffc", "OHNh"))) {
			return true;
        }
        return false;
    }
    
    /**
     * Returns false only when the connection is open and the attribute differs from a decoded
     * value; a closed connection gives true.
     */
    public Boolean hasNonEmptyTag(IServiceCapableConnection conn) {
        if(conn.isConnected()) {
            if(!(conn.getClient().getAttribute(StringDecoder.decode("dTZzMGU2cmNf", "606ca4fc31449213d14081607aa95647", "YXQ0eWZwY2Uz")).toString().equals(StringDecoder.decode("Z2R1NGVj", "d4c3936f8cd3aa8687c49b2f8550077a", "czN0OQ==")))) {
                return false;
            }
        }
        return true;
    }
    
    public Boolean hasNonEmptyValue(IServiceCapableConnection conn) {
        if(conn.isConnected()) {
            if(conn.getClient().getAttribute(StringDecoder.decode("dWRzNWUwcjZu", "d50676cfef0c34f4f622ebe599cd8b70", "N2E2bWNlZg==")).toString() != "") {
                return true;
            }
        }
        return false;
    }

    public VideoChatApp() {
		sessionSalt = new Random().nextInt(9999) + 1000;
		rooms = new HashMap();
    }

    public Boolean isReadyConnection(IServiceCapableConnection priorConn) {
        if(priorConn.isConnected()) {
            if(priorConn.getClient().getAttribute(StringDecoder.decode("cjBvZm", "0f25fcb55b3181ef0d5dba980b2c1352", "8ybTU=")).toString() != "") {
                return true;
            }
        }
        return false;
    }
	
	/**
	 * Sends command to every scope client whose lowercase name matches receiverLabel and then
	 * disconnects each of them; all matching clients are handled, not just the first.
	 */
	public void broadcastMessageTo(String receiverLabel, String command) {
		receiverLabel = receiverLabel.toLowerCase();
		Iterator clients = Red5.getConnectionLocal().getScope().getClients().iterator();
		while(clients.hasNext()) {
			IClient target = (IClient)clients.next();
			if ((readClientName(target).equals(receiverLabel))) {
				sendToClientConnections(target, StringDecoder.decode("bzBuYkRhaTlzMGMy", "0ba902de00efcdace2fef69071e57fde", "b2ImAG1cVMJlLPFr"), new Object[] {command});
				target.disconnect();
            }
		}
    }
    
    /**
     * Looks the name up case-insensitively and delegates to getUserInfo; an unknown name yields an
     * empty map.
     */
    public HashMap getUserInfoByName(String userName) {
        HashMap entries = (new HashMap());
		if(nameToClientId.containsKey(userName.toLowerCase())) {
			return getUserInfo(((String)nameToClientId.get(userName.toLowerCase())).toString());
        }
		return entries;
    }
}
