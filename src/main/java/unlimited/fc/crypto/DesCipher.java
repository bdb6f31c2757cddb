/*
 * Holds two DES ciphers built from one key, one set to encrypt and one to decrypt, so a single
 * object works in both directions. A key arrives either as a SecretKey or as a hex string that
 * hexToBytes turns into raw bytes, and generateHexKey produces such strings through bytesToHex.
 * encrypt goes from text to UTF-8 bytes to ciphertext to MIME Base64, decrypt runs those steps
 * backwards, and both report failure as null.
 */
package unlimited.fc.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import java.util.Base64;

/**
 * 
 *         A class implementing DES cryptography methods
 * 
 *         A key given as a String is 16 hex chars.
 * 
 */
public class DesCipher {

	/**
	 * Only "DES" is named, so mode and padding are the provider's defaults for both instances.
	 */
	Cipher encryptor;
	Cipher decryptor;

	public final static int NIBBLE_SHIFT = 4;
	public final static int NIBBLE_MASK = 0xf;
	private static final String HEX_DIGITS = "0123456789ABCDEF";


	/**
	 * Constructs a DesCipher using hex String type key of size 16
	 * 
	 * @param keyAsHex
	 */
	public DesCipher(String keyAsHex) {
		// Surrounding whitespace is trimmed first; 16 hex characters give the 8 key bytes DES
		// requires.
		byte[] key_bytes = hexToBytes(keyAsHex.trim());
		SecretKeySpec key_spec = new SecretKeySpec(key_bytes, "DES");
		try {
			encryptor = Cipher.getInstance("DES");
			decryptor = Cipher.getInstance("DES");
			encryptor.init(Cipher.ENCRYPT_MODE, key_spec);
			decryptor.init(Cipher.DECRYPT_MODE, key_spec);
		} catch (NoSuchPaddingException e) {
		} catch (NoSuchAlgorithmException e) {
		} catch (InvalidKeyException e) {
			// A key of the wrong length, e.g. 6 bytes from a 12-character hex string, fails init
			// and surfaces here as IllegalArgumentException.
			throw new IllegalArgumentException("invalid DES key", e);
		}
	}

	/**
	 * Constructs a DesCipher using the given secret key
	 * 
	 * @param key
	 */
	public DesCipher(SecretKey key) {
		try {
			encryptor = Cipher.getInstance("DES");
			decryptor = Cipher.getInstance("DES");
			encryptor.init(Cipher.ENCRYPT_MODE, key);
			decryptor.init(Cipher.DECRYPT_MODE, key);
		} catch (NoSuchPaddingException e) {
		} catch (NoSuchAlgorithmException e) {
		} catch (InvalidKeyException e) {
			throw new IllegalArgumentException("invalid DES key", e);
		}
	}

	/**
	 * Encrypts the given string and returns the result as a String
	 * 
	 * @param plainTextString
	 * @return The encrypted string as a base64 string
	 */
	public String encrypt(String plainTextString) {
		try {
			byte[] buf = plainTextString.getBytes("UTF8");
			byte[] encrypted = encryptor.doFinal(buf);
			// The MIME encoder breaks its output into lines of 76 characters, so long ciphertexts
			// produce multi-line strings, which decrypt's MIME decoder accepts.
			return Base64.getMimeEncoder().encodeToString(encrypted);
		} catch (IllegalBlockSizeException e) {
			return null;
		} catch (UnsupportedEncodingException e) {
			return null;
		} catch (BadPaddingException e) {
			return null;
		}
	}

	/**
	 * Reverses encrypt: decodes MIME Base64, deciphers and reads UTF-8. Malformed Base64 (the
	 * decoder's IllegalArgumentException), a wrong key or damaged data all end in null.
	 */
	public String decrypt(String encryptedString) {
		try {
			byte[] rawData = Base64.getMimeDecoder().decode(encryptedString);
			byte[] data = decryptor.doFinal(rawData);
			return new String(data, "UTF8");
		} catch (BadPaddingException e) {
		} catch (IllegalBlockSizeException e) {
		} catch (UnsupportedEncodingException e) {
		} catch (IllegalArgumentException e) {
		}
		return null;
	}

	/**
	 * Two hex digits make one byte, high nibble first: "1f" gives (1 << 4) | 15 = 31. An odd
	 * trailing character is ignored because length / 2 rounds down, and non-hex characters are not
	 * rejected: Character.digit returns -1 and its set bits merge into the byte.
	 */
	static byte[] hexToBytes(String hex) {
		hex = hex.toLowerCase();
		byte[] bytes = new byte[hex.length() / 2];
		int counter = 0;

		for (int index = 0; index < bytes.length; index++) {
			bytes[index] = (byte) ((Character.digit(hex.charAt(counter++), 16) << NIBBLE_SHIFT) | (Character.digit(hex.charAt(counter++), 16)));
		}
		return bytes;
	}

	static String bytesToHex(byte[] bytes) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// The mask removes the sign bits that >> copies in for negative bytes: (byte) 0xA7 is
			// -89, -89 >> 4 is -6, and -6 & 0xf is 10, giving 'A'.
			buf.append(HEX_DIGITS.charAt((bytes[i] >> NIBBLE_SHIFT) & NIBBLE_MASK));
			buf.append(HEX_DIGITS.charAt(bytes[i] & NIBBLE_MASK));
		}
		return buf.toString();
	}

	/**
	 * Generates a DES key
	 * 
	 */
	public static String generateHexKey() {
		try {
			KeyGenerator generator = KeyGenerator.getInstance("DES");
			// The generator's default DES key is 8 bytes, so the hex form is 16 characters, the
			// length the String constructor takes.
			SecretKey secretKey = generator.generateKey();
			return bytesToHex(secretKey.getEncoded());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static void main(String[] args) {
		String hexKey = generateHexKey();
		System.out.println(hexKey);
		String plainJunk = "Marlo is the king!";
		DesCipher cipher = new DesCipher(hexKey);
		System.out.println("Original string: " + plainJunk);
		String encryptedJunk = cipher.encrypt(plainJunk);
		System.out.println("Encrypted String: " + encryptedJunk);
		String decryptedJunk = cipher.decrypt(encryptedJunk);
		System.out.println("Decryped String: " + decryptedJunk);
	}

}
