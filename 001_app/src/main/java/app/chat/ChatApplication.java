/*
 * Stores and reads the chat server's database state: online presence, rooms, IP and country bans,
 * member credit and premium time, chat logs, reports and session time. Most public methods build
 * SQL from table and column names that come from ServerConfig and ChatSettings, run it on the
 * shared DatabaseConnection, and print and swallow any SQLException, so callers get a default
 * value (null, false, 0 or an empty Vector) instead of an exception. Many methods do nothing when
 * config.enableDb is false, but deleteRoom, deleteUserRooms, setUserRoom, flushLogs, insertReport
 * and the private credit helpers run their queries without that check. Inserts are wrapped in
 * useLatin1() and useUtf8() calls, which switch the character mode of the shared connection. Log
 * entries are collected in logBuffer and written either at once or when flushLogs is called.
 */
package app.chat;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

import chat.ErrorMessages;
import util.Clock;
import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IClient;
import org.red5.server.api.service.IServiceCapableConnection;

public class ChatApplication extends ApplicationAdapter {
    /**
     * Set by getInstance on its first call. The public constructor can also build more instances,
     * and those do not replace this one.
     */
    private static ChatApplication instance = null;
    /**
     * These three references are fetched once, in the constructor, from their own getInstance
     * methods, and every query in the class uses them.
     */
    private DatabaseConnection db = null;
    private ServerConfig config = null;
    private ChatSettings settings = null;
    /**
     * Makes resetOnlineStatus do its work only once per instance. It is set before the enableDb
     * check, so a first call with the database disabled still uses up the one run.
     */
    private Boolean cleanupDone = false;
    /**
     * Pending log rows. Each is a HashMap with String values. addLogEntry adds them and flushLogs
     * writes them and empties the buffer.
     */
    private Vector logBuffer = new Vector();

    public ChatApplication() {
        this.db = DatabaseConnection.getInstance();
        this.config = ServerConfig.getInstance();
        this.settings = ChatSettings.getInstance();
    }

    /**
     * Marks every member offline and empties the online users table. It does this only on the
     * first call.
     */
    public void resetOnlineStatus() {
        if (!this.cleanupDone) {
            this.cleanupDone = true;
            if (this.config.enableDb) {
                // The update has no where clause, so every row of the members info table gets
                // visi_chat_is_online = 0.
                String query1 = new StringBuilder("update ").append(this.settings.getValue("members_info_table")).append(" set visi_chat_is_online = 0").toString();
                try {
                    PreparedStatement statement = this.db.getConnection().prepareStatement(query1);
                    statement.executeUpdate();
                    statement.close();
                } catch (SQLException err) {
                    err.printStackTrace();
                }
                // The table name is the config prefix plus "online_users". For example, the prefix
                // "chat_" gives "chat_online_users". The same naming is used for rooms, banip,
                // transactions and the other tables below.
                String query2 = new StringBuilder("delete from ").append(this.config.prefix).append("online_users").toString();
                try {
                    PreparedStatement statement = this.db.getConnection().prepareStatement(query2);
                    statement.executeUpdate();
                    statement.close();
                } catch (SQLException err) {
                    err.printStackTrace();
                }
            }
        }
    }

    /**
     * Records a login in three steps, in this order: update the member's info row, delete any
     * online_users rows with this username, then insert one new row. Deleting before inserting
     * means a repeated login leaves one row for the username, not several. Each step catches its
     * own SQLException, so a failed step does not stop the later ones.
     */
    public void markUserOnline(IServiceCapableConnection connection, String salt, String username, int id) {
        if (this.config.enableDb) {
            String query1 = new StringBuilder("update ").append(this.settings.getValue("members_info_table")).append(" set visi_chat_salt=?, visi_chat_user_ip='").append(connection.getRemoteAddress()).append("',visi_chat_is_online=1,visi_chat_login_time=").append(String.valueOf(Clock.now() / 1000)).append(" where visi_chat_user_id=?").toString();
            try {
                PreparedStatement statement = this.db.getConnection().prepareStatement(query1);
                statement.setString(1, salt);
                statement.setInt(2, id);
                statement.executeUpdate();
                statement.close();
            } catch (SQLException err) {
                err.printStackTrace();
            }
            String query2 = new StringBuilder("delete from ").append(this.config.prefix).append("online_users where visi_online_username=?").toString();
            try {
                PreparedStatement statement = this.db.getConnection().prepareStatement(query2);
                statement.setString(1, username);
                statement.executeUpdate();
                statement.close();
            } catch (SQLException err) {
                err.printStackTrace();
            }
            this.db.useLatin1();
            String query3 = new StringBuilder("insert into ").append(this.config.prefix).append("online_users(visi_online_userid,visi_online_username,visi_online_login_time,visi_online_salt,visi_client_id) values(?,?,?,?,?)").toString();
            try {
                PreparedStatement statement = this.db.getConnection().prepareStatement(query3);
                statement.setInt(1, id);
                statement.setString(2, username);
                // The quotient is already a whole number, so Math.floor leaves it unchanged. It is
                // bound as a double.
                statement.setDouble(3, Math.floor(Clock.now() / 1000));
                statement.setString(4, salt);
                // The client id is stored so that setUserOffline can later delete exactly this row
                // by client id.
                statement.setString(5, connection.getClient().getId());
                statement.executeUpdate();
                statement.close();
            } catch (SQLException err) {
                err.printStackTrace();
            }
            this.db.useUtf8();
        }
    }

