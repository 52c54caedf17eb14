/*
 * Builds a JDBC URL for MySQL or SQL Server from the shared ServerConfig and keeps one connection
 * in a process-wide instance. getConnection calls ensureConnected, which opens the connection on
 * first use or after it reports closed. It uses the credentials path for MySQL and the URL-only
 * path for SQL Server, and on MySQL it then applies the character set through setNames.
 * ServerConfig must be loaded before the instance is first created, because the URL is fixed in
 * the constructor.
 */
package app.chat;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DatabaseConnection {
	
	private static DatabaseConnection instance = null;
	private ServerConfig config = null;
	public Connection connection = null;
	public String url = "";
	private String charset = "utf8";
	private String collation = "utf8_general_ci";
	
	public DatabaseConnection()
	{
		config = ServerConfig.getInstance();
						
		if (config.dbType.equals("mysql"))
		{
			try {
				Class.forName("com.mysql.jdbc.Driver").newInstance();
				if (config.dbPort.trim().length() == 0){
					url = "jdbc:mysql://" +config.dbHost+"/"+config.dbName+"?useUnicode=true&characterEncoding="+charset+"&connectionCollation="+collation;
				} else {
					url = "jdbc:mysql://" +config.dbHost+":"+config.dbPort+"/"+config.dbName+"?useUnicode=true&characterEncoding="+charset+"&connectionCollation="+collation;
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		// SQL Server URLs embed user and password, so connectWithUrl needs nothing else. A dbType
		// other than these two leaves url empty, and so does a driver that fails to load.
		if (config.dbType.equals("mssql"))
		{
			try {
				Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance();

				if (config.dbType.equals("mssql"))
				{
					if (config.dbPort.trim().length() == 0){
						url = "jdbc:sqlserver://"+config.dbHost+";"
						+"databasename="+config.dbName+";"
						+"user="+config.dbUser+";"
						+"password="+config.dbPassword+";";
					} else {
						url = "jdbc:sqlserver://"+config.dbHost+":"+config.dbPort+";"
						+"databasename="+config.dbName+";"
						+"user="+config.dbUser+";"
						+"password="+config.dbPassword+";";
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		}
	}
	/**
	 * Runs SET NAMES on the current connection for MySQL only and does nothing for SQL Server;
	 * errors are printed, not thrown.
	 */
	private void setNames(String encoding)
	{
		if (config.dbType.equals("mysql"))
		{
			try {
				PreparedStatement ps = connection.prepareStatement("set names "+ encoding);
				ps.executeUpdate();
				ps.close();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	public void useLatin1(){
		setNames("latin1");
	}
	public void useUtf8(){
		setNames("utf8");
	}
	public void closeConnection(){
		try {
			if (this.connection != null)
				this.connection.close();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		
	}
	/**
	 * Created on the first call and reused afterwards.
	 */
	public static DatabaseConnection getInstance(){
		if (instance == null)
			instance = new DatabaseConnection();
		return instance; 
	}
	
	/**
	 * Can return null when the database is disabled in the config or no connection could be
	 * opened.
	 */
	public Connection getConnection(){
		ensureConnected();
		return connection;
	}
	
	public void connectWithUrl(){
		try {
			connection = DriverManager.getConnection(url);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		
		setNames(charset);	
	}

	private void connectWithCredentials(){

		try {
			connection = DriverManager.getConnection(this.url, this.config.dbUser, this.config.dbPassword);
		} catch (SQLException e1) {
			e1.printStackTrace();
			return;
		}
	
		setNames(charset);	
	}


/**
 * Does nothing while the database is disabled; otherwise it reconnects only when there is no
 * connection yet or the existing one reports closed.
 */
public void ensureConnected(){
	if (!config.enableDb)
		return;
				
	if (connection == null)//check if a connection exist
	{
		//create a new connection with appropriate parameters.
		if (config.dbType.equals("mysql")){
			connectWithCredentials();		
		}
		if (config.dbType.equals("mssql")){
			connectWithUrl();
		}			
	} else {
		
		//if we have a connection, check if its open, if not, open new one.
		try {
				if (connection.isClosed()){
					if (config.dbType.equals("mysql")){
						connectWithCredentials();		
					}
					if (config.dbType.equals("mssql")){
						connectWithUrl();
					}			
				}
				
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}
	}
}
