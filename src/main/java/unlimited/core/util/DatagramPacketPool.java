/*
 * Keeps one shared queue of preallocated DatagramPacket objects. Callers borrow packets with
 * takePacket and hand them back with releasePacket, so buffers are reused instead of allocated per
 * datagram. The first getInstance call fixes how many packets there are, and every packet wraps a
 * 10000-byte array.
 */
package unlimited.core.util;

import java.net.DatagramPacket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Pool of preallocated datagram packets.
 *
 */
public class DatagramPacketPool {

    /**
     * The queue is unbounded, so put in releasePacket never blocks, and the pool can grow past its
     * starting count.
     */
    private LinkedBlockingQueue<DatagramPacket> pool;
    int packetSize = 1500;
    static DatagramPacketPool instance = null;

    private DatagramPacketPool(int maxPackets, int aPacketSize) {
        packetSize = aPacketSize;
        pool = new LinkedBlockingQueue<DatagramPacket>();
        for (int x = 0; x < maxPackets; x++) {
            allocatePacket();
        }
    }

    /**
     * Creates the pool with 1000 packets on first use. Later calls return that same instance
     * unchanged.
     */
    public static DatagramPacketPool getInstance() {
        if (null == instance) {
            instance = new DatagramPacketPool(1000, 10000);
        }
        return instance;
    }

    /**
     * maxPackets matters only on the very first call. Once the instance exists, the argument is
     * ignored.
     */
    public static DatagramPacketPool getInstance(int maxPackets) {
        if (null == instance) {
            instance = new DatagramPacketPool(maxPackets, 10000);
        }
        return instance;
    }

    public int available() {
        return pool.size();
    }

    private void allocatePacket() {
        // A failed allocation is printed and skipped, so the pool can start with fewer than
        // maxPackets packets.
        try {
            byte[] buf;
            buf = new byte[packetSize];
            pool.add(new DatagramPacket(buf, 0, packetSize));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public DatagramPacket takePacket() {
        try {
            // Waits up to one second for a packet. It returns null on timeout, after clear has
            // emptied the queue, or when interrupted.
            return pool.poll(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Logger.getLogger(DatagramPacketPool.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    public void clear() {
        pool.clear();
    }

    public void releasePacket(DatagramPacket packet) {
        if (pool == null || packet == null) {
            return;
        }
        // Only packets whose backing array length equals packetSize go back into the queue. Any
        // other packet is reported and dropped.
        if (packet == null || ((packet.getData().length == packetSize))) {
            try {
                pool.put(packet);
            } catch (InterruptedException ex) {
                Logger.getLogger(DatagramPacketPool.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            System.out.println("attempt to free packet of size: " + packet.getLength());
        }
    }
}
