/*
 * Turns a login hash into a chat user and clears session data in the database. authenticate passes
 * the hash, the table prefix and the shared connection to the token verifier, then wraps the
 * returned map in a SessionToken. A user id of zero or below gives a guest ChatUser, and a
 * positive id goes to findUser, which confirms the member row and picks ChatMember or
 * ModeratorUser. Every failure inside authenticate surfaces as invalid_userpass, while removeToken
 * and logoutAll only log their errors.
 */
package app.chat;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import com.norvodex.videochat.AppContext;
import com.norvodex.videochat.ChatLogger;
import com.norvodex.videochat.ChatException;

public class SessionManager
{
	/**
	* Finds user in the database.
	* 
	* @param sessionToken
	* @throws ChatException
	* 
	* @return Client
	*/	
	public ChatMember findUser(SessionToken sessionToken)
		throws ChatException
	{
		ChatMember client = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		try
		{	
			// The table and id column names come from the members_table and id_field config
			// entries, and only the user id is bound as a parameter.
			String usersSql = "select * from "+AppContext.getConfig().get("members_table")+" where "+AppContext.getConfig().get("id_field")+" =  ? ";
			ps = AppContext.getDatabase().getConnection().prepareStatement(usersSql);
			ps.setInt(1, sessionToken.getUserId());
			rs = ps.executeQuery();
			// Only the existence of a row matters, and no column is read. A plain member is built
			// first so its status group can be checked, then it is replaced by a ModeratorUser
			// built from the same token.
			if (rs.next())
			{
				client = new ChatMember(sessionToken);
				if (client.getStatusObject().isModeratorGroup())
					client = new ModeratorUser(sessionToken);
			}
		}
		catch (SQLException e)
		{
			// A query failure becomes login_error here, but authenticate's catch rethrows it as
			// invalid_userpass.
			throw new ChatException("login_error");
		}
		finally
		{
			if (rs != null)
				try {rs.close();} catch (SQLException exp){}
			if (ps != null)
				try { ps.close(); } catch (SQLException exp){}
		}
		// No matching row gives invalid_userpass.
		if (client == null)
			throw new ChatException("invalid_userpass");
		return client;
	}
	
	/**
	* Authenticating user by hash.
	* 
	* @param secureHashKey
	* @throws ChatException
	* 
	* @return Client
	*/
	public ChatUser authenticate(String secureHashKey)
            throws ChatException
	{
		ChatUser client = null;  //the container for out client
		try
		{
			Object o = null;

			SessionToken st = new SessionToken((HashMap) AppContext.getTokenVerifier()
                            .invoke(o, secureHashKey, AppContext.getConfig().getTablePrefix(),
                                    AppContext.getDatabase().getConnection()));
			// A blank username is refused, and this exception is also caught below and rethrown
			// with the same code.
			if (st.getUsername().trim().length() == 0)
                throw new ChatException("invalid_userpass");
			
			// A positive user id means a registered member; zero or a negative id makes a guest
			// ChatUser.
			if (st.getUserId() > 0)
				client = findUser(st);
			else
				client = new ChatUser(st);

			ChatLogger.log("["+client.getName()+"] ["+client.getStatusObject().getGroupName()+"] appConnect - Token verified.", ChatLogger.INFO);
			// Non-guests are cast to ChatMember and reset once the token is verified.
			if (!client.isGuest())
				((ChatMember)client).onReset();
		}
		catch (Exception exp)
		{
			throw new ChatException ("invalid_userpass");
		}
            	
		return client;
	}
	
	public void removeToken(String token)
	{
		PreparedStatement ps = null;
		try
		{
			// Deletes only the rows whose hash equals the given token; errors are logged and the
			// method returns normally.
			String query = "delete from "+AppContext.getConfig().getTablePrefix()+"tokens where hash = ? ";
			ps = AppContext.getDatabase().getConnection().prepareStatement(query);
			ps.setString(1, token);
			ps.executeUpdate();

		}
		catch (Exception e)
		{
			ChatLogger.log("removeToken - Token delete failed: "+e.getMessage(), ChatLogger.INFO);
		}
		finally
		{
			if (ps != null)
			try { ps.close(); } catch (SQLException exp){}
		}
	}

	public void logoutAll()
	{
		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		try
		{
			Connection conn = AppContext.getDatabase().getConnection();
			
			// Tokens are deleted first; if that fails, the error is logged and the online reset
			// below still runs.
			String query = "delete from "+AppContext.getConfig().getTablePrefix()+"tokens";
			ps1 = conn.prepareStatement(query);
			try { ps1.executeUpdate(); }
			catch (SQLException e)
			{
				ChatLogger.log("logoutAll - Token delete failed: "+e.getMessage(), ChatLogger.INFO);
			}

			// Marks every row in members_info offline, not only rows for users whose tokens were
			// removed.
			query = "update "+AppContext.getConfig().getTablePrefix()+"members_info set online = ?";
			ps2 = conn.prepareStatement(query);
			ps2.setBoolean(1, false);
			ps2.executeUpdate();
		}
		catch (Exception e)
		{
			ChatLogger.log("logoutAll - Logout failed: "+e.getMessage(), ChatLogger.INFO);
		}
		finally
		{
			if (ps1 != null)
			try { ps1.close(); } catch (SQLException exp){}
			
			if (ps2 != null)
			try { ps2.close(); } catch (SQLException exp){}
		}
	}

}
