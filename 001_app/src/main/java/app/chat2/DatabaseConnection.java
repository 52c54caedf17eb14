/*
 * Holds one shared JDBC connection for MySQL or SQL Server, chosen by dbType from ServerConfig.
 * The constructor loads the driver and builds the URL once. getConnection opens the connection on
 * first use and again whenever it has been closed, and does nothing while enableDb is false. For
 * MySQL each new connection is sent a set names statement with the current charset.
 */
package app.chat2;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DatabaseConnection{
	
	private static DatabaseConnection instance = null;
	
	private ServerConfig config = null;
	public Connection connection = null;
	
	public String url = "";
	private String charset = "utf8";
	private String collation = "utf8_general_ci";

	/**
	 * synchronized keeps two threads from creating two instances; the constructor reads
	 * ServerConfig, which must already be parsed before the first call.
	 */
	public static synchronized DatabaseConnection getInstance(){
		if (instance == null){
			instance = new DatabaseConnection();
		}
		return instance;		
	}
	
	public Connection getConnection(){
		ensureConnected();
		// May return null when the database is disabled or the connect attempt failed, because
		// errors are only printed.
		return connection; 
	}
	
	public void useUtf8(){
		// Needs an open connection for MySQL, so call it after getConnection; the charset field is
		// not changed, so a later reconnect sends utf8 again.
		setCharset("utf8");
	}
	
	public void useLatin1(){
		setCharset("latin1");
	}
	
	public void connectMssql(){
		try {			
			// The SQL Server URL already carries the user and password, so no credentials are
			// passed here.
			connection = DriverManager.getConnection(this.url);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		this.setCharset(this.charset);
	}
	
	private void connectMysql(){
		try {			
			connection = DriverManager.getConnection(this.url, config.dbUser, config.dbPassword);
		} catch (SQLException e) {
			e.printStackTrace();
			// Returning here skips set names when no connection was made.
			return;
		}
		this.setCharset(this.charset);
	}
	
	public void ensureConnected(){
		if (config.enableDb){
			if (this.connection == null){
				if (config.dbType.equals("mysql")){
					this.connectMysql();
				}
				if (config.dbType.equals("mssql")){
					this.connectMssql();
				}
			}else{
				try {
					// A connection left closed by close() is reopened here on the next
					// getConnection.
					if (this.connection.isClosed()){
						if (config.dbType.equals("mysql")){
							this.connectMysql();
						}
						if (config.dbType.equals("mssql")){
							this.connectMssql();
						}
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void close(){
		try {
			if (connection != null) connection.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public DatabaseConnection(){
		this.config = ServerConfig.getInstance();
		if (this.config.dbType.equals("mysql")){
			try {
				Class.forName("com.mysql.jdbc.Driver").newInstance ();
				
				// A blank port leaves the host alone, so the driver falls back to its default
				// port.
				if (this.config.dbPort.trim().length() == 0){
					this.url = "jdbc:mysql://"+this.config.dbHost+"/"+this.config.dbName+"?useUnicode=true&characterEncoding="+charset+"&connectionCollation="+this.collation;
				} else{
					this.url = "jdbc:mysql://"+this.config.dbHost+":"+this.config.dbPort+"/"+this.config.dbName+"?useUnicode=true&characterEncoding="+charset+"&connectionCollation="+this.collation;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (this.config.dbType.equals("mssql")){
			try {
				Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance ();
				if (this.config.dbType.equals("mssql")){
					if (this.config.dbPort.trim().length() == 0){
						this.url = "jdbc:sqlserver://"+this.config.dbHost+";databasename="+this.config.dbName+";user="+this.config.dbUser+";password="+this.config.dbPassword+";";
					}else{
						this.url = "jdbc:sqlserver://"+this.config.dbHost+":"+this.config.dbPort+";databasename="+this.config.dbName+";user="+this.config.dbUser+";password="+this.config.dbPassword+";";						
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
	}
	
	private void setCharset(String charset){
		if (this.config.dbType.equals("mysql")){
			PreparedStatement ps;
			try {
				// The charset is joined into the statement text because set names takes no bind
				// parameter.
				ps = connection.prepareStatement("set names "+charset);
				ps.executeUpdate();
				ps.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
}
