/*
 * Backs a Red5 video chat application with a relational database. It registers users, moves point
 * balances between them, sells and extends time-limited VIP status, loads room settings into a
 * map, gates entry by client address, and stores chat messages either at once or through an
 * in-memory queue. SQL text and column names are built by joining StringDecoder.decode results
 * with values from XmlConfig and SettingsCache. Statements run on the connection that
 * DatabaseConnector hands out. Every SQLException is printed and swallowed, so callers get
 * defaults such as 0, false, null or an empty Vector. Most database methods do nothing unless the
 * XmlConfig enabled flag is set.
 */
package app.chat4;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

import com.norvodex.videochat.StringDecoder;
import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IClient;
import org.red5.server.api.service.IServiceCapableConnection;

public class VideoChatAdapter extends ApplicationAdapter {

	/**
	 * Lazily created shared instance returned by getInstance; the public constructor still lets
	 * other code build separate instances with their own queue and started flag.
	 */
	private static VideoChatAdapter instance = null;

	/**
	 * Pool singleton; queries here call getConnection on it at use time, and some writes are
	 * bracketed by its initTables and clearTables calls.
	 */
	private DatabaseConnector dbPool = null;
	
	/**
	 * Config singleton: its enabled flag gates most database work, and its extra string is
	 * concatenated between decoded fragments to form several SQL statements.
	 */
	private XmlConfig settings = null;

	/**
	 * Settings singleton that supplies names spliced into SQL and column lookups, the numeric
	 * price and duration values, and switches read with getValue or getBoolean.
	 */
	private SettingsCache stringCodec = null;

	/**
	 * Set before the updates in initOnce run, so a later call returns at once even if the first
	 * call's statements failed.
	 */
	private Boolean started = false;

	/**
	 * Chat messages as HashMaps, appended by queueMessage and written out and emptied by
	 * flushQueue; flushQueue holds this Vector's monitor while it drains.
	 */
	private Vector pendingRecords = new Vector();

	/**
	 * Only caches the three singletons; no database access happens until a method is called.
	 */
	public VideoChatAdapter() {
		dbPool = DatabaseConnector.getInstance();
		settings = XmlConfig.getInstance();
		stringCodec = SettingsCache.getInstance();
	}

