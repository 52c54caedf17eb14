/*
 * Holds site-wide settings as string key-value pairs in one shared map, first filled with defaults
 * and then overwritten by rows from the database settings table. Readers fetch values as strings,
 * ints or booleans, and permission checks look up keys of the form perm_group_property built from
 * a packed default table. refreshSettings reloads from the database at most once per interval, and
 * cleanOldStreams deletes old recorded stream files that are not listed as gallery movies.
 */
package com.norvodex.videochat;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.red5.server.api.IScope;

/**
 * Site settings fetch from database.
 */
public class SiteSettings {
	private DatabaseConnection connections;
	private AppConfig config;
	public HashMap settings = new HashMap();
	/**
	 * Order matters: the n-th digit of each packed permission entry maps to the n-th group in this
	 * array.
	 */
	private String userGroups[] = { "admin", "mod", "premium", "user", "guest" };
	/**
	 * Each entry is a property name, a dash and one digit per group, where 1 means yes. Example:
	 * create_room-11110 gives yes for perm_admin_create_room through perm_user_create_room and no
	 * for perm_guest_create_room. Only as many digits as there are groups are read.
	 */
	private String permissionNames[] = { "create_room-11110", "open_webcam-11111", "view_webcam-11111",
			"set_cam_status-11111", "view_cam_permission-11000", "view_multiple_cam-11111", "gallery_access-11111",
			"gallery_record-11110", "public_voice-11111", "private_voice-11111", "private_msg-11111", "drawing-11111",
			"public_pic_share-11110", "private_pic_share-111110", "show_ip-11000" };
	private static SiteSettings instance;
	/**
	 * Time of the last settings reload in seconds since the epoch; refreshSettings reads and
	 * updates it.
	 */
	public static long lastCleanupTime = 0;
	public static long lastSaveTime = 0;
	/**
	 * Interval in minutes; refreshSettings converts it to seconds before comparing.
	 */
	private static int refreshIntervalMinutes = 5;

	/**
	 * Defaults use config.tablePrefix, so the prefix must already be read when the first instance
	 * is created.
	 */
	public SiteSettings() {
		config = AppConfig.getInstance();
		connections = DatabaseConnection.getInstance();
		this.setDefaults();
	}

