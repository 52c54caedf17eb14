/*
 * Keeps the chat's persistent state in a SQL database: member presence, online users, rooms, IP
 * and country bans, credits, premium expiry, reports and the chat log. The constructor takes the
 * shared DatabaseConnection, ChatConfig and SettingsCache singletons. Each method builds SQL from
 * the table prefix and from table and column names read from settings, binds its values and runs
 * one statement per step. A SQLException is printed, and the method falls back to a default such
 * as 0, false, null or an empty vector. Many statements run only when config.enabled is set, and
 * several writes switch the shared connection to latin1 first and back to utf8 afterwards. Credits
 * move from sendCredit through getCredits to transferCredit, which calls addCredits and
 * logTransaction, and chat messages are buffered in logEntries until flushLogs writes them.
 */
package app.chat3;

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

import app.chat2.HexUtil;

/**
 * Application adapter holding the database helpers of the chat: members, online users,
 * rooms, bans, credits, reports and the chat log history.
 */
public class ChatApplication2 extends ApplicationAdapter {
    /**
     * Lazily created by getInstance. The public constructor does not assign it, so an object built
     * with new is a different object from the one getInstance returns.
     */
    private static ChatApplication2 instance = null;
    /**
     * Each method gets its JDBC connection from this helper, which also switches that connection's
     * character set through useLatin1 and useUtf8.
     */
    private DatabaseConnection database = null;
    /**
     * Supplies the enabled flag that gates most writes and the tablePrefix that goes before the
     * chat's own table names.
     */
    private ChatConfig config = null;
    /**
     * Supplies the member table names, the id, username and credit column names, and the credit,
     * premium and logging options.
     */
    private SettingsCache settings = null;
    /**
     * Set on the first shutdown call, so any later call does nothing.
     */
    private Boolean stopped = false;
    /**
     * Buffer of chat log entries. Each entry is a HashMap with String values under room, message,
     * username, ip, to, time and access. addChatMessage appends entries and flushLogs writes and
     * removes them.
     */
    private Vector logEntries = new Vector();

    public ChatApplication2() {
        this.database = DatabaseConnection.getInstance();
        this.config = ChatConfig.getInstance();
        this.settings = SettingsCache.getInstance();
    }

