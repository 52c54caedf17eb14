/*
 * Runs the chat server's database work for Red5 connections: account balances and transfers,
 * timed-access purchases, room records, address lookups, queued chat logging and session timing.
 * Callers use the shared instance from getInstance. Each method takes the JDBC connection from
 * ConnectionManager and builds its statement text from StringDecoder.decode results,
 * ConfigLoader.url and SettingsCache values. Many methods return a default or do nothing while
 * config.enabled is false. Every method catches SQLException and prints it, so callers see default
 * results rather than exceptions.
 */
package app.chat;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IClient;
import org.red5.server.api.service.IServiceCapableConnection;

import app.chat3.MessageBuilder;
import app.device.DateUtils;
import com.norvodex.videochat.StringDecoder;

/**
 * Subclasses Red5's ApplicationAdapter without overriding any of its hooks. Every method that acts
 * on a user takes that user's Red5 connection or client as an argument.
 */
public class VideoChatApp extends ApplicationAdapter {
	/**
	 * Shared instance, created lazily by getInstance; it stays null until the first call.
	 */
	private static VideoChatApp instance = null;
	/**
	 * Supplies the JDBC Connection that every statement is prepared on, and the createTables and
	 * dropTables calls that bracket several inserts.
	 */
	private ConnectionManager db = null;
	/**
	 * Holds the enabled switch that gates much of the database work, and the url text spliced into
	 * many statements.
	 */
	private ConfigLoader config = null;
	/**
	 * Supplies names, switches and numbers looked up by key. Several statements take parts of
	 * their text from here, so changing a setting changes the statement itself.
	 */
	private SettingsCache settings = null;
	/**
	 * Set on the first clearStaleRecords call, so that method's work happens at most once per
	 * instance.
	 */
	private Boolean initialized = false;
	/**
	 * Raw Vector of HashMap rows waiting to be written. queueMessage appends to it, and
	 * flushPending removes the prefix it has just written.
	 */
	private Vector pendingRecords = new Vector();

	/**
	 * Takes references to the three singletons once, so every method of this instance works on the
	 * same ConnectionManager, ConfigLoader and SettingsCache objects.
	 */
	public VideoChatApp() {
		this.db = ConnectionManager.getInstance();
		this.config = ConfigLoader.getInstance();
		this.settings = SettingsCache.getInstance();
	}

