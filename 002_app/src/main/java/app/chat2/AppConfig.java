/*
 * Holds application settings read from an XML file as public fields on a shared, lazily created
 * instance. load builds the file path from system properties and decoded fragments, parses the
 * file with the Xerces DOM parser with external entities and DTD loading turned off, and then
 * calls parseSettings to copy matching element text into the fields. When the parsed enabled flag
 * is set, load finishes by having ConfigCache load from the database, so load must run before any
 * field is read.
 */
package app.chat2;

import java.util.HashMap;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.norvodex.videochat.StringDecoder;

public class AppConfig {

	private static AppConfig instance = null;
	public String configFile = StringDecoder.decode("", "", "");
	public Boolean enabled = false;
	public String host = "";
	public String port = "";
	public String username = "";
	public String password = "";
	public String dbName = "";
	public String timeout = "";
	public String endpoint = "";
	public Boolean secureFlag = false;

	private String configPath;
	private Element rootElement = null;
	Document document;

	private ConfigCache worker;

	public HashMap properties = new HashMap();

	public void load() {
		// A set system property supplies the base directory; if it starts with the decoded prefix,
		// only its first character is dropped, whatever the prefix length.
		String path = System.getProperty(StringDecoder.decode("", "", ""));

		if (path != null) {
			if (path.indexOf(StringDecoder.decode("", "", "")) == 0)
				path = path.substring(1);
		} else {
			path = StringDecoder.decode("", "", "");
		}

		// The path joins the base, the values of several further system properties, fixed decoded
		// segments and configFile, so a change to the file layout means changing these pieces
		// together.
		configPath = path + System.getProperty(StringDecoder.decode("", "", "")) + StringDecoder.decode("", "", "") + System.getProperty(StringDecoder.decode("", "", "")) + configFile
				+ System.getProperty(StringDecoder.decode("", "", "")) + StringDecoder.decode("", "", "") + System.getProperty(StringDecoder.decode("", "", ""))
				+ StringDecoder.decode("","","");
		DOMParser parser = new DOMParser();

		// Do not resolve external entities or DTDs
		try {
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
		}

		// If the file is missing or unreadable, a message is printed and the JVM exits with status
		// 0, so rootElement and parseSettings are never reached with no document.
		try {
			parser.parse(configPath);
		} catch (Exception e) {
			System.out.println(StringDecoder.decode("", "", ""));
			System.exit(0);
		}

		rootElement = parser.getDocument().getDocumentElement();
		parseSettings();

		// enabled is only known once parseSettings has run, so the database load has to stay after
		// it.
		if (enabled) {
			worker = ConfigCache.getInstance();
			worker.loadFromDatabase();
		}
	}

	/**
	 * For every element with the decoded tag name, scans its direct children and keeps only those
	 * with exactly one child node, using that node's value as the setting text and the child's
	 * name to choose the field. A later match overwrites an earlier one, and the method returns
	 * true whenever it completes.
	 */
	public boolean parseSettings() {

		NodeList list = rootElement.getElementsByTagName(StringDecoder.decode("", "", ""));

		for (int i = 0; i < list.getLength(); i++) {

			NodeList children = ((Element) list.item(i)).getChildNodes();
			for (int j = 0; j < children.getLength(); j++) {
				if (children.item(j).getChildNodes().getLength() == 1) {
					String nn = children.item(j).getNodeName();
					String val = children.item(j).getChildNodes().item(0).getNodeValue();

					// enabled is set to true only when the value equals the decoded string; any
					// other value resets it to false.
					if (nn == StringDecoder.decode("", "", ""))
						if (val.equals(StringDecoder.decode("", "", "")))
							enabled = true;
						else
							enabled = false;

					if (nn == StringDecoder.decode("", "", ""))
						host = val;
					if (nn == StringDecoder.decode("", "", ""))
						port = val;
					if (nn == StringDecoder.decode("", "", ""))
						username = val;
					if (nn == StringDecoder.decode("", "", ""))
						password = val;
					if (nn == StringDecoder.decode("", "", ""))
						dbName = val;
					if (nn == StringDecoder.decode("", "", ""))
						timeout = val;
					if (nn == StringDecoder.decode("", "", ""))
						endpoint = val;
				}
			}
		}
		return true;
	}

	/**
	 * Creates the instance on the first call and returns that same object afterwards; the method
	 * is not synchronized.
	 */
	static AppConfig getInstance() {
		if (instance == null)
			instance = new AppConfig();
		return instance;
	}
}
