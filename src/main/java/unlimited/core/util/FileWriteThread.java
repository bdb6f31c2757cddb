/*
 * Fills a region of a file with zero bytes from a background thread. It writes one buffer over and
 * over at rising offsets until a byte target is reached or stopRequested is set. Other threads
 * follow progress through getBytesWritten, which reads the counter under the same lock the loop
 * updates it with.
 */
package unlimited.core.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileWriteThread extends Thread {

    /**
     * Guards bytesWritten, because reading a long while another thread updates it is not atomic
     * without synchronization.
     */
    private final Object lock = new Object();
    public boolean direct = false;
    public File file = null;
    public long targetLength = 1000000;
    public long startOffset = 0;
    public long timeLimit = 60000;
    public int bufferSize = 4096*1000;
    public boolean stopRequested = false;
    /**
     * This value is passed straight to RandomAccessFile, so "rws" or "rwd" make each write reach
     * storage synchronously.
     */
    public String accessMode = "rw";
    private long bytesWritten = 0;

    public FileWriteThread(File aFile, long aTargetLength, long aStartOffset, long aTimeLimit, int aBufferSize, boolean aDirect, String aAccessMode) {
        file = aFile;
        targetLength = aTargetLength;
        timeLimit = aTimeLimit;
        bufferSize = aBufferSize;
        direct = aDirect;
        startOffset = aStartOffset;
        accessMode = aAccessMode;
    }

    @Override
    public void run() {
        RandomAccessFile randomAccessFile = null;
        FileChannel fileChannel = null;
        ByteBuffer lowBuf;
        // A newly allocated heap or direct buffer is all zeros, so every pass writes zero bytes.
        if (direct) {
            lowBuf = ByteBuffer.allocateDirect(bufferSize);
        } else {
            lowBuf = ByteBuffer.allocate(bufferSize);
        }
        try {
            randomAccessFile = new RandomAccessFile(file, accessMode);
            fileChannel = randomAccessFile.getChannel();
            long bytesTested = 0;
            synchronized (lock) {
                bytesWritten = 0;
            }
            // The target is checked before each write, so output rounds up to whole buffers. For
            // example, targetLength 10,000,000 with bufferSize 4,096,000 takes three passes and
            // covers 12,288,000 bytes.
            while (bytesTested < targetLength && !stopRequested) {
                // A positional write leaves the channel position alone but advances the buffer's
                // position. The rewind below resets it for the next pass.
                bytesTested += fileChannel.write(lowBuf, startOffset + bytesWritten);
                synchronized (lock) {
                    bytesWritten += bufferSize;
                }
                lowBuf.rewind();
            }
        } catch (IOException ex) {
            Logger.getLogger(FileUtils.class.getName()).log(Level.SEVERE, "Could not test IO because: " + ex.getMessage(), ex);
        } finally {
            try {
                if (fileChannel != null) {
                    fileChannel.close();
                }
                if (randomAccessFile != null) {
                    randomAccessFile.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(FileUtils.class.getName()).log(Level.SEVERE, "Problem closing resources: " + ex.getMessage(), ex);
            }
        }
    }

    public long getBytesWritten() {
        synchronized (lock) {
            return bytesWritten;
        }
    }
}
