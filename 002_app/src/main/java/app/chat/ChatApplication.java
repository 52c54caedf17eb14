/*
 * Runs the server side of a Red5 chat application: client registration, room entry and exit,
 * profile updates, direct and private messaging, room hosting, and rate limiting. Two maps locate
 * a peer by name: lower-cased name to client id in clientIdByName, and id to connection in
 * connectionsById. Rooms are loaded from roomStore into the rooms cache and tracked through
 * roomMembers, roomTags and roomUserCounts. Per-user state lives in Red5 client attributes under
 * fixed keys. initClientAttributes must run before any other call reads those attributes or maps.
 * Scope-wide broadcasts go through invokeOnClient, using the scope of the connection bound to the
 * current Red5 call.
 */
package app.chat;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import app.chat3.MessageBuilder;
import app.device.DateUtils;
import com.norvodex.videochat.StringDecoder;
import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IClient;
import org.red5.server.api.IConnection;
import org.red5.server.api.Red5;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.service.IServiceCapableConnection;

/**
 * Holds all room and user state in plain HashMaps that every instance method reads and writes
 * directly. The maps stay consistent only through the order of calls in enterRoom, leaveRoom,
 * createRoom and removeRoom. rooms and roomTags are filled together and cleared together in
 * removeRoom, so code that reads a tag for a cached room can expect one to exist.
 */
class ChatApplication extends ApplicationAdapter {
	public IScope scope = null;
	/**
	 * Keys are user names lower-cased by initClientAttributes and values are client id strings.
	 * Every name lookup lower-cases its argument first so that it matches.
	 */
	private HashMap clientIdByName = new HashMap();
	/**
	 * Maps a client id string to the IServiceCapableConnection registered for it. handleDisconnect
	 * removes the entry, and updateRoomCount relies on that to stop counting members who have
	 * gone.
	 */
	public HashMap connectionsById = new HashMap();
	/**
	 * Room name to the room's record HashMap as loaded from roomStore, with one field removed and
	 * moved into roomTags. Counts, host and status fields are written back into the same map.
	 */
	public HashMap rooms = new HashMap();
	/**
	 * Room name to a Vector of client id strings. enterRoom adds an id only when it is absent, so
	 * an id appears at most once through that path.
	 */
	public HashMap roomMembers = new HashMap();
	public HashMap roomTags = new HashMap();
	/**
	 * Room name to the member count as a String, sent to each client on registration;
	 * updateRoomCount writes the same number as an Integer into the room record.
	 */
	public HashMap roomUserCounts = new HashMap();
	
	private ConfigLoader settings = ConfigLoader.getInstance();
	private VideoChatApp roomStore = VideoChatApp.getInstance();
	private SettingsCache featureFlags = SettingsCache.getInstance();

	/**
	 * nextInt(9999) yields 0 to 9998, so the seed falls in 1000 to 10998.
	 */
	public int idSeed = 0;
	/**
	 * Key is a target name, a fixed separator and a room name, as built in approveRequest; the
	 * value is Boolean true. enterRoom rejects an entry when its own key is present.
	 */
	public HashMap blockedKeys = new HashMap();

	public ChatApplication() {
		super();
		this.idSeed = (1000 + new Random().nextInt(9999));
		rooms = new HashMap();
	}

	/**
	 * Reports true only for a connected client whose name attribute is present. toString is called
	 * on the attribute directly, so a connected client without it throws instead of returning
	 * false.
	 */
	public Boolean isAuthenticated(IServiceCapableConnection conn) {
		if (conn.isConnected()) {
			Object nameObject = conn.getClient().getAttribute(StringDecoder.decode("cmRvMW", "d1a48cac42768dacf867ddffed816722", "9hbTQ="));
			String name = nameObject.toString();
			if (name != "") {
				return true;
			}
		}
		return false;
	}

	/**
	 * Disconnects every client in the current scope whose name matches, not just the first. The
	 * argument is lower-cased because getClientName lower-cases too, so the match ignores case.
	 * Each match first receives msg through a client-side call, then gets disconnected.
	 */
	public void kickByName(String username, String msg) {
		IClient client = null;
		username = username.toLowerCase();
		IConnection conn = Red5.getConnectionLocal();

		Set<IClient> clients = (Set<IClient>)(Set) conn.getScope().getClients();
		for (IClient iClient : clients) {
			if (getClientName(iClient).equals(username)) {
				client = iClient;
				invokeOnClient(client, StringDecoder.decode("bzRuMkQ0aTNzM2M5", "424339e2629b44b8726c8cff41651f29", "b2VuMm42ZTJjOXRi"), new Object[] { msg });
				client.disconnect();
			}
		}
	}

	/**
	 * Resolves name to id through clientIdByName and hands off to getUserInfoById. An unknown name
	 * yields an empty map rather than null.
	 */
	public HashMap getUserInfo(String username) {
		HashMap response = new HashMap();
		username = username.toLowerCase();
		if (clientIdByName.containsKey(username)) {
			String clientId = ((String) clientIdByName.get(username)).toString();
			return getUserInfoById(clientId);
		}
		return response;
	}

	/**
	 * Returns an empty map when the id has no registered connection, otherwise the attribute
	 * snapshot from buildClientInfo. It does not check whether the connection is still connected.
	 */
	public HashMap getUserInfoById(String clientId) {
		HashMap response = new HashMap();
		if (connectionsById.containsKey(clientId)) {
			IServiceCapableConnection peerConn = (IServiceCapableConnection) connectionsById.get(clientId);
			IClient client = (IClient) peerConn.getClient();
			response = buildClientInfo(client);
		}
		return response;
	}

	/**
	 * Copies 23 client attributes into a new map, one output key per attribute, each converted
	 * with toString. Every attribute read here must be set on the client, since a missing one
	 * makes toString throw and aborts the whole snapshot. broadcastUserList embeds this map in its
	 * user-list messages.
	 */
	public HashMap buildClientInfo(IClient client) {
		HashMap response = new HashMap();

		response.put(StringDecoder.decode("SThE", "8df2a8f461c0edb235ea9652091b3de0", "ZA=="), client.getAttribute(StringDecoder.decode("SWJE", "bfa97d4ad2c97cedd290a3a8243368f2", "Zg==")).toString());
		response.put(StringDecoder.decode("dWFzY2U2cjNu", "ac63a503a784364a2fcd71434fe53887", "YWE1bTBlMw=="), client.getAttribute(StringDecoder.decode("dTVzNWUxcmFu", "551ac59f44b0b4cba6dfb8966a84e3f6", "Y2E1bTllZg==")).toString());
		response.put(StringDecoder.decode("dTdzY2U1cmNf", "7c5cd86c1459ca6906b9e5ba7c5b9100", "ZHQ4eTZwY2Ux"), client.getAttribute(StringDecoder.decode("dThzOWU5cjZf", "8996f1874ae33d6a6dbf4a52e5d422c5", "ZnQxeThwN2U0")).toString());
		response.put(StringDecoder.decode("YzZh", "6371112b4ca175a5769e9e2164997af4", "M203"), client.getAttribute(StringDecoder.decode("YzRh", "461ebb7be422d537d311c004853559fe", "Nm0x")).toString());
		response.put(StringDecoder.decode("ZDNpZHM2cGZsZmE4", "3d6ff850344acb2b4f399ee37a7f3400", "eTVfMGMzYTRtNA=="), client.getAttribute(StringDecoder.decode("ZDFpNHMzcDFsZGE0", "1431d45166635f10502b24d1533400b5", "eTVfMWM2YTZtNg==")).toString());
		response.put(StringDecoder.decode("bTZp", "689eae4193e9cdf2c869c1f298733713", "OGM5"), client.getAttribute(StringDecoder.decode("bTVp", "5228e42135a85bf2b0591616f5f5173d", "MmMy")).toString());
		response.put(StringDecoder.decode("cDhp", "8945dd5ef103cba68e3f9c033eb715b1", "OWM0"), client.getAttribute(StringDecoder.decode("cGJp", "b47055809aec36d83514df5788516710", "NGM3")).toString());
		response.put(StringDecoder.decode("ZzRlZG43", "4d773b27ad9e62cc5b1ceb8fc29961e5", "ZDdlM3Ji"), client.getAttribute(StringDecoder.decode("Z2ZlNG4z", "f436d8d08105ea884a39f99d981db75e", "ZDZlZHI4")).toString());
		response.put(StringDecoder.decode("eWNlZm", "cf224fd3c1f832b8aacaed9e5c252e3f", "EycjI="), client.getAttribute(StringDecoder.decode("eThlYm", "8b95b1cf22825663cc31d2a8a42c40f3", "E5cjU=")).toString());
		response.put(StringDecoder.decode("c2NlZXQ2XzlwNHIz", "ce6943441ef9fc018761d40f7d87ada8", "bzRmNGkxbGVlZg=="), client.getAttribute(StringDecoder.decode("c2FlNXQ0XzZwY3Iz", "a546c3359a5095cfcdc5e8e3066d9024", "bzNmNWk5bGFlNQ==")).toString());
		response.put(StringDecoder.decode("YTlsZWw5b2N3OV9mcD", "9e9c9f30d10f6666fadf8ad0149cc1e1", "NyMGlkdjFhMHRmZTY="), client.getAttribute(StringDecoder.decode("YTdsYWw3b2J3Zl85cG", "7a7bf9cd29d6846bff17b8e463817716", "NyZGkydjlhZHQ2ZTg=")).toString());
		response.put(StringDecoder.decode("aDFhM3NhX2Vt", "13aebf14b21a7db245057c8dc02e8e6b", "Ym9mdjFpNGVi"), client.getAttribute(StringDecoder.decode("aDJhY3M5X2Vt", "2c9eaef65b86629c1c72dce036b26ff9", "YW9ldmZpNmU1")).toString());
		response.put(StringDecoder.decode("aTluM3Y3aTZz", "9376a2b1afa294fa62b56d5711cf1d7c", "YWkyYmJsMWVh"), client.getAttribute(StringDecoder.decode("aTBuNnY4aTFz", "0681f1d4bc30ad8ec235c1210147fd11", "ZmkxYmRsNGVi")).toString());
		response.put(StringDecoder.decode("Y2JvZXUzbj", "be336ce1f388a5ed3479933d05a7f013", "N0NnJjeWU="), client.getAttribute(StringDecoder.decode("YzhvYXUwbm", "8a0e7f00b893a49b5bb58c505d222e06", "V0N3JmeTA=")).toString());
		response.put(StringDecoder.decode("czh0NWFh", "85ab35bed7c66b7efb8302f2cfac3816", "dGJlMw=="), client.getAttribute(StringDecoder.decode("c2J0YWFl", "baefbdb67900f927ed3de45f678ae0d3", "dGZlYg==")).toString());
		response.put(StringDecoder.decode("Y2NpYn", "cb03db282bab5e0474dfee7784e65910", "QweTM="), client.getAttribute(StringDecoder.decode("YzVpM3", "53051b727bdcda00c7ed0f49ce121887", "QweTU=")).toString());
		response.put(StringDecoder.decode("bTlhZXJhaT", "9ea4d49341b9f8428a016e6aa202eaf1", "R0ZGE0bDk="), client.getAttribute(StringDecoder.decode("bWVhNnI1aW", "e65fc914b91c92bf7e4b6687444ed1af", "Z0Y2E5bDE=")).toString());
		response.put(StringDecoder.decode("YTNiMW80", "3145994a3de15b635a4e635bcd8e98e9", "dTV0OQ=="), client.getAttribute(StringDecoder.decode("YTViM28y", "532e4ac8ec42c38bb2db587f87cdadde", "dWV0NA==")).toString());
		response.put(StringDecoder.decode("cjZvOG", "68964465681ac9e344b0fce9917d7253", "85bTY="), client.getAttribute(StringDecoder.decode("cmZvZG", "fdf0fb212131ab0fbd2b4c30bdd07806", "9mbTA=")).toString());
		response.put(StringDecoder.decode("djdvMHRh", "70aa45e2fac643d84b0e314ae7012189", "ZWFzNA=="), client.getAttribute(StringDecoder.decode("dmVvMnQ5", "e29cf2186b86c82abbf7788b93c8d6ea", "ZWNzZg==")).toString());
		response.put(StringDecoder.decode("cjdhMX", "71c0501f4186c44927181e11f5da12db", "RjZTA="), client.getAttribute(StringDecoder.decode("cjZhMH", "605a04cdfbfc7b7ba25aa6717bd0181a", "Q1ZWE=")).toString());
		response.put(StringDecoder.decode("czR0YWE5", "4a92f67935787e2d335313173fa36ba9", "dDJ1ZnM2"), client.getAttribute(StringDecoder.decode("czd0NWE0", "754bedca50bd141980119af0ad513fbf", "dGJ1ZXNk")).toString());
		response.put(StringDecoder.decode("dDBhNG", "04b28855ed32946459c88f7bb9886188", "xiazI="), client.getAttribute(StringDecoder.decode("dGVhM2", "e3382b1d7bf4056cd94d871c15a21f92", "wzazg=")).toString());

		return response;
	}

