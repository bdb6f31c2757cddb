package unlimited.core.net;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

/**
 * Keeps the cookies servlets hand out (the session cookie) and puts them on later requests.
 * Its store is installed as the default cookie handler when there is none, so replies are stored
 * by the JDK's HTTP connections.
 */
public class CookieHelper {

    private static CookieHelper instance = null;
    private final CookieManager manager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

    private CookieHelper() {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(manager);
        }
    }

    public static synchronized CookieHelper getInstance() {
        if (instance == null) {
            instance = new CookieHelper();
        }
        return instance;
    }

    /**
     * Adds the stored cookies for the connection's URL as its Cookie header. Connections made while
     * this store is the default handler get them from the JDK itself, so nothing is added twice.
     */
    public void addCookies(URLConnection conn) {
        if (CookieHandler.getDefault() == manager) {
            return;
        }
        try {
            Map<String, List<String>> cookies = manager.get(conn.getURL().toURI(), conn.getRequestProperties());
            List<String> values = cookies.get("Cookie");
            if (values != null && !values.isEmpty()) {
                conn.setRequestProperty("Cookie", String.join("; ", values));
            }
        } catch (URISyntaxException e) {
        } catch (IOException e) {
        }
    }
}
