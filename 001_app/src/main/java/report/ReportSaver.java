/*
 * Writes one row to the prefixed reports table for each call. The row holds the reporter's room,
 * the level, the owner id, the media string, the time and the message. Any failure is printed and
 * logged; none is passed on to the caller.
 */
package report;

import com.norvodex.videochat.AppContext;
import com.norvodex.videochat.ChatLogger;
import app.chat.ChatUser;
import app.device.DateUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * This class saves reports and log entries to the database.
 */
public class ReportSaver {    
    /**
     * Levels 1 to 5 are stored as given and have no meaning defined here.
     */
    public static final int LEVEL_0 = 0; // Public message
    public static final int LEVEL_1 = 1;
    public static final int LEVEL_2 = 2;
    public static final int LEVEL_3 = 3;
    public static final int LEVEL_4 = 4;
    public static final int LEVEL_5 = 5;
    
    /**
     * Saves the occurred report to the database.
     * @param level Log level
     * @param reporter Reporter client
     * @param message Report message
     */
    public void saveReport(int level, ChatUser reporter, String message) {
        PreparedStatement stmt = null;
        try {
            final String query = new StringBuilder(" insert into ").append(AppContext.getConfig().getTablePrefix()).append("reports ")
                    .append(" ( room_id, level, username, ip, timestamp, message ) ")
                    .append(" values ( ? , ? , ? , ? , ? , ? ) ").toString();
            stmt = AppContext.getDatabase().getConnection().prepareStatement(query);
            
            // A room key that is not numeric is stored as 0, not NULL. For example, "12" becomes
            // 12 and "lobby" becomes 0. A user with no room gets NULL.
            if (reporter.getRoom() != null) {
                int roomId = 0;
                try {
                    roomId = Integer.valueOf(reporter.getRoomKey());
                }
                catch(NumberFormatException e) {}           
                stmt.setInt(1, roomId);
            } else {
                stmt.setNull(1, Types.INTEGER);
            }

            stmt.setInt(2, level);
            // setNString lets the username and the message keep characters outside the database's
            // default character set.
            stmt.setNString(3, reporter.getOwnerId());
            // The media object's string form is what goes into the ip column.
            stmt.setString(4, reporter.getMedia().toString());            
            stmt.setLong(5, DateUtils.unixTimestamp());
            stmt.setNString(6, message);
            
            stmt.executeUpdate();        
                    
        } catch (Exception e) {
            e.printStackTrace();
            // The error is logged at level 2, and the method returns normally.
            ChatLogger.log("Saving Report error: " + e.getMessage(), 2); 
        } finally {
            if (stmt != null) try { stmt.close(); } catch (SQLException e) { }
        }        
    }
}
