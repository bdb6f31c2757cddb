package unlimited.core.util.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

import unlimited.core.ftp.RateControl2.Bottleneck;
import unlimited.core.util.comm.DuplexConnection;
import unlimited.core.util.comm.LimitType;
import unlimited.core.util.tree.TreeNode;

public class ConnectionContextTest {

    /** A handler whose subject is one bandwidth node; it notes the state it was attached in. */
    static class BandwidthHandler extends RequestHandler {
        final String name;
        ConnectionContext context;
        String attachedInState;

        BandwidthHandler(String name) {
            this.name = name;
        }

        @Override
        protected TreeNode<Bottleneck> createSubject() {
            return new TreeNode<Bottleneck>(name, 10, Bottleneck.LIMIT_LINK, Bottleneck.registrar);
        }

        @Override
        protected void setConnection(DuplexConnection connection) {
            attachedInState = context.getStateName();
            super.setConnection(connection);
        }
    }

    private ConnectionContext local;
    private ConnectionContext remote;

    static Socket[] socketPair() throws IOException {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            return new Socket[]{client, server.accept()};
        }
    }

    private static ConnectionContext context(BandwidthHandler handler) {
        ConnectionContext context = new ConnectionContext(handler);
        handler.context = context;
        return context;
    }

    @After
    public void shutdown() {
        if (local != null)
            local.shutdown();
        if (remote != null)
            remote.shutdown();
    }

    private static void expectIllegalState(ConnectionContext context, Socket[] a, Socket[] b) throws IOException {
        try {
            context.receiveSockets(a[0], b[0]);
            fail("sockets accepted in " + context.getStateName());
        } catch (IllegalStateException expected) {
        }
    }

    private static boolean waitFor(ConnectionContext context, String text) throws InterruptedException {
        for (int i = 0; i < 100 && !context.getBandwidthDescription().contains(text); i++)
            Thread.sleep(50);
        return context.getBandwidthDescription().contains(text);
    }

    @Test(timeout = 20000)
    public void goesThroughItsStatesAndExchangesBandwidthWithAPeer() throws Exception {
        BandwidthHandler localHandler = new BandwidthHandler("local");
        BandwidthHandler remoteHandler = new BandwidthHandler("remote");
        local = context(localHandler);
        remote = context(remoteHandler);
        Socket[] requests = socketPair();
        Socket[] replies = socketPair();

        assertEquals("InitialState", local.getStateName());
        assertFalse(local.isConnected());
        expectIllegalState(local, requests, replies);

        local.activate();
        assertEquals("ConnectedState", local.getStateName());
        assertTrue(local.isConnected());
        local.receiveSockets(requests[0], replies[0]);
        assertEquals("ReadyState", localHandler.attachedInState);
        assertEquals("IdleState", local.getStateName());
        assertNotNull(localHandler.connection);
        expectIllegalState(local, requests, replies);

        remote.activate();
        remote.receiveSockets(replies[1], requests[1]);
        assertEquals("IdleState", remote.getStateName());

        // a change of the local limit sends the bandwidth request; each side then holds the other's subject
        localHandler.activeSubject.setValue(Bottleneck.LIMIT_CONGESTION);
        assertTrue(remote.getBandwidthDescription(), waitFor(remote, "local#10#CONGESTION#"));
        assertTrue(local.getBandwidthDescription(), waitFor(local, "remote#10#LINK#"));
        // the subject joins the tree just before the handler's field is set
        for (int i = 0; i < 100 && (localHandler.pendingSubject == null || remoteHandler.pendingSubject == null); i++)
            Thread.sleep(50);
        assertEquals(Bottleneck.LIMIT_CONGESTION, remoteHandler.pendingSubject.getValue());
        assertEquals("local", remoteHandler.pendingSubject.getName());
        assertEquals("remote", localHandler.pendingSubject.getName());

        // a new node under the local subject is sent again once the rebalance delay has passed
        localHandler.activeSubject.addChild(new TreeNode<Bottleneck>("udp", 5, Bottleneck.LIMIT_UDPSENDER, Bottleneck.registrar));
        assertTrue(remote.getBandwidthDescription(), waitFor(remote, "udp#5#UDP_SENDRATE#"));

        local.reset();
        assertEquals("InitialState", local.getStateName());
        assertNull(local.connection);
        local.activate();
        assertEquals("ConnectedState", local.getStateName());
    }

    @Test(timeout = 20000)
    public void requestWaitingAsTheHandlerAttachesIsAnswered() throws Exception {
        BandwidthHandler localHandler = new BandwidthHandler("local") {
            @Override
            protected ResponseHandler createResponseHandler(LimitType limitType) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                return super.createResponseHandler(limitType);
            }
        };
        BandwidthHandler remoteHandler = new BandwidthHandler("remote");
        local = context(localHandler);
        remote = context(remoteHandler);
        Socket[] requests = socketPair();
        Socket[] replies = socketPair();
        remote.activate();
        remote.receiveSockets(replies[1], requests[1]);
        remoteHandler.activeSubject.setValue(Bottleneck.LIMIT_CONGESTION);
        local.activate();
        local.receiveSockets(requests[0], replies[0]);
        remoteHandler.activeSubject.setValue(Bottleneck.LIMIT_UDPSENDER);
        assertTrue(remote.getBandwidthDescription(), waitFor(remote, "local#10#LINK#"));
    }

    @Test(timeout = 20000)
    public void subjectOfAStoppedHandlerNoLongerNotifiesIt() throws Exception {
        BandwidthHandler handler = new BandwidthHandler("local");
        local = context(handler);
        local.activate();
        Socket[] requests = socketPair();
        Socket[] replies = socketPair();
        local.receiveSockets(requests[0], replies[0]);
        TreeNode<Bottleneck> subject = handler.activeSubject;
        local.shutdown();
        local = null;
        subject.setValue(Bottleneck.LIMIT_CONGESTION);
    }

    @Test
    public void handlersCannotBeInitializedBeforeTheSocketsArrive() {
        local = context(new BandwidthHandler("local"));
        local.activate();
        try {
            local.initializeHandlers();
            fail("initialized in " + local.getStateName());
        } catch (IllegalStateException expected) {
        }
        assertEquals("ConnectedState", local.getStateName());
    }
}
