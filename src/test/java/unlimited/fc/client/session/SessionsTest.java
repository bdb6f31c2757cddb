package unlimited.fc.client.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import unlimited.fc.client.transfer2.TransferClient;
import unlimited.fc.client.transfer2.TransferModel;
import unlimited.fc.client.transfer2.TransferSession;
import unlimited.fc.logging.LogException;
import unlimited.stubs.FcServerStandIn;
import unlimited.stubs.FtpServletStandIn;

/**
 * The session wrappers, around TransferClients in servlet mode against the servlet stand-in, and a LockedSession
 * against the FileCatalyst server stand-in.
 */
public class SessionsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File root;
    HttpServer server;
    String url;

    @Before
    public void startServlet() throws Exception {
        root = tmp.newFolder("root");
        server = FtpServletStandIn.start(0, root, "alice", "s3cret", null, null);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/servlet/ftpservlet";
    }

    @After
    public void stopServlet() {
        server.stop(0);
    }

    /** A new stand-in on the same port: the sessions of the old one are gone. */
    void restartServlet() throws Exception {
        int port = server.getAddress().getPort();
        server.stop(0);
        server = FtpServletStandIn.start(port, root, "alice", "s3cret", null, null);
    }

    <T extends TransferClient> T login(T client) throws Exception {
        client.setServletUrl(url);
        client.setServletMode(true);
        client.connect();
        client.login("alice", "s3cret");
        return client;
    }

    @Test
    public void nullClientDoesNothing() throws Exception {
        NullClient client = new NullClient();
        client.connect();
        client.login("alice", "s3cret");
        client.makeDirectory("docs");
        assertNull(client.download("a.txt"));
        assertEquals(0, client.getFileList().size());
        assertEquals("", client.getServerPath());
        assertFalse(client.isConnected());
        assertEquals(0, client.getListener().checkPath("a.txt"));
        assertEquals(0, root.list().length);
    }

    @Test(timeout = 20000)
    public void wrappersPassCallsOn() throws Exception {
        TransferClient client = login(new TransferClient("127.0.0.1"));
        TransferSession wrapped = NullClient.wrapClient(client);
        wrapped.makeDirectory("docs");
        wrapped.changeDirectory("docs");
        assertTrue(new File(root, "docs").isDirectory());
        assertEquals("/docs", client.getServerPath());

        ForwardingSession forwarding = new ForwardingSession(client);
        assertEquals("/docs", forwarding.getServerPath());
        assertEquals("alice", forwarding.getUserName());
        assertTrue(forwarding.isConnected());
    }

    @Test(timeout = 20000)
    public void checkAliveLogsInAgain() throws Exception {
        TransferClient client = login(new TransferClient("127.0.0.1"));
        client.makeDirectory("docs");
        client.changeDirectory("docs");
        restartServlet();
        client.checkAlive();
        client.makeDirectory("sub");
        assertTrue(new File(root, "docs/sub").isDirectory());
    }

    @Test(timeout = 20000)
    public void timedSessionRetrieveLogsInAgain() throws Exception {
        TimedSession session = login(new TimedSession("127.0.0.1"));
        restartServlet();
        try {
            session.makeDirectory("lost");
            fail("a session the server forgot");
        } catch (LogException expected) {
        }
        assertEquals("NOOP ok.", session.retrieve("NOOP"));
        session.makeDirectory("docs");
        assertTrue(new File(root, "docs").isDirectory());
    }

    @Test(timeout = 20000)
    public void timedSessionRetrievesAgainAfterAFailedAliveCheck() throws Exception {
        TimedSession session = login(new TimedSession("127.0.0.1"));
        java.lang.reflect.Field last = TimedSession.class.getDeclaredField("lastActivity");
        last.setAccessible(true);
        last.setLong(session, 0L);
        server.stop(0);
        try {
            session.checkAlive();
            fail("no server to log in to");
        } catch (Exception expected) {
        }
        server = FtpServletStandIn.start(new java.net.URL(url).getPort(), root, "alice", "s3cret", null, null);
        assertEquals("NOOP ok.", session.retrieve("NOOP"));
    }

    @Test(timeout = 30000)
    public void lockedSessionWorksInItsTempFolder() throws Exception {
        File fcRoot = tmp.newFolder("fc");
        new File(fcRoot, "work").mkdir();
        FcServerStandIn fc = FcServerStandIn.start(0, fcRoot, "carol", "pw");
        try {
            LockedSession session = new LockedSession("127.0.0.1", fc.getPort());
            session.setTempDirectory("/work");
            session.login("carol", "pw");
            session.makeDirectory("docs");
            assertTrue(new File(fcRoot, "work/docs").isDirectory());
            File local = tmp.newFile("up.txt");
            TransferModel upload = session.upload(local);
            while (!upload.readOnly()) {
                Thread.sleep(50);
            }
            assertTrue(new File(fcRoot, "work/up.txt").isFile());
            assertFalse(session.equals(new LockedSession("127.0.0.1", fc.getPort())));
        } finally {
            fc.stop();
        }
    }
}