    /**
     * Returns null when the database is disabled, when no row matches or when the query fails.
     * Otherwise it returns a map of the room's stored fields plus runtime fields that start out
     * empty. Flags come back as the strings "yes" or "no".
     */
    public HashMap loadRoom(String id) {
        HashMap room = null;
        if (this.config.enableDb) {
            int room_id = 0;
            try {
                // A non-numeric id leaves room_id at 0, so the query then looks for room 0 and
                // usually returns null.
                room_id = Integer.valueOf(id);
            } catch (NumberFormatException err) {
            }
            String query = new StringBuilder("select * from ").append(this.config.prefix).append("rooms where room_id=?").toString();
            try {
                PreparedStatement statement = this.db.getConnection().prepareStatement(query);
                statement.setInt(1, room_id);
                ResultSet result = statement.executeQuery();
                if (result.next()) {
                    room = new HashMap();
                    String key = "";
                    String pass = "";
                    int capacity = result.getInt("room_capacity");
                    // getInt already gives 0 for SQL NULL. This check makes that result explicit,
                    // so a NULL capacity is stored as 0.
                    if (result.getString("room_capacity") == null) {
                        capacity = 0;
                    }
                    // Cam, voice, draw and premium follow the same rule: only the stored string
                    // "1" becomes "yes". For example, "0", "2" and NULL all become "no".
                    String cam = "no";
                    if (result.getString("room_cam") != null) {
                        if (result.getString("room_cam").equals("1")) {
                            cam = "yes";
                        } else {
                            cam = "no";
                        }
                    } else {
                        cam = "no";
                    }
                    String voice = "no";
                    if (result.getString("room_voice") != null) {
                        if (result.getString("room_voice").equals("1")) {
                            voice = "yes";
                        } else {
                            voice = "no";
                        }
                    } else {
                        voice = "no";
                    }
                    String draw = "no";
                    if (result.getString("room_draw") != null) {
                        if (result.getString("room_draw").equals("1")) {
                            draw = "yes";
                        } else {
                            draw = "no";
                        }
                    } else {
                        draw = "no";
                    }
                    String premium = "no";
                    if (result.getString("room_premium") != null) {
                        if (result.getString("room_premium").equals("1")) {
                            premium = "yes";
                        } else {
                            premium = "no";
                        }
                    } else {
                        premium = "no";
                    }
                    // "pass" keeps the stored room_key unchanged. "key" gets
                    // PasswordHasher.decrypt of it only when the stored value is non-empty, so a
                    // NULL or empty key leaves both "pass" and "key" as "".
                    if (result.getString("room_key") != null) {
                        pass = result.getString("room_key");
                        if (!result.getString("room_key").equals("")) {
                            key = PasswordHasher.decrypt(result.getString("room_key"));
                        }
                    }
                    // Adult follows the same "1" means "yes" rule as the flags above.
                    String adult = "no";
                    if (result.getString("room_adult") != null) {
                        if (result.getString("room_adult").equals("1")) {
                            adult = "yes";
                        }
                    }
                    // These runtime fields do not come from the row: the user count starts at 0,
                    // the talker starts empty, and the hands list starts as a new empty Vector.
                    room.put("users", 0);
                    room.put("talker", "");
                    room.put("hands", new Vector());
                    room.put("id", result.getString("room_id"));
                    room.put("name", result.getString("room_name"));
                    room.put("premium", premium);
                    room.put("textBlocked", "no");
                    room.put("name", result.getString("room_name"));
                    room.put("cap", capacity);
                    room.put("key", key);
                    room.put("pass", pass);
                    room.put("creator", result.getString("room_creator"));
                    room.put("type", result.getString("room_type"));
                    // Unlike the yes/no flags, "public" is stored as the raw int from the column.
                    room.put("public", result.getInt("room_public"));
                    room.put("cam", cam);
                    room.put("voice", voice);
                    room.put("draw", draw);
                    room.put("adult", adult);
                }
                result.close();
                statement.close();
            } catch (SQLException err) {
                err.printStackTrace();
            }
        }
        return room;
    }

