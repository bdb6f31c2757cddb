package unlimited.core.net.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Host name verifier for the names that the certificate does not match: HTTPS asks it only when the
 * certificate names another host than the one requested, and it accepts none of them.
 */
public class StrictHostnameVerifier implements HostnameVerifier {

    public boolean verify(String hostname, SSLSession session) {
        return false;
    }
}
