package unlimited.core.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

import unlimited.core.util.tree.TreeNode;

public class RateControlTest {

    TreeNode<RateControl2.Bottleneck> root = new TreeNode<RateControl2.Bottleneck>("root", RateControl2.Bottleneck.registrar);

    @Test(timeout = 10000)
    public void adaptiveLimiterSpeedsUpOnSteadyRttAndSlowsDownWhenRttJumps() {
        AdaptiveRateLimiter limiter = new AdaptiveRateLimiter(root);
        limiter.setCurrentRate(1000);
        limiter.addRttSample(20);
        int first = limiter.calculateRate();
        assertTrue(first > 1000);
        limiter.addRttSample(21);
        int second = limiter.calculateRate();
        assertTrue(second > first);

        limiter.addRttSample(600);
        int slowed = limiter.calculateRate();
        assertTrue(slowed < second);
        assertEquals(RateControl2.Bottleneck.LIMIT_CONGESTION, limiter.getLimitReason());
    }

    @Test(timeout = 10000)
    public void rateControllerSpeedsUpWithoutLossAndBacksOffToReportedRateOnLoss() {
        RateController controller = new RateController(root);
        controller.setPacketSize(1024);
        controller.setCurrentRate(10000);
        controller.recordRate(10000, false);
        int faster = controller.calculateRate();
        assertEquals(13000, faster);
        assertEquals(RateControl2.Bottleneck.LIMIT_RATECONTROL, controller.getLimitReason());

        for (int i = 0; i < 50; i++) {
            controller.recordSent();
        }
        controller.recordRate(9000, true);
        int slower = controller.calculateRate();
        assertEquals(9000, slower);
        assertEquals(RateControl2.Bottleneck.LIMIT_CONGESTION, controller.getLimitReason());
    }

    @Test(timeout = 10000)
    public void ratesAreClampedToMaxBandwidthAndMinRate() {
        RateController controller = new RateController(root);
        controller.setCurrentRate(10000);
        controller.setMaxBandwidth(11000);
        controller.recordRate(10000, false);
        assertEquals(11000, controller.calculateRate());
        assertEquals(RateControl2.Bottleneck.LIMIT_MAXRATE, controller.getLimitReason());

        controller.setMinRate(12000);
        controller.setMaxBandwidth(Integer.MAX_VALUE);
        for (int i = 0; i < 50; i++) {
            controller.recordSent();
        }
        controller.recordRate(9000, true);
        assertEquals(12000, controller.calculateRate());
        assertEquals(RateControl2.Bottleneck.LIMIT_MINRATE, controller.getLimitReason());
    }

    @Test(timeout = 10000)
    public void pacedSocketHoldsTheSetRate() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try (PacedDatagramSocket socket = new PacedDatagramSocket(4000, root); DatagramSocket peer = new DatagramSocket(0, loopback)) {
            peer.setReceiveBufferSize(1 << 20);
            byte[] data = new byte[1000];
            DatagramPacket packet = new DatagramPacket(data, data.length, loopback, peer.getLocalPort());
            long start = System.nanoTime();
            for (int i = 0; i < 250; i++) {
                socket.send(packet);
            }
            double millis = (System.nanoTime() - start) / 1e6;
            // 250 packets of 1000 bytes plus UDP/IP headers at 4000 kbps (500 bytes per ms) take about 514 ms
            double kbps = 250 * 1028 * 8 / millis;
            assertTrue("rate " + kbps, kbps > 3000 && kbps < 5000);
        }
    }

    @Test(timeout = 10000)
    public void adaptiveLimiterLeavesStartModeOnSteadyRtt() {
        AdaptiveRateLimiter limiter = new AdaptiveRateLimiter(root);
        limiter.setCurrentRate(1000);
        limiter.setMaxBandwidth(1000000);
        for (int i = 0; i < 100 && limiter.state == RateControl.STATE_START; i++) {
            limiter.addRttSample(20);
            limiter.calculateRate();
        }
        assertEquals(RateControl.STATE_STEADY, limiter.state);
    }

    @Test(timeout = 10000)
    public void streamReceiverTimesTheTransfer() throws Exception {
        File file = File.createTempFile("stream", ".bin");
        file.deleteOnExit();
        StreamReceiver receiver = new StreamReceiver(file.getPath(), new BufferedInputStream(new ByteArrayInputStream(new byte[5000])), 5000, root);
        long before = System.currentTimeMillis();
        receiver.run();
        assertEquals(5000, file.length());
        assertTrue(receiver.getElapsedMillis() < 5000);
        assertTrue(receiver.getStartTime() >= before);
    }
}
