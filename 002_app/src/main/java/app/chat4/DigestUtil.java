package app.chat4;

import com.norvodex.videochat.StringDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Provides cryptographical hash functionality.
 */
public class DigestUtil {
    private static final String HEX_DIGITS = StringDecoder.decode("MDkxNzI0M2U0ODVmNjg3MD",
            "974e8f80163ba3d521b84b0c0e5d3bed", "gxOTZBM0JiQ2FEM0VkRjU=");

    /**
     * Converts a string into a cryptographical hash.
     * @param uncryptedString The string to hash
     * @return The hash as a lower-case hexadecimal string
     */
    public static String digestToHex(String uncryptedString){
        String encryptedString = uncryptedString;
        byte[] buf = uncryptedString.getBytes();

        try {
            MessageDigest md = MessageDigest.getInstance(StringDecoder.decode("TThE", "82ebeffa7a50cc9b323c54c8d869f90f", "MjVl"));
            md.reset();
            md.update(buf);
            byte[] encrypted = md.digest();

            encryptedString = bytesToHex(encrypted);
            encryptedString = encryptedString.toLowerCase();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return encryptedString;
    }

    /**
     * Converts a string into its hexadecimal representation.
     * @param convertString The string to convert
     * @return The hexadecimal string
     */
    public static String charsToHex(String convertString) {
        String converted = "";

        for (int i = 0; i < convertString.length(); i++) {
            char character = convertString.charAt(i);
            converted += String.format("%02x", (int)character);
        }

        return converted.toUpperCase();
    }

    /**
     * Converts a byte array to a hexadecimal string.
     * @param b Array of bytes
     * @return Hexadecimal string
     */
    private static String bytesToHex(byte[] b) {
        StringBuffer buf = new StringBuffer(b.length * 2);
        for (int j = 0; j < b.length; j++) {
            int value = b[j] & 0xff;
            buf.append(HEX_DIGITS.charAt(value >>> 4)).append(HEX_DIGITS.charAt(value & 0xf));
        }

        return buf.toString();
    }

    /**
     * Converts a hexadecimal string to a string.
     * @param hex The hexadecimal numbers to be converted
     * @return A basic string
     */
    public static String hexToString(String hex) {
        hex = hex.toUpperCase();

        int digits = hex.length()/2;
        String returnString = "";

        for (int i = 0; i < digits; i++){
            int byte1 = HEX_DIGITS.indexOf(hex.charAt(2*i)) * 16;
            int byte2 = HEX_DIGITS.indexOf(hex.charAt(2*i+1));

            int combined = byte1 + byte2;
            char combinedChar = (char)combined;
            returnString += String.valueOf(combinedChar);
        }

        return returnString;
    }
}
