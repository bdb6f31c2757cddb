package unlimited.core.util;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * class optimised to read chunks of a file and provide statistics 
 * 
 *
 */
public class FileChunkReader extends Thread {
	
	private RandomAccessFile file = null;
	private 	byte[] buffer = null;
	private 	ByteBuffer byteBuffer = null;
	private int chunkSize = 0;
	private boolean useChannel = true;
	private boolean direct = true;
	
	// positional reads
	private long start;
	private long end;
	
	// statistics
	private long durationMillis = 0;
	long position = 0;
	long lastPosition = 0;
	private long lastTime = 0;
	
	private boolean finished = false;

	/**
	 * create file reader with start, end, chunkSize, useChannel and direct parameters
	 * @param file
	 * @param start
	 * @param end
	 * @param chunkSize
	 * @param useChannel
	 * @param direct
	 */
	public FileChunkReader(RandomAccessFile file, long start,long end, int chunkSize, boolean useChannel, boolean direct) {
		this.file = file;
		this.start = start;
		this.end = end;
		this.chunkSize = chunkSize;
		this.useChannel = useChannel;
		this.direct = direct;
		if (useChannel) {
			if (direct) {
				byteBuffer = ByteBuffer.allocateDirect(chunkSize);
			}
			else {
				byteBuffer = ByteBuffer.allocate(chunkSize);
			}
		}
		else {
			buffer = new byte[chunkSize];
		}
		position = start;
		lastPosition = start;
	}
	
	/**
	 * Reads the range from start to end and discards the data, so only the timings matter.
	 * position advances a full chunk even for a short last read: start 0, end 10 and chunk 4 stop
	 * at 12, so getBytesRead reports 12.
	 */
	@Override
	public void run() {
		long startTime = System.currentTimeMillis();
		lastTime = startTime;
		
		try {
			while (position < end) {
				if (useChannel) {
					// Channel reads use the absolute position and leave the file pointer alone;
					// the buffer is cleared for the next chunk.
					file.getChannel().read(byteBuffer,position);
					byteBuffer.clear();
				}
				else {
					// This path reads from the file's current pointer, not from position.
					file.read(buffer);
				}
				synchronized (this) {
					position = position + chunkSize;
				}
			}
		}
		catch (Exception e) {e.printStackTrace();}
		// Duration and finished are set even after a read throws.
		durationMillis = System.currentTimeMillis() - startTime;
		finished = true;
	}

	/**
	 * return total bytes read
	 * @return
	 */
	public long getBytesRead() {
		long bytes = 0;
		synchronized (this) {
		 bytes = position - start;
		}
		return bytes;
	}
	
	/**
	 * return bytes per second read since last call
	 * @return
	 */
	public long getBytesPerSecond() {
		// Gives the rate since the previous call: 2,000,000 bytes over 500 ms gives 4,000,000. Two
		// calls in the same millisecond return 0.
		long bytes = 0;
		long now;
		long lastPositionCopy;
		synchronized(this) {
			now = System.currentTimeMillis();
			lastPositionCopy = position;
		}
		bytes = lastPositionCopy - lastPosition;
		long elapsed = now - lastTime;
		lastPosition = lastPositionCopy;
		lastTime = now;
		if (elapsed == 0) {
			return 0;
		}
		else {
			return 1000 * bytes / elapsed;
		}
		
	}
	
	/**
	 * how long it took to read the file
	 * @return
	 */
	public long getDuration() {
		return durationMillis;
	}
	
	/**
	 * number of bytes requested
	 * @return
	 */
	public long getTotalBytes() {
		return this.end - this.start;
	}
	
	/**
	 * true when the file has been read
	 * @return
	 */
	public boolean isFinished() {
		return finished;
	}
}
