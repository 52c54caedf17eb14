/*
 * Holds the chat application's settings in one shared instance, filled by loadConfig from an XML
 * file under the Red5 webapps folder. loadConfig parses the file and keeps its root element, then
 * calls loadDatabaseSettings, which copies the children of each Database element into the public
 * db fields. When EnableDB has turned dbEnabled on, the site settings are loaded next, and their
 * setup reads these db fields, so loadConfig has to run before the site settings or the database
 * connection are first built.
 */
package chat;

import java.util.HashMap;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ChatConfig {
	/**
	 * Created on the first getInstance call and shared after that; the fields keep the defaults
	 * below until loadConfig runs.
	 */
	private static ChatConfig instance = null;
	public String appName = "visichat2";
	private String configPath;
	public Boolean dbEnabled = false;
	public String dbType = "";
	public String dbHost = "";
	public String dbName = "";
	public String dbPort = "";
	public String dbUser = "";
	public String dbPass = "";
	public String tablePrefix = "";
	public Boolean featureFlag = false;
	
	// Global object for storing settings from DB table
	private SiteSettings settings;
	
	// Global storage for hash of settings
	public HashMap extraSettings = new HashMap();

	Document configDocument;
	private Element configRoot = null;

	// Read the database settings from the Database elements of the config
	public boolean loadDatabaseSettings() {
		int x,i;
		
		String key = "";
		String value = "";
		
		NodeList databases = configRoot.getElementsByTagName("Database");
		// Every Database element is read in document order, so a key that appears in more than one
		// of them ends with the last value read.
		for (x=0;x < databases.getLength();x++) {
			Element chatdb = (Element) databases.item(x);
			NodeList settings = chatdb.getChildNodes();
			for (i=0;i < settings.getLength();i++) {
				Node valueNode = settings.item(i);
				NodeList values = valueNode.getChildNodes();
				// Only children with exactly one child node, such as an element holding just text,
				// are taken as settings; whitespace text between elements has no children and is
				// skipped.
				if (values.getLength() == 1) {
					key = settings.item(i).getNodeName();
					value = settings.item(i).getChildNodes().item(0).getNodeValue();
					if (key == "EnableDB") {
						// Only the exact text true turns the database on; any other value, True
						// included, turns it off.
						if ( value.equals("true")) {
							this.dbEnabled = true;
						} else {
							this.dbEnabled = false;							
						}
					}
					if (key == "Dbtype") {
						this.dbType = value;
					}
					if (key == "Dbhost") {
						this.dbHost = value;
					}
					if (key == "Dbname") {
						this.dbName = value;
					}
					if (key == "Dbport") {
						this.dbPort = value;
					}
					if (key == "Dbuser") {
						this.dbUser = value;
					}
					if (key == "Dbpass") {
						this.dbPass = value;
					}
					if (key == "prefix") {
						this.tablePrefix = value;
					}
				}
			}
		}
		return true;
		
	}
	
	static ChatConfig getInstance() {
		if (instance == null) {
			instance = new ChatConfig();
		}
		return instance;
	}
	
	// Read the visichat2.xml file and load settings
	public void loadConfig() {
		String redroot = System.getProperty("red5.root");
		if (redroot != null) {
			// A root given as //srv/red5 loses its first slash and becomes /srv/red5; with no
			// red5.root property set, /opt/red5 is used.
			if (redroot.indexOf("//") == 0) {
				redroot = redroot.substring(1);
			}
		} else {
			redroot = "/opt/red5";
		}
		// With the root /opt/red5 on a Unix system, this gives
		// /opt/red5/webapps/visichat2/WEB-INF/visichat2.xml.
		this.configPath = redroot + System.getProperty("file.separator") + "webapps" + System.getProperty("file.separator") + this.appName + System.getProperty("file.separator") + "WEB-INF" + System.getProperty("file.separator") + "visichat2.xml";
		
		DOMParser parser = new DOMParser();
		try {
			// External entities and DTDs are not loaded
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.parse(this.configPath);
		} catch (Exception e) {
			System.out.println("visichat2.xml not found or is not a valid file");
			// Any read or parse failure stops loading and is passed to the caller as an unchecked exception.
			throw new RuntimeException("visichat2.xml not found or is not a valid file", e);
		}
		configRoot = parser.getDocument().getDocumentElement();
		
		this.loadDatabaseSettings();

		if (this.dbEnabled) {
			
			this.settings = SiteSettings.getInstance();
			this.settings.loadSettings();
			
		}
			
	}
	
	
}
