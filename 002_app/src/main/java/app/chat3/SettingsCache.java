/*
 * Keeps one shared in-memory table of string settings, filled with built-in defaults when first
 * created and refreshed from a database table afterwards. Callers get the single instance through
 * getInstance, then read values as strings, ints or on/off flags. The static refreshIfDue reloads
 * the table from the database at most once every few minutes when the database is enabled in
 * AppConfig. The same class also removes old files from an application folder when their names
 * match no room known to MessageRouter. Defaults never replace a value that a database row has
 * already put in the table; later database rows do replace defaults.
 */
package app.chat3;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import com.norvodex.videochat.StringDecoder;
import org.red5.server.api.scope.IScope;

/**
 * Used as a lazily created singleton, so every caller of getInstance reads and writes the same
 * values map.
 */
public class SettingsCache {
    /**
     * Created on the first getInstance call and kept for the life of the class.
     */
    private static SettingsCache instance;
    private DatabaseConnector dbConnector;
    private AppConfig appConfig;
    /**
     * Raw map from setting name to value; it holds Strings here and is read through toString. It
     * is public, so code elsewhere can also change it directly.
     */
    public HashMap values = new HashMap();

	/**
	 * Replaces any earlier value for the same key, so the last write wins, whether it comes from a
	 * default or a database row.
	 */
	public void setValue(String key, String value) {
		values.put(key, value);
	}

	/**
	 * A missing key gives an empty string rather than null, so callers can compare the result
	 * without a null check.
	 */
	public String getValue(String key) {
		if(values.containsKey(key)) {
			return values.get(key).toString();
		} else {
			return "";
		}
	}

	/**
	 * Gives 0 both when the key is missing and when the text is not a whole number. For example,
	 * "12" gives 12, while "abc" prints a stack trace and gives 0. Callers cannot tell a stored 0
	 * from a missing or bad value.
	 */
	public int getInt(String key) {
		if(values.containsKey(key)) {
			try {
				return Integer.parseInt(values.get(key).toString());
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return 0;
			}
		} else {
			return 0;
		}
	}

	/**
	 * True only when the key exists and its text equals one of two fixed strings exactly; the
	 * comparison is case-sensitive and anything else counts as off.
	 */
	public Boolean isEnabled(String key) {
	    if(values.containsKey(key) && (values.get(key).toString().equals(StringDecoder.decode("eWVl", "e30c59ec7acb9053bf9b50dfe2c82d92", "M3Mw")) || values.get(key).toString().equals(StringDecoder.decode("dDZyNX", "65c64913aeee26af9c62abbdb8d9d4e0", "VjZTY="))))
	        return true;
	    return false;
    }

    /**
     * Builds the key from a fixed prefix, then type, then a fixed separator, then val. It is true
     * only when that key's value equals one fixed string. A missing key reads as an empty string
     * through getValue.
     */
    public Boolean checkFlag(String type, String val) {
	    if(getValue((StringDecoder.decode("cGZlMHI3", "f0764a14fdb9f3ce5be6ea17d0ac27de", "bTZfNA==") + type) + StringDecoder.decode("X2", "a95a1233ac1058f9ded9d29de7d34bf8", "E=") + val).equals(StringDecoder.decode("eWNl", "c4222d86b016b1ad9dec3a88e73c7e3b", "NHMy")))
	        return true;
	    return false;
    }

	/**
	 * Time of the last reload in seconds since the epoch; it starts at 0, so the first
	 * refreshIfDue call always reloads.
	 */
	public static long lastCleanup = 0;
	public static long lastSync = 0;
	/**
	 * Length of the reload interval in minutes; refreshIfDue multiplies it by 60 to get seconds.
	 */
	private static int intervalMinutes = 5;
	// Reloads the settings from the database at most once per interval (timestamps in seconds)
	public static void refreshIfDue() {
        // Compares in seconds, and the test is strict. With lastCleanup = 1000, a call at second
        // 1301 reloads, but a call at second 1300 waits.
        if(lastCleanup + intervalMinutes * 60 < System.currentTimeMillis() / 1000L) {
            // The timestamp is updated even when the database is disabled, so the check still runs
            // at most once per interval.
            lastCleanup = System.currentTimeMillis() / 1000L;
            // Reading AppConfig.getInstance().databaseEnabled on each call means that turning the
            // database on later takes effect at the next due refresh.
            if(AppConfig.getInstance().databaseEnabled)
                SettingsCache.getInstance().loadFromDatabase();
        }
    }

	/**
	 * Not synchronized: if two threads make the first call at the same moment, two instances could
	 * be built and one of them lost.
	 */
	static SettingsCache getInstance() {
		if (instance == null) {
			instance = new SettingsCache();
		}
		return instance;
	}

