/*
 * Rebuilds one block on the receiving side from numbered packets written into a caller-supplied
 * ByteBuffer, with packet i placed at offset i*packetSize. Both write methods update the received
 * flags, receivedCount and lastPacketIndex together, and the missing-list, progress, completeness
 * and readiness queries are computed from those. Once the block is filled, decompress can replace
 * the buffer's bytes in place with the decoded data and keep the resulting stats.
 */
package unlimited.fc.block;

import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;

import unlimited.core.util.StringCompressor;
import unlimited.core.util.archive.CompressionStats;
import unlimited.core.util.archive.Pair;

public class BlockAssembler {

	int blockSize;
	int packetSize;
	ByteBuffer buffer;
	int packetCount;
	boolean[] received;
	int receivedCount = 0;
	int lastPacketIndex = 0;
	int bytesReceived = 0;
	int blockId = 0;
	private boolean compressed = false;
	/**
	 * Base loss threshold shared by all instances, filled lazily by readLossThreshold and scaled
	 * per instance by setThreshold.
	 */
	private static Integer lossThreshold = null;
	private int threshold = readLossThreshold();
	private StringCompressor decompressor = new StringCompressor();
	private CompressionStats result = null;

	public BlockAssembler(ByteBuffer buff, int size, int packetSize, int blockId) {
		this.blockId = blockId;
		this.packetSize = packetSize;
		this.blockSize = size;
		buffer = buff;
		// Ceiling division: a 4096000-byte block with 1006-byte packets holds 4071 full packets
		// plus one 574-byte packet, so packetCount is 4072.
		packetCount = size / packetSize;
		if (size % packetSize > 0)
			packetCount++;
		received = new boolean[packetCount];
	}
	
	// reads the threshold from the system property once; values below 1 or unparsable fall back to 2
	private static int readLossThreshold() {
		if (lossThreshold == null) {
			lossThreshold = 2;
			try {
				lossThreshold = Integer.parseInt(System.getProperty("unlimited.fc.packetlossThreshold", "2"));
				lossThreshold = (lossThreshold < 1) ? 2 : lossThreshold;
			} catch (Exception e) {
				lossThreshold = 2;
			}
		}
		return lossThreshold;
	}
	
	public int getBlockId() { return blockId; }

	public int[] getMissingPackets() {
		// The counter matches the number of true flags because both write methods ignore repeats,
		// so the array fills exactly, in ascending index order, and is empty once the block is
		// complete.
		int[] missing = new int[getRemainingCount()];
		if (missing.length == 0) return missing;
		for(int i = 0, j = 0; i < packetCount; i++)
			if (!received[i]) missing[j++] = i;
		return missing;
	}
	
	public boolean hasMissing() { return getRemainingCount() == 0 ? false : true; }
	
	public int getRemainingCount() { return packetCount - receivedCount; }
	
	public void writePacket(byte[] buffer, int packetId) {
		// Out-of-range ids are dropped silently and a repeated id changes nothing, so
		// receivedCount counts distinct packets.
		if (packetId < 0 || packetId >= packetCount) return;
		if (!received[packetId]) {
			this.buffer.position(packetId*packetSize);
			// The final packet may run past the block end, so only what fits up to the limit is
			// copied, while bytesReceived still adds the full array length.
			if (this.buffer.remaining() < buffer.length) 
				this.buffer.put(buffer, 0, this.buffer.remaining());
			else 
				this.buffer.put(buffer);
			bytesReceived += buffer.length;
			receivedCount++;
			received[packetId] = true;
			lastPacketIndex = packetId;
		}
	}

	public int getBytesReceived() {
		return bytesReceived;
	}

	/**
	 * Copies packetSize bytes starting at position in the source array and returns true only for
	 * the first in-range write of a packet; bytesReceived grows only on the full-packet branch.
	 */
	public boolean writePacketAt(byte[] buffer, int position, int packetId) {
		if (packetId < 0 || packetId >= packetCount) return false;
		if (!received[packetId]) {
			try {
				this.buffer.position(packetId*packetSize);
			} catch (IllegalArgumentException ex) {
				throw ex;
			}
			// don't just blindly overwrite bounds, adjust for last packet
			if (this.buffer.remaining() < packetSize)
				this.buffer.put(buffer, position, this.buffer.remaining());
			else {
				this.buffer.put(buffer, position, packetSize);
				bytesReceived += packetSize;
			}
			receivedCount++;
			received[packetId] = true;
			lastPacketIndex = packetId;
			return true;
		}
		return false;
	}

	public int getProgress() {
		return 100*receivedCount/packetCount;
	}

	public boolean isReadyForDecode() {
		// True when the packet threshold places behind the latest write is still missing; with
		// threshold 2, writing packet 5 while packet 3 is absent gives true.
		return (lastPacketIndex >= getThreshold() && !received[lastPacketIndex - getThreshold()]);
	}

	public boolean isComplete() {
		return receivedCount == packetCount;
	}

	public ByteBuffer getBuffer() {
		buffer.clear();
		return buffer;
	}
	
	public CompressionStats decompress(int type) {
		try {
			StringCompressor.CompressionType compressionType = StringCompressor.CompressionType.ZIPDEFLATE;
			if (type == 1) compressionType = StringCompressor.CompressionType.LMZA;
			
			byte[] data = new byte[blockSize];
			buffer.clear();
			buffer.get(data);
			Pair<CompressionStats, byte[]> decoded = decompressor.decode("blockid_"+blockId, data, buffer.capacity(), compressionType);
			result = decoded.first;
			
			buffer.position(0);
			buffer.put(decoded.second, 0, (int) result.originalSize);
			
		} catch (DataFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Exceptions are printed and swallowed, so this returns the previous result, or null if no
		// decode has yet succeeded.
		return result;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean b) {
		compressed = b;
	}

	public int getThreshold() {
		return threshold;
	}

	public void setThreshold(int i) {
		// Scales the shared base rather than the current value, so repeated calls do not compound:
		// base 2 with i=3 gives 6.
		this.threshold = lossThreshold * i;
	}
	
	public CompressionStats getResult() {
		return result;
	}
}
