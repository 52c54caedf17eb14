package com.norvodex.videochat;

import java.util.HashMap;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Application configuration class
 * This class loads WEB-INF/visichat2.xml of the application and reads settings.
 */
public class AppConfig {
	/**
	 * Application name
	 */
	public String appName = "visichat2";
	/**
	 * Configuration path
	 */
	private String configPath;
	/**
	 * Flag to state whether database is enabled
	 */
	public Boolean dbEnabled = false;
	/**
	 * Database type
	 */
	public String dbType = "";
	/**
	 * Database host
	 */
	public String dbHost = "";
	/**
	 * Database name
	 */
	public String dbName = "";
	/**
	 * Database port
	 */
	public String dbPort = "";
	/**
	 * Database username
	 */
	public String dbUser = "";
	/**
	 * Database password
	 */
	public String dbPassword = "";
	/**
	 * Database table prefix
	 */
	public String tablePrefix = "";
	/**
	 * Flag to state whether logging is enabled
	 */
	public Boolean loggingEnabled = false;
	/**
	 * XML configuration document
	 */
	Document configDocument;
	/**
	 * XML configuration root node
	 */
	private Element configRoot = null;

	/**
	 * encapsulate a single SiteSettings
	 */
	private SiteSettings settings;
	/**
	 * extra properties store in a HashMap
	 */
	public HashMap extraProperties = new HashMap();
	private static AppConfig instance = null;

	/**
	 * Load configurations from the xml file(visichat2.xml). Load site setting
	 * from database.
	 */
	public void load() {
		String red5_root = System.getProperty("red5.root");
		if (red5_root != null) {
			if (red5_root.indexOf("//") == 0)
				red5_root = red5_root.substring(1);
		} else {
			red5_root = "/opt/red5";
		}
		configPath = red5_root + System.getProperty("file.separator") + "webapps" + System.getProperty("file.separator")
				+ appName + System.getProperty("file.separator") + "WEB-INF" + System.getProperty("file.separator")
				+ "visichat2.xml";
		DOMParser dp = new DOMParser();
		try {
			dp.parse(configPath);
		} catch (Exception e) {
			System.out.println("visichat2.xml not found or is not a valid file");
			return;
		}
		configRoot = dp.getDocument().getDocumentElement();
		readDatabaseConfig();
		if (dbEnabled) {
			settings = SiteSettings.getInstance();
			settings.loadSettingsFromDb();
		}
	}

	/**
	 * Read database configuration from XML item "Database".
	 * 
	 * @return true.
	 */
	public boolean readDatabaseConfig() {
		NodeList ndDatabase = configRoot.getElementsByTagName("Database");
		for (int i = 0; i < ndDatabase.getLength(); i++) {
			NodeList ndList = ((Element) ndDatabase.item(i)).getChildNodes();
			for (int j = 0; j < ndList.getLength(); j++) {
				if ((ndList.item(j).getChildNodes().getLength()) == 1) {
					String keyValue = ndList.item(j).getNodeName();
					String textValue = ndList.item(j).getChildNodes().item(0).getNodeValue();

					if (keyValue == "EnableDB") {
						if (textValue.equals("true"))
							dbEnabled = true;
						else
							dbEnabled = false;
					}
					if (keyValue == "Dbtype") {
						dbType = textValue;
					}
					if (keyValue == "Dbhost") {
						dbHost = textValue;
					}
					if (keyValue == "Dbname") {
						dbName = textValue;
					}
					if (keyValue == "Dbport") {
						dbPort = textValue;
					}
					if (keyValue == "Dbuser") {
						dbUser = textValue;
					}
					if (keyValue == "Dbpass") {
						dbPassword = textValue;
					}
					if (keyValue == "prefix") {
						tablePrefix = textValue;
					}
				}
			}
		}
		return true;
	}

	static AppConfig getInstance() {
		if (instance == null)
			instance = new AppConfig();
		return instance;
	}

}