	/**
	 * Reads every row of the settings table into values through setValue. Keys that have no row
	 * keep their current value, because the map is never cleared. If two rows share a key, the one
	 * read later wins.
	 */
	public void loadFromDatabase() {
		// The table name is appConfig.dbPrefix placed between two fixed query fragments, so
		// changing the prefix in AppConfig changes which table is read.
		String queryStr = (StringDecoder.decode("czdlZmxjZTNjNHRkIDYq", "7fc34d65fb27e2ead7dd92dd2d9d61e3", "NSZzEzDhZz01xHJiTd==") + appConfig.dbPrefix) + StringDecoder.decode("czZlMnQ1dD", "6255d16e9ed8f91714f781707f710713", "VpZG4xZzY=");
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		try {
			// Uses the connection held by dbConnector; only the result set and the statement are
			// closed here, not the connection.
			pStmt = dbConnector.getConnection().prepareStatement(queryStr);
			rs = pStmt.executeQuery();
			// Each row supplies one key column and one value column, both named by fixed strings.
			while (rs.next()) {
				setValue(rs.getString(StringDecoder.decode("czRlZnQzXzVwMHI2", "4f350607bef9bcc582afec99630b1ed9", "bzBwN2VicmV0Znk5")).toString(), rs.getString(StringDecoder.decode("czFlNXQ0Xzl2", "1549908c543bf5b0e68d4e0f541e89fb", "OWEwbDh1Y2U1")).toString());
			}
		} catch (SQLException e) {
			// A failure part-way through keeps the rows already copied and prints the error
			// instead of passing it on.
			e.printStackTrace();
		} finally {
			// The result set is closed before its statement. Each close has its own try, so a
			// failure closing one still lets the other close.
			try { if (rs != null) rs.close(); } catch (SQLException e) { e.printStackTrace(); }
			try { if (pStmt != null) pStmt.close(); } catch (SQLException e) { e.printStackTrace(); }
		}
	}

	// Deletes files older than one hour whose name does not match an active room
	public void deleteStaleFiles(IScope scope) {
	    // Room names come from MessageRouter; a file is kept while its trimmed name appears among
	    // them.
	    Vector myRooms = MessageRouter.getInstance().getRoomNames();
		Date now = new Date();
		// One hour in milliseconds: 60 × 60 × 1000 = 3,600,000, to match File.lastModified and
		// Date.getTime.
		long i = 60 * 60 * 1000;

		// The base folder starts from a system property.
		String baseFolder = System.getProperty(StringDecoder.decode("cjJlMmQzNTgu", "2238bd022c9af1bab5ba1b02a77aae4c", "YnJkbzBvMnQy"));
		// Drops the first character only when a fixed string is found at position 0; a match
		// anywhere else leaves the path as it is.
		if(baseFolder.indexOf(StringDecoder.decode("Lzgv", "8f32c25ede8fa478b28cd46b7c4df798", "Zg==")) == 0)
		    baseFolder = baseFolder.substring(1);
		// Adds further system properties, a fixed segment, appConfig.appFolder and a fixed folder
		// name to form the folder that is scanned.
		baseFolder += ((System.getProperty(StringDecoder.decode("ZjhpN2wzZWQuM3NiZTZw", "873d3b62171bad22b0a7c1eaea377e48", "MmExcjdhMXRib2FyZA==")) + StringDecoder.decode("d2JlMGJkYT", "b0d3dc957dd55620ad1a69727c96b54b", "NwZHBjczk=")) + System.getProperty(StringDecoder.decode("ZjZpZmxkZTcuZnMzZWZw", "6fd7f3f4e5ebd8be61307dd7b32403af", "NGIkwgTmBCJox6IsUW=="))) + appConfig.appFolder + (System.getProperty(StringDecoder.decode("ZjdpY2wyZTYuZnM5ZTNw", "7c26f93528745433c0b3fc95ccde3ab5", "NWEycjhhN3Q0bzVyNA==")) + StringDecoder.decode("c2Z0ZnJlZW", "ffea30662a8878c6cc92cdf8a204fe73", "FhM20wczY="));
		File file = new File(baseFolder);
		// File.list returns null when the path is not a readable directory; in that case nothing
		// is deleted.
		String[] files = file.list();
		if (files != null) {
			for (int i2 = 0; i2 < files.length; i2++) {
				String fileName = files[i2];
				// Each entry is rebuilt as a full path by joining the folder, a separator taken
				// from a system property, and the entry name.
				File f = new File(baseFolder + System.getProperty(StringDecoder.decode("ZmNpZmxmZTEuMHM3ZWJw", "cff107b0bf3fdaa36039320e678fae22", "MGFicmZhM3Rmb2RyYQ==")) + fileName);
				String testName = f.getName();
				// When a fixed marker appears after the first character of the name, the last five
				// characters are cut off before the room lookup. Names without it are compared
				// whole.
				if(f.getName().indexOf(StringDecoder.decode("LmRtM2U0", "d34295ec5ca7d93f13a4b9b2466e5f63", "dDJhOQ==")) > 0)
					testName = f.getName().substring(0, f.getName().length() - 5);

				// Both tests must pass to delete. For example, a file last changed at 10:00 whose
				// name matches no room is removed by a run at 11:30, but kept by a run at 10:45.
				if(!myRooms.contains(testName) && f.lastModified() + i < now.getTime()) {
					f.delete();
				}
			}
		}
	}


	/**
	 * Field initializers run before this body, so values, slots and entries already exist when
	 * initDefaults reads them.
	 */
	public SettingsCache() {
		// AppConfig has to be ready before this point, because initDefaults builds several
		// defaults from appConfig.dbPrefix.
		this.appConfig = AppConfig.getInstance();
		this.dbConnector = DatabaseConnector.getInstance();
		// Defaults are put in place before any database load, so loadFromDatabase later replaces
		// them with the values in the table.
		initDefaults();
	}

