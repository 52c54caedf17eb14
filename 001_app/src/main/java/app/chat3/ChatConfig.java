/*
 * Singleton holding the chat's database settings, read from visichat2.xml under the web
 * application's WEB-INF folder. load() resolves the file path from the red5.root property and
 * appName, then parses the file with external entities and DTDs turned off. It copies the Database
 * element values into public fields and, when EnableDB is true, has SettingsCache load its
 * settings from the database. DatabaseConnection builds its URL from these fields once, in its
 * constructor, so load needs to run before the first DatabaseConnection.getInstance().
 */
package app.chat3;

import java.util.HashMap;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ChatConfig {

    private static ChatConfig instance = null;
    /**
     * Default folder name used in the config path until ChatApplication overwrites it.
     */
    public String appName = "visichat2";
    private String configPath;
    /**
     * Set from EnableDB. When false, DatabaseConnection opens no connection and the settings keep
     * their built-in defaults.
     */
    public Boolean enabled = false;
    public String dbType = "";
    public String dbHost = "";
    public String dbName = "";
    public String dbPort = "";
    public String dbUser = "";
    public String dbPassword = "";
    public String tablePrefix = "";
    public Boolean enabledFlag = false;
    private Element root = null;
    private SettingsCache settingsCache;
    public HashMap properties = new HashMap();
    Document document;

    public void load() {
        String rootPath = System.getProperty("red5.root");

        // A leading double slash is cut to one, so "//opt/red5" becomes "/opt/red5". With the
        // property unset, the root falls back to /opt/red5.
        if (rootPath != null) {
            if (rootPath.indexOf("//") == 0)
                rootPath = rootPath.substring(1);
        } else
            rootPath = "/opt/red5";
        configPath = rootPath + System.getProperty("file.separator") + "webapps" + System.getProperty("file.separator") + appName
                + System.getProperty("file.separator") + "WEB-INF" + System.getProperty("file.separator") + "visichat2.xml";
        DOMParser parser = new DOMParser();

        try {
            // no external entities or DTDs
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            parser.parse(configPath);
        } catch (Exception e) {
            System.out.println("visichat2.xml not found or is not a valid file");
            // A missing or unparsable file leaves the default values in place and skips the rest
            // of loading.
            return;
        }
        // Parsing succeeded, so root is non-null from here on; parseDatabaseConfig depends on
        // that.
        root = parser.getDocument().getDocumentElement();
        parseDatabaseConfig();

        if (enabled) {
            settingsCache = SettingsCache.getInstance();
            settingsCache.loadSettings();
        }
    }

    public boolean parseDatabaseConfig() {
        // Reads the DB settings from the Database elements of visichat2.xml
        NodeList dbList = root.getElementsByTagName("Database");

        // Each child of a Database element is read only when it has exactly one child node, such
        // as a single text node, and its element name picks the field. With several Database
        // elements, later values overwrite earlier ones. EnableDB counts as on only for the exact
        // text "true". The method returns true in every case.
        for (int s = 0; s < dbList.getLength(); s++) {
            Element firstElement = (Element) dbList.item(s);
            NodeList knownDbList = firstElement.getChildNodes();

            for (int n = 0; n < knownDbList.getLength(); n++) {
                if (knownDbList.item(n).getChildNodes().getLength() == 1) {
                    String key = knownDbList.item(n).getNodeName();
                    String value = knownDbList.item(n).getChildNodes().item(0).getNodeValue();

                    if (key == "EnableDB") {
                        if (value.equals("true"))
                            this.enabled = true;
                        else
                            this.enabled = false;
                    }
                    if (key == "Dbtype")
                        this.dbType = value;
                    if (key == "Dbhost")
                        this.dbHost = value;
                    if (key == "Dbname")
                        this.dbName = value;
                    if (key == "Dbport")
                        this.dbPort = value;
                    if (key == "Dbuser")
                        this.dbUser = value;
                    if (key == "Dbpass")
                        this.dbPassword = value;
                    if (key == "prefix")
                        this.tablePrefix = value;
                }
            }
        }
        return true;
    }

    /**
     * Lazily creates the one shared instance on first call.
     */
    static ChatConfig getInstance() {
        if (instance == null) {
            instance = new ChatConfig();
        }
        return instance;
    }
}
