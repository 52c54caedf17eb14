package room;

import com.norvodex.videochat.AppContext;
import com.norvodex.videochat.ChatException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

/**
 * This class provides methods for room manipulation.
 */
public class RoomManager {
    /**
     * This is an in-memory cache of ChatRoom objects. It is filled by getRooms and added to by
     * getRoom.
     */
    private Vector rooms;

    /**
     * True once getRooms has read all rooms from the database.
     */
    private boolean roomsLoaded;
    
    public RoomManager() {
        // Temporary rows are deleted before rooms are read, so only remaining rooms are listed.
        removeTemporaryRooms();
        getRooms();
    }
    
    /**
     * Reloads the room parameters from the database.
     */
    public void reloadRooms() {
        // Only name, capacity, password, adult flag and groups are refreshed. The owner, the
        // permanent flag, users and history stay as they are. Query errors are ignored.
        PreparedStatement stmt = null;
        ResultSet rs = null; 
        try {
            stmt = AppContext.getDatabase().getConnection().prepareStatement(new StringBuilder("select * from ").append(AppContext.getConfig().getTablePrefix()).append("rooms").toString());
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                try {
                    // getRoom also loads a row that is not cached yet, so this can add rooms to
                    // the list.
                    ChatRoom room = getRoom(rs.getString("id"));
                    room.setName(rs.getString("name"));
                    room.setCapacity(rs.getInt("capacity"));
                    room.setPassword(rs.getString("password"));
                    room.setAdult(rs.getBoolean("adult"));
                    room.setAllowedGroups(rs.getString("user_groups"));
                } catch (ChatException e) {}
            }
        } catch (Exception e) {
        } finally {
            if (rs != null) try { rs.close(); } catch (SQLException e) { }
            if (stmt != null) try { stmt.close(); } catch (SQLException e) { }
        }                
    }

    /**
     * Returns the vector of ChatRoom objects. Loads the rooms
     * from database if room objects are not created.
     * @return ChatRoom objects vector.
     */
    public Vector getRooms() {
        // Rooms load on the first successful call. If that query fails, later calls try again.
        if (!roomsLoaded) {
            if (rooms == null) {
                rooms = new Vector();
            }
            PreparedStatement stmt = null;
            ResultSet rs = null; 
            try {
                stmt = AppContext.getDatabase().getConnection().prepareStatement(new StringBuilder("select * from ").append(AppContext.getConfig().getTablePrefix()).append("rooms").toString());
                rs = stmt.executeQuery();
                while (rs.next()) {
                    String id = rs.getString("id");
                    boolean cached = false;
                    for (int i = 0; i < rooms.size(); ++i) {
                        if (((ChatRoom) rooms.get(i)).getRoomId().equals(id)) {
                            cached = true;
                        }
                    }
                    if (!cached) {
                        rooms.add(new ChatRoom(
                                id,
                                rs.getInt("userid"),
                                rs.getString("name"),
                                rs.getInt("capacity"),
                                rs.getString("password"),
                                rs.getBoolean("adult"),
                                rs.getBoolean("permanent"),
                                rs.getString("user_groups")));
                    }
                }
                roomsLoaded = true;
            } catch (Exception e) {
            } finally {
                if (rs != null) try { rs.close(); } catch (SQLException e) { }
                if (stmt != null) try { stmt.close(); } catch (SQLException e) { }
            }                
        }
        return rooms;
    }
    
    /**
     * Returns ChatRoom object for the given roomId. Creates ChatRoom
     * object if not created.
     * @param roomId RoomId of the room
     * @return ChatRoom object
     * @throws ChatException If the room does not exist.
     */
    public ChatRoom getRoom(String roomId) throws ChatException {
        ChatRoom room = null;
        // This relies on the constructor having filled rooms through getRooms.
        for (int i = 0; i < rooms.size(); ++i) {
            if (((ChatRoom) rooms.get(i)).getRoomId().equals(roomId)){
                return (ChatRoom) rooms.get(i);
            }
        }
        
        PreparedStatement stmt = null;
        ResultSet rs = null; 
        try {           
            stmt = AppContext.getDatabase().getConnection().prepareStatement(new StringBuilder("select * from ").append(AppContext.getConfig().getTablePrefix()).append("rooms where id = ? ").toString());
            stmt.setString(1, roomId);
            rs = stmt.executeQuery();
            // Only the first matching row is used.
            if (rs.next()) {
                room = new ChatRoom(
                        rs.getString("id"),
                        rs.getInt("userid"),
                        rs.getString("name"),
                        rs.getInt("capacity"),
                        rs.getString("password"),
                        rs.getBoolean("adult"),
                        rs.getBoolean("permanent"),
                        rs.getString("user_groups"));
                rooms.add(room);
            }
        } catch (Exception e) {
            throw new ChatException("failed");
        } finally {
            if (rs != null) try { rs.close(); } catch (SQLException e) { }
            if (stmt != null) try { stmt.close(); } catch (SQLException e) { }
        }                
        // A database error is thrown above, so this is reached only for a missing room.
        if (room == null) {
            throw new ChatException("Room not found.");
        }
        return room;
    }

    /**
     * Returns number of visible users in each room.
     * @return HashMap with roomId keys and userCount values.
     */
    public HashMap getRoomUserCounts() {
        HashMap roomCounts = new HashMap();
        for (int i = 0; i < rooms.size(); i++) {
            // Counts are stored as strings, keyed by room id.
            roomCounts.put(((ChatRoom)rooms.get(i)).getRoomId(), 
                    String.valueOf(((ChatRoom)rooms.get(i)).countVisibleUsers()));
        }
        return roomCounts;
    }

    /**
     * Completely deletes a non-permanent room from the database
     * and removes the ChatRoom object from the rooms vector.
     * @param roomId RoomId of the room to be deleted.
     * @throws ChatException
     */
    protected void deleteRoom(String roomId)
    throws ChatException {
        // The in-memory entry is removed whatever the permanent flag is. The database delete below
        // matches only non-permanent rows.
        for (int i = 0; i < rooms.size(); ++i) {
            if (((ChatRoom) rooms.get(i)).getRoomId().equals(roomId)){
                rooms.remove(i);
            }
        }
        PreparedStatement stmt = null;
        try { 
            stmt = AppContext.getDatabase().getConnection().prepareStatement(new StringBuilder("delete from ").append(AppContext.getConfig().getTablePrefix()).append("rooms where id = ? and permanent = ? ").toString());
            stmt.setString(1, roomId);
            stmt.setBoolean(2, false);
            stmt.executeUpdate();
        } catch (Exception e) {
            // The in-memory removal has already happened when this is thrown.
            throw new ChatException("failed");
        } finally {
            if (stmt != null) try { stmt.close(); } catch (SQLException e) { }
        }                
    }
    
    /**
     * Deletes temporary (non-permanent) rooms from the database.
     */
    public void removeTemporaryRooms() {
        PreparedStatement stmt = null;
        try { 
            // Every non-permanent row is deleted. Errors are ignored.
            stmt = AppContext.getDatabase().getConnection().prepareStatement(new StringBuilder("delete from ").append(AppContext.getConfig().getTablePrefix()).append("rooms where permanent = ? ").toString());
            stmt.setBoolean(1, false);
            stmt.executeUpdate();
        } catch (Exception e) { 
        } finally {
            if (stmt != null) try { stmt.close(); } catch (SQLException e) { }
        }                
    }
}
