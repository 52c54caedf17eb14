/*
 * Logs one client connection into the chat, choosing a guest or a member login from whether a
 * password was sent. Both paths check the members tables through the shared DatabaseConnection,
 * with table and column names taken from SiteSettings. On success the client is registered with
 * the VideoChatApplication registry, and rejections are thrown as ChatException with a short
 * reason code. loginSucceeded is set only after registration, which also requires
 * config.loggingEnabled, so callers read it after construction to learn whether the client was
 * admitted.
 */
package com.norvodex.videochat;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import util.Clock;
import org.red5.server.api.service.IServiceCapableConnection;

/**
 * Server-side API for handling User Login.
 */
public class LoginHandler {

	private DatabaseConnection connections;
	private AppConfig config;
	private SiteSettings settings;
	private VideoChatApplication clientRegistry;
	/**
	 * Stays false when a SQL error is swallowed, when the blocked-name lookup fails or when
	 * loggingEnabled is off, even though no exception is thrown in those cases.
	 */
	public Boolean loginSucceeded = false;

	public LoginHandler(IServiceCapableConnection conn, String username_, String password, int userid,
			String userCountry, int userAge, float userPub) throws ChatException {
		connections = DatabaseConnection.getInstance();
		config = AppConfig.getInstance();
		settings = SiteSettings.getInstance();
		clientRegistry = VideoChatApplication.getInstance();

		// The whole login runs inside the constructor. An empty password selects the guest path;
		// any other value is treated as the client-side hash checked in loginMember.
		if (password.length() == 0) {
			this.loginGuest(conn, username_);
		} else {
			this.loginMember(conn, username_, password, userid, userCountry, userAge, userPub);
		}
	}

