/*
 * Checks a chat login and, when it passes, registers the connection with the ChatServer singleton.
 * The constructor does all the work, so callers read loginSucceeded right after building the
 * object. An empty password takes the guest path and anything else takes the member path. Both
 * paths look names up in the configured members table joined with the members info table on
 * visi_chat_user_id. Refusals are thrown as ChatException with a short code such as banned or
 * invalid_userpass, while SQL errors are only printed and leave loginSucceeded false.
 */
package app.chat;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import util.Clock;
import org.red5.server.api.service.IServiceCapableConnection;

public class Authenticator {

	private DatabaseConnection database;
	private ServerConfig config;
	private ChatSettings settings;
	private ChatServer userManager;
	/**
	 * Set to true only right after registerClient; it stays false when config.unusedFlag is off, a
	 * lookup list failed to load, or a SQL error was printed instead of thrown.
	 */
	public Boolean loginSucceeded = false;

	public Authenticator(IServiceCapableConnection conn, String username, String password, int userId, String param, int param2, float param3) throws ChatException
	{
		this.database = DatabaseConnection.getInstance();
		this.config = ServerConfig.getInstance();
		this.settings = ChatSettings.getInstance();
		this.userManager = ChatServer.getInstance();
		// The password must not be null, since its length picks the path; an empty string means a
		// guest login whatever the other arguments hold.
		if(password.length()==0)
		{
			loginGuest(conn, username);
		} else {
			this.loginMember(conn, username, password, userId, param, param2, param3);
		}
	}
	/*
	 * Loads the ids of the locked rooms of the user
	 */
	private Vector loadLockedRooms(int userId)
	{
		Vector r = new Vector();
		String q = "select * from " + this.config.prefix + "room_users where room_lock=1 and userid = ?";
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			statement = this.database.getConnection().prepareStatement(q);
			statement.setInt(1, userId);
			rs = statement.executeQuery();
			while (rs.next())
			{
				r.add(rs.getString("roomid"));
			}
			rs.close();
			statement.close();
		} catch (SQLException e) {
			e.printStackTrace();
			closeQuietly(rs, statement);
			// Null, not an empty list, signals failure, and loginMember stops the login on it; a
			// user with no rows gets an empty Vector.
			return null;
		}
		
