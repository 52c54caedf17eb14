/*
 * Singleton JDBC connection for MySQL or SQL Server, configured from ChatConfig. The constructor
 * loads the driver and builds the URL once. ensureConnected, which getConnection calls, opens or
 * reopens the single shared connection. For MySQL, user and password are passed separately; for
 * SQL Server they are embedded in the URL. Each new MySQL connection is switched to the configured
 * charset with SET NAMES. Errors are printed and swallowed, so callers can receive a null
 * connection.
 */
package app.chat3;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DatabaseConnection {

    private static DatabaseConnection instance = null;
    private ChatConfig config = null;
    public Connection connection = null;
    public String url = "";
    private String charset = "utf8";
    private String collation = "utf8_general_ci";

    public DatabaseConnection() {
        config = ChatConfig.getInstance();

        // MySQL driver and URL
        if (config.dbType.equals("mysql")) {
            try {
                Class.forName("com.mysql.jdbc.Driver").newInstance();
                if (config.dbPort.trim().length() == 0) {
                    url = "jdbc:mysql://" + config.dbHost + "/" + config.dbName + "?useUnicode=true&characterEncoding=" + charset + "&connectionCollation="
                            + collation;
                } else
                    url = "jdbc:mysql://" + config.dbHost + ":" + config.dbPort + "/" + config.dbName + "?useUnicode=true&characterEncoding=" + charset
                            + "&connectionCollation=" + collation;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Microsoft SQL Server driver and URL
        if (config.dbType.equals("mssql")) {
            try {
                Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance();
                if (config.dbType.equals("mssql")) {
                    if (config.dbPort.trim().length() == 0) {
                        // The SQL Server URL carries database, user and password as
                        // semicolon-separated properties, which is why openConnection passes no
                        // separate credentials.
                        url = "jdbc:sqlserver://" + config.dbHost + ";" + "databasename=" + config.dbName + ";user=" + config.dbUser + ";" + "password="
                                + config.dbPassword + ";";
                    } else {
                        url = "jdbc:sqlserver://" + config.dbHost + ":" + config.dbPort + ";" + "databasename=" + config.dbName + ";user=" + config.dbUser
                                + ";" + "password=" + config.dbPassword + ";";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the database is disabled, when dbType is neither mysql nor mssql, or when
     * opening failed.
     */
    public Connection getConnection() {
        ensureConnected();
        return connection;
    }

    /**
     * Used for SQL Server. setCharset runs even if opening failed, but it acts only for mysql.
     */
    public void openConnection() {
        try {
            connection = DriverManager.getConnection(url);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        setCharset(charset);
    }

    private void openConnectionWithCredentials() {
        try {
            connection = DriverManager.getConnection(url, config.dbUser, config.dbPassword);
            setCharset(charset);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a connection when none exists and replaces one that reports closed. Because close()
     * leaves the field set, the next call after close() reopens.
     */
    public void ensureConnected() {
        if (!config.enabled) {
            return;
        }

        if (connection == null) {
            if (config.dbType.equals("mysql"))
                openConnectionWithCredentials();
            if (config.dbType.equals("mssql"))
                openConnection();
            return;
        }
        try {
            if (connection.isClosed()) {
                if (config.dbType.equals("mysql"))
                    openConnectionWithCredentials();
                if (config.dbType.equals("mssql"))
                    openConnection();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends SET NAMES to the current connection for MySQL only; other database types are left
     * unchanged.
     */
    private void setCharset(String charset) {
        if (config.dbType.equals("mysql")) {
            try (PreparedStatement statement = connection.prepareStatement("set names " + charset)) {
                statement.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Switches the session character set of the current MySQL connection; a connection reopened
     * later gets utf8 again.
     */
    public void useLatin1() {
        setCharset("latin1");
    }

    public void useUtf8() {
        setCharset("utf8");
    }

    public void close() {
        try {
            if (connection != null)
                connection.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static DatabaseConnection getInstance() {
        if (instance == null) {
            instance = new DatabaseConnection();
        }
        return instance;
    }
}
