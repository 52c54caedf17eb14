/*
 * Holds chat settings as string key/value pairs in one shared instance. The constructor fills
 * defaults for table names, column names, limits and per-group permissions. loadFromDatabase
 * overwrites them with rows from the prefixed setting table, and refresh is its throttled entry
 * point. Callers such as Authenticator read values back through getValue, getInt, getFlag and
 * hasPermission. cleanupStreams separately removes old stream files that the gallery does not
 * list.
 */
package app.chat;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.red5.server.api.IScope;

public class ChatSettings {

	private static ChatSettings instance;
	private DatabaseConnection database;
	private ServerConfig config;
	/**
	 * Maps setting names to string values; the map is public, so writes can bypass setValue.
	 */
	public HashMap settingValues = new HashMap();
	/**
	 * The nth flag of each permission spec applies to the nth group here, so this order must match
	 * the specs.
	 */
	private String[] groupNames = { "admin", "mod", "premium", "user", "guest" };
	/**
	 * Each entry is a permission name, a dash, and one 0 or 1 flag per group; only as many flags
	 * as there are groups are read.
	 */
	private String[] permissionSpecs = { "create_room-11110" ,"open_webcam-11111", "view_webcam-11111", "set_cam_status-11111", "view_cam_permission-11000", "view_multiple_cam-11111", "gallery_access-11111", "gallery_record-11110",
			"public_voice-11111", "private_voice-11111", "private_msg-11111", "drawing-11111", "public_pic_share-11110", "private_pic_share-111110", "show_ip-11000" };
	
	/**
	 * Unix seconds of the last reload; starting at 0 makes the first refresh call reload.
	 */
	public static long lastRefresh = 0;
	public static long lastSync = 0;
	private static int refreshMinutes = 5;

	public ChatSettings()
	{
		this.config = ServerConfig.getInstance();
		
		this.database = DatabaseConnection.getInstance();
		initDefaults();
	}
	