	/**
	 * For each known setting, sets a default when the key is missing, or when its value is an
	 * empty string. Later blocks also cover a null value. When this runs from the constructor the
	 * map is still empty, so the first branch of each check is the one taken.
	 */
	private void initDefaults() {
		// This block and the next give their defaults the current appConfig.dbPrefix followed by a
		// fixed suffix, so those defaults follow the configured prefix.
		if(!values.containsKey(StringDecoder.decode("bTVlYW05YjNlZXIwc2", "5a93e0d6311af67d98c0714f904d63cc", "RfNnQzYTFiMWxhZWY="))) {
			setValue(StringDecoder.decode("bTFlYW04YjBlY3Jicz", "1a80cb53c116d6390515d0eac5d01567", "VfM3RjYTFiMWw2ZWQ="), appConfig.dbPrefix + StringDecoder.decode("bWVlZW1hYj", "eea32335b6b524bc18f070174c27376d", "NlMnIzczM="));
		} else if(values.get(StringDecoder.decode("bWFlMm1mYjJlNHJhcz", "a2f24a31e45fb097ffefdae4214d9757", "NfMXRlYTRiNWxmZWI=")).toString().equals("")) {
			setValue(StringDecoder.decode("bThlZW00YjZlZHJic2", "8e46dbee859406e3fd01e6c4b2f24a57", "VfZXQ4YTViOWw0ZTA="), appConfig.dbPrefix + StringDecoder.decode("bTdlNm1iYm", "76bc6eee4e244e3dd0984e34b1a6b550", "NlNnJlc2U="));
		}

		if(!values.containsKey(StringDecoder.decode("bTRlYW01YjBlZXI3c2NfOGk0", "4a50e7c841dd55f1c06849db10e06521", "bjFmZG9kXzV0NWFmYjFsY2Uw"))) {
			setValue(StringDecoder.decode("bWZlOG0xYmJlMHJlczNfZWlh", "f81b0e3ea0f8f3b0004e938b39c53240", "bjBmZm84X2Z0M2FiYjBsMGUw"), appConfig.dbPrefix + StringDecoder.decode("bTdlMG1mYjVlY3Jm", "70f5cfc6eeb2e6747fbe9a6283a55ac5", "c2NfNmllbmVmYm8y"));
		} else if(values.get(StringDecoder.decode("bTVlOG01YjhlOHIxczRfYmk5", "5858814b97f2a307cb667db31fb24aa4", "bjdmZm8yX2F0M2EwYjdsY2Vi")).toString().equals("")) {
			setValue(StringDecoder.decode("bTdlYW1kYjVlZnIzc2FfYmlj", "7ad5f3abcc27a20bb11a39abda9d373a", "bmNmMm83X2F0MmEwYmJsYmUx"), appConfig.dbPrefix + StringDecoder.decode("bWZlM203YjdlMHJk", "f3770d521fe7326efa93d249bcda6e01", "czVfMmkxbmZmZW83"));
		}

		// From here the defaults are fixed strings that do not depend on the configuration.
		if(!values.containsKey(StringDecoder.decode("aTVkYV84ZmFp", "5a8a6acb2abc0f3d57c720c1aaced86f", "NmVhbGNkYg=="))) {
			setValue(StringDecoder.decode("aWZkZV8zZmNp", "fe3c179e64a7e9a675f687bb3ec3440f", "MWU3bDlkZQ=="), StringDecoder.decode("aTZk", "633de952268df6e04497e667f74cc162", "Mw=="));
		} else if(values.get(StringDecoder.decode("aWRkMV9kZmNp", "d1dc78e46ac2bff2a329dc907386597a", "N2U4bGVkNA==")).toString().equals("")) {
			setValue(StringDecoder.decode("aWFkYV9mZmFp", "aafa16b339fd1c296a2b00082873f061", "MWU2bGJkMw=="), StringDecoder.decode("aTFk", "1dfef47324394fc2a28bae5845188fdb", "ZA=="));
		}

		if(!values.containsKey(StringDecoder.decode("dTNzZWVjcjZuZWE4bWVl", "3ec6e8e93c45fb54698e82fd23b59717", "OV8zZmNpNGU1bGZkYg=="))) {
			setValue(StringDecoder.decode("dThzOWU3cjluYmFjbWZl", "8979bcf1aa5b9c5debe4c425db98a85c", "MV9hZmFpNWVibDlkYw=="), StringDecoder.decode("dTZzMmVmcjJu", "62f20d48d4769abf6616ccb30c9113f8", "MGFkbTRlOA=="));
		} else if(values.get(StringDecoder.decode("dWJzZmU4cmVuMGE5bWJl", "bf8e09b813edeb6be8cb78aa54e75754", "OF8xZjNpZWVkbGVkYg==")).toString().equals("")) {
			setValue(StringDecoder.decode("dWFzZmVicmNuMWE3bTdl", "afbc17731184da755d35e790133acad6", "M18xZjFpOGU0bGRkYQ=="), StringDecoder.decode("dWFzOWU2cmNu", "a96cf69c9a1a29e9d9f485b97d1a034d", "ZmE2bTllYw=="));
		}

		if(!values.containsKey(StringDecoder.decode("cGJhNHM1czB3ZG8wcjlk", "b450d09a85dde2c0c5d5554d052ae536", "YV84ZjVpZGVkbGVkMg=="))) {
			setValue(StringDecoder.decode("cGJhMHM3c2N3ZG9mcmVk", "b07cdfe6d4d01fb90da2735938478e8e", "Nl9kZjRpZGUwbDFkZg=="), StringDecoder.decode("cGVhYnNhcz", "eba9f49fad7c8a9eeb3c63f0d2f8b6c0", "ltZmQ0NTk="));
		} else if(values.get(StringDecoder.decode("cDhhNXNlc2F3MG8zcmRk", "85ea03df96bff8d957ba5334c239e390", "Zl85ZjZpYmVmbGZkOA==")).toString().equals("")) {
			setValue(StringDecoder.decode("cGRhNXNlc2Z3MW83cmNk", "d5ef17c34999f08e890b7e9d2a6ab648", "M180ZjlpOWU5bGZkMA=="), StringDecoder.decode("cDJhY3M4c2", "2c8a908d416e4c7aa9a93d1686e6f9ea", "FtOWQwNTg="));
		}

		if(!values.containsKey(StringDecoder.decode("cDZpZmM3dGJ1NXJlZW", "6f7b5ee80869bcab5e44aec286f29382", "VfOGYwaThlNmw5ZGI="))) {
			setValue(StringDecoder.decode("cDNpM2M3dDN1MnJkZW", "33732da0f8b1f98f2ce5c378497bfb58", "FfMGZmaThlYmwxZGY="), StringDecoder.decode("djhpNHNjaWJfZGM2aDFhZnRj", "84cbd61fc135cb542fa00dee130f36d3", "XzFwM2k1Y2N0YnU1cjRlMg=="));
		} else if(values.get(StringDecoder.decode("cDlpNGM4dDF1MHI5ZT", "94810951f2575e5425e83b678a2bae1f", "VfMWZmaTJlNWw3ZDU=")).toString().equals("")) {
			setValue(StringDecoder.decode("cGFpZGNmdDZ1NHIzZW", "adf643b47acae5d9e02537ade78031ce", "JfNGY3aWFlY2xhZGU="), StringDecoder.decode("dmJpNHM0aTNfMGM3aGRhN3Qz", "b44307d73f278ca697ea13abc38d174a", "X2ZwMmk3Yzh0Y3VhcjZlOQ=="));
		}

		if(!values.containsKey(StringDecoder.decode("Z2VlYm42ZDFlM3Jm", "eb613f9ffea9e9824a0dcaa00a41f80e", "XzlmZmlmZWVsYWQ5"))) {
			setValue(StringDecoder.decode("Z2FlY244ZGZlMnJm", "ac8f2f63b8be53e29a9d5d11e70c9363", "XzZmM2liZThsYmRl"), StringDecoder.decode("djBpNnM0aTRfN2MwaDhhZn", "0644708f88f203766efc3b24803398af", "Q4XzhnZmUybjBkM2U3cjY="));
		} else if(values.get(StringDecoder.decode("ZzRlZm4wZDBlMHI4", "4f0008dd40ca3d4271d89de788a03efe", "X2RmZGk0ZTBsY2Rh")).toString().equals("")) {
			setValue(StringDecoder.decode("ZzllYW42ZDBlYXIy", "9a60a26cedc9dc7dd2fae51e9caeb63b", "XzZmY2llZWRsY2Q5"), StringDecoder.decode("djlpZHNhaTdfY2NlaGJhNH", "9da7ceb457584b9ac09b8b0fa479465d", "Q1XzdnNWU4bjRkYmU5cmE="));
		}

		if(!values.containsKey(StringDecoder.decode("dWVzNWVhcmNfNmE1Y2RjYWVh", "e5ac65daa1b6b488728088040330c2b8", "czFzYl82ZmJpNGU4bDhkNw=="))) {
			setValue(StringDecoder.decode("dTlzOGUzcjBfMmFmYzJjOWUy", "98302f292913b56ccbc24fbff0d3b19b", "czzlRF5uOzPfNFL5bBYjKq=="), StringDecoder.decode("dmVpZnNlaWVfZGNjaDJhM3Q1X2", "efeedc235dde3de065a75621513a6a15", "RwZGFlaTNkZF9ldTBzNmU1cmE="));
		} else if(values.get(StringDecoder.decode("dTJzM2UycjBfOWE1Y2NjMmU4", "232095c28f77a0806134b8568b4e86e6", "c2ZzN183ZmFpMGU4bDBkNg==")).toString().equals("")) {
			setValue(StringDecoder.decode("dTdzMGU0cjFfOWEzYzRjY2U4", "7041934c8053e36ac24c3f5234cbdbb2", "czBzNV8zZmVpM2U2bGFkYw=="), StringDecoder.decode("djNpNXM0aTNfOWNkaDFhOHQ4Xz", "35439d18825139fe7efea6ee598fc1c1", "JwNWExaTNkOV9mdWVzN2VlcmY="));
		}

		if(!values.containsKey(StringDecoder.decode("YzdvNnUwbjR0OXJmeW", "76049fe358d0b0d09e8462463b6badf6", "VfM2Y1aThlZGwwZGI="))) {
			setValue(StringDecoder.decode("Y2VvOXVibmV0NXIyeT", "e9be5238868b4e3cd5bec1068f9c979b", "NfOGY4aTZlOGxiZDQ="), StringDecoder.decode("dmVpY3NhaWFfY2NhaGJhMHQ2", "ecaacab0665693805a0fd93cc4765ace", "XzZjNW82dTluM3Q4cjB5NQ=="));
		} else if(values.get(StringDecoder.decode("Y2FvNnU2bjJ0MHI0eW", "a66204d424c360f161da417bce269f10", "RfNGYyaTRlY2wzZDY=")).toString().equals("")) {
			setValue(StringDecoder.decode("YzVvZXU4bjR0OXJheT", "5e849a79afd014654b259d7f37ac91dc", "dfOWZhaWZlZGwwZDE="), StringDecoder.decode("dmFpZnNlaTFfNWNhaDVhMHQ3", "afe15a507ab685fe3aefff78badf9ea6", "X2FjYm82dThuNXRmcmV5Mw=="));
		}

		if(!values.containsKey(StringDecoder.decode("czZ0M2E3dDNlOF8y", "637382d9ac7ea045888b6da22a3c3e4a", "ZmRpOWVhbGNkNw=="))) {
			setValue(StringDecoder.decode("czR0YmEwdDllMl9i", "4b092b57fe746ca5ac8d92eb915ec303", "ZjVpN2VmbGVkNw=="), StringDecoder.decode("dmJpM3NhaTJfOWNmaGNh", "b3a29fcac07eeac089a15ff0ea12d872", "YXRjXzBzN3RlYWV0YWVj"));
		} else if(values.get(StringDecoder.decode("czd0YmEwdDdlZl9m", "7b07ff7e28f71b353cf4f6508b842201", "ZjdpZWUybDhkZg==")).toString().equals("")) {
			setValue(StringDecoder.decode("czF0NmExdDRlOF8y", "161482fec00abb4ce369b3bbaddd2ac0", "ZmZpZWVjbDBkMA=="), StringDecoder.decode("djVpMXM2aWNfZWM2aGVh", "516ce6e19e7298bb843a85ac72d20b66", "MXQ5X2VzN3QyYTl0OGVi"));
		}

		if(!values.containsKey(StringDecoder.decode("YzhpZXQyeWFfMG", "8e2a0c3cdb086813f06b85ff8f30cf4c", "ZjaTNlY2xkZGI="))) {
			setValue(StringDecoder.decode("Y2RpNnQyeTlfMW", "d6291c71f5fe1e3b96b4798e8d030664", "ZjaTdlMWxmZDU="), StringDecoder.decode("djBpMXM1aTJfMmMwaDdh", "0152207b7c9fdc76fd54452089db25f8", "YnQ3X2NjOWlmdGR5Yw=="));
		} else if(values.get(StringDecoder.decode("Y2VpOXQweWJfYW", "e90bae1d9139945b74ce12a328224237", "ZlaTFlZGw5ZDE=")).toString().equals("")) {
			setValue(StringDecoder.decode("Y2ZpZHRheTZfYW", "fda6a115dfc9f2a9dc63b243bc1bbe1e", "YxaTFlNWxkZGY="), StringDecoder.decode("djhpZnNiaTNfOGM4aGNh", "8fb388c8286d41e719592d250b575430", "OHQyXzhjNmlkdDR5MQ=="));
		}

		if(!values.containsKey(StringDecoder.decode("bWFhMXJjaWV0YmFmbD", "a1cebf4d11a541f7fceb36c4283d27b4", "RfZGYxaTFlYWw1ZDQ="))) {
			setValue(StringDecoder.decode("bTFhZnIxaWJ0MGE0bG", "1f1b04d9d6a82272fa4e67c90d2666ff", "RfOWZkaTZlYWw4ZDI="), StringDecoder.decode("djdpYXNhaWVfNWNhaGFhZnQ2XzNtMGFh", "7aae5aaf630a414079007735cf42c0bf", "cjRpMXQ0YTBsN185czB0MGE3dDd1M3M1"));
		} else if(values.get(StringDecoder.decode("bWVhZnIxaTl0Y2FmbD", "ef19cf3f7cfe76c0cee012a3bd912318", "NfZmY3aWNlZmxlZDc=")).toString().equals("")) {
			setValue(StringDecoder.decode("bWRhOXJiaTJ0M2EzbD", "d9b2333913a3f25d3a21dc9c446ef0c3", "NfOWYxaTNlYWwzZGY="), StringDecoder.decode("dmNpZHNiaTJfM2M5aDFhOXRmXzdtOGFl", "cdb23919f78e38a5594e0d7985ff44b6", "cjNpOHRhYTVsNV85czR0ZWEwdGR1N3M5"));
		}

		if(!values.containsKey(StringDecoder.decode("YTRiMW9jdWF0Zl80", "41caf4d29a008ffa318b66b0964bc90b", "ZmRpMmU5bGFkMA=="))) {
			setValue(StringDecoder.decode("YTViMG8wdTZ0ZV8z", "5006e334e00adce965aededfc66a1cd8", "ZjNpNGVlbDBkMA=="), StringDecoder.decode("djFpZHNjaTNfOGNhaDZh", "1dc38a60f7bbe5c3d7cde8a7d196fc37", "MHEoSczyKgZza5B5UWVa"));
		} else if(values.get(StringDecoder.decode("YTBiMm84dWR0N19m", "028d7fd5ea504dac35400b27abcfe9b4", "ZmRpNWVlbGFkNQ==")).toString().equals("")) {
			setValue(StringDecoder.decode("YTViZm9kdWZ0Zl85", "5fdff9877458a8ccf976a201fc13bda4", "ZjhpN2U3bDRkNQ=="), StringDecoder.decode("djNpNHM5aTlfZGM3aGVh", "3499d7e1312f431c71dd60e2e3150ff8", "MXQzXzFhMmJmbzR1M3Qx"));
		}

		if(!values.containsKey(StringDecoder.decode("Y2JyZGVhZGRpYnRh", "bdadba6ec7e9b35a2abb4a58d5a06058", "XzZmZWljZTdsZWQ5"))) {
			setValue(StringDecoder.decode("YzJyNWUzZDRpNXQz", "2534537e66603e657acb061b1dd6fee4", "XzwfGKy5MCNgIkTm"), StringDecoder.decode("dmJpM3M5aTBfM2MzaGNhYXQz", "b39033ca331ee42798198202cd3e4bc5", "XzNjMXJlZWVkNGkydDdzOQ=="));
		} else if(values.get(StringDecoder.decode("YzNyY2U2ZDlpYnRj", "3c69bcc3861b35a9e12cc99dcbe9e725", "X2NmM2k4ZTZsMWRi")) == null) {
			setValue(StringDecoder.decode("YzVyMmU3ZDZpOHQx", "5276814477a915370d22380b6d453c65", "XzRmNGk3ZTdsYWQ5"), StringDecoder.decode("dmJpY3NmaTlfMmMxaDBhNXQ4", "bcf9210589a518549897628b0af1413e", "XzljYXI1ZTFkOGk1dDRzOQ=="));
		} else if(values.get(StringDecoder.decode("YzJyYWVhZDhpNHRj", "2aa84c5fb03e02814c46a720c241828a", "XzNcMpruPQNvE7Yk")).toString().equals("")) {
			setValue(StringDecoder.decode("Y2JyMGViZGZpNnQ0", "b0bf642413fb0a4e1ed3e073c4669f17", "XzJmNGkxZTNsZmRi"), StringDecoder.decode("dmZpOHM4aWVfYWNiaDRhNnQz", "f88eab46341677c230ef1839052048e5", "XzRjMXI2ZTdkN2ljdDJzMw=="));
		}

		// These numeric-looking defaults are stored as text; callers read them through getInt.
		if(!values.containsKey(StringDecoder.decode("cDdyM2U5bWZpNnVj", "739f6c203dc965bd000a559db913c4ff", "bTJfMGMzb2RzY3Q5"))) {
			setValue(StringDecoder.decode("cDZyMmVkbTBpOHVm", "62d08fb5651968a823787357b8c053ee", "bWPcZUD5jcDpVYK3"), StringDecoder.decode("NT", "6d43b09a2e3b8a498b6821c065b483b0", "Y="));
		} else if(values.get(StringDecoder.decode("cGRyMWU2bTdpNXVh", "d1675aac3768209b1d3ef0a08c6305c9", "bWFfY2MzbzdzNnQ4")) == null) {
			setValue(StringDecoder.decode("cDJyN2VkbTNpMHU4", "27d30846a3a9911a191751e22a0ba46b", "bTRfNmNhbzNzYXQ5"), StringDecoder.decode("NT", "58a4d6feab5aa84ac86c7cbb6ee51a66", "U="));
		} else if(values.get(StringDecoder.decode("cDZyOGVibTNpMXU2", "68b316a49debfde260021ce1d3e588bc", "bWFfNGM5b2RzZXRi")).toString().equals("")) {
			setValue(StringDecoder.decode("cGNyNWU5bWVpMnU1", "c59e2545b4483c8f4883382e3ea2dcad", "bTRfNWNibzRzNHQ4"), StringDecoder.decode("NW", "ac0b7153b954562c7acb48a1b23046c8", "E="));
		}

		if(!values.containsKey(StringDecoder.decode("cDhyZmUwbWFpYnU1bTRfNW", "8f0ab5453e739eed3e3104fa9f76d1e8", "EzZGVkN18zZDlhZXllc2Q="))) {
			setValue(StringDecoder.decode("cDhyOWU3bTlpM3VhbWRfZG", "89793addd99a4be468b2fef6a6a4bc24", "FkZDlkOV9hZDRhYnllczQ="), StringDecoder.decode("M2Ux", "e96a2162dad7981ae01276b234e1bd2a", "OQ=="));
		} else if(values.get(StringDecoder.decode("cGVyMGU4bWFpOHU4bTFfMW", "e08a88111524437126b0afafa12912ff", "ExZDVkMl80ZDRhM3k3czE=")) == null) {
			setValue(StringDecoder.decode("cDlyZWVhbTFpOXU0bTBfY2", "9ea1940cc651ce1b105de5043b1fc339", "FjZDZkNV8xZGNhZXkxc2I="), StringDecoder.decode("M2Qx", "d65a777fa930fd30c75b4e14e55abb5e", "Ng=="));
		} else if(values.get(StringDecoder.decode("cGJyYmU3bTFpZHU5bTBfY2", "bb71d90c99fd4403a3df1a7e8358fdbe", "E5ZDlkZl9kZDRhNHkwczM=")).toString().equals("")) {
			setValue(StringDecoder.decode("cDByN2U1bTRpY3UzbTNfOG", "0754c3387a63e3fcbf689a5949fd25f2", "E3ZGFkNl8zZGVhM3lmc2M="), StringDecoder.decode("MzAx", "05091303cf954b8c1c6ee973c2c06741", "NQ=="));
		}

		if(!values.containsKey(StringDecoder.decode("dTdzZWVmcmRfM3Q3aTJt", "7efd3723a47cd06267d6b18bea0f18d7", "M2VhXzRsN2ljbWRpMHQ2"))) {
			setValue(StringDecoder.decode("dTZzYWUxcmJfMnQ2aWFt", "6a1b26a506a0d5a4947b7744bc89a78f", "NWUwXzZsYWkwbWRpNXRh"), StringDecoder.decode("MD", "2c2ac3d76d4d1f0eb7fbeb213d2dc86f", "I="));
		} else if(values.get(StringDecoder.decode("dTVzOGUzcjFfM3Q0aTht", "5831348d4edcec3e6361e937594b353d", "ZGU0X2VsZGljbWVpY3Qz")) == null) {
			setValue(StringDecoder.decode("dWFzYmUwcmVfMnRjaWNt", "ab0e2cca5872b02c1231b3a6d4ea66c5", "YWQ6XovzU3eecNPnMHPy"), StringDecoder.decode("MD", "896d4624392c8cd250812f38b6e6329a", "g="));
		} else if(values.get(StringDecoder.decode("dTNzY2VjcmFfMnRiaTBt", "3cca2b03dafce01469454630007ee643", "M2VkX2FsZmljbWVpMHQx")).toString().equals("")) {
			setValue(StringDecoder.decode("dTRzZmVjcjJfMXQxaTht", "4fc2118b017b519e48b4771db89c5792", "YmNqXsFfR3zlwCYhDHT2"), StringDecoder.decode("MG", "c34a84be691ff9ebc78c956134b4788e", "M="));
		}

		if(!values.containsKey(StringDecoder.decode("bDZvYmdjX2ZzZWE3dj", "6bcfe7025e02ced44ca6847dcbe81e5c", "BlMl81dGVpMG0yZWM="))) {
			setValue(StringDecoder.decode("bDVvY2dlX2FzY2Fidm", "5ceacbfd2a66a5de9c40ac0a18781ae2", "ZlZF8ydGFpNm02ZWE="), StringDecoder.decode("NW", "b9fda465f84bc0a94fab4ace60ac8e48", "I="));
		} else if(values.get(StringDecoder.decode("bGZvY2c1XzFzM2Fmdm", "fc513fa7b1468a8969403e0da1acccf2", "FlN19idDFpNG02ZTg=")) == null) {
			setValue(StringDecoder.decode("bDRvNmczX2RzNGFmdj", "463d4f8dc6f7f6748d9919b1bac8979d", "hlZF9jdDZpZm03ZWY="), StringDecoder.decode("NT", "5b3507dcd2df77773d77969b551196f7", "U="));
		} else if(values.get(StringDecoder.decode("bGVvZmdkXzFzOWE1dj", "efd19563493b776301324332439e2f75", "ZlM180dDlpM21iZTc=")).toString().equals("")) {
			setValue(StringDecoder.decode("bDNvM2c3X2JzOWE0dj", "337b94463e2888c459b3ecc552b1fb63", "RlNl8zdGVpMm04ZTg="), StringDecoder.decode("NT", "5d84a12ab4b40d9c7eb76057345faf5e", "U="));
		}
		// Each entry holds a name and, after the separator, one character per slot selecting that slot's default
		for(int i = 0; i < entries.length; i++) {
			// Each entry must contain the separator; without it typevals[1] does not exist and
			// construction fails with an index error.
			String typevals[] = entries[i].split(StringDecoder.decode("LT", "92160dfe37071e7018cc6a01d4b81473", "k="));
			// Splits the part after the separator into single characters. The loop below reads one
			// character per slot, so this part needs at least five characters.
			String roomTypes[] = typevals[1].split("");

			// Slot j is matched with character j of the entry, so the order of slots and the order
			// of characters must line up.
			for(int j = 0; j < slots.length; j++) {
				// One fixed default is used unless this slot's character equals a fixed marker; in
				// that case a second default is chosen.
				String defaultValue = StringDecoder.decode("bjdv", "784c31887ac9de7cf49fbdd4130919ae", "OA==");
				if(roomTypes[j].equals(StringDecoder.decode("MW", "ebbd867002b736a3dc51e2f4acd313a1", "U=")))
					defaultValue = StringDecoder.decode("eTNl", "38a97ffab331a8c2da8417fd8dc490a8", "OHNh");

				// The key is a fixed prefix, the slot name, a fixed separator and the entry name.
				// With 5 slots and 15 entries this gives 75 keys when all names are distinct.
				if(!values.containsKey((StringDecoder.decode("cDdlY3Jh", "7ca9f592ec28aee3c836a35c1c9e269f", "bTlfZg==") + slots[j]) + StringDecoder.decode("X2", "d8ff5d9eaef893e71584cb2fd1fc0c57", "Q=") + typevals[0]))
					setValue((StringDecoder.decode("cGJlYnIx", "bb118fb43af12d3fe971e6a81435e003", "bTFfOA==") + slots[j]) + StringDecoder.decode("Xz", "42508584a0d6ccf7b0f2e3489f2194eb", "Q=") + typevals[0], defaultValue);
				else if(values.get((StringDecoder.decode("cGVlN3Iy", "e72deec0f2394c2918471c0391fe219a", "bWRfZQ==") + slots[j]) + StringDecoder.decode("X2", "b8796418ad02889502937bfaba82228b", "I=") + typevals[0]) != null)
					setValue((StringDecoder.decode("cDdlYXI5", "7a90122fbdb372665566a7779f09c8cf", "bTBfMQ==") + slots[j]) + StringDecoder.decode("Xz", "97ecd722b77ba4733720cfa9df1ac185", "k=") + typevals[0], defaultValue);
			}
		}
	}

