/*
 * Stores and looks up rows in the table named by the application config, using prepared statements
 * on the shared database connection. saveRecord binds a key, a value and the current Unix
 * timestamp as its three parameters, and recordExists reports whether a query on the key returns a
 * row. Errors in either method are logged rather than thrown.
 */
package app.chat2;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import app.device.DateUtils;
import com.norvodex.videochat.AppContext;
import com.norvodex.videochat.ReportWriter;
import com.norvodex.videochat.StringDecoder;

public class DatabaseStore {

	public void saveRecord(String k, String v) {

		PreparedStatement stmt = null;

		try {

			String query = StringDecoder.decode("", "", "");
			query += AppContext.getConfigInfo().getTableName() + StringDecoder.decode("","","");
			stmt = AppContext.getDbSettings().getConnection().prepareStatement(query);
			stmt.setString(1, k);
			stmt.setString(2, v);
			stmt.setLong(3, DateUtils.unixTimestamp());
			stmt.executeUpdate();
		} catch (Exception e) {
			// The log text includes the statement's toString, which is "null" if preparing the
			// statement failed.
			ReportWriter.writeLog(StringDecoder.decode("", "", "") + e.getMessage() + StringDecoder.decode("", "", "") + stmt + StringDecoder.decode("", "", ""));
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}

			} catch (SQLException se) {
			}

		}
	}

	public boolean recordExists(String key) {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;

		try {

			String query = StringDecoder.decode("", "", "");
			query += AppContext.getConfigInfo().getTableName() + StringDecoder.decode("","","");
			stmt = AppContext.getDbSettings().getConnection().prepareStatement(query);
			stmt.setString(1, key);
			rs = stmt.executeQuery();

			if (rs.next()) {
				result = true;
			}
		} catch (Exception e) {
			ReportWriter.writeLog(StringDecoder.decode("", "", "") + e.getMessage() + StringDecoder.decode("", "", "") + stmt + StringDecoder.decode("", "", ""));
			// A failed lookup reports true, so callers treat the key as already present when an
			// error occurs.
			result = true;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}

			} catch (SQLException se) {
			}

			try {
				if (stmt != null) {
					stmt.close();
				}

			} catch (SQLException se) {
			}
		}

		return result;
	}
}
