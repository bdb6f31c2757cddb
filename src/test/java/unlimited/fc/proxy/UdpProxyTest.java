package unlimited.fc.proxy;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

public class UdpProxyTest {

    @Test(timeout = 20000)
    public void relaysEncapsulatedDatagramAndRawReplyBack() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        int proxyPort;
        try (DatagramSocket probe = new DatagramSocket(0, loopback)) {
            proxyPort = probe.getLocalPort();
        }
        UdpProxy proxy = new UdpProxy();
        UdpProxy.parseArgs(new String[] {"-h", "127.0.0.1", "-p", String.valueOf(proxyPort)}, proxy);
        Thread thread = new Thread(proxy);
        thread.setDaemon(true);
        thread.start();
        while (proxy.channel == null || !proxy.channel.socket().isBound()) {
            Thread.sleep(20);
        }

        try (DatagramSocket client = new DatagramSocket(0, loopback); DatagramSocket peer = new DatagramSocket(0, loopback)) {
            client.setSoTimeout(5000);
            peer.setSoTimeout(5000);
            byte[] hello = "hello".getBytes("UTF-8");
            client.send(UdpProxy.encapsulate(new DatagramPacket(hello, hello.length, loopback, peer.getLocalPort()), "127.0.0.1", proxyPort));

            DatagramPacket atPeer = new DatagramPacket(new byte[1500], 1500);
            peer.receive(atPeer);
            assertEquals("hello", new String(atPeer.getData(), 0, atPeer.getLength(), "UTF-8"));
            assertEquals(proxyPort, atPeer.getPort());

            byte[] world = "world".getBytes("UTF-8");
            peer.send(new DatagramPacket(world, world.length, atPeer.getSocketAddress()));
            DatagramPacket atClient = new DatagramPacket(new byte[1500], 1500);
            client.receive(atClient);
            assertEquals("world", new String(atClient.getData(), 0, atClient.getLength(), "UTF-8"));
        }
    }
}
