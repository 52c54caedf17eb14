package app.chat;

import com.norvodex.videochat.AppContext;
import chat.ErrorMessages;
import exception.ChatException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import room.ChatRoom;
import util.Clock;

/**
 * A chat client backed by one members_info row, keyed by the numeric user id from the session
 * token.
 */
public class ChatMember extends ChatClient
{
	protected boolean 	online 			= false;
	protected boolean 	allowInvisible	= false;
	private long 		lastLogin 		= 0;
	private boolean 	banned 			= false;
	private long 		banRelease 		= 0;
	
	public ChatMember(SessionToken token) throws ChatException
	{
		super(token);
		
		// A token user id of zero or less loads no profile and leaves id as the superclass set it.
		if (token.getUserId() > 0)
		{
			id = String.valueOf(token.getUserId());
			loadProfile();
		}
	}
	
	/**
	 * Loads member profile from mysql table
	 */
    public void loadProfile() throws ChatException{
    	PreparedStatement stmt = null;
		ResultSet result = null;
		
		try {
			String sql = "select * from " + AppContext.getConfig().getTablePrefix() + "members_info where uid =  ? ";
			stmt = AppContext.getDatabase().getConnection().prepareStatement(sql);
			stmt.setString(1, id);
			result = stmt.executeQuery();
			
			// Only the first matching row is read. If no row matches, the fields keep their
			// current values.
			if(result.next()){
				this.setGroupId(result.getInt("group_id"));
				// Loading a profile marks the member online, and last login is stamped with the
				// current clock rather than read from the table.
				this.setOnline(true);
				this.allowInvisible = result.getBoolean("allow_invisible");
				this.invisible = result.getBoolean("invisible");
				this.setGender(result.getString("gender"));
				this.setBirthday(result.getInt("birthday"));
				this.setMaritalStatus(result.getInt("marital_status"));
				this.setPicture(result.getString("picture"));
				this.setAbout(result.getString("about"));
				this.setCity(result.getString("city"));
				this.setCountry(result.getString("country"));
				this.setState(result.getString("state"));
				this.setLastLogin(Clock.timestamp());
				this.setEmailVerified(result.getBoolean("email_verified"));
				this.setBanned(result.getBoolean("banned"));
				this.setBanRelease(result.getLong("ban_release"));
				this.setIp(result.getString("ip"));
				this.setVotes(result.getInt("votes"));
				this.setRate(result.getInt("rate"));
				this.setCredits(result.getFloat("credits"));
				this.setPaid(result.getBoolean("is_paid"));
				this.setPrivateMessage(result.getInt("private_message"));
				this.setWebcamAccess(result.getInt("webcam_access"));
				this.setWebcamFree(result.getBoolean("webcam_free"));
				this.setExpiryDate(result.getDouble("expiry_date"));
			}
			
			// This runs even when no row matched, so the update writes whatever the fields hold at
			// that moment.
			this.saveState();
		} catch(SQLException e){
			
		}finally {
        	// The result set is closed before its statement, and each close failure is ignored on
        	// its own.
        	if(result != null){
        		try{
        			result.close();
        		} catch(SQLException f){}
        	}
        	
        	if(stmt != null){
        		try{
        			stmt.close();
        		} catch(SQLException f){}
        	}
        }
	}
	
	/**
	 * Determines whether user is logged in
	 * 
	 * @param online
	 */
	public void setOnline(boolean online){
		this.online = online;
	}
	
	/**
	 * @param lastLogin the lastLogin to set
	 */
	private void setLastLogin(long lastLogin)
	{
		this.lastLogin = lastLogin;
	}
	
	/**
	 * Sets banned status
	 * 
	 * @param banned
	 */
	public void setBanned(boolean banned){
		this.banned = banned;
	}
	
	/**
	 * Sets ban release time
	 * 
	 * @param banRelease
	 */
	public void setBanRelease(long banRelease){
		this.banRelease = banRelease;
	}

	@Override
	public boolean isGuest(){
		return false;
	}
	
	@Override
	public boolean isPremium(){
		// The group name must match "premium" exactly, including case.
		if(getGroup().getName().equals("premium"))
			return true;
		return false;
	}
	
	@Override
	public boolean isAdmin(){
		return false;
	}
	
	/**
	 * Checks whether the member is friend with user
	 * 
	 * @param friendid
	 * @return true if an approved friendship exists
	 */
	@Override
	public boolean isFriend(String friendid){
		boolean is = false;
		PreparedStatement stmt = null;
		ResultSet result = null;
		
		try {
			// Friendship is one-directional here: this member must be uid and the other user
			// friend_uid, and only approved rows count.
			String sql = "select * from " + AppContext.getConfig().getTablePrefix() + "friends_list where uid = ? and friend_uid = ? and approved='1' ";
			stmt = AppContext.getDatabase().getConnection().prepareStatement(sql);
			// A non-numeric id on either side throws, which is caught, so the method returns
			// false.
			stmt.setInt(1, Integer.valueOf(getId()));
			stmt.setInt(2, Integer.valueOf(friendid));
			result = stmt.executeQuery();

			if(result.next()){
				is = true;
			}
			
    	} catch (Exception e){	
    	} finally {
        	if(result != null){
        		try{
        			result.close();
        		} catch(SQLException f){}
        	}
        	
        	if(stmt != null){
        		try{
        			stmt.close();
        		} catch(SQLException f){}
        	}
        }		
		return is;
	}
	
