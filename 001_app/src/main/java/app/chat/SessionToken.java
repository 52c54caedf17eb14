/*
 * Holds one row of the tokens table, built from a map of string values: id, uid, username, ip,
 * invisible and timestamp. Construction marks the token online and calls saveToken at once, so
 * creating a token updates its row. setOnline and setInvisible change memory only; saveToken
 * persists them and deleteToken removes the row by id.
 */
package app.chat;

import com.norvodex.videochat.AppContext;
import com.norvodex.videochat.ChatLogger;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;

public class SessionToken {
    
    private int tokenId = 0;
    private int userId = 0;
    private String username = "";
    private String ip = "";
    private long timestamp = 0;
    private boolean online = false;
    private boolean invisible = false;
    
    /**
     * The constructor
     * 
     * @param userInfo
     */
    public SessionToken(HashMap userInfo){
        // A missing or non-numeric id, uid or timestamp throws NumberFormatException and no token
        // is created.
        tokenId = Integer.valueOf((String)userInfo.get("id"));
        userId = Integer.valueOf((String)userInfo.get("uid"));
        username = (String)userInfo.get("username");
        ip = (String)userInfo.get("ip");
        // Only the exact string "1" turns invisibility on; a missing invisible key throws
        // NullPointerException.
        if(((String)userInfo.get("invisible")).equals("1"))
                invisible = true;
        else
                invisible = false;    
        timestamp = Long.valueOf((String)userInfo.get("timestamp"));
        this.setOnline(true);
        // The update needs an existing row with this id; otherwise it changes nothing, and any
        // failure is ignored.
        saveToken();
    }
    
    /**
     * @return the userId
     */
    public int getUserId() {
        return userId;
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * @return the ip
     */
    public String getIp() {
        return ip;
    }

    /**
     * @return the timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }
    
    public boolean isInvisible(){
        return invisible;
    }
    
    /**
     * Sets invisible flags
     * 
     * @param invisible
     */
    public void setInvisible(boolean invisible){
        // Changes memory only until saveToken is called.
        this.invisible = invisible;
    }
    
    /**
     * Sets online flags
     * 
     * @param online
     */
    public void setOnline(boolean online){
        this.online = online;
    }
    
    /**
     * Saves token state to the db
     */
    public void saveToken(){
            PreparedStatement stmt = null;

            try {
                    // Only online and invisible are written; username, ip and timestamp are never
                    // saved back.
                    String sql = "update " + AppContext.getConfig().getTablePrefix() + "tokens set online = ?, invisible = ? where id = ? ";
                    stmt = AppContext.getDatabase().getConnection().prepareStatement(sql);
                    stmt.setBoolean(1, online);
                    stmt.setBoolean(2, invisible);
                    stmt.setInt(3, tokenId);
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
     * Deletes token from the database
     */
    public void deleteToken(){
        PreparedStatement stmt = null;

            try {
                    String sql = "delete from " + AppContext.getConfig().getTablePrefix() + "tokens where id = ? ";
                    stmt = AppContext.getDatabase().getConnection().prepareStatement(sql);
                    stmt.setInt(1, tokenId);
                    stmt.executeUpdate();
            } catch (Exception e){
                    // Delete failures are logged at INFO and not thrown; an id with no row deletes
                    // nothing.
                    ChatLogger.log("deleteToken - Token delete failed: " + e.getMessage(), ChatLogger.INFO);
            } finally {
                if(stmt != null){
                        try{
                                stmt.close();
                        } catch(SQLException f){}
                }
            }	
    }

}
