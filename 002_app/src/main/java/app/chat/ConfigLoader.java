/*
 * Reads connection settings from an XML file into public fields and, when the file enables it,
 * starts the ConfigStore monitor. load builds the file path from system properties and configFile,
 * parses it with Xerces with external entities turned off, then calls parseSettings. parseSettings
 * copies matching element texts into host, port, user, password, database, driver, url and the
 * enabled flag. The constructor gives every field a default, so keys missing from the file leave
 * empty strings and enabled false; getInstance hands out one shared loader.
 */
package app.chat;

import java.util.HashMap;

import com.norvodex.videochat.StringDecoder;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One shared instance is kept in __instance, and load fills its public fields in place.
 */
public class ConfigLoader {
    private static ConfigLoader __instance;
    public Boolean enabled;
    public String host;
    public String port;
    public String user;
    public String password;
    public String database;
    public String driver;
    public String url;
    public String configFile;
    private String configPath;
    public Boolean debug;
    private Element root;
    private ConfigStore monitor;
    public HashMap settings;
    Document document;

    /**
     * Must run before any direct call to parseSettings, because parseSettings reads the root that
     * is set here.
     */
    public void load() {
        String base_dir = System.getProperty(StringDecoder.decode("", "", ""));
        // When the property is set and starts with the tested string, its first character is
        // dropped; when the property is absent, a fallback value is used instead.
        if (null != base_dir) {
            if (base_dir.indexOf(StringDecoder.decode("", "", "")) == 0) {
                base_dir = base_dir.substring(1);
            }
        } else {
            base_dir = StringDecoder.decode("", "", "");
        }
        // The path interleaves system property values with fixed pieces around configFile, so
        // changing configFile before load selects a different file within the same layout.
        this.configPath  = 
            new StringBuilder(String.valueOf(base_dir))
            .append(System.getProperty(StringDecoder.decode("", 
                                "", 
                                          ""))).append(StringDecoder.decode("", 
                                "", 
                                      ""))
            .append(System.getProperty(StringDecoder.decode("", 
                                "", 
                                          ""))).append(this.configFile)
            .append(System.getProperty(StringDecoder.decode("", 
                                "", 
                                          ""))).append(StringDecoder.decode("", 
                                "", 
                                      ""))
            .append(System.getProperty(StringDecoder.decode("", 
                                "", 
                                          ""))).append(StringDecoder.decode("", 
                                "", 
                                      ""))
            .toString();
        DOMParser parser = new DOMParser();

        try {
            // the settings file needs no external entities
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.parse(this.configPath);
        } catch (Exception e) {        
            // Any failure, whether setting a feature or parsing, prints a message and ends the JVM
            // with exit status 0, so load never continues without a parsed document.
            System.out.println(StringDecoder.decode("", 
                                "", 
                                ""));
            System.exit(0);
        }
        // The root is read only after a successful parse.
        this.root = parser.getDocument().getDocumentElement();
        this.parseSettings();
        // parseSettings only ever assigns true or false, and the constructor sets false, so
        // unboxing here cannot meet null; the monitor starts only when the file turned it on.
        if (this.enabled) {
            this.monitor = ConfigStore.getInstance();
            this.monitor.start();
        }
    }

    /**
     * Scans every element with one tag name and examines its direct children. A child is read only
     * when it has exactly one child node, such as an element holding just text; empty elements,
     * bare text nodes and elements with mixed content are skipped. Later matches overwrite earlier
     * ones, and the method returns true in every case.
     */
    public boolean parseSettings() {
        NodeList n = this.root.getElementsByTagName(StringDecoder.decode("", 
                                     "", 
                                                 ""));
        for (int i = 0; i < n.getLength(); i++) {
            NodeList x = ((Element)n.item(i)).getChildNodes();
            for (int k = 0; k < x.getLength(); k++) {
                // An element whose single child is itself an element passes this test, and its
                // node value is null.
                if (x.item(k).getChildNodes().getLength() == 1) {
                    String var = x.item(k).getNodeName();
                    String val = 
                        x.item(k).getChildNodes().item(0).getNodeValue();
                    if (
                        var.equals(StringDecoder.decode("", 
                                "", 
                                          ""))) {
                        // enabled becomes true only on an exact, case-sensitive match; any other
                        // text sets it false.
                        if (val.equals(StringDecoder.decode("", 
                                   "", 
                                                                ""))) {
                            this.enabled = true;
                        } else {
                            this.enabled = false;
                        }
                    }
                    if (var.equals(
                        StringDecoder.decode("", 
                                  "", 
                                                              ""))) {
                        this.host = val;
                    }
                    if (var.equals(
                        StringDecoder.decode("", 
                                  "", 
                                                              ""))) {
                        this.port = val;
                    }
                    if (var.equals(
                        StringDecoder.decode("", 
                                  "", 
                                                              ""))) {
                        this.user = val;
                    }
                    if (var.equals(
                        StringDecoder.decode("", 
                                  "", 
                                                              ""))) {
                        this.password = val;
                    }
                    if (var.equals(
                        StringDecoder.decode("", 
                                  "", 
                                                              ""))) {
                        this.database = val;
                    }
                    if (var.equals(
                        StringDecoder.decode("", 
                                  "", 
                                                              ""))) {
                        this.driver = val;
                    }
                    if (var.equals(
                        StringDecoder.decode("", 
                                  "", 
                                                              ""))) {
                        this.url = val;
                    }
                }
            }
        }
        return true;
    }

    /**
     * These defaults mean an unparsed or partial file leaves empty strings, enabled and debug
     * false, and an empty settings map.
     */
    public ConfigLoader() {
        this.enabled = false;
        this.host = "";
        this.port = "";
        this.user = "";
        this.password = "";
        this.database = "";
        this.driver = "";
        this.url = "";
        this.configFile = StringDecoder.decode("", 
                                      "", 
                                                           "");
        this.debug = false;
        this.root = null;
        this.settings = new HashMap();
    }

    /**
     * Creates the loader on the first call and returns the same object afterwards; it does not
     * call load.
     */
    static ConfigLoader getInstance() {
        if (null == ConfigLoader.__instance) {
            ConfigLoader.__instance = new ConfigLoader();
        }
        return ConfigLoader.__instance;
    }
}
