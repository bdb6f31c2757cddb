package unlimited.core.ftp;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class UdpProbeTest {

    @Test(timeout = 10000)
    public void probesReachThePeerFromTheProbedSocket() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try (DatagramSocket peer = new DatagramSocket(0, loopback)) {
            peer.setSoTimeout(5000);
            peer.setReceiveBufferSize(1 << 20);
            try (DatagramSocket probed = UdpProbe.createProbedSocket(0, "127.0.0.1", peer.getLocalPort())) {
                DatagramPacket p = new DatagramPacket(new byte[64], 64);
                peer.receive(p);
                assertEquals(16, p.getLength());
                assertEquals(5, p.getData()[3]);
                assertEquals(probed.getLocalPort(), p.getPort());

                UdpProbe.sendProbes(probed, "127.0.0.1", peer.getLocalPort());
                for (int i = 0; i < 99; i++) {
                    peer.receive(p);
                }
                assertEquals(probed.getLocalPort(), p.getPort());
            }
        }
    }

    @Test(timeout = 20000)
    public void receivePeerPortReportsTheSendersPort() throws Exception {
        int port;
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        AtomicInteger peerPort = new AtomicInteger();
        Thread listener = new Thread(() -> peerPort.set(UdpProbe.receivePeerPort(port)));
        listener.start();
        Thread.sleep(300);
        int senderPort = UdpProbe.probePort(0, "127.0.0.1", port);
        listener.join();
        assertEquals(senderPort, peerPort.get());
    }
}
