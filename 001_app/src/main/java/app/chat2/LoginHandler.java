/*
 * Authenticates a chat connection while the handler is being constructed and, on success,
 * registers it with the shared ChatApplication state. The constructor picks the path from the
 * password: an empty one means guest login, which makes up a free "GuestN" name when none is given
 * and refuses names that belong to a member row; otherwise member login finds the row by name and
 * id, compares the supplied password with a hash of the stored one plus the id, then applies ban,
 * access, email and daily-time rules. Rejections are thrown as LoginException codes, while SQL
 * errors are only printed. loggedIn tells whether registerClient ran, which in both paths needs
 * config.debugMode.
 */
package app.chat2;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import util.Clock;
import org.red5.server.api.service.IServiceCapableConnection;

public class LoginHandler
{
	/**
	 * Singletons are captured once per handler, before the constructor body runs the login.
	 */
	private DatabaseConnection database = DatabaseConnection.getInstance();
	private ServerConfig config = ServerConfig.getInstance();
	private SiteSettings tables = SiteSettings.getInstance();
	private ChatApplication roomState = ChatApplication.getInstance();
	/**
	 * Stays false when an exception is thrown, when an SQL error is swallowed or when registration
	 * is skipped.
	 */
	public Boolean loggedIn = false;
	
	/**
	 * Collects blockname from every block_list row for this username; the vector is empty when
	 * there are none or the query fails.
	 */
	private Vector loadBlockList(String nickname)
	{
		Vector vec = new Vector();
		String sql = "select * from " + config.tablePrefix + "block_list where username=?";
		try
		{
			// The inner finally closes the statement even if the query throws, and the outer catch
			// then prints the error.
			PreparedStatement prep = database.getConnection().prepareStatement(sql);
			try
			{
				prep.setString(1, nickname);
				ResultSet res = prep.executeQuery();
				while(res.next())
					vec.add(res.getString("blockname"));
				res.close();
			}
			finally
			{
				prep.close();
			}
		}
		catch(SQLException ex)
		{
			ex.printStackTrace();
		}
		return vec;
	}
	
	private void guestLogin(IServiceCapableConnection conn, String nickname) throws LoginException
	{
		if(nickname.length() == 0 || nickname.equals(""))
		{
			// Example: with instanceId at 5 and "Guest5" online, this tries "Guest5" leaving 6,
			// the loop bumps to 7, tries "Guest7" and leaves the counter at 8.
			nickname = "Guest" + roomState.instanceId++;
			// the counter advances twice for every name already online
			while(roomState.isOnline(nickname))
			{
				roomState.instanceId++;
				nickname = "Guest" + roomState.instanceId++;
			}
		}
		//It can be member
		if(config.enableDb)
		{
			database.useUtf8();
			// Joins members to the info table on id_field = visi_chat_user_id, so a member without
			// an info row is not found; the MySQL form compares the name column after re-encoding
			// it as utf8.
			String sql = "select * from " + tables.get("members_table") + " as A inner join " + tables.get("members_info_table")
							+ " as B on A." + tables.get("id_field") + " = B.visi_chat_user_id where  CONVERT(CAST(A." + tables.get("username_field") + " as binary) using utf8) = ? ";
			if(config.dbType.equals("mssql"))
				sql = "select * from " + tables.get("members_table") + " as A inner join " + tables.get("members_info_table")
				+ " as B on A." + tables.get("id_field") + " = B.visi_chat_user_id where  A." + tables.get("username_field") + " = ? ";
			try
			{
				PreparedStatement prep = database.getConnection().prepareStatement(sql);
				prep.setString(1, nickname);
				ResultSet res = prep.executeQuery();
				// Any member row with this name keeps a guest from using it.
				if(res.next())
				{
					res.close();
					prep.close();
					throw new LoginException("already_taken");
				}
				else
				{
					if(config.debugMode)
					{
						roomState.registerClient(conn, "0", nickname, "guest", "", "c", "", "0", "1", "no", "", "", "", "", "", 0, (float)0.00, 0, new Vector(), new Vector(), new Vector());
						loggedIn = true;
					}
				}
				res.close();
				prep.close();
			}
			catch(SQLException ex)
			{
				// The error is printed but not rethrown, so the caller gets no exception while
				// loggedIn stays false.
				ex.printStackTrace();
			}
		}
		else
		{
			// Without a database any guest name is accepted.
			if(config.debugMode)
			{
				roomState.registerClient(conn, "0", nickname, "guest", "", "c", "", "0", "1", "no", "", "", "", "", "", 0, (float)0.00, 0, new Vector(), new Vector(), new Vector());
				loggedIn = true;
			}
		}
	}
	
