package unlimited.core.util;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * JVM-wide pool of large buffers (file blocks) shared by the transfers.
 *
 */
public class GlobalByteBufferPool {

    private static GlobalByteBufferPool instance = null;
    private final LinkedList<ByteBuffer> free = new LinkedList<ByteBuffer>();
    private long allocatedBytes = 0;
    private final long maxBytes = Runtime.getRuntime().maxMemory() / 2;

    public static synchronized GlobalByteBufferPool getInstance() {
        if (null == instance) {
            instance = new GlobalByteBufferPool();
        }
        return instance;
    }

    /**
     * @return a buffer of at least size bytes with its limit at size, or null if the pool is exhausted
     */
    public synchronized ByteBuffer getBuffer(int size) {
        for (Iterator<ByteBuffer> it = free.iterator(); it.hasNext();) {
            ByteBuffer buffer = it.next();
            if (buffer.capacity() >= size) {
                it.remove();
                Arrays.fill(buffer.array(), (byte) 0);
                buffer.clear().limit(size);
                return buffer;
            }
        }
        if (allocatedBytes + size > maxBytes) {
            return null;
        }
        allocatedBytes += size;
        return ByteBuffer.allocate(size);
    }

    public synchronized void release(ByteBuffer buffer) {
        if (buffer != null) {
            free.add(buffer);
        }
    }
}
