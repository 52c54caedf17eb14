/*
 * Opens and keeps one JDBC connection for the chat database, shared through getInstance. The
 * constructor reads ChatConfig once, loads the MySQL or SQL Server driver and builds jdbcUrl. Each
 * getConnection call goes through ensureConnected, which opens the connection on first use or
 * after it has been closed, choosing the login path by dbType. After a MySQL connect, setNames
 * sets the session character set.
 */
package chat;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

// Utility class to manage the database connection, used as a singleton

public class DbConnection {
	private static DbConnection instance = null;
	private ChatConfig config = null;
	public Connection connection = null;
	public String jdbcUrl = "";
	private String charset = "utf8";
	private String collation = "utf8_general_ci";
		
	public void useLatin1Charset() {
		setNames("latin1");
	}
	
	public void useUtf8Charset() {
		setNames("utf8");
	}
	
	public void close() {
		try {
			if (this.connection != null) {
				this.connection.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static DbConnection getInstance() {
		if (instance == null) {
			instance = new DbConnection();
		}
		return instance;
	}
	
	// Fetch the connection instance, if not connected attempt to reconnect
	public Connection getConnection() {
		ensureConnected();
		return this.connection;
	}
	
	public void connectWithUrl() {
		try {
			this.connection = DriverManager.getConnection(this.jdbcUrl);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// In ensureConnected this path serves only mssql, and for mssql setNames does nothing.
		setNames(this.charset);
	}
	
	private void connectWithCredentials() {
		try {
			this.connection = DriverManager.getConnection(this.jdbcUrl,this.config.dbUser,this.config.dbPass);
		} catch (SQLException e) {
			// Returning here keeps setNames from running on a connection that was never opened.
			e.printStackTrace();
			return;
		}
		setNames(this.charset);
	}
	
	// Make sure we're connected so we can get a database connection
	public void ensureConnected() {
		// With the database turned off nothing is opened, so getConnection returns the current
		// connection, which is null if none was ever made.
		if (!this.config.dbEnabled) { return; }
		if (this.connection == null) {
			// mysql passes the user and password separately, while mssql carries them inside
			// jdbcUrl; any other dbType leaves the connection unopened.
			if (this.config.dbType.equals("mysql")) {
				connectWithCredentials();
			}
			if (this.config.dbType.equals("mssql")) {
				connectWithUrl();
			}
		} else {
			try {
				if (this.connection.isClosed()) {
					if (this.config.dbType.equals("mysql")) {
						connectWithCredentials();
					}
					if (this.config.dbType.equals("mssql")) {
						connectWithUrl();
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	// Loads the JDBC driver and builds the connection URL
	public DbConnection() {
		// Config values are read only here, so the URL reflects whatever settings were loaded
		// before the first getInstance call; a dbType other than mysql or mssql leaves jdbcUrl
		// empty.
		this.config = ChatConfig.getInstance();
		if (this.config.dbType.equals("mysql")) {
			try {
				Class.forName("com.mysql.jdbc.Driver").newInstance();
		        if (this.config.dbPort.trim().length()==0) {
		        	this.jdbcUrl = "jdbc:mysql://" + this.config.dbHost + "/" + this.config.dbName + "?useUnicode=true&characterEncoding=" + this.charset + "&connectionCollation=" + this.collation;
		        } else {
		        	this.jdbcUrl = "jdbc:mysql://" + this.config.dbHost + ":" + this.config.dbPort + "/" + this.config.dbName + "?useUnicode=true&characterEncoding=" + this.charset + "&connectionCollation=" + this.collation;
		        }
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		if (this.config.dbType.equals("mssql")) {
			try {
				Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance();
				if (this.config.dbType.equals("mssql")) {
					if (this.config.dbPort.trim().length()==0) {
						// For SQL Server the user and password go into the URL itself, which
						// connectWithUrl passes on its own to DriverManager.
						this.jdbcUrl = "jdbc:sqlserver://" + this.config.dbHost + ";databasename=" + this.config.dbName + ";user=" + this.config.dbUser + ";password=" + this.config.dbPass + ";";
					} else {
						this.jdbcUrl = "jdbc:sqlserver://" + this.config.dbHost + ":" + this.config.dbPort + ";databasename=" + this.config.dbName + ";user=" + this.config.dbUser + ";password=" + this.config.dbPass + ";";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	// Set the character set of a MySQL connection
	private void setNames(String charset) {
		if (this.config.dbType.equals("mysql")) {
			PreparedStatement ps = null;
			try {
				// The charset is placed straight into the statement text; the callers in this
				// class pass only utf8 or latin1.
				ps = this.connection.prepareStatement("set names " + charset);
				ps.executeUpdate();
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (ps != null) {
					try {
						ps.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
}
