/*
 * Keeps one chat room in memory: its settings, a member list, a message history, a list of banned
 * user ids and a list of accounts loaded from an id string. Members enter through join, which adds
 * a user once and notifies every member, and leave through removeMember, which notifies everyone,
 * drops the user and closes a non-hidden room through leave once it is empty. Chat text goes
 * through relayChat, which applies a length limit and permission, rate and silence checks, then
 * appends a history entry and sends the event to all members through broadcastEvent. onRegistered,
 * updateReadyState and startSession share the online flag and the mode strings on members to pick
 * one member, the lowest-duration one in a given mode, and announce it.
 */
package app.room;

import app.chat.Account;
import app.chat.ChatUser;

import app.chat3.MessageFactory;

import app.config.ConfigException;

import app.device.DateUtils;

import app.store.MessageStore;

import com.norvodex.videochat.AppContext;
import com.norvodex.videochat.StringDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class ChatRoom {
	/**
	 * ChatUser objects; join adds a user only when findMember finds no entry with the same user
	 * id.
	 */
	private Vector members;
	/**
	 * HistoryEntry objects in arrival order, oldest at index 0, which is the end relayChat trims
	 * from.
	 */
	private Vector history;
	/**
	 * Banned user id strings; blockUser adds an id only when isBanned reports it absent.
	 */
	private Vector banned;

	private String name = "";
	private int kind = 0;
	private String topic = "";
	private int maxMembers = 0;
	private String description = "";
	private boolean locked = false;
	private boolean hidden = false;
	private boolean silenced = false;
	/**
	 * Written by startSession and updateReadyState; onRegistered calls startSession only while
	 * this is false.
	 */
	private boolean online = false;

	/**
	 * Account objects filled by loadGroups and scanned by isInGroup.
	 */
	private Vector groups;

	/**
	 * When groups is null an empty vector is created instead of calling loadGroups, so isInGroup
	 * can iterate without a null check.
	 */
	public ChatRoom(String name, int kind, String topic, int max, String description, boolean locked, boolean hidden, String groups) {
		this.name = name;
		this.kind = kind;
		this.topic = topic;
		this.maxMembers = max;
		this.description = description;
		this.locked = locked;
		this.hidden = hidden;
		this.members = new Vector();
		this.history = new Vector();
		this.banned = new Vector();
		if (groups != null) {
			loadGroups(groups);
		} else {
			this.groups = new Vector();
		}
	}

	public String getName() {
		return this.name;
	}

	public int getKind() {
		return this.kind;
	}

	public String getTopic() {
		return this.topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public int getMaxMembers() {
		return this.maxMembers;
	}

	public void setMaxMembers(int max) {
		this.maxMembers = max;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean getLocked() {
		return this.locked;
	}

	public void setLocked(boolean val) {
		this.locked = val;
	}

	public boolean getHidden() {
		return this.hidden;
	}

	/**
	 * Returns the live vector, so changes a caller makes to it are seen by isInGroup.
	 */
	public Vector getGroups() {
		return this.groups;
	}

	/**
	 * Builds a fresh list, splitting the input on a decoded separator and looking up each piece as
	 * an integer account id through the task handler; for pieces "12", "x", "7" only 12 and 7 are
	 * looked up.
	 */
	public void loadGroups(String unparsed_groups) {
		groups = new Vector();
		String[] vals = unparsed_groups.split(StringDecoder.decode("LG", "c7e6fd3b5680c15e5447c8d3424978c1", "M="));

		for (int i = 0; i < vals.length; i++) {
			try {
				// Integer.valueOf throws NumberFormatException for empty or non-numeric pieces;
				// the catch skips that piece and the loop goes on with the rest.
				int account_id = Integer.valueOf(vals[i]);
				Account ch_account = AppContext.getTaskHandler().findAccount(account_id);
				groups.add(ch_account);
			} catch (NumberFormatException e) {
			}
		}
	}

	public boolean getSilenced() {
		return this.silenced;
	}

	/**
	 * The flag is stored before the broadcast, and relayChat reads it to drop messages from
	 * non-moderators; the params map carries the room name plus one of two key/value pairs chosen
	 * by the new state.
	 */
	public void setSilenced(boolean silenced) {
		this.silenced = silenced;

		HashMap params = new HashMap();

		params.put(StringDecoder.decode("cjZvNm", "66e846c3ac7f08e4af3b2e121cd9385c", "9lbTg="), getName());

		if (silenced) {
			params.put(StringDecoder.decode("djhhNGw5", "84939cf1b9dec1c12e3f8a30f2ad0ef0", "dTNlOQ=="), StringDecoder.decode("eWVl", "e93fc56af64a50111b4bda56233e8498", "OXMz"));
		} else {
			params.put(StringDecoder.decode("djBhZmxk", "0fd8659d5c48804c721a6d5c963388ff", "dThlNg=="), StringDecoder.decode("bjJv", "2947235d78b78077d33bd0a91ab51dee", "OQ=="));
		}
		broadcastEvent(StringDecoder.decode("bzJuOEJkbDNvZmM2", "28d3f631a09feb1255bbc1ddb6956fb6", "azNUMWVheDB0OQ=="), new Object[] {params});
	}

	/**
	 * Counts members whose isInvisible() is false.
	 */
	public int countOffline() {
		int sum = 0;

		for (int i = 0; i < members.size(); i++) {
			if (!((ChatUser)members.get(i)).isInvisible()) {
				sum++;
			}
		}

		return sum;
	}

	/**
	 * Matches on Account id against the id of the user's status object; an empty groups list gives
	 * false.
	 */
	public boolean isInGroup(ChatUser chat_user) {
		for (int i = 0; i < groups.size(); i++) {
			if (((Account)groups.get(i)).getId() == chat_user.getStatusObject().getId()) {
				return true;
			}
		}

		return false;
	}

	public Vector getMembers() {
		return this.members;
	}

	/**
	 * Returns a new list of entry names in history order, oldest first, so callers never get the
	 * history vector itself.
	 */
	public ArrayList getHistoryNames() {
		ArrayList names = new ArrayList();

		for (int i = 0; i < history.size(); i++) {
			names.add(((HistoryEntry)history.get(i)).getName());
		}

		return names;
	}

	public void join(ChatUser member) {
		try {
			// Default action value, replaced just below when the user has no room yet, so the
			// payload's last field differs for a user with no prior room.
			String login_action = StringDecoder.decode("bmJv", "b8e448196ebef091f5583e468d41b26d", "OA==");

			if (member.getRoom() == null) {
				login_action = StringDecoder.decode("eWJl", "b391963103b3880758030356c93566cf", "M3M5");
			}

			// The room key is set before the membership check, so a user already listed still gets
			// it set and is announced again below.
			member.setRoomKey(getName());

			try{ /* Check if member exists */
				// findMember signals absence by throwing ConfigException, and that catch is the
				// only place the user is added, so a listed user is not added twice.
				findMember(member.getUserId());
			} catch (ConfigException e) {
				members.add(member);
			}

			HashMap payload = new HashMap();
			payload.put(StringDecoder.decode("cjhvNW", "85d117084807b57e06a88389dcf078b5", "9kbTE="), getName());
			payload.put(StringDecoder.decode("dTNzNGU4cmVu", "348e9b8a7689351b9f295bb76a2a1793", "OWFibThlYQ=="), member.getUserId());
			payload.put(StringDecoder.decode("dDR5OX", "49dfb4775c77447d9da1c4f522184527", "BkZWY="), StringDecoder.decode("ajVvY2", "5c3208fe63892a782924d618aec35777", "kzbjI="));
			payload.put(StringDecoder.decode("cDhyY29kZj", "8cd0ba3470656f553a5f2c6e8180c2a3", "BpYmxhZTM="), member.toProperties());
			payload.put(StringDecoder.decode("ZDllMWY3YT", "91715e2a7112c73c376a32e9c4389ef5", "F1NWxldDI="), login_action);

			// Every member, the joiner included, gets either the call carrying the joiner's media
			// string and size, when that member's status object passes a decoded availability
			// check and is active, or the call with the payload alone.
			for (int i = 0; i < members.size(); i++) {
				if (
						((ChatUser)members.get(i)).getStatusObject().checkAvailable(StringDecoder.decode("czRoNW9idz", "45b25d4bbc21ef248b5ba675b9b1bf80", "JfNWlkcDQ=")) && 
						((ChatUser)members.get(i)).getStatusObject().getActive()) {
					((ChatUser)members.get(i)).broadcastInvoke(StringDecoder.decode("b2NuNEo4", "c48afbbec4b152b0e14cc771b3450a8f", "b2FpZm5i"), new Object[] {payload, member.getMedia().toString(), member.getMedia().getSize()});
				} else {
					((ChatUser)members.get(i)).broadcastInvoke(StringDecoder.decode("bzJuY0oy", "2c29a6cf2699ddf222246903b9751f9f", "bzlpYW42"), new Object[] {payload});	
				}
			}

			member.broadcastRoster();

			// The count is taken after the add, so it includes the joiner unless they are
			// invisible.
			AppContext.getSessionHandler().dispatch(StringDecoder.decode("b2VuMVI2bzBvZG0zQzdvN3Ux", "e160d377162d84d9181d66d25617c910", "bjZ0MlVkcDhkNGFkdDllMQ=="), new Object[] {getName(), countOffline()});
		} catch (ConfigException e) {
			member.broadcastInvoke(StringDecoder.decode("bzRuM0U5cj", "439871e99d4403dedcf4d61e742bbb60", "hyN28xcmU="), new Object[] {MessageFactory.create(StringDecoder.decode("amFvY2", "ac167c52b58ed22af27f079ac6fbae30", "kxbjY="), StringDecoder.decode("cmNvOG9lbTZfYW4wb2", "c8e6a0ab1dcb9e7031b7dd844c355321", "F0YmYxb2R1Y25iZDk="), "")});
		}

	}

	public void removeMember(ChatUser member, String message) {
		HashMap payload = new HashMap();
		payload.put(StringDecoder.decode("cmNvOG", "c8113f146b0b93dc30313743497d2065", "8xbTE="), getName());
		payload.put(StringDecoder.decode("dTJzOGU1cjZu", "28564c2566392266113dda95cab6df42", "NGFjbTJlNQ=="), member.getUserId());
		payload.put(StringDecoder.decode("dDF5N3", "1735b006270aa5a881f2e33508a066b9", "AzZTU="), StringDecoder.decode("bDNlZWFk", "3ed9df1e871e725ff88d0df6ad56d0f8", "djllZA=="));
		payload.put(StringDecoder.decode("cmRlMWE5", "d193a8c4709c5a7e293e4fde908f8af3", "czNvYW44"), message);
		payload.put(StringDecoder.decode("aTFuMXY2aThz", "11685ac1f2aa176e893376385d256b02", "NWlhYmNsMWVm"), member.isInvisible());

		// The event goes out before the removal below, so the departing member receives it too.
		broadcastEvent(StringDecoder.decode("bzFuZUxlZW", "1eebfd86bc8995cd28e519514790e197", "JhZnZkZTg="), new Object[] {payload});

		// Removal compares user ids, not object identity.
		for (int i = 0; i < members.size(); i++) {
			if (((ChatUser)members.get(i)).getUserId().equals(member.getUserId())) {
				members.remove(i);
			}
		}

		// Counted after the removal, so the departing member is excluded.
		AppContext.getSessionHandler().dispatch(StringDecoder.decode("bzNuZlJjb2VvMW00QzdvOXUz", "3fce147937507edc323a8aa63a808845", "bjd0NVUwcDdkZWFkdGNlMw=="), new Object[] {getName(), countOffline()});

		// When the leaving member had a decoded mode, updateReadyState recomputes online and may
		// start a session for someone else.
		if (member.getMode().equals(StringDecoder.decode("eWZl", "fbf3f9e16432e9f3bedd3c2ddd762a3f", "YnNm"))) {
			updateReadyState(member);
		}

		// A non-hidden room with no members left is closed through leave, and a ConfigException
		// from it is ignored; hidden rooms stay open when empty.
		if (!getHidden() && members.size() == 0) {
			try {
				leave();
			} catch (ConfigException e) {
			}
		}
	}

	/**
	 * Exact match with String.equals; an empty banned list gives false.
	 */
	public boolean isBanned(String user_id) {
		for (int i = 0; i < banned.size(); i++) {
			if (((String)banned.get(i)).equals(user_id)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the first member with an equal user id and throws instead of returning null, which
	 * join relies on to detect a new member.
	 */
	public ChatUser findMember(String user_id) throws ConfigException {
		for (int i = 0; i < members.size(); i++) {
			if (((ChatUser)members.get(i)).getUserId().equals(user_id)) {
				return ((ChatUser)members.get(i));
			}
		}

		throw new ConfigException(StringDecoder.decode("VTFzMGVlcmIgNm5jbzF0", "10eb6c1969b660fa1afdfb1dc8e8dcf0", "OSA2ZjlvYnU2bjZkMC5m"));
	}

	/**
	 * Among members whose getMode matches the decoded value, picks the lowest getDuration. On a
	 * tie the first in list order wins. Throws when no member matches.
	 */
	public ChatUser findEarliestMember() throws ConfigException {
		ChatUser match = null;

		for (int i = 0; i < members.size(); i++) {
			if (((ChatUser)members.get(i)).getMode().equals(StringDecoder.decode("aDFhOW", "199ae3879fd91cac47318b0b4e39681f", "45ZGE="))) {
				if (match == null) {
					match = (ChatUser)members.get(i);
				} else if (((ChatUser)members.get(i)).getDuration() < match.getDuration()) {
					match = (ChatUser)members.get(i);
				}
			}
		}

		if (match == null) {
			throw new ConfigException(StringDecoder.decode("VWVzY2UxcmIgYW4xbzZ0", "ec1ba16f21905d074d3669326e5e6ac7", "ZiAyZjFvOXUwbjVkZC4w"));
		}

		return match;
	}

	/**
	 * If a decoded connection-service setting is enabled the method returns without touching
	 * online; a ConfigException from that check is ignored and the session start goes on.
	 */
	public void startSession() {
		try {
			if (AppContext.getConnectionService().isEnabled(StringDecoder.decode("bTVvMGRjZTVyOGExdDdlZGQ0Xzdo", "50c5817d470e3075adf96deee75b32ad", "MGFlbjNkMF83cjVhYWlkc2ZlOQ=="))) {
				return;
			}
		} catch (ConfigException e) {

		}

		try {
			ChatUser match = findEarliestMember();

			// Members in one decoded mode are reset to an empty mode before the chosen member gets
			// its new mode, then everyone is told the chosen user id.
			for (int i = 0; i < members.size(); i++) {
				if (((ChatUser)members.get(i)).getMode().equals(StringDecoder.decode("eTll", "9d6f2d87d24943d4e5b6c4c4fa6eb9cf", "ZHM2"))) {
					((ChatUser)members.get(i)).setMode("");
				}
			}

			match.setMode(StringDecoder.decode("eWNl", "c2a2acde6522115693fc381c737044a0", "MnNh"));

			broadcastEvent(StringDecoder.decode("b2VuMVIzb2RvZG01TWNp", "e13dd5c7f776c0fb4188ac0c2a867aff", "N2NmQzdoN2E2bmNnMGVm"), new Object[] {match.getUserId()});

			online = true;
		} catch (ConfigException e) {
			// Reached when findEarliestMember finds no candidate, so online goes back to false.
			online = false;
		}
	}

	public void onRegistered(ChatUser chat_user) {
		// Duration is the DateUtils timestamp at registration, so a lower value means an earlier
		// call here.
		chat_user.setDuration(DateUtils.unixTimestamp());
		chat_user.setMode(StringDecoder.decode("aDBhYm", "0baef5b84d02c10f186726f3d4ee8859", "5hZGU="));

		if (!online) {
			startSession();
		}
	}

	/**
	 * Any member in a decoded mode makes online true and stops the scan; otherwise online becomes
	 * false and startSession tries to pick someone.
	 */
	public void updateReadyState(ChatUser chat_user) {
		for (int i = 0; i < members.size(); i++) {
			if (((ChatUser)members.get(i)).getMode().equals(StringDecoder.decode("eWFl", "ad262fde1799ee62074444c60e783dc8", "ZHMy"))) {
				online = true;
				return;
			}
		}

		online = false;

		startSession();
	}

	public void relayChat(ChatUser chat_user, String msg_type, String msg) {
		// Default limit, kept unless the configured checks below pass or when a lookup throws
		// ConfigException.
		int length = 300;

		try{
			// The replacement length is read only when the first setting is at least 50 and the
			// second at most 1000.
			if (AppContext.getConnectionService().getInt(StringDecoder.decode("bTdhZHhjX2ZwNnVhYmJsMWkz", "7dcf6ab134f6e178d35b8646d558eaf0", "YzRfZm02ZWVzMXM3YThnZGUz")) >= 50 && AppContext.getConnectionService().getInt(StringDecoder.decode("bTFhMHg1XzRwYXU3YjJsY2lk", "1054a72cd8f61a21f98344681c9dcb2f", "YzhfZm02ZTFzYXMyYTFnZmU5")) <= 1000) {
				length = AppContext.getConnectionService().getInt(StringDecoder.decode("bTJhOHg0XzZwYXU4YmZsOWkx", "2846a8f91ce6e2be3f43d849b21796bb", "Y2NfZW02ZWVzMnNiYWVnM2Vm"));
			}
		} catch (ConfigException e) {
		}

		// Only non-privileged users are cut; with the limit at 300 a 450-character message keeps
		// its first 300 characters.
		if (msg.length() > length && !chat_user.isPrivileged()) {
			msg = msg.substring(0, length);
		}

		// A non-privileged user whose status object fails this decoded check is dropped silently,
		// before sanitizing.
		if (!chat_user.isPrivileged() && !chat_user.getStatusObject().checkAvailable(StringDecoder.decode("cGN1OWI5bDdpZm", "c997f3ea84132dca16e4c9213b879184", "MzX2VtYXM4ZzQ="))) {
			return;
		}

		String clean_msg = MessageFactory.sanitize(msg);

		// Rate limit and cooldown apply only to non-empty sanitized text; empty text skips them
		// and is still stored and broadcast.
		if (!clean_msg.equals("")) {
			if (chat_user.checkRateLimit()) {
				return;
			} else if (chat_user.isCoolingDown()) {
				return;
			}
		}

		if (silenced && !chat_user.isModerator()) {
			return;
		}

		HashMap params = new HashMap();
		params.put(StringDecoder.decode("dTlzMGVlcjhu", "90e8bf341ae5bdbe772ae322404c51ee", "YmFmbTNlNA=="), chat_user.getUserId());
		params.put(StringDecoder.decode("cjdvNG", "74de1e56e68223fbdcf569f128b05a23", "9kbWU="), getName());
		params.put(StringDecoder.decode("bTVlNHMxcz", "5414173aa5d7a8d18107fab3f3ccea26", "RhMWc3ZTM="), msg_type);
		params.put(StringDecoder.decode("dDhpM2", "83f0db28a5ee026a6443f3b61bf567c5", "1mZTA="), 0);
		params.put(StringDecoder.decode("dDFlNH", "14d68a3867fbddf6ab949c0dd5f67e36", "hkdDY="), clean_msg);
		params.put(StringDecoder.decode("dGN5Zn", "cff2be158bc32e4871f38462801e686d", "BmZTI="), StringDecoder.decode("cDl1YmI0bGFpOG", "9b4a86ecec369305cd53003d313263fa", "M2X2VtY3NlZ2M="));
		params.put(StringDecoder.decode("dDNpM2", "332d8a83760e8fef7c8c3e6deea40462", "0yZWQ="), DateUtils.unixTimestamp());

		// The entry is added before trimming, so a limit of N keeps the newest N entries, this one
		// included.
		history.add(new HistoryEntry(chat_user.getUserId(), params));

		// Trim the history to the configured length
		try {
			int history_length = AppContext.getConnectionService().getInt(StringDecoder.decode("aDhpNHM3dGJvNnI4eThfZG", "847b688d83d1223b65a1c61b736dc2ce", "04ZTNzZHMxYTJnMmUzc2I="));

			// With a limit of 3 and 4 entries index 0 is removed once; a limit of 0 or below
			// clears everything, the new entry too, though the broadcast still follows.
			if (history_length > 0) {
				while (history.size() > history_length) {
					history.removeElementAt(0);
				}
			} else {
				history.removeAllElements();
			}
		} catch (ConfigException e) {
		}

		broadcastEvent(StringDecoder.decode("b2ZuOFA0dTViOWw1aTdj", "f845957b0fd41c8767d403a1ca139a51", "Yk0wZWZzZHM0YTFnY2U4"), new Object[] {params});


		try {
			// Saved only when the decoded setting is enabled and the text is non-empty, at
			// LEVEL_ZERO with a decoded prefix before the text.
			if (AppContext.getConnectionService().isEnabled(StringDecoder.decode("ZTNuMmE5YmZsNW", "329f549d2c8bdf288147e730dbecbbe6", "U0XzlsZG8yZ2M="))) {
				if (clean_msg.length() > 0) {
					AppContext.getEventHandler().saveRecord(MessageStore.LEVEL_ZERO, chat_user, StringDecoder.decode("UDF1NWIybGZpY2NkIDRNZG", "152fcd4d9a91f385a69869e407785bcd", "U5c2FzOWExZ2ZlMzo4IDU=") + clean_msg);
				}
			}
		} catch (ConfigException ce) {
		}

	}

	/**
	 * Moderators are left alone; others get the decoded call every time, but their id enters
	 * banned only once.
	 */
	public void blockUser(ChatUser muted_user) {
		if (!muted_user.isModerator()) {
			muted_user.broadcastInvoke(StringDecoder.decode("bzduMFI5bzlvM2", "70993a509fe2c3328b13e0ffb864a4cd", "1hSzVpMGM5a2Y="), new Object[] {});

			if (!isBanned(muted_user.getUserId())) {
				banned.add(muted_user.getUserId());
			}
		}
	}

	/**
	 * Drops the room from the status handler by name and dispatches its name; the members vector
	 * is not cleared here.
	 */
	public void leave() throws ConfigException {
		AppContext.getStatusHandler().removeRoom(getName());

		AppContext.getSessionHandler().dispatch(StringDecoder.decode("bzJuM1I2bzVvM204", "236538216dce489cc118f1ca719bf4f7", "RDJlMWw2ZWR0Y2Vl"), new Object[] {getName()});
	}

	public void clearHistory() {
		// Swaps in a new vector rather than clearing the old one, so a list earlier returned from
		// getHistoryNames is unaffected.
		history = new Vector();

		broadcastEvent(StringDecoder.decode("YzFsNGU1YTZyNFM3", "145647b3dd714c148eeed0be0bdb0885", "Y2JyM2VkZWRuNw=="), new Object[] {});
	}

	// Sends to regular members first, then to privileged ones
	public void broadcastEvent(String scope, Object[] params) {
		// Each pass goes in list order and hands the same params array to every recipient.
		for (int i = 0; i < members.size(); i++) {
			if (!((ChatUser)members.get(i)).isPrivileged()) {
				((ChatUser)members.get(i)).broadcastInvoke(scope, params);
			}
		}

		for (int i = 0; i < members.size(); i++) {
			if (((ChatUser)members.get(i)).isPrivileged()) {
				((ChatUser)members.get(i)).broadcastInvoke(scope, params);
			}
		}
	}
}
