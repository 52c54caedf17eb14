/*
 * Builds a JDBC connection URL from the shared XmlConfig settings, opens the connection lazily on
 * demand and runs single statements on it. The constructor tests config.type, loads a driver class
 * by reflection for one of two type values and assembles url from host, port and, when given,
 * database. ensureConnected later uses the same kind of type test to choose between connect and
 * connectWithCredentials. Each successful connect passes tableName to executeUpdate. XmlConfig has
 * to be loaded before the first getInstance call, because the constructor reads its fields only
 * once.
 */
package app.chat4;

import com.norvodex.videochat.StringDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Sets up the database connection, and issues update queries.
 */
public class DatabaseConnector {
    /**
     * Holds the one instance that getInstance hands out; it is created on the first call.
     */
    private static DatabaseConnector instance = null;
    private XmlConfig config = null;
    /**
     * Stays null until a connect succeeds, and stays null for good while config.enabled is false.
     */
    public Connection connection = null;
    /**
     * Set only inside the constructor's branches; it stays empty if no type test passes or if
     * loading the driver throws.
     */
    public String url = "";
    /**
     * Spliced into url between fixed fragments, and passed to executeUpdate after each successful
     * connect as the suffix of the statement.
     */
    private String tableName = StringDecoder.decode("dWF0NW", "a5acd39d147f5f92cf9e759e3d76d6ed", "ZhOGM=");
    private String schemaName = StringDecoder.decode("dWF0OWZhOGVfOWcxZTBu", "a9ae91030aeb7883f782ff44536b2b79", "M2UwcmFhZWxiXzdjOGk4");

