/*
 * Carries tuning settings for a transfer as public mutable fields with defaults. Every public
 * constructor funnels into the sixteen-argument one, which replaces a non-positive read or write
 * buffer size with Integer.MAX_VALUE, and the shorter ones fill omitted values with the same
 * numbers as the field defaults. clone and copy go through a private copy constructor that also
 * carries autoTune and enabled, which no public constructor sets. equals and hashCode cover the
 * same fields, every one except enabled.
 */
package unlimited.fc.block;

public class TransferConfig implements Cloneable {

	public int blockReaders = 1;
	/**
	 * Integer.MAX_VALUE is the default and also replaces any non-positive value passed to a
	 * constructor.
	 */
	public int readBufferSize = Integer.MAX_VALUE;
	public int blockSize = 4096000;
	public int senderThreads = 5;
	public int senderSockets = 1;
	public int payloadSize = 1006;
	public int receiveSockets = 1;
	public int packetQueueDepth = 1000;
	public int packetProcessors = 1;
	public int blockWriters = 1;
	public int writeBufferSize = Integer.MAX_VALUE;
	public String writeMode = "rw";
	public boolean useCongestionControl = true;
	public int congCtrlStartRate = 0;
	public int congCtrlAggression = 10;
	public int congCtrlStrategy = 1;
	/**
	 * autoTune and enabled change only through their defaults, direct assignment or copying.
	 */
	public boolean autoTune = true;
	public boolean enabled = false;

	public TransferConfig() {}

	public TransferConfig(int blockReaders,
						  int readBufferSize,
						  int blockSize,
						  int senderThreads,
						  int senderSockets,
						  int payloadSize,
						  int receiveSockets,
						  int packetQueueDepth,
						  int packetProcessors,
						  int blockWriters,
						  int writeBufferSize,
						  String writeMode,
						  boolean useCongestionControl,
						  int congCtrlStartRate,
						  int congCtrlAggression,
						  int congCtrlStrategy
	) {
		this.blockReaders = blockReaders;
		this.readBufferSize = readBufferSize;
		this.blockSize = blockSize;
		this.senderThreads = senderThreads;
		this.senderSockets = senderSockets;
		this.payloadSize = payloadSize;
		this.receiveSockets = receiveSockets;
		this.packetQueueDepth = packetQueueDepth;
		this.packetProcessors = packetProcessors;
		this.blockWriters = blockWriters;
		this.writeBufferSize = writeBufferSize;
		this.writeMode = writeMode;
		this.useCongestionControl = useCongestionControl;
		this.congCtrlStartRate = congCtrlStartRate;
		this.congCtrlAggression = congCtrlAggression;
		this.congCtrlStrategy = congCtrlStrategy;
		
		// Runs after all assignments, so every constructor path gets it: 0 or -1 becomes
		// Integer.MAX_VALUE.
		if (this.writeBufferSize <= 0) this.writeBufferSize = Integer.MAX_VALUE;
		if (this.readBufferSize <= 0) this.readBufferSize = Integer.MAX_VALUE;
	}

	/**
	 * Takes reader, sender and congestion settings; queue depth, processor count, writer count,
	 * write buffer size and write mode get 1000, 1, 1, Integer.MAX_VALUE and "rw".
	 */
	public TransferConfig(int blockReaders,
						  int readBufferSize,
						  int blockSize,
						  int senderThreads,
						  int senderSockets,
						  int payloadSize,
						  int receiveSockets,
						  boolean useCongestionControl,
						  int congCtrlStartRate,
						  int congCtrlAggression,
						  int congCtrlStrategy

	){
		this(blockReaders,
			 readBufferSize,
			 blockSize,
			 senderThreads,
			 senderSockets,
			 payloadSize,
			 receiveSockets,
			 1000,
			 1,
			 1,
			 Integer.MAX_VALUE,
			 "rw",
			 useCongestionControl,
			 congCtrlStartRate,
			 congCtrlAggression,
			 congCtrlStrategy
			 );
	}

	/**
	 * Takes the packet pipeline and writer settings; one block reader, an Integer.MAX_VALUE read
	 * buffer, and congestion control on with start rate 0, aggression 10 and strategy 1 are filled
	 * in.
	 */
	public TransferConfig(int blockSize,
						  int senderThreads,
						  int senderSockets,
						  int payloadSize,
						  int receiveSockets,
						  int packetQueueDepth,
						  int packetProcessors,
						  int blockWriters,
						  int writeBufferSize,
						  String writeMode) {
		this(1,
			 Integer.MAX_VALUE,
			 blockSize,
			 senderThreads,
			 senderSockets,
			 payloadSize,
			 receiveSockets,
			 packetQueueDepth,
			 packetProcessors,
			 blockWriters,
			 writeBufferSize,
			 writeMode,
			 true,
			 0,
			 10,
			 1
			 );
		
	}
	
