/*
 * Exercises the small utility classes directly, without the server: header parsing and printing,
 * percent, Base64 and XML codecs, number checks, hex dumps, DOM element searches and
 * locale-to-LCID mapping. Each test builds its input inline and compares exact strings or numbers,
 * so the expected literals fix each format byte for byte.
 */
package app.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class UtilTest {

    @Test
    void headersParseAndPrintInOrder() {
        HeaderMap headers = new HeaderMap();
        // The input mixes CRLF and LF endings, an empty line, padded value spaces and a line with
        // no colon; the assertions show that the empty line adds nothing, "Length:   12" is
        // trimmed to 12, "Host: a:80" splits only at the first colon, and "bare" becomes a header
        // whose value is null.
        headers.parse("Host: a:80\r\n\r\nLength:   12\nbare\r\n");
        assertEquals("a:80", headers.getValue("Host"));
        assertEquals(12, headers.getInt("Length"));
        // The default 7 comes back because "a:80" is not a number.
        assertEquals(7, headers.getInt("Host", 7));
        headers.putInt("Host", 1);
        // putInt replaces Host where it stands, so order stays Host, Length, bare, and toString
        // writes each pair as "name: value" plus CRLF, printing null literally.
        assertEquals("Host: 1\r\nLength: 12\r\nbare: null\r\n", headers.toString());
    }

    @Test
    void codecsEncodeAndDecode() {
        String text = "a b/\u00e9\ud83d\ude00.";
        String encoded = StringCodec.percentEncode(text);
        // Space and '/' are escaped and '.' is kept; é becomes its two UTF-8 bytes C3 A9 and the
        // surrogate pair becomes one four-byte sequence F0 9F 98 80, in uppercase hex.
        assertEquals("a%20b%2F%C3%A9%F0%9F%98%80.", encoded);
        assertEquals(text, StringCodec.percentDecode(encoded));
        // "Ma" is two bytes, one short of a three-byte group, so the output ends with one '='.
        assertEquals("TWE=", StringCodec.base64Encode("Ma"));
        assertEquals("Ma", StringCodec.base64Decode("TWE="));
        assertEquals("hello!", StringCodec.base64Decode(StringCodec.base64Encode("hello!")));
        // The '&' of an existing entity is escaped too, which is why unescaping gives back "&lt;"
        // unchanged.
        assertEquals("&lt;a&gt; &amp;lt;", StringCodec.escapeXml("<a> &lt;"));
        assertEquals("<a> &lt;", StringCodec.unescapeXml(StringCodec.escapeXml("<a> &lt;")));
        assertTrue(NumberUtils.isDecimal(".5") && !NumberUtils.isDecimal("1.2.3") && !NumberUtils.isAllDigits("-1"));
    }

    @Test
    void hexDumpShowsOffsetsHexAndText() {
        byte[] bytes = "ABCDEFGHIJKLMNO\nPQRS".getBytes(StandardCharsets.US_ASCII);
        String[] lines = StringCodec.hexDump(ByteBuffer.wrap(bytes)).split("\r\n");
        assertEquals(2, lines.length);
        assertEquals("00000000h: 41 42 43 44 45 46 47 48 49 4A 4B 4C 4D 4E 4F 0A ; ABCDEFGHIJKLMNO.", lines[0]);
        // Row two holds 4 of 16 bytes; the 12 missing columns of 3 characters plus the separating
        // space give 37 spaces, so ';' lines up with row one, and the offset 10h is 16.
        assertEquals("00000010h: 50 51 52 53" + " ".repeat(37) + "; PQRS", lines[1]);
    }

    @Test
    void xmlSearchesAndLocaleIds() throws Exception {
        String xml = "<r><a k='1'><a k='1'/></a><a k='2'/><b><c>x</c></b><b><c>y</c></b></r>";
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        // The inner a k='1' is nested in the outer one, so the count of 2 shows findElements
        // searches all descendants.
        assertEquals(2, XmlUtils.findElements(root, "a", "k", "1").size());
        assertEquals("2", XmlUtils.findElement(root, "a", "k", "2").getAttribute("k"));
        assertEquals("x", XmlUtils.getText(XmlUtils.getChildByPath(root, new String[] { "b", "c" })));
        List<?> cs = XmlUtils.getChildrenByPath(root, new String[] { "b", "c" });
        assertEquals("y", XmlUtils.getText((Element) cs.get(1)));
        // c is a grandchild of r, so getChild looks only at direct children.
        assertNull(XmlUtils.getChild(root, "c"));
        assertFalse(XmlUtils.getChildren(root, "b").isEmpty());

        // 1041 and 1046 are the Windows LCIDs of Japanese (Japan) and Portuguese (Brazil).
        assertEquals(1041, LocaleLcid.getLcid(Locale.JAPAN));
        assertEquals(1046, LocaleLcid.getLcid(new Locale("pt", "BR")));
        assertEquals(1033, LocaleLcid.getLcid(Locale.GERMANY));
    }
}