	/**
	 * Order matters: the position of each slot in this array picks which character of every entry
	 * sets its default.
	 */
	private String[] slots = new String[] {
			StringDecoder.decode("YTlkZW1m", "9ef549844fff808bce67aa2aadf44f94", "aTVuNA=="),
			StringDecoder.decode("bTZv", "685d69e70a360177940d3f5804a5af57", "OGQ1"),
			StringDecoder.decode("cGFyNmU2bW", "a66f6026ccc110fca02a59aa8a551710", "ZpNnUwbTI="),
			StringDecoder.decode("dWJzYW", "ba35a7821419c0efbd256ab53846a58d", "UzcjU="),
			StringDecoder.decode("ZzB1ZGU2", "0d6ebebcf0ba72d21afe693749b5d395", "c2V0Yg==")
	};

	/**
	 * Each of the 15 entries is a name, then the separator, then one character per slot. They are
	 * split and read only in initDefaults.
	 */
	private String[] entries = new String[] {

		StringDecoder.decode("Y2JyY2VjYTN0YmUwX2NyZW9l", "bcc3b0ceefe6d19f48a80bf7c82014ca", "b2ZtZS02MWQxMTE5MWYwNA=="),
		StringDecoder.decode("bzFwYWUxbjdfNHdmZWNiNmMw", "1a174fc60b3d70f8da04636756a44188", "YWUwOx3qZFhwKVTpBXwcPB=="),
		StringDecoder.decode("djJpY2VhdzhfN3cwZTViN2Nj", "2ca87057c2d304f691b40efd6ac83e37", "YTJtZC0zMTAxNDFmMTYxOQ=="),
		StringDecoder.decode("czNlMHQ0X2JjOWEzbTRfN3MwdGVh", "304b93470e8afc2ad7fe1e3a580d9da4", "OHRhdWZzYy0yMWExZDE3MWYxZQ=="),
		StringDecoder.decode("dmNpNGU4d2RfZWM2YTJtOF8wcDJlMXJlbW", "c48de628021efdc53d61f03ccdf1bb37", "ZpZHNjczVpM29kbjYtMTFmMTAwMzBjMGM="),
		StringDecoder.decode("dmZpMWVidzlfOG1jdTdsZHRiaWJwNmxk", "f1b98c7dbb6d3f96e0266f89dc4385f6", "ZTNfZmM5YTZtZS0wMTIxNjE2MWYxOA=="),
		StringDecoder.decode("Z2NhZWw4bGZlZXI5eTlfNGFhY2Rj", "ce8fe994ad60e7dd8335ae6ec28cac36", "NmUwc2VzNy1kMWQxODEzMTMxNQ=="),
		StringDecoder.decode("ZzJhOWw5bDBlNnIxeTFfOHJlZTdj", "29906118e7edbd2161472f1e09f2891d", "ZW9kcmJkZC0yMTExNjExMTQwNw=="),
		StringDecoder.decode("cGR1N2JhbDlpMmNmXzZ2OG8x", "d7a92f681e1539a660a79694efcbf9dc", "aWVjMWU1LTMxOTFhMTYxNjEw"),
		StringDecoder.decode("cGJyN2lhdjNhOHRjZTRfMXYzbz", "b7a38c4134ad78c9e9439676758154b9", "RpYWNkZTctODFjMTkxZTE5MTQ="),
		StringDecoder.decode("cGRyYWlldjVhOHQzZTFfMG1h", "dae58310a0c29fed1a6381d4ac615876", "czBnYy0yMTkxZjFlMWQxMQ=="),
		StringDecoder.decode("ZGJyNGE0dzRpNG5mZz", "b4444f32438fdc819619df010fecef22", "MtMjE0MTMxODFmMWQ="),
		StringDecoder.decode("cDd1MGJjbGNpNmMzX2VwOGliYzdfZH", "70cc63e8b7d3a98f5557c0fb22f38cb4", "MzaGFhOXI4ZWYtNTE1MTUxNzFjMDA="),
		StringDecoder.decode("cGNyY2kxdmVhYnRlZTVfNXBiaTFjY19i", "cc1ebe55b1cbccf69b8f941f875b498f", "c2NoY2FmcjZlOS1iMTgxZjE5MTQxMTBm"),
		StringDecoder.decode("c2FoMm85d2VfMGk5cG", "a29e09c286b9313b416a2bbd4212c438", "MtMjE4MTYwYjA5MDM="),
	};
}
