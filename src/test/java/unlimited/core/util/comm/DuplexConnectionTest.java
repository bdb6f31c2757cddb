package unlimited.core.util.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unlimited.core.util.comm.receiver.ReceiverChannel;

public class DuplexConnectionTest {

    private DuplexConnection local;
    private DuplexConnection peer;

    /** Two ends of one loopback connection. */
    static Socket[] socketPair() throws IOException {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            return new Socket[]{client, server.accept()};
        }
    }

    @Before
    public void connect() throws IOException {
        Socket[] requests = socketPair();
        Socket[] replies = socketPair();
        // what one side sends on its sender socket the other reads on its receiver socket
        local = new DuplexConnection(requests[0], replies[0]);
        peer = new DuplexConnection(replies[1], requests[1]);
    }

    @After
    public void close() {
        local.close();
        peer.close();
    }

    private static RequestMessage request(String payload, long timeoutMillis) {
        return new RequestMessage.RequestMessageBuilder().setAckRequired(true).setTimeout(timeoutMillis)
                .setPayload(payload).build();
    }

    private void answer(RequestMessage request) throws Exception {
        MetaDataCommandResponse response = request.toResponse();
        response.setPayload("answer to " + request.getPayload());
        peer.send(response);
    }

    @Test(timeout = 10000)
    public void responsesAreMatchedToTheirRequests() throws Exception {
        RequestMessage first = request("first", 5000);
        RequestMessage second = request("second", 5000);
        FutureTask<MetaDataCommandResponse> firstResponse = local.sendAsync(first);
        FutureTask<MetaDataCommandResponse> secondResponse = local.sendAsync(second);

        RequestMessage got1 = peer.receive();
        RequestMessage got2 = peer.receive();
        assertEquals(first.getMessageId(), got1.getMessageId());
        assertEquals("first", got1.getPayload());
        assertEquals(LimitType.BANDWIDTH, got1.getType());
        assertTrue(got1.isAckRequired());
        assertEquals(second.getMessageId(), got2.getMessageId());

        // answered in the opposite order
        answer(got2);
        answer(got1);

        MetaDataCommandResponse r2 = secondResponse.get(5, TimeUnit.SECONDS);
        MetaDataCommandResponse r1 = firstResponse.get(5, TimeUnit.SECONDS);
        assertEquals(second.getMessageId(), r2.getMessageId());
        assertEquals("answer to second", r2.getPayload());
        assertEquals(first.getMessageId(), r1.getMessageId());
        assertEquals("answer to first", r1.getPayload());
    }

    @Test(timeout = 10000)
    public void unansweredRequestTimesOutAndALateAnswerIsDropped() throws Exception {
        FutureTask<MetaDataCommandResponse> response = local.sendAsync(request("nobody answers", 200));
        RequestMessage unanswered = peer.receive();
        try {
            response.get(5, TimeUnit.SECONDS);
            fail("expected a timeout");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof TimeoutException);
        }

        // the late answer must not stop the channel from matching later responses
        answer(unanswered);
        FutureTask<MetaDataCommandResponse> next = local.sendAsync(request("next", 5000));
        answer(peer.receive());
        assertEquals("answer to next", next.get(5, TimeUnit.SECONDS).getPayload());
    }

    @Test(timeout = 10000)
    public void requestWithoutAckIsDeliveredWithoutAResponseTask() throws Exception {
        RequestMessage notice = new RequestMessage.RequestMessageBuilder().setPayload("a|b").build();
        assertNull(local.sendAsync(notice));
        RequestMessage got = peer.receive();
        assertEquals(notice.getMessageId(), got.getMessageId());
        assertEquals("a|b", got.getPayload());
    }

    @Test(timeout = 10000)
    public void closingTwiceIsHarmless() {
        local.close();
        local.close();
    }

    @Test(timeout = 10000)
    public void readerSkipsAMalformedLineAndStopsAtTheEndOfTheStream() throws Exception {
        String lines = "garbage\n" + request("after", 5000).getBuilder().serialize() + "\n";
        ReceiverChannel channel = new ReceiverChannel(new ByteArrayInputStream(lines.getBytes("UTF-8")), new ByteArrayOutputStream());
        channel.start();
        assertEquals("after", channel.receive().getPayload());
        assertTrue(channel.joinWithTimeout(2000));
    }
}
