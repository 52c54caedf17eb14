/*
 * Represents a logged-in member whose profile lives in the members_info table. The constructor
 * takes the token's numeric user id as the username and loads that row, copying its columns into
 * inherited and local fields. Every load ends with onReset, which writes online, invisible, last
 * login, ban state, ip and salt back to the same row, and disconnectWithReason clears online and
 * writes again before delegating. Friendship lookup, credit saving and room actions check
 * permissions through the status object and report refusals to the client through broadcastInvoke
 * events.
 */
package app.chat;

import com.norvodex.videochat.AppContext;
import app.chat3.ChatUtils;
import com.norvodex.videochat.ChatException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import room.ChatRoom;
import app.device.DateUtils;

public class ChatMember extends ChatUser
{
	/**
	 * Written to the online column by onReset; set true when a profile row is found and false on
	 * disconnect.
	 */
	protected boolean 	online 			= false;
	protected boolean 	allowInvisible	= false;
	/**
	 * Set from the clock on each successful load rather than read from the row, then saved by
	 * onReset.
	 */
	private long 		lastLogin 		= 0;
	private boolean 	banned 			= false;
	private long 		banRelease 		= 0;
	// members_info columns that ChatUser has no field for
	private String 		gender 			= "";
	private int 		maritalStatus 	= 0;
	private String 		picture 		= "";
	private String 		about 			= "";
	private String 		state 			= "";
	private boolean 	emailVerified 	= false;
	private int 		votes 			= 0;
	private int 		rate 			= 0;
	private boolean 	webcamFree 		= false;
	private int 		movieCount 		= 0;
	/**
	 * Read from the row on load and written back unchanged by onReset.
	 */
	private String 		salt 			= "";
	
