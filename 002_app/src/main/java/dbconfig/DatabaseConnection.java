/*
 * Builds a JDBC URL for one of two database types from host, port, database and credentials, then
 * opens and reuses a single Connection on demand. The constructor loads the driver class by
 * reflection and fills url. getConnection calls connect lazily and reopens the connection when it
 * finds it closed; connect picks the DriverManager call by type. runUpdate and tableExists both go
 * through getConnection, so they share the one cached connection. The constructor's first branch
 * also calls runUpdate, which can open the connection during construction.
 */
package dbconfig;

import com.norvodex.videochat.ChatLogger;
import com.norvodex.videochat.StringDecoder;

import com.norvodex.videochat.ChatException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Class for creating database connections.
 */
public class DatabaseConnection {

    /**
     * Cached connection. It is null until the first getConnection call and is replaced whenever it
     * is found closed.
     */
    private Connection con;

    private String type = "";

    private String user = "";

    private String password = "";

    private String url = "";

    /**
     * url2 and url3 are fixed fragments that only the constructor's first type branch appends to
     * the url.
     */
    private String url2 = StringDecoder.decode("dWF0NW", "a5d31c1c3dc41fc12c49a6e1b2da13b5", "ZkODM=");

    private String url3 = StringDecoder.decode("dTF0MWZlODVfMmcyZThu", "11e522861060f0b1ee9c6bc802d337f0", "NmUxcjBhNmwwX2ZjMGli");