	/**
	 * Runs from the constructor while the map is still empty, so each key gets its default here,
	 * and a setting-table row with the same key later replaces it. Table defaults use the config
	 * prefix, e.g. prefix chat_ gives chat_members.
	 */
	private void initDefaults()
	{
		if (settingValues.containsKey("members_table") == false)
		{
			setValue("members_table", config.prefix + "members");
		} else {
			if (settingValues.get("members_table").toString().equals(""))
			{
				setValue("members_table", config.prefix + "members");
			}
		}
		
		if (settingValues.containsKey("members_info_table") == false)
		{
			setValue("members_info_table", config.prefix + "members_info");
		} else {
			if (settingValues.get("members_info_table").toString().equals(""))
			{
				setValue("members_info_table", config.prefix + "members_info");
			}
		}
		
		if (settingValues.containsKey("id_field") == false)
		{
			setValue("id_field", "id");
		} else {
			if (settingValues.get("id_field").toString().equals(""))
			{
				setValue("id_field", "id");
			}
		}
		
		if (settingValues.containsKey("username_field") == false)
		{
			setValue("username_field", "username");
		} else {
			if (settingValues.get("username_field").toString().equals(""))
			{
				setValue("username_field", "username");
			}
		}
		
		if (settingValues.containsKey("password_field") == false)
		{
			setValue("password_field", "passmd5");
		} else {
			if (settingValues.get("password_field").toString().equals(""))
			{
				setValue("password_field", "passmd5");
			}
		}
		
		if (settingValues.containsKey("picture_field") == false)
		{
			setValue("picture_field", "visi_chat_picture");
		} else {
			if (settingValues.get("picture_field").toString().equals(""))
			{
				setValue("picture_field", "visi_chat_picture");
			}
		}
		
		if (settingValues.containsKey("gender_field") == false)
		{
			setValue("gender_field", "visi_chat_gender");
		} else {
			if (settingValues.get("gender_field").toString().equals(""))
			{
				setValue("gender_field", "visi_chat_gender");
			}
		}
		
		if (settingValues.containsKey("user_access_field") == false)
		{
			setValue("user_access_field", "visi_chat_paid_user");
		} else {
			if (settingValues.get("user_access_field").toString().equals(""))
			{
				setValue("user_access_field", "visi_chat_paid_user");
			}
		}
		
		if (settingValues.containsKey("country_field") == false)
		{
			setValue("country_field", "visi_chat_country");
		} else {
			if (settingValues.get("country_field").toString().equals(""))
			{
				setValue("country_field", "visi_chat_country");
			}
		}
		
		if (settingValues.containsKey("state_field") == false)
		{
			setValue("state_field", "visi_chat_state");
		} else {
			if (settingValues.get("state_field").toString().equals(""))
			{
				setValue("state_field", "visi_chat_state");
			}
		}
		
		if (settingValues.containsKey("city_field") == false)
		{
			setValue("city_field", "visi_chat_city");
		} else {
			if (settingValues.get("city_field").toString().equals(""))
			{
				setValue("city_field", "visi_chat_city");
			}
		}
		
		if (settingValues.containsKey("marital_field") == false)
		{
			setValue("marital_field", "visi_chat_marital_status");
		} else {
			if (settingValues.get("marital_field").toString().equals(""))
			{
				setValue("marital_field", "visi_chat_marital_status");
			}
		}
		
		if (settingValues.containsKey("about_field") == false)
		{
			setValue("about_field", "visi_chat_about");
		} else {
			if (settingValues.get("about_field").toString().equals(""))
			{
				setValue("about_field", "visi_chat_about");
			}
		}
		
		if (settingValues.containsKey("credit_field") == false)
		{
			setValue("credit_field", "visi_chat_credits");
		} else {
			if (settingValues.get("credit_field") == null)
			{
				setValue("credit_field", "visi_chat_credits");
			} else {
				if (settingValues.get("credit_field").toString().equals(""))
				{
					setValue("credit_field", "visi_chat_credits");
				}
			}
		}
		
		if (settingValues.containsKey("premium_cost") == false)
		{
			setValue("premium_cost", "5");
		} else {
			if (settingValues.get("premium_cost") == null)
			{
				setValue("premium_cost", "5");
			} else {
				if (settingValues.get("premium_cost").toString().equals(""))
				{
					setValue("premium_cost", "5");
				}
			}
		}
		
		if (settingValues.containsKey("premium_add_days") == false)
		{
			setValue("premium_add_days", "31");
		} else {
			if (settingValues.get("premium_add_days") == null)
			{
				setValue("premium_add_days", "31");
			} else {
				if (settingValues.get("premium_add_days").toString().equals(""))
				{
					setValue("premium_add_days", "31");
				}
			}
		}
		
		if (settingValues.containsKey("user_time_limit") == false)
		{
			setValue("user_time_limit", "0");
		} else {
			if (settingValues.get("user_time_limit") == null)
			{
				setValue("user_time_limit", "0");
			} else {
				if (settingValues.get("user_time_limit").toString().equals(""))
				{
					setValue("user_time_limit", "0");
				}
			}
		}
		
		if (settingValues.containsKey("log_save_time") == false)
		{
			setValue("log_save_time", "5");
		} else {
			if (settingValues.get("log_save_time") == null)
			{
				setValue("log_save_time", "5");
			} else {
				if (settingValues.get("log_save_time").toString().equals(""))
				{
					setValue("log_save_time", "5");
				}
			}
		}
		
		/* each spec is "name-flags", one flag per group in the order of groupNames */
		for(int yy=0; yy < this.permissionSpecs.length;yy++)
		{
			// For create_room-11110 the name is create_room and the flags 11110, so admin, mod,
			// premium and user get perm_<group>_create_room set to yes and guest gets no.
			String[] specParts = this.permissionSpecs[yy].split("-");
			String[] allows = specParts[1].split("");
			for(int x=0;x < this.groupNames.length;x++)
			{
				String settingValue = "no";
				if (allows[x].equals("1"))
				{
					settingValue = "yes";
				}
				
				if (settingValues.containsKey("perm_" + this.groupNames[x] + "_" + specParts[0]) == false)
				{
					setValue("perm_" + this.groupNames[x] + "_" + specParts[0], settingValue);
				} else {
					// Unlike the table and field defaults above, an existing non-null permission
					// value is replaced by the default as well.
					if (settingValues.get("perm_" + this.groupNames[x] + "_" + specParts[0]) != null)
					{
						setValue("perm_" + this.groupNames[x] + "_" + specParts[0], settingValue);
					}
				}
			}
		}
	}
	
	public void setValue(String key, String value)
	{
		settingValues.put(key, value);
	}
	
