/*
 * Keeps chat users, balances, sessions, access rules and activity logs in a relational database
 * through JDBC prepared statements; every SQL text, and most column and client-attribute names,
 * come from StringDecoder.decode, sometimes joined with table names from SettingsCache or
 * ServerConfig.schemaName. One shared instance from getInstance holds the DatabaseConnector,
 * ServerConfig and SettingsCache captured in the constructor. Most methods do nothing when
 * config.enabled is false, and SQL errors are only printed, so callers get defaults (null, false,
 * 0 or an empty Vector) instead of exceptions. Transfers run handleRequest, then getBalance, then
 * transfer, which calls updateBalance and insertLog; checkBalance charges a configured amount and
 * moves an expiry through saveExpiry. queueRecord buffers entries in pendingEntries until
 * flushPending writes them.
 */
package com.norvodex.videochat;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

import app.chat3.MessageFactory;
import app.device.DateUtils;
import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IClient;
import org.red5.server.api.service.IServiceCapableConnection;

/**
 * Extends Red5's ApplicationAdapter and is normally reached through the static getInstance. The
 * constructor is public, so further instances can be made, but each one reads its three helpers
 * through their own getInstance methods.
 */
public class VideoChatApplication2 extends ApplicationAdapter {
	/**
	 * Stays null until the first getInstance call, which creates it; every later call returns the
	 * same object.
	 */
	private static VideoChatApplication2 instance = null;
	private DatabaseConnector database = null;
	private ServerConfig config = null;
	private SettingsCache settings = null;
	/**
	 * Set to true on the first initialize call, even when config.enabled is false or a statement
	 * fails, so its statements are tried at most once per instance.
	 */
	private Boolean initialized = false;
	/**
	 * Raw Vector of HashMap entries. queueRecord appends to it, and flushPending copies and clears
	 * it inside a block synchronized on this Vector.
	 */
	private Vector pendingEntries = new Vector();
	/**
	 * Only captures the three helper objects; no database work happens until a method is called.
	 */
	public VideoChatApplication2() {
		database = DatabaseConnector.getInstance();
		config = ServerConfig.getInstance();
		settings = SettingsCache.getInstance();
	}
	