    /**
     * Marks every member offline and empties online_users. The two statements have separate try
     * blocks, so the delete still runs when the update fails.
     */
    public void shutdown() {
        if (!this.stopped) {
            this.stopped = true;
            if (this.config.enabled) {
                // mark every member offline and clear the online users table
                String sql = "update " + this.settings.getSetting("members_info_table") + " set visi_chat_is_online = 0";
                try {
                    PreparedStatement pst = database.getConnection().prepareStatement(sql);
                    pst.executeUpdate();
                    pst.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
                String sql2 = "delete from " + this.config.tablePrefix + "online_users";
                try {
                    PreparedStatement pst = database.getConnection().prepareStatement(sql2);
                    pst.executeUpdate();
                    pst.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores an absolute end time in epoch seconds, not a duration. For example, with the clock at
     * 1,000,000 s and minutes 5, the stored value is 1,000,000 + 300 = 1,000,300.
     */
    public void setTimelyBan(String username,int minutes) {

      if (this.config.enabled) {
        StringBuilder sql = new StringBuilder();
        // minutes * 60 is int arithmetic, so it overflows when minutes is above 35,791,394. The
        // seconds value is a number computed here, so it is concatenated into the SQL rather than
        // bound.
        String seconds = String.valueOf((ChatUtils.getCurrentMillis() / 1000) + (minutes * 60));
        sql.append("update ").append(this.settings.getSetting("members_info_table")).append(" set visi_chat_timely_ban=").append(seconds).append(" where visi_chat_user_id=?");

        try {
          PreparedStatement pst = this.database.getConnection().prepareStatement(sql.toString());
          // getUserId returns 0 for an unknown username, and then the update targets
          // visi_chat_user_id 0.
          pst.setInt(1, getUserId(username));
          pst.executeUpdate();
          pst.close();
        } catch (SQLException ex) {
          ex.printStackTrace();
        }
      }
    }
    
    /**
     * Stores the given string in banip.ip as it stands. isBanned also matches entries such as
     * 1.2.3.* and 1.2.*.*, so the string can be a full address or a wildcard pattern.
     */
    public void banIp(String username) {
        if (this.config.enabled) {
            String sql = "select * from " + this.config.tablePrefix + "banip where ip=?";
            try {
                Connection conn = database.getConnection();
                PreparedStatement pst = conn.prepareStatement(sql);
                pst.setString(1, username);
                ResultSet rs = pst.executeQuery();
                // Inserts only when no row already has this exact ip, so a repeated ban adds no
                // duplicate row.
                if (!rs.next()) {
                    PreparedStatement insertPst = conn.prepareStatement("insert into " + this.config.tablePrefix + "banip (ip) values(?)");
                    insertPst.setString(1, username);
                    insertPst.executeUpdate();
                    insertPst.close();
                }
                rs.close();
                pst.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Looks up the member id for an exact username. The username column is cast to binary and
     * converted using utf8 before the comparison, so the stored bytes are read as UTF-8. It
     * returns 0 when the chat is disabled, when no row matches, or on a SQL error. When several
     * rows match, the first one wins.
     */
    public int getUserId(String username) {
        int user_id  = 0;
        if (this.config.enabled) {
            String sql = "select " + this.settings.getSetting("id_field") + " from " + this.settings.getSetting("members_table") + " where CONVERT(CAST(" + this.settings.getSetting("username_field") + " as binary) using utf8) = ?";
            try {
                PreparedStatement pst = this.database.getConnection().prepareStatement(sql);
                pst.setString(1, username);
                ResultSet rs = pst.executeQuery();
                if (rs.next()) {
                    // The id is read by the configured column name, the same name that the select
                    // list uses.
                    user_id = rs.getInt(this.settings.getSetting("id_field"));
                }
                pst.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        return user_id;
    }

    /**
     * Stores the total seconds online for the current date stamp. If the stored last_online equals
     * today's stamp, this session is added to the stored seconds. For example, a login 60 s ago
     * plus 300 stored gives 360. On any other date only this session counts. A login_time of -1
     * adds no session time. A stored value that is not a number counts as 0. The
     * writes run under useLatin1, and the connection is switched back with useUtf8 afterwards.
     */
    public void userLeft(String clientId,int onlineUserId,long login_time) {
        // The select runs even when config.enabled is false. Only the writes further down are
        // gated.
        this.database.useUtf8();

        // Session length in whole seconds. For example, a login at 1,000,000 ms with the clock at
        // 1,090,500 ms gives 90 s.
        long total_time_spent = login_time == -1 ? 0 : (ChatUtils.getCurrentMillis() - login_time) / 1000;
        String sql = "select * from " + this.settings.getSetting("members_info_table") + " where visi_chat_user_id=?";
        try {
            PreparedStatement pst = this.database.getConnection().prepareStatement(sql);
            pst.setInt(1, onlineUserId);
            ResultSet rs = pst.executeQuery();
            // A row with no visi_chat_last_online keeps just this session's seconds, because there
            // is no earlier date to compare with.
            if (rs.next() && rs.getString("visi_chat_last_online") != null) {
                if (
                        rs.getString("visi_chat_last_online").equals(ChatUtils.getDateStamp()) && rs.getString("visi_chat_online_sec") != null
                       ) {
                    long seconds_before = 0;
                    try {
                        // Long.valueOf rejects non-numeric text. The empty catch then leaves
                        // seconds_before at 0, as the comment above says.
                        seconds_before = Long.valueOf(rs.getString("visi_chat_online_sec")).longValue();
                    } catch (NumberFormatException e) {
                    }
                    total_time_spent += seconds_before;
                    if (login_time == -1) {
                        total_time_spent = seconds_before;
                    }
                }
            }
            rs.close();
            pst.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        this.database.useLatin1();

        if (this.config.enabled) {
            // The same update clears the salt, marks the member offline and saves the date stamp
            // with the new total.
            sql = "update " + this.settings.getSetting("members_info_table") + " set visi_chat_salt=''" +
                            ",visi_chat_is_online=0,visi_chat_last_online=?,visi_chat_online_sec=? where visi_chat_user_id=?";
            try {
                PreparedStatement pst = this.database.getConnection().prepareStatement(sql);
                pst.setString(1, ChatUtils.getDateStamp());
                pst.setLong(2, total_time_spent);
                pst.setInt(3, onlineUserId);
                pst.executeUpdate();
                pst.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
            // Removes only the online_users row for this client id, the one that userLogin stores
            // in visi_client_id.
            sql = "delete from " + this.config.tablePrefix + "online_users where visi_client_id=?";
            try {
                PreparedStatement pst = this.database.getConnection().prepareStatement(sql);
                pst.setString(1, clientId);
                pst.executeUpdate();
                pst.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        this.database.useUtf8();
    }

    /**
     * Runs in a fixed order. It first marks the member online with the salt, remote address and
     * login time in epoch seconds. Next it deletes every online_users row with this username, so a
     * login again leaves one row per name. Last it inserts the new row under latin1 and switches
     * back to utf8.
     */
    public void userLogin(IServiceCapableConnection conn,String user_salt,String onlineUsername,int onlineUserId) {
        if (this.config.enabled) {
            String sql = "update " + this.settings.getSetting("members_info_table") + " set visi_chat_salt=?, visi_chat_user_ip='" + conn.getRemoteAddress() + "',visi_chat_is_online=1,visi_chat_login_time=" + String.valueOf(ChatUtils.getCurrentMillis() / 1000) + " where visi_chat_user_id=?";
            try {
                PreparedStatement pst = this.database.getConnection().prepareStatement(sql);
                pst.setString(1, user_salt);
                pst.setInt(2, onlineUserId);
                pst.executeUpdate();
                pst.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }

            // Clears rows left over from an earlier session of the same username before the new
            // row is inserted.
            sql = "delete from " + this.config.tablePrefix + "online_users where visi_online_username=?";
            try {
                PreparedStatement pst = this.database.getConnection().prepareStatement(sql);
                pst.setString(1, onlineUsername);
                pst.executeUpdate();
                pst.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }

            this.database.useLatin1();

            sql = "insert into " + this.config.tablePrefix + "online_users(visi_online_userid,visi_online_username,visi_online_login_time,visi_online_salt,visi_client_id) values(?,?,?,?,?)";
            try {
                PreparedStatement pst = this.database.getConnection().prepareStatement(sql);
                pst.setInt(1, onlineUserId);
                pst.setString(2, onlineUsername);
                // If getCurrentMillis returns a long, the division already truncates, and
                // Math.floor only turns the result into a double. For example, 1,700,000,123,456
                // ms becomes 1,700,000,123.
                pst.setDouble(3, Math.floor(ChatUtils.getCurrentMillis() / 1000));
                pst.setString(4, user_salt);
                // The client id saved here is the key that userLeft later uses to delete this row.
                pst.setString(5, conn.getClient().getId());
                pst.executeUpdate();
                pst.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }

            this.database.useUtf8();
        }
    }

    /**
     * Builds a map describing one room, or returns null when the chat is disabled, no row matches
     * or the query fails. A roomId that is not numeric is looked up as room 0.
     */
    public HashMap getRoomInfo(String roomId) {
        HashMap room = null;
        if (this.config.enabled) {
            int i_roomId = 0;
            try {
                i_roomId = Integer.valueOf(roomId);
            } catch (NumberFormatException e) {
            }
            String sql = "select * from " + this.config.tablePrefix + "rooms where room_id=?";
            try {
                PreparedStatement pst = this.database.getConnection().prepareStatement(sql);
                pst.setInt(1, i_roomId);
                ResultSet rs = pst.executeQuery();
                if (rs.next()) {
                    room = new HashMap();
                    String lock = "";
                    String room_key = "";
                    // getInt returns 0 for SQL NULL. The getString null check below makes that
                    // case explicit.
                    int room_capacity = rs.getInt("room_capacity");
                    if (rs.getString("room_capacity") == null) {
                        room_capacity = 0;
                    }
                    // Each flag maps a stored "1" to "yes". Any other value, and NULL, map to
                    // "no".
                    String cam = "no";
                    if (rs.getString("room_cam") != null) {
                        if (rs.getString("room_cam").equals("1")) {
                            cam = "yes";
                        } else {
                            cam = "no";
                        }
                    }
                    String voice = "no";
                    if (rs.getString("room_voice") != null) {
                        if (rs.getString("room_voice").equals("1")) {
                            voice = "yes";
                        } else {
                            voice = "no";
                        }
                    }
                    String draw = "no";
                    if (rs.getString("room_draw") != null) {
                        if (rs.getString("room_draw").equals("1")) {
                            draw = "yes";
                        } else {
                            draw = "no";
                        }
                    }
                    String premium = "no";
                    if (rs.getString("room_premium") != null) {
                        if (rs.getString("room_premium").equals("1")) {
                            premium = "yes";
                        } else {
                            premium = "no";
                        }
                    }
                    // "key" carries the HexUtil.hashLowerHex of the room password, or "" when there is
                    // none. "pass" carries the password itself.
                    if (rs.getString("room_key") != null) {
                        room_key = rs.getString("room_key");
                        if (!rs.getString("room_key").equals("")) {
                            lock = HexUtil.hashLowerHex(rs.getString("room_key"));
                        }
                    }
                    String adult;
                    // Unlike the other flags, adult is tested in one combined condition, with the
                    // same result.
                    if (rs.getString("room_adult") != null && rs.getString("room_adult").equals("1")) {
                        adult = "yes";
                    } else {
                        adult = "no";
                    }
                    // users, talker, hands and textBlocked are not read from the database. They
                    // start at 0, "", an empty Vector and "no".
                    room.put("users", 0);
                    room.put("talker", "");
                    room.put("hands", new Vector());
                    room.put("id", rs.getString("room_id"));
                    room.put("name", rs.getString("room_name"));
                    room.put("premium", premium);
                    room.put("textBlocked", "no");
                    // Puts the same room_name under "name" a second time, so the map holds one
                    // "name" entry.
                    room.put("name", rs.getString("room_name"));
                    room.put("cap", room_capacity);
                    room.put("key", lock);
                    room.put("pass", room_key);
                    room.put("creator", rs.getString("room_creator"));
                    room.put("type", rs.getString("room_type"));
                    // public is stored as an int, while cam, voice, draw, premium and adult are
                    // stored as "yes" or "no" strings.
                    room.put("public", rs.getInt("room_public"));
                    room.put("cam", cam);
                    room.put("voice", voice);
                    room.put("draw", draw);
                    room.put("adult", adult);
                }
                rs.close();
                pst.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        return room;
    }

    /**
     * Sets the client's country_code and country_name attributes from ip2country. Both start as
     * "", so a failed lookup leaves empty strings. isBanned calls toString on country_code, so
     * this attribute needs to be set before isBanned runs.
     */
    public static void lookupCountry(IServiceCapableConnection conn) {
        conn.getClient().setAttribute("country_code", "");
        conn.getClient().setAttribute("country_name", "");
        // Only an address with four dot-separated parts is looked up. Any other address keeps the
        // empty attributes.
        String[] ip_blocks = conn.getRemoteAddress().toString().split("\\.");
        if (ip_blocks.length == 4) {
            long ip_number = Long.valueOf(ip_blocks[0]).longValue() * 256 * 256 * 256 + Long.valueOf(ip_blocks[1]).longValue() * 256 * 256 + Long.valueOf(ip_blocks[2]).longValue() * 256 + Long.valueOf(ip_blocks[3]).longValue();
            // Both bounds are inclusive, so an address equal to i_from or i_to matches that row.
            String sql = "select * from " + ChatConfig.getInstance().tablePrefix + "ip2country where i_from<=" + ip_number + " and i_to>=" + ip_number;
            try {
                PreparedStatement pst = DatabaseConnection.getInstance().getConnection().prepareStatement(sql);
                pst.executeQuery();
                ResultSet rs = pst.executeQuery();
                if (rs.next()) {
                    conn.getClient().setAttribute("country_code", rs.getString("i_code"));
                    conn.getClient().setAttribute("country_name", rs.getString("i_name"));
                }
                rs.close();
                pst.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns each gallery_movies.movie value with ".flv" appended, for example "intro" becomes
     * "intro.flv". When the chat is disabled the vector is empty. If the query fails, any rows
     * added before the error are kept.
     */
    public Vector getGalleryMovies() {
        Vector myMovies = new Vector();
        if (this.config.enabled) {
            String sql = "select * from " + this.config.tablePrefix + "gallery_movies";
            try {
                PreparedStatement pst = this.database.getConnection().prepareStatement(sql);
                ResultSet rs = pst.executeQuery();
                while (rs.next()) {
                    myMovies.add(rs.getString("movie") + ".flv");
                }
                rs.close();
                pst.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        return myMovies;
    }

    /**
     * Uses the same binary-to-utf8 username match as getUserId. It returns false when the chat is
     * disabled or on error.
     */
    public Boolean userExists(String username) {
        Boolean exists = false;
        if (this.config.enabled) {
            String sql = "select * from " + this.settings.getSetting("members_table") + " where CONVERT(CAST(" + this.settings.getSetting("username_field") + " as binary) using utf8) = ?";
            try {
                PreparedStatement pst = this.database.getConnection().prepareStatement(sql);
                pst.setString(1, username);
                ResultSet rs = pst.executeQuery();
                if (rs.next()) {
                    exists = true;
                }
                rs.close();
                pst.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        return exists;
    }

    public static Boolean isBanned(IServiceCapableConnection conn) {
        if (ChatConfig.getInstance().enabled) {
            String[] ipBits = conn.getRemoteAddress().toString().split("\\.");
            String sql = "select * from " + ChatConfig.getInstance().tablePrefix + "banip where ip=? or ip =? or ip = ? or ip=?";
            Boolean banned = false;
            try {
                PreparedStatement pst = DatabaseConnection.getInstance().getConnection().prepareStatement(sql);
                pst.setString(1, conn.getRemoteAddress());
                // For an address that does not split into four parts, the three pattern parameters
                // repeat the full address, so only the exact match remains.
                pst.setString(2, ipBits.length == 4 ? ipBits[0] + "." + ipBits[1] + "." + ipBits[2] + ".*" : conn.getRemoteAddress());
                pst.setString(3, ipBits.length == 4 ? ipBits[0] + "." + ipBits[1] + ".*.*" : conn.getRemoteAddress());
                pst.setString(4, ipBits.length == 4 ? ipBits[0] + ".*.*.*" : conn.getRemoteAddress());
                ResultSet rs = pst.executeQuery();
                if (rs.next()) {
                    banned = true;
                }
                rs.close();
                pst.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
            // The country check runs even after an IP match. Either check alone sets banned to
            // true.
            String sql2 = "select * from " + ChatConfig.getInstance().tablePrefix + "bancountry where b_code=?";
            try {
                PreparedStatement pst = DatabaseConnection.getInstance().getConnection().prepareStatement(sql2);
                pst.setString(1, conn.getClient().getAttribute("country_code").toString());
                ResultSet rs = pst.executeQuery();
                if (rs.next()) {
                    banned = true;
                }
                rs.close();
                pst.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
            return banned;
        } else {
            return false;
        }
    }

    /**
     * Checks run in this order: guest sender, unknown receiver, self transfer, receiver offline,
     * then the amount. The first failure sends onError with its own code and stops. The amount
     * must parse as an int that is greater than 0, so "10" becomes 10.0, while "1.5" and "-3" give
     * invalid_amount.
     */
    public void sendCredit(IServiceCapableConnection conn,String theUsername,String credit) {
        String myUsername = conn.getClient().getAttribute("username").toString();
        // The balance check uses the sender's id taken from the connection, but transferCredit
        // looks both users up again by username.
        int userId = ChatServer.getInstance().getUserIdFromConnection(conn);
        if (ChatServer.getInstance().isGuest(conn)) {
            conn.invoke("onError", new Object[]{ChatUtils.buildErrorMap("credit", "guest_cant_send_credit", "")});
            return;
        }
        if (!userExists(theUsername)) {
            conn.invoke("onError", new Object[]{ChatUtils.buildErrorMap("credit", "cant_send_credit_guest", "")});
            return;
        }
        if (myUsername.equals(theUsername)) {
            conn.invoke("onError", new Object[]{ChatUtils.buildErrorMap("credit", "cant_send_credit_yourself", "")});
            return;
        }
        if (!ChatServer.getInstance().isUserOnline(theUsername)) {
            conn.invoke("onError", new Object[]{ChatUtils.buildErrorMap("credit", "not_online", "")});
            return;
        }
        float theCredit = 0.0f;
        try {
            theCredit = (float) Integer.parseInt(credit);
        } catch (NumberFormatException ex) {
            conn.invoke("onError", new Object[]{ChatUtils.buildErrorMap("credit", "invalid_amount", "")});
            return;
        }
        if (theCredit <= 0.0f) {
            conn.invoke("onError", new Object[]{ChatUtils.buildErrorMap("credit", "invalid_amount", "")});
            return;
        }
        // The class-wide lock keeps the balance check and the transfer together, so two sends
        // running at once cannot both pass the check against the same balance.
        synchronized (ChatApplication2.class) {
            if (getCredits(userId) < theCredit) {
                conn.invoke("onError", new Object[]{ChatUtils.buildErrorMap("credit", "not_enough_credit", "")});
                return;
            }

            transferCredit(conn,myUsername, theUsername, Float.valueOf(theCredit));
        }
        // The optional notice is sent outside the lock, after the transfer has been attempted.
        if (this.settings.getSettingBool("send_credit_notice")) {
            ChatServer.getInstance().notifyCredit(conn,theUsername, theCredit);
        }
    }

    /**
     * No balance check happens here, so callers must check first, as sendCredit does. The two
     * balance changes are one transaction: when either fails, both are rolled back and nothing is
     * logged or sent. Reason 1 marks the sender side with a negative amount, and reason 2 marks
     * the receiver side with a positive amount.
     */
    public void transferCredit(IServiceCapableConnection conn,String senderUsername,String receiverUsername,Float theCredit) {
        // The connection from DatabaseConnection is also the one addCredits and getUserId use,
        // which is why turning off autocommit here puts both balance updates into one transaction.
        Connection con = this.database.getConnection();
        try {
            con.setAutoCommit(false);
            if (!addCredits(getUserId(senderUsername), -theCredit) || !addCredits(getUserId(receiverUsername), theCredit)) {
                con.rollback();
                return;
            }
            con.commit();
        } catch (SQLException ex) {
            ex.printStackTrace();
            return;
        } finally {
            // Turns autocommit back on for every exit path, so later single statements on this
            // connection commit by themselves again.
            try { con.setAutoCommit(true); } catch (SQLException ex) { }
        }
        // The log rows are written after the commit, each with its own statement, so they are not
        // part of the credit transaction.
        logTransaction(getUserId(senderUsername), getUserId(receiverUsername), -theCredit, 1);
        logTransaction(getUserId(receiverUsername), getUserId(senderUsername), theCredit, 2);
        ChatServer.getInstance().sendCredit(conn,senderUsername, receiverUsername, theCredit);
    }

    /**
     * Sends onCredit with "check", the username, the stored credit text and an expiry string. The
     * expiry is "" unless the user is premium with a non-null expire value. A stored 0 gives "NA",
     * a past time gives "EXPIRED" and changes the client's user_type to "user", and otherwise it
     * is the remaining milliseconds. For example, an expire of 2,000 s at clock 1,500,000 ms gives
     * "500000".
     */
    public void checkCredit(IServiceCapableConnection conn) {
        String userType = conn.getClient().getAttribute("user_type").toString();
        String username = conn.getClient().getAttribute("username").toString();
        String expire = "";
        if (this.config.enabled) {
            String sql = "select * from " + this.settings.getSetting("members_table") + " as A inner join " + this.settings.getSetting("members_info_table") + " as B on A." + this.settings.getSetting("id_field") + "=B.visi_chat_user_id where " + this.settings.getSetting("id_field") + "=?";
            Connection conn2 = this.database.getConnection();
            try {
                PreparedStatement pst = conn2.prepareStatement(sql);
                pst.setInt(1, ChatServer.getInstance().getUserIdFromConnection(conn));
                ResultSet rs = pst.executeQuery();
                if (rs.next()) {
                    if (userType.equals("premium") && rs.getString("visi_chat_expire") != null) {
                        long timestamp = rs.getLong("visi_chat_expire") * 1000;
                        if (timestamp == 0) {
                            expire = "NA";
                        } else {
                            if (timestamp > 0 && timestamp < System.currentTimeMillis()) {
                                expire = "EXPIRED";
                                conn.getClient().setAttribute("user_type", "user");
                            } else {
                                expire = String.valueOf(timestamp - System.currentTimeMillis());
                            }
                        }
                    }
                    // onCredit is sent only when the joined member row exists, so a user without a
                    // members_info row gets no reply.
                    conn.invoke("onCredit", new Object[]{"check", username, rs.getString(this.settings.getSetting("credit_field").toString()), expire});
                }
                rs.close();
                pst.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Only logged-in "user" or "premium" members can renew. The setting premium_cost must be
     * greater than 0 and no more than the stored credit, or onError is sent.
     */
    public void renewPremium(IServiceCapableConnection conn) {
        String userType = conn.getClient().getAttribute("user_type").toString();
        int userId = ChatServer.getInstance().getUserIdFromConnection(conn);
        if (ChatServer.getInstance().isGuest(conn)) {
            conn.invoke("onError", new Object[]{ChatUtils.buildErrorMap("credit", "guest_no_access", "")});
            return;
        }
        if (!userType.equals("user") && !userType.equals("premium")) {
            conn.invoke("onError", new Object[]{ChatUtils.buildErrorMap("credit", "no_access", "")});
            return;
        }
        float theCredit = (float) this.settings.getSettingInt("premium_cost");
        if (theCredit <= 0.0f) {
            conn.invoke("onError", new Object[]{ChatUtils.buildErrorMap("credit", "error_sending_credit", "")});
            return;
        }
        if (this.config.enabled) {
            String sql = "select * from " + this.settings.getSetting("members_table") + " as A inner join " + this.settings.getSetting("members_info_table") + " as B on A." + this.settings.getSetting("id_field") + "=B.visi_chat_user_id where " + this.settings.getSetting("id_field") + "=?";
            try {
                PreparedStatement pst = this.database.getConnection().prepareStatement(sql);
                pst.setInt(1, userId);
                ResultSet rs = pst.executeQuery();
                if (rs.next()) {
                    if (rs.getFloat(this.settings.getSetting("credit_field").toString()) < theCredit) {
                        conn.invoke("onError", new Object[]{ChatUtils.buildErrorMap("credit", "not_enough_credit", "")});
                    } else {
                        // A renewal starts now, or at the current expiry when that is still in the
                        // future, so time left is added to rather than lost. For example, with 10
                        // days left and 30 days added, the new expiry is 40 days from now.
                        long startAt = System.currentTimeMillis();
                        if (rs.getString("visi_chat_expire") != null) {
                            long timestamp = rs.getLong("visi_chat_expire") * 1000;
                            if (timestamp > System.currentTimeMillis()) {
                                startAt = timestamp;
                            }
                            // A stored 0 for a premium user is treated as an unlimited
                            // subscription, and the renewal is refused. For a "user", a 0 stays
                            // below the current time, so startAt stays at now.
                            if (timestamp == 0 && userType.equals("premium")) {
                                conn.invoke("onError", new Object[]{ChatUtils.buildErrorMap("credit", "unlimited_subscription", "")});
                                rs.close();
                                pst.close();
                                return;
                            }
                        }
                        // The log row, the credit deduction and the expiry update are separate
                        // statements and are not in one transaction. The log uses receiver 0 and
                        // reason 4.
                        logTransaction(userId, 0, -theCredit, 4);
                        addCredits(userId, -theCredit);
                        updateExpiry(conn,userId, startAt);
                        conn.getClient().setAttribute("user_type", "premium");
                        // Sends the balance read again after the deduction, as text.
                        conn.invoke("onCredit", new Object[]{"renew", "", String.valueOf(getCredits(userId)), ""});
                    }
                } else {
                    conn.invoke("onError", new Object[]{ChatUtils.buildErrorMap("credit", "guest_no_access", "")});
                }
                rs.close();
                pst.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Adds the configured days, hours and minutes to the start time. It stores the result in epoch
     * seconds, together with visi_chat_is_mod = 2. It runs whether or not the chat is enabled.
     */
    private void updateExpiry(IServiceCapableConnection conn,int userId,long timestamp) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);
        // Calendar field 5 is DATE, 10 is HOUR and 12 is MINUTE. Calendar carries overflow into
        // larger fields, so adding 90 minutes to 10:00 gives 11:30.
        c.add(5, this.settings.getSettingInt("premium_add_days"));
        c.add(10, this.settings.getSettingInt("premium_add_hours"));
        c.add(12, this.settings.getSettingInt("premium_add_minutes"));

        String sql = "update " + this.settings.getSetting("members_info_table") + " set visi_chat_expire=? , visi_chat_is_mod = 2 where visi_chat_user_id=?";
        try {
            Connection conn2 = database.getConnection();
            PreparedStatement pst = conn2.prepareStatement(sql);
            // Milliseconds are divided down to seconds, for example 1,700,000,000,000 ms becomes
            // 1,700,000,000.
            pst.setLong(1, c.getTimeInMillis() / 1000);
            pst.setInt(2, userId);
            pst.executeUpdate();
            pst.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the balance from the same join of members_table and members_info_table that
     * checkCredit uses. It returns 0 when there is no joined row or on error, so a missing user
     * can never pass the balance check.
     */
    private float getCredits(int userId) {
        String sql = "select * from " + this.settings.getSetting("members_table") + " as A inner join " + this.settings.getSetting("members_info_table") + " as B on A." + this.settings.getSetting("id_field") + "=B.visi_chat_user_id where " + this.settings.getSetting("id_field") + "=?";
        float credits = 0.0f;
        try {
            PreparedStatement pst = this.database.getConnection().prepareStatement(sql);
            pst.setInt(1, userId);
            ResultSet rs = pst.executeQuery();
            if (rs.next()) {
                credits = rs.getFloat(this.settings.getSetting("credit_field").toString());
            }
            rs.close();
            pst.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return credits;
    }

    /**
     * The credit column is in members_info_table keyed by visi_chat_user_id when it is named
     * visi_chat_credits. Otherwise it is in members_table keyed by id_field. The change is applied
     * as column + ? in SQL, so a negative amount subtracts. It returns false when the update fails.
     */
    private boolean addCredits(int userId,float theCredits) {
        String update_sql = "";
        // The choice of table depends only on the configured column name being exactly
        // "visi_chat_credits".
        if (this.settings.getSetting("credit_field").toString().equals("visi_chat_credits")) {
            update_sql = "update " + this.settings.getSetting("members_info_table") + " set " + this.settings.getSetting("credit_field").toString() + "=" + this.settings.getSetting("credit_field").toString() + "+? where visi_chat_user_id=?";
        } else {
            update_sql = "update " + this.settings.getSetting("members_table") + " set " + this.settings.getSetting("credit_field").toString() + "=" + this.settings.getSetting("credit_field").toString() + "+? where " + this.settings.getSetting("id_field") + "=?";
        }
        try {
            Connection conn = this.database.getConnection();
            PreparedStatement pst = conn.prepareStatement(update_sql);
            // The amount is bound as a float, so a fractional amount passes through, but
            // sendCredit only sends whole numbers.
            pst.setFloat(1, theCredits);
            pst.setInt(2, userId);
            pst.executeUpdate();
            pst.close();
            return true;
        } catch (SQLException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Writes one transactions row with the date in epoch seconds, switching to latin1 for the
     * insert. Callers in this class use reason 1 for the sender side, 2 for the receiver side and
     * 4 for a premium renewal. A failed insert is only printed.
     */
    private void logTransaction(int sender_id,int receiver_id,float theCredits,int theType) {
        this.database.useLatin1();
        String sql = "insert into " + this.config.tablePrefix + "transactions (tra_sender_id,tra_receiver_id,tra_amount,tra_reason,tra_date) values(?,?,?,?," + ChatUtils.getCurrentMillis() / 1000 + ")";
        try {
            Connection conn = this.database.getConnection();
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, sender_id);
            pst.setInt(2, receiver_id);
            pst.setFloat(3, theCredits);
            pst.setInt(4, theType);
            pst.executeUpdate();
            pst.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        this.database.useUtf8();
    }

    /**
     * Deletes a room only when its type is 'u', so other rooms survive. A non-numeric id becomes
     * 0. It returns true even when no row matched, and false only on a SQL error.
     */
    public Boolean deleteRoom(String roomId) {
        int id = 0;
        try {
            id = Integer.valueOf(roomId);
        } catch (NumberFormatException e) {
        }
        String sql = "delete from " + this.config.tablePrefix + "rooms where room_id=? and room_type='u'";
        try {
            PreparedStatement pst = this.database.getConnection().prepareStatement(sql);
            pst.setInt(1, id);
            pst.executeUpdate();
            pst.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Removes every room of type 'u', and only those, whatever their id.
     */
    public void deleteUserRooms() {
        String sql = "delete from " + this.config.tablePrefix + "rooms where room_type='u'";
        try {
            PreparedStatement pst = this.database.getConnection().prepareStatement(sql);
            pst.executeUpdate();
            pst.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Queues one chat line for log_history. An empty message is dropped. Join and leave notices
     * are rewritten as console lines.
     */
    public void addChatMessage(IClient client,String room,String message,String to) {
        if (message.equals("")) {
            return;
        }
        String username = ChatServer.getClientUsername(client);
        HashMap log = new HashMap();
        log.put("room", room);
        // For example, user1 with to "Left this room" becomes the message "user1 Left this room"
        // from "|chat console|" with an empty to. A join is rewritten only when the message is
        // "JoinLeave".
        if (to.equals("Left the chatroom") || to.equals("Left this room") || (to.equals("Joined this room") && message.equals("JoinLeave"))) {
            message = username + " " + to;
            username = "|chat console|";
            to = "";
        }
        log.put("message", message);
        log.put("username", username);
        // The client needs an ip attribute, because toString is called on it directly.
        log.put("ip", client.getAttribute("ip").toString());
        log.put("to", to);
        // Kept in milliseconds as a string. flushLogs parses it and stores seconds.
        log.put("time", String.valueOf(System.currentTimeMillis()));
        log.put("access", String.valueOf(ChatServer.getUserLevel(client)));
        this.logEntries.add(log);
        // With log_save_time "0", each message is written at once. With any other value the
        // entries stay buffered until flushLogs is called.
        if (this.settings.getSetting("log_save_time").equals("0")) {
            flushLogs();
        }
    }

    /**
     * Inserts one reports row with the date in epoch seconds, under latin1, and switches back to
     * utf8 afterwards. It runs whether or not the chat is enabled.
     */
    public void addReport(int type,String username,String ip,String var,String my_ip) {
        this.database.useLatin1();
        String sql = "insert into " + this.config.tablePrefix + "reports(r_type,username,r_ip,r_date,r_var,u_ip) values (?,?,?,?,?,?)";
        try {
            PreparedStatement pst = this.database.getConnection().prepareStatement(sql);
            pst.setInt(1, Integer.valueOf(type).intValue());
            pst.setString(2, username);
            pst.setString(3, ip);
            pst.setDouble(4, Math.floor(ChatUtils.getCurrentMillis() / 1000));
            pst.setString(5, var);
            pst.setString(6, my_ip);
            pst.executeUpdate();
            pst.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        this.database.useUtf8();
    }

    /**
     * The entries buffered when it starts are written and then removed, even if some inserts
     * failed, so failed entries are not retried. The stored time is in seconds. For example,
     * 123456789 ms becomes 123456.
     */
    public synchronized void flushLogs() {
        this.database.useLatin1();
        // The count is taken once. Entries that addChatMessage appends while this loop runs sit
        // after index count, so they survive the clear below and are written next time.
        int count = this.logEntries.size();
        for (int i = 0; i < count; i++) {
            HashMap log = (HashMap) this.logEntries.get(i);
            String sql = "insert into " + this.config.tablePrefix + "log_history(username,room,l_message,l_date,l_ip,l_to,l_access) values(?,?,?,?,?,?,?)";
            try {
                PreparedStatement pst = this.database.getConnection().prepareStatement(sql);
                pst.setString(1, (String) log.get("username"));
                pst.setString(2, (String) log.get("room"));
                pst.setString(3, (String) log.get("message"));
                // Long division already truncates, so Math.floor only turns the value into a
                // double.
                pst.setDouble(4, Math.floor(Long.parseLong((String) log.get("time")) / 1000));
                pst.setString(5, (String) log.get("ip"));
                pst.setString(6, (String) log.get("to"));
                // access is stored as the decimal string of the user level, so parseInt gets its
                // int back.
                pst.setInt(7, Integer.parseInt((String) log.get("access")));
                pst.executeUpdate();
                pst.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        this.database.useUtf8();
        // Removes only the entries written in this pass, from index 0 to count.
        this.logEntries.subList(0, count).clear();
    }

    /**
     * Sets visi_room_id on the online_users rows of the client's username. A room id that is not
     * numeric is printed and stored as 0.
     */
    public void updateUserRoom(IClient client,String roomId) {
        String onlineUsername = client.getAttribute("username").toString();
        String sql = "update " + this.config.tablePrefix + "online_users set visi_room_id=? where visi_online_username=?";
        int i_roomId = 0;
        try {
            i_roomId = Integer.parseInt(roomId);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        try {
            PreparedStatement pst = this.database.getConnection().prepareStatement(sql);
            pst.setInt(1, i_roomId);
            pst.setString(2, onlineUsername);
            pst.executeUpdate();
            pst.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves the invisible flag, which is 1 or 0; any requested value other than 1 becomes 0. The
     * request is forced to 0 when visi_chat_allow_invisible is present and not "1". For example, a
     * request of 1 with allow "0" stores 0, while allow NULL or no row keeps 1.
     */
    public void setInvisible(int userId,int invisible) {
        if (invisible != 1) {
            invisible = 0;
        }
        String sql = "select * from " + this.settings.getSetting("members_info_table") + " where visi_chat_user_id=?";
        try {
            PreparedStatement pst = this.database.getConnection().prepareStatement(sql);
            pst.setInt(1, userId);
            ResultSet rs = pst.executeQuery();
            if (rs.next() && rs.getString("visi_chat_allow_invisible") != null && !rs.getString("visi_chat_allow_invisible").equals("1")) {
                invisible = 0;
            }
            rs.close();
            pst.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        // The permission read above runs even when the chat is disabled, but the update runs only
        // when it is enabled.
        if (this.config.enabled) {
            sql = "update " + this.settings.getSetting("members_info_table") + " set visi_chat_invisible=? where visi_chat_user_id=?";
            try {
                PreparedStatement pst = this.database.getConnection().prepareStatement(sql);
                pst.setInt(1, invisible);
                pst.setInt(2, userId);
                pst.executeUpdate();
                pst.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Creates the object on the first call, and each later call returns that same object.
     */
    public static ChatApplication2 getInstance() {
        if (instance == null) {
            instance = new ChatApplication2();
        }
        return instance;
    }
}
