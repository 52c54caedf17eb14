package app.util;

import java.nio.ByteBuffer;
import java.util.Random;

public class NumberUtils {

	/**
	 * Character.isDigit also accepts non-ASCII digits; signs, spaces, and null or empty input
	 * fail.
	 */
	public static boolean isAllDigits(String txt) {
		if (txt == null || txt.length() == 0)
			return false;

		for (int i = 0; i < txt.length(); i++)
			if (!Character.isDigit(txt.charAt(i)))
				return false;

		return true;
	}

	/**
	 * Allows at most one '.', in any position, and no sign: "1.", ".5" and "." pass, while "1.2.3"
	 * and "-1" fail.
	 */
	public static boolean isDecimal(String txt) {
		if (txt == null || txt.length() == 0)
			return false;

		boolean hasDot = false;
		for (int i = 0; i < txt.length(); i++) {
			char current = txt.charAt(i);
			if (!Character.isDigit(current)) {
				if (!hasDot && current == '.') {
					hasDot = true;
				} else {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Null, non-numeric and out-of-range text all yield defaultValue, e.g. parseByte("200", d)
	 * returns d.
	 */
	public static byte parseByte(String txt, byte defaultValue) {
		try {
			return Byte.parseByte(txt);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static byte parseByteOrZero(String txt) {
		return parseByte(txt, (byte) 0);
	}

	public static short parseShort(String txt, short defaultValue) {
		try {
			return Short.parseShort(txt);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static short parseShortOrZero(String txt) {
		return parseShort(txt, (short) 0);
	}

	public static int parseInt(String txt, int defaultValue) {
		try {
			return Integer.parseInt(txt);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static int parseIntOrZero(String txt) {
		return parseInt(txt, 0);
	}
	
	public static long parseLong(String txt, long defaultValue) {
		try {
			return Long.parseLong(txt);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static long parseLongOrZero(String txt) {
		return parseLong(txt, 0);
	}

	public static float parseFloat(String txt, float defaultValue) {
		try {
			return Float.parseFloat(txt);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
	public static float parseFloatOrZero(String txt) {
		return parseFloat(txt, 0);
	}	

	/**
	 * Consumes the buffer's remaining bytes, two lowercase digits per byte. Masking with 0xFF
	 * stops sign extension, so byte -1 gives "ff" rather than "ffffffff".
	 */
	public static String toHex(ByteBuffer buffer) {
		StringBuffer sb = new StringBuffer((buffer.remaining() * 2));
		while (buffer.hasRemaining()) {
			String hexDigit = Integer.toHexString(buffer.get() & 0x00FF);
			if (hexDigit.length() == 1)
				sb.append("0");
			sb.append(hexDigit);
		}
		return sb.toString();
	}

	/**
	 * Fixed width and big-endian: toHex(255L) gives "00000000000000ff".
	 */
	public static String toHex(long number) {
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.putLong(0, number);
		return toHex(buffer);
	}

	public static String toHex(int number) {
		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.putInt(0, number);
		return toHex(buffer);
	}

	public static String toHex(short number) {
		ByteBuffer buffer = ByteBuffer.allocate(2);
		buffer.putShort(0, number);
		return toHex(buffer);
	}

	public static String toHex(byte number) {
		ByteBuffer buffer = ByteBuffer.allocate(1);
		buffer.put(0, number);
		return toHex(buffer);
	}
	
	// random
	
	private static Random random = null;
	
	/**
	 * limit must be positive. The generator is created on first use.
	 */
	public static int nextRandomInt(int limit) {
		if (random == null) random = new Random(System.currentTimeMillis());
		return random.nextInt(limit); 
	}
	
	/**
	 * Range is 5 through 1073741822 inclusive.
	 */
	public static int randomValue() {
		return 5+nextRandomInt(1073741818);
	}
	
	
}