	/**
	 * Set default settings.
	 */
	private void setDefaults() {
		// A default is written when the key is absent or holds an empty string; table names get
		// the configured prefix, so a prefix vc_ gives vc_members.
		if (!settings.containsKey("members_table"))
			this.putSetting("members_table", config.tablePrefix + "members");
		else if (settings.get("members_table").toString().equals(""))
			this.putSetting("members_table", config.tablePrefix + "members");
		if (!settings.containsKey("members_info_table"))
			this.putSetting("members_info_table", config.tablePrefix + "members_info");
		else if (settings.get("members_info_table").toString().equals(""))
			this.putSetting("members_info_table", config.tablePrefix + "members_info");
		if (!settings.containsKey("id_field"))
			this.putSetting("id_field", "id");
		else if (settings.get("id_field").toString().equals(""))
			this.putSetting("id_field", "id");
		if (!settings.containsKey("username_field"))
			this.putSetting("username_field", "username");
		else if (settings.get("username_field").toString().equals(""))
			this.putSetting("username_field", "username");
		if (!settings.containsKey("password_field"))
			this.putSetting("password_field", "passmd5");
		else if (settings.get("password_field").toString().equals(""))
			this.putSetting("password_field", "passmd5");
		if (!settings.containsKey("picture_field"))
			this.putSetting("picture_field", "visi_chat_picture");
		else if (settings.get("picture_field").toString().equals(""))
			this.putSetting("picture_field", "visi_chat_picture");
		if (!settings.containsKey("gender_field"))
			this.putSetting("gender_field", "visi_chat_gender");
		else if (settings.get("gender_field").toString().equals(""))
			this.putSetting("gender_field", "visi_chat_gender");
		if (!settings.containsKey("user_access_field"))
			this.putSetting("user_access_field", "visi_chat_paid_user");
		else if (settings.get("user_access_field").toString().equals(""))
			this.putSetting("user_access_field", "visi_chat_paid_user");
		if (!settings.containsKey("country_field"))
			this.putSetting("country_field", "visi_chat_country");
		else if (settings.get("country_field").toString().equals(""))
			this.putSetting("country_field", "visi_chat_country");
		if (!settings.containsKey("state_field"))
			this.putSetting("state_field", "visi_chat_state");
		else if (settings.get("state_field").toString().equals(""))
			this.putSetting("state_field", "visi_chat_state");
		if (!settings.containsKey("city_field"))
			this.putSetting("city_field", "visi_chat_city");
		else if (settings.get("city_field").toString().equals(""))
			this.putSetting("city_field", "visi_chat_city");
		if (!settings.containsKey("marital_field"))
			this.putSetting("marital_field", "visi_chat_marital_status");
		else if (settings.get("marital_field").toString().equals(""))
			this.putSetting("marital_field", "visi_chat_marital_status");
		if (!settings.containsKey("about_field"))
			this.putSetting("about_field", "visi_chat_about");
		else if (settings.get("about_field").toString().equals(""))
			this.putSetting("about_field", "visi_chat_about");
		// From here on a null value also triggers the default.
		if (!settings.containsKey("credit_field"))
			this.putSetting("credit_field", "visi_chat_credits");
		else if (settings.get("credit_field") == null)
			this.putSetting("credit_field", "visi_chat_credits");
		else if (settings.get("credit_field").toString().equals(""))
			this.putSetting("credit_field", "visi_chat_credits");
		if (!settings.containsKey("premium_cost"))
			this.putSetting("premium_cost", "5");
		else if (settings.get("premium_cost") == null)
			this.putSetting("premium_cost", "5");
		else if (settings.get("premium_cost").toString().equals(""))
			this.putSetting("premium_cost", "5");
		if (!settings.containsKey("premium_add_days"))
			this.putSetting("premium_add_days", "31");
		else if (settings.get("premium_add_days") == null)
			this.putSetting("premium_add_days", "31");
		else if (settings.get("premium_add_days").toString().equals(""))
			this.putSetting("premium_add_days", "31");
		if (!settings.containsKey("user_time_limit"))
			this.putSetting("user_time_limit", "0");
		else if (settings.get("user_time_limit") == null)
			this.putSetting("user_time_limit", "0");
		else if (settings.get("user_time_limit").toString().equals(""))
			this.putSetting("user_time_limit", "0");
		if (!settings.containsKey("log_save_time"))
			this.putSetting("log_save_time", "5");
		else if (settings.get("log_save_time") == null)
			this.putSetting("log_save_time", "5");
		else if (settings.get("log_save_time").toString().equals(""))
			this.putSetting("log_save_time", "5");

		// Keys that are present with a non-null value are overwritten as well, so every such perm
		// key ends up with its packed default; database rows loaded later can still override it.
		for (int i = 0; i < permissionNames.length; i++) {
			String perms[] = permissionNames[i].split("-");
			String groupPerm[] = perms[1].split("");
			for (int j = 0; j < userGroups.length; j++) {
				String permValue = "no";
				if (groupPerm[j].equals("1"))
					permValue = "yes";

				if (!settings.containsKey("perm_" + userGroups[j] + "_" + perms[0])) {
					this.putSetting("perm_" + userGroups[j] + "_" + perms[0], permValue);
				}

				else if (settings.get("perm_" + userGroups[j] + "_" + perms[0]) != null) {
					this.putSetting("perm_" + userGroups[j] + "_" + perms[0], permValue);
				}

			}
		}
	}

	/**
	 * This method is used to add new entry for settings.
	 * 
	 * @param key
	 *            setting key
	 * @param value
	 *            setting value
	 */
	public void putSetting(String key, String value) {
		settings.put(key, value);
	}

	/**
	 * Retrive setting value
	 * 
	 * @param key
	 *            setting key
	 * @return setting value
	 */
	public String getSetting(String key) {
		// A missing key reads as an empty string, which callers such as LoginHandler treat as not
		// set.
		if (settings.containsKey(key)) {
			return settings.get(key).toString();
		} else {
			return "";
		}
	}

