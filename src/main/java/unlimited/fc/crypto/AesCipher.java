/*
 * Wraps one javax.crypto Cipher for AES with a caller-supplied raw key, fixed at construction to
 * either encrypt or decrypt, plus static helpers that produce random raw keys. Every instance
 * method goes through that one cipher, so an object handles a single direction and decryption
 * needs a second object built from the same key bytes, as main does. Cipher errors are printed and
 * reported as null or -1 instead of being thrown.
 */
package unlimited.fc.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * 
 * Utility class to encrypt/decrypt data with AES algorithm
 *
 */
public class AesCipher {
	Cipher cipher = null;
	
	/**
	 * Constant used to perform encryption
	 */
	public static final int ENCRYPT_MODE = 0;
	
	/**
	 * Constant used to perform decryption
	 */
	public static final int DECRYPT_MODE = 1;

	/**
	 * Creates AesCipher for encoding or decoding.
	 * 
	 * @param defaultKey The key to use
	 * @param mode AesCipher.ENCRYPT_MODE or AesCipher.DECRYPT_MODE
	 * @throws NoSuchAlgorithmException
	 */
	public AesCipher(byte [] defaultKey, int mode) throws NoSuchAlgorithmException{
		 // The raw bytes are used unchanged as the key, so their length sets the AES key size: the
		 // 16 bytes from generateDefaultKey give AES-128.
		 SecretKeySpec skeySpec = new SecretKeySpec(defaultKey, "AES");
		 try{
			 // Naming only the algorithm leaves mode and padding to the provider's defaults, so
			 // the encrypting and decrypting sides must resolve to the same ones.
			 cipher  = Cipher.getInstance("AES"); 
		 } catch (NoSuchPaddingException p){ p.printStackTrace();}
		 try{
			 switch(mode){
		 		case ENCRYPT_MODE:
		 			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		 			break;
		 		// Any mode value other than ENCRYPT_MODE, e.g. 7, falls through to decryption.
		 		default:
		 		case DECRYPT_MODE:
		 			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		 			break;
		 	 }
		 } catch (InvalidKeyException e) {e.printStackTrace(); }		 
	}
	
	/**
	 * Gets the source block size.
	 */
	public int getBlockSize(){
		return cipher.getBlockSize();
	}
	
	/**
	 * Generates a random default key size (128 bits)
	 */
	static public byte [] generateDefaultKey(){
		return generateKey(128);
	}
	
	/**
	 * Generates a random key
	 * 
	 * @param keySize
	 */
	static public byte [] generateKey(int keySize){
		KeyGenerator kgen = null;
		try {
			kgen = KeyGenerator.getInstance("AES");
		} catch (NoSuchAlgorithmException e) {}
		// keySize must be one AES allows (128, 192 or 256); the returned array holds keySize / 8
		// bytes, e.g. 16 for 128.
		kgen.init(keySize);
		SecretKey skey = kgen.generateKey();
		return skey.getEncoded();
	}
	
	/**
	 * Transforms data using the source key and algorithm.
	 * 
	 * @param b
	 */
	public byte [] transform(byte[] b){
		try {
			// doFinal handles the whole array in one call and resets the cipher, so the same
			// object can transform unrelated arrays one after another; output length may differ
			// from input because of padding.
			return cipher.doFinal(b);
		} catch (BadPaddingException e1) { e1.printStackTrace(); return null;
		} catch (IllegalBlockSizeException e1) { e1.printStackTrace(); return null;
		} catch (IllegalStateException e1) { e1.printStackTrace(); return null; }	
	}
	
	/**
	 * Writes the result over the input region and returns the number of bytes written, or -1 on
	 * failure; when padding makes output longer than length, b needs spare room after offset +
	 * length or ShortBufferException yields -1.
	 */
	public int transformInPlace(byte[] b, int offset, int length){
		try {
			return cipher.doFinal(b, offset, length, b, offset);
		} catch (BadPaddingException e1) { e1.printStackTrace(); return -1;
		} catch (IllegalBlockSizeException e1) { e1.printStackTrace(); return -1;
		} catch (IllegalStateException e1) { e1.printStackTrace(); return -1; 
		} catch (ShortBufferException e) {return -1; }
	}
	
	public static void main(String [] args) throws Exception{
		String data = "This is a test of the AES object sdfg sdfg sdfgsdfgsdfgfffgsdgfsdfgsfetyeumimtmiutim";
		
		KeyGenerator kgen = null;
		try {
			kgen = KeyGenerator.getInstance("AES");
		} catch (NoSuchAlgorithmException e) {}
		
		if(kgen != null){
			kgen.init(128);
		}
		
		SecretKey skey = kgen.generateKey();
		byte [] raw = skey.getEncoded();
		
		System.out.println("Original data: " + data);
		System.out.println("Original bytes: " + data.getBytes().length);		

		byte [] encrypted  = new AesCipher(raw, AesCipher.ENCRYPT_MODE).transform(data.getBytes());
		
		System.out.println("Munged data: " + new String(encrypted));
		System.out.println("Munged bytes: " + encrypted.length);		
		
		byte [] original = new AesCipher(raw, AesCipher.DECRYPT_MODE).transform(encrypted);
		
		System.out.println("Decrypted data: " + new String (original));
		System.out.println("Decrypted bytes: " + original.length);
	}

}
