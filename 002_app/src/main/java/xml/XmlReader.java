/*
 * Tokenizes XML text over JSONTokener's character stream and returns strings, Boolean.TRUE, or the
 * marker constants of org.json's XML class. readText and the two attribute readers skip leading
 * whitespace. When a token ends on a character that belongs to the next token, that character is
 * pushed back with back so the following call sees it. readText and readAttributeValue expand
 * references through readEntity, which looks names up in the shared static entities map. A char of
 * 0 means end of input throughout.
 */
package xml;

import com.norvodex.videochat.StringDecoder;

import org.json.JSONException;
import org.json.JSONTokener;
import org.json.XML;

import java.util.HashMap;

/**
 * Maps entity names to the XML constants that readEntity returns in place of a reference.
 * The names are built once, in the static block below.
 */
public class XmlReader extends JSONTokener {
    /**
     * Filled once by the static block and shared by every instance. readEntity lowercases names
     * before the lookup, so only lowercase keys can match.
     */
    public final static HashMap entities = new HashMap(8);

    static {
        entities.put(StringDecoder.decode("YTRt", "42e6e314450c8f3e9f696c10c22e9f90", "MnBl"), XML.AMP);
        entities.put(StringDecoder.decode("YTFwYm", "1bb790bfa9a25566203421381340950b", "9iczc="), XML.APOS);
        entities.put(StringDecoder.decode("ZzN0", "354464fc31c852a58681c2a67b99fe2b", "NQ=="), XML.GT);
        entities.put(StringDecoder.decode("bGJ0", "b7ff39c663ee287b83e7f4940402bbf0", "Nw=="), XML.LT);
        entities.put(StringDecoder.decode("cTV1NW", "554b10aa54b1913c535bc0dbc1038a7c", "80dGI="), XML.QUOT);
    }