		return r;
	}
	
	private Vector loadFriends(String username)
	{
		Vector r = new Vector();

		String q = "select * from " + this.config.prefix + "friend_list where username=?";

		PreparedStatement statement = null;
		ResultSet set = null;
		try {
			statement = this.database.getConnection().prepareStatement(q);
			statement.setString(1, username);
			set = statement.executeQuery();
			while(set.next())
			{
				r.add(set.getString("friendname"));
			}
			set.close();
			statement.close();
		} catch (SQLException e) {
			e.printStackTrace();
			closeQuietly(set, statement);
			// Same contract as loadLockedRooms: null on a SQL error, an empty Vector when the user
			// has no entries.
			return null;
		}
		
		return r;
	}
	
	private Vector loadBlockedUsers(String username)
	{
		Vector r = new Vector();
		String q = "select * from " + this.config.prefix + "block_list where username=?";

		PreparedStatement statement = null;
		ResultSet set = null;
		try {
			statement = this.database.getConnection().prepareStatement(q);
			statement.setString(1, username);
			set = statement.executeQuery();
			while(set.next())
			{
				r.add(set.getString("blockname"));
			}
			set.close();
			statement.close();
		} catch (SQLException e) {
			e.printStackTrace();
			closeQuietly(set, statement);
			return null;
		}
		
		return r;
	}
	
	/**
	 * Used only on the error paths, where the set or statement may still be open; close errors are
	 * ignored so the caller still returns null.
	 */
	private void closeQuietly(ResultSet rs, PreparedStatement statement)
	{
		try { if (rs != null) rs.close(); } catch (SQLException e) { }
		try { if (statement != null) statement.close(); } catch (SQLException e) { }
	}
	/*
	 * Logs in a guest. Without a given name a free GuestN name is picked. If database support
	 * is enabled, the name must not belong to a registered member.
	 */
	private void loginGuest(IServiceCapableConnection conn, String sentUsername) throws ChatException
	{
		String username = sentUsername;

		// An empty name gets a generated one from the shared serverCode counter, e.g. counter 7
		// gives Guest7 if no one online holds it; otherwise the counter advances and the name is
		// rebuilt until it is free.
		if (username.length() == 0 || username.equals(""))
		{
			username = "Guest" + userManager.serverCode++;
			while (userManager.isOnline(username))
			{
				userManager.serverCode++;
				username = "Guest" + userManager.serverCode++;
			}
		}
		
		// With a database, a guest may not take a name found in the members table; a matching row
		// throws already_taken before any registration.
		if (this.config.enableDb == true)
		{
			database.useUtf8();
			String q = "select * from " + settings.getValue("members_table") + " as A inner join " + settings.getValue("members_info_table") + " as B on A." + settings.getValue("id_field") + " = B.visi_chat_user_id";
			// The MySQL form re-reads the stored name as UTF-8 through CAST and CONVERT before
			// comparing; the mssql form below replaces the whole query and compares the column
			// directly.
			q += " where  CONVERT(CAST(A." + settings.getValue("username_field") + " as binary) using utf8) = ? ";
			if(this.config.dbType.equals("mssql"))
			{
				q = "select * from " + settings.getValue("members_table") + " as A inner join " + settings.getValue("members_info_table") + " as B on A." + settings.getValue("id_field") + " = B.visi_chat_user_id";
				q += " where  A." + settings.getValue("username_field") + " = ? ";
			}
			
			PreparedStatement r = null;
			ResultSet rs = null;
			try {
				r = this.database.getConnection().prepareStatement(q);
				r.setString(1, username);
				rs = r.executeQuery();
				if (rs.next())
				{
					rs.close();
					r.close();
					throw new ChatException("already_taken");
				} else {
					
					
					// Registration happens only when config.unusedFlag is true; the guest gets id
					// 0, group guest and empty lists.
					if (this.config.unusedFlag)
					{
						userManager.registerClient(conn, "0", username, "guest", "", "c", "", "0", "1", "no", "", "", "", "", "", 0, 0, 0, new Vector(), new Vector(), new Vector());
						loginSucceeded = true;
					}
				}
				rs.close();
				r.close();
			} catch (SQLException e) {

				// The error is printed and swallowed, so the caller sees no exception and
				// loginSucceeded stays false.
				e.printStackTrace();
			}
		} else {
			if (this.config.unusedFlag)
			{
				userManager.registerClient(conn, "0", username, "guest", "", "c", "", "0", "1", "no", "", "", "", "", "", 0, 0, 0, new Vector(), new Vector(), new Vector());
				loginSucceeded = true;
			}
		}
	}
	
	private void loginMember(IServiceCapableConnection conn, String sentUser, String sentPass, int sentId, String param, int param2, float param3) throws ChatException {
		String usersTable = this.settings.getValue("members_table");
		String userInfoTable = this.settings.getValue("members_info_table");
		String idField = this.settings.getValue("id_field");
		String usernameField = this.settings.getValue("username_field");
		// Member logins need database support; with it off the else branch always throws
		// invalid_userpass.
		if (this.config.enableDb == true)
		{
			this.database.useUtf8();
			String q = "select * from " + usersTable + " as A inner join " + userInfoTable + " as B on A."+idField+" = B.visi_chat_user_id";
			// The row must match both the name and the sent id, so a correct name with a wrong id
			// is treated like an unknown user.
			q += " where CONVERT(CAST(A."+usernameField+" as binary) USING utf8) = ? and " + idField + " = ? ";
			if (this.config.dbType.equals("mssql"))
			{
				q = "select * from " + usersTable + " as A inner join " + userInfoTable + " as B on A."+idField+" = B.visi_chat_user_id";
				q += " where A."+usernameField+" = ? and " + idField + " = ? ";
			}
		
			PreparedStatement r = null;
			ResultSet rs = null;
			try {
				r = this.database.getConnection().prepareStatement(q);
				r.setString(1, sentUser);
				r.setInt(2, sentId);
				rs = r.executeQuery();
				if (rs.next())
				{
					
					// The client sends a hash, not the password: the stored password column is
					// concatenated with the decimal id and hashed, e.g. stored value s and id 42
					// give hash(s + "42"), which must equal sentPass exactly.
					if (sentPass.equals(PasswordHasher.hash(rs.getString(settings.getValue("password_field")).toString() + String.valueOf(sentId))))
					{
						if(rs.getBoolean("visi_chat_user_banned"))
						{
							rs.close();
							r.close();
							throw new ChatException("banned");
						} else {
							Date now = new Date();

							// visi_chat_timely_ban is compared as Unix seconds; a time still in
							// the future refuses the login, while 0 or a past time lets it
							// through.
							if (rs.getLong("visi_chat_timely_ban") > (now.getTime() / 1000))
							{
								rs.close();
								r.close();
								throw new ChatException("banned");
							} else {
								
								Boolean allowed = true;
								/* 
								 * Value in field decides if user is allowed to login or not need several settings in admin panel
								 */ 
								if (this.settings.getFlag("user_access_enabled") && this.settings.getValue("user_access_field").equals("") == false)
								{
									if (this.settings.getValue("user_access_allow_value").equals("") == false)
									{
										if (rs.getString(this.settings.getValue("user_access_field")).equals(this.settings.getValue("user_access_allow_value")))
										{
											allowed = true;	
										} else {
											allowed = false;
										}
									}
									
									if (this.settings.getValue("user_access_deny_value").equals("") == false)
									{
										if (rs.getString(this.settings.getValue("user_access_field")).equals(this.settings.getValue("user_access_deny_value")))
										{
											allowed = false;	
										}
									}	
								}
								
								if (allowed == false)
								{
									rs.close();
									r.close();
									throw new ChatException("user_access_denied");
								}
								
								if (this.settings.getFlag("email_activation"))
								{
									// A null verified column is let through; only a non-null value
									// other than 1 refuses.
									if (rs.getString("visi_chat_email_verified") != null)
									{
										if (rs.getString("visi_chat_email_verified").toString().equals("1") == false)
										{
											rs.close();
											r.close();
											throw new ChatException("email_not_verified");
										}	
									}
								}

								String userID = rs.getString(settings.getValue("id_field"));
								String userGroupName = "user";
								// visi_chat_is_mod maps 1 to mod, 3 to admin and 2 to premium, and
								// anything else stays user; the checks cannot overlap because they
								// test the same string.
								if (rs.getString("visi_chat_is_mod").toString().equals("1"))
								{
									userGroupName = "mod";
								}
								
								if (rs.getString("visi_chat_is_mod").toString().equals("3"))
								{
									userGroupName = "admin";
								}
								
								if (rs.getString("visi_chat_is_mod").toString().equals("2"))
								{
									userGroupName = "premium";
								}
								
								if(userGroupName.equals("premium") &&  rs.getString("visi_chat_expire") != null)
								{
									// The expiry is stored in seconds and scaled to milliseconds.
									// A value of 0 never expires, and a past time demotes premium
									// to user for this login, e.g. 1000 becomes 1000000 ms, long
									// past.
									long expiresIn = rs.getLong("visi_chat_expire") * 1000;
									if(expiresIn > 0 && expiresIn < System.currentTimeMillis())
									{
										userGroupName = "user";
									}
								}
								
								// Invisibility needs mod or admin and both invisible columns equal
								// to 1; it is kept as a client attribute on the connection.
								if ((userGroupName.equals("mod") || userGroupName.equals("admin")) && rs.getString("visi_chat_invisible").equals("1") && rs.getString("visi_chat_allow_invisible").equals("1"))
								{
									conn.getClient().setAttribute("invisible", "yes");
								}
								
								// the daily time limit only counts seconds stored for the current day
								if (userGroupName.equals("mod") == false && userGroupName.equals("admin") == false && rs.getString("visi_chat_online_sec") != null && rs.getString("visi_chat_last_online") != null && this.settings.getValue("user_time_limit").equals("") == false && this.settings.getValue("user_time_limit").equals("0") == false && rs.getString("visi_chat_last_online").equals(Clock.today()))
								{
									// Mods and admins are exempt, and a stored count that is not a
									// number counts as 0 seconds.
									int secs = 0;
									try
									{
										secs = Integer.valueOf(rs.getString("visi_chat_online_sec"));
									} catch (NumberFormatException e) {
										
									}
									// The limit is in minutes: 30 gives 1800 seconds, so a stored
									// 1900 refuses with used_max_time_today while exactly 1800
									// still passes.
									int allowed_time = Integer.valueOf(this.settings.getValue("user_time_limit")) * 60;
									if (secs > allowed_time && allowed_time != 0)
									{
										rs.close();
										r.close();
										throw new ChatException("used_max_time_today");
									}
								}
								
								
								if(userManager.isOnline(sentUser))
								{
									// The newer login wins: an existing session under the same
									// name is dropped with reason logged_another_place before the
									// lists load.
									userManager.disconnectUser(sentUser, "logged_another_place");
								}				
								
								Vector lockedRooms = loadLockedRooms(sentId);
								Vector blockedUsers = loadBlockedUsers(sentUser);
								Vector friendsList = loadFriends(sentUser);
								
								// If any list failed, the login ends quietly with no exception and
								// loginSucceeded false, after the earlier session was already
								// dropped.
								if (lockedRooms == null || blockedUsers == null || friendsList == null)
								{
									rs.close();
									r.close();
									return;
								}
								
								if (this.config.unusedFlag)
								{
									userManager.registerClient(conn, userID, sentUser, userGroupName, "", "c", "", "1", "1", param, "", "", "", "", "", param2, param3, sentId, lockedRooms, blockedUsers, friendsList);
									loginSucceeded = true;
								}
								
							}
						}
					} else {
						rs.close();
						r.close();
						// A wrong hash and an unknown name give the same code.
						throw new ChatException("invalid_userpass");
					}
				} else {
					rs.close();
					r.close();
					throw new ChatException("invalid_userpass");
				}
				
				rs.close();
				r.close();
			} catch (SQLException e) {
				
				// As on the guest path, SQL errors are printed only and loginSucceeded stays
				// false.
				e.printStackTrace();
			}
			
		} else {
			throw new ChatException("invalid_userpass");
		}
	}


}
