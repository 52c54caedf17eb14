/*
 * Stores and reads chat server state in a relational database through the shared
 * DatabaseConnection. Table names come from the ServerConfig prefix and from SiteSettings keys. It
 * covers login and logout records in the member-info and online_users tables, room rows turned
 * into maps, bans by address and country, a credit ledger, and a buffer of chat log entries that
 * addChatLog fills and flushChatLogs drains. Many methods skip their database work when
 * config.enableDb is false and return a default such as null, an empty Vector, false or 0. SQL
 * errors are printed and swallowed, so callers receive that same default instead of an exception.
 * Several writes switch the connection to Latin-1 and back to UTF-8 afterward.
 */
package app.chat2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

import chat.ErrorMessages;
import util.Clock;
import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IClient;
import org.red5.server.api.service.IServiceCapableConnection;

/**
 * A Red5 application adapter whose public methods read and write chat data. A single shared
 * instance is reached through getInstance. The constructor is public, so callers that build their
 * own instance get a separate pendingLogs buffer and a separate initialized flag.
 */
public class ChatService extends ApplicationAdapter {

	/**
	 * Created on the first getInstance call and returned unchanged after that.
	 */
	private static ChatService instance = null;
	private DatabaseConnection database = null;
	private ServerConfig config = null;
	private SiteSettings settings = null;
	/**
	 * Makes resetOnlineStatus do its work only on its first call on this instance.
	 */
	private Boolean initialized = false;

	/**
	 * Chat log maps that addChatLog appends and flushChatLogs writes and then removes. Each map
	 * holds String values under the keys room, message, username, ip, to, time and access.
	 */
	private Vector pendingLogs = new Vector();

	/**
	 * Records a login in three independent steps. First it marks the member-info row online,
	 * storing the salt, the remote address and a login time. Next it deletes any online_users row
	 * with the same username, so a repeated login leaves one row. Last it inserts a fresh row
	 * keyed by the client id, which userLogout later deletes by. A failed step is printed and the
	 * next step still runs.
	 */
	public void userLogin(IServiceCapableConnection conn, String md5, String username, int userId){
		if(config.enableDb){

			String query = "update " + settings.get("members_info_table") + " set visi_chat_salt=?, visi_chat_user_ip='"+conn.getRemoteAddress()+"',visi_chat_is_online=1,visi_chat_login_time="+String.valueOf(Clock.now() / 1000)+" where visi_chat_user_id=?";
			try {
				PreparedStatement ps  = database.getConnection().prepareStatement(query);
				ps.setString(1, md5);
				ps.setInt(2, userId);
				ps.executeUpdate();
				ps.close();            
			} catch (SQLException e) {
				e.printStackTrace();
			} 

			query = "delete from " + config.tablePrefix + "online_users where visi_online_username=?";
			try {
				PreparedStatement ps  = database.getConnection().prepareStatement(query);
				ps.setString(1, username);
				ps.executeUpdate();
				ps.close();            
			} catch (SQLException e) {
				e.printStackTrace();
			}
			database.useLatin1();
			query = "insert into " + config.tablePrefix + "online_users(visi_online_userid,visi_online_username,visi_online_login_time,visi_online_salt,visi_client_id) values(?,?,?,?,?)";
			try {
				PreparedStatement ps  = database.getConnection().prepareStatement(query);
				ps.setInt(1, userId);
				ps.setString(2, username);
				ps.setDouble(3, Math.floor(Clock.now() / 1000));
				ps.setString(4, md5);
				ps.setString(5, conn.getClient().getId());
				ps.executeUpdate();
				ps.close();            
			} catch (SQLException e) {
				e.printStackTrace();
			}
			database.useUtf8();
		}
	}

