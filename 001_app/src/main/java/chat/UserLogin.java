/*
 * Logs a chat connection in as a guest or a member, with the choice and all the work done in the
 * constructor: an empty password takes the guest path and anything else the member path. Both
 * paths check the configured member tables and, on success, register the connection with the chat
 * application's client registry. loggedIn becomes true only when the feature flag allows that
 * registration. Refusals raise LoginFailedException with a reason key, while SQL errors are
 * printed and leave loggedIn false.
 */
package chat;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import util.Clock;
import org.red5.server.api.service.IServiceCapableConnection;

public class UserLogin
{
	/**
	 * settings supplies the JDBC connection and the charset switch, database the table prefix,
	 * dbEnabled, dbType and feature flag, and tableNames the configured table and column names and
	 * access options; each comes from a shared getInstance.
	 */
	private DbConnection settings = DbConnection.getInstance();
	private ChatConfig database = ChatConfig.getInstance();
	private SiteSettings tableNames = SiteSettings.getInstance();
	private ChatApplication userRegistry = ChatApplication.getInstance();
	public Boolean loggedIn = false;
	
	/**
	 * Returns the blockname of every block_list row for the user; on SQLException it prints the
	 * trace and returns whatever was gathered, possibly an empty list.
	 */
	private Vector loadBlockList(String userName)
	{
		Vector list = new Vector();
		String query = "select * from "+database.tablePrefix+"block_list where username=?";
		try
		{
			PreparedStatement preparedStatement = settings.getConnection().prepareStatement(query);
			preparedStatement.setString(1, userName);
				
			ResultSet rs = preparedStatement.executeQuery();
			while (rs.next())
			{
				list.add(rs.getString("blockname"));
			}
			rs.close();
			preparedStatement.close();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return list;
	}
	private void loginGuest(IServiceCapableConnection oServiceCapableConnection, String userName) throws LoginFailedException
	{		
		
		// An empty name gets a generated guest name of "Guest" plus the registry's salt counter,
		// tried again until no online user has it; for example, salt 5 gives "Guest5".
		if (userName.length()==0|| userName.equals(""))
		{
			userName = "Guest"+String.valueOf(userRegistry.salt++);
			while (userRegistry.isOnline(userName))
			{
				userRegistry.salt++;
				userName = "Guest"+String.valueOf(userRegistry.salt++);
			}
		}
		
		// With the database on, a guest may not take a name that belongs to a member.
		if (database.dbEnabled)
		{
			settings.useUtf8Charset();
			
			
			// The default query casts the stored name to binary and converts it to utf8 before
			// comparing; the mssql variant compares the column directly.
			String query = "select * from "+tableNames.getValue("members_table")+" as A inner join "+tableNames.getValue("members_info_table")+" as B on A."+tableNames.getValue("id_field")+" = B.visi_chat_user_id where  CONVERT(CAST(A."+tableNames.getValue("username_field")+" as binary) using utf8) = ? ";
			if (database.dbType.equals("mssql"))
			{
				query = "select * from "+tableNames.getValue("members_table")+" as A inner join "+tableNames.getValue("members_info_table")+" as B on A."+tableNames.getValue("id_field")+" = B.visi_chat_user_id where  A."+tableNames.getValue("username_field")+" = ? ";
			}
			try
			{
				PreparedStatement preparedStatement = settings.getConnection().prepareStatement(query);
				preparedStatement.setString(1, userName);
					
				ResultSet rs = preparedStatement.executeQuery();
				// Any matching member row refuses the guest with "already_taken".
				if (rs.next())
				{
					rs.close();
					preparedStatement.close();
					throw new LoginFailedException("already_taken");
				}
				else
				{
					// A guest registers with id "0", level "guest", zero numbers and empty room,
					// block and friend lists.
					if (database.featureFlag) {userRegistry.registerClient(oServiceCapableConnection, "0", userName, "guest", "", "c", "", "0", "1","no", "", "","","","",0,0,0,new Vector(), new Vector(),new Vector());
						loggedIn = true;		
					}
				}
				rs.close();
				preparedStatement.close();
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
		else {
			// Without a database no name check is made, and the guest is registered directly when
			// the flag allows.
			if (database.featureFlag) {userRegistry.registerClient(oServiceCapableConnection, "0", userName, "guest", "", "c", "", "0", "1","no", "", "","","","",0,0,0,new Vector(), new Vector(), new Vector());
				loggedIn = true;
			}
		}
	}
	
	private void loginMember(IServiceCapableConnection oServiceCapableConnection , String userName, String userPassword, int fieldUserId, String ip, int oauth, float credit) throws LoginFailedException {
		
		if (database.dbEnabled)
		{
			settings.useUtf8Charset();
			
			// Both the name and the numeric id must match the same row, so a right name with a
			// wrong id counts as no account.
			String query = "select * from "+tableNames.getValue("members_table")+" as A inner join "+tableNames.getValue("members_info_table")+" as B on A."+tableNames.getValue("id_field")+" = B.visi_chat_user_id where CONVERT(CAST(A."+tableNames.getValue("username_field")+" as binary) USING utf8) = ? and "+tableNames.getValue("id_field")+" = ? ";
			if (database.dbType.equals("mssql"))
			{
				query = "select * from "+tableNames.getValue("members_table")+" as A inner join "+tableNames.getValue("members_info_table")+" as B on A."+tableNames.getValue("id_field")+" = B.visi_chat_user_id where A."+tableNames.getValue("username_field")+" = ? and "+tableNames.getValue("id_field")+" = ? ";
			}
			try
			{
				PreparedStatement preparedStatement = settings.getConnection().prepareStatement(query);
				preparedStatement.setString(1, userName);
				preparedStatement.setInt(2, fieldUserId);
					
				ResultSet rs = preparedStatement.executeQuery();
				if (rs.next())
				{
					
					// The supplied password must equal Hasher.hash of the stored password field
					// followed by the id; for example, stored "abc" and id 42 hash "abc42". A
					// mismatch throws nothing and logs nobody in.
					if (userPassword.equals(Hasher.hash( rs.getString(tableNames.getValue("password_field")).toString()+String.valueOf(fieldUserId))))
					{
						if (rs.getBoolean("visi_chat_user_banned"))
				        {
							rs.close();
							preparedStatement.close();
							throw new LoginFailedException("banned");		
				        }
						else
				        {						
							Date d = new Date();
							// The timed ban holds Unix seconds and blocks while it lies in the
							// future, so 0 or a past time lets the user through.
							if ( (rs.getLong("visi_chat_timely_ban")) > (d.getTime()/1000) )
							{
								rs.close();
								preparedStatement.close();
								throw new LoginFailedException("banned");	
						    }
				            else
							{
				            	boolean access_allowed = true;
				        		// Access rules apply only when enabled and a field is named. A
				        		// non-empty allow value requires an exact match, then a non-empty
				        		// deny value is checked and overrides it. For example, allow
				        		// "gold" with an empty deny admits only "gold".
				        		if (tableNames.getBoolean("user_access_enabled") )
				        		{
					            	if (!tableNames.getValue("user_access_field").equals("") )
					            	{
					            		if (!tableNames.getValue("user_access_allow_value").equals(""))
					            		{
					            			if (rs.getString(tableNames.getValue("user_access_field")).equals(tableNames.getValue("user_access_allow_value")))
							        		{
					            				access_allowed = true;
							        		}
					            			else
					            			{
					            				access_allowed = false;
					            			}
					            		}
				
					            		if (!tableNames.getValue("user_access_deny_value").equals(""))
					            		{
					            			if (rs.getString(tableNames.getValue("user_access_field")).equals(tableNames.getValue("user_access_deny_value")))
							        		{
					            				
					            				access_allowed = false;
							        		}
					            		}
					            	}
				        		}
	
				            	if (!access_allowed )
				        		{
				            		rs.close();
									preparedStatement.close();
									throw new LoginFailedException("user_access_denied");
				        		}
				            	else
				            	{	    
				            		// Email activation blocks a user only when the verified column
				            		// is present and not "1"; a null column passes.
				            		if ((tableNames.getBoolean("email_activation") == true) && rs.getString("visi_chat_email_verified") != null && !rs.getString("visi_chat_email_verified").toString().equals("1") )
							        {
				            			rs.close();
										preparedStatement.close();
										throw new LoginFailedException("email_not_verified");
							        }
						            else
						            {		
							            String user  = rs.getString(tableNames.getValue("id_field"));
							    		String level = "user";
							    		// The mod column maps "1" to mod, "2" to premium and "3"
							    		// to admin; any other value leaves the level at user.
							    		if (rs.getString("visi_chat_is_mod").toString().equals("1"))
							    		{
							    			level = "mod";
							    		}
							    		if (rs.getString("visi_chat_is_mod").toString().equals("3"))
							    		{
							    			level = "admin";
							    		}
				            			if (rs.getString("visi_chat_is_mod").toString().equals("2"))
							    		{
							    			level = "premium";
							    		}
				            			if (level.equals("premium") && rs.getString("visi_chat_expire")!=null)
				            			{
				            				// The expiry is stored in seconds and scaled to
				            				// milliseconds; a positive past time demotes premium
				            				// to user, while 0 never expires.
				            				long unix_mydate = (rs.getLong("visi_chat_expire")*1000);
				            				if (unix_mydate > 0 && unix_mydate < System.currentTimeMillis() )
							    			{
							    				level = "user";
							    			}	
				            			}
				            			
				            			
				            			// The invisible attribute is set only for mods and admins
				            			// whose invisible and allow-invisible columns are both
				            			// "1".
				            			if ( ( level.equals("mod") || level.equals("admin") ) && rs.getString("visi_chat_invisible").equals("1") && rs.getString("visi_chat_allow_invisible").equals("1"))
				            			{
				            			    oServiceCapableConnection.getClient().setAttribute("invisible","yes");
				            			}
				            			
				            			// The daily limit skips mods and admins and applies only
				            			// when both usage columns are set and the limit setting is
				            			// neither empty nor "0".
				            			if (!level.equals("mod") && !level.equals("admin")&& rs.getString("visi_chat_online_sec")!=null && rs.getString("visi_chat_last_online")!=null && !tableNames.getValue("user_time_limit").equals("") && !tableNames.getValue("user_time_limit").equals("0"))
				            			{
				            				// Seconds used count only when the last online day is
				            				// today by Clock.today(); an unparsable count is
				            				// treated as 0.
				            				if (rs.getString("visi_chat_last_online").equals(Clock.today()))
							    			{
					            				int get_used_sec = 0;
					            				int time_limit = 0;
					            				try
														{
					            					get_used_sec = Integer.valueOf(rs.getString("visi_chat_online_sec"));
														}
														catch ( NumberFormatException e ) 
														{
										            	}
												
					            				// The setting is in minutes, so "30" gives 1800
					            				// seconds, and 1801 seconds used refuses the login.
					            				time_limit = Integer.valueOf(tableNames.getValue("user_time_limit")).intValue()*60;
					            				if (get_used_sec > time_limit &&  time_limit!=0)
							    				{
					            					rs.close();
													preparedStatement.close();
													throw new LoginFailedException("used_max_time_today");
							    				}
							    			}					
				            			}
				            			// Any existing session under this name is disconnected
				            			// with "logged_another_place" before the new one
				            			// registers.
				            			if (userRegistry.isOnline(userName))
							    		{
							    			userRegistry.disconnectByName(userName, "logged_another_place");
							    		}
				            			
				            			// The locked rooms, block list and friend list are loaded
				            			// with separate queries before registration and passed to
				            			// the registry.
				            			Vector getRooms = loadRoomIds(fieldUserId);
					    				Vector getBlockList = loadBlockList(userName);
					    				Vector getFriendList = loadFriendList(userName);
				            			if (database.featureFlag){
				            			userRegistry.registerClient(oServiceCapableConnection, user, userName, level, "", "c", "", "1", "1", ip,"","","","","", oauth, credit,fieldUserId,getRooms, getBlockList, getFriendList);
							    		loggedIn = true;
				            			}
	
						            }
				            	}
							}
						}
					}
				}
				else
				{
					rs.close();
					preparedStatement.close();
					// No row for this name and id gives "invalid_userpass".
					throw new LoginFailedException("invalid_userpass");
				}
				rs.close();
				preparedStatement.close();
			}
			catch (SQLException e)
			{
				// SQL errors are printed rather than thrown, so the caller sees no exception and
				// loggedIn stays false.
				e.printStackTrace();
			}	
		}
		else
		{
			// With the database off, members can never log in.
			throw new LoginFailedException("invalid_userpass");
		}		
		
	}
	
	public UserLogin(IServiceCapableConnection oServiceCapableConnection , String userName, String userPassword, int fieldUserId, String ip, int oauth, float credit) throws LoginFailedException 
	{		
		// The path is chosen only by password length; the guest path ignores the id, ip, oauth and
		// credit arguments.
		if (userPassword.length()==0)
		{
			loginGuest( oServiceCapableConnection , userName);		
		}
		else
		{
			loginMember(oServiceCapableConnection, userName, userPassword, fieldUserId, ip, oauth, credit);
		}
	}
	
	/**
	 * Returns the roomid of each room_users row with room_lock=1 for this numeric user id; an SQL
	 * error yields the rows read so far.
	 */
	private Vector loadRoomIds(int userid)
	{
		Vector list = new Vector();
		String query = "select * from "+database.tablePrefix+"room_users where room_lock=1 and userid = ?";
		try
		{
			PreparedStatement preparedStatement = settings.getConnection().prepareStatement(query);
			preparedStatement.setInt(1, userid);
				
			ResultSet rs = preparedStatement.executeQuery();
			while (rs.next())
			{
				list.add(rs.getString("roomid"));
			}
			rs.close();
			preparedStatement.close();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Returns the friendname of each friend_list row for the user; on SQLException it prints the
	 * trace and returns what it gathered.
	 */
	private Vector loadFriendList(String userName)
	{
		Vector list = new Vector();
		String query = "select * from "+database.tablePrefix+"friend_list where username=?";
		try
		{
			PreparedStatement preparedStatement = settings.getConnection().prepareStatement(query);
			preparedStatement.setString(1, userName);
				
			ResultSet rs = preparedStatement.executeQuery();
			while (rs.next())
			{
				list.add(rs.getString("friendname"));
			}
			rs.close();
			preparedStatement.close();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return list;
	}
}