    /**
     * Most config values are copied into url here, so later changes to host, port or database have
     * no effect; type, enabled, user and password are read again at call time.
     */
    public DatabaseConnector() {
        this.config = XmlConfig.getInstance();

        // Loading the driver class lets DriverManager find it; any exception is printed and url
        // keeps its empty value.
        if (this.config.type.equals(StringDecoder.decode("bTZ5OXMx", "6917f05794fedbb6a4b1a194ef04e24d", "cTdsZg=="))) {
            try {
                Class.forName(StringDecoder.decode("Y2FvMG0zLjltY3kzczRxZGwxLmNq", "a039c34d1c885f7c7567ca1925f76a53", "OGQ4YjVjZi43RGNyN2k1djZlN3Jj")).newInstance();
                // A blank or whitespace-only database name selects the form without a database
                // segment; otherwise the database goes between the host and port fragments.
                if (this.config.database.trim().length() == 0) {
                    this.url = StringDecoder.decode("amNkNWIyY2I6NW02eW", "c52b56ca049304446fa2e59a9f207178", "NzYXEwbDQ6OS8zLzA=") + this.config.host + StringDecoder.decode("Lz", "78ba2375758b82f4adfb292819db2710", "c=") + this.config.port + StringDecoder.decode("Pzl1NXM4ZWVVOG5iaTJjM28yZGZlNj1ldDZyNXVlZTEmMWNk", "958e8b232f6e65e11d41322a4c4e7046", "aDRhMXIzYTJjMnRhZTRyY0U0bmVjN28wZDRpNm45ZzU9OA==") + this.tableName + StringDecoder.decode("JjZjZG82bjNuZGVjY2Z0ZGk3bzFu", "6d63dcfd7148a06648b34a73018f71d8", "NEM4b2FsMGw2YTZ0NGk4b2JuMz00") + this.schemaName;
                } else {
                    this.url = StringDecoder.decode("ajlkZmIxYzA6M203eW", "9f1037ba858a11b608e7926591c09503", "JzYXE4bDU6OC9hLzE=") + this.config.host + StringDecoder.decode("Oj", "969345483ef409adbfe7becb835c8964", "k=") + this.config.database + StringDecoder.decode("L2", "df9fd75dfe3fffe390cb1ab681e86f59", "Q=") + this.config.port + StringDecoder.decode("P2N1YXM4ZTNVNW5laTVjNW9jZGVlZT1mdDJyOHUyZWMmOWM1", "ca835e55ceef282c95c60cffa3693546", "aGNhNnIwYWNjZnRmZWFyM0U2bjljM281ZDRpNm5jZ2E9OA==") + this.tableName + StringDecoder.decode("JjBjZm8wbjRuYmU1Y2R0M2kzbzRu", "0f04b5d33412d504b857d1a0a6da3d65", "MUMyb2RsNWwwYTR0Ymk4bzVuNz1k") + this.schemaName;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The inner type test repeats this check, so url is set only when both tests pass.
        if (this.config.type.equals(StringDecoder.decode("bTlzN3M1", "9757bcb79b38e4982425a31a57a63ee4", "cTdsYg=="))) {
            try {
                Class.forName(StringDecoder.decode("YzBvNG02LjVtM2kxYzlyMG9lczFvZGY3dGYuZnM3cTdsMnNkZWVyZHZiZWZy", "04653190e1d7ff772dedbf13f9f55a8e", "MS4zamZkOWJmYzUuNVNhUThMZVMwZTRyNnY1ZTNyMUQ5cjBpZXYxZWRyNw==")).newInstance();

                if (this.config.type.equals(StringDecoder.decode("bWZzN3M4", "f789e54f3dfcb3c6c0cada5c7c2b7d1a", "cTlsZQ=="))) {
                    // Here the database is compared with equals("") and is not trimmed, so a
                    // whitespace-only value takes the else form, unlike in the first branch; user
                    // and password are embedded in url in both forms.
                    if (this.config.database.equals("")) {
                        this.url = StringDecoder.decode("amJuQ5LrWsJ3P9AkbZcoSZMp", "bcfc0763e13859281a69032c002f2656", "ZTqwPNKrAIJkKzj2UhOrHf==") + this.config.host + StringDecoder.decode("OzNkNWEwdDNhZmIxYTBz", "35d0df8be161257cfef693fd45a7c49b", "ZGFbyffjMT8rOUZ1Cl==") + this.config.port + StringDecoder.decode("OzB1MXMz", "0127a5dc3e73b8f2cbfa827992dd306b", "ZWRyYT02") + this.config.user + StringDecoder.decode("O2ZwNWFjczJzYn", "f5e4d66b2aee240db99c72e015102b6a", "dmbzByNWQ5PTU=") + this.config.password + StringDecoder.decode("Oz", "79ee30fda24c0564c599ed0fab05a39a", "c=");
                    } else {
                        this.url = StringDecoder.decode("amOuSkZtPym6GZK5xUlaAxS5", "cbee7f8dbdec61cca7a1bd365f316b57", "ZTEhFYC7WKOoVQu5L3AfRJ==") + this.config.host + StringDecoder.decode("Oj", "7fd762fa6f8728bea4020063d0999d5b", "c=") + this.config.database + StringDecoder.decode("O2MkWNL5yQWdH0B9NUTy", "d5e5b07da5ba959bb42d91290b5eebe8", "Y2W1liXqHR9oGMV3ZS==")  + this.config.port + StringDecoder.decode("O2V1NXNm", "e5070ae8499e92ca89bcddfcb5577920", "ZTByZT0y")  + this.config.user + StringDecoder.decode("O2JwZWFkczRzYX", "be3c01e4fe6d9a6bec6e44ebdb9420e1", "cwb2VyNWRjPTE=") + this.config.password + StringDecoder.decode("Oz", "6f64910297f39e216242d4d1a4b60045", "Y=");
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when config.enabled is false or when opening failed, because errors are only
     * printed.
     */
    public Connection getConnection() {
        this.ensureConnected();
        return this.connection;
    }

    /**
     * Passes only url, so any credentials must be carried inside it; on SQLException the field
     * keeps its previous value, null or a closed connection.
     */
    public void connect() {
        try {
            this.connection = DriverManager.getConnection(this.url);
            executeUpdate(this.tableName);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads user and password from config at call time and passes them apart from url.
     */
    private void connectWithCredentials() {
        try {
            this.connection = DriverManager.getConnection(this.url, this.config.user, this.config.password);
            executeUpdate(this.tableName);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null connection is opened by whichever method matches config.type; an existing one is
     * reopened only when isClosed returns true, for example after closeConnection.
     */
    public void ensureConnected() {
        if (!this.config.enabled)
            return;

        if (this.connection == null) {
            if (this.config.type.equals(StringDecoder.decode("bTB5NnNh", "06accb6648232dc1692daa4809d4fddc", "cWNsYw=="))) {
                this.connectWithCredentials();
            }

            if (this.config.type.equals(StringDecoder.decode("bTdzMHNl", "70e4960ae74e2d8fdde3d0bb8124cc52", "cTRsOQ=="))) {
                this.connect();
            }

            // Returning here skips the isClosed check on a connection that was just created.
            return;
        }

        try {
            if (this.connection.isClosed()) {
                if (this.config.type.equals(StringDecoder.decode("bTd5ZnM3", "7f7f6b6f68dd494148971f5b64b2ed00", "cWZsNg=="))) {
                    this.connectWithCredentials();
                }

                if (this.config.type.equals(StringDecoder.decode("bTFzN3My", "172bd015c6e5f6c2e9664d37c5364b36", "cWJsZA=="))) {
                    this.connect();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The connection must already be open; a null connection causes a NullPointerException, which
     * is not caught here. A fixed fragment is put in front of querySQL, and the result runs only
     * when config.type matches.
     */
    private void executeUpdate(String querySQL) {
        if (this.config.type.equals(StringDecoder.decode("bWF5NHM3", "a47152217936208293ed6c4fcc7a4751", "cTFsNQ=="))) {
            try {
                PreparedStatement ps = this.connection.prepareStatement(StringDecoder.decode("czNlNHRmIGVuMW", "34fe1ff3bd36efd6f4dcdb06db3c0b18", "FmbWZlM3NiIGQ=") + querySQL);
                ps.executeUpdate();
                ps.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs an open connection, so call getConnection or ensureConnected first.
     */
    public void initTables() {
        executeUpdate(StringDecoder.decode("bDFhNXQz", "15375356bc424c6ea8e9f1e988f75288", "aTduNTEz"));
    }

    /**
     * Has the same precondition as initTables: the connection must already be open.
     */
    public void clearTables() {
        executeUpdate(StringDecoder.decode("dWN0OG", "c8675a5f3e8edd177f0faa483b7e2723", "Y2ODc="));
    }

    /**
     * The field stays set after closing, so a later ensureConnected sees isClosed and reopens the
     * connection.
     */
    public void closeConnection() {
        try {
            if (this.connection != null)
                this.connection.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets singleton instance of the DatabaseConnector object.
     * @return Singleton instance of DatabaseConnector
     */
    public static DatabaseConnector getInstance() {
        // The first call builds the connector, which reads XmlConfig as it stands at that moment.
        if (instance == null) {
            instance = new DatabaseConnector();
        }

        return instance;
    }
}
