/*
 * Loads startup settings from an XML file under the Red5 webapp folder and keeps them in public
 * fields shared through a single instance. load resolves the file path, parses it, fills the
 * database fields from Database elements, and only then loads SiteSettings, which reads
 * tablePrefix and opens the database with these values. A missing or unparsable file ends the
 * process.
 */
package app.chat2;

import java.util.HashMap;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ServerConfig {
	
	private static ServerConfig instance = null;
	public String appName = "";
	
	//database settings
	public Boolean enableDb = false;
	
	public String dbType = "";	
	public String dbHost = "";	
	public String dbName = "";	
	public String dbPort = "";
	public String dbUser = "";	
	public String dbPassword = "";
	public String tablePrefix = "";
	public Boolean debugMode = false;
			
	private String configPath;
	private Element rootElement = null;
	private SiteSettings settings;
	public HashMap values = new HashMap();
	Document document;
	
	public ServerConfig(){
		// The app name is both the webapp folder and part of the config path built in load.
		appName = "visichat2";	
	}
	
	public void load(){
		
		String red5Root = System.getProperty("red5.root");
		if (red5Root != null){
			// A root beginning with two slashes loses one of them.
			if (red5Root.indexOf("//") == 0){
				red5Root = red5Root.substring(1);
			}
		}else{
			red5Root = "/opt/red5";	
		}
		
		configPath = red5Root+System.getProperty("file.separator")
				+ "webapps"
				+ System.getProperty("file.separator") 
				+ appName
				+ System.getProperty("file.separator")
				+ "WEB-INF"
				+ System.getProperty("file.separator")
				+ "visichat2.xml";
		
		//create parser and parse visichat2.xml
		DOMParser parser = new DOMParser();
		try{
			// With external entities off, the parser does not fetch files or URLs named inside the
			// config.
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.parse(configPath);
		}catch(Exception e){
			System.out.println("visichat2.xml not found or is not a valid file");
			// Exits with status 0 even though loading failed.
			System.exit(0);
		}
		Document document = parser.getDocument();
		rootElement = document.getDocumentElement();
		parseDatabaseSettings();
		if (enableDb){
			// Must follow parseDatabaseSettings, since SiteSettings and DatabaseConnection read
			// enableDb, dbType and the other fields when they are constructed.
			this.settings = SiteSettings.getInstance();
			settings.loadSettings();
		}
	}
	
	public boolean parseDatabaseSettings(){
		NodeList elements = rootElement.getElementsByTagName("Database");
		for (int i=0; i < elements.getLength(); i++) {
			  Element el = (Element)elements.item(i);
			  NodeList nl = el.getChildNodes();
			  for (int j=0; j < nl.getLength(); j++) {
				  // Only children holding exactly one node, normally a single text node, are read;
				  // empty elements and ones with nested markup are skipped.
				  if (nl.item(j).getChildNodes().getLength() == 1){
					  String n = nl.item(j).getNodeName();
					  String v = nl.item(j).getChildNodes().item(0).getNodeValue();
					  
					  // A later Database element overwrites fields set by an earlier one, and any
					  // EnableDB value other than "true" turns the database off.
					  if (n == "EnableDB"){
						  if (v.equals("true")){
							  this.enableDb = true;  
						  }else{
							  this.enableDb = false;
						  }
					  }
					  if (n == "Dbtype"){
						  this.dbType = v;
					  }
					  if (n == "Dbhost"){
						  this.dbHost = v;
					  }
					  if (n == "Dbname"){
						  this.dbName = v;
					  }
					  if (n == "Dbport"){
						  this.dbPort = v;
					  }
					  if (n == "Dbuser"){
						  this.dbUser = v;
					  }
					  if (n == "Dbpass"){
						  this.dbPassword = v;
					  }
					  if (n == "prefix"){
						  this.tablePrefix = v;
					  }
				  }
			  }
		  }
		// Always returns true.
		return true;
	}
	
	static ServerConfig getInstance(){
		if (instance == null){
			instance = new ServerConfig();
		}
		return instance;
	}

}