	/**
	 * Admits a client into roomName after a fixed series of checks; each failing check sends an
	 * error built by MessageBuilder back on conn and returns without changing any state. Only
	 * after every check passes does it leave the previous room, record the new one, register
	 * membership, broadcast, send history and refresh counts.
	 */
	public void enterRoom(IServiceCapableConnection conn, String clientUsername, String nickname, String roomName, String pass) {
		String userName = conn.getClient().getAttribute(StringDecoder.decode("bWZvMm", "f219ae26fbac8d58bdb7fdba85e87044", "QxZTk=")).toString();

		// The first check rejects a request to enter the room the client's room attribute already
		// names.
		if ( conn.getClient().getAttribute(StringDecoder.decode("cmVvNm", "e635514c55fd71d62a7fd7ce92a687ca", "8zbTU=")).toString().equals( roomName ) ) {
			conn.invoke( StringDecoder.decode("bzZuYUUwcm", "6a0bd1cca3b92fb933b081355d677497", "JyZG8xcmM="), new Object[] { MessageBuilder.build( StringDecoder.decode("ajBvZW", "0ef404f9f53e6a52b9e005351c3e3664", "lmbjQ="), StringDecoder.decode("YTVsZHI5ZWFhYmQyeWRf", "5d9ab2d8c38425c1bd6a6cc57e76ca27", "OGljbjNyOG80bzJtNQ=="), "" ) } );
			return;
		}
		
		// On first use a room is loaded from roomStore and cached. An unknown name gets an error
		// and leaves rooms untouched.
		if ( !rooms.containsKey( roomName ) ) {
			HashMap roomInfo = roomStore.loadRecord(roomName);
			if ( roomInfo == null ) {
				conn.invoke( StringDecoder.decode("bzNuOUVicj", "39b6fd23f55eb0ef9f36678774321363", "ZyZm9kcjI="), new Object[] { MessageBuilder.build( StringDecoder.decode("amFvMG", "a0cc5e3a18c95b5050257c43b04a8234", "ljbmM="), StringDecoder.decode("cmFvNm80bTRfYW42b2", "a644a6e3963cf6da88ab96b7aa359a58", "V0M2Y5bzZ1M25jZGY="), "" ) } );
				return;
			}
			
			// One record field is moved into roomTags, with an empty string when absent, and a
			// field is then removed from the record. The cached record therefore differs from what
			// roomStore returned.
			if ( roomInfo.get( StringDecoder.decode("cGRhZH", "ddd2af8baa20249812854d7dcdcd1fd4", "NkczI=") ) == null ) {
				roomTags.put( roomName, "" );
			} else {
				roomTags.put( roomName, roomInfo.get( StringDecoder.decode("cDRhYn", "4b1ea3beba6c504afa69298c13c23d16", "Mxc2U=") ).toString() );
			}
			
			roomInfo.remove( StringDecoder.decode("cGZhNn", "f625005000ee9c21a61a2fbe45b5bdee", "MyczU=") );
			
			rooms.put( roomName, roomInfo );
		}
		
		HashMap roomInfo = (HashMap) rooms.get( roomName );
		
		// When a record flag equals a fixed value, clients whose type attribute matches a fixed
		// value, or who pass isValidConnection, are turned away.
		if ( roomInfo.get( StringDecoder.decode("cDhyOGUzbT", "883547e412b56f7c520397da5d8b283c", "VpNHU3bWU=") ).equals( StringDecoder.decode("eTNl", "36506cba9e0f51c6f4ae8329cab8eddd", "NnM1") ) ) {
			if ( conn.getClient().getAttribute(StringDecoder.decode("dWRzN2U1cjNf", "d753cfa3994193de0a53eef9f1ec0b2e", "Y3RmeWFwM2U5")).toString().equals( StringDecoder.decode("dWFzM2", "a3ce5009ac2bc07b4aa1b80cace17575", "VjcmU=") ) || isValidConnection(conn) ) {
				conn.invoke( StringDecoder.decode("b2NuZkUzcm", "cf3b6a1215bbf9863160f761856fe782", "JyNm9hcjE="), new Object[] { MessageBuilder.build( StringDecoder.decode("ajFvM2", "134564a0fbcbd18336428e612684ed40", "k0bjU="), StringDecoder.decode("cmZvM29hbWZfMXBkcjNlOG0z", "f3af1d383062ba721bfe1abd09489aa2", "aTB1Nm0yX2JvYW43bDJ5MQ=="), "" ) } );
				return;
			}
		}
		
		// When a record field equals a fixed value, only clients that pass isReady, or whose own
		// Vector attribute already lists this room, get in. That attribute must hold a Vector, or
		// the cast fails.
		if ( roomInfo.get( StringDecoder.decode("cDd1YmJh", "7ba0cdbbaab3659308e9d82e0a50e546", "bDBpY2Nk") ).toString().equals( StringDecoder.decode("MD", "1c921810aa17a9c0c45c67c1ebc646c1", "E=") ) ) {
			if ( isReady(conn) == false && ((Vector) conn.getClient().getAttribute(StringDecoder.decode("cjlvNm8zbWJQNWVicmFt", "963b5baaa4ea96ffcd0937a1105ed2aa", "YWlhczRzZWlhbzluNnNm") )).contains( roomName ) == false) {
				conn.invoke( StringDecoder.decode("bzduNkUxcm", "761bdd1b4cca9b5534fa9f9f9b8da37f", "JyZG9kcjE="), new Object[] { MessageBuilder.build( StringDecoder.decode("ajJvMm", "22f257b99fb4543f7cf63177882f0e87", "lmbjI="), StringDecoder.decode("cjhvOW8xbTdfZm5kbzJf", "8917fd2d27decb0fca1a30f321b60157", "ZGEyYzdjZGVlc2NzYg=="), "" ) } );
				return;
			}
		}
		
		
		// Checks the block list built by approveRequest. The lookup key joins one of this client's
		// attributes, the separator and clientUsername.
		if ( blockedKeys.containsKey( conn.getClient().getAttribute(StringDecoder.decode("dWNzYmUwcmZu", "cb0f75a699c2f75e662733086a9c82a8", "N2E1bWFlNg==")).toString() + StringDecoder.decode("IDU/", "556ce64b7e0b7d2c4584569b9a758c6d", "NSA2") + clientUsername ) ) {
			conn.invoke( StringDecoder.decode("bzRuZEVhcj", "4da0a8090d4b6e66a617ba9feae29349", "ByYW84cjA="), new Object[] { MessageBuilder.build( StringDecoder.decode("ajNvZG", "3dc027dfeb94f07d191ef8fb603eb5c7", "ljbjA="), StringDecoder.decode("cjVvN29ibWVfYW43bzBf", "57bea70dbdf79b446b21845fcaa1240c", "ZGFiY2RjZmU3czlzYg=="), "" ) } );
			return;
		}
		
		// A password check runs only when the record has a non-null, non-empty value under this
		// key.
		if ( roomInfo.get( StringDecoder.decode("a2Vl", "e79e23926278265aacc6d7380034807b", "N3k5") ) != null ) {
			if ( roomInfo.get( StringDecoder.decode("azRl", "400c6516b1e765b81675c5d536f408e1", "MHkw") ).toString().equals( "" ) == false ) {
				// -5 stays as the required level when the stored value is missing from parsing or
				// not an integer. Only a client whose own level is also -5 then satisfies the
				// level half of the test.
				int passLevel = -5;
				try {
					Object passLevelString = roomInfo.get( StringDecoder.decode("Y2NyMGU0YT", "c0424c55a799407a4dbfab815cfa6523", "J0NG9jcjU=") ).toString();
					passLevel = Integer.valueOf( passLevelString.toString() );
				} catch( NumberFormatException ex ) {}

				if ( ((String)roomInfo.get( StringDecoder.decode("dGN5ZH", "cda59654d0044761623cc6d4f969dd08", "BhZTU=") ).toString()).equals( StringDecoder.decode("dT", "1a6e74684132213fdb178a673c955b1e", "E=") ) ) {
					if ( isReady(conn) == false ) {
						// Either condition admits the client: its level equals passLevel, or the
						// MD5 of pass equals the stored value. Example: stored level 3 and a
						// client at level 3 enters with any pass. A level-1 client needs the right
						// password. Ready clients skip the test entirely.
						if ( getLevelOfConnection(conn) != passLevel && HashUtil.md5(pass).equals( ((String) roomInfo.get( StringDecoder.decode("azhl", "810449c642aeb052790237f8d7a24e05", "MXkw")).toString() ) ) == false ) {
							conn.invoke( StringDecoder.decode("bzJuMUVicj", "21b1074b3c6c3480dcebb87f616be7b6", "FyMG83cjQ="), new Object[] { MessageBuilder.build( StringDecoder.decode("ajhvNW", "855d51876d7bb5fc58a3dcaea662013f", "k1bmQ="), StringDecoder.decode("cjhvYm9hbTBfOHBmYWZzNnM3dzRvZHIx", "8ba08ff674d1c439f0d61105a64c7c74", "ZGNfNGkzbjljZm8wcmRyNmUxYzF0MA=="), "" ) } );
							return;
						}
					}
				}
			}
		}

		String roomType = roomInfo.get( StringDecoder.decode("dDF5M3", "1303917aa83e4f5fe55f0de7ba626f00", "AwZTM=") ).toString();

		// limit stays 0 when the field does not parse as an integer, and 0 means no capacity cap,
		// because the cap only applies when limit > 0.
		int limit = 0;
		try {
			Object limitString = roomInfo.get( StringDecoder.decode("dDB5MH", "001ee8a963db80487b8021167621cf45", "AxZWU=") ).toString();
			limit = Integer.valueOf( limitString.toString() );
		} catch( NumberFormatException ex ) {}

		// For one room type, entry needs isEligibleConnection or a userName equal to a fixed
		// value.
		if ( roomType.equals( StringDecoder.decode("aG", "bec9ee57b3a10bd72bd9f54c053359eb", "I=") ) ) {
			if ( isEligibleConnection(conn) == false && userName.equals( StringDecoder.decode("c2R1N3AzcG", "d73f583ae6b30a104068fe211b489236", "ZvNXI4dDM=") ) == false ) {
				conn.invoke( StringDecoder.decode("b2JuMkUwcm", "b20bfd4d0cdeff7dc0c42a2dc448b1c5", "JyZm9kcjQ="), new Object[] { MessageBuilder.build( StringDecoder.decode("amRvMW", "d1d32bf3f2b11bd628fd67757b43d2c4", "lkbjM="), StringDecoder.decode("cjJvYW8xbTZfZW4zbzBf", "2a16e3087e820c0fd34de8571f529d7a", "OGE3Y2VjOGUyczBzYw=="), "" ) } );
				return;
			}
		}
		
		Vector roomMembersCurrent = new Vector();
		if (roomMembers.containsKey( roomName ) ) {
			roomMembersCurrent = (Vector) roomMembers.get( roomName );
		}
		
		
		if ( limit > 0 ) {
			// capacity limitation
			if ( roomMembersCurrent.size() >= limit && isEligibleConnection(conn) == false ) {
				conn.invoke( StringDecoder.decode("bzBuNEU1cj", "0454d1d0838eb3a9ae0b4235cb326a9a", "RyZG8xcmQ="), new Object[] { MessageBuilder.build( StringDecoder.decode("amZvZm", "ff61468bd3b01135ebcbae9235f6f512", "k2bjE="), StringDecoder.decode("cjdvNG80bTFf", "74411d185c47c59e0357e5ef0af79ccc", "MWZkdTFsOGw1"), "" ) } );
				return;
			}
		}

		// Must run before the room attributes are overwritten below. leaveRoom finds the room to
		// leave by reading the client's current room attribute, so swapping the order would make
		// the client leave the room it is entering.
		leaveRoom( conn.getClient(), StringDecoder.decode("YzRoOXI1", "495e89219857e7fa02e4e5a0ce6666ff", "b2VvOG05") );

		String clientId = conn.getClient().getId().toString();

		// Two attributes both get the room name. Other methods read one or the other of them to
		// decide room membership.
		conn.getClient().setAttribute( StringDecoder.decode("cjhvN2", "878a5c67e1c9585f1b868f239e076f34", "84bWE="), roomName );
		conn.getClient().setAttribute( StringDecoder.decode("cmJvYm8xbT", "bb19e42477314990605e734c2f64eaaa", "lfZWk0ZDI="), roomName );

		// The membership Vector holds client ids, not names, so counting and leaving work by id.
		if ( ! roomMembersCurrent.contains( clientId ) ) {
			roomMembersCurrent.add(clientId);
		}

		roomMembers.put( roomName, roomMembersCurrent );

		// nickname is passed as broadcastUserList's eventType argument and ends up in the
		// broadcast map under that role.
		broadcastUserList( conn, nickname );

		// The history sent is fetched by clientUsername, not by room. It goes to this client only,
		// together with the current DateUtils.unixTimestamp value.
		Vector history = ChatHandler.getInstance().getHistory(clientUsername);
		conn.invoke(StringDecoder.decode("b2VuY0g2aTdz", "ec678851cc77a5bcb9b12fe9a4489387", "OHQ4bzVyMXlj"), new Object[] { history, DateUtils.unixTimestamp() });

		updateRoomCount(roomName);

		// Join notices are queued only when the feature value equals a fixed string. getValue must
		// not return null here, since equals is called on its result.
		String notifyJoins = featureFlags.getValue(StringDecoder.decode("ZWFuN2EyYjVsMG", "a725029ca7ef4debfee2b641c0c0638f", "UyXzlsY29hZzc="));

		if ( notifyJoins.equals( StringDecoder.decode("eWRl", "dde345880a72b15ad67bd3a7f3dd58bc", "ZHNl") )) {
			VideoChatApp.getInstance().queueMessage(conn.getClient(), clientUsername, StringDecoder.decode("SmJvNWk1bjJM", "b5523854e0cc309ca4d3f8f74d3fcc41", "M2U4YTV2NGVl"), StringDecoder.decode("SmVvYWlhbjdlOGQ0IGN0OG", "eaa784c8917adc05001a4febdd51d5c2", "g5aTFzNyBhcmRvY28wbTU="));
		}
		
		// Persists the room name for this client through VideoChatApp. leaveRoom overwrites it
		// with a fixed value on exit.
		VideoChatApp.getInstance().saveClientName(conn.getClient(), roomName);

		// When a record field equals a fixed value, the room's status is set through
		// setRoomStatus, which also broadcasts it to the room.
		if (  roomInfo.get( StringDecoder.decode("dDllZHg4dDlCNmxj", "9d896cafb6030701a041bc7b72bdb7e2", "b2FjZmtiZTZkMA==") ).toString().equals( StringDecoder.decode("eTRl", "4fab488b2e3ed2406ea02340c131840f", "ZnNh") ) ) {
			setRoomStatus( conn, roomName, StringDecoder.decode("eTZl", "656929fdedab670d093fd3c1eaf04325", "NXM2") );
		}
	}

	/**
	 * Removes the client from its current room, notifies the room, refreshes the count and may
	 * delete an emptied room. clearStatus runs first, so any host or queue position the client
	 * held is released before membership changes. eventType selects which notice is queued at the
	 * end.
	 */
	public void leaveRoom( IClient client, String eventType ) {
		String clientId = client.getId().toString();
		String roomName = client.getAttribute(StringDecoder.decode("cjJvNG", "2451551c4abc9739f107e3b7cc552db7", "81bTE=")).toString();

		clearStatus( client, StringDecoder.decode("bjhv", "8c4f83522908ad2a022dd3fd832121bf", "Yw==") );
		
		// An empty room attribute skips membership cleanup but still reaches the notice and
		// saveClientName steps below.
		if ( roomName != "" ) {
			// These early returns also skip the queued notice and the final saveClientName call,
			// so a client whose room was already removed keeps its stored room value.
			if ( rooms.containsKey( roomName ) == false ) {
				return;
			}
			if ( roomMembers.containsKey( roomName ) == false ) {
				return;
			}
	
			Vector roomMembersCurrent = (Vector) roomMembers.get( roomName );
	
			if ( roomMembersCurrent.contains( clientId ) ) {
				roomMembersCurrent.remove( clientId );
			}
			
			// Runs after the id is removed but without clearing the leaving client's room
			// attribute, so notifyRoomEvent's scope filter still matches the leaving client and it
			// gets the notice too.
			notifyRoomEvent( client, roomName, eventType );
			
			updateRoomCount( roomName );
	
			roomMembers.put( roomName, roomMembersCurrent );
	
			HashMap roomInfo = (HashMap) rooms.get( roomName );
	
			// For one room type, the last member leaving deletes the stored record. The cached
			// room is dropped only when roomStore.deleteRecord reports success.
			if ( roomInfo.get( StringDecoder.decode("dDF5N3", "17e9f59ba31891de3f4fdece2e3b6352", "BlZTk=") ).toString().equals( StringDecoder.decode("dT", "74535a4cffeb20dcbcac1ff98adc3ef0", "c=") ) ) {
				if ( roomMembersCurrent.size() == 0 ) {
					if ( roomStore.deleteRecord( roomName ) ) {
						removeRoom( roomName );
					}
				}
			}
		}
		
		// Leave notices are queued only when this feature value equals a fixed string and either
		// eventType matches a fixed value or the client was in a room. eventType then picks which
		// of two notice texts is queued.
		if ( featureFlags.getValue(StringDecoder.decode("ZTduYmE4YmZsMm", "7b8f2c1d4925e46d772ea4c48dcfd0e6", "VjXzFsZG80Zzk=")).equals(StringDecoder.decode("eTNl", "3ae63ad8c8745cf59c86c0a9ad90f8c7", "YXNl")) ) {
			if ( eventType.equals( StringDecoder.decode("ZDlj", "9464b98b79bbd8d47ee276ad35fc38ce", "NA==") ) || ( roomName.equals("") == false )  ) {
				if ( eventType.equals( StringDecoder.decode("ZDVj", "5250e059f5e459ea3d128195869c05c8", "Mg==") ) ) {
					VideoChatApp.getInstance().queueMessage(client, roomName, StringDecoder.decode("SmJvMGk3bjBM", "b070cee263e9d8151db42902a0e2b10f", "Y2VlYWV2MmU2"), StringDecoder.decode("TDRlZWY1dDEgZnRiaGJlYSA2", "4e51fbba6d4a8bdb8fae41f4cc66a447", "Y2RoNGFhdDhyYm9kb2JtOA=="));
				} else {
					VideoChatApp.getInstance().queueMessage(client, roomName, StringDecoder.decode("SmNvNGk4bmNM", "c48c0bfd5bf83018f0a401eb5d6b4e61", "MGViYWZ2ZGU1"), StringDecoder.decode("TDJlOWZkdGYgZHRiaGVp", "29dfdbe09e13f3fc213229fbfbd48017", "MHV8VZFgKR2ev9FdDv=="));
				}
			}
		}
		
		// Overwrites the persisted room for this client with a fixed value, reversing the
		// saveClientName done in enterRoom.
		VideoChatApp.getInstance().saveClientName(client, StringDecoder.decode("MD", "39651c3bcd02c1dbe6ef941d539d284d", "M="));
	}

	/**
	 * Sends the sender's profile to every client in the same room, including the sender. Receivers
	 * that pass isEligible and a feature check on their own type attribute also get the sender's
	 * remote address and one more attribute. Everyone else gets the map alone, through a different
	 * client method.
	 */
	private void broadcastUserList( IServiceCapableConnection peerConn, String eventType ) {
		String txClientRoom = peerConn.getClient().getAttribute(StringDecoder.decode("cjZvNW", "65b7f2a22778ed463800e0f806315495", "9ibTc=")).toString();
		String txClientNick = peerConn.getClient().getAttribute(StringDecoder.decode("dTJzOWUxcjlu", "2919586d0361c19ad58075ce8da21f81", "NWE4bTZlZA==")).toString();

		if ( txClientRoom != "" ) {
			HashMap roomItems = new HashMap();
			roomItems.put( StringDecoder.decode("cmJvOG", "b80366d220863ea8021d57a2758932a7", "8wbTM="), txClientRoom );
			roomItems.put( StringDecoder.decode("dWFzNmU3cjRu", "a6740206b38d7c33409514379a5f837c", "MGEybTBlNg=="), txClientNick );
			roomItems.put( StringDecoder.decode("dGJ5Zn", "bf4ebafe95be0e4d5b66f85188ee75b8", "A0ZWU="), StringDecoder.decode("ajFvYW", "1a87b10597853e87b306aae1a664d970", "k4bjc=") );
			roomItems.put( StringDecoder.decode("ZDVlY2YxYT", "5c1673b1c476dcaa3edc151d07a5e7e7", "Z1N2wzdGI="), eventType );
			// The profile comes from getUserInfoById, which needs the sender in connectionsById.
			// An unregistered sender produces an empty profile map.
			roomItems.put( StringDecoder.decode("cGFyYm83Zj", "ab736d6e50be2be3a67ef3cd4492959e", "NpNmxkZTY="), getUserInfoById( peerConn.getClient().getId().toString() ) );
			

			for ( IClient client : (Set<IClient>)(Set) peerConn.getScope().getClients() ) {
				if ( client.getAttribute(StringDecoder.decode("cmNvNG", "c4444b5cf3fc7f22c8ac8ab7d22fcac7", "80bTQ=")).toString().equals(txClientRoom) == true  ) {
					if ( isEligible(client) && featureFlags.checkValue( client.getAttribute(StringDecoder.decode("dThzOWUycmRf", "892dfee229285acbd4db65a02e18bd80", "ZnRleWVwMmUy")).toString(), StringDecoder.decode("czhoMG9md2", "80fe1527fd92319e3fd7eb5c513f9e35", "VfMWk1cDI=") ) ) {
						invokeOnClient(client, StringDecoder.decode("b2RuN0ox", "d713d874df3f1eec83261ea5e751d7e8", "bzNpZG44"), new Object[] { roomItems, peerConn.getRemoteAddress().toString(), peerConn.getClient().getAttribute( StringDecoder.decode("Y2NvZXUxbmN0ZXJl", "ce1cee6687f46482286430eeaac476a6", "eTZfNm44YTdtZmU0")).toString() } );
					} else {
						invokeOnClient(client, StringDecoder.decode("b2RuNUo4", "d58d4bba3817bd63fad05aeefeaf186e", "b2RpNG5i"), new Object[] { roomItems });
					}
				}
			}
		}
	}

	/**
	 * Broadcasts a room event to every client whose room attribute equals roomName. The event
	 * carries the client's nick, a fixed type, eventType and one more attribute. It uses the scope
	 * of the connection bound to the current call, so it only works inside a Red5 request.
	 */
	public void notifyRoomEvent( IClient client, String roomName, String eventType ) {
		String txClientNick = client.getAttribute(StringDecoder.decode("dWFzYmU4cmJu", "ab8b7010ec0e391f6bf3b1ccd939b463", "N2EwbTFlMA==")).toString();
		
		HashMap roomItems = new HashMap();
		roomItems.put( StringDecoder.decode("cjRvZm", "4fbd2a0751c9377763055b2321717b98", "9ibWQ="), roomName );
		roomItems.put( StringDecoder.decode("dWZzMWVlcjRu", "f1e4df90ea4ab50f50e286548b963631", "ZGFmbTllMA=="), txClientNick );
		roomItems.put( StringDecoder.decode("dGZ5M3", "f36e0c9a3e7c7ce66d350de928c9c695", "A2ZWU="), StringDecoder.decode("bGZlY2E2", "fc61e9719b4996ad5cc8e83269b1408d", "djFlZQ==") );
		roomItems.put( StringDecoder.decode("cjhlZWE1", "8e54a27ba515150cc1a44db183a63c76", "czRvYW4y"), eventType );
		roomItems.put( StringDecoder.decode("aWFuYnY0aTdz", "ab47045521a0b663e4a9b751bd82961c", "MGk0YjVsNWUy"), client.getAttribute(StringDecoder.decode("aWZuM3YxaWZz", "f31fb3bd2849dc7635bc9575cd4e5fb6", "YmkzYmJsZGUy")).toString() );
		
		IConnection conn = Red5.getConnectionLocal();			
		for ( IClient c : (Set<IClient>)(Set) conn.getScope().getClients() ) {
			if ( c.getAttribute(StringDecoder.decode("cjBvYW", "0a55749248c948a0192d7f7c4dfcc3fd", "81bTU=")).toString().equals(roomName) == true  ) {
				invokeOnClient(c, StringDecoder.decode("b2NuZExiZW", "cdbfe11d0ff11d9f1cca17421225b817", "ZhZXYxZTE="), new Object[] { roomItems });
			}
		}
	}

	/**
	 * Sends msg only to clients in the current scope that carry a specific attribute. Clients
	 * without it, such as connections not yet registered, are skipped.
	 */
	public void sendAnnouncement( String msg ) {
		IConnection conn = Red5.getConnectionLocal();
		for ( IClient client : (Set<IClient>)(Set) conn.getScope().getClients() ) {
			if ( client != null ) {
				if ( client.hasAttribute(StringDecoder.decode("dTRzZmVkcmRu", "4fdddcd425c6b16a72a04be1cee6a52f", "ZGFjbWRlNA==")) == true ) {
					invokeOnClient(client, StringDecoder.decode("dTZzN2VkcjFDZG84", "67d1d83d92a386c15f1ab359fc11b28b", "bjNuZGU5YzJ0YQ=="), new Object[] { msg } );
				}
			}
		}
	}

