/*
 * Provides string encryption, hashing, and Base64 and hex-style encoding, built on the JCE Cipher
 * and MessageDigest classes and the sun.misc Base64 codec. The one-argument encrypt and decrypt
 * share a key from deriveKey, which hashes a seed, an application key and a looked-up value and
 * keeps the first 16 hex characters as key bytes. The two-argument encrypt pads the value in
 * encryptWithKey and then turns the Base64 result into two characters per char with
 * encodeCustomHex. Failures in the cipher methods are rethrown unchanged through sneakyThrow.
 */
package app.chat2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

import config.ConfigException;
import com.norvodex.videochat.AppContext;
import com.norvodex.videochat.StringDecoder;

public class CryptoUtil {
	
	/**
	 * Maps each char to two characters of the decoded alphabet: first the high nibble, then the
	 * low one. For 'A' (65), that is position 65/16 = 4, then 65 - 64 = 1.
	 */
	public String encodeCustomHex(String str) {
		String output = StringDecoder.decode("", "", "");
		String res = "";

		for (int i = 0; i < str.length(); i++) {
			int c = str.charAt(i);
			int i1 = (int) Math.floor(c / 16);
			int i2 = c - i1 * 16;
			res += output.charAt(i1);
			res += output.charAt(i2);
		}

		return res;
	}

	public String encryptWithKey(String value, String key) {

		// diff is 16 minus the length mod 16, so it ranges from 1 to 16. A value whose length is
		// already a multiple of 16 still gets 16 appended copies, and a 10-char value gets 6.
		int diff = 16 - value.length() % 16;
		for (int i = 0; i < diff; i++) {
			value = value + StringDecoder.decode("", "", "");
		}

		try {

			SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), StringDecoder.decode("", "", ""));
			Cipher cipher = Cipher.getInstance(StringDecoder.decode("", "", ""));
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			byte[] encrypted = cipher.doFinal(value.getBytes());
			return new BASE64Encoder().encode(encrypted);

		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	public String digestHex(String str) throws NoSuchAlgorithmException {
		MessageDigest sha = MessageDigest.getInstance(StringDecoder.decode("", "", ""));
		byte[] tmp = str.getBytes();
		sha.update(tmp, 0, tmp.length);
		// Signum 1 makes BigInteger read the digest as positive. toString(16) drops leading zero
		// digits, so the hex can be shorter than two characters per digest byte.
		return new BigInteger(1, sha.digest()).toString(16);
	}

	public String hash(String str) throws NoSuchAlgorithmException {
		MessageDigest hash = MessageDigest.getInstance(StringDecoder.decode("", "", ""));
		byte[] hashBytes = str.getBytes();
		hash.update(hashBytes, 0, hashBytes.length);
		return new BigInteger(1, hash.digest()).toString(16);
	}

	public byte[] deriveKey() throws ConfigException, NoSuchAlgorithmException {
		// The key material is the seed, the application key and a lookup result joined in that
		// order. Changing any of them changes the key, and decrypt then cannot read text encrypted
		// before the change.
		String val = String.valueOf(AppContext.getConfigInfo().getKeySeed()) + AppContext.getAppKey() + AppContext.getConnectionService().lookup(StringDecoder.decode("", "", ""));
		String hashed = hash(val);
		// Keeping only the first 16 hex characters gives 16 ASCII key bytes. A hex string shorter
		// than 16 characters would make substring throw here.
		hashed = hashed.substring(0, 16);
		return hashed.getBytes();
	}

	public byte[] deriveKey1(int gg) throws NoSuchAlgorithmException {
		// The key depends on gg only through its decimal text appended to a decoded prefix.
		String g = StringDecoder.decode("", "", "") + gg;
		String hashed = digestHex(g);
		hashed = hashed.substring(0, 16);
		return hashed.getBytes();
	}

	public String encrypt(String value) {

		try {

			SecretKeySpec skeySpec = new SecretKeySpec(deriveKey(), StringDecoder.decode("", "", ""));
			Cipher cipher = Cipher.getInstance(StringDecoder.decode("", "", ""));
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			byte[] encrypted = cipher.doFinal(value.getBytes());
			return new BASE64Encoder().encode(encrypted);

		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	public String encrypt(String value, String key) {

		// Takes the first 16 characters of a decoded string as the key, encrypts with padding, and
		// then expands the Base64 text to two characters per char.
		String keys = StringDecoder.decode("", "", "").substring(0, 16);
		String mm = encryptWithKey(value, keys);
		mm = encodeCustomHex(mm);

		return mm;
	}

	public String decrypt(String encrypted) {

		try {

			SecretKeySpec skeySpec = new SecretKeySpec(deriveKey(), StringDecoder.decode("", "", ""));

			Cipher cipher = Cipher.getInstance(StringDecoder.decode("", "", ""));

			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			byte[] original = cipher.doFinal(new BASE64Decoder().decodeBuffer(encrypted));

			// trim removes leading and trailing characters at or below space, so plaintext that
			// begins or ends with such characters does not come back exactly.
			return new String(original).trim();

		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	public String base64Encode(String appsec) {
		BASE64Encoder encoder = new BASE64Encoder();
		String g = encoder.encode(appsec.getBytes());
		return g;
	}

	/**
	 * A malformed input makes this return an empty string instead of throwing.
	 */
	public String base64Decode(String str) {
		BASE64Decoder decoder = new BASE64Decoder();
		try {
			byte[] decodedBytes = decoder.decodeBuffer(str);
			return new String(decodedBytes);
		} catch (IOException e) {
		}
		return "";

	}

	// Rethrows the given exception unchanged, checked or not
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