	/**
	 * Reads ids of the locked rooms of the user
	 * 
	 * @param userid
	 *            user id
	 * @return room ids
	 */
	private Vector getLockedRoomIds(int userid) {
		// Errors are printed and an empty or partial list is returned, so the login continues
		// without locked rooms.
		Vector roomIds = new Vector();
		String sql = "select * from " + config.tablePrefix + "room_users where room_lock=1 and userid = ?";

		try {
			PreparedStatement ps = connections.getConnection().prepareStatement(sql);
			ps.setInt(1, userid);
			ResultSet results = ps.executeQuery();
			while (results.next()) {
				roomIds.add(results.getString("roomid"));
			}
			results.close();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return roomIds;
	}

	/**
	 * Reads friend names
	 * 
	 * @param username
	 *            user name
	 * @return friend names
	 */
	private Vector getFriendNames(String username) {
		Vector friendNames = new Vector();
		String sql = "select * from " + config.tablePrefix + "friend_list where username=?";

		try {
			PreparedStatement ps = connections.getConnection().prepareStatement(sql);
			ps.setString(1, username);
			ResultSet results = ps.executeQuery();
			while (results.next()) {
				friendNames.add(results.getString("friendname"));
			}
			results.close();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return friendNames;
	}

	/**
	 * Reads blocked user names
	 * 
	 * @param username
	 *            user name
	 * @return blocked user names
	 */
	private Vector getBlockedNames(String username) {
		// Unlike the other two lookups this returns null on a SQL error, and loginMember uses that
		// null to stop the login.
		Vector blockedNames = new Vector();
		String sql = "select * from " + config.tablePrefix + "block_list where username=?";
		PreparedStatement ps = null;

		try {
			ps = connections.getConnection().prepareStatement(sql);
			ps.setString(1, username);
			ResultSet results = ps.executeQuery();
			while (results.next()) {
				blockedNames.add(results.getString("blockname"));
			}
			results.close();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				if (ps != null)
					ps.close();
			} catch (SQLException ignored) {
			}
			return null;
		}
		return blockedNames;
	}

	private void loginGuest(IServiceCapableConnection conn, String username_) throws ChatException {
		
		// An empty name gets a generated Guest name from the shared sessionKey counter.
		if ((username_.length() == 0) || (username_.equals(""))) {
			username_ = "Guest" + (clientRegistry.sessionKey++);
			// Each retry advances the counter twice: with sessionKey 5 the first try is Guest5
			// (counter 6); if that name is online the counter goes to 7, Guest7 is tried, and the
			// counter ends at 8.
			while (clientRegistry.isOnline(username_)) {
				clientRegistry.sessionKey++;
				username_ = "Guest" + (clientRegistry.sessionKey++);
			}
		}
		// A guest may not use a name that belongs to a registered member; any matching row rejects
		// the login with already_taken.
		if (config.dbEnabled) {
			connections.useUtf8();
			// The MySQL query converts the stored name through a binary cast to utf8 before
			// comparing; the SQL Server form compares the column directly.
			String sql = "select * from " + settings.getSetting("members_table") + " as A inner join "
					+ settings.getSetting("members_info_table") + " as B on A."
					+ settings.getSetting("id_field") + " = B.visi_chat_user_id where " + " CONVERT(CAST(A."
					+ settings.getSetting("username_field") + " as binary) using utf8) = ? ";
			if (config.dbType.equals("mssql"))
				sql = "select * from " + settings.getSetting("members_table") + " as A inner join "
						+ settings.getSetting("members_info_table") + " as B on A." + settings.getSetting("id_field")
						+ " = B.visi_chat_user_id where " + " A." + settings.getSetting("username_field")
						+ " = ? ";
			try {
				PreparedStatement ps = connections.getConnection().prepareStatement(sql);
				ps.setString(1, username_);
				ResultSet results = ps.executeQuery();
				if (results.next()) {
					results.close();
					ps.close();
					throw new ChatException("already_taken");
				}
				if (config.loggingEnabled) {
					clientRegistry.registerClient(conn, "0", username_, "guest", "", "c", "", "0", "1", "no", "", "", "", "", "",
							0, 0, 0, new Vector(), new Vector(), new Vector());
					loginSucceeded = true;
				}
				results.close();
				ps.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			// Without a database there is no name check at all before registering the guest.
			if (config.loggingEnabled) {
				clientRegistry.registerClient(conn, "0", username_, "guest", "", "c", "", "0", "1", "no", "", "", "", "", "", 0,
						0, 0, new Vector(), new Vector(), new Vector());
				loginSucceeded = true;
			}
		}

	}

	private void loginMember(IServiceCapableConnection conn, String username_, String password, int userid,
			String userCountry, int userAge, float userPub) throws ChatException {

		// Members can log in only with the database enabled; otherwise the login is always refused
		// with invalid_userpass.
		if (config.dbEnabled) {
			connections.useUtf8();
			// The row must match both the username and the id that the client supplied.
			String sql = "select * from " + settings.getSetting("members_table") + " as A inner join "
					+ settings.getSetting("members_info_table") + " as B on A."
					+ settings.getSetting("id_field") + " = B.visi_chat_user_id where "
					+ "CONVERT(CAST(A." + settings.getSetting("username_field")
					+ " as binary) USING utf8) = ? and " + settings.getSetting("id_field") + " = ? ";
			if (config.dbType.equals("mssql"))
				sql = "select * from " + settings.getSetting("members_table") + " as A inner join "
						+ settings.getSetting("members_info_table") + " as B on A."
						+ settings.getSetting("id_field") + " = B.visi_chat_user_id where " + "A."
						+ settings.getSetting("username_field") + " = ? and " + settings.getSetting("id_field")
						+ " = ? ";

			try {
				PreparedStatement ps = connections.getConnection().prepareStatement(sql);
				ps.setString(1, username_);
				ps.setInt(2, userid);
				ResultSet results = ps.executeQuery();
				if (!results.next()) {
					results.close();
					ps.close();
					throw new ChatException("invalid_userpass");
				} else {
					// The client is expected to send a hash of the stored password field value
					// with the user id appended: a stored value abc and id 42 are hashed as abc42,
					// and the result must equal the password argument exactly.
					String passwordString = results.getString(settings.getSetting("password_field"))
							.toString() + String.valueOf(userid);

					String encryptedPassword = PasswordHasher.hash(passwordString);
					if (password.equals(encryptedPassword)) {
						// Checks run in this order, each throwing its own code: permanent ban,
						// timed ban, access field, email verification, then the daily time limit.
						if (results.getBoolean("visi_chat_user_banned")) {
							results.close();
							ps.close();
							throw new ChatException("banned");
						}
						Date d = new Date();
						// visi_chat_timely_ban is in epoch seconds; a value later than the current
						// second keeps the user banned.
						if (results.getLong("visi_chat_timely_ban") > d.getTime() / 1000) {
							results.close();
							ps.close();
							throw new ChatException("banned");
						}
						Boolean accessAllowed = true;
						// When both an allow value and a deny value are set, the deny check runs
						// last and wins; a field value that differs from a non-empty allow value
						// is refused even if it also differs from the deny value.
						if (settings.getBooleanSetting("user_access_enabled")) {
							if (!settings.getSetting("user_access_field").equals("")) {
								if (!settings.getSetting("user_access_allow_value").equals("")) {
									if (results.getString(settings.getSetting("user_access_field")).equals(
											settings.getSetting("user_access_allow_value")))
										accessAllowed = true;
									else
										accessAllowed = false;
								}
								if (!settings.getSetting("user_access_deny_value").equals("")) {
									if (results.getString(settings.getSetting("user_access_field")).equals(
											settings.getSetting("user_access_deny_value")))
										accessAllowed = false;
								}
							}
						}
						if (!accessAllowed) {
							results.close();
							ps.close();
							throw new ChatException("user_access_denied");
						}

						// A null verification column skips the check, so only rows holding a value
						// other than 1 are refused.
						if (settings.getBooleanSetting("email_activation")
								&& (results.getString("visi_chat_email_verified") != null)) {
							if (!results.getString("visi_chat_email_verified").toString().equals("1")) {
								results.close();
								ps.close();
								throw new ChatException("email_not_verified");
							}
						}

						String myId = results.getString(settings.getSetting("id_field"));
						String privilege = "user";
						// visi_chat_is_mod codes: 1 is mod, 3 is admin and 2 is premium; any other
						// value leaves the privilege as user.
						if (results.getString("visi_chat_is_mod").toString().equals("1"))
							privilege = "mod";
						if (results.getString("visi_chat_is_mod").toString().equals("3"))
							privilege = "admin";
						if (results.getString("visi_chat_is_mod").toString().equals("2"))
							privilege = "premium";
						if (privilege.equals("premium") && results.getString("visi_chat_expire") != null) {
							// Expiry is stored in seconds and scaled to milliseconds; a value of 0
							// or below means premium never expires.
							long expire = results.getLong("visi_chat_expire") * 1000;
							if (expire > 0 && expire < System.currentTimeMillis()) {
								privilege = "user";
							}
						}
						// Invisibility needs both the user's invisible flag and the allow flag set
						// to 1, and only mods and admins can get it.
						if (privilege.equals("mod") || privilege.equals("admin")) {
							if (results.getString("visi_chat_invisible").equals("1")) {
								if (results.getString("visi_chat_allow_invisible").equals("1")) {
									conn.getClient().setAttribute("invisible", "yes");
								}
							}
						}
						// The daily time limit applies only to users who are not mods or admins
						if (!privilege.equals("mod") && !privilege.equals("admin")) {
							if (results.getString("visi_chat_online_sec") != null
									&& results.getString("visi_chat_last_online") != null) {
								if (!settings.getSetting("user_time_limit").equals("")
										&& !settings.getSetting("user_time_limit").equals("0")) {
									// Seconds already spent count only when the last online date
									// equals today's date from Clock, so the limit starts over
									// each day; an unreadable count is treated as 0.
									if (results.getString("visi_chat_last_online").equals(Clock.currentDate())) {
										int secSpent = 0;
										int realSpent = 0;
										try {
											secSpent = Integer.valueOf(results.getString("visi_chat_online_sec"));
										} catch (NumberFormatException e) {
										}
										// The limit is stored in minutes: 30 gives 1800 seconds,
										// so a user with 1900 seconds today is refused while one
										// with exactly 1800 still gets in.
										int limitSec = Integer.valueOf(settings.getSetting("user_time_limit"));
										limitSec = limitSec * 60;
										if ((secSpent > limitSec) && (limitSec != 0)) {
											results.close();
											ps.close();
											throw new ChatException("used_max_time_today");
										}
									}
								}
							}
						}

						// Close previous connection
						if (clientRegistry.isOnline(username_)) {
							// A second login under the same name kicks the existing session before
							// the new one is registered.
							clientRegistry.kickUser(username_, "logged_another_place");
						}
						Vector roomIds = getLockedRoomIds(userid);
						Vector blockedNames = this.getBlockedNames(username_);
						// Returns without registering, so loginSucceeded remains false and no
						// exception reaches the caller.
						if (blockedNames == null) {
							results.close();
							ps.close();
							return;
						}
						Vector friendNames = getFriendNames(username_);
						if (config.loggingEnabled) {
							clientRegistry.registerClient(conn, myId, username_, privilege,
									"", "c", "", "1", "1", userCountry, "", "", "", "",
									"", userAge, userPub, userid, roomIds, blockedNames, friendNames);
							loginSucceeded = true;
						}
					} else {
						results.close();
						ps.close();
						throw new ChatException("invalid_userpass");
					}
				}
				// SQL errors in this block are printed and swallowed, which leaves loginSucceeded
				// false.
				results.close();
				ps.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			throw new ChatException("invalid_userpass");
		}

	}

}
