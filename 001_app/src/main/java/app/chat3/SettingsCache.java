/*
 * Singleton key/value store of chat settings, all held as strings in one HashMap. The constructor
 * fills built-in defaults: table and field names, premium and time values, and per-role
 * permissions. loadSettings then overwrites these with rows from the <prefix>setting table.
 * refreshIfDue reloads those rows at most once per five-minute interval, and only when the
 * database is enabled. Typed getters turn the strings into int, boolean and permission answers,
 * with fixed fallbacks for missing or bad values. The class also holds the startup sweep of old
 * stream files.
 */
package app.chat3;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.red5.server.api.scope.IScope;

public class SettingsCache {

    private static SettingsCache instance;

    private DatabaseConnection database;
    private ChatConfig config;

    public HashMap settings = new HashMap();

    private String[] roles = new String[] { "admin", "mod", "premium", "user", "guest" };
    /**
     * Each entry is a permission name, a dash, then digits matched by position against roles, with
     * 1 meaning granted by default. For example, show_ip-11000 grants admin and mod and denies
     * premium, user and guest.
     */
    private String[] permissions = new String[] { "create_room-11110", "open_webcam-11111", "view_webcam-11111", "set_cam_status-11111",
            "view_cam_permission-11000", "view_multiple_cam-11111", "gallery_access-11111", "gallery_record-11110", "public_voice-11111",
            "private_voice-11111", "private_msg-11111", "drawing-11111", "public_pic_share-11110", "private_pic_share-111110", "show_ip-11000" };

    /**
     * Seconds since the epoch of the last reload, set by ChatApplication at startup and by
     * refreshIfDue.
     */
    public static long lastRefresh = 0;
    public static long lastCleanup = 0;
    private static int refreshIntervalMinutes = 5;

    public SettingsCache() {
        config = ChatConfig.getInstance();
        database = DatabaseConnection.getInstance();
        setDefaults();
    }

    public void loadSettings() {
        // Load and cache values from database
        String query = "select * from " + config.tablePrefix + "setting";

        PreparedStatement statement = null;
        try {
            statement = database.getConnection().prepareStatement(query);
            ResultSet rs = statement.executeQuery();

            while (rs.next()) {
                String value = rs.getString("set_value");
                // Rows with a null value are skipped, so the existing default for that key stays
                // in place.
                if (value != null)
                    putSetting(rs.getString("set_property").toString(), value);
            }
            rs.close();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void cleanupStreams(IScope app) {
        Vector loaded = ChatApplication2.getInstance().getGalleryMovies();

        Date now = new Date();
        // One hour in milliseconds: only files untouched for longer than this are deleted.
        long timeframe = 3600000;

        String rootPath = System.getProperty("red5.root");

        if (rootPath.indexOf("//") == 0)
            rootPath = rootPath.substring(1);
        String path = rootPath + System.getProperty("file.separator") + "webapps" + System.getProperty("file.separator") + config.appName
                + System.getProperty("file.separator") + "streams";

        java.io.File root = new java.io.File(path);
        // list() returns null when the streams folder is missing, and then nothing is deleted.
        String[] list = root.list();

        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                java.io.File f = new java.io.File(path + System.getProperty("file.separator") + list[i]);
                String normalName = f.getName();

                // A ".meta" companion is matched against the gallery by its name without the last
                // five characters, so "clip.flv.meta" is checked as "clip.flv".
                if (f.getName().indexOf(".meta") > 0) {
                    normalName = f.getName().substring(0, f.getName().length() - 5);
                }
                // Files whose name is in the gallery list are kept regardless of age.
                if (!loaded.contains(normalName)) {
                    if (f.lastModified() + timeframe < now.getTime()) {
                        f.delete();
                    }
                }
            }
        }
    }

