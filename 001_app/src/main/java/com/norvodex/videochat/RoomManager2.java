package com.norvodex.videochat;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IClient;
import org.red5.server.api.service.IServiceCapableConnection;

import chat.ErrorMessages;
import com.norvodex.videochat.util.Clock;

/**
 * This class performs major room, credit and logging operations and other
 * statistics.
 */
public class RoomManager2 extends ApplicationAdapter {

	/**
	 * The instance.
	 */
	private static RoomManager2 instance = null;

	/**
	 * The database.
	 */
	private DatabaseConnection database = null;

	/**
	 * The config object.
	 */
	private Config config = null;

	/**
	 * The settings object.
	 */
	private SettingsStore settings = null;

	/**
	 * The cleanup done.
	 */
	private Boolean cleanupDone = false;

	/**
	 * The pending logs.
	 */
	private Vector pendingLogs = new Vector();

	/**
	 * Instantiates a new room manager2.
	 */
	public RoomManager2() {
		this.database = DatabaseConnection.getInstance();
		this.config = Config.getInstance();
		this.settings = SettingsStore.getInstance();
	}

	/**
	 * This method resets all the online users.
	 */
	public void markAllOffline() {
		if (this.cleanupDone)
			return;

		// The flag is set before the dbEnabled test, so the reset runs at most once per instance,
		// even when the first call finds the database disabled.
		this.cleanupDone = true;
		if (!this.config.dbEnabled)
			return;
		// Each statement has its own try, so a failure of the first still clears online_users.
		String sql = "update " + this.settings.getSetting("members_info_table") + " set visi_chat_is_online = 0";
		try {
			PreparedStatement stm = this.database.getConnection().prepareStatement(sql);
			stm.executeUpdate();
			stm.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		sql = "delete from " + this.config.tablePrefix + "online_users";
		try {
			PreparedStatement stm = this.database.getConnection().prepareStatement(sql);
			stm.executeUpdate();
			stm.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method recods various information depends on user login.
	 * 
	 * @param connection
	 *            IServiceCapableConnection object.
	 * @param salt
	 *            The password salt.
	 * @param username
	 *            String object represent the username.
	 * @param uid
	 *            Integer object represent user Identifier.
	 */
	public void recordLogin(IServiceCapableConnection connection, String salt, String username, int uid) {
		if (!this.config.dbEnabled)
			return;

		// Set user as online.
		String sql = "update " + this.settings.getSetting("members_info_table") + " set visi_chat_salt=?, " + "visi_chat_user_ip='" + connection.getRemoteAddress()
				+ "',visi_chat_is_online=1," + "visi_chat_login_time=" + String.valueOf(Clock.now() / 1000) + " where visi_chat_user_id=?";
		// This is the first of three independent steps. A failure is printed and the next step
		// still runs.
		try {
			PreparedStatement stm = this.database.getConnection().prepareStatement(sql);
			stm.setString(1, salt);
			stm.setInt(2, uid);
			stm.executeUpdate();
			stm.close();
		} catch (SQLException e) {
			e.printStackTrace();

		}

		// Clear any logged in same username.
		sql = "delete from " + this.config.tablePrefix + "online_users where visi_online_username=?";
		// Older online_users rows for this username are removed before the insert below, so a
		// reconnecting user leaves only the new row for that name.
		try {

			PreparedStatement stm = this.database.getConnection().prepareStatement(sql);
			stm.setString(1, username);
			stm.executeUpdate();
			stm.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// The insert runs under Latin-1 and the session is switched back to UTF-8 at 153. Any
		// statement added between the two calls also runs under Latin-1.
		this.database.useLatin1();
		sql = "insert into " + this.config.tablePrefix
				+ "online_users(visi_online_userid,visi_online_username,visi_online_login_time,visi_online_salt,visi_client_id)"
				+ " values(?,?,?,?,?)";

		try {
			PreparedStatement stm = this.database.getConnection().prepareStatement(sql);
			stm.setInt(1, uid);
			stm.setString(2, username);
			stm.setDouble(3, Math.floor(Clock.now() / 1000));
			stm.setString(4, salt);
			// The Red5 client id is stored so setUserOffline can delete exactly this session's
			// row.
			stm.setString(5, connection.getClient().getId());
			stm.executeUpdate();
			stm.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		this.database.useUtf8();
	}

	// Getters
	/**
	 * This method returns room information base on id.
	 * 
	 * @param roomID
	 *            String represents room ID.
	 * @return HashMap The room information.
	 */
	public HashMap getRoomInfo(String roomID) {
		// Stays null when the database is disabled or no room has this id.
		HashMap room = null;
		if (!this.config.dbEnabled)
			return room;

		// Convert RoomID to integer.
		int id = 0;
		// A roomID that is not an integer leaves id at 0, so room 0 is looked up instead of
		// failing.
		try {
			id = Integer.valueOf(roomID);
		} catch (NumberFormatException e) {
		}

		// Load room information from database.
		String sql = "select * from " + this.config.tablePrefix + "rooms where room_id=?";
		try {
			PreparedStatement stm = this.database.getConnection().prepareStatement(sql);
			stm.setInt(1, id);
			ResultSet res = stm.executeQuery();
			if (res.next()) {
				room = new HashMap();

				// Convert required info to client.
				String key = "";
				String pass = "";
				int room_cap = res.getInt("room_capacity");
				// getInt yields 0 for NULL as well; the explicit test keeps 0 for a NULL capacity.
				if (res.getString("room_capacity") == null)
					room_cap = 0;

				// Convert boolean analysis for client.
				String cam = "no";
				// Flag columns become "yes" only when the text is exactly "1"; NULL or any other
				// value gives "no".
				if (res.getString("room_cam") != null)
					if (res.getString("room_cam").equals("1"))
						cam = "yes";
					else
						cam = "no";

				String voice = "no";
				if (res.getString("room_voice") != null)
					if (res.getString("room_voice").equals("1"))
						voice = "yes";
					else
						voice = "no";

				String draw = "no";
				if (res.getString("room_draw") != null)
					if (res.getString("room_draw").equals("1"))
						draw = "yes";
					else
						draw = "no";

				String premium = "no";
				if (res.getString("room_premium") != null)
					if (res.getString("room_premium").equals("1"))
						premium = "yes";
					else
						premium = "no";

				// pass keeps the stored key as it is, while key holds its hash and stays empty
				// when the room has no key.
				if (res.getString("room_key") != null) {
					pass = res.getString("room_key");

					if (!res.getString("room_key").equals(""))
						key = PasswordHasher.hash(res.getString("room_key"));

				}

				String adult = "no";

				if (res.getString("room_adult") != null)
					if (res.getString("room_adult").equals("1"))
						adult = "yes";

				// Set related values to room object.
				room.put("users", 0);
				room.put("talker", "");
				room.put("hands", new Vector());
				// The entries above are live room state that always starts empty; from here on the
				// values come from the row.
				room.put("id", res.getString("room_id"));
				room.put("name", res.getString("room_name"));
				room.put("premium", premium);
				room.put("textBlocked", "no");
				room.put("name", res.getString("room_name"));
				room.put("cap", room_cap);
				room.put("key", key);
				room.put("pass", pass);
				room.put("creator", res.getString("room_creator"));
				room.put("type", res.getString("room_type"));
				room.put("public", res.getInt("room_public"));
				room.put("cam", cam);
				room.put("voice", voice);
				room.put("draw", draw);
				room.put("adult", adult);
			}
			res.close();
			stm.close();

		} catch (SQLException e) {
			e.printStackTrace();

		}

		return room;

	}

	/**
	 * This method locate the country id base on the users IP.
	 * 
	 * @param connection
	 *            IServiceCapableConnection object.
	 */
	public static void lookupCountry(IServiceCapableConnection connection) {
		// Clear previous attributes.
		connection.getClient().setAttribute("country_code", "");
		connection.getClient().setAttribute("country_name", "");

		// Convert IP to decimal number.
		String ip = connection.getRemoteAddress().toString();
		String[] ip_sliced = ip.split("\\.");
		// Both attributes stay empty when the address is not four dotted parts or no range
		// matches. isBanned later reads country_code, so this method has to run before it.
		if (ip_sliced.length != 4) // If IP address does not look valid, skip it.
			return;

		long ip_number = Long.valueOf(ip_sliced[0]) * 256 * 256 * 256 + Long.valueOf(ip_sliced[1]) * 256 * 256 + Long.valueOf(ip_sliced[2]) * 256 + Long.valueOf(ip_sliced[3]);

		// Match country info from database.
		String sql = "select * from " + Config.getInstance().tablePrefix + "ip2country where i_from<=" + ip_number + " and i_to>=" + ip_number;
		try {
			PreparedStatement stm = DatabaseConnection.getInstance().getConnection().prepareStatement(sql);
			stm.executeQuery();
			ResultSet res = stm.executeQuery();
			if (res.next()) {
				// Append Country code and name to client.
				connection.getClient().setAttribute("country_code", res.getString("i_code"));
				connection.getClient().setAttribute("country_name", res.getString("i_name"));
			}
			res.close();
			stm.close();

		} catch (SQLException e) {
			e.printStackTrace();

		}

	}

	/**
	 * This method returns flv name.
	 * 
	 * @return Vector The flv movies.
	 */
	public Vector getGalleryMovies() {
		Vector movies = new Vector();
		if (!this.config.dbEnabled)
			return movies;

		String sql = "select * from " + this.config.tablePrefix + "gallery_movies";
		try {
			PreparedStatement stm = this.database.getConnection().prepareStatement(sql);
			ResultSet res = stm.executeQuery();
			// A NULL movie column yields "null.flv", since String.valueOf renders null as "null".
			while (res.next())
				movies.add(new StringBuilder(String.valueOf(res.getString("movie"))).append(".flv").toString());

			res.close();
			stm.close();
		} catch (SQLException e) {
			e.printStackTrace();

		}
		return movies;
	}

	/**
	 * This method checks whether a given username is valid member or not.
	 * 
	 * @param username
	 *            String.
	 * @return Boolean
	 */
	public Boolean userExists(String username) {
		// Returns false when the database is disabled, no row matches or the query fails.
		Boolean exists = false;
		if (!this.config.dbEnabled)
			return exists;

		String sql = "select * from " + this.settings.getSetting("members_table") + " where CONVERT(CAST(" + this.settings.getSetting("username_field")
				+ " as binary) using utf8) = ?";
		try {
			PreparedStatement stm = this.database.getConnection().prepareStatement(sql);
			stm.setString(1, username);
			ResultSet res = stm.executeQuery();
			if (res.next()) {
				exists = true;
			}
			res.close();
			stm.close();

		} catch (SQLException e) {
			e.printStackTrace();

		}

		return exists;
	}

	/**
	 * This method checks whether an IServiceCapableConnection is Banned or not.
	 * 
	 * @param connection
	 *            IServiceCapableConnection object.
	 * @return Boolean
	 */
	public static Boolean isBanned(IServiceCapableConnection connection) {
		if (!Config.getInstance().dbEnabled)
			return false;

		// Split IP address to match different elements of it.
		String ip = connection.getRemoteAddress().toString();
		String[] ip_sliced = ip.split("\\.");

		// Match ip address to banned list.
		String sql = "select * from " + Config.getInstance().tablePrefix + "banip where ip=? or ip =? or ip = ? or ip=?";
		// Either check can set this. A failed query leaves it as it was, so a database error
		// counts as not banned.
		Boolean ret = false;
		try {
			PreparedStatement stm = DatabaseConnection.getInstance().getConnection().prepareStatement(sql);
			stm.setString(1, connection.getRemoteAddress());
			if (ip_sliced.length != 4) {
				stm.setString(2, ip);
				stm.setString(3, ip);
				stm.setString(4, ip);
			} else {
				stm.setString(2, new StringBuilder(String.valueOf(ip_sliced[0])).append(".").append(ip_sliced[1]).append(".").append(ip_sliced[2]).append(".*").toString());
				stm.setString(3, new StringBuilder(String.valueOf(ip_sliced[0])).append(".").append(ip_sliced[1]).append(".*.*").toString());
				stm.setString(4, new StringBuilder(String.valueOf(ip_sliced[0])).append(".*.*.*").toString());
			}
			ResultSet res = stm.executeQuery();
			if (res.next()) {
				ret = true;
			}
			res.close();
			stm.close();

		} catch (SQLException e) {
			e.printStackTrace();

		}

		// Match country code to banned list.
		sql = "select * from " + Config.getInstance().tablePrefix + "bancountry where b_code=?";
		try {
			PreparedStatement stm = DatabaseConnection.getInstance().getConnection().prepareStatement(sql);
			// country_code must already be set on the client, as lookupCountry does. An empty code
			// is looked up like any other value.
			stm.setString(1, connection.getClient().getAttribute("country_code").toString());
			ResultSet res = stm.executeQuery();
			if (res.next()) {
				ret = true;
			}
			res.close();
			stm.close();

		} catch (SQLException e) {
			e.printStackTrace();

		}
		return ret;
	}

	// Credit system
	/**
	 * This method validates a credit transfer request before actually
	 * transferring credits.
	 * 
	 * @param connection
	 *            IServiceCapableConnection object.
	 * @param username
	 *            String to represent receiving user.
	 * @param amountStr
	 *            String represents amount.
	 */
	public void sendCredit(IServiceCapableConnection connection, String username, String amountStr) {
		String from = connection.getClient().getAttribute("username").toString();

		int from_id = ChatUsers.getInstance().getUserId(connection);
		// amount is parsed as an integer and held as a float, so "1.5" is rejected as invalid
		// while "5" becomes 5.0.
		float amount = 0;
		// Do not allow guest send credits.
		if (ChatUsers.getInstance().isGuest(connection)) {
			
			connection.invoke("onError", new Object[] { ErrorMessages.getMessage("credit", "guest_cant_send_credit", "") });
			return;
		}

		// Do not proceed if user is not valid.
		if (!userExists(username)) {
			
			connection.invoke("onError", new Object[] { ErrorMessages.getMessage("credit", "cant_send_credit_guest", "") });
			return;
		}

		// Dont allow yourself to gift yourself.
		if (from.equals(username)) {
			connection.invoke("onError", new Object[] { ErrorMessages.getMessage("credit", "cant_send_credit_yourself", "") });
			return;
		}

		// Check whether Receiver is online or not
		if (!ChatUsers.getInstance().isOnline(username)) {
			connection.invoke("onError", new Object[] { ErrorMessages.getMessage("credit", "not_online", "") });
			return;
		}

		// Make sure the amount is a valid positive integer.
		try {
			amount = Integer.parseInt(amountStr);
		} catch (NumberFormatException e) {
			connection.invoke("onError", new Object[] { ErrorMessages.getMessage("credit", "invalid_amount", "") });
			return;
		}

		// Zero and negative amounts are refused here, since transferCredit with a negative amount
		// would move credit from the receiver to the sender.
		if (amount <= 0) {
			connection.invoke("onError", new Object[] { ErrorMessages.getMessage("credit", "invalid_amount", "") });
			return;
		}

		// Make sure user has enough credit.
		if (getCredit(from_id) < amount) {
			// getCredit returns 0 for a missing row or a failed query, so such a sender never
			// passes this check with a positive amount.
			connection.invoke("onError", new Object[] { ErrorMessages.getMessage("credit", "not_enough_credit", "") });
			return;
		} else {
			// User has enough, send credit.
			transferCredit(connection, from, username, Float.valueOf(amount));
			// transferCredit already notifies both sides through ChatUsers.sendCredit; this notice
			// is an extra one, sent only when the setting allows it.
			if (this.settings.getBooleanSetting("send_credit_notice"))
				// View credit info in receivers console is enabled.
				ChatUsers.getInstance().notifyCredit(connection, username, amount);

		}
	}

	/**
	 * This method perform operation to transfer Amount from sender to receiver.
	 * 
	 * @param connection
	 *            IServiceCapableConnection object.
	 * @param from
	 *            Sender username.
	 * @param to
	 *            Receiver username.
	 * @param amount
	 *            Amount to transfer.
	 */
	public void transferCredit(IServiceCapableConnection connection, String from, String to, Float amount) {
		// Add/Deduct amount to sender and receiver respectively.
		addCredit(getUserId(from), -amount.floatValue());
		// Each user id is looked up again for every call here. Sending 5 subtracts 5 from the
		// sender and adds 5 to the receiver, then logs (sender, receiver, -5, type 1) and
		// (receiver, sender, 5, type 2) so the entry shows in both histories.
		addCredit(getUserId(to), amount.floatValue());

		// Logs this transaction.
		logTransaction(getUserId(from), getUserId(to), -amount.floatValue(), 1);
		// Add a entry for both side at history.
		logTransaction(getUserId(to), getUserId(from), amount.floatValue(), 2);
		// Notify both sender and receiver.
		ChatUsers.getInstance().sendCredit(connection, from, to, amount);
		

	}

	/**
	 * This method sends the user's credit and premium expiry status to the
	 * client.
	 * 
	 * @param connection
	 *            IServiceCapableConnection object.
	 */
	public void checkCredit(IServiceCapableConnection connection) {
		
		// Get required user infomation.
		String user_type = connection.getClient().getAttribute("user_type").toString();
		
		String username = connection.getClient().getAttribute("username").toString();

		
		String status = "";
		if (!this.config.dbEnabled)
			return;
		// Get credit and expire info from database.
		String sql = "select * from " + this.settings.getSetting("members_table") + " as A inner join " + this.settings.getSetting("members_info_table") + " as B on A."
				+ this.settings.getSetting("id_field") + "=B.visi_chat_user_id where " + this.settings.getSetting("id_field") + "=?";
		Connection conn = this.database.getConnection();
		try {
			PreparedStatement stm = conn.prepareStatement(sql);
			stm.setInt(1, ChatUsers.getInstance().getUserId(connection));
			ResultSet res = stm.executeQuery();
			if (res.next()) {
				// status stays empty unless the user is premium with an expiry set. Otherwise it
				// is "NA", "EXPIRED" or the remaining milliseconds as text, such as "3600000" for
				// one hour left.
				if ((user_type.equals("premium")) && (res.getString("visi_chat_expire") != null)) {

					// visi_chat_expire is stored in seconds and compared in milliseconds here. A
					// stored 0 means an unlimited premium and is reported as "NA".
					long expire_time = res.getLong("visi_chat_expire") * 1000;
					// Check Unlimited Premium
					if (expire_time == 0)
						status = "NA";
					else if ((expire_time > 0) && (expire_time < System.currentTimeMillis())) {
						// An expired premium is demoted to "user" for this session only; the
						// stored row is not changed here.
						status = "EXPIRED";
						connection.getClient().setAttribute("user_type", "user");

					} else
						status = String.valueOf(expire_time - System.currentTimeMillis());

				}
				// onCredit is sent only when the join finds a row. The column named by
				// credit_field is sent as text.
				connection.invoke("onCredit", new Object[] { "check", username, res.getString(this.settings.getSetting("credit_field").toString()), status });
			}
			res.close();
			stm.close();
		} catch (SQLException e) {
			e.printStackTrace();

		}
	}

	/**
	 * This method Renews premium.
	 * 
	 * @param connection
	 *            IServiceCapableConnection object.
	 */
	public void renewPremium(IServiceCapableConnection connection) {
		// Collect default user informations.
		String user_type = connection.getClient().getAttribute("user_type").toString();
		int user_id = ChatUsers.getInstance().getUserId(connection);
		// premium_cost is read as an integer. Zero or less is refused below, before any database
		// access.
		float amount = this.settings.getIntSetting("premium_cost");

		// Check for guest login.
		if (ChatUsers.getInstance().isGuest(connection)) {
			connection.invoke("onError", new Object[] { ErrorMessages.getMessage("credit", "guest_no_access", "") });
			return;
		}

		// Check for valid access.
		if ((!user_type.equals("user")) && (!user_type.equals("premium"))) {
			connection.invoke("onError", new Object[] { ErrorMessages.getMessage("credit", "no_access", "") });
			return;
		}

		// Check for negative amount.
		if (amount <= 0) {
			connection.invoke("onError", new Object[] { ErrorMessages.getMessage("credit", "error_sending_credit", "") });
			return;
		}

		// Get proper expire time from server.
		if (!this.config.dbEnabled)
			return;

		String sql = "select * from " + this.settings.getSetting("members_table") + " as A inner join " + this.settings.getSetting("members_info_table") + " as B on A."
				+ this.settings.getSetting("id_field") + "=B.visi_chat_user_id where " + this.settings.getSetting("id_field") + "=?";

		try {
			PreparedStatement stm = this.database.getConnection().prepareStatement(sql);
			stm.setInt(1, user_id);
			ResultSet res = stm.executeQuery();
			if (res.next()) {
				// Check for enough credit.
				if (res.getFloat(this.settings.getSetting("credit_field").toString()) < amount) {

					connection.invoke("onError", new Object[] { ErrorMessages.getMessage("credit", "not_enough_credit", "") });
				} else {
					// Enough, apply
					long expire_time = System.currentTimeMillis();
					// A NULL expiry renews from now. A stored expiry still in the future is
					// extended from that point instead, so the remaining time is kept.
					if (res.getString("visi_chat_expire") != null) {
						long stored_expire = res.getLong("visi_chat_expire") * 1000;
						// Extend from the current expiry if it is still in the future.
						if (stored_expire > System.currentTimeMillis())
							expire_time = stored_expire;
						// A stored 0 marks an unlimited premium, which cannot be renewed. A "user"
						// with 0 stored falls through and renews from now.
						if ((stored_expire == 0) && (user_type.equals("premium"))) {
							connection.invoke("onError", new Object[] { ErrorMessages.getMessage("credit", "unlimited_subscription", "") });
							res.close();
							stm.close();
							return;
						}
					}

					// Log and apply.
					logTransaction(user_id, 0, -amount, 4);
					addCredit(user_id, -amount);
					extendPremium(connection, user_id, expire_time);
					// The session becomes premium at once; extendPremium writes the database side.
					connection.getClient().setAttribute("user_type", "premium");
					connection.invoke("onCredit", new Object[] { "renew", "", res.getString(this.settings.getSetting("credit_field").toString()), "" });
				}
			} else {
				connection.invoke("onError", new Object[] { ErrorMessages.getMessage("credit", "guest_no_access", "") });

			}

			res.close();
			stm.close();

		} catch (SQLException e) {
			e.printStackTrace();

		}
	}

	/**
	 * This method extends Premium time depend of the users remained valid premium
	 * time.
	 * 
	 * @param connection
	 *            IServiceCapableConnection object.
	 * @param user_id
	 *            Integer object represent user Identifier.
	 * @param time
	 *            Long represent the time to extend from.
	 */
	private void extendPremium(IServiceCapableConnection connection, int user_id, long time) {
		Calendar cl_expire = Calendar.getInstance();
		cl_expire.setTimeInMillis(time);
		// Days, hours and minutes are added on a Calendar, so month ends roll over. With
		// premium_add_days 30 and zero hours and minutes, the expiry moves 2,592,000 seconds past
		// the base, apart from daylight saving shifts.
		cl_expire.add(Calendar.DAY_OF_MONTH, this.settings.getIntSetting("premium_add_days"));
		cl_expire.add(Calendar.HOUR, this.settings.getIntSetting("premium_add_hours"));
		cl_expire.add(Calendar.MINUTE, this.settings.getIntSetting("premium_add_minutes"));
		String sql = "update " + this.settings.getSetting("members_info_table")
				+ " set visi_chat_expire=? , visi_chat_is_mod = 2 where visi_chat_user_id=?";
		try {
			Connection conn = this.database.getConnection();
			conn.prepareStatement(sql);
			PreparedStatement stm = conn.prepareStatement(sql);
			// The expiry is written back in seconds, matching how checkCredit and renewPremium
			// read visi_chat_expire. The same update sets visi_chat_is_mod to 2.
			stm.setLong(1, cl_expire.getTimeInMillis() / 1000);
			stm.setInt(2, user_id);
			stm.executeUpdate();
			stm.close();
		} catch (SQLException e) {
			e.printStackTrace();

		}
	}

	/**
	 * This method returns the Credit amount of the USER.
	 * 
	 * @param user_id
	 *            Integer represents user Identifier.
	 * @return Float represents credit.
	 */
	private float getCredit(int user_id) {
		String sql = "select * from " + this.settings.getSetting("members_table") + " as A inner join " + this.settings.getSetting("members_info_table") + " as B on A."
				+ this.settings.getSetting("id_field") + "=B.visi_chat_user_id where " + this.settings.getSetting("id_field") + "=?";
		// Stays 0 when no row matches or the query fails.
		float credit = 0.0f;

		try {
			PreparedStatement stm = this.database.getConnection().prepareStatement(sql);
			stm.setInt(1, user_id);
			ResultSet res = stm.executeQuery();
			if (res.next()) {
				credit = res.getFloat(this.settings.getSetting("credit_field").toString());
			}
			res.close();
			stm.close();
		} catch (SQLException e) {
			e.printStackTrace();

		}
		return credit;
	}

	/**
	 * This method adds given credit amount to the user.
	 * 
	 * @param user_id
	 *            Integer represent user Identifier.
	 * @param amount
	 *            Float represents amount.
	 */
	private void addCredit(int user_id, float amount) {
		// When the credit lives in visi_chat_credits, it is updated in members_info_table by
		// visi_chat_user_id. Any other credit_field is updated in members_table by id_field. The
		// update adds to the stored value, so a negative amount debits.
		String sql = "";
		// Check for the credit storage place.

		if (this.settings.getSetting("credit_field").toString().equals("visi_chat_credits"))
			sql = "update " + this.settings.getSetting("members_info_table") + " set " + this.settings.getSetting("credit_field").toString() + "="
					+ this.settings.getSetting("credit_field").toString() + "+? where visi_chat_user_id=?";
		else
			sql = "update " + this.settings.getSetting("members_table") + " set " + this.settings.getSetting("credit_field").toString() + "="
					+ this.settings.getSetting("credit_field").toString() + "+? where " + this.settings.getSetting("id_field") + "=?";
		try {
			Connection conn = this.database.getConnection();
			conn.prepareStatement(sql);
			PreparedStatement stm = conn.prepareStatement(sql);
			stm.setFloat(1, amount);
			stm.setInt(2, user_id);
			stm.executeUpdate();
			stm.close();
		} catch (SQLException e) {
			e.printStackTrace();

		}
	}

	/**
	 * This method logs the credit transactions.
	 * 
	 * @param from
	 *            Integer represent from user id.
	 * @param to
	 *            Integer represent to user id.
	 * @param num
	 *            Float represents amount.
	 * @param type
	 *            Integer represent transaction type.
	 */
	private void logTransaction(int from, int to, float num, int type) {
		// The type codes used in this class are 1 for the sender's side of a transfer, 2 for the
		// receiver's side and 4 for a premium renewal. tra_date is taken from Clock at call time,
		// not from a parameter.
		this.database.useLatin1();

		String sql = "insert into " + this.config.tablePrefix + "transactions (tra_sender_id,tra_receiver_id,tra_amount,tra_reason,tra_date) values(?,?,?,?,"
				+ String.valueOf(Clock.now() / 1000) + ")";
		try {
			Connection conn = this.database.getConnection();
			conn.prepareStatement(sql);
			PreparedStatement stm = conn.prepareStatement(sql);
			stm.setInt(1, from);
			stm.setInt(2, to);
			stm.setFloat(3, num);
			stm.setInt(4, type);
			stm.executeUpdate();
			stm.close();
		} catch (SQLException e) {
			e.printStackTrace();

		}
		this.database.useUtf8();
	}

	/**
	 * This method deletes a user created room.
	 * 
	 * @param room_id
	 *            String represent room Identifier.
	 * @return Boolean
	 */
	public Boolean deleteRoom(String room_id) {
		int room_id_int = 0;
		try {
			// A non-integer id becomes 0. Only rooms of type 'u' are removed, and true is returned
			// even when no row matched.
			room_id_int = Integer.valueOf(room_id);
		} catch (NumberFormatException e) {
		}
		String sql = "delete from " + this.config.tablePrefix + "rooms where room_id=? and room_type='u'";
		try {
			PreparedStatement stm = this.database.getConnection().prepareStatement(sql);
			stm.setInt(1, room_id_int);
			stm.executeUpdate();
			stm.close();
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * This method deletes all user based rooms.
	 */
	public void deleteUserRooms() {
		String sql = "delete from " + this.config.tablePrefix + "rooms where room_type='u'";
		try {
			PreparedStatement stm = this.database.getConnection().prepareStatement(sql);
			stm.executeUpdate();
			stm.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method logs a chat message to be inserted to the database.
	 * 
	 * @param client
	 *            IClient object.
	 * @param room
	 *            String represents room Identifier.
	 * @param username
	 *            String represents the message text.
	 * @param to
	 *            String represents receiver username.
	 */
	public void addChatMessage(IClient client, String room, String username, String to) {
		// username carries the message text. An empty message is not logged.
		if (username.equals(""))
			return;
		// Separate system messages from users messages.
		String logged_username = ChatUsers.getClientUsername(client);
		HashMap log_entry = new HashMap();
		log_entry.put("room", room);
		// Join and leave notices are rewritten as console lines: the message becomes "<name> Left
		// this room", the sender becomes "|chat console|" and to is cleared. A join notice is
		// rewritten only when the text is "JoinLeave".
		if ((to.equals("Left the chatroom")) || (to.equals("Left this room")) || ((to.equals("Joined this room")) && (username.equals("JoinLeave")))) {
			username = new StringBuilder(String.valueOf(logged_username)).append(" ").append(to).toString();
			logged_username = "|chat console|";
			to = "";
		}
		log_entry.put("message", username);
		log_entry.put("username", logged_username);
		log_entry.put("ip", client.getAttribute("ip").toString());
		log_entry.put("to", to);
		// Time is kept in milliseconds as text and turned into seconds when flushed.
		log_entry.put("time", String.valueOf(System.currentTimeMillis()));
		log_entry.put("access", String.valueOf(ChatUsers.getUserLevel(client)));
		// With log_save_time "0", each message is written at once. Otherwise entries wait in
		// pendingLogs until flushChatLog is called.
		this.pendingLogs.add(log_entry);

		// Flush the log if instructed to.
		if (this.settings.getSetting("log_save_time").equals("0"))
			flushChatLog();
	}

	/**
	 * This method saves a report.
	 * 
	 * @param type
	 *            Integer. Type of the reports.
	 * @param to
	 *            String. Username stored with the report.
	 * @param from
	 *            String. Value stored as the report IP.
	 * @param data
	 *            String data.
	 * @param ip
	 *            IP address of the user.
	 */
	public void saveReport(int type, String to, String from, String data, String ip) {
		this.database.useLatin1();
		// to is stored as username and from as r_ip, while ip goes to u_ip.
		String sql = "insert into " + this.config.tablePrefix + "reports(r_type,username,r_ip,r_date,r_var,u_ip) values (?,?,?,?,?,?)";
		try {
			PreparedStatement stm = this.database.getConnection().prepareStatement(sql);
			stm.setInt(1, type);
			stm.setString(2, to);
			stm.setString(3, from);
			stm.setDouble(4, Math.floor(Clock.now() / 1000));
			stm.setString(5, data);
			stm.setString(6, ip);
			stm.executeUpdate();
			stm.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		this.database.useUtf8();
	}

	/**
	 * This method saves all captured chat messages from client.
	 */
	public synchronized void flushChatLog() {
		this.database.useLatin1();
		// Each entry is inserted on its own. A failed insert is printed and skipped, and the
		// entries present at the start are cleared at 917 whether or not they were written.
		int count = this.pendingLogs.size();
		for (int i = 0; i < count; i++) {
			HashMap log_entry = (HashMap) this.pendingLogs.get(i);

			String sql = "insert into "
					+ this.config.tablePrefix
					+ "log_history(username,room,l_message,l_date,l_ip,l_to,l_access)"
					+ " values(?,?,?,?,?,?,?)";
			try {
				PreparedStatement stm = this.database.getConnection().prepareStatement(sql);
				stm.setString(1, (String) log_entry.get("username"));
				stm.setString(2, (String) log_entry.get("room"));
				stm.setString(3, (String) log_entry.get("message"));
				// Milliseconds to whole seconds: "1700000000123" becomes 1700000000.
				stm.setDouble(4, Math.floor(Long.parseLong((String) log_entry.get("time")) / 1000L));
				stm.setString(5, (String) log_entry.get("ip"));
				stm.setString(6, (String) log_entry.get("to"));
				stm.setInt(7, Integer.parseInt((String) log_entry.get("access")));
				stm.executeUpdate();
				stm.close();
			} catch (SQLException e) {
				e.printStackTrace();

			}
		}
		this.database.useUtf8();
		this.pendingLogs.subList(0, count).clear();
	}

	/**
	 * This method update the user room preference.
	 * 
	 * @param client
	 *            IClient object.
	 * @param roomid
	 *            String represent Room Identifier.
	 */
	public void updateRoom(IClient client, String roomid) {
		String username = client.getAttribute("username").toString();
		String sql = "update " + this.config.tablePrefix + "online_users" + " set visi_room_id=? where visi_online_username=?";
		int roomid_int = 0;
		try {
			// A non-integer roomid stores 0. Rows are matched by username, so every online_users
			// row with that name is updated.
			roomid_int = Integer.parseInt(roomid);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		try {
			PreparedStatement stm = this.database.getConnection().prepareStatement(sql);
			stm.setInt(1, roomid_int);
			stm.setString(2, username);
			stm.executeUpdate();
			stm.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method update the users invisible mode.
	 * 
	 * @param user_id
	 *            Integer represents user Identifier.
	 * @param enabled
	 *            Integer represents enable disable value.
	 */
	public void setInvisible(int user_id, int enabled) {
		// Any value other than 1 means off.
		if (enabled != 1)
			enabled = 0;
		String sql = "select * from " + this.settings.getSetting("members_info_table") + " where visi_chat_user_id=?";
		try {
			PreparedStatement stm = this.database.getConnection().prepareStatement(sql);
			stm.setInt(1, user_id);
			ResultSet res = stm.executeQuery();
			// A visi_chat_allow_invisible set to anything but "1" forces the mode off. A NULL
			// value or a missing row keeps the request.
			if ((res.next()) && (res.getString("visi_chat_allow_invisible") != null)) {
				if (!res.getString("visi_chat_allow_invisible").equals("1"))
					enabled = 0;
			}
			res.close();
			stm.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (!this.config.dbEnabled)
			return;
		sql = "update " + this.settings.getSetting("members_info_table") + " set visi_chat_invisible=? where visi_chat_user_id=?";

		try {
			PreparedStatement stm = this.database.getConnection().prepareStatement(sql);
			stm.setInt(1, enabled);
			stm.setInt(2, user_id);
			stm.executeUpdate();
			stm.close();
		} catch (SQLException e) {
			e.printStackTrace();

		}
	}

	// Moderator functions
	/**
	 * This method returns the static instance of this class.
	 * 
	 * @return RoomManager2
	 */
	public static RoomManager2 getInstance() {
		// The instance is created on the first call; later calls return the same object.
		if (instance == null)
			instance = new RoomManager2();
		return instance;
	}

	/**
	 * This method apply a timely ban. After some time ban will be automatically
	 * removed.
	 * 
	 * @param username
	 *            String represents username.
	 * @param seconds
	 *            Integer represents the ban duration in minutes.
	 */
	public void timeBan(String username, int seconds) {
		if (!this.config.dbEnabled)
			return;
		// The parameter named seconds is multiplied by 60, so a value of 10 adds 600 to
		// Clock.now()/1000.
		String timestamp = String.valueOf(Clock.now() / 1000 + seconds * 60);
		String sql = "update " + this.settings.getSetting("members_info_table") + " set visi_chat_timely_ban=" + timestamp + " where visi_chat_user_id=?";

		try {
			PreparedStatement stm = this.database.getConnection().prepareStatement(sql);
			// An unknown username gives id 0 from getUserId, so the update then targets user id 0.
			stm.setInt(1, getUserId(username));
			stm.executeUpdate();
			stm.close();
		} catch (SQLException e) {
			e.printStackTrace();

		}
	}

	/**
	 * This method add ip ban to the ip.
	 * 
	 * @param ip
	 *            String represents ip address.
	 */
	public void addIpBan(String ip) {
		if (!this.config.dbEnabled)
			return;

		String sql = "select * from " + this.config.tablePrefix + "banip where ip=?";
		try {
			Connection conn = this.database.getConnection();
			PreparedStatement stm = conn.prepareStatement(sql);
			stm.setString(1, ip);
			ResultSet res = stm.executeQuery();
			if (!res.next()) {
				PreparedStatement istm = conn.prepareStatement("insert into " + this.config.tablePrefix + "banip (ip) values(?)");
				istm.setString(1, ip);
				istm.executeUpdate();
				istm.close();
			}
			res.close();
			stm.close();
		} catch (SQLException e) {
			e.printStackTrace();

		}
	}

	/**
	 * This method performs a user lookup from database and returns its ID.
	 * 
	 * @param username
	 *            String represents username.
	 * @return Integer represents user Identifier.
	 */
	public int getUserId(String username) {
		// 0 covers not found, database disabled and a failed query alike. Callers such as
		// transferCredit and timeBan pass it on unchanged.
		int uid = 0;
		if (!this.config.dbEnabled)
			return uid;

		String sql = "select " + this.settings.getSetting("id_field") + " from " + this.settings.getSetting("members_table") + " where CONVERT(CAST(" + this.settings.getSetting("username_field")
				+ " as binary) using utf8) = ?";

		try {
			PreparedStatement stm = this.database.getConnection().prepareStatement(sql);
			stm.setString(1, username);
			ResultSet res = stm.executeQuery();
			if (res.next()) {
				uid = res.getInt(this.settings.getSetting("id_field"));
			}
			stm.close();
		} catch (SQLException e) {
			e.printStackTrace();

		}
		return uid;
	}

	/**
	 * This method updates the users online time and marks the user offline.
	 * 
	 * @param clientId
	 *            String represent client Identifier.
	 * @param userId
	 *            Integer represent user Identifier.
	 * @param login_time
	 *            Long
	 */
	public void setUserOffline(String clientId, int userId, long login_time) {

		this.database.useUtf8();
		long onlineTime = (Clock.now() - login_time) / 1000;

		// Get prevoius online time.
		String sql = "select * from " + this.settings.getSetting("members_info_table") + " where visi_chat_user_id=?";
		try {
			PreparedStatement stm = this.database.getConnection().prepareStatement(sql);
			stm.setInt(1, userId);
			ResultSet res = stm.executeQuery();
			if ((res.next()) && (res.getString("visi_chat_last_online") != null)) {
				if (res.getString("visi_chat_last_online").equals(String.valueOf(Clock.now())))
					if (res.getString("visi_chat_online_sec") != null) {
						long oldTimeOnline = 0L;
						try {
							oldTimeOnline = Long.valueOf(res.getString("visi_chat_online_sec")).longValue();
						} catch (NumberFormatException e) {
						}
						onlineTime += oldTimeOnline;
						if (login_time == -1L)
							onlineTime = oldTimeOnline;

					}

			}
			res.close();
			stm.close();
		} catch (SQLException e) {
			e.printStackTrace();

		}

		this.database.useLatin1();
		if (!this.config.dbEnabled)
			return;

		// Set this user as offline.
		sql = "update " + this.settings.getSetting("members_info_table") + " set visi_chat_salt='',visi_chat_is_online=0," + "visi_chat_last_online=?,visi_chat_online_sec=? where visi_chat_user_id=?";

		// Clears the salt stored at login and marks the user offline in members_info_table.
		try {
			PreparedStatement stm = this.database.getConnection().prepareStatement(sql);
			stm.setInt(1, Clock.now());
			stm.setLong(2, onlineTime);
			stm.setInt(3, userId);
			stm.executeUpdate();
			stm.close();
		} catch (SQLException e) {
			e.printStackTrace();

		}

		sql = "delete from " + this.config.tablePrefix + "online_users where visi_client_id=?";
		// Rows are deleted by client id rather than username, so only this session's online_users
		// row goes, matching the id written in recordLogin.
		try {
			PreparedStatement stm = this.database.getConnection().prepareStatement(sql);
			stm.setString(1, clientId);
			stm.executeUpdate();
			stm.close();
		} catch (SQLException e) {
			e.printStackTrace();

		}

	}

}
