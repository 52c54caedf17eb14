/*
 * Serves the chat server's database work: profile lookups, address checks, credit transfers,
 * paid-time charges, usage counters and a buffered record log. Each method builds its statement
 * text by joining StringDecoder.decode fragments with a table prefix from ServerConfig or with
 * table and column names read from SettingsCache. It runs the statement through a
 * PreparedStatement on the shared DatabaseConnection, prints any SQLException and carries on with
 * the next step. Outcomes that the caller must see go back over conn.invoke with MessageFactory
 * payloads, while ChatRoomApp supplies the level, activity and online checks. Shared state is the
 * lazily built singleton and the pendingRecords buffer, which addPendingRecord fills and
 * flushPendingRecords drains.
 */
package app.chat3;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

import app.device.DateUtils;
import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IClient;
import org.red5.server.api.service.IServiceCapableConnection;

/**
 * A Red5 application adapter whose instance methods rely on the three singletons captured by the
 * constructor; the two static methods fetch those singletons themselves because they run without
 * an instance.
 */
public class MessageRouter extends ApplicationAdapter
{
    /**
     * Set on the first getInstance call and returned from then on; the constructor is public, so
     * objects built directly are separate from this one.
     */
    private static MessageRouter instance = null;
    /**
     * Captured once in the constructor, together with config and settings; every instance method
     * reads these fields and never reassigns them.
     */
    private DatabaseConnection db = null;
    private ServerConfig config = null;
    private SettingsCache settings = null;
    /**
     * Guards initTables so that its statements run at most once per object.
     */
    private Boolean initialized = false;
    /**
     * Each element is a HashMap built by addPendingRecord. flushPendingRecords inserts the
     * elements in index order and then removes the ones it processed.
     */
    private java.util.Vector pendingRecords = new java.util.Vector();

    /**
     * Records a visit with up to three statements run in a fixed order: one keyed by id and flag,
     * one keyed by key, and an insert that carries flag, key, a timestamp, id and the client id. A
     * failure in one statement is printed and does not stop the later ones.
     */
    public void logVisit(IServiceCapableConnection conn, String id, String key, int flag) {
        // When the config is disabled the method writes nothing and returns at once.
        if (config.enabled) {
            // The table or column part of this first statement comes from a SettingsCache value,
            // not from config.tablePrefix as in the two statements that follow.
            StringBuilder sql = new StringBuilder(com.norvodex.videochat.StringDecoder.decode("dTRwMWQzYT","41355a3391a110895dcbd5b1b9b5ec89","V0NWVhIDM="));
            sql.append(settings.getValue(com.norvodex.videochat.StringDecoder.decode("bTBlOW1mYjZlY3I3czFfY2k3","09f6c71c7f01874c60573e44578129b5","bmZmMG8xXzh0N2E0YmNsNmUw")));
            sql.append(com.norvodex.videochat.StringDecoder.decode("IDZzMmVjdDAgMXZjaTJzNGkzXzBjM2g5YWJ0M182c2FhM2w5dGE9ZT8w","62c01c243039b36a39ae0677f2dc22cd","LDYgN3Y3aWZzMmlkX2NjMmgyYWN0ZF82dTJzY2UwcjFfY2kycDQ9Mycw"));
            // The remote address and the timestamp are written straight into the statement text,
            // so only id and flag are left as bound parameters.
            sql.append(conn.getRemoteAddress());
            sql.append(com.norvodex.videochat.StringDecoder.decode("JzcsOXZiaWNzZWlmX2VjMGgyYWJ0ZF85aWFzMF9kb2NuZmwyaTBuOGU2PWEx","79bcefe02bd9a0dcf2086a5244d594b5","NSwydjRpNHNkaTVfOWM0aGJhNXQ3XzlsYm9jZ2VpZm5lXzB0MmlibWRlOT1h"));
            // DateUtils.unixTimestamp() returns an integer type, so dividing by 1000 truncates: a
            // value of 1234567 is written as 1234.
            sql.append(DateUtils.unixTimestamp()/1000);
            sql.append(com.norvodex.videochat.StringDecoder.decode("IGV3OWhlZTFyM2U2IDd2Y2lkczlpNV9jY2Jo","e9e1367cd95cbcd819a6cbb15d7de683","Y2FkdDhfMXU5c2FlNnJjX2JpYmQxPTU/ZA=="));

            try {
                PreparedStatement ps = db.getConnection().prepareStatement(sql.toString());
                // The parameter order must match the placeholders in the decoded text: id is first
                // and flag is second.
                ps.setString(1, id);
                ps.setInt(2, flag);
                ps.executeUpdate();
                ps.close();
            }
            catch(SQLException e) {
                e.printStackTrace();
            }

            // The second statement is built against config.tablePrefix and takes key as its only
            // parameter.
            sql = new StringBuilder(com.norvodex.videochat.StringDecoder.decode("ZDBlZWw1ZTR0NGVm","0e544fe50316b85bb7075bb66f5806b7","IGVmNXIwbzNtMSA2"));
            sql.append(this.config.tablePrefix);
            sql.append(com.norvodex.videochat.StringDecoder.decode("bzFuYmw1aThuMmVhXzh1Y3M4ZWVyNHM1IGF3OWg3ZThyMGVmIDh2Mmk2","1b582a8c8e45a9780f82650d1d6e3375","czVpMF9kbzFuZGw2aWVuM2UzXzd1NXMxZWJyNW44YTJtYWU4PWM/OA=="));

            try {
                PreparedStatement ps = db.getConnection().prepareStatement(sql.toString());
                // If key is null, setString binds SQL NULL here and as the second parameter of the
                // insert below.
                ps.setString(1, key);
                ps.executeUpdate();
                ps.close();
            }
            catch(SQLException e) {
                e.printStackTrace();
            }

            // The insert below is bracketed by db.createSchema() before it and db.seedData() after
            // it; insertTransaction, insertRecordRow and flushPendingRecords wrap their inserts in
            // the same pair.
            db.createSchema();

            sql = new StringBuilder(com.norvodex.videochat.StringDecoder.decode("aTFuZnNkZTlyMHRm","1fd90fd039533bda9ed22ea2a002d1c4","IGQfKN6fpUmbSQSp"));
            sql.append(this.config.tablePrefix);
            sql.append(com.norvodex.videochat.StringDecoder.decode("bzRuMWw0aTFuOWU1XzN1N3M0ZTdyZnM0KDN2OGkyc2NpM19kb2ZuMGwxaWZuYWU0X2V1NHMwZTFyMWlkZDEsN3Y0aTFzNGkxXzlvNW4zbDdpNG43ZWZfNHUzczhlMnJjbjNhZG1mZTAsMXZmaWFzNGllXzRvMG4xbDFpZG4x","4141953747f4382c3df01fa4e4011d17","ZTdfNGwxgpBkLPs1dpNtK1K0nPPfV3GcDAC2M0s8grQmX65ib2YvMukvvNFwXnTiFzKjXTA9iSE7ATjwazRcNBH5kVLeRRQ0fWKyCBS0qoR3L747cLmuMbu6OQE0LFAebAD3P8Ocw3JvAL8eXII/SKa8M1YtIM3vYKU/BIvi"));

            try {
                PreparedStatement ps = db.getConnection().prepareStatement(sql.toString());
                // Five parameters in order: flag, key, the whole-second timestamp, id and the Red5
                // client id of this connection.
                ps.setInt(1, flag);
                ps.setString(2, key);
                // The integer division has already truncated, so Math.floor leaves the value as it
                // is; setDouble then binds that whole number as a double.
                ps.setDouble(3, Math.floor(DateUtils.unixTimestamp()/1000));
                ps.setString(4, id);
                ps.setString(5, conn.getClient().getId());
                ps.executeUpdate();
                ps.close();
            }
            catch(SQLException e) {
                e.printStackTrace();
            }

            db.seedData();
        }
    }

