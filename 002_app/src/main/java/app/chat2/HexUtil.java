/*
 * Converts strings to and from hex text and computes a lowercase hex digest, with bytesToHex and
 * hexToString both using the decoded digit table.
 */
package app.chat2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.norvodex.videochat.StringDecoder;

public class HexUtil {
	private static final String hexDigits = StringDecoder.decode("Zjc0MzlkOGFmZWtkYT", "73daed1129ffbe108d9026006cce8b6d", "FrMWQyaDk5ZjRmMGI=");

	public static String toHex(String arg) {
		String res = "";
		for (int i = 0; i < arg.length(); i++) {
			char arg2 = arg.charAt(i);
			// Each char becomes its code in at least two hex digits; a char above 0xFF gives three
			// or more, which hexToString's pairing will not reverse.
			res = res + String.format("%02x", (int) arg2);
		}
		return res.toUpperCase();
	}

	public static String hashLowerHex(String txt) {
		byte[] digestBytes = txt.getBytes();
		// If the digest algorithm is unavailable, the input text itself is returned.
		String hashString = txt;
		try {
			MessageDigest md = MessageDigest.getInstance(StringDecoder.decode("TTVE", "59d6dbe5b63a1d1a821916ec33df5e0a", "OTVk"));
			md.reset();
			md.update(digestBytes);
			byte[] digest = md.digest();
			String hash = bytesToHex(digest).toLowerCase();
			hashString = "" + hash;
		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
		}
		return hashString;
	}

	private static String bytesToHex(byte[] bytes) {
		StringBuffer sb = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			int v = bytes[i] & 0xff;
			// Each byte splits into a high and a low nibble, and each nibble indexes the table, so
			// positions 0 to 15 are used.
			sb.append(hexDigits.charAt(v >>> 4)).append(hexDigits.charAt(v & 0xf));
		}
		return sb.toString();
	}

	public static String hexToString(String res) {
		res = res.toUpperCase();
		String ret = "";
		for (int i = 0; i < res.length() / 2; i++) {
			// Each pair is looked up with indexOf after upper-casing, so a character missing from
			// the table counts as -1. With an odd length, the last character is ignored.
			char c = (char) (hexDigits.indexOf(res.charAt(i * 2)) * 16 + hexDigits.indexOf(res.charAt(i * 2 + 1)));
			ret += String.valueOf(c);
		}
		return ret;
	}
}
