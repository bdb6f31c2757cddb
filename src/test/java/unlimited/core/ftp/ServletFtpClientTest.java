package unlimited.core.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import unlimited.core.util.Encryptor;
import unlimited.stubs.FtpServletStandIn;

/**
 * The query ServletFtpClient sends: encrypted with its md5 check for a 3.0 servlet, and the append URL
 * an upload's later chunks go to.
 */
public class ServletFtpClientTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static HttpServer server;
    static String url;

    @BeforeClass
    public static void startServlet() throws Exception {
        server = FtpServletStandIn.start(0, tmp.newFolder("root"), "carol", "pw", null, null);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/servlet/ftpservlet";
    }

    @AfterClass
    public static void stopServlet() {
        server.stop(0);
    }

    static String md5Hex(String s) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
    }

    /** the plain query inside q, after checking its md5 */
    static String decrypt(URL url) throws Exception {
        Map<String, String> params = ServletFtpClient.parseQuery(url.getQuery());
        assertEquals(2, params.size());
        String plain = Encryptor.forPassPhrase(params.get("qk")).decrypt(params.get("q"));
        String rest = plain.substring(plain.indexOf('&') + 1);
        assertEquals("md5=" + md5Hex(rest), plain.substring(0, plain.indexOf('&')).toLowerCase());
        return rest;
    }

    @Test(timeout = 20000)
    public void queriesToASecureServletAreEncrypted() throws Exception {
        ServletFtpClient client = new ServletFtpClient("127.0.0.1", 21, url, null);
        client.setUser("carol");
        String query = decrypt(new URL(client.buildCommandUrl("&c=NOOP")));
        Map<String, String> params = ServletFtpClient.parseQuery(query);
        assertEquals("NOOP", params.get("c"));
        assertTrue(params.containsKey("r2"));
        assertFalse(params.get("u").equals("carol"));

        client.storeFile("x.bin");
        String append = decrypt(ServletFtpClient.toAppendUrl(client.getUrl()));
        assertTrue(append, append.endsWith("&c=APPE"));
        assertTrue(append, append.contains("&f=x.bin"));
    }

    @Test
    public void appendUrlOfAPlainQuery() throws Exception {
        URL put = new URL("http://127.0.0.1/servlet/ftpservlet?r=1&sid=s&f=x.bin&c=PUT");
        assertEquals("http://127.0.0.1/servlet/ftpservlet?r=1&sid=s&f=x.bin&c=APPE", ServletFtpClient.toAppendUrl(put).toString());
    }

    @Test(timeout = 20000)
    public void servletVersionsCompareNumberByNumber() throws Exception {
        HttpServer newer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        newer.createContext("/", ex -> {
            byte[] body = "10.0".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        newer.start();
        try {
            ServletFtpClient client = new ServletFtpClient("127.0.0.1", 21, "http://127.0.0.1:" + newer.getAddress().getPort() + "/servlet/ftpservlet", null);
            assertTrue(ServletFtpClient.parseQuery(decrypt(new URL(client.buildCommandUrl("&c=NOOP")))).containsKey("r2"));
        } finally {
            newer.stop(0);
        }
    }
}
