package unlimited.fc.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.InvalidKeyException;

import org.junit.Test;

public class CipherTest {
    private static final String TEXT = "A line long enough that its base64 form runs past one MIME line of seventy-six characters.";

    @Test
    public void desRoundTripWithHexKey() {
        DesCipher cipher = new DesCipher(DesCipher.generateHexKey());
        String encrypted = cipher.encrypt(TEXT);
        assertFalse(TEXT.equals(encrypted));
        assertEquals(TEXT, cipher.decrypt(encrypted));
    }

    @Test
    public void desWrongKeyGivesNull() {
        String encrypted = new DesCipher("0123456789ABCDEF").encrypt(TEXT);
        assertNull(new DesCipher("FEDCBA9876543210").decrypt(encrypted));
    }

    @Test
    public void aesRoundTrip() throws Exception {
        byte[] key = AesCipher.generateDefaultKey();
        byte[] plain = TEXT.getBytes("UTF-8");
        byte[] encrypted = new AesCipher(key, AesCipher.ENCRYPT_MODE).transform(plain);
        assertEquals(0, encrypted.length % 16);
        assertArrayEquals(plain, new AesCipher(key, AesCipher.DECRYPT_MODE).transform(encrypted));
    }

    @Test
    public void desKeyTooShortIsRefused() {
        try {
            new DesCipher("0123");
            fail("a DES key of two bytes");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getCause() instanceof InvalidKeyException);
        }
    }
}