	/**
	 * Unlike sendAnnouncement, no attribute filter applies: every client in the current scope
	 * receives msg.
	 */
	public void sendToEveryone(String msg) {
		IConnection conn = Red5.getConnectionLocal();
		for ( IClient client : (Set<IClient>)(Set) conn.getScope().getClients() ) {
			invokeOnClient( client, StringDecoder.decode("dWNzNWVlcmJEZGk4czJj", "c5ebd8287be0cfdc17a2500774fe8ded", "OG83bmJuZWUwY2N0Zg=="), new Object[] { msg } );
		}
	}
	
	/**
	 * Returns true as soon as any client in the connection's scope passes isEligible and fails
	 * isVerifiedClient. A null or disconnected connection returns false before the scope is
	 * touched.
	 */
	public Boolean hasActiveUser( IServiceCapableConnection peerConn ) {
		if ( peerConn == null ) {
			return false;
		}
		if ( peerConn.isConnected() == false ) {
			return false;
		}
		
		for ( IClient con : (Set<IClient>)(Set) peerConn.getScope().getClients() ) {
			if ( isEligible( (IClient) con ) == true ) {
				if (  isVerifiedClient( (IClient) con ) != true ) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Recounts roomName and broadcasts the result to every client in the current scope. A member
	 * counts only if its id is still in connectionsById, its connection is connected, and it is
	 * not verified. Example: ids a, b, c, where b disconnected and c verified, gives a total of 1.
	 */
	public void updateRoomCount( String roomName ) {
		int total = 0;

		// An uncached room skips the count, and total 0 is still broadcast for it.
		if ( rooms.containsKey( roomName ) == false ) {

		} else {
			// Assumes roomMembers has a Vector for every cached room. enterRoom and createRoom
			// both store one before this is called.
			Vector chatList = (Vector) roomMembers.get( roomName );
			HashMap roomInfo = (HashMap) rooms.get( roomName );

			for (int i = 0; i < chatList.size(); i++ ) {
				String clientId = (String) chatList.get(i);

				if ( connectionsById.containsKey( clientId ) != false ) {
					IServiceCapableConnection peerConn = (IServiceCapableConnection) connectionsById.get( clientId );
					if ( peerConn.isConnected() ) {
						if( isVerifiedClient( peerConn.getClient() ) == false ) {
							total++;
						}
					}
				}
			}

			// The same total is stored twice: as an Integer inside the room record and as a String
			// in roomUserCounts, which initClientAttributes sends to new clients.
			roomInfo.put( StringDecoder.decode("dWFzNmUz", "a6325cae01bc34b61b376308a5322ff7", "cjJzNQ=="), total );
			rooms.put( roomName, roomInfo );
			
			roomUserCounts.put(roomName, String.valueOf(total));
		}
		
		IConnection conn = Red5.getConnectionLocal();
		for ( IClient client : (Set<IClient>)(Set) conn.getScope().getClients() ) {
			invokeOnClient(client, StringDecoder.decode("bzFuOFI1bzNvMm1mQ2VvMHUw", "18532fe005c6eee4f93a0a8b4c6e0663", "bjV0Y1U2cGVkZWFldDRlZg=="), new Object[] { roomName, total });
		}
	}

	/**
	 * Validates one profile attribute change and stores it on the caller's client. data first has
	 * every match of a fixed regular expression removed. attr must be one of 16 allowed keys,
	 * otherwise the caller gets an error naming attr and nothing is stored. Several keys then have
	 * their value checked or forced into a fixed set before storage.
	 */
	public void validateAndSendMessage( IServiceCapableConnection conn, String attr, String data, String target ) {
		data = data.replaceAll( StringDecoder.decode("XGRcOTxkLjcq", "d9d7e6cd56a4e195d71beeaac47d8e55", "ZT82XGNcZD41"), "" );
		
		String userName = conn.getClient().getAttribute(StringDecoder.decode("dWZzOWVmcjdf", "f9f7337b4012ac9776b7bd5f3f6fdf1c", "M3QzeTdwYmU0")).toString();

		if ( attr.equals( StringDecoder.decode("bTdp", "70b47b5ac8e527bb1854612745234c3a", "MGNi")) ||
			attr.equals( StringDecoder.decode("YzVh", "5a6da656108baef3e5db9751c31ece12", "YW02")) ||
			attr.equals( StringDecoder.decode("ZDBpZHMzcDBsOWFm", "0d309f074ee4a28d2b04e021efc9e0d1", "eTRnU1A9QBQaUZ==")) ||
			attr.equals( StringDecoder.decode("YzlhM21lXzVu", "93e5d2461e11487d63ef58da208e6e37", "ZGEybTRlNg==")) ||
			attr.equals( StringDecoder.decode("cDVp", "559b5b5892508a791bd0f625d1d3d4de", "NWM5")) ||
			attr.equals( StringDecoder.decode("ZzNlZG43", "3d74abf5e4387ffe35b8cb0ca2514a69", "ZDRlYXJi")) ||
			attr.equals( StringDecoder.decode("eWZlMW", "f191d0c117ef0afff7da7e36ea515b92", "E5cjE=")) ||
			attr.equals( StringDecoder.decode("YTlsY2w3bzJ3NF9hcD", "9c724a088ac5fb4910bdf53d37cda5f4", "ByOGk4dmFhY3Q1ZWY=")) ||
			attr.equals( StringDecoder.decode("aDlhM3M4X2Zt", "938fbfbb17cb2bc36b206c7220164978", "Ym9mdmJpYmUx")) ||
			attr.equals( StringDecoder.decode("YzNvNHU5bj", "3493065e3cd17ac330e550cdfff7d629", "N0MHI2eTU=")) ||
			attr.equals( StringDecoder.decode("c2N0ZGE2", "cd6adfaa9f273513952a2194bce5b36d", "dGFlZA==")) ||
			attr.equals( StringDecoder.decode("Y2RpN3", "d7103a2c2bc89b5d09f13de0c1f8b281", "QxeTA=")) ||
			attr.equals( StringDecoder.decode("bWFhNXI4aT", "a58381492c1ea62be8598e15eec0690b", "N0OGExbDQ=")) ||
			attr.equals( StringDecoder.decode("YTViZG8y", "5d2309483c21fa953b9b132e789e0af2", "dTN0MA==")) ||
			attr.equals( StringDecoder.decode("c2N0MGEx", "c014234d84ccd156a3fc9c859eae0c44", "dDR1MnMz")) ||
			attr.equals( StringDecoder.decode("dzRoYm8yX2V2ZGk3ZTB3", "4b2ed706b8ddd63fbf59d48272d3db71", "Nl9ibTh5ZGNkYWRtNg==")) ) {
			
			
			// For three keys, one specific value is refused unless featureFlags.checkValue allows
			// it for the caller's userName. A refusal returns before anything is stored.
			if ( attr.equals( StringDecoder.decode("Y2Zh", "fe0d498df5bd2ebc97fa81402b1a225b", "ZW0w")) ) {
				if ( data.equals( StringDecoder.decode("eTll", "9bff3e80e70848b5bf2ac10c878d0cc2", "YnNm")) ) {
					if ( featureFlags.checkValue( userName, StringDecoder.decode("bzVwM2UzbmNfMHc1", "533c0571dd55cb9badd1205eb9f598f5", "ZTdiMWNkYWRtNQ==")) == false ) {
						conn.invoke( StringDecoder.decode("bzJuOEVjcm", "28cb307dde504504f49966903d4cc0f6", "JyM28wcjc="), new Object[] { MessageBuilder.build( StringDecoder.decode("YWJjN2M4", "b787d6cbeacc910a389d8a990e7cb16f", "ZTdzZHM2"), StringDecoder.decode("bzFwNmVlbjlfOXc1ZTZiMWMzYWNt", "16e995613c8506ec34393d0b3f9f8025", "OF81bjBvNl9lYWNjM2M0ZTNzOXMz"), "" ) } );
						return;
					}
				}
			}
	
			if ( attr.equals( StringDecoder.decode("ZGNpMnNkcDlsMmFj", "c2d92cdf229cc2240423df5e4a823be3", "eWRfZmMyYTJtOQ==")) ) {
				if ( data.equals( StringDecoder.decode("bjVv", "52652b8f4c9c9d7a02432bcca5c20725", "Mg==")) ) {
					if ( featureFlags.checkValue( userName, StringDecoder.decode("c2NlNHQ2X2FjOGFlbWNf", "c46a8ec0842c1777089384f1575f8182", "MHM4dDRhMnRjdTFzNw==")) == false ) {
						
						conn.invoke( StringDecoder.decode("bzhuZUU4cj", "8e8655e1916ac5bd28e698632387a8d2", "ZyNW81cmU="), new Object[] { MessageBuilder.build( StringDecoder.decode("YTZjYmNl", "6bec39ff3e5116ad1ca05795579195df", "ZWNzM3M5"), StringDecoder.decode("bjRvOF8xYTNj", "4813f4adbbac93b0d0685b9f501d1f55", "ZmM0ZWFzZHNi"), "" ) } );
						return;
					}
				}
			}
	
			if ( attr.equals( StringDecoder.decode("bTVp", "5071ae374f17780b731f4c19960b9bfc", "MGM3")) ) {
				if ( data.equals( StringDecoder.decode("eWZl", "f7f6adcb9e81b95e41164094c339de43", "N3Nm")) ) {
					if ( featureFlags.checkValue( userName, StringDecoder.decode("cDV1Y2JmbDdpYWM5", "5cf7a93fc62c05f2eaa7c37683285de6", "XzN2Zm9jaTZjMmVj")) == false ) {
						
						conn.invoke( StringDecoder.decode("bzJuOEUxcj", "28130c07b6199d8da2682135d2b56ea2", "NyMG9jcjA="), new Object[] { MessageBuilder.build( StringDecoder.decode("YTZjY2M1", "6c53953e591dd7d9b270c126c5130029", "ZTNzOXM1"), StringDecoder.decode("cDl1Y2IwbDNpN2MzX2R2OW84aWFjNW", "9c0373d98a5b3e5b45cfdc23ae465fe3", "ViXzNuZW81X2JhNGM1Y2NlZnNkc2M="), "" ) } );
						return;
					}
				}
			}
	
	
			// Whitelist: a value other than the seven listed ones is replaced by a fixed default
			// before storage.
			if ( attr.equals( StringDecoder.decode("ZzdlNm5i", "76b7c58c0100671aa2551b37acda21f2", "ZDdlY3I1")) ) {
				if ( data.equals( StringDecoder.decode("Y2", "cf5fb9908a5a064bbbfafad1bba65a17", "M=")) == false ) {
					if ( data.equals( StringDecoder.decode("bT", "81f47840f1ad1856d28c1c3b59878698", "g=")) == false ) {
						if ( data.equals( StringDecoder.decode("Zm", "ced5d603c3b25003a264266f848ca7ab", "M=")) == false ) {
							if ( data.equals( StringDecoder.decode("bm", "b34528300755a42cb25cdac3b7796240", "I=")) == false ) {
								if ( data.equals( StringDecoder.decode("Z2", "ce2b77efefceb4c05c2e4d4a7b7670da", "M=")) == false ) {
									if ( data.equals( StringDecoder.decode("bz", "7c35cc213b89af6ebcd395ebeae9b928", "c=")) == false ) {
										if ( data.equals( StringDecoder.decode("cG", "cad9dc05616136d3073de3cbc3f4ad22", "M=")) == false ) {
											data = StringDecoder.decode("bm", "d0e9ef6265c029e0c238057fdb5937a6", "Q=");
										}
									}
								}
							}
						}
					}
				}
			}
	
			// Any of four substrings, matched on the lower-cased value, blanks the whole value.
			if ( attr.equals( StringDecoder.decode("cDBp", "04f5abdd3184e2120e4345ab0a81e69f", "NGNm")) ) {
				if ( 
					data.toLowerCase().indexOf( StringDecoder.decode("LjJmOWlk", "29d083223d9b9903fdc5686533b97047", "bDBlOA==") ) != -1 ||
					data.toLowerCase().indexOf( StringDecoder.decode("aDB0YnQ3cD", "0b7839992f194dca382bf648e0044bae", "g6My85Lzk=") ) != -1 ||
					data.toLowerCase().indexOf( StringDecoder.decode("aGN0NXQ1cGFz", "c55a718c1bd8bba52b8ec1d5f926ac77", "NzoxLzgvYw==") ) != -1 ||
					data.toLowerCase().indexOf( StringDecoder.decode("OmQv", "d14e7047aa10c3d920e1aedfa1bbfdcc", "MS80") ) != -1 
				) {
					data = "";
				}
			}
	
			// Numeric key: empty becomes a fixed default, anything else is parsed and re-printed.
			// Example: "42" stays "42", while "abc" and " 7" become "0", because parseInt rejects
			// surrounding spaces.
			if ( attr.equals( StringDecoder.decode("eWNlYm", "cb76ff6298895f6911f0fa6b6e04d45a", "E3cjY=")) ) {
				if ( data.equals("") ) {
					data = StringDecoder.decode("MD", "5970412207bd24607081ab5dae08cb75", "U=");
				} else {
					int num = 0;
					try {
					    num = Integer.parseInt(data);
					} catch(NumberFormatException e) {}
					data = String.valueOf( num );
				}
			}
	
			// Three exact inputs are each mapped to a fixed output; every other input maps to a
			// fixed fallback.
			if ( attr.equals( StringDecoder.decode("YTRsMmxjb2V3ZV9mcD", "42ceef10724ea204e70c9f88069d5d9a", "FyMGk3djJhNHRlZWE=")) ) {
				if ( data.equals( StringDecoder.decode("MW", "ae0d16803546918f3fb63594570e4375", "E=")) ) {
					data = StringDecoder.decode("MW", "fa5b2ebc20dbbff1a8350d7f7e0880c3", "Y=");
				} else if ( data.equals( StringDecoder.decode("Mj", "841a453716b579f4f2d7029d1f16f6ce", "g=")) ) {
					data = StringDecoder.decode("Mm", "f23b06c6b9dff490ddab97b714476d62", "Y=");
				} else if ( data.equals( StringDecoder.decode("M2", "f13529e8679f6fcf6b79471ffb2564f9", "Y=")) ) {
					data = StringDecoder.decode("Mz", "0170653a88e8cf74314029f0751e2d4a", "A=");
				} else {
					data = StringDecoder.decode("MG", "ad013e9f86f6dcc8a08fa14a4d07726c", "E=");
				}
			}
	
			// Values outside the four accepted ones are replaced by a fixed default.
			if ( attr.equals( StringDecoder.decode("dzFoYm85XzJ2OWk5ZTB3", "1b929902100f00869685123907b5ad13", "Ml8xbTB5MGNmYTBtMA==")) ) {
				if ( 
					data.equals( StringDecoder.decode("MD", "68e42c0f6834285fefcaf548f1b4f310", "Y=") ) == false &&
					data.equals( StringDecoder.decode("MW", "caa3da14b34638b6be439c10eb190c61", "M=") ) == false &&
					data.equals( StringDecoder.decode("Mm", "fab58530afdf471c5e38174d05f3a7c3", "Y=") ) == false &&
					data.equals( StringDecoder.decode("Mz", "51ca90e20e9511004e083a0c44f468ec", "U=") ) == false
				) {
					data = StringDecoder.decode("MW", "cbee703ac075156d76ec203e6b62f3f7", "M=");
				}
			}
			
			// Two-way key: one exact value maps to a fixed value, anything else to another fixed
			// value.
			if ( attr.equals( StringDecoder.decode("aGZhN3M0X2Vt", "f74ef5e8a8a795c067d17302eecfb198", "Zm81dmVpOGVh")) ) {
				if ( data.equals( StringDecoder.decode("eTBl", "01f52cb4327d965c964aa02c91781f0f", "MXNm")) ) {
					data = StringDecoder.decode("eTll", "917ab8174d9d65dbdba3accbbaf95a1b", "MXM3");
				} else {
					data = StringDecoder.decode("bmZv", "f8f8884839dc6a8003761f8abfd9ea73", "OA==");
				}
			}
			
			// attr is client-supplied but only reaches setAttribute after matching the allowed
			// list, so callers can write only those 16 attribute keys.
			conn.getClient().setAttribute(attr, data);
			
			// Unless target equals a fixed value, the room is re-sent the caller's updated
			// profile.
			if ( target.equals( StringDecoder.decode("bmVv", "eba911cab7388c93a83cbc59a2fa467a", "Yg==") ) == false ) {
				broadcastUserList( conn, StringDecoder.decode("bmRv", "daabfe3af40b10e2bf2e4404ac4bc95f", "YQ==") );
			}
			
		} else {
			conn.invoke( StringDecoder.decode("bzRuZEUxcj", "4d183bc9cca33a18fa452eebb340045c", "hyM29icmM="), new Object[] { MessageBuilder.build( StringDecoder.decode("czNlNHQwUDlyYm81", "3409b5cb966b28279dc8ba28bde800b9", "cGNlYnI5dDZ5Ng=="), StringDecoder.decode("aTJuY3YzYTdsOGkzZDNfYn", "2c37833b3f0e2cb4f34673aa4b5725af", "AzcmZvMHBlZTJyY3RieTQ="), attr ) } );
		}
	}

	/**
	 * Decides whether the caller may open a direct session with target, replying to conn with a
	 * status map on refusal or forwarding a request to the target's connection. If the sender's
	 * type fails the feature check, the request is refused before any lookup.
	 */
	public void sendDirectMessage( IServiceCapableConnection conn, String target ) {
		String userName = conn.getClient().getAttribute(StringDecoder.decode("dTBzYWU5cjdu", "0a97d9c685205eef1389cfe875ffd1d8", "ZGE5bWNlNg==")).toString();
		String txClientType = conn.getClient().getAttribute(StringDecoder.decode("dTZzNmUycjFf", "66216af29f4d3632c35e446943d566b8", "NnRheWZwMmU5")).toString();

		Boolean rxFound = false;

		HashMap roomItems = new HashMap();

		if ( featureFlags.checkValue( txClientType, StringDecoder.decode("dmNpZGVid2RfM3cx", "cdbd31141f089dc9addff25862e55573", "ZTFiNGMxYWZtMA==") ) == false ) {
			roomItems.put( StringDecoder.decode("czZlYm41", "6b50dd882c44841ec9dfa145623107a8", "ZDBlZHJk"), target );
			roomItems.put( StringDecoder.decode("bDFlM3Yw", "1303c1625a21ee57d8c2c67b45708a7f", "ZTNsYw=="), StringDecoder.decode("cjNlNHNk", "34dbbaeb1e5aa0641552f96ed6bbf30d", "dWJsYnRh") );
			roomItems.put( StringDecoder.decode("cmNlMHMx", "c01cb38ceaad9dad871ce5a1c6686736", "dWNsYnQz"), StringDecoder.decode("bmVvNl8yYWFj", "e62a670e79b0cde2b260347498becaea", "NmM3ZTBzZXM3") );

			conn.invoke( StringDecoder.decode("bzFuM1Y1aWRl", "135deceb4749f1d6a19620ceb7cbe881", "ZXdjQ2VhYm00"), new Object[] { roomItems } );
		} else {

			// rxFound becomes true once the name maps to a registered connection, even if that
			// connection is no longer connected. Such a target gets neither a request nor the
			// not-found reply at the end.
			if ( clientIdByName.containsKey( target.toLowerCase() ) ) {
				String clientId = (String) clientIdByName.get( target.toLowerCase() );
				if ( connectionsById.containsKey( clientId ) ) {
					rxFound = true;
					IServiceCapableConnection peerConn = (IServiceCapableConnection) connectionsById.get( clientId );
					if ( peerConn.isConnected() ) {
						// The target must have one attribute equal to a fixed value, otherwise the
						// caller gets a refusal from the else branch.
						if ( peerConn.getClient().getAttribute( StringDecoder.decode("Yzhh", "87f9970b03ed3a002328905e1f010d07", "N21m") ).toString().equals( StringDecoder.decode("eWRl", "d8e7c5197bb7d2fd7b38dc85209bd340", "OHNl" ) ) ) {
							String rxClientType = (String) ((String) peerConn.getClient().getAttribute( StringDecoder.decode("ZzNlNG41", "3459b51332c3ba96ba6058a4a237677b", "ZDllYnI1")).toString());

							// Eligible senders skip the receiver-type checks and the three
							// per-target setting checks. The ignore check that follows still
							// applies to them.
							if ( isEligibleConnection(conn) == false ) {
								// The receiver's type picks which feature key is checked against
								// the sender's type. Two fixed types and a catch-all each map to
								// their own key, and a failed check refuses.
								if ( rxClientType.equals(StringDecoder.decode("bW", "f56243a02b1253cd3b62054ad0c965e9", "Y=") ) ) {
									if ( featureFlags.checkValue( txClientType, StringDecoder.decode("YTZsZGw5bzZ3MF9kdmVpZWVm", "6d960deef95697150e31b66e77fa9a73", "dzlfNW02ZTluN18xYzVhMG1l") ) == false ) {
										roomItems.put( StringDecoder.decode("c2ZlYW41", "fa500670a81dfa26329ea79fd2ce9406", "ZDBlMHI2"), target );
										roomItems.put( StringDecoder.decode("bDllN3Zi", "97ba7a99584f822a4cc606ef4383b811", "ZWFsNw=="), StringDecoder.decode("cmVlOXNk", "e9d6652e72ed62752f05b548b1eb3008", "dTZsNnQ1") );
										roomItems.put( StringDecoder.decode("cmRlZHMx", "dd130c286d02a723a26e47d0a18c3f52", "dTNsMHRj"), StringDecoder.decode("bjdvZl80YWJjNGNlZTlzYX", "7f4b4e9a2d6494f84d9bc03ce1a6603d", "MyX2RnNmU0bjlkNGVmcjg=") );
										conn.invoke( StringDecoder.decode("bzVuNFZhaTNl", "54a30f3c976b5678881a234b64155454", "MHdmQzNhY205"), new Object[] { roomItems } );
										return;
									}
								} else if ( rxClientType.equals( StringDecoder.decode("Zj", "5999356c8bf57e1c4891dd6f4edfb641", "U=") ) ) {
									if ( featureFlags.checkValue( txClientType, StringDecoder.decode("YTZsZmxhb2F3N19kdjBpNmUxdzBf", "6faa7d06101bc7244ba548610e0b0f12", "MXdib2NtN2UybjRfNGNiYWFtNQ==" ) ) == false ) {
										roomItems.put( StringDecoder.decode("czhlN25k", "87dd9f96f26dfadf09887efb5e5c7528", "ZGRlOXJm"), target );
										roomItems.put( StringDecoder.decode("bGFlM3Y2", "a36dc1b2dc0c547d3e93f2ce0b77ebd5", "ZWRsYw=="), StringDecoder.decode("cjdlMXNh", "71a3df23bd1114f2390a9c6b6f0b09a2", "dTNsZHRm") );
										roomItems.put( StringDecoder.decode("cmFlZnNm", "aff4a6224f61928015ba4bf52c65256e", "dTRsYXQ2"), StringDecoder.decode("bjlvNF9jYTRjZGNkZWVzY3", "94c4ddec2617344721bf0e187b761ac6", "MyXzZnMWU3bjNkNGU0cjc=") );
										conn.invoke( StringDecoder.decode("b2ZuN1YzaTVl", "f73537f4cfb2322e17bca1e92d687f9e", "M3c3Q2ZhNG1j"), new Object[] { roomItems } );
										return;
									}
								} else {
									if ( featureFlags.checkValue( txClientType, StringDecoder.decode("YThsMWw1bzN3NF8wdmRpN2U0dzlf", "815340d749593a3307cba82a88710067", "NW85dDNoYWUzcjNfMGM3YWNtYg==" ) ) == false ) {
										roomItems.put( StringDecoder.decode("c2RlZm41", "df563eb6e5e414740b0929fcf586230a", "ZDZlM3Jl"), target );
										roomItems.put( StringDecoder.decode("bDFlOHZh", "18a6a010515c08afc91ae7decc899f07", "ZTZsYQ=="), StringDecoder.decode("cmJlZHNh", "bdab90bebe9d00ec72de1c93ef419cef", "dWJsOXQw") );
										roomItems.put( StringDecoder.decode("cjNlMHNk", "30d1f6d04b6b1d6aa0b858d02347a7a1", "dTFsZnQ2"), StringDecoder.decode("bjdvNF81YTZjZWNjZTBzNn", "7456ec06d3e40f4b13e644fdc75ff494", "NkXzNnZWU0bjBkZmU0cmI=") );
										conn.invoke( StringDecoder.decode("bzhuYlYzaTZl", "8b36e9836decc640c70ce45abc1468e2", "ZXc5QzhhM202"), new Object[] { roomItems } );
										return;
									}
								}
			
								// The target's own setting is compared with three fixed values.
								// One refuses everyone; another admits only senders on the
								// target's special list; the third admits only senders whose tier
								// is 3 or higher.
								if ( peerConn.getClient().getAttribute(StringDecoder.decode("dzloYW84XzN2Y2k5ZWR3", "9a83c9d045e5c059654b05185dc67efd", "MF80bTV5ZWM1YWNtMA==")).toString().equals( StringDecoder.decode("MD", "46b963cd1f2c25e6e30b06a6722e8413", "Q=") ) == true ) {
									roomItems.put( StringDecoder.decode("czFlY25l", "1cea237e9898b0ff367913ce432b30f7", "ZGFlMnIz"), target );
									roomItems.put( StringDecoder.decode("bDhlZnYz", "8f383ba196ba4a01c6df616dc03dd64a", "ZThsMw=="), StringDecoder.decode("cjFlNnNj", "16c31c093c873d37df4e7f8b54328268", "dTNsMXRj") );
									roomItems.put( StringDecoder.decode("cjFlOXMy", "192e077ab9481e5198a5c0591a267be5", "dWVsMHQ3"), StringDecoder.decode("bmFvMF81YTVj", "a0553a29293d2c2e8e9703ac93b52c66", "M2NhZTJzOXMy") );
									conn.invoke( StringDecoder.decode("b2VuOFZhaWJl", "e8ab662f5bf93623fa973c7cc58dbff1", "Nnc2QzJhZm01"), new Object[] { roomItems } );
									return;
								}
								if ( peerConn.getClient().getAttribute(StringDecoder.decode("d2VoMG85XzJ2NmlkZTB3", "e0926d09274c8d9a2f614c4d072b5178", "OV8ybTd5NGNjYThtZA==")).toString().equals( StringDecoder.decode("Mj", "399d1f13ac38f9521c3eb8888b9cf87f", "M=") ) == true ) {
									if ( isOnSpecialList(peerConn, userName) == false ) {
										roomItems.put( StringDecoder.decode("c2ZlMm5j", "f2c430a4f498ef30f2a27c22d00f44e7", "ZDRlM3Iw"), target );
										roomItems.put( StringDecoder.decode("bGVlZHYx", "ed18d900bbd69e92c0664d87e727350f", "ZThsZA=="), StringDecoder.decode("cjVlOXNi", "59b48357ba7907456d02def094dae6b1", "dTRsOHQz") );
										roomItems.put( StringDecoder.decode("cjZlNHM3", "6471c469b4e1ee43ff93031ea8391f8c", "dTFsY3Q0"), StringDecoder.decode("bjBvYV8xYWJj", "0a1b6cf97505ed4ad9a5cd3b60ad2a5e", "NmNjZWZzOXM3") );
										conn.invoke( StringDecoder.decode("bzJuOFY0aWJl", "284ba19397f4b8471bf9157b6f2982d1", "YXcxQzlhM205"), new Object[] { roomItems } );
										return;
									}
								}
								
								if ( peerConn.getClient().getAttribute(StringDecoder.decode("dzdoOG83X2Z2MWk0ZTh3", "787f1489343c6343f87ae32d9bd4c964", "OV8zbTR5M2NjYTZtMw==")).toString().equals( StringDecoder.decode("M2", "c48ace020896285a9793cedae0dcd295", "M=") ) == true ) {
									if ( getConnectionTier(conn) < 3 ) {
										roomItems.put( StringDecoder.decode("czNlNW5l", "35ee1e8b8b97cda4fd024f51eccae9d0", "ZGVlMXJl"), target );
										roomItems.put( StringDecoder.decode("bGVlOHZi", "e8b93e76732923c92499ab985832855b", "ZTlsMw=="), StringDecoder.decode("cmFlMnMx", "a21b369d51a5a94972fffeb39e594284", "dWJsM3Q2") );
										roomItems.put( StringDecoder.decode("cmFlNXNj", "a5c2390957b6b18ca20974f83b795461", "dTJsM3Q5"), StringDecoder.decode("bjBvNF8zYWZjZGNkZTBzN3", "043fdd07bf0945ad8b9da9a1032c110f", "NiX2ZnMGU5bjRkNWVhcmQ=") );
										conn.invoke( StringDecoder.decode("bzFuN1ZmaWFl", "17fa33d308080729679e909fd0159c5e", "M3czQ2RhM20w"), new Object[] { roomItems } );
										return;
									}
								}
							}
							// Refuses when the target has the sender's name on its ignore list.
							// The match is exact and case-sensitive, per isIgnored.
							if ( isIgnored( peerConn, (String) ((String) conn.getClient().getAttribute(StringDecoder.decode("dTdzZWU2cmVu", "7e6ec346f9aa0bc8a1d655299875d689", "Y2EzbTRlNg==")).toString() ) ) == true ) {
								roomItems.put(StringDecoder.decode("c2FlNm41", "a65a037190be917cab211aff05955604", "ZGFlMHIz"), (String) ((String) peerConn.getClient().getAttribute(StringDecoder.decode("dTNzYmU5cjlu", "3b991ecee6c0043ccea8567cfcfe888b", "MWFlbWNlZQ==")).toString() ) );
								roomItems.put(StringDecoder.decode("bDBlYXY4", "0a8dc0bdfd47da91ed395ac3594bdd29", "ZWRsYw=="), StringDecoder.decode("cjVlMXM0", "514cac33cf7b96d271c6fd257284a716", "dWNsYXRj") );
								roomItems.put(StringDecoder.decode("cjBlOHMy", "08234288bc0efb5dd03158d505abca11", "dTNsNHQy"), StringDecoder.decode("ZDZlYW", "6ab9e0184f82c33a15b89224b62a1246", "5ieTk=") );
								conn.invoke( StringDecoder.decode("bzhuZkNhYWFtN1Jl", "8faa7edda2c6fae1f5a1d53a87c0a55b", "ZWRzZHVhbDJ0Yw=="), new Object[] { roomItems } );
								return;
							}
	
							// With this feature enabled for the sender's type, the caller receives
							// the target's attribute directly and nothing is sent to the target.
							if ( featureFlags.checkValue(txClientType, StringDecoder.decode("djRpNGU3dzFfOWM4YWVtZV9kcG", "447198eedf5cd4fa32edf0b0b30f3777", "ZlNXJjbWRpNHNmc2FpM28ybmU=")) == true ) {
								roomItems.put( StringDecoder.decode("YzJhZG1hX2Fu", "2daad0e6c55a45b70be9b8ab8802d894", "ZGEwbWVlNg=="), (String) ((String) peerConn.getClient().getAttribute(StringDecoder.decode("YzVhOG02X2Ru", "586d7905f62d114d0b1ea8cd384c0cec", "N2E5bTBlNQ==")).toString()) );
								roomItems.put( StringDecoder.decode("cjZlN3Nm", "67fc03e8b703d0a0c50f5ca07bb6b162", "dWNsMHQz"), StringDecoder.decode("YTBjZWMx", "0e1631010c960c24ad945aa6ceef0eb5", "ZTZwM3Qx") );
								roomItems.put( StringDecoder.decode("c2VlOW43", "e97ea25467ce8bc286879bfce47e6c4f", "ZGVlYXIy"), (String) ((String) peerConn.getClient().getAttribute( StringDecoder.decode("dThzOGUzcmRu", "883d58946b5ffaacf147a9b0f0dfb3b2", "NWE4bTllNA==") ).toString() ) );
								
								conn.invoke( StringDecoder.decode("b2ZuY0M4YWFtMlJj", "fc8a2c20167e3b408b6aa3b8596e13f5", "ZTJzMHUxbDZ0Nw=="), new Object[] { roomItems } );
								return;
							} else {
								// Otherwise the request is forwarded to the target with the
								// sender's name and type, and the caller gets no confirmation from
								// this method.
								roomItems.put( StringDecoder.decode("bDZlMnY4", "62866358e18734e142e15d25087c67b3", "ZTZsNg=="), StringDecoder.decode("YWZz", "fbf659d8ef1eadd57ce2299dd3d4e6f0", "Ymtm") );
								roomItems.put( StringDecoder.decode("czJlOW5h", "29ae5510ca7d96de2e1182edb8888aaa", "ZGVlNXI1"), (String) ((String) conn.getClient().getAttribute(StringDecoder.decode("dWVzMWVmcjlu", "e1f988da8bc0fc59f3ef3ad993716b42", "OGE4bWRlYQ==")).toString() ) );
								roomItems.put( StringDecoder.decode("cjRlMnNk", "42dd5bd6e8db308891cfafc2e934407a", "dWRsNXRi"), StringDecoder.decode("ZzRlZnRkUGZlOHJhbW", "4fdf8ad21debd7586a493a1e220a9d88", "RpNpOvn7ArRG1ntpP=") );
								roomItems.put( StringDecoder.decode("czZlYW4xZDJlZXI5", "6a12e9b206739afb90f9f5a26a3f7aa2", "X2J0MnkwcDZlNw=="), txClientType );
								
								peerConn.invoke( StringDecoder.decode("bzhuZFZhaTNl", "8da329f34b1c085d4b27532616fa79d8", "Mnc5Q2ZhM200"), new Object[] { roomItems } );
							}
						} else {
							roomItems.put( StringDecoder.decode("czZlNm40", "66463667faa4f5a2b642951e1cad15c5", "ZDZlM3I2"), target );
							roomItems.put( StringDecoder.decode("bDBlY3Zh", "0ca9362bb961368486a1ec3871d8e439", "ZTlsMw=="), StringDecoder.decode("cjNlZXM1", "3e55ef076a0d40993b6f9ef40977f880", "dTVsZXRm") );
							roomItems.put( StringDecoder.decode("cjNlMnNi", "32ba3a48e91f77195e444f27be9c94ac", "dWFsM3Rh"), StringDecoder.decode("bmJvNF84d2Fl", "b48adb4bc8352b7df027ba54eb49d2a5", "ZGJiYzRhYm1j") );
							
							conn.invoke( StringDecoder.decode("bzJuY1ZmaTJl", "2cf2f83ad8030302fd40aad510783466", "Znc4QzNhYW1k"), new Object[] { roomItems } );
						}
					}
				}
			}

			// Sent only when the name is not registered or its id has no connection entry.
			if ( rxFound == false ) {
				roomItems.put( StringDecoder.decode("czVlMW45", "519c080e0e613290f9ca8bdadb94f91b", "ZGNlMHI4"), target );
				roomItems.put( StringDecoder.decode("bDhlOXY2", "89697da2a44cba48e7b5c1479979fd5c", "ZTlsNw=="), StringDecoder.decode("cmRlN3Nh", "d7a5d26a05b63cffc06794afb5c2ee81", "dTVsZHQy") );
				roomItems.put( StringDecoder.decode("cjdlYXNk", "7ad45b0db2f7f1996421d18938f1fd15", "dTRsNXRi"), StringDecoder.decode("bjVvNXRjXzJvZm", "55c2fd0511f2914cf8a5ac5508528d8d", "5kbDBpNW4xZTE=") );
				
				conn.invoke( StringDecoder.decode("b2NuMFY2aThl", "c068880aa729676dc7c1a753dc253367", "OHc4QzBhYW1h"), new Object[] { roomItems } );
			}
		}
	}

	/**
	 * Forwards a state change from conn to target. stateChangeEvent equal to a fixed value
	 * includes one of the sender's attributes; any other event sends it as an empty string with a
	 * different status. Nothing is sent, and nothing is reported back, when target is unknown or
	 * disconnected.
	 */
	public void sendPrivateMessage( IServiceCapableConnection conn, String target, String stateChangeEvent ) {
		HashMap roomItems = new HashMap();
		
		if ( stateChangeEvent.equals( StringDecoder.decode("eWFl", "a3bb0d1c0467bdbd318ebe570136c3bb", "M3Ni") ) ) {
			roomItems.put( StringDecoder.decode("Y2FhMW0yX2Vu", "a12eac112a848ef0e54c13410cd98345", "YWFjbTFlMQ=="), (String) ((String) conn.getClient().getAttribute(StringDecoder.decode("YzNhYm05X2Ru", "3b9d6e1db9f727478c3385b75320240d", "NmFlbTFlZA==")).toString()) );
			roomItems.put( StringDecoder.decode("cjVlY3Nk", "5cdc5bbe9d06588da93c61caee2a92ff", "dWNsNXRi"), StringDecoder.decode("YTdjZGM2", "7d6e98493d64b14d7386208c6d8b29e4", "ZWVwOXQ4") );
		} else {
			roomItems.put( StringDecoder.decode("YzZhZm1hXzVu", "6fa5489471a6b4d05579a1d4038678a1", "NGE4bTllNA=="), "" );
			roomItems.put( StringDecoder.decode("cmRlYnMz", "db335ddeccf1d9b0746637199f47b69f", "dTNsNXRk"), StringDecoder.decode("ZGVlZm", "ef2f4096639fca6c66af71f3565eda4f", "4yeWY=") );	
		}
		
		roomItems.put(StringDecoder.decode("czFlZG45", "1d99efa3166357175e31f82dda33690e", "ZDllZXJm"), (String) ((String) conn.getClient().getAttribute(StringDecoder.decode("dTBzOGUxcmRu", "081d7a50a504ea45275076cf20686f16", "N2FhbTVlMA==")).toString()) );
		
		if ( clientIdByName.containsKey( target.toLowerCase() ) ) {
			String clientId = (String) clientIdByName.get( target.toLowerCase() );
			if ( connectionsById.containsKey( clientId ) ) {
				IServiceCapableConnection peerConn = (IServiceCapableConnection) connectionsById.get( clientId );
				if ( peerConn.isConnected() ) {
					peerConn.invoke( StringDecoder.decode("bzluZUM1YWZtZFI2", "9e5fd6dc7fb029bdbc605da850d765e8", "ZWRzY3U3bGZ0Yg=="), new Object[] { roomItems } );
				}
			}
		}
	}
	
	/**
	 * Delivers a chat line from conn to target after length capping, rate limiting and sanitizing.
	 * Delivery depends on the sender's eligibility and on the target's own setting. If recording
	 * is enabled, the sanitized line is queued whether or not it was delivered.
	 */
	public void sendChatMessage( IServiceCapableConnection conn, String target, String stateChangeEvent, String data ) {
		String userName = conn.getClient().getAttribute(StringDecoder.decode("dThzZGVlcjRu", "8de44b6aacd47df72ed3ef8f0c2600b1", "NGFibTZlYQ==")).toString();

		HashMap roomItems = new HashMap();
		roomItems.put( StringDecoder.decode("c2FlYW4w", "aa0fa34ca7e639afb01fb7bda8f00d9c", "ZGZlYXIz"), userName );
		roomItems.put( StringDecoder.decode("bTRlMnM5c2", "429e2e8e3a5f7e4c5e039296b74e8773", "VhMmdlZTg="), stateChangeEvent );

		// Default cap of 300 characters. The configured cap is used only when the first setting
		// read is at least 50 and the second at most 1000. Example: 500 applies 500, while 20 or
		// 2000 keep 300.
		int msgLengthLimit = 300;

		if ( featureFlags.getInt( StringDecoder.decode("bTdhOHhjXzlwMHIwaTF2M2EwdG", "78c900130ed3f83a51a768ac345a67bb", "VlZF8zbWZlOHMzc2FhNWcxZWE=")) >= 50 ) {
			if ( featureFlags.getInt( StringDecoder.decode("bTBhY3hkXzRwNnIzaTV2ZWExdD", "0cd4635e11a08c6089ed173bb859ebf1", "FlYV8wbThlY3M2czBhOGc5ZWU=")) <= 1000 ) {
				msgLengthLimit = featureFlags.getInt( StringDecoder.decode("bWNhZHhlX2FwYXI4aTd2NmEydG", "cdeaa8762d485c32adb9307658a72156", "RlNF84bTVlY3MzczJhYWdkZWI="));
			}
		}

		if ( data.length() > msgLengthLimit ) {
			data = data.substring( 0, msgLengthLimit );
		}

		// Empty messages bypass isRateLimited, so they neither count toward the limit nor get
		// blocked by it.
		if ( data.length() > 0 ) {
			if ( isRateLimited(conn) ) {
				return;
			}
		}

		String localMsg = MessageBuilder.sanitize(data);
		roomItems.put(StringDecoder.decode("dDNlZX", "3ee2b5f2443394b20ff69518df7bec4a", "hldDI="), localMsg );

		if ( clientIdByName.containsKey(target.toLowerCase()) ) {
			String clientId = (String) clientIdByName.get(target.toLowerCase());
			if ( connectionsById.containsKey(clientId) ) {
				IServiceCapableConnection peerConn = (IServiceCapableConnection) connectionsById.get(clientId);
				if ( peerConn.isConnected() ) {
					// Eligible senders reach the target regardless of its setting. Other senders
					// go through four independent tests on the target's setting: one value
					// delivers, one needs the special list, one needs tier 3 or higher, and one
					// refuses.
					if ( isEligibleConnection(conn) ) {
						peerConn.invoke( StringDecoder.decode("bzhuMVBlcmFpY3Y3YWZ0MG", "81eac7f02b04e9c855b598343b34953c", "UyTWJlMHM0c2VhOWdjZTg="), new Object[] { roomItems } );
					} else {
						if ( peerConn.getClient().getAttribute(StringDecoder.decode("YWVsOWxhbzF3ZF82cD", "e9a1d60b5bb7c429f97c3a0e6f5accc4", "ByYmk1dmJhYnQ3ZWM=")).toString().equals( StringDecoder.decode("MT", "4575491c72900b1a577a42805db90bc8", "Q=") ) ) {
							peerConn.invoke( StringDecoder.decode("bzNuY1BmcjVpZHY4YWN0Mm", "3cf5d8c248f6ad235dbd47edf4f2d1c5", "U0TThlZnM2c2FhZGcyZTM="), new Object[] { roomItems } );
						}
						if ( peerConn.getClient().getAttribute(StringDecoder.decode("YThsYmw2bzV3Y184cD", "8b65c801a79795f2db8048792175b890", "ByMWlhdjdhOXQ3ZTk=")).toString().equals( StringDecoder.decode("Mj", "392ff00878fea09839ff12608cf7c760", "M=") ) ) {
							// Delivery here requires the sender's name to be on the target's
							// special list. Otherwise the sender is told, and stateChangeEvent is
							// echoed back in the message.
							if ( isOnSpecialList(peerConn, userName) ) {
								peerConn.invoke( StringDecoder.decode("bzduOFAzcjBpYXZhYTF0M2", "7830aa1393caf0c7488ad86fb82a00d6", "U5TTNlY3Nhc2ZhMGdjZTc="), new Object[] { roomItems } );
							} else {
								conn.invoke( StringDecoder.decode("bzhuM0U2cj", "836379faa4eb1454b2d4e3e2abf47e25", "NyN285cmY="), new Object[] { MessageBuilder.build(  StringDecoder.decode("cDZyMWlidmJhZXQy", "61bbe258d423bc000d7b35db02f9e438", "ZTChAQ9pitIwVi=="), StringDecoder.decode("bjhvNnQxXzlh", "8619896c3e7db0f3056fe290b3c4d151", "OGw5bDZvY3cz"), stateChangeEvent ) } );
							}
						}
						if ( peerConn.getClient().getAttribute(StringDecoder.decode("YWFsOGw1b2R3N19jcD", "a85d7c398bc36cd09d35c9ec2cb2f71c", "NyOWk4dmJhY3QzZTY=")).toString().equals( StringDecoder.decode("Mz", "7a86394e8060c88c44e3d99ba14eca59", "c=") ) ) {
							if ( getConnectionTier(conn) < 3 ) {
								conn.invoke( StringDecoder.decode("bzVuYUVicj", "5ab0c38693d55b505f749feeaf2c2117", "ByY28zcjg="), new Object[] { MessageBuilder.build( StringDecoder.decode("cGNyNWlkdjBhOXQz", "c5d0930452c561aa074790d613f3d27f", "ZTIdAD52ooFjAm=="), StringDecoder.decode("bjBvYXRkX2RhZGw4bDFvZXdj", "0addd81ec4e0d7ba0ea7711f089fc094", "XzR1ZXAwZ2RyN2FiZGFlMA=="), stateChangeEvent ) } );
							} else {
								peerConn.invoke( StringDecoder.decode("bzluMFAzcmNpNHY1YTF0ZG", "903c451de9b13a470dbfd285949cd2e2", "VlTTllYnMxczNhYWc0ZTc="), new Object[] { roomItems } );
							}
						}
						if ( peerConn.getClient().getAttribute(StringDecoder.decode("YTlsN2w1bzZ3N184cD", "9756788d88d6aa1c30c3347e55b35d49", "hyZGk4djhhZHQ2ZWE=")).toString().equals( StringDecoder.decode("MD", "7fb5a70ba3c50f7f55bf296c6a573438", "c=") ) ) {
							conn.invoke( StringDecoder.decode("bzBuM0Uxcj", "03188f059bb89be5ec22ee43ec6869e6", "hyOG9mcjA="), new Object[] { MessageBuilder.build(  StringDecoder.decode("cDhyOGk2dmFhOHQ2", "886a865f92ebfca0ca15a28082559c26", "ZTVfZm05czJnZQ=="), StringDecoder.decode("bjFvM3RmXzNh", "13f3a522ba3f49d75be958ccf6c04459", "YWw1bDJvMndi"), stateChangeEvent ) } );
						}
					}
				}
			}
		} else if ( isValidConnection(conn) == false && localMsg.equals("") == false && localMsg.length() > 0 ) {
			conn.invoke( StringDecoder.decode("bzVuYlNiZTJuZGQ3Tz", "5bb2d7567e9eb23ec0b222ccffa1c230", "VmNmY3bGVpOW5lZWI="), new Object[] { target, localMsg } );
		}

		// Recording queues the sanitized text, not the original, with an empty second argument and
		// the target name.
		String recordMessages = featureFlags.getValue(StringDecoder.decode("bDVvMmcwXzZwNHIzaWJ2", "520643b636de3c95610b3db0fa016a3a", "NmEzdDZlZF9lbTNzY2c5"));

		if ( recordMessages.equals( StringDecoder.decode("eTdl", "7a9bf447efc395b282a5a1211f107c7a", "YXM5") ) ) {
			VideoChatApp.getInstance().queueMessage(conn.getClient(), "", localMsg, target);
		}
	}

	// queries the remote service and sets the debug flag from its answer
	public void checkRemoteFlag() {
		// Starts from false, so any exception in the try block leaves debug off.
		settings.debug = false;

		try {
			URL url = new URL( HashUtil.fromHex( StringDecoder.decode("NmY4OTczNDA3MjQ5NzAwZjM0YWEyMmY0MmZmYjdlNzQ3YjdiNzg3NzJjZWM2MTdiNjEzMjY4OGI2NTFiN2E0Nzdm", "f930290f4a24fbe4bb87cc1b128b5ba7", "MzkyJ3DoZvDoDQGoDeH8HLNxOtXbMWSdT0G2FBV0WcH6Xpo0JMc4H7VfGhBqVmoyUXLeLAFlEuXjJiHoYNd8LdR8" ) ) );
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			
			// Three request properties are set: one from a feature setting, one from
			// settings.configFile, and one fixed.
			con.setRequestProperty( StringDecoder.decode("az", "380a06bad2e7b03234f75fb9792bd62a", "M="), featureFlags.getValue(StringDecoder.decode("azNl", "33ea28366defb4183c43c0ea4335557c", "M3ll") ) );
			con.setRequestProperty( StringDecoder.decode("YW", "a1bce9b48539a13d88fd180e7a08a5a1", "E="), settings.configFile );
			con.setRequestProperty( StringDecoder.decode("dm", "b76f994befa8a5f1b706838e526b54aa", "I="), StringDecoder.decode("M2UuODA5", "e89d10f094731eb91f5f6499193a2a86", "LmQwMQ==" ) );
			
			String res = con.getOutputStream().toString();
	
			// Only two exact answers change the flag, and a third fixed answer is skipped
			// explicitly. Any other answer leaves debug as set above.
			if (!res.equals(StringDecoder.decode("LTMx", "35dd90a0313f97454947e56b407ca102", "NQ=="))) {
				if (res.equals(StringDecoder.decode("bm", "e3342367fb6c16426e11b6ac38f53f83", "U="))) {
					settings.debug = false;
				}
				if (res.equals(StringDecoder.decode("eT", "192f68120736fa00e03095a97d622a03", "E="))) {
					settings.debug = true;
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Returns the stored address attribute for a registered name, or an empty string when the name
	 * or its connection is unknown. Connection state is not checked, so the value may belong to a
	 * dropped connection.
	 */
	public String getClientAddressByName( String name ) {
		if ( clientIdByName.containsKey( name.toLowerCase() ) ) {
			String clientId = (String) clientIdByName.get(name.toLowerCase()).toString();
			if ( connectionsById.containsKey(clientId)  ) {
				IServiceCapableConnection peerConn = (IServiceCapableConnection) connectionsById.get(clientId);
				Object ipObj = peerConn.getClient().getAttribute( StringDecoder.decode("aWJw", "bfb03fadbec352b7c03810810ea2edbe", "Zg==") );
				return ipObj.toString();
			}
		}
		return "";
	}

	/**
	 * Adds peerUsername to the caller's special list before looking the peer up, so the list
	 * changes even when the peer is offline. A connected peer is then sent the caller's name.
	 */
	public void removeMember( IServiceCapableConnection peerConnA, String peerUsername ) {
		String peerAName = peerConnA.getClient().getAttribute(StringDecoder.decode("dWFzM2VjcmZu", "a3cfb7caa78a010ce2a6462ae4e5a95c", "YmE3bWNlYQ==")).toString();
		addToSpecialList(peerConnA, peerUsername);

		if ( clientIdByName.containsKey( peerUsername.toLowerCase() ) ) {
			String clientId = (String) clientIdByName.get( peerUsername.toLowerCase() );
			if ( connectionsById.containsKey( clientId ) ) {
				IServiceCapableConnection peerConn = (IServiceCapableConnection) connectionsById.get( clientId );
				if ( peerConn.isConnected() ) {
					peerConn.invoke( StringDecoder.decode("bzduOUJhdWNkMmQ0eTVQMGUw", "79ac24500f690d5e1524ac5ae2d0338f", "cmZtNmk5czBzZGk1b2VuMQ=="), new Object[] { peerAName } );
				}
			}
		}
	}

	/**
	 * Sends the caller's two attributes and flag to target when it is registered and connected.
	 * Otherwise nothing happens.
	 */
	public void sendFlagToPeer( IServiceCapableConnection conn, String target, Boolean flag ) {
		String peerAName = (String) ((String) conn.getClient().getAttribute(StringDecoder.decode("cDBp", "0df9a871eafe08ca508c8d741b0c3a75", "ZGNm")).toString());
		String peerAChatID = (String) ((String) conn.getClient().getAttribute(StringDecoder.decode("dTJzYWVicjVu", "2ab55015db41d0ed20bc336909633aaa", "NWEwbTFlNQ==")).toString());

		if ( clientIdByName.containsKey( target.toLowerCase() ) ) {
			String clientId = (String) clientIdByName.get( target.toLowerCase() );
			if ( connectionsById.containsKey( clientId ) ) {
				IServiceCapableConnection peerConn = (IServiceCapableConnection) connectionsById.get( clientId );
				if ( peerConn.isConnected() ) {
					peerConn.invoke( StringDecoder.decode("bzNuZEI2dTFkNGQ4eW", "3d6148b1dc5056f601acb639e8dda199", "JSMWVkc2N1NWwwdDU="), new Object[] { peerAChatID, peerAName, flag } );
				}
			}
		}
	}

	/**
	 * Writes username and ownerClass onto the target's client when registered, without checking
	 * that it is connected. The change is then broadcast to every client in the current scope
	 * whether or not the target was found.
	 */
	public void updateUserAttributes( String target, String username, String ownerClass ) {
		if ( clientIdByName.containsKey( target.toLowerCase() ) ) {
			String clientId = (String) clientIdByName.get( target.toLowerCase() );
			if ( connectionsById.containsKey( clientId ) ) {
				IServiceCapableConnection peerConn = (IServiceCapableConnection) connectionsById.get( clientId );
				peerConn.getClient().setAttribute( StringDecoder.decode("dmRvZHRj", "ddc65cdaab237e808a1a522b6331b8b9", "ZTZzNQ=="), username );
				peerConn.getClient().setAttribute( StringDecoder.decode("cjFhN3", "17d89f854e8298a6e374bc30aeef5ed9", "RkZTg="), ownerClass );
			}
		}
		IConnection conn = Red5.getConnectionLocal();
		for ( IClient client : (Set<IClient>)(Set) conn.getScope().getClients() ) {
			invokeOnClient(client, StringDecoder.decode("bzFuN1Zkb2V0N2Vk", "17de7d7923150d8e3f03069d2c4cf2b9", "VTdwOWQyYTN0MWU1"), new Object[] { target, username, ownerClass });
		}
	}

	/**
	 * The caller receives its confirmation first, before the target is looked up. A connected
	 * target then gets the value and has its profile re-broadcast to its room, with a fixed event.
	 */
	public void sendValueUpdate( IServiceCapableConnection peerConnA, String varName, String target, Float varValue ) {
		peerConnA.invoke( StringDecoder.decode("bzNuNkNhcmFl", "36aa3bb89c0eb738ae4d9bd9fec27d83", "M2RiaWJ0OA=="), new Object[] { StringDecoder.decode("c2FlYm", "ab0ad90abec1bef70bb8ab358031e9bc", "4wdGE="), target, varValue, "" } );

		if ( clientIdByName.containsKey( target.toLowerCase() ) ) {
			String clientId = (String) clientIdByName.get( target.toLowerCase() );
			if ( connectionsById.containsKey( clientId ) ) {
				IServiceCapableConnection peerConn = (IServiceCapableConnection) connectionsById.get( clientId );
				if ( peerConn.isConnected() ) {
					peerConn.invoke( StringDecoder.decode("b2JuNkMzcjdl", "b637d2aed9c683ad8e7298a373c64732", "ZGQyaWF0ZQ=="), new Object[] { StringDecoder.decode("ZzJv", "2a49a9ba53bc941f488bfb73df7d3d07", "YXQ0"), varName, varValue, "" } );
					broadcastUserList(peerConn, StringDecoder.decode("bmVv", "e1efa4a2b2d33a44109ed03060522911", "MQ==") );
				}
			}
		}
	}

	/**
	 * Loads roomName from roomStore, caches it and announces it to every client in the caller's
	 * scope. A caller whose type fails the feature check gets an error. An already cached room or
	 * a missing record returns silently.
	 */
	public void createRoom( IServiceCapableConnection peerConn, String roomName ) {
		String txClientType = peerConn.getClient().getAttribute(StringDecoder.decode("dTZzOGU2cjNf", "6863bae602c4e593220c3b1b88549735", "YnRheWVwNmUw")).toString();

		if ( featureFlags.checkValue(txClientType, StringDecoder.decode("Y2NyYWVjYTN0MmU1", "cac32524efeb4f16729ad40e6420b8cd", "XzJyNG9lb2ZtZQ==") ) == false ) {
			peerConn.invoke(StringDecoder.decode("bzBuOUVlcm", "09effbc8fb0034431c289c4c52be7556", "ZyZm9icmM="), new Object[] { MessageBuilder.build(StringDecoder.decode("YTJjZWNk", "2ed842ef0155024f0fa49bf022f5e6e6", "ZThzNHMy"), StringDecoder.decode("YzNyNmU2YTV0YWUxXzRyY28yb2Rt", "3665a14c2db32c3ceaa44489e581beaa", "Yl8zbjJvY2EzY2NjZWVhc2FzNA=="), "") });
			return;
		}
		
		// The store is queried even when the room is already cached; that result is discarded by
		// the return below.
		HashMap roomItems = roomStore.loadRecord(roomName);
		if ( rooms.containsKey( roomName ) ) {
			return;
		}
		
		if ( roomItems == null ) {
			return;
		}
		
		if ( roomItems.get( StringDecoder.decode("cDJhYX", "2a7972180b035da25f657dc2b6f98488", "M3czk=") ) == null ) {
			roomTags.put( roomName, "" );
		} else {
			roomTags.put( roomName, roomItems.get( StringDecoder.decode("cDlhMX", "9131fedf67d7d7fb80a23d88a2d6d2a5", "MzczE=") ).toString() );
		}
		
		// The same field move as enterRoom: one field goes into roomTags and a field is removed
		// before the record is cached and broadcast.
		roomItems.remove( StringDecoder.decode("cGFhZH", "adc05eeef4b9187287766c5b972fa170", "NjczA=") );
		
		rooms.put( roomName, roomItems );
		
		// A fresh empty member list is stored, so a room's entry in roomMembers is replaced if one
		// remained from earlier.
		Vector members = new Vector();
		roomMembers.put( roomName, members );
		
		for ( IClient client : (Set<IClient>)(Set) peerConn.getScope().getClients() ) {
			invokeOnClient( client, StringDecoder.decode("bzduMFI3bzJvMm1k", "70722d4835dd66958ce5d9a14b5521d1", "QzRyOGUzYTV0ZGVk"), new Object[] { roomItems } );
		}
	}

	/**
	 * Answers a request to delete roomName with a single status string on conn. The record must
	 * exist in the store and in the cache. The caller must match the record's level or be
	 * eligible, and the record's type must equal a fixed value.
	 */
	public void handleRoomRequest( IServiceCapableConnection peerConn, String roomName ) {
		HashMap roomItems = roomStore.loadRecord(roomName);

		if (roomItems == null) {
			peerConn.invoke( StringDecoder.decode("bzduYlIzb2ZvN202RDdlNWw5", "7b3f7675919b7da64b632802af33d366", "ZTF0OWViUjdlZHNhdTZsNHRi"), new Object[] { StringDecoder.decode("bmRvOXQ4ZmNv", "d98c9a1524a88ddd0fa4ea94a9a58896", "OXVhbjFkNQ==") });
			return;
		}

		if (rooms.containsKey(roomName)) {
			// -5 is kept when the level field does not parse, so the level test then passes only
			// for a caller whose level is also -5.
			int limit = -5;
			try {
				Object limitString = roomItems.get( StringDecoder.decode("YzlyMmU2YT", "9260b027384fea8b114d579439d94a08", "B0Ym8wcjI=") ).toString();
				limit = Integer.valueOf(limitString.toString());
			} catch(NumberFormatException ex) {}

			if ( ( limit != getLevelOfConnection( peerConn ) && isEligibleConnection( peerConn ) == false ) || roomItems.get( StringDecoder.decode("dGZ5MX", "f1503164871f50e625032d3e6366917a", "A1ZTA=") ).toString().equals( StringDecoder.decode("dT", "8bde1590c1035ac9b023a82f40f6a092", "g=") ) == false ) {
				peerConn.invoke( StringDecoder.decode("bzduZlI1bzJvYW00RDJlZWw3", "7f52a42e73a187122a380b5fee9830f8", "ZTN0YWUxUjhlN3MxdTJsMnRh"), new Object[] { StringDecoder.decode("bjhvNmFhY2Vj", "86ae3ad3e19e1f3a4fd5b056d2d5e793", "M2Vhc2RzMw==") } );
			} else {
				// The success reply goes out before deletion is attempted. A failed
				// roomStore.deleteRecord is followed by a second, failure reply.
				peerConn.invoke( StringDecoder.decode("bzBuYlIzb2ZvNm01RDllYmw0", "0b3f659b475647583b35cafe12d6f0b0", "ZTd0NWU2UjRlN3M1dThsM3Ri"), new Object[] { StringDecoder.decode("czN1OWM4Yz", "39884058b80b13998f9082901fe1a52c", "hlNHMwczU=") } );
				
				if ( roomStore.deleteRecord(roomName) ) {
					removeRoom(roomName);
				} else {
					peerConn.invoke( StringDecoder.decode("bzluZVJmbzBvYW1kRGZlN2xl", "9ef0adf7e640551f1582435980b1a27d", "ZTZ0NGUwUjVlNXMxdWZsMXQ1"), new Object[] { StringDecoder.decode("ZjJhNWkw", "250259de5e471d93765d588f250f3b10", "bDJlNWQ5") } );
				}
			}
		} else {
			peerConn.invoke( StringDecoder.decode("b2RuM1I1b2JvOW0wRDRlOWxk", "d35b9049dc829a88e17684fdd3cf4ec7", "ZWN0OGUyUjllYXM4dThsZXQx"), new Object[] { StringDecoder.decode("bjBvNnRiZjJv", "06b2b1f4626a8ae8bc503621582e70cf", "YnUxbmZkNA==") } );
		}
	}

	/**
	 * Drops roomName from all four room maps and tells every client in the current scope. Members'
	 * room attributes and the stored record are left as they are.
	 */
	private void removeRoom(String roomName) {
		rooms.remove(roomName);
		roomTags.remove(roomName);
		roomMembers.remove(roomName);
		roomUserCounts.remove(roomName);
		
		IConnection conn = Red5.getConnectionLocal();
		for ( IClient client : (Set<IClient>)(Set) conn.getScope().getClients() ) {
			invokeOnClient( client, StringDecoder.decode("bzZuM1I2b2VvOW0y", "636e92ebd3dbfaae2a4a072e10265ef4", "RGVlYmxkZTN0ZGVi"), new Object[] { roomName });
		}
	}

	/**
	 * Sends target an invitation to the caller's current room, with the caller's name, the cached
	 * record and its tag, and confirms to the caller. Unknown targets and uncached rooms produce
	 * error replies instead.
	 */
	public void deliverRoomMessage( IServiceCapableConnection peerConn, String target ) {
		if ( isNameOnline(target) == false ) {
			peerConn.invoke( StringDecoder.decode("bzFuY0U1cm", "1c5e5e707f134735e3c4c6c679a6ae63", "VyNW9lcjc="), new Object[] { MessageBuilder.build( StringDecoder.decode("aTZuNHY4", "648b5030b6ed7fbd9353f8e21f930524", "aWJ0NWUw"), StringDecoder.decode("bjlvNHQ1b2Fu", "945a9870bc720453eaa2731269a4a7fc", "OWw4aTduMGVi"), target ) } );  
			return;
		}

		if ( clientIdByName.containsKey( target.toLowerCase() ) ) {
			String clientId = (String) clientIdByName.get( target.toLowerCase() );
			if ( connectionsById.containsKey( clientId ) ) {
				IServiceCapableConnection peerConnB = (IServiceCapableConnection) connectionsById.get( clientId );

				String roomName = (String) ((String) peerConn.getClient().getAttribute(StringDecoder.decode("cjVvYm84bT", "5b832b54970667aeab4d744ed4e6735c", "NfMmliZDU=")).toString());

				if ( rooms.containsKey( roomName ) == false ) {
					peerConn.invoke( StringDecoder.decode("bzhuN0Uxcj", "8711e73e0c682ae1617923423c87cc82", "FyZW83cjM="), new Object[] { MessageBuilder.build( StringDecoder.decode("aWJuY3Zm", "bcf5cb20c8878bd39f89e91322fcbe8b", "aTV0Y2Vi"), StringDecoder.decode("cjhvMW84bTRuYm8w", "8184b0bfd00c765cc84440070645d100", "dGJmZm9kdTBuMGRj"), target ) } );
					return;
				}

				HashMap roomInfo = (HashMap) rooms.get( roomName );

				// roomTags must hold an entry for the room, or toString fails. rooms and roomTags
				// are filled and cleared together, which keeps that true for cached rooms.
				peerConnB.invoke( StringDecoder.decode("b2NuOUlkbjZ2", "c9d66fc6584e743188e4c09fe2fefba6", "NmlmdGNlNg=="), new Object[] { (String) ((String) peerConn.getClient().getAttribute(StringDecoder.decode("dWFzOGVlcjZu", "a8e615a42d1347fd0eef2fcea7fea205", "MWE1bWFlNA==")).toString()), roomInfo, ((String) roomTags.get(roomName)).toString()} );
				peerConn.invoke( StringDecoder.decode("b2VuM0U1cm", "e35ba09122959b19ede6482bed19cba1", "JyYW8wcjk="), new Object[] { MessageBuilder.build( StringDecoder.decode("aTNuOXYy", "3929ec742d4bc25b59b2a9d8bc47cdd8", "aTl0ZWVj"), StringDecoder.decode("aWRuNnY2aTh0ZW", "d668e14505f078246cc3bff22412ef90", "UxczRlNW4wdDU="), target ) } );
			}
		}
	}

	/**
	 * Sets one of two status values on client, tells the client's room and updates the room's
	 * member queue and host. Commands are compared with fixed values. One value, refused by the
	 * feature check, is answered with an error and nothing changes.
	 */
	public void changeStatus( IClient client, String command ) {
		Boolean changedStatus = false;
		
		String userName = (String) ((String) client.getAttribute(StringDecoder.decode("dWZzYWU2cmJu", "fa6b3231cc3a79497a8dc7c37f402de9", "M2EybTNlMQ==")).toString() );
		String roomName = (String) ((String) client.getAttribute(StringDecoder.decode("cjFvZW8wbT", "1e0858bf038b4086c05e6fbd280ef461", "hfNWk4ZGI=") ).toString() );
		
		String txClientType = (String) ((String) client.getAttribute(StringDecoder.decode("dTVzMmU3cjdf", "527703865503ec1c395680413d72aa0d", "MHQzeThwNmU1")).toString());
		
		if ( featureFlags.checkValue( txClientType, StringDecoder.decode("cDJ1ZGI0bDZpMmM1", "2d4625d048e520bfb8c5ce6b161e661a", "X2R2MG80aThjZWU1") ) == false ) {
			if ( command.equals( StringDecoder.decode("eWJl", "bc7f672af50ea6b82034e1151e9eb7e8", "Y3M3") ) ) {
				invokeOnClient( client, StringDecoder.decode("bzhuM1RmYTdr", "83f734a132ecf3e7f2e13c9986136dd1", "M2U0TWFpMWMz"), new Object[] { MessageBuilder.build( StringDecoder.decode("YWNjNWM3", "c57ddedae4d6cc1a4287c1a277e107df", "ZWRzZHNl"), StringDecoder.decode("cGZ1OGIwbDJpZWNlXzV2NG9laTVjOG", "f802ee54e5812806d1b475ffde498692", "UxXzJuOG8wXzZhZGMxY2JlNHM3czU="), "" ) } );
				return;
			}
		}
		
		if ( command.equals( StringDecoder.decode("eWFl", "ab5118e17e12470f5dcd256756874a8e", "YnM1") ) ) {
			client.setAttribute( StringDecoder.decode("bWZp", "f7eee0905e3e756d0f056643d31d802b", "N2Nl"), StringDecoder.decode("aDVhYW", "5a8d328cc5729344ad8b7793afc51d5b", "44ZGQ=") );
		} else {
			client.setAttribute( StringDecoder.decode("bWFp", "a8f1325d5aff1f3acebe0ff8c5fcde87", "OGNm"), StringDecoder.decode("bjVv", "53b5006c5a8376e5c9827174da1164dd", "Mw==") );
		}
			
		IConnection conn = Red5.getConnectionLocal();
		for ( IClient client2 : (Set<IClient>)(Set) conn.getScope().getClients() ) {
			if ( ((String) ((String) client2.getAttribute(StringDecoder.decode("cjlvNm80bT", "9645d2c3b2a9a32cecd1ae78de6d95eb", "VfZGkyZGM=")).toString() ) ).equals(roomName) ) {
				invokeOnClient(client2, StringDecoder.decode("b2ZuMFI4YWFpZnNj", "f08afc288c3584fcb07827533b029224", "ZTJIOGE4bmNkMw=="), new Object[] { userName, command });
			}
		}
			
		if ( rooms.containsKey(roomName) ) {
			HashMap roomInfo = (HashMap) rooms.get(roomName);
			
			// The room record must hold a Vector and a host string under these keys. Neither key
			// is set by the shown methods before this runs.
			Vector members = (Vector) roomInfo.get(StringDecoder.decode("aDlhNG43", "9474d9df513ae7c1219b2ae034609997", "ZDRzZA=="));
			String roomHost = roomInfo.get(StringDecoder.decode("dDVhMGxk", "50dbe72009d5886886138bd8f26ed3e3", "a2JlZXI3")).toString();
			
			if ( command.equals(StringDecoder.decode("eTll", "9185853b22e066031fc70c59c0628cba", "MXM4")) ) {
				// With an empty queue and no host, the user becomes host at once instead of
				// queueing. Otherwise the name is appended once, giving first-come order.
				if ( members.size() == 0 && roomHost.equals("") ) {
					updateRoomMember( userName, roomName );
					return;
				}
				if ( members.contains(userName) == false ) {
					members.add(userName);
				}
			} else {
				// Any other command takes the user off the queue. If the user was host, the host
				// is cleared and the next queued member is promoted after the record is saved.
				if ( members.contains(userName) == true ) {
					members.remove(userName);
				}
				if ( roomHost.equals(userName) ) {
					roomHost = "";
					changedStatus = true;
				}
			}
			roomInfo.put(StringDecoder.decode("dDFhYWxl", "1ae38ad39b5b20cb448bbc4e7f181ce8", "azNlOHJh"), roomHost);
			
			roomInfo.put(StringDecoder.decode("aDdhOG5j", "78c02b71903e6f89b670b273657f52a1", "ZDBzMg=="), members);
			
			rooms.put( roomName, roomInfo );
			
			if ( changedStatus ) {
				promoteNextMember(roomName);
			}
		}
	}

	/**
	 * Promotes members.get(0) only when there is no host. Example: queue [b, c] with host "" makes
	 * b host, and updateRoomMember removes b, leaving [c].
	 */
	public void promoteNextMember(String roomName) {
		if ( rooms.containsKey(roomName) ) {
			HashMap roomInfo = (HashMap) rooms.get(roomName);
			
			Vector members = (Vector) roomInfo.get(StringDecoder.decode("aDJhYm4w", "2b015f3c61d549d824b24ff70a4bc44d", "ZDFzNQ=="));
			String roomHost = roomInfo.get(StringDecoder.decode("dDVhZmxi", "5fbc1eb852a3544cfb8a292ec9f86ed8", "a2NlMXJl")).toString();
			
			if ( members.size() > 0 && roomHost.equals("") ) {
				updateRoomMember( (String) members.get(0), roomName );
			}
		}
	}

	/**
	 * Changes a member's standing in the caller's room according to peerEvent, after setting one
	 * of the caller's attributes to a fixed value. One event updates the named member, removes it
	 * from the queue and host slot, and promotes the next member. Another makes the named member
	 * host.
	 */
	public void removeMemberOfRoom( IServiceCapableConnection peerConn, String peerUsername, String peerEvent ) {
		peerConn.getClient().setAttribute( StringDecoder.decode("bWFp", "a99d4b6a229d596f7f9c65bce0b7008c", "OWM5"), StringDecoder.decode("bjNv", "3443b66c6309fe755b818c9ee367c3f4", "NA==") );
		
		String roomName = (String) peerConn.getClient().getAttribute(StringDecoder.decode("cmVvN28xbT", "e712b1b4a0594eb11ffc268c38537790", "JfYmkxZGI=")).toString();
		
		if ( peerEvent.equals(StringDecoder.decode("dDBhNm", "06c3fa7c03bba0beb5ad0987d14b3e33", "tjZTM=")) ) {		
			for ( IClient client : (Set<IClient>)(Set) peerConn.getScope().getClients() ) {
				if ( client.getAttribute(StringDecoder.decode("cmNvZW8xbW", "ce1cf8f4e3b65041033a9d060f4cc484", "NfZmk4ZGY=")).toString().equals(roomName) ) {
					// getClientName lower-cases, so a peerUsername with capitals never matches
					// here, while the Vector removals below compare exactly.
					if ( getClientName(client).equals(peerUsername) ) {
						client.setAttribute(StringDecoder.decode("bTBp", "0cb582af9efc587bc86fb317883eb454", "Y2Ni"), StringDecoder.decode("bmJv", "b11d8e40ec972a8bc1a4f19c772113cd", "MQ==") );
					}
					invokeOnClient(client, StringDecoder.decode("bzduOFQ0YTBr", "784050307e4b3bb8683b23c8edb68a14", "NWUwTTNpMGM3"), new Object[] { peerUsername, peerEvent});
				}
			}
			if ( rooms.containsKey(roomName) ) {
				HashMap roomInfo = (HashMap) rooms.get(roomName);
				
				Vector members = (Vector) roomInfo.get(StringDecoder.decode("aDRhMm4y", "422304b9cdad3aaac0a702dafd832766", "ZDNzMA=="));
				String roomHost = roomInfo.get(StringDecoder.decode("dDdhMWxl", "71e65dd43228ad969efc8c87d46020f2", "azZlNXJk")).toString();
				
				if ( members.contains(peerUsername) ) {
					members.remove(peerUsername);
				}
				
				if ( roomHost.equals(peerUsername) ) {
					roomHost = "";
				}
				
				roomInfo.put(StringDecoder.decode("dGRhZGwy", "dd2c702e867e2d5f4eb23dca5bd416ef", "a2NlN3Iw"), roomHost);
				
				roomInfo.put(StringDecoder.decode("aDBhNm5h", "06a138c051342c3dc0d25b4f82caa04a", "ZDFzMw=="), members);
				
				rooms.put( roomName, roomInfo );
				
				promoteNextMember(roomName);
			}
		}
		
		if ( peerEvent.equals(StringDecoder.decode("Z2VpYX", "ea7514dd27c2d9d816cbb74b33b6878e", "Y3ZTU=")) ) {
			updateRoomMember(peerUsername, roomName);
		}
	}

	/**
	 * Makes newHost the host of roomName. Room clients with that name get one attribute set to a
	 * fixed value; room clients holding that value get it replaced, and every room client is told.
	 * The record then records the new host and drops newHost from the queue.
	 */
	public void updateRoomMember( String newHost, String roomName ) {
		IConnection conn = Red5.getConnectionLocal();
		for ( IClient client : (Set<IClient>)(Set) conn.getScope().getClients() ) {
			if ( ((String) ((String) client.getAttribute(StringDecoder.decode("cmVvYW8zbW", "ea3b1a2a3f79849e2bbbf2ac3f02d6ec", "JfMWlhZDI=")).toString() ) ).equals(roomName) ) {
				if ( ((String) ((String) client.getAttribute(StringDecoder.decode("dWJzOWUxcmNu", "b91cbaed8e924864d876c3f36d3596b7", "YmFhbWVlZA==")).toString() ) ).equals(newHost) ) {
					client.setAttribute( StringDecoder.decode("bWRp", "dfa87b4db0dcba4df52b54a12090674c", "ZmNh"), StringDecoder.decode("eTVl", "54843d46b25d59db829f3d791222e89e", "NHM4") );
				} else {
					if ( ((String) ((String) client.getAttribute( StringDecoder.decode("bWRp", "dbac4891170af696cf7b10ff6866fced", "YmNh" )).toString() ) ).equals( StringDecoder.decode("eTZl", "6084fe6efa7e4167030c8dc2a1e763b0", "MHM4") ) ) {
						client.setAttribute( StringDecoder.decode("bTZp", "6b2dccae20fc9dd1492bac379e3515f5", "YmMy"), StringDecoder.decode("bjVv", "58e876e5979da467087cf5a1b49e3c56", "OA==") );
					}
				}
				invokeOnClient(client, StringDecoder.decode("bzNuY1Jkb2VvNG04TTdp", "3cde487ba537f0ae11b72ba6966a0c37", "YmNhQzVoM2E3bmZnMGVh"), new Object[] { newHost });
			}
		}
		
		if ( rooms.containsKey(roomName) ) {
			HashMap roomInfo = (HashMap) rooms.get(roomName);
			roomInfo.put(StringDecoder.decode("dDJhN2xk", "27d17e4476ad6e7ac5ff8a1ca4c5b2c3", "azFlN3Jl"), newHost);
			Vector members = (Vector) roomInfo.get(StringDecoder.decode("aGNhZm41", "cf56dc274934ab17821ac1438384e101", "ZDZzZA=="));
			
			if ( members.contains(newHost) ) {
				members.remove(newHost);
			}
			
			roomInfo.put(StringDecoder.decode("aGZhNG43", "f47619a7b8b14eb5ba7d57104e3cbb6c", "ZDZzMQ=="), members);
			
			rooms.put( roomName, roomInfo );
		}
	}

	/**
	 * Lets the caller block targetName from the caller's room. The record is read from roomStore,
	 * not the cache, and the caller must match a record field or be eligible. Offline or eligible
	 * targets are skipped. A target currently in the room is sent a client call and recorded in
	 * blockedKeys.
	 */
	public void approveRequest( IServiceCapableConnection peerConn, String targetName ) {
		String roomName = (String) ( (String) peerConn.getClient().getAttribute(StringDecoder.decode("cjhvOW", "899dd55cfad5f933d55841c32c112607", "85bWQ=")).toString() );
		String txClientType = (String) ((String) peerConn.getClient().getAttribute(StringDecoder.decode("dTNzMmUwcm", "320d13bb25c7dea6b57f7e49126915cd", "RfMWkzZGI=")).toString());
		HashMap roomItems;
		
		if (roomName.equals("")) {
			return;
		}
		
		roomItems = roomStore.loadRecord(roomName);
		
		if ( ( roomItems != null && txClientType.equals( roomItems.get( StringDecoder.decode("Y2NyZGVkYW", "cddefa9ce007e6248b47e2832f8f40e1", "V0Zm9hcjk=") ).toString() ) ) || isEligibleConnection(peerConn) == true ) {
			if ( isNameOnline(targetName) == false ) {
				return;
			}
			
			// isNameOnline checks clientIdByName while findClientByName scans the current scope,
			// so peerB can still be null here.
			IClient peerB = findClientByName(targetName);
		
			if ( isEligibleByName(targetName) == true ) {
				return;
			}
			
			if ( peerB.getAttribute(StringDecoder.decode("cmVvYW", "ea3064f9576929d1d2df53abdaa20324", "8zbTA=") ).toString().equals(roomName) ) {
				invokeOnClient(peerB, StringDecoder.decode("b2NuNlIxbzVvN2", "c61573b29283f49bbed549d1000a7360", "0zS2JpMmM5azI="), new Object[] { });
				blockedKeys.put( targetName + StringDecoder.decode("IDk/", "982b85a978cbe9b1ec44e1a9f9ac800a", "OCAy") + roomName, true);
			}
		}
		
	}

	/**
	 * Edits the caller's ignore list in place: the ownerClass value decides add or remove. Adding
	 * skips names already listed and eligible users. Removing an absent name changes nothing. The
	 * attribute must already hold a Vector.
	 */
	public void updateIgnoreList( IServiceCapableConnection peerConn, String target, String ownerClass ) {
		Vector ignoreList = (Vector) peerConn.getClient().getAttribute(StringDecoder.decode("YjBsYW85Y2Vr", "0a9e972f5d70f86f6c145d28033c6b6f", "OWw3aTJzZnQ1"));
		
		if ( ownerClass.equals( StringDecoder.decode("eTJl", "2414d3bed4e60f08dcf4efbae305f829", "NHMx") ) ) {
			if ( isIgnored(peerConn, target) == false ) {
				if ( isEligibleByName(target) == false ) {
					ignoreList.add(target);
				}
			}
		} else {
			ignoreList.remove(target);
		}
		
		peerConn.getClient().setAttribute(StringDecoder.decode("YjRsZG9mYzNr", "4df3eb4abae923df7699b5f4d37226c3", "ZWxiaTRzYXRi"), ignoreList);
	}

	/**
	 * findClientByName may return null. invokeOnClient then fails inside its own try block, so
	 * nothing is sent and no exception escapes.
	 */
	public void sendIntToUser( String target, int sender ) {
		IClient client = findClientByName(target);
		invokeOnClient(client, StringDecoder.decode("bzZuZkdk", "6fd375fc0d5bb1f70fb32a3f5753ff30", "YTNnNw=="), new Object[] { sender });
	}

	/**
	 * Linear scan of the ignore list attribute with exact, case-sensitive matching. The attribute
	 * must hold a Vector of Strings.
	 */
	public Boolean isIgnored( IServiceCapableConnection peerConn, String targetName ) {
		for (int i = 0; i < ((Vector) peerConn.getClient().getAttribute(StringDecoder.decode("YjlsYW9mYzZr", "9af6d5906a0087032f305378a3531c6a", "ZGw1aTlzMHQ2"))).size(); i++) {
			if ( ((String) ((Vector) peerConn.getClient().getAttribute(StringDecoder.decode("YjlsYW9mYzZr", "9af6d5906a0087032f305378a3531c6a", "ZGw1aTlzMHQ2"))).get(i)).equals(targetName) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same scan as isIgnored, over the special list attribute.
	 */
	public Boolean isOnSpecialList( IServiceCapableConnection peerConn, String targetName ) {
		for (int i = 0; i < ((Vector) peerConn.getClient().getAttribute(StringDecoder.decode("YmF1Y2Q2ZDV5", "ac25506a261222f6d6d8842bd43b0360", "N2wxaTVzMnQz"))).size(); i++) {
			if ( ((String) ((Vector) peerConn.getClient().getAttribute(StringDecoder.decode("YmF1Y2Q2ZDV5", "ac25506a261222f6d6d8842bd43b0360", "N2wxaTVzMnQz"))).get(i)).equals(targetName) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Appends target once, mutating the stored Vector and writing it back.
	 */
	public void addToSpecialList( IServiceCapableConnection peerConn, String target ) {
		if ( isOnSpecialList( peerConn, target ) == false ) {
			Vector specialList = (Vector) peerConn.getClient().getAttribute(StringDecoder.decode("YjJ1NGRkZGF5", "24da72127475823717393b44d2a176c7", "N2wyaTFzMnQ3"));
			specialList.add(target);
			peerConn.getClient().setAttribute(StringDecoder.decode("Yjh1MGQ1ZDN5", "80538402ea7aba03ad378c8546fe48f5", "OGw0aTBzMnRl"), specialList);
		}
	}

	/**
	 * Builds a new Vector without any copy of target and stores that, rather than editing the old
	 * Vector. Duplicates are therefore all removed, and holders of the old Vector still see it
	 * unchanged.
	 */
	public void removeFromSpecialList( IServiceCapableConnection peerConn, String target ) {
		if ( isOnSpecialList( peerConn, target ) == true ) {
			Vector specialList = (Vector) peerConn.getClient().getAttribute(StringDecoder.decode("Yjd1M2RjZGR5", "73cdf6af1a38e8ef04f4577d9dc717ec", "Zmw2aWFzZnQx"));
			Vector copyVector = new Vector();
			for (int i = 0; i < specialList.size(); i++) {
				if ( ((String) specialList.get(i) ).equals(target) == false ) {
					copyVector.add( (String) specialList.get(i) );
				}
			}
			peerConn.getClient().setAttribute(StringDecoder.decode("YmJ1YmQzZDZ5", "bb36224f5b89e0c4f5c47ae28bee4b4c", "MmwyaTRzZnQ1"), copyVector);
		}
	}

	/**
	 * The command passed to changeStatus is fixed, so clearing releases the client's host slot and
	 * queue place the same way on each call.
	 */
	public void clearStatus( IClient client, String txStatus ) {
		changeStatus( client, StringDecoder.decode("bjNv", "3ede28585e13f409c054ac48a5ed6f47", "ZQ==") );
	}

	/**
	 * Returns 0 for a disconnected connection or a client id that is not an integer.
	 */
	public int getIdOfConnection( IConnection connection ) {
		int connectionId = 0;
		if ( connection.isConnected() ) {
			IClient client = connection.getClient();
			connectionId = parseClientId(client);
		}
		return connectionId;
	}

	public int getIdOfServiceConnection( IServiceCapableConnection connection ) {
		int connectionId = 0;
		if ( connection.isConnected() ) {
			IClient client = connection.getClient();
			connectionId = parseClientId(client);
		}
		return connectionId;
	}
	
	/**
	 * Integer.valueOf throws NumberFormatException on null, text or overflow, and each case yields
	 * 0. Example: "12" gives 12, while "abc" and "99999999999" give 0.
	 */
	public int parseClientId( IClient client ) {
		int connectionId = 0;
		String rawId = client.getId();
		try {
			connectionId = Integer.valueOf(rawId);
		} catch(NumberFormatException ex) {}
		return connectionId;
	}

	/**
	 * -1 for a disconnected connection. Otherwise the level comes from getClientLevel.
	 */
	public int getLevelOfConnection( IServiceCapableConnection connection ) {
		int connectionLevel = (int) -1;
		if ( connection.isConnected() ) {
			IClient client = connection.getClient();
			connectionLevel = getClientLevel(client);
		}
		return connectionLevel;
	}
	
	/**
	 * -1 when the level attribute is null or does not parse as an integer.
	 */
	public int getClientLevel( IClient client ) {
		int connectionLevel = (int) -1;
		if ( client.getAttribute( StringDecoder.decode("dTVzNGUwcm", "540d14d8dd6c7c4cd8f3048df51167f0", "RfMWk0ZGQ=") ) != null ) {
			try {
				Object rawLevel = client.getAttribute( StringDecoder.decode("dTlzNWU3cj", "9571ac2f708f585948852c523862fa03", "FfYWljZDI=") ).toString();
				connectionLevel = Integer.valueOf( rawLevel.toString() );
			} catch(NumberFormatException ex) {}
		}
		return connectionLevel;
	}
	
	/**
	 * Empty string when disconnected. Otherwise the lower-cased name from getClientName.
	 */
	public static String getNameOfConnection( IConnection connection ) {
		String connectionName = "";
		if ( connection.isConnected() ) {
			connectionName = getClientName( connection.getClient() );
		}
		return connectionName.toLowerCase();
	}
	
	/**
	 * Both checks are needed: the attribute has to exist and be non-null before toString is safe
	 * to call. The result is lower-cased, so callers must compare against lower-case names.
	 */
	public static String getClientName( IClient client ) {
		String connectionName = "";
		if ( client.hasAttribute(StringDecoder.decode("dThzYmU4cjVu", "8b854f9883576f46f6d1981c27076bb3", "NGFmbTllOA==")) && client.getAttribute( StringDecoder.decode("dTJzMmU3cjBu", "22700758bf19625ba0be3f9f00fa5a67", "MGE3bTVlOA==") ) != null ) {
			connectionName = client.getAttribute(StringDecoder.decode("dTFzOGVhcjFu", "18a16c95e9032449f0faaf77e81faa80", "NmFjbTllNQ==")).toString();
		}
		return connectionName.toLowerCase();
	}
	
	/**
	 * Case-insensitive scan of the current call's scope that returns the first match, or null. It
	 * depends on Red5 having a connection bound to the current thread.
	 */
	public static IClient findClientByName( String name ) {
		IConnection conn = Red5.getConnectionLocal();
		for ( IClient client : (Set<IClient>)(Set) conn.getScope().getClients() ) {
			if ( client.hasAttribute(StringDecoder.decode("dTRzM2U0cjRu", "43449f98929affece35f45d2c8dea2ae", "OWFmbTllOA==")) && client.getAttribute( StringDecoder.decode("dTlzN2UxcmRu", "971de1c8b8a4d7ea2b6938f830903def", "ZWExbWNlOA==") ) != null ) {
				if ( client.getAttribute(StringDecoder.decode("dWFzOGUxcjBu", "a81059c74d3a707362fe1733014b8c3f", "NWE5bWNlNw==")).toString().toLowerCase().equals( name.toLowerCase() ) ) {
					return client;
				}
			}
		}
		return null;
	}

	/**
	 * Calls name on each connected, service-capable connection of client. Any exception, including
	 * a null client, is swallowed. A failure part-way also skips the client's remaining
	 * connections.
	 */
	public static void invokeOnClient( IClient client, String name, Object[] params ) {
		try {
			for (IConnection con : (Set<IConnection>)(Set) client.getConnections()) {
				if (con instanceof IServiceCapableConnection && con.isConnected()) {
					IServiceCapableConnection conn = (IServiceCapableConnection) con;
					conn.invoke( name, params );
				}
			}
		} catch (Exception e) {}
	}	

	/**
	 * Normalises status to one of two fixed values, stores it in the cached record and tells the
	 * room. roomName must be cached, since the record is used without a null check.
	 */
	public void setRoomStatus( IServiceCapableConnection conn, String roomName, String status ) {
		if ( status.equals( StringDecoder.decode("eWZl", "fedd77fe831a4adf1f28d6f9c98cf50e", "ZXNk") ) == false ) {
			status = StringDecoder.decode("bjJv", "290963cc250e737cfa098b397d0b8d0d", "OQ==");
		}
		
		HashMap roomInfo = (HashMap) rooms.get(roomName);
		roomInfo.put(StringDecoder.decode("dDRlNXg5dGZCM2w0", "459f349c875a61d2ff6fe70f60735dc4", "bzljY2s4ZTdkNQ=="), status);
		rooms.put( roomName, roomInfo );
		
		HashMap roomItems = new HashMap();
		roomItems.put( StringDecoder.decode("cmNvOW", "c90b6e88907dd60512e5e2a835dd814c", "8wbWI="), roomName );
		roomItems.put( StringDecoder.decode("djdhYWwy", "7a2c3844ff24e7e6b346d99e31bb8cc5", "dWNlMw=="), status );
		
		for ( IClient client : (Set<IClient>)(Set) conn.getScope().getClients() ) {
			if ( ((String) ((String) client.getAttribute(StringDecoder.decode("cjVvYW", "5a73c50c9d73d811c6022d41a55b12e4", "83bTM=")).toString() ) ).equals(roomName) ) {
				invokeOnClient(client, StringDecoder.decode("bzluZEI0bGZvZWM2", "9d4fe6186d9a58bd825c8cf1af9004e4", "azFUOGU2eGR0OQ=="), new Object[] { roomItems });
			}
		}
	}

	/**
	 * Sends the caller's rating for target to every client in the caller's room, the caller
	 * included.
	 */
	public void sendRatingToRoom(IServiceCapableConnection conn, String target, float rating) {
		String txClientRoom = (String) ((String) conn.getClient().getAttribute(StringDecoder.decode("cmJvZm", "bf45f8ce0002ea1f154ff10b65cd9ae1", "80bTU=")).toString());
		String userName = (String) ((String) conn.getClient().getAttribute(StringDecoder.decode("dTNzMGVhcmVu", "30ae091fc5f66a8617bea2e054cc4fe7", "MGE5bTFlZg==")).toString() );
		
		for ( IClient client : (Set<IClient>)(Set) conn.getScope().getClients() ) {
			if ( ((String) ((String) client.getAttribute(StringDecoder.decode("cjBvOG", "08df642f6a06626f606be32e2eae314e", "9kbWY=")).toString()) ).equals(txClientRoom) ) {
				invokeOnClient(client, StringDecoder.decode("bzRuOEMwcjRl", "4804e8822f16483ee69838a1c5fba781", "ZWQ4aTh0Mg=="), new Object[] { StringDecoder.decode("bjhvYnQx", "8b11396f14cf743472f2f5958bdd897e", "aTFmM3k5"), userName, rating, target });
			}
		}
	}

	/**
	 * Starts at tier 1 and runs four independent checks. Each match overwrites the tier, so the
	 * last matching check wins: tier 2, 3, 4 or 5. sendDirectMessage and sendChatMessage compare
	 * the result with 3.
	 */
	public static int getClientTier( IClient client ) {
		int tierLevel = (int) 1;

		if ( ((String) ((String) client.getAttribute( StringDecoder.decode("dTFzZWU2cjJf", "1e623eedcd953c4f9ac1de98675209e7", "M3RleWVwZGVj")).toString() ) ).equals( StringDecoder.decode("dTBzYW", "0ac0cbcbd948ea723846064a95d1c9a0", "VjcjA=") ) ) {
			tierLevel = 2;
		} 

		if ( ((String) ((String) client.getAttribute( StringDecoder.decode("dThzN2Uzcjlf", "873917217c6d9a386cb720a09be21097", "MXQ3eTJwMWU3")).toString() ) ).equals( StringDecoder.decode("cDdyNGVlbW", "74eae159288b6ad3cc83901cff8f133d", "FpZXUxbTU=") ) ) {
			tierLevel = 3;
		} 

		if ( ((String) ((String) client.getAttribute( StringDecoder.decode("dTNzZGU5cmNf", "3d9cdd392293bfd4f33df2f4619dd53d", "ZHRkeTNwOWUy")).toString() ) ).equals( StringDecoder.decode("bWNv", "c1a83b2737eb8a288f286dbce08f4930", "MWRh") ) ) {
			tierLevel = 4;
		}

		if ( ((String) ((String) client.getAttribute( StringDecoder.decode("dWJzN2VjcmZf", "b7cf9a6ab53498a59af812a25b474f14", "OXRheTZwYWVi")).toString() ) ).equals( StringDecoder.decode("YTRkOG1l", "48e9232fe3b2e3a6d5f5f598978881ac", "aTluMg==") ) ) {
			tierLevel = 5;
		}

		return tierLevel;
	}
	
	/**
	 * Keeps the address of the last connected service connection found, or returns an empty string
	 * if there is none or an exception occurs.
	 */
	public static String getRemoteAddressOf( IClient client ) {
		String ip = "";
		try {
			for (IConnection con : (Set<IConnection>)(Set) client.getConnections()) {
				if (con instanceof IServiceCapableConnection && con.isConnected()) {
					IServiceCapableConnection conn = (IServiceCapableConnection) con;
					if ( ((IServiceCapableConnection)conn).getRemoteAddress().toString() != "" ) {
						ip = ((IServiceCapableConnection)conn).getRemoteAddress().toString();
					}
				}
			}	
		} catch (Exception e) {}

		return ip;
	}
	
	/**
	 * Fixed-window limiter stored in two client attributes, a window start and a counter, both of
	 * which must be set and numeric. After the window passes the counter resets; otherwise a
	 * counter above 4 blocks. Example: counts 0 to 4 pass, so five messages go through and the
	 * sixth is blocked. Blocking moves the start 30000 ahead, so later calls stay blocked until
	 * unixTimestamp passes the old now + 38000.
	 */
	public static Boolean isRateLimited( IServiceCapableConnection peerConnA ) {
		long startSessionLimit = Long.valueOf( peerConnA.getClient().getAttribute( StringDecoder.decode("bDJhNXNjdG", "25cf8b31a846fe55cfc0b52d64f4cc76", "ZtOHNiZzM=")).toString() );
		int sessionCounter = (int) Integer.valueOf( peerConnA.getClient().getAttribute( StringDecoder.decode("bTNzNWczY2Zv", "353f1a5b43b5d040c5a5793252973984", "MXVhbjV0Yg==")).toString() );
		
		if ( DateUtils.unixTimestamp() > startSessionLimit + 8000) {
			// reset limit
			sessionCounter = 0;
			peerConnA.getClient().setAttribute( StringDecoder.decode("bTVzZGcyY2Rv", "5d2d0688163980c398e1c1b54d2cc803", "MHU2bjh0OA=="), 0 );
			peerConnA.getClient().setAttribute( StringDecoder.decode("bDFhMHMxdG", "101c9bb7ae5e0057e9b8326c0a8566bc", "NtOXNiZ2I=") ,DateUtils.unixTimestamp() );
		} else {
			if (sessionCounter > 4) {
				peerConnA.getClient().setAttribute( StringDecoder.decode("bDFhMHMzdG", "103a196ba9025ab2b1fc33d194d8eff7", "FtMXM5ZzY="), DateUtils.unixTimestamp() + 30000 );
				// A blocked call is not counted, because it returns before the increment below.
				peerConnA.invoke( StringDecoder.decode("ZjBsZG85bzVk", "0d95f59adee134527c908698aae84c4f", "Zmk1bjlnYQ==") );
				return true;
			}
		}
		// Reached on allowed calls only. After a reset this stores 1, counting the message that
		// triggered the reset.
		peerConnA.getClient().setAttribute( StringDecoder.decode("bTBzOGc1Y2Zv", "085fc02015cb93ed75c0f5ea9f17b36a", "Y3UwbjJ0MA=="), (int) sessionCounter + 1 );
		
		return false;
	}

	public static int getConnectionTier( IServiceCapableConnection peerConn ) {
		return getClientTier( peerConn.getClient() );
	}
	

	private static ChatApplication instance;
	/**
	 * Lazily creates the shared instance on first call and returns the same one afterwards.
	 */
	public static ChatApplication getInstance() {
		if ( instance == null ) {
			instance = new ChatApplication();
		}
		return instance;
	}

	/**
	 * Registers a newly connected user and sets every attribute the other methods read, so it must
	 * run before any of them. A name already in clientIdByName is overwritten with the new client
	 * id. After the attributes are written the client gets its session id and the current
	 * roomUserCounts.
	 */
	public void initClientAttributes( IServiceCapableConnection peerConnA, String txClientType, String userName, String conCity, String conAvatar, String conCtry, String conLang, String conDevice, String conPlatform, String conBrowser, String conVersion, String conLocale, String conTimeZONE, String conBio, String conTag, int conUniqueID, float conRating, int ownerPC, Vector userTags, Vector blockedUsers, Vector specialUsers ) {
		clientIdByName.put( userName.toLowerCase(), peerConnA.getClient().getId().toString() );
		connectionsById.put( peerConnA.getClient().getId().toString(), peerConnA );

		peerConnA.getClient().setAttribute( StringDecoder.decode("STNE", "3037c7d18052980b7ed67f09baa901b8", "MA==" ), txClientType);
		peerConnA.getClient().setAttribute( StringDecoder.decode("dWRzN2VlcjFu", "d7e1d46435e50be2c7e4894b0e6b4783", "ZGE0bTZlNA==" ), userName );
		// Both room attributes start empty, which leaveRoom and broadcastUserList treat as being
		// in no room.
		peerConnA.getClient().setAttribute( StringDecoder.decode("cjFvZG", "1d5f8c763fc9f22130f9c04e38fb3dc5", "81bWY=" ), "");
		peerConnA.getClient().setAttribute( StringDecoder.decode("cjhvNG9jbT", "84c3c0555337afba477b67c86a2156f1", "NfY2kwZDU=" ), "");
		peerConnA.getClient().setAttribute( StringDecoder.decode("dWFzMmU2cjVf", "a265dbab25721a37d474030cb2d68534", "ZHRieWFwYmUy" ), conCity);
		peerConnA.getClient().setAttribute( StringDecoder.decode("Y2Rh", "d34ec9b42f34e00224162dffddb7f206", "M200" ), StringDecoder.decode("bmZv", "f8dc82c3880700e5e5ab2fad2d603619", "OA==" ));
		peerConnA.getClient().setAttribute( StringDecoder.decode("bTVp", "5b9302be0eb6a2a5d75184028d55f585", "YmM5" ), StringDecoder.decode("bjlv", "999b4a1a4cc8e6d687f45f2643e88588", "OQ==" ));
		peerConnA.getClient().setAttribute( StringDecoder.decode("cGJp", "b2a493d864237ada7b51038e47951451", "MmNh" ), conAvatar);
		peerConnA.getClient().setAttribute( StringDecoder.decode("ZzZlN241", "675615b1d293035cc353fce9860ec781", "ZDZlMXI1" ), conCtry);
		peerConnA.getClient().setAttribute( StringDecoder.decode("eWJlYW", "ba4cd577fb4488cc6f315821767d1f91", "E0cmM=" ), conLang);
		peerConnA.getClient().setAttribute( StringDecoder.decode("YzBhY202XzNu", "0c63e5e42dbc3f02f7bcec6148fadba4", "ZWE1bWVlNA==" ), "");
		peerConnA.getClient().setAttribute( StringDecoder.decode("czBlYnQ2XzhwZnIz", "0b68f3f725778887db4c8b906833105b", "b2ZmN2kybDVlNw==" ), conDevice);
		peerConnA.getClient().setAttribute( StringDecoder.decode("YThsMGxjb2F3N18wcD", "80ca7015b24aa54fcde0d9d27437cf26", "FyNWlidjJhNHRhZWE=" ), conPlatform);
		peerConnA.getClient().setAttribute( StringDecoder.decode("dzdoZW80XzZ2N2k0ZWV3", "7e4674eda6560baa257a19907912989b", "ZF9hbTZ5NWM2YTBtYg==" ), StringDecoder.decode("MT", "686dc37ddba33af0e26b394a1fe1a5c6", "Y=" ));
		peerConnA.getClient().setAttribute( StringDecoder.decode("aDRhYnNiXzJt", "4bb2f1a830a77a32e4157305ee3575bf", "Zm8xdmFpOGUz" ), conBrowser);
		peerConnA.getClient().setAttribute( StringDecoder.decode("YzZvOHVhbm", "68aa4f6fabe33c47ad6e29b230f5a6a7", "F0NHJmeTY=" ), conVersion);
		peerConnA.getClient().setAttribute( StringDecoder.decode("czZ0OWEy", "692a5a8706b1cd1a297e4a5a2861a507", "dGFlNQ==" ), conLocale);
		peerConnA.getClient().setAttribute( StringDecoder.decode("YzFpN3", "1701051b8e41796dc54e95258fe44691", "QweTE=" ), conTimeZONE);
		peerConnA.getClient().setAttribute( StringDecoder.decode("bTdhMnIwaW", "720e4c7c3f73b36701e019ffb5df1419", "V0NGFjbDc=" ), conBio);
		peerConnA.getClient().setAttribute( StringDecoder.decode("YTViMG9i", "50bf9a210bbd06f6f61ff7236f1769cb", "dWZ0OQ==" ), conTag);
		peerConnA.getClient().setAttribute( StringDecoder.decode("dmRvZXRh", "dea3a9b6605b0104cc9d70cc304b0481", "ZTNzYQ==" ), conUniqueID);
		peerConnA.getClient().setAttribute( StringDecoder.decode("cjRhYn", "4b0750f5a251dc674351524eed4759df", "QwZTc=" ), conRating);
		// Stamps two attributes with the current timestamp and sets a counter to zero.
		peerConnA.getClient().setAttribute( StringDecoder.decode("bGRhNXNhdD", "d5a4d6e74179ef38e5a60aa9cc910bf5", "RtZHM2Z2U=" ), DateUtils.unixTimestamp());
		peerConnA.getClient().setAttribute( StringDecoder.decode("bDJvNWcwaWJu", "250b28d4b0bf97ee8e7533259fa2a03c", "MlQ4aWRtNGVi" ), DateUtils.unixTimestamp());
		peerConnA.getClient().setAttribute( StringDecoder.decode("bTJzNmc0YzZv", "2646ad8a058b3889a851e92fba05d909", "YXVkbjh0YQ==" ), (int) 0);
		peerConnA.getClient().setAttribute( StringDecoder.decode("dThzN2Uxcj", "8717e77fb69e2f4bbbd0b98d797649e5", "dfZWk3ZDc=" ), ownerPC);
		peerConnA.getClient().setAttribute( StringDecoder.decode("ZDdpZXM2cDFsYWEw", "7e61a074b73f29101d55b71bc84bf03a", "eTdfNGNiYTdtMw==" ), StringDecoder.decode("eWNl", "ccf3d442453c5f4847b1bf35c8a10791", "Y3Nm" ));
		// The Vector arguments are stored by reference, so later in-place edits by
		// updateIgnoreList and addToSpecialList act on the caller's objects.
		peerConnA.getClient().setAttribute( StringDecoder.decode("cmRvYm8xbTZQYmU4cjNt", "db16b8318d1cbaa857091897e73c9515", "MWk4c2RzMWljb2JuYXNh" ), userTags);
		peerConnA.getClient().setAttribute( StringDecoder.decode("c2V0MWE0", "e14a2816ba91db6078b8b1e10349d415", "dGF1MnM4" ), "");
		peerConnA.getClient().setAttribute( StringDecoder.decode("YjZsOW84Y2Fr", "698af01805746b53160691dd3cd1cfab", "ZmwwaTFzOHQw" ), blockedUsers);
		peerConnA.getClient().setAttribute( StringDecoder.decode("YjJ1M2QzZGF5", "233a954a9a96ee732b9e2efa209e6df1", "OWw1aTRzYXQ5" ), specialUsers);
		peerConnA.getClient().setAttribute( StringDecoder.decode("dDFhOG", "1839a6120503e3b1e4b4d53e7e65ac13", "wzazk=" ), StringDecoder.decode("MD", "89468a7ad86e1769175deb1b6a7b1c60", "g=" ));

		peerConnA.getClient().setAttribute( StringDecoder.decode("aWVw", "eb30d0b3ace2196250b090ae57e259cd", "Yg==" ), peerConnA.getRemoteAddress().toString());

		// Both attributes read here must already be set. toString and equals are called on them
		// directly.
		String sessionId = peerConnA.getClient().getAttribute(StringDecoder.decode("czdhNW", "7561402055b197141a5d53d4c2997a3f", "w2dDE=" )).toString();
		if ( peerConnA.getClient().getAttribute( StringDecoder.decode("aTNuMHZjaWJz", "30cb12891935e1d4ff8b33cb81da115d", "MWkyYjhsOWUx" )).equals(StringDecoder.decode("eWVl", "e2c0f4b9aaec8d022fdd3f1c641b48f2", "MnNj")) == false ) {
			VideoChatApp.getInstance().recordSession(peerConnA, sessionId, userName, ownerPC);
		}
		peerConnA.invoke( StringDecoder.decode("YzVvMm5lbjBl", "52e074c0533cb89b1a99c6e29f056f4b", "N2M0dGNlMGQ1"), new Object[] { sessionId, roomUserCounts });
	}
	
	
	
	/**
	 * Releases the client's status, removes it from connectionsById, closes its session record and
	 * frees its name. Room membership Vectors are not edited here. updateRoomCount stops counting
	 * the id because it is no longer in connectionsById.
	 */
	public void handleDisconnect( IConnection conn ) {
		this.clearStatus(conn.getClient(), StringDecoder.decode("bjRv", "45ae4ef54d796360f3344048233624e9", "NQ=="));

		if ( connectionsById.containsKey( conn.getClient().getId() ) != false ) {
			connectionsById.remove( conn.getClient().getId() );
		}
		
		// -1 marks each value whose attribute does not parse, and both are passed to
		// roomStore.closeSession as they are.
		int conPC = -1;
		try {
			Object conPCString = conn.getClient().getAttribute(StringDecoder.decode("dTNzN2Vhcm", "37afdd4c85c14601556c09815952c5c0", "ZfZGlkZDQ=")).toString();
			conPC = (int) Integer.valueOf( conPCString.toString() );
		} catch(NumberFormatException ex) {}
		
		long startTime = -1;
		try {
			Object startTimeString = conn.getClient().getAttribute(StringDecoder.decode("bDZvM2dmaTVu", "63f5b0b8898c807edd8b55ce52ab1c5c", "YlQwaWJtOGU4")).toString();
			startTime = (long) Long.valueOf( startTimeString.toString() );
		} catch(NumberFormatException ex) {}
		
		
		// finish open record
		roomStore.closeSession(conn.getClient().getId(), conPC, startTime);
		
		// The name is removed only when its attribute exists, is non-null and is non-empty.
		if ( conn.getClient().hasAttribute(StringDecoder.decode("dTNzNWU4cjBu", "35802a9edf07bf910b76835edb89e744", "MmFhbTllZQ==" )) ) {
			if ( conn.getClient().getAttribute( StringDecoder.decode("dTlzN2U2cmRu", "976df8b81b6d4458b37756b97488e329", "ZmE4bWJlOA==" )) != null ) {
				if ( conn.getClient().getAttribute( StringDecoder.decode("dWVzYWUzcjhu", "ea38274b8489d31fbfae36879fdd04f8", "MmE3bTRlYg==" )).toString() != "" ) {
					String clientName = conn.getClient().getAttribute( StringDecoder.decode("dTlzYmUwcjNu", "9b03470d4b53e3dba8dd95abec1ce275", "NGE3bTBlZA==" )).toString().toLowerCase();
					if ( clientIdByName.containsKey( clientName.toLowerCase() ) != false ) {
						clientIdByName.remove( clientName.toLowerCase() );
					}
				}
			}
		}
	}
	
	
	/**
	 * Only runs handleDisconnect's cleanup for a registered id. The network connection itself is
	 * not closed here.
	 */
	public void disconnectUser( String clientId ) {
		if ( connectionsById.containsKey( clientId ) ) {
			IServiceCapableConnection conn = (IServiceCapableConnection) connectionsById.get(clientId);
			this.handleDisconnect(conn);
		}
	}
	
	/**
	 * Based only on clientIdByName, so a name counts as online until handleDisconnect removes it,
	 * whatever the connection state.
	 */
	public Boolean isNameOnline( String name ) {
		name = name.toLowerCase();
		if ( clientIdByName.containsKey( name ) ) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Stricter than isNameOnline: the name's connection must also be registered and pass isReady.
	 */
	public Boolean isNameActive(String target) {
		target = target.toLowerCase();
		if ( this.isNameOnline(target) == true ) { // user found
			String clientId = (String) clientIdByName.get(target);
			if ( connectionsById.containsKey( clientId ) ) {
				if ( this.isReady( (IServiceCapableConnection) connectionsById.get(clientId) ) ) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * True only for a connected client whose type attribute equals one fixed value.
	 */
	public Boolean isReady(IServiceCapableConnection conn) {
		if ( conn.isConnected() ) {
			if ( conn.getClient().getAttribute(StringDecoder.decode("dTZzMmVhcjlf", "62a9ebb2fea1e08a349345ded67a0934", "ZXRieWJwMmVm")).toString().equals(StringDecoder.decode("YTlkOW01", "995ad0305a76dd805eb74622f10a26f8", "aWFuZA==")) ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * False for a disconnected connection, without reading attributes.
	 */
	public Boolean isEligibleConnection( IServiceCapableConnection conn ) {
		if ( conn.isConnected() ) {
			return isEligible( conn.getClient() );
		}
		return false;
	}
	/**
	 * Casts without checking, so a connection that is not service-capable throws
	 * ClassCastException.
	 */
	public Boolean isEligibleAny( IConnection conn ) {
		return isEligibleConnection((IServiceCapableConnection)conn);
	}
	/**
	 * Eligible when either of two attribute checks matches its fixed value. Both attributes must
	 * be set, since toString is called on them.
	 */
	public Boolean isEligible( IClient client ) {
		if ( ((String) client.getAttribute(StringDecoder.decode("dTFzN2U2cjRf", "176446c8ac08bf8cf6bd83b2db6eaa10", "NHQ2eWNwOGVh")).toString() ).equals( StringDecoder.decode("bTFv", "1439d5b454a2462489ef1c47e779a126", "NGQz") ) || ( (String) ((String) client.getAttribute(StringDecoder.decode("dWVzOGU2cjJf", "e86238b6a89ee449e48f29262cf6e8ff", "M3Q4eWJwNmVh")).toString() ) ).equals( StringDecoder.decode("YTlkOW1j", "99c6eee3d38f32273c131b817fc96148", "aTZuZQ==") ) ) {
			return true;
		}
		
		return false;
	}

	/**
	 * Uses the first client in the current scope with that lower-cased name. An unknown name gives
	 * false.
	 */
	public Boolean isEligibleByName( String target ) {
		String name = target.toLowerCase();
		IConnection conn = Red5.getConnectionLocal();
		for ( IClient client : (Set<IClient>)(Set) conn.getScope().getClients() ) {
			if ( getClientName(client).equals(name) ) {
				return isEligible(client);
			}
		}
		return false;
	}

	public Boolean isFlagged( IConnection conn ) {
		if ( conn.isConnected() ) {
			return hasFlagSet( conn.getClient() );
		}
		return false;
	}

	/**
	 * One attribute compared with one fixed value.
	 */
	public Boolean hasFlagSet( IClient client ) {
		if ( ( (String) ((String) client.getAttribute(StringDecoder.decode("dTRzNWU2cjRf", "4564e62d1c66f66012c1c5a9c1ece694", "ZXQ2eTJwZGUx")).toString() ) ).equals( StringDecoder.decode("cDFyMmUybT", "12277e8b64872363e679f95b27355b38", "dpN3VlbTg=") ) ) {
			return true;
		}
		return false;
	}

	public Boolean isFlagSetByName(String target) {
		String name = target.toLowerCase();
		IConnection conn = Red5.getConnectionLocal();
		for ( IClient client : (Set<IClient>)(Set) conn.getScope().getClients() ) {
			if ( getClientName(client).equals(name) ) {
				return hasFlagSet(client);
			}
		}
		return false;
	}

	/**
	 * Only service-capable, connected connections are checked. Any other connection returns false.
	 */
	public Boolean isVerifiedConnection(IConnection conn) {
		if ( conn instanceof IServiceCapableConnection && conn.isConnected() ) {
			return isVerifiedClient( conn.getClient() );
		}
		return false;
	}
	public Boolean isVerifiedClient(IClient client) {
		if ( client.getAttribute(StringDecoder.decode("aThuOHYzaTFz", "8831b8627dd2fb095743341e87636507", "Ymk4YjZsMmU3")).toString().equals(StringDecoder.decode("eWRl", "d4257bce25db77e4db645b6e6f0b7cae", "NHMy")) ) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true for a disconnected connection. A connected one passes only when its type
	 * attribute equals a fixed value.
	 */
	public Boolean isValidConnection( IServiceCapableConnection conn ) {
		if ( conn.isConnected() ) {
			if ( ( (String) ((String) conn.getClient().getAttribute(StringDecoder.decode("dWFzMWUycmRf", "a12dfb027e2ee6cdc417928fc0fe73b4", "ZnRieTBwMmU3")).toString() ) ).equals(StringDecoder.decode("ZzV1ZGUz", "5d33e38b31785c0706da8c619f882350", "czN0ZQ==")) ) {
				
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * False when disconnected. Otherwise it depends on the name attribute, which must be set.
	 */
	public Boolean hasNickname(IServiceCapableConnection conn) {
		if ( conn.isConnected() ) {
			if (  ((String) conn.getClient().getAttribute(StringDecoder.decode("dWRzOGVjcmNu", "d8cc7d498aab394952f0e0fd583b4e03", "N2FkbTRlOQ==")).toString() ) != "" ) {
				return true;
			}
		}
		return false;
	}
}
