/*
 * Reads the server's XML settings file and exposes its database settings as public fields that
 * DatabaseConnection uses. load builds the file path and parses the file with external entities
 * and external DTDs turned off. It then copies the Database section into the fields, and when
 * EnableDB is true it has ChatSettings load from the database. getInstance only creates the
 * object, so load must run before DatabaseConnection is first built.
 */
package app.chat;

import java.util.HashMap;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerConfig
{

	Document document;
	
	public String appName = "visichat2";
	private String configPath;
	private static ServerConfig instance = null;
	
	private ChatSettings worker;
	
	public HashMap values = new HashMap();
	
	public Boolean enableDb = false;
	
	public String dbType = "";
	public String dbHost = "";
	public String dbName = "";
	public String dbPort = "";
	public String dbUser = "";
	public String dbPassword = "";
	public String prefix = "";
	
	public Boolean unusedFlag = false;
	
	private Element rootElement = null;
	
	public ServerConfig()
                
	{
		
	}
	
	public void load()
	{
		
		String appHome = System.getProperty("red5.root");
		if (appHome != null)
		{
			// A root that starts with // loses one slash, so //opt/app becomes /opt/app.
			if (appHome.indexOf("//") == 0)
				appHome = appHome.substring(1);
		}
		else
			appHome = "/opt/red5";
		// With the default root and / as separator this is
		// /opt/red5/webapps/visichat2/WEB-INF/visichat2.xml.
		configPath = appHome+(System.getProperty("file.separator"))+"webapps"+(System.getProperty("file.separator"))+
				 appName+(System.getProperty("file.separator"))+"WEB-INF"+(System.getProperty("file.separator"))+
				 "visichat2.xml";
		
		DOMParser parser = new DOMParser();

		try
                {
                    // do not resolve external entities or DTDs
                    parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    parser.parse(configPath);
		}
		catch (Exception e)
		{
			System.out.println("visichat2.xml not found or is not a valid file");
			// A missing or invalid file ends the whole process with status 0.
			System.exit(0);
		}
		Document doc = parser.getDocument();
		rootElement = doc.getDocumentElement();
		
		parseDatabaseSettings();
		
		if (enableDb)
		{
			worker = ChatSettings.getInstance();
			worker.loadFromDatabase();
		}
	}
	public boolean parseDatabaseSettings()
	{
		NodeList dbNode = rootElement.getElementsByTagName("Database");

		// Every Database element is read in document order, so a later one overwrites values from
		// an earlier one.
		for (int p = 0;p < dbNode.getLength();p++)
		{
			Element e = (Element)dbNode.item(p);
			NodeList tagNames = e.getChildNodes();
			
			String name = null;
			String value = null;
			for (int i = 0;i < tagNames.getLength();i++)
			{
				Node f = tagNames.item(i);
				
				// Only children with exactly one child node, such as a Dbhost element holding only
				// the text db, are read; empty elements leave the field at its default.
				if (f.getChildNodes().getLength() == 1)
				{
					name = tagNames.item(i).getNodeName();
					value = tagNames.item(i).getChildNodes().item(0).getNodeValue();
					
					if (name == "EnableDB")
					{	
						// Any value other than exactly true turns the database off.
						if (value.equals("true"))
							enableDb = true;
						else
							enableDb = false;
					}
					if (name == "Dbtype")
					{	
						dbType =  value;
					}
					if (name == "Dbhost")
					{	
						dbHost =  value;
					}
					if (name == "Dbname")
					{	
						dbName =  value;
					}
					if (name == "Dbport")
					{	
						dbPort =  value;
					}
					if (name == "Dbuser")
					{	
						dbUser =  value;
					}
					if (name == "Dbpass")
					{	
						dbPassword =  value;
					}
					if (name == "prefix")
					{	
						prefix =  value;
					}	
				}
			}
		}
		return true;
	}
	/**
	 * Creates the shared instance on first call without loading it.
	 */
	static ServerConfig getInstance()
	{
		if (instance == null)
			instance = new ServerConfig();
		return instance; 
	}
}
