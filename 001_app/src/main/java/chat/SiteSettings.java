/*
 * Keeps the chat site's settings as string pairs in one shared map, filled first with defaults and
 * then overwritten by rows from the database setting table. The constructor takes the shared
 * ChatConfig and DbConnection and applies the defaults. loadSettings adds or replaces entries from
 * the table, and cleanupStreamsIfDue repeats that load when it is called at least five minutes
 * after the last one and the database is enabled. Readers turn the stored strings into text,
 * numbers, yes/no flags and role permissions. deleteOldStreams separately removes files from the
 * webapp's streams folder that no running stream names and that are over an hour old.
 */
package chat;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.red5.server.api.IScope;

public class SiteSettings {
	private static SiteSettings instance = null;
	private DbConnection db;
	private ChatConfig config;

	public HashMap settings = new HashMap();

	
	/**
	 * Order matters: flag n of each permission spec applies to roles[n], so create_room-11110
	 * gives yes to admin through user and no to guest.
	 */
	private String[] roles = {"admin","mod","premium","user","guest"};
	// each entry is "permission-flags": the permission id saved in settings,
	// then one 1/0 flag for each roles array index
	private String[] permissionSpecs = {"create_room-11110","open_webcam-11111","view_webcam-11111","set_cam_status-11111","view_cam_permission-11000","view_multiple_cam-11111","gallery_access-11111","gallery_record-11110","public_voice-11111","private_voice-11111","private_msg-11111","drawing-11111","public_pic_share-11110","private_pic_share-111110","show_ip-11000"};

	/**
	 * Both times are in seconds; lastCleanupTime starts at 0, so the first cleanupStreamsIfDue
	 * call always reloads.
	 */
	public static long lastCleanupTime = 0;
	public static long lastLoadTime = 0;
	private static int cleanupIntervalMinutes = 5;

	public void setValue(String k, String v) {
		this.settings.put(k, v);
	}

	public String getValue(String k) {
		String value = "";
		if (this.settings.containsKey(k)) {
			value = this.settings.get(k).toString();
		} else {
			value = "";
		}
		return value;
	}