	/**
	 * Runs two parameterless update statements, each in its own try block, so a failure in the
	 * first still lets the second run. Because the flag is set before any SQL runs, a failed
	 * attempt is not repeated by a later call.
	 */
	public void initialize() {
		if (initialized == false) {
			initialized = true;
			if (config.enabled) {
				PreparedStatement stmt;
				// The table name comes from SettingsCache, between two fixed fragments; nothing is
				// bound, so the statement runs as built.
				String query = StringDecoder.decode("dTRwNGQ5YT", "4492e02fb9103b4eb8965ea074c122ce", "J0ZWUwIDI=") + settings.getString(StringDecoder.decode("bTNlNG0zYjZlZHJmczNfYWli", "3436df3ab820475dadc1b709d52ba726", "bjhmMm8wXzR0N2E1YmRsYWVk")) + StringDecoder.decode("IDJzY2VkdGUgMHZkaWRzYmkwX2ZjMWhkYTh0MV", "2cde0ddb0f1d8122572a123e24fdf4f9", "8yaTJzNV83bzJuYWwxaTJuM2VlIDI9NCBmMGQ=");
				try {
					stmt = database.getConnection().prepareStatement(query);
					stmt.executeUpdate();
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				// The same stmt variable is reused for a second statement whose only variable part
				// is config.schemaName.
				query = StringDecoder.decode("ZDdlM2wwZWZ0OWUy", "730f9206ee8399457d3a8dc3b600a53c", "IDBmNnJlb2VtOCAz") + config.schemaName + StringDecoder.decode("bzNuN2wzaWNuN2Uz", "373c737cde5c3526e353f7906965bcda", "Xzd1Y3NkZWVyNXNj");
				try {
					stmt = database.getConnection().prepareStatement(query);
					stmt.executeUpdate();
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Records a connecting user with three statements in order: one bound to ID and balance, with
	 * the remote address and time written into the text; one bound only to name; and a
	 * five-parameter statement inside database.markStarted and markStopped. Each has its own try
	 * block, so one failure does not skip the others, and nothing runs when config.enabled is
	 * false.
	 */
	public void recordConnection(IServiceCapableConnection conn, String ID, String name, int balance) {
		if (config.enabled) {

			PreparedStatement stmt;
			// conn.getRemoteAddress() and the current time in seconds are joined into the SQL
			// text, while ID and balance are bound as parameters 1 and 2. Because
			// DateUtils.unixTimestamp() is passed to setInt elsewhere, the division by 1000 is an
			// integer division: 5999 gives 5.
			String query = StringDecoder.decode("dWFwY2Q3YT", "ac731747993c1aed3ccc92bf19b6d508", "N0MWU3IDQ=")+ settings.getString(StringDecoder.decode("bTdlYW1kYmRlNXI1czlfZGk2", "7add559d6fb2a6da3ac2ebfd2a0d88aa", "bmZmYm8yX2F0NmFkYmFsM2Vh")) + StringDecoder.decode("IDJzZmU4dGYgMXZlaWFzOWkxX2ZjNGhhYWJ0Zl9lczRhMGw4dDU9OT85", "2f8f1ea91f4abfe40859962d692d0c88", "LDYgMnZkaTZzOWkyX2RjMGhjYTh0OF8ydWZzOGVmcjFfZWlhcDk9MSdm") + conn.getRemoteAddress() + StringDecoder.decode("JzIsZnZiaWNzZmkxX2JjOGgyYWJ0Yl83aTZzM181bzduM2w5aWZuZGVlPTAx", "2fbcf1b82bb7635739fde0d63092cf3e", "ZCw2djNpMHM5aTJfY2NmaDNhZXQyX2ZsYm9jZ2ZpMW5iXzh0MmlibWJlNz02") + String.valueOf(DateUtils.unixTimestamp()/1000) + StringDecoder.decode("IGN3NWg2ZTNyMWU2IDN2OWljc2JpNV81Y2Ro", "c5631639cb55d6d216d44e3c0cc95de4", "NmFkdDJfMXU2c2RlNHI0X2VpM2RjPTA/Yw==");
			
			try {
				stmt = database.getConnection().prepareStatement(query);
				stmt.setString(1, ID);
				stmt.setInt(2, balance);
				stmt.executeUpdate();
				stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
			// Only name is bound; the schema name is the one variable part of the text.
			query = StringDecoder.decode("ZGJlZGxhZTh0Y2Vi", "bda8cbbf4759901ac093851f7d7d4ade", "IGJmZnI0bzdtNSA5") + config.schemaName + StringDecoder.decode("b2RuMWw4aTJuOGVkXzJ1NHM1ZThyMHM3IDJ3OGgyZWRyYWVlIGR2Nmll", "d1828d245807282daed6e711540fa75b", "czdpMV8xbzVuNGwwaWZuYWU3XzV1YnNkZTFyOG4yYThtZGUyPTQ/NQ==");
			try {
				stmt = database.getConnection().prepareStatement(query);
				stmt.setString(1, name);
				stmt.executeUpdate();
				stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
			// markStarted and markStopped wrap only the third statement; the first two run outside
			// that pair.
			database.markStarted();
			
			// Five bound values in order: balance, name, current time in seconds, ID, and the Red5
			// client id of this connection.
			query = StringDecoder.decode("aWJuOXM3ZTFyMHQ0", "b97104514f07545fcf94245d1ca7b4b1", "IDVpMW40dGZvMCA3") + config.schemaName + StringDecoder.decode("b2ZuNGxiaTVuN2VmX2Z1MnNhZWZyOXMwKDF2NGlkczlpNV83bzVuMGw3aThuOGU5XzZ1Y3NmZTZyZmljZDEsN3ZmaTRzYmk1XzdvZm5mbDJpYW5mZTlfMHUxczRlZHI5bjVhN201ZTAsN3Y4aThzOWk2X2NvZm42bGZpY24x", "f4b57ff2af9014d9575078896cf6fc17", "ZTdfZmw0o4MvVIn0ycCyLmTbrGKvRoP0GWP4LPh1t8ExFB99hesbMPakdQtlPSG9JjpvUfJswQI1CbjploHrKXD1lRArCXRlpFNxU0KnqwG5Kl6yjFBtIMkyUPF3IHJtkWx1AGK8nlSxJQ48OPo/LFw0EuHzEl4dCIX/Ahgg");
			try {
				stmt = database.getConnection().prepareStatement(query);
				stmt.setInt(1, balance);
				stmt.setString(2, name);
				// The division truncates before Math.floor runs, so floor only widens the quotient
				// to double: 5999/1000 gives 5, then 5.0.
				stmt.setDouble(3, Math.floor(DateUtils.unixTimestamp()/1000));
				stmt.setString(4, ID);
				stmt.setString(5, conn.getClient().getId());
				stmt.executeUpdate();
				stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			database.markStopped();
		}
	}
	
	/**
	 * Reads one row for a numeric id and turns it into a HashMap of display fields, several of
	 * them fixed strings picked from column values. It returns null when config.enabled is false
	 * or no row matches. A SQLException thrown after the row was found returns the map as filled
	 * up to that point.
	 */
	public HashMap loadRecord(String ID) {
		HashMap record = null;
		if (config.enabled) {
	
			// fetch record
			PreparedStatement stmt;
			ResultSet res;
			int id;
			try {
				// Integer.valueOf throws NumberFormatException for both null and non-numeric text,
				// so either case runs the query with id 0 instead of failing.
				id = Integer.valueOf(ID);
			} catch (NumberFormatException e) {
				id = 0;
			}
			String query = StringDecoder.decode("czRlZWw4ZWNjNXQ1IGQq", "4e8c55d79d14239b753981f2006f903c", "NyA5ZmRyMW80bTIgMw==") + config.schemaName + StringDecoder.decode("cmNvZm9lbTFzYyAxdzVoZGVicjhl", "cfe1c15db8b862bb2b426bb989abb92f", "YiA4cjZvMm9ibWJfMmliZDQ9Mj82");
			try {
				stmt = database.getConnection().prepareStatement(query);
				stmt.setInt(1, id);
				res = stmt.executeQuery();
				if (res.next()) {
					record = new HashMap();
					String mobile;
					String city;
					String country;
					String phone;
					String option;
					String fax;
					// getInt yields 0 for SQL NULL. The next line also resets balance to 0
					// whenever the column it reads as a string is NULL.
					int balance = res.getInt(StringDecoder.decode("cjNvOW9lbTNfMGNiYW", "39e30bd0e2aa05244704a9599aee8189", "RwMGFlYzJpYXRheTA="));
					if (res.getString(StringDecoder.decode("cjJvNm81bWRfNmNiYT", "265d6b23d8cc6de89dc904105be1d296", "JwM2FkYzhpY3RjeTY=")) == null) balance = 0;
					// Starts as a fixed default string and changes only through the test further
					// down.
					String admin = StringDecoder.decode("bjRv", "478de0dd7138e1f4f0d269f3f25d70ef", "Nw==");
					// Three-way choice: a NULL column gives one fixed string, a value equal to a
					// fixed string gives another, and anything else gives a third. Every path
					// assigns phone before record.put reads it, and mobile, option and fax follow
					// the same shape.
					if (res.getString(StringDecoder.decode("cjdvMW82bWNf", "716c772136eccb51e495ca403a9447e4", "N2M3YTJtMQ==")) == null) phone = StringDecoder.decode("bjdv", "797b3982e43e6fda908e666e03def1d2", "OQ==");
					else {
						if (res.getString(StringDecoder.decode("cjFvNG9lbTRf", "14e4fa4c8c77707cf755c58876d2aec1", "ZmNhYTRtYw==")).equals(StringDecoder.decode("MW", "f34a8e0368514aa77b52d63749cceaf8", "Y=")) == true) phone = StringDecoder.decode("eTZl", "6d850d0b8138aad71fffab69499c7691", "ZHM4");
						else phone = StringDecoder.decode("bjZv", "6db86d1fc4a9f8a3dc1228f4d5853f0c", "ZA==");
					}
					// Same pattern as phone, with its own columns and fixed strings, so mobile is
					// always assigned.
					if (res.getString(StringDecoder.decode("cjNvYm80bWRfOH", "3b4d839afdd2409cab2e91d8f1f33762", "YzbzlpYWNmZWQ=")) == null) mobile = StringDecoder.decode("bmNv", "cd5b0f96088f37ac51e81f81f27a809d", "ZA==");
					else {
						if (res.getString(StringDecoder.decode("cmVvM285bThfMn", "e398202edc54d1d4e7f4391d66441c55", "YwbzJpZWNkZWM=")).equals(StringDecoder.decode("MW", "a2c4224d598fe4ec052e772a9aaa71f1", "E=")) == true) mobile = StringDecoder.decode("eWZl", "febbc3348535735fd0497c5999519de4", "ZXNi");
						else mobile = StringDecoder.decode("bmFv", "ad84b7e82c244195f52fd9cd9b3d0813", "ZA==");
					}
					// Same pattern again for option; each branch assigns a fixed string from
					// StringDecoder.decode.
					if (res.getString(StringDecoder.decode("cmJvOW81bWZf", "b95f58f95fb11e0518f94f8d9aa5af7f", "NWQ4cmZhOXc1")) == null) option = StringDecoder.decode("bjFv", "161a7899ec4054343ea8ee0428365090", "Ng==");
					else {
						if (res.getString(StringDecoder.decode("cjhvZG9lbWZf", "8def608fa221fb7e92326a27ce5b50f1", "NmQwcjhhZndh")).equals(StringDecoder.decode("MT", "3150edd52d137b56fcaa4c5697930c09", "M=")) == true) option = StringDecoder.decode("eTNl", "34b72cd03e776a5606f6f67defc7f74c", "NHNi");
						else option = StringDecoder.decode("bjJv", "2d0fa0977efb8ddfcaac1fd625538859", "ZA==");
					}
					// Same pattern for fax, whose value is later stored in the map.
					if (res.getString(StringDecoder.decode("cmJvYm84bWJfOHA0", "bb8b8401f9e32939bd098ab3fa80f9d5", "cjBlMW1maTl1ZW0z")) == null) fax = StringDecoder.decode("bmZv", "f32a7851dc3fbdc8894e70059f862bf4", "Mw==");
					else {
						if (res.getString(StringDecoder.decode("cjlvY29hbWRfZHAx", "9cadd1b15d343d5dd4eaf803769453dc", "cmJlMW01aWR1M200")).equals(StringDecoder.decode("MT", "12453146bb45838afbcef941b43a2ff2", "E=")) == true) fax = StringDecoder.decode("eTVl", "5f647b085b316d8ca7a1d8fca7f5c728", "ZnM2");
						else fax = StringDecoder.decode("bjJv", "24de7f82d86013c3b2486b0efa30425d", "NA==");
					}
					// A NULL column empties both city and country. Otherwise country is copied as
					// read, and city stays empty for an empty string or is passed through
					// TextUtil.format.
					if (res.getString(StringDecoder.decode("cjNvZW8ybTlf", "3e298aec7fc5bfcb4ef808ceb6460b2a", "OGthZWV5Yw==")) == null) {
						city = "";
						country = "";
					} else {
						country = res.getString(StringDecoder.decode("cmZvY28zbWVf", "fc3eeb37ff544b06d2cb7986e9098527", "ZWtiZTN5Nw=="));
						if (res.getString(StringDecoder.decode("cjRvOW83bWRf", "497d655be132cd24e8bf89c37b012c59", "Nms1ZTV5Yg==")).equals("") == true) city = "";
						else city = TextUtil.format(res.getString(StringDecoder.decode("cmFvMW9ibTBf", "a1b0b0c90786c6fe44004192b7b6c23f", "YmswZWN5OQ==")));
					}
					// The && short-circuits, so the second getString and its equals run only when
					// the first read is non-null; admin keeps its default in every other case.
					if ((res.getString(StringDecoder.decode("cjlvNG8wbWVfMG", "940e0d2bc0ad12934dd8c4dbd0d07634", "FkZDJ1YmxjdDA=")) != null) && (res.getString(StringDecoder.decode("cjJvMG85bTJfNm", "2092677fbb93735e3735a60b2bbd5285", "E3ZDd1ZmxidGI=")).equals(StringDecoder.decode("MW", "cd58fd791f4f7b352f7d36f3cacfb1ce", "M=")) == true)) admin = StringDecoder.decode("eTdl", "72b6111a9a41e79c289d4ff260899add", "MnNi");
					// The first three entries are fixed defaults (the number 0, an empty string
					// and a new empty Vector), not values from the row.
					record.put(StringDecoder.decode("dTRzOGU2", "486c56f4d95a36d1fc9a5c794e7b6b6e", "cmNzNQ=="), 0);
					record.put(StringDecoder.decode("dDZhZGwz", "6d3ccfee01b98335c6804305a6c8219a", "a2NlY3Jm"), "");
					record.put(StringDecoder.decode("aDZhYm4y", "6b286bd94eb6d7d30a086e4ce2a6a487", "ZDhzNg=="), new Vector());
					// From here on the map mixes raw column strings, which may be null, with the
					// flags computed above.
					record.put(StringDecoder.decode("aTRk", "45df5395fa27aa13add8bdea349e6e82", "NQ=="), res.getString(StringDecoder.decode("cmZvY281bT", "fc569e4a82acd5f9341703bb873fecca", "ZfOWllZDQ=")));
					record.put(StringDecoder.decode("bmNhZm", "cf476f11c0c5e230232703ea60adc5e1", "00ZTc="), res.getString(StringDecoder.decode("cmZvYW9lbTlf", "fae9046727ae617366d4debd5b50e8eb", "MG40YTZtN2Uy")));
					record.put(StringDecoder.decode("cGVyM2U5bW", "e39c67936a10d51fd5098beb903ad5fe", "NpNnU3bTk="), fax);
					// A fixed string again, not taken from the row.
					record.put(StringDecoder.decode("dDllZXhkdDhCYmwz", "9ed8b35785bfdcd4b312eb9f2d2474a7", "bzIwK5u8POKlZm=="), StringDecoder.decode("bjlv", "908aa4348fb49253d74a5a5116738a03", "MA=="));
					record.put(StringDecoder.decode("bmJhZm", "bf327253eb2462214feb9c224b4bf3eb", "0zZTI="), res.getString(StringDecoder.decode("cmRvZm85bThf", "df9870eff30fa99b916adc9eb194c68c", "N24wYWVtZmVm")));
					// Stores the balance after the NULL check above, boxed as an Integer.
					record.put(StringDecoder.decode("YzVh", "57d3f806c69799808b9642deb2583d67", "N3Bk"), balance);
					record.put(StringDecoder.decode("azll", "9e17882da44e2048fc2be789ccb6c908", "ZXkx"), city);
					record.put(StringDecoder.decode("cDZhNX", "6581bd8491459d5979a5b130b2176cc6", "M4czE="), country);
					record.put(StringDecoder.decode("YzhyOGUyYT", "8828b5c17848dd73fcf1cd49499e9afc", "h0Ym81cmM="), res.getString(StringDecoder.decode("cjBvOW85bWVfYWNl", "099eaed93bf311f798dc4f5fb4d04c64", "cmRlOWEzdGJvZnIz")));
					record.put(StringDecoder.decode("dDB5MH", "0047594c8612e7d92c08fb155312b58e", "A0ZTc="), res.getString(StringDecoder.decode("cmVvNW8wbWVf", "e50e90ca0eb8d0feed9186d7f171892d", "OXQweWNwYWUw")));
					// Read with getInt, so a NULL column is stored as 0 rather than null.
					record.put(StringDecoder.decode("cGR1M2Iz", "d336d963ae3b8944fb4b55f75b6eca66", "bDZpZGM5"), res.getInt(StringDecoder.decode("cjhvZW9kbTBfOXA1", "8ed095075fb734c80cd1091dd7aafec8", "dTBiN2w1aWZjYg==")));
					record.put(StringDecoder.decode("Y2Jh", "b27d3a1fac742db19544c1738cd74a71", "Mm03"), phone);
					record.put(StringDecoder.decode("djdvNWli", "75b9d1055641f63f13c6f8272947d6dc", "YzllZA=="), mobile);
					record.put(StringDecoder.decode("ZDlyYW", "9ae1967ba724186a96065b811aaf078a", "FldzE="), option);
					record.put(StringDecoder.decode("YTBkZHU1", "0d5df45e98ceb38b1a5fea9a028dbcf4", "bGR0Zg=="), admin);
				}
				res.close();
				stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return record;
	}

	/**
	 * Static method that first sets two client attributes to empty strings. For a four-part dotted
	 * remote address it converts the address to a number and runs a query; on a match both
	 * attributes are overwritten from the row. Any other address form keeps the empty strings, and
	 * no query runs.
	 */
	public static void initClient(IServiceCapableConnection conn) {
		conn.getClient().setAttribute(StringDecoder.decode("YzhvYnU0bmJ0NXI4", "8b4b580a0a837ed42766071cf373ef16", "eTBfYWMwb2FkOGUz"), "");
		conn.getClient().setAttribute(StringDecoder.decode("Y2VvOXVjbmV0YXI2", "e9cea614daf64dfd7e0632df2c551e5d", "eTFfNG5kYWFtZmU2"), "");
		String[] str = conn.getRemoteAddress().toString().split("\\.");
		if (str.length == 4) {
			// convert the dotted IPv4 address to a number
			long ip = Long.valueOf(str[0])*256*256*256 + Long.valueOf(str[1])*256*256 + Long.valueOf(str[2])*256 + Long.valueOf(str[3]);
			PreparedStatement stmt;
			// The number is joined into the text twice, and no parameters are bound.
			String query = StringDecoder.decode("czZlMGxkZTljY3RkIDAq", "60d9cd074989710162a31e31761ab394", "NyA0ZjlyOG85bTcgMQ==") + ServerConfig.getInstance().schemaName + StringDecoder.decode("aTBwYTIzYzBvY3Vlbjd0ZXJjeTkgZHcy", "0a30ce7ec9d2832c6c809d2d204b22e7", "aDhlM3IyZWMgNmljXzhmMHI5b2RtMjxk") + ip + StringDecoder.decode("IDhhOG5lZGUgNG", "88ee4e56d09420588173a258c4b37696", "llXzV0Nm9kPjA=") + ip;
			try {
				stmt = DatabaseConnector.getInstance().getConnection().prepareStatement(query);
				stmt.executeQuery();
				ResultSet res = stmt.executeQuery();
				// Only the first row returned is used.
				if (res.next()) {
					conn.getClient().setAttribute(StringDecoder.decode("YzRvM3U4bjV0MXI3", "438517a15e4b0f601651e1207df687a7", "eWFfMWM1b2VkNGVi"), res.getString(StringDecoder.decode("aTZfMWMy", "6125ea59f73b2c12510d1cb94e5e0d3c", "bzVkZWVh")));
					conn.getClient().setAttribute(StringDecoder.decode("YzFvN3U2bjV0M3Jj", "17653cf464920e0298ed5025b6080d62", "eWZfNG42YTRtOWUy"), res.getString(StringDecoder.decode("aTFfNG5k", "14dc24c78c123caac69394d7cb160f73", "YWNtMmU0")));
				}
				res.close();
				stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}


	}

	/**
	 * Returns one string per row of a parameterless query: a column value followed by a fixed
	 * suffix. The Vector is never null; it is empty when disabled or when nothing matches, and an
	 * error part way through keeps the rows already added.
	 */
	public Vector listEntries() {
		Vector entries = new Vector();
		if (config.enabled) {
			PreparedStatement stmt;
			ResultSet res;
			// The table name comes from config.schemaName; there are no bind parameters.
			String query = StringDecoder.decode("c2ZlMWwyZTVjZHRjIDEq", "f125dc1359b62be52c9c0878ac969bb4", "MyA1ZjlyYm82bTIgYg==") + config.schemaName + StringDecoder.decode("ZzBhZmw0bDVlYnIyeTJf", "0f45b220cc6246437cbe6781cd3784c4", "MG1jb2N2NmkyZTRzNg==");
			try {
				stmt = database.getConnection().prepareStatement(query);
				res = stmt.executeQuery();
				while (res.next()) {
					entries.add(res.getString(StringDecoder.decode("bWVvYXZh", "eaab499f9b257fba11f207a039b8d014", "aWJlNA==")) + StringDecoder.decode("LmZmY2", "fc1c0b042f7e7c3bed21f6fe94e096ec", "wxdmM="));
				}
				res.close();
				stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return entries;
	}
	
	/**
	 * True only when the query bound to ID returns at least one row. false covers config.enabled
	 * being off, no match and a SQL error alike.
	 */
	public Boolean hasRecord(String ID) {
		Boolean exists = false;
		if (config.enabled) {
			PreparedStatement stmt;
			ResultSet res;
			// The table and the column compared to parameter 1 are both named by settings values.
			String query = StringDecoder.decode("czdlYWxiZTZjZXRmIGMq", "7ab6efcaadadbd005718d69284046192", "YSKtEqWuJQ5qbQLaMB==") + settings.getString(StringDecoder.decode("bTllOW00YmVlNHIwcz", "994e404d09a38d117f31e10b54488c81", "RfZHQwYTliYWwzZTg=")) + StringDecoder.decode("IDh3MGhkZTNyNWVlIDlDMU8xTjJW", "80d35e9112deaeb3e6c6726bfcffb956", "ZEVlUmFUZShiQzNBZVM2VGMoNg==") + settings.getString(StringDecoder.decode("dTlzZmUxcjNuOGE0bWNl", "9f1384c505bcdf8c305de3ad0ea051d8", "NV8wZjVpYmVjbGRkZg==")) + StringDecoder.decode("IGRhYnMyIDNiNGlhbjdhMHJleTYpNSBhdThz", "db234a70e65a890d227d9fda8335ef42", "OWzlovFyRqIbxRj8LWY3FGUfHHYvFApdXz9d");
			try {
				stmt = database.getConnection().prepareStatement(query);
				stmt.setString(1, ID);
				res = stmt.executeQuery();
				if (res.next()) exists = true;
				res.close();
				stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return exists;
	}
	
	/**
	 * Static access check. The result is true if either of two queries returns a row: the first
	 * matches the remote address whole and in three forms built from its leading parts, and the
	 * second matches a client attribute. Both queries always run, and each can only set authorize,
	 * never clear it. The result is false when config.enabled is off.
	 */
	public static Boolean checkAccess(IServiceCapableConnection conn) {
		boolean authorize = false;
		if (ServerConfig.getInstance().enabled) {
			// Only an address with exactly four dot-separated parts counts as dotted.
			String[] str = conn.getRemoteAddress().toString().split("\\.");
			boolean dotted = str.length == 4;
			PreparedStatement stmt;
			ResultSet res;
			// Four parameters: the full address, then three values built from the first three, two
			// and one parts.
			String query = StringDecoder.decode("czdlMWxhZWZjMHQ3IDIq", "71af07249c05c470a7da05a04905a90b", "NCA5ZmNyMG81bWMgNA==") + ServerConfig.getInstance().schemaName + StringDecoder.decode("YjBhNW5jaTdwZSAwdzBoYmU5cmNlYyBlaWFwYz01PzIgZm83cjIgZGk5cG", "05c7e00b9cceac52f72d9f1c69c67039", "YgMT1jPzYgOW9jcjYgN2kwcDMgOT0wIDU/YyA3b2VyMCAwaWJwOT1jP2M=");
			try {
				stmt = DatabaseConnector.getInstance().getConnection().prepareStatement(query);
				// Parameter 1 is always the full address, whatever its form.
				stmt.setString(1, conn.getRemoteAddress());
				// Indexes 0 to 2 are read only for a four-part dotted address; any other form of
				// address is matched whole.
				stmt.setString(2, dotted ? str[0] + StringDecoder.decode("Lj", "364d6f2be72adce0d2efdf8847c46b47", "M=") + str[1] + StringDecoder.decode("Lj", "3233d334c433575f139b806daf530383", "M=") + str[2] + StringDecoder.decode("LmQq", "df2fc7b9ed6b4c2bc05acbd9fe826cd2", "Zg==") : conn.getRemoteAddress());
				// Uses the first two parts plus a fixed suffix; a non-dotted address falls back to
				// the whole address, like parameter 2.
				stmt.setString(3, dotted ? str[0] + StringDecoder.decode("Lm", "e3886861ef6aebc595c93fcbcd147e95", "U=") + str[1] + StringDecoder.decode("LmEqNS", "a50b064f6bc0295b336c74164dbe7a43", "4wKmI=") : conn.getRemoteAddress());
				// Uses only the first part plus a fixed suffix.
				stmt.setString(4, dotted ? str[0] + StringDecoder.decode("LjEqMi4x", "121d171fbb74ef3eef3a323007358c10", "KmQuMSo3") : conn.getRemoteAddress());
				res = stmt.executeQuery();
				if (res.next()) authorize = true;
				res.close();
				stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// The second query is separate; its result can grant access even when the address
			// checks found nothing.
			query = StringDecoder.decode("czVlYWw2ZTBjMXRmIDcq", "5a601f7d3cf2e7019091357c9b8ee4d6", "ZCAzZmNyZm8ybWUgNw==") + ServerConfig.getInstance().schemaName + StringDecoder.decode("YjhhY25hYzBvYXVkbjZ0MnI4eTEgOXczaG", "8ca0ad628193b6790636f7cc954a67f1", "JlNnI3ZTkgMGI2XzNjNm9mZDdlYz1jPzk=");
			try {
				stmt = DatabaseConnector.getInstance().getConnection().prepareStatement(query);
				// toString is called on getAttribute's result, so the attribute must be set. A
				// null value throws NullPointerException, which the SQLException handler does not
				// catch.
				stmt.setString(1, conn.getClient().getAttribute(StringDecoder.decode("YzBvYnUybjV0ZHIw", "0b25d09869956be5493548929fe4f0c9", "eTlfOGM2bzlkOWU1")).toString());
				res = stmt.executeQuery();
				if (res.next()) authorize = true;
				res.close();
				stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return authorize;
	}
	
	/**
	 * Handles a request to move chatText units from this user to callTo. Checks run in order:
	 * restricted sender, callTo without a record, sender equal to receiver, receiver not
	 * available, non-integer amount, non-positive amount, and stored balance below the amount.
	 * Each failure sends a MessageFactory.build error object through conn.invoke and stops. Only
	 * when all pass does transfer run, followed by notifyReceiver if a boolean setting is true.
	 */
	public void handleRequest(IServiceCapableConnection conn, String callTo, String chatText) {
		// The sender's name comes from a client attribute; if the attribute is absent, toString
		// throws NullPointerException before any check runs.
		String callFrom = conn.getClient().getAttribute(StringDecoder.decode("dTRzM2UycjBu", "4320c016acf1331721374f865f873aff", "Y2EwbTFlNg==")).toString();
		// Holds getUserId's result, which getBalance later uses as its row id.
		int balance = VideoChatApplication.getInstance().getUserId(conn);
		if (VideoChatApplication.getInstance().isRestricted(conn)) {
			conn.invoke(StringDecoder.decode("bzBuOEU0cj", "0842c864f84c1a1508b64dfc0ca30bd0", "JyY284cjY="), new Object[] {MessageFactory.build(StringDecoder.decode("YzFyN2U3", "177852c7e9e1f5f06db89d20005f4db0", "ZDhpNXQy"), StringDecoder.decode("Z2V1NWUxc2J0NF83YzhhMW42dGNfOH", "e51b47816c890d1baa91ac060904b635", "M5ZTBuZGQxX2JjYXJhZTlkMWlhdGM="), "")});
		} else {
			// hasRecord returns false when config.enabled is off, so a disabled database rejects
			// every receiver here.
			if (hasRecord(callTo) == false) {
				conn.invoke(StringDecoder.decode("bzVuNEUwcj", "5401ecb24f1c9240a7fb78fc39cb9bf4", "FyZW9jcmI="), new Object[] {MessageFactory.build(StringDecoder.decode("Y2NyNmUw", "c608bbc76ab3ef0d2b55207b75ec2047", "ZDhpYnRi"), StringDecoder.decode("YzRhY25idGFfOHNhZTluM2RhXzFjMX", "4cba8a93a110368d0efb8df683420321", "IwZTNkNmk4dGRfMGdldWZlYnM4dGQ="), "")});
			} else if (callFrom.equals(callTo) == true) {
				// sender and receiver are the same
				conn.invoke(StringDecoder.decode("b2NuM0U1cm", "c35ebfce1700b2b86ff716a4a13c0522", "VyYm9mcmM="), new Object[] {MessageFactory.build(StringDecoder.decode("YzNyNmVh", "36a77f8eca9f6ddde0b51cbaf89a371c", "ZDdpN3Rm"), StringDecoder.decode("YzRhMW41dDlfM3NjZTNuNWQ1XzljYnI4ZT", "41593c3559b82437c53655fb89aded72", "JkNGkzdDdfY3k1bzN1NnI1czVlZmxiZjg="), "")});
			} else if (VideoChatApplication.getInstance().isAvailable(callTo) == false) {
				// Availability is decided by VideoChatApplication, not by the database.
				conn.invoke(StringDecoder.decode("bzVuMEU4cj", "508341c2d71ef055e7541ca9c5ea4492", "NyNG8xcmM="), new Object[] {MessageFactory.build(StringDecoder.decode("Y2VyZmVh", "efa35182127fb320936d0c1c8f99610e", "ZDNpNXQx"), StringDecoder.decode("bmZvMHRhX2RvYm", "f0adba9d52e5c55e138340557d36e187", "5hbDlpZG41ZTI="), "")});
			} else {
				float amount = 0;
				try {
					// parseInt accepts only whole numbers, so "12.5", "" or null ends the request
					// with an error. The int then widens to float, which is exact up to 16777216.
					amount = Integer.parseInt(chatText);
				} catch (NumberFormatException e) {
					conn.invoke(StringDecoder.decode("bzFuZEU3cm", "1d7becebadd1af3a9bb34357b2e104d0", "JyZW9jcmU="), new Object[] {MessageFactory.build(StringDecoder.decode("YzlyN2U3", "977ddf5499d8a741b7ac20716c62e06c", "ZGRpZHRm"), StringDecoder.decode("aWFuMnY2YTJsZmlhZGRf", "a262fadb8ad1fd9e66aee31e3a5ab367", "YmE4bWFvZHUxbmZ0ZA=="), "")});
					return;
				}
				// Locking on the class makes the balance check and the transfer one step with
				// respect to other handleRequest calls in this JVM. Two concurrent requests cannot
				// both pass the check on the same balance.
				synchronized (VideoChatApplication2.class) {
				// "0" and negative numbers such as "-5" parse successfully but are refused here.
				if (amount <= 0) {
					conn.invoke(StringDecoder.decode("b2RuM0Vmcj", "d3f61a8937303d02ca886c27158d99c4", "ZyMW9hcjg="), new Object[] {MessageFactory.build(StringDecoder.decode("YzRyYmU4", "4b84f5a92816898224a39eee17d842f3", "ZDRpZnQ1"), StringDecoder.decode("aTduNnZjYWRsM2ljZDZf", "76cd3c6a0c55edd7af87d4ca49839d91", "YWEwbWNvNXU1bmV0ZA=="), "")});
				} else if (getBalance(balance) < amount) {
					conn.invoke(StringDecoder.decode("b2ZuNkVicj", "f6b18ee4e47d07f70782bca3f7fea15b", "FyOG9lcmU="), new Object[] {MessageFactory.build(StringDecoder.decode("Y2ZyNGVj", "f4cd40849d8826eb037ec362035c4a56", "ZGRpNHQw"), StringDecoder.decode("bmNvNnQ3X2FlNG4xb2N1N2c4", "c67a41c786c3dcceac34f00ac4457184", "aDZfY2MzcmRlY2RjaWV0YQ=="), "")});
				} else {
					// The float amount is boxed to match transfer's Float parameter.
					transfer(conn, callFrom, callTo, amount);
					// The receiver is told only when this boolean setting is true; transfer has
					// already sent its own notification.
					if (settings.getBoolean(StringDecoder.decode("czllZm41ZDRfOGM1cjRlNGRm", "9f548544f902ffeb609873d1d100b059", "aTl0MF8ybmZvZnRlaWJjNmUw"))) VideoChatApplication.getInstance().notifyReceiver(conn, callTo, amount);
				}
				}
			}
		}
	}
	
	/**
	 * Moves amount between two users in four separate statements: debit the sender, credit the
	 * receiver, then one log row for each side, with types 1 and 2. Errors are only printed, so
	 * later steps still run after an earlier one fails. Example for 25: sender -25, receiver +25,
	 * log (sender, receiver, -25, 1) and log (receiver, sender, 25, 2). lookupId is called four
	 * times and returns 0 for a name with no match.
	 */
	public void transfer(IServiceCapableConnection conn, String callFrom, String callTo, Float amount) {
			updateBalance(lookupId(callFrom), -amount);
			updateBalance(lookupId(callTo), amount);
			insertLog(lookupId(callFrom), lookupId(callTo), -amount, 1);
			insertLog(lookupId(callTo), lookupId(callFrom), amount, 2);
			// Notifies through VideoChatApplication after all database steps, whatever their
			// outcome.
			VideoChatApplication.getInstance().notifyTransfer(conn, callFrom, callTo, amount);
	}
	
	/**
	 * Looks up the caller's row by getUserId and, when a row exists, sends one invoke with a fixed
	 * tag, the callTo attribute, a configured column value and an expiry string. expiry is filled
	 * only when the role equals one fixed string and the expiry column is non-null; otherwise it
	 * stays empty.
	 */
	public void sendStatus(IServiceCapableConnection conn) {
		// Both attributes are read before the config.enabled check, so a missing one throws
		// NullPointerException even when the database is disabled.
		String role = conn.getClient().getAttribute(StringDecoder.decode("dTRzNWU0cmVf", "454e6a11d7cdd60292e08007c34b606d", "NnRheTFwMWVk")).toString();
		String callTo = conn.getClient().getAttribute(StringDecoder.decode("dThzZWVhcjRu", "8ea4a99b696d1348dfe048b068aafe0f", "YWE5bTllYg==")).toString();
		String expiry = "";
		PreparedStatement stmt;
		ResultSet res;
		if (config.enabled) {
			// Table and column names all come from settings; the only bind parameter is the user
			// id.
			String query = StringDecoder.decode("czNlM2w1ZWNjYXQ0IGEq", "335ca4a74db1b4f00e8c954a142fd0ca", "NyA0ZmRyYm8xbWIgNA==") + settings.getString(StringDecoder.decode("bTRlNm03YmRlNHJhc2", "467d4ae810ad4cd047abff3148bda4f9", "VfOHQxYTBiYWxkZTQ=")) + StringDecoder.decode("IDBhYnNkIDJBNSBmaTBuN25l", "0bd25f07eb45c3be452d0521d6ec835f", "ZWJyNCA1amNvM2libmUgNA==") + settings.getString(StringDecoder.decode("bTJlNG03YmFlYXI2czBfM2k0", "247aa6034714b17ebda073dde8fdc629", "bjdmMW80X2J0MWE3YmVsYmVk")) + StringDecoder.decode("IGRhYnM4IDhCMSBj", "db881cad01ef228230c6e2dd798a5842", "b2FuZCAwQTEuZQ==") + settings.getString(StringDecoder.decode("aTZkOF8xZjdp", "68173e160e4b70ba465eb7dadbe3a26d", "M2VlbDFkNg==")) + StringDecoder.decode("PTVCYi5ldjVpNnMxaTRfYmM0aGZhZnRiXzZ1", "5be5614b4ffb650282792a889018e28f", "NXMwZTJyOF8yaTdkOSAyd2FoOGU4cjllMCAx") + settings.getString(StringDecoder.decode("aWNkMF8yZjNp", "c023a4a1da74f5304a16c76ec649a07d", "YWU0bGFkMQ==")) + StringDecoder.decode("PTU/", "54530e4e01d5276615b7654782a64a3c", "NA==");
			Connection dbConn = database.getConnection();
			try {
				stmt = dbConn.prepareStatement(query);
				stmt.setInt(1, VideoChatApplication.getInstance().getUserId(conn));
				res = stmt.executeQuery();
				if (res.next()) {
					if (
							(role.equals(StringDecoder.decode("cGZyN2UybT", "f7267e78be5d800a9e74135418c71f49", "ZpN3VlbTc=")) == true)
							&&  
							(res.getString(StringDecoder.decode("dmZpOXNiaTNfNWM4aGJhN3", "f9b358b70410f987797ba0a61f42479a", "QwXzRlMXgwcGZpOXI4ZTc=")) != null)
					) {
						// The stored seconds become milliseconds to compare with
						// System.currentTimeMillis(); 120 becomes 120000.
						long expire_time = res.getLong(StringDecoder.decode("djNpNHNlaWZfNGM5aGRhYX", "34ef49da89f24349be0b14d016649a4b", "Q4XzllZngycDRpM3I0ZTk=")) * 1000;
						// A stored zero gets one fixed marker string instead of a remaining time.
						if (expire_time == 0 ) expiry = StringDecoder.decode("TjRB", "4b4b45b830afb2e1c273f91f7af121c4", "Yg==");
						else {
							// A positive time already in the past gets another marker and also
							// overwrites the client's role attribute with a fixed value.
							if ((expire_time > 0) && (expire_time < System.currentTimeMillis())) {
								expiry = StringDecoder.decode("RWJYYlA4SW", "bb8f4e875ab1461bc7fa6ac2deabd7a9", "ZSNEVlRDg=");
								conn.getClient().setAttribute(StringDecoder.decode("dTBzOWU3cmNf", "097c1db214fdda2bc7443e2909e1234e", "MXRkeWJwMmUx"), StringDecoder.decode("dTNzYW", "3a2028cdf94f3ef4731d8428bdf81744", "UycjA="));

							} else {
								// Otherwise the remaining milliseconds are sent as a string:
								// expiry 1000000 with now 400000 gives "600000". A negative stored
								// value also ends up here and gives a negative remainder.
								expiry = String.valueOf(expire_time - System.currentTimeMillis());
							}
						}
					}
					// Sent whenever a row exists, even if expiry stayed empty; the column name
					// read from the row is itself a setting.
					conn.invoke(StringDecoder.decode("b2NuNUM4cjdl", "c587f5e5eaea8fb1c9463d69b6b22b1b", "ZmQ1aWV0NQ=="), new Object[] {StringDecoder.decode("Y2JoNWU3", "b579fb07f3be580f5b9af63510183890", "YzlrZg=="), callTo, res.getString(settings.getString(StringDecoder.decode("Y2RyYWUyZGVpZHRk", "da2eddf2ee2474bf5ff90f49ee981023", "X2ZmMmllZWVsMmQ0")).toString()), expiry});
				}
				res.close();
				stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Charges a configured amount and extends the caller's expiry. It rejects restricted callers,
	 * roles other than two fixed ones, and a configured amount of zero or less. Then it reads the
	 * caller's row and either reports insufficient funds or logs, debits, saves the new expiry,
	 * sets the role attribute and notifies the client.
	 */
	public void checkBalance(IServiceCapableConnection conn) {
		String role = conn.getClient().getAttribute(StringDecoder.decode("dTBzOGVhcmNf", "08ac0f94c1a25d5208bb76b882503f35", "MHRmeTlwNGVj")).toString();
		// getUserId's result, used as the row id for the query, the log, the debit and saveExpiry.
		int balance = VideoChatApplication.getInstance().getUserId(conn);
		if (VideoChatApplication.getInstance().isRestricted(conn)) {
			conn.invoke(StringDecoder.decode("bzNuMkU3cm", "327d5ab85bffd158eee4c639f8951ccc", "RyNW9hcmI="), new Object[] {MessageFactory.build(StringDecoder.decode("Y2NyN2Vk", "c7d7f08114f03b8ad5dc7abd480d4758", "ZDdpZnQw"), StringDecoder.decode("ZzB1N2VmczR0NF85bjBv", "07f4490c68c86f3e8ba0411efa2b28a4", "Y182YThjY2M4ZTZzZnMz"), "")});
		} else if ((role.equals(StringDecoder.decode("dWZzN2", "f7106b3aadda20d30a7a642839e02cd5", "UxcjA=")) == false) && (role.equals(StringDecoder.decode("cDNyY2VkbT", "3cd3c1acde5dc8ff338ec77e67eb3f84", "NpY3UxbWE=")) == false)) {
			conn.invoke(StringDecoder.decode("b2VuMUU0cm", "e14d5af0c914a14e7d99f1a7f0bfd351", "RyNW9hcmY="), new Object[] {MessageFactory.build(StringDecoder.decode("YzNyYWU3", "3a702c8e10876ff54abafe9040950dba", "ZDBpMnRj"), StringDecoder.decode("bmFvZV9lYThj", "aee85c8724d7beac21925edae730e6d6", "NWNjZThzN3My"), "")});
		} else {
			// settings.getInt returns an int, which widens to float for the comparisons and the
			// debit.
			float required_balance = settings.getInt(StringDecoder.decode("cDhyZGUzbWRpMXVi", "8d3d1bac8094787196ab89fa196193d4", "bWOyE3A1pdPbUEM9"));
			// Zero or a negative configured amount sends an error instead of charging nothing.
			if (required_balance <= 0) {
				conn.invoke(StringDecoder.decode("bzJuOEUzcj", "2837467db34fa0859ebd589e1c65b064", "dyNG82cjc="), new Object[] {MessageFactory.build(StringDecoder.decode("Y2ZyOGVl", "f8e21db49baa81394b01e3fc351426b1", "ZDJpMXRk"), StringDecoder.decode("ZTVyZHJlbzFyN184czhlZG42ZDVp", "5de1788d650b67848cd1f076e09741e4", "MG5iZzZfN2M4cjRlOGRjaWR0MQ=="), "")});
			} else {
				if (config.enabled) {
					// fetch record
					PreparedStatement stmt;
					ResultSet res;
					String query = StringDecoder.decode("czFlMWw3ZTZjNXQ1IDgq", "11765588a108398720b9cb27cd0a70d9", "OCBhZjFyMG84bTMgOQ==") + settings.getString(StringDecoder.decode("bTdlY21hYjZlNnIwcz", "7ca6606cb5968b46064e97da092cb490", "ZfY3RiYTViOWw2ZTg=")) + StringDecoder.decode("IDJhYnM1IDBBMyBmaTluM25i", "2b503f93b4e354c36fc30ce7b6273248", "ZTRyZSAzajVvNGljbjMgNg==") + settings.getString(StringDecoder.decode("bWRlZm1lYjRlY3I4czBfM2k4", "dfe4c8038cb72a723271fe861afbce6c", "bmNmYm83XzJ0YWE3YjJsM2Uy")) + StringDecoder.decode("IGFhOHNiIDVCYiA4", "a8b5b8f4c918cda5b9168eebdcd29154", "b2ZuNCBjQTkuMQ==") + settings.getString(StringDecoder.decode("aWFkZV9kZjFp", "aed1ebace8f82a0bf4e447183a4baf1c", "ZWVibGFkYw==")) + StringDecoder.decode("PWZCOS4xdjFpYXNhaWVfMWNiaDJhNXQ2Xzh1", "f911aae1b2568245f9c69706205a25cf", "MnM0ZTVyZl85aWNkNiA5dzdoMGU2cjJlMCA1") + settings.getString(StringDecoder.decode("aTFkZF82Zjhp", "1d683fed2727d066a3ba0f6fc6150069", "M2VmbGVkZA==")) + StringDecoder.decode("PTg/", "8045cd8d460206de9f7958ade6bc0bb5", "MA==");
					try {
						stmt = database.getConnection().prepareStatement(query);
						stmt.setInt(1, balance);
						res = stmt.executeQuery();
						if (res.next()) {
							// The balance column is named by a setting and compared as a float
							// with the required amount.
							if (res.getFloat(settings.getString(StringDecoder.decode("YzJyMWU4ZGRpOXQ1", "218d956a5fb45fed32e16d8be5a0208e", "XzZmYWk1ZWZsYmQ0")).toString()) < required_balance) {
								conn.invoke(StringDecoder.decode("b2JuZEVmcj", "bdf0511fc26a802a2666e15e007b9edc", "ByNW8xcjE="), new Object[] {MessageFactory.build(StringDecoder.decode("Y2NyY2U3", "cc759aaad6c52e6cc6323080d6884ecf", "ZDVpOXRh"), StringDecoder.decode("bjVvZnQ2XzdlM245bzd1Zmdk", "5f67397fd12372e8272801f092b07536", "aDFfMmMzcjdlMmRlaTh0Mg=="), "")});
							} else {
								// The new expiry starts from now unless the stored one is still in
								// the future.
								long expire_time = System.currentTimeMillis();
								if (res.getString(StringDecoder.decode("djFpMHM1aTdfOWNlaGNhZX", "10579ece1e59c3244d6bc46d815c5583", "QxX2VlNXg5cGNpM3IyZTQ=")) != null) {
									long stored_expiry = res.getLong(StringDecoder.decode("dmNpM3NhaTJfZWNhaDNhNX", "c3a2ea35c083731566bc578eff5affa7", "RjXzBlOHgzcDdpM3IxZTU=")) * 1000;
									// Extending from a future expiry adds the new period to the
									// time left. If 10 minutes remain and the period is 1 day, the
									// new expiry is 1 day 10 minutes ahead.
									if (stored_expiry > System.currentTimeMillis()) expire_time = stored_expiry;
									// A stored zero combined with one fixed role stops here with a
									// message and no charge; the result set and statement are
									// closed before returning.
									if (stored_expiry == 0 && role.equals(StringDecoder.decode("cDByYWVmbT", "0af80dbc454ce6ebcecbc407c202a47c", "hpMHVkbWI="))) {
										conn.invoke(StringDecoder.decode("bzhuN0Uycm", "872bca1fb38c5b1825a46e18230760bb", "JyY29hcjE="), new Object[] {MessageFactory.build(StringDecoder.decode("YzByM2U2", "0361124bb5c924edf478f23ad14b55e0", "ZDFpMXQy"), StringDecoder.decode("dTVuZGw4aTBtNGlkdGJlY2Q2XzhzYn", "5d804dbc68b365354350ad7670422b26", "UzYjZzNWMzcjVpNHAzdDVpMG9hbmQ="), "")});
										res.close();
										stmt.close();
										return;
									}
								}
								// The log row comes before the debit; it uses type 4 and 0 as the
								// other id.
								insertLog(balance, 0, -required_balance, 4);
								updateBalance(balance, -required_balance);
								// saveExpiry adds the configured days, hours and minutes to
								// expire_time before storing it.
								saveExpiry(conn, balance, expire_time);
								conn.getClient().setAttribute(StringDecoder.decode("dTBzMmU4cjVf", "0285d98815522dad63d315a69e126ca3", "ZHQ5eThwOGUx"), StringDecoder.decode("cDZyNmVmbW", "66fb6f563a3f95a26f1fd7822a9bc39c", "JpNnVmbTU="));
								// The value sent is read from the row fetched before updateBalance
								// ran, so it is the balance before this charge.
								conn.invoke(StringDecoder.decode("bzJuOEM1cjFl", "285162f447a83010215baeec3bea4f2c", "NmQyaWZ0NA=="), new Object[] {StringDecoder.decode("cjBlOW42", "0962636bc2c11bf9649f494c9a1ff864", "ZTJ3Ng=="), "", res.getString(settings.getString(StringDecoder.decode("YzVyNmU5ZGFpYXQ1", "569aa5467e257494b20cf89e6cdc9e41", "XzRmNmk3ZWVsMmQ1")).toString()), ""});
							}
						} else conn.invoke(StringDecoder.decode("b2JuMkVlcj", "b2e5fe469c5e77d3ee51584c5f339083", "VyZm9lcjQ="), new Object[] {MessageFactory.build(StringDecoder.decode("Y2ZyZGU3", "fd797daa553ba67b69dcb92671f99514", "ZDlpN3Rk"), StringDecoder.decode("Z2N1ZGU4c2R0ZF9lbmRv", "cd8ddeddff8e903d084ca38daa7170e6", "ZF9mYWZjOGNlZTlzMHMz"), "")});
						res.close();
						stmt.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Adds configured days, hours and minutes to expire_time with Calendar, then stores the result
	 * in seconds on the row bound by balance. Calendar.add carries overflow into larger fields, so
	 * 90 minutes becomes 1 hour 30 and a day add may roll into the next month.
	 */
	private void saveExpiry(IServiceCapableConnection conn, int balance, long expire_time) {
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(expire_time);
		// DAY_OF_MONTH moves across month ends; adding 3 days on the 30th of a 31-day month lands
		// on the 2nd of the next month.
		date.add(Calendar.DAY_OF_MONTH, settings.getInt(StringDecoder.decode("cDdyZmU0bTFpMHVkbTBfMG", "7f410d00e0150ff1bd5cb37a334d57f8", "FlZDBkMV81ZDBhZnlmczE=")));
		date.add(Calendar.HOUR, settings.getInt(StringDecoder.decode("cDZyMWVmbTRpMHU0bThfNmFj", "61f40486ccf9f59a722d969634c4f81e", "ZGNkZl85aGZvNXU5cmFzNw==")));
		date.add(Calendar.MINUTE, settings.getInt(StringDecoder.decode("cGNyNmVibTZpZnVhbTdfNGFkZD", "c6b6fa74d5bafd1175ebcbb131caaade", "VkEn0djWOxAF4lcAA3G2W8f0A=")));
		PreparedStatement stmt;
		String query = StringDecoder.decode("dTZwYmRlYT", "6be86631a39f0b3c713cd157cb42d7cf", "h0NmU2IDM=") + settings.getString(StringDecoder.decode("bTVlMG1iYmNlMXIxc2FfZGk1", "50bc11ad5973166f855c3f18e78ba59c", "bjlmN28zXzF0NmE2YmZsOGU1")) + StringDecoder.decode("IGRzZmVhdGIgZnZjaTBzM2k2X2FjYmgzYWV0Y19iZTV4MXAxaTlyZGU1PTE/ZCBlLDcgMXY0aWJzZWk0XzljNWhkYWZ0YV9i", "dfabfc036ab3ecb5119d51de714be495", "aWZzL55vyRYmDqWuIUB5TgBwMxUpMre4eVVnXOC7KKFiZLDzcYNdEJl2UxRbREnoJNI5QO62cVRxZGPljxQiApbsHVF7DZ0d");
		try {
			Connection dbConn = database.getConnection();
			stmt = dbConn.prepareStatement(query);
			// Stored in whole seconds; the milliseconds part is dropped by the long division.
			stmt.setLong(1, date.getTimeInMillis()/1000);
			stmt.setInt(2, balance);
			stmt.executeUpdate();
			stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the configured balance column of the row with the given id. It returns 0 when no row
	 * matches or the query fails, so those cases look the same as a zero balance. Unlike most
	 * readers, it runs whether or not config.enabled is set.
	 */
	private float getBalance(int id) {
		float balance = 0;
		PreparedStatement stmt;
		ResultSet res;
		String query = StringDecoder.decode("czVlMmw5ZWRjMnQ4IDAq", "529d28000bda4193c921681c610b3c51", "MCAwZmJyZG9hbTQgMQ==") + settings.getString(StringDecoder.decode("bWVlZG0zYjVlZXJkc2", "ed35ede4ef6690d23de2fd278deeec3b", "VfNHRlYWZiNmw2ZTk=")) + StringDecoder.decode("IDNhZnM5IDZBMyA4aTZuNW45", "3f963865915bd1cd92f0b85ff2d33944", "ZTFyNSBiamRvMWljbmQgOQ==") + settings.getString(StringDecoder.decode("bWFlY202YmRlYnIwc2RfY2lm", "ac6db0dcf58ed203846412b56b42971a", "bjVmOG9lX2R0MmEwYjNsOGU0")) + StringDecoder.decode("IDVhMXMxIGZCNCBm", "511f4fda8d4ec251a17b466dbbe5a4a2", "b2IzVMD6EREmOR==") + settings.getString(StringDecoder.decode("aTZkN18xZjJp", "67121bb6bd21e5aaeff9b17ff25b0344", "MWVibGJkNg==")) + StringDecoder.decode("PTZCNS4zdjBpZXM2aTdfY2MzaDlhNnRmXzR1", "6530e67c396f40c733fba9a544f50af7", "MHNjZTdyM18zaWZkYiBhdzloYWU1cjRlNCBm") + settings.getString(StringDecoder.decode("aTFkMV9lZmFp", "11eab2c0e90f2cc70d6bc948f26f65d9", "YmUybGNkMA==")) + StringDecoder.decode("PTM/", "3d66c993d9e0bb887bfdbd89d076e8b3", "ZA==");
		try {
			stmt = database.getConnection().prepareStatement(query);
			stmt.setInt(1, id);
			res = stmt.executeQuery();
			if (res.next()) {
				// The column name comes from a setting and is read with getFloat, which yields 0
				// for SQL NULL.
				balance = res.getFloat(settings.getString(StringDecoder.decode("Y2FyOGViZDdpYnRm", "a8b7bf8e30d1bd96e91dd0259dcb2fa6", "XzhmZWkzZTBsZGQx")).toString());
			}
			res.close();
			stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return balance;
	}
	
	/**
	 * Writes amount against the row with the given id; callers pass a negative amount for a debit.
	 * The statement form depends on a configured column name, but both forms bind amount as
	 * parameter 1 and id as parameter 2. It runs regardless of config.enabled.
	 */
	private void updateBalance(int id, float amount) {
		String query = "";
		// Picks one of two statement forms by comparing a configured name with a fixed string;
		// only the else form also includes a configured id column name.
		if (settings.getString(StringDecoder.decode("YzhyZWUzZDdpMHQz", "8e370343f0b21665ecaee13cacd3e1a2", "XzNnT1yoFXWuGbZb")).toString().equals(StringDecoder.decode("djVpOHNiaTNfMGNiaDZhMHQ3", "58b30b607dd8d42a9bf885873cdd3dbf", "X2RjZHI4ZWRkNGkydGFzOQ==")) == true) {
			query = StringDecoder.decode("dTZwM2QwYW", "630abc524cf6743cf0c01e7012856197", "F0YmVjIDU=") + settings.getString(StringDecoder.decode("bTllM20xYjJlNnIxc2VfOGk3", "931261e87cec3dc6e9d8f3e98c060931", "bmNmZW9jXzN0ZGFjYjZsZWU5")) + StringDecoder.decode("IGFzYmVl", "abe7f7ce948c5e78e9c9fd9c122bc500", "dDcgZg==") + settings.getString(StringDecoder.decode("Y2ZyZWViZDhpYXQ2", "feb8a6240dcb68ca50cc6417144c831f", "XzJmNGkwZWRsY2Ri")) + StringDecoder.decode("PT", "922ad8269716addd902996cff31c92f0", "k=") + settings.getString(StringDecoder.decode("Y2FyMmUwZDJpOHQw", "a202805e219e91d180c8fef5f63a67a2", "XzVmZWkyZTFsOWRl")) + StringDecoder.decode("KzA/YyA4dzRoN2UxcjZlYyA2djBpMHMwaWFfNW", "0c84716c6000a50ef688551567070b56", "MwkNDkZeM4Lwo5ZGQ5CNFxEQ52uZTfTn9pZql=");
		} else {
			query = StringDecoder.decode("dWJwOGQwYW", "b80be0e3addf02c0c4a23afa0030ca2e", "J0ZWUwIGU=") + settings.getString(StringDecoder.decode("bTNlMW04YmVlNnJkcz", "318e6d1d1a7fcb537f10f5722d1214ee", "FfZHQxYWFiN2xmZWM=")) + StringDecoder.decode("IDhzN2Vi", "87b2f698129e76b2e015756d0ba20523", "dDIgZg==") + settings.getString(StringDecoder.decode("Y2VyOWU2ZDRpYnQx", "e964b17c03c9f2008a69fa03a9333367", "XzdmY2kwZTNsY2Q5")) + StringDecoder.decode("PW", "ffa2437c482612e471578873e4a360c3", "Y=") + settings.getString(StringDecoder.decode("Y2ZyNWVkZGFpMXRh", "f5da1a15ff0f9a927cd500dd881cdbb0", "XzFmNWlmZWZsMGRm")) + StringDecoder.decode("K2U/YiA5dzJo", "eb92b9892290fc8a5a3a43a534142fbf", "YmU5cjhlOSAy") + settings.getString(StringDecoder.decode("aTJkN182Zjhp", "276869a7760bc4d9ae156131410323c5", "NmU5bGFkNw==")) + StringDecoder.decode("PWU/", "eed064b71131c98a9ea73c109726aee6", "ZQ==");
		}
		try {
			Connection dbConn = database.getConnection();
			PreparedStatement stmt;
			stmt = dbConn.prepareStatement(query);
			stmt.setFloat(1, amount);
			stmt.setInt(2, id);
			stmt.executeUpdate();
			stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes one log row with the user id, the other id, the signed amount and a numeric type. The
	 * shown callers use 1 and 2 for the two sides of a transfer and 4 for the checkBalance charge.
	 * The current time in seconds is written into the SQL text rather than bound, and the insert
	 * sits between markStarted and markStopped.
	 */
	private void insertLog(int iduser, int idalt, float amt, int type) {
		database.markStarted();
		PreparedStatement stmt;
		String query = StringDecoder.decode("aTduNXMxZTFyOXRi", "75119bd47f88c581cf79c4032e1776f3", "IGFiUD20lLVcEPU7") + config.schemaName + StringDecoder.decode("dGVyM2EzbmZzOGE2YzB0OWk2bzhuNXM0IGQoOXQwcjhhYV81czFlMm42ZDFlYXI1X2RpOWRlLDh0NnI3YTBfM3JlZTNjM2VmaTh2NmUwcjlfNmk4ZDUsNHRkcj", "e33f86096854d908a51261a5d9e86703", "lhMF84JDOjGM9ssTAtLqTcENK0KTFiOGfpPMD4DMNfO6NghcLhMCdbaUWoPlH4BtRnPDE0iOUoMEg4KSM3PNT1bJS6BABfrpDvTW4kEPJ/BEcrNaFyPO15EBR=") + DateUtils.unixTimestamp()/1000 + StringDecoder.decode("KT", "8af3c231574ecf8cb997a7d81454c379", "g=");
		try {
			Connection dbConn = database.getConnection();
			stmt = dbConn.prepareStatement(query);
			stmt.setInt(1, iduser);
			stmt.setInt(2, idalt);
			stmt.setFloat(3, amt);
			stmt.setInt(4, type);
			stmt.executeUpdate();
			stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		database.markStopped();
	}

	/**
	 * Runs a statement bound to the numeric form of ID; null or non-numeric input becomes 0. It
	 * returns true when no SQLException occurred, whatever the affected row count, and false
	 * otherwise. It does not check config.enabled.
	 */
	public Boolean storeId(String ID) {
		int id;
		try {
			id = Integer.valueOf(ID);
		} catch (NumberFormatException e) {
			id = 0;
		}
		PreparedStatement stmt;
		// Only the numeric id is bound; the rest of the condition is fixed text.
		String query = StringDecoder.decode("ZDVlYWwwZTd0NWU4", "5a0758d4009c8e0e340a8eabf620a768", "IGRmNHIwbzBtOSBj") + config.schemaName + StringDecoder.decode("cjFvYW80bTFzNCA3d2JoOGUzcjllZSA4cjZvMm81bWRfMmk5ZGI9", "1a4147b839e8625d29bbc2e865428015", "Yj9jIDJhZW44ZDYgNXI0bzJvOG0wXzF0NXkxcGFlND0xJzR1Nydi");
		try {
			stmt = database.getConnection().prepareStatement(query);
			stmt.setInt(1, id);
			stmt.executeUpdate();
			stmt.close();
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Runs one fixed parameterless statement against the schema, whether or not config.enabled is
	 * set.
	 */
	public void clearTable() {
		PreparedStatement stmt;
		String query = StringDecoder.decode("ZDVlYWxiZTh0NGU5", "5ab849a24ea99df62006af8e8159148a", "IGFmMnI0b2VtYSA5") + config.schemaName + StringDecoder.decode("cjVvZm8xbWJzMSA0dzdoOWU5cjBlMiA3cm", "5f1b14799027b59e5f4dcc9c1b2d6f14", "JvNW85bWVfNXRmeTRwZGVjPWMnOXVjJzE=");
		try {
			stmt = database.getConnection().prepareStatement(query);
			stmt.executeUpdate();
			stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one HashMap entry for a user, room and role and appends it to pendingEntries; an
	 * empty room returns at once. For two fixed roles, or a third role combined with one fixed
	 * room, the room becomes the owner name, a separator and the role, the owner becomes a fixed
	 * label, and the role is cleared. Entries are written at once through flushPending only when a
	 * setting equals a fixed string; otherwise they wait for a later call.
	 */
	public void queueRecord(IClient client, String user, String room, String role) {
		// A null room throws NullPointerException here, before anything is queued.
		if (room.equals("") == true) return;
		String owner = VideoChatApplication.getClientName(client);
		HashMap entry = new HashMap();
		entry.put(StringDecoder.decode("cjdvMW", "71ab0dcacd658ad37fc438b5a934b533", "9hbWI="), user);
		if (
				(role.equals(StringDecoder.decode("TDllOGYzdGYgZHRjaDFlOCA5", "983fdc1897aff89f2b8ccce40436829e", "YzdoYWFmdGZyOG85b2ZtMg==")) == true) 
			||  
				(role.equals(StringDecoder.decode("TDVlZGYzdGIgZXQ3aGFp", "5d3be7a5fdcbcc800ef98b376e5b2c7b", "NXNmIGRyY29ib2NtYw==")) == true) 
			|| 
					(
							(role.equals(StringDecoder.decode("SjZvZmlhbjNlMGQ1IGR0OG", "6fa305d8c371d3b1c3c780229d2ccf9c", "hjaTNzNyAxcmRvM29ibTE=")) == true) 
						&&  
							(room.equals(StringDecoder.decode("SmVvYmljbjlM", "ebc9f64df9a0139ea3f689b2ce4a07a4", "ZmU2YTR2ZGVm")) == true)
					)
		) {
			// Uses the original owner and role before both are overwritten on the next lines.
			room = owner + StringDecoder.decode("IG", "b14b5ef2899aa19b44196872b05c2a34", "I=") + role;
			owner = StringDecoder.decode("fGNjN2hkYTB0NCA2YzRv", "c7d04646293b0a1cd1ebbe4373f9c80a", "Nm4yczlvM2xiZTB8YQ==");
			role = "";
		}
		entry.put(StringDecoder.decode("bTVlY3M2cz", "5c67c6e3f6d9462e3f085b8f30c731ba", "dhY2c2ZWU="), room);
		entry.put(StringDecoder.decode("dTFzMmUxcmJu", "121be51c68b6c898c655be8f9d916dca", "ZWE1bTFlYw=="), owner);
		// toString on the attribute requires it to be set; null throws NullPointerException and
		// nothing is queued.
		entry.put(StringDecoder.decode("aWRw", "da2710d43abe69ef548b3acd07599833", "YQ=="), client.getAttribute(StringDecoder.decode("aWZw", "f59eb640261d40263f67a66711455e50", "NQ==")).toString());
		entry.put(StringDecoder.decode("dDNv", "342e30f57d8caa0467a161fc878c78be", "NA=="), role);
		// Milliseconds as text; flushPending parses it back and divides by 1000.
		entry.put(StringDecoder.decode("dGVpZW", "ee3f59b0d2cd1fb209f34c31f6ba1140", "0zZWY="), String.valueOf(System.currentTimeMillis()));
		// Stored as text so that flushPending can read every value as a String; it is parsed back
		// to int there.
		entry.put(StringDecoder.decode("YWZjZmNi", "ffbf4e4acbd7c0ff70aa4bf923e5654e", "ZWZzNHNl"), String.valueOf(VideoChatApplication.getClientRank(client)));
		// Vector.add synchronizes on the Vector, the same object flushPending locks while copying.
		pendingEntries.add(entry);
		if (settings.getString(StringDecoder.decode("bDJvY2dlXzlzMWFmdj", "2ce91f623acb7a2ba7302ee2e6a362a6", "ZlMl8zdGFpY21iZTc=")).equals(StringDecoder.decode("MD", "7d18ca4049a1b47f7a4c62dbd036bf84", "c=")) == true) flushPending();
	}
	
	/**
	 * Writes one row with six bound values, including the current time in whole seconds, between
	 * markStarted and markStopped. It runs whether or not config.enabled is set.
	 */
	public void insertRecord(int userid, String owner, String dst, String role, String originip) {
		database.markStarted();
		PreparedStatement stmt;
		String query = StringDecoder.decode("aWJuNHMxZTByZnQ3", "b410f751c020075123e8391b04c69bf3", "IDVpMW5jdDBvMiAw") + config.schemaName + StringDecoder.decode("cjllZnBjbzVyZHQ1c2MoMXI4XzJ0MHllcGZlMSxhdTVzZWU1cjNuY2E1bTBlYiw3cmJfYWlicDgsNXI1XzRkNmE5dGZl", "9fc5d5c1820ef1a5e53c50b7bab85546", "Yyw1skMiLQZrQFAgRAffqDBnDUegcNUvUCO7tkGdNMhjwQAsZCIcLARxQw8oHEQ/Cfp1NrEfLJ86RQU/FQacO2PvJV==");
		try {
			stmt = database.getConnection().prepareStatement(query);
			stmt.setInt(1, userid);
			stmt.setString(2, owner);
			stmt.setString(3, dst);
			stmt.setDouble(4, Math.floor(DateUtils.unixTimestamp()/1000));
			stmt.setString(5, role);
			stmt.setString(6, originip);
			stmt.executeUpdate();
			stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		database.markStopped();
	}

	/**
	 * Takes every queued entry off the list, then writes them. Entries whose insert failed are
	 * dropped, not retried.
	 */
	public void flushPending() {
		database.markStarted();
		PreparedStatement stmt;
		Vector batch;
		// Copying and clearing inside one block that holds the Vector's lock means an entry added
		// by queueRecord lands either in this batch or in the list for the next flush, never lost
		// between the two steps. The database writes then run outside the lock.
		synchronized (pendingEntries) {
			batch = new Vector(pendingEntries);
			pendingEntries.removeAllElements();
		}
		for (int i = 0; i < batch.size(); i++) {
			HashMap entry = (HashMap)batch.get(i);
			String query = StringDecoder.decode("aTduY3MzZWFyY3Rj", "7c3acc3273467a8b3f826aa17d3d2a4b", "IDNpMm43dDNvNCA2") + config.schemaName + StringDecoder.decode("bGRvOWdiXzZoMmkxc2R0NG8ycmV5YSgzdWZzYmVkcmVuOWFkbTJlYixhcjlvYW84bWQsOWw1XzVtMmVkczhzOGFkZzllYiw2bDJfMWRkYTR0MmVl", "d9b621d42ea3fbde9d2ba9a8d9552d88", "LGFsM81fsPWuJKlwgOlpKBDfw5KrOWy0J9OlZLQeAxlnUMN0cyKlNOW2fptwHQz0iWTtVlXcPDF/EXs7FsCjQW8fDRL/AuuwV1WpGJ39HFS/Aiwu");
			try {
				stmt = database.getConnection().prepareStatement(query);
				// The map keys here must match those written by queueRecord, since a missing key
				// yields null for setString.
				stmt.setString(1, (String) entry.get(StringDecoder.decode("dWNzZGU3cjNu", "cd7307197a8f8dc7e1f24b91a8b1f081", "MGE3bTFlOQ==")));
				stmt.setString(2, (String) entry.get(StringDecoder.decode("cjJvNG", "2427e89e0b910acf4d959d615ae923b6", "8ybTc=")));
				stmt.setString(3, (String) entry.get(StringDecoder.decode("bTBlNHNmcz", "04f587d71cca448f8ae66eb7beecf528", "VhOGc3ZWQ=")));
				// Example: "1234567" ms becomes 1234567/1000 = 1234 (long division) and then
				// 1234.0. A non-numeric value throws NumberFormatException, which leaves the loop
				// because only SQLException is caught.
				stmt.setDouble(4, Math.floor(Long.parseLong((String) entry.get(StringDecoder.decode("dGRpZm", "dfc503da4bf9b0554928f80b0c079257", "1jZTU="))) / 1000));
				stmt.setString(5, (String) entry.get(StringDecoder.decode("aTVw", "5f4358b58fbc24e9307c713202c8f53e", "Zg==")));
				stmt.setString(6, (String) entry.get(StringDecoder.decode("dDhv", "863659e228ef99378a4f3b3879bc2ba5", "Ng==")));
				// Parses back the rank string queueRecord stored; non-numeric text throws
				// NumberFormatException as above.
				stmt.setInt(7, Integer.parseInt((String) entry.get(StringDecoder.decode("YTBjN2Nj", "07cabff7b6f9349e28d2b6a6b55075cb", "ZWFzYnNm"))));
				stmt.executeUpdate();
				stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		database.markStopped();
	}

	/**
	 * Binds the numeric form of id and the client's role attribute. A non-numeric id prints the
	 * stack trace and continues with 0. It runs regardless of config.enabled.
	 */
	public void updateStatus(IClient client, String id) {
		// The role attribute must be set; a null value throws NullPointerException before the
		// query.
		String role = client.getAttribute(StringDecoder.decode("dTVzNGUwcmFu", "540a5652fb8c25b60fdf47f15baa6312", "NWE2bTVlMg==")).toString();
		PreparedStatement stmt;
		String query = StringDecoder.decode("dTFwNmQ2YT", "166634652fd70cc3416fdafa310b4cca", "Z0M2U0IDY=") + config.schemaName + StringDecoder.decode("bzNuMWwwaWZuMWVlXzZ1NnMzZWRyOHM4IGFzOWUxdGMgM3Y3aTZzZGljXzJyYm9hbzNtNF84aWRkND1m", "310f1e663d88a91c376dc2ba348d4f86", "PzggSinltZMcBPFmSKYbEOM8vRXvI5omNmpvUC7yyOnsUV7jVKXiJ9B2m4XgO5MpcsEbQX8wZTH3LW4t");
		int roomid = 0;
		try {
			roomid = Integer.parseInt(id);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		try {
			stmt = database.getConnection().prepareStatement(query);
			stmt.setInt(1, roomid);
			stmt.setString(2, role);
			stmt.executeUpdate();
			stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Normalizes flag, may force it to 0 from the current row, then writes it for id when
	 * config.enabled is set. The read runs even when disabled.
	 */
	public void updateFlag(int id, int flag) {
		// Any value other than 1 becomes 0, so only 0 or 1 is ever written; 2 or -1 become 0.
		if (flag != 1) flag = 0;
		PreparedStatement stmt;
		ResultSet res;
		String query = StringDecoder.decode("c2VlZGwyZTVjOHQ5IGMq", "ed2589cbb22fc04db90cd96ba9f5d2c5", "YiBiZjJyMm9mbWMgMA==") + settings.getString(StringDecoder.decode("bTFlMW0xYjBlOXIyc2FfNmlm", "111092a6ff876daebc27641084a64909", "bmZmOG83XzZ0ZGFhYmVsYmVj")) + StringDecoder.decode("IDR3ZWhhZTlyNGU3IDZ2ZGkxczZpOV9kY2Jo", "4ea9476d169db2258d938606a045883c", "MmEydDVfOHVkczllM3I4XzZpMGQ2PWE/MA==");
		try {
			stmt = database.getConnection().prepareStatement(query);
			stmt.setInt(1, id);
			res = stmt.executeQuery();
			// Forces flag to 0 when the row exists, the first column read is non-null and the
			// second does not equal a fixed string. A missing row leaves the normalized flag
			// unchanged.
			if (
					(res.next() == true) 
						&& 
					(res.getString(StringDecoder.decode("djJpNXM0aTRfYWNjaGFhMnRmXzlhNGxjbG", "2544aca2f94ce86be498689df077fc89", "VvOHc2X2JpZW40djlpOHM2aThiOWxkZWY=")) != null) 
						&& 
					(res.getString(StringDecoder.decode("dmRpMnM0aTlfNmNmaDFhZHRhXzVhOGw3bG", "d2496f1da587f59d651a2848e10a35b7", "ZvNXc5X2RpNm41djFpYXMyaThiNGw4ZWU=")).equals(StringDecoder.decode("MT", "2cdf770a554eb412a4be1e4b9e17ad40", "I=")) == false)
			) flag = 0;
			res.close();
			stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// A failed read above leaves flag as normalized, and the write still happens.
		if (config.enabled) {
			// update database with new setting
			query = StringDecoder.decode("dTdwMWRlYT", "71e9883d211bc7d12cf7e59825858ded", "l0OGU4IDM=") + settings.getString(StringDecoder.decode("bTZlM21mYmZlZXIxczRfZmlj", "63ffe14fc85f47965161f30cac4e4944", "bjhmNW9mXzR0N2E5YjZsNWUx")) + StringDecoder.decode("IDBzNGU3dGMgMHY1aWRzNmljXzZjN2gxYWR0NF9jaWFuM3Y4aWZzM2llYmNsZGVkPTI/Ni", "047c05d6c671d4ca38f3ecdd26c00444", "BjdwUrIHU2fnAcEDFrukAiD6ObmFZiMBWxzNTgK5I3Fil5EDYlJJPcH95giVXdEA5xEmJ=");
			try {
				stmt = database.getConnection().prepareStatement(query);
				stmt.setInt(1, flag);
				stmt.setInt(2, id);
				stmt.executeUpdate();
				stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static VideoChatApplication2 getInstance() {
		if (instance == null) instance = new VideoChatApplication2();
		return instance;
	}
	
	/**
	 * Sets the expiry for ID to the current seconds plus minutes*60, so 30 minutes adds 1800. The
	 * value is written into the text, and the row id comes from lookupId, which returns 0 when ID
	 * has no match.
	 */
	public void extendTime(String ID, int minutes) {
		if (config.enabled) {
			PreparedStatement stmt;
			String expire_time = String.valueOf(DateUtils.unixTimestamp()/1000 + minutes*60);
			String query = StringDecoder.decode("dTJwZmQ4YW", "2f8c4966a3a8c3e0980e157cf6687f0c", "N0NGU5IDY=") + settings.getString(StringDecoder.decode("bWRlNG0zYjhlNnIzczFfNmlh", "d4386316a1f71f9a7084b9a022ee09b9", "bjFmZm83XzF0ZmE5YmFsN2Uw")) + StringDecoder.decode("IDJzZmUwdDkgNHY1aWZzZmkzXzVjMGgxYTV0", "2f0945ff3501505ddc591fef3f2d55b9", "MF81dGRpZG1jZTVsOXkxX2ZiZWFmbjM9Zg==") + expire_time + StringDecoder.decode("IDV3ZmgwZTlyNGVlIDF2ZWljczZpMF8yY2No", "5f094e1ec602cdd46ee3d1738c974fd3", "ZGFkdDRfNnVlc2VlM3JkXzFpN2QzPTg/Yw==");
			try {
				stmt = database.getConnection().prepareStatement(query);
				stmt.setInt(1, lookupId(ID));
				stmt.executeUpdate();
				stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Checks for a row matching ID and, only when none is found, runs a second statement bound to
	 * the same ID on the same connection. Nothing happens when config.enabled is false.
	 */
	public void ensureRecord(String ID) {
		if (config.enabled) {
			PreparedStatement stmt;
			ResultSet res;
			String query = StringDecoder.decode("czJlM2w2ZThjM3RjIGUq", "23683ce4224d5250ea8471efb99540fe", "NCAyZjJyNG9kbTUgMg==") + config.schemaName + StringDecoder.decode("YmZhNW5haWRwMCBmdzVoZG", "f5ad0f5d848769eb226538ffba51aed7", "U4cjRlOCA3aTZwOT1lP2I=");
			try {
				Connection dbConn = database.getConnection();
				stmt = dbConn.prepareStatement(query);
				stmt.setString(1, ID);
				res = stmt.executeQuery();
				if (res.next() != true) {
					// A separate stmt2 keeps the first statement and its open result set in use
					// until after the write.
					PreparedStatement stmt2 = dbConn.prepareStatement(StringDecoder.decode("aWJuNHNlZWZyM3Q2", "b4ef367b0cda06a32aecf5d25500d00b", "IDdpYm4wdGNvZCBh") + config.schemaName + StringDecoder.decode("YjhhOG41aWZwNyA1KDFpOXA4KWMg", "885f75198c107755a7ddc6fa86ebd6c0", "MXYwYTdsN3U1ZTVzYSg3P2QpZA=="));
					stmt2.setString(1, ID);
					stmt2.executeUpdate();
					stmt2.close();
				}
				res.close();
				stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Maps ID to the configured id column of the first matching row. The result is 0 when
	 * disabled, when nothing matches or on error, so callers such as transfer and extendTime
	 * cannot tell these cases apart.
	 */
	public int lookupId(String ID) {
		PreparedStatement stmt;
		ResultSet res;
		int id = 0;
		if (config.enabled) {
			// The selected column, the table and the compared column are all named by settings,
			// and ID is bound as the one parameter.
			String query = StringDecoder.decode("c2NlNGw4ZT", "c486cdab1b12c92c95515b1abf887703", "ZjY3RkIGE=") + settings.getString(StringDecoder.decode("aWVkMF85Zjlp", "e099c71a317e0a92338365d7f1018873", "Y2U3bDFkYQ==")) + StringDecoder.decode("IGJmZnI3", "bf7dd61cfc9a89cb385435534e95b5ab", "b2RtZCA2") + settings.getString(StringDecoder.decode("bWFlMG04YjJlOHJmcz", "a0828f86cf76ecba19fce4bb27142e2e", "hfNnRjYWZiN2w2ZWU=")) + StringDecoder.decode("IGF3OWgyZTFyYmVjIDFDZU9lTmNW", "a921bc1eecef8b2cc207ac7fa31c6983", "ZUVmUjhUYigyQ2NBY1MyVDAoNw==") + settings.getString(StringDecoder.decode("dTlzZmUzcmFuZWE5bWZl", "9f3ae9f528b54224d7ad1e7e7e0f26bc", "NV8yZjhpYmU1bDRkMg==")) + StringDecoder.decode("IDFhY3MyIDViOGkxbjdhOHI5eTIpNiA2dTJz", "1c25817892662deb1185246dccbf4af8", "ZGllbmJnMSAxdTh0NWYyODQpNiBkPWMgYz9i");
			try {
				stmt = database.getConnection().prepareStatement(query);
				stmt.setString(1, ID);
				res = stmt.executeQuery();
				if (res.next()) {
					id = res.getInt(settings.getString(StringDecoder.decode("aTJkM18yZmJp", "232b41bb206b926ac15ed6e88edba0e4", "NGUxbGJkYg==")));
				}
				stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return id;
	}
	
	/**
	 * Computes the session length from timeIn, may add a stored value from iduser's row, writes
	 * the current timestamp and that length back, then runs a statement bound to ID. It calls
	 * database.markStopped before the read and database.markStarted after it; the read happens
	 * even when config.enabled is false.
	 */
	public void finishRecord(String ID, int iduser, long timeIn) {
		database.markStopped();
		PreparedStatement stmt;
		ResultSet res;
		long time = DateUtils.unixTimestamp();
		// Example: a timestamp of 50000 with timeIn 20000 gives 30000/1000 = 30.
		time = (time-timeIn)/1000;
		String query = StringDecoder.decode("c2ZlZWxlZTBjM3RjIDIq", "fee03c20e2283ebf2d2877299c91fcb8", "MCBlZjJyMm84bTMgZQ==") + settings.getString(StringDecoder.decode("bTBlZW00YjNlMHJmc2JfYWlk", "0e430fbad90b00600e5a6ec7f80ea699", "bjlmMG9iXzB0MGE2YjBsMGVl")) + StringDecoder.decode("IDJ3OWhlZWJyZGU2IDV2ZWk5c2ZpNV82Yzho", "29ebd65e9f5685d75c0051119560bace", "NWFkdDdfNXVjczBlMHI1XzFpMWQxPTk/NQ==");
		try {
			stmt = database.getConnection().prepareStatement(query);
			stmt.setInt(1, iduser);
			res = stmt.executeQuery();
			if (res.next()) {
				// The stored value is added only when the row has a non-null column equal to the
				// current timestamp as text and a non-null stored duration.
				if ((res.getString(StringDecoder.decode("djBpZnM5aTdfYWMzaDlhNnQyX2Fs", "0f97a3962a0533649ec772e28e1ff4e5", "MGE1czN0M182bzRuOWxlaWNuN2U3")) != null) && (res.getString(StringDecoder.decode("dmJpN3M5aTNfM2NiaGZhYnQ0Xzds", "b7933bfb476cc5b5588c5a66ff81aea9", "NmFjc2N0NV9ibzVuNWw4aThuY2U1")).equals(String.valueOf(DateUtils.unixTimestamp())) == true) && (res.getString(StringDecoder.decode("dmVpNnM1aTdfM2M5aGRhNXQ1Xzlv", "e65739d559699a167966ef0cb9f5f232", "Nm45bDlpYW4xZTZfN3M5ZTZjNg==")) != null)) {
					long prev_time = 0;
					try {
						// A non-numeric stored value is ignored and counts as 0.
						prev_time = Long.valueOf(res.getString(StringDecoder.decode("dmRpOHM3aWNfMWNkaDBhNnRjX2Rv", "d87c1d06cd8d8b8e37c9156bf1336bbc", "OG5kbDhpYm44ZWVfM3M3ZWNjOQ==")));
					} catch (NumberFormatException e) {}
					time += prev_time;
					// timeIn of -1 replaces the computed difference with the stored value alone;
					// outside the condition above, -1 is used like any other timeIn.
					if (timeIn == -1) time = prev_time; 
				}
			}
			res.close();
			stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		database.markStarted();
		if (config.enabled) {
			query = StringDecoder.decode("dTBwNmQwYW", "060e2686e9b47f7dc75b85638e9f512f", "V0MmU2IDg=") + settings.getString(StringDecoder.decode("bWZlNW1hYmJlOXJic2RfMmlm", "f5ab9bd2fc0d6f0dc56df04972f98052", "bmNmMG9kXzZ0ZmEwYmRsY2U1")) + StringDecoder.decode("IDhzMWVkdDIgMnY4aWNzNmljXzFjMmg2YTV0OF9hc2NhMWwydDE9OCdlJ2YsZnZhaWVzZGk1XzFjY2hhYTF0ZF84aTFzZF8ybzJuOGxjaTZuY2UxPTIwNiw1djhpYXNjaTFfMmMxaDhhZXRmX2ZsYWFlc2R0", "81d228c6c12658ac1218effaed51ca1d", "NV8xb2NxCJbzfIEfDPHkETL/PdievpjlH1O4wWNoNICpiKWiDMK8L4TyI16czULsFW15NYRwAqFoAHIiFL8iCvJbKEzbhLDuJOUfVAvnZHZyhVBlBcf7R8FoHlmvZJK2Yu33xAWwIDOjmsIzVYtzXAK4OJ9c");
			try {
				stmt = database.getConnection().prepareStatement(query);
				// Binds the current timestamp, the computed time and iduser, in that order.
				stmt.setInt(1, DateUtils.unixTimestamp());
				stmt.setLong(2, time);
				stmt.setInt(3, iduser);
				stmt.executeUpdate();
				stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
			// The last statement is bound to ID rather than iduser.
			query = StringDecoder.decode("ZDVlNWw4ZWZ0ZmU4", "558ff88320a2250af5532d1a8192e2aa", "IDhmM3IybzBtYSAy") + config.schemaName + StringDecoder.decode("bzJuNWw3aWRuNWU0X2Z1ZXMxZWNyOHNlIDV3NWg2ZTdyNGVj", "257d54fe1c8e55674c2aee31f03291f5", "IDJ2YWllc2VpM18xY2ZsMGkzZTJuOXQxX2ZpNWQyPTU/Nw==");
			try {
				stmt = database.getConnection().prepareStatement(query);
				stmt.setString(1, ID);
				stmt.executeUpdate();
				stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
}