    /**
     * Looks up the client's country from its dotted IPv4 address and stores it as the client
     * attributes country_code and country_name. It runs whether or not enableDb is set.
     */
    public static void setCountryFromIp(IServiceCapableConnection connection) {
        // Both attributes are blanked first, so they stay "" for addresses that do not have four
        // parts and for addresses no range matches.
        connection.getClient().setAttribute("country_code", "");
        connection.getClient().setAttribute("country_name", "");
        String parts[] = connection.getRemoteAddress().toString().split("\\.");
        if (parts.length == 4) {
            long num = (Long.valueOf(parts[0]) * 256 * 256 * 256) + (Long.valueOf(parts[1]) * 256 * 256) + (Long.valueOf(parts[2]) * 256) + (Long.valueOf(parts[3]));
            // Both comparisons are strict, so an address equal to a range's i_from or i_to does
            // not match that range.
            String query = new StringBuilder("select * from ").append(ServerConfig.getInstance().prefix).append("ip2country where i_from<").append(num).append(" and i_to>").append(num).toString();
            try {
                PreparedStatement statement = DatabaseConnection.getInstance().getConnection().prepareStatement(query);
                statement.executeQuery();
                ResultSet result = statement.executeQuery();
                // Only the first matching range is used.
                if (result.next()) {
                    connection.getClient().setAttribute("country_code", result.getString("i_code"));
                    connection.getClient().setAttribute("country_name", result.getString("i_name"));
                }
                result.close();
                statement.close();
            } catch (SQLException err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * Returns one file name per row, made by appending ".flv" to the movie column. For example,
     * "intro" becomes "intro.flv" and a NULL value becomes "null.flv". The Vector is empty when
     * the database is disabled or the query fails.
     */
    public Vector getGalleryMovies() {
        Vector movies = new Vector();
        if (this.config.enableDb) {
            String query = new StringBuilder("select * from ").append(this.config.prefix).append("gallery_movies").toString();
            try {
                PreparedStatement statement = this.db.getConnection().prepareStatement(query);
                ResultSet result = statement.executeQuery();
                while (result.next()) {
                    movies.add(new StringBuilder(String.valueOf(result.getString("movie"))).append(".flv").toString());
                }
                result.close();
                statement.close();
            } catch (SQLException err) {
                err.printStackTrace();
            }
        }
        return movies;
    }

    /**
     * Returns true when at least one member row matches the username. It returns false when the
     * database is disabled or the query fails.
     */
    public Boolean usernameExists(String username) {
        Boolean res = false;
        if (this.config.enableDb) {
            // The username column is cast to binary and converted to utf8 before it is compared
            // with the bound name. getUserId uses the same expression, so both methods agree on
            // which names match.
            String query = new StringBuilder("select * from ").append(this.settings.getValue("members_table")).append(" where CONVERT(CAST(").append(this.settings.getValue("username_field")).append(" as binary) using utf8) = ?").toString();
            try {
                PreparedStatement statement = this.db.getConnection().prepareStatement(query);
                statement.setString(1, username);
                ResultSet result = statement.executeQuery();
                if (result.next()) {
                    res = true;
                }
                result.close();
                statement.close();
            } catch (SQLException err) {
                err.printStackTrace();
            }
        }
        return res;
    }

    public static Boolean isBanned(IServiceCapableConnection connection) {
        if (ServerConfig.getInstance().enableDb) {
            // parts[0] to parts[2] build the wildcard patterns. An address with fewer than three
            // dot-separated parts, such as IPv6, is matched as is in their place.
            String[] parts = connection.getRemoteAddress().toString().split("\\.");
            String query1 = new StringBuilder("select * from ").append(ServerConfig.getInstance().prefix).append("banip where ip=? or ip =? or ip = ? or ip=?").toString();
            // Either query can set res to true. The country query still runs when the address
            // query has already matched.
            Boolean res = false;
            try {
                PreparedStatement statement = DatabaseConnection.getInstance().getConnection().prepareStatement(query1);
                statement.setString(1, connection.getRemoteAddress());
                statement.setString(2, parts.length >= 3 ? new StringBuilder(String.valueOf(parts[0])).append(".").append(parts[1]).append(".").append(parts[2]).append(".*").toString() : connection.getRemoteAddress());
                statement.setString(3, parts.length >= 3 ? new StringBuilder(String.valueOf(parts[0])).append(".").append(parts[1]).append(".*.*").toString() : connection.getRemoteAddress());
                // This pattern is always built from parts[0]. An address with no dots becomes the
                // whole address followed by ".*.*.*".
                statement.setString(4, new StringBuilder(String.valueOf(parts[0])).append(".*.*.*").toString());
                ResultSet result = statement.executeQuery();
                if (result.next()) {
                    res = true;
                }
                result.close();
                statement.close();
            } catch (SQLException err) {
                err.printStackTrace();
            }
            String query2 = new StringBuilder("select * from ").append(ServerConfig.getInstance().prefix).append("bancountry where b_code=?").toString();
            try {
                PreparedStatement statement = DatabaseConnection.getInstance().getConnection().prepareStatement(query2);
                // The country_code attribute must already be set, as setCountryFromIp does,
                // because toString is called on it directly.
                statement.setString(1, connection.getClient().getAttribute("country_code").toString());
                ResultSet result = statement.executeQuery();
                if (result.next()) {
                    res = true;
                }
                result.close();
                statement.close();
            } catch (SQLException err) {
                err.printStackTrace();
            }
            return res;
        }
        // With the database disabled, no client is treated as banned.
        return false;
    }

    /**
     * Runs its checks in this order: the sender is not a guest, the target exists, the target is
     * not the sender, the target is online, and the amount is a positive integer. The first check
     * that fails sends an onError message from the "credit" group and returns. Only then are the
     * balance check and the transfer done together.
     */
    public void sendCredit(IServiceCapableConnection connection, String target, String amount) {
        String username = connection.getClient().getAttribute("username").toString();
        int user_id = ChatServer.getInstance().getServiceUserId(connection);
        if (ChatServer.getInstance().isGuest(connection)) {
            connection.invoke("onError", new Object[]{ErrorMessages.get("credit", "guest_cant_send_credit", "")});
            return;
        }
        if (!usernameExists(target)) {
            connection.invoke("onError", new Object[]{ErrorMessages.get("credit", "cant_send_credit_guest", "")});
            return;
        }
        if (username.equals(target)) {
            connection.invoke("onError", new Object[]{ErrorMessages.get("credit", "cant_send_credit_yourself", "")});
            return;
        }
        if (!ChatServer.getInstance().isOnline(target)) {
            connection.invoke("onError", new Object[]{ErrorMessages.get("credit", "not_online", "")});
            return;
        }
        float numAmount = 0.0f;
        try {
            // Only whole-number strings are accepted. For example, "7" becomes 7.0f, while "2.5"
            // fails to parse and gives invalid_amount. "-3" parses and is then rejected by the
            // next check.
            numAmount = Integer.parseInt(amount);
        } catch (NumberFormatException err) {
            connection.invoke("onError", new Object[]{ErrorMessages.get("credit", "invalid_amount", "")});
            return;
        }
        if (numAmount <= 0.0f) {
            connection.invoke("onError", new Object[]{ErrorMessages.get("credit", "invalid_amount", "")});
            return;
        }
        // Holding the class lock makes each sendCredit call check the balance and transfer in one
        // step, so two sends cannot both pass the check against the same balance.
        synchronized (ChatApplication.class) {
            // getCredit returns 0 when the row is missing or the query fails, so such a sender
            // fails with not_enough_credit.
            if (getCredit(user_id) < numAmount) {
                connection.invoke("onError", new Object[]{ErrorMessages.get("credit", "not_enough_credit", "")});
            } else {
                transferCredit(connection, username, target, numAmount);
                if (this.settings.getFlag("send_credit_notice")) {
                    ChatServer.getInstance().notifyCredit(connection, target, numAmount);
                }
            }
        }
    }

    /**
     * Moves credit without checking the balance itself; sendCredit checks it first. The sender is
     * debited before the receiver is credited. Then two transaction rows are logged, and
     * ChatServer is notified. For an amount of 5, the rows are (sender, receiver, -5, reason 1)
     * and (receiver, sender, 5, reason 2). Each getUserId call is a separate lookup by username.
     */
    public void transferCredit(IServiceCapableConnection connection, String sender, String receiver, Float amount) {
        addCredit(getUserId(sender), -amount);
        addCredit(getUserId(receiver), amount);
        logTransaction(getUserId(sender), getUserId(receiver), -amount, 1);
        logTransaction(getUserId(receiver), getUserId(sender), amount, 2);
        ChatServer.getInstance().sendCredit(connection, sender, receiver, amount);
    }

    /**
     * Sends onCredit with "check", the username, the credit column value as a string, and an
     * expiry string. The expiry string is "" for non-premium users or a NULL expiry, "NA" for 0,
     * "EXPIRED" for a past time, and otherwise the remaining milliseconds.
     */
    public void checkCredit(IServiceCapableConnection connection) {
        String role = connection.getClient().getAttribute("user_type").toString();
        String username = connection.getClient().getAttribute("username").toString();
        String expires = "";
        if (this.config.enableDb) {
            String query = new StringBuilder("select * from ").append(this.settings.getValue("members_table")).append(" as A inner join ").append(this.settings.getValue("members_info_table")).append(" as B on A.").append(this.settings.getValue("id_field")).append("=B.visi_chat_user_id where ").append(this.settings.getValue("id_field")).append("=?").toString();
            Connection dbCon = this.db.getConnection();
            try {
                PreparedStatement statement = dbCon.prepareStatement(query);
                statement.setInt(1, ChatServer.getInstance().getServiceUserId(connection));
                ResultSet result = statement.executeQuery();
                if (result.next()) {
                    if (role.equals("premium") && result.getString("visi_chat_expire") != null) {
                        // The expiry is stored in seconds and turned into milliseconds here. For
                        // example, a stored 90 becomes 90000. A negative stored value fails both
                        // earlier tests and falls into the remaining-time branch.
                        long expire_time = result.getLong("visi_chat_expire") * 1000;
                        if (expire_time == 0) {
                            expires = "NA";
                        } else if (expire_time > 0 && expire_time < System.currentTimeMillis()) {
                            expires = "EXPIRED";
                            // Only the session's user_type is changed to "user". The member rows
                            // in the database are not updated.
                            connection.getClient().setAttribute("user_type", "user");
                        } else {
                            expires = String.valueOf(expire_time - System.currentTimeMillis());
                        }
                    }
                    connection.invoke("onCredit", new Object[]{"check", username, result.getString(this.settings.getValue("credit_field").toString()), expires});
                }
                result.close();
                statement.close();
            } catch (SQLException err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * Charges premium_cost and extends premium time. Guests and roles other than "user" and
     * "premium" are rejected, and so is a cost of zero or less. Nothing is charged unless the
     * member's credit covers the cost and the member does not already hold unlimited premium.
     */
    public void renewPremium(IServiceCapableConnection connection) {
        String role = connection.getClient().getAttribute("user_type").toString();
        int user_id = ChatServer.getInstance().getServiceUserId(connection);
        if (ChatServer.getInstance().isGuest(connection)) {
            connection.invoke("onError", new Object[]{ErrorMessages.get("credit", "guest_no_access", "")});
            return;
        }
        if (!role.equals("user") && !role.equals("premium")) {
            connection.invoke("onError", new Object[]{ErrorMessages.get("credit", "no_access", "")});
            return;
        }
        float premium_cost = this.settings.getInt("premium_cost");
        if (premium_cost <= 0.0f) {
            connection.invoke("onError", new Object[]{ErrorMessages.get("credit", "error_sending_credit", "")});
            return;
        }
        if (this.config.enableDb) {
            String query = new StringBuilder("select * from ").append(this.settings.getValue("members_table")).append(" as A inner join ").append(this.settings.getValue("members_info_table")).append(" as B on A.").append(this.settings.getValue("id_field")).append("=B.visi_chat_user_id where ").append(this.settings.getValue("id_field")).append("=?").toString();
            try {
                PreparedStatement statement = this.db.getConnection().prepareStatement(query);
                statement.setInt(1, user_id);
                ResultSet result = statement.executeQuery();
                if (result.next()) {
                    if (result.getFloat(this.settings.getValue("credit_field").toString()) < premium_cost) {
                        connection.invoke("onError", new Object[]{ErrorMessages.get("credit", "not_enough_credit", "")});
                    } else {
                        // The new time is added to whichever is later: now, or the stored expiry
                        // if that is still in the future. This stacks renewals. For example, 3
                        // days left plus premium_add_days of 30 gives about 33 days from now.
                        long new_expires = System.currentTimeMillis();
                        if (result.getString("visi_chat_expire") != null) {
                            long expire_time = result.getLong("visi_chat_expire") * 1000;
                            if (expire_time > System.currentTimeMillis()) {
                                new_expires = expire_time;
                            }
                            // A stored expiry of 0 for a premium member is answered with
                            // unlimited_subscription and returns before any charge. A "user" with
                            // 0 renews starting from now.
                            if (expire_time == 0 && role.equals("premium")) {
                                connection.invoke("onError", new Object[]{ErrorMessages.get("credit", "unlimited_subscription", "")});
                                result.close();
                                statement.close();
                                return;
                            }
                        }
                        // The transaction is logged before the debit. It records a negative cost
                        // with receiver id 0 and reason 4.
                        logTransaction(user_id, 0, -premium_cost, 4);
                        addCredit(user_id, -premium_cost);
                        extendPremium(connection, user_id, new_expires);
                        connection.getClient().setAttribute("user_type", "premium");
                        // The credit value sent is the one read before the debit, taken from this
                        // result set.
                        connection.invoke("onCredit", new Object[]{"renew", "", result.getString(this.settings.getValue("credit_field").toString()), ""});
                    }
                } else {
                    // When no joined members row exists for the id, the reply is guest_no_access.
                    connection.invoke("onError", new Object[]{ErrorMessages.get("credit", "guest_no_access", "")});
                }
                result.close();
                statement.close();
            } catch (SQLException err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * Adds the configured days, hours and minutes to the given millisecond time and stores the
     * result in seconds. Calendar fields 5, 10 and 12 are DATE, HOUR and MINUTE. For example, a
     * base time T plus 30 days, 0 hours and 0 minutes gives T + 2592000000 ms, which is stored as
     * (T + 2592000000) / 1000. The same update also sets visi_chat_is_mod to 2.
     */
    private void extendPremium(IServiceCapableConnection connection, int user_id, long expire) {
        java.util.Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(expire);
        cal.add(5, this.settings.getInt("premium_add_days"));
        cal.add(10, this.settings.getInt("premium_add_hours"));
        cal.add(12, this.settings.getInt("premium_add_minutes"));
        String query = new StringBuilder("update ").append(this.settings.getValue("members_info_table")).append(" set visi_chat_expire=? , visi_chat_is_mod = 2 where visi_chat_user_id=?").toString();
        try {
            Connection dbCon = this.db.getConnection();
            PreparedStatement statement = dbCon.prepareStatement(query);
            statement.close();
            statement = dbCon.prepareStatement(query);
            statement.setLong(1, cal.getTimeInMillis() / 1000);
            statement.setInt(2, user_id);
            statement.executeUpdate();
            statement.close();
        } catch (SQLException err) {
            err.printStackTrace();
        }
    }

    /**
     * Reads the credit column from the joined member tables. It returns 0 when there is no row or
     * the query fails, and it does not check enableDb.
     */
    private float getCredit(int user_id) {
        String query = new StringBuilder("select * from ").append(this.settings.getValue("members_table")).append(" as A inner join ").append(this.settings.getValue("members_info_table")).append(" as B on A.").append(this.settings.getValue("id_field")).append("=B.visi_chat_user_id where ").append(this.settings.getValue("id_field")).append("=?").toString();
        float currentCredit = 0.0f;
        try {
            PreparedStatement statement = this.db.getConnection().prepareStatement(query);
            statement.setInt(1, user_id);
            ResultSet result = statement.executeQuery();
            if (result.next()) {
                currentCredit = result.getFloat(this.settings.getValue("credit_field").toString());
            }
            result.close();
            statement.close();
        } catch (SQLException err) {
            err.printStackTrace();
        }
        return currentCredit;
    }

    /**
     * Changes a balance in place with column = column + ?, so a negative amount debits. For
     * example, a credit of 10 with an amount of -3 leaves 7. When the credit field is
     * visi_chat_credits, the members info table is updated by visi_chat_user_id. Otherwise the
     * members table is updated by the configured id field.
     */
    private void addCredit(int user_id, float amount) {
        String query = "";
        if (this.settings.getValue("credit_field").toString().equals("visi_chat_credits")) {
            query = new StringBuilder("update ").append(this.settings.getValue("members_info_table")).append(" set ").append(this.settings.getValue("credit_field").toString()).append("=").append(this.settings.getValue("credit_field").toString()).append("+? where visi_chat_user_id=?").toString();
        } else {
            query = new StringBuilder("update ").append(this.settings.getValue("members_table")).append(" set ").append(this.settings.getValue("credit_field").toString()).append("=").append(this.settings.getValue("credit_field").toString()).append("+? where ").append(this.settings.getValue("id_field")).append("=?").toString();
        }
        try {
            Connection dbCon = this.db.getConnection();
            PreparedStatement statement = dbCon.prepareStatement(query);
            statement.close();
            statement = dbCon.prepareStatement(query);
            statement.setFloat(1, amount);
            statement.setInt(2, user_id);
            statement.executeUpdate();
            statement.close();
        } catch (SQLException err) {
            err.printStackTrace();
        }
    }

    /**
     * Inserts one transaction row whose date is the current time in seconds, written into the SQL.
     * The connection is in latin1 mode for the insert and is switched back to utf8 afterwards.
     */
    private void logTransaction(int sender_id, int receiver_id, float amount, int reason) {
        this.db.useLatin1();
        String query = new StringBuilder("insert into ").append(this.config.prefix).append("transactions (tra_sender_id,tra_receiver_id,tra_amount,tra_reason,tra_date) values(?,?,?,?,").append(Clock.now() / 1000).append(")").toString();
        try {
            Connection dbCon = this.db.getConnection();
            PreparedStatement statement = dbCon.prepareStatement(query);
            statement.close();
            statement = dbCon.prepareStatement(query);
            statement.setInt(1, sender_id);
            statement.setInt(2, receiver_id);
            statement.setFloat(3, amount);
            statement.setInt(4, reason);
            statement.executeUpdate();
            statement.close();
        } catch (SQLException err) {
            err.printStackTrace();
        }
        this.db.useUtf8();
    }

    /**
     * Deletes a room only if its room_type is 'u'. A non-numeric id becomes 0. The method returns
     * false only on SQLException; it returns true even when no row was deleted.
     */
    public Boolean deleteRoom(String id) {
        int room_id = 0;
        try {
            room_id = Integer.valueOf(id);
        } catch (NumberFormatException err) {
        }
        String query = new StringBuilder("delete from ").append(this.config.prefix).append("rooms where room_id=? and room_type='u'").toString();
        try {
            PreparedStatement statement = this.db.getConnection().prepareStatement(query);
            statement.setInt(1, room_id);
            statement.executeUpdate();
            statement.close();
        } catch (SQLException err) {
            err.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Removes every room of type 'u' at once, whatever its id.
     */
    public void deleteUserRooms() {
        String query = new StringBuilder("delete from ").append(this.config.prefix).append("rooms where room_type='u'").toString();
        try {
            PreparedStatement statement = this.db.getConnection().prepareStatement(query);
            statement.executeUpdate();
            statement.close();
        } catch (SQLException err) {
            err.printStackTrace();
        }
    }

    /**
     * Adds one log entry to the buffer and skips empty messages. Join and leave notices are
     * rewritten as console lines. For example, user "ann" with to "Left this room" is logged as
     * message "ann Left this room", username "|chat console|" and to "". "Joined this room" is
     * rewritten only when the message is "JoinLeave".
     */
    public void addLogEntry(IClient client, String room, String msg, String to) {
        if (msg.equals("")) {
            return;
        }
        String username = ChatServer.getUsername(client);
        HashMap entry = new HashMap();
        entry.put("room", room);
        if (to.equals("Left the chatroom") || to.equals("Left this room") || (to.equals("Joined this room") && msg.equals("JoinLeave"))) {
            msg = new StringBuilder(String.valueOf(username)).append(" ").append(to).toString();
            username = "|chat console|";
            to = "";
        }
        entry.put("message", msg);
        entry.put("username", username);
        // The client must carry an "ip" attribute, because toString is called on it directly.
        entry.put("ip", client.getAttribute("ip").toString());
        entry.put("to", to);
        // The time and access level are stored as strings, and flushLogs parses them back into
        // numbers.
        entry.put("time", String.valueOf(System.currentTimeMillis()));
        entry.put("access", String.valueOf(ChatServer.getUserLevel(client)));
        this.logBuffer.add(entry);
        // A log_save_time of "0" writes each entry at once. Any other value leaves entries in the
        // buffer until something calls flushLogs.
        if (this.settings.getValue("log_save_time").equals("0")) {
            flushLogs();
        }
    }

    /**
     * Inserts one report row with the current time in seconds as its date. The connection is in
     * latin1 mode only for this insert.
     */
    public void insertReport(int type, String username, String spammer_ip, String message, String sender_ip) {
        this.db.useLatin1();
        String query = new StringBuilder("insert into ").append(this.config.prefix).append("reports(r_type,username,r_ip,r_date,r_var,u_ip) values (?,?,?,?,?,?)").toString();
        try {
            PreparedStatement statement = this.db.getConnection().prepareStatement(query);
            statement.setInt(1, type);
            statement.setString(2, username);
            statement.setString(3, spammer_ip);
            statement.setDouble(4, Math.floor(Clock.now() / 1000));
            statement.setString(5, message);
            statement.setString(6, sender_ip);
            statement.executeUpdate();
            statement.close();
        } catch (SQLException err) {
            err.printStackTrace();
        }
        this.db.useUtf8();
    }

    /**
     * Writes every buffered entry, then clears the buffer, including entries whose insert failed.
     * Vector's add also locks the Vector itself, so an addLogEntry during a flush waits and its
     * entry is not lost when removeAllElements runs.
     */
    public void flushLogs() {
        synchronized (this.logBuffer) {
            this.db.useLatin1();
            for (int i = 0; i < this.logBuffer.size(); i++) {
                HashMap entry = (HashMap) this.logBuffer.get(i);
                String query = new StringBuilder("insert into ").append(this.config.prefix).append("log_history(username,room,l_message,l_date,l_ip,l_to,l_access) values(?,?,?,?,?,?,?)").toString();
                try {
                    PreparedStatement statement = this.db.getConnection().prepareStatement(query);
                    statement.setString(1, (String) entry.get("username"));
                    statement.setString(2, (String) entry.get("room"));
                    statement.setString(3, (String) entry.get("message"));
                    // The stored millisecond string is divided as a long, which truncates. For
                    // example, "1234567" becomes 1234.
                    statement.setDouble(4, Math.floor(Long.parseLong((String) entry.get("time")) / 1000));
                    statement.setString(5, (String) entry.get("ip"));
                    statement.setString(6, (String) entry.get("to"));
                    statement.setInt(7, Integer.parseInt((String) entry.get("access")));
                    statement.executeUpdate();
                    statement.close();
                } catch (SQLException err) {
                    err.printStackTrace();
                }
            }
            this.db.useUtf8();
            this.logBuffer.removeAllElements();
        }
    }

    /**
     * Stores the client's current room id in its online_users row, matched by username. A
     * non-numeric room id is logged and stored as 0.
     */
    public void setUserRoom(IClient client, String room_id) {
        String username = client.getAttribute("username").toString();
        String query = new StringBuilder("update ").append(this.config.prefix).append("online_users set visi_room_id=? where visi_online_username=?").toString();
        int room = 0;
        try {
            room = Integer.parseInt(room_id);
        } catch (NumberFormatException err) {
            err.printStackTrace();
        }
        try {
            PreparedStatement statement = this.db.getConnection().prepareStatement(query);
            statement.setInt(1, room);
            statement.setString(2, username);
            statement.executeUpdate();
            statement.close();
        } catch (SQLException err) {
            err.printStackTrace();
        }
    }

    /**
     * Stores the invisible flag as 0 or 1. Any value other than 1 becomes 0. A member whose
     * visi_chat_allow_invisible is non-null and not "1" is forced to 0, while NULL leaves the
     * request as it is. For example, 5 becomes 0, and 1 with allow "0" becomes 0. The read runs
     * even when enableDb is false, but the write does not.
     */
    public void setInvisible(int user_id, int val) {
        if (val != 1) {
            val = 0;
        }
        String query = new StringBuilder("select * from ").append(this.settings.getValue("members_info_table")).append(" where visi_chat_user_id=?").toString();
        try {
            PreparedStatement statement = this.db.getConnection().prepareStatement(query);
            statement.setInt(1, user_id);
            ResultSet result = statement.executeQuery();
            if (result.next()) {
                if (result.getString("visi_chat_allow_invisible") != null && !result.getString("visi_chat_allow_invisible").equals("1")) {
                    val = 0;
                }
            }
            result.close();
            statement.close();
        } catch (SQLException err) {
            err.printStackTrace();
        }
        if (this.config.enableDb) {
            String query2 = new StringBuilder("update ").append(this.settings.getValue("members_info_table")).append(" set visi_chat_invisible=? where visi_chat_user_id=?").toString();
            try {
                PreparedStatement statement = this.db.getConnection().prepareStatement(query2);
                statement.setInt(1, val);
                statement.setInt(2, user_id);
                statement.executeUpdate();
                statement.close();
            } catch (SQLException err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * Creates the shared instance the first time it is requested and returns the same one after
     * that.
     */
    public static ChatApplication getInstance() {
        if (instance == null) {
            instance = new ChatApplication();
        }
        return instance;
    }

    /**
     * Stores a ban end time: the current seconds plus minutes * 60. For example, 15 minutes adds
     * 900. An unknown username resolves to id 0.
     */
    public void banUserTemporarily(String username, int minutes) {
        if (this.config.enableDb) {
            String time = String.valueOf((Clock.now() / 1000) + (minutes * 60));
            String query2 = new StringBuilder("update ").append(this.settings.getValue("members_info_table")).append(" set visi_chat_timely_ban=").append(time).append(" where visi_chat_user_id=?").toString();
            try {
                PreparedStatement statement = this.db.getConnection().prepareStatement(query2);
                statement.setInt(1, getUserId(username));
                statement.executeUpdate();
                statement.close();
            } catch (SQLException err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * Adds the exact address to banip only if no identical row exists, so banning the same address
     * twice leaves one row.
     */
    public void banIp(String ip) {
        if (this.config.enableDb) {
            String query = new StringBuilder("select * from ").append(this.config.prefix).append("banip where ip=?").toString();
            try {
                Connection dbCon = this.db.getConnection();
                PreparedStatement statement = dbCon.prepareStatement(query);
                statement.setString(1, ip);
                ResultSet result = statement.executeQuery();
                if (!result.next()) {
                    PreparedStatement banStatement = dbCon.prepareStatement(new StringBuilder("insert into ").append(this.config.prefix).append("banip (ip) values(?)").toString());
                    banStatement.setString(1, ip);
                    banStatement.executeUpdate();
                    banStatement.close();
                }
                result.close();
                statement.close();
            } catch (SQLException err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * Returns the member's id from the configured id field. It returns 0 when the database is
     * disabled, the name is not found or the query fails.
     */
    public int getUserId(String username) {
        int user_id = 0;
        if (this.config.enableDb) {
            String query = new StringBuilder("select ").append(this.settings.getValue("id_field")).append(" from ").append(this.settings.getValue("members_table")).append(" where CONVERT(CAST(").append(this.settings.getValue("username_field")).append(" as binary) using utf8) = ?").toString();
            try {
                PreparedStatement statement = this.db.getConnection().prepareStatement(query);
                statement.setString(1, username);
                ResultSet result = statement.executeQuery();
                if (result.next()) {
                    user_id = result.getInt(this.settings.getValue("id_field"));
                }
                statement.close();
            } catch (SQLException err) {
                err.printStackTrace();
            }
        }
        return user_id;
    }

    /**
     * Ends a session. It computes the seconds since login_time, adds the stored online seconds
     * when the stored last_online equals the current Clock.now() string exactly, then marks the
     * member offline and deletes the online_users row for the client id. For example, with now =
     * 50000 and login_time = 20000 the total is 30. A stored last_online of "50000" with
     * online_sec "12" makes it 42, and a login_time of -1 then keeps only the 12.
     */
    public void setUserOffline(String clientId, int user_id, long login_time) {
        this.db.useUtf8();
        long totalSeconds = (Clock.now() - login_time) / 1000;
        String query = new StringBuilder("select * from ").append(this.settings.getValue("members_info_table")).append(" where visi_chat_user_id=?").toString();
        try {
            PreparedStatement statement = this.db.getConnection().prepareStatement(query);
            statement.setInt(1, user_id);
            ResultSet result = statement.executeQuery();
            if (result.next()) {
                if ((result.getString("visi_chat_last_online") != null) && (result.getString("visi_chat_last_online").equals(String.valueOf(Clock.now()))) && (result.getString("visi_chat_online_sec") != null)) {
                    long alreadyOnline = 0;
                    try {
                        // A stored online_sec that is not a number counts as 0.
                        alreadyOnline = Long.valueOf(result.getString("visi_chat_online_sec"));
                    } catch (NumberFormatException err) {
                    }
                    totalSeconds += alreadyOnline;
                    if (login_time == -1) {
                        totalSeconds = alreadyOnline;
                    }
                }
            }
            result.close();
            statement.close();
        } catch (SQLException err) {
            err.printStackTrace();
        }
        // The update and delete below run with the connection in latin1 mode. The read above ran
        // in utf8 mode.
        this.db.useLatin1();
        if (this.config.enableDb) {
            String query2 = new StringBuilder("update ").append(this.settings.getValue("members_info_table")).append(" set visi_chat_salt='',visi_chat_is_online=0,visi_chat_last_online=?,visi_chat_online_sec=? where visi_chat_user_id=?").toString();
            try {
                PreparedStatement statement = this.db.getConnection().prepareStatement(query2);
                // last_online stores the raw Clock.now() value, the same form the comparison above
                // checks it against.
                statement.setInt(1, Clock.now());
                statement.setLong(2, totalSeconds);
                statement.setInt(3, user_id);
                statement.executeUpdate();
                statement.close();
            } catch (SQLException err) {
                err.printStackTrace();
            }
            String query3 = new StringBuilder("delete from ").append(this.config.prefix).append("online_users where visi_client_id=?").toString();
            try {
                PreparedStatement statement = this.db.getConnection().prepareStatement(query3);
                statement.setString(1, clientId);
                statement.executeUpdate();
                statement.close();
            } catch (SQLException err) {
                err.printStackTrace();
            }
        }
    }

}
