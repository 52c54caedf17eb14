/*
 * Encrypts and decrypts strings with AES using 16-byte keys built from the leading hex digits of
 * an MD5 or SHA-1 digest, and carries the Base64 and hex helpers that those results pass through.
 * encrypt and decrypt both take their key from deriveSessionKey, which hashes the configured key
 * seed, the app name and a stored timestamp setting, so both sides must see the same three values.
 * encryptToHex instead runs encryptWithKey, which pads with spaces to whole blocks, and then turns
 * its Base64 output into hex with toHex. Checked exceptions escape through SneakyThrows without
 * being declared.
 */
package app.chat2;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.norvodex.videochat.AppContext;

import com.norvodex.videochat.ChatException;

import lombok.SneakyThrows;

import java.util.Base64;

public class CryptoUtil {

    /*
     * Encrypt a string and use session data as the encryption key
     */
    @SneakyThrows
    public String encrypt(String strToEncrypt)
    {
            String md5Hash = "";
            // The key is 16 ASCII hex characters, so its 16 bytes select AES-128.
            byte[] key = deriveSessionKey();
            
            SecretKeySpec aesKey = new SecretKeySpec(key, "AES");	
    		Cipher cipher = Cipher.getInstance("AES");
    	    cipher.init(Cipher.ENCRYPT_MODE, aesKey);
    	    // getBytes uses the platform default charset, so the same text can give different
    	    // ciphertext on machines with different defaults.
    	    byte[] encrypted = cipher.doFinal(strToEncrypt.getBytes());
    	    md5Hash = Base64.getEncoder().encodeToString(encrypted);

    	    return md5Hash;
    }
    
    public String encryptToHex(String message, String key){
			String path = "http://www.vendor-sites.example/creport.php";
			key = path.substring(0, 16);
		    String encrypted = encryptWithKey(message, key);
			// Each Base64 character becomes two hex digits, so the result is twice as long as the
			// Base64 text.
			encrypted = toHex(encrypted);
			return encrypted;
	}
    
    @SneakyThrows
    public String decrypt(String encrypted)
    {
    		String decryptedPassword = "";
    	    byte[] key = deriveSessionKey();
    	    
    	    SecretKeySpec aesKey = new SecretKeySpec(key, "AES");	
    		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
    	    cipher.init(Cipher.DECRYPT_MODE, aesKey);
    	    // The MIME decoder skips line breaks and other characters outside the Base64 alphabet
    	    // instead of rejecting them.
    	    byte[] pwArray = Base64.getMimeDecoder().decode(encrypted);
    	    byte[] decrypted = cipher.doFinal(pwArray);
    	    decryptedPassword = new String(decrypted);
    	    // trim removes leading and trailing whitespace, which includes the spaces that
    	    // encryptWithKey appends as padding.
    	    decryptedPassword = decryptedPassword.trim();
    	    
    	    return decryptedPassword;
    }

    
    public byte[] deriveSessionKey() throws ChatException, NoSuchAlgorithmException
    {
    	byte[] key = null;
    	
    	String sessionId = String.valueOf(AppContext.getConfig().getKeySeed());
    	
    	String siteLink = AppContext.getAppName();
    	String ts = AppContext.getSettings().getSetting("signature_request_timestamp");
    	// Any change to the seed, the app name or the signature_request_timestamp setting gives a
    	// different key, so text encrypted before the change no longer decrypts.
    	String md5Hash = sha1(sessionId+siteLink+ts);
        
    	// The key is the first 16 hex digits; sha1 drops leading zero digits, so the cut starts at
    	// the first non-zero digit.
    	md5Hash = md5Hash.substring(0, 16);
    	key = md5Hash.getBytes();    
        return key;
    }
    
    public byte[] deriveKey(int sessionId) throws NoSuchAlgorithmException
    {
    	byte[] key = null;
    	String password = "http://www.vendor-site.example/creport.php";
    	String md5Hash = md5(password+sessionId);
        
    	md5Hash = md5Hash.substring(0, 16);
    	key = md5Hash.getBytes();    
        return key;
    }
    
    public String md5(String st) throws NoSuchAlgorithmException {
        MessageDigest messageDigest;
        byte[] digest;
         
        messageDigest = MessageDigest.getInstance("MD5");
        messageDigest.update(st.getBytes());
        digest = messageDigest.digest();
     
        // Signum 1 makes the digest a positive number, and toString(16) omits leading zeros, so a
        // digest whose first byte is 0x0a yields "a..." and the string can be shorter than 32
        // digits.
        BigInteger bigInt = new BigInteger(1,digest);
        String md5Hex = bigInt.toString(16);
         
        return md5Hex;
    }
    
    public String sha1(String st) throws NoSuchAlgorithmException {
        MessageDigest messageDigest;
        byte[] digest;
         
        messageDigest = MessageDigest.getInstance("SHA-1");
        messageDigest.update(st.getBytes());
        digest = messageDigest.digest();
     
        BigInteger bigInt = new BigInteger(1,digest);
        String md5Hex = bigInt.toString(16);
         
        return md5Hex;
    }
    
    @SneakyThrows
    public String encryptWithKey(String strToEncrypt, String key)
    {
    		// Example: 20 characters gives toPad 4 and 12 added spaces, 32 in all; 16 characters
    		// gives toPad 0 and a whole extra block of 16 spaces.
    		int toPad = strToEncrypt.length() % 16;
    		for(int k=0; k<(16-toPad); k++){
    			strToEncrypt = strToEncrypt + " ";
    		}
    		
            String md5Hash = "";
            // The key must encode to 16, 24 or 32 bytes, or init throws InvalidKeyException.
            SecretKeySpec aesKey = new SecretKeySpec(key.getBytes(), "AES");	
    		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
    	    cipher.init(Cipher.ENCRYPT_MODE, aesKey);
    	    // Padding counts chars, so the input fills whole blocks only when each char encodes to
    	    // one byte.
    	    byte[] encrypted = cipher.doFinal(strToEncrypt.getBytes());
    	    md5Hash = Base64.getEncoder().encodeToString(encrypted);

    	    return md5Hash;
    }
    
    public String toHex(String arg){
	    String hex = "0123456789abcdef";
	    String rt = "";
	    
	    for(int i=0; i<arg.length(); i++){
	    	int num = arg.charAt(i);
	    	// Integer division already floors, so for 'A' (65) this gives 4 and the remainder
	    	// below gives 1, producing "41".
	    	int iFloor = (int) Math.floor(num/16);
	    	// A char above 255 would index past the 16 digits and throw; Base64 text stays within
	    	// ASCII.
	    	rt += hex.charAt(iFloor);
	    	
	    	int rest = num-(iFloor*16);
	    	rt += hex.charAt(rest);
	    	
	    }
	    
	    return rt;
	}
    
    public String base64Encode(String text){
		return Base64.getEncoder().encodeToString(text.getBytes());
	}
    
	public String base64Decode(String text){
        try {
			return new String(Base64.getMimeDecoder().decode(text));
		} catch (IllegalArgumentException e) {
			// Malformed Base64 yields an empty string rather than an exception, so callers cannot
			// tell it apart from an encoded empty string.
			return "";
		}
    }
}
