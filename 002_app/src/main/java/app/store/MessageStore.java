/*
 * Writes one row per saveRecord call into a table whose name is built from the configured base
 * path, filling six statement parameters from the user's room key, the level value, the user id,
 * the media string, the current timestamp and the text. Failures are caught, printed and logged
 * rather than rethrown, so callers cannot tell whether the row was written.
 */
package app.store;

import app.chat.ChatUser;

import app.device.DateUtils;

import com.norvodex.videochat.AppContext;
import com.norvodex.videochat.Logger;
import com.norvodex.videochat.StringDecoder;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class MessageStore {
	/**
	 * Level values are passed as util and stored as the second parameter.
	 */
	public final static int LEVEL_ZERO = 0;
	public final static int LEVEL_ONE = 1;
	public final static int LEVEL_TWO = 2;
	public final static int LEVEL_THREE = 3;
	public final static int LEVEL_FOUR = 4;
	public final static int LEVEL_FIVE = 5;

	public void saveRecord(int util, ChatUser chat_user, String msg) {
		PreparedStatement prep_stmt = null;
		try {
			String query = StringDecoder.decode("aTZuOXNhZTlyZHQ3", "69a9d73e0257548324892c372a208f19", "IDNpZW4wdDJvNSA3") + AppContext.getConfigInfo().getBasePath() + StringDecoder.decode("cjJlYnBkbzFyOHQxczEgNygxIGVyYm9mb2RtNV9kaWJkYSxlIGZsN2U4djJlZmxkLDMgM3VlczBlNXI2bjhhNG0yZWIsZCAxaThwMSwxIDd0MWllbWJlZnNkdDVhZG", "2bd181171ebfd5dbaef782fd33e05684", "1icGEsMTIdlHjwFGBqs5LoWXszSVCvDXmbAOA4NsU2fIA1GtQfh5AyHAh4AQQ/VHG9AOQeJZ4nKTZiCSN5C1LmSuegRMQ/FnS1DPohYq4gZALdWyTlB2DmZRj3NFG=");

			prep_stmt = AppContext.getDbSettings().getConnection().prepareStatement(query);

			// A user in a room has the key parsed as an int, a non-numeric key giving 0; a user
			// without a room gets SQL NULL.
			if (chat_user.getRoom() != null) {
				int room_key = 0;
				try {
					room_key = Integer.valueOf(chat_user.getRoomKey());
				} catch (NumberFormatException e) {
				}
				prep_stmt.setInt(1, room_key);
			} else {
				prep_stmt.setNull(1, java.sql.Types.INTEGER);
			}
			prep_stmt.setInt(2, util);
			prep_stmt.setNString(3, chat_user.getUserId());
			prep_stmt.setString(4, chat_user.getMedia().toString());
			prep_stmt.setLong(5, DateUtils.unixTimestamp());
			prep_stmt.setNString(6, msg);
			prep_stmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.log(StringDecoder.decode("U2RhNXZiaTduOGczIDFSZWU4cGVv", "d5b7831e8e880c2c446e21a82188ea5b", "OHI4dDAgY2UycmNyNG80cjY6ZSAy") + e.getMessage(), 2);
		} finally {
			// Only the statement is closed here, a failure to close is ignored, and the connection
			// is left open.
			if (prep_stmt != null) {
				try {
					prep_stmt.close();
				} catch (SQLException e) {
				}
			}
		}
	}
}
