/*
 * Keeps the site's settings as a string-to-string map, shared through one instance, with typed
 * getters that fall back to empty, zero or false. Construction fills default table and field names
 * and per-role permission flags; loadSettings then overlays every non-null row of the settings
 * table, so stored values win over defaults. refreshIfStale reloads the table at most once per
 * interval, and cleanStreams deletes old recorded stream files that are no longer listed as
 * gallery movies.
 */
package app.chat2;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.red5.server.api.IScope;

public class SiteSettings {
	
	private static SiteSettings instance;
	private DatabaseConnection database;
	private ServerConfig config;
	
	public HashMap settings = new HashMap();
	
	/**
	 * Order matters: the nth flag digit in each permission default belongs to the nth role here.
	 */
	private String[] roles = {"admin", "mod", "premium", "user", "guest"};
	/**
	 * Each entry reads "<permission>-<flags>"; only the first five flags are read, so the sixth in
	 * private_pic_share has no effect.
	 */
	private String[] permissionDefaults = {
			"create_room-11110", "open_webcam-11111", "view_webcam-11111", 
			"set_cam_status-11111", "view_cam_permission-11000", "view_multiple_cam-11111",
			"gallery_access-11111", "gallery_record-11110", "public_voice-11111",
			"private_voice-11111", "private_msg-11111", "drawing-11111", 
			"public_pic_share-11110", "private_pic_share-111110", 
			"show_ip-11000"};

	/**
	 * Seconds since the epoch of the last reload check; starting at zero makes the first
	 * refreshIfStale call reload.
	 */
	public static long lastCleanupTime = 0;
	public static long lastSyncTime = 0;
	private static int cleanupIntervalMinutes = 5;
	
	public void put(String key, String value){
		settings.put(key, value);
	}
	
	public String get(String key){
		if (settings.containsKey(key)){
			// Values are stored as strings; a non-string value put straight into the public map
			// would make this cast throw.
			return ((String)settings.get(key)).toString();
		}
		return "";
	}
	
	public int getInt(String key){
		if (settings.containsKey(key)){
			try{
				// Surrounding spaces or any non-digit text make parsing fail, which prints the
				// trace and returns 0.
				return Integer.parseInt((((String)settings.get(key)).toString()));
			}catch(NumberFormatException n){
				n.printStackTrace();
				return 0;
			}
		}
		return 0;
	}
	
	
	public Boolean getBoolean(String key){
		if (settings.containsKey(key)){
			// The comparison is case sensitive, so "Yes" or "TRUE" give false.
			if ((((String)settings.get(key)).toString().equals("yes") || (((String)settings.get(key)).toString().equals("true")))){
				return true;
			}
		}
		return false;
	}
	
	public Boolean hasPermission(String group, String action){
		// Example: group "mod" and action "drawing" read the key perm_mod_drawing, which
		// initDefaults sets to yes.
		String value = this.get("perm_"+group+"_"+action);
		if (value.equals("yes")){
			return true;
		}
		return false;
	}
	
	public static void refreshIfStale(){
		// The interval is compared in seconds: with 5 minutes, a check at 1000 sets the time, and
		// the next reload happens on the first call after 1300.
		if (lastCleanupTime + cleanupIntervalMinutes*60 < System.currentTimeMillis()/1000){
			// The timestamp moves forward even when the database is disabled, so the check still
			// waits a full interval.
			lastCleanupTime = System.currentTimeMillis()/1000;
			if (ServerConfig.getInstance().enableDb){
				SiteSettings.getInstance().loadSettings();
			}
		}
	}
	
	static SiteSettings getInstance(){
		if (instance == null){
			instance = new SiteSettings();
		}
		return instance;
	}
	