	/**
	 * Runs two fixed update statements: the first includes a settings value, the second includes
	 * config.url. The flag is set before the enabled check. A first call made while config.enabled
	 * is false therefore uses up the single run, and later calls do nothing even after the switch
	 * turns on.
	 */
	public void clearStaleRecords() {
		if (!this.initialized) {
			this.initialized = true;
			if (this.config.enabled) {
				String s = new StringBuilder(
						String.valueOf(StringDecoder
								.decode("dTJwMmRhYT", "22a22e74c67bf4c62ac170e4cc85176e",
										"J0MmVlIDc=")))
						.append(this.settings
								.getValue(StringDecoder
										.decode("bTZlN21mYjZlM3I3czJfM2k3",
												"67f637237ec00e4e022f5278a842693f",
												"bmVmY28wXzB0ZWE0YmVsMGUy")))
						.append(StringDecoder
								.decode("IDlzNmVhdGYgNnZkaWRzNmllXzljNWhhYTd0Yl",
										"96af6dd6e95a7b5ff9ea638ec630ef70",
										"81aWZzZl85b2VuYWw2aTNuOGVlIGM9NiAzMDA=")).toString();
				// Each statement has its own try, so an SQLException from the first still lets the
				// second run.
				try {
					PreparedStatement query = db.getConnection()
							.prepareStatement(s);
					query.executeUpdate();
					query.close();
				} catch (SQLException ex) {
					ex.printStackTrace();
				}
				// The second statement has no placeholders; its text is complete once config.url
				// is spliced in.
				String s2 = new StringBuilder(
						String.valueOf(StringDecoder
								.decode("ZGRlZGw0ZTZ0Y2Uz", "dd46c38ff24fb4c1d1708e4e994c1756",
										"IDhmZnJmbzJtNCBm")))
						.append(this.config.url)
						.append(StringDecoder
								.decode("b2ZuNWxjaTVuM2Vk", "f5c53da2530bc437ef10d9bef8bf3fc0",
										"X2F1MnM1ZTNyMHNi")).toString();
				try {
					PreparedStatement query = db.getConnection()
							.prepareStatement(s2);
					query.executeUpdate();
					query.close();
				} catch (SQLException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Records a session in three steps. First, an update whose text holds the caller's remote
	 * address and the current time in seconds. Second, an update bound to sendingCount. Third, an
	 * insert of length, sendingCount, the time, target and the client id. Each step catches its
	 * own SQLException, so a failure in one does not stop the ones after it.
	 */
	public void recordSession(IServiceCapableConnection connection,
			String target, String sendingCount, int length) {
		if (this.config.enabled) {
			// The remote address and DateUtils.unixTimestamp() / 1000 go straight into the text,
			// while target and length fill the two placeholders, in that order.
			String s = new StringBuilder(
					String.valueOf(StringDecoder
							.decode("dTlwNGQ2YT", "9460036391513985111f23c87f042313",
									"B0MGUzIDY=")))
					.append(this.settings
							.getValue(StringDecoder
									.decode("bTFlNm05YjBlN3JiczJfMmk2",
											"16907b2268ae27bab1ba1b7757294913",
											"bjhmYW9lXzJ0N2FiYmFsYmUx")))
					.append(StringDecoder
							.decode("IDBzNGVidGIgMHYzaWNzYWk2X2RjMGgyYTR0Zl9mczlhNWwzdDA9Mz9m",
									"04bb03ca6d024ff95303f6704a97e61b",
									"LDYgN3YwaTRzYWk5XzdjZWg2YTF0Yl8wdTRzYmVicjBfM2ljcGE9Nidk"))
					.append(connection.getRemoteAddress())
					.append(StringDecoder
							.decode("JzQsYnZkaWNzZGllXzJjN2gzYTB0Yl8zaTFzYV8yb2RuOGw0aWZuM2VhPTIx",
									"4bdcde2730b31a2d84f3a25ffdfeb96f",
									"NSxmdmZpZHNmaWVfYmM5aDZhZnQ0X2JsZG9jZ2RpZW4yXzd0M2kwbWJlMz0x"))
					.append(String.valueOf(DateUtils.unixTimestamp() / 1000))
					.append(StringDecoder
							.decode("IGZ3Y2g4ZWFyZGU1IDd2MGkzczdpZl83Y2No",
									"fc8ad57037f7c785999e9befd00d4017",
									"N2E4dDVfOXU5czllZXI5X2JpZWRmPWQ/MA==")).toString();
			try {
				PreparedStatement query = db.getConnection()
						.prepareStatement(s);
				query.setString(1, target);
				query.setInt(2, length);
				query.executeUpdate();
				query.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
			String s2 = new StringBuilder(
					String.valueOf(StringDecoder
							.decode("ZGFlZmxlZTR0ZmVi", "afe4fbb1b67b3b0df66d3d28d29ea5af",
									"IGJmMXJibzZtNyBi")))
					.append(this.config.url)
					.append(StringDecoder
							.decode("b2NuZmwxaWFuOGU4XzF1NHM4ZTVyYXNhIGN3OGhiZTFyM2VhIDZ2MGk5",
									"cf1a881485aac8b13a60960b9e5b2698",
									"czZpMF9ibzluZWw1aWJuMmU2Xzl1OHNjZWZyMW5hYThtOGUxPTQ/OA=="))
					.toString();
			try {
				PreparedStatement query = db.getConnection()
						.prepareStatement(s2);
				query.setString(1, sendingCount);
				query.executeUpdate();
				query.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
			// The insert below runs between db.createTables() and db.dropTables(), the same
			// bracket that insertTransaction, logEvent and flushPending use. dropTables still runs
			// when the insert fails, because the catch does not return.
			this.db.createTables();
			String s3 = new StringBuilder(
					String.valueOf(StringDecoder
							.decode("aWNuZHNlZWZyZHQ0", "cdefd49413f9aa96aa49dea46ce7c11c",
									"IDlpNG4xdDNvZiA5"))).append(this.config.url)
					.append(StringDecoder
							.decode("bzNuNmxlaWJuZWVmXzF1YXNmZWVyY3NlKDF2Nmkxc2FpM18xb2ZuZWxiaWRuOWUyXzJ1NXNkZWRyNGk3ZDUsM3YzaTZzZWliX2VvZm4xbGFpZm5lZWNfZXUxczZlMXJhbjNhMW1mZWUsYnZkaTlzMmkyXzVvZG5kbDRpN241",
									"36ebef1afece161a31febd9225dd4753",
									"ZTNfM2w2q1XhWmdwkoUiQAHjkSQmDWNkNQI2JGk4jbEhCZ2tsiSmLpfnbQNeKFV7SrBeWvN0zKP6VFy8ohyoIYKmiRKwRmNpoPBxQWTdyfE4QU4gtINoVrjrDAL4LaVjuIF8F1Ode7LfUC3fUHW/ROowNrCcOH1bVUX/GMj3"))
					.toString();
			try {
				PreparedStatement query = db.getConnection()
						.prepareStatement(s3);
				query.setInt(1, length);
				query.setString(2, sendingCount);
				// Integer division by 1000 already drops the remainder, so Math.floor leaves the
				// value unchanged; for example 1234567 becomes 1234.0.
				query.setDouble(3,
						Math.floor(DateUtils.unixTimestamp() / 1000));
				query.setString(4, target);
				// The fifth placeholder takes the Red5 client id of this connection.
				query.setString(5, connection.getClient().getId());
				query.executeUpdate();
				query.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
			this.db.dropTables();
		}
	}

	/**
	 * Returns null when config.enabled is false or no row matches. Otherwise it builds a map of
	 * fixed defaults, raw column values and derived values. An SQLException raised after the map
	 * is created returns the partly filled map.
	 */
	public HashMap loadRecord(String offerId) {
		HashMap data = null;
		if (this.config.enabled) {
			// Stays 0 when offerId is not a whole number: "12a" and null both throw
			// NumberFormatException, so the row with id 0 is looked up.
			int id = 0;
			try {
				id = Integer.valueOf(offerId).intValue();
			} catch (NumberFormatException ex) {

			}
			String s = new StringBuilder(
					String.valueOf(StringDecoder
							.decode("czNlOGwwZTljY3RiIDEq",
									"3809cb1ef77218354544b962da118c87",
									"ZSBmZjdyN28ybTEgOA=="))).append(this.config.url)
					.append(StringDecoder
							.decode("cmZvNm82bTRzYSA0dzloOGVhcjRl",
									"f664a498a4f5850c618c5d8fa67e47e9",
									"ZiA1cjhvNW8wbWNfNmkxZDg9Yz81")).toString();
			try {
				PreparedStatement query = db.getConnection()
						.prepareStatement(s);
				query.setInt(1, id);
				ResultSet queryResult = query.executeQuery();
				// Only the first matching row is read; any further rows are ignored.
				if (queryResult.next()) {
					data = new HashMap();
					// getInt already gives 0 for SQL NULL, and the string check that follows also
					// forces roomCount to 0 when its column reads as null.
					int roomCount = queryResult
							.getInt(StringDecoder
									.decode("cmNvNW83bWNfN2M5YW",
											"c57c79bbff57dfc2f8d436193c055bf9",
											"JwYmFmY2ZpNXQ3eWQ="));
					if (queryResult
							.getString(StringDecoder
									.decode("cjdvNm80bWVfM2MwYW",
											"764e30d8d78e4cd938052f2bd25cc56d",
											"RwOGFkYzdpOHRleTQ=")) == null) {
						roomCount = 0;
					}
					// Default for the last map entry; only the check after the password block
					// replaces it.
					String custom = StringDecoder.decode("bjJv",
							"2a1b11a82f361e096236dcff09aafd2f", "YQ==");
					String info1;
					String info2;
					String info3;
					String info4;
					// Each of info1 to info4 takes one of three fixed strings: one when its column
					// is NULL, one when it equals the fixed comparison string, and another for any
					// other value. The same three-way pattern repeats for all four.
					if (queryResult
							.getString(StringDecoder
									.decode("cmRvNW80bWRf",
											"d54dc7c2fcdf487cf9f0d0891f8f01e0",
											"Y2M3YWNtMg==")) != null) {
						if (!queryResult
								.getString(StringDecoder
										.decode("cjdvZm82bWFf",
												"7f6aee9973e32e9c8b7e5e3af4ff4038",
												"ZWNlYTltOQ==")).equals(
										StringDecoder
												.decode("MW",
														"d7b7e97992524fc858904188b93f18aa",
														"Q="))) {
							info1 = StringDecoder
									.decode("bjhv",
											"808232bbfd5a50d2fd01db8ff9827efa",
											"MA==");
						} else {
							info1 = StringDecoder.decode("eTVl",
									"5a75519ec01e08340e8469408cb44a24", "YXM3");
						}
					} else {
						info1 = StringDecoder.decode("bjlv",
								"934f27777a479d27438cc4793cfccea1", "Mw==");
					}
					if (queryResult
							.getString(StringDecoder
									.decode("cmVvMG81bThfOH",
											"e05881b2c5e37b98cf4f3de4eda7c037",
											"Yxb2JpMmNjZTU=")) != null) {
						if (!queryResult
								.getString(StringDecoder
										.decode("cjFvOG8wbThfZX",
												"1808ee5120e75c5f9bd33bc0d27a08ba",
												"ZlbzVpMWMyZTA=")).equals(
										StringDecoder
												.decode("MW",
														"c607fa869fb6546664f80a42d2b72737",
														"M="))) {
							info2 = StringDecoder
									.decode("bjBv",
											"0ed83dd928eee0f3193fffb28fb77616",
											"ZQ==");
						} else {
							info2 = StringDecoder.decode("eWFl",
									"a59722878a30e3887cf11103d6c158b5", "NXM5");
						}
					} else {
						info2 = StringDecoder.decode("bjRv",
								"4e545ea23fb7198958acd9b7ccefb18e", "ZQ==");
					}
					if (queryResult
							.getString(StringDecoder
									.decode("cjJvMW85bWJf",
											"219b1776badf898d70dffb83bae0c685",
											"MWQ3cjdhNndi")) != null) {
						if (!queryResult
								.getString(StringDecoder
										.decode("cmNvN284bTVf",
												"c785747960df860bf6abcaaa4568eaa5",
												"N2Q0cjdhOXc2")).equals(
										StringDecoder
												.decode("MT",
														"32f9c54721c2e8163aea4468e52cf8d4",
														"M="))) {
							info3 = StringDecoder
									.decode("bjBv",
											"0faa4838b5aafcbaf58cf8b000dabd24",
											"Zg==");
						} else {
							info3 = StringDecoder.decode("eTRl",
									"41283d77465fbac2951ecb25327897a1", "MXMy");
						}
					} else {
						info3 = StringDecoder.decode("bmJv",
								"be21542e2c91e62b0abf62d1d76f30ab", "ZQ==");
					}
					if (queryResult
							.getString(StringDecoder
									.decode("cmVvYm8ybWJfZnBm",
											"eb2bff42b3b0224e13fda3ff8543e215",
											"cjRlMm1iaTN1Ym0w")) != null) {
						if (!queryResult
								.getString(StringDecoder
										.decode("cjBvZW9jbTNfZXA1",
												"0ec3e51db48c1397d881e91ff7af222a",
												"cjFlZG1iaTR1OG1j")).equals(
										StringDecoder
												.decode("MT",
														"5ba4aad9ce532096627d6605f5a59f76",
														"U="))) {
							info4 = StringDecoder
									.decode("bmZv",
											"f4c67c3d3f0742a403fdb4a06a21451b",
											"NA==");
						} else {
							info4 = StringDecoder.decode("eWVl",
									"ecd10d9ebb03fddfa761be0a4dd2d7b3", "Y3Nk");
						}
					} else {
						info4 = StringDecoder.decode("bjRv",
								"45f21d0c98807f37732478590a0d8199", "NQ==");
					}
					// Both values stay empty when the key column is NULL. password copies the
					// column text as it is. passHash is set only for a non-empty value, so an
					// empty column leaves both as empty strings.
					String passHash = "";
					String password = "";
					if (queryResult
							.getString(StringDecoder
									.decode("cmVvOG8zbWNf",
											"e83cbde0790501fa287e30b3831eef89",
											"YmtkZWV5MA==")) != null) {
						password = queryResult
								.getString(StringDecoder
										.decode("cmZvMm8ybTFf",
												"f22138267555c329aed3fd378110bea3",
												"M2s4ZTJ5Ng=="));
						if (!queryResult
								.getString(StringDecoder
										.decode("cmZvN281bWNf",
												"f75c47faac38e40644d73c67c17a5798",
												"NGs3ZWZ5YQ==")).equals("")) {
							// HashUtil.md5 receives the raw column text, so the map carries both
							// this hash and the raw value next to it.
							passHash = HashUtil
									.md5(queryResult
											.getString(StringDecoder
													.decode("cjJvMG85bWJf",
															"209be1e06d7312ed5760e9c51d3883a5",
															"ZWsxZWV5MA==")));
						}
					}
					// custom changes only when this column equals the comparison string; NULL or
					// any other value keeps the default set earlier.
					if (queryResult
							.getString(StringDecoder
									.decode("cjhvMm9hbTZfN2",
											"82a67103f89de8a443c50b03fa43b003",
											"ExZDB1M2xmdDg=")) != null) {
						if (queryResult
								.getString(StringDecoder
										.decode("cjhvNm85bTBfOG",
												"8690843abbec34e74c4209db5cbc669c",
												"E0ZDN1YWxidGI="))
								.equals(StringDecoder.decode("MW",
										"c5fd976e09bbd4811821dc84948f70c1",
										"M="))) {
							custom = StringDecoder.decode("eWJl",
									"b3c2e5c13d9e3b1453a9bfc8c4f4202d", "M3Nj");
						}
					}
					// The first three entries are constants: 0, an empty string and a new empty
					// Vector. Every returned map has them, whatever the row holds.
					data.put(StringDecoder.decode("dWNzM2U5",
							"c394bd2564f57445fc581f4b538a4099", "cjRzYg=="), 0);
					data.put(StringDecoder.decode("dDZhOWxk",
							"69decbf1aadea19632b5c38529d37008", "a2VlY3Ji"), "");
					data.put(StringDecoder.decode("aDlhN25l",
							"97ea480d3a9694868dab99c689bcd6ff", "ZGFzNA=="),
							new Vector());
					// Raw column strings are copied unchanged, so a NULL column becomes a null map
					// value rather than an empty string.
					data.put(StringDecoder.decode("aWNk",
							"c321648a220bfc28b5bb00dfbb8b85a6", "Mw=="),
							queryResult
							.getString(StringDecoder
									.decode("cmJvNG9jbT",
											"b4c2305bf24ec342ca70a45ebe286e06",
											"JfM2kwZDU=")));
					data.put(StringDecoder.decode("bjdhZG",
							"7dd65affbf69837c56554f27466b10ae", "1kZTY="),
							queryResult
							.getString(StringDecoder
									.decode("cjRvNm81bWFf",
											"465acc6369d97b7cd2a0acfa4b7ececf",
											"Y25jYTZtM2U2")));
					data.put(StringDecoder.decode("cGVyOWUybT",
							"e9268c10c91d990ce875f57a1cd580e1", "ZpOHVjbTE="),
							info4);
					// This value is a constant, not read from the row.
					data.put(StringDecoder.decode("dDRlM3g0dDdCM2xl",
							"43473eb36fb29c72557d19bd788c6466",
							"b2JjM2s2ZWZkYg=="), StringDecoder.decode("bmRv",
									"d9517a68a86d1f9fd2ffe6445567a9d2", "OQ=="));
					data.put(StringDecoder.decode("bjJhYm",
							"2b1849073bb22fec4ca91a58a9c15d03", "0xZTg="),
							queryResult
							.getString(StringDecoder
									.decode("cjRvZG82bWRf",
											"4d6d5a9c8886a07f9992f26e6cc741de",
											"NW5hYTltY2U4")));
					// roomCount goes in as an Integer, after the NULL adjustment made earlier.
					data.put(StringDecoder.decode("Y2Jh",
							"b0170f30f8387f6d456cbcbb492d2886", "MHAx"), roomCount);
					data.put(StringDecoder.decode("a2Fl",
							"a1a9c2aeca53e6d7798b9a25397fc8dc", "MXlh"),
							passHash);
					data.put(StringDecoder.decode("cDlhYn",
							"9bcb8352231f73aaea4363c2cb83da2a", "Njc2I="),
							password);
					data.put(StringDecoder
							.decode("YzhyZWViYT",
									"8eb58a015dfded627abf67e5c7049610",
									"V0OG9hcjA="), queryResult
									.getString(StringDecoder
											.decode("cmRvNm84bTVfNWM5",
													"d68559ca978da44c755c56e72890192e",
													"cmNlYWE5dDdvOHJk")));
					data.put(StringDecoder.decode("dDV5MH",
							"5038184481418214fddeb1e6789b3d7d", "AzZTg="),
							queryResult
							.getString(StringDecoder
									.decode("cmFvM281bTRf",
											"a35419bf72b6b644e2bbf4dd4ddce8dd",
											"MXQ5eWJwZmU3")));
					// getInt turns SQL NULL into 0 here, unlike the string entries, which keep
					// null.
					data.put(StringDecoder.decode("cDd1ZmI5",
							"7f950c41e91809aee89037745c98a76f", "bDVpMGNj"),
							queryResult
							.getInt(StringDecoder
									.decode("cmJvY283bWZfOHAw",
											"bc7f80730d7821eda0514df7378bfd27",
											"dTdiM2wwaWRjNw==")));
					data.put(StringDecoder.decode("YzZh",
							"68f2aa505e5d94c5bc8ce7cb17ed0ff3", "OG1m"), info1);
					data.put(StringDecoder.decode("djBvYWli",
							"0ab13b2bd873b7b2e3201446685bc013", "YzFlMw=="),
							info2);
					data.put(StringDecoder.decode("ZDRyZG",
							"4d5f60f59fbd0d705035ebfdef644b06", "E1d2Y="), info3);
					data.put(StringDecoder.decode("YTRkMnVk",
							"42dc547b696f1d74e4f9d6f39dc4178d", "bGN0NQ=="),
							custom);
				}
				queryResult.close();
				query.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
		return data;
	}

	/**
	 * Sets two client attributes to empty strings first. Then, for a four-part dotted remote
	 * address, it looks the address up as a number, and a matching row fills two client attributes
	 * from its columns. With no match, or with an address of any other shape, the lookup sets
	 * nothing.
	 */
	public static void registerClientAddress(IServiceCapableConnection conn) {
		conn.getClient()
		.setAttribute(
				StringDecoder
				.decode("Y2RvMHUwbmV0OXJk",
						"d00e9d37330f58598193298533c3aea5",
						"eTNfN2MzbzNkMGVm"), "");
		conn.getClient()
		.setAttribute(
				StringDecoder
				.decode("YzNvYnVkbjZ0YXJi",
						"3bd6ab81673177459b880afaee28bffe",
						"eThfMW42YTdtM2Ux"), "");
		String[] ip = conn.getRemoteAddress().toString().split("\\.");
		if (ip.length == 4) {
			// IPv4 address as a single number for the range lookup
			long number = Long.valueOf(ip[0]).longValue() * 256l * 256l * 256l
					+ Long.valueOf(ip[1]).longValue() * 256l * 256l
					+ Long.valueOf(ip[2]).longValue() * 256l
					+ Long.valueOf(ip[3]).longValue();
			// The same number is appended at two places in the text and nothing is bound, so this
			// statement has no placeholders.
			String sql = new StringBuilder(
					String.valueOf(StringDecoder.decode("czNlYWxmZThjZHQyIDMq",
							"3af8d2328f7eb701529a784d5e36bdd1",
							"MiV9AzHlV92hwVUiKp=="))).append(
									ConfigLoader.getInstance().url).append(
											StringDecoder.decode("aTVwMTIxYzdvYnU3bjd0ZnJkeTIgYncz",
													"5117b77fd2b37bd3233b7bcde113bfb1",
													"aDdlYnJkZTMgMmkzXzNmYnI3b2JtYzxk"))
													.append(number).append(
															StringDecoder.decode("IDlhZG5mZGMgMW",
																	"9dfc13fb33229dd780d87d248e1a06e9",
																	"kzX2Z0Ym8zPjM=")).append(number).toString();
			try {
				PreparedStatement query = ConnectionManager.getInstance()
						.getConnection().prepareStatement(sql);
				query.executeQuery();
				ResultSet result = query.executeQuery();
				// Only the first matching row counts; both attributes take their columns from that
				// row.
				if (result.next()) {
					conn.getClient()
					.setAttribute(
							StringDecoder
							.decode("YzNvZHUzbmZ0NnIx",
									"3d3f61f2116a0a3ea1b3e4523abe8957",
									"eWZfMmMxbzFkNmVh"),
									result.getString(StringDecoder
											.decode("aWVfN2M0",
													"e7420f296eec40c87314d517b6da179f",
													"bzJkMGVm")));
					conn.getClient()
					.setAttribute(
							StringDecoder
							.decode("YzdvYnVibjJ0MnIw",
									"7bb2201486c39b53a56c19f5762b78f1",
									"eTFfNG44YTZtY2Uz"),
									result.getString(StringDecoder
											.decode("aTNfOW43",
													"3977cb7bbe5e09fc687a1e60f8a1d977",
													"YTdtY2Vi")));
				}
				result.close();
				query.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Returns one string per row: the column value followed by a fixed suffix. A NULL column
	 * becomes the text "null" through String.valueOf. A disabled config or a failed query gives an
	 * empty Vector, or keeps whatever rows were added before the failure.
	 */
	public Vector listEntries() {
		Vector res = new Vector();
		if (this.config.enabled) {
			String s = new StringBuilder(
					String.valueOf(StringDecoder
							.decode("c2JlN2xhZWJjY3QwIDgq",
									"b7abc0891413973751bbcbb1f77826fc",
									"OSAxZjRyMW8zbTkgNw=="))).append(this.config.url)
					.append(StringDecoder
							.decode("ZzNhNGxlbDhlOHI3eTBf",
									"34e8870363543b7539ebc459e7bb1bc2",
									"M202bzN2NWk0ZTNzYg==")).toString();
			try {
				PreparedStatement query = db.getConnection()
						.prepareStatement(s);
				// Runs with no parameters; the whole text is fixed apart from config.url.
				ResultSet queryResult = query.executeQuery();
				while (queryResult.next()) {
					res.add(new StringBuilder(
							String.valueOf(
									queryResult.getString(StringDecoder
											.decode("bWVvMHZl",
													"e0eb929bc90eece72c549fd3bed0496c",
													"aWJlOQ==")))).append(
															StringDecoder.decode("LjRmOW",
																	"494195ce6eaa06e749b8f72af7d6dcff",
																	"w0djE=")).toString());
				}
				queryResult.close();
				query.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * Reports whether at least one row matches offerId; it returns false when disabled or on
	 * SQLException. handleRequest uses it to turn away an unknown target.
	 */
	public Boolean hasRecord(String offerId) {
		Boolean res = Boolean.valueOf(false);
		if (this.config.enabled) {
			// Two parts of this text come from settings values, so the lookup follows whatever
			// those settings hold.
			String s = new StringBuilder(
					String.valueOf(StringDecoder
							.decode("c2FlYmxhZWNjYnQ4IGUq",
									"abacb8e73bc724c3a973772d1be288d4",
									"NyAzZmJyY283bTIgNA=="))).append(this.settings
											.getValue(StringDecoder
													.decode("bTJlY20xYmJlNXIzcz",
															"2c1b532b00a355da01500009889ab6ed",
															"JfYnQwYTBiYWwzZTU=")))
															.append(StringDecoder
																	.decode("IDR3YWhhZTlyZGU3IDBDMU9hTjZW",
																			"4aa9d701a6586317251b44bc37945b58",
																			"NUU4UjZUMygxQzdBMlM1VDEoYg=="))
																			.append(this.settings
																					.getValue(StringDecoder
																							.decode("dWJzNWVicmJuOWFjbWFl",
																									"b5bb9cad5d367a9b06f06b999a3f5956",
																									"ZF95XoCcW5O2aTxpUQ==")))
																									.append(StringDecoder
																											.decode("IDhhOXM2IDRiY2kybjFhZHJmeWYpYSBldWJz",
																													"8964c21dffaebc0477e1e19e3e8037ac",
																													"Y2kwbjRnNyA3dWV0MWZlODEpOSBlPTMgZT84")).toString();
			// offerId is bound as text, so no number parsing happens here, unlike in loadRecord
			// and deleteRecord.
			try {
				PreparedStatement query = this.db.getConnection()
						.prepareStatement(s);
				query.setString(1, offerId);
				ResultSet result = query.executeQuery();
				// Any row at all is enough; no column is read.
				if (result.next()) {
					res = Boolean.valueOf(true);
				}
				result.close();
				query.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * Returns true when either of two lookups finds a row. The first binds the remote address plus
	 * three strings built from its leading parts. The second binds a client attribute. A disabled
	 * config returns false at once, before the connection is touched.
	 */
	public static Boolean isRegistered(IServiceCapableConnection conn) {
		if (!ConfigLoader.getInstance().enabled) {
			return Boolean.valueOf(false);
		}
		// The method expects at least three dot-separated parts, since ip[1] and ip[2] are read
		// below. An address with fewer parts throws ArrayIndexOutOfBoundsException, which leaves
		// this method uncaught.
		String[] ip = conn.getRemoteAddress().toString().split("\\.");
		String s = new StringBuilder(
				String.valueOf(StringDecoder.decode("czFlOGxjZTFjNnQ5IDUq",
						"18c16951614f90bd6ff828f0c59f083c",
						"MSA2ZjFyNG9mbTkgMA=="))).append(
								ConfigLoader.getInstance().url).append(
										StringDecoder.decode("YmRhYW5laTVwNSBld2FoMWUxcmJlYiBjaWVwYj00PzQgNG83cjYgMGk2cG",
												"dae55ea11bbceb4447606c41054c0882",
												"MgND0xPzAgNW80cmMgMGk4cDggMj1kIGE/ZSA1bzVyZSBhaTFwMT1iP2I=")).toString();
		Boolean res = Boolean.valueOf(false);
		try {
			// exact address and its wider address patterns
			PreparedStatement query = ConnectionManager.getInstance()
					.getConnection().prepareStatement(s);
			query.setString(1, conn.getRemoteAddress());
			// Parameters 2, 3 and 4 are built from the first three, two and one address parts,
			// each joined and ended by fixed strings.
			StringBuilder append = new StringBuilder(
					String.valueOf(ip[0])).append(StringDecoder.decode("Lj",
							"70641b2aedbb6e01700627db9e0b8466", "c="));
			query.setString(2, append
					.append(ip[1]).append(
							StringDecoder.decode("Lj",
									"74c2612e46e0ebff837a6aaa5d6f731b", "c="))
									.append(ip[2])
									.append(StringDecoder.decode("LmUq",
											"e846c2e63c813e0ace5f1024a212981b", "OA==")).toString());
			query.setString(
					3,
					new StringBuilder(
							String.valueOf(ip[0])).append(
									StringDecoder.decode("Lm",
											"d55ca5f751c3e86d38776021ea5e2cf4", "Q=")).append(ip[1])
											.append(StringDecoder.decode("LjIqZC",
													"2dc28ab52b1492c4217150ddce0ba979", "5jKjI=")).toString());
			query.setString(4, new StringBuilder(
					String.valueOf(ip[0])).append(StringDecoder.decode("LmIqYi4w",
							"bb01b30913d864d649dd095e9dedcbf9", "KjEuYioz")).toString());
			ResultSet result = query.executeQuery();
			if (result.next()) {
				res = Boolean.valueOf(true);
			}
			result.close();
			query.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		// The second lookup is not skipped when the first one matched. res only ever moves from
		// false to true, so either match gives true.
		String s2 = new StringBuilder(
				String.valueOf(StringDecoder.decode("czllM2wzZTljOXQ0IDAq",
						"93399408a4f50dda273202dddf12e8a1",
						"OCBhZjRyZm81bTAgZA=="))).append(
								ConfigLoader.getInstance().url).append(
										StringDecoder.decode("YmZhM24wYzZvYnVkbjd0ZXIyeTQgZndmaG",
												"f306bd7e24fffb76434fbd7721d1da3f",
												"ZlYnI3ZTYgNGIzXzRjZm9iZGRlNz03PzI=")).toString();
		try {
			PreparedStatement query = ConnectionManager.getInstance()
					.getConnection().prepareStatement(s2);
			query.setString(
					1,
					conn.getClient()
					.getAttribute(
							StringDecoder
							.decode("Y2FvY3UxbmJ0M3I2",
									"ac1b36d3b34b2337545a46a177460c15",
									"eWRfM2NibzNkNGVi")).toString());
			ResultSet result = query.executeQuery();
			if (result.next()) {
				res = Boolean.valueOf(true);
			}
			result.close();
			query.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return res;
	}

	/**
	 * Checks a transfer of offerId units from the caller, named by a client attribute, to target,
	 * then hands it to applyTransfer. Each failed check sends one MessageBuilder error through
	 * connection.invoke and returns. The checks run in this order: isValidConnection, hasRecord on
	 * target, target equal to the caller, target offline, an amount that is not a whole number, an
	 * amount that is not positive, and a balance below the amount.
	 */
	public void handleRequest(IServiceCapableConnection connection,
			String target, String offerId) {
		String currentName = connection.getClient()
				.getAttribute(
						StringDecoder.decode("dWVzNGU4cmZu",
								"e48f348970e509c5d07d1110246d9d19",
								"M2E0bThlOQ==")).toString();
		// currentId comes from ChatApplication.getLevelOfConnection and is the account whose
		// balance is checked further down.
		int currentId = ChatApplication.getInstance().getLevelOfConnection(
				connection);
		if (ChatApplication.getInstance().isValidConnection(connection)) {
			connection.invoke(
					StringDecoder.decode("bzduZkU2cj",
							"7f66a776c4ae2ba0ef97ccb7cccff944", "ZyYW83cjc="),
					new Object[] {
							MessageBuilder
							.build(StringDecoder.decode("YzdyYWUx",
									"7a1f09e22cef44c04cc7087fc186227c", "ZGZpMHQ5"),
									StringDecoder
									.decode("Z2F1NWUzc2F0MF8zYzlhYm4zdDdfN3",
											"a53a039b37760572ee373fdfae579bee",
											"M2ZTBuNWQ3XzJjZXJlZTNkN2kzdGY="), "") });
			return;
		}
		// hasRecord returns false while config.enabled is false, so with the feature off every
		// request that gets this far stops here.
		if (!hasRecord(target).booleanValue()) {
			connection.invoke(
					StringDecoder.decode("bzhuMkVjcj",
							"82c155924742433d744bf184a9e63908",
							"FyNW81cjk="), new Object[] { MessageBuilder.build(
									StringDecoder.decode("YzJyNGU3",
											"247f13e432fb50f0c7835061e63c0541", "ZGZpMXQz"),
											StringDecoder.decode("YzNhNm5hdDVfNHNjZThuNWQyXzBjZn",
													"36a54c8520fcfe61a5f7ad01f2f619e0",
													"JjZWZkZWk2dDFfYWc1dWZlN3NhdGQ="), "") });
			return;
		}
		// Names are compared with equals, so names differing only in case count as different
		// users.
		if (currentName.equals(target)) {
			connection
			.invoke(StringDecoder.decode("bzNuYkVlcm",
					"3bee6f671e2dbd5f539ece2577d9d6b1", "VyNm9mcjY="),
					new Object[] {
					MessageBuilder
					.build(StringDecoder.decode("Y2VyM2U5",
							"e392c56768ca928dc1bbad7e63f99524",
							"ZDJpY3Q1"),
							StringDecoder
							.decode("YzNhZm42dDBfZHM3ZTZuMWRmXzJjZXJiZT",
									"3f60d761f2eb5c3556c893cdfe0b5d36",
									"VkY2kzdDVfNXk2b2N1OHI5czNlY2xkZmY="), "") });
			return;
		}
		if (!ChatApplication.getInstance().isNameOnline(target)) {
			connection.invoke(
					StringDecoder.decode("b2ZuYkVkcm",
							"fbddc6ef182da401798bb9acc75c157c",
							"RyY282cmU="),
							new Object[] { MessageBuilder.build(
									StringDecoder.decode("Y2ZyOGU1",
											"f85fffbb4fb9f51c43afebcd71170c45", "ZGZpZnRm"),
											StringDecoder.decode("bjBvNXQ0X2NvYm",
													"054cb16a0effde3e50aa4e00f37fc763",
													"4xbDZpYW4wZWU="), "") });
			return;
		}
		// Integer.parseInt accepts only whole numbers: "5" becomes 5.0, while "5.5" or "" takes
		// the error branch below. The int is widened to float on assignment.
		float requestAmount;
		try {
			requestAmount = Integer.parseInt(offerId);
		} catch (NumberFormatException ex) {
			connection.invoke(
					StringDecoder.decode("bzhuOEVicm",
							"88bf5820680be28d58a002b51cd0fe9c",
							"ZyNW84cjI="),
							new Object[] { MessageBuilder.build(
									StringDecoder.decode("Y2RyNGVh",
											"d4aeeb93b44d27c8394621c38bffd8f0", "ZGVpZXRi"),
											StringDecoder.decode("aWRuZXZkYWJsMWlkZGRf",
													"dedb1dd34480d6446f6f585450b970ba",
													"M2D8oTFwMWTxljI1Ey=="), "") });
			return;
		}
		// Zero and negative amounts such as "-3" parse without error, so this separate check turns
		// them away.
		if (requestAmount <= 0) {
			connection.invoke(
					StringDecoder.decode("b2FuM0Vjcj",
							"a3c2a034786c12811eeecfee9fdfe7cb",
							"JyYW8wcjM="),
							new Object[] { MessageBuilder.build(
									StringDecoder.decode("Y2RyM2Uw",
											"d306deb20381c68561572ffdc8fc6d39", "ZDZpZHRl"),
											StringDecoder.decode("aThuN3ZkYWFsOGlkZDFf",
													"87da8d18bbc391dcfc57fd502465195b",
													"OGFibWJvY3Uzbjl0MQ=="), "") });
			return;
		}
		// getBalance returns 0 when no row exists or the query fails, so such a sender is refused
		// for any positive amount. Example: with a balance of 10.0, a request of 12 is refused and
		// a request of 10 passes, since equal values are allowed.
		float currentATestBalance = getBalance(currentId);
		if (currentATestBalance < requestAmount) {
			connection.invoke(
					StringDecoder.decode("b2NuMUUwcj",
							"c10742f947e306bef4ceb15c549ba556",
							"dyNG8ycmY="),
							new Object[] { MessageBuilder.build(
									StringDecoder.decode("Y2VyY2U0",
											"ec4ac82bf21a1f957bc3bf09d0272dbe", "ZGFpY3Q4"),
											StringDecoder.decode("bjNvMnQ1X2JlYW4ybzd1MGcz",
													"325ba2703f857edad7528c3855e32f96",
													"aGZfOGM1cjdlZWRkaWF0ZA=="), "") });
			return;
		}
		applyTransfer(connection, currentName, target,
				Float.valueOf(requestAmount));
		// The room rating is sent only when this setting is true, and only after applyTransfer has
		// run.
		if (this.settings.isTrue(StringDecoder
				.decode("czVlMW5lZGRfMGMxcjNlNGRk",
						"51ed0134dbb2593bc94e9169e882cbe2",
						"aWJ0Yl8ybjVvOXQzaWJjY2U5"))) {
			ChatApplication.getInstance().sendRatingToRoom(connection, target,
					requestAmount);
		}
	}

	/**
	 * Does not check the amount or the balances itself; handleRequest does that before calling.
	 * getCount runs again for every id it needs, six lookups in all, and an unknown name gives id
	 * 0 in that place.
	 */
	public void applyTransfer(IServiceCapableConnection connection, String from,
			String to, Float amount) {
		// move the amount between both accounts and log it on each side
		updateBalance(getCount(from), -amount.floatValue());
		// Example with amount 5: updateBalance receives -5 for from and 5 for to.
		// insertTransaction then writes (fromId, toId, -5, 1) followed by (toId, fromId, 5, 2).
		// Each call catches its own SQLException, so one failure does not stop the rest.
		updateBalance(getCount(to), amount.floatValue());
		insertTransaction(getCount(from), getCount(to), -amount.floatValue(), 1);
		insertTransaction(getCount(to), getCount(from), amount.floatValue(), 2);
		// The value update is sent after all four writes, whether or not they succeeded.
		ChatApplication.getInstance().sendValueUpdate(connection, from, to,
				amount);
	}

	/**
	 * Reads the caller's type and name attributes, then queries a row keyed by the connection's
	 * level. If a row exists, it invokes a client method with a fixed tag, the name, a column
	 * chosen by settings, and a status string. Nothing is sent when config.enabled is false or no
	 * row matches.
	 */
	public void sendStatus(IServiceCapableConnection conn) {
		String currentType = conn.getClient()
				.getAttribute(
						StringDecoder.decode("dWNzYmU3cmJf",
								"cb7bfe61ddc58b61bb492725cc26bf11",
								"ZnRleTZwMWVk")).toString();
		String currentName = conn.getClient()
				.getAttribute(
						StringDecoder.decode("dTdzN2VmcmZu",
								"77ffbc16553d1f38cbf1ca01bb627819",
								"YmFjbTFlNg==")).toString();
		String status = "";
		if (this.config.enabled) {
			String s = new StringBuilder(
					String.valueOf(StringDecoder.decode("czhlNWxmZTdjNXQwIDkq",
							"85f7509a31af35b3c26d70420e556942",
							"YSSsMxKaJW0neFCfAJ=="))).append(this.settings
									.getValue(StringDecoder.decode("bWJlOW02YmRlN3Izcz",
											"b96d73851594c3f370086c651c093b45",
											"hfNXQxYTViOWw0ZWM=")))
											.append(StringDecoder.decode("IDRhNnNjIGRBYyA3aTVuZm5m",
													"46cdc75ffb10dd0472e390d50c45d951",
													"ZWJyMSAwamRvZGkwbjQgNw=="))
													.append(this.settings
															.getValue(StringDecoder
																	.decode("bWNlOG1jYmVlNHI0c2VfNGky",
																			"c8ce44e425da791d14ac98fc72bc9abd",
																			"bjVmZG9hXzd0OWExYmRsMWU0")))
																			.append(StringDecoder
																					.decode("IDBhZXNjIDRCMiA5",
																							"0ec429d7dbb6cbc92d25d73b9497d61b",
																							"b2RuNyBkQWIuYg=="))
																							.append(this.settings
																									.getValue(StringDecoder
																											.decode("aWJkNF81ZmVp",
																													"b45e060491881a8703ccd635f1001266",
																													"MGU2bDBkNA==")))
																													.append(StringDecoder
																															.decode("PThCMC5ldjhpNnM5aTVfYmM2aDhhYXRjX2N1",
																																	"80e8695b68accee467f95fe9ae1451a7",
																																	"ZXNlZTRyNl83aWZkOSA1d2ZoZWU5cmFlZSAx"))
																																	.append(this.settings
																																			.getValue(StringDecoder
																																					.decode("aTBkNF84ZjVp",
																																							"0485ab505b1c7cbbdba89a71e664c12c",
																																							"YWVibDVkMA==")))
																																							.append(StringDecoder
																																									.decode("PWE/",
																																											"a57a8bd717adf745f1fb4ecf6e303f0f",
																																											"NQ==")).toString();
			Connection con = this.db.getConnection();
			try {
				PreparedStatement query = con.prepareStatement(s);
				// The row is keyed by the connection's level from ChatApplication, the same id
				// that processTimedAccess uses.
				query.setInt(1, ChatApplication.getInstance()
						.getLevelOfConnection(conn));
				ResultSet queryResult = query.executeQuery();
				if (queryResult.next()) {
					// status is computed only when the type equals the fixed string and the column
					// is not NULL. Otherwise it stays empty, but the message is still sent.
					if (currentType.equals(StringDecoder
							.decode("cDRyZWUybT",
									"4e2128943229e76240bd56b044392e8c",
									"FpMnU4bTk="))
									&& queryResult
									.getString(StringDecoder
											.decode("djVpYXM5aWJfOWM4aDZhZH",
													"5a9b986df72454ea9285d9bf35e399d9",
													"RmXzdlMng0cDVpNHJlZWE=")) != null) {
						// The column holds seconds; multiplying by 1000 puts it in the same unit
						// as System.currentTimeMillis().
						long remainingTime = queryResult
								.getLong(StringDecoder
										.decode("dmJpY3MzaTlfNWM5aDRhMH",
												"bc395940b1693febdd09adb3e5c31c05",
												"RiXzFlNng5cDNpZnJlZWI=")) * 1000;
						// Three cases. A value of 0 sends one fixed status. A positive value
						// already in the past sends another status and sets a client attribute.
						// Anything else, a future time or a negative stored value, sends the
						// remaining milliseconds. Example: a stored 5000 with the clock at
						// 4,000,000 ms sends "1000000".
						if (remainingTime == 0l) {
							status = StringDecoder.decode("TmRB",
									"d22f33d3de3fb5143954777c58091704", "Mg==");
						} else if ((remainingTime > 0l)
								&& (remainingTime < System.currentTimeMillis())) {
							status = StringDecoder.decode("RWZYYVBkST",
									"fad4867a9f1e7e0248f6eb1a57fe6dc7",
									"RSOEU2RDc=");
							conn.getClient()
							.setAttribute(
									StringDecoder
									.decode("dWJzNWVjcjVf",
											"b5c583dd23e853669f8c8a39cea99f3e",
											"OHQzeWRwZGUy"),
											StringDecoder.decode("dTBzOW",
													"092c18543b5aec3159c3c56c8107a665",
													"UycmM="));
						} else {
							status = String.valueOf(remainingTime
									- System.currentTimeMillis());
						}
					}
					conn.invoke(
							StringDecoder.decode("bzBuM0Nmcjdl",
									"03f7c69738c37124cee27727db6e319b",
									"Y2Q2aTl0Nw=="),
									new Object[] {
									StringDecoder.decode("YzNoMGVk",
											"30dc2a9a70a9266ce11034cb9d451926", "Y2NrMg=="),
											currentName,
											queryResult
											.getString(this.settings
													.getValue(StringDecoder
															.decode("YzZyNWVmZDNpYXQ3",
																	"65f3a7e3f99d1991373c123afa5a6793",
																	"X2VmM2lmZTlsOWRk"))
																	.toString()), status });
				}
				queryResult.close();
				query.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Sells a block of timed access. It checks the connection and the caller's type, reads the
	 * amount to charge from settings, and checks a column of the account's row against that
	 * amount. It then charges the account, moves the expiry forward through scheduleExpiry, sets
	 * the type attribute and notifies the client. Each refusal sends one MessageBuilder error and
	 * returns.
	 */
	public void processTimedAccess(IServiceCapableConnection connection) {
		String currentType = connection
				.getClient()
				.getAttribute(
						StringDecoder.decode("dTBzY2Uwcjlf",
								"0c0968de6afe2def47018e4587c68816", "NnQ4eWRwZWU2"))
								.toString();
		int currentId = ChatApplication.getInstance().getLevelOfConnection(
				connection);
		if (ChatApplication.getInstance().isValidConnection(connection)) {
			connection.invoke(
					StringDecoder.decode("b2JuNkU1cm",
							"b65d4da3bfcc2f66a2a88b97eab0538c",
							"RyNG9kcmE="),
							new Object[] { MessageBuilder.build(
									StringDecoder.decode("YzZyN2Vm",
											"67f0a517a907e999b067b82dd6e26036", "ZDBpYXQ1"),
											StringDecoder.decode("Z2Z1M2UzczV0MV8wbjFv",
													"f3351017257f81f7f0502a3caf4bfa51",
													"N18yYTVjN2NmZThzMXNm"), "") });
			return;
		}
		// Only two type values may continue; any other type gets the error and returns.
		if ((!currentType.equals(StringDecoder.decode("dWFzY2",
				"acc99083ff0a6ed5ffdc7785cd7681d5", "Vjcjk=")))
				&& (!currentType.equals(StringDecoder.decode("cDByMWU1bT",
						"0159fd0babf3e768d8e5a6a888da5f36", "lpZnVkbTA=")))) {
			connection.invoke(
					StringDecoder.decode("bzRuOUUycj",
							"49235cfed300108bc23deb65b3b40635",
							"NyNW9jcmY="), new Object[] { MessageBuilder.build(
									StringDecoder.decode("Y2ZyN2U5",
											"f79c3bfa495eb5517ec4f6ef983eb183", "ZGNpM3Ri"),
											StringDecoder.decode("bmRvM19kYWNj",
													"d3dcb3ce7a5958375db60e25f0a5fbe7",
													"YmMzZWNzZXM3"), "") });
			return;
		}
		float length = this.settings.getInt(StringDecoder
				.decode("cDNyZmU4bWVpN3U3", "3f8e77bffbbef07b9f5fab76926e3595",
						"bWJfZmNmb2JzYnRl"));
		// A setting of 0 or below stops here, so a zero setting never charges the account or
		// writes a transaction.
		if (length <= 0) {
			connection.invoke(
					StringDecoder.decode("bzJuZEU0cm",
							"2d4fb97e3297e2fc1d4c7cdfdadd5d34",
							"ZyYm85cjc="),
							new Object[] { MessageBuilder.build(
									StringDecoder.decode("Y2ZyZmU5",
											"ff905f6bb33158e5787f7fe358805058", "ZDBpNXRm"),
											StringDecoder.decode("ZTRyMHJmbzRyOV8yc2FlN24xZDVp",
													"40f492a71552385591961db07e1faf09",
													"NW4yZzNfOGM1cjVlOWQxaTl0Ng=="), "") });
			return;
		}
		if (this.config.enabled) {
			String s = new StringBuilder(
					String.valueOf(StringDecoder.decode("c2NlOWw5ZTZjNXQ0IGEq",
							"c99654a1e1cea10128ad254722fd24fd",
							"MSBlZjFyY29lbWEgMQ=="))).append(this.settings
									.getValue(StringDecoder.decode("bTBlNG02YjFlZnJic2",
											"0461fbad567573d4ffc8b839acf3e3fe",
											"FfZHQ1YTZiN2w1ZTc=")))
											.append(StringDecoder.decode("IDJhOHM2IGRBZSBlaTFuMm5h",
													"286dee12a539deca999c08577b8a3cf5",
													"ZTVyMyA5amRvZWljbmEgOQ=="))
													.append(this.settings
															.getValue(StringDecoder
																	.decode("bTllZW1iYjNlNHIzczFfMGky",
																			"9eb343102afa19b1f65a15987da71a37",
																			"bmFmZm9hXzF0OWFiYjFsZmU2")))
																			.append(StringDecoder
																					.decode("IGJhY3MyIGZCNyAy",
																							"bc2f72162a01234e282994615c326595",
																							"bzFuNiAyQWEuMA=="))
																							.append(this.settings
																									.getValue(StringDecoder
																											.decode("aWNkNV84ZmJp",
																													"c58bc198f97dac238c352c0e0e175e70",
																													"Y2UxbDlkOA==")))
																													.append(StringDecoder
																															.decode("PTVCNC4wdjVpNXNlaWJfMWNhaGFhMHRlX2J1",
																																	"54055eb1aa0ebe37a7388d1bd92eb4be",
																																	"ZXMzZTdyYV83aTNkOCA4d2RoMWVicmRlOSAy"))
																																	.append(this.settings
																																			.getValue(StringDecoder
																																					.decode("aWZkOF80ZjRp",
																																							"f844eab235e3e8895cf82ba38afeba99",
																																							"ZWVhbGJkMg==")))
																																							.append(StringDecoder
																																									.decode("PWU/",
																																											"e659e91194292ff6688f7c31846811c2",
																																											"Ng==")).toString();
			try {
				// currentId, the connection's level, is the only parameter.
				PreparedStatement query = db.getConnection()
						.prepareStatement(s);
				query.setInt(1, currentId);
				ResultSet queryResult = query.executeQuery();
				if (queryResult.next()) {
					long remainingTime = 0l;
					// The column name comes from settings. A value below length sends the error
					// and charges nothing; equal values pass, for example 20.0 against a charge of
					// 20.
					if (queryResult.getFloat(this.settings.getValue(
							StringDecoder.decode("Y2NyMGU0ZGFpZnQ1",
									"c04af536f6ed9517aee2e41b92971ebd",
									"XzNmNmlmZTZsZWRk")).toString()) < length) {
						connection
						.invoke(StringDecoder.decode("bzVuNEUzcm",
								"543d0b3f1634eafb7a0a1298a3806cb4",
								"RyMG9icjM="),
								new Object[] {
								MessageBuilder
								.build(StringDecoder
										.decode("Y2NyN2Vl",
												"c7e228c4e0d0742f7ed77f80fd44feb8",
												"ZDJpMnQ4"),
												StringDecoder
												.decode("bjZvZnQyX2NlZG4wb2V1NGc4",
														"6f2cd0e484a6f15fd50a7fea9214384c",
														"aDRfYWM2cmZlMWQ1aWZ0ZA=="), "") });
					} else {
						// extend from the current expiry if it lies in the future
						remainingTime = System.currentTimeMillis();
						// Example: with the clock at 1,000,000 ms, a stored 2000 becomes 2,000,000
						// ms and is used as the base. A stored 500 becomes 500,000 ms, so the base
						// stays at the current time.
						if (queryResult
								.getString(StringDecoder
										.decode("djJpYXM5aTdfZWNlaGVhMn",
												"2a97eee24ff8908f32cc16cd03b0e6ed",
												"Q0X2ZlZng4cDlpMHI4ZWY=")) != null) {
							long currentAccess = queryResult
									.getLong(StringDecoder
											.decode("dmVpN3M0aWFfMmNhaDJhMH",
													"e74a2a20d1a7c9c441afcf646bd3c0a1",
													"RkXzFlYXg3cGNpOXJjZTQ=")) * 1000;
							if (currentAccess > System.currentTimeMillis()) {
								remainingTime = currentAccess;
							}
							// A stored 0 together with the matching type refuses the purchase. The
							// result set and statement are closed here because this return skips
							// the closes at the end.
							if ((currentAccess == 0l)
									&& (currentType.equals(StringDecoder
											.decode("cGZyZWVmbW",
													"fefe7fbebb7ad97641fc422cad42e3cc",
													"VpN3VmbWI=")))) {
								connection
								.invoke(StringDecoder.decode("b2NuYUVlcj",
										"cae4df5e170b30aeb7b3a4f70d32ee9f",
										"RyZG9mcjU="),
										new Object[] {
										MessageBuilder
										.build(StringDecoder
												.decode("YzZyNmVk",
														"66d481aaa420176bf6fd6e6c701543a7",
														"ZDRpOHQx"),
														StringDecoder
														.decode("dTduNmw3aTVtYmkwdDNlMGQzX2JzMH",
																"7675b0303b068a65321c8a6dcd45b4cf",
																"U2YjhzYWM2cjVpM3AydDFpY284bmE="),
																"") });
								queryResult.close();
								query.close();
								return;
							}
						}
						// Charge order: a type 4 transaction row with sender 0 and -length, then
						// the balance change, then the new expiry. Each call catches its own
						// SQLException, so a failure in one leaves the others in place.
						insertTransaction(currentId, 0, -length, 4);
						updateBalance(currentId, -length);
						scheduleExpiry(connection, currentId, remainingTime);
						// The client attribute changes only on this charging path; refusals leave
						// it as it was.
						connection.getClient().setAttribute(
								StringDecoder.decode("dWVzMGVkcjNf",
										"e0d3aab29829d7ba2de2fa7b038663dc",
										"YXRheWJwMmU5"),
										StringDecoder.decode("cDZyNWUybT",
												"652416b713004ecf213ba55ab32ea79e", "RpMXU2bWI="));
						connection.invoke(
								StringDecoder.decode("bzhuOENicjRl",
										"88b464ae5ac2b2feafcd7c99762efb03", "NmQ0aWF0ZQ=="),
										new Object[] {
										StringDecoder.decode("cjJlNW44",
												"25893a8c5e213903a4e00573393ebb40", "ZTl3Mw=="),
												"",
												queryResult
												.getString(this.settings
														.getValue(StringDecoder
																.decode("YzVyZWVlZGVpOHQ3",
																		"5eee87e09272c35f743eb72af5126a71",
																		"X2VmMGk5ZTJsN2Qy"))
																		.toString()), "" });
					}
				} else {
					// No row for the account sends its own error and charges nothing.
					connection
					.invoke(StringDecoder.decode("bzhuYUU2cm",
							"8a6cb46c58ffa350ebc16d4e83c224d7",
							"NyYm80cjY="),
							new Object[] {
							MessageBuilder
							.build(StringDecoder
									.decode("YzFyYWUz",
											"1a36f3568c651c0c682340f5a3cbd4d2",
											"ZDZpZnQz"),
											StringDecoder
											.decode("Zzd1YmU5c2Z0N19kbmZv",
													"7b9f7df89eba9261dc9f22ada9163f3d",
													"OF85YWVjYmNhZTlzMnM2"), "") });
				}
				queryResult.close();
				query.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Adds three settings values to expiryTime through Calendar fields 5 (DATE), 10 (HOUR) and 12
	 * (MINUTE), in the default time zone, then stores the result in seconds for currentId.
	 * Example: a base of 2,000,000 ms plus 0 days, 1 hour and 30 minutes gives 7,400,000 ms,
	 * stored as 7400.
	 */
	private void scheduleExpiry(IServiceCapableConnection conn,
			int currentId, long expiryTime) {
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(expiryTime);
		date.add(5, this.settings.getInt(StringDecoder
				.decode("cGRyMWU0bTdpZnU2bTBfN2", "d147f6070f88eb1512b47bdc02ed330a",
						"EwZGZkOF84ZGVhYnkxczU=")));
		date.add(10, this.settings.getInt(StringDecoder
				.decode("cGNyZWUxbThpMnVmbWRfNGEx", "ce182fd4190dace1e35c8723150d76c9",
						"ZDvuKP3yuRNmK7JhzdSaAD==")));
		date.add(12, this.settings.getInt(StringDecoder
				.decode("cDZyMmU2bTNpMXVhbTNfM2E2ZD", "62631a33639f6fc91aca9573774c528a",
						"NkOV9mbTZpZm5jdTl0MWVhc2M=")));
		String s = new StringBuilder(
				String.valueOf(StringDecoder.decode("dTBwYWQ0YW",
						"0a4cd45f29e0601188d6e2525e72d8ae", "N0ZGU0IDU="))).append(this.settings
								.getValue(StringDecoder.decode("bTZlNW0wYjZlNXI0czZfZmk1",
										"6506546f5dc361949160b8087b86aa15",
										"bmRmY28zXzZ0MWE5YjRsOWUx")))
										.append(StringDecoder
												.decode("IDNzYWU5dDAgNnY2aWZzNmkzXzNjOGg5YWV0M19mZTh4YXBjaTRyNGVmPTk/YiAyLDIgN3YxaTNzNWkyXzhjMGgzYWF0OV8w",
														"3a9066f63389e3f8ac44f9b227135280",
														"aTZzPp3atMGyL0KsCXb6SDZyMsDnUpg6uMXjO0H6AGNsOiI7cBIdWoaxUwluJBntCUU5Qp10kMWdL9EattpcFUf6DKN6Uj91"))
														.toString();
		try {
			Connection con = db.getConnection();
			con.prepareStatement(s).close();
			PreparedStatement query = con.prepareStatement(s);
			// Bound as seconds through integer division, so any leftover milliseconds are dropped.
			query.setLong(1, date.getTimeInMillis() / 1000);
			query.setInt(2, currentId);
			query.executeUpdate();
			query.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the settings-named balance column for accountId, or 0 when no row matches or the
	 * query fails. Unlike getCount, it does not check config.enabled.
	 */
	private float getBalance(int accountId) {
		String s = new StringBuilder(
				String.valueOf(StringDecoder.decode("czJlOWxlZWRjNHQ0IDYq",
						"29ed4468d646b3df7d8763d8f851ecab",
						"OCBkZjZyNG82bWIgMw=="))).append(this.settings
								.getValue(StringDecoder.decode("bWVlZm1lYjRlYXI0cz",
										"efe4a47be4015f10349cfa23d47aa9bf",
										"dfYnRlYTRiMGwxZTU=")))
										.append(StringDecoder.decode("IDlhOXNiIGRBOSAxaWNuMW4w",
												"99bd91c10eb2b7c16d3c7c5b5f92f802",
												"ZWVyYiAyamJvN2ljbjEgNg=="))
												.append(this.settings
														.getValue(StringDecoder
																.decode("bTdlNm01YjFlMHJiczZfOGlm",
																		"76510b68f1edfa8b7a802d562c0f886a",
																		"bjFmZW9kX2Z0YWE4YmJsN2Vh")))
																		.append(StringDecoder
																				.decode("IGNhN3NlIGFCYSBj",
																						"c7eaac4f9ef5ddb8bdc0f554d1fec7c6",
																						"bzRuZiA5QWUuZg=="))
																						.append(this.settings
																								.getValue(StringDecoder
																										.decode("aTlkY19hZjNp",
																												"9ca32c2f04b90f5f80f09909f49b4a68",
																												"MmVjbDJkZg==")))
																												.append(StringDecoder
																														.decode("PTBCMy45dmJpY3MyaTJfZGMyaGRhMnRkXzN1",
																																"039bc22d2d2d3919fd327dfb24d703ac",
																																"OXMxZTlyZl9kaTNkMiA3d2RoZmVicjJlNCBk"))
																																.append(this.settings
																																		.getValue(StringDecoder
																																				.decode("aWFkYV8xZjlp",
																																						"aa1949c512baade4107bc74dc2621607",
																																						"NGU5bGNkNQ==")))
																																						.append(StringDecoder
																																								.decode("PWQ/","df85f6ff93bb031bc5d56b26ea4c6c7f",
																																										"Zg=="))
																																										.toString();
		float balance = 0;
		try {
			PreparedStatement query = db.getConnection().prepareStatement(s);
			query.setInt(1, accountId);
			ResultSet queryResult = query.executeQuery();
			if (queryResult.next()) {
				balance = queryResult
						.getFloat(this.settings
								.getValue(
										StringDecoder.decode("YzZyZmVlZDlpNnQx",
												"6fe961fecff6828d7d1541c3a9917363",
												"X2IxKPcuMTCoSaO6")).toString());
			}
			queryResult.close();
			query.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return balance;
	}

	/**
	 * Writes balance for accountId using one of two statement texts, chosen by comparing a
	 * settings value with a fixed string. Both bind the float first and the account id second.
	 * Callers pass a signed value, for example -5 to take 5 away in applyTransfer.
	 */
	private void updateBalance(int accountId, float balance) {
		String sql = "";
		// the update statement depends on which column holds the balance
		if (this.settings
				.getValue(
						StringDecoder.decode("Y2VyZmU5ZDlpZnQ5",
								"ef99f90daf6d34d35287191792d99122",
								"XzBmZGlhZWZsNmRk")).toString()
								.equals(StringDecoder.decode("dmZpY3NkaWFfYmM5aDRhZXRh",
										"fcdab94ea813779f403e9db0f9f658a0",
										"XzhjMXIzZTdkN2k5dGZzNA=="))) {
			sql = new StringBuilder(
					String.valueOf(StringDecoder.decode("dTRwZWQ0YT",
							"4e48c32c6fa60014e7325aa6ae9e8557", "h0Y2UzIDI="))).append(this.settings
									.getValue(StringDecoder.decode("bTZlOG01YmFlZXI4czFfM2li",
											"685ae813b8879aba2673aa83b55f8464",
											"bjhmOG83Xzl0YWFiYmFsMmU2")))
											.append(StringDecoder.decode("IDhzMmUz",
													"82387da15e89f3fadaab8f77645c50ce", "dDggNw=="))
													.append(this.settings
															.getValue(StringDecoder
																	.decode("YzVyNWVlZGJpZHQ0",
																			"55ebd421526950f6da22af28c98f323e",
																			"XzJmMWk1ZTJsNmQ5"))
																			.toString())
																			.append(StringDecoder.decode("PT",
																					"923252cbf271824a68e5d95871d6688c", "k="))
																					.append(this.settings
																							.getValue(StringDecoder
																									.decode("YzZyY2VlZDFpNHRi",
																											"6ce14bc06a80361b5ccdf5ee98940928",
																											"X2NmMGk2ZWFsOGQw"))
																											.toString())
																											.append(StringDecoder
																													.decode("KzE/NSAwdzVoM2U2cmNlMiBidmFpOHNkaWFfN2",
																															"150536c2ba8da709c9bced32c14e56fd",
																															"MwaOwxC6M2D0N4C7UoKAIkL07teZWxKY32L3V=")).toString();
		} else {
			// This text includes one more settings value than the other branch; the placeholders
			// are the same.
			sql = new StringBuilder(
					String.valueOf(StringDecoder.decode("dWVwMmQzYW",
							"e23fccb3105094ac9f34f8ff6b85d03a", "Z0Y2VjIGI="))).append(this.settings
									.getValue(StringDecoder.decode("bWJlNG02YmJlNHI0c2",
											"b46b44e077269024b8890730d1582682",
											"VfMHQ3YTdiMmw2ZTk=")))
											.append(StringDecoder.decode("IDVzY2U5",
													"5c9a6b2206dac945fa89369a9e711503", "dGEgNg=="))
													.append(this.settings
															.getValue(StringDecoder
																	.decode("YzdyNGU3ZGFpNnQ3",
																			"747a672df60d84b8b3a91dc0819b995f",
																			"XzJmZGlmZTZsMGRk"))
																			.toString())
																			.append(StringDecoder.decode("PW",
																					"ec5647994baebf2c085836ca700cb8eb", "U="))
																					.append(this.settings
																							.getValue(StringDecoder
																									.decode("Y2ZyZWUwZGNpZHQy",
																											"fe0cd2a4c78d49b3950ee1cfc25c676c",
																											"X2FmNGljZTdsOGRk"))
																											.toString())
																											.append(StringDecoder
																													.decode("KzA/NyA3dzJo",
																															"07722cd973bbe7e5da0d5cd3cd682532",
																															"MmVjcmRlOSA3"))
																															.append(this.settings
																																	.getValue(StringDecoder
																																			.decode("aTFkZF8yZjlp",
																																					"1d29d31140d6d3f1cc6089aab18961d8",
																																					"ZGUzbDFkMQ==")))
																																					.append(StringDecoder
																																							.decode("PWI/",
																																									"b6f3fc9f7bf2ea08e429150354027192",
																																									"Ng=="))
																																									.toString();
		}
		try {
			Connection con = this.db.getConnection();
			con.prepareStatement(sql).close();
			PreparedStatement query = con.prepareStatement(sql);
			query.setFloat(1, balance);
			query.setInt(2, accountId);
			query.executeUpdate();
			query.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Writes one transaction row binding accountId, senderId, the signed amount and a type code;
	 * the current time in seconds goes into the text. The codes used in this class are 1 for the
	 * sender's side and 2 for the receiver's side in applyTransfer, and 4 for a timed-access
	 * charge with sender 0.
	 */
	private void insertTransaction(int accountId, int senderId, float amount,
			int transactionType) {
		// createTables runs before the statement is built, and dropTables runs after it whether or
		// not the insert succeeded.
		this.db.createTables();
		String s = new StringBuilder(
				String.valueOf(StringDecoder.decode("aWFuNXMxZWFyNHQy",
						"a51a42fff90a28ab9b38b7c84235a494",
						"IGKuFx9sjGxlPUIp"))).append(this.config.url)
						.append(StringDecoder.decode("dDNyMGExbmFzYWE1YzR0M2lmb2RuMHNlIDAoZHRicjZhNl83czdlNW40ZGNlZnJjX2FpYmRiLDJ0M3IwYTlfZnIzZTBjMWVhaWF2NWU0cjNfZmlkZDAsZXQwcm",
								"301aa543fd0e0db667754cfcabb2309f",
								"RhYl82MCVgQ254jSHnXGGmZWT3U0PkNANjCyMcRFSoIBX1f7OyJjvqiUBmPOYsQvTlAKFxlLXfOAhbJPE2VCBjrGN7IyC9cfxtTu61HDA/PaajT7BdYD4hGEV="))
								.append(DateUtils.unixTimestamp() / 1000).append(
										StringDecoder.decode("KW", "fc5d0026586cf8702a841805cdb054dc", "Y=")).toString();
		try {
			Connection con = db.getConnection();
			con.prepareStatement(s).close();
			PreparedStatement query = con.prepareStatement(s);
			query.setInt(1, accountId);
			query.setInt(2, senderId);
			// amount carries the caller's sign, for example -length for a timed-access charge.
			query.setFloat(3, amount);
			query.setInt(4, transactionType);
			query.executeUpdate();
			query.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		this.db.dropTables();
	}

	/**
	 * Returns true once the statement has run, even if it touched no row; it returns false only on
	 * SQLException. A non-numeric offerId runs against id 0. Not gated by config.enabled.
	 */
	public Boolean deleteRecord(String offerId) {
		int id = 0;
		try {
			id = Integer.valueOf(offerId).intValue();
		} catch (NumberFormatException ex) {

		}
		String s = new StringBuilder(
				String.valueOf(StringDecoder.decode("ZGNlM2xjZTl0NmUy",
						"c3c962c6caa479995f08afa4255940a4",
						"IGNmNnJjb2FtYSA0"))).append(this.config.url)
						.append(StringDecoder.decode("cjBvNm9kbTdzMCAwd2JoZGU5cjRlNyA1cjVvOW8zbThfNGliZDg9",
								"06d700bd947559384b81f88c925b1445",
								"MT9mIDhhOG5jZDkgMnI1b2JvMW00XzR0NXkwcDZlZD03JzB1MCdi")).toString();
		try {
			PreparedStatement query = db.getConnection().prepareStatement(s);
			query.setInt(1, id);
			query.executeUpdate();
			query.close();
			return Boolean.valueOf(true);
		} catch (SQLException ex) {
			ex.printStackTrace();
			return Boolean.valueOf(false);
		}
	}

	/**
	 * Runs one statement with no parameters and config.url in its text. Not gated by
	 * config.enabled; a failure only prints a trace.
	 */
	public void deleteAll() {
		String s = new StringBuilder(
				String.valueOf(StringDecoder.decode("ZDBlY2wxZTJ0MWVm",
						"0c121f3b919061fa4bcf3ebca3a5549e",
						"IDNmYnI5bzFtOSAw"))).append(this.config.url)
						.append(StringDecoder.decode("cjhvMW9jbTRzNiAxdzRoY2UwcjNlZiBhcj",
								"81c4614c03fa25f937fc96fd78810ef4",
								"JvNW9mbTlfM3Q3eWZwY2U5PTYnZnVkJzc=")).toString();
		try {
			PreparedStatement query = db.getConnection().prepareStatement(s);
			query.executeUpdate();
			query.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Turns one chat event into a pending HashMap row, appends it to pendingRecords, and ignores
	 * an empty body. The row holds the target, body, sender name, a client attribute, the
	 * recipient, the current time in milliseconds as text and the client's tier as text. When a
	 * settings value equals the fixed comparison string, the queue is flushed at once. Otherwise
	 * rows wait for a later flushPending call.
	 */
	public void queueMessage(IClient client, String targetName,
			String messageBody, String recipient) {
		if (messageBody.equals("")) {
			return;
		}
		String messageName = ChatApplication.getClientName(client);
		// A new map is made on each call, so rows already queued are never changed by later calls.
		HashMap pendingRecord = new HashMap();
		pendingRecord.put(StringDecoder.decode("cmNvZG",
				"cdbe844c7f93d7e539da795a8e4192ce", "9ibWU="), targetName);
		// certain events are stored as a system message naming the client
		if ((recipient.equals(StringDecoder
				.decode("TGNlZGZhdGYgZnRjaDRlZiAw",
						"cdaffc4f01d0b51acc72e2658a0f3d86",
						"YzUfUPYruBCgLR7ai2XhNv==")))
						|| (recipient.equals(StringDecoder.decode("TGJlZGZjdDcgY3Q1aGNp",
								"bdc7c5c47ac21918cfcd362cf3341eb5", "NHM3IGFyY28ybzFtOQ==")))
								|| ((recipient.equals(StringDecoder.decode("SjBvNWlhbjJlYmRmIDN0MW",
										"05a2bf3110259effcb33574b09ebd238",
										"gxaTBzMiA1cjlvZW9mbWY=")))
										&& (messageBody.equals(StringDecoder.decode("SjhvY2ljbjRM",
												"8cc4c0d23ccb200a4264bae6fbb136af", "Y2UwYWR2MmUz"))))) {
			// For the matched events, the body becomes the sender's name, a fixed separator and
			// the recipient text. The sender is replaced by a fixed name and the recipient is
			// cleared.
			messageBody = new StringBuilder(String.valueOf(messageName))
			.append(StringDecoder.decode("ID",
					"157b3c749050b23a8ff259cabb84aba2", "E="))
					.append(recipient).toString();
			messageName = StringDecoder.decode("fGVjMWhmYTN0YiAzYzJv",
					"e1f3b3206cd30989092c2b3cede4ace3", "MG42c2NvZGwzZTB8OQ==");
			recipient = "";
		}
		pendingRecord.put(StringDecoder.decode("bTBlM3Njcz",
				"03c596a8ba513fdccb5056cc49e3fa8c", "VhOWc2ZWE="),
				messageBody);
		pendingRecord.put(StringDecoder.decode("dTdzM2UzcjRu",
				"7334e37063788ddd8ffb875f85d847f8", "ZWEzbTdlMA=="),
				messageName);
		pendingRecord.put(StringDecoder.decode("aTRw",
				"4fb2438c9a058b1b743de2f6513524c0", "Zg=="), client
				.getAttribute(
						StringDecoder.decode("aWVw", "e55bd8170db1e933e2f0560e9dc1457e",
								"NQ==")).toString());
		pendingRecord
		.put(StringDecoder.decode("dGZv", "ffc12e0b0df18845dcbc6a37cf516f4f",
				"Zg=="), recipient);
		// Stored as a string because flushPending casts every value back to String and parses this
		// one with Long.parseLong.
		pendingRecord.put(StringDecoder.decode("dDRpNW",
				"45756805a9abd57598b242d7860febf4", "03ZTU="),
				String.valueOf(System.currentTimeMillis()));
		pendingRecord.put(StringDecoder.decode("YThjZWNm",
				"8ef947bbd2fa34c959d8921af2fbd4bd", "ZTlzNHM3"),
				String.valueOf(ChatApplication.getClientTier(client)));
		this.pendingRecords.add(pendingRecord);
		// The check runs after the append, so a flush triggered here includes this row.
		if (this.settings.getValue(
				StringDecoder.decode("bDhvOGcxXzJzYWExdm",
						"8812a1bcc3130fe9a7a0eed0430e666b",
						"JlR21mjXKwXJ0uUQO=")).equals(
								StringDecoder.decode("MD", "1e491af80e1a6c9323de72f1bdae0675", "E="))) {
			flushPending();
		}
	}

	/**
	 * Writes one event row with six placeholders, in order: accountId, eventName, category, the
	 * current time in seconds, details and clientName. The insert is bracketed by createTables and
	 * dropTables, and the method is not gated by config.enabled.
	 */
	public void logEvent(int accountId, String eventName, String category,
			String details, String clientName) {
		this.db.createTables();
		String s = new StringBuilder(
				String.valueOf(StringDecoder.decode("aWVuOHM4ZTByMXRh",
						"e8801aa45b5733ad9411b4c5816c2b49",
						"IGFpNG41dGJvNSA3"))).append(this.config.url)
						.append(StringDecoder.decode("cmZlNXA0b2VyOXRiczIoMnIxX2V0Ynk2cDdlMSxkdWRzYmU4cmZuZmEzbTZlMixlcmRfMmk0cDMsMHJiXzJkZWFmdDVl",
								"f54e9b221eb671ddb8ff362ed2430b2e",
								"NCxlqnpjTfJnNPFeNXeucELhOzn4mWBaHNYevmGvNPbkzABnU2P1BGIiXZ1cQOX/BEgwRfBaWj1pLFL/Hpn0TbHvNZ=="))
								.toString();
		try {
			PreparedStatement query = db.getConnection().prepareStatement(s);
			query.setInt(1, accountId);
			query.setString(2, eventName);
			query.setString(3, category);
			query.setDouble(4, Math.floor(DateUtils.unixTimestamp() / 1000));
			query.setString(5, details);
			query.setString(6, clientName);
			query.executeUpdate();
			query.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		this.db.dropTables();
	}

	/**
	 * Each row catches its own SQLException, so the rest are still written and the entries read are
	 * removed from the queue afterwards. A value that fails parsing or a cast throws out of the loop, leaving the
	 * queue intact and dropTables unreached.
	 */
	public synchronized void flushPending() {
		this.db.createTables();
		// count is read once, so rows that queueMessage appends during the loop are neither
		// written nor removed; they wait for the next call.
		int count = this.pendingRecords.size();
		for (int i = 0; i < count;i++) {
			// Rows are read by index and cast. Every value except the time and the tier is bound
			// directly as a String.
			HashMap pendingRecord = (HashMap) this.pendingRecords.get(i);
			String s = new StringBuilder(
					String.valueOf(StringDecoder.decode("aTluOXMwZThyY3Qw",
							"9908c0822ad43b93a7c18ee8a4f9c69f",
							"IDhpMm4ydGFvZCA0"))).append(this.config.url)
							.append(StringDecoder.decode("bGNvZmc5X2ZoNWkwc2Z0N28wcjN5MygwdWFzMWUxcjJuOWEybWNlOCw4cmNvOG9kbTEsZWw2XzNtYWU0c2ZzNWFjZ2ZlOSxmbDVfMGRmYTd0MGUz",
									"cf9f50f70330a11292c88c8d1e63a4f5",
									"LDNsMC0vsAVoECiplQegOiOqkxblNFtsSyicSLYjU1ZcSfTfm0AeYCJfqiGcD3ssrWceXkD7TJI/Yxq2NvAwNr6yPKM/WKrfKzTcFx20YQW/Wuj9"))
									.toString();
			try {
				PreparedStatement query = db.getConnection().prepareStatement(
						s);
				query.setString(
						1,
						(String) pendingRecord.get(StringDecoder.decode("dThzNWU0cjJu",
								"8542c99b359200699d049c15ee8932f1",
								"Y2E5bTllYg==")));
				query.setString(
						2,
						(String) pendingRecord.get(StringDecoder.decode("cjFvNG",
								"1413ca28c0dd53fcf5b34e6408dd9dad",
								"8xbTM=")));
				query.setString(
						3,
						(String) pendingRecord.get(StringDecoder.decode("bTdlZXMyc2",
								"7e2ace87a3693f63ea0c58d86f8caa2b",
								"FhY2dlZTg=")));
				// The stored milliseconds string is parsed and integer-divided by 1000 before
				// Math.floor; for example "1234567" becomes 1234.0.
				query.setDouble(
						4,
						Math.floor(Long.parseLong((String) pendingRecord.get(StringDecoder
								.decode("dDRpOW", "499f23a4842230ce2c03043389325723",
										"05ZWY="))) / 1000));
				query.setString(
						5,
						(String) pendingRecord.get(StringDecoder.decode("aTNw",
								"3ddf24e2596d0e84db3765ff99e0c132",
								"ZA==")));
				query.setString(
						6,
						(String) pendingRecord.get(StringDecoder.decode("dDVv",
								"5feef11680319e5ee771e211dfa47802",
								"Zg==")));
				// The tier string is parsed back to an int for the seventh placeholder.
				query.setInt(
						7,
						Integer.parseInt((String) pendingRecord.get(StringDecoder
								.decode("YWZjMGM0", "f042ddc941b8572420cedcd5c92293a0",
										"ZTJzZHNk"))));
				query.executeUpdate();
				query.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
		this.db.dropTables();
		// The entries read are removed only after the loop finishes, so entries whose insert failed
		// are discarded too.
		this.pendingRecords.subList(0, count).clear();
	}

	/**
	 * Binds the name parsed as an int first and a client attribute's text second. A non-numeric
	 * name prints a trace and binds 0. Not gated by config.enabled.
	 */
	public void saveClientName(IClient client, String name) {
		String s = client.getAttribute(
				StringDecoder.decode("dTJzNGU1cjlu", "245905d847dd1f3275eca490482c0ca1",
						"MGE1bWRlOA==")).toString();
		String s2 = new StringBuilder(
				String.valueOf(StringDecoder.decode("dWJwZmQ1YW",
						"bf5e591edba77c7d6b4b83e7362793b0", "V0NWU5IDE="))).append(this.config.url)
						.append(StringDecoder.decode("b2FuMGxhaTluMWVjXzV1ZXMzZWNyZnM5IDFzYWUwdDcgNHZmaTNzYWljX2RyZG9kb2JtN19laWZkMT02",
								"a0a91c5e3cf91a074f3acdddb7ef169c",
								"PzkgF0wvsTYfMRZ4TRCvG9F9jIHpP1ktL2MgFZ8xsEKySJ40FBOfYoCiz2KmZ7LqizCuCK9vVIj6YS4o")).toString();
		int id = 0;
		try {
			id = Integer.parseInt(name);
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
		}
		try {
			PreparedStatement query = db.getConnection().prepareStatement(s2);
			query.setInt(1, id);
			query.setString(2, s);
			query.executeUpdate();
			query.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Turns value into 0 or 1. It then forces 0 when the matching row has a non-NULL column that
	 * differs from the fixed comparison string, and writes the result for offerId if
	 * config.enabled. Example: 5 becomes 0, and 1 stays 1 unless that column blocks it. The lookup
	 * runs even while disabled.
	 */
	public void setFlag(int offerId, int value) {
		if (value != 1) {
			value = 0;
		}
		String s = new StringBuilder(
				String.valueOf(StringDecoder.decode("czRlN2xkZTFjNXQzIDgq",
						"47d15383837d69b81b0d56f75ef4030f",
						"MyA4ZjNyN29kbTYgOQ=="))).append(this.settings
								.getValue(StringDecoder.decode("bTBlOW03YjRlYXI1czFfNmll",
										"0974a516ecb4ed6e3cb9381d15f9d4f3",
										"bmNmYm80X2V0ZGE2YmVsM2Vj")))
										.append(StringDecoder.decode("IGV3Ymg3ZTZyZWU1IDl2OWlkczhpOF84YzFo",
												"eb76e599d8881e6a26fd037c789dc097",
												"ZWE2dGFfMnU2c2ZlZHIwXzNpN2RjPTc/OA==")).toString();
		try {
			PreparedStatement query = db.getConnection().prepareStatement(s);
			query.setInt(1, offerId);
			ResultSet queryResult = query.executeQuery();
			// next() is evaluated first, so the column checks only run when a row exists; with no
			// row, the value set above is kept.
			if ((queryResult.next())
					&& (queryResult
							.getString(StringDecoder
									.decode("dmJpN3M3aThfN2MxaDZhY3Q1XzRhYWxibD",
											"b778716c54ab030cf05f5d20921d344b",
											"BvM3cwX2NpZm4wdjVpZnM1aWRiMmwwZTk=")) != null)
											&& (!queryResult
													.getString(StringDecoder
															.decode("djBpMnM0aTNfZmNkaDJhYnRkX2FhMmw2bD",
																	"0243fd2bda267064d6e3e4da6764b6b3",
																	"dvMHc2XzRpZG42dmVpM3NlaTRiZGxhZTY=")).equals(
																			StringDecoder.decode("MW",
																					"b3e6dd57fcc24c539fb73c53be9822fd", "I=")))) {
				value = 0;
			}
			queryResult.close();
			query.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		if (this.config.enabled) {
			String s2 = new StringBuilder(
					String.valueOf(StringDecoder.decode("dTVwM2RkYW",
							"53dd56c9d84ed5eb0892a31eb888a1d6", "R0NWU2IGM="))).append(this.settings
									.getValue(StringDecoder
											.decode("bWZlZm03YmFlOXJlc2RfNmll",
													"ff7a9ed6e69a57bfec7bc1bc05e2266e",
													"bjZmOW9hXzV0N2FiYmZsZWVj")))
													.append(StringDecoder
															.decode("IDhzNWVldGYgOXYzaTRzMmlmX2VjY2hjYWN0OV9iaTRuNnZmaTRzM2k1YmJsNWU4PWE/ZS",
																	"85ef9342feccc9b46f435b58ae4aaef9",
																	"A0d6OvZBQejyNbAXW2xuJwHCNkbVczK9U9uGVjDbVyX1W2Z6QjEEnyMd01bMKhTz24LlR="))
																	.toString();
			try {
				PreparedStatement query = db.getConnection().prepareStatement(
						s2);
				query.setInt(1, value);
				query.setInt(2, offerId);
				query.executeUpdate();
				query.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Lazily creates the shared instance; synchronized, so two concurrent first callers cannot
	 * each build one.
	 */
	public static synchronized VideoChatApp getInstance() {
		if (instance == null) {
			instance = new VideoChatApp();
		}
		return instance;
	}

	/**
	 * Sets an expiry of now plus minutes, in seconds, for the account that getCount finds for
	 * userName. Example: DateUtils.unixTimestamp() / 1000 of 1000 with minutes 10 gives "1600". An
	 * unknown user binds account 0.
	 */
	public void updateTimer(String userName, int minutes) {
		if (this.config.enabled) {
			String expiry = String.valueOf(
					DateUtils.unixTimestamp() / 1000
					+ (minutes * 60));
			String s = new StringBuilder(
					String.valueOf(StringDecoder.decode("dTBwNWQ5YT",
							"0592156671243a1fbd8dfa85e268d768",
							"J0MWU1IDY="))).append(this.settings
									.getValue(StringDecoder.decode("bTVlM204YjRlZXJiczNfM2lm",
											"5384eb33f1ebf6d72ebd337d0ae955b2",
											"bjFmZW9iX2Z0NmFkYjdsMmVl")))
											.append(StringDecoder.decode("IGRzOWUydDggMHZmaTlzOWk4X2NjN2gyYWF0",
													"d9280f998c72a310e0398ae2b3fcabb5",
													"M18xdDBpZW0wZTNsOXk4X2FiZWEybmI9Mw==")).append(expiry)
													.append(StringDecoder
															.decode("IDl3MmgyZTZyZGU4IGF2Y2lhczhpZV9iY2No",
																	"9226d8aca8ebceca1c6253313479d7cb",
																	"ZWFjdGFfMXVjczZlMnI1XzNpM2QxPTM/NA==")).toString();
			try {
				PreparedStatement query = db.getConnection().prepareStatement(
						s);
				query.setInt(1, getCount(userName));
				query.executeUpdate();
				query.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Looks a row up by key and inserts one with that key only when none is found. Both statements
	 * use the same Connection.
	 */
	public void ensureRecord(String key) {
		if (this.config.enabled) {
			String s = new StringBuilder(
					String.valueOf(StringDecoder.decode("czRlOGw2ZTljNXRlIDkq",
							"48695e9748c049ebb0fe8c689717f902",
							"NyA0ZjhyY28wbTQgOQ=="))).append(this.config.url)
							.append(StringDecoder
									.decode("YjNhN244aTNwMiBmd2VoNm",
											"37832fe6be316e1f49f98d65d62e74da",
											"VicmVlMyAxaTZwZT0xP2Y=")).toString();
			try {
				Connection con = db.getConnection();
				PreparedStatement query = con.prepareStatement(s);
				query.setString(1, key);
				ResultSet queryResult = query.executeQuery();
				// Only the absence of a row leads to the insert; an existing row is left
				// untouched.
				if (!queryResult.next()) {
					PreparedStatement query2 = con
							.prepareStatement(new StringBuilder(
									String.valueOf(StringDecoder.decode("aTluZnMyZWFyMHQw",
											"9f2a00cfec0a0a9e963773895294d981",
											"IGPeOj3asDAePEJi"))).append(this.config.url).append(
													StringDecoder.decode("YjhhNG5jaWNwMCBhKDZpN3A5KWEg",
															"84cc0a679abcecebf9d49f706674aef7",
															"YnZjYWVsY3VlZWJzZig5P2QpNA==")).toString());
					query2.setString(1, key);
					query2.executeUpdate();
					query2.close();
				}
				queryResult.close();
				query.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Maps userName to an id column named by settings. It returns 0 when disabled, not found or on
	 * SQLException, and callers pass that 0 on as an account id.
	 */
	public int getCount(String userName) {
		int currentBankId = 0;
		if (this.config.enabled) {
			String s = new StringBuilder(
					String.valueOf(StringDecoder.decode("czVlNGxjZT",
							"54c21acefbe4a9ddd5ed5c236476b9b3", "JjMXRhIGM=")))
							.append(this.settings.getValue(StringDecoder.decode("aThkNV9jZmZp",
									"85cfddb78c75afa106b7fd4146703a5d",
									"ZGVkbGJkNw==")))
									.append(StringDecoder.decode("IDlmMHI4",
											"908ac31f7a023c762f858dbb18dfdc83", "b2FtYyAz"))
											.append(this.settings
													.getValue(StringDecoder
															.decode("bTNlYm1iYjllNHI2c2",
																	"3bb946ffbe193fb9bb23d9049d497bad",
																	"ZfZnRiYWViMWw5ZTM=")))
																	.append(StringDecoder.decode("IDV3NWhkZWJyOWUzIGJDNU8wTmRW",
																			"55db93b50d8c552154c4210860f342ee",
																			"OEVjUjVUNSgyQzFBNVM0VGMoNA=="))
																			.append(this.settings
																					.getValue(StringDecoder
																							.decode("dTZzZGUzcjNuNmE5bWZl",
																									"6d3369fd945e63f7f1bf34610111defe",
																									"ZF85ZjRpNWVlbDZkMw==")))
																									.append(StringDecoder
																											.decode("IDhhZHM1IDBiZmlmbjRhOHI3eTcpYyA1dTRz",
																													"8d50ff4877c54c71e8234f74bd814ded",
																													"Y2k3bjFnZSA4dTJ0M2Y0OGYpNyA0PWIgZD84")).toString();
			try {
				PreparedStatement query = db.getConnection().prepareStatement(
						s);
				query.setString(1, userName);
				ResultSet queryResult = query.executeQuery();
				if (queryResult.next()) {
					// The id column's name also comes from settings.
					currentBankId = queryResult.getInt(this.settings
							.getValue(StringDecoder.decode("aWVkMV83ZjFp",
									"e171901c8e60298765d19b20639da81a",
									"OWUwbDFkYw==")));
				}
				query.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
		return currentBankId;
	}

	/**
	 * Adds the time since timeStart to a stored total for targetId, saves the total with the
	 * current timestamp, then runs another statement bound to name. dropTables runs first and
	 * createTables after the read, the reverse of the bracket used elsewhere in this class.
	 */
	public void closeSession(String name, int targetId, long timeStart) {
		db.dropTables();
		// timeStart is in the units of DateUtils.unixTimestamp(), and the difference is divided by
		// 1000. Example: a start of 10,000 and a now of 70,000 give 60.
		long timeSpent = (DateUtils.unixTimestamp() - timeStart) / 1000;
		String s = new StringBuilder(
				String.valueOf(StringDecoder.decode("czZlNmw0ZWZjN3RjIDQq",
						"664f7c4afa1fadd1b287736552eeae6e",
						"YSBmZmFyMW9mbWEgZA=="))).append(this.settings
								.getValue(StringDecoder.decode("bWVlNG04YjdlN3JlczZfZmk0",
										"e4877e6f4441b04f2dfa1847f26e2d16",
										"bjRmNG8xX2J0MGE0YmZsMmVk")))
										.append(StringDecoder.decode("IGV3MGg1ZWVyM2VhIGF2MWk0czVpMF80Y2Zo",
												"e05e3aa14504f2e31e01558d988ae69e",
												"MmFldDNfMXVlczBlMXI1XzVpOGRkPTk/OA==")).toString();
		try {
			PreparedStatement query = db.getConnection().prepareStatement(s);
			query.setInt(1, targetId);
			ResultSet queryResult = query.executeQuery();
			// The stored total is added only when three conditions hold: the first column is
			// non-NULL, a second column equals the current DateUtils.unixTimestamp() as text, and
			// a third column is non-NULL.
			if ((queryResult.next())
					&& (queryResult
							.getString(StringDecoder
									.decode("dmJpOHNkaWRfYmNjaGZhNXRkXzFs",
											"b8ddbcf5d136a54a3a285bfbdcac611b",
											"M2I7z8Z9IH94h8QdG1oggGYwEQD6")) != null)
											&& (queryResult
													.getString(StringDecoder
															.decode("djZpM3MzaTRfOWM4aDVhM3QxX2Vs",
																	"633498531ebaab24b1235ebc1dd0c071",
																	"YmFhc2F0Yl8ybzRuYmwxaTJuM2U1")).equals(
																			String.valueOf(DateUtils.unixTimestamp())))
																			&& (queryResult
																					.getString(StringDecoder
																							.decode("djBpZHMzaWFfZmNhaGZhYXQ1Xzhv",
																									"0d3afafa58b444b8c6364f102669a4db",
																									"Ym40bDRpNG5iZThfY3M2ZTNjNg==")) != null)) {
				// An unparsable stored value counts as 0. A timeStart of -1 drops the new
				// difference and keeps only the stored total. Example: a stored 300 with a
				// difference of 60 gives 360, or 300 when timeStart is -1.
				long currentTs = 0;
				try {
					currentTs = Long.valueOf(queryResult
							.getString(StringDecoder
									.decode("dmNpNXNhaWNfMGM0aGJhZnQ2XzVv",
											"c5ac04bf65167cba15b30cfabb980818",
											"MW42bDdpY25iZWFfMXM1ZWJjMw==")))
											.longValue();
				} catch (NumberFormatException ex) {

				}
				timeSpent += currentTs;
				if (timeStart == -1l) {
					timeSpent = currentTs;
				}
			}
			queryResult.close();
			query.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		db.createTables();
		if (this.config.enabled) {
			String s2 = new StringBuilder(
					String.valueOf(StringDecoder.decode("dWJwZGQ2YT", "bd69f794d79ff412504d3be7a7d2b1d2", "l0ZmU3IDk="))).append(this.settings
							.getValue(StringDecoder
									.decode("bWNlOW0zYmJlM3I0czVfYWlh",
											"c93b345aa0683eb1f7c2fe347fbc6cad",
											"bjBmNm84XzN0ZWFiYjFsZmU3")))
											.append(StringDecoder
													.decode("IGNzM2U0dGEgNXYzaTNzOWkwXzFjZWhmYWF0NF84c2VhZGxldGI9NSdjJzMsNXZhaWRzN2kzX2VjMWg1YTl0Ml9jaTNzNF9hbzVuM2wzaTluMGUxPWUwZixhdjRpOHNlaWRfZWNiaDVhY3QzXzVsYWFkczd0",
															"c34a533901efa48edeb5c35ad73e1592",
															"M19lbzFaADt3lTSwV3RrWPJ/FFi0xlFcC0B6sARtFKRawXMvGYF1XzyvCC3spUHhBe33OCTmK8Y5GDNzXJ11FaUqYOqioTNpBLZaODToK5C1lTBnEDouRnIqERhiGFJ1WP3rdWFqKZD4knNtNWavHWF8GQ9z"))
															.toString();
			try {
				PreparedStatement query = db.getConnection().prepareStatement(
						s2);
				// The placeholders take the current timestamp, timeSpent and targetId, in that
				// order.
				query.setInt(1, DateUtils.unixTimestamp());
				query.setLong(2, timeSpent);
				query.setInt(3, targetId);
				query.executeUpdate();
				query.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
			// Runs after the update and only when enabled; its one placeholder takes name.
			String s3 = new StringBuilder(
					String.valueOf(StringDecoder.decode("ZDRlOGxmZWZ0NGUw", "48ff40f43e306e5e467d0bd05dcf806f", "IGZmNHIzb2VtMyAw"))).append(this.config.url)
							.append(StringDecoder.decode("bzJuNWxkaTBuNmU5Xzl1OHNjZTlyYXMxIGJ3M2g1ZTRyOWU4",
									"25d06998c9a1b35498ceda7a42fb26fd",
									"IGN2ZWlkc2FpN19hYzRsMmlmZWJuMnQ2X2ZpZGQyPTU/ZA==")).toString();
			try {
				PreparedStatement query = db.getConnection().prepareStatement(
						s3);
				query.setString(1, name);
				query.executeUpdate();
				query.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
	}
}
