package unlimited.fc.block;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unlimited.core.ftp.ProtocolVersion;
import unlimited.core.ftp.RateControl2.Bottleneck;
import unlimited.core.ftp.VersionProvider;
import unlimited.core.util.GlobalByteBufferPool;
import unlimited.core.util.tree.TreeNode;
import unlimited.fc.crypto.AesCipher;
import unlimited.fc.proxy.UdpProxy;

/**
 * Does the control connection's part: a UdpReceiver and a UdpTransmitter agree on session, ports, block size and
 * options, the file goes over loopback UDP with the ACKs over UDP.
 */
public class UdpTransferTest {

    static final int BLOCK = 64 * 1024;
    static final int SESSION = 7;
    static final VersionProvider VERSION = () -> new ProtocolVersion("3.3", 15);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File source;
    File target;
    int tail = 1234;
    int readBufferSize = Integer.MAX_VALUE;
    UdpReceiver rx;
    UdpTransmitter tx;
    Thread rxThread;
    Thread txThread;

    /** three blocks and a tail of compressible but distinct content */
    File makeSource() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; text.length() < 3 * BLOCK + tail; i++) {
            text.append("line ").append(i).append(" of the file sent block by block\n");
        }
        source = tmp.newFile("source.bin");
        Files.write(source.toPath(), text.substring(0, 3 * BLOCK + tail).getBytes("US-ASCII"));
        return source;
    }

    void start(int txSession, int[] rxPorts, String txHost, byte[] key, boolean compress, boolean md5) throws Exception {
        makeSource();
        target = new File(tmp.getRoot(), "target.bin");
        TransferConfig config = new TransferConfig();
        config.blockSize = BLOCK;
        config.readBufferSize = readBufferSize;
        TreeNode<Bottleneck> root = new TreeNode<Bottleneck>("root", Bottleneck.registrar);

        FileChannel channel = FileChannel.open(target.toPath(), StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
        rx = new UdpReceiver(new FileChannel[] {channel}, source.length(), new int[] {-1}, config.clone(), VERSION, root);
        rx.setSessionId(SESSION);
        if (key != null) {
            rx.setKey(key);
        }
        assertTrue(rx.initialize("target.bin"));
        rxThread = new Thread(rx);
        rxThread.start();

        int[] remote = rxPorts != null ? rxPorts : rx.getPorts().clone();
        tx = new UdpTransmitter(txHost, source, source.length(), 0, new int[] {-1}, remote, config.clone(), VERSION, root);
        tx.setSessionId(txSession);
        tx.setUsingAckListeners(true);
        if (key != null) {
            tx.setEncryptionKey(key);
        }
        tx.setCompress(compress);
        tx.setMd5Enabled(md5);
        assertTrue(tx.initialize(null));
        txThread = new Thread(tx);
        txThread.start();
    }

    /** waits for every block to be acknowledged, ends the transmitter and checks the received file */
    void finishAndCompare() throws Exception {
        int blocks = (int) ((source.length() + BLOCK - 1) / BLOCK);
        for (int i = 0; i < blocks; i++) {
            while (!tx.isBlockComplete(i)) {
                assertFalse(tx.getDescription(), tx.isFailed());
                assertTrue(tx.getBytesSent() <= source.length());
                Thread.sleep(10);
            }
        }
        tx.setFinished(true);
        txThread.join();
        rxThread.join();
        assertTrue(rx.isFinished());
        assertFalse(rx.getDescription(), rx.isFailed());
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(target.toPath()));
    }

    @Test(timeout = 15000)
    public void sendsFileOfSeveralBlocksAndTail() throws Exception {
        start(SESSION, null, "127.0.0.1", null, false, false);
        finishAndCompare();
        assertEquals(100, tx.getPercentDone());
    }

    @Test(timeout = 15000)
    public void readsInChunksUpToAShortTail() throws Exception {
        readBufferSize = 1024;
        tail = 10;
        start(SESSION, null, "127.0.0.1", null, false, false);
        finishAndCompare();
    }

    @Test(timeout = 15000)
    public void sendsEncrypted() throws Exception {
        start(SESSION, null, "127.0.0.1", AesCipher.generateDefaultKey(), false, false);
        finishAndCompare();
    }

    @Test(timeout = 15000)
    public void sendsCompressed() throws Exception {
        start(SESSION, null, "127.0.0.1", null, true, false);
        finishAndCompare();
        // the text shrinks, so far fewer packets went out than the file has payloads
        assertTrue(tx.getBytesReceived() < source.length() / 2);
    }

    @Test(timeout = 15000)
    public void sendsWithMd5Checks() throws Exception {
        start(SESSION, null, "127.0.0.1", null, false, true);
        finishAndCompare();
    }

    @Test(timeout = 15000)
    public void repliesGoThroughUdpProxy() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        int proxyPort;
        try (DatagramSocket probe = new DatagramSocket(0, loopback)) {
            proxyPort = probe.getLocalPort();
        }
        UdpProxy proxy = new UdpProxy();
        UdpProxy.parseArgs(new String[] {"-h", "127.0.0.1", "-p", String.valueOf(proxyPort)}, proxy);
        Thread proxyThread = new Thread(proxy);
        proxyThread.setDaemon(true);
        proxyThread.start();
        // the proxy is up once a datagram sent through it comes back
        try (DatagramSocket ping = new DatagramSocket(0, loopback)) {
            ping.setSoTimeout(100);
            DatagramPacket back = new DatagramPacket(new byte[16], 16);
            while (true) {
                ping.send(UdpProxy.encapsulate(new DatagramPacket(new byte[1], 1, loopback, ping.getLocalPort()), "127.0.0.1", proxyPort));
                try {
                    ping.receive(back);
                    break;
                } catch (SocketTimeoutException notYet) {
                }
            }
        }
        System.setProperty("udpProxyHost", "127.0.0.1");
        System.setProperty("udpProxyPort", String.valueOf(proxyPort));
        try {
            start(SESSION, null, "127.0.0.1", null, false, false);
            finishAndCompare();
        } finally {
            System.clearProperty("udpProxyHost");
            System.clearProperty("udpProxyPort");
        }
    }

    @Test(timeout = 15000)
    public void lostPacketsAreSentAgain() throws Exception {
        // a relay between the two that drops packet 1 of every block the first time it passes
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        DatagramSocket relay = new DatagramSocket(0, loopback);
        AtomicInteger dropped = new AtomicInteger();
        AtomicInteger resent = new AtomicInteger();
        int[] rxPort = new int[1];
        Thread relayThread = new Thread(() -> {
            Set<Integer> seen = new HashSet<Integer>();
            SocketAddress sender = null;
            DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
            try {
                while (true) {
                    p.setLength(2048);
                    relay.receive(p);
                    if (p.getPort() == rxPort[0]) {
                        relay.send(new DatagramPacket(p.getData(), p.getLength(), sender));
                        continue;
                    }
                    sender = p.getSocketAddress();
                    ByteBuffer b = ByteBuffer.wrap(p.getData(), 0, p.getLength());
                    if (b.get(0) == 0 && b.getInt(14) == 1) {
                        if (seen.add(b.getInt(5))) {
                            dropped.incrementAndGet();
                            continue;
                        }
                        resent.incrementAndGet();
                    }
                    relay.send(new DatagramPacket(p.getData(), p.getLength(), loopback, rxPort[0]));
                }
            } catch (Exception closed) {
            }
        });
        relayThread.setDaemon(true);
        try {
            start(SESSION, new int[] {relay.getLocalPort()}, "127.0.0.1", null, false, false);
            rxPort[0] = rx.getPorts()[0];
            relayThread.start();
            finishAndCompare();
        } finally {
            relay.close();
        }
        assertEquals(4, dropped.get());
        assertTrue(resent.get() >= 4);
    }

    @Test(timeout = 15000)
    public void readErrorFailsTheTransfer() throws Exception {
        // a named pipe opens for reading but cannot be read at a position
        File pipe = new File(tmp.getRoot(), "pipe");
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        Thread writer = new Thread(() -> {
            try {
                new FileOutputStream(pipe).close();
            } catch (Exception ignored) {
            }
        });
        writer.start();
        TransferConfig config = new TransferConfig();
        config.blockSize = BLOCK;
        config.readBufferSize = BLOCK / 4;
        try (DatagramSocket sink = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            tx = new UdpTransmitter("127.0.0.1", pipe, 3 * BLOCK, 0, new int[] {-1}, new int[] {sink.getLocalPort()}, config,
                    VERSION, new TreeNode<Bottleneck>("root", Bottleneck.registrar));
            tx.setSessionId(SESSION);
            assertTrue(tx.initialize(null));
            txThread = new Thread(tx);
            txThread.start();
            while (!tx.isFailed()) {
                Thread.sleep(10);
            }
            txThread.join();
        }
        assertTrue(tx.getDescription(), tx.getDescription().contains("Illegal seek"));
    }

    @Test
    public void configCopyAndReusedBlockKeepTheirValues() {
        TransferConfig config = new TransferConfig();
        config.autoTune = false;
        config.enabled = true;
        TransferConfig copy = TransferConfig.copy(config);
        assertEquals(config, copy);
        assertFalse(copy.autoTune);
        assertTrue(copy.enabled);

        // an all-zero block compresses to one packet; reset and loaded with data that does not compress, it goes whole
        GlobalByteBufferPool.getInstance().release(ByteBuffer.allocate(4 * BLOCK));
        FileBlock block = new FileBlock(3 * BLOCK, config.payloadSize);
        block.compress(1, 0, 0);
        assertEquals(1, block.getPacketCount());
        block.reset();
        new Random(1).nextBytes(block.getBuffer().array());
        block.compress(1, 0, 0);
        assertFalse(block.isCompressed());
        assertEquals((3 * BLOCK + config.payloadSize - 1) / config.payloadSize, block.getPacketCount());
        block.release();
    }

    @Test(timeout = 15000)
    public void otherSessionIsIgnoredAndCancelEndsBothSides() throws Exception {
        start(SESSION + 1, null, "127.0.0.1", null, false, false);
        while (rx.getValidPacketCount() == 0) {
            Thread.sleep(10);
        }
        Thread.sleep(300);
        assertEquals(0, rx.getBytesSent());

        tx.setStopped(true);
        rx.setStopped(true);
        txThread.join();
        rxThread.join();
        assertTrue(tx.isStopped());
        assertTrue(rx.isStopped());
        assertFalse(rx.isFinished());
        assertFalse(tx.isBlockComplete(0));
        assertEquals(0, target.length());
    }
}