    /**
     * For each key, the default is written when the key is absent or its value is the empty
     * string. Since this runs from the constructor on an empty map, every default is written then.
     */
    private void setDefaults() {
        if (!settings.containsKey("members_table"))
            putSetting("members_table", config.tablePrefix + "members");
        else {
            if (((String) settings.get("members_table")).toString().equals(""))
                putSetting("members_table", config.tablePrefix + "members");
        }
        if (!settings.containsKey("members_info_table"))
            putSetting("members_info_table", config.tablePrefix + "members_info");
        else {
            if (((String) settings.get("members_info_table")).toString().equals(""))
                putSetting("members_info_table", config.tablePrefix + "members_info");
        }
        if (!settings.containsKey("id_field"))
            putSetting("id_field", "id");
        else {
            if (((String) settings.get("id_field")).toString().equals(""))
                putSetting("id_field", "id");
        }
        if (!settings.containsKey("username_field"))
            putSetting("username_field", "username");
        else {
            if (((String) settings.get("username_field")).toString().equals(""))
                putSetting("username_field", "username");
        }
        if (!settings.containsKey("password_field"))
            putSetting("password_field", "passmd5");
        else {
            if (((String) settings.get("password_field")).toString().equals(""))
                putSetting("password_field", "passmd5");
        }
        if (!settings.containsKey("picture_field"))
            putSetting("picture_field", "visi_chat_picture");
        else {
            if (((String) settings.get("picture_field")).toString().equals(""))
                putSetting("picture_field", "visi_chat_picture");
        }
        if (!settings.containsKey("gender_field"))
            putSetting("gender_field", "visi_chat_gender");
        else {
            if (((String) settings.get("gender_field")).toString().equals(""))
                putSetting("gender_field", "visi_chat_gender");
        }
        if (!settings.containsKey("user_access_field"))
            putSetting("user_access_field", "visi_chat_paid_user");
        else {
            if (((String) settings.get("user_access_field")).toString().equals(""))
                putSetting("user_access_field", "visi_chat_paid_user");
        }
        if (!settings.containsKey("country_field"))
            putSetting("country_field", "visi_chat_country");
        else {
            if (((String) settings.get("country_field")).toString().equals(""))
                putSetting("country_field", "visi_chat_country");
        }
        if (!settings.containsKey("state_field"))
            putSetting("state_field", "visi_chat_state");
        else {
            if (((String) settings.get("state_field")).toString().equals(""))
                putSetting("state_field", "visi_chat_state");
        }
        if (!settings.containsKey("city_field"))
            putSetting("city_field", "visi_chat_city");
        else {
            if (((String) settings.get("city_field")).toString().equals(""))
                putSetting("city_field", "visi_chat_city");
        }
        if (!settings.containsKey("marital_field"))
            putSetting("marital_field", "visi_chat_marital_status");
        else {
            if (((String) settings.get("marital_field")).toString().equals(""))
                putSetting("marital_field", "visi_chat_marital_status");
        }
        if (!settings.containsKey("about_field"))
            putSetting("about_field", "visi_chat_about");
        else {
            if (((String) settings.get("about_field")).toString().equals(""))
                putSetting("about_field", "visi_chat_about");
        }
        // These keys additionally treat a null value as missing before the empty-string check.
        if (!settings.containsKey("credit_field"))
            putSetting("credit_field", "visi_chat_credits");
        else {
            if (settings.get("credit_field") == null)
                putSetting("credit_field", "visi_chat_credits");
            else if (((String) settings.get("credit_field")).toString().equals(""))
                putSetting("credit_field", "visi_chat_credits");
        }
        if (!settings.containsKey("premium_cost"))
            putSetting("premium_cost", "5");
        else {
            if (settings.get("premium_cost") == null)
                putSetting("premium_cost", "5");
            else if (((String) settings.get("premium_cost")).toString().equals(""))
                putSetting("premium_cost", "5");
        }
        if (!settings.containsKey("premium_add_days"))
            putSetting("premium_add_days", "31");
        else {
            if (settings.get("premium_add_days") == null)
                putSetting("premium_add_days", "31");
            else if (((String) settings.get("premium_add_days")).toString().equals(""))
                putSetting("premium_add_days", "31");
        }
        if (!settings.containsKey("user_time_limit"))
            putSetting("user_time_limit", "0");
        else {
            if (settings.get("user_time_limit") == null)
                putSetting("user_time_limit", "0");
            else if (((String) settings.get("user_time_limit")).toString().equals(""))
                putSetting("user_time_limit", "0");
        }
        // Read by ChatApplication.appStart as minutes between log cleanup jobs.
        if (!settings.containsKey("log_save_time"))
            putSetting("log_save_time", "5");
        else {
            if (settings.get("log_save_time") == null)
                putSetting("log_save_time", "5");
            else if (((String) settings.get("log_save_time")).toString().equals(""))
                putSetting("log_save_time", "5");
        }
        for (int o = 0; o < permissions.length; o++) {
            String[] permission_info = permissions[o].split("-");
            String[] role_info = permission_info[1].split("");

            for (int i = 0; i < roles.length; i++) {
                String defaultValue = "no";

                if (role_info[i].equals("1"))
                    defaultValue = "yes";

                // Builds keys of the form perm_<role>_<permission>, such as
                // perm_guest_create_room.
                if (!settings.containsKey("perm_" + roles[i] + "_" + permission_info[0])) {
                    putSetting("perm_" + roles[i] + "_" + permission_info[0], defaultValue);
                } else {
                    // An existing non-null entry is also replaced by the default here, so any
                    // value present before this loop does not survive it.
                    if (settings.get("perm_" + roles[i] + "_" + permission_info[0]) != null)
                        putSetting("perm_" + roles[i] + "_" + permission_info[0], defaultValue);
                }
            }
        }
    }

    public void putSetting(String key, String value) {
        settings.put(key, value);
    }

    public String getSetting(String key) {
        // Missing keys return the empty string rather than null.
        if (settings.containsKey(key))
            return ((String) settings.get(key)).toString();
        return "";
    }

    public int getSettingInt(String key) {
        // Missing keys and non-numeric values both yield 0; the parse error is only printed.
        if (settings.containsKey(key)) {
            try {
                return Integer.parseInt(((String) settings.get(key)).toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public Boolean getSettingBool(String key) {
        if (!settings.containsKey(key)) {
            return false;
        } else if (!((String) settings.get(key)).toString().equals("yes") && !((String) settings.get(key)).toString().equals("true")) {
            return false;
        } else {
            return true;
        }
    }

    public Boolean hasPermission(String role, String permission) {
        // Unlike getSettingBool, only "yes" grants a permission, and a missing key denies it.
        if (getSetting("perm_" + role + "_" + permission).equals("yes"))
            return true;
        return false;
    }

    public static void refreshIfDue() {
        // Time is compared in seconds, so a reload happens once more than 300 seconds have passed
        // since lastRefresh. The stamp is updated even when the database is disabled and nothing
        // is reloaded.
        if (lastRefresh + (refreshIntervalMinutes * 60) < System.currentTimeMillis() / 1000L) {
            lastRefresh = System.currentTimeMillis() / 1000L;
            if (ChatConfig.getInstance().enabled)
                getInstance().loadSettings();
        }
    }

    /**
     * Lazily creates the one shared instance on first call.
     */
    static SettingsCache getInstance() {
        if (instance == null) {
            instance = new SettingsCache();
        }
        return instance;
    }
}
