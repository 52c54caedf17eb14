/*
 * Checks a chat connection against the member tables named in SettingsCache. On success, and only
 * when config.enabledFlag is set, it registers the client with ChatServer and sets loggedIn. The
 * constructor chooses the path: an empty password means a guest, who gets a generated Guest name
 * if none was given and must not match a member name. Otherwise loginUser checks the password
 * hash, bans, access rules, email verification, premium expiry and the daily time limit, then
 * loads locked rooms, blocked users and friends before registering. Refusals are thrown as
 * ChatException codes; SQL errors are printed and leave loggedIn false.
 */
package app.chat3;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import org.red5.server.api.service.IServiceCapableConnection;

import app.chat2.HexUtil;
import com.norvodex.videochat.ChatException;

public class UserLogin {
	private DatabaseConnection database = DatabaseConnection.getInstance();
	private ChatConfig config = ChatConfig.getInstance();
	private SettingsCache permissions = SettingsCache.getInstance();
	private ChatServer userRegistry = ChatServer.getInstance();
	/**
	 * Becomes true only right after registerClient runs; it stays false on SQL errors, when a list
	 * fails to load, or when enabledFlag is off.
	 */
	public Boolean loggedIn = false;
	
	public UserLogin(IServiceCapableConnection connection, String username, String password, int userId,
			String userEmail, int userType, float age) throws ChatException {
		if (password.length() == 0) {
			registerGuest(connection, username);
		} else {
			loginUser(connection, username, password, userId, userEmail, userType, age);
		}
	}
	
	private void registerGuest(IServiceCapableConnection connection, String username) throws ChatException {
		// generate a guest name for this user if the name is empty
		if (username.length() == 0 || username.equals("")) {
			// automatically increment the generated name until it is not taken
			synchronized (userRegistry) {
				// Holding the ChatServer monitor while reading and bumping the shared sessionCode
				// keeps two guest logins in this block from drawing the same number; names are
				// drawn until isUserOnline reports one free.
				for (username = "Guest" + String.valueOf((userRegistry.sessionCode++)); userRegistry.isUserOnline(username); username = "Guest" + String.valueOf((userRegistry.sessionCode++))) {
					userRegistry.sessionCode++;
				}
			}
		}
		
		// With the database enabled, the guest name is checked against the member table; with it
		// disabled, the guest is registered without any lookup.
		if (config.enabled) {
			database.useUtf8();
			String query = "select * from " + permissions.getSetting("members_table") + " as A inner join " + permissions.getSetting("members_info_table") + " as B on " + "A." + permissions.getSetting("id_field") + " = B.visi_chat_user_id where " + " " + "CONVERT(CAST(" + "A." + permissions.getSetting("username_field") + " as binary) using utf8)" + " = ? ";

			if (config.dbType.equals("mssql")) {
				query = "select * from " + permissions.getSetting("members_table") + " as A inner join " + permissions.getSetting("members_info_table") + " as B on " + "A." + permissions.getSetting("id_field") + " = B.visi_chat_user_id where " + " " + "" + "A." + permissions.getSetting("username_field") + "" + " = ? ";
			}
			
			PreparedStatement statement = null;
			try {
				statement = database.getConnection().prepareStatement(query);
				statement.setString(1, username);
				ResultSet resultSet = statement.executeQuery();
				
				// Any matching member row means a registered account owns the name, so the guest
				// is refused.
				if (resultSet.next()) {
					throw new ChatException("already_taken");
				} else {
					if (config.enabledFlag) {
						// Guests register with id "0", type "guest" and empty room, blocked and
						// friend lists.
						userRegistry.registerClient(connection, "0", username, "guest", "", "c", "", "0", "1", "no", "", "", "", "", "", 0, (float)0.0, 0, new Vector(), new Vector(), new Vector());
						loggedIn = true;
					}
				}
				
				resultSet.close();
				statement.close();
				
			} catch(SQLException exception) {
				exception.printStackTrace();
			} finally {
				closeQuietly(statement);
			}
		} else {
			// just log the user in without querying the database
			if (config.enabledFlag) {
				userRegistry.registerClient(connection, "0", username, "guest", "", "c", "", "0", "1", "no", "", "", "", "", "", 0, (float)0.0, 0, new Vector(), new Vector(), new Vector());
				loggedIn = true;
			}
		}
	}
	
