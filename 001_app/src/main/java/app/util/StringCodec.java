package app.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.BitSet;

public class StringCodec {

	/**
	 * Characters percentEncode leaves as they are; everything else, space included, becomes %XX,
	 * so space gives "%20", never "+".
	 */
	static BitSet safeChars;
	static final int SPACE = 32;
	static String fileEncoding = null;

	static {

		safeChars = new BitSet(256);
		int i;
		for (i = 'a'; i <= 'z'; i++) {
			safeChars.set(i);
		}
		for (i = 'A'; i <= 'Z'; i++) {
			safeChars.set(i);
		}
		for (i = '0'; i <= '9'; i++) {
			safeChars.set(i);
		}
		safeChars.set('-');
		safeChars.set('_');
		safeChars.set('.');
		safeChars.set('*');

		fileEncoding = System.getProperty("file.encoding");
	}

	/**
	 * Encodes as UTF-8. Returns the same instance when no character needed encoding.
	 */
	public static String percentEncode(String s) {

		if (s == null) {
			return null;
		}

		String enc = "UTF-8";
		boolean needToChange = false;
		boolean wroteUnencodedChar = false;
		int maxBytesPerChar = 10;
		StringBuffer out = new StringBuffer(s.length());
		ByteArrayOutputStream buf = new ByteArrayOutputStream(maxBytesPerChar);

		OutputStreamWriter writer = null;
		try {
			writer = new OutputStreamWriter(buf, enc);
		} catch (UnsupportedEncodingException ex) {
			return s;
		}

		for (int i = 0; i < s.length(); i++) {
			int c = (int) s.charAt(i);
			if (safeChars.get(c)) {
				out.append((char) c);
				wroteUnencodedChar = true;
			} else {
				// convert to external encoding before hex conversion
				try {
					// A fresh writer is created after each run of safe characters; consecutive
					// encoded characters share one.
					if (wroteUnencodedChar) {
						writer = new OutputStreamWriter(buf, enc);
						wroteUnencodedChar = false;
					}
					writer.write(c);
					/*
					 * If this character represents the start of a Unicode surrogate pair, then pass in two characters.
					 * It's not clear what should be done if a bytes reserved in the surrogate pairs range occurs
					 * outside of a legal surrogate pair. For now, just treat it as if it were any other character.
					 */
					if (c >= 0xD800 && c <= 0xDBFF) {
						if ((i + 1) < s.length()) {
							int d = (int) s.charAt(i + 1);
							if (d >= 0xDC00 && d <= 0xDFFF) {
								writer.write(d);
								i++;
							}
						}
					}
					// Flushing after each character leaves buf holding exactly that character's
					// bytes. A high surrogate followed by its low surrogate is written as one,
					// e.g. U+1F600 becomes %F0%9F%98%80.
					writer.flush();
				} catch (IOException e) {
					// On a write failure the character is dropped from the output.
					buf.reset();
					continue;
				}
				// Each byte becomes three characters, e.g. 'é' encodes to %C3%A9.
				byte[] ba = buf.toByteArray();
				for (byte toEncode : ba) {
					out.append('%');
					char ch = Character.forDigit((toEncode >> 4) & 0xF, 16);
					// converting to use uppercase letter as part of
					// the hex value if ch is a letter.
					if (Character.isLetter(ch)) {
						ch -= ('a' - 'A');
					}
					out.append(ch);
					ch = Character.forDigit(toEncode & 0xF, 16);
					if (Character.isLetter(ch)) {
						ch -= ('a' - 'A');
					}
					out.append(ch);
				}
				buf.reset();
				needToChange = true;
			}
		}
		return (needToChange ? out.toString() : s);
	}

	/**
	 * URLDecoder also turns '+' into a space. A malformed %-sequence throws
	 * IllegalArgumentException, which is not caught here.
	 */
	public static String percentDecode(String s) {
		if (s == null)
			return null;
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * Removes only ' ' characters, not tabs; input of only spaces gives "".
	 */
	public static String trimLeft(String text) {
		StringBuffer sb = new StringBuffer();
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (text.charAt(i) != ' ') {
				sb.append(chars, i, chars.length - i);
				break;
			}
		}
		return sb.toString();
	}

