/*
 * Builds a JDBC URL once from the shared AppConfig database settings and then keeps one shared
 * Connection, which is opened on demand and reopened when it is found closed. Callers use
 * getInstance and getConnection, which goes through ensureConnected to pick the connect method for
 * the database type; for MySQL each new connection is then switched to the utf8 character set.
 */
package com.norvodex.videochat;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Connect to database.
 */
public class DatabaseConnection {
	/**
	 * Configuration object
	 */
	private AppConfig config = null;
	/**
	 * Database connection
	 */
	public Connection connection = null;
	/**
	 * JDBC URL
	 */
	public String jdbcUrl = "";
	private String charset = "utf8";
	private String collation = "utf8_general_ci";
	private static DatabaseConnection instance = null;

	public DatabaseConnection() {
		config = AppConfig.getInstance();
		if (config.dbType.equals("mysql")) {
			try {
				Class.forName("com.mysql.jdbc.Driver").newInstance();
				if (config.dbPort.trim().length() == 0)
					jdbcUrl = "jdbc:mysql://" + config.dbHost + "/" + config.dbName
							+ "?useUnicode=true&characterEncoding=" + charset + "&connectionCollation=" + collation;
				else
					jdbcUrl = "jdbc:mysql://" + config.dbHost + ":" + config.dbPort + "/" + config.dbName
							+ "?useUnicode=true&characterEncoding=" + charset + "&connectionCollation=" + collation;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (config.dbType.equals("mssql")) {
			try {
				Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance();
				// This URL carries the user and password itself, which is why connectWithUrl
				// passes no credentials.
				if (config.dbType.equals("mssql")) {
					if (config.dbPort.trim().length() == 0)
						
						jdbcUrl = "jdbc:sqlserver://" + config.dbHost + ";databasename=" + config.dbName + ";user="
								+ config.dbUser + ";password=" + config.dbPassword + ";";
					else
						jdbcUrl = "jdbc:sqlserver://" + config.dbHost + ":" + config.dbPort + ";databasename="
								+ config.dbName + ";user=" + config.dbUser + ";password=" + config.dbPassword + ";";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Set names for MySQL database.
	 * 
	 * @param charsets
	 *            character set to use
	 */
	private void setNames(String charsets) {
		// Only MySQL sends set names; for SQL Server this and both public wrappers do nothing.
		if (config.dbType.equals("mysql")) {
			try {
				String queryStr = "set names " + charsets;
				PreparedStatement ps = connection.prepareStatement(queryStr);
				ps.executeUpdate();
				ps.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public void useLatin1() {
		setNames("latin1");
	}

	public void useUtf8() {
		setNames("utf8");
	}

	/**
	 * Close database connection.
	 */
	public void closeConnection() {
		try {
			if (connection != null)
				connection.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static DatabaseConnection getInstance() {
		if (instance == null)
			instance = new DatabaseConnection();
		return instance;
	}

	/**
	 * Open database connection.
	 */
	public Connection getConnection() {
		// Can return null when the database is disabled, the type is unknown or connecting failed.
		this.ensureConnected();
		return connection;
	}

	public void connectWithUrl() {

		try {
			connection = DriverManager.getConnection(jdbcUrl);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		setNames(charset);

	}

	private void connectWithCredentials() {
		try {
			connection = DriverManager.getConnection(jdbcUrl, config.dbUser, config.dbPassword);
		} catch (SQLException e) {
			e.printStackTrace();
			// Skips setNames so it does not run on the previous null or closed connection.
			return;
		}
		setNames(charset);
	}

	/**
	 * Does nothing while dbEnabled is false; otherwise an open connection is reused and only a
	 * missing or closed one is replaced.
	 */
	public void ensureConnected() {
		if (config.dbEnabled) {
			if (connection == null) {
				if (config.dbType.equals("mysql"))
					connectWithCredentials();
				if (config.dbType.equals("mssql"))
					connectWithUrl();
			} else {
				try {
					if (connection.isClosed()) {
						if (config.dbType.equals("mysql"))
							connectWithCredentials();
						if (config.dbType.equals("mssql"))
							connectWithUrl();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
}