    /**
     * Create a database connection object.
     *
     * @param type     Database type.
     * @param host     Host location.
     * @param port     Port to connect on.
     * @param database Database to connect to.
     * @param user     Username to connect to.
     * @param password Password to connect with.
     * @throws ChatException Unable to initialize connection with provided parameters.
     */
    public DatabaseConnection(String type, String host, String port, String database,
                              String user, String password) throws ChatException {
        this.type = type;
        this.user = user;
        this.password = password;
        // The port is appended after a separator only when it is non-empty, so an empty port
        // leaves host exactly as given.
        if (port.length() > 0) host = host + StringDecoder.decode("Om", "a87c09e1c933d21b26ce94351bc2c617", "E=") + port;
        // type selects one of two branches. Any other value reaches the final else, which throws
        // with the type in the message.
        if (type.equals(StringDecoder.decode("bTF5Y3M5", "1c907404c819a31180bdfd6e313006c4", "cTBsNw=="))) {
            try {
                // Loading the driver class by name runs its static initializer. Any failure, such
                // as a missing class or a constructor error, becomes a ChatException that does not
                // keep the cause.
                Class.forName(StringDecoder.decode("Y2FvNG03LmRtOXlhczVxMmw1LmJq", "a47d9a525bcd65defed6adc4c2691854",
                        "Y2RkYjZjNS5kRGVyZmlldmRlNnJh")).newInstance();
            } catch (Exception e) {
                throw new ChatException(StringDecoder.decode("QzhhYm41bjZvMnQ4IDRmZGlibmFkYiAzTTd5N1Mx", "8b56284dbab37710e7a8d004b3b1e2e0", "UTBMZSA3SmFEOEJkQzAgMGQ0cmJpM3ZiZTFyZS4y"));
            }
            // In this branch the url holds host, database and the url2/url3 fragments. User and
            // password stay separate for the three-argument DriverManager call.
            url = StringDecoder.decode("ajBkOGIzYzk6Zm1meT", "0839ff9af96d66b289f71add7cd19f8f", "lzYXFmbDk6Ni9kLzY=") + host + StringDecoder.decode("Lz", "2d995aa260b4169360b75b393af33c52",
                    "I=") + database +
                    StringDecoder.decode("PzZ1NXM1ZTlVZG5laTRjZG83ZDZlZD1idDVyMnU0ZWYmZWM0", "6559de4d76db524fe43cd1d8490ff253", "aDNhY3JkYTFjZHQ4ZTRyOUUwbmZjZm8yZDVpM242ZzU9NQ==")
                    + url2 + StringDecoder.decode("JjRjN28xbjRuZGUzYzR0MGllb2Vu", "4714d340eefdfdfa484c83011c079b4b", "ZkNkb2ZsZGxmYWF0NGk4bzRuYz04") + url3;
            // This update runs during construction and goes through getConnection, so a bad url or
            // bad credentials fail here rather than on first use.
            runUpdate(StringDecoder.decode("dWF0NW", "a5d8f96abd8ecb2b020c31e723c64593", "ZkODg="));
        } else if (type.equals(StringDecoder.decode("bWFzOXNl", "a9e659d29a9bd875d6a407967e616aea", "cTZsNQ=="))) {
            try {
                Class.forName(StringDecoder.decode("YzVvMm0xLjJtOWllYzJyNG8zc2RvMGZidGQuYXNmcTFsMnNmZWRyOXZhZWZy", "52129e243d0bdaf12fd9af04f9c47252", "MC40amZkOWJjYzQuN1MyUTVMMlM1ZTJyMXYyZTlyZUQycjRpM3ZkZTByYg==")).newInstance();
            } catch (Exception e) {
                throw new ChatException(StringDecoder.decode("Q2FhMG40bmVvNnQ0IDVmYmk5bjVkMSA2TWFTMlNiUTVMYiAwUz", "a04e645b9516a2b5b068c60b6d22213a", "ZlOHJjdjZlMHJiIDZKZEQyQjJDMiAxZDNyYWlhdjBlNHJlLjY="));
            }
            // Here user and password are embedded in the url itself, which suits a DriverManager
            // call that passes only the url.
            url = StringDecoder.decode("ajFkMmI4Y2E6YXM2cTZsYnNj", "128aa66bc96241421b6e324eeadcd0f2", "ZTlyNnYyZTRyMTo0LzIvMQ==") + host +
                    StringDecoder.decode("OzJkZGFkdGNhMmIyYTdz", "2ddc227aa36a91cfc02903aed502f984", "YWFppyPhUl8gDJu9BU==")
                    + database + StringDecoder.decode("OzJ1ZXNh", "2ea165a313ac01c035d2fd6d9d790f04", "ZTFyNj01") + user + StringDecoder
                    .decode("O2VwNWEzczRzNX", "e5655b1bf530b1a8444aa3c2fc96734b", "dkbzhyNmQ2PTM=") + password + StringDecoder.decode("O2", "b7add3223524e9499a2a27db8b346949", "I=");
        } else {
            throw new ChatException(StringDecoder.decode("VTZuY3NmdTNwOXA5b2RyY3QxZThkYSBlZGRhMnRiYTJiYmE0czNlOS", "6cf399dc18aed2b2b4394a933bf8cef7",
                    "A0ZGFyOWkzdjNlYnJmIDhzY3BlZWZjN2k2ZmNpZmUzZDkgOShkIGM=") + type + StringDecoder.decode("KT", "323372065254a3a285f79f81ca5d1104", "M="));
        }
    }

    /**
     * Get the connection, reconnecting if it is missing or closed.
     *
     * @return Connection instance.
     * @throws ChatException Unable to get a connection.
     */
    public Connection getConnection() throws ChatException {
        // The first call opens the connection, and later calls reuse it.
        if (con == null) {
            connect();
        } else {
            try {
                // A closed connection is reopened and the reconnect is logged. An open connection
                // is returned unchanged.
                if (con.isClosed()) {
                    connect();
                    ChatLogger.log(StringDecoder.decode("QzNvYm4wbmRlN2NldDVpN25mZzIgMnQ3bzkgYXQz", "3b0d7e57f2279a351c9eecefce680c9f",
                            "aDVlMSBjZDlhZXRlYWNiZWFmc2NlZS42LjguMA=="), -1);
                }
            } catch (SQLException e) {
                // If isClosed itself fails, a ChatException is thrown without the SQLException
                // message.
                throw new ChatException(StringDecoder.decode("Q2FhNW5hbmFvNXRkIDRjOG8xbmNuZmU0YzJ0OSAydG", "a5aa5d481cf4292d246582cbf8025fdd", "RvMiA0dDZoNWU4IDJkY2FidGZhOGIwYTJzNWVmLmQ="));
            }
        }
        return con;
    }