	/**
	 * Builds a map that describes one room. It returns null when the database is disabled, when no
	 * row matches, or on an SQL error.
	 */
	public HashMap getRoom(String roomId){
		HashMap roomInfo = null;
		if(config.enableDb){
			int id = 0;
			try{
				// A non-numeric roomId leaves id at 0, and the query then looks up room_id 0.
				id = Integer.valueOf(roomId);
			}catch(NumberFormatException e){ }

			String query = "select * from " + config.tablePrefix + "rooms where room_id=?";
			try {
				PreparedStatement ps  = database.getConnection().prepareStatement(query);
				ps.setInt(1, id);
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					roomInfo = new HashMap();
					String key="", cam, adult, pass = "";
					int capacity = rs.getInt("room_capacity");
					// A NULL capacity also gives a capacity of 0.
					if(rs.getString("room_capacity") == null){
						capacity = 0;
					}

					// Each flag column becomes "yes" only when its value is exactly "1". For
					// example, "1" gives "yes", while "0", "2" or NULL give "no". The same rule
					// applies to voice, draw, premium and adult.
					if(rs.getString("room_cam") != null){
						if(rs.getString("room_cam").equals("1")){
							cam = "yes";
						}else{
							cam = "no";
						}

					}else{
						cam = "no";
					}
					
					String voice;
					if(rs.getString("room_voice") != null){
						if(rs.getString("room_voice").equals("1")){
							voice = "yes";
						}else{
							voice = "no";
						}
					}else{
						voice = "no";
					}
					
					String draw;
					if(rs.getString("room_draw") != null){
						if(rs.getString("room_draw").equals("1")){
							draw = "yes";
						}else{
							draw = "no";
						}
					}else{
						draw = "no";
					}

					String premium;
					adult = "no";
					if(rs.getString("room_premium") != null){
						if(rs.getString("room_premium").equals("1")){
							premium = "yes";
						}else{
							premium = "no";
						}
					}else{
						premium = "no";
					}

					// pass keeps the raw room key, and key holds its hash. The hash is computed
					// only when the key is non-empty, so an empty or NULL key gives key "".
					if(rs.getString("room_key") != null){
						pass = rs.getString("room_key");
						if(!rs.getString("room_key").equals("")){
							key = PasswordHasher.hash(rs.getString("room_key"));
						}
					}
					if(rs.getString("room_adult") != null){
						if(rs.getString("room_adult").equals("1")){
							adult = "yes";
						}
					}

					// users, talker, hands and textBlocked are not read from the row. Every
					// returned room starts with these values, and code elsewhere updates them
					// while the room is in use.
					roomInfo.put("users", 0);
					roomInfo.put("talker", "");
					roomInfo.put("hands", new Vector());
					roomInfo.put("id", rs.getString("room_id"));
					roomInfo.put("name", rs.getString("room_name"));
					roomInfo.put("premium", premium);
					roomInfo.put("textBlocked", "no");
					roomInfo.put("name", rs.getString("room_name"));
					roomInfo.put("cap", capacity);
					roomInfo.put("key", key);
					roomInfo.put("pass", pass);
					roomInfo.put("creator", rs.getString("room_creator"));
					roomInfo.put("type", rs.getString("room_type"));
					roomInfo.put("public", rs.getInt("room_public"));
					roomInfo.put("cam", cam);
					roomInfo.put("voice", voice);
					roomInfo.put("draw", draw);
					roomInfo.put("adult", adult);
				}
				rs.close();
				ps.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}         
		}
		return roomInfo;
	}

	/**
	 * Both attributes are set to "" first, so they exist even when the address does not split into
	 * four parts or no range matches. isBanned reads country_code and calls toString on it, so
	 * this method has to run before isBanned.
	 */
	public static void setClientCountry(IServiceCapableConnection conn){
		conn.getClient().setAttribute("country_code", "");
		conn.getClient().setAttribute("country_name", "");
		String[] split = conn.getRemoteAddress().toString().split("\\.");
		if(split.length == 4){
			// IPv4 address as a single number for the ip2country range lookup
			long ipNumber = Long.valueOf(split[0])*256*256*256+Long.valueOf(split[1])*256*256+Long.valueOf(split[2])*256+Long.valueOf(split[3]);
			String query = "select * from "+ServerConfig.getInstance().tablePrefix+"ip2country where i_from<"+ipNumber+" and i_to>"+ipNumber;
			try {
				PreparedStatement ps  = DatabaseConnection.getInstance().getConnection().prepareStatement(query);
				ps.executeQuery();
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					conn.getClient().setAttribute("country_code", rs.getString("i_code"));
					conn.getClient().setAttribute("country_name", rs.getString("i_name"));
				}
				rs.close();
				ps.close();
			} catch (SQLException e) {
				e.printStackTrace();
			} 
		}
	}

	/**
	 * Returns one file name per gallery row, with ".flv" appended. The Vector is empty when the
	 * database is disabled or the query fails.
	 */
	public Vector getGalleryMovies(){
		Vector movies = new Vector();
		if(config.enableDb){
			String query = "select * from " + config.tablePrefix + "gallery_movies";
			try {
				PreparedStatement ps  = database.getConnection().prepareStatement(query);
				ResultSet rs = ps.executeQuery();
				while(rs.next()){
					movies.add(rs.getString("movie")+".flv");
				}
				rs.close();
				ps.close();            
			} catch (SQLException e) {
				e.printStackTrace();
			} 
		}
		return movies;
	}

	public Boolean userExists(String username){
		Boolean exists = false;
		if(config.enableDb){
			// The username column is cast to binary and converted to utf8, and that result is
			// compared with the parameter. getUserId uses the same comparison, so both methods
			// agree on which names exist.
			String query = "select * from " + settings.get("members_table") + " where CONVERT(CAST("+settings.get("username_field")+" as binary) using utf8) = ?";
			try {
				PreparedStatement ps  = database.getConnection().prepareStatement(query);
				ps.setString(1, username);
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					exists = true;
				}
				rs.close();
				ps.close();            
			} catch (SQLException e) {
				e.printStackTrace();
			} 
		}
		return exists;
	}

	/**
	 * Returns true when either the address check or the country check finds a row. The country
	 * check runs even after an address match. The method returns false without any query when the
	 * database is disabled.
	 */
	public static Boolean isBanned(IServiceCapableConnection conn){
		if(ServerConfig.getInstance().enableDb){
			String[] split = conn.getRemoteAddress().toString().split("\\.");
			// matches the exact address and the wildcard subnet entries
			String query = "select * from "+ServerConfig.getInstance().tablePrefix+"banip where ip=? or ip =? or ip = ? or ip=?";
			Boolean banned = false;
			try {
				PreparedStatement ps  = DatabaseConnection.getInstance().getConnection().prepareStatement(query);
				ps.setString(1, conn.getRemoteAddress());
				// For an address a.b.c.d, the four parameters are the full address, a.b.c.*,
				// a.b.*.* and a.*.*.*. A ban stored in any of these forms matches. An address that
				// does not have four parts is used as-is in all four slots.
				ps.setString(2, split.length == 4 ? split[0]+"."+split[1]+"."+split[2]+".*" : conn.getRemoteAddress());
				ps.setString(3, split.length == 4 ? split[0]+"."+split[1]+".*.*" : conn.getRemoteAddress());
				ps.setString(4, split.length == 4 ? split[0]+".*.*.*" : conn.getRemoteAddress());
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					banned = true;
				}
				rs.close();
				ps.close();          
			} catch (SQLException e) {
				e.printStackTrace();
			}   
			query = "select * from "+ServerConfig.getInstance().tablePrefix+"bancountry where b_code=?";
			try {
				PreparedStatement ps  = DatabaseConnection.getInstance().getConnection().prepareStatement(query);
				ps.setString(1, conn.getClient().getAttribute("country_code").toString());
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					banned = true;
				}
				rs.close();
				ps.close();          
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return banned;
		}
		return false;
	}

	/**
	 * Sends credit from the caller to toUser. The checks run in this order: the caller is not a
	 * guest, the recipient exists, the recipient is not the caller, and the recipient is online.
	 * Only after these does the amount get parsed.
	 */
	public void sendCredit(IServiceCapableConnection conn, String toUser, String cred){
		String fromUser = conn.getClient().getAttribute("username").toString();
		int userId = UserManager.getInstance().getUserId(conn);
		if(UserManager.getInstance().isGuest(conn)){
			conn.invoke("onError",new Object[]{ErrorMessages.get("credit", "guest_cant_send_credit", "")});
			return;
		}else if(!userExists(toUser)){
			conn.invoke("onError",new Object[]{ErrorMessages.get("credit", "cant_send_credit_guest", "")});
			return;
		}else if(fromUser.equals(toUser)){
			conn.invoke("onError",new Object[]{ErrorMessages.get("credit", "cant_send_credit_yourself", "")});
			return;
		}else if(!UserManager.getInstance().isOnline(toUser)){
			conn.invoke("onError",new Object[]{ErrorMessages.get("credit", "not_online", "")});
			return;
		}
		float credit = 0;
		try{
			// The amount is parsed as an integer and then held as a float. So "5" is accepted and
			// "2.5" is rejected as invalid_amount.
			credit = Integer.parseInt(cred);
		}catch(NumberFormatException e){
			conn.invoke("onError",new Object[]{ErrorMessages.get("credit", "invalid_amount", "")});
			return;
		}
		if(credit<=0){
			conn.invoke("onError",new Object[]{ErrorMessages.get("credit", "invalid_amount", "")});
			return;
		}

		// getCredit returns 0 when no row matches. For example, with a balance of 10, a request of
		// 15 fails with not_enough_credit, and a request of 10 is transferred.
		if(getCredit(userId)<credit){
			conn.invoke("onError", new Object[]{ErrorMessages.get("credit", "not_enough_credit", "")});
		}else{
			transferCredit(conn, fromUser, toUser, credit);
			if(settings.getBoolean("send_credit_notice") == true){
				UserManager.getInstance().sendCredit(conn, toUser, credit);
			}
		}
	}

	/**
	 * Debits the sender, credits the receiver, and then writes two transaction rows with opposite
	 * signs, one from each party's view. For example, sending 5 from A to B gives rows (A, B, -5,
	 * 1) and (B, A, 5, 2). Each step resolves the user ids again through getUserId.
	 */
	public void transferCredit(IServiceCapableConnection conn, String fromUser, String toUser, Float amount){
		addCredit(getUserId(fromUser), -amount);
		addCredit(getUserId(toUser), amount);
		logTransaction(getUserId(fromUser), getUserId(toUser), -amount, 1);
		logTransaction(getUserId(toUser), getUserId(fromUser), amount, 2);
		UserManager.getInstance().sendCredit(conn, fromUser, toUser, amount);
	}

	/**
	 * Sends onCredit with "check", the username, the credit column as text, and an expiry string.
	 * The expiry string stays "" unless the user is premium and has a non-NULL expiry.
	 */
	public void checkCredit(IServiceCapableConnection conn){
		String level = conn.getClient().getAttribute("user_type").toString();
		String username = conn.getClient().getAttribute("username").toString();
		String expire = "";
		if(config.enableDb){
			String query = "select * from " + settings.get("members_table") + " as A inner join " + settings.get("members_info_table") + " as B on A."+settings.get("id_field")+"=B.visi_chat_user_id where "+settings.get("id_field")+"=?";
			Connection conne = database.getConnection();
			try {
				PreparedStatement ps  = conne.prepareStatement(query);
				ps.setInt(1, UserManager.getInstance().getUserId(conn));
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					if(level.equals("premium")&&rs.getString("visi_chat_expire") != null){
						// The stored expiry is in seconds and is scaled to milliseconds. 0 gives
						// "NA". A past time gives "EXPIRED" and downgrades this session's
						// user_type to "user". Otherwise the string is the remaining milliseconds;
						// for example, an expiry 60 seconds ahead gives about "60000".
						long tempExpire = rs.getLong("visi_chat_expire")*1000;
						if(tempExpire == 0){
							expire = "NA";
						}else if(tempExpire > 0 && tempExpire < System.currentTimeMillis() ){
							expire = "EXPIRED";
							conn.getClient().setAttribute("user_type", "user");
						}else{
							expire=String.valueOf(tempExpire - System.currentTimeMillis());
						}
					}
					conn.invoke("onCredit",new Object[]{"check", username,rs.getString(settings.get("credit_field").toString()), expire});
				}
				rs.close();
				ps.close();
			} catch (SQLException e) {
				e.printStackTrace();
			} 
		}
	}

	/**
	 * Lets a non-guest user or premium member buy more premium time. The price comes from
	 * premium_cost and must be above 0.
	 */
	public void renewPremium(IServiceCapableConnection conn){
		String level = conn.getClient().getAttribute("user_type").toString();
		int userId = UserManager.getInstance().getUserId(conn);

		if(UserManager.getInstance().isGuest(conn)){
			conn.invoke("onError",new Object[]{ErrorMessages.get("credit", "guest_no_access", "")});
			return;
		}else if(!level.equals("user")&&!level.equals("premium")){
			conn.invoke("onError",new Object[]{ErrorMessages.get("credit", "no_access", "")});
			return;
		}
		float credit = settings.getInt("premium_cost");
		if(credit<=0){
			conn.invoke("onError", new Object[]{ErrorMessages.get("credit", "error_sending_credit", "")});
			return;
		}
		if(config.enableDb){
			String query = "select * from " + settings.get("members_table") + " as A inner join " + settings.get("members_info_table") + " as B on A."+settings.get("id_field")+"=B.visi_chat_user_id where "+settings.get("id_field")+"=?";
			try {
				PreparedStatement ps  = database.getConnection().prepareStatement(query);
				ps.setInt(1, userId);
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					if(rs.getFloat(settings.get("credit_field").toString())<credit){
						conn.invoke("onError", new Object[]{ErrorMessages.get("credit", "not_enough_credit", "")});
					}else{
						// The extension starts from now, or from the current expiry when that is
						// later. For example, a subscription with 3 days left gets the configured
						// period added on top of those 3 days.
						long expire = System.currentTimeMillis();
						if(rs.getString("visi_chat_expire") != null){
							long tempExpire = rs.getLong("visi_chat_expire")*1000;
							if(tempExpire>System.currentTimeMillis()){
								expire = tempExpire;
							}
							// A stored expiry of 0 on a premium member ends the method before
							// anything is charged or logged.
							if(tempExpire == 0 && level.equals("premium")){
								conn.invoke("onError", new Object[]{ErrorMessages.get("credit", "unlimited_subscription", "")});
								rs.close();
								ps.close(); 
								return;
							}
						}
						// The order of steps is log the transaction, debit, extend, set the
						// session type, then notify. The credit value sent in onCredit comes from
						// the row read before the debit.
						logTransaction(userId, 0, -credit, 4);
						addCredit(userId, -credit);
						extendPremium(conn, userId, expire);
						conn.getClient().setAttribute("user_type", "premium");
						conn.invoke("onCredit",new Object[]{"renew", "",rs.getString(settings.get("credit_field").toString()), ""});
					}
				}else{
					conn.invoke("onError",new Object[]{ErrorMessages.get("credit", "guest_no_access", "")});
				}
				rs.close();
				ps.close(); 
			} catch (SQLException e) {
				e.printStackTrace();
			} 
		}
	}

	/**
	 * Adds the configured days, hours and minutes to exp, which is in milliseconds, and stores the
	 * result in seconds. For example, with 30 days, 0 hours and 0 minutes, the stored value is
	 * (exp + 30 days) / 1000.
	 */
	private void extendPremium(IServiceCapableConnection conn, int userId, long exp){
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(exp);
		cal.add(Calendar.DAY_OF_MONTH, settings.getInt("premium_add_days"));
		cal.add(Calendar.HOUR, settings.getInt("premium_add_hours"));
		cal.add(Calendar.MINUTE, settings.getInt("premium_add_minutes"));

		String query = "update " + settings.get("members_info_table") + " set visi_chat_expire=? , visi_chat_is_mod = 2 where visi_chat_user_id=?" ;
		try {
			Connection con = database.getConnection() ;
			PreparedStatement ps  = con.prepareStatement(query);
			ps.close();
			ps  = con.prepareStatement(query);
			ps.setLong(1, cal.getTimeInMillis()/1000);
			ps.setInt(2, userId);
			ps.executeUpdate();
			ps.close();            
		} catch (SQLException e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Reads the column named by the credit_field setting from the joined member row. It returns 0
	 * when no row matches or on an SQL error.
	 */
	private float getCredit(int userId){
		String query = "select * from " + settings.get("members_table") + " as A inner join " + settings.get("members_info_table") + " as B on A."+settings.get("id_field")+"=B.visi_chat_user_id where "+settings.get("id_field")+"=?";
		float credit = 0;
		try {
			PreparedStatement ps  = database.getConnection().prepareStatement(query);
			ps.setInt(1, userId);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				credit = rs.getFloat(settings.get("credit_field").toString());
			}
			rs.close();
			ps.close();            
		} catch (SQLException e) {
			e.printStackTrace();
		} 
		return credit;
	}

	/**
	 * Adds amount to the current value in the database, so a negative amount debits. No balance
	 * check happens here; callers do that. When credit_field is visi_chat_credits, the update
	 * targets the member-info table keyed by visi_chat_user_id. Otherwise it targets the members
	 * table keyed by id_field.
	 */
	private void addCredit(int id, float amount){
		String query = "";
		if(settings.get("credit_field").toString().equals("visi_chat_credits")){
			query = "update " + settings.get("members_info_table") + " set " +settings.get("credit_field").toString() + "="+settings.get("credit_field").toString()+"+? where visi_chat_user_id=?";
		}else{
			query = "update " + settings.get("members_table") + " set " +settings.get("credit_field").toString() + "="+settings.get("credit_field").toString()+"+? where "+settings.get("id_field")+"=?";
		}
		try {
			Connection con = database.getConnection() ;
			PreparedStatement ps  = con.prepareStatement(query);
			ps.close();
			ps  = con.prepareStatement(query);
			ps.setFloat(1, amount);
			ps.setInt(2, id);
			ps.executeUpdate();
			ps.close();            
		} catch (SQLException e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Writes one ledger row and stores type as tra_reason unchanged. The date is Clock.now() /
	 * 1000, placed directly into the SQL text. The row is inserted under Latin-1 and the
	 * connection is switched back to UTF-8 afterward.
	 */
	private void logTransaction(int senderId, int receiverId, float amount, int type){
		database.useLatin1();
		String query = "insert into " + config.tablePrefix + "transactions (tra_sender_id,tra_receiver_id,tra_amount,tra_reason,tra_date) values(?,?,?,?,"+String.valueOf((Clock.now() / 1000))+")";
		try {
			Connection con = database.getConnection() ;
			PreparedStatement ps  = con.prepareStatement(query);
			ps.close();
			ps  = con.prepareStatement(query);
			ps.setInt(1, senderId);
			ps.setInt(2, receiverId);
			ps.setFloat(3, amount);
			ps.setInt(4, type);
			ps.executeUpdate();
			ps.close();            
		} catch (SQLException e) {
			e.printStackTrace();
		} 
		database.useUtf8();
	}

	/**
	 * Deletes only rooms with room_type 'u'. A non-numeric id becomes 0. The result is true even
	 * when no row matched, and false only when an SQLException occurs.
	 */
	public Boolean deleteRoom(String roomId){
		int id = 0;
		try{
			id = Integer.valueOf(roomId);
		}catch(NumberFormatException e){ }
		String query = "delete from " + config.tablePrefix + "rooms where room_id=? and room_type='u'";
		try {
			PreparedStatement ps  = database.getConnection().prepareStatement(query);
			ps.setInt(1, id);
			ps.executeUpdate();
			ps.close();            
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} 
		return true;
	}

	/**
	 * Removes every room with room_type 'u'. Other room types stay.
	 */
	public void deleteUserRooms(){
		String query = "delete from " + config.tablePrefix + "rooms where room_type='u'";
		try {
			PreparedStatement ps  = database.getConnection().prepareStatement(query);
			ps.executeUpdate();
			ps.close();            
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Queues one chat log entry. An empty message is dropped at once.
	 */
	public void addChatLog(IClient caller, String rm, String msg, String to){
		if(msg.equals("")){ return; }
		String name = UserManager.getClientUsername(caller); 
		HashMap message = new HashMap();
		message.put("room", rm);
		// join and leave notices are logged as console messages
		if(to.equals("Left the chatroom") || to.equals("Left this room") || (to.equals("Joined this room") && msg.equals("JoinLeave"))){
			msg =  name + " " + to;
			name = "|chat console|";
			to = "";
		}
		message.put("message", msg);
		message.put("username", name);
		message.put("ip", caller.getAttribute("ip").toString());
		message.put("to", to);
		// The time is kept in milliseconds as text; flushChatLogs divides it by 1000.
		message.put("time", String.valueOf(System.currentTimeMillis()));
		message.put("access", String.valueOf(UserManager.getUserLevel(caller)));

		pendingLogs.add(message);
		// With log_save_time "0", every entry is written at once. Any other value leaves entries
		// in pendingLogs until flushChatLogs is called elsewhere.
		if(settings.get("log_save_time").equals("0")){
			flushChatLogs();
		}
	}

	/**
	 * Inserts one report row, with the current time divided by 1000 as r_date. The insert runs
	 * under Latin-1, and the connection is switched back to UTF-8 afterward.
	 */
	public void logReport(int type, String user, String ruser, String report, String ip){
		String query = "";
		database.useLatin1();
		query = "insert into "+config.tablePrefix+"reports(r_type,username,r_ip,r_date,r_var,u_ip) values (?,?,?,?,?,?)";
		try {
			PreparedStatement ps  = database.getConnection().prepareStatement(query);
			ps.setInt(1, type);
			ps.setString(2, user);
			ps.setString(3, ruser);
			ps.setDouble(4, Math.floor(Clock.now()/1000));
			ps.setString(5, report);
			ps.setString(6, ip);
			ps.executeUpdate();
			ps.close();            
		} catch (SQLException e) {
			e.printStackTrace();
		} 
		database.useUtf8();
	}

	/**
	 * Each entry is inserted with its own statement. A row that fails is printed and skipped, and
	 * the entries counted at the start are removed after the loop whether or not the rows were written.
	 */
	public synchronized void flushChatLogs(){
		database.useLatin1();
		// The size is read once, so entries that addChatLog appends during the loop stay queued
		// for the next flush. The clear at the end removes only the first count entries.
		int count = pendingLogs.size();
		for(int i = 0; i<count; i++){
			HashMap hm = (HashMap)pendingLogs.get(i);
			String query = "insert into "+config.tablePrefix+"log_history(username,room,l_message,l_date,l_ip,l_to,l_access) values(?,?,?,?,?,?,?)";
			try {
				PreparedStatement ps  = database.getConnection().prepareStatement(query);
				ps.setString(1, (String)hm.get("username"));
				ps.setString(2, (String)hm.get("room"));
				ps.setString(3, (String)hm.get("message"));
				// The millisecond string is divided as a long, so the fraction is dropped. For
				// example, "1700000000999" becomes 1700000000.
				ps.setDouble(4, Math.floor(Long.parseLong((String)hm.get("time"))/1000));
				ps.setString(5, (String)hm.get("ip"));
				ps.setString(6, (String)hm.get("to"));
				ps.setInt(7, Integer.parseInt((String)hm.get("access")));
				ps.executeUpdate();
				ps.close();            
			} catch (SQLException e) {
				e.printStackTrace();
			} 
		}
		database.useUtf8();
		pendingLogs.subList(0, count).clear();
	}

	/**
	 * Sets the room id on the caller's online_users row, matched by username. A non-numeric room
	 * is printed and stored as 0.
	 */
	public void setOnlineRoom(IClient client, String room){
		String username = client.getAttribute("username").toString();
		String query = "update "+config.tablePrefix+"online_users set visi_room_id=? where visi_online_username=?";
		int id = 0;
		try{
			id = Integer.parseInt(room);
		}catch(NumberFormatException e){
			e.printStackTrace();
		}
		try {
			PreparedStatement ps  = database.getConnection().prepareStatement(query);
			ps.setInt(1, id);	
			ps.setString(2, username);
			ps.executeUpdate();
			ps.close();            
		} catch (SQLException e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Stores invisibility as 0 or 1; any requested value other than 1 becomes 0. The member-info
	 * row forces 0 when visi_chat_allow_invisible is non-NULL and not "1". A NULL value or a
	 * missing row keeps the request. The read runs even when the database is disabled, and the
	 * write runs only when it is enabled.
	 */
	public void setInvisible(int id, int invisible){
		if(invisible != 1){
			invisible = 0;
		}
		String query = "select * from "+settings.get("members_info_table")+" where visi_chat_user_id=?";
		try {
			PreparedStatement ps  = database.getConnection().prepareStatement(query);
			ps.setInt(1, id);	
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				if(rs.getString("visi_chat_allow_invisible") != null && !rs.getString("visi_chat_allow_invisible").equals("1") ){
					invisible = 0;
				}
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} 

		if(config.enableDb){
			query = "update " + settings.get("members_info_table") + " set visi_chat_invisible=? where visi_chat_user_id=?" ;
			try {
				PreparedStatement ps  = database.getConnection().prepareStatement(query);
				ps.setInt(1, invisible);	
				ps.setInt(2, id);
				ps.executeUpdate();
				ps.close();            
			} catch (SQLException e) {
				e.printStackTrace();
			} 
		}
	}

	public static ChatService getInstance(){
		if(instance == null){
			instance = new ChatService();
		}
		return instance;
	}

	/**
	 * Stores a ban end of Clock.now() / 1000 plus minutes * 60. For example, 10 minutes adds 600.
	 * An unknown username resolves to user id 0.
	 */
	public void setTimelyBan(String username, int minutes){
		if(config.enableDb){
			String expire = String.valueOf(Clock.now()/1000 + minutes * 60);
			String query = "update "+settings.get("members_info_table")+" set visi_chat_timely_ban="+expire+" where visi_chat_user_id=?";
			try {
				PreparedStatement ps  = database.getConnection().prepareStatement(query);
				ps.setInt(1, getUserId(username));

				ps.executeUpdate();
				ps.close();            
			} catch (SQLException e) {
				e.printStackTrace();
			} 
		}
	}

	/**
	 * Inserts the address only when no row already matches it exactly, so repeated bans do not add
	 * duplicates. Wildcard forms such as a.b.c.* are stored as given and match the patterns
	 * isBanned builds.
	 */
	public void addIpBan(String ip){
		if(config.enableDb){
			String query = "select * from "+config.tablePrefix+"banip where ip=?";
			try {
				Connection con = database.getConnection();
				PreparedStatement ps  = con.prepareStatement(query);
				ps.setString(1, ip);	
				ResultSet rs = ps.executeQuery();
				if (!rs.next()) {
					String query2 = "insert into "+config.tablePrefix+"banip (ip) values(?)";
					PreparedStatement ps2 = con.prepareStatement(query2);	
					ps2.setString(1, ip);
					ps2.executeUpdate();
					ps2.close();  
				}
				rs.close();
				ps.close();

			} catch (SQLException e) {
				e.printStackTrace();
			} 
		}
	}

	/**
	 * Returns the id_field value for the name. It returns 0 when the database is disabled, the
	 * name is not found, or an SQL error occurs.
	 */
	public int getUserId(String name){
		int userId = 0;
		if(config.enableDb){
			String query = "select "+settings.get("id_field")+" from " + settings.get("members_table") + " where CONVERT(CAST("+settings.get("username_field")+" as binary) using utf8) = ?";
			try {
				PreparedStatement ps  = database.getConnection().prepareStatement(query);
				ps.setString(1, name);

				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					userId = rs.getInt(settings.get("id_field"));
				}
				ps.close();            
			} catch (SQLException e) {
				e.printStackTrace();
			} 
		}
		return userId;
	}

	public void userLogout(String cliId, int userId, long loginTime){
		database.useUtf8();
		// A loginTime of -1 gives a usage time of 0. Otherwise the usage time is the elapsed
		// Clock.now() units divided by 1000; for example, a difference of 90000 gives 90.
		long usageTime = loginTime == -1 ? 0 : ((Clock.now() - loginTime) / 1000);
		String query = "select * from "+settings.get("members_info_table")+" where visi_chat_user_id=?";
		try {
			PreparedStatement ps  = database.getConnection().prepareStatement(query);
			ps.setInt(1, userId);	
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				// The stored online seconds are carried over only when visi_chat_last_online
				// equals the current Clock.now() value exactly. For example, 90 new plus 30 stored
				// gives 120. With loginTime -1, only the stored 30 is kept. Otherwise the
				// session's usage time replaces the stored value.
				if(rs.getString("visi_chat_last_online") != null && rs.getString("visi_chat_last_online").equals(String.valueOf(Clock.now())) && rs.getString("visi_chat_online_sec") != null){
					long oldOnline=0;
					try{
						oldOnline = Long.valueOf(rs.getString("visi_chat_online_sec"));
					}catch(NumberFormatException e){ }
					usageTime = usageTime + oldOnline;
					if(loginTime == -1){
						usageTime = oldOnline;
					}
				}
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} 
		database.useLatin1();
		if(config.enableDb){
			// Clears the salt, marks the member offline, and records the last-online time and
			// usage. It then removes the online_users row by client id, the key that userLogin
			// inserted.
			String query2 = "update " + settings.get("members_info_table") + " set visi_chat_salt='',visi_chat_is_online=0,visi_chat_last_online=?,visi_chat_online_sec=? where visi_chat_user_id=?" ;
			try {
				PreparedStatement ps  = database.getConnection().prepareStatement(query2);
				ps.setInt(1, Clock.now());
				ps.setLong(2, usageTime);
				ps.setInt(3, userId);
				ps.executeUpdate();
				ps.close();            
			} catch (SQLException e) {
				e.printStackTrace();
			} 

			query2 = "delete from " + config.tablePrefix + "online_users where visi_client_id=?";
			try {
				PreparedStatement ps  = database.getConnection().prepareStatement(query2);
				ps.setString(1, cliId);
				ps.executeUpdate();
				ps.close();            
			} catch (SQLException e) {
				e.printStackTrace();
			} 
		}
		database.useUtf8();
	}

	/**
	 * Caches the three shared singletons, so they must be obtainable before any instance is built.
	 */
	public ChatService(){
		database = DatabaseConnection.getInstance();
		config = ServerConfig.getInstance();
		settings = SiteSettings.getInstance();
	}

	/**
	 * Marks every member offline and empties online_users, which removes rows that no live
	 * connection owns. The flag is set before the work starts, so a later call does nothing even
	 * if these updates failed.
	 */
	public void resetOnlineStatus(){
		if(!initialized){
			initialized = true;
			if(config.enableDb){
				String query = "update " + settings.get("members_info_table") + " set visi_chat_is_online = 0" ;
				try {
					PreparedStatement ps  = database.getConnection().prepareStatement(query);
					ps.executeUpdate();
					ps.close();            
				} catch (SQLException e) {
					e.printStackTrace();
				} 
				query = "delete from " + config.tablePrefix + "online_users";
				try {
					PreparedStatement ps  = database.getConnection().prepareStatement(query);
					ps.executeUpdate();
					ps.close();            
				} catch (SQLException e) {
					e.printStackTrace();
				} 
			}
		}
	}

}