	public static String trimRight(String text) {
		StringBuffer sb = new StringBuffer();
		char[] chars = text.toCharArray();
		for (int i = chars.length; i > 0; i--) {
			if (text.charAt(i - 1) != ' ') {
				sb.append(chars, 0, i);
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * "&" is replaced first so the entities produced afterwards are not escaped again.
	 */
	public static String escapeXml(String s) {
		return s.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;")
				.replaceAll("'", "&apos;");
	}

	/**
	 * "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
	 */
	public static String unescapeXml(String s) {
		return s.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;", "\"").replaceAll("&apos;", "'")
				.replaceAll("&amp;", "&");
	}

	/**
	 * Consumes the buffer. Each line holds 16 bytes: an 8-digit hex offset, then padded hex
	 * columns, then text with control characters shown as '.'. 20 bytes give two lines, the second
	 * with 12 blank columns.
	 */
	public static String hexDump(ByteBuffer buffer) {
		int lines = (int) Math.ceil(buffer.remaining() / 16.0);

		StringBuffer sb = new StringBuffer(lines * 80);

		int lineOffset = 0;
		for (int i = 0; i < lines; i++) {
			byte[] bytes = new byte[Math.min(16, buffer.remaining())];
			buffer.get(bytes);

			// hex
			sb.append(NumberUtils.toHex(lineOffset)).append("h: ");
			for (int j = 0; j < 16; j++) {
				if (j < bytes.length)
					sb.append(NumberUtils.toHex(bytes[j]).toUpperCase());
				else
					sb.append("  ");
				sb.append(" ");
			}

			sb.append("; ");

			// text
			for (char c : ChatUsers.toText(bytes).toCharArray())
				sb.append(Character.isISOControl(c) ? '.' : c);

			sb.append("\r\n");

			lineOffset += 16;
		}
		return sb.toString();
	}

	private static final int BASE64_PAD = '=';
	private static final String BASE64_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "abcdefghijklmnopqrstuvwxyz" + "0123456789+/";

	/**
	 * getBytes uses the platform default charset.
	 */
	public static String base64Encode(String s) {
		return base64Encode(s.getBytes());
	}

	/**
	 * Emits 4 characters per 3 bytes, padding with '=': "Ma" (0x4D 0x61) gives "TWE=".
	 */
	public static String base64Encode(byte[] data) {
		int len = data.length;
		StringBuffer sb = new StringBuffer(((len / 3) + 1) * 4);
		for (int i = 0; i < len; i++) {
			int c = (data[i] >> 2) & 0x3f;
			sb.append(BASE64_ALPHABET.charAt(c));
			c = (data[i] << 4) & 0x3f;
			if (++i < len)
				c |= (data[i] >> 4) & 0x0f;
			sb.append(BASE64_ALPHABET.charAt(c));
			if (i < len) {
				c = (data[i] << 2) & 0x3f;
				if (++i < len)
					c |= (data[i] >> 6) & 0x03;
				sb.append(BASE64_ALPHABET.charAt(c));
			} else {
				++i;
				sb.append((char) BASE64_PAD);
			}
			if (i < len) {
				c = data[i] & 0x3f;
				sb.append(BASE64_ALPHABET.charAt(c));
			} else {
				sb.append((char) BASE64_PAD);
			}
		}
		return sb.toString();
	}

	public static String base64Decode(String s) {
		// getBytes uses the platform default charset.
		return base64Decode(s.getBytes());
	}

	/**
	 * Each decoded byte is appended as a char from 0 to 255, with no charset decoding. Decoding
	 * stops at the first '=', and each block needs at least two characters. "TWE=" gives "Ma".
	 */
	public static String base64Decode(byte[] padded) {
		int len = padded.length;
		StringBuffer sb = new StringBuffer((len * 3) / 4);
		for (int i = 0; i < len;) {
			// Decode 4-character block
			int c = BASE64_ALPHABET.indexOf(padded[i++]);
			int b = BASE64_ALPHABET.indexOf(padded[i++]);
			c = (c << 2) | ((b >> 4) & 3);
			sb.append((char) c);
			if (i < len) {
				c = padded[i++];
				if (BASE64_PAD == c)
					break;
				int d = BASE64_ALPHABET.indexOf((char) c);
				sb.append((char) (((b << 4) & 0xf0) | ((d >> 2) & 0xf)));
				b = d;
			}
			if (i < len) {
				c = padded[i++];
				if (BASE64_PAD == c)
					break;
				sb.append((char) (((b << 6) & 0xc0) | BASE64_ALPHABET.indexOf((char) c)));
			}
		}
		return sb.toString();
	}

}
