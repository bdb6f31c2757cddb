package unlimited.core.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Pass-phrase encryption of the servlet query (PBE with MD5 and DES). The text is
 * UTF-8 encrypted and written as lower-case hex, so it goes into a URL as it is.
 * The client and the servlet build one from the same pass phrase (the query key).
 */
public class Encryptor {

    private static final byte[] SALT = {
        (byte) 0xA9, (byte) 0x9B, (byte) 0xC8, (byte) 0x32, (byte) 0x56, (byte) 0x35, (byte) 0xE3, (byte) 0x03
    };
    private static final int ITERATIONS = 19;
    private static final String ALGORITHM = "PBEWithMD5AndDES";

    private final SecretKey key;
    private final PBEParameterSpec params = new PBEParameterSpec(SALT, ITERATIONS);

    private Encryptor(SecretKey key) {
        this.key = key;
    }

    /**
     * Returns an encryptor keyed by the given pass phrase.
     */
    public static Encryptor forPassPhrase(String passPhrase) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(ALGORITHM);
            return new Encryptor(factory.generateSecret(new PBEKeySpec(passPhrase.toCharArray())));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(ALGORITHM + ": " + ExceptionUtil.describe(e), e);
        }
    }

    /**
     * Encrypts a text into hex.
     */
    public String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, key, params);
            byte[] out = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(out.length * 2);
            for (byte b : out) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(ExceptionUtil.describe(e), e);
        }
    }

    /**
     * Decrypts hex made by {@link #encrypt(String)} with the same pass phrase.
     *
     * @throws IllegalArgumentException if the text is not such hex or the pass phrase differs
     */
    public String decrypt(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] in = new byte[hex.length() / 2];
        for (int i = 0; i < in.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not hex: " + hex);
            }
            in[i] = (byte) ((hi << 4) | lo);
        }
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key, params);
            return new String(cipher.doFinal(in), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(ExceptionUtil.describe(e), e);
        }
    }
}