	/**
	 * A missing key yields an empty string, never null, which callers test with equals("").
	 */
	public String getValue(String key)
	{
		String val = "";
		if (settingValues.containsKey(key))
		{
			val = settingValues.get(key).toString();
		}
		
		return val;
	}

	/**
	 * A missing key and a non-numeric value both give 0; the parse error is only printed.
	 */
	public int getInt(String key)
	{
		int val = 0;
		if (settingValues.containsKey(key))
		{
			try
			{
				val = Integer.parseInt(settingValues.get(key).toString());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		
		return val;
	}
	
	/**
	 * Only the exact strings yes and true count, so Yes, TRUE or a missing key read as false.
	 */
	public Boolean getFlag(String key)
	{
		if (settingValues.containsKey(key))
		{
			if (settingValues.get(key).toString().equals("yes") || settingValues.get(key).toString().equals("true"))
			{
				return true;
			}
		}
			
		return false;
	}

	/**
	 * Unlike getFlag, only yes grants here, so a stored true is treated as denied.
	 */
	public Boolean hasPermission(String groupName, String name)
	{
		if (getValue("perm_" + groupName + "_" + name).equals("yes"))
		{
			return true;
		}
		
		return false;	
	}

	/*
	 * Reloads the chat settings from the database when database support is enabled,
	 * at most once every refreshMinutes minutes.
	 */
	public static void refresh()
	{
		// The throttle works in seconds: with lastRefresh 1000 and 5 minutes, the next reload
		// happens once now passes 1300. The timestamp moves before loading, so a failed or skipped
		// load still waits a full interval.
		if ((lastRefresh + (refreshMinutes * 60)) < (System.currentTimeMillis() / 1000L))
		{
			lastRefresh = System.currentTimeMillis() / 1000L;
			if(ServerConfig.getInstance().enableDb)
			{
				ChatSettings.getInstance().loadFromDatabase();
			}
		}
	}
	
	/**
	 * Created on the first call; later calls return the same object.
	 */
	static ChatSettings getInstance()
	{
		if (instance == null)
		{
			instance = new ChatSettings();
		}
		
		return instance;
	}


	public void loadFromDatabase()
	{
		String q = "select * from " + this.config.prefix + "setting";
		PreparedStatement statement = null;
		ResultSet set = null;
		try {
			statement = this.database.getConnection().prepareStatement(q);
			set = statement.executeQuery();
			
			while(set.next())
			{
				// Each row overwrites its key, so settings absent from the table keep their
				// defaults, and of duplicate rows the last one read stays.
				setValue(set.getString("set_property").toString(), set.getString("set_value").toString());

			}
		}
		 catch (SQLException e) {

			e.printStackTrace();
		} finally {
			if (set != null)
			{
				try {
					set.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (statement != null)
			{
				try {
					statement.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/*
	 * Deletes stream files older than one hour that are not in the gallery list.
	 */
	public void cleanupStreams(IScope scope)
	{
		Vector galleryMovies = ChatApplication.getInstance().getGalleryMovies();
		Date now = new Date();
		long maxAge = 3600000;
	
		// The stream folder is red5.root, then webapps, the configured app name and streams; a
		// leading double slash is cut to one.
		String p = System.getProperty("red5.root");
		if (p.indexOf("//") == 0)
		{
			p = p.substring(1);
		}

		p = p + System.getProperty("file.separator") + "webapps" + System.getProperty("file.separator") + this.config.appName + System.getProperty("file.separator") + "streams";
		File f = new File(p);
		String[] children = f.list();
		if (children != null)
		{
			for(int i=0; i <children.length;i++)
			{
				String filename = children[i];
				File file = new File(p + System.getProperty("file.separator") + filename);
				String fname = file.getName();
				// A .meta file is matched by its name minus the last five characters, so
				// abc.flv.meta is kept as long as abc.flv is in the gallery.
				if (file.getName().indexOf(".meta") > 0)
				{
					fname = file.getName().substring(0, file.getName().length() - 5);
				}
				
				if (galleryMovies.contains(fname) == false)
				{
					// Gallery files are never deleted; others go once their last change is more
					// than an hour old. A missing folder gives a null list and nothing happens.
					if (file.lastModified() + maxAge < now.getTime())
					{
						file.delete();
					}		
				}
			}
		}
	}
}