	public int getInt(String k) {
		int output = 0;
		if (this.settings.containsKey(k)) {
			try {
				// A missing key and text that is not a whole number both give 0, the same as a
				// stored 0.
				output = Integer.parseInt(this.settings.get(k).toString());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return output;
	}
	
	public Boolean getBoolean(String k) {
		// Only yes or true, compared case-sensitively, count as true; a missing key or any other
		// text gives false.
		if ((this.settings.containsKey(k)) && ((this.settings.get(k).toString().equals("yes")) || (this.settings.get(k).toString().equals("true")) )) {
			return true;
		} else {
			return false;
		}
	}
	
	public Boolean hasPermission(String role, String permission) {
		// Keys have the form perm_role_permission, e.g. perm_guest_create_room, which
		// applyDefaults fills for every role and permission pair.
		if (this.getValue("perm_"+role+"_"+permission).equals("yes") || this.getValue("perm_"+role+"_"+permission).equals("true")) {
			return true;
		} else {
			return false;
		}
	}
	
	// Reload the site settings from the database at most once every cleanupIntervalMinutes
	public static void cleanupStreamsIfDue() {
		// With the five-minute interval, a last run at 1000 seconds allows the next reload once
		// the clock passes 1300 seconds.
		if (lastCleanupTime+(cleanupIntervalMinutes*60) < (System.currentTimeMillis()/1000)) {
			// The time is stored before the reload, so a failing load still waits a full interval
			// before the next try.
			lastCleanupTime = System.currentTimeMillis()/1000; // update the time
			
			if ( ChatConfig.getInstance().dbEnabled ) {
				// Reload the site settings
				SiteSettings.getInstance().loadSettings();
			}
		}
	}

	static SiteSettings getInstance() {
		if (instance == null) {
			instance = new SiteSettings();
		}
		return instance;
	}
	
	public void loadSettings() {
		PreparedStatement ps;
		ResultSet rs;
		// Each row's set_property and set_value become a key and value; rows only add or replace
		// entries, so defaults for keys absent from the table stay.
		String sql = "select * from "+this.config.tablePrefix+"setting";
		try {
			ps = this.db.getConnection().prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				this.setValue(rs.getString("set_property").toString(), rs.getString("set_value").toString());
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	// Delete stream files older than an hour that no active stream uses
	public void deleteOldStreams(IScope scope) {
		// Names of the streams in use
		Vector activeStreams = StreamRegistry.getInstance().getStreamNames();
		
		Date now = new Date();
		// One hour in milliseconds, 3,600,000, compared against file modification times.
		long cleanupAfterMilis = (1000*60*60); // remove stream files older than 1 hours
		
		String redroot = System.getProperty("red5.root");
		if (redroot.indexOf("//") == 0) {
			redroot = redroot.substring(1);
		}
		String viffolder = redroot+System.getProperty("file.separator")+"webapps"+System.getProperty("file.separator")+this.config.appName+System.getProperty("file.separator")+"streams";
		
		String name;
		File streamFolder = new File(viffolder);
		String[] list = streamFolder.list();
		// list() gives null when the folder is missing or can't be read, and then nothing is
		// deleted.
		if (list != null) {
			for (int i=0;i<list.length;i++) {
				name = list[i];
				File f = new File(viffolder+System.getProperty("file.separator")+name);
				String basename = f.getName();
				// A metadata file is matched to its stream by dropping its last five characters:
				// talk.flv.meta is checked as talk.flv, so it stays while that stream is active.
				if (f.getName().indexOf(".meta") > 0) {
					basename = f.getName().substring(0, f.getName().length()-5);
				}
				
				if (!activeStreams.contains(basename)) {
					// Stream isn't active and is older than one hour
					if ( (f.lastModified()+cleanupAfterMilis) < now.getTime()) {
						f.delete();
					}
				}
				
			}
		}
	}

	public SiteSettings() {
		this.config = ChatConfig.getInstance();
		this.db = DbConnection.getInstance();
		// reasonable defaults that will be replaced by actual values found in db table
		
		this.applyDefaults();
		
	}
	
	private void applyDefaults() {
		int i;
		// Each default is set when its key is absent or its value is empty; applyDefaults runs
		// only from the constructor, so a later loadSettings replaces these values with any
		// matching table rows.
		if (! this.settings.containsKey("members_table")) {
			// With the table prefix chat_, the members table defaults to chat_members.
			this.setValue("members_table",this.config.tablePrefix+"members");
		} else if (this.settings.get("members_table").toString().equals("")) {
			this.setValue("members_table",this.config.tablePrefix+"members");
		}
				
		if (! this.settings.containsKey("members_info_table")) {
			this.setValue("members_info_table",this.config.tablePrefix+"members_info");
		} else if (this.settings.get("members_info_table").toString().equals("")) {
			this.setValue("members_info_table",this.config.tablePrefix+"members_info");
		}
		
		if (! this.settings.containsKey("id_field")) {
			this.setValue("id_field","id");
		} else if (this.settings.get("id_field").toString().equals("")) {
			this.setValue("id_field","id");
		}
		
		if (! this.settings.containsKey("username_field")) {
			this.setValue("username_field","username");
		} else if (this.settings.get("username_field").toString().equals("")) {
			this.setValue("username_field","username");
		}
		
		if (! this.settings.containsKey("password_field")) {
			this.setValue("password_field","passmd5");
		} else if (this.settings.get("password_field").toString().equals("")) {
			this.setValue("password_field","passmd5");
		}
		
		if (! this.settings.containsKey("picture_field")) {
			this.setValue("picture_field","visi_chat_picture");
		} else if (this.settings.get("picture_field").toString().equals("")) {
			this.setValue("picture_field","visi_chat_picture");
		}
		
		if (! this.settings.containsKey("gender_field")) {
			this.setValue("gender_field","visi_chat_gender");
		} else if (this.settings.get("gender_field").toString().equals("")) {
			this.setValue("gender_field","visi_chat_gender");
		}
		
		if (! this.settings.containsKey("user_access_field")) {
			this.setValue("user_access_field","visi_chat_paid_user");
		} else if (this.settings.get("user_access_field").toString().equals("")) {
			this.setValue("user_access_field","visi_chat_paid_user");
		}
		
		if (! this.settings.containsKey("country_field")) {
			this.setValue("country_field","visi_chat_country");
		} else if (this.settings.get("country_field").toString().equals("")) {
			this.setValue("country_field","visi_chat_country");
		}
		
		if (! this.settings.containsKey("state_field")) {
			this.setValue("state_field","visi_chat_state");
		} else if (this.settings.get("state_field").toString().equals("")) {
			this.setValue("state_field","visi_chat_state");
		}
		
		if (! this.settings.containsKey("city_field")) {
			this.setValue("city_field","visi_chat_city");
		} else if (this.settings.get("city_field").toString().equals("")) {
			this.setValue("city_field","visi_chat_city");
		}
		
		if (! this.settings.containsKey("marital_field")) {
			this.setValue("marital_field","visi_chat_marital_status");
		} else if (this.settings.get("marital_field").toString().equals("")) {
			this.setValue("marital_field","visi_chat_marital_status");
		}
		
		if (! this.settings.containsKey("about_field")) {
			this.setValue("about_field","visi_chat_about");
		} else if (this.settings.get("about_field").toString().equals("")) {
			this.setValue("about_field","visi_chat_about");
		}
		
		if (! this.settings.containsKey("credit_field")) {
			this.setValue("credit_field","visi_chat_credits");
		} else if (this.settings.get("credit_field") == null) {
			this.setValue("credit_field","visi_chat_credits");
		} else if (this.settings.get("credit_field").toString().equals("")) {
			this.setValue("credit_field","visi_chat_credits");
		}
		
		if (! this.settings.containsKey("premium_cost")) {
			this.setValue("premium_cost","5");
		} else if (this.settings.get("premium_cost") == null) {
			this.setValue("premium_cost","5");
		} else if (this.settings.get("premium_cost").toString().equals("")) {
			this.setValue("premium_cost","5");
		}
		
		if (! this.settings.containsKey("premium_add_days")) {
			this.setValue("premium_add_days","31");
		} else if (this.settings.get("premium_add_days") == null) {
			this.setValue("premium_add_days","31");
		} else if (this.settings.get("premium_add_days").toString().equals("")) {
			this.setValue("premium_add_days","31");
		}
		
		if (! this.settings.containsKey("user_time_limit")) {
			this.setValue("user_time_limit","0");
		} else if (this.settings.get("user_time_limit") == null) {
			this.setValue("user_time_limit","0");
		} else if (this.settings.get("user_time_limit").toString().equals("")) {
			this.setValue("user_time_limit","0");
		}
		
		if (! this.settings.containsKey("log_save_time")) {
			this.setValue("log_save_time","5");
		} else if (this.settings.get("log_save_time") == null) {
			this.setValue("log_save_time","5");
		} else if (this.settings.get("log_save_time").toString().equals("")) {
			this.setValue("log_save_time","5");
		}
		
		// loop through permissions, eg: create room, view cam, etc
		for(i=0;i<this.permissionSpecs.length;i++) {
			
			// Splitting create_room-11110 on the dash gives the id create_room and the flag string
			// 11110.
			String thisPerm[] = this.permissionSpecs[i].split("-");
			
			// separate the zeros and ones of the flags, one for each entry of the roles array
			String allowedList[] = thisPerm[1].split("");
			
			// The flag string is split into one-character strings, and flag ii is read for
			// roles[ii], so only the first five flags of a spec are used.
			int ii = 0;
			for(ii=0;ii<this.roles.length;ii++) {
				String permStatus = "no";
				if ( allowedList[ii].equals("1") ) {
					permStatus = "yes";
				}
				// Flag 1 stores yes and anything else no; for show_ip-11000 this gives
				// perm_mod_show_ip yes and perm_premium_show_ip no.
				if (! this.settings.containsKey("perm_"+this.roles[ii]+"_"+thisPerm[0])) {
					this.setValue("perm_"+this.roles[ii]+"_"+thisPerm[0],permStatus);
				} else if (this.settings.get("perm_"+this.roles[ii]+"_"+thisPerm[0]) != null) {
					this.setValue("perm_"+this.roles[ii]+"_"+thisPerm[0],permStatus);
				}
			}
		}
	}
	
	
}