	/**
	 * A missing key and a value that does not parse as an int both give 0; the parse failure is
	 * only printed.
	 */
	public int getIntSetting(String key) {
		if (settings.containsKey(key)) {
			int number = 0;
			try {
				number = Integer.parseInt(settings.get(key).toString());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			return number;
		} else {
			return 0;
		}
	}

	/**
	 * Only the exact strings yes and true count as true; any other value or a missing key gives
	 * false.
	 */
	public Boolean getBooleanSetting(String key) {
		if (settings.containsKey(key)) {
			if (settings.get(key).toString().equals("yes") || settings.get(key).toString().equals("true"))
				return true;
			else
				return false;
		} else {
			return false;
		}
	}

	/**
	 * Example: hasPermission with guest and create_room reads perm_guest_create_room, which is no
	 * by default.
	 */
	public Boolean hasPermission(String userGroup, String property) {
		if (this.getSetting("perm_" + userGroup + "_" + property).equals("yes"))
			return true;
		else
			return false;
	}

	/**
	 * Throttles reloads: with lastCleanupTime 1000 and a 5-minute interval, the next reload
	 * happens once the current epoch second passes 1300. The stamp is updated even when the
	 * database is disabled, and the first call always passes the time check because the stamp
	 * starts at 0.
	 */
	public static void refreshSettings() {
		long timeStamp = lastCleanupTime + refreshIntervalMinutes * 60;
		if (timeStamp < System.currentTimeMillis() / 1000) {
			lastCleanupTime = System.currentTimeMillis() / 1000;
			if (AppConfig.getInstance().dbEnabled)
				getInstance().loadSettingsFromDb();
		}
	}

	static SiteSettings getInstance() {
		if (instance == null)
			instance = new SiteSettings();
		return instance;
	}

	/**
	 * Load settings from database. This operation read entire table from
	 * database, expensive.
	 */
	public void loadSettingsFromDb() {
		// Each row's set_property becomes a key and its set_value the value, overriding defaults;
		// rows with a null value are skipped so the default stays. A SQL error is printed and
		// leaves the values read so far in place.
		String sql = "select * from " + config.tablePrefix + "setting";

		try (PreparedStatement ps = connections.getConnection().prepareStatement(sql);
				ResultSet results = ps.executeQuery()) {
			while (results.next()) {
				String value = results.getString("set_value");
				if (value == null)
					continue;
				this.putSetting(results.getString("set_property").toString(),
						value);
			}
			results.close();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Delete stream files older than one hour that are not gallery movies.
	 * 
	 * @param app
	 *            application scope
	 */
	public void cleanOldStreams(IScope app) {
		Vector<String> twitcamFiles = ChatRoomService.getInstance().getGalleryMovies();
		Date now = new Date();
		// One hour in milliseconds, compared against each file's last-modified time.
		long limit = 3600 * 1000;
		String red5_root = System.getProperty("red5.root");
		// red5.root must be set here; a leading double slash is trimmed to one, as in
		// AppConfig.load.
		if (red5_root.indexOf("//") == 0)
			red5_root = red5_root.substring(1);
		String streamsPath = red5_root + System.getProperty("file.separator") + "webapps"
				+ System.getProperty("file.separator") + config.appName + System.getProperty("file.separator")
				+ "streams";
		java.io.File fd = new java.io.File(streamsPath);
		String[] files = fd.list();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				String currentFileName = files[i];
				java.io.File file = new java.io.File(streamsPath + System.getProperty("file.separator")
						+ currentFileName);
				String fileName = file.getName();
				// Metadata files are matched by their stream name: abc.flv.meta loses its last
				// five characters and is checked as abc.flv, so it is kept while its stream is a
				// gallery movie.
				if (file.getName().indexOf(".meta") > 0)
					fileName = file.getName().substring(0, file.getName().length() - 5);
				if (!twitcamFiles.contains(fileName)) {
					// A file is removed only when it is not a gallery movie and was last modified
					// more than an hour ago; a failed delete is ignored.
					if ((file.lastModified() + limit) < now.getTime()) {
						file.delete();
					}
				}
			}
		}
	}

}
