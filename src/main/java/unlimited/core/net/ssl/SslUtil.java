package unlimited.core.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Builds TLS contexts and socket factories.
 */
public class SslUtil {

    public static SSLContext createContext(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random) throws KeyManagementException {
        SSLContext context;
        try {
            context = SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException e) {
            throw new KeyManagementException(e);
        }
        context.init(keyManagers, trustManagers, random);
        return context;
    }

    public static SSLSocketFactory getSocketFactory(SSLContext context) {
        return context.getSocketFactory();
    }
}