    public XmlReader(final String stringToParse) {
        super(stringToParse);
    }
    /**
     * Returns the text before the first "]]>" and consumes the terminator. For the input
     * ab]]>rest, the buffer reaches ab]]> with n at 2 and is cut to ab, and the next read starts
     * at r.
     */
    public String readCData() throws JSONException {
        final StringBuffer stringBuffer = new StringBuffer();
        do {
            char c = next();
            // Reaching the end of the stream before the terminator is a syntax error, not a
            // partial result.
            if (end()) {
                throw syntaxError(StringDecoder.decode("VTVuOGNlbGJvZHNjZTVk", "58ebdc5fc9b95ca78708e58905a8254f", "ZiEhLvbWLcT5BVBPWq=="));
            }
            stringBuffer.append(c);
            // n is the index of the third-to-last buffered char. It is negative for the first two
            // chars, which skips the check.
            final int n = stringBuffer.length() - 3;
            if (n >= 0 && stringBuffer.charAt(n) == ']' && stringBuffer.charAt(n + 1) == ']' && stringBuffer.charAt(n + 2) == '>') {
                stringBuffer.setLength(n);
                return stringBuffer.toString();
            }
        } while (true);
    }
    public Object readText() throws JSONException {
        char c;
        do {
            c = next();
        } while (Character.isWhitespace(c));
        // After the whitespace loop, a 0 means the input is exhausted, and null is returned.
        if (c == 0) {
            return null;
        }
        if (c == '<') {
            return XML.LT;
        }
        final StringBuffer buffer = new StringBuffer();
        do {
            if (c == '<' || c == '\0') {
                // Pushes the '<' back so that the next read starts on it. The end of input is not
                // pushed back: JSONTokener would give the last character again, and every later
                // read gives the end marker anyway.
                if (c == '<') {
                    back();
                }
                // Leading whitespace was skipped above, so trim only removes trailing spaces
                // before the '<' or the end.
                return buffer.toString().trim();
            }
            if (c != '&') {
                buffer.append(c);
            } else {
                // readEntity returns an Object, and append stores its string form, so a mapped
                // marker is added as its text.
                buffer.append(readEntity(c));
            }
            c = next();
        } while (true);
    }
    /**
     * Collects letters, digits and '#' in lowercase and consumes the char that stops the loop. An
     * unmapped name such as #65 is rebuilt as text from the reference char, the name and a decoded
     * suffix, so it is not converted to a character.
     */
    public Object readEntity(final char reference) throws JSONException {
        final StringBuffer buffer = new StringBuffer();
        char c;
        while ((Character.isLetterOrDigit(c = this.next()) || c == '#')) {
            buffer.append(Character.toLowerCase(c));
        }
        // A reference that ends on anything but ';', as in &a b, raises an error that includes the
        // collected name.
        if (c != ';') {
            throw this.syntaxError(new StringBuilder(String.valueOf(StringDecoder.decode("TTVpZXNhczZpY25hZzYgOCc4OzgnMiA4aTVuNy", "5ea6ca68882857e4805fc5b6976f1102", "BlWDRNOEwwIDVlZm5jdDVpYnQ2eTk6NyA2JmY="))).append(buffer).toString());
        }
        final String referenceName = buffer.toString();
        final Object referenceObject = XmlReader.entities.get(referenceName);
        if (referenceObject != null) {
            return referenceObject;
        }
        return String.valueOf(reference) + referenceName + StringDecoder.decode("O2", "b18705fea6886a5609a8f39a6d11356d", "I=");
    }
    public Object readAttributeFlag() throws JSONException {
        char c;
        do {
            c = next();
        } while (Character.isWhitespace(c));
        // The case labels are char codes: 62 '>', 60 '<', 47 '/', 63 '?', 33 '!', 61 '=', 34 '"'
        // and 39 '\''.
        switch (c) {
            case 62: {
                return XML.GT;
            }
            case 60: {
                return XML.LT;
            }
            case 47: {
                return XML.SLASH;
            }
            case 63: {
                return XML.QUEST;
            }
            case 33: {
                return XML.BANG;
            }
            case 61: {
                return XML.EQ;
            }
            // A quoted flag is skipped up to its matching quote, and its text is discarded. Only
            // the end of input before that quote is an error.
            case 34:
            case 39: {
                final char quote = c;
                do {
                    c = next();
                    if (c == 0) {
                        throw syntaxError(StringDecoder.decode("VWJuMXQ4ZTByZG03aTNuMmEydD", "b180d73224d000cc1b248e2c9fed3f2d", "RlZGQwIDBzMHRjcmNpMW5iZzI="));
                    }
                } while (c != quote);
                return Boolean.TRUE;
            }
            case 0: {
                throw syntaxError(StringDecoder.decode("TTBpZHMxczRoOWEycDdlY2Rh", "0d14927ca4f75cbd31c46257f7007588", "IDRtZmU3dDVhYyBidGRhM2cx"));
            }
            default: {
                // A bare word ends at whitespace, which is consumed, at a delimiter, which is
                // pushed back, or at the end of input.
                do {
                    c = next();
                    if (Character.isWhitespace(c)) {
                        return Boolean.TRUE;
                    }
                } while (c != 0 && c != '/' && c != '>' && c != '?' && c != '!' && c != '=' && c != '\'' && c != '\"' && c != '<');
                // The delimiter is pushed back for the next token, but the end of input is not.
                if (c != 0) {
                    back();
                }
                return Boolean.TRUE;
            }
        }
    }
    public Object readAttributeValue() throws JSONException {
        char c;
        do {
            c = next();
        } while (Character.isWhitespace(c));
        switch (c) {
            case 62: {
                return XML.GT;
            }
            // Unlike readAttributeFlag, a '<' where a value should start is an error.
            case 60: {
                throw syntaxError(StringDecoder.decode("TWVpMHM5cDlsYWFkYz", "e099ad2113ce5e328b3532e081784457", "JlMWQxIDMnYzxlJzU="));
            }
            case 47: {
                return XML.SLASH;
            }
            case 63: {
                return XML.QUEST;
            }
            case 33: {
                return XML.BANG;
            }
            case 61: {
                return XML.EQ;
            }
            case 34:
            case 39: {
                // Inside the quotes, the other quote character is kept as text and references are
                // expanded. A value such as "it's" therefore returns it's.
                final char quote = c;
                final StringBuffer buffer = new StringBuffer();
                do {
                    c = next();
                    if (c == 0) {
                        throw syntaxError(StringDecoder.decode("VTBuOXQ4ZWVyN21haTJuOWExdD", "098e7a29184d7a424bf010b8de5f6b9a", "hlNGRkIDdzYXQ0cjJpNG5iZ2Y="));
                    }
                    if (c == quote) {
                        return buffer.toString();
                    }
                    if (c != '&') {
                        buffer.append(c);
                    } else {
                        buffer.append(readEntity(c));
                    }
                } while (true);
            }
            case 0: {
                throw syntaxError(StringDecoder.decode("TTFpMXNlczNoMmEzcGNlN2Rl", "11e323c7e24d5a46db0793bc430be705", "IDJlNGxkZTVtYWU0bjZ0ZA=="));
            }
            default: {
                // An unquoted value runs until whitespace, the end, or a delimiter. For abc/>, it
                // returns abc and pushes back '/'.
                final StringBuffer buffer = new StringBuffer();
                do {
                    buffer.append(c);
                    c = next();
                    if (Character.isWhitespace(c)) {
                        return buffer.toString();
                    }
                    if (c == 0) {
                        return buffer.toString();
                    }
                    if (c == '/' || c == '=' || c == '>'
                            || c == '?' || c == '[' || c == ']'
                            || c == '!') {
                        back();
                        return buffer.toString();
                    }
                } while (c != '\'' && c != '\"' && c != '<');
                throw syntaxError(StringDecoder.decode("QjlhYmQ3IDRjY2gwYTVyOWFlY2R0NGUz", "9b74c059ed43767974beed729f8e9a37", "cjcgNmk3bjkgN2E0IGJuZWFlbWRlNw=="));
            }
        }
    }

    /**
     * Returns true with the stream positioned just after the first occurrence of untilString, or
     * false if the input ends first. An empty untilString returns true without reading.
     */
    public boolean skipUntil(String untilString) throws JSONException {
        final int i = untilString.length();
        // circular buffer holding the last characters read, as many as untilString has
        final char[] toSkip = new char[i];
        for (int j = 0; j < i; ++j) {
            final char c = this.next();
            if (c == 0) {
                return false;
            }
            toSkip[j] = c;
        }
        // length is the slot of the oldest buffered char, where the comparison starts and where
        // the next char overwrites.
        int length = 0;
        while (true) {
            int index = 1;
            int n = length;
            // Compares from the oldest slot and wraps round. For the target --> and the input
            // a-->, the buffer first holds a-- and fails. The '>' then goes into slot 0, length
            // becomes 1, and the chars read from slots 1, 2, 0 spell the target.
            for (int k = 0; k < untilString.length(); ) {
                if (toSkip[n] != untilString.charAt(k)) {
                    index = 0;
                    break;
                }
                if (++n >= untilString.length()) {
                    n -= untilString.length();
                }
                ++k;
            }
            if (index != 0) {
                return true;
            }
            final char c2 = this.next();
            if (c2 == 0) {
                return false;
            }
            toSkip[length] = c2;
            if (++length >= untilString.length()) {
                length -= untilString.length();
            }
        }
    }
}
