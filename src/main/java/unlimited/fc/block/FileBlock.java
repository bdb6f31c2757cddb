/*
 * Holds one block of file data on the sending side in a buffer borrowed from GlobalByteBufferPool
 * and serves it out by packet index. compress may rewrite the buffer in place with smaller encoded
 * bytes and a lower packetCount, after which packets carry the encoded bytes. Missing-index lists
 * queue through addMissing and are taken in order by pollMissing. reset readies the object for
 * another block; release hands the buffer back to the pool.
 */
package unlimited.fc.block;

import java.nio.ByteBuffer;
import java.util.LinkedList;

import unlimited.core.util.BufferHasher;
import unlimited.core.util.FileUtils;
import unlimited.core.util.GlobalByteBufferPool;
import unlimited.core.util.StringCompressor;
import unlimited.core.util.archive.CompressionStats;
import unlimited.core.util.archive.Pair;

public class FileBlock {

	private ByteBuffer buffer;
	byte[] data;
	int packetSize;
	int packetCount;
	int blockId = -1;
	int blockSize;
	int compressedSize;
	boolean compressed = false;
	int receivedCount = 0;
	private byte[] rawData = null;
	private byte[] compressedData = null;
	StringCompressor compressor = new StringCompressor();
	/**
	 * FIFO of int[] missing-index lists; every access synchronizes on the list itself.
	 */
	LinkedList pendingRequests = null;
	CompressionStats compressionResult = null;
	private BlockState state = BlockState.NEW;
	
	public static enum BlockState{ NEW, LOADING, LOADED, COMPRESSING, MD5, SENDERBUSY, RETRANSMIT, COMPLETE, ENDOFFILE };

	public FileBlock(int blockSize, int packetSize) {
		buffer = GlobalByteBufferPool.getInstance().getBuffer(blockSize);
		this.packetSize = packetSize;
		this.blockSize = blockSize;
		data = new byte[packetSize];
		pendingRequests = new LinkedList();
		
		packetCount = blockSize / packetSize;
		if (blockSize % packetSize > 0) packetCount++;		
	}

	public String getMd5Hex() {
		BufferHasher hasher = new BufferHasher();
		buffer.clear();
		// Hashes only the first receivedCount bytes, so receivedCount must hold the loaded byte
		// count before this is called.
		buffer.limit(receivedCount);
		return FileUtils.hexString(hasher.digest(buffer));
	}

	@Override
	public String toString(){
		return "bid: " + getBlockId() +
			" state: " + stateName(state) + 
			" num_missing: " + pendingRequests.size();
	}

	public BlockState getState() {
		return state;
	}

	public void setState(BlockState newState) {
		state = newState;
	}

	public void addMissing(int[] missing) {
		synchronized (pendingRequests) {
			pendingRequests.addLast(missing);
		}
	}

	public boolean hasPending() {
		synchronized (pendingRequests) {
			return pendingRequests.size() !=0;
		}
	}

	public int[] pollMissing(){
		synchronized (pendingRequests) {
			// LinkedList.removeFirst throws NoSuchElementException on an empty queue, so check
			// hasPending first.
			return (int [])pendingRequests.removeFirst();
		}
	}
 
	public ByteBuffer getBuffer() {
		return buffer;
	}
	
	/**
	 * Returns the same reused array on every call, so the next call overwrites it; a short last
	 * packet fills only its own bytes and leaves earlier bytes in the tail.
	 */
	public byte[] getPacket(int id) {
		try {
			buffer.position(id*packetSize);
			if (buffer.remaining() < packetSize)
				buffer.get(data, 0, buffer.remaining());
			else 
				buffer.get(data);
		} catch (IllegalArgumentException ex){
			// Reached when id*packetSize exceeds the limit; the array comes back unchanged.
			return data;
		} catch (Throwable t) {
			return data;
		}
		return data;
	}

	public void readInto(int id, byte[] data, int pos) {
		try {
			// Reads from the buffer's current position instead of seeking, so repeated calls walk
			// through the packets in order.
			if (buffer.remaining() < packetSize)
				buffer.get(data, pos, buffer.remaining());
			else 
				buffer.get(data, pos, packetSize);
		} catch (IllegalArgumentException ex){
			return;
		}
	}
	
	public int getReceivedCount() {
		return receivedCount;
	}

	public void setReceivedCount(int receivedCount) {
		this.receivedCount = receivedCount;
	}

	public int getCompressedSize() {
		return compressedSize;
	}

	public CompressionStats compress(int level, int strategy, int type) {
		if (rawData == null)
			rawData = new byte[blockSize];
		
		// Copies the full uncompressed block into rawData, which is allocated once and reused.
		buffer.position(0).limit(blockSize);
		buffer.get(rawData);

		StringCompressor.CompressionType compressionType = StringCompressor.CompressionType.ZIPDEFLATE;
		if (type == 1) compressionType = StringCompressor.CompressionType.LMZA;
		
		Pair<CompressionStats, byte[]> result = compressor.encode("blockid: "+getBlockId(), rawData, compressedData, compressionType, level, strategy);
		compressionResult = result.first;
		compressedSize = result.first.compressedSizeAsInt();
		compressedData = result.second;
		// The encoded form is kept only if smaller: 1,000,000 encoded bytes with 1006-byte packets
		// give 995 packets, and the limit drops to the encoded size.
		if (compressedSize < blockSize) {
			buffer.position(0);
			buffer.put(compressedData, 0, compressedSize);
			buffer.limit(compressedSize);
			buffer.position(0);
			packetCount = compressedSize / packetSize;
			if (compressedSize % packetSize > 0) packetCount++;	
			compressed = true;
		} else {
			// Otherwise the raw bytes stay in place and the compressed flag is left as it was.
			buffer.position(0);
			buffer.limit(blockSize);
		}
		
		return compressionResult;
	}

	public int getPacketCount() {
		return packetCount;
	}

	public final int getBlockId() {
		return blockId;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public final void setBlockId(int blockId) {
		this.blockId = blockId;
	}

	public void release() {
		setState(BlockState.ENDOFFILE);
		GlobalByteBufferPool.getInstance().release(buffer);
		// compressor is nulled, so calling compress after release throws NullPointerException.
		compressor = null;
		rawData = null;
		compressedData = null;
	}

	public void reset()	{
		// Undoes compress by restoring the full-block limit and packetCount; receivedCount and
		// compressionResult are kept.
		getBuffer().position(0).limit(blockSize);
		setBlockId(-1);
		pendingRequests.clear();
		compressed=false;
		packetCount = blockSize / packetSize;
		if (blockSize % packetSize > 0) packetCount++;
		setState(BlockState.NEW);
	}
	
	public CompressionStats getCompressionResult() {
		return compressionResult;
	}

	public static String stateName(BlockState value){
		// A null value throws NullPointerException at the switch.
		switch(value){
			case NEW			: return "NEW";	
			case LOADING		: return "LOADING";	
			case LOADED			: return "LOADED";	
			case COMPRESSING	: return "COMPRESSING";	
			case MD5			: return "MD5";	
			case RETRANSMIT		: return "RETRANSMIT";	
			case SENDERBUSY		: return "SENDERBUSY";	
			case COMPLETE		: return "COMPLETE";	
			case ENDOFFILE		: return "ENDOFFILE";
			default				: return "NEW";
		}
	}
}