	public ChatMember(SessionToken token) throws ChatException
	{
		super(token);
		
		// A token user id of zero or less loads no profile and leaves the id as the superclass set it.
		if (token.getUserId() > 0)
		{
			// The username holds the numeric uid as text, for example user id 42 becomes "42"; the
			// SQL here binds it as uid and hasReadAccess parses it back to an int.
			username = String.valueOf(token.getUserId());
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
			// The table name is the configured prefix plus members_info; only the uid value is
			// bound as a parameter.
			String sql = "select * from " + AppContext.getConfig().getTablePrefix() + "members_info where uid =  ? ";
			stmt = AppContext.getDatabase().getConnection().prepareStatement(sql);
			stmt.setString(1, username);
			result = stmt.executeQuery();
			
			// Only the first matching row is read; with no row the fields keep their defaults, but
			// onReset below still runs its update for this uid.
			if(result.next()){
				this.setStatus(result.getInt("group_id"));
				// Finding a row marks the member online, so the onReset that follows writes online
				// = true.
				this.setOnline(true);
				this.allowInvisible = result.getBoolean("allow_invisible");
				this.setHidden(result.getBoolean("invisible"));
				this.setGender(result.getString("gender"));
				this.setBirthYear(result.getInt("birthday"));
				this.setMaritalStatus(result.getInt("marital_status"));
				this.setPicture(result.getString("picture"));
				this.setAbout(result.getString("about"));
				this.setCity(result.getString("city"));
				this.setCountry(result.getString("country"));
				this.setState(result.getString("state"));
				this.setLastLogin(DateUtils.unixTimestamp());
				this.setEmailVerified(result.getBoolean("email_verified"));
				this.setBanned(result.getBoolean("banned"));
				this.setBanRelease(result.getLong("ban_release"));
				// The ip column is passed to setMedia, and onReset writes getMedia().toString()
				// back into ip.
				this.setMedia(result.getString("ip"));
				this.setVotes(result.getInt("votes"));
				this.setRate(result.getInt("rate"));
				this.setRating(result.getFloat("credits"));
				this.setPremium(result.getBoolean("is_paid"));
				this.setLevel(result.getInt("private_message"));
				this.setWeight(result.getInt("webcam_access"));
				this.setWebcamFree(result.getBoolean("webcam_free"));
				this.salt = result.getString("salt");
				this.setDistance(result.getDouble("expiry_date"));
			}
			
			// Runs whether or not a row matched, so every load also stamps online, invisible,
			// last_login, ban fields, ip and salt for this uid.
			this.onReset();
		} catch(SQLException e){
			// The SQLException is replaced by a ChatException keyed login_error, without the
			// original as its cause.
			throw new ChatException("login_error");
		}finally {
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
	
	private void setGender(String gender){ this.gender = gender; }
	private void setMaritalStatus(int maritalStatus){ this.maritalStatus = maritalStatus; }
	private void setPicture(String picture){ this.picture = picture; }
	private void setAbout(String about){ this.about = about; }
	private void setState(String state){ this.state = state; }
	private void setEmailVerified(boolean emailVerified){ this.emailVerified = emailVerified; }
	private void setVotes(int votes){ this.votes = votes; }
	private void setRate(int rate){ this.rate = rate; }
	private void setWebcamFree(boolean webcamFree){ this.webcamFree = webcamFree; }
	private void setMovieCount(int movieCount){ this.movieCount = movieCount; }
	
	public String getSalt(){
		return salt;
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
	public boolean isInvisible(){
		return isHidden();
	}
	
	@Override
	public boolean isGuest(){
		return false;
	}
	
	@Override
	public boolean isPremium(){
		// Premium is decided only by the status group name being exactly "premium".
		if(getStatusObject().getGroupName().equals("premium"))
			return true;
		return false;
	}
	
	@Override
	public boolean isPrivileged(){
		// Returns false here, so on this class deleteRoom's privileged branch is skipped and only
		// owners delete non-permanent rooms.
		return false;
	}
	
	/**
	 * Checks whether the member is friend with user
	 * 
	 * @param friendid
	 * @return true if an approved friendship exists
	 */
	@Override
	public boolean hasReadAccess(String friendid){
		// Stays false on any failure, including a non-numeric username or friendid, because every
		// exception is caught below.
		boolean is = false;
		PreparedStatement stmt = null;
		ResultSet result = null;
		
		try {
			// Direction matters: the row must have this member as uid and the other id as
			// friend_uid with approved = '1'.
			String sql = "select * from " + AppContext.getConfig().getTablePrefix() + "friends_list where uid = ? and friend_uid = ? and approved='1' ";
			stmt = AppContext.getDatabase().getConnection().prepareStatement(sql);
			stmt.setInt(1, Integer.valueOf(getUsername()));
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
	public void disconnectWithReason(String message)
	{
		// The row is marked offline and saved before the superclass disconnect runs.
		this.setOnline(false);
		this.onReset();
		
		//Run the super method
		super.disconnectWithReason(message);
	}
	
	/**
	 * Saves user state including ip, salt, etc
	 */
	@Override
	public void onReset()
	{
		PreparedStatement stmt = null;
		
		try {
			// Each call overwrites these seven columns from memory, so fields never loaded are
			// written with their defaults, for example last_login 0 and banned false.
			String sql = "update " + AppContext.getConfig().getTablePrefix() + "members_info set online = ?, invisible = ?, last_login = ?, banned = ?, ban_release = ?, ip = ?, salt = ? where uid = ? ";
			stmt = AppContext.getDatabase().getConnection().prepareStatement(sql);
			stmt.setBoolean(1, online);
			stmt.setBoolean(2, isHidden());
			stmt.setLong(3, lastLogin);
			stmt.setBoolean(4, banned);
			stmt.setLong(5, banRelease);
			// If getMedia() returns null, the NullPointerException is caught below and no update
			// happens.
			stmt.setString(6, getMedia().toString());
			stmt.setString(7, getSalt());
			stmt.setString(8, getUsername());
			stmt.executeUpdate();
    	} catch (Exception e){	
    		// Failures are printed and otherwise ignored; loadProfile and other callers cannot
    		// detect them.
    		e.printStackTrace();
    	} finally {
        	if(stmt != null){
        		try{
        			stmt.close();
        		} catch(SQLException f){}
        	}
        }		
	}
	
	/**
	 * Writes the in-memory rating to the credits column, which loadProfile reads through
	 * setRating; failures are ignored.
	 */
	public void saveCredits(){
		PreparedStatement stmt = null;
		
		try {
			String sql = "update " + AppContext.getConfig().getTablePrefix() + "members_info set credits = ? where uid = ? ";
			stmt = AppContext.getDatabase().getConnection().prepareStatement(sql);
			stmt.setFloat(1, getRating());
			stmt.setString(2, getUsername());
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
	public void applyUpdate(String event, String object,boolean saveState){
		// event must be non-null. An unparseable value sets the count to 0, so "7" gives 7 and
		// "abc" gives 0; every event, movie_count included, then also reaches the superclass.
		if(event.equals("movie_count")){
			int data = 0;
			try {
				data = Integer.valueOf(object);
			} catch (NumberFormatException e) {
				//Do nothing
			}
			this.setMovieCount(data);
		}
		
		super.applyUpdate(event,object,saveState);
	}
	
	public void sendJoinEvent(){
    	try {
    		//Reload user profile
    		loadProfile();
    		
    		// After the reload, "room" carries this member's username, "username" the owner id,
    		// and "profile" the freshly loaded properties.
    		HashMap<String, Object> data = new HashMap<String, Object>();
    		data.put("room", getUsername());
    		data.put("username", getOwnerId());
    		data.put("type", "join");
    		data.put("profile", toProperties());
			
			// Nothing is sent without a current room; any exception, including a failed reload, is
			// dropped silently.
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
		// A blocked member gets no error event.
		if(isBlocked())
			return;
		
		//Check if the user has access to create rooms
		if(!getStatusObject().hasPermission("create_room")){
			broadcastInvoke("onError", new Object[] {ChatUtils.buildErrorMap("access", "create_room_noaccess", "")});
			return;
		}
		
		ChatRoom room = null;
		try {
			room = AppContext.getRoomManager().getRoom(roomName);
			// onRoomCreate goes to all sessions only when the room's owner id, as text, equals
			// this username, for example owner 42 and "42"; a ChatException sends nothing.
			if(String.valueOf(room.getOwnerId()).equals(getUsername()))
				AppContext.getSessionHandler().sendToAll("onRoomCreate", new Object[] {roomName});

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
			// Permanent rooms refuse deletion for everyone, the owner included.
			if(room.isPermanent()){
				broadcastInvoke("onRoomDeleteResult", new Object[] {"noaccess"});
				return;
			}
			
			if(String.valueOf(room.getOwnerId()).equals(getUsername())){
				room.deleteRoom();
			} else if(isPrivileged() && getStatusObject().hasPermission("allow_delete_rooms")){
				room.deleteRoom();
			} else {
				broadcastInvoke("onRoomDeleteResult", new Object[] {"noaccess"});
			}
		} catch (ChatException e) {
			// Any ChatException raised inside the block is reported to the client as notfound.
			broadcastInvoke("onRoomDeleteResult", new Object[] {"notfound"});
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
			if((!String.valueOf(getRoom().getOwnerId()).equals(getUsername()) || getRoom().isPermanent()) && !getStatusObject()
					.isModerator()){
				broadcastInvoke("onError", new Object[] {ChatUtils.buildErrorMap("access", "no_access", "")});
				return;
			}
			
			ChatUser client;
			try {
				// A ChatException from the lookup or the join is dropped without telling either
				// user.
				client = AppContext.getSessionHandler().getUser(id);
				getRoom().join(client);
			} catch (ChatException e) {}		
		}
	}
	
}
