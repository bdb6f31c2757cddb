package unlimited.core.util;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * A fixed pool of equally sized ByteBuffers, handed out cleared and taken back for reuse.
 */
public class BufferPool {
    private final BlockingQueue<ByteBuffer> free;

    public BufferPool(int count, int bufferSize) {
        free = new ArrayBlockingQueue<ByteBuffer>(count);
        for (int i = 0; i < count; i++) {
            free.add(ByteBuffer.allocate(bufferSize));
        }
    }

    /**
     * @return a cleared buffer, or null when all buffers are in use
     */
    public ByteBuffer acquire() {
        ByteBuffer buf = free.poll();
        if (buf != null) {
            buf.clear();
        }
        return buf;
    }

    public void release(ByteBuffer buf) {
        if (buf != null) {
            free.offer(buf);
        }
    }

    public void close() {
        free.clear();
    }
}