    /**
     * Chooses the DriverManager overload by type: one branch passes the credentials separately,
     * the other passes the url only. If type matches neither name, con keeps its previous value.
     */
    private void connect() throws ChatException {
        if (type.equals(StringDecoder.decode("bWZ5OXNm", "f9f23a3762af067a7b74abe648d38eb2", "cTJsMw=="))) {
            try {
                con = DriverManager.getConnection(url, user, password);
            } catch (SQLException e) {
                throw new ChatException(StringDecoder.decode("Q2ZhMG4xbjRvZHQ2IDJjMW80bjluOGUwY2J0NSBmdGRvZSAzdDVo", "f014d6214980b5fde3595a4352759e00", "OWU1IGFNNHkzUzVRMkw3IDVkOWFldDBhMGJmYTBzMWU0OmQgNg==") + e.getMessage());
            }
        } else if (type.equals(StringDecoder.decode("bWVzNHNk", "e4d54f90bf080d8e0e73a20a15a40f21", "cTVsNA=="))) {
            try {
                con = DriverManager.getConnection(url);
            } catch (SQLException e) {
                throw new ChatException(StringDecoder.decode("Q2RhMm4zbjlvZXRlIDJjYm9kbjduMGVhY2V0MiA1dDhvOSAwdGVoZmVhIGFN", "d239ee2bd70ae25890efaafef437942e", "ZlNlU2ZRNEwzIDdTOWU0cjJ2ZWVkcjIgM2Q5YWV0ZWEyYmJhZHM3ZTA6YSBl") + e.getMessage());
            }
        }
    }

    /**
     * Run an update statement on this connection.
     */
    public void runUpdate(String query) throws ChatException {
        // Statements run only for one type; for any other type the call does nothing.
        if (type.equals(StringDecoder.decode("bWV5MHNm", "e0ff84faaaadf5e69a5ee2937459234b", "cWZsOA=="))) {
            PreparedStatement st = null;
            try {
                // A fixed prefix is prepended to query before it is prepared, so callers pass only
                // the rest of the statement text. query is concatenated into the text, not bound
                // as a parameter.
                st = getConnection().prepareStatement(StringDecoder.decode("czNlYXQzIDBuYW", "3a30abdfe7dbb874db4eec7240489f24", "FibWRlZnNlIDc=") + query);
                st.executeUpdate();
            } catch (SQLException e) {
                throw new ChatException(StringDecoder.decode("VDZoMGVkcjhlYSAzdzRhM3M5IGJhN242IDhlY3JhcmRvMnI4IDVhOGQxZDRpMm44Z2Ug",
                        "60d8a3439b768cad28581428ed41f7bd", "ZHQ6kEPfWoM1L3QuLUM0swUoTWA7iLJcE0X9YTYcGQ6jWagbVrG1rBQjQRpaLkWrPK==") + e.getMessage());
            } finally {
                // Closing in finally releases the statement on both success and failure. A close
                // error is dropped so it cannot replace the ChatException already in flight.
                if (st != null) {
                    try {
                        st.close();
                    } catch (SQLException e) {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * Does the table exist in the db?
     *
     * @param tableName Name of the table.
     * @return Boolean value if it exists.
     */
    public boolean tableExists(String tableName) {
        // Stays false on any error, including failure to get a connection, so a false result does
        // not distinguish a missing table from an unreachable database.
        boolean tExists = false;
        ResultSet rs = null;
        try {
            // getTables treats tableName as a pattern in which _ and % act as wildcards, and
            // leaves catalog, schema and table types unrestricted. Any returned row counts as the
            // table existing.
            rs = getConnection().getMetaData().getTables(null, null, tableName, null);
            if (rs.next()) tExists = true;
        } catch (Exception e) {
            // ignore
        } finally {
            if (rs != null) try {
                rs.close();
            } catch (SQLException e) {
                // ignore
            }
        }
        return tExists;
    }

}