	/**
	 * Performs logout action
	 */
	@Override
	public void logout(String message)
	{
		// The offline state is written before the superclass logout runs.
		this.setOnline(false);
		this.saveState();
		
		//Run the super method
		super.logout(message);
	}
	
	/**
	 * Saves user state including ip, salt, etc
	 */
	@Override
	public void saveState()
	{
		PreparedStatement stmt = null;
		
		try {
			// Only these columns are written back. Profile fields such as group or credits are not
			// touched here.
			String sql = "update " + AppContext.getConfig().getTablePrefix() + "members_info set online = ?, invisible = ?, last_login = ?, banned = ?, ban_release = ?, ip = ?, salt = ? where uid = ? ";
			stmt = AppContext.getDatabase().getConnection().prepareStatement(sql);
			stmt.setBoolean(1, online);
			stmt.setBoolean(2, invisible);
			stmt.setLong(3, lastLogin);
			stmt.setBoolean(4, banned);
			stmt.setLong(5, banRelease);
			stmt.setString(6, getAddress().toString());
			stmt.setString(7, getSalt());
			stmt.setString(8, getId());
			stmt.executeUpdate();
    	} catch (Exception e){	
    	} finally {
        	if(stmt != null){
        		try{
        			stmt.close();
        		} catch(SQLException f){}
        	}
        }		
	}
	
	/**
	 * Writes only the credits column, so credit changes persist separately from saveState.
	 */
	public void saveCredits(){
		PreparedStatement stmt = null;
		
		try {
			String sql = "update " + AppContext.getConfig().getTablePrefix() + "members_info set credits = ? where uid = ? ";
			stmt = AppContext.getDatabase().getConnection().prepareStatement(sql);
			stmt.setFloat(1, getCredits());
			stmt.setString(2, getId());
			stmt.executeUpdate();
    	} catch (Exception e){	
    	} finally {
        	if(stmt != null){
        		try{
        			stmt.close();
        		} catch(SQLException f){}
        	}
        }		
	}
	
	@Override
	public void setData(String event, String object,boolean saveState){
		// A non-numeric movie_count becomes 0, and the event is still passed on to the superclass.
		if(event.equals("movie_count")){
			int data = 0;
			try {
				data = Integer.valueOf(object);
			} catch (NumberFormatException e) {
				//Do nothing
			}
			this.setMovieCount(data);
		}
		
		super.setData(event,object,saveState);
	}
	
	public void sendJoinEvent(){
    	try {
    		//Reload user profile
    		loadProfile();
    		
    		HashMap<String, Object> data = new HashMap<String, Object>();
    		// The room key carries this member's id, not the current room's id.
    		data.put("room", getId());
    		data.put("username", getUsername());
    		data.put("type", "join");
    		data.put("profile", getProfile());
			
			if(getRoom() != null) //Broadcast the join to the current room
				getRoom().broadcast("onJoin", new Object[] {data});
				
		} catch (Exception e) {}
    	
	}
	
	/**
	 * Creates a room
	 * 
	 * @param roomName
	 */
	public void createRoom(String roomName){
		// Restricted members are turned away silently, without an error message.
		if(isRestricted())
			return;
		
		//Check if the user has access to create rooms
		if(!getGroup().hasPermission("create_room")){
			send("onError", new Object[] {ErrorMessages.get("access", "create_room_noaccess", "")});
			return;
		}
		
		ChatRoom room = null;
		try {
			room = AppContext.getRoomManager().getRoom(roomName);
			// The broadcast to all clients happens only when the named room exists and this member
			// owns it.
			if(String.valueOf(room.getOwnerId()).equals(getId()))
				AppContext.getClientManager().broadcast("onRoomCreate", new Object[] {roomName});

		} catch (ChatException e) {}	
	}
	
	/**
	 * Deletes a room
	 * 
	 * @param rid
	 */
	public void deleteRoom(String rid){
		try {
			ChatRoom room = AppContext.getRoomManager().getRoom(rid);
			// Permanent rooms are refused before any ownership check.
			if(room.isPermanent()){
				send("onRoomDeleteResult", new Object[] {"noaccess"});
				return;
			}
			
			if(String.valueOf(room.getOwnerId()).equals(getId())){
				room.delete();
			} else if(isAdmin() && getGroup().hasPermission("allow_delete_rooms")){
				room.delete();
			} else {
				send("onRoomDeleteResult", new Object[] {"noaccess"});
			}
		} catch (ChatException e) {
			// Any lookup failure is reported as notfound.
			send("onRoomDeleteResult", new Object[] {"notfound"});
		}
	}
	
	/**
	 * Invites a user to the current room
	 * 
	 * @param id
	 */
	public void addUserToRoom(String id){
		if(getRoom() != null){
			//Check if the user has the right to invite others
			if((!String.valueOf(getRoom().getOwnerId()).equals(getId()) || getRoom().isPermanent()) && !getGroup()
					.isModerator()){
				send("onError", new Object[] {ErrorMessages.get("access", "no_access", "")});
				return;
			}
			
			ChatClient client;
			try {
				// An unknown client id is ignored without telling the inviter.
				client = AppContext.getClientManager().getClient(id);
				getRoom().addClient(client);
			} catch (ChatException e) {}		
		}
	}
	
}
