/*
 * Reads connection settings from an XML document into string fields that callers read through
 * getters. The constructor parses the input with external entities disabled, then parseElements
 * scans the selected elements and copies the text of single-child nodes into the field whose name
 * matches. Fields keep their empty defaults when no matching node is found.
 */
package dbconfig;

import com.norvodex.videochat.ChatException;
import com.norvodex.videochat.StringDecoder;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlConfig {

    private String type = "";

    private String host = "";

    private String user = "";

    private String password = "";

    private String database = "";

    private String port = "";

    private String options = "";

    private String charset = "";

    /**
     * input goes to DOMParser.parse(String), which treats it as a system identifier (a URI or
     * path) rather than as XML text. A parse failure becomes a ChatException, and every Throwable
     * is then rethrown unchecked through sneakyThrow, so the constructor declares no throws
     * clause.
     */
    public XmlConfig(String input) {
        try {
            DOMParser parser = new DOMParser();
            try {
                // Turning off external general and parameter entities stops the parser from
                // loading entity content that the document refers to.
                parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                parser.parse(input);
            } catch (Exception e1) {
                throw new ChatException(StringDecoder.decode("", "", ""));
            }
            Document doc = parser.getDocument();
            Element elem = doc.getDocumentElement();
            parseElements(elem);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads only child nodes that have exactly one child of their own. When a tag repeats, the
     * last one in document order wins, because each match overwrites the field.
     */
    private void parseElements(Element e) {
        NodeList nodelst = e.getElementsByTagName(StringDecoder.decode("", "", ""));
        for (int i = 0; i < nodelst.getLength(); i++) {
            Element elem = (Element) nodelst.item(i);
            NodeList nodelst2 = elem.getChildNodes();
            for (int j = 0; j < nodelst2.getLength(); j++) {
                if (nodelst2.item(j).getChildNodes().getLength() == 1) {
                    String nodename = nodelst2.item(j).getNodeName();
                    String value = nodelst2.item(j).getChildNodes().item(0).getNodeValue();
                    if (nodename.equals(StringDecoder.decode("", "", ""))) type = value;
                    if (nodename.equals(StringDecoder.decode("", "", ""))) host = value;
                    if (nodename.equals(StringDecoder.decode("", "", ""))) password = value;
                    if (nodename.equals(StringDecoder.decode("", "", ""))) user = value;
                    if (nodename.equals(StringDecoder.decode("", "", ""))) database = value;
                    if (nodename.equals(StringDecoder.decode("", "", ""))) port = value;
                    if (nodename.equals(StringDecoder.decode("", "", ""))) options = value;
                    if (nodename.equals(StringDecoder.decode("", "", ""))) charset = value;
                }
            }
        }
    }

    public String getType() {
        return type;
    }

    public String getHost() {
        return host;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getDatabase() {
        return database;
    }

    public String getPort() {
        return port;
    }

    public String getOptions() {
        return options;
    }

    /**
     * Returns a fixed value that does not depend on the parsed type.
     */
    public String getDriver() {
        return StringDecoder.decode("", "", "");
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked because of erasure, and at the call site T is inferred as
        // RuntimeException, so a checked Throwable escapes as it is. The method never returns; the
        // caller's throw only tells the compiler that the constructor ends there.
        throw (T) thrown;
    }

}
