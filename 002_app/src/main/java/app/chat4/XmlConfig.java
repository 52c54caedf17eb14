/*
 * Reads a settings XML file from a path built out of system properties and fixed pieces, then
 * copies the values of chosen child elements into public fields that DatabaseConnector reads. load
 * builds filePath, parses it with external entities turned off, keeps the root element and calls
 * parseSettings. If enabled ends up true, it then has SettingsCache load its values. A parse
 * failure prints a message and exits the process with status 0. The fields keep their defaults
 * until load runs, and getInstance does not call load.
 */
package app.chat4;

import com.norvodex.videochat.StringDecoder;
import java.util.HashMap;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stores settings read from an XML file for reference in the rest of the app.
 */
public class XmlConfig {
    private static XmlConfig instance = null;
    /**
     * Public and read only by load, so it must be set before load to affect filePath.
     */
    public String pathSuffix = StringDecoder.decode("", "", "");
    private String filePath;

    public Boolean enabled = false;
    public String type = "";
    public String host = "";
    public String port = "";
    public String database = "";
    public String user = "";
    public String password = "";

    public String extra = "";
    /**
     * Nothing in this class sets it.
     */
    public Boolean verbose = false;
    private Element root = null;
    private SettingsCache worker;

    /**
     * Nothing in this class fills it.
     */
    public HashMap values = new HashMap();

    Document document;

    public void load() {
        String initialDirectory;
        // When the property starts with the decoded marker, substring(1) drops exactly one
        // character; when the property is missing, a fixed directory is used.
        String prefix = System.getProperty(StringDecoder.decode("", "", ""));
        if (prefix != null) {
            if (prefix.indexOf(StringDecoder.decode("", "", "")) == 0) {
                initialDirectory = prefix.substring(1);
            } else {
                initialDirectory = prefix;
            }
        } else {
            initialDirectory = StringDecoder.decode("", "", "");
        }

        // Fixed fragments alternate with system property values; a missing property is added as
        // the text null by string concatenation.
        this.filePath = initialDirectory
                + System.getProperty(StringDecoder.decode("", "", ""))
                + StringDecoder.decode("", "", "")
                + System.getProperty(StringDecoder.decode("", "", ""))
                + this.pathSuffix
                + System.getProperty(StringDecoder.decode("", "", ""))
                + StringDecoder.decode("", "", "")
                + System.getProperty(StringDecoder.decode("", "", ""))
                + StringDecoder.decode("", "", "");

        DOMParser parser = new DOMParser();

        try {
            // Do not resolve external entities while reading the settings file.
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.parse(this.filePath);
        } catch (Exception e) {
            // Exiting here means no caller ever gets a config that was read only partly.
            System.out.println(StringDecoder.decode("", "", ""));
            System.exit(0);
        }

        Document doc = parser.getDocument();
        this.root = doc.getDocumentElement();

        this.parseSettings();

        // This runs after parseSettings, so enabled reflects the file.
        if (this.enabled) {
            this.worker = SettingsCache.getInstance();
            this.worker.loadValues();
        }
    }

    /**
     * Walks each element with the decoded tag name and maps each child that has exactly one child
     * node to a field by its name. Children with zero or several nodes are skipped, and when a
     * name repeats, the value read last wins. The method returns true in every case.
     */
    public boolean parseSettings() {
        NodeList rootNodes = this.root.getElementsByTagName(StringDecoder.decode("", "", ""));
        for (int i = 0; i < rootNodes.getLength(); i++) {
            Element element = (Element) rootNodes.item(i);
            NodeList children = element.getChildNodes();

            for (int j = 0; j < children.getLength(); j++) {
                if (children.item(j).getChildNodes().getLength() == 1) {
                    String name = children.item(j).getNodeName();
                    String value = children.item(j).getChildNodes().item(0).getNodeValue();

                    // Any other value sets enabled to false; it is not left unchanged.
                    if (name == StringDecoder.decode("", "", "")) {
                        if (value.equals(StringDecoder.decode("", "", ""))) {
                            this.enabled = true;
                        } else {
                            this.enabled = false;
                        }
                    }
                    if (name == StringDecoder.decode("", "", "")) {
                        this.type = value;
                    }
                    if (name == StringDecoder.decode("", "", "")) {
                        this.host = value;
                    }
                    if (name == StringDecoder.decode("", "", "")) {
                        this.port = value;
                    }
                    if (name == StringDecoder.decode("", "", "")) {
                        this.database = value;
                    }
                    if (name == StringDecoder.decode("", "", "")) {
                        this.user = value;
                    }
                    if (name == StringDecoder.decode("", "", "")) {
                        this.password = value;
                    }
                    if (name == StringDecoder.decode("", "", "")) {
                        this.extra = value;
                    }

                }
            }
        }

        return true;
    }


    /**
     * Gets singleton instance of the XmlConfig object.
     * @return Singleton instance of XmlConfig
     */
    static XmlConfig getInstance() {
        // The instance is created empty; load has to be called separately to fill its fields.
        if (instance == null) {
            instance = new XmlConfig();
        }

        return instance;
    }
}