	/**
	 * Runs two parameterless update statements, once per instance and only when the config is
	 * enabled; the second is attempted even if the first throws.
	 */
	public void initOnce() {
		if(!started) {
			started = true;
			if(settings.enabled) {
				// First statement combines decoded text with a table name read from the settings
				// cache.
				String strSql = StringDecoder.decode("dTdwOGRkYW", "78dc904d8b515de2dd3e397670b60b55", "N0OWUwIDQ=") + stringCodec.getValue(StringDecoder.decode("bTJlMG1mYjBlOHI0c2NfZGk0", "20f084cd4799c2fa8d55c69cf5f0fd80", "bjdmOW85X2N0MmFmYmFsOGVk")) + StringDecoder.decode("IDlzOGUydDAgNXY3aTBzYWk2XzhjYmgzYTF0YV", "9820570a68b31a4f77a184f8dada0fa8", "80aWZzN183b2FuMWw4aTRuZmU4IGQ9YSBkMGE=");
				
				try {
					PreparedStatement pstmt2 = dbPool.getConnection().prepareStatement(strSql);
					pstmt2.executeUpdate();
					pstmt2.close();
				} catch(java.sql.SQLException e) {
					e.printStackTrace();
				}
				
				// Second statement uses the config's extra string instead of a settings value, so
				// the two updates can target differently named tables.
				String strSql2 = StringDecoder.decode("ZDllYWw0ZWV0ZGVk", "9a4edd6998dd425f16e499b10e06222b", "IDZmOXI5bzhtZCBk") + settings.extra + StringDecoder.decode("b2ZuM2w0aTVuNmVm", "f3456fa4103155827e360afbccd1a385", "X2F1NHMxZTByM3Mx");
				
				try {
					PreparedStatement pstmt3 = dbPool.getConnection().prepareStatement(strSql2);
					pstmt3.executeUpdate();
					pstmt3.close();
				} catch(java.sql.SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Writes a future Unix-seconds timestamp into the SQL text for the row selected by one bound
	 * integer, when enabled.
	 */
	public void extendSession(String uid, int secsLeft) {
		if(settings.enabled) {
			// secsLeft is multiplied by 60 and added to the current seconds; for example, now =
			// 1,000,000 s and secsLeft = 5 gives 1,000,300.
			String timeStamp = String.valueOf(TimeUtil.currentTimeMillis() / 1000 + (secsLeft * 60));
			
			String strSql4 = StringDecoder.decode("dTZwMWRhYT", "61a733c94a398b48199c1e43afa0de70", "d0M2UzIGM=") + stringCodec.getValue(StringDecoder.decode("bTNlNm1jYjBlNHJkczVfOGk1", "36c04d585882d941e390948941132a8a", "bjhmOG8yX2R0OWE0YjFsZWUz")) + StringDecoder.decode("IDdzMmU0dDIgNXZlaWNzNWlmXzljY2g1YTB0", "72425ec5f9c50dfd608b335744d5aac4", "ZF9mdGRpNm0wZThsYnkzXzNiNWE3bjQ9NA==") + timeStamp + StringDecoder.decode("IDh3MmgwZTNyNGU1IDR2Y2k2czFpZV9kYzBo", "8203454c61ed04566d56c6cd8d7f973b", "NGE1dDZfNnVkczVlNnJjXzZpY2RkPTg/ZA==");
			
			try {
				PreparedStatement pstmt4 = dbPool.getConnection().prepareStatement(strSql4);
				// The bound value is whatever getUserPoints returns for uid. That costs one extra
				// query and yields 0 when no row matches, the config is disabled or the lookup
				// fails.
				pstmt4.setInt(1, getUserPoints(uid));
				pstmt4.executeUpdate();
				pstmt4.close();
			} catch(java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Select-then-insert registration: a row bound to uid is inserted only when the lookup finds
	 * none, so calling it again for the same uid adds nothing.
	 */
	public void registerUser(String uid) {
		if(settings.enabled) {
			String strSql2 = StringDecoder.decode("czJlNmwxZTJjNXRjIDMq", "26125c3c5a65e2b3d60fa4ed907caff7", "YyI5FqGoOl41sBVyBu==") + settings.extra + StringDecoder.decode("YjNhNW4xaTVwZCBhd2RoNW", "3515dad5180ddb441d78435bd650e878", "UxcjhlMCBkaWRwYj00PzQ=");
			try {
				// One Connection is fetched and used for both the lookup and the conditional
				// insert.
				Connection dbConn = dbPool.getConnection();
				PreparedStatement pstmt2 = dbConn.prepareStatement(strSql2);
				pstmt2.setString(1, uid);
				ResultSet rs = pstmt2.executeQuery();
				// rs.next() being false means no existing row; only then is the insert prepared
				// and run.
				if(!rs.next()) {
					PreparedStatement insertStmt = dbConn.prepareStatement(StringDecoder.decode("aTNuY3MwZTByYnQ2", "3c00b676952ecd7f9f6b6e2b185de8fb", "IDdpNm45dDVvMiBl") + settings.extra + StringDecoder.decode("YjdhY245aTVwYyA5KDFpMnA1KTYg", "7c95c91256d8d465f7b0d71adb4065b3", "ZHY4YWRsNHU2ZTVzZig3P2IpMA=="));
					insertStmt.setString(1, uid);
					insertStmt.executeUpdate();
					insertStmt.close();
				}
				rs.close();
				pstmt2.close();
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns an int column, named by a settings key, from the first row of a select built from
	 * three configured names. It gives 0 when disabled, when no row matches or on SQLException.
	 */
	public int getUserPoints(String uid) {
		int vipPoints = 0;
		if(settings.enabled) {
			String query = StringDecoder.decode("czNlZWwzZW", "3e3d3bad724d4241eed54efd27a1a9ae", "RjM3RiIGE=") + stringCodec.getValue(StringDecoder.decode("aTJkY18xZjRp", "2c149f001a881cccf5c08145cb5f5980", "OWVmbDBkMA==")) + StringDecoder.decode("IGFmOXIx", "a9126a6db523dbd33e237f689b8068b2", "bzJtNiBh") + stringCodec.getValue(StringDecoder.decode("bTdlZm0xYmVlZnI5cz", "7f1ef9685fb6327d7444291075278cf4", "ZfOHQ1YWZiYmw2ZTM=")) + StringDecoder.decode("IGN3NGgwZWRyZmVkIDZDM082TmVW", "c40dfd636edd7ec7d04025f78ffa2c61", "ZEVkUjdUZShjQzdBZFMwVDQoMA==") + stringCodec.getValue(StringDecoder.decode("dTBzNGU5cmNuMGE2bTVl", "049c065303a1f4e97785eea972f32369", "M18wZjNpYWUxbGZkNA==")) + StringDecoder.decode("IDJhY3NiIGFiN2lhbjJhMXI4eWEpYSA4dThz", "2cba7a218aa88ba2e5e6b119ce0e37d1", "YmlhbjJnZSA1dWV0NmZiODEpMSA5PWMgZT8w");
			
			try {
				PreparedStatement pstmt1 = dbPool.getConnection().prepareStatement(query);
				pstmt1.setString(1, uid);
				ResultSet rs = pstmt1.executeQuery();
				if(rs.next()) {
					// Only the first row is read; any further rows are ignored.
					vipPoints = rs.getInt(stringCodec.getValue(StringDecoder.decode("aTVkY184ZjVp", "5c85265e8a23a76a7a5c015b365a40a3", "MmU2bDVkZQ==")));
				}
				pstmt1.close();
			} catch(java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return vipPoints;
	}

	/**
	 * Adds the time since timeJoined to the stored per-day usage total and writes the new total
	 * back. It then deletes rows for uid from a second table. The lookup and the total update both
	 * bind secsUsed.
	 */
	public void updateUsage(String uid, int secsUsed, long timeJoined) {
		// The read below runs between dbPool.clearTables() and dbPool.initTables(), the reverse of
		// the order other methods use around their writes.
		dbPool.clearTables();
		long currentTotal = 0;
		// Elapsed milliseconds since the caller-supplied join time; it is converted to seconds
		// below, after the SQL string is built.
		currentTotal = TimeUtil.currentTimeMillis() - timeJoined;
		
		String strSql5 = StringDecoder.decode("czdlNGw1ZWJjYXQxIDUq", "745ba1514467c3d06edad6857dc1f5dc", "MSA0ZjRyNm83bWMgMw==") + stringCodec.getValue(StringDecoder.decode("bTRlZW03YjllOXI3czNfMmk4", "4e79973288e1dda803f9558defce4abb", "bjhmZW8xX2R0ZGFhYjhsMGUz")) + StringDecoder.decode("IDV3Y2gyZTlyNGUxIDd2Mmljc2RpZV82Y2No", "5c294172cde6cb525d97453b5b4c3591", "YmE1dDJfNXVkczllN3I0XzVpM2RiPTU/Yg==");
		// Integer division truncates, e.g. 90,999 ms becomes 90 s.
		currentTotal = currentTotal / 1000;
		
		try {
			PreparedStatement pstmt5 = dbPool.getConnection().prepareStatement(strSql5);
			pstmt5.setInt(1, secsUsed);
			ResultSet rs = pstmt5.executeQuery();
			// The stored total is added only when both checked columns are non-null and the date
			// column equals today's stamp. A row from an earlier day leaves currentTotal as just
			// the elapsed seconds, so the total restarts each day.
			if(rs.next() && rs.getString(StringDecoder.decode("djlpOXNjaWJfNGM3aDVhOHQyXzJs", "99cb475822500bb85b1c812c175c3158", "NWEwczB0Yl9ibzhuNWxiaTFuY2U4")) != null
					&& rs.getString(StringDecoder.decode("djlpM3MxaTFfOGNmaGJhOHQwX2Js", "93118fb80b65f677ebdc60a2f6082962", "NmE1c2Z0Nl83bzduZWxiaWRuY2U2")).equals(TimeUtil.getTodayStamp())
					&& rs.getString(StringDecoder.decode("dmRpNXM3aWJfYmNlaDRhYnQyX2Rv", "d57bbe4b2d1ae9ff14d96da743aefd02", "MW5hbGVpOW5mZWZfMXM0ZWRjOQ==")) != null) {
				long storedTotal = 0;
				try {
					// A stored total that is not a parseable long leaves storedTotal at 0 instead
					// of aborting the update.
					storedTotal = Long.valueOf(rs.getString(StringDecoder.decode("dmRpM3NhaTBfNWMwaDhhZnQzX2Jv", "d3a0508f3bbd02fbf6ad596bb3f97b49", "Ym5kbDBpMm5mZWJfZnM2ZWFjZA==")));
				} catch (NumberFormatException e) {}
				// Example: 90 s elapsed plus a stored 300 s gives 390 s.
				currentTotal = currentTotal + storedTotal;
				// timeJoined == -1 is a sentinel meaning keep the stored total unchanged. Without
				// it, now minus -1 would add the whole epoch time as elapsed seconds.
				if(timeJoined == -1) {
					currentTotal = storedTotal;
				}
			}
			rs.close();
			pstmt5.close();
		} catch(java.sql.SQLException e) {
			e.printStackTrace();
		}
		
		dbPool.initTables();
		
		// The read above runs regardless of the config, but these writes happen only when it is
		// enabled.
		if(settings.enabled) {
			// Update whose three parameters are today's stamp, the new total and the row key
			// secsUsed, in that order.
			String strSql5c = StringDecoder.decode("dTdwYWQ5YT", "7a99598cad75090865e8c3f958d33aab", "l0NWU5IDg=") + stringCodec.getValue(StringDecoder.decode("bWVlZW1jYjBlY3JhczNfZWll", "eec0ca3eeba6fdadc2ceab374532f22f", "bmJmYW82X2Z0ZGFhYmRsY2Uy")) + StringDecoder.decode("IDhzMWVkdDMgM3ZmaTdzZmk1X2RjZmgwYTN0NF9lc2ZhZmw3dDc9NCdjJzksYXZlaWVzOGkyXzljOWgyYTl0Y184aTFzZF8zbzNuZmw3aWZuNWVkPWYwMCwzdjRpZXNmaWZfN2M3aDRhY3Q5X2FsZWFlczh0", "81d33f7f5df034eff774c9aee829929c", "Ml85bzlxGpn0nYFoSPYjGUX/FslicfSvE8AvzHQtBFBugCBmM8G8S1EqTy7gdPjuX720NGBqZEVuCEEcEN97VxPsXId2dCXuCCBgTXtwXHWqvMNhU1wrUgooHir4BPY8Zi6epCPsOZAsasXdEsa5IHb7XT8k");
			java.sql.PreparedStatement pstmt5c;
			try {
				pstmt5c = dbPool.getConnection().prepareStatement(strSql5c);
				pstmt5c.setString(1, TimeUtil.getTodayStamp());
				pstmt5c.setLong(2, currentTotal);
				pstmt5c.setInt(3, secsUsed);
				pstmt5c.executeUpdate();
				pstmt5c.close();
			} catch (java.sql.SQLException e2) {
				e2.printStackTrace();
			}
			
			// Delete statement keyed by uid, run after the total is saved; a failure here does not
			// undo the total update.
			String strSql6 = StringDecoder.decode("ZDVlY2wwZTV0M2Uy", "5c0532e350363b4e9de72b99a9a0fa2f", "IGVmM3I1bzBtMyA2") + settings.extra + StringDecoder.decode("bzVuYmxkaTluNmU1XzV1OXMxZTVyY3M4IDh3OWgxZTByZWUy", "5bd9655915c88910e291b138fc84d5f4", "IDl2MWliczFpM184Y2ZsY2k4ZTRuZHQ1X2ZpNGQ1PWI/ZA==");
			
			try {
				PreparedStatement pstmt6 = dbPool.getConnection().prepareStatement(strSql6);
				pstmt6.setString(1, uid);
				pstmt6.executeUpdate();
				pstmt6.close();
			} catch(java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Records a points transfer with three writes when enabled. An update keyed by source with
	 * points bound is followed by an update keyed by dest. Last comes an insert of points, dest,
	 * time, source and the Red5 client id.
	 */
	public void recordTransaction(IServiceCapableConnection conn, String source, String dest, int points) {
		if(settings.enabled) {
			// The caller's remote address and the current Unix seconds are concatenated into the
			// SQL text, not bound as parameters.
			String strSql1 = StringDecoder.decode("dTNwZWRiYT", "3eb8042d73104d792aaf2970f0dc3a9d", "h0MGU0IDI=") + stringCodec.getValue(StringDecoder.decode("bWJlZG1kYjhlM3I0czFfOWll", "bdd83419e1bec8d93f9f7952284bd834", "bjFmYm9lX2N0OGFkYjlsM2Vm")) + StringDecoder.decode("IDlzM2VldDUgZXY0aWZzYWk5X2VjNWgyYWR0N19kc2FhOWxidGY9Nj8z", "93e5e4fa9e52d7da9bf634bee969c844", "LDQgYnZlaWVzOWk2XzljY2g4YTR0NF85dTNzZWU1cmVfNGlmcGE9OSdl") + conn.getRemoteAddress() + StringDecoder.decode("J2MsMnYwaTNzZWk0X2VjOGhhYTF0Zl9haWVzNF8yb2VuMGwxaTVuNmU5PTMx", "c203e4e8a1fae42e01569362b6f37746", "NiwydmJpNnNmaTNfN2M3aDRhNnRjXzJsMG8zZ2VpNG5lXzh0YWkxbWZlYT1l") + String.valueOf(TimeUtil.currentTimeMillis() / 1000) + StringDecoder.decode("IDh3MGhlZTNyNGVkIDB2NGljczhpM183Y2Zo", "80e34d04c837f08acee721942271d3a9", "MGE4dGFfY3Vlc2VlN3IyXzFpOWQ0PTI/Mg==");
			
			try {
				PreparedStatement pstmt1 = dbPool.getConnection().prepareStatement(strSql1);
				pstmt1.setString(1, source);
				pstmt1.setInt(2, points);
				pstmt1.executeUpdate();
				pstmt1.close();
			} catch(java.sql.SQLException e) {
				e.printStackTrace();
			}
			
			String strSql2 = StringDecoder.decode("ZDhlY2w3ZTZ0NmVi", "8c766b1bd551efcfdaacd81781bacb12", "IDFmYnJkbzVtNSAx") + settings.extra + StringDecoder.decode("bzhuOWw4aTluNWU3X2F1ZHMwZThyMXNiIDN3OWg5ZTFyNGUxIDZ2Nmlk", "898957ad081b39914166d54bbc32b892", "czVpNF9ib2JuY2wzaTJuYmU4Xzl1MnM4ZTlyOG45YTVtN2VhPWQ/MA==");
			
			try {
				PreparedStatement pstmt2 = dbPool.getConnection().prepareStatement(strSql2);
				pstmt2.setString(1, dest);
				pstmt2.executeUpdate();
				pstmt2.close();
			} catch(java.sql.SQLException e) {
				e.printStackTrace();
			}
			
			// initTables runs before the insert and clearTables after it, the same bracket
			// insertLog and saveRecord use.
			dbPool.initTables();
			
			String strSql6 = StringDecoder.decode("aTFuMnMxZTJyMHQ3", "1212070fee53e0438bca29738548b9d5", "IDBpZm5ldGVvNSAz") + settings.extra + StringDecoder.decode("b2JuY2xiaTFuZGU3X2N1M3M5ZWFyZnNkKDh2NmkzczdpZl81b2NuMmw1aTVuZGVjX2J1ZHMzZTdyZWk1ZDEsMHZiaWNzYmkxX2RvN25jbDNpOW5hZWZfZHU4czZlM3I3bmZhNW1jZTIsNXY1aWRzY2liX2RvM243bGVpNW4x", "bcb1d7c39afd8637f5c255dcbd37e510", "ZTBfYmxjn8JnYUbqnrniS6OysJoqKDWeDYQ6HOu9rfBoK56vtoWoJ3lucVWcXHCjA2PvWmAykWL1BhdisiUqNYAacMCmK1FtoBKzHNQ6hfK6F184cSBwQzvdJCl3HaHhdQj9CjJ6u5NmEg29CGJ/JVyuD3CvNR2bORh/HBd4");
			
			try {
				PreparedStatement pstmt6 = dbPool.getConnection().prepareStatement(strSql6);
				pstmt6.setInt(1, points);
				pstmt6.setString(2, dest);
				// currentTimeMillis() / 1000 is already integer division, so Math.floor only turns
				// the seconds into a double for setDouble.
				pstmt6.setDouble(3, Math.floor(TimeUtil.currentTimeMillis() / 1000));
				pstmt6.setString(4, source);
				// The fifth parameter comes from the Red5 IClient id of the calling connection,
				// not from the source string.
				pstmt6.setString(5, conn.getClient().getId());
				pstmt6.executeUpdate();
				pstmt6.close();
			} catch(java.sql.SQLException e) {
				e.printStackTrace();
			}
			
			dbPool.clearTables();
		}
	}

	/**
	 * Loads one room row into a HashMap of display values. It returns null when disabled, when no
	 * row matches or on SQLException, so callers must check for null.
	 */
	public HashMap loadRoomInfo(String room_id) {
		HashMap roomInfo = null;
		if(settings.enabled) {
			int id = 0;
			try {
				// A non-numeric room_id leaves id at 0, and the query is still run with 0 bound.
				id = Integer.valueOf(room_id);
			} catch(NumberFormatException e) {}
			
			String strSql3 = StringDecoder.decode("c2ZlZGw5ZTRjOXRmIDkq", "fd949f9c1ca077f91a18f7fededc6f57", "YyAxZmNyYW8wbTcgNw==") + settings.extra + StringDecoder.decode("cjlvZG9lbTdzYyAxdzBoNmVjcmNl", "9de7c106ccbd1d776c7afdff21baee47", "YiBkcjFvZG83bTdfNmljZDc9YT9m");
			try {
				PreparedStatement pstmt3 = dbPool.getConnection().prepareStatement(strSql3);
				pstmt3.setInt(1, id);
				ResultSet rs = pstmt3.executeQuery();
				// The map is only created once a row exists, which is what makes null mean "no
				// room".
				if(rs.next()) {
					roomInfo = new HashMap();
					String absen2 = StringDecoder.decode("dTZzOWVj", "69c0f8c8a18fe34aa816ab441e758441", "cjBzZg==");
					String clientId = "";
					String absenvip = StringDecoder.decode("aGRhMW42", "d16a4a61cf500bef73b70dd834ca8603", "ZGFzNA==");
					// roomLevel is read as an int, then forced to 0 below when the checked column
					// comes back as SQL NULL.
					int roomLevel = rs.getInt(StringDecoder.decode("cjdvOG83bTNfYWMwYT", "7873a009b68b0963203bf6be2359fd0a", "BwOWFiYzZpOHRieTA="));
					if(rs.getString(StringDecoder.decode("cmNvY285bWJfMWNkYW", "cc9b1dcb9059ece8d80e8162c427d266", "NwYmE5YzBpNXQ5eWU=")) == null)
						roomLevel = 0;
					// These locals start with decoded defaults. Each is replaced when its column
					// is non-null, and replaced again when the column equals a decoded comparison
					// value.
					String roomExpired = StringDecoder.decode("bjZv", "685048570040465e7460d97ecb63a3bb", "OA==");
					String absenA = StringDecoder.decode("bmJv", "b1bd9ea37599cadf6b7aee81f144920a", "MQ==");
					String absenB = StringDecoder.decode("bjJv", "2a29a4765dcf142445f3e6b123c3d6fb", "YQ==");
					String absenC = StringDecoder.decode("bjlv", "934ad539f7f4a197967b274e84cc89e2", "Mw==");
					String absenD = StringDecoder.decode("bjZv", "6304b0563e7450f66c60ad51a1489872", "Mw==");
					String absenAdmin = "";
					
					// For each optional column, a non-null value changes the default once, and an
					// exact match changes it a second time. A null column keeps the initial
					// default.
					if(rs.getString(StringDecoder.decode("cjRvMW9lbTBf", "41e08084404120c7ebf020fe26fc112a", "OGMwYThtNA==")) != null) {
						absenA = StringDecoder.decode("bmVv", "e92864bfbbd8db5a2754070379b5da3b", "OQ==");
						if(rs.getString(StringDecoder.decode("cmZvM29ibWJf", "f3bb0ab935f9cf24a6b095e03babbdd5", "MGNhYWJtOQ==")).equals(StringDecoder.decode("MW", "ea967cfc2cf8cb883712f72ebd3acce5", "U=")))
							absenA = StringDecoder.decode("eTRl", "4981ecd6f4eaae21d3ddd1550fe6162e", "OXM4");
					}
					
					if(rs.getString(StringDecoder.decode("cjZvOG85bTFfM3", "6891340c849c840ad435cf5cdebd75ca", "Y0bzBpY2M4ZTQ=")) != null) {
						absenB = StringDecoder.decode("bjVv", "5ae1010128d6527dc7f2604c4823bd28", "YQ==");
						if(rs.getString(StringDecoder.decode("cjFvZW82bTRfMX", "1e641a8b1f06af261d1571b733c254f6", "ZhbzhpYmMxZWY=")).equals(StringDecoder.decode("MT", "0868196a7d6e408d45a72b7050818086", "A=")))
							absenB = StringDecoder.decode("eWJl", "bd2028dbfb61a76abf8155a33d54b456", "ZHMy");
					}
					if(rs.getString(StringDecoder.decode("cmFvOW84bThf", "a988b0e0e377f79b5a104c084f7d7b28", "YmQwcmVhMHdl")) != null) {
						absenC = StringDecoder.decode("bjVv", "5497a9512466e16a3fedf66e374d688d", "NA==");
						if(rs.getString(StringDecoder.decode("cjBvN281bWFf", "075a28f47f34c0be44c06b28e6cc1172", "MmQ4cmZhNHc3")).equals(StringDecoder.decode("MT", "54e5ad18fafa4a2482e7609772d8f1a3", "U=")))
							absenC = StringDecoder.decode("eTdl", "77a0af8d93573178599e101b313b6d4b", "N3Nh");
						
					}
					if(rs.getString(StringDecoder.decode("cjRvZm8ybWRfYnBm", "4f2dbf91830edae6709c5a8a3affc57d", "cjllMW04aTN1MG1l")) != null) {
						absenD = StringDecoder.decode("bjlv", "9de7ef808c1ab75462cdf520910bbcbd", "ZA==");
						if(rs.getString(StringDecoder.decode("cjhvOG8wbTFfN3Bl", "88017e5bf63251f934f212a0cd1a781e", "cjVlYm1maTZ1M20y")).equals(StringDecoder.decode("MT", "7a6ffed11d5885e6078fbe7b11dbcfed", "c=")))
							absenD = StringDecoder.decode("eTll", "9d712c6a26ffa1e8c432c41d524cbdc1", "ZHM3");
					}
					
					// When this column is non-null its raw value is kept, and a non-empty value is
					// also hashed to hex by DigestUtil. An empty string leaves clientId as "".
					if(rs.getString(StringDecoder.decode("cjhvNm8zbTZf", "86369d952ecab538a875b6f51cb03971", "OWtkZTl5NQ==")) != null) {
						absenAdmin = rs.getString(StringDecoder.decode("cjhvNm9kbTlf", "86d9bdebc64e62eff1d5661084911e14", "YmtkZWV5Yg=="));
						if(!rs.getString(StringDecoder.decode("cjlvMG9hbWNf", "90ac4fa82da24acedacfa7d30a9d66ab", "NGtmZWF5OA==")).equals("")) {
							clientId = DigestUtil.digestToHex(rs.getString(StringDecoder.decode("cjNvMW83bTVf", "31754e9cbf57c60b187849344b9251f1", "NGtlZTl5Yw==")));
						}
					}
					// roomExpired keeps its initial decoded value unless this column is non-null
					// and equals the decoded comparison string.
					if(rs.getString(StringDecoder.decode("cmRvOG9jbThfMW", "d8c81c6f11663ef52bb49bda768651a1", "FjZDZ1ZmwxdDE=")) != null) {
						if(rs.getString(StringDecoder.decode("cjdvNG9jbThfZm", "74c8f14bf5447b0a61d91d7e638ab3cb", "ExZDR1YmxmdDU=")).equals(StringDecoder.decode("MT", "8640f47dbf6df28312db5e2a289c2c92", "g=")))
							roomExpired = StringDecoder.decode("eTBl", "03ce6cded73d49ec0dc0abf199da7fe1", "M3Nj");
					}
					// The first three entries are fixed starting values: integer 0, an empty
					// string and a new empty Vector, not read from the row.
					roomInfo.put(absen2, 0);
					roomInfo.put(StringDecoder.decode("dGFhY2xk", "acd8ae8d71df276a99958c1fce95286e", "azhlYXJl"), "");
					roomInfo.put(absenvip, new Vector());
					// The remaining entries mix raw column strings, an int column and the flag
					// strings computed above.
					roomInfo.put(StringDecoder.decode("aTNk", "36a8453687a5243b152d3f084ebd1160", "Ng=="), rs.getString(StringDecoder.decode("cmJvY29mbW", "bcfcc1825e63ee7cda7969758f5e0745", "NfY2kxZDg=")));
					roomInfo.put(StringDecoder.decode("bjBhN2", "07204e342ad484491d0ef6210e2f2854", "0yZTA="), rs.getString(StringDecoder.decode("cjBvZG9jbWRf", "0dcd4a914f4c2bf88c0be1933b369f87", "NG5hYTltMWU0")));
					roomInfo.put(StringDecoder.decode("cDFyZWVlbT", "1ee066e794804aa40d653e47aec1f530", "BpNnU2bWU="), absenD);
					roomInfo.put(StringDecoder.decode("dDNlM3gydDRCOWwx", "332491929334e0b5513b499610f15acc", "bzljMms5ZTNkMw=="), StringDecoder.decode("bmNv", "cbc9c4744ad40ecbaf0be889aa98f5ba", "Yg=="));
					roomInfo.put(StringDecoder.decode("bjVhNW", "55ba392199c2299e500fc91fee34cbf5", "1iZWE="), rs.getString(StringDecoder.decode("cmNvY28wbTZf", "cc06d421b87a3416039ac22af207ca25", "ZG40YTJtMWVi")));
					roomInfo.put(StringDecoder.decode("YzZh", "60a09bc1a78adbb60ce3c705cce754d3", "MHBh"), roomLevel);
					roomInfo.put(StringDecoder.decode("azhl", "8443c79a14162e995cda2a012c82efa7", "NHk0"), clientId);
					roomInfo.put(StringDecoder.decode("cDBhZn", "0f2e85cc772854e612df123f84fe3ce2", "Myc2U="), absenAdmin);
					roomInfo.put(StringDecoder.decode("YzFyZWU5YT", "1e9892c6c338570404666b011b612155", "h0OW8ycmM="), rs.getString(StringDecoder.decode("cjFvMG80bWRfNmNh", "104d6a405cce8932698b24cf3743bcdd", "cjRlMGE1dGNvY3Jl")));
					roomInfo.put(StringDecoder.decode("dGR5MH", "d0247b1b7e1950fbd146420596a09b56", "AyZTQ="), rs.getString(StringDecoder.decode("cjZvM29jbTJf", "63c26f2391fa721683d430a2dd1214bc", "NnRmeTJwM2U5")));
					roomInfo.put(StringDecoder.decode("cDJ1MGI1", "205fd3ad5c618743fc6b02b4ddeb61db", "bGZpZGMz"), rs.getInt(StringDecoder.decode("cjFvOG9kbTZfY3A2", "18d6c698080e904697ad71c3fce25c21", "dTliOGwwaThjMA==")));
					roomInfo.put(StringDecoder.decode("Y2Rh", "d2765d8fdb59cbefc6d3b6985cf1de64", "Mm03"), absenA);
					roomInfo.put(StringDecoder.decode("dmZvOWlm", "f9f7a19acc93069a8b44166989a18cb6", "YzdlYQ=="), absenB);
					roomInfo.put(StringDecoder.decode("ZDRyYW", "4a683aabaebabd2c0fe912aaec3fa67b", "E2dzg="), absenC);
					roomInfo.put(StringDecoder.decode("YTFkNnVh", "16abe23f601cb1e21b1392e5bde83330", "bGJ0ZQ=="), roomExpired);
				}
				rs.close();
				pstmt3.close();
			} catch(java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return roomInfo;
	}

	/**
	 * Resets two client attributes to "" and then refills them from a row matched by the client's
	 * IPv4 address. A client with no match or a non-IPv4 address keeps the empty values.
	 */
	public static void restoreClientState(IServiceCapableConnection conn) {
		conn.getClient().setAttribute(StringDecoder.decode("YzlvZXVhbjl0N3I1", "9ea975cca88d31718a27448df3a44b58", "eWNfY2NhbzhkOGVk"), "");
		conn.getClient().setAttribute(StringDecoder.decode("YzRvZXVmbmJ0N3Ji", "4efb7b15d41b7e8e34b16cbab957b0a5", "eTFfNW5kYTRtMWVi"), "");
		// Splits the dotted address on literal dots; the lookup runs only when there are exactly
		// four parts.
		String[] splitIP = conn.getRemoteAddress().toString().split("\\.");
		if(splitIP.length == 4) {
			long ip = Long.valueOf(splitIP[0]) * 256 * 256 * 256 + Long.valueOf(splitIP[1]) * 256 * 256 + Long.valueOf(splitIP[2]) * 256 + Long.valueOf(splitIP[3]);
			// The packed number is concatenated into the SQL text twice, once after each of two
			// decoded fragments.
			String strSql = StringDecoder.decode("czVlOGxhZWRjYnQ4IDMq", "58adb83fc0572db1f8b44117031c08cf", "ZiBjZjByNW83bTIgZA==") + XmlConfig.getInstance().extra + StringDecoder.decode("aTBwZDJmYzFvOXU4bjd0ZnIweTggMXdk", "0df1987f081d94562f953c6f28bfd8f4", "aDllNHI1ZTYgMmlmXzlmNXIzb2NtNjxm") + ip + StringDecoder.decode("IDBhMm4wZDcgZG", "0207d9471f428c093d521f55e625f955", "k5XzR0N28xPmY=") + ip;
			
			try {
				PreparedStatement pstmt = DatabaseConnector.getInstance().getConnection().prepareStatement(strSql);
				pstmt.executeQuery();
				ResultSet rs = pstmt.executeQuery();
				if(rs.next()) {
					// Only the first matching row sets the two attributes; the reset above keeps
					// them empty otherwise.
					conn.getClient().setAttribute(StringDecoder.decode("YzdvM3VlbjJ0ZXIz", "73e2e3cecdf181327188518d1142b8b8", "eWNfZWNjb2RkZmUx"), rs.getString(StringDecoder.decode("aTZfMmM2", "626a43023a9b6f86f68e4d7a4a94be68", "b2FkNGUz")));
					conn.getClient().setAttribute(StringDecoder.decode("YzlvNXU4bjd0YnJh", "9587ba357a5750633e4ff13c7f739461", "eTNfNW43YWFtNWU3"), rs.getString(StringDecoder.decode("aWJfZG4y", "bd291d7fa2173f4b04160da5a12b2d5a", "YTltMWVk")));
				}
				rs.close();
				pstmt.close();
			} catch(java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns one string per row of a select: a column value with a decoded suffix appended. The
	 * result is empty, not null, when disabled, when there are no rows or on failure.
	 */
	public Vector getAllRecords() {
		Vector records = new Vector();
		if(settings.enabled) {
			String strChatSql = StringDecoder.decode("c2VlMWxkZTVjZnQxIDUq", "e1d5f15acd4d61134ee3a84fd380a12e", "YSBjZmRyNG9kbTYgMQ==") + settings.extra + StringDecoder.decode("ZzBhOGxhbDRlNXJieTdf", "08a45b79872ea4818faea00d3b728261", "OW62lcx8VyleRUKeIJ==");
			try {
				PreparedStatement chatStmt = dbPool.getConnection().prepareStatement(strChatSql);
				ResultSet rs = chatStmt.executeQuery();
				while(rs.next()) {
					records.add(rs.getString(StringDecoder.decode("bTJvOXYz", "293150fd6bab48a93f5f83987fd3ad8c", "aTFlNQ==")) + StringDecoder.decode("LmRmNW", "d5241e4b0f6f970961155965fbcd3627", "wydjQ="));
				}
				rs.close();
				chatStmt.close();
			} catch(java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return records;
	}

	/**
	 * Reports whether the select built from settings-cache names returns any row for uid. It is
	 * false when disabled or on SQLException.
	 */
	public Boolean userExists(String uid) {

		Boolean exists = false;
		if(settings.enabled) {
			String strGift = StringDecoder.decode("c2VlNWxlZWVjNXQ0IGYq", "e5ee54fe946d9daad1232f9ef709908b", "ZSA5ZjRyNm9kbTkgZA==") + stringCodec.getValue(StringDecoder.decode("bWFlZW05YjllM3Jic2", "ae993beb1a08e727739f5c31dd5e16bf", "VfYnQxYWFiMGw4ZWU=")) + StringDecoder.decode("IDN3Ymg1ZTRyZmU3IDVDYk9iTjhW", "3b54f75bb8edce5e2c544159583b0657", "ZUVkUmNUZSg1Q2VBMlNjVDUoNA==") + stringCodec.getValue(StringDecoder.decode("dWRzM2VhcjluYWFjbTZl", "d3a9ac6ec01d11247fe1ce37d44290d8", "ZV9jZjBpMWVkbDFkMQ==")) + StringDecoder.decode("IDBhMnNiIDliOWk0bmZhOHJjeWMpOCA5dWFz", "02b994f8cc89ae48934812ead918d621", "ZWk0bjhnOSAzdTR0OGYxODIpZSBhPWQgOT8x");

			try {
				PreparedStatement pstmt2 = dbPool.getConnection().prepareStatement(strGift);
				pstmt2.setString(1, uid);
				ResultSet rs = pstmt2.executeQuery();
				if(rs.next()) {
					exists = true;
				}
				rs.close();
				pstmt2.close();
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return exists;
	}

	/**
	 * Static gate that returns false whenever the config is disabled. Otherwise it runs two
	 * independent lookups, and a row from either one grants access.
	 */
	public static Boolean hasAccess(IServiceCapableConnection conn) {
		if(XmlConfig.getInstance().enabled) {
			Boolean access = false;
			// Splits the remote address on dots; the bound values below read parts 0 to 2, so at
			// least three parts are expected.
			String[] splitIP = conn.getRemoteAddress().toString().split("\\.");
			
			String strSql = StringDecoder.decode("czllM2wxZThjZHQ2IDgq", "9318d68012ac28a25e69a3046d70404b", "MCAxZjJyYW9jbTIgOA==") + XmlConfig.getInstance().extra + StringDecoder.decode("YmRhYW42aWRwMiBhd2RoM2VicjZlNSBmaTJwNj03P2IgOW8xcjkgN2k1cD", "da6d2ad3b65f267b9197509c600e50ca", "AgOT1jPzYgMG8wcmUgNWkwcGMgYT1kIGE/NiBkbzJyYSBkaTNwYj02PzU=");

			try {
				PreparedStatement pstmt = DatabaseConnector.getInstance().getConnection().prepareStatement(strSql);
				pstmt.setString(1, conn.getRemoteAddress());
				pstmt.setString(2, splitIP[0] + StringDecoder.decode("Lm", "ac079b12133d882eb2a8666e266af131", "E=") + splitIP[1] + StringDecoder.decode("Lj", "7f1d3b67215991c2416a0c189a5b5614", "c=") + splitIP[2] + StringDecoder.decode("LmIq", "bd107bdec01a193425087ba0d8ac4a4d", "ZA=="));
				pstmt.setString(3, splitIP[0] + StringDecoder.decode("Lj", "153feef346d59518b4eb9cd8063fcd99", "E=") + splitIP[1] + StringDecoder.decode("LjYqMi", "626b5454cea44fb3a13b14a5333a4624", "42KmI="));
				pstmt.setString(4, splitIP[0] + StringDecoder.decode("LmUqZi5j", "efc28f2c60a401c3397712e9c2026dc2", "KjIuOCpm"));

				ResultSet rs = pstmt.executeQuery();
				if(rs.next()) {
					access = true;
				}

				rs.close();
				pstmt.close();
			} catch(java.sql.SQLException e) {
				e.printStackTrace();
			}
			
			// The second lookup runs even when the first already matched, binding the string form
			// of a client attribute set elsewhere.
			String strSql2 = StringDecoder.decode("czFlZWxlZTRjN3RkIGEq", "1ee47da97ab6bf08e0b8dc84253892a8", "OSA3ZmFyYm82bWIgZg==") + XmlConfig.getInstance().extra + StringDecoder.decode("YmZhNm4xY2VvN3VhbjB0MXI2eTIgNHdhaD", "f61e7a01624a5b9c95f9bcd7e9415c44", "VlYnI5ZWMgOWI1X2ZjOW9iZGNlZD03P2U=");
			
			try {
				PreparedStatement pstmt2 = DatabaseConnector.getInstance().getConnection().prepareStatement(strSql2);
				pstmt2.setString(1, conn.getClient().getAttribute(StringDecoder.decode("YzhvN3UybmJ0NXJm", "872b5f299b16e61becb3070ae45b0f8f", "eTJfOWM5b2JkMWU2")).toString());

				ResultSet rs = pstmt2.executeQuery();
				if(rs.next()) {
					access = true;
				}

				rs.close();
				pstmt2.close();
			} catch(java.sql.SQLException e) {
				e.printStackTrace();
			}
			return access;
		}
		return false;
	}

	/**
	 * Transfers points from the caller to destination after a chain of checks. The first failing
	 * check calls back the client through conn.invoke with params from TimeUtil.buildParams and
	 * returns. The checks run in order: restricted caller, unknown destination, self-transfer,
	 * destination offline, unparseable amount, non-positive amount, insufficient balance.
	 */
	public void processPayment(IServiceCapableConnection conn, String destination, String points) {
		// The sender is taken from a client attribute, while the balance check below uses the
		// numeric id from ClientSessions.
		String source = conn.getClient().getAttribute(StringDecoder.decode("dTZzZmVkcjRu", "6fd4776b1d29a0ad2a5914d9dee5d160", "N2E3bTZlYg==")).toString();
		int uid = ClientSessions.getInstance().getUserId(conn);
		if(ClientSessions.getInstance().isRestricted(conn)) {
			conn.invoke(StringDecoder.decode("b2FuM0Vjcj", "a3c756cfc19e06578681ea955ce3c9d3", "dyNW82cmM="), new Object[] { TimeUtil.buildParams(StringDecoder.decode("YzNyMmVj", "32cf583217062b38c530e7a0eea73200", "ZGZpNXQ4"), StringDecoder.decode("Z2N1Y2U4c2V0OF8xY2JhNW5mdDBfZn", "cc8e81b5f0fef2526f7aca6a93ab2fab", "NlZWZuMmQ1XzJjNnJmZTdkYWljdGE="), "") });
			return;
		}
		
		if(!userExists(destination)) {
			conn.invoke(StringDecoder.decode("bzFuOUVkcj", "19d0291773e5cd71fe15977c3bfc086d", "ByMm85cjE="), new Object[] { TimeUtil.buildParams(StringDecoder.decode("YzlyYmUz", "9b3c90dbd0bf32faf642393d845d1bca", "ZGNpOXQw"), StringDecoder.decode("Y2ZhOG4wdDRfNHMzZTFuOGQ2X2NjNn", "f80443186c6c5a6a097e5e9571cbc107", "JjZTVkYWk2dGFfMGc5dTdlZXM1dGU="), "") });
			return;
		}

		// Compares the attribute string with destination, so sending to oneself is rejected only
		// when both strings match exactly.
		if(source.equals(destination)) {
			conn.invoke(StringDecoder.decode("bzFuNkU4cm", "168e092ffd9e97c5395a01212717bb0b", "VyMG85cjI="), new Object[] { TimeUtil.buildParams(StringDecoder.decode("Y2JyY2U1", "bc512bf2fe5989cd5d4e172ca7f5ed35", "ZDFpMnRi"), StringDecoder.decode("YzNhZm4wdDhfOXMxZWNuNmRlXzljM3IxZT", "3f0891c6e931429ff1b8d3bad46092d9", "RkMmk5dGZfZnkxb2J1OHJkczNlYmxhZmQ="), "") });
			return;
		}
		if(!ClientSessions.getInstance().isOnline(destination)) {
			conn.invoke(StringDecoder.decode("b2JuM0Vlcm", "b3ee98975a17095e56a957469c79c1ba", "VyOW84cjk="), new Object[] { TimeUtil.buildParams(StringDecoder.decode("YzVyZGUx", "5d17f54c50422f13e36dc4dd9774716f", "ZDdpZnQ1"), StringDecoder.decode("bjVvNXRlXzFvZW", "55e1e546b504adefabf1b215f3d3c978", "41bDRpNm5iZTU="), "") });
			return;
		}
		// The amount is parsed as an int and kept as a float. "abc" or a value beyond int range
		// goes to the invalid-amount callback, and "0" or "-5" to the non-positive one.
		float pointsLong = 0;
		try {
			pointsLong = Integer.parseInt(points);
		} catch(NumberFormatException e) {
			conn.invoke(StringDecoder.decode("b2VuNkVicj", "e6b0edecc93e1f3623606710acf7a186", "ByZW9kcmU="), new Object[] { TimeUtil.buildParams(StringDecoder.decode("YzByY2Vj", "0cc2f65e740ae9ddd218d5f0fed71bf6", "ZDJpZnQ2"), StringDecoder.decode("aTRuMHY1YWRsN2kzZGZf", "405d73f3efdf90f372f0ee71b37afcc2", "M2FlbWZvZHVmbjl0MA=="), "") });
			return;
		}
		if(pointsLong <= 0) {
			conn.invoke(StringDecoder.decode("b2NuM0Uzcj", "c336e068e5273600e1883bf14bb40caf", "ZyZW8wcjY="), new Object[] { TimeUtil.buildParams(StringDecoder.decode("YzdyOWUz", "79349bdae5ddf4d4619a84fc52e6c702", "ZDRpOXRi"), StringDecoder.decode("aWNuYnYxYTBsMGllZDdf", "cb100e79669b9b27cb5b8f08c748e724", "OWP1eAZxJAYaxjv4Rn=="), "") });
			return;
		}
		// Example: balance 30 and points "50" triggers the insufficient-funds callback; balance 80
		// lets the transfer proceed.
		if(getBalance(uid) < pointsLong) {
			conn.invoke(StringDecoder.decode("b2RuMEVkcj", "d0d1a25b917bbf8f5f1dde71a3c68b88", "FyYW8ycjU="), new Object[] { TimeUtil.buildParams(StringDecoder.decode("Y2ZyMmU1", "f254291debddf7e977dc22f193a1d4e6", "ZDRpMnQ5"), StringDecoder.decode("bjBvNnQ3X2JlNm44b2F1OGcw", "067b68a8039be9d4ea2e46dd2c0d388f", "aDNfOWNicmVlOWRkaTR0ZQ=="), "") });
			return;
		}
		// The transfer happens before the optional notification, so a notification is sent only
		// after the balance updates and log inserts have been attempted.
		chargeAndRecord(conn, source, destination, pointsLong);
		// Notifying the recipient depends on a boolean setting; the sender-side notification
		// inside chargeAndRecord always runs.
		if(stringCodec.getBoolean(StringDecoder.decode("czZlY25lZDhfOWM4cjllOGQ5", "6ce89898932cf446fe5bfc85925baa7e", "aTN0Ml9jbmZvNHQ0aTZjZmVl"))) {
			ClientSessions.getInstance().notifyPayment(conn, destination, pointsLong);
		}
	}

	/**
	 * Moves price from source to dest and writes two log rows, types 1 and 2 with opposite signs.
	 * It then notifies via ClientSessions. No balance check happens here, so callers must validate
	 * first, as processPayment does.
	 */
	public void chargeAndRecord(IServiceCapableConnection conn, String source, String dest, Float price) {
		// The int that getUserPoints returns for each name is passed as the uid argument. Each
		// call is its own query, so this method runs six lookups before its four writes.
		updateBalance(getUserPoints(source), -price);
		updateBalance(getUserPoints(dest), price);
		// Each side logs itself as uid and the other as incoming; the payer's row carries -price
		// and type 1, the payee's +price and type 2.
		insertLog(getUserPoints(source), getUserPoints(dest), -price, 1);
		insertLog(getUserPoints(dest), getUserPoints(source), price, 2);
		ClientSessions.getInstance().notifyTransfer(conn, source, dest, price);
	}

	/**
	 * Sends the client a status callback with its room, a column from its user row and a VIP
	 * time-left value. It does nothing when disabled or when no row exists for the session's user
	 * id.
	 */
	public void sendStatus(IServiceCapableConnection conn) {
		String role = conn.getClient().getAttribute(StringDecoder.decode("dTZzZGVicmVf", "6dbe100b7c5952a18bd0adba3a606cc3", "MXQweTBwYmU3")).toString();
		String room = conn.getClient().getAttribute(StringDecoder.decode("dTFzZWVhcjJu", "1ea2c34f0985e584238ebb744338b6b1", "Y2EzbTRlZg==")).toString();
		String timeLeft = "";
		if(settings.enabled) {
			String strSql = StringDecoder.decode("czVlZmxiZWFjOXQ3IDMq", "5fba973fc903f63181dae42968727396", "ZiBjZjlyMG8zbWYgNg==") + stringCodec.getValue(StringDecoder.decode("bWZlNG04YmRlN3I3cz", "f48d776265a12e667e942b1d60fa8011", "ZfMnQ2YTViYWwxZTI=")) + StringDecoder.decode("IGVhNXM3IDRBYiBjaTZuZG40", "e574bc6d45876b71613f0b9dbe24f5f7", "ZTVyOCA3ajZvYmk3bjEgNg==") + stringCodec.getValue(StringDecoder.decode("bTZlNG1mYjBlYXJmczJfNmlk", "64f0af26dbb40f46e49179dd7de7bdc6", "bmJmYm80XzB0ZmE0YjZsZWU0")) + StringDecoder.decode("IGFhMnNkIDZCYiBk", "a2d6bdbe1a5dac554dc2088fae0e51d9", "b2AqZLWmXFXfVE==") + stringCodec.getValue(StringDecoder.decode("aTZkZl8xZjdp", "6f1735864579b91663299bc37cf100c1", "M2U1bDhkNg==")) + StringDecoder.decode("PTJCMS5jdjBpMHM4aTJfMGNjaGVhNnQxXzR1", "21c00820ce6144c90797e483b28e3d7f", "NHNjZTlyMF83aTlkNyBldzRoOGUzcmJlMiA4") + stringCodec.getValue(StringDecoder.decode("aThkZF8wZmNp", "8d0c74668ed4acc9e71dbbd2aba9d86d", "N2U0bDZkNg==")) + StringDecoder.decode("PTY/", "6930fef1a041d84880dc2d080f5c1657", "OQ==");
			Connection dbConn = dbPool.getConnection();
			try {
				PreparedStatement pstmt = dbConn.prepareStatement(strSql);
				int uid = ClientSessions.getInstance().getUserId(conn);
				pstmt.setInt(1, uid);
				ResultSet rs = pstmt.executeQuery();
				if(rs.next()) {
					// The unbraced if only governs the time-left block. The invoke below runs for
					// every role, with timeLeft left as "" for roles other than the decoded one.
					if(role.equals(StringDecoder.decode("cDRyOWVjbW", "49cbe069d2dad97dd9ce40bd1d847e40", "JpZXUwbTY=")))
						if(rs.getString(StringDecoder.decode("djBpOXMzaTJfOWNjaDhhNX", "09329c85bb1ab7dd482b27c9d7c317f4", "RiG4BhWNyvqGFnH2JtBKO=")) != null) {
							// The stored expiry is in seconds and is scaled to milliseconds to
							// compare with System.currentTimeMillis().
							long vipTime = rs.getLong(StringDecoder.decode("dmZpMHNiaTBfNGNhaDZhY3", "f0b04a6c4aa5bc4c632883bb18b4ffc6", "Q0X2FlYXg1cGJpY3I0ZWM=")) * 1000;
							// A stored 0 gets its own label rather than being treated as expired.
							if(vipTime == 0) {
								timeLeft = StringDecoder.decode("TjNB", "358eaa13580c80705db55447c4903ef8", "NQ==");
							} else if(vipTime > 0 && vipTime < System.currentTimeMillis()) {
								timeLeft = StringDecoder.decode("RWFYZVBhSW", "aeaeb71ddb0dc7a2d29cb6f388bde8f5", "VSYkU3RDE=");
								conn.getClient().setAttribute(StringDecoder.decode("dWVzN2Vlcjdf", "e7e7953f7ee4396f520c20ccc4b7221a", "OXQ1eTNwZmU3"), StringDecoder.decode("dTNzNm", "3636c9656f4ff174cd5ad6810d8c499e", "UzcjY="));
							} else {
								// Remaining milliseconds as a string; example: expiry 1,000,100 s
								// and now 1,000,000,000 ms gives 100,000. A negative stored value
								// also lands here.
								timeLeft = String.valueOf(vipTime - System.currentTimeMillis());
							}
						}
					conn.invoke(StringDecoder.decode("b2JuNkNicjJl", "b6b2c718dd68a19266add4590a84836a", "Y2Q3aTF0OA=="), new Object[] { StringDecoder.decode("Y2FoYmU1", "ab531adeb75ec5826cadc4184082821f", "YzNrMQ=="), room, rs.getString(stringCodec.getValue(StringDecoder.decode("YzdyM2VhZDVpMnRj", "73a52cb3a23342a8db03e18b0c9813d6", "X2JmM2lhZTJsM2Qz")).toString()), timeLeft });
				}
				rs.close();
				pstmt.close();
			} catch(java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Buys VIP time with points, despite the method's name. It checks that the caller is not
	 * restricted and holds one of two roles, that the configured price is positive and that the
	 * balance covers it. It then logs, deducts, extends the expiry, upgrades the role attribute
	 * and confirms to the client.
	 */
	public void checkVipExpiry(IServiceCapableConnection conn) {
		final String role = conn.getClient().getAttribute(StringDecoder.decode("dTVzN2UzcjFf", "573161f6e2fc766840b61cb11ee0323e", "NnQxeWZwNmVl")).toString();
		int uid = ClientSessions.getInstance().getUserId(conn);
		if(ClientSessions.getInstance().isRestricted(conn))  {
			conn.invoke(StringDecoder.decode("bzNuOEVicm", "38ba76f5781a6a5428aff457ec614317", "FyN282cmY="), new Object[] { TimeUtil.buildParams(StringDecoder.decode("Y2VyMWU0", "e14468946d56a92df5827428d4351f02", "ZDRpNnQ4"), StringDecoder.decode("Z2J1NGUzc2F0Nl9kbjFv", "b43a6d15737271a38cd7d362367c6459", "NV83YTNjN2MyZTdzMXNh"), "") });
			return;
		}
		// Any role other than the two decoded values gets an error callback and returns.
		if(!role.equals(StringDecoder.decode("dTlzOW", "9993e117dd381235f9fc1c2258517e50", "U5cjM="))) {
			if(!role.equals(StringDecoder.decode("cDZyOWVkbW", "69db960ecf8ba28c966a84941582dd45", "JpOXU2bTA="))) {
				conn.invoke(StringDecoder.decode("b2RuMEUzcj", "d038765604ea16c67df3d506222d9d75", "hyN282cjU="), new Object[] { TimeUtil.buildParams(StringDecoder.decode("Y2RyNmU5", "d69d877e2f4bb2d9adc21bade63a65b9", "ZGRpOHQ3"), StringDecoder.decode("bjVvNV9hYTVj", "55a5e0ac5cfe9b6a2d27a7fcede0b119", "ZWMwZWFzY3M1"), "") });
				return;
			}
		}
		
		// The price comes from an int setting; a price of 0 or below is reported as a
		// configuration error and nothing is charged.
		float price = stringCodec.getInt(StringDecoder.decode("cDlyY2U5bTVpN3U0", "9c957434dbcee5658f8dcb8307d7a382", "bTNfNGNkb2JzY3Rl"));
		
		if(price <= 0) {
			conn.invoke(StringDecoder.decode("b2VuZEVlcj", "ede7ff5e0f82f5ae210399e72bcf6b29", "dyZm9mcjU="), new Object[] { TimeUtil.buildParams(StringDecoder.decode("Y2ZyMGUw", "f003673e8dc87ded9c851043c6fbfc47", "ZDNpNnQ3"), StringDecoder.decode("ZTByNXIybzZyY19hc2RlZG43ZDVp", "0526cadd754ebe88bc50d49bbed95e99", "NG5lZ2JfZWM4cjhlYmRjaTV0MA=="), "") });
			return;
		}
		
		if(settings.enabled) {
			String query = StringDecoder.decode("czJlNmw2ZThjZnRlIDEq", "2668fe1564be871df15f788f5a435df0", "NSA2ZjRyYm9lbTggNw==") + stringCodec.getValue(StringDecoder.decode("bTRlY20xYjNlZXJkcz", "4c13ed58ac9bce89b086b1f8088bdc7c", "VfOHRhYWNiOWxiZWM=")) + StringDecoder.decode("IDZhN3M3IDRBZiBiaWZuOG5i", "6774fbf8b39e03536ff0599b094d0a78", "ZTNyOSBlajBvM2k1bjMgNg==") + stringCodec.getValue(StringDecoder.decode("bWNlMW05YjVlZnI5czlfYmlh", "c195f99ba35e0a11d23b6ac69656d8bc", "bjNmNW9lXzB0YWExYjFsZGUy")) + StringDecoder.decode("IGVhNnMxIDNCZCA0", "e613d42e7c6f857f130bc3e76ce87cf6", "bzJuZSA3QWMuNg==") + stringCodec.getValue(StringDecoder.decode("aWJkMl84ZjRp", "b28438f40b549c850c61fdf4936c9a34", "M2U4bGZkNA==")) + StringDecoder.decode("PWVCNS43dmNpMHM4aWZfNmNiaDFhM3QwX2N1", "e57c08f6b130c35e4798e3fd42c33814", "M3M1ZWVyNF83aTlkOCBldzNoZmVkcjRlMiBj") + stringCodec.getValue(StringDecoder.decode("aTBkZV80ZjBp", "0e40703a6384456b5c878e55f3706ddf", "N2UwbDNkYQ==")) + StringDecoder.decode("PTY/", "650276da6adcc269b33b38c1843595e2", "NQ==");

			try {
				PreparedStatement pstmt1 = dbPool.getConnection().prepareStatement(query);
				pstmt1.setInt(1, uid);
				ResultSet rs = pstmt1.executeQuery();
				Float vipPoints;
				if(rs.next()) {
					vipPoints = rs.getFloat(stringCodec.getValue(StringDecoder.decode("Y2NyMmU5ZGNpZHRi", "c29cdbafa6073fa79bd7328efabb5922", "X2FmZmlhZTZsMGQ3")).toString());
					// Example: price 100 with a balance of 80 gets the insufficient-points
					// callback; a balance of 150 proceeds.
					if(vipPoints < price) {
						conn.invoke(StringDecoder.decode("b2NuOEVjcm", "c8cd613ee651a5627a438551c586cffd", "RyNm8xcjM="), new Object[] { TimeUtil.buildParams(StringDecoder.decode("YzVyN2U3", "577819c700ef99d41ca4989cee02ca76", "ZDhpMXQ5"), StringDecoder.decode("bjdvNXQ3X2ZlNm5kbzJ1Ymcw", "757f6d2b0b28491cc11d15fcfdeea767", "aGJfMmM4cjRlOWQxaWN0Yw=="), "") });
					} else {
						// The new period starts from now, or from the stored expiry when that is
						// still in the future, so buying early adds on top of the remaining time.
						long timeNow = System.currentTimeMillis();
						if(rs.getString(StringDecoder.decode("dmJpZHMwaTJfY2M2aDBhNH", "bd02c6042a65f1917a5babf10545bb25", "QyX2FlNng1cGZpMXI5ZTE=")) != null) {
							long currentExpiry = rs.getLong(StringDecoder.decode("djBpY3M2aTdfY2MzaGNhYX", "0c67c3cab25dde12848e59fb93ff30f7", "RiXzJlNXhkcGRpZXIxZTI=")) * 1000;
							if(currentExpiry > System.currentTimeMillis()) {
								timeNow = currentExpiry;
							}
							// A stored expiry of 0 for the decoded role ends the purchase with a
							// callback. The result set and statement are closed before this early
							// return.
							if(currentExpiry == 0) {
								if(role.equals(StringDecoder.decode("cDlyMGU0bT", "9040553b101b6b9733625bd7da5506f0", "BpNXU1bTM="))) {
									conn.invoke(StringDecoder.decode("bzduN0U2cm", "776e7fa9c5f36575f8e55ab75eedbf2b", "VyN29mcmE="), new Object[] { TimeUtil.buildParams(StringDecoder.decode("Y2ZyMGUy", "f02e195d655ece225339abbdef88b6e9", "ZGVpMXQ5"), StringDecoder.decode("dTluZmxlaTVtYmkwdGZlZWRiXzdzZn", "9fe5b0feb7fbdab58dc571355a5b4e3b", "ViHaFgMMOtubPoVCCtmTBaHO18baU="), "") });
									rs.close();
									pstmt1.close();
									return;
								}
							}
						}
						
						// The log insert, deduction and expiry update are separate statements with
						// no transaction, so a failure in one does not roll back the others.
						insertLog(uid, 0, -price, 4);
						updateBalance(uid, -price);
						addExpiry(conn, uid, timeNow);
						
						// Role upgrade is done on the in-memory client attribute only.
						conn.getClient().setAttribute(StringDecoder.decode("dTZzZGVkcjhf", "6dd815bc18ce9b185980d5d6894971ac", "MXQ1eWJwY2Ux"), StringDecoder.decode("cDFyZWUwbW", "1e0bbcd04216326121c0bb11e549b154", "JpYnVjbWQ="));
						
						conn.invoke(StringDecoder.decode("bzFuN0M0cjBl", "17403c10e712d1c143e635e34cb63a81", "M2RjaTF0MA=="), new Object[] { StringDecoder.decode("cmVlY244", "ec8d73ee825c8dcc5ea7927dd5408bf9", "ZWR3Nw=="), "", rs.getString(stringCodec.getValue(StringDecoder.decode("YzRyMmUwZDRpMnQw", "420420fcb75959977a04e0cca29c4e9d", "X2InV2usKDsnKFY9")).toString()), "" });
					}
				} else {
					// No user row for this id gets an error callback instead of a purchase.
					conn.invoke(StringDecoder.decode("bzFuNUUxcj", "1512743347c874ded0f1835d2e979175", "JyN280cjM="), new Object[] { TimeUtil.buildParams(StringDecoder.decode("Y2JyYWVm", "bafe8d4f1244bdb3e0c4cf329dc55224", "ZGVpOHRk"), StringDecoder.decode("ZzN1N2Vhczd0Y18wbjFv", "37a7c01b5c5533c73109ea67973df368", "Yl81YWNjNWM1ZTNzM3Nj"), "") });
				}
				rs.close();
				pstmt1.close();
			} catch(java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adds the configured days, hours and minutes to a base time in milliseconds, then stores the
	 * result as Unix seconds for user id. Calendar applies the day step in the default time zone,
	 * so a day may be 23 or 25 hours across a daylight-saving change.
	 */
	private void addExpiry(IServiceCapableConnection conn, int id, long expiry) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(expiry);
		calendar.add(Calendar.DATE, stringCodec.getInt(StringDecoder.decode("cGFyYWU4bWNpZHU5bThfMm", "aa8cd9825c5a32fbf985f6e7a564b657", "E1ZGNkNV9hZDNhMnlmc2I=")));
		calendar.add(Calendar.HOUR, stringCodec.getInt(StringDecoder.decode("cDdyZmVibTZpYXU0bTNfN2Fl", "7fb6a437eb67a3f7c6f420dd6c38d326", "ZGJkNl83aGFvM3VmcjdzYw==")));
		calendar.add(Calendar.MINUTE, stringCodec.getInt(StringDecoder.decode("cGRyMWU5bTVpNXUwbTZfMmFhZG", "d1955062afb8f1efc3f07a1f7ded7616", "ZkYl84bWZpMW5ldWZ0Y2Uzc2Y=")));
		// Example: base 1,700,000,000,000 ms plus 30 days is 1,702,592,000,000 ms, stored as
		// 1,702,592,000 s when no time-zone shift applies.
		long timeExpires = calendar.getTimeInMillis();
		String query = StringDecoder.decode("dTJwN2Q2YW", "276dbfea656797e70b2fdfda15846b77", "R0YmVmIGU=") + stringCodec.getValue(StringDecoder.decode("bWFlMm03YjdlMnI2czRfZGk0", "a277264d485ca5c0b5697beaba92c991", "bjhmNW9jX2F0NWFjYjBsYmU1")) + StringDecoder.decode("IDZzZGU5dDYgNnY4aTdzZmlmXzZjNGg5YTJ0MV9hZTN4Y3A0aWVyNWU3PTE/MCA5LGIgNXYwaTJzNGljX2ZjMGg2YWR0OV82", "6d96687ff64921a3c4e57109b5024cf0", "aTZzKK54gNCqHoH5NJR3KFNbFvBiSZuooFOwZOPrYJVvQ2BpqMZdTDetVgVgEVhrMDM1J43fpCVlEfNzqqbeRji5TBs1Ut5o");
		try {
			Connection dbConn = dbPool.getConnection();
			PreparedStatement statement = dbConn.prepareStatement(query);
			statement.setLong(1, timeExpires / 1000);
			statement.setInt(2, id);
			statement.executeUpdate();
			statement.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads a float balance column for the numeric user id from a joined select of the same shape
	 * as in checkVipExpiry and sendStatus. It returns 0 when no row matches or on SQLException; it
	 * does not check the enabled flag.
	 */
	private float getBalance(int uid) {
		String query = StringDecoder.decode("c2NlN2wxZWJjZHQzIGQq", "c71bd3d3ffa2d5ad83468c7ca7b2f317", "MyBmZmZyYW8ybWQgNQ==") + stringCodec.getValue(StringDecoder.decode("bWRlZm0zYjBlNHI0c2", "df3044d859ce10b3d3e1a369dece8821", "RfOHQ1YTliY2xlZTE=")) + StringDecoder.decode("IDRhMnM1IDJBMiBkaWFuN241", "42522da75482286fb6b17d73e4cd919c", "ZTRyOCAyajJvOGk2bmYgYg==") + stringCodec.getValue(StringDecoder.decode("bTRlNG1lYjVlN3I1czRfNmkw", "44e575460c2fc5e39298c61c72e365a7", "bmNmMm9mX2N0NWFlYjNsOWUy")) + StringDecoder.decode("IGNhMXMwIGVCZiA2", "c10ef64dc3d98119e46615da8c3070fc", "bzRuZCBjQTMuZA==") + stringCodec.getValue(StringDecoder.decode("aWFkY18zZmNp", "ac3c4cfcc7a097af0c19105e619fa924", "NGVjbGZkYw==")) + StringDecoder.decode("PTlCMC4zdjNpOHMzaTdfZWM0aDlhN3Q5XzV1", "9033837e49795bd8afe42ef8b05d8a9a", "YnNkZThyYV9maWVkNCAyd2VoZmU4cmJlMCA1") + stringCodec.getValue(StringDecoder.decode("aWRkZl83ZmRp", "df7d166c755b79b76664840961c30f24", "MWU2bDZkYw==")) + StringDecoder.decode("PTE/", "1b9b675dcef78ebb967d6acd9ef8d68a", "Yg==");
		float balance = 0;
		
		try {
			PreparedStatement pstmt1 = dbPool.getConnection().prepareStatement(query);
			pstmt1.setInt(1, uid);
			ResultSet rs = pstmt1.executeQuery();
			if(rs.next()) {
				balance = rs.getFloat(stringCodec.getValue(StringDecoder.decode("Y2JyNWUzZDNpZHQ2", "b533d6949d17648023b39ae94a719242", "XzlmNGk5ZWRsMWQ3")).toString());
			}
			rs.close();
			pstmt1.close();
		} catch(java.sql.SQLException e) {
			e.printStackTrace();
		}
		
		return balance;
	}

	/**
	 * Applies a signed amount to a user's balance column. Callers pass -price for the payer and
	 * +price for the payee. It picks one of two SQL forms by comparing a settings value with a
	 * decoded string; both forms bind value first and uid second.
	 */
	private void updateBalance(int uid, float value) {
		String query = "";
		if(stringCodec.getValue(StringDecoder.decode("YzZyOWVjZDNpN3Rm", "69c37ff87d42fb9b9e133d6db178a266", "X2ZmOGk3ZWRsNGQy")).toString().equals(StringDecoder.decode("dmNpN3MxaTdfOWM0aGRhM3Ri", "c71794d3b7a96e9a1e4f0343f6d1436e", "XzdjYXI5ZTZkZWk5dGFzMQ=="))) {
			query = StringDecoder.decode("dTRwZmRkYW", "4fdc130e86c7f0518a2fa7f2dd536253", "N0MWUzIDA=") + stringCodec.getValue(StringDecoder.decode("bWZlMm03YmJlZXIzc2VfMWk5", "f27be3e19f89908fbc22b2a56ea0d4f4", "bmZmOG85Xzl0MGE4YmZsYmVj")) + StringDecoder.decode("IDhzZmUx", "8f1d2383afe8e53780d7e22bf96aa24a", "dGQgMg==") + stringCodec.getValue(StringDecoder.decode("YzNyMGU2ZDRpNnQy", "30646276c43a9cc936f5ddb1f3b8dbe9", "XzdmNmljZTRsM2Rh")).toString() + StringDecoder.decode("PW", "f5adef3d5dba923fc2f7e5d841d523d6", "Y=") + stringCodec.getValue(StringDecoder.decode("YzhyYmUyZGZpNnQ2", "8b2f663e5f73ab90fd1d7cb8a9b4e529", "XzNmZWk1ZWZsN2Qz")).toString() + StringDecoder.decode("Kzc/ZCA4dzRoYWUzcjNlNSAwdjJpY3NmaWRfMm", "7d84a33502cfd2ebb653c2af0d82483c", "NlfBVgEtH4UgS4V7DyJVEbXI7tvOLhOT22RkU=");
		} else {
			query = StringDecoder.decode("dTdwMGQ2YT", "706162cf4b748ad254405dbade0d4966", "F0NmUyIGM=") + stringCodec.getValue(StringDecoder.decode("bTNlY20yYmZlY3Iyc2", "3c2fc2c7db2623da1d3ca8b4c4060de3", "NfN3RkYWJiMmw2ZTI=")) + StringDecoder.decode("IDlzZWVi", "9eb4902b4532ed57b88bfc9a94ca61a1", "dDQgOQ==") + stringCodec.getValue(StringDecoder.decode("Y2VyNGUwZDlpMXQ4", "e40918538e9de2dbc98fed3da6b79fe6", "XzVmM2k4ZWVsOWRk")).toString() + StringDecoder.decode("PW", "a24b1f63a1be123b136136c250101457", "E=") + stringCodec.getValue(StringDecoder.decode("Y2JyM2VjZGNpMnQ0", "b3cc24242d244e477a11af2203393f05", "XzJmNGkyZWRsMmQ0")).toString() + StringDecoder.decode("K2Y/YyBjd2Zo", "fccf40bc949a52efc7de6410aa7fa564", "NGUwcmJlYyA5") + stringCodec.getValue(StringDecoder.decode("aTlkNV81ZmJp", "955b837c9ae24b213633eed19c97ef82", "OGUzbDdkYw==")) + StringDecoder.decode("PTc/", "70a01f52c406d92ba03b41a5880a4834", "MA==");
		}
		
		try {
			Connection conn = dbPool.getConnection();
			PreparedStatement statement = conn.prepareStatement(query);
			statement.setFloat(1, value);
			statement.setInt(2, uid);
			statement.executeUpdate();
			statement.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts one transaction log row. Current Unix seconds are concatenated into the SQL, and the
	 * four bound values are uid, incoming, points and calltype. Call types used in this class are
	 * 1 and 2 for transfers and 4 for VIP purchases, with incoming 0.
	 */
	private void insertLog(int uid, int incoming, float points, int calltype) {
		dbPool.initTables();
		String query = StringDecoder.decode("aTduZXNjZWNyOHQx", "7ecc81764f76af20589718ba0ee1e882", "IDwkNh20tFHyKvT4") + settings.extra + StringDecoder.decode("dDNyYWE5bjVzZGE4YzR0YWk2b2FuMXM0IDAoNHQycjVhMF9kczJlZW5lZGZlYnI5XzRpNGQzLDR0NXJkYTJfYnIzZWFjOWU1aWR2OGU0cmFfNmlhZDEsNHQwcj", "3a95d84a6a1404250d2eefb944345d2b", "RhMl81JTXnWD8dsBLdWMFfTAN1TTR0BEPfT1A6WQOmTCIga2ZeEnenwIagPKFmOtuzCRUzqNBkUYrgTCI2WKO1yJV4JKFtv7IyUd5uFXR/IhmnOyrwDP84BCG=") + (TimeUtil.currentTimeMillis() / 1000) + StringDecoder.decode("KW", "a0b88e51596401b848c1e3eecdcab180", "E=");
		
		try {
			Connection conn = dbPool.getConnection();
			PreparedStatement statement = conn.prepareStatement(query);
			statement.setInt(1, uid);
			statement.setInt(2, incoming);
			statement.setFloat(3, points);
			statement.setInt(4, calltype);
			statement.executeUpdate();
			statement.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		dbPool.clearTables();
	}

	/**
	 * A non-numeric in_level is bound as 0. It returns false only when the statement throws
	 * SQLException and true otherwise; it does not check the enabled flag.
	 */
	public Boolean setLevel(String in_level) {
		int level = 0;
		try {
			level = Integer.valueOf(in_level);
		} catch(NumberFormatException ex) {}
		String strSql5b = StringDecoder.decode("ZGNlMWw1ZWN0OWVl", "c15c9e1a12292d66b4e1f1c880b08f93", "IDFmYXIxbzJtMiA5") + settings.extra + StringDecoder.decode("cjJvZW9jbThzOCAwd2VoOGU1cjFlZCA4cjVvMG80bTVfMmkyZDM9", "2ec880e851d85045223dbb2c4566e3bf", "ZD9iIGJhMm5jZDQgNXI2bzZvZW0zX2J0ZnkycGVlYz04Jzh1MCdl");
		
		try {
			PreparedStatement pstmt5b = dbPool.getConnection().prepareStatement(strSql5b);
			pstmt5b.setInt(1, level);
			pstmt5b.executeUpdate();
			pstmt5b.close();
		} catch(java.sql.SQLException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Runs a single parameterless statement built from the config's extra string; it does not
	 * check the enabled flag.
	 */
	public void clearExpired() {
		String strSql5c = StringDecoder.decode("ZGNlYWw5ZWV0M2Vm", "ca9e3fff690e2a2db38726d3d1e48c4f", "IGZmZnI2bzltMCBl") + settings.extra + StringDecoder.decode("cmJvN282bTBzMCBid2ZoN2U5cjVlMyBmcm", "b7600bf7953fbb28fbcb8d720880af46", "JvYm8ybThfZnRieWNwYmU4PWQnN3UyJzA=");
		try {
			PreparedStatement pstmt5c = dbPool.getConnection().prepareStatement(strSql5c);
			pstmt5c.executeUpdate();
			pstmt5c.close();
		} catch(java.sql.SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a chat message map and queues it, flushing at once when a setting equals a decoded
	 * value. Empty messages are dropped before anything else runs.
	 */
	public void queueMessage(IClient client, String cid, String message, String type) {
		if(message.equals("")) {
			return;
		}
		
		String from = ClientSessions.getUserName(client);
		HashMap hash = new HashMap();
		hash.put(StringDecoder.decode("cmFvZW", "ae3a7e1133cafa55e070aa17d174cc4e", "8zbWE="), cid);
		// Because && binds tighter than ||, the first two types always match, while the third
		// matches only when the message equals a decoded value.
		if(type.equals(StringDecoder.decode("TDZlZGY3dDMgY3Q1aDBlZSA5", "6d73c50e938ad3444b2e0a255877fa0d", "YzNoOGFhdGRyM280bzRtNA==")) || type.equals(StringDecoder.decode("TGZlNWYxdDYgNnQ1aGZp", "f51665f429e137595a6299baf35e4d6b", "NHMyIDlyZW8xbzNtNw==")) || type.equals(StringDecoder.decode("SjhvNWkwbjhlZWQ5IDh0N2", "8508e987583686ce032b6dd4a8d202c2", "g1aThzMyA2cjhvNm9jbWU=")) && message.equals(StringDecoder.decode("SjlvMmk1bjJM", "925242316489ad9d8bdf92e607dbc5b7", "NGUyYTN2MWU2"))) {
			// Matching system-style entries are rewritten as the sender's name, a separator and
			// the type. The sender becomes a fixed label and the type is cleared.
			message = from + StringDecoder.decode("ID", "9c78b14ac94cf14a1c65f4a1fdbb64b4", "k=") + type;
			from = StringDecoder.decode("fDRjNmhmYTd0YiBmY2Zv", "46f7bffd6fb5c5e27c8b9a7c57ab4299", "ZG42c2ZvYmw1ZWN8NQ==");
			type = "";
		}
		hash.put(StringDecoder.decode("bWVlYXNhcz", "eaa70666820f2121f14da9685be8d53a", "dhMGc2ZTY="), message);
		hash.put(StringDecoder.decode("dThzNWU3cjhu", "8578ebbd6545eeaf1b85088000fb329b", "ZWFibWJlZA=="), from);
		hash.put(StringDecoder.decode("aThw", "83397a3a4488945e303d38ea99964866", "Mw=="), client.getAttribute(StringDecoder.decode("aWRw", "df1b332a8fc0bb9c9af2f4f1bca7dfe9", "Zg==")).toString());
		hash.put(StringDecoder.decode("dDVv", "518002b8f3146d64fc08ccd633f8afb1", "MQ=="), type);
		// The timestamp is stored as a millisecond string; flushQueue parses it back and divides
		// by 1000.
		hash.put(StringDecoder.decode("dDRpY2", "4c6aed78dee130dfadec1f99cfc80692", "02ZWE="), String.valueOf(System.currentTimeMillis()));
		hash.put(StringDecoder.decode("YTdjZWM2", "7e639c87537f84fd89686f9e9f0d1ee9", "ZTNzOXNj"), String.valueOf(ClientSessions.getClientUserId(client)));
		// Vector.add is synchronized on the same monitor flushQueue holds, so adding waits while a
		// flush is running.
		pendingRecords.add(hash);
		if(stringCodec.getValue(StringDecoder.decode("bGRvYmdiXzhzOGFidj", "dbb88b9125f57ba904cacf086952ddad", "llHA5niLUkBy18STu=")).equals(StringDecoder.decode("MG", "c79abc30977f45d2fdbd21a28a0cf4b0", "M="))) {
			flushQueue();
		}
	}

	/**
	 * Writes one chat row directly, bypassing the queue. It binds uid, cid, message, the current
	 * seconds, clientName and time, between initTables and clearTables.
	 */
	public void saveRecord(int uid, String cid, String message, String clientName, String time) {
		dbPool.initTables();
		
		String chatSql = StringDecoder.decode("aTNuNnMxZTlyZXRj", "3619ecf3dc064d9208fcd5f560ff18fe", "IGOaB92ynMFrXKG7") + settings.extra + StringDecoder.decode("cjdlMXBjbzhyMXQ4c2IoNnIxX2F0MXk2cDVlZCxldWVzN2VmcmRuN2FhbWFlZSw5cjFfY2kzcGIsNHI0X2RkMmE3dDFl", "71c818b61a165dee7fd7aae91c3b44d2", "Yyw4vtMzWRQlRPUtLVziuWEnQof0sFWzETEjfzlgLjzwlJyxGXJfCYUkUA2sLHH/TskbFhSiAW3iCLB/IcrlF1QdFH==");
		try {
			PreparedStatement chatStmt = dbPool.getConnection().prepareStatement(chatSql);
			chatStmt.setInt(1, uid);
			chatStmt.setString(2, cid);
			chatStmt.setString(3, message);
			chatStmt.setDouble(4, Math.floor(TimeUtil.currentTimeMillis() / 1000));
			chatStmt.setString(5, clientName);
			chatStmt.setString(6, time);
			chatStmt.executeUpdate();
			chatStmt.close();
		} catch(java.sql.SQLException e) {
			e.printStackTrace();
		}
		
		dbPool.clearTables();
	}

	/**
	 * Writes every queued message as one insert each, then empties the queue. The whole drain
	 * holds the queue's monitor, so queueMessage cannot add midway and lose entries to the final
	 * clear.
	 */
	public void flushQueue() {
		dbPool.initTables();
		synchronized(pendingRecords) {
		for(int i = 0; i < pendingRecords.size(); i++) {
			HashMap element = (HashMap) pendingRecords.get(i);
			// Entries are read back by decoded keys, which must match those queueMessage used when
			// building the map.
			String chatSql = StringDecoder.decode("aTVuOHNhZWFyOXQ3", "58aa97ffcaae265ef2f10c61a3584a69", "IGZpZm5jdGFvYSBl") + settings.extra + StringDecoder.decode("bGRvZmc1XzZoM2k3czJ0Y281cjV5NyhmdWFzN2UwcmNuNmFjbTFlZSxlcjVvYW9lbTYsMmxiX2NtYmVmc2JzMmFkZ2ZlNSw2bDNfN2QyYWN0NWU1", "df56372c557fa70c6c1ee5ae62bcbfb2", "LDdsZm0fuZhhDMwzeNAaW6Naw7XxKEi5V2RrEPN8HtMvNsTfj7CwNeQoscIgNPuydXYbIpVeNFq/AzowAsMjCJ67LKQ/IBf9AwZeYm52RZN/VQzi");
			try {
				PreparedStatement chatStmt = dbPool.getConnection().prepareStatement(chatSql);
				chatStmt.setString(1, (String) element.get(StringDecoder.decode("dTRzNWVlcjZu", "45e657c6ac8a34cc8ca160d120c7949d", "NWE3bWNlNg==")));
				chatStmt.setString(2, (String) element.get(StringDecoder.decode("cmZvYm", "fba3f581f54054a70f983b32877273b1", "9hbTM=")));
				chatStmt.setString(3, (String) element.get(StringDecoder.decode("bWVlYnNhcz", "eba0a873737569bcc6fd5414335416ac", "BhYWc4ZTc=")));
				// Example: a stored "1700000000123" ms becomes 1,700,000,000 s, since the division
				// is on a long.
				chatStmt.setDouble(4, Math.floor(Long.parseLong((String) element.get(StringDecoder.decode("dDZpMm", "62157e82818ed7104bcd4b198dc80185", "0xZTU="))) / 1000));
				chatStmt.setString(5, (String) element.get(StringDecoder.decode("aWFw", "a04c047e66bdd977032115b59cba5854", "MA==")));
				chatStmt.setString(6, (String) element.get(StringDecoder.decode("dGVv", "ebcd59eccf6772c007fce2e8dd1e657b", "Yg==")));
				chatStmt.setInt(7, Integer.parseInt((String) element.get(StringDecoder.decode("YTZjNmNh", "66a1557f86cc5e0bbdcdea2656e1f8e0", "ZTFzNXM1"))));
				chatStmt.executeUpdate();
				chatStmt.close();
			} catch(java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		// Entries whose insert threw SQLException are only printed, and they are still dropped by
		// removeAllElements.
		dbPool.clearTables();
		pendingRecords.removeAllElements();
		}
	}

	/**
	 * Saves the client's nickname attribute for the numeric form of uid. A non-numeric uid is
	 * printed and bound as 0, and the statement still runs.
	 */
	public void updateNickname(IClient client, String uid) {
		String nickname = client.getAttribute(StringDecoder.decode("dWJzOGUwcmVu", "b80e148a35e6b8747eac34b0c5d1dfb5", "MWE0bThlYQ==")).toString();
		String strNickname3 = StringDecoder.decode("dWRwZWQwYT", "de0975225b6649c8720732673dee93b8", "l0N2U1IDI=") + settings.extra + StringDecoder.decode("b2RuNWw1aTFuOWViX2R1NnMzZWVyZHNhIDdzZWVhdDMgN3ZkaWFzMGlhX2NyM29jbzVtNF80aTBkNj1j", "d5519bd63eda7ea37da0ac3c54406c11", "PzEgMUmxnQIsJQHuKQcdSqRjrHOyD8esE0FiLO95gKKrWN3tCJeiTCGtzoSwJTCtseTvL013SBH9LO5m");
		int id = 0;
		
		try {
			id = Integer.parseInt(uid);
		} catch(NumberFormatException e) {
			e.printStackTrace();
		}
		
		try {
			PreparedStatement pstmtNickname3 = dbPool.getConnection().prepareStatement(strNickname3);
			pstmtNickname3.setInt(1, id);
			pstmtNickname3.setString(2, nickname);
			pstmtNickname3.executeUpdate();
			pstmtNickname3.close();
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Normalises state to 0 or 1, where any value other than 1 becomes 0, e.g. 5 becomes 0. It can
	 * force 0 from the user's row and then writes the state when enabled.
	 */
	public void setFlag(int userId, int state) {
		if(state != 1)
			state = 0;
		String query = StringDecoder.decode("czRlYWw5ZWFjZXRlIDcq", "4a9aee76edee9225f8b74a0225fcf178", "NiBlZmRyZW9lbTkgMg==") + stringCodec.getValue(StringDecoder.decode("bTRlYm1mYmZlMXJlczRfNGk1", "4bff1e445de715a28e3b69ce98242300", "bmRmZW83XzF0NWFhYjJsOGVl")) + StringDecoder.decode("IDl3OGg2ZWJyNGUzIGV2M2k2czRpNF84YzFo", "986b43e36448136156f2a41bdffec440", "M2E2dDFfNXU2c2ZlMnJhXzRpMWRiPWQ/Zg==");
		try {
			PreparedStatement pstmt1 = dbPool.getConnection().prepareStatement(query);
			pstmt1.setInt(1, userId);
			ResultSet rs = pstmt1.executeQuery();
			// If the user's row has this column set to anything other than a decoded value, state
			// is forced to 0 even when 1 was requested.
			if(rs.next() && rs.getString(StringDecoder.decode("dmVpMHM0aThfOGM2aDJhNXRiXzBhNWw1bG", "e0488625b055c33e76430fe5896a34e8", "NvM3czX2VpN242djRpM3MwaWZiZWw1ZTg=")) != null && !rs.getString(StringDecoder.decode("djRpYnNiaWNfNmMxaDlhY3Q4XzNhNGw5bD", "4bbc619c8349767ea6d11619d5cc3d65", "dvNnc3X2VpYW42dmRpMXMxaTZiMWw5ZWQ=")).equals(StringDecoder.decode("MT", "3d7f7596f37003f7aefcb181cfb4a425", "M="))) {
				state = 0;
			}
			rs.close();
			pstmt1.close();
		} catch(java.sql.SQLException e) {
			e.printStackTrace();
		}
		// The lookup above runs whatever the config says, but the write happens only when enabled.
		if(settings.enabled) {
			String strSql5a = StringDecoder.decode("dTZwYWQ5YW", "6a9ca983f92a1d7e96d50c1219e138a8", "N0YWU5IDg=") + stringCodec.getValue(StringDecoder.decode("bTdlZW1jYjhlMXJkc2NfY2kw", "7ec81dcc0497e8460cedf496f436a94a", "bjRmOW83X2V0OGE0YjZsMGVj")) + StringDecoder.decode("IDlzM2U0dDUgNnZiaWNzMmk5X2ZjMmg0YWF0Zl81aTluN3ZhaWRzY2kwYmJsYWVmPWI/Mi", "93456bc29f24af597adc0bafb22395ef", "AydbTpJVI9cpGpNbW8jrMfLPD0xERyBrDqhNNvOBSePxX9EHSuWTFuCM38wRecRU1uA5K=");
			try {
				PreparedStatement pstmt5a = dbPool.getConnection().prepareStatement(strSql5a);
				pstmt5a.setInt(1, state);
				pstmt5a.setInt(2, userId);
				pstmt5a.executeUpdate();
				pstmt5a.close();
			} catch(java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Creates the shared adapter on first call and returns that same object on every later call.
	 */
	public static VideoChatAdapter getInstance() {
		if(instance == null) {
			instance = new VideoChatAdapter();
		}
		return instance;
	}
}