	private void loginUser(IServiceCapableConnection connection, String username, String password, int userId,
						   String userEmail, int siteType, float age) throws ChatException {
		if (config.enabled) {
			this.database.useUtf8();
			
			// Both username and id must match, so the row has to belong to exactly the pair the
			// client sent.
			String query = "select * from " + permissions.getSetting("members_table") + " as A inner join " + permissions.getSetting("members_info_table") + " as B on " + "A." + permissions.getSetting("id_field") + " = B.visi_chat_user_id where CONVERT(CAST(" + "A." + permissions.getSetting("username_field") + " as binary) USING utf8)" + " = ? and " + permissions.getSetting("id_field") + " = ? ";
			
			if (config.dbType.equals("mssql")) {
				query = "select * from " + permissions.getSetting("members_table") + " as A inner join " + permissions.getSetting("members_info_table") + " as B on " + "A." + permissions.getSetting("id_field") + " = B.visi_chat_user_id where " + "A." + permissions.getSetting("username_field") + " = ? and " + permissions.getSetting("id_field") + " = ? ";
			}
			
			PreparedStatement statement = null;
			try {
				statement = this.database.getConnection().prepareStatement(query);
				statement.setString(1, username);
				statement.setInt(2, userId);
				ResultSet resultSet = statement.executeQuery();
				
				if (resultSet.next()) {
					// The client must send the lower-hex hash of the stored password field
					// followed by its decimal id; e.g. stored value p and id 42 must equal
					// hashLowerHex("p42").
					if (password.equals(HexUtil.hashLowerHex(resultSet.getString(permissions.getSetting("password_field")).toString() + String.valueOf(userId)))) {
						// check if this user is banned permanently or timely
						if (resultSet.getBoolean("visi_chat_user_banned")) {
							throw new ChatException("banned");
						} else {
							Date date = new Date();
							
							// The ban column holds Unix seconds; while it is in the future, the
							// remaining seconds are appended to the code, e.g. a ban ending at
							// 1000 checked at 940 gives "timeBan 60".
							if (resultSet.getLong("visi_chat_timely_ban") > date.getTime() / 1000) {
								throw new ChatException("timeBan " + (resultSet.getLong("visi_chat_timely_ban") - date.getTime() / 1000));
							} else {
   							// Entry starts allowed. A set allow value admits only rows equal to
   							// it, and the deny value is checked afterwards, so deny wins.
   							boolean accessAllowed = true;
   							
   							if (permissions.getSettingBool("user_access_enabled") && !permissions.getSetting("user_access_field").equals("")) {
   								if (!permissions.getSetting("user_access_allow_value").equals("")) {
   								
   									if (resultSet.getString(permissions.getSetting("user_access_field")).equals(permissions.getSetting("user_access_allow_value"))) {
   										accessAllowed = true;
   									} else {
   										accessAllowed = false;
   									}
   								}
   								
   								if (!permissions.getSetting("user_access_deny_value").equals("")) {
   									if (resultSet.getString(permissions.getSetting("user_access_field")).equals(permissions.getSetting("user_access_deny_value"))) {
   										accessAllowed = false;
   									}
   								}
   							}
   							
   							if (!accessAllowed) {
									resultSet.close();
									statement.close();
   								throw new ChatException("user_access_denied");
   							}
   							
   							// verify the email address verification only if this field is not null
   							if (permissions.getSettingBool("email_activation") == true && (resultSet.getString("visi_chat_email_verified") != null && resultSet.getString("visi_chat_email_verified").toString().equals("1") == false)) {
									resultSet.close();
									statement.close();
   								throw new ChatException("email_not_verified");
   							} else {
   							
     							String usernameOrUserId = resultSet.getString(permissions.getSetting("id_field"));
    							String userType = "user";
    							
    							// visi_chat_is_mod maps 1 to mod, 2 to premium and 3 to admin; any
    							// other value leaves user.
    							if (resultSet.getString("visi_chat_is_mod").toString().equals("1")) {
    								userType = "mod";
    							}
    							
    							if (resultSet.getString("visi_chat_is_mod").toString().equals("3")) {
    								userType = "admin";
    							}
    							
    							if (resultSet.getString("visi_chat_is_mod").toString().equals("2")) {
    								userType = "premium";
    							}
    							
    							// check if this user has premium status and it is expired
    							if (userType.equals("premium") && resultSet.getString("visi_chat_expire") != null) {
    								// Expiry is stored in seconds and scaled to millis for the
    								// clock comparison; zero means no expiry.
    								long expireTime = resultSet.getLong("visi_chat_expire") * 1000;
    								
    								if (expireTime > 0 && expireTime < System.currentTimeMillis()) {
    									// user's premium status has expired
    									userType = "user";
    								}
    							}
    							
    							// Invisible login is granted only to mods and admins whose row has
    							// both the invisible and allow-invisible flags set to "1".
    							if ((userType.equals("mod") || userType.equals("admin")) && resultSet.getString("visi_chat_invisible").equals("1") && resultSet.getString("visi_chat_allow_invisible").equals("1")) {
    								connection.getClient().setAttribute("invisible", "yes");
    							}
    							
    							// only check time restrictions for lower level than mod
    							// check if the user has already spent the maximum allowed time today
    							if (!userType.equals("mod") && !userType.equals("admin") && resultSet.getString("visi_chat_online_sec") != null && resultSet.getString("visi_chat_last_online") != null && !permissions.getSetting("user_time_limit").equals("") && !permissions.getSetting("user_time_limit").equals("0")) {
    								// Stored seconds count only when the last-online stamp equals
    								// today's getDateStamp, so a stamp from another day lets the
    								// user in; an unparsable value counts as 0.
    								if (resultSet.getString("visi_chat_last_online").equals(ChatUtils.getDateStamp())) {
    									// this user has already accessed the website today
    									int onlineSec = 0;
    									int onlineMin = 0;
    									
    									try {
    										onlineSec = Integer.valueOf(resultSet.getString("visi_chat_online_sec"));
    									} catch(NumberFormatException exception) {
    										
    									}
    									
    									int userOnlineSec = onlineSec;
    									// The limit setting is in minutes; e.g. 30 gives 1800, so
    									// 1801 seconds today is refused while exactly 1800 still
    									// passes.
    									int maxAllowedSec = Integer.valueOf(permissions.getSetting("user_time_limit")) * 60;
    									
    									if ((userOnlineSec > maxAllowedSec) && maxAllowedSec != 0) {
    										resultSet.close();
    										statement.close();
    										throw new ChatException("used_max_time_today");
    									}
    								}
    							}
    							
    							// disconnect from the first place and let the user log in on the second place
    							if (userRegistry.isUserOnline(username)) {
 								// An existing session under this name is dropped with
 								// logged_another_place, so the new login takes over the name.
 								userRegistry.disconnectUser(username, "logged_another_place");
    							}
    							
      							// load this user's saved locked rooms
      							Vector rooms = getLockedRooms(userId);
      							
      							// load this user's blocked users and friends list
      							Vector blockedUsers = getBlockedUsers(username);
      							Vector friends = getFriends(username);
      							
      							// A loader returns null on a SQL error; the login then ends with
      							// no exception and loggedIn still false, rather than registering
      							// with partial lists.
      							if (rooms == null || blockedUsers == null || friends == null) {
      								return;
      							}
      							
      							if (config.enabledFlag) {
      								userRegistry.registerClient(connection, usernameOrUserId, username, userType, "", "c", "", "1", "1", userEmail, "", "", "", "", "", siteType, age, userId, rooms, blockedUsers, friends);
      								loggedIn = true;
      							}
   							}
   							}
							}
						}
				} else {
					throw new ChatException("invalid_userpass");
				}
				
				resultSet.close();
				statement.close();
				
			} catch(SQLException exception) {
				exception.printStackTrace();
			} finally {
				closeQuietly(statement);
			}
		} else {
			// With the database disabled, only guests can log in, and any password login is
			// refused.
			throw new ChatException("invalid_userpass");
		}
	}
	