	private void memberLogin(IServiceCapableConnection conn, String nickname, String password, int userid, String browser, int invisible, float credits) throws LoginException
	{
		if(config.enableDb)
		{
			database.useUtf8();
			String sql = "select * from " + tables.get("members_table") + " as A inner join " + tables.get("members_info_table") + " as B on A." + tables.get("id_field") + " = B.visi_chat_user_id where CONVERT(CAST(A." + tables.get("username_field") + " as binary) USING utf8) = ? and " + tables.get("id_field") + " = ? ";
			if(config.dbType.equals("mssql"))
				sql = "select * from " + tables.get("members_table") + " as A inner join " + tables.get("members_info_table") + " as B on A." + tables.get("id_field") + " = B.visi_chat_user_id where A." + tables.get("username_field") + " = ? and " + tables.get("id_field") + " = ? ";
			try
			{
				PreparedStatement prep = database.getConnection().prepareStatement(sql);
				prep.setString(1, nickname);
				prep.setInt(2, userid);
				ResultSet res = prep.executeQuery();
				if(res.next())
				{
					// The expected value is the hash of the stored password text with the user id
					// appended, e.g. stored "abc" and id 42 give hash("abc42"); on a mismatch
					// nothing is thrown and nothing is registered.
					if(password.equals(PasswordHasher.hash(res.getString(tables.get("password_field")).toString() + String.valueOf(userid))))
					{
						Boolean goodUser = true;
						if(res.getBoolean("visi_chat_user_banned"))
						{
							res.close();
							prep.close();
							throw new LoginException("banned");
						}
						else
						{
							Date now = new Date();
							// The timed ban is unix seconds, so now is divided by 1000; e.g. a ban
							// value of 500 against a current 400 rejects.
							if(res.getLong("visi_chat_timely_ban") > now.getTime() / 1000)
							{
								res.close();
								prep.close();
								throw new LoginException("banned");
							}
						}
						
						//now, user is really good
						//check user access
						if(tables.getBoolean("user_access_enabled")){
							// An empty field name lets everyone through; otherwise the allow value
							// must match if set, and the deny check runs after it, so a value
							// equal to both is denied.
							if(tables.get("user_access_field").equals(""))
								goodUser = true;
							else
							{
								if(!tables.get("user_access_allow_value").equals(""))
								{
									if(res.getString(tables.get("user_access_field")).equals(tables.get("user_access_allow_value")))
										goodUser = true;
									else
										goodUser = false;
								}
								if(!tables.get("user_access_deny_value").equals(""))
								{
									if(res.getString(tables.get("user_access_field")).equals(tables.get("user_access_deny_value")))
										goodUser = false;
								}
							}	
						}
						if(!goodUser)
						{
							res.close();
							prep.close();
							throw new LoginException("user_access_denied");
						}
						
						//check for email verification
						if(tables.getBoolean("email_activation"))
						{
							// A null column counts as verified; only a non-null value other than
							// "1" rejects.
							if(res.getString("visi_chat_email_verified") != null)
								if(!res.getString("visi_chat_email_verified").toString().equals("1"))
								{
									res.close();
									prep.close();
									throw new LoginException("email_not_verified");
								}
						}
						
						
						String id = res.getString(tables.get("id_field"));
						String usertype = "user";
						// "1" maps to mod, "3" to admin and "2" to premium; anything else stays
						// user.
						if(res.getString("visi_chat_is_mod").toString().equals("1"))
							usertype = "mod";
						if(res.getString("visi_chat_is_mod").toString().equals("3"))
							usertype = "admin";
						if(res.getString("visi_chat_is_mod").toString().equals("2"))
							usertype = "premium";
						if(usertype.equals("premium") && res.getString("visi_chat_expire") != null)
						{
							// The expiry is stored in seconds; zero means no expiry, and a past
							// time downgrades premium to user.
							long expiredate = res.getLong("visi_chat_expire") * 1000;
							if(expiredate > 0 && expiredate < System.currentTimeMillis())
								usertype = "user";
						}
						if(usertype.equals("mod") || usertype.equals("admin"))
						{
							// Staff become invisible only when both their invisible and
							// allow_invisible columns are "1".
							if(res.getString("visi_chat_invisible").equals("1") && res.getString("visi_chat_allow_invisible").equals("1"))
							{
								conn.getClient().setAttribute("invisible", "yes");
							}
						}
						if(!(usertype.equals("mod") || usertype.equals("admin")))
						{
							if(res.getString("visi_chat_online_sec") != null && (res.getString("visi_chat_last_online") != null))
							{
								if(!tables.get("user_time_limit").equals("") && !tables.get("user_time_limit").equals("0"))
								{
									// The limit applies only when last_online equals the string
									// Clock.now() returns; an unparseable online_sec counts as 0.
									if(res.getString("visi_chat_last_online").equals(Clock.now()))
									{
										int onlineSec = 0, diff = 0;
										try
										{
											onlineSec = Integer.valueOf(res.getString("visi_chat_online_sec"));
										}
										catch(NumberFormatException ex){}
										// Minutes to seconds: a limit of 30 gives 1800, so 1801
										// seconds online rejects and exactly 1800 is allowed.
										int maxSec = Integer.valueOf(tables.get("user_time_limit")) * 60;
										if(onlineSec > maxSec && maxSec != 0)
										{
											res.close();
											prep.close();
											throw new LoginException("used_max_time_today");
										}
									}
								}
							}
						}
						
						//drop an existing session under the same name
						if(roomState.isOnline(nickname))
						{
							// An existing session under the same name is dropped before the new
							// one is registered.
							roomState.disconnectByName(nickname, "logged_another_place");
						}
						
						// The room, block and friend lists are loaded only after every check has
						// passed.
						Vector ids = loadRoomIds(userid);
						Vector blocked = loadBlockList(nickname);
						Vector friends = loadFriendList(nickname);
						
						if(config.debugMode)
						{
							roomState.registerClient(conn, id, nickname, usertype, "", "c", "", "1", "1", browser, "", "", "", "", "", invisible, credits, userid, ids, blocked, friends);
							loggedIn = true;
						}
					}
				}
				else
				{
					res.close();
					prep.close();
					// No row has both this name and this id.
					throw new LoginException("invalid_userpass");
				}
				res.close();
				prep.close();
			}
			catch(SQLException ex)
			{
				ex.printStackTrace();
			}
		}
		else
		{
			//Nothing can do in this case
			throw new LoginException("invalid_userpass");
		}
	}
	