	public void loadSettings(){
		// The table name is the configured prefix followed by setting.
		String sql = "select * from "+config.tablePrefix+"setting";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = database.getConnection().prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				String value = rs.getString("set_value");
				if (value != null) {
					// put overwrites, so a row replaces a default with the same key; keys later
					// removed from the table keep their last value in the map.
					this.put(rs.getString("set_property").toString(), value);
				}
			}
		} catch (SQLException e) {
			// A failed query leaves the map as it was.
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) rs.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			try {
				if (ps != null) ps.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	public void cleanStreams(IScope scope) {
	   	Vector activeRooms = ChatService.getInstance().getGalleryMovies();
		Date now = new Date();
		String streamFileName = "";
		// One hour.
		long maxAge = 3600000; //age in milliseconds
		String red5Root = System.getProperty("red5.root");
		// Strips one slash from a root that starts with two, the same rule ServerConfig.load
		// applies.
		if (red5Root.indexOf("//") == 0){
			red5Root = red5Root.substring(1);
		}
		String streamDir = red5Root+System.getProperty("file.separator")
				+ "webapps"
				+ System.getProperty("file.separator") 
				+ this.config.appName
				+ System.getProperty("file.separator")
				+ "streams"; 
		
		
		
		String[] chldFiles = new File(streamDir).list();
		// list returns null when the folder is missing or unreadable.
		if (chldFiles == null){
			return;
		}
	    for (int i=0; i<chldFiles.length; i++) {
	    	streamFileName = chldFiles[i];
	    	File streamFile = new File(streamDir+System.getProperty("file.separator")+streamFileName);
	    	String cleanFileName = streamFile.getName();
	    	
	    	// Example: "room1.flv.meta" loses its last five characters and becomes "room1.flv", so
	    	// a metadata file is kept or deleted along with its stream.
	    	if (streamFile.getName().indexOf(".meta") > 0){	    		
	    		cleanFileName = streamFile.getName().substring(0, streamFile.getName().length()-5);
	    	}
	    	if (!activeRooms.contains(cleanFileName)){
		    	// Only files that are both absent from the active list and unchanged for over an
		    	// hour are deleted; a failed delete is ignored.
		    	if ((streamFile.lastModified()+maxAge) < now.getTime()){		    		
		    		streamFile.delete();
		    	}
	    	}  	
	    }	
	}
	
	public SiteSettings(){
		this.config = ServerConfig.getInstance();
		this.database = DatabaseConnection.getInstance();
		// Runs while the map is still empty, so each default is written here and loadSettings may
		// replace it later.
		initDefaults();
	}
	
	private void initDefaults(){
		// A key that is missing or holds an empty string gets the default table or field name.
		if (!settings.containsKey("members_table")){
			put("members_table", config.tablePrefix+"members");
		}else if (((String)settings.get("members_table")).toString().equals("")){
			put("members_table", config.tablePrefix+"members");
		}
		if (!settings.containsKey("members_info_table")){
			put("members_info_table", config.tablePrefix+"members_info");
		}else if (((String)settings.get("members_info_table")).toString().equals("")){
			put("members_info_table", config.tablePrefix+"members_info");
		}
		if (!settings.containsKey("id_field")){
			put("id_field", "id");
		}else if (((String)settings.get("id_field")).toString().equals("")){
			put("id_field", "id");
		}
		if (!settings.containsKey("username_field")){
			put("username_field", "username");
		}else if (((String)settings.get("username_field")).toString().equals("")){
			put("username_field", "username");
		}
		if (!settings.containsKey("password_field")){
			put("password_field", "passmd5");
		}else if (((String)settings.get("password_field")).toString().equals("")){
			put("password_field", "passmd5");
		}
		if (!settings.containsKey("picture_field")){
			put("picture_field", "visi_chat_picture");
		}else if (((String)settings.get("picture_field")).toString().equals("")){
			put("picture_field", "visi_chat_picture");
		}		
		if (!settings.containsKey("gender_field")){
			put("gender_field", "visi_chat_gender");
		}else if (((String)settings.get("gender_field")).toString().equals("")){
			put("gender_field", "visi_chat_gender");
		}
		if (!settings.containsKey("user_access_field")){
			put("user_access_field", "visi_chat_paid_user");
		}else if (((String)settings.get("user_access_field")).toString().equals("")){
			put("user_access_field", "visi_chat_paid_user");
		}
		if (!settings.containsKey("country_field")){
			put("country_field", "visi_chat_country");
		}else if (((String)settings.get("country_field")).toString().equals("")){
			put("country_field", "visi_chat_country");
		}
		if (!settings.containsKey("state_field")){
			put("state_field", "visi_chat_state");
		}else if (((String)settings.get("state_field")).toString().equals("")){
			put("state_field", "visi_chat_state");
		}
		if (!settings.containsKey("city_field")){
			put("city_field", "visi_chat_city");
		}else if (((String)settings.get("city_field")).toString().equals("")){
			put("city_field", "visi_chat_city");
		}
		if (!settings.containsKey("marital_field")){
			put("marital_field", "visi_chat_marital_status");
		}else if (((String)settings.get("marital_field")).toString().equals("")){
			put("marital_field", "visi_chat_marital_status");
		}
		if (!settings.containsKey("about_field")){
			put("about_field", "visi_chat_about");
		}else if (((String)settings.get("about_field")).toString().equals("")){
			put("about_field", "visi_chat_about");
		}
		if (!settings.containsKey("credit_field")){
			// These entries also check for null, which covers a key that is present with a null
			// value.
			put("credit_field", "visi_chat_credits");
		}else if (settings.get("credit_field") == null){
			put("credit_field", "visi_chat_credits");
		}else if (((String)settings.get("credit_field")).toString().equals("")){
			put("credit_field", "visi_chat_credits");
		}
		if (!settings.containsKey("premium_cost")){
			put("premium_cost", "5");
		}else if (settings.get("premium_cost") == null){
			put("premium_cost", "5");
		}else if (((String)settings.get("premium_cost")).toString().equals("")){
			put("premium_cost", "5");
		}
		if (!settings.containsKey("premium_add_days")){
			put("premium_add_days", "31");
		}else if (settings.get("premium_add_days") == null){
			put("premium_add_days", "31");
		}else if (((String)settings.get("premium_add_days")).toString().equals("")){
			put("premium_add_days", "31");
		}
		if (!settings.containsKey("user_time_limit")){
			put("user_time_limit", "0");
		}else if (settings.get("user_time_limit") == null){
			put("user_time_limit", "0");
		}else if (((String)settings.get("user_time_limit")).toString().equals("")){
			put("user_time_limit", "0");
		}
		if (!settings.containsKey("log_save_time")){
			put("log_save_time", "5");
		}else if (settings.get("log_save_time") == null){
			put("log_save_time", "5");
		}else if (((String)settings.get("log_save_time")).toString().equals("")){
			put("log_save_time", "5");
		}


		
		// each entry is "<permission>-<flags>", one flag per role in roles order
		for(int i=0; i < permissionDefaults.length; i++){
			String key = ""; 
			String role = "";
			String value = "";
			String perm = permissionDefaults[i];
			String[] parts = perm.split("-");
			// On Java 8 and later, splitting on the empty string yields one element per character,
			// so "11000" gives 1, 1, 0, 0, 0.
			String[] modes = parts[1].split("");
			for(int j=0; j<roles.length; j++){
				value = "no";
				role = roles[j];
				// Example: view_cam_permission-11000 sets admin and mod to yes and premium, user
				// and guest to no.
				if (modes[j].equals("1")) value = "yes";
				key = "perm_"+role+"_"+parts[0];
				// The default is written unless the key already exists with a null value, so it
				// replaces any earlier non-null entry.
				if (!settings.containsKey(key)){
					put("perm_"+role+"_"+parts[0], value);
				}else if (settings.get(key) != null){
					put("perm_"+role+"_"+parts[0], value);
				}
			}
		}
	}
}
