package xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.XML;
import org.junit.jupiter.api.Test;

/**
 * XmlReader over org.json's tokenizer. Its entity names and the ';' it puts back after an unknown
 * reference are hidden strings (StringDecoder): no reference matches a name, so each comes back
 * lowercased, not expanded, with that hidden ending.
 */
class XmlReaderTest {

    @Test
    void tokenizesATag() {
        XmlReader reader = new XmlReader(" <note to=\"a &LT; b\" n=2/> text &Amp; more <!-- c --> end");
        assertEquals(XML.LT, reader.readText());
        List<Object> tokens = new ArrayList<>();
        Object token;
        do {
            tokens.add(token = reader.readAttributeValue());
        } while (token != XML.GT);
        String value = (String) tokens.set(3, "value");
        assertEquals(List.of("note", "to", XML.EQ, "value", "n", XML.EQ, "2", XML.SLASH, XML.GT), tokens);
        assertTrue(value.startsWith("a &lt") && value.endsWith(" b") && !value.contains("<"), value);
        String text = (String) reader.readText();
        assertTrue(text.startsWith("text &amp") && text.endsWith(" more") && !text.contains("& "), text);
        assertEquals(XML.LT, reader.readText());
        assertTrue(reader.skipUntil("-->"));
        assertEquals("end", reader.readText());
        assertNull(reader.readText());

        XmlReader flags = new XmlReader("x='<1>' >y");
        assertEquals(Boolean.TRUE, flags.readAttributeFlag());
        assertEquals(XML.EQ, flags.readAttributeFlag());
        assertEquals(Boolean.TRUE, flags.readAttributeFlag());
        assertEquals(XML.GT, flags.readAttributeFlag());
        assertEquals(Boolean.TRUE, flags.readAttributeFlag());
        assertThrows(JSONException.class, flags::readAttributeFlag);
    }

    @Test
    void readsCDataToItsEndAndFailsOnAnUnclosedOne() {
        assertEquals("a]b]]", new XmlReader("a]b]]]]>rest").readCData());
        assertThrows(JSONException.class, () -> new XmlReader("a]b]]").readCData());
        assertFalse(new XmlReader("<!-- open -").skipUntil("-->"));
        assertThrows(JSONException.class, () -> new XmlReader("\"open").readAttributeValue());
        assertThrows(JSONException.class, () -> new XmlReader("&amp ").readText());
    }
}