	/**
	 * Any non-empty password takes the member path, whatever the nickname.
	 */
	public LoginHandler(IServiceCapableConnection conn, String nickname, String password, int userid, String browser, int invisible, float credits) throws LoginException
	{
		if(password.length() == 0)
			guestLogin(conn, nickname);
		else
			memberLogin(conn, nickname, password, userid, browser, invisible, credits);
	}
	
	/**
	 * Returns roomid from room_users rows where this user has room_lock set to 1; empty on no rows
	 * or on error.
	 */
	private Vector loadRoomIds(int userid)
	{
		Vector vec = new Vector();
		String sql = "select * from " + config.tablePrefix + "room_users where room_lock=1 and userid = ?";
		try
		{
			PreparedStatement prep = database.getConnection().prepareStatement(sql);
			try
			{
				prep.setInt(1, userid);
				ResultSet res = prep.executeQuery();
				while(res.next())
					vec.add(res.getString("roomid"));
				res.close();
			}
			finally
			{
				prep.close();
			}
		}
		catch(SQLException ex)
		{
			ex.printStackTrace();
		}
		return vec;
	}
	
	/**
	 * Returns friendname from every friend_list row for this username; empty on no rows or on
	 * error.
	 */
	private Vector loadFriendList(String nickname)
	{
		Vector vec = new Vector();
		String sql = "select * from " + config.tablePrefix + "friend_list where username=?";
		try
		{
			PreparedStatement prep = database.getConnection().prepareStatement(sql);
			try
			{
				prep.setString(1, nickname);
				ResultSet res = prep.executeQuery();
				while(res.next())
					vec.add(res.getString("friendname"));
				res.close();
			}
			finally
			{
				prep.close();
			}
		}
		catch(SQLException ex)
		{
			ex.printStackTrace();
		}
		return vec;
	}
}
