/*
 * Records and looks up banned signatures, here IP strings, in the prefixed "ban" table through the
 * shared database connection from AppContext. addBan inserts one row with the user id as its
 * comment and the current unix timestamp, and isBanned reports whether any row has that exact
 * signature. Each method prepares, runs and closes its own statement, and errors are logged rather
 * than thrown.
 */
package app.chat2;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.norvodex.videochat.AppContext;
import com.norvodex.videochat.ChatLogger;
import app.device.DateUtils;

/**
 * Manage IP-banning feature from here
 */
public class IpBanStore {
    
	/**
	 * Nothing here checks for an existing row before inserting, so banning the same ip twice
	 * issues a second insert.
	 */
	public void addBan(String ip, String userId) {
		PreparedStatement ps = null;				
		try {
			String query = "insert into " + AppContext.getConfig().getTablePrefix() + 
					       "ban " +
					       "( signature, comment, timestamp ) values ( ? , ? , ? ) ";

			ps = AppContext.getDatabase().getConnection().prepareStatement( query );
			ps.setString( 1, ip );
			ps.setString( 2, userId );
			ps.setLong( 3, DateUtils.unixTimestamp() );
			ps.executeUpdate();
		}
	    catch( Exception e ) {
	    	// If prepareStatement itself failed, ps is still null and the log shows "[null]".
	    	ChatLogger.log("BanIPAddress SQL error:" + e.getMessage()+ " - [" + ps + "]", ChatLogger.ERROR);			
	    }
	    finally {
	    	// Runs on success and failure alike so the statement is released; an error while
	    	// closing is ignored.
	    	if ( ps != null ) {
	    		try {
			    	ps.close();
    			}
    			catch(SQLException se){}
	    	}
        }		
	}

	/**
	 * Only the existence of a matching row matters; the stored timestamp and comment are not read.
	 */
	public boolean isBanned( String value ) {		
		boolean result = false;
		PreparedStatement ps = null;
		ResultSet set = null;
		try {
			String query = "select * from " + AppContext.getConfig().getTablePrefix() + "ban where signature = ?";
			ps = AppContext.getDatabase().getConnection().prepareStatement( query );
			ps.setString( 1, value );
			set = ps.executeQuery();
			if ( set.next() ) {
				result = true;
			}
	    }
	    catch( Exception e ) {
	    	ChatLogger.log("IsBanned SQL error:" + e.getMessage()+ " - [" + ps + "]", ChatLogger.ERROR);
	    	// A failed lookup counts as banned, so a database error turns callers away rather than
	    	// letting them in.
	    	result = true;
	    }
	    finally {
	    	// The result set is closed before the statement that produced it.
	    	if ( set != null ) {
	    		try {
	    			set.close();
    			}
    			catch(SQLException se){}
	    	}
	    	if ( ps != null ) {
	    		try {
			    	ps.close();
    			}
    			catch(SQLException se){}
	    	}
        }
        return result;
	}

}
