package app.util;

import java.nio.charset.Charset;

/**
 * Turns bytes into text in the platform's file encoding, which StringCodec reads at start-up.
 */
public class ChatUsers {

	public static String toText(byte[] bytes) {
		return new String(bytes, Charset.forName(StringCodec.fileEncoding));
	}

}
