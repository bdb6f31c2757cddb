package unlimited.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;

import org.junit.Test;

public class EncryptorTest {

    private static final String QUERY = "md5=0cc175b9c0f1b6a831c399e269772661&r=1700000000000&sid=&gz=false&b=true"
            + "&u=%7Ea%21&d=%2Fhome+d%C3%A9j%C3%A0&c=LOGIN";

    @Test
    public void encryptedQueryRoundTripsThroughUrlDecoding() throws Exception {
        String key = "1700000000000";
        String q = Encryptor.forPassPhrase(key).encrypt(QUERY);
        assertTrue(q, q.matches("[0-9a-f]+"));
        assertNotEquals(QUERY, q);
        String received = URLDecoder.decode(q, "UTF-8");
        assertEquals(QUERY, Encryptor.forPassPhrase(key).decrypt(received));
    }

    @Test
    public void otherPassPhraseDoesNotRecoverTheQuery() {
        String q = Encryptor.forPassPhrase("1700000000000").encrypt(QUERY);
        String other;
        try {
            other = Encryptor.forPassPhrase("1700000000001").decrypt(q);
        } catch (IllegalArgumentException e) {
            return;
        }
        assertNotEquals(QUERY, other);
    }

    @Test(expected = IllegalArgumentException.class)
    public void notHexIsRefused() {
        Encryptor.forPassPhrase("k").decrypt("zz");
    }
}
