package unlimited.core.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import unlimited.stubs.FcServerStandIn;
import unlimited.stubs.FtpServletStandIn;

public class ConnectionTesterTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static HttpServer server;
    static String base;

    @BeforeClass
    public static void startServlet() throws Exception {
        server = FtpServletStandIn.start(0, tmp.newFolder("root"), "bob", "pw", null, null);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServlet() {
        server.stop(0);
    }

    @Test(timeout = 20000)
    public void servletModeLogsInAndReadsSystemType() throws Exception {
        ConnectionTester tester = new ConnectionTester(base, 21, false, true, "bob", "pw", true);
        tester.testTransfer();
        assertTrue(tester.isFileCatalyst());

        ConnectionTester refused = new ConnectionTester(base, 21, false, true, "bob", "nope", true);
        try {
            refused.testTransfer();
            fail("login with a wrong password");
        } catch (Exception expected) {
        }
    }

    @Test(timeout = 60000)
    public void nativeChecksAgainstTheServerStandIn() throws Exception {
        FcServerStandIn fc = FcServerStandIn.start(0, tmp.newFolder("native"), "bob", "pw");
        try {
            ConnectionTester tester = new ConnectionTester("127.0.0.1", fc.getPort(), false, true, "bob", "pw", false);
            tester.testTransfer();
            assertTrue(tester.isFileCatalyst());
            assertTrue(tester.isConnected());
            assertEquals(100.0, tester.measureEfficiency(1024, 100, 56), 0.0);
            assertEquals(32768, tester.findOptimalPacketSize());
            assertTrue(tester.canUsePassive());
            assertTrue(tester.trySetPassive(false));
            assertTrue(tester.canListFiles());
            assertTrue(tester.passesMtuTest());
            assertTrue(tester.passesPacketSize(2057));
        } finally {
            fc.stop();
        }
    }

    @Test
    public void blockSizeCoversTheBandwidthDelayProduct() {
        ConnectionTester tester = new ConnectionTester(base, 21, false, true, "bob", "pw", true);
        // small product: the minimum block on the minimum connections
        assertArrayEquals(new int[]{1024000, 3}, tester.calculateBlockSize(1000, 10));
        // blocks grow to 4000 KB, then connections are added: 100 Mbps x 200 ms
        assertArrayEquals(new int[]{4096000, 6}, tester.calculateBlockSize(100000, 200));
        // beyond the largest block on the most connections
        assertArrayEquals(new int[]{32768000, 12}, tester.calculateBlockSize(1000000, 1000));
        assertArrayEquals(new int[]{32768000, 12}, tester.calculateBlockSize(10000000, 250));
    }
}