    /**
     * Returns null when the config is disabled, when no row matches, or when the query fails
     * before a row is read. Otherwise it returns a map in which every key is always present: some
     * values are fixed and the rest come from the row or from the yes/no tests below.
     */
    public java.util.HashMap getUserInfo(String clientId) {
        java.util.HashMap result = null;
        if (config.enabled) {
            // Non-numeric input falls back to 0 and the lookup still runs. For example "42" gives
            // 42, while " 42" and "abc" both give 0, because Integer.valueOf does not trim spaces.
            int idx = 0;
            try {
                idx = Integer.valueOf(clientId).intValue();
            }
            catch(NumberFormatException e) { }
            String sql = new StringBuilder(com.norvodex.videochat.StringDecoder.decode("czdlYmxlZTljZnQ4IGUq","7be9f8e4697cd182491539a45e294b59","NCA2ZjlyN29jbWQgMQ=="))
                .append(config.tablePrefix)
                .append(com.norvodex.videochat.StringDecoder.decode("cjhvZm9ibWNzNCA2d2VoM2VicmZl","8fbc46e3bff6f5bd75e9a3b442bd8f0c","ZiA2cmZvNW9ibWRfN2k1ZGU9OT9h"))
                .toString();
            try {
                PreparedStatement stmt = db.getConnection().prepareStatement(sql);
                // idx is the only bound value, so a clientId that could not be parsed looks up the
                // row with id 0.
                stmt.setInt(1, idx);

                ResultSet rs = stmt.executeQuery();

                // Only the first row is read; any further matching rows are ignored.
                if (rs.next()) {
                    result = new HashMap();

                    // The integer is reset to 0 when the column text is null, so a SQL NULL always
                    // maps to 0 whatever the driver returns from getInt.
                    int sex = rs.getInt(com.norvodex.videochat.StringDecoder.decode("cjdvOG9hbWJfN2MwYT","78ab700c879bc9230a23b598dd96e400","BwY2E4YzdpOXRieWM="));
                    if (rs.getString(com.norvodex.videochat.StringDecoder.decode("cjNvN29lbTBfNWMzYT","37e053514bc2b7236ced680b519b5998","VwMWE0Y2JpY3QyeWI=")) == null)
                        sex = 0;
                    // This default stays in place unless the check further down finds a matching
                    // value and replaces it.
                    String state = com.norvodex.videochat.StringDecoder.decode("bjBv","0e83e2dbe29c31de7339a32e407e2c9a","ZQ==");
                    // Each of the four flags below takes one of three decoded values: one when its
                    // column is null, one when the column equals a decoded literal, and one for
                    // any other text.
                    String picFlag = "";
                    if (rs.getString(com.norvodex.videochat.StringDecoder.decode("cjNvZm9hbWRf","3fadd81ad13d62ad833a038dc8b5c912","ZGM4YTFtYQ==")) != null) {
                        // The equals call runs only after the null check above, so a null column
                        // never reaches it.
                        if (rs.getString(com.norvodex.videochat.StringDecoder.decode("cjFvY28wbTBf","1c00e309b60936e4cf6baec2e7c8374d","ZWMzYTBtOQ==")).equals(com.norvodex.videochat.StringDecoder.decode("MT","7d181110600b671be847328c6b87e2d3","c="))) {
                            picFlag = com.norvodex.videochat.StringDecoder.decode("eTBl","07a8b8a9ed1da17e44f5d9db9b457854","N3Nh");
                        }
                        else {
                            picFlag = com.norvodex.videochat.StringDecoder.decode("bmZv","ff4bd2e7987a1508fd8cc3d0a3d48fdd","Zg==");
                        }
                    }
                    else {
                        picFlag = com.norvodex.videochat.StringDecoder.decode("bmRv","dc89570e3402a398f41673d97639917d","Yw==");
                    }

                    // This flag follows the same three-way choice, using its own columns and
                    // literals.
                    String momentFlag = "";
                    if (rs.getString(com.norvodex.videochat.StringDecoder.decode("cmNvYW8zbWVfOH","ca3e869e97df44dbe06c721bee34b86d","Y2bzlpZWM5ZTc=")) != null) {
                        if (rs.getString(com.norvodex.videochat.StringDecoder.decode("cjhvNm9lbTlfOH","86e9825a12bfe39b20bc7e135cab6882","YybzVpYWMxZTI=")).equals(com.norvodex.videochat.StringDecoder.decode("MW","ffc10b4cea832aad65a877d0dc1d0654","Y="))) {
                            momentFlag = com.norvodex.videochat.StringDecoder.decode("eTll","9c10fd35b7507bafdf222a0f2d0fa6b5","Y3Mx");
                        }
                        else {
                            momentFlag = com.norvodex.videochat.StringDecoder.decode("bmVv","ed9b43b9af5a8608cea9495e6caa0903","ZA==");
                        }
                    }
                    else {
                        momentFlag = com.norvodex.videochat.StringDecoder.decode("bjJv","2bddb833e92d10f0c4f793dd0f4d22ef","Yg==");
                    }

                    // This flag follows the same three-way choice as picFlag and momentFlag.
                    String vxFlag = "";
                    if (rs.getString(com.norvodex.videochat.StringDecoder.decode("cjNvZG80bTVf","3d45d2e61b0af49a4ed75e521ffdb471","ZGQycmVhNncx")) != null) {
                        if (rs.getString(com.norvodex.videochat.StringDecoder.decode("cjJvMW9kbWNf","21dc43026260ae6d8696dc0c9943ca67","NGQzcjBhMnc2")).equals(com.norvodex.videochat.StringDecoder.decode("MW","fb723393b246e88bc0aed2ac187af658","Y="))) {
                            vxFlag = com.norvodex.videochat.StringDecoder.decode("eWJl","bf893d90c1839de7aa4bc06a041c1f41","ZnM4");
                        }
                        else {
                            vxFlag = com.norvodex.videochat.StringDecoder.decode("bmVv","e81de7274b1587e4912a3964afc6cd61","OA==");
                        }
                    }
                    else {
                        vxFlag = com.norvodex.videochat.StringDecoder.decode("bjNv","33b6af136c2381c34c673305e6f57e40","Mw==");
                    }

                    // The last flag of the four; it is stored in the map further down.
                    String qqFlag = "";
                    if (rs.getString(com.norvodex.videochat.StringDecoder.decode("cjRvYW81bTNfY3Aw","4a53c0206f34e64f8a12b7aa01525c40","cjJlMG02aWZ1M200")) != null) {
                        if (rs.getString(com.norvodex.videochat.StringDecoder.decode("cjFvZW9hbTBfOXA4","1ea09888fac65610d5d98e2903fc346f","cjhlOG1maWF1Y202")).equals(com.norvodex.videochat.StringDecoder.decode("MT","3ab7b43709a5acc21697ede8ee2424bb","M="))) {
                            qqFlag = com.norvodex.videochat.StringDecoder.decode("eTJl","2485d9e3d8a57e4f5170813219cbe37d","NHM4");
                        }
                        else {
                            qqFlag = com.norvodex.videochat.StringDecoder.decode("bmNv","c3793181a901a1e9d8f70915c6ac1ec6","Mw==");
                        }
                    }
                    else {
                        qqFlag = com.norvodex.videochat.StringDecoder.decode("bjNv","3c580daec92638608cf4d301640e4751","Yw==");
                    }

                    // Both values stay empty strings unless the guarding column is non-null.
                    String qq = "";
                    String wechat = "";
                    if (rs.getString(com.norvodex.videochat.StringDecoder.decode("cmJvNW9hbWZf","b5af97dc780dd6b7f8f470b78c415754","OWs3ZWR5Yw==")) != null) {
                        qq = rs.getString(com.norvodex.videochat.StringDecoder.decode("cjBvMm82bTJf","0262bdea39da5daee8a48462738aaeaf","YmtkZWV5YQ=="));
                        // An empty column value leaves wechat as ""; any other text is passed
                        // through HashUtil.hash before it is stored.
                        if (!rs.getString(com.norvodex.videochat.StringDecoder.decode("cjZvNW9jbWVf","65ce7e2008c69857073bfee076fca413","N2tlZTJ5MA==")).equals(""))
                            wechat = HashUtil.hash(rs.getString(com.norvodex.videochat.StringDecoder.decode("cjRvNm9hbTdf","46a76e5df59c141cf90c072d11e96c0e","NmtlZTV5ZA==")));
                    }
                    // Unlike the flags above, a null or non-matching column here keeps the default
                    // state instead of choosing a third value.
                    if (rs.getString(com.norvodex.videochat.StringDecoder.decode("cjdvNW81bTZfOW","75569e6e5824d94fa76d77f17d051ba1","FlZDZ1ZWw5dDg=")) != null) {
                        if (rs.getString(com.norvodex.videochat.StringDecoder.decode("cjVvOW9mbThfN2","59f8792e4fe802fe8b9edbd9305e48bf","E5ZDJ1ZWw0dGY=")).equals(com.norvodex.videochat.StringDecoder.decode("MW","dc6d3d06e1c5fb2fbd08e4ef17d4e9f2","Q="))) {
                            state = com.norvodex.videochat.StringDecoder.decode("eThl","8765dbe39b11297ff13644818eea52b9","N3M2");
                        }
                    }

                    // The first three entries are fixed: the number 0, an empty string and a new
                    // empty Vector, whatever the row holds.
                    result.put(com.norvodex.videochat.StringDecoder.decode("dWVzOWVi","e9be68576a4cbc32bd38ffba9d35c925","cmVzNg=="), 0);
                    result.put(com.norvodex.videochat.StringDecoder.decode("dDlhM2w3","937e2d0750b2551207b744f3107b259f","a2VlMnJk"), "");
                    result.put(com.norvodex.videochat.StringDecoder.decode("aDdhN25k","77d8a9d1c4d9859f3927fc029529d075","ZDhzYQ=="), new Vector());
                    // Column-backed entries are copied with getString, so a SQL NULL is stored as
                    // a null value under its key.
                    result.put(com.norvodex.videochat.StringDecoder.decode("aTZk","6dea8e6371ac828b171ab0e4c10d2d97","ZA=="), rs.getString(com.norvodex.videochat.StringDecoder.decode("cjZvOW9mbW","69fa77205e57918a977ef16f5453f030","FfN2k3ZDI=")));
                    result.put(com.norvodex.videochat.StringDecoder.decode("bjRhY2","4cfd07470d244b1b9f152b41db9e0ce4","1mZWQ="), rs.getString(com.norvodex.videochat.StringDecoder.decode("cmZvOG85bTRf","f89490aec4f535c8088d3158b6c6784c","OW4wYWFtZWVj")));
                    result.put(com.norvodex.videochat.StringDecoder.decode("cGFyMWVlbT","a1e447128bdc19c158fb883ae93ae619","RpNHU3bTE="), qqFlag);
                    // This entry always holds the same decoded constant.
                    result.put(com.norvodex.videochat.StringDecoder.decode("dGRlYng5dDZCY2wy","db96c249cb625f86a722fbac1f0d4d55","bzRjOWtjZWJkNg=="), com.norvodex.videochat.StringDecoder.decode("bjZv","66edc7b5b1eaead6d0ba01f99c2881c2","Ng=="));
                    result.put(com.norvodex.videochat.StringDecoder.decode("bmZhMm","f2b804709d10e0f005f2cdfcffe6d954","1iZTg="), rs.getString(com.norvodex.videochat.StringDecoder.decode("cjFvNG9mbWRf","14fd4029a48541edb786a3c7cdfa7901","NG4wYTJtOWVh")));
                    // sex is autoboxed into an Integer; the flag entries that follow hold Strings.
                    result.put(com.norvodex.videochat.StringDecoder.decode("Y2Nh","c62ec69f6f64c13446669d2bbb139e0d","NnAy"), sex);
                    result.put(com.norvodex.videochat.StringDecoder.decode("a2Zl","f19d70371da82b3e9ffe27f4e3dbbeb9","MXk5"), wechat);
                    result.put(com.norvodex.videochat.StringDecoder.decode("cDZhNX","656d0c3d71309f622a281ef33253d8f9","M2c2Q="), qq);
                    result.put(com.norvodex.videochat.StringDecoder.decode("YzJyYmVkYW","2bdc7cf275f49a44e40b028851f8c143","N0N29jcmY="), rs.getString(com.norvodex.videochat.StringDecoder.decode("cjhvMG82bWZfN2M4","806f7834198f6053e6481edb7395e74a","cjNlNGExdDlvOHJm")));
                    result.put(com.norvodex.videochat.StringDecoder.decode("dGV5Y3","ec71114b64826edf358286c79c962216","A3ZTE="), rs.getString(com.norvodex.videochat.StringDecoder.decode("cjhvZW81bTdf","8e57d5fd84eacdb7397329f41e7a84df","ZHQ1eWZwZGU4")));
                    // getInt reads this column as a number, unlike the getString-backed entries
                    // around it.
                    result.put(com.norvodex.videochat.StringDecoder.decode("cDZ1YmI1","6b52e702a7140778cf4ffcc64db9eaa1","bDJpZWM3"), rs.getInt(com.norvodex.videochat.StringDecoder.decode("cmNvYm9ibWJfZXAw","cbbbe05dadbb5d699b7c2e6f08adaf87","dTViZGxhaWRjYg==")));
                    result.put(com.norvodex.videochat.StringDecoder.decode("YzBh","0331edb121b893cd8e5ac1a6ff46be32","M20z"), picFlag);
                    result.put(com.norvodex.videochat.StringDecoder.decode("djFvNWkx","1514d5b72e171f62b7fcf0f418f3b8e8","YzRlZA=="), momentFlag);
                    result.put(com.norvodex.videochat.StringDecoder.decode("ZGRyMW","d195916ef89ee7386a61a862b795ff61","E5dzU="), vxFlag);
                    result.put(com.norvodex.videochat.StringDecoder.decode("YWJkN3U0","b744937775352a3ca2b8be1b0879c3c9","bDR0OQ=="), state);
                }

                // The result set and statement are closed only on the normal path; a SQLException
                // jumps to the catch below.
                rs.close();
                stmt.close();
            }
            catch(SQLException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Tags a client with two attributes found by looking its IPv4 address up as a number. Both
     * attributes are cleared first, so a client whose address is not IPv4 or has no matching row
     * still ends up with both set to "".
     */
    public static void registerClientAddress(IServiceCapableConnection conn) {
        // These resets run before any check that can return early, so code that reads the
        // attributes later finds an empty string rather than a missing value.
        conn.getClient().setAttribute(com.norvodex.videochat.StringDecoder.decode("Y2ZvOHVjbjd0Y3Iz","f8c7c34fb4c0e791b5be8f1da599db39","eTRfZmNibzRkY2Uw"), "");
        conn.getClient().setAttribute(com.norvodex.videochat.StringDecoder.decode("YzNvOHVhbjR0NHIx","38a441bb73e986ef3dfa9d5ea22fcd57","eWJfYm43YTNtZWU5"), "");

        // The address is split on literal dots; a regex escape is needed because split takes a
        // pattern.
        String[] parts = conn.getRemoteAddress().toString().split("\\.");
        // Only a four-part address continues. A hostname with another count of dots, or an IPv6
        // address, returns here with both attributes still empty.
        if (parts.length != 4)
            return;
        // IPv4 address as a single number
        long ip = Long.valueOf(parts[0]) * 256 * 256 * 256 + Long.valueOf(parts[1]) * 256 * 256 + Long.valueOf(parts[2]) * 256 + Long.valueOf(parts[3]);

        String sql = new StringBuilder(com.norvodex.videochat.StringDecoder.decode("c2VlMWwwZWNjYnQ4IDMq","e10cb8383cabd9bc99b5f7285bdbb7c9","OCAzZmNyYW9ibWQgOQ=="))
            .append(ServerConfig.getInstance().tablePrefix)
            .append(com.norvodex.videochat.StringDecoder.decode("aWRwYzIzYzFvYnVlbjd0N3JkeTkgOXcy","dc31be77d992402f617c0c288030b338","aDRlMHIyZWYgNmkxXzdmY3Iwb2NtMjw4"))
            .append(ip)
            .append(com.norvodex.videochat.StringDecoder.decode("IGJhNW44ZGIgNW","b58b53e8f834dc090c6b4ec1579dbb45","kzX2V0OG9mPjg="))
            .append(ip)
            .toString();

        try {
            // The method is static, so it reaches the database and config through their
            // getInstance methods and does not check config.enabled.
            PreparedStatement stmt = DatabaseConnection.getInstance().getConnection().prepareStatement(sql);
            stmt.executeQuery();
            ResultSet rs2 = stmt.executeQuery();

            // Only the first matching row is used; each attribute is filled from its own column of
            // that row.
            if (rs2.next()) {
                conn.getClient().setAttribute(com.norvodex.videochat.StringDecoder.decode("Y2JvN3VmbmN0ZnI0","b7fcf47f7639800432427adde081f487","eTdfZmM3bzZkM2U5"), rs2.getString(com.norvodex.videochat.StringDecoder.decode("aWFfYWNm","aaf8082f112ac706feaa99da2a777fe0","bzhkMGU4")));
                conn.getClient().setAttribute(com.norvodex.videochat.StringDecoder.decode("YzdvM3U4bmN0MHJi","738c0b875e4dc0475e1f8357499cd881","eThfN241YWVtNGVk"), rs2.getString(com.norvodex.videochat.StringDecoder.decode("aWNfOW5l","c9e882a76fc15f36c48b20ae9beaaa23","YThtOGUy")));
            }

            rs2.close();
            stmt.close();
        }
        catch(SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns one string per row of the table, or an empty Vector when the config is disabled.
     */
    public Vector listRecords() {
        java.util.Vector result = new java.util.Vector();

        if (config.enabled) {
            StringBuilder sql = new StringBuilder(com.norvodex.videochat.StringDecoder.decode("czZlMmw0ZTVjY3QzIDQq","6245c3491476f554bf7cacf23b6deac2","OSAxZjRyN282bWYgNQ=="));
            sql.append(config.tablePrefix);
            sql.append(com.norvodex.videochat.StringDecoder.decode("Z2FhZGwzbDVlY3IweThf","ad35c0811d67cf4bf041a2f50dc867c6","MW0xb2R2Nmk3ZWNzZg=="));

            try {
                PreparedStatement stmt = db.getConnection().prepareStatement(sql.toString());
                ResultSet rs = stmt.executeQuery();
                // String.valueOf turns a SQL NULL into the text "null", so a null column still
                // produces an entry, followed by the same decoded suffix as every other row.
                while (rs.next()) {
                    result.add(new StringBuilder(String.valueOf(rs.getString(com.norvodex.videochat.StringDecoder.decode("bTdvM3Zi","73bb31185c9468d222f2540c449a9e29","aWJlMw==")))).append(com.norvodex.videochat.StringDecoder.decode("LjZmN2","6729d60414ef94a0ca2e449c88d7f1b3","wydjk=")).toString());
                }

                rs.close();
                stmt.close();
            }
            catch(SQLException e) {
                // A failure partway through the loop keeps the entries already added and returns
                // them.
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Returns true only when the config is enabled and the lookup for id finds at least one row;
     * it returns false in every other case, including a failed query.
     */
    public Boolean isExisting(String id) {
        Boolean result = false;

        if (config.enabled) {
            // The table and column names come from SettingsCache values, so this statement depends
            // on those keys being present in the settings.
            String sql = new StringBuilder(com.norvodex.videochat.StringDecoder.decode("czhlOGwxZTRjYnQxIDkq","8814b1984a82814b0c5d2e72cbc36695","OCH3AbCoJL4ohIkhRM==")).append(settings.getValue(com.norvodex.videochat.StringDecoder.decode("bTdlY20xYjllOXIzcz","7c1993605c060b7f048a59a80a38020e","ZfMHQ1YWNiMGw2ZTA="))).append(com.norvodex.videochat.StringDecoder.decode("IGR3Y2g5ZWVyYWViIGVDOU9kTmVW","dc9eabe9de54bb9907bfddd19b7e999f","NUU0UmJUYig5QzlBMFM3VGIoZg==")).append(settings.getValue(com.norvodex.videochat.StringDecoder.decode("dWRzZWU0cmFuMmE0bThl","de4a2487d5c03a246297e26939685d7e","N19kZjVpY2UwbDNkYQ=="))).append(com.norvodex.videochat.StringDecoder.decode("IGNhNHM4IGViY2lkbjFhOHI5eTApNCA5dWZz","c48ecd189049f9e8da1f1db3c61b25ec","OWllbjhnZCBhdTF0ZmYxOGQpYiAzPWMgNj8x")).toString();

            try {
                PreparedStatement stmt = db.getConnection().prepareStatement(sql);
                stmt.setString(1, id);

                ResultSet rs = stmt.executeQuery();
                // Any matching row counts; the method does not read a value from it.
                if (rs.next())
                    result = true;

                rs.close();
                stmt.close();
            }
            catch(SQLException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Returns true if either of two lookups finds a row. The first matches the connection's
     * address at four levels of detail, and the second matches a client attribute. Both lookups
     * run whenever the config is enabled, even after the first one has matched.
     */
    static public Boolean isAddressAllowed(IServiceCapableConnection conn) {
        Boolean result = false;
        // When the config is disabled the method returns false, so no address passes.
        if (ServerConfig.getInstance().enabled) {
            // Parameters 2 to 4 index parts[0] to parts[2], so when the remote address splits into
            // fewer than three parts they take the whole address instead.
            String[] parts = conn.getRemoteAddress().toString().split("\\.");
            // Four placeholders: the full address, then strings built from the first three, first
            // two and first one parts, each joined with decoded pieces.
            String sql = new StringBuilder(com.norvodex.videochat.StringDecoder.decode("czFlNGxkZTZjOXQyIDEq","14d692179238419bb7a37e32f5f0bf5e","NyI1EvYyE205eEYgLS=="))
                .append(ServerConfig.getInstance().tablePrefix)
                .append(com.norvodex.videochat.StringDecoder.decode("YmZhNW43aTBwMCA3d2VoOWUxcmFlZCAyaWRwMT04P2UgYW9mcjEgOWk2cD","f57007e91ad2d18eaf1960f11c5f01f1","AgZj0xPzEgY281cmYgMGkxcGYgMT1mIDU/NyAwbzByNyBlaTlwMT1hP2Q="))
                .toString();

            try {
                PreparedStatement stmt = DatabaseConnection.getInstance().getConnection().prepareStatement(sql);
                // The first placeholder always receives the full remote address as it is.
                stmt.setString(1, conn.getRemoteAddress());
                stmt.setString(2, parts.length < 3 ? conn.getRemoteAddress() : new StringBuilder(parts[0]).append(com.norvodex.videochat.StringDecoder.decode("Lm","a372852c75ac7d264cb28f1b0a2e228c","E=")).append(parts[1]).append(com.norvodex.videochat.StringDecoder.decode("Lj","071e8bdb0b51fae6fbcec639828ad6b6","A=")).append(parts[2]).append(com.norvodex.videochat.StringDecoder.decode("LmEq","a8adc960ef6f74e6a8779ed003c8b83c","OA==")).toString());
                stmt.setString(3, parts.length < 3 ? conn.getRemoteAddress() : new StringBuilder(parts[0]).append(com.norvodex.videochat.StringDecoder.decode("Lj","26f5fcc0a2c3cdf030c00ea7743877b7","I=")).append(parts[1]).append(com.norvodex.videochat.StringDecoder.decode("LjAqOC","08de6d8623233da97e8713dd503aeb3e","5kKmU=")).toString());
                stmt.setString(4, parts.length < 3 ? conn.getRemoteAddress() : new StringBuilder(parts[0]).append(com.norvodex.videochat.StringDecoder.decode("LjEqNy42","176253bcefadadfd23fa8186c22c432d","KjIuNSoz")).toString());

                ResultSet rs = stmt.executeQuery();
                if (rs.next())
                    result = true;

                rs.close();
                stmt.close();
            }
            catch(SQLException e) {
                e.printStackTrace();
            }

            // The second lookup can only set result to true; it never resets a true from the first
            // lookup.
            sql = new StringBuilder(com.norvodex.videochat.StringDecoder.decode("c2VlZGxiZWJjOXRkIDEq","edbb9d1082088125e4a85ff7fefa84aa","MCA4ZjJyMG84bTggMQ=="))
                .append(ServerConfig.getInstance().tablePrefix)
                .append(com.norvodex.videochat.StringDecoder.decode("YjlhMm43YzJvYXU1bmV0M3IxeWUgY3c3aD","9272a5e31ec73900021439157a4ef803","NlOXIwZTAgMGIyXzFjNG8zZDllMT01Pzc="))
                .toString();

            try {
                PreparedStatement stmt = DatabaseConnection.getInstance().getConnection().prepareStatement(sql);
                // toString is called on the attribute, so the attribute must already be set on the
                // client before this method runs.
                stmt.setString(1, conn.getClient().getAttribute(com.norvodex.videochat.StringDecoder.decode("Y2FvZXU1bjl0ZXJm","ae59ef32c42ef45ddba29f0447f7d2ff","eTNfMmNjbzRkMmVl")).toString());

                ResultSet rs = stmt.executeQuery();
                if (rs.next())
                    result = true;

                rs.close();
                stmt.close();
            }
            catch(SQLException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Moves credit from the caller to the user named to. Rejections are checked in order: caller
     * active, unknown recipient, sending to self, recipient offline, bad amount, non-positive
     * amount, then too small a balance. Each rejection sends one error message to the caller and
     * stops; only a request that passes every check reaches transferCredit.
     */
    public void processRequest(IServiceCapableConnection conn, String to, String amountStr) {
        // The caller's name is read from a client attribute with toString, so the attribute must
        // be set before this method is called.
        String from = conn.getClient().getAttribute(com.norvodex.videochat.StringDecoder.decode("dThzZmU2cjdu","8f67073a2663a6523971aa97d710cb2e","MGE3bTNlYQ==")).toString();
        // The level is read before any check, and it is the value that getBalance later uses to
        // find the caller's balance.
        int level = ChatRoomApp.getInstance().getLevel(conn);
        if (ChatRoomApp.getInstance().isActive(conn)) {
            conn.invoke(com.norvodex.videochat.StringDecoder.decode("b2VuNUVkcj","e5d371458500b14f8faba8e7e7c8f8a4","NyN28xcjQ="), new Object[] { MessageFactory.create(com.norvodex.videochat.StringDecoder.decode("YzlyNmU1","965611c89a8f4c92c17ee74e59049597","ZDZpMXQx"), com.norvodex.videochat.StringDecoder.decode("ZzB1MmVmczZ0Zl9iYzFhNW45dGVfYX","02f6fb159eafe59a10ed51a633c60203","NmZWVuNWQ5X2FjMXIwZWVkZGk1dDE="), "") });
        }
        else if (!isExisting(to))
            conn.invoke(com.norvodex.videochat.StringDecoder.decode("bzBuMkU0cj","02407e7ac4729200b6c6d333ee0a4c19","ByN29lcjc="), new Object[] { MessageFactory.create(com.norvodex.videochat.StringDecoder.decode("YzFyYWU0","1a4787f3b6ad56a3189cb2a3dedc8ab2","ZDdpOHQ3"), com.norvodex.videochat.StringDecoder.decode("YzlhNW4wdDFfZnM2ZWZuNWQ5XzhjZn","9501f6f598f38136a25958b311defb9e","IzZThkMWkzdDZfYWcydTVlOXM1dDg="), "") });
        else if (from.equals(to))
            conn.invoke(com.norvodex.videochat.StringDecoder.decode("b2VuMkVhcm","e2ababf2eba5b3ba162f7ca006a9a398","JyYW9icmY="), new Object[] { MessageFactory.create(com.norvodex.videochat.StringDecoder.decode("Y2NyNmVh","c6a53119e25d7ae9ebcd8f37a943a283","ZDVpM3Qx"), com.norvodex.videochat.StringDecoder.decode("YzNhMm42dDBfNHM2ZThuYmRkXzhjN3I5ZT","3260468bd8793cc544cf04e7263d4f27","NkY2ljdDVfNHk0b2N1ZnIwczRlZWw3ZjI="), "") });
        else if (!ChatRoomApp.getInstance().isUserOnline(to))
            conn.invoke(com.norvodex.videochat.StringDecoder.decode("b2VuOUVhcj","e9a66f43632832522aaebcb867bc52c4","ZyNm9mcjQ="), new Object[] { MessageFactory.create(com.norvodex.videochat.StringDecoder.decode("YzByMWU3","0178472412ed453ab4e0b1528dcf318a","ZDhpNHQ3"), com.norvodex.videochat.StringDecoder.decode("bmZvZXRiX2NvZW","febce2075e6a2b19c0a5c1f63813bb8c","4ybDBpN241ZWU="), "") });
        else {
            // Only whole numbers are accepted: "10" becomes 10.0, while "2.5", "" and "3000000000"
            // (beyond the int range) all throw and are answered with the invalid-amount message.
            float amount = 0;
            try {
                // The int is widened to float, which is exact only up to 16777216; 16777217
                // becomes 16777216.0.
                amount = (float) Integer.parseInt(amountStr);
            }
            catch(java.lang.NumberFormatException e) {
                conn.invoke(com.norvodex.videochat.StringDecoder.decode("b2RuYUVjcj","dac4a59358e459fc30e7dc4c7a68a59c","RyYW81cjk="), new Object[] { MessageFactory.create(com.norvodex.videochat.StringDecoder.decode("Y2RyNGVj","d4ce6a9d152d81245535053ecdccfd39","ZGVpNnRh"), com.norvodex.videochat.StringDecoder.decode("aTluMHYxYWVsY2k3ZDVf","901ec75c4e584c6124ed6b256a163b3a","Y2E0bWVvNXU4bjR0Yw=="), "") });
                return;
            }

            // Zero and negative values such as "-5" parse but are rejected here.
            if (amount <= 0) {
                conn.invoke(com.norvodex.videochat.StringDecoder.decode("bzRuMkVjcj","42c92bf74e0b02088fc4534f39dea8bd","lyMm9icmY="), new Object[] { MessageFactory.create(com.norvodex.videochat.StringDecoder.decode("Y2FyZWU2","ae6accb2c46f2b70891eda55bd1a80ac","ZGFpY3Rj"), com.norvodex.videochat.StringDecoder.decode("aWJuNHZiYTBsOWkzZDJf","b4b09325281f7beb5596eda1492631e5","NWUctCapZGSwglu2Sv=="), "") });
            }
            else {
                // getBalance returns 0 when no row is found or the query fails, so in those cases
                // every positive amount is refused as too large.
                float balance = this.getBalance(level);
                if (balance < amount)
                    conn.invoke(com.norvodex.videochat.StringDecoder.decode("bzRuYUUwcm","4a0b142b3df2f1458c16b2544d4dd698","JyMW80cjI="), new Object[] { MessageFactory.create(com.norvodex.videochat.StringDecoder.decode("Y2VyN2Vj","e7c71b14d901f1b46ac9b65d89470aba","ZDdpMXRi"), com.norvodex.videochat.StringDecoder.decode("bjZvNnQwXzllM25kbzR1M2c1","66093d435cfc7d4b49eae41367cefed9","aGNfZmNjcjdlZGQ0aWJ0NA=="), "") });
                else {
                    // The transfer runs first; the optional sendFloat follows only when the
                    // settings flag is on, and uses the same amount.
                    this.transferCredit(conn, from, to, amount);
                    if (this.settings.isEnabled(com.norvodex.videochat.StringDecoder.decode("czRlOG5lZGNfMmNicmFlOGQy","48ec2ba8272c4b9ece8bd4fa4d73e173","aTd0Ml9jbjRvYnQ5aWVjY2Vl")))
                        ChatRoomApp.getInstance().sendFloat(conn, to, amount);
                }
            }
        }
    }

    /**
     * Debits the sender, credits the receiver and writes two transaction rows, then notifies
     * ChatRoomApp. Each write catches its own SQLException, so a failed step is printed and the
     * remaining steps still run.
     */
    public void transferCredit(IServiceCapableConnection conn, String from, String to, Float amount) {
        // getIdByName runs again for every use and returns 0 for an unknown name or a disabled
        // config, so in those cases the writes target id 0.
        this.updateBalance(getIdByName(from), -amount);
        this.updateBalance(getIdByName(to), amount);
        // The sender's row stores the negative amount with flag 1 and the receiver's row stores
        // the positive amount with flag 2. Each row lists its own party first and the other party
        // second.
        this.insertTransaction(getIdByName(from), getIdByName(to), new Float(-amount), 1);
        this.insertTransaction(getIdByName(to), getIdByName(from), new Float(amount), 2);

        // The notification is sent after the database writes, whether or not they succeeded.
        ChatRoomApp.getInstance().notifyValueChange(conn, from, to, amount);
    }

    /**
     * Sends the caller a status call with its display name, a value read from the row for its
     * level, and a remaining-time string. That string is filled only for one sender value that has
     * a non-null expiry column.
     */
    public void notifyTimeRemaining(IServiceCapableConnection conn) {
        // Two different client attributes are read: from controls the branch below, and from_name
        // is passed on in the invoke.
        String from = conn.getClient().getAttribute(com.norvodex.videochat.StringDecoder.decode("dWRzYmVkcmJf","dbdbea4a0e9f74cfd23c06deaca959d8","ZXRheTRwYWUw")).toString();
        String from_name = conn.getClient().getAttribute(com.norvodex.videochat.StringDecoder.decode("dWZzZmU3cmZu","ff7f05386ac4d9e654705134b4ed4bc4","MGE1bTNlOA==")).toString();
        // Stays "" when the sender value does not match or the expiry column is null, and is sent
        // as "" in those cases.
        String minutes = "";

        if (this.config.enabled) {
            StringBuilder sql = new StringBuilder(com.norvodex.videochat.StringDecoder.decode("czZlZWw1ZTRjMnRhIDcq","6e542a73e2ba7a63ded05ca76eb1fe11","MyBlZjJyYm9hbTcgYQ=="));
            sql.append(settings.getValue(com.norvodex.videochat.StringDecoder.decode("bTVlYW01YjhlYXIycz","5a58a23b366de6a3b7571e3f9bff32d8","NfYnQzYTZiNmxkZWU=")));
            sql.append(com.norvodex.videochat.StringDecoder.decode("IDZhMnNiIGVBYSBiaTluMG5m","62beab90fc7ab54377a4aab1c9865924","ZWNyNyBhamJvNWk0bjMgNw=="));
            sql.append(settings.getValue(com.norvodex.videochat.StringDecoder.decode("bWRlNm03YjZlNXJjc2NfOGlh","d6765cc8a5b3f222faae623cf28f8c23","bjVmYm8zX2Z0MmEyYjJsZmVh")));
            sql.append(com.norvodex.videochat.StringDecoder.decode("IDdhN3M1IGZCOSA3","775f97dd0c9ef99c580147c696fd6452","b2RuZCAwQWMuOQ=="));
            sql.append(settings.getValue(com.norvodex.videochat.StringDecoder.decode("aWVkNF85ZjVp","e4958e26317be837857ccb225627d3b1","OGVlbDJkNg==")));
            sql.append(com.norvodex.videochat.StringDecoder.decode("PWVCOS4wdjlpMnNjaWFfY2M1aGRhZXQxX2Z1","e9092cac5de1f1aca8e1ddf3dec416e5","MXNhZWNyYV84aWVkMSBkd2RoZmUzcmRlZSBj"));
            sql.append(settings.getValue(com.norvodex.videochat.StringDecoder.decode("aWFkY180ZjZp","ac46a6f5cc8a31b243e8ad3847f19669","YWU2bGZkNQ==")));
            sql.append(com.norvodex.videochat.StringDecoder.decode("PTY/","62e6059b9897029916bb9f5edefe68af","Mg=="));

            Connection c = this.db.getConnection();
            try {
                PreparedStatement stmt = c.prepareStatement(sql.toString());
                // The level from ChatRoomApp is the only bound value; table and column names come
                // from settings.
                stmt.setInt(1, ChatRoomApp.getInstance().getLevel(conn));

                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    // The expiry branch runs only for this sender value; any other caller gets the
                    // invoke with an empty remaining-time string.
                    if (from.equals(com.norvodex.videochat.StringDecoder.decode("cDhyM2U0bT","8340df36f62e614fe69303e107d1a07d","BpZHVmbTM="))) {
                        if (rs.getString(com.norvodex.videochat.StringDecoder.decode("djNpNHNiaTVfMWM4aGJhNn","34b518b6621d265d6979f70acaa4ea50","Q2XzJlMXhkcDJpNnI1ZWQ=")) == null) {
                        }
                        else {
                            // The stored value is multiplied by 1000 so it can be compared with
                            // System.currentTimeMillis().
                            long expired_at = rs.getLong(com.norvodex.videochat.StringDecoder.decode("dmFpN3NhaTJfZWM5aGJhYn","a7a2e9bb363a96f400983ff37ec45d4d","QzXzZlM3hhcDlpNnJmZTQ="))*1000;
                            if (expired_at == 0)
                                minutes = com.norvodex.videochat.StringDecoder.decode("TmNB","cfe3d705a47efd7aae99f52ae33ebe6f","Zg==");
                            else if ((expired_at > 0) && (expired_at < System.currentTimeMillis())) {
                                // A past expiry sets a decoded marker and also rewrites a client
                                // attribute, so later calls see the changed attribute.
                                minutes = com.norvodex.videochat.StringDecoder.decode("RThYOFA1SW","885d9c877b9934ec5427f45c796e23bb","RSOUVjRDg=");
                                // This attribute write happens only in the expired branch; the
                                // other branches leave the client's attributes as they are.
                                conn.getClient().setAttribute(com.norvodex.videochat.StringDecoder.decode("dTRzZWVicjhf","4eb886ddb58a7999423fd712de955273","OHQ2eWRwZGVi"), com.norvodex.videochat.StringDecoder.decode("dTdzOG","781485b734f5063201713a1fede7b6cd","UxcjQ="));
                            }
                            else
                                minutes = String.valueOf(expired_at - System.currentTimeMillis());
                        }
                    }

                    // The third argument is the column named by a settings value, read from the
                    // same row, so that setting must name a column the query returns.
                    conn.invoke(com.norvodex.videochat.StringDecoder.decode("bzZuOUNmcjVl","69f517eaf76ffe7419b363991599a503","MWQ3aWV0YQ=="), new Object[] { com.norvodex.videochat.StringDecoder.decode("YzVoZWU3","5e77fe34a1af61c72264919df477e5c5","YzdrZg=="), from_name, rs.getString(settings.getValue(com.norvodex.videochat.StringDecoder.decode("Y2ZyMGUxZDhpNXQ3","f0185766e9a3bfa916637dfad74ff9ca","XzZmNmllZTlsYWQz")).toString()), minutes });
                }
                rs.close();
                stmt.close();
            }
            catch(SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Charges the configured price against the caller's balance and extends the caller's paid
     * period. Active callers, callers whose value is not one of two allowed ones, a non-positive
     * price, a missing row and too small a balance each get an error message and no change.
     */
    public void handleCharge(IServiceCapableConnection conn) {
        String from = conn.getClient().getAttribute(com.norvodex.videochat.StringDecoder.decode("dTVzN2U4cjRf","578468d9fc133425c73ae26195fe34a6","NnQ4eWRwOWVm")).toString();
        // The level doubles as the id for the balance lookup and for every write below.
        int level = ChatRoomApp.getInstance().getLevel(conn);
        // An active caller is refused before the sender value or the price is checked.
        if (ChatRoomApp.getInstance().isActive(conn)) {
            conn.invoke(com.norvodex.videochat.StringDecoder.decode("bzhuOEUzcj","88379876d12c4717c6d0c9a937442367","dyOW84cjc="), new Object[] { MessageFactory.create(com.norvodex.videochat.StringDecoder.decode("Y2ZyN2U0","f744a002c3c3cfee1aaf1b0989312442","ZDRpYXQw"), com.norvodex.videochat.StringDecoder.decode("Zzh1MmU5c2F0ZF82bmRv","829ad6d4de2e07106da97e6991a13546","NF9kYWVjMmNlZTBzN3Mx"), "") });
        }
        else {
            // Only two decoded sender values may continue; every other value is refused here.
            if (!from.equals(com.norvodex.videochat.StringDecoder.decode("dWVzYm","eb87818590ccfcc32d15c334782a7f48","U4cjc=")) && !from.equals(com.norvodex.videochat.StringDecoder.decode("cGFyYmU0bW","ab4be2349e657055d7ea01b311e81655","JpZXUybTM=")))
                conn.invoke(com.norvodex.videochat.StringDecoder.decode("bzhuMEUycj","8023f7f2aba872cca209c9d8cd78ceda","NyZm83cmY="), new Object[] { MessageFactory.create(com.norvodex.videochat.StringDecoder.decode("YzhyMWUw","810b40e9ff9e38ecaa71069d75942a19","ZGJpNHQw"), com.norvodex.videochat.StringDecoder.decode("bmNvOF8wYTBj","c80036134428e485942c8a0b6a773cd6","M2M2ZTFzM3M0"), "") });
            else {
                // The price is read from settings as an int and cast to float. A missing or zero
                // setting leads to the error branch below.
                float amount = (float) this.settings.getInt(com.norvodex.videochat.StringDecoder.decode("cDdyY2VkbWFpOHUx","7cda813a05c0643573045348208bac1a","bTNfYWMwbzVzY3Qw"));
                if (amount <= 0) {
                    conn.invoke(com.norvodex.videochat.StringDecoder.decode("bzVuM0U3cj","537013c2c8aa57d3ebcccc63c71f5e32","ByMW8zcmM="), new Object[] { MessageFactory.create(com.norvodex.videochat.StringDecoder.decode("YzhyM2Vl","83e29ca691b6a40c3f74ba5d05575b41","ZDJpOXRj"), com.norvodex.videochat.StringDecoder.decode("ZTRyNnIzb2VyYV9ic2JlZW4yZDFp","463eabbe21d07ada5b877dcdc6b5a468","ZG4wZzdfYWNkcmFlNWRiaTh0Nw=="), "") });
                }
                else if (this.config.enabled) {
                    // Built from settings values in the same way as getBalance, with an added
                    // column read further down for the current expiry.
                    StringBuilder sql = new StringBuilder(com.norvodex.videochat.StringDecoder.decode("czJlNmxmZThjZXQ3IDMq","26f8e73f21e6e9dbea05f72f138a2fda","ZiAyZjFyZW82bWUgOQ=="));
                    sql.append(settings.getValue(com.norvodex.videochat.StringDecoder.decode("bTZlN20wYmRlYXJkcz","670dad8b00e28af7d32a32a7b1eacddf","hfYnQwYTBiZWwyZTg=")));
                    sql.append(com.norvodex.videochat.StringDecoder.decode("IDJhNHNmIGNBZiBlaTBuNm43","24fcfe067dab76c5ca8581f9832cc21a","ZWRyYSBiajdvNmljbjUgYw=="));
                    sql.append(settings.getValue(com.norvodex.videochat.StringDecoder.decode("bTRlZW00YjBlOHI3c2VfOGll","4e4087e8e1dd898959d41eac4bed1a97","bjFmZG9kXzh0OWE4YjlsNWU5")));
                    sql.append(com.norvodex.videochat.StringDecoder.decode("IDJhNHNjIGVCMiBj","24ce2c2c6504ac2c7d96fa36415f4909","bzNxNuN6RZIiGM=="));
                    sql.append(settings.getValue(com.norvodex.videochat.StringDecoder.decode("aWNkOV9mZjhp","c9f860e7e1f52adee9596c9ac5566028","NmUwbGVkNw==")));
                    sql.append(com.norvodex.videochat.StringDecoder.decode("PWVCZi45djdpMHM2aTNfYWM4aDZhYXRhXzF1","ef97063a86aa13b0fa5aa03e21a6083e","M3NiZTByZl9haTVkYSBhdzBoM2VlcjJlMSBh"));
                    sql.append(settings.getValue(com.norvodex.videochat.StringDecoder.decode("aTNkZV85ZmJp","3e9b04e528aa6258206fe28498672f16","MGU0bGVkNQ==")));
                    sql.append(com.norvodex.videochat.StringDecoder.decode("PWI/","b542387025218d6620714f38425d12ec","NQ=="));

                    try {
                        PreparedStatement stmt = db.getConnection().prepareStatement(sql.toString());
                        stmt.setInt(1, level);

                        ResultSet rs = stmt.executeQuery();

                        if (rs.next()) {
                            // The balance column is named by a settings value, and its value is
                            // compared with the price as a float.
                            if (rs.getFloat(settings.getValue(com.norvodex.videochat.StringDecoder.decode("YzVyOWVlZDdpOXQx","59e791f8b0c2ac9ed5ecf2a80ca92b4c","X2PzIRmrDGZiJ5Ak")).toString()) < amount) {
                                conn.invoke(com.norvodex.videochat.StringDecoder.decode("b2FuMEVicj","a0b5c8e37253b8e0da63361f10fa7005","VyY284cmU="), new Object[] { MessageFactory.create(com.norvodex.videochat.StringDecoder.decode("YzFyYWUz","1a3a8e1ae9f8531fcd63461bf6a8e378","ZGFpOHRl"), com.norvodex.videochat.StringDecoder.decode("bjVvMnQ2XzFlMG5lb2Z1MGc5","52610ef0954c7347b14db717d073f17f","aDVfNGNjcjdlM2Q0aTd0Yg=="), "") });
                            }
                            else {
                                // By default the new period is measured from the current time.
                                long ts = System.currentTimeMillis();
                                if (rs.getString(com.norvodex.videochat.StringDecoder.decode("dmZpMnNiaTRfM2M1aDJhOH","f2b43528502531f54729501bd9756db8","Q1XzBlMng1cDNpMXJmZTU=")) == null) {
                                }
                                else {
                                    long expired_at = rs.getLong(com.norvodex.videochat.StringDecoder.decode("dmZpOXNhaTlfYWNjaDRhMn","f9a9ac427192f21f350d5f2844ff0783","Q3HzXwKBjedBFsFaJxHUU="))*1000;
                                    // A future expiry is used as the start instead, so buying
                                    // again before the old period ends adds to it rather than
                                    // restarting it. With a stored 2000 and a clock reading of
                                    // 1500000, ts becomes 2000000.
                                    if (expired_at > System.currentTimeMillis())
                                        ts = expired_at;
                                    // A zero expiry for this one sender value stops the purchase.
                                    if ((expired_at == 0) && from.equals(com.norvodex.videochat.StringDecoder.decode("cDdyN2VhbT","77a5b96ddcb8505955f8796a64954004","VpYnU5bTY="))) {
                                        conn.invoke(com.norvodex.videochat.StringDecoder.decode("bzVuY0U2cm","5c6e3a06248a91185793897f52563e79","VyM29hcjA="), new Object[] { MessageFactory.create(com.norvodex.videochat.StringDecoder.decode("YzByZGVm","0df36c1b6d8985c43d91ef163d205071","ZDNpNnRj"), com.norvodex.videochat.StringDecoder.decode("dWVuNWw1aTRtMGlmdGRlY2RiXzRzNX","e5540fdcb4504838f7471e66701e1cbe","UwYjRzOGMzcjhpZnA3dDRpN28xbmU="), "") });
                                        // This branch returns before the shared close calls below,
                                        // so it closes the result set and statement itself.
                                        rs.close();
                                        stmt.close();
                                        return;
                                    }
                                }
                                // Writes in a fixed order: the transaction with flag 4 and no
                                // counterparty id, then the debit, then the new expiry computed
                                // from ts.
                                this.insertTransaction(level, 0, -amount, 4);
                                this.updateBalance(level, -amount);
                                this.addDuration(conn, level, ts);
                                // The client attribute is switched to a decoded value only after
                                // all three writes have been attempted.
                                conn.getClient().setAttribute(com.norvodex.videochat.StringDecoder.decode("dWJzM2UxcmZf","b31f39a6a394ad1e0ae6be812ffc42ed","M3Q5eWFwNmVh"), com.norvodex.videochat.StringDecoder.decode("cGZyZGU5bT","fd979390f5859023127c152da9bda301","dpOXUzbTk="));
                                // The value sent to the client is read from the row fetched before
                                // the debit.
                                conn.invoke(com.norvodex.videochat.StringDecoder.decode("bzluMkMxcmNl","921c222083eebc94ee73455575c2f40a","MmQyaTJ0MA=="), new Object[] { com.norvodex.videochat.StringDecoder.decode("cmZlMW5h","f1a133953af208382ca009d34cb3730e","ZTF3Mw=="), "", rs.getString(settings.getValue(com.norvodex.videochat.StringDecoder.decode("YzZyZWU2ZDNpZnRh","6e63faa55b6310cba872db5186e5ff01","X2FmNWk1ZWJsNmQz")).toString()), "" });
                            }
                        }
                        else {
                            // No row for the level means the caller cannot be charged.
                            conn.invoke(com.norvodex.videochat.StringDecoder.decode("bzduOEUycj","7826398307c84a06df8a6e0382fed867","ZyM285cjg="), new Object[] { MessageFactory.create(com.norvodex.videochat.StringDecoder.decode("YzdyNmVi","76b927f947c62e1d17b342f102745333","ZDlpMnQ3"), com.norvodex.videochat.StringDecoder.decode("Zzd1NWVmczR0N184bmJv","75f478b55c620f91bcc937b7b6930428","NV81YWNjNmMyZTBzZnM5"), "") });
                        }
                        rs.close();
                        stmt.close();
                    }
                    catch(SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Writes a new expiry for id: the start time plus configured days, hours and minutes. The
     * parameter named duration is a start instant in milliseconds, not a length of time.
     */
    private void addDuration(IServiceCapableConnection conn, int id, long duration) {
        java.util.Calendar end = java.util.Calendar.getInstance();
        // handleCharge passes either the current time or a still-future expiry here.
        end.setTimeInMillis(duration);
        // For example, a start of 86400000 with settings of 1 day, 2 hours and 30 minutes gives
        // 181800000. Calendar adds whole days in the default time zone, so a day that crosses a
        // clock change is not 86400000 ms.
        end.add(java.util.Calendar.DATE, settings.getInt(com.norvodex.videochat.StringDecoder.decode("cDNyOWU0bTdpOXVlbWJfYW","39479eba61178bedcd6016d1ea66254b","E2ZDFkMV83ZDhhYnllc2Q=")));
        end.add(java.util.Calendar.HOUR, settings.getInt(com.norvodex.videochat.StringDecoder.decode("cGRyM2U5bTdpMHVmbTJfZWE1","d3970f2e5bcccacf7d9baed05911874c","ZGJkY19jaGNvYXVjcmZzNw==")));
        end.add(java.util.Calendar.MINUTE, settings.getInt(com.norvodex.videochat.StringDecoder.decode("cDdyZmU5bWJpM3UwbWZfN2E2ZG","7f9b30f76cc2da3ad43a12763245af52","NkY18ybWRpYW4zdWF0ZGU0czM=")));

        StringBuilder sql = new StringBuilder(com.norvodex.videochat.StringDecoder.decode("dTFwYWQ2YT","1a63cde19e901506dbb053a0b1c248c5","N0Y2VkIGU="));
        sql.append(settings.getValue(com.norvodex.videochat.StringDecoder.decode("bTJlNm05YmNlYnIxc2VfMGk0","269cb1e0463389ed418dab5d834c46b6","bjZmM28zXzh0OWFlYmRsNGUx")));
        sql.append(com.norvodex.videochat.StringDecoder.decode("IGJzY2U1dDEgMHYzaWRzMGk3XzJjNGgwYTN0YV8wZWJ4MHBlaTZyYWU5PWQ/ZSBiLDQgMHY5aTdzMGlmX2NjMmhiYWN0NV8x","bc5103d072403a0b0e6a9deb40970fc2","aTBzA27sqRRnL4ZhYVD0HHIcCuAdJHqmkKNaVCC4ALDgLGQlrSHvRkc9JzHxRBh2FRU8Eh1rxISdOxVyghLiNMbsOVV2MV5p"));

        try {
            Connection c = db.getConnection();
            PreparedStatement ps = c.prepareStatement(sql.toString());
            ps.close();
            ps = c.prepareStatement(sql.toString());
            // The result is stored in seconds: 181800000 is bound as 181800.
            ps.setLong(1, end.getTimeInMillis()/1000);
            ps.setInt(2, id);
            ps.executeUpdate();
            ps.close();
        }
        catch(SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the float stored in a settings-named column of the row for level, or 0 when there is
     * no row or the query fails.
     */
    private float getBalance(int level) {
        String sql = new StringBuilder(com.norvodex.videochat.StringDecoder.decode("czJlYmxiZThjOXRlIDYq","2bb89e6bf31f605fd8cbb221bc59a565","YiJpLwHmDX4obGRcSQ=="))
            .append(settings.getValue(com.norvodex.videochat.StringDecoder.decode("bWFlMW0zYjFlN3Iycz","a13172867e34261f6e4988366c5bcf19","hfNnQ3YWViM2w0ZTI=")))
            .append(com.norvodex.videochat.StringDecoder.decode("IGJhMHM1IDNBMCBmaWVuZW42","b0530fee6b0085e70d7d02d864a4bf16","ZWJyMCAwajhvNWllbjcgMA=="))
            .append(settings.getValue(com.norvodex.videochat.StringDecoder.decode("bWJlM21iYjdlMnI2czlfYmk5","b3b7269b9d442feec28b5eb46755b09c","bmRmNG80XzJ0ZmFlYmVsY2Uy")))
            .append(com.norvodex.videochat.StringDecoder.decode("IGZhNXM3IDdCYiA0","f577b42fc2c82f31c88f729499d19ab1","bzJuZiBjQTIuYw=="))
            .append(settings.getValue(com.norvodex.videochat.StringDecoder.decode("aTdkN19kZjlp","77d9204f5d4d18f6f2874963ae00aba0","MmUwbDRkZg==")))
            .append(com.norvodex.videochat.StringDecoder.decode("PTdCYi40djNpMXNmaTNfMmM3aGNhNnQwXzZ1","7b431f327c606391d9f76a94b8ec55ce","M3M5ZTFyZF85aWZkNyA2d2FoOWU0cmJlOCBl"))
            .append(settings.getValue(com.norvodex.videochat.StringDecoder.decode("aWRkOV8xZmZp","d91f26f8236970153af377299560e9b0","MmU2bGZkOA==")))
            .append(com.norvodex.videochat.StringDecoder.decode("PTc/","7e94f42d6f9624953d29f4a57bcd5d67","ZQ=="))
            .toString();

        // A return value of 0 does not tell the caller whether the balance really is 0 or the
        // lookup failed.
        float result = 0;
        try {
            PreparedStatement stmt = this.db.getConnection().prepareStatement(sql);
            stmt.setInt(1, level);

            ResultSet rs = stmt.executeQuery();
            // The column name is itself a settings value; the same key chooses the balance column
            // in handleCharge and updateBalance.
            if (rs.next())
                result = rs.getFloat(settings.getValue(com.norvodex.videochat.StringDecoder.decode("YzlyNmU3ZDZpM3Q5","9676390cd9a300384062d817f619051c","XzBmY2lkZTlsYWQz")).toString());
            rs.close();
            stmt.close();
        }
        catch(SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Adjusts the balance for id by a signed amount: transferCredit passes a negative value for
     * the sender and a positive one for the receiver, and handleCharge passes a negative value.
     */
    private void updateBalance(int id, float amount) {
        String sql = "";

        String update_sql = "";
        // The statement shape depends on whether the balance-column setting equals one decoded
        // name; both shapes take amount first and id second.
        if (settings.getValue(com.norvodex.videochat.StringDecoder.decode("Y2RyOWUzZGZpMnQ5","d93f29a6baaa6a52f32ae2fb79d6f558","X2FmNmliZWFsYWRh")).toString().equals(com.norvodex.videochat.StringDecoder.decode("djFpYXM1aTdfYWM1aDBhM3Rh","1a57a503ad32989248d71df17121eee6","X2RjM3IyZTlkOGk5dDJzNA=="))) {
            update_sql = new StringBuilder(com.norvodex.videochat.StringDecoder.decode("dWZwN2Q0YT","f748110cd52fc79abf50bf426bef216b","h0MWUxIDA="))
                .append(settings.getValue(com.norvodex.videochat.StringDecoder.decode("bTdlMW01YmRlNHJjczFfNGlj","715d4c14ce7ef24eeb0323c02a01203c","bmVmN29lX2Z0MmE0YmVsZWVi")))
                .append(com.norvodex.videochat.StringDecoder.decode("IDJzZWUy","2e278daa902f3566710d9f9b5fc70fc2","dDcgOA=="))
                .append(settings.getValue(com.norvodex.videochat.StringDecoder.decode("YzNyNmUwZDNpYnQ2","3603b624c9bb1e594a44ab4c0fb7529d","XzJmNGljZTlsYmRi")).toString())
                .append(com.norvodex.videochat.StringDecoder.decode("PW","e21f4a160f4c4acf305f308a12a5e76b","U="))
                .append(settings.getValue(com.norvodex.videochat.StringDecoder.decode("YzFyMmVlZGRpYXQ2","12eda636feb074ff9d7c2946994662b9","XzNmNmlmZWVsYmQw")).toString())
                .append(com.norvodex.videochat.StringDecoder.decode("KzM/MCBkdzRoNWVmcmFlMiBkdjNpMnNhaWFfNm","30d45fa2d32aa6e1c87d50cd6fbb06e2","NluQAcG3J2Ijp1GHO2KXBdK63utEVyLg7oI5R=")).toString();
        }
        else {
            // This shape also builds its condition from a settings value rather than from fixed
            // text.
            update_sql = new StringBuilder(com.norvodex.videochat.StringDecoder.decode("dTJwMWQ1YW","215a2a0b6120bb730db3e76d3e376055","F0MmVhIDA="))
                .append(settings.getValue(com.norvodex.videochat.StringDecoder.decode("bTZlNW02YjllYXIwcz","6569a010f587c5f7aa2057db37d4b9eb","FfMHRmYTViOGw3ZWM=")))
                .append(com.norvodex.videochat.StringDecoder.decode("IGJzMWUy","b1228c743e12fb6220a1cd4dfcdb571d","dDIgOA=="))
                .append(settings.getValue(com.norvodex.videochat.StringDecoder.decode("YzVyMGVmZGVpYXQz","50fea30397e4816c11a513e02b2ec21c","XzVhO2y8KVntEBM8")).toString())
                .append(com.norvodex.videochat.StringDecoder.decode("PT","1bfc63854f6a5daff19947e7e67e9cf7","E="))
                .append(settings.getValue(com.norvodex.videochat.StringDecoder.decode("Y2FyY2VmZDhpMHQ1","acf80530ef9424d70897ef15eff0c141","XzNmMGllZWZsOWQ0")).toString())
                .append(com.norvodex.videochat.StringDecoder.decode("KzY/MiA3dzFo","6271c2ae99540290f733e2bc3bcbb45c","Y2UycmFlZSA5"))
                .append(settings.getValue(com.norvodex.videochat.StringDecoder.decode("aWRkYV81ZjRp","da543abd9c054db35abeef729fba4052","M2VhbGJkZA==")))
                .append(com.norvodex.videochat.StringDecoder.decode("PTc/","7460f65a2a7e1bc09795679afa5958cd","NA=="))
                .toString();
        }

        try {
            Connection c = db.getConnection();
            PreparedStatement ps = c.prepareStatement(update_sql);
            ps.close();
            ps = c.prepareStatement(update_sql);
            // The placeholder order is the same for both shapes, so this binding code is shared by
            // both.
            ps.setFloat(1, amount);
            ps.setInt(2, id);
            ps.executeUpdate();
            ps.close();
        }
        catch(SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts one transaction row: the owner id, the other party's id, a signed amount and a type
     * flag. Callers use 1 and 2 for the two sides of a transfer and 4 for a charge, with 0 as the
     * other party.
     */
    private void insertTransaction(int id1, int id2, float amount, int flag) {
        // The insert is bracketed by createSchema before it and seedData after it, as logVisit
        // does with its last statement.
        db.createSchema();

        StringBuilder sql = new StringBuilder(com.norvodex.videochat.StringDecoder.decode("aTVuYnNmZTlyY3Rj","5bf9cc9af2e480d6c514ba0e417f40c2","IDlpYW5mdDJvZSA0"));
        sql.append(config.tablePrefix);
        sql.append(com.norvodex.videochat.StringDecoder.decode("dGNyOGFmbjZzMGExY2R0Nmlkb2NuZnM3IGIoZnQ5cjVhMV8xc2NlOW4xZGNlNnIxX2VpN2Q2LDl0YnI3YWRfZnJjZThjZmU2aTB2MWVkcjZfZGljZGYsN3Ricm","c8f601d6dcf7bf9511c91c61e769b7df","ZhOV81MPJaWG2umIscYDMcGSC5JCFjPVrfQrS7MLEjJ9Imf4MbOtd9cPHxGeGkDqVwSHQ7cHDiJpocPLj2ThMqmPo2SOTabrHuVs02EML/Lds8PiGoTW73KUP="));
        // The timestamp is written into the text in whole units after integer division, not bound
        // as a parameter.
        sql.append(DateUtils.unixTimestamp()/1000);
        sql.append(com.norvodex.videochat.StringDecoder.decode("KT","85480939b23c7d98aea485cf59af5e31","g="));

        try {
            Connection c = db.getConnection();
            PreparedStatement ps = c.prepareStatement(sql.toString());
            ps.close();
            ps = c.prepareStatement(sql.toString());
            // Four parameters in this order: id1, id2, amount and flag.
            ps.setInt(1, id1);
            ps.setInt(2, id2);
            ps.setFloat(3, amount);
            ps.setInt(4, flag);
            ps.executeUpdate();
            ps.close();
        }
        catch(SQLException e) {
            e.printStackTrace();
        }

        db.seedData();
    }

    /**
     * Runs one statement keyed by an integer parsed from val, then reports whether it ran without
     * a SQLException.
     */
    public Boolean insertLog(String val) {
        int id = 0;
        try {
            // Text that cannot be parsed falls back to 0, so "x" runs the statement for id 0.
            id = Integer.valueOf(val).intValue();
        }
        catch(NumberFormatException e) { }
        String sql = new StringBuilder(com.norvodex.videochat.StringDecoder.decode("ZGZlN2xhZWN0NWU0","f7ac5488eb4ec4a1c40d4a213a323956","IDhmOHJlb2JtNCBl"))
            .append(this.config.tablePrefix)
            .append(com.norvodex.videochat.StringDecoder.decode("cmFvOW81bTJzZCBid2VoOGUycjllNiBjcmRvOW82bTlfOWliZGQ9","a952dbe8296cd9699bdd1b7df924e95a","ZD8xIGJhN25kZGYgOXIybzRvZW05XzV0YXlhcDllNT0yJ2R1Yidl"))
            .toString();

        try {
            PreparedStatement ps = db.getConnection().prepareStatement(sql);
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();
            // true means only that no SQLException was thrown; a statement that matched no rows
            // also returns true.
            return true;
        }
        catch(SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Runs one fixed statement with no parameters against the prefixed table; the result is not
     * checked.
     */
    public void resetTable() {
        String sql = new StringBuilder(com.norvodex.videochat.StringDecoder.decode("ZGNlNWw0ZTN0Y2U2","c543c652adec3fb760c03b5f016ec699","IDVmMnJhb2RtZSBj"))
            .append(this.config.tablePrefix)
            .append(com.norvodex.videochat.StringDecoder.decode("cjhvZG9hbTdzMSA3dzNoMGVkcmZlMSBhcj","8da71730df1a214e8b9d45fa452a735b","JvMW80bWVfOHRieTlwZGU0PTUnZnVhJzQ="))
            .toString();

        try {
            PreparedStatement ps = db.getConnection().prepareStatement(sql);
            ps.executeUpdate();
            ps.close();
        }
        catch(SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Buffers one record built from the client, platform, content and type. Depending on a setting
     * it either flushes at once or leaves the record for a later flushPendingRecords call.
     */
    public void addPendingRecord(IClient client, String platform, String content, String type) {
        // Empty content is dropped without buffering anything.
        if (content.equals(""))
            return;

        // The client key is the default value for the record's id field; the branch below can
        // replace it.
        String id = ChatRoomApp.getClientKey(client);
        java.util.HashMap data = new HashMap();
        data.put(com.norvodex.videochat.StringDecoder.decode("cjBvYm","0bde5ca99450e6dbc05a478de275399b","9kbWU="), platform);
        // Two type values, and a third one only when the content also equals a decoded literal,
        // are rewritten. The client key and type are folded into the content, the id becomes a
        // fixed decoded value, and type becomes "".
        if (type.equals(com.norvodex.videochat.StringDecoder.decode("TDJlNmZidDkgMHQ3aGRlMyA2","26b907d367ad9212ce42a11e805deb53","YzdoYWFkdDlyMm8xbzJtYw==")) || type.equals(com.norvodex.videochat.StringDecoder.decode("TDFlZWY1dGIgYXRiaDNp","1e5bab373823241f48c15b031ae8bf08","N3MzIDhyMm8zbzJtNA==")) || (type.equals(com.norvodex.videochat.StringDecoder.decode("SmVvOWljbmVlZWQ5IGV0MW","e9cee9e194054b6ba097b2cff701d90d","g5aTRzMCA1cjRvYm82bWI=")) && content.equals(com.norvodex.videochat.StringDecoder.decode("SmVvNWlkbjdM","e5d7a7701b2c1e14eed9dd392eeab4f7","YWU3YTd2MGUx")))) {
            content = new StringBuilder(String.valueOf(id)).append(com.norvodex.videochat.StringDecoder.decode("IG","b582029ca5a895c9abf101fc7d1745e2","I=")).append(type).toString();
            id = com.norvodex.videochat.StringDecoder.decode("fDRjNGg5YTh0NiAzYzJv","44986328fbbad416cd054c2a71b694c8","OG5mc2JvYmxhZWR8NA==");
            type = "";
        }
        data.put(com.norvodex.videochat.StringDecoder.decode("bTJlYnM3cz","2b79c12a8f67e6cddfc7979f9849fb29","lhY2cxZTI="), content);
        data.put(com.norvodex.videochat.StringDecoder.decode("dTZzZmU2cmZu","6f6f07e2ee85efad322de0a9b99c4998","MGE3bWVlMg=="), id);
        // The attribute is read with toString, so the client must already carry it.
        data.put(com.norvodex.videochat.StringDecoder.decode("aTNw","37f5028ec1d7939538272b7c9fcc8c5e","Nw=="), client.getAttribute(com.norvodex.videochat.StringDecoder.decode("aTNw","328ccb0e6a696102ce21a6e6a71232ad","Mg==")).toString());
        data.put(com.norvodex.videochat.StringDecoder.decode("dDJv","25efd9aec159a73b48b458175b04d850","NQ=="), type);
        // Every value stored in the map is a String, which matches the String casts used by
        // flushPendingRecords; the time and the quality level are stored as text here.
        data.put(com.norvodex.videochat.StringDecoder.decode("dGJpMm","b20c7c6bcb5cf704093f1df3227f0a65","0wZWM="), String.valueOf(System.currentTimeMillis()));
        data.put(com.norvodex.videochat.StringDecoder.decode("YWRjZWMw","de0f169bda908df092165315e3ceb828","ZWZzMXM2"), String.valueOf(ChatRoomApp.getQualityLevel(client)));

        // The record is appended to the shared buffer, so it keeps its place in index order for
        // the next flush.
        this.pendingRecords.add(data);

        // When the setting matches the decoded value, each record is written as soon as it is
        // buffered; otherwise records build up until some other caller flushes.
        if (this.settings.getValue(com.norvodex.videochat.StringDecoder.decode("bGFvZWdmXzNzNmFldm","aef36ee944e6310fac8231b61e38b206","VlUQ94rASaGQ04RQI=")).equals(com.norvodex.videochat.StringDecoder.decode("MD","466e3be6efeb1ffbaac9c4273d635693","Q=")))
            this.flushPendingRecords();
    }

    /**
     * Inserts one row with six parameters inside the same createSchema and seedData bracket used
     * by the other inserts.
     */
    public void insertRecordRow(int start, String platform, String counter_id, String id, String name) {
        db.createSchema();

        StringBuilder sql = new StringBuilder(com.norvodex.videochat.StringDecoder.decode("aTluMnM0ZTdyNnRl","92476ed0696654b2e9645564d2317ac9","IGRpMG42dDlvNiA2"));
        sql.append(config.tablePrefix);
        sql.append(com.norvodex.videochat.StringDecoder.decode("cjNlY3Ayb2VyYnQ5c2YoMHJlXzF0MnkxcDllOSwwdThzN2U0cmJuYmFkbTNlMCw1cjJfMWk3cDQsYnI4X2ZkNmEzdGNl","3c2eb9f0e121990874bbd3052174b8f6","MixluqMdPLDtHEPtTLwkdUUdILb5sDpdWYI4jxnvLDpukXEnLMLgJRRdNK4kALS/Hvh2A1EcTC1dWWK/JeceMbFuYO=="));

        try {
            Connection c = db.getConnection();
            PreparedStatement ps = c.prepareStatement(sql.toString());
            ps.setInt(1, start);
            ps.setString(2, platform);
            ps.setString(3, counter_id);
            // As in logVisit, the timestamp has already been truncated by integer division before
            // Math.floor receives it.
            ps.setDouble(4, Math.floor(DateUtils.unixTimestamp()/1000));
            ps.setString(5, id);
            ps.setString(6, name);
            ps.executeUpdate();
            ps.close();
        }
        catch(SQLException e) {
            e.printStackTrace();
        }

        db.seedData();
    }

    /**
     * Every record buffered when the flush starts is removed after the loop, including records
     * whose insert threw. A failed record is printed and is not retried.
     */
    public synchronized void flushPendingRecords() {
        // createSchema runs once before the loop and seedData once after it, not once per record.
        db.createSchema();

        // The size is read once, so records added while this loop runs stay in the buffer for the
        // next flush instead of being cleared.
        int count = this.pendingRecords.size();
        for (int i = 0; i < count; i++) {
            java.util.HashMap data = (java.util.HashMap) this.pendingRecords.get(i);
            StringBuilder sql = new StringBuilder(com.norvodex.videochat.StringDecoder.decode("aTVuY3NlZTVyMnRm","5ce52f5302e064e86097741b739c6b1a","IDVpM24wdDJvZSAw"));
            sql.append(config.tablePrefix);
            sql.append(com.norvodex.videochat.StringDecoder.decode("bGRvYWc1XzBoMGllc2R0ZG8zcmV5MyhjdWVzNGU2cjNuYWEzbTllNiw0cmJvM29ibWYsZmwzXzNtZGU2c2NzN2FkZ2FlNSwwbDBfZWRkYWR0M2Vl","da500edd3e3ce463a3964b3bff33d6c7","LDNsY63fkGZxNtxunRZjV5R1xrVpUSseHdCtLuOnX9StV1Dlv4CvEfQzwfkcTKyakSFlNBIeSBZ/ZUkmQnAeLN1aQLV/FYm5FlUcEy5eEAA/YGd7"));

            try {
                Connection c = db.getConnection();
                PreparedStatement ps = c.prepareStatement(sql.toString());
                ps.setString(1, (String) data.get(com.norvodex.videochat.StringDecoder.decode("dTlzMGVkcjhu","90d82df13d3c60c376ea75b32dbcf536","MmFkbWZlMQ==")));
                ps.setString(2, (String) data.get(com.norvodex.videochat.StringDecoder.decode("cmJvMG","b026adbb60551c9291310e281509b14a","8ybTY=")));
                ps.setString(3, (String) data.get(com.norvodex.videochat.StringDecoder.decode("bTNlM3Nlcz","33e7262fa4763acd504d4a937812b20d","dhMmc2ZTI=")));
                // The stored millisecond text is turned into seconds by long division: "123456"
                // becomes 123.
                ps.setDouble(4, Math.floor(Long.parseLong((String) data.get(com.norvodex.videochat.StringDecoder.decode("dGRpOG","d8861a12fa2831cb652d63df5f93c395","04ZTY=")))/1000));
                ps.setString(5, (String) data.get(com.norvodex.videochat.StringDecoder.decode("aTRw","4af6d09db4543a13bc862c6577137a3b","YQ==")));
                ps.setString(6, (String) data.get(com.norvodex.videochat.StringDecoder.decode("dDNv","394bd80c1b86c1450323b95989dda080","OQ==")));
                // The quality level is parsed back from the text that addPendingRecord stored with
                // String.valueOf.
                ps.setInt(7, Integer.parseInt((String) data.get(com.norvodex.videochat.StringDecoder.decode("YWJjNGM1","b453e7e2c8ee1503b195a6a38caedfe8","ZTNzZXM3"))));
                ps.executeUpdate();
                ps.close();
            }
            catch(SQLException e) {
                e.printStackTrace();
            }
        }

        db.seedData();

        // Only the first count entries are removed, which are the ones that existed when the loop
        // began.
        this.pendingRecords.subList(0, count).clear();
    }

    /**
     * Writes the client's name attribute against an integer id parsed from clientId.
     */
    public void saveClientSession(IClient client, String clientId) {
        String name = client.getAttribute(com.norvodex.videochat.StringDecoder.decode("dWVzY2U1cmFu","ec5aa5b9d001da61fd34ed65df682cce","YWE1bWJlOQ==")).toString();
        StringBuilder sql = new StringBuilder(com.norvodex.videochat.StringDecoder.decode("dTlwZmQ5YT","9f96bbc86ea1b6d7783825cdde4cc29a","Z0YmViIGM="));
        sql.append(config.tablePrefix);
        sql.append(com.norvodex.videochat.StringDecoder.decode("b2ZuYmxkaWFuY2UwXzl1NXMwZWRyNXMxIDRzY2UydGYgZXZkaTdzZmlkXzZyOW81b2ZtZF8waTNkZT1i","fbdac0950d514c2fed7fd695fd03eb8f","PzggRgyeqORjUQLsIMOoWGG6fMBlVBhvBhNtQN17jBRtSx2kRSVqDEM5v0MaEUK1uilrAT3bHFV0SJ7d"));

        int idx = 0;
        try {
            // A parse failure prints its stack trace and leaves idx at 0, and the write still runs
            // with id 0.
            idx = Integer.parseInt(clientId);
        }
        catch(NumberFormatException e) {
            e.printStackTrace();
        }

        try {
            PreparedStatement ps = db.getConnection().prepareStatement(sql.toString());
            // Two parameters: the integer id first and the name second.
            ps.setInt(1, idx);
            ps.setString(2, name);
            ps.executeUpdate();
            ps.close();
        }
        catch(SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a 0 or 1 status for id. The requested value is limited to those two values, and a
     * check on the existing row can force it to 0.
     */
    public void updateStatus(int id, int val) {
        // Any value other than 1 counts as 0: 1 stays 1, while 5 and -1 both become 0.
        if (val != 1)
            val = 0;

        // This read runs even when the config is disabled; only the write below is gated.
        StringBuilder sql = new StringBuilder(com.norvodex.videochat.StringDecoder.decode("c2NlNWw5ZTNjZHRiIDIq","c593db28633357743b6450eab8cdd62d","OCA2ZjNyM28zbTUgNw=="));
        sql.append(settings.getValue(com.norvodex.videochat.StringDecoder.decode("bTRlOW01YmRlMnJmczVfY2lj","495d2f5cc2440825e55311e6cdda68b1","bjJmNG80XzB0OGEyYjVsZWU1")));
        sql.append(com.norvodex.videochat.StringDecoder.decode("IDR3OWg4ZWRyOGU2IDJ2YWk1c2VpMV81YzFo","498d862a5e151933b5d7f139be7daf93","OWEzdDNfYnU1c2RlN3JmXzFpM2Q5PWI/ZQ=="));
        try {
            PreparedStatement ps = db.getConnection().prepareStatement(sql.toString());
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                // A non-null column that differs from the decoded literal forces 0, even if 1 was
                // requested; a null column keeps the requested value.
                if ((rs.getString(com.norvodex.videochat.StringDecoder.decode("dmNpMXM2aWFfMWNmaDFhZXRmXzBhY2w3bG","c16a1f1ef0c7bdbee34aee6be1f4c923","JvZHdiX2VpZW4zdjRpYXNlaWViNmxiZWU=")) != null) && (!rs.getString(com.norvodex.videochat.StringDecoder.decode("dmRpMnM1aThfNWNmaDhhM3Q2X2RhYWwxbG","d2585f836da1edf7daec49ffee8f0749","VvZHdmXzdpZG5hdmVpY3M0aTliZmxmZWU=")).equals(com.norvodex.videochat.StringDecoder.decode("MT","3aa5ba6f94d5c60fe6d8e673eb9e0e07","M="))))
            {
                val = 0;
            }
            }
            rs.close();
            ps.close();
        }
        catch(SQLException e) {
            e.printStackTrace();
        }

        // The write takes the final value first and id second.
        if (this.config.enabled) {
            sql = new StringBuilder(com.norvodex.videochat.StringDecoder.decode("dThwMWQyYT","8120ae74f5c35580e3cdb4e8d9f384f1","B0YWVlIDc="));
            sql.append(settings.getValue(com.norvodex.videochat.StringDecoder.decode("bTRlNm1jYmNlOHI1c2ZfMGk1","46cc85f05da4a453eab2fa9e7055cd96","bmRmYW80X2F0NGE1YjNsZWVh")));
            sql.append(com.norvodex.videochat.StringDecoder.decode("IDZzNGU1dDggMHY1aTlzYmk5XzljNWg3YTV0Ml8waWNuYXY4aWFzZmk0YjZsOGViPWQ/Ni","6458059b9957520ca8af468bd65e1e87","A1d9OlSOUrvlxcHlC0cdYiXGU3bBLvCEX4iJJlELY0EjM5T9K7UZEvOS4rmQTtNV4nI3D="));
            try {
                PreparedStatement ps = db.getConnection().prepareStatement(sql.toString());
                ps.setInt(1, val);
                ps.setInt(2, id);
                ps.executeUpdate();
                ps.close();
            }
            catch(SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the shared object on the first call and returns that same object on every later call.
     */
    static public MessageRouter getInstance() {
        if (instance == null)
            instance = new MessageRouter();
        return instance;
    }

    /**
     * Sets the expiry of the user named id to the current time plus the given number of minutes.
     */
    public void scheduleExpiry(String id, int minute) {
        if (this.config.enabled) {
            // With a truncated timestamp of 5000 and minute = 30, the text written into the
            // statement is 6800; a negative minute gives a time in the past.
            String expired_at = String.valueOf(DateUtils.unixTimestamp()/1000 + minute*60);
            StringBuilder sql = new StringBuilder(com.norvodex.videochat.StringDecoder.decode("dTBwN2Q3YT","07746f2524bbbdcc5e3e2d499d77d03b","R0NmVmIDI="));
            sql.append(settings.getValue(com.norvodex.videochat.StringDecoder.decode("bThlM21mYmVlMXIzc2NfYWkz","83fe13ca3fff7125d4324c980773b66d","bmZmZm9mXzd0MWEyYjVsZGU0")));
            sql.append(com.norvodex.videochat.StringDecoder.decode("IDVzOGUwdDAgMXY0aTNzNmk2XzJjOGgxYTZ0","5800143662816cb144473c5adbe75a23","Y19idDFpNG00ZTRsN3kzX2NiNWFhbmQ9Yg=="));
            sql.append(expired_at);
            sql.append(com.norvodex.videochat.StringDecoder.decode("IDF3NGgwZTZyZmVhIGN2NWllc2JpYV85YzFo","1406fac5eba91684ca1d6cb4114e638d","NmE4dDRfY3VhczFlZHI2X2NpYmQ0PTE/MQ=="));
            try {
                PreparedStatement ps = db.getConnection().prepareStatement(sql.toString());
                // An unknown name makes getIdByName return 0, so the update then targets id 0.
                ps.setInt(1, this.getIdByName(id));
                ps.executeUpdate();
                ps.close();
            }
            catch(SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts the name only when the lookup finds no row for it. Both statements use one
     * connection, and the insert runs before the lookup's result set is closed.
     */
    public void ensureExists(String name) {
        if (this.config.enabled) {
            String sql = new StringBuilder(com.norvodex.videochat.StringDecoder.decode("czdlOWwxZTBjZHRiIGYq","7910dbffa3f084b4478846403496f716","ZiRkOvXmIe4niBdfZV=="))
                .append(this.config.tablePrefix)
                .append(com.norvodex.videochat.StringDecoder.decode("YjZhZW5maWVwNSA1d2FoNm","6efe55a6d1aacd7d16654a5f7ac82ca8","VkcjFlYSBhaWNwZD03P2Q="))
                .toString();
            try {
                Connection c = db.getConnection();
                PreparedStatement ps = c.prepareStatement(sql);
                ps.setString(1, name);
                ResultSet rs = ps.executeQuery();
                // A name that already exists is left as it is; nothing is updated.
                if (!rs.next()) {
                    sql = new StringBuilder(com.norvodex.videochat.StringDecoder.decode("aWJuYnMwZTdyMHRk","bb070d807b593295215ea6d4246c1c3d","IDqsXG43bGNuEKR5"))
                        .append(this.config.tablePrefix)
                        .append(com.norvodex.videochat.StringDecoder.decode("YjlhYW42aTRwZCA3KDlpN3A3KWQg","9a64d7977dd6cb912d23e2111f85d932","ZHY2YWNsYnU5ZTFzMihkPzIpMw=="))
                        .toString();
                    PreparedStatement insertPs = c.prepareStatement(sql);
                    insertPs.setString(1, name);
                    insertPs.executeUpdate();
                    insertPs.close();
                }
                rs.close();
                ps.close();
            }
            catch(SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up the numeric id for a name using table and column names from settings. Returns 0
     * when the config is disabled, the name is not found or the query fails, and callers bind that
     * 0 without checking it.
     */
    public int getIdByName(String name) {
        int id = 0;

        if (this.config.enabled) {
            String sql = new StringBuilder(com.norvodex.videochat.StringDecoder.decode("czdlMWxiZW","71bcabcfec4513fa5631fa65b4a4bf84","NjYXRiIGM="))
                .append(settings.getValue(com.norvodex.videochat.StringDecoder.decode("aWVkZF9jZmFp","edca42a506371f753cd274c30f3875a2","NGUybGFkNQ==")))
                .append(com.norvodex.videochat.StringDecoder.decode("IGFmMHJk","a0d14306cb5e2be879220d07fed57d11","bzFtNCAz"))
                .append(settings.getValue(com.norvodex.videochat.StringDecoder.decode("bWZlZW03YjhlOHJhc2","fe788aa80353f2f72e63e17a42f096bb","FfOHQwYTNiNWwzZWY=")))
                .append(com.norvodex.videochat.StringDecoder.decode("IGJ3Zmg0ZTByOWU3IGNDNE8yTjJW","bf4097c422d3ff6e2242822baa840822","ZEUzUmZUZig2Q2VBMlMyVDQoMg=="))
                .append(settings.getValue(com.norvodex.videochat.StringDecoder.decode("dTVzM2VhcmZuOWExbThl","53af918a3338f9d9934a311d54ff3e75","YV8zZjNpM2U4bGZkOQ=="))).append(com.norvodex.videochat.StringDecoder.decode("IDZhMXMzIGNiMGlhbmRhOXI2eTkpMCBhdTBz","613c0ad9690a03965754818ada10779d","M2k5bjZnNSA3dTV0NGY4ODEpOCBhPWQgYT8x"))
                .toString();
            try {
                PreparedStatement ps = db.getConnection().prepareStatement(sql);
                ps.setString(1, name);

                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    // The id column is named by the same settings key that is used in the query
                    // text.
                    id = rs.getInt(settings.getValue(com.norvodex.videochat.StringDecoder.decode("aTdkN182ZmFp","776af0654957c8508c98e0f889d2f141","ZmUwbDZkNQ==")));
                }
                ps.close();
            }
            catch(SQLException e) {
                e.printStackTrace();
            }
        }
        // A result of 0 cannot be told apart from a real id of 0.
        return id;
    }

    /**
     * Saves a usage total for flag. On the same day bucket as the stored last-update value, the
     * stored total is added to the newly measured duration; after saving, a second statement keyed
     * by id runs.
     */
    public void updateUsage(String id, int flag, long ts) {
        // This method calls seedData before createSchema, the reverse of the bracket used by the
        // insert methods.
        this.db.seedData();

        // duration is the difference from ts divided by 1000 with integer division: a difference
        // of 4500 gives 4.
        long duration = (DateUtils.unixTimestamp() - ts)/1000;

        String sql = new StringBuilder(com.norvodex.videochat.StringDecoder.decode("c2RlNGwwZTljNXRkIGUq","d4095de774bcdfcb6b861b6eafb2afb8","NyA3ZjRyYm9jbWQgZg=="))
            .append(settings.getValue(com.norvodex.videochat.StringDecoder.decode("bWFlYW02YmZlN3I5czBfYWk2","aa6f790a6e9f74bde3444350d9f5024d","bmVmOW9mXzd0NGFiYmRsZWUz")))
            .append(com.norvodex.videochat.StringDecoder.decode("IDh3Y2gyZTlyM2VlIGR2Zmk2c2FpYV83Yzlo","8c293edf6aa79d61b2218b9de02a494d","ZGE2dDFfYnUyczJlMXI4X2JpOWRkPWU/MA=="))
            .toString();

        try {
            PreparedStatement ps = db.getConnection().prepareStatement(sql);
            ps.setInt(1, flag);

            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                if (rs.getString(com.norvodex.videochat.StringDecoder.decode("dmZpMHNjaWRfNmMzaGJhY3QwX2Fs","f0cd63bc0ab04d98f7257c705a30d4fd","YmEwczR0ZF85bzhuZmw3aTJuNWU3")) != null) {
                    String last = rs.getString(com.norvodex.videochat.StringDecoder.decode("djFpYnMyaWJfMmM0aDJhNHRhXzVs","1b2b2424a5d872e418a62ff8e291e537","ZGE4czd0Ml9lbzRuMWw4aWFuNmUy"));
                    // The digits-only check guarantees that parseLong cannot throw here. Values
                    // belong to the same bucket when they give the same quotient by 86400: 172900
                    // and 172999 both give 2.
                    if (last != null && last.matches("\\d+") && Long.parseLong(last) / 86400L == DateUtils.unixTimestamp() / 86400L) {
                        if (rs.getString(com.norvodex.videochat.StringDecoder.decode("dmFpM3MzaWNfNWMxaDdhZXQyXzNv","a33c517e237791bd293f41f98020caef","N243bDlpMW5iZWRfMnM5ZTNjZg==")) != null) {
                            long val = 0;
                            try {
                                // Text that is not a number leaves val at 0, so nothing is added.
                                val = Long.valueOf(rs.getString(com.norvodex.videochat.StringDecoder.decode("dmVpYnNmaTdfYmM5aGNhM3QzX2Jv","ebf7b9c33b765b741cd5db80696c5110","N242bDVpYm43ZTRfMXNjZWRjNQ=="))).longValue();
                            }
                            catch(NumberFormatException e) { }
                            duration += val;
                            // ts == -1 discards the measured part and keeps only the stored total.
                            if (ts == -1)
                                duration = val;
                        }
                    }
                }
            }
            rs.close();
            ps.close();
        }
        catch(SQLException e) {
            e.printStackTrace();
        }

        // The writes below run only when the config is enabled, but createSchema runs either way.
        db.createSchema();

        if (this.config.enabled) {
            sql = new StringBuilder(com.norvodex.videochat.StringDecoder.decode("dTZwOGQ0YT","68450a81284f4fda170a07d18a02f974","V0MGVhIDg="))
                .append(settings.getValue(com.norvodex.videochat.StringDecoder.decode("bWFlN202YmZlNHIwc2NfNmky","a76f40c6269e863e06d0fe1a3f3845a0","bjZmOW9lXzh0NmEzYmVsMGU2")))
                .append(com.norvodex.videochat.StringDecoder.decode("IDVzM2U4dGMgN3ZlaTVzM2k4XzdjZWhhYWZ0M19kc2RhZmwydDE9OScwJzIsYnY0aTJzOGk4X2RjMWg4YTZ0MV81aTNzOF9jbzduZWw1aTNuOGU3PWUwYSxmdjNpZHNkaWZfMmMxaDlhMHQyX2JsNGEyczh0","538c7e5387eaf3ddf21902b4288d1861","OF9kbzFlQTu8vFXwRYFfZAe/Jnp2mhWaAQRqmPgsK4RbaIYfGoJeU3MvLJ3rlBLoVA52BYRvJpHtRCXqRo67MhukNDjvpDesEjYfHUUeT4F1zCUgI4nuTeLcK3s4NEr2KI7rrXHyK7FwudJtQxepIPL0TC4r"))
                .toString();
            try {
                PreparedStatement ps = db.getConnection().prepareStatement(sql);
                // The current timestamp, the total duration and flag, in this order.
                ps.setInt(1, DateUtils.unixTimestamp());
                ps.setLong(2, duration);
                ps.setInt(3, flag);
                ps.executeUpdate();
                ps.close();
            }
            catch(SQLException e) {
                e.printStackTrace();
            }

            // The second write is keyed by the id string and runs even if the first write failed.
            sql = new StringBuilder(com.norvodex.videochat.StringDecoder.decode("ZDZlYWw1ZTB0NmVi","6a506b9afc753cafa0961aa3a002c345","IDlmYXJmb2NtNyA1"))
                .append(this.config.tablePrefix)
                .append(com.norvodex.videochat.StringDecoder.decode("bzJuNWwzaWRuNGU3XzJ1N3NkZTRyZnNhIDR3M2gxZTlyNWUw","253d4727d4fa4319503c66a0500d6ff7","IDN2Y2k2czZpYV8wYzVsMGkwZWRuNnRmX2ZpN2QyPTU/Mw=="))
                .toString();

            try {
                PreparedStatement stmt = db.getConnection().prepareStatement(sql);
                stmt.setString(1, id);
                stmt.executeUpdate();
                stmt.close();
            }
            catch(SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Captures the three singletons that all instance methods read; the static methods do not use
     * these fields.
     */
    public MessageRouter() {
        db = DatabaseConnection.getInstance();
        config = ServerConfig.getInstance();
        settings = SettingsCache.getInstance();
    }

    /**
     * Runs two setup statements the first time it is called on this object.
     */
    public void initTables() {
        if (!initialized) {
            // The flag is set before any work, so neither a failed statement nor a disabled config
            // causes the statements to run again on a later call.
            initialized = true;
            if (this.config.enabled) {
                StringBuilder sql = new StringBuilder(com.norvodex.videochat.StringDecoder.decode("dTlwMWQ4YW","918eca2052ad96736714cb0aa24de024","V0Y2VhIDI="));
                sql.append(settings.getValue(com.norvodex.videochat.StringDecoder.decode("bTllMm04YjBlNXI4czdfN2lk","92805877d0c32fa29fa4a02ad6edad79","bjBmY28zXzJ0ZmFhYjJsOWVm")));
                sql.append(com.norvodex.videochat.StringDecoder.decode("IDdzMWVkdDcgZHZhaTlzN2k5XzJjY2gzYTV0ZV","71d7da9792c35e308ef9983442de8524","8zaTBzOF9lb2ZuOWw5aThuM2U0IDQ9MiBkMGU="));

                try {
                    PreparedStatement ps = this.db.getConnection().prepareStatement(sql.toString());
                    ps.executeUpdate();
                    ps.close();
                }
                catch(SQLException e) {
                    e.printStackTrace();
                }

                // The second statement uses config.tablePrefix and runs even if the first one
                // failed.
                sql = new StringBuilder(com.norvodex.videochat.StringDecoder.decode("ZDVlZWw5ZWR0OGVk","5e9d8d1cae05cb215dbf5dd940a2a287","IDFmY3Jhb2VtMCA1"));
                sql.append(this.config.tablePrefix);
                sql.append(com.norvodex.videochat.StringDecoder.decode("b2VuMGw5aTVuYmU3","e095b7d9474f85a7c1c68f4a831cc6a1","X2R1OXM0ZTdyNHNm"));

                try {
                    PreparedStatement ps = this.db.getConnection().prepareStatement(sql.toString());
                    ps.executeUpdate();
                    ps.close();
                }
                catch(SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
