/*
 * Holds the session state of one chat participant and carries out that participant's requests over
 * a Red5 connection. Profile values come in through the setters or through applyUpdate, and
 * toProperties packs them into the map that clients receive. Room actions look up the room from
 * roomKey on every call and never keep a reference to it. Replies go out through broadcastInvoke
 * to every live service-capable connection of the same client. Checks read the group from
 * getStatusObject, which can replace the stored group when it is read. checkRateLimit keeps a list
 * of send times in pending and can start the cooldown that isCoolingDown reports.
 */
package app.chat;

import app.chat3.ChatUtils;
import app.chat3.TextFilter;
import chat.IpCountryLookup;
import com.norvodex.videochat.ChatException;
import app.device.DateUtils;
import com.norvodex.videochat.AppContext;
import com.norvodex.videochat.ChatLogger;
import com.norvodex.videochat.StringDecoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

import org.red5.server.api.IConnection;
import org.red5.server.api.service.IServiceCapableConnection;
import room.ChatRoom;

/**
 * The is-checks below return fixed values here. routeMessage, enterRoom and checkRateLimit read
 * them, so their answers decide which limits apply to this user.
 */
public class ChatUser implements ChatContext {

	/**
	 * Set through setConnection. routeMessage, broadcastInvoke and disconnectWithReason
	 * dereference it, so it must be set before any of them runs.
	 */
	private IServiceCapableConnection connection = null;
	protected String username = "";
	private String name = "";
	private String ownerId = "";
	/**
	 * The session token given to the constructor. disconnectWithReason deletes it before it closes
	 * the client.
	 */
	private SessionToken owner = null;
	private boolean ready = false;
	protected boolean hidden = false;
	/**
	 * Loaded by id in setStatus. getStatusObject may later replace it with another group, and that
	 * change persists.
	 */
	private UserGroup status;
	private String roomKey = "";
	private String location = "";
	private int level = 1;
	private String mode = "";
	private boolean notified = false;
	private boolean muted = false;
	private String phone = "";
	private String email = "";
	private boolean active = false;
	private String country = "";
	private String city = "";
	/**
	 * Kept as a double although setBirthYear takes an int. getAge truncates it back to int.
	 */
	private double birthYear = 0;
	private int count = 0;
	private String title = "";
	private String subject = "";
	private String note = "";
	private String tag = "";
	private int minAge = 0;
	private int maxAge = 0;
	private int weight = 0;
	private boolean premium = false;
	private float rating = 0;
	private int childCount = 0;
	private double duration = 0;
	/**
	 * getStatusObject compares this value against the current unix timestamp, so for one
	 * particular group it acts as an expiry time in seconds.
	 */
	private double distance = 0;
	private IpCountryLookup media = null;
	/**
	 * Unix time in seconds until which isCoolingDown reports true. A value of 0 means no cooldown
	 * has ever been set.
	 */
	private double cooldownUntil = 0;
	protected boolean connected = false;
	/**
	 * Send times as Integer unix seconds. checkRateLimit appends to it and prunes it.
	 */
	private Vector pending;
	/**
	 * These three fields cache the settings read by checkRateLimit. They keep their last values
	 * when a later read fails.
	 */
	private int limitWindow = 0;
	private int limitCount = 0;
	private int cooldownSeconds = 0;

	/**
	 * Looks up a group by a decoded name and then reloads it by its id through setStatus. ownerId
	 * is copied from the token's username, while the username field keeps its empty default unless
	 * other code assigns it.
	 */
	public ChatUser(SessionToken connection) {
		owner = connection;
		ownerId = connection.getUsername();
		setStatus(AppContext.getGroupManager().findGroupByName(StringDecoder.decode("Zzh1N2Vk", "87df8e91ec9acbec11bcbeed84dce5eb", "c2Z0OA==")).getId());
		pending = new Vector();
	}


