package unlimited.core.http;

import java.net.URLConnection;

import unlimited.core.net.CookieHelper;

/**
 * Setup shared by every upload connection: the session cookies, no user interaction.
 */
public class ConnectionConfigurator {

    private static final ConnectionConfigurator instance = new ConnectionConfigurator();

    public static ConnectionConfigurator getInstance() {
        return instance;
    }

    public void configure(URLConnection conn) {
        conn.setAllowUserInteraction(false);
        CookieHelper.getInstance().addCookies(conn);
    }
}