	/**
	 * Collects ids of rooms this user locked (room_lock=1); like the friend and block loaders, it
	 * returns null instead of a partial list when the query fails.
	 */
	private Vector getLockedRooms(int userId) {
		Vector rooms = new Vector();
		
		String query = "select * from " + config.tablePrefix + "room_users where room_lock=1 and userid = ?";
		
		PreparedStatement statement = null;
		try {
			statement = this.database.getConnection().prepareStatement(query);
			statement.setInt(1, userId);
			
			ResultSet resultSet = statement.executeQuery();
			
			while (resultSet.next()) {
				rooms.add(resultSet.getString("roomid"));
			}
			resultSet.close();
			statement.close();
		} catch(SQLException exception) {
			exception.printStackTrace();
			closeQuietly(statement);
			return null;
		}
		
		return rooms;
	}
	
	private Vector getFriends(String username) {
		Vector friends = new Vector();
		String query = "select * from " + config.tablePrefix + "friend_list where username=?";
		
		PreparedStatement statement = null;
		try {
			statement = this.database.getConnection().prepareStatement(query);
			statement.setString(1, username);
			
			ResultSet resultSet = statement.executeQuery();
			
			while (resultSet.next()) {
				friends.add(resultSet.getString("friendname"));
			}
			
			resultSet.close();
			statement.close();
		} catch(SQLException exception) {
			exception.printStackTrace();
			closeQuietly(statement);
			return null;
		}
		
		return friends;
	}
	
	private Vector getBlockedUsers(String username) {
		Vector blocked = new Vector();
		String query = "select * from " + config.tablePrefix + "block_list where username=?";
		
		PreparedStatement statement = null;
		try {
			statement = this.database.getConnection().prepareStatement(query);
			statement.setString(1, username);
			
			ResultSet resultSet = statement.executeQuery();
			
			while (resultSet.next()) {
				blocked.add(resultSet.getString("blockname"));
			}
			
			resultSet.close();
			statement.close();
		} catch(SQLException exception) {
			exception.printStackTrace();
			closeQuietly(statement);
			return null;
		}
		
		return blocked;
	}
	
	/**
	 * Runs in finally blocks after the statement may already have been closed; a null statement or
	 * a failing close is ignored.
	 */
	private void closeQuietly(PreparedStatement statement) {
		try {
			if (statement != null) statement.close();
		} catch(SQLException exception) {
		}
	}
}