	public String getUsername() {
		return username;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String value) {
		this.name = value;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public SessionToken getOwner() {
		return owner;
	}
	
	public boolean isReady() {
		return ready;
	}
	
	public void setReady(boolean value) {
		this.ready = value;
	}
	
	public boolean isHidden() {
		return hidden;
	}
	
	public void setHidden(boolean value) {
		this.hidden = value;
	}
	
	public float getRating() {
		return rating;
	}
	
	public void setRating(float value) {
		this.rating = value;
	}

	/**
	 * Creates a new UserGroupDao on each call and stores whatever findGroupById returns for the
	 * id.
	 */
	protected void setStatus(int value) {
		UserGroupDao accountQuery = new UserGroupDao();
		this.status = accountQuery.findGroupById(value);
	}


	public UserGroup getStatusObject() {
		// The group is swapped only when the current group has one decoded name and distance lies
		// strictly between 0 and now. For example, distance 1000 with a current time of 2000 swaps
		// it, and distance 0 never does. The new group is written back to the status field, so
		// later calls return it directly.
		if (status.getGroupName().equals(StringDecoder.decode("cGVyMWUxbW", "e11f5986a210bbb22dacb38daffd69a7", "ZpNXU5bTg=")) && getDistance() > 0 && getDistance() < DateUtils.unixTimestamp()) {
			UserGroupDao accountQuery = new UserGroupDao();
			status = accountQuery.findGroupByName(StringDecoder.decode("dTZzN2", "6778bc338e10c21ae36bff9f7106830b", "U3cjg="));
		}
		return status;
	}

	public void setLocation(String value) {
		this.location = value;
	}

	public String getLocation() {
		return location;
	}

	public void setLevel(int value) {
		this.level = value;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * Always true in this class. That means routeMessage never calls setRoomKey after a join for a
	 * plain ChatUser.
	 */
	public boolean isGuest() {
		return true;
	}

	public boolean isPrivileged() {
		return false;
	}

	public boolean isBlocked() {
		return false;
	}

	/**
	 * Always false here, so room capacity and rate limits apply in full, and enterRoom depends
	 * only on the target's level.
	 */
	public boolean isModerator() {
		return false;
	}

	public boolean isInvisible() {
		return false;
	}

	public String getRoomKey() {
		return roomKey;
	}

	/**
	 * Each call does a fresh lookup. A ChatException gives null, so callers check for null
	 * before using the room.
	 */
	public ChatRoom getRoom() {
		try {
			return AppContext.getRoomManager().getRoom(roomKey);
		} catch (ChatException e) {
			return null;
		}
	}

	public void setRoomKey(String value) {
		this.roomKey = value;
	}

	public void setConnection(IServiceCapableConnection value) {
		this.connection = value;
	}

	public IServiceCapableConnection getConnection() {
		return connection;
	}

	public String getCity() {
		return city;
	}

	/**
	 * Null and empty input are both replaced with decoded defaults, so city is never null after
	 * this call. requestView relies on that when it calls equals on the target's city.
	 */
	public void setCity(String value) {
		if (value == null) value = StringDecoder.decode("bj", "69d614e9f3d8b4a6172d6861d26e1662", "Y=");
		if (value.equals("")) value = StringDecoder.decode("bj", "39381d2f7ac11d7987f263226db3ae4e", "M=");
		city = value;
	}

	public double getBirthYear() {
		return this.birthYear;
	}

	public void setBirthYear(int value) {
		this.birthYear = value;
	}

	/**
	 * Subtracts the birth year from the current calendar year, for example 1990 gives the current
	 * year minus 1990. A birth year of 0 or less gives 0, and routeMessage treats 0 as under 18.
	 */
	public int getAge() {
		if (this.birthYear > 0) {
			return (Calendar.getInstance()).get(Calendar.YEAR) - (int)this.birthYear;
		} else {
			return 0;
		}
	}

	public int getCount() {
		return this.count;
	}

	public void setCount(int value) {
		this.count = value;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String value) {
		this.country = value;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String value) {
		this.title = value;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String value) {
		this.subject = value;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String value) {
		this.note = value;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String value) {
		this.tag = value;
	}

	public int getMinAge() {
		return minAge;
	}

	public void setMinAge(int value) {
		this.minAge = value;
	}

	public int getMaxAge() {
		return maxAge;
	}

	public void setMaxAge(int value) {
		this.maxAge = value;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double value) {
		this.distance = value;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int value) {
		this.weight = value;
	}

	public boolean isPremium() {
		return premium;
	}

	public void setPremium(boolean value) {
		this.premium = value;
	}

	public String getMode() {
		return mode;
	}

	public void setActive(boolean value) {
		active = value;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * duration is reset to 0 unless the new mode equals one decoded value. The room updates mic
	 * state only when the old mode equals a decoded value and the new one differs from another.
	 * getRoom is looked up twice, once for the null check and once for the call.
	 */
	public void setMode(String value) {
		String old = mode;
		mode = value;
		if (!value.equals(StringDecoder.decode("aDBhZG", "0d31004de3912c033e092c262ae53d88", "4zZDE="))) {
			setDuration(0);
		}
		if (!value.equals(StringDecoder.decode("eTBl", "082158c2046be4a7db8332c478698fdf", "OHMy"))) {
			if (old.equals(StringDecoder.decode("eWVl", "e96b109cd08789036e09ac9ee09a65e4", "OXM2")) && getRoom() != null) {
				getRoom().updateMicState(this);
			}
		}
	}

	public boolean isNotified() {
		return notified;
	}

	public void setNotified(boolean value) {
		notified = value;
	}

	public boolean isMuted() {
		return muted;
	}

	public void setMuted(boolean value) {
		this.muted = value;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String value) {
		this.phone = value;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String value) {
		this.email = value;
	}

	public int getChildCount() {
		return this.childCount;
	}

	public void setChildCount(int value) {
		this.childCount = value;
	}

	public double getDuration() {
		return duration;
	}

	public void setDuration(double value) {
		this.duration = value;
	}

	/**
	 * Builds a new IpCountryLookup from the given string on every call and replaces the previous
	 * one.
	 */
	public void setMedia(String value) {
		this.media = new IpCountryLookup(value);
	}

	public IpCountryLookup getMedia() {
		return media;
	}

	/**
	 * Always false here. In requestView, a target with weight 2 therefore refuses every viewer who
	 * is not an admin.
	 */
	public boolean hasReadAccess(String value) {
		return false;
	}

	/**
	 * Always false here, so the write-access rejection branch in requestView is not taken for
	 * plain ChatUser targets.
	 */
	public boolean hasWriteAccess(String value) {
		return false;
	}

	/**
	 * Builds the SQL from two decoded parts joined by the configured table prefix, and binds the
	 * username as parameter 1 and value as parameter 2. It returns true when at least one row
	 * comes back. Any exception while preparing or executing leaves the result false, and the
	 * finally block closes the result set and the statement, ignoring close errors.
	 */
	public boolean hasRecord(String value) {
		boolean result = false;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		try {
			pstmt = AppContext.getDatabase().getConnection().prepareStatement(
					StringDecoder.decode("c2RlZmxkZTdjM3RkIGIq", "dfd73db7e7f08dcb117fc402af6a0ab6", "NyBlZjdyZm8wbTggZA==") + AppContext.getConfig().getTablePrefix() + StringDecoder.decode("cmFvZW8zbWJfNnVmc2NlOXI3czIgZHcxaDBlYnI3ZTkgZnUxczBlMHJlaT", "ae3b6fc972d10b79f100e21d760d34b4", "JkMSBkPTcgNj8wIGRhM240ZGIgNHJhb2VvM21iaTZkZiBjPTkgNz8yIGQ=")
			);
			pstmt.setString(1, getUsername());
			pstmt.setString(2, value);
			rset = pstmt.executeQuery();
			if (rset.next()) {
				result = true;
			}
		} catch (Exception ex) {
		} finally {
			if (rset != null) {
				try {
					rset.close();
				} catch (SQLException sqle) {
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException sqle) {
				}
			}
		}
		return result;
	}

	/**
	 * Builds a new map of profile values each time, with primitives autoboxed. getStatusObject is
	 * called twice, so a group swap may happen during the build. One key is always given an empty
	 * string.
	 */
	public HashMap toProperties() {
		HashMap result = new HashMap();
		result.put(StringDecoder.decode("STRE", "4a44a242c571f4bc06a5f4e80b58dd8e", "YQ=="), getUsername());
		result.put(StringDecoder.decode("dWJzMmU4cmRu", "b28d52e02acec1830b942c5aceb9fc70", "NWEybWVlMA=="), getOwnerId());
		result.put(StringDecoder.decode("dWJzYmVkcjBf", "bbd0633715f42160d0466912edb1ed7a", "NnQzeTNwN2Ux"), getStatusObject().getGroupName());
		result.put(StringDecoder.decode("Y2Vh", "e50afdcf09ea010773d6c9b41b4a13a7", "NW0w"), isNotified());
		result.put(StringDecoder.decode("ZGFpN3NkcDBsZmEy", "a7d0f2f47518bb711790bc4734b576c7", "eWZfNGM3YTVtMQ=="), isMuted());
		result.put(StringDecoder.decode("bTFp", "1dc9a12b22c17a645caff41d526c1930", "ZGNj"), getMode());
		result.put(StringDecoder.decode("cDJp", "2c14764f81c2952ae43f646ea53939fc", "Y2Mx"), getCountry());
		result.put(StringDecoder.decode("ZzVlNm40", "5646a9d268774424824ae805fefa9512", "ZDZlYXI5"), getCity());
		result.put(StringDecoder.decode("eTBlMG", "00972425735fe889e6141bbdc8d6e0a7", "E5cjc="), getBirthYear());
		result.put(StringDecoder.decode("YWNsY2xjb2J3ZV80cD", "cccbe407e52eafc8a18729797ea7ab3e", "ByN2lldjVhMnRlZWE="), getLevel());
		result.put(StringDecoder.decode("bWFvZXY5aWJlMV84", "ae9b18cceac9180d7d1e7d6601341f39", "Y2NvY3VlbmF0Yw=="), getChildCount());
		result.put(StringDecoder.decode("aWNuNnYxaThz", "c6184da6e6fc0d8cdaf29649fa69d84e", "NGlkYmFsNmVl"), isInvisible());
		result.put(StringDecoder.decode("Y2JvY3Vibj", "bcb34393a8f0e162db0f4ec55509123d", "N0NHIzeTk="), getNote());
		result.put(StringDecoder.decode("czd0NmEy", "76244d8599ee8631d2b17211542c2a5b", "dDRlNA=="), getTag());
		result.put(StringDecoder.decode("Y2FpOH", "a8185504843542ef3131cee8e26a050e", "QxeTg="), getSubject());
		result.put(StringDecoder.decode("bTBhNHJjaT", "04c50391f75d83b0ab727b71fce47f4f", "V0MGEzbDk="), getCount());
		result.put(StringDecoder.decode("YTBiM28w", "0309d2d7ec5614eef2f7614686eb4da6", "dTl0ZA=="), getTitle());
		result.put(StringDecoder.decode("cjRvNG", "44ccf92fbf6e13173020f78c50a12a95", "9jbWM="), getRoomKey());
		result.put(StringDecoder.decode("dmRvN3Q3", "d772e94d4b960fb5a13e0955efdb51b3", "ZTJzZQ=="), getMinAge());
		result.put(StringDecoder.decode("cjlhNn", "96a3874567f81bd41401b65585f81aeb", "RhZTM="), getMaxAge());
		result.put(StringDecoder.decode("c2F0OGE3", "a87d1c178faa7a14a26e3306eb26b3d0", "dGR1MXNj"), "");
		result.put(StringDecoder.decode("dGVhOW", "e91cbe5a612edc68483d8ab5f33cda82", "wxa2M="), isActive());
		result.put(StringDecoder.decode("bDhlMHZl", "80e63b0e56be774235e9a08082d24f86", "ZTZsMw=="), getStatusObject().getPriority());
		return result;
	}

	/**
	 * Each block is a separate if that compares parameter with a decoded key. A denied mute or
	 * notify change leaves the state as it was and sends an error map back to this user's own
	 * client. Numeric values that fail to parse become 0 instead of being rejected. When
	 * sendToOwner is true, the full property map is broadcast to the current room, wrapped with
	 * username, owner id and a type value. Nothing is broadcast when the user is in no room.
	 */
	public void applyUpdate(String parameter, String value, boolean sendToOwner) {
		if (parameter.equals(StringDecoder.decode("bTdp", "78eb6bf9246baecd9a86148b0a2b27ce", "OGNl"))) {
			// Two client values are mapped to stored mode values, and any other value clears the
			// mode to an empty string. Every mode change still goes through setMode, with its
			// duration and mic side effects.
			if (value.equals(StringDecoder.decode("eWJl", "b1d337bb4a6c6b369384b331c2f31caf", "MXNk"))) {
				setMode(StringDecoder.decode("eWFl", "a6d2f4cd4f709a22473265c543c463e6", "NnNk"));
			} else if (value.equals(StringDecoder.decode("aGNhN2", "c72abc1c0377bd71223df0735f6d591a", "4yZGE="))) {
				setMode(StringDecoder.decode("aGNhNG", "c4dc2f687e8faceef845a98d44e20327", "5kZGM="));
			} else {
				setMode("");
			}
		}
		if (parameter.equals(StringDecoder.decode("Yzlh", "98e8d823cbc956b83037282da2c98420", "OG1l"))) {
			if (value.equals(StringDecoder.decode("eWNl", "cc71d217929095436f4071047a99df95", "Y3M3"))) {
				if (getStatusObject().hasPermission(StringDecoder.decode("bzJwY2VhbjJfNncx", "2ca2616800a97a0bd96d9aee5f05847d", "ZTZiOGMwYTBtYQ=="))) {
					setNotified(true);
				} else {
					broadcastInvoke(StringDecoder.decode("bzJuZkVkcj", "2fd7f59165c9f4433dafe6e3711d6bd1", "dyZm81cjk="), new Object[] {ChatUtils.buildErrorMap(StringDecoder.decode("YThjNWM2", "8562e3a5c35e424caea168aeee5de9c7", "ZTJzZXMz"), StringDecoder.decode("bzJwMmU2bjlfYncyZWViMWM3YTBt", "2269b2e170f7d9bead45e8d7421ceea5", "Zl83bmRvOV9iYWVjYWNkZTRzNXNl"), "")});
				}
			} else {
				setNotified(false);
			}
		}
		if (parameter.equals(StringDecoder.decode("ZDZpNnNicDBsZWE1", "66b0e581e35c536dd1137d431a136897", "eThfMWNlYTNtNQ=="))) {
			if (value.equals(StringDecoder.decode("eTRl", "486cd9ca9223e34cd9b9c9c7689ee260", "OHM2"))) {
				setMuted(true);
			} else {
				if (getStatusObject().hasPermission(StringDecoder.decode("c2FlNXRjX2FjNmEzbWFf", "a5ca63acca4cff6bc605aa956f73fe40", "Y3NjdGFhNHRjdWZzZg=="))) {
					setMuted(false);
				} else {
					broadcastInvoke(StringDecoder.decode("bzFuNkVhcj", "16a143532bc752ad459432c61d1d584a", "FyNG8zcjU="), new Object[] {ChatUtils.buildErrorMap(StringDecoder.decode("YWVjM2Ni", "e3b9d7eef0bdf82e07d7f6e52478dabc", "ZTlzZHM3"), StringDecoder.decode("bjBvYV8zYTJj", "0a3240e15ce588174012ef84d19134b4", "NGMwZWVzMXM1"), "")});
				}
			}
		}
		if(parameter.equals(StringDecoder.decode("Y2ZhMW01X2Zu", "f1719a3615293f6777f1f22933c45fcb", "YmFjbTBlNQ=="))) {
			setPhone(value);
		}
		if (parameter.equals(StringDecoder.decode("cDFp", "16714af300b5d33a136f75f48958fe7b", "NmM3"))) {
			// The country is stored only if the lowercased value contains neither of two decoded
			// substrings. Otherwise the previous country is kept and nothing reports the
			// rejection.
			if (value.toLowerCase().indexOf(StringDecoder.decode("LjFmMmli", "12bf15ceb01bc8548445418bffcbd4d5", "bGZlMQ==")) == -1 && value.toLowerCase().indexOf(StringDecoder.decode("Ojkv", "97628d54274f84175ee191f244002a08", "Ny82")) == -1) {
				setCountry(value);
			}
		}
		if (parameter.equals(StringDecoder.decode("Z2NlMm5m", "c2f524741e1445fdcff30028c9f41421", "ZDVlMnI0"))) {
			setCity(value);
		}
		if (parameter.equals(StringDecoder.decode("YjFpOXIydDNo", "192365e2f6aaaed326b06952d11899fb", "NmQ1YWV5Mg=="))) {
			int valueNum = 0;
			try {
				valueNum = Integer.valueOf(value);
			} catch (NumberFormatException ex) {
			}
			setBirthYear(valueNum);
		}
		if (parameter.equals(StringDecoder.decode("YWVsOWxibzB3NV9kcD", "e9b05d439d535aefafe660fe1176eb42", "RyM2k5dmRhNXQzZTU="))) {
			int valueNum = 0;
			try {
				valueNum = Integer.valueOf(value);
			} catch (NumberFormatException ex) {
			}
			setLevel(valueNum);
		}
		if (parameter.equals(StringDecoder.decode("YzVvZHU0bj", "5d44734182c9fa38e24475053454ab4c", "R0N3IzeTQ="))) {
			setNote(value);
		}
		if (parameter.equals(StringDecoder.decode("czh0M2Ew", "830c7b6d386f01647f902a55966435ce", "dGNlNw=="))) {
			setTag(value);
		}
		if (parameter.equals(StringDecoder.decode("YzJpN3", "27e7dc4c485cf8efde273d1d51bc2f85", "RleTc="))) {
			setSubject(value);
		}
		if (parameter.equals(StringDecoder.decode("bTRhYnJhaW", "4baaac026d20328e20bf28799dea57c4", "F0YWFjbDA="))) {
			int valueNum = 0;
			try {
				valueNum = Integer.valueOf(value);
			} catch (NumberFormatException ex) {
			}
			setCount(valueNum);
		}
		if (parameter.equals(StringDecoder.decode("YWJiNG8w", "b405d519b8d3ac41e33a529c81f08d20", "dTV0ZA=="))) {
			setTitle(value);
		}
		if (parameter.equals(StringDecoder.decode("c2Z0NWFm", "f5f7643e22dd481057303e16a0bd6c01", "dDd1NnM0"))) {
			setEmail(value);
		}
		if (parameter.equals(StringDecoder.decode("dzdoYW9kX2Z2OGk3ZTd3", "7adf8778ca41ad4e6a6480d66502e2ca", "OF9jbWF5NGMxYWFtZA=="))) {
			int valueNum = 0;
			try {
				valueNum = Integer.valueOf(value);
			} catch (NumberFormatException ex) {
			}
			setWeight(valueNum);
		}
		if (sendToOwner) {
			HashMap props = new HashMap();
			props.put(StringDecoder.decode("cjhvNW", "85028a7ca341d42d9b7218c40b0dd0fc", "8wbTI="), getUsername());
			props.put(StringDecoder.decode("dTlzMGVmcmVu", "90fea47c2e63866a7c595a526e43caa3", "YWE0bTdlYw=="), getOwnerId());
			props.put(StringDecoder.decode("dDh5Y3", "8c14a413d337d41d7639bfd717091667", "AxZTQ="), StringDecoder.decode("ajhvM2", "831c337b5d8537fb1a7e264acbd2cbbb", "kxbmM="));
			props.put(StringDecoder.decode("cDZyNW9jZj", "65c1421d97302ad4807a1ae958d5afb9", "FpNGwyZTE="), toProperties());
			if (getRoom() != null) {
				getRoom().broadcast(StringDecoder.decode("b2RuMUo2", "d16040c0af381ec69fbb7c2109fd6281", "bzBpNG4w"), new Object[] {props});
			}
		}
	}

	/**
	 * Moves this user into the room named by roomKey, and reuses text as the password attempt.
	 * Asking for the room the user is already in gives an error. Otherwise the checks run in this
	 * order: access, adult age, password permission, password match, capacity and kick list. Each
	 * failure sends an error and returns, so saveReport runs only after a successful join. A
	 * ChatException from lookup or join is logged and answered with an error.
	 */
	public void routeMessage(String roomKey, String text) {
		ChatRoom room;
		if (getRoom() != null && getRoomKey().equals(roomKey)) {
			getConnection().invoke(StringDecoder.decode("bzNuNUUycm", "352e024d9b9503b2bab80f4f146b372a", "VyMG8ycjQ="), new Object[] {ChatUtils.buildErrorMap(StringDecoder.decode("ajVvMG", "50501b786818d94760fca7ff463b491a", "k1bjA="), StringDecoder.decode("YWNsMXJlZTdhZmQweTNf", "c1e7f0324c3c5c7e5e66170960f21102", "Mmf2hjCbU55bhoBpPl=="), "")});
		} else {
			try {
				room = AppContext.getRoomManager().getRoom(roomKey);
				if (!room.canAccess(this)) {
					System.out.println(StringDecoder.decode("IDVONW9jIDhhNWNj", "55c85c1e541e87cfa0558923f19df02d", "YzFlZXM1czQgMQ=="));
					getConnection().invoke(StringDecoder.decode("bzVuOUUycj", "59295d1524c430fe223e95a233380d81", "lyNW9kcjE="), new Object[] {ChatUtils.buildErrorMap(StringDecoder.decode("ajFvY2", "1c2f7232deeb16f283cec276ad6cd6b1", "kybmY="), StringDecoder.decode("cjRvZW81bTBfOG41b2Jf", "4e5085b333dc7b687e197c879c8ad65e", "M2EzYzNjZGVjczdzYg=="), "")});
					return;
				} else {
					// An unknown birth year gives age 0, so that user is held out of adult rooms
					// unless their group is an admin group.
					if (room.isAdult() && !getStatusObject().isAdmin() && getAge() < 18) {
						getConnection().invoke(StringDecoder.decode("b2JuYUU1cj", "ba5764c542547ef32b6b8badc2699a79", "dyNm80cmM="), new Object[] {ChatUtils.buildErrorMap(StringDecoder.decode("ajJvM2", "23185b4be961af027325141a2ba00169", "kxbjg="), StringDecoder.decode("YWJkMnUybDl0M181cmZvOG9l", "b22935f8e3d870e22623c4f8d0413ff6", "bTNfZGM4bzduMGZlaTJyMm02"), "")});
						return;
					} else {
						// An empty password skips both password checks entirely.
						if (room.getPassword().length() > 0) {
							if (!getStatusObject().hasPermission(StringDecoder.decode("YTBsM2wzbzF3NV9iamJvNmlibjNfOXBk", "03315bb6b39d5278fc3da2f74e7aeb9c", "cjVpMnY3YTh0ZmVjXzNyZG9hbzJtZg=="))) {
								getConnection().invoke(StringDecoder.decode("bzRuZkU3cj", "4f747b0935a0ea88733baac2f202bbca", "RyN29icjA="), new Object[] {ChatUtils.buildErrorMap(StringDecoder.decode("ajVvYW", "5a5d1a58aa377cae55907a88945f3e8a", "k1bmQ="), StringDecoder.decode("cmVvZW9kbTFfZm4ybzRf", "eed1f243a52039ed7dc008063acbb119", "M2FhYzVjMmUwczNzOQ=="), "")});
								return;
							} else {
								// Admins skip the match, and so does the owner of a room that is
								// not permanent, judged by comparing the owner id with the
								// username. Everyone else must send text equal to the password.
								if (!getStatusObject().isAdmin() && (room.isPermanent() || !String.valueOf(room.getOwnerId()).equals(getUsername())) && !room.getPassword().equals(text)) {
									getConnection().invoke(StringDecoder.decode("bzduM0Vicj", "73b48a70237615f109306c5de7bc33a9", "RyOG9hcjc="), new Object[] {ChatUtils.buildErrorMap(StringDecoder.decode("amZvMG", "f0c2b46c70b369842bdcddb76b8d108f", "ljbjI="), StringDecoder.decode("cjBvM283bWRfZnAxYWFzN3MxdzhvY3I2", "037df1a718c648f923131bbaa0cee6ad", "ZDRfOGlmbjljMm8zcjFyM2UxY2J0Yg=="), "")});
									return;
								}
							}
						}
					}
					// A capacity of 0 means no limit. With capacity 10 and 10 visible users, an
					// 11th non-moderator is refused.
					if (room.getCapacity() > 0 && !isModerator() && room.countVisibleUsers() >= room.getCapacity()) {
						getConnection().invoke(StringDecoder.decode("bzRuYUU2cm", "4a6ab5a520b0dab7263301d960b32362", "FyYm81cmE="), new Object[] {ChatUtils.buildErrorMap(StringDecoder.decode("ajBvOG", "086a409419324e6ad48b8f2951a5b1cd", "k2bmE="), StringDecoder.decode("cjhvYm9ibTZf", "8bb6d4c5bf9228ad2be7abe4906bc132", "ZGY0dWNsNWxi"), "")});
						return;
					}
					// Checked by owner id. Unlike the earlier rejections, this error goes to all
					// of the client's connections through broadcastInvoke.
					if (room.isKicked(getOwnerId())) {
						broadcastInvoke(StringDecoder.decode("bzduYkVicj", "7bb123cc0ccb11aac7713892d2d9dcad", "FyMm8zcmM="), new Object[] {ChatUtils.buildErrorMap(StringDecoder.decode("amJvMm", "b2446c0ecb85d2a7ac40b54132fead5c", "k0bjQ="), StringDecoder.decode("cjJvYm9mbWFfYW5lbzFf", "2bfaae18ac61b5a5ea1c39d92e61a1a2", "OGFhY2NjNmUxc2JzNQ=="), "")});
						return;
					} else {
						// getRoom still resolves the old roomKey here, because the key is only
						// changed after join. This lets the user leave the previous room before
						// entering the new one.
						if (getRoom() != null) {
							getRoom().leave(this, StringDecoder.decode("bGZlMGEz", "f03ea36efdf7de6f1e0e999a4393057b", "dmVlYQ=="));
						}
						room.join(this);
						// isGuest always returns true in this class, so this branch only matters
						// in subclasses that override it.
						if (!isGuest()) {
							setRoomKey(room.getRoomId());
						}
						// Sends the new room's history together with the current unix timestamp.
						broadcastInvoke(StringDecoder.decode("b2NuOUg3aWNz", "c97cd89604a87d1cd5bd4285889b31ca", "ZHQ4bzlyNnkw"), new Object[] {room.getHistory(), DateUtils.unixTimestamp()});
						// When the room blocks text, the client gets the room id and a decoded
						// value so it can reflect the block.
						if (room.isBlockText()) {
							HashMap props = new HashMap();
							props.put(StringDecoder.decode("cjBvN2", "07851fa3e4306ebd3f972e0ccd8f51cc", "84bTU="), room.getRoomId());
							props.put(StringDecoder.decode("djVhM2w4", "53813fc2bca66d3c1e4032ea8135628d", "dTFlMw=="), StringDecoder.decode("eWJl", "b08f39fa541d8bf1500b4ceb0d41accb", "MHM4"));
							broadcastInvoke(StringDecoder.decode("bzhuZkI4bDNvOGMy", "8f8382f4ea8ddd9391a73f4bf5ad30bd", "a2ZUNGVleGF0OA=="), new Object[] {props});
						}
					}
				}
				AppContext.getReportSaver().saveReport(2, this, StringDecoder.decode("SmNvMGk3bjBlMGQ2IGZ0Mmgw", "c07006f20b1cd9c41cd3b6ed22fb3a0b", "aWJzMSBjcmRvOW9jbTQuMQ=="));
			} catch (ChatException ex) {
				ChatLogger.log(ex.getMessage(), 1);
				getConnection().invoke(StringDecoder.decode("bzluZEUxcj", "9d15ed6140c461186497bdbe2b1aa885", "VyZW9kcjY="), new Object[] {ChatUtils.buildErrorMap(StringDecoder.decode("amFvOG", "a8d2136d0cd97ac05668f39ed39a12e9", "lkbjI="), StringDecoder.decode("cmRvNG9mbWZfYW45bz", "d4ffa968e480a5e898041b6304353eaa", "Z0OGZlbzR1OG4wZGE="), "")});
				return;
			}
		}
	}

	/**
	 * Maps each room user's owner id to their property map. Users with the same owner id collapse
	 * into one entry. With no room, an empty map is still sent.
	 */
	public void broadcastRoster() {
		ChatRoom room = getRoom();
		HashMap props = new HashMap();
		if (room != null) {
			for (int i = 0; i < room.getUsers().size(); i++) {
				props.put(((ChatUser)room.getUsers().get(i)).getOwnerId(), ((ChatUser)room.getUsers().get(i)).toProperties());
			}
		}
		broadcastInvoke(StringDecoder.decode("b2NuYVU5c2VlZH", "ca9edba36d8f6fee370d36379775d233", "JibGFpM3M2dGQ="), new Object[] {props});
	}


	/**
	 * Despite its name, this sends a filtered private message to one target. Non-empty text passes
	 * the rate limit first, and exceeding it drops the message silently. A maximum-length setting
	 * between 1 and 999 truncates the text for unprivileged senders, so with a limit of 200 a
	 * 250-character message keeps its first 200. A ChatException from the lookup or the settings
	 * echoes the target and text back to the sender.
	 */
	public void enterRoom(String targetId, String targetUsername, String text) {
		text = TextFilter.filter(text);
		if (text.length() > 0) {
			if (checkRateLimit()) return;
		}
		try {
			ChatUser target = AppContext.getSessionHandler().getUser(targetId);
			int maxLength = AppContext.getSettings().getSettingInt(StringDecoder.decode("bWFhZHhmXzdwOXI0aWZ2ZmFkdD", "adf794ffd09ddc86b7edb1019c278edc", "BlOV9kbWRlY3M4czZhYmc3ZWU="));
			if (maxLength > 0 && maxLength < 1000) {
				if (text.length() > maxLength && !isPrivileged()) text = text.substring(0, maxLength);
			}
			HashMap props = new HashMap();
			props.put(StringDecoder.decode("c2NlNG42", "c46bc3929e968ae5b6964f448fce29be", "ZGJlY3Iz"), getOwnerId());
			props.put(StringDecoder.decode("bTZlNnNlcz", "66e307309c65ff224df1fecfbff293b0", "NhMGc3ZTM="), targetUsername);
			props.put(StringDecoder.decode("dDFlNn", "160a5b65ffa78ed59abe492ec34339c8", "gwdGE="), text);
			boolean allow = false;
			// Any level branch can only set allow to true, never back to false, so a moderator is
			// allowed for every target level.
			if (isModerator()) allow = true;
			// Levels 1 and 2 accept anyone. Level 3 accepts one decoded group or admins, level 0
			// accepts admins only, and other levels accept only moderators.
			if (target.getLevel() == 1) {
				allow = true;
			} else if (target.getLevel() == 2) {
				allow = true;
			} else if (target.getLevel() == 3) {
				if (getStatusObject().getGroupName().equals(StringDecoder.decode("cGNyOGU3bT", "c874bc5d81577607f976919c4f082183", "RpYnVjbTU=")) || getStatusObject().isAdmin()) {
					allow = true;
				}
			} else if (target.getLevel() == 0) {
				if (getStatusObject().isAdmin()) allow = true;
			}
			if (allow) {
				target.broadcastInvoke(StringDecoder.decode("bzRuNFA4cjJpNXZmYTZ0NW", "44825f65ac7d70034ca331ad6be370df", "VhTWNlN3NkczdhMGcwZTM="), new Object[] {props});
				// The message is logged only when the text is non-empty and a decoded boolean
				// setting is on. The log entry joins the target id and the text around decoded
				// separators.
				if (text.length() > 0 && AppContext.getSettings().getSettingBoolean(StringDecoder.decode("bDhvYWdhX2VwYXJlaTB2", "8aaeae026012cad9d8731b6abd004c19", "MmE2dDBlMV8ybWNzYWdk"))) {
					AppContext.getReportSaver().saveReport(1, this, StringDecoder.decode("UDByZmljdjBhMXRjZTkgYU0z", "0fc01c9a39bb5791ba7d080abb761376", "ZTlzYnNiYTVnN2U5IDFbYg==") + targetId + StringDecoder.decode("XTA6", "01343de8a1f139ecce0fa3ee88063377", "MSAz") + text);
				}
			} else {
				broadcastInvoke(StringDecoder.decode("b2ZuYkU3cj", "fb712e9aa7f300a6ce54ddd1910cb285", "FyMm9lcjk="), new Object[] {ChatUtils.buildErrorMap(StringDecoder.decode("cDlyYmlkdjhhM3Q4", "9bd838e82ebb38c7751da778e908574a", "ZWVfOG0yc2VnYg=="), StringDecoder.decode("bjlvMnRlXzZh", "92e62bb7bf111e57dd61478c03663d5f", "MmxibGJvN3di"), targetUsername)});
			}
		} catch (ChatException ex) {
			broadcastInvoke(StringDecoder.decode("b2ZuY1MzZTZuYmQxT2", "fc36b1c5a3dd9bb426d1962871176a23", "NmNWZhbDNpZG5kZTk="), new Object[] {targetId, targetUsername, text});
		}
	}

	/**
	 * Asks the target for permission to view, after a chain of refusals that each send a decoded
	 * reason back and return. The order is: the sender's capability, whether the target is
	 * notified, the target's city with its matching permission, and the target's weight rule. An
	 * admin overrides the first allow failure but not the notified check. A missing target is
	 * reported as not found. Only when every check passes does the request, with the sender's
	 * owner id and group name, reach the target.
	 */
	public void requestView(String targetId) {
		HashMap props = new HashMap();
		if (!getStatusObject().hasPermission(StringDecoder.decode("djlpZGU5dzNfNncz", "9d9363aa9c638e25e7ee021499d0dca2", "ZWFiYWM5YWNtNg=="))) {
			props.put(StringDecoder.decode("c2RlNW44", "d58f25c8682bd68571818f6dc710917d", "ZGZlMnI1"), targetId);
			props.put(StringDecoder.decode("bGNlNnY2", "c6697f0b1685aba4d96a0a0ccc80a13a", "ZTlsNw=="), StringDecoder.decode("cmZlZnM1", "ff5a267167b274fbd03747f6b691155a", "dWFsMnQ2"));
			props.put(StringDecoder.decode("cjRlNnMz", "4631e74820645f3631da0654e0c68f41", "dTFsZXQ3"), StringDecoder.decode("bmVvY18xYWFj", "ec1ad0144986e3f91581c5dfa4dda08f", "ZGMwZTFzNHM0"));
			broadcastInvoke(StringDecoder.decode("b2FuOFZiaTNl", "a8b34c8299a669c3d2e878d83a4e94ad", "NHdjQzhhMm05"), new Object[] {props});
			return;
		}
		try {
			ChatUser target = AppContext.getSessionHandler().getUser(targetId);
			if (!target.isNotified()) {
				props.put(StringDecoder.decode("c2FlY25k", "acd5748fd30fa063d9784f7102fc4191", "ZDVlN3I0"), targetId);
				props.put(StringDecoder.decode("bDNlOXZi", "39b45141476b02731c47fa331accd753", "ZTRsNQ=="), StringDecoder.decode("cjJlNHM1", "245d1e47dc3bedb74b798741e69a6ac8", "dWRsMXRl"));
				props.put(StringDecoder.decode("cjJlYXNh", "2aaac860b48812ebab2c0e9b378b95c1", "dWFsY3Q4"), StringDecoder.decode("bjJvZl81d2Jl", "2f5b980005dd5176e57f4b018f373f95", "OWI4YzBhMG0w"));
				broadcastInvoke(StringDecoder.decode("bzNuYVY5aWFl", "3a9a64be74405ba2fc021c35ee383389", "Nnc0Q2JhZW03"), new Object[] {props});
				return;
			}
			boolean allow = true;
			if (target.getCity().equals(StringDecoder.decode("bW", "b275d3d68868dfb8f426187ccb66d710", "I="))) {
				if (!getStatusObject().hasPermission(StringDecoder.decode("YWVsYmw2bzB3OF9hdjhpNWU5", "eb608a859d7e36e16005f1dd9c9ca605", "d2RfN21lZTNuNl9lYzFhNm0w"))) {
					allow = false;
				}
			} else if (target.getCity().equals(StringDecoder.decode("Zm", "e29c4d1365ab83ca5371c831ceed616d", "U=")) && !getStatusObject().hasPermission(StringDecoder.decode("YTJsMmw3bzl3OF83djlpZWVidzJf", "2279879eb2d6b32097b98b71fedfcb94", "ZHc2b2JtM2UybjBfOWM3YWJtOQ=="))) {
				allow = false;
			}
			// Weight 2 needs read access, weight 3 needs premium or admin, weight 0 always
			// refuses, and any other weight leaves allow unchanged.
			if (target.getWeight() == 2) {
				if (!target.hasReadAccess(getUsername())) allow = false;
			} else if (target.getWeight() == 3) {
				if (!isPremium() && !getStatusObject().isAdmin()) allow = false;
			} else if (target.getWeight() == 0) {
				allow = false;
			}
			if (!allow && !getStatusObject().isAdmin()) {
				props.put(StringDecoder.decode("czhlY241", "8c5622b51ffb27bf7fa5e06a57058c84", "ZDZlMnIy"), targetId);
				props.put(StringDecoder.decode("bDllY3Y2", "9c625be218629e9d2d7f94513844400a", "ZTJsNQ=="), StringDecoder.decode("cjhlMHM4", "8088a24b83d7a89b3ddc898663b674b4", "dThsYXQy"));
				props.put(StringDecoder.decode("cjNlNnM1", "365be612c1be007d1f477d90874d2eff", "dWJsZXQ2"), StringDecoder.decode("ZDdlNW", "757e4bf906ca10eb2eccb1b086a0acf3", "43eWU="));
				broadcastInvoke(StringDecoder.decode("bzBuY1Y3aTll", "0c791cc20c9f4b750c4c03fab3e4e191", "MXdjQ2NhMm0w"), new Object[] {props});
				return;
			}
			if (target.hasWriteAccess(getUsername()) && !getStatusObject().isAdmin()) {
				props.put(StringDecoder.decode("czllN25h", "97a6c65ee3ba4cc394dfa9ee10bcae1c", "ZDZlY3I2"), targetId);
				props.put(StringDecoder.decode("bDdlY3Yy", "7c2083a40aada7a6db71f596866da6bf", "ZTBsOA=="), StringDecoder.decode("cmZlYXNl", "fae310c6f68ba11e4396e4c25c9be3c9", "dTNsMXQw"));
				props.put(StringDecoder.decode("cjllYnMy", "9b20a5672fd0d4bfa64b6ff65d300b0e", "dTBsYXQ1"), StringDecoder.decode("ZDhlMW", "813a9c104ea7d1d54a6b2a79b1d61a44", "4zeWE="));
				broadcastInvoke(StringDecoder.decode("bzduNkMwYTJtN1Ix", "760271f33ef770a0d16ee57b0938d674", "ZWZzM3UzbGV0Zg=="), new Object[] {props});
				return;
			}
			props.put(StringDecoder.decode("bDZlMnY4", "628d7a8ace88fd25a52028c28f93f4ba", "ZWRsNw=="), StringDecoder.decode("YTRz", "43e45b4672f8e1cf0e8ee43ac693f82c", "M2tl"));
			props.put(StringDecoder.decode("c2ZlMW5h", "f1a4cc0af58c6b4f7eea4ede3e70d9bd", "ZDRlY3Jj"), getOwnerId());
			props.put(StringDecoder.decode("cjVlOHNj", "58ce322d23241ae99b30c7085758b7ea", "dWVsM3Qy"), StringDecoder.decode("ZzVlMHRhUDhlYnI2bW", "50a8b6b2ce5b98802b64555417c74ee3", "JpMnNjc2VpNW9ibjk="));
			props.put(StringDecoder.decode("c2FlOG43ZGFlNHI0", "a87a44d6c2f0c87d112f8eccebf0320d", "X2R0NnljcDJlZg=="), getStatusObject().getGroupName());
			target.broadcastInvoke(StringDecoder.decode("bzhuOVZiaWZl", "89bf6ec017e76016ce1af060e2f37990", "NndlQ2NhMG0x"), new Object[] {props});
		} catch (ChatException ex) {
			props.put(StringDecoder.decode("czdlYm5h", "7ba63a5d6c396b0c451a57bc8d36cc2a", "ZDZlM3Jh"), targetId);
			props.put(StringDecoder.decode("bGRlYnZl", "dbeedd0015cc28654d180c7964696ebc", "ZWVsZA=="), StringDecoder.decode("cmZlOHM2", "f86e9919573d776a1b12d24741606c0d", "dWVsOXQ5"));
			props.put(StringDecoder.decode("cmNlN3M3", "c77360e78af59022f0e1fe7767937f1f", "dTNsNnQw"), StringDecoder.decode("bjVvM3Q4XzNvMG", "53830ba76e72062c9abe927b735e0caa", "5ibGFpN242ZWU="));
			broadcastInvoke(StringDecoder.decode("bzZuYVY0aWRl", "6a4d57172f83a10211ce044743ec5635", "NXc3QzFhN20y"), new Object[] {props});
		}
	}

	/**
	 * The phone number is included only when state is true. A false state sends an empty phone
	 * with a different decoded status. An unknown target is ignored without any reply.
	 */
	public void notifyPresence(String targetId, boolean state) {
		try {
			ChatUser target = AppContext.getSessionHandler().getUser(targetId);
			HashMap props = new HashMap();
			props.put(StringDecoder.decode("czFlNW5j", "15c2671cc288028cc7537189d0ab5cd8", "ZDJlNnI3"), getOwnerId());
			if (state) {
				props.put(StringDecoder.decode("YzZhMG1jX2Zu", "60cf4cc2c17f230da301d4e6e51ef7ae", "NGFjbWNlMg=="), getPhone());
				props.put(StringDecoder.decode("cjhlOXNk", "89d75a44f20e8cf4b0425fdf15b5123e", "dTdsNXRh"), StringDecoder.decode("YTRjMmNi", "42bbf1e4a89b981651cc093a5dcb8d0d", "ZWJwZnQx"));
			} else {
				props.put(StringDecoder.decode("YzNhMG1iXzFu", "30b1019e54a9d871956df50fe03d3bca", "MGExbTllZQ=="), "");
				props.put(StringDecoder.decode("cmNlN3Nh", "c7a4b996b41f0aa952e6df9c25c2ae07", "dTRsYnQ5"), StringDecoder.decode("ZGRlZm", "df8e5626053ad730140dc95efb56fb35", "44eWU="));
			}
			target.broadcastInvoke(StringDecoder.decode("bzhuZkNkYTNtM1I0", "8fd334656bc7cc5fea51c8bb2ba334bf", "ZTZzNXU2bGJ0Yw=="), new Object[] {props});
		} catch (ChatException ex) {
		}
	}

	/**
	 * Raising a hand needs the capability. The mode is applied with sendToOwner set to false, so the
	 * room gets only the event below and not a full profile broadcast.
	 */
	public void raiseHand(boolean value) {
		if (value) {
			if (!getStatusObject().hasPermission(StringDecoder.decode("cDB1MmJkbGNpZWNl", "02dceec5af6da8ee3dda64da72d673f5", "X2N2NW9haWZjNmVk"))) {
				broadcastInvoke(StringDecoder.decode("bzBuOFRkYTNr", "08d383d86cee021563d6f850f8982f97", "OGUzTWRpOGM2"), new Object[] {ChatUtils.buildErrorMap(StringDecoder.decode("YTRjMmMz", "42398dd6acde056d53f814a17967c3b6", "ZTlzOHNk"), StringDecoder.decode("cDZ1Y2JhbDJpNWMxXzB2ZW8yaTJjOG", "6ca2510e22836babb45313e4d155089d", "UzXzZuYm9hX2JhYmM0YzVlM3MxczM="), "")});
				return;
			} else {
				applyUpdate(StringDecoder.decode("bWZp", "f965f20ad9ec14fb044f72ab4dc335b4", "OWM2"), StringDecoder.decode("aDVhYW", "5a7cf6300dc4e9c2bef9c2584b9d1879", "43ZGM="), false);
				if (getRoom() != null) {
					// The room broadcast happens before room.raiseHand, and each getRoom call
					// looks the room up again.
					getRoom().broadcast(StringDecoder.decode("bzhuMVIwYWNpMnMz", "810c23536bdc1f47bda4d4e1d7acb729", "ZTTMX6E6dbQfPW=="), new Object[] {getOwnerId(), StringDecoder.decode("eTZl", "65c1925eed079e2a74a3cba64bc8e888", "NXNj")});
					getRoom().raiseHand(this);
				}
			}
		} else {
			// Lowering the hand resets the duration and applies an empty value before the room is
			// told.
			setDuration(0);
			applyUpdate(StringDecoder.decode("bTBp", "0014b9b59629785ae130827d5de71343", "MGMx"), "", false);
			if (getRoom() != null) {
				getRoom().broadcast(StringDecoder.decode("bzBuZlIzYWVpZXNh", "0f3eea309b27453dfa615cc82f4c9035", "ZTNIMGE5bmJkMg=="), new Object[] {getOwnerId(), StringDecoder.decode("bmJv", "b1e64c6cdda0421e6e4e106f33056d03", "MQ==")});
			}
		}
	}

	/**
	 * Refuses when the user is in no room. Otherwise it sends the target's client this user's
	 * owner id together with the current room's id and password. An unknown target gets an error
	 * naming that id.
	 */
	public void callRemote(String targetId) {
		if (getRoom() == null) {
			broadcastInvoke(StringDecoder.decode("b2NuMEVmcm", "c0fefbad18d8b17ac81d52020c752c96", "VyZm9icmE="), new Object[] {ChatUtils.buildErrorMap(StringDecoder.decode("aTBuOXZk", "09d9770e779193a19561de45a676780c", "aTl0N2U3"), StringDecoder.decode("bWV1YnNkdGNf", "ebdc90673d4ad6bf4ac51e0d49a1dee7", "OWowbzZpN24z"), StringDecoder.decode("aTluMXZh", "91ae374df810ed53640a0d0fe28d5532", "aWV0M2U3"))});
			return;
		}
		try {
			ChatUser target = AppContext.getSessionHandler().getUser(targetId);
			target.broadcastInvoke(StringDecoder.decode("b2RuMEk5bjZ2", "d088d81fc2d25791e4df8abe4514d5e3", "ZGlmdDhlZg=="), new Object[] {getOwnerId(), getRoom().getRoomId(), getRoom().getPassword()});
		} catch (ChatException ex) {
			broadcastInvoke(StringDecoder.decode("b2ZuN0Uycj", "f7204a84998c1de8459a84933e63089f", "ByNG9hcjg="), new Object[] {ChatUtils.buildErrorMap(StringDecoder.decode("aTBuOHZi", "08b07f89f1a21f3dcd08ac3e3b54dce8", "aTB0N2Vm"), StringDecoder.decode("bjNvMHRmbzFu", "30f172f144fb034cbea1935f6129c7ec", "N2wyaWZuMWU0"), targetId)});
		}
	}

	public void handleSetting(String name, String value) {
		// Only four names are handled, one of them the empty string, and all others are ignored
		// without a reply. For one name, two decoded values switch active off or on, and any other
		// value leaves it alone. The room broadcast still happens.
		if (name.equals(StringDecoder.decode("dDd5ZHBi", "7dbaef97f58b40c196b3a37ae6531f44", "aWFuZWdm")) || name.equals("") || name.equals(StringDecoder.decode("dGZhZW", "fe6237c2af6b657e92a69a270272b7bb", "w2azI=")) || name.equals(StringDecoder.decode("aGNhMW", "c187c31b9de9d45871a1a4c62e11387d", "44ZDc="))) {
			if (name.equals(StringDecoder.decode("dDRhZm", "4f3a047c642cf017d3f8b70e00e14db9", "wza2E="))) {
				if (value.equals(StringDecoder.decode("MD", "6301834a0a434e282ab414b0c7fb6a57", "Y="))) {
					setActive(false);
				} else if (value.equals(StringDecoder.decode("MTkw", "93ec6bd814e5506b6e792f4e3f8c1dad", "MzBl"))) {
					setActive(true);
				}
			}
			if (getRoom() != null) {
				getRoom().broadcast(StringDecoder.decode("bzBuMVVmczNlOXIx", "01f391c36db4e185026c0153c7a4be99", "U2E4N3K4lVC3QaE5"), new Object[] {getOwnerId(), name, value});
			}
		}
	}

	/**
	 * The argument is multiplied by 60, so when checkRateLimit passes a cooldown setting of 5 the
	 * cooldown lasts 300 seconds. The client receives the raw argument, not the product.
	 */
	public void setCooldown(int minutes) {
		cooldownUntil = DateUtils.unixTimestamp() + minutes * 60;
		broadcastInvoke(StringDecoder.decode("bzBuYkc4", "0b853ba1f104c822be675d2853d31742", "YTVnMw=="), new Object[] {minutes});
	}

	public boolean isCoolingDown() {
		// True only while the current time is strictly before cooldownUntil. Once that second is
		// reached it reports false.
		if (cooldownUntil > DateUtils.unixTimestamp()) {
			return true;
		} else {
			return false;
		}
	}

	public void onIdle() {

	}

	/**
	 * Records one send and reports whether it goes over the limit. A true result means the caller
	 * must drop the message, because a cooldown has just been started. The three settings are read
	 * again on every call. If reading throws ChatException, the values from the previous call
	 * stay in the fields.
	 */
	public boolean checkRateLimit() {
		try {
			limitWindow = AppContext.getSettings().getSettingInt(StringDecoder.decode("ZjdsN28zbzRkZF84dDJpZW", "7734d82eee50b939bfe54dc456038bb9", "1lZWVfNWwwaWJtOWkzdDk="));
			limitCount = AppContext.getSettings().getSettingInt(StringDecoder.decode("ZjVsOW9mb2ZkY181bTRlNXM5c2", "59ffc5459be71b48288e2fb56097542b", "JhZWc3ZTFfYmw0aThtMmk4dDg="));
			cooldownSeconds = AppContext.getSettings().getSettingInt(StringDecoder.decode("ZjJsM28zbzhkOV9lZ2RhMGcz", "23389ed0340df8c75741e4fa09cf562e", "XzRtMGlkbmZ1OHRjZTdzNQ=="));
		} catch (ChatException ex) {
		}
		// A window or count of 0 turns limiting off before anything is recorded, so pending does
		// not grow.
		if (limitWindow == 0 || limitCount == 0) return false;
		pending.add((Integer)DateUtils.unixTimestamp());
		// drop timestamps older than the configured window
		int i;
		// The i-- after each removal keeps the index on the element that shifted into the freed
		// slot. For example, with a window of 10 at time 100, entries 85, 95, 97, 99 and 100 lose
		// 85, because 85 is less than 90.
		for (i = 0; i < pending.size(); i++) {
			if (((Integer)pending.get(i)).intValue() < DateUtils.unixTimestamp() - limitWindow) {
				pending.remove(i);
				i--;
			}
		}
		// Strictly greater than, so a count of 3 allows three sends in the window and the fourth
		// triggers the cooldown. Moderators are still recorded but never cooled down.
		if (pending.size() > limitCount) {
			if (!isModerator()) {
				setCooldown(cooldownSeconds);
				return true;
			}
		}
		return false;
	}

	/**
	 * The token is deleted first, then the reason is sent, then the whole client is disconnected.
	 * This order lets the reason go out before the connections close.
	 */
	public void disconnectWithReason(String reason) {
		getOwner().deleteToken();
		broadcastInvoke(StringDecoder.decode("b2ZuYURjaTNzN2M4", "fac3785c7d3cb9801e8f7e61d29510bc", "bzVuY243ZWRjM3Rj"), new Object[] {reason});
		getConnection().getClient().disconnect();
	}

	public void onReset() {

	}

	/**
	 * Sends to every connected service-capable connection of the same client, not only this user's
	 * own connection. Any exception, including a missing connection, is swallowed, so callers get
	 * no sign that nothing was sent.
	 */
	public void broadcastInvoke(String name, Object[] arguments) {
		try {
			for (IConnection conn : getConnection().getClient().getConnections()) {
				if (!(conn instanceof IServiceCapableConnection)) continue;
				if (conn.isConnected()) {
					((IServiceCapableConnection)conn).invoke(name, arguments);
				}
			}
		} catch (Exception ex) {
		}
	}


}