	/**
	 * Chains to the full constructor, so the buffer-size rule runs again: a non-positive size set
	 * directly on the field comes back as Integer.MAX_VALUE in the copy. The two fields that
	 * constructor lacks are copied afterwards.
	 */
	private TransferConfig(TransferConfig that) {
		this(
				that.blockReaders,
				that.readBufferSize,
				that.blockSize,
				that.senderThreads,
				that.senderSockets,
				that.payloadSize,
				that.receiveSockets,
				that.packetQueueDepth,
				that.packetProcessors,
				that.blockWriters,
				that.writeBufferSize,
				that.writeMode,
				that.useCongestionControl,
				that.congCtrlStartRate,
				that.congCtrlAggression,
				that.congCtrlStrategy
				);
		this.autoTune = that.autoTune;
		this.enabled = that.enabled;
	}
	
	/**
	 * Builds a new object through the copy constructor instead of Object.clone, so no
	 * CloneNotSupportedException can arise.
	 */
	public TransferConfig clone() {
		return new TransferConfig(this);
	}
	
	public String toString() {
		// One name = value line per setting; autoTune and enabled are not printed.
		String buf = "";
		buf += "#blockReaders = " + blockReaders + "\n";
		buf += "readBufferSize = " + readBufferSize + "\n";
		buf += "blockSize = " + blockSize + "\n";
		buf += "# SenderThreads = " + senderThreads + "\n";
		buf += "# SenderSockets = " + senderSockets + "\n";
		buf += "payloadSize = " + payloadSize + "\n";
		buf += "#ReceiveSockets = " + receiveSockets + "\n";
		buf += "packetQueueDepth = " + packetQueueDepth + "\n";
		buf += "#PacketProcessors = " + packetProcessors + "\n";
		buf += "#BlockWriters = " + blockWriters + "\n";
		buf += "writeBufferSize = " + writeBufferSize + "\n";
		buf += "writeMode = " + writeMode + "\n";
		buf += "useCongestionControl = " + useCongestionControl + "\n";
		buf += "congCtrlStartRate = " + congCtrlStartRate + "\n";
		buf += "congCtrlAggression = " + congCtrlAggression + "\n";
		buf += "congCtrlStrategy = " + congCtrlStrategy + "\n";
		return buf;
	}

	/**
	 * Folds with multiplier 31 over exactly the fields equals compares; booleans map to 1231 or
	 * 1237 and a null writeMode to 0, so equal configs hash equal.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + blockSize;
		result = prime * result + congCtrlAggression;
		result = prime * result + (autoTune ? 1231 : 1237);
		result = prime * result + congCtrlStartRate;
		result = prime * result + congCtrlStrategy;
		result = prime * result + blockReaders;
		result = prime * result + blockWriters;
		result = prime * result + packetProcessors;
		result = prime * result + receiveSockets;
		result = prime * result + senderSockets;
		result = prime * result + senderThreads;
		result = prime * result + packetQueueDepth;
		result = prime * result + payloadSize;
		result = prime * result + readBufferSize;
		result = prime * result + (useCongestionControl ? 1231 : 1237);
		result = prime * result + writeBufferSize;
		result = prime * result + ((writeMode == null) ? 0 : writeMode.hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// instanceof lets a subclass instance compare equal to a TransferConfig with the same
		// values.
		if (!(obj instanceof TransferConfig))
			return false;
		TransferConfig other = (TransferConfig) obj;
		if (blockSize != other.blockSize)
			return false;
		if (congCtrlAggression != other.congCtrlAggression)
			return false;
		if (autoTune != other.autoTune)
			return false;
		if (congCtrlStartRate != other.congCtrlStartRate)
			return false;
		if (congCtrlStrategy != other.congCtrlStrategy)
			return false;
		if (blockReaders != other.blockReaders)
			return false;
		if (blockWriters != other.blockWriters)
			return false;
		if (packetProcessors != other.packetProcessors)
			return false;
		if (receiveSockets != other.receiveSockets)
			return false;
		if (senderSockets != other.senderSockets)
			return false;
		if (senderThreads != other.senderThreads)
			return false;
		if (packetQueueDepth != other.packetQueueDepth)
			return false;
		if (payloadSize != other.payloadSize)
			return false;
		if (readBufferSize != other.readBufferSize)
			return false;
		if (useCongestionControl != other.useCongestionControl)
			return false;
		if (writeBufferSize != other.writeBufferSize)
			return false;
		// writeMode may be null: two nulls match, and null never matches a non-null mode.
		if (writeMode == null) {
			if (other.writeMode != null)
				return false;
		} else if (!writeMode.equals(other.writeMode))
			return false;
		return true;
	}
	
	public static TransferConfig copy(TransferConfig conf) {
		// Static alias for clone; a null argument throws NullPointerException.
		return conf.clone();
	}
	
}
