/*
 * Loads UserGroup rows from the prefixed user_groups table by id or by name. Both lookups start
 * from a guest group with id 0, priority 0 and no admin flag. They return that group when no row
 * matches, so callers never get null. Any failure is rethrown as IllegalStateException carrying
 * the id or name, and the result set and statement are closed in finally with close errors
 * ignored.
 */
package app.chat;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.norvodex.videochat.AppContext;

public class UserGroupDao {
    /*
     * Loads a user group by id; the guest group is returned when none is found
     */
    public UserGroup findGroupById(int id)
    {
            UserGroup result = new UserGroup(0, "guest", "Guest", 0, false);
            PreparedStatement statement = null;
            ResultSet set = null;
            try {
            		String query = "select * from "+AppContext.getConfig().getTablePrefix()+"user_groups where id=?";
            		statement = AppContext.getDatabase().getConnection().prepareStatement(query);
                    statement.setInt(1, id);
                    set = statement.executeQuery();

                    if(set.next())
                    {
                    	// The group keeps the requested id rather than reading the id column; the
                    	// other fields come from the row.
                    	result = new UserGroup(id, set.getString("groupname"), set.getString("title"), set.getInt("priority"), set.getBoolean("is_admin"));
                    }
            } catch (Exception e)
            {
                    // Every Exception is caught, not only SQLException, so runtime errors during
                    // the lookup are wrapped the same way.
                    throw new IllegalStateException("Failed to load user group " + id, e);
            } finally {
            	if(null != set)
            	{
                    try
                    {
                            set.close();
                    } catch (SQLException e1)
                    {
                    }
            	}

            	if(null != statement)
            	{
                    try
                    {
                            statement.close();
                    } catch (SQLException e)
                    {
                    }

            	}
            }

            return result;
    }

    public UserGroup findGroupByName(String name)
    {
            UserGroup result = new UserGroup(0, "guest", "Guest", 0, false);

            PreparedStatement statement = null;
            ResultSet set = null;
            try {
                    String query = "select * from "+AppContext.getConfig().getTablePrefix()+"user_groups where groupname=?";
                    statement = AppContext.getDatabase().getConnection().prepareStatement(query);
                    statement.setString(1, name);
                    set = statement.executeQuery();
                    // If several groups share a name, only the first row returned is used.
                    if (set.next())
                    {
                            // Here the id is read from the row, since the caller supplied only the
                            // name.
                            result = new UserGroup(set.getInt("id"), set.getString("groupname"), set.getString("title"), set.getInt("priority"), set.getBoolean("is_admin"));
                    }
                    set.close();
                    statement.close();
            } catch (Exception e)
            {
                    throw new IllegalStateException("Failed to load user group " + name, e);
            } finally
            {
            	// The set and statement may already be closed in the try block; closing again
            	// covers the exception path and is a no-op under JDBC otherwise.
            	if(null != set)
            	{
                    try
                    {
                            set.close();
                    } catch (SQLException e)
                    {
                    }

            	}

            	if(null != statement)
            	{
                    try
                    {
                            statement.close();
                    } catch (SQLException e)
                    {
                    }
            	}
            }

            return result;
    }
}
