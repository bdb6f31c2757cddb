/*
 * Receives a file sent as numbered UDP blocks and writes it to disk. initialize sizes the
 * per-block tables and opens the sockets. run then starts packet processors, block writers, one
 * receive loop per extra socket and a stats thread, and receives on the first socket itself.
 * Receive loops put datagrams on packetQueue; processors decrypt them, dispatch by the first byte
 * and assemble data packets into per-block BlockAssembler buffers under per-block locks, while
 * also answering echo, metrics and retransmission packets and storing MD5 digests. Complete blocks
 * go to writeQueue, where writers verify, decompress and write them, then acknowledge them by UDP
 * or hand them to the TCP side. Once every block is queued, or on stop or failure, run shuts
 * everything down, truncates the file at the first unwritten block and snapshots the status flags.
 */
package unlimited.fc.block;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import unlimited.core.ftp.RateControl2;
import unlimited.core.ftp.VersionProvider;
import unlimited.core.util.DatagramPacketPool;
import unlimited.core.util.DigestTable;
import unlimited.core.util.ExceptionUtil;
import unlimited.core.util.GlobalByteBufferPool;
import unlimited.core.util.IntegerList;
import unlimited.core.util.SocketBinder;
import unlimited.core.util.Stopwatch;
import unlimited.core.util.SystemHelper;
import unlimited.core.util.WorkQueue;
import unlimited.core.util.archive.CompressionStats;
import unlimited.core.util.control.StopException;
import unlimited.core.util.tree.TreeNode;
import unlimited.fc.client.transfer2.UdpTransferMetrics;
import unlimited.fc.crypto.AesCipher;
import unlimited.fc.logging.LogException;
import unlimited.fc.proxy.UdpProxy;

/**
 * Observer notifications and releaseNode come from the superclass. The status getters isStopped,
 * isFinished and isFailed return snapshots taken in shutdown, so they read false while the
 * transfer is still running.
 */
public class UdpReceiver extends RateControl2 implements Runnable, ClientProvider {
    private static Logger logger = Logger.getLogger(UdpReceiver.class.getName());
    static boolean debugFlag = false;
    int spareCounter = 0;
    /**
     * Idle limit in milliseconds before the first datagram arrives; receivePackets raises it to at
     * least MAX_IDLE_MS once data flows.
     */
    static final int RECEIVE_TIMEOUT_MS = 5000;
    /**
     * Also caps how long shutdown waits for the write queue to drain and for each writer to
     * finish.
     */
    static final int MAX_IDLE_MS = 60000;
    private int receiveTimeout = RECEIVE_TIMEOUT_MS;
    private int ports[] = null;
    int blockCount = 0;
    private FileChannel channels[] = null;
    private long fileLength;
    private DatagramSocket sockets[] = null;
    private DatagramSocket remoteSocket = null;
    private boolean finished;
    private boolean completedSnapshot = false;
    private boolean enabled = false;
    private boolean channelsClosed = false;
    private boolean blockWritten[] = null;
    private boolean started = false;
    private boolean failedSnapshot;
    private boolean pendingComplete = false;
    private boolean shutdownRequested = false;
    private boolean failed = false;
    private boolean stopped = false;
    private long bytesWritten = 0;
    private long goodPackets = 0;
    private long validPackets = 0;
    private long corruptPackets = 0;
    private long invalidLengthPackets = 0;
    private long baseOffset = 0;
    private long blockPacketCounts[] = null;
    int wastedPackets = 0;
    int noBufferCount = 0;
    int alreadyCompleteCount = 0;
    long startTime = 0;
    long lastWriteTime = 0;
    int compressionType = 0;
    /**
     * Per-block state with one extra trailing slot: -1 means still being assembled, 0 means
     * completed by completeBlock, and the last slot holds the id of the block most recently
     * written in TCP mode.
     */
    private int blockRemaining[] = null;
    /**
     * Request number last acted on per block, so a repeated retransmission request with the same
     * number is ignored; -1 lets the next request through.
     */
    private int lastRequestNumber[] = null;
    /**
     * Set to 1 for a block once its MD5 packet has arrived; writers refuse a block without it when
     * MD5 checking is on.
     */
    private int md5Received[] = null;
    /**
     * Missing packet indexes computed for the TCP path, held until takeMissingPackets consumes
     * them.
     */
    private int[][] missingPackets = null;
    /**
     * Assembly buffers for blocks currently being received, created on their first packet and
     * cleared by the writer after the block is written.
     */
    private BlockAssembler[] blocks = null;
    private int queuedBlocks = 0;
    /**
     * Guards against queueing the same complete block twice, since more packets can arrive after
     * completion.
     */
    private boolean blockQueued[] = null;
    /**
     * Block ids written in TCP mode and waiting to be collected through nextPendingRequest.
     */
    private IntegerList pendingRequests = new IntegerList();
    static final String ANY_ADDRESS = "0.0.0.0";
    private boolean running;
    private String errorMessage = "";
    AesCipher cipher = null;
    InetAddress remoteAddress = null;
    int remotePort = -1;
    private boolean timedOut;
    private String bindAddress = ANY_ADDRESS;
    private String transferName;
    private int sessionId = 0;
    /**
     * These switches are read once at class load, so changing the system properties later has no
     * effect.
     */
    static boolean DEBUG_UDP = (System.getProperty("unlimited.fc.direct_debug_udp") != null) && System.getProperty("unlimited.fc.direct_debug_udp").equals("true");
    static boolean DEBUG_WRITE = (System.getProperty("unlimited.fc.direct_debug_write") != null) && System.getProperty("unlimited.fc.direct_debug_write").equals("true");
    static boolean DISABLE_FORCE_FLUSH = (System.getProperty("unlimited.fc.disableForceFlush") != null) && System.getProperty("unlimited.fc.disableForceFlush").equals("true");
    long bytesReceived = 0;
    /**
     * The fields rateWindowStart, rateWindowBytes and rateCached form the sliding window that
     * getCurrentRate reports; handlePacket adds to the byte count from processor threads.
     */
    volatile long rateWindowStart = 0;
    volatile long rateWindowBytes = 0;
    volatile int rateCached = 0;
    /**
     * Payload bytes assembled but not yet written; handleDataPacket adds to it and writers
     * subtract a block's total, so getKbps can count in-flight data.
     */
    long queuedBytes = 0;
    int completedBlocks = 0;
    int pendingIndex = 0;
    int lostPackets = 0;
    /**
     * Block ids whose missing packets should be fetched over TCP, deduplicated by queueTcpRequest
     * and drained by drainTcpRequests.
     */
    Vector<Integer> tcpRequests = new Vector<>();
    GlobalByteBufferPool bufferPool;
    int workerCount = 0;
    long lossCount = 0;
    long pendingBytes = 0;
    long lostBytes = 0;
    DigestTable digests = null;
    int peakRate;
    int writtenBlocks = 0;
    BlockWriter blockWriters[] = null;
    BlockingQueue<BlockAssembler> writeQueue = null;
    /**
     * Starts true and is switched off by the first echo packet; it selects whether retransmissions
     * and completions go through the TCP side or through UDP replies.
     */
    boolean useTcp = true;
    Stopwatch clock = new Stopwatch();
    private int echoValue = 0;
    private int queueOverflowCount = 0;
    boolean md5Enabled = false;
    TransferConfig settings = null;
    PacketProcessor packetProcessors[] = null;
    BlockingQueue<ReceivedPacket> packetQueue = null;
    DatagramPacketPool packetPool = null;
    /**
     * Guards only the lazy creation of the per-block lock objects in blockLocks, so two threads
     * cannot create different locks for the same block.
     */
    final Object blockLock = new Object();
    Object blockLocks[] = null;
    /**
     * Busy-time and byte counters per pipeline stage, added to by worker threads and read and
     * reset by the stats thread every 200 or 500 ms.
     */
    volatile long writeNanos = 0;
    volatile long writtenBytes = 0;
    volatile long writeTimestamp = 0;
    volatile long processNanos = 0;
    volatile long processBytes = 0;
    volatile long processTimestamp = 0;
    volatile long receiveNanos = 0;
    volatile long receivedBytes = 0;
    volatile long receiveTimestamp = 0;
    volatile long ioNanos = 0;
    volatile long ioBytes = 0;
    volatile long ioCount = 0;
    volatile long ioTimestamp = 0;
    volatile long md5Nanos = 0;
    volatile long md5Bytes = 0;
    volatile long md5Timestamp = 0;
    UdpTransferMetrics stats = new UdpTransferMetrics();
    private ByteBuffer metricsBuffer = null;
    VersionProvider context = null;
    /**
     * Ids of blocks with a live assembly buffer; its size limits when completion ACKs are sent,
     * and writers remove ids by value.
     */
    private Vector<Integer> activeBlocks = new Vector<>();
    private boolean gotData;
    public boolean isGotData() {
        return gotData;
    }

    public void setGotData(boolean gotData) {
        this.gotData = gotData;
    }

    /**
     * Binds on every local address; the sockets are created from ports in initialize.
     */
    public UdpReceiver(FileChannel[] channels,
            long fileLength,
            int ports[],
            TransferConfig settings,
            VersionProvider context,
            TreeNode<Bottleneck> parent) {
        this(channels, fileLength, ports, ANY_ADDRESS, settings, context, parent);

    }

    /**
     * Uses sockets the caller has already opened, binding on every local address.
     */
    public UdpReceiver(FileChannel channels[], long fileLength,
            DatagramSocket sockets[], TransferConfig settings,
            VersionProvider context, TreeNode<Bottleneck> parent) {
        this(channels, fileLength, sockets, ANY_ADDRESS, settings, context, parent);
    }

    /**
     * Stores the settings only; sockets are opened later in initialize. baseOffset is the first
     * channel's current size, so block 0 lands after any existing content; for example, with 500
     * bytes already in the file, block 2 of 1000-byte blocks is written at 2500.
     */
    public UdpReceiver(FileChannel channels[], long fileLength,
            int ports[], String bindAddress, TransferConfig settings,
            VersionProvider context, TreeNode<Bottleneck> parent) {
        super(parent);
        this.context = context;
        this.fileLength = fileLength;
        this.ports = ports;
        this.bindAddress = bindAddress;
        this.channels = channels;
        this.settings = settings;
        try {
            // If the size cannot be read, blocks are placed from offset 0.
            baseOffset = channels[0].size();
        } catch (IOException ex) {
            baseOffset = 0;
        }
    }

    /**
     * Like the port constructor but with ready-made sockets, which initialize only reconfigures.
     */
    public UdpReceiver(FileChannel channels[], long fileLength,
            DatagramSocket sockets[], String bindAddress, TransferConfig settings,
            VersionProvider context, TreeNode<Bottleneck> parent) {
        super(parent);
        this.context = context;
        this.fileLength = fileLength;
        this.sockets = sockets;
        this.bindAddress = bindAddress;
        this.channels = channels;
        this.settings = settings;
        try {
            baseOffset = channels[0].size();
        } catch (IOException ex) {
            baseOffset = 0;
        }

    }

    /**
     * Opens one socket per entry of ports. An entry of -1 gets an ephemeral port, and the chosen
     * number is written back into the same array, so getPorts reports the real ports afterwards.
     */
    private DatagramSocket[] createSockets(int ports[], String bindAddress) throws IOException {
        DatagramSocket output[] = new DatagramSocket[ports.length];
        for (int index = 0; index < output.length; index++) {
            if (ports[index] == -1) {
                output[index] = new DatagramSocket();
                ports[index] = output[index].getLocalPort();
            } else {
                output[index] = SocketBinder.bind(ports[index], bindAddress);
            }

            // The default receive buffer is 32768000 bytes; on AIX it is 8 MiB, and the system
            // property can override either.
            int bufferSize = 32768000;
            if (SystemHelper.isAix()) {
                Logger.getLogger(UdpReceiver.class.getName()).info("AIX detected.  Buffers set to 8MB");
                bufferSize = 8 * 1024 * 1024;
            }
            if (System.getProperty("unlimited.fc.udpbuffersize") != null) {
                int testValue = -1;
                try {
                    testValue = Integer.parseInt(System.getProperty("unlimited.fc.udpbuffersize"));
                    Logger.getLogger(UdpReceiver.class.getName()).info("UDP Buffers overridden: " + testValue);
                    // Values below 1024 are logged but ignored, and a value that is not a number
                    // keeps the default.
                    if (testValue >= 1024) {
                        bufferSize = testValue;
                    }
                } catch (NumberFormatException numberFormatException) {
                    Logger.getLogger(UdpReceiver.class.getName()).info("UDP Buffers (" + testValue + ") invalid.  Default selected.");
                }
            }
            output[index].setReceiveBufferSize(bufferSize);
            // Every receive waits at most one second, so receivePackets can count one-second
            // timeouts to measure idle time.
            output[index].setSoTimeout(1000);
        }
        return output;
    }

    /**
     * Discards whatever is queued on each socket: a 1 ms timeout ends the inner loop with an
     * exception, which moves on to the next socket.
     */
    private void drainSockets() {
        byte buffer[] = new byte[65000];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        int index = 0;
        while (index < this.sockets.length) {
            try {
                this.sockets[index].setSoTimeout(1);
                while (true) {
                    this.sockets[index].receive(packet);
                }
            } catch (IOException ex) {
                index++;
            }
        }
    }

    /**
     * Must run before run, which does nothing unless started is set here. It rejects a
     * non-positive write buffer size and sizes every per-block array from the file length and
     * block size.
     */
    public boolean initialize(String fileName) throws IOException, LogException {
        if (this.settings.writeBufferSize <= 0) {
            throw new LogException("Illegal write buffer size");
        }

        this.blockCount = computeBlockCount();
        // One extra slot at the end is used by writers in TCP mode to publish the last written
        // block id.
        this.blockRemaining = new int[this.blockCount + 1];
        Arrays.fill(this.blockRemaining, -1);
        this.blockQueued = new boolean[this.blockCount];
        this.blockPacketCounts = new long[this.blockCount];
        this.blockLocks = new Object[this.blockCount];
        this.missingPackets = new int[this.blockCount][];
        this.lastRequestNumber = new int[this.blockCount];
        Arrays.fill(this.lastRequestNumber, -1);
        this.blockWritten = new boolean[this.blockCount];
        this.blocks = new BlockAssembler[this.blockCount];
        this.writeQueue = new LinkedBlockingQueue<>();
        // The settings field senderThreads also caps how many blocks may be active before
        // completion ACKs are withheld.
        workerCount = this.settings.senderThreads + this.settings.blockWriters;
        bufferPool = GlobalByteBufferPool.getInstance();
        if (this.sockets == null) {
            this.sockets = createSockets(this.ports, this.bindAddress);
        } else {
            // Supplied sockets get the same fixed receive buffer size and one-second timeout as
            // created ones, but no property or AIX override.
            for (int index = 0; index < this.sockets.length; index++) {
                this.sockets[index].setReceiveBufferSize(32768000);
                this.sockets[index].setSoTimeout(1000);
            }
        }
        this.digests = new DigestTable(this.blockCount);
        this.md5Received = new int[this.blockCount];
        this.started = true;
        return this.started;
    }

    private boolean isValidBlockId(int blockId) {
        return blockId >= 0 && blockId < this.blockCount;
    }

    /**
     * The block buffer comes from the pool with blockSize capacity, so a claimed length larger
     * than that is rejected before any packet is copied in.
     */
    private boolean isValidBlockLength(int blockLength, ByteBuffer blockBuffer) {
        if (blockLength <= 0 || settings.payloadSize <= 0) {
            return false;
        }
        // the field holds the block length in bytes, which must fit the block buffer
        return blockLength <= blockBuffer.capacity();
    }

    /**
     * Ceiling division of the file length by the block size; for example, 2500000 bytes in
     * 1048576-byte blocks gives 2 full blocks plus a partial third, so 3.
     */
    private int computeBlockCount() {
        int blocks = (int) (this.fileLength / this.settings.blockSize);
        if (this.fileLength % this.settings.blockSize != 0) {
            blocks++;
        }
        return blocks;
    }

    /**
     * Copies the queued block ids into an int array and empties the queue, so each id is returned
     * to one caller.
     */
    public int[] drainTcpRequests() {
        Object data[] = tcpRequests.toArray();
        tcpRequests.clear();
        int output[] = new int[data.length];
        for (int index = 0; index < data.length; index++) {
            output[index] = (Integer) data[index];
        }
        return output;
    }

    /**
     * Adds the block only if it is not queued yet, so repeated retransmission requests produce one
     * TCP request.
     */
    public void queueTcpRequest(int blockId) {
        Integer blockInteger = new Integer(blockId);
        if (!tcpRequests.contains(blockInteger)) {
            tcpRequests.addElement(blockInteger);
        }
    }

    /**
     * Returns a copy of the stored missing list and clears it; the cleared slot lets
     * handleRetransmitRequest compute a fresh list on the next request. An empty array means
     * nothing was pending.
     */
    public int[] takeMissingPackets(int blockId) {
        if (missingPackets[blockId] == null) {
            return new int[0];
        } else {
            int packets[] = missingPackets[blockId].clone();
            missingPackets[blockId] = null;
            return packets;
        }
    }

    /**
     * Once set, every incoming packet is decrypted in decryptPacket, and run pads the packet
     * offset to the cipher's block size, so it must be set before run.
     */
    public void setKey(byte[] key) throws NoSuchAlgorithmException {
        cipher = new AesCipher(key, 1);
    }

    /**
     * Runs on processor threads. It decrypts the datagram, counts its bytes for the rate window
     * and total, records the sender as the reply address and dispatches on the first byte.
     */
    private void handlePacket(ReceivedPacket receivedPacket) {


        final ByteBuffer buffer = decryptPacket(receivedPacket.packet);

        // The full decrypted length is counted here, including header bytes and packets that turn
        // out to be unhandled.
        long length = buffer.limit();
        this.rateWindowBytes += length;
        this.bytesReceived += length;

        try {


            // Done before dispatch so that replies to this very packet have an address and socket
            // to use.
            updateRemote(receivedPacket);
            final byte packetType = buffer.get();
            switch (packetType) {

                case 8:
                    handleMetricsHeader(buffer);
                    break;

                case 4:
                    handleEchoPacket(buffer);
                    break;

                case 3:
                    handleMd5Packet(buffer);
                    break;

                case 2:
                    handleRetransmitRequest(buffer);
                    break;

                case 0:
                    handleDataPacket(buffer);
                    break;

                default:
                    logger.info("Unhandlable packet of type:" + packetType);
            }
        } catch (Exception ex) {
            if (DEBUG_UDP) {
                logger.log(Level.WARNING, " Could not handle packet because: "
                        + ex.getMessage(), ex);
            }
        }
    }

    /**
     * With a cipher, the datagram bytes are copied and transformed into a new array. Without one,
     * the returned buffer wraps the pooled datagram array itself, so it is only valid until the
     * processor releases the packet.
     */
    private ByteBuffer decryptPacket(DatagramPacket packet) {
        ByteBuffer buffer;
        if (cipher != null) {
            int length = packet.getLength();
            byte[] result = new byte[length];
            System.arraycopy(packet.getData(), 0, result, 0, length);
            byte[] decrypted = cipher.transform(result);

            buffer = ByteBuffer.wrap(decrypted, 0, decrypted.length);
        } else {
            buffer = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
        }
        return buffer;
    }

    /**
     * Reads the sender's stage metrics into stats and replies with this side's metrics under type
     * byte 7, using the remote address taken from the packet.
     */
    private void handleMetricsHeader(ByteBuffer buffer) throws IOException {

        this.stats.readSpeed = buffer.getInt();
        stats.readUsage = buffer.getFloat();
        this.stats.readThreads = buffer.getInt();
        stats.blockSenderSpeed = buffer.getInt();
        stats.blockSenderUsage = buffer.getFloat();
        stats.blockSenderThreads = buffer.getInt();
        // The five extra sender fields are present only when the negotiated protocol version
        // supports extended metrics.
        if (context.getProtocolVersion().supportsExtendedMetrics()) {
            stats.transmitMD5Speed = buffer.getInt();
            stats.transmitMD5Usage = buffer.getFloat();
            stats.transmitZipSpeed = buffer.getInt();
            stats.transmitZipRatio = buffer.getFloat();
            stats.transmitZipUsage = buffer.getFloat();
        }
        // The reply is 1 type byte plus nine 4-byte fields, 37 bytes; the five extended fields add
        // 20 bytes for 57.
        int lenBytes = 37;
        if (context.getProtocolVersion().supportsExtendedMetrics()) {
            lenBytes = 57;
        }
        // Allocated once at the first size, so later replies reuse this array; clear resets the
        // position before each rewrite.
        if (this.metricsBuffer == null) {
            this.metricsBuffer = ByteBuffer.wrap(new byte[lenBytes]);
        }
        this.metricsBuffer.clear();
        this.metricsBuffer.put((byte) 7);
        this.metricsBuffer.putInt(this.stats.packetReceiveSpeed);
        this.metricsBuffer.putFloat(this.stats.packetReceiveUsage);
        this.metricsBuffer.putInt(this.stats.packetReceiveThreads);
        this.metricsBuffer.putInt(this.stats.packetProcessSpeed);
        this.metricsBuffer.putFloat(this.stats.packetProcessUsage);
        this.metricsBuffer.putInt(this.stats.packetProcessThreads);
        this.metricsBuffer.putInt(this.stats.writeSpeed);
        this.metricsBuffer.putFloat(this.stats.writeUsage);
        this.metricsBuffer.putInt(this.stats.writeThreads);
        if (context.getProtocolVersion().supportsExtendedMetrics()) {
            this.metricsBuffer.putInt(this.stats.receiveZipSpeed);
            this.metricsBuffer.putFloat(this.stats.receiveZipRatio);
            this.metricsBuffer.putFloat(this.stats.receiveZipUsage);
            this.metricsBuffer.putInt(this.stats.receiveMD5Speed);
            this.metricsBuffer.putFloat(this.stats.receiveMD5Usage);
        }

        try {
            this.sendPacket(new DatagramPacket(this.metricsBuffer.array(), lenBytes,
                    remoteAddress, remotePort));
        } catch (IllegalArgumentException ex) {
            debugLog("failed in handleTransmitterMetricsHeader sending to "
                    + remoteAddress + ":" + remotePort + " " + ex.getMessage());
            throw ex;
        }


    }

    /**
     * Answers an echo packet by sending back its first 9 bytes. It also stores an echo value when
     * byte 9 carries version 6.
     */
    private void handleEchoPacket(ByteBuffer buffer) throws IOException {
        // Checks the backing array length rather than the packet length, so for unencrypted
        // packets this is the pooled buffer size.
        if (buffer.array().length > 9) {
            buffer.position(9);
            final byte echoVersion = buffer.get();

            if (echoVersion == 6) {
                this.echoValue = buffer.getInt();
            }
        }

        // Any echo switches retransmissions and block completion to the UDP path for the rest of
        // the transfer.
        this.useTcp = false;

        try {
            this.sendPacket(new DatagramPacket(buffer.array(), 9,
                    remoteAddress, remotePort));
        } catch (IllegalArgumentException ex) {
            debugLog("failed in handleEchoHeader sending to "
                    + remoteAddress + ":" + remotePort + " " + ex.getMessage());
            throw ex;
        }


    }

    /**
     * Stores the 16-byte digest for a block, reading the session and block ids first. The first
     * such packet turns on verification of every later written block.
     */
    private void handleMd5Packet(ByteBuffer buffer) {
        this.md5Enabled = true;
        // The array is normally allocated in initialize; this creates it only if it is still null.
        if (md5Received == null) {
            md5Received = new int[blockCount];
            Arrays.fill(md5Received, 0);
        }
        final int sessionId = buffer.getInt();
        final int blockId = buffer.getInt();
        byte md5[] = new byte[16];
        buffer.get(md5);
        // The digest bytes are consumed before the id check, so invalid ids are dropped only after
        // the whole packet is read.
        if (!isValidBlockId(blockId)) {
            return;
        }
        synchronized (digests) {
            this.digests.setDigest(md5, blockId);
        }
        this.md5Received[blockId] = 1;

    }

    /**
     * Handles a sender asking which packets of a block are still missing. Fields are session id,
     * request number, block id, compressed flag and block length; invalid block ids are ignored.
     */
    private void handleRetransmitRequest(ByteBuffer buffer) {
        final int sessionId = buffer.getInt();
        final int requestNumber = buffer.getInt();
        final int blockId = buffer.getInt();
        final boolean compressed = buffer.get() == 1;
        final int blockLength = buffer.getInt();
        if (!isValidBlockId(blockId)) {
            return;
        }
        // The per-block lock is created on first use under the shared lock, and all block state
        // changes below happen under that per-block lock.
        synchronized (blockLock) {
            if (blockLocks[blockId] == null) {
                blockLocks[blockId] = new Object();
            }
        }
        synchronized (blockLocks[blockId]) {

            // A block already completed by completeBlock is re-acknowledged, since the sender
            // evidently missed the earlier ACK.
            if (sessionId == getSessionId()
                    && (this.blockRemaining[blockId] == 0)) {

                if (DEBUG_UDP) {
                    debugLog(getSessionId() + ": Block: " + blockId
                            + " is complete, but retransmission came in.  Must not be ACKed");
                }

                sendBlockAck(blockId);
                return;
            }
            // Only a new request number for an unfinished block of the current session is acted
            // on; repeats of the same number fall through with no reply.
            if (sessionId == getSessionId()
                    && (blockRemaining[blockId] != 0)
                    && lastRequestNumber[blockId] != requestNumber) {

                // Requests in the first 300 ms after run started are ignored without recording
                // their number, so the same request is handled when it is repeated later.
                if (getElapsedMillis() > 300) {

                    lastRequestNumber[blockId] = requestNumber;

                    if (DEBUG_UDP) {
                        debugLog(getSessionId() + ": Block: "
                                + blockId + " request for missing packets. Request number: " + requestNumber);
                    }

                    if (blocks[blockId] == null) {
                        if (this.blockRemaining[blockId] == 0) {
                            if (DEBUG_UDP) {
                                debugLog(getSessionId() + ": Block: "
                                        + blockId
                                        + " is complete, but retransmission came in.  Must not be ACKed");
                            }
                            sendBlockAck(blockId);
                            return;
                        }
                        if (DEBUG_UDP) {
                            debugLog(getSessionId() + ": Block: "
                                    + blockId
                                    + " has no packets, and retransmission request in");
                        }

                        // A request for a block with no packets yet creates an empty assembler, so
                        // the reply can list every packet as missing.
                        ByteBuffer blockBuffer = bufferPool.getBuffer(settings.blockSize);
                        if (blockBuffer == null) {
                            // Clearing the request number lets the sender's next retry with the
                            // same number be handled once buffers free up.
                            lastRequestNumber[blockId] = -1;
                            if (DEBUG_UDP) {
                                debugLog(getSessionId() + ": No free buffers 2");
                            }
                            return;
                        }
                        if (!isValidBlockLength(blockLength, blockBuffer)) {
                            lastRequestNumber[blockId] = -1;
                            bufferPool.release(blockBuffer);
                            return;
                        }

                        blocks[blockId] = new BlockAssembler(blockBuffer, blockLength, settings.payloadSize, blockId);

                        // The threshold is the number of receive sockets plus packet processors.
                        blocks[blockId].setThreshold(this.sockets.length + packetProcessors.length);
                        activeBlocks.add(blockId);
                    }
                    final int targetBlockId = blockId;
                    // In TCP mode a new missing list is computed only after the previous one was
                    // taken by takeMissingPackets; while it is still pending, nothing further is
                    // done.
                    if (useTcp && missingPackets[targetBlockId] == null) {
                        missingPackets[targetBlockId] = blocks[targetBlockId].getMissingPackets();
                        // No missing packets means the block is about to complete through the data
                        // path, so neither a TCP request nor an ACK is sent here.
                        if (missingPackets[targetBlockId].length == 0) {
                            if (DEBUG_UDP) {
                                debugLog(getSessionId() + ": block "
                                        + targetBlockId
                                        + " has no missing, and not ACK'd");
                            }
                            return;

                        } else if (missingPackets[targetBlockId].length == blocks[targetBlockId].packetCount) {
                            if (DEBUG_UDP) {
                                debugLog(getSessionId() + ": block "
                                        + targetBlockId
                                        + " entire block missing");
                            }

                        } else if (DEBUG_UDP) {
                            debugLog(getSessionId() + ": block "
                                    + targetBlockId
                                    + " has "
                                    + missingPackets[targetBlockId].length
                                    + " missing packets");
                        }
                        // The block id is queued for the TCP side, and observers are notified so
                        // they can drain it with drainTcpRequests and takeMissingPackets.
                        if (useTcp) {
                            if (DEBUG_UDP) {
                                debugLog("Sending missing packets via TCP");
                            }
                            queueTcpRequest(targetBlockId);
                            notifyProgress();
                        }
                    } else if (!useTcp) {
                        if (!blocks[targetBlockId].hasMissing()) {
                            if (DEBUG_UDP) {
                                debugLog("active blocks: " + activeBlocks.size());
                            }
                            // A finished block is acknowledged only when completeBlock has marked
                            // it and no more blocks are active than senderThreads allows.
                            if (this.blockRemaining[targetBlockId] == 0
                                        && activeBlocks.size() <= (settings.senderThreads)) {
                                if (DEBUG_UDP) {
                                    debugLog(getSessionId() + ": block "
                                    + targetBlockId
                                    + " has no missing, and not ACK'd");
                                }
                                sendBlockAck(targetBlockId);
                            }
                            return;
                        } else if (blocks[targetBlockId].getRemainingCount() == blocks[targetBlockId].packetCount) {
                            if (DEBUG_UDP) {
                                debugLog(getSessionId() + ": block "
                                        + targetBlockId
                                        + " entire block missing");
                            }
                        } else if (DEBUG_UDP) {
                            debugLog(getSessionId() + ": block "
                                    + targetBlockId
                                    + " has "
                                    + blocks[targetBlockId].getRemainingCount()
                                    + " missing packets");
                        }
                        if (blocks[targetBlockId].hasMissing()) {
                            if (DEBUG_UDP) {
                                debugLog(getSessionId() + ": Sending missing packets via UDP");
                                debugLog(getSessionId() + ": block "
                                        + targetBlockId
                                        + " has "
                                        + blocks[targetBlockId].getRemainingCount()
                                        + " missing packets");
                            }
                            // sendMissingPackets sends at most 250 indexes per reply, so a block
                            // with more gaps needs further requests.
                            sendMissingPackets(targetBlockId,
                                    blocks[targetBlockId].getMissingPackets());
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores a data packet in its block and queues the block for writing once
     * it is complete.
     */
    private void handleDataPacket(ByteBuffer buffer) {
        // Reading these five fields after the type byte leaves the buffer positioned at the
        // payload.
        final int sessionId = buffer.getInt();
        final int blockId = buffer.getInt();
        final boolean compressed = buffer.get() == 1;
        final int blockLength = buffer.getInt();
        final int packetIndex = buffer.getInt();
        // Counted before the session and block checks, so packets from another session still count
        // as valid for the loss ratio.
        validPackets++;
        if (sessionId == getSessionId() && isValidBlockId(blockId)) {
            synchronized (blockLock) {
                if (blockLocks[blockId] == null) {
                    blockLocks[blockId] = new Object();
                }
            }
            synchronized (blockLocks[blockId]) {
                // Packets for a block already completed are counted as already complete; any state
                // other than -1 or 0 counts them as wasted.
                if (blockId < blockRemaining.length && 0 != blockRemaining[blockId]) {
                    if (-1 == blockRemaining[blockId]) {

                        if (blocks[blockId] == null) {
                            ByteBuffer blockBuffer = bufferPool.getBuffer(settings.blockSize);

                            // With the buffer pool empty, the packet is dropped and a status
                            // packet reports the current rate to the sender, which must resend it
                            // later.
                            if (blockBuffer == null) {

                                if (DEBUG_UDP) {
                                    debugLog("No free buffers");
                                }

                                noBufferCount++;
                                sendStatusPacket();
                                return;
                            }
                            if (!isValidBlockLength(blockLength, blockBuffer)) {
                                bufferPool.release(blockBuffer);
                                return;
                            }

                            blocks[blockId] = new BlockAssembler(blockBuffer, blockLength, settings.payloadSize, blockId);

                            // Same threshold as for assemblers created by retransmission requests.
                            blocks[blockId].setThreshold(this.sockets.length + packetProcessors.length);
                            activeBlocks.add(blockId);
                        }


                        // the payload starts after the 18-byte data header
                        if (packetIndex >= 0
                                && packetIndex < blocks[blockId].packetCount
                                && blocks[blockId].writePacketAt(buffer.array(),
                                Protocol.HEADER_SIZE,
                                packetIndex)) {
                            // A packet counts as good only when the assembler accepted it;
                            // duplicates and out-of-range indexes are not counted.
                            this.blockPacketCounts[blockId]++;
                            this.goodPackets++;
                            // remaining here is the packet length minus the header, so this adds
                            // the payload bytes now held in memory.
                            this.queuedBytes += buffer.remaining();
                            if (blocks[blockId].isReadyForDecode()) {
                                sendStatusPacket();
                            }
                        }

                        // Completion is acted on once per block: blockQueued stops later duplicate
                        // packets from queueing it again.
                        if (blocks[blockId].isComplete()
                                && !blockQueued[blockId]) {
                            if (DEBUG_UDP) {
                                debugLog("active blocks: " + activeBlocks.size());
                            }
                            // The ACK is withheld while more blocks are active than senderThreads
                            // allows; the block is queued for writing either way.
                            if (activeBlocks.size() <= (settings.senderThreads)) {
                                sendBlockAck(blockId);
                            }
                            if (DEBUG_UDP) {
                                debugLog(buildStatusText());
                            }

                            blocks[blockId].setCompressed(compressed);

                            // writeQueue has no capacity bound, so the offer succeeds in normal
                            // use.
                            if (writeQueue.offer(blocks[blockId])) {
                                queuedBlocks++;
                                blockQueued[blockId] = true;
                                // A completed block needs no TCP retransmission, so any pending
                                // missing list is dropped.
                                missingPackets[blockId] = null;


                                // pendingComplete becomes true once every block has been queued
                                // (queuedBlocks reaches blockCount, the length of blockRemaining
                                // minus its extra slot); a true value stops isRunning and so ends
                                // the receive loops.
                                pendingComplete = isQueueFull()
                                        || blockCount == 1;
                                if (DEBUG_UDP) {
                                    debugLog("pending complete: " + pendingComplete);
                                }
                                if (pendingComplete && writtenBlocks < blockCount) {
                                    long receivedWaitMs = 0;
                                    // After the last block is queued, this thread waits in 2 ms
                                    // steps, up to 120000 ms or until shutdown is requested, for
                                    // the writers to finish every block. The per-block lock stays
                                    // held during the wait.
                                    while (writtenBlocks < blockCount
                                            && receivedWaitMs < 120000L && !this.shutdownRequested) {
                                        try {
                                            Thread.sleep(2);
                                            receivedWaitMs += 2;
                                        } catch (InterruptedException ex) {
                                        }
                                    }

                                }
                            } else {
                                traceLog("problem adding block "
                                        + blocks[blockId].getBlockId()
                                        + " to write queue");
                            }
                        }
                    } else {
                        wastedPackets++;
                    }
                } else {
                    alreadyCompleteCount++;
                }
                buffer = null;
            }
        }
    }

    /**
     * Runs the whole receive side on the calling thread. It starts the worker threads, receives on
     * the first socket until isRunning turns false, then shuts down; finally it releases the node
     * and calls onStop whatever happened.
     */
    @Override
    public void run() {
        try {
            Thread.currentThread().setName("UDPReceiver_Thread");
            

            PacketOffsets packetOffsets = new PacketOffsets();
            // Without a successful initialize nothing is started, but the finally block still
            // runs.
            if (started) {

                running = true;
                // Timeout and timers are set before any thread starts, so the rate and elapsed
                // time readings begin here.
                readReceiveTimeout();
                initTimers();


                // The datagram size expected per packet: payload plus protocol header, padded
                // below when encryption is on.
                packetOffsets.offset = settings.payloadSize + Protocol.HEADER_SIZE;



                alignHeaderOffset(packetOffsets);

                startPacketProcessors(packetOffsets);

                startWriters();

                // Socket 0 is served by this thread; every other socket gets its own receiver task
                // on the work queue.
                for (int index = 1; index < sockets.length; index++) {
                    WorkQueue.getInstance().executeOn64K(new PacketReceiver(sockets[index]));
                }

                startStatsThread();
                receivePackets(sockets[0]);
                // Reached when pendingComplete, a stop request or a failure ends the receive loop.
                shutdown();


                if (DEBUG_UDP) {
                    printStats();
                }
                notifyProgress();
                
            }

        } catch (StopException c) {
        } catch (RuntimeException re) {
            re.printStackTrace();
        } finally {
            try {
                this.releaseNode();
            } catch (Exception e) {
            }
            this.onStop();
        }
    }

    /**
     * Hook called once at the end of run, after the node is released; it does nothing here.
     */
    public void onStop() {
    }

    private final void printStats() {
        debugLog(buildStatusText());
        debugLog("wasted " + wastedPackets + "");
        debugLog("good " + goodPackets + "");
        debugLog("loss " + getLossRatio() + "%");
        debugLog("packet queue overflow: " + queueOverflowCount);
        debugLog("all buffers in use " + noBufferCount);
        debugLog("block already complete " + alreadyCompleteCount);
    }

    /**
     * Tears down in dependency order: workers are told to stop, queued blocks get time to drain,
     * writers are joined, and only then is the file truncated and closed, so no writer is still
     * writing when the channel closes. The final flags are copied into the snapshots that
     * isStopped, isFinished and isFailed report.
     */
    private final void shutdown() {

        this.stopWorkers();
        this.waitForQueueDrain();
        this.joinWriters();
        this.truncateFile();
        this.closeFiles();
        running = false;
        this.closeSockets();
        lastWriteTime = Stopwatch.monotonicMillis();
        digests = null;
        // Garbage collection is requested only when senderThreads times blockSize exceeds 1000000
        // bytes.
        if (settings.senderThreads * settings.blockSize > 1000000) {
            System.gc();
        }
        this.finished = this.shutdownRequested;
        this.failedSnapshot = this.failed;
        this.completedSnapshot = this.pendingComplete;

    }

    /**
     * A failing close is printed and the loop goes on with the next channel; channelsClosed turns
     * true after the first successful close.
     */
    private final void closeFiles() {
        for (int index = 0; index < channels.length; index++) {
            try {
                channels[index].close();

                this.channelsClosed = true;
                if (DEBUG_UDP) {
                    debugLog("closed file " + index);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Cuts the file at the start of the first unwritten block, so only a contiguous run of written
     * blocks from the start remains. If every block was written, the file is left alone.
     */
    private final void truncateFile() {
        synchronized (channels) {
            try {
                int blockId = findUnwrittenBlock();
                if (-1 != blockId) {
                    // For example, with baseOffset 0, 1048576-byte blocks and block 3 the first
                    // unwritten one, the file is cut to 3145728 bytes. The cast to long keeps
                    // large block ids from overflowing int.
                    long bytes = baseOffset + ((long) blockId) * settings.blockSize;
                    if (DEBUG_UDP) {
                        debugLog("truncated to " + bytes);
                    }
                    channels[0].truncate(bytes);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Queues one end marker per writer and then waits up to MAX_IDLE_MS for each writer's finished
     * flag; a marker makes its writer leave the loop at once.
     */
    private final void joinWriters() {
        for (int index = 0; index < channels.length; index++) {
            // A block id of -1 is the end marker that BlockWriter.run checks for; the assembler
            // has no buffer.
            BlockAssembler finishBlock = new BlockAssembler(null, 1, 2, -1);
            writeQueue.offer(finishBlock);
        }
        for (int index = 0; index < channels.length; index++) {
            if (DEBUG_UDP) {
                debugLog("joining writer");
            }
            blockWriters[index].waitFinished(MAX_IDLE_MS);
            if (DEBUG_UDP) {
                debugLog("done joining writer");
            }
        }
    }

    /**
     * Polls every 10 ms until the write queue is empty or MAX_IDLE_MS has passed; an interrupted
     * sleep is logged and still counts as waited.
     */
    private final void waitForQueueDrain() {
        int waitTime = 0;
        while (writeQueue.peek() != null && waitTime < MAX_IDLE_MS) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                Logger.getLogger(UdpReceiver.class.getName()).log(Level.SEVERE, null, ex);
            }
            waitTime += 10;
        }
    }

    /**
     * Processors finish whatever is already in packetQueue before they exit. Writers shorten their
     * poll and exit once writeQueue is empty.
     */
    private final void stopWorkers() {
        for (int index = 0; index < packetProcessors.length; index++) {
            packetProcessors[index].stopProcessing();
        }
        for (int index = 0; index < channels.length; index++) {
            blockWriters[index].requestStop();
        }
    }

    /**
     * Creates one writer per channel and submits it to the work queue. If the pool refuses a task,
     * the transfer is marked failed and StopException ends run.
     */
    private final void startWriters() {
        blockWriters = new BlockWriter[channels.length];
        for (int index = 0; index < channels.length; index++) {
            // Every writer is given the first channel; the index only identifies the writer.
            blockWriters[index] = new BlockWriter(channels[0], index);
            if (!WorkQueue.getInstance().executeOn64K(blockWriters[index])) {
                failed = true;
                errorMessage = "Unable to write block to disk, not enough threads.";
                StopException.raise();
            }
        }
    }

    /**
     * Creates the shared packet queue and the configured number of processors; a refused task
     * marks the transfer failed and stops run through StopException.
     */
    private final void startPacketProcessors(PacketOffsets packetOffsets) {
        packetQueue = new LinkedBlockingQueue<ReceivedPacket>();
        packetPool = DatagramPacketPool.getInstance();

        packetProcessors = new PacketProcessor[getProcessorCount()];
        for (int index = 0; index < packetProcessors.length; index++) {
            packetProcessors[index] = new PacketProcessor();
            if (!WorkQueue.getInstance().executeOn64K(packetProcessors[index])) {
                failed = true;
                errorMessage = "Unable to start packet processor " + index + ", not enough threads.";
                StopException.raise();
            }
        }
    }

    /**
     * With encryption, pads the offset to the next multiple of the cipher block size and to at
     * least 48. For example, with a 16-byte block and offset 100, extra is 16 - 4 = 12, giving
     * 112. An offset already on a multiple still gets a full block added.
     */
    private final void alignHeaderOffset(PacketOffsets packetOffsets) {
        if (cipher != null) {
            int extra = cipher.getBlockSize() - (packetOffsets.offset % cipher.getBlockSize());
            packetOffsets.offset = packetOffsets.offset + extra;
            packetOffsets.offset = Math.max(packetOffsets.offset, 48);

        }
    }

    private final void initTimers() {
        //initialize timers
        rateWindowStart = Stopwatch.monotonicMillis();
        startTime = Stopwatch.monotonicMillis();
        writeNanos = 0;
        writeTimestamp = Stopwatch.monotonicMillis();
    }

    /**
     * The system property is given in seconds and stored in milliseconds; a value that is not a
     * number is logged and the current timeout is kept.
     */
    private final void readReceiveTimeout() {
        if (System.getProperty("unlimited.fc.direct.udp_receive_timeout") != null) {
            String timeoutStr = System.getProperty("unlimited.fc.direct.udp_receive_timeout");
            try {
                receiveTimeout = Integer.parseInt(timeoutStr) * 1000;
            } catch (Exception exception) {
                debugLog("invalid value for unlimited.fc.direct.udp_receive_timeout: " + ExceptionUtil.describe(exception));
            }

        }

    }

    /**
     * Receive loop shared by run and each PacketReceiver. It takes a pooled datagram, blocks for
     * up to one second, and hands the datagram to the processors until isRunning turns false.
     */
    private void receivePackets(DatagramSocket socket) {
        int timeoutCount = 0;
        int retries = 0;
        while (isRunning()) {
            DatagramPacket datagram = packetPool.takePacket();
            boolean keep = false;
            if (datagram != null) {

                long startNanos = System.nanoTime();
                try {
                    socket.receive(datagram);
                    timeoutCount = 0;
                    // After the first datagram the idle limit becomes at least MAX_IDLE_MS, so a
                    // slow start is not treated like a stalled transfer.
                    receiveTimeout = Math.max(MAX_IDLE_MS, receiveTimeout);
                    this.setGotData(true);

                    // Ownership of a queued datagram passes to the processor that releases it;
                    // every other outcome releases it in the finally block below.
                    if (this.packetQueue.offer(new ReceivedPacket(datagram, socket))) {
                        keep = true;
                        this.receivedBytes += datagram.getLength();
                    } else {
                        // A full packet queue drops the datagram and reports the current rate to
                        // the sender with a status packet.
                        this.sendStatusPacket();
                        if (DEBUG_UDP) {
                            debugLog("packet queue is not accepting packets");
                        }
                        queueOverflowCount++;
                    }
                    this.receiveNanos += System.nanoTime() - startNanos;
                } catch (SocketTimeoutException timeoutException) {
                    timeoutCount++;
                    // With one-second socket timeouts, timeoutCount times 1000 approximates idle
                    // milliseconds. With the default 5000 ms limit, the sixth consecutive timeout
                    // fails the transfer. The message depends on whether any valid packet has been
                    // seen.
                    if (!this.shutdownRequested && (timeoutCount * 1000) > this.receiveTimeout
                            && !this.isFinished()) {
                        this.failed = true;
                        if (this.getValidPacketCount() == 0) {
                            errorMessage = "Transfer error, no data received.  Check firewall.";
                        } else {
                            this.timedOut = true;
                            errorMessage = "Transfer error, data receive timed out.";
                        }
                    }
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                    timeoutCount++;
                    if (!this.shutdownRequested && (timeoutCount * 1000) > this.receiveTimeout
                            && !this.isFinished()) {
                        this.failed = true;
                        if (this.getValidPacketCount() == 0) {
                            errorMessage = "Transfer error, no data received.  Check firewall.";
                        } else {
                            errorMessage = "Transfer error: " + ExceptionUtil.describe(ioException);
                        }
                    }
                } catch (Exception e) {
                    invalidLengthPackets++;
                    e.printStackTrace();
                } catch (Throwable t) {
                    this.failed = true;
                    errorMessage = ExceptionUtil.describe(t);
                    t.printStackTrace();
                } finally {
                    if (!keep) {
                        packetPool.releasePacket(datagram);
                    }
                }
            } else {
                // An empty packet pool is treated like queue overflow: the sender gets a status
                // packet and the loop retries at once.
                this.sendStatusPacket();
                System.out.println("packet pool had no free packets");
                queueOverflowCount++;
            }
        }
    }

    /**
     * Adopts the packet's sender as the reply target when none is set or when it comes from a
     * lower port than the current one. Replies then go out through the socket that received that
     * packet.
     */
    private void updateRemote(ReceivedPacket packet) {
        if (remotePort == -1 || packet.packet.getPort() < remotePort) {
            final InetSocketAddress sockaddr = (InetSocketAddress) packet.packet.getSocketAddress();
            if (DEBUG_UDP) {
                debugLog("old remote " + remoteAddress + ":" + remotePort);
            }
            remotePort = sockaddr.getPort();
            remoteAddress = sockaddr.getAddress();
            if (DEBUG_UDP) {
                debugLog("new remote " + remoteAddress + ":" + remotePort);
            }
            this.remoteSocket = packet.socket;
        }
    }

    /**
     * When an upstream proxy host is configured the datagram is wrapped by UdpProxy first;
     * remoteSocket is set only after the first packet has been handled.
     */
    private void sendPacket(DatagramPacket packet) throws IOException {
        if (UdpProxy.hasUpstreamHost()) {
            packet = UdpProxy.encapsulate(packet);
        }
        this.remoteSocket.send(packet);
    }

    /**
     * The receive loops, the stats thread and buildStatusText all use this; it turns false once
     * every block is queued, on a stop request or on failure.
     */
    boolean isRunning() {
        return !pendingComplete && !shutdownRequested && !failed;
    }

    /**
     * Starts a daemon thread that refreshes the stage metrics every 200 ms, or every 500 ms when
     * receive speed is below 128, until isRunning turns false.
     */
    private void startStatsThread() {
        stats.packetReceiveThreads = sockets.length;
        stats.packetProcessThreads = packetProcessors.length;
        stats.writeThreads = channels.length;
        Thread statsThread = new Thread("UDPReceiverStatsThread_" + this.transferName) {

            @Override
            public void run() {
                while (UdpReceiver.this.isRunning()) {

                    updateWriteStats();
                    updateProcessStats();
                    updateReceiveStats();
                    updateMd5Stats();
                    updateIoStats();

                    if (DEBUG_UDP) {
                        debugLog(stats.describeSend());
                        debugLog(stats.describeReceive());
                    }
                    long millis = 200;
                    if (stats.packetReceiveSpeed < 128) {
                        millis = 500;
                    }
                    try {
                        Thread.sleep(millis);
                    } catch (InterruptedException ex) {
                        logger.log(Level.SEVERE, null, ex);
                    }
                }
            }
        };
        statsThread.setDaemon(true);
        statsThread.start();
    }

    /**
     * Sends a 5-byte packet: type byte 5 followed by the current receive rate. Send errors are
     * ignored.
     */
    private void sendStatusPacket() {
        ByteBuffer statusPacket = ByteBuffer.allocate(5);

        byte packetType = 5;
        int receiveRate = getCurrentRate();

        statusPacket.put(packetType);
        statusPacket.putInt(receiveRate);

        try {
            this.sendPacket(new DatagramPacket(statusPacket.array(),
                    statusPacket.capacity(),
                    remoteAddress,
                    remotePort));
        } catch (Exception e) {
        }
        // Each status packet counts as a loss event, and getLossRatio divides these by
        // validPackets.
        this.lossCount++;
    }

    /**
     * Acknowledges a block with 9 bytes: a zero type byte, the session id and the block id.
     */
    private void sendBlockAck(int blockId) {
        ByteBuffer requestPacket = ByteBuffer.allocate(9);
        requestPacket.put((byte) 0);
        requestPacket.putInt(sessionId);
        requestPacket.putInt(blockId);
        requestPacket.flip();
        DatagramPacket packet = new DatagramPacket(requestPacket.array(),
                requestPacket.capacity(),
                remoteAddress,
                remotePort);
        if (DEBUG_UDP) {
            debugLog(getSessionId() + ": Sending UDP ACK for block " + blockId + " to " + remoteAddress + ":" + remotePort);
        }
        // The ACK is sent five times with errors ignored, so a single dropped datagram does not
        // lose it.
        for (int index = 0; index < 5; index++) {
            try {
                this.sendPacket(packet);
            } catch (Exception ex) {
            }
        }
        if (DEBUG_UDP) {
            debugLog(getSessionId() + ": Done sending UDP ACK for block " + blockId + ".");
        }
        requestPacket = null;
        packet = null;
    }

    /**
     * Sends the sender a type-1 packet listing missing packet indexes for a block; an empty list
     * sends nothing.
     */
    private void sendMissingPackets(int blockId, int[] packetIndexes) {
        if (packetIndexes.length == 0) {
            return;
        }
        int missingCount = Math.min(packetIndexes.length, 250);
        // One type byte plus four bytes each for session, block, count and every index; with the
        // 250 cap the packet is at most 1 + 4 * 253 = 1013 bytes.
        final int packetSize = (4 * (3 + missingCount)) + 1;
        ByteBuffer requestPacket = ByteBuffer.allocate(packetSize);

        final byte packetType = 1;

        requestPacket.put(packetType);
        requestPacket.putInt(sessionId);
        requestPacket.putInt(blockId);
        requestPacket.putInt(missingCount);
        for (int index = 0; index < missingCount; index++) {
            requestPacket.putInt(packetIndexes[index]);
        }
        requestPacket.flip();
        DatagramPacket packet = new DatagramPacket(requestPacket.array(),
                requestPacket.capacity(),
                remoteAddress,
                remotePort);
        try {
            this.sendPacket(packet);
        } catch (Exception e) {
        }

        packet = null;
        requestPacket = null;
    }

    public void setEnabled2(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns the oldest block id written in TCP mode, removing it, or -1 when none is pending.
     */
    public int nextPendingRequest() {
        if (this.pendingRequests.size() == 0) {
            return -1;
        }
        return this.pendingRequests.removeAt(0);
    }

    public long getBlockPacketCount(int blockId) {
        return this.blockPacketCounts[blockId];
    }

    public boolean isAccepting() {
        return !this.stopped;
    }

    public void stop() {
        this.stopped = true;
    }

    public void setLogger(Logger logger) {
        UdpReceiver.logger = logger;
    }

    /**
     * True until completeBlock has marked the block, including blocks still at -1.
     */
    public boolean isBlockPending(int blockId) {
        return 0 != this.blockRemaining[blockId];
    }

    /**
     * Marks a block done once; repeated calls do not increase completedBlocks again.
     */
    public void completeBlock(int blockId) {
        if (this.blockRemaining[blockId] != 0) {
            this.blockRemaining[blockId] = 0;
            this.completedBlocks++;
        }
    }

    public int[] getPorts() {
        return ports;
    }

    public int getReceiveTimeout() {
        return receiveTimeout;
    }

    public void setReceiveTimeout(int receiveTimeout) {
        this.receiveTimeout = receiveTimeout;
    }

    /**
     * Affects only the socket adopted by updateRemote; a socket error is ignored.
     */
    public void setSocketTimeout(int timeout) {
        try {
            this.remoteSocket.setSoTimeout(timeout);
        } catch (SocketException e) {
        }
    }

    public void setPorts(int[] ports) {
        this.ports = ports;
    }

    public int getBlockSize() {
        return settings.blockSize;
    }

    /**
     * Block counts and writer chunk positions are taken from this value in initialize and when
     * writers are created, so it has to be set before those.
     */
    public void setBlockSize(int blockSize) {
        this.settings.blockSize = blockSize;
    }

    @Override
    public void setStopped(boolean shutdownRequested) {
        this.shutdownRequested = shutdownRequested;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public boolean isShutdownRequested() {
        return shutdownRequested;
    }

    /**
     * Reports whether a stop had been requested when shutdown ran, not the live flag.
     */
    @Override
    public boolean isStopped() {
        return this.finished;
    }

    @Override
    public boolean isFinished() {
        return this.completedSnapshot;
    }

    @Override
    public boolean isFailed() {
        return this.failedSnapshot;
    }

    public boolean isChannelsClosed() {
        return channelsClosed;
    }

    /**
     * Observers are not notified once a stop has been requested.
     */
    private void notifyProgress() {
        if (!this.shutdownRequested) {
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Builds the debug report only when UDP debugging is on and otherwise returns an empty string.
     * The two rows mark each block with * when it is completed and when it is written.
     */
    public String buildStatusText() {
        String statusText = "";
        if (DEBUG_UDP) {
            String completeLine = "complete: ";
            String writtenLine = "written:  ";

            statusText += "Total valid length packets: " + this.validPackets + "\n";
            statusText += "Total invalid length packets: " + this.invalidLengthPackets + "\n";
            statusText += "Total corrupt packets: " + this.corruptPackets + "\n";
            statusText += "Total wasted packets: " + this.wastedPackets + "\n";
            statusText += "Total lost packets: " + this.lostPackets + "\n";
            statusText += "Total packet loss: " + getLossRatio() + "%" + "\n";
            for (int index = 0; index < this.blockWritten.length; index++) {
                completeLine += this.blockRemaining[index] == 0 ? "*" : ".";
                writtenLine += this.blockWritten[index] ? "*" : ".";
            }
            statusText += completeLine + "\n";
            statusText += writtenLine + "\n";
            if (isRunning()) {
                String activeBlocksLines = "";
                for (int blockIndex = 0; blockIndex < this.activeBlocks.size(); blockIndex++) {
                    BlockAssembler block = blocks[this.activeBlocks.get(blockIndex)];
                    activeBlocksLines += "Active block: " + block.getBlockId()
                            + " percent: " + block.getProgress() + "% \n";

                }

                statusText += activeBlocksLines + "\n";
            }
        }

        return statusText;
    }

    private long getQueuedBytes() {
        return queuedBytes;
    }

    /**
     * Average throughput in kilobits per second since start; before the transfer finishes it also
     * counts bytes assembled but not yet written.
     */
    @Override
    public int getKbps() {
        int result;
        if (isFinished()) {
            result = (int) ((bytesWritten * 8) / 1000.0 / (this.getElapsedMillis() / 1000.0));
        } else {
            result = (int) (((bytesWritten + getQueuedBytes()) * 8) / 1000.0 / (this.getElapsedMillis() / 1000.0));
        }
        return result;
    }

    /**
     * Returns the cached rate while the 500 ms window is fresh. Otherwise it recomputes from bytes
     * counted since the window start and starts a new window.
     */
    @Override
    public int getCurrentRate() {
        if (rateWindowStart != 0 && Stopwatch.monotonicMillis() - rateWindowStart < 500L && this.rateCached != 0 && this.rateCached != Integer.MAX_VALUE) {
            return this.rateCached;
        }
        // For example, 6250000 bytes over 1000 ms gives 6250000 * 8 / 1000 / 1.0 = 50000 kilobits
        // per second.
        int rate = (int) ((this.rateWindowBytes * 8) / 1000.0 / ((Stopwatch.monotonicMillis() - rateWindowStart) / 1000.0));
        // A zero elapsed time makes the division infinite, which casts to Integer.MAX_VALUE, so
        // that value and zero leave the previous rate and window in place.
        if (rate != 0 && rate != Integer.MAX_VALUE) {
            this.rateCached = rate;
            rateWindowStart = Stopwatch.monotonicMillis();
            this.rateWindowBytes = 0;
        }
        if ((this.rateCached > peakRate)) {
            peakRate = this.rateCached;
        }
        return this.rateCached;
    }

    /**
     * Usage is busy nanoseconds divided by elapsed nanoseconds; speed is kilobits per second over
     * the interval. For example, 12500000 bytes in one second gives 100000.
     */
    void updateWriteStats() {
        long interval = System.nanoTime() - writeTimestamp;

        stats.writeUsage = (float) (((double) writeNanos) / ((double) interval));
        stats.writeSpeed = (int) ((writtenBytes * 8) / 1000.0 / (interval/ 1000000000.0));
        writeNanos = 0;
        writtenBytes = 0;
        writeTimestamp = System.nanoTime();

    }

    void updateProcessStats() {
        long interval = System.nanoTime() - processTimestamp;
        if(interval <= 0){
            return;
        }
        stats.packetProcessUsage = (float) (((double) processNanos) / ((double) interval));

        stats.packetProcessSpeed = (int) ((processBytes * 8) / 1000.0 / (interval/ 1000000000.0));
        processNanos = 0;
        processBytes = 0;
        processTimestamp = System.nanoTime();

    }

    void updateReceiveStats() {
        long interval = System.nanoTime() - receiveTimestamp;
        if(interval <= 0){
            return;
        }
        stats.packetReceiveUsage = (float) (((double) receiveNanos) / ((double) interval));

        stats.packetReceiveSpeed = (int) ((receivedBytes * 8) / 1000.0 / (interval/ 1000000000.0));
        receiveNanos = 0;
        receivedBytes = 0;
        receiveTimestamp = System.nanoTime();

    }

    /**
     * Reports decompression load as receive-side compression metrics, with the ratio taken from
     * the original and compressed byte totals collected by writers.
     */
    public void updateIoStats() {
        long interval = System.nanoTime() - ioTimestamp;

        if(interval <= 0){
            return;
        }
        stats.receiveZipUsage = (float) (((double) ioNanos) / ((double) interval));
        stats.receiveZipSpeed = (int) ((ioBytes * 8) / 1000.0 / (interval/ 1000000000.0));
        stats.receiveZipRatio = CompressionStats.ratio(ioBytes, ioCount);
        ioNanos = 0;
        ioBytes = 0;
        ioCount = 0;
        ioTimestamp = System.nanoTime();

    }

    public void updateMd5Stats() {
        long interval = System.nanoTime() - md5Timestamp;

        if(interval <= 0){
            return;
        }
        stats.receiveMD5Usage = (float) (((double) md5Nanos) / ((double) interval));
        stats.receiveMD5Speed = (int) ((md5Bytes * 8) / 1000.0 / (interval/ 1000000000.0));
        md5Nanos = 0;
        md5Bytes = 0;
        md5Timestamp = System.nanoTime();
    }


    @Override
    public int getAverageRate() {
        return (int) ((bytesReceived * 8) / 1000.0 / (this.getElapsedMillis() / 1000.0));
    }

    /**
     * Based on getBytesSent, which counts accepted packets rather than written bytes.
     */
    @Override
    public int getPercentDone() {
        return (int) (((double) getBytesSent()) / fileLength * 100.0);
    }

    @Override
    public long getBytesReceived() {
        return bytesReceived;
    }

    /**
     * Estimates received bytes as accepted packets times the payload size, capped at the file
     * length because the last packet can be short.
     */
    @Override
    public long getBytesSent() {
        return Math.min(goodPackets * settings.payloadSize, getTotalSize());
    }

    public int getSessionId() {
        return this.sessionId;
    }

    @Override
    public long getTotalSize() {
        return fileLength;
    }

    /**
     * @param fileLength the fileLength to set
     */
    public void setFileSize(long fileLength) {
        this.fileLength = fileLength;
    }

    public int getMaxActiveBlocks() {
        return settings.senderThreads;
    }

    public void setMaxActiveBlocks(int maxActiveBlocks) {
        this.settings.senderThreads = maxActiveBlocks;
    }

    public void setCompressionType(int compressionType) {
        this.compressionType = compressionType;
    }

    /**
     * True once as many blocks were queued as there are blocks, since blockRemaining has one slot
     * more than blockCount.
     */
    private boolean isQueueFull() {
        return this.queuedBlocks >= (this.blockRemaining.length - 1);
    }

    /**
     * Returns the lowest block id not yet written, or -1 when all are written.
     */
    private int findUnwrittenBlock() {
        int unwrittenBlockId = -1;
        for (int index = 0; index < blockWritten.length; index++) {
            if (!blockWritten[index]) {
                unwrittenBlockId = index;
                break;
            }
        }
        return unwrittenBlockId;
    }

    public boolean isWorking() {
        return this.running;
    }

    /**
     * Status packets sent per valid packet, as a percentage; zero when either count is zero.
     */
    @Override
    public double getLossRatio() {
        if (lossCount == 0 || this.validPackets == 0) {
            return 0.0;
        } else {
            return ((double) lossCount / validPackets) * 100;
        }
    }

    public int getLostBytesPercent() {
        if (lossCount == 0) {
            return 0;
        }
        return (int) (((double) lostBytes / this.getValidPacketCount()) * 100);
    }

    public long getValidPacketCount() {
        return validPackets;
    }

    @Override
    public String getDescription() {
        return errorMessage;

    }

    public void setErrorMessage(String message) {
        errorMessage = message;
    }

    public void closeSockets() {
        for (int index = 0; index < sockets.length; index++) {
            sockets[index].close();
        }
    }

    public boolean isTimedOut() {
        return timedOut;
    }

    @Override
    public String getRemoteHost() {
        return this.transferName;
    }

    /**
     * Peak of the average rate seen at calls of this method and the window rates recorded by
     * getCurrentRate.
     */
    @Override
    public int getPeakRate() {
        int currentRate = getAverageRate();
        if (peakRate == 0 || (currentRate > peakRate)) {
            peakRate = currentRate;
        }
        return peakRate;
    }

    @Override
    public void setRemoteHost(String remoteHost) {
        this.transferName = remoteHost;
    }

    public void setSessionId(int id) {
        sessionId = id;
    }

    @Override
    public void setFinished(boolean finished) {
    }

    /**
     * Never returns less than 1, so the rate getters never divide by zero.
     */
    @Override
    public long getElapsedMillis() {
        return Math.max(Stopwatch.monotonicMillis() - startTime, 1);
    }

    /**
     * Always logs at the finest level; with UDP debugging it also prints to standard output and
     * logs at info level.
     */
    static void debugLog(String message) {
        logger.finest(message);
        if (UdpReceiver.DEBUG_UDP) {
            System.out.println(new Date() + " - " + message);
            logger.info("DEBUG: " + message);
        }
    }

    /**
     * With UDP debugging it behaves like debugLog; otherwise the write debugging switch alone
     * enables console and info output.
     */
    static void traceLog(String message) {
        if (UdpReceiver.DEBUG_UDP) {
            debugLog(message);
        } else {
            logger.finest(message);
            if (DEBUG_WRITE) {
                System.out.println(new Date() + " - " + message);
                logger.info("DEBUG: " + message);
            }
        }
    }

    public int getEchoValue() {
        return echoValue;
    }

    public int getProcessorCount() {
        return this.settings.packetProcessors;

    }

    public void setProcessorCount(int processorCount) {
        this.settings.packetProcessors = processorCount;
    }

    public int getQueueSize() {
        return this.settings.packetQueueDepth;
    }

    public void setQueueSize(int queueSize) {
        this.settings.packetQueueDepth = queueSize;
    }

    /**
     * Returns a copy, so callers cannot change the metrics the stats thread keeps updating.
     */
    @Override
    public UdpTransferMetrics getClient() {
        return UdpTransferMetrics.copy(stats);
    }

    @Override
    public long getStartTime() {
        return (startTime);
    }

    @Override
    public Bottleneck getCurrentLimit() {
        return Bottleneck.LIMIT_CONGESTION;
    }

    /**
     * Mutable holder so alignHeaderOffset can adjust the offset computed in run.
     */
    public class PacketOffsets {

        int offset;
    }

    /**
     * Pairs a datagram with the socket it arrived on, so replies can leave through the same
     * socket.
     */
    private class ReceivedPacket {

        DatagramPacket packet;
        DatagramSocket socket;

        public ReceivedPacket(DatagramPacket packet, DatagramSocket socket) {
            this.packet = packet;
            this.socket = socket;
        }

        public Bottleneck getCongestionMode() {
            return Bottleneck.LIMIT_CONGESTION;
        }

    }

    /**
     * Worker that takes datagrams from packetQueue and runs handlePacket on them, returning each
     * pooled datagram afterwards.
     */
    private class PacketProcessor implements Runnable {

        boolean stopping = false;
        long pollWaitMs = 1000L;

        public PacketProcessor() {
        }

        /**
         * The empty packet wakes a processor blocked in poll; the shorter poll lets the loop
         * notice the stop flag quickly.
         */
        public void stopProcessing() {
            stopping = true;
            pollWaitMs = 10;
            packetQueue.offer(new ReceivedPacket(new DatagramPacket(new byte[0], 0), null));
        }

        @Override
        public void run() {
            Thread.currentThread().setName("UDPReceiver.PacketProcessor");
            
            // Keeps going after a stop until the queue is empty, so packets already received are
            // still processed.
            while (!stopping || !packetQueue.isEmpty()) {
                ReceivedPacket packet = null;
                try {
                    packet = packetQueue.poll(pollWaitMs, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ex) {
                    if (DEBUG_UDP && stopping) {
                        System.out.println("interupted - shutting down.");
                    }
                }
                if (packet != null && packet.packet != null) {
                    long startNanos = System.nanoTime();

                    try {
                        // A zero-length datagram, such as the stop marker, is skipped but still
                        // counted as processed.
                        if (packet.packet.getLength() != 0) {
                            handlePacket(packet);
                        }
                        processNanos += System.nanoTime() - startNanos;
                        processBytes += packet.packet.getLength();
                    } catch (Exception exception) {
                        Logger.getLogger(UdpReceiver.class.getName()).fine(ExceptionUtil.describe(exception));
                    } finally {

                        // The stop marker has a zero-length array of its own and is not returned
                        // to the pool; every pooled datagram is returned here even when handling
                        // threw.
                        if (packet.packet.getData().length != 0) {
                            packetPool.releasePacket(packet.packet);
                        }
                        packet = null;
                    }
                } else if (DEBUG_UDP) {
                    debugLog("got null packet");
                }
            }
            if (DEBUG_UDP) {
                debugLog("packet processor done");
            }
        }

    }

    /**
     * Runs the shared receive loop on one extra socket in a work-queue thread.
     */
    private class PacketReceiver implements Runnable {

        DatagramSocket socket = null;

        public PacketReceiver(DatagramSocket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            Thread.currentThread().setName("UDPReceiver.PacketReceiver");            
            UdpReceiver.this.receivePackets(socket);
        }

    }

    /**
     * Worker that takes complete blocks from writeQueue and writes them at baseOffset plus block
     * id times block size. It checks MD5 and decompresses when needed, then reports the block as
     * written.
     */
    private class BlockWriter implements Runnable {

        boolean stopRequested = false;
        int currentBlock = -1;
        long blockPosition;
        boolean compressed = false;
        long pollTimeoutMs = 100L;
        boolean finished = false;
        int writerId;
        FileChannel channel = null;
        boolean exitRequested = false;
        /**
         * Block and chunk sizes are copied from the settings when the writer is created.
         */
        private final int blockSize = settings.blockSize;
        private final int chunkSize = settings.writeBufferSize;

        public BlockWriter(FileChannel channel, int writerId) {
            this.channel = channel;
            this.writerId = writerId;
        }

        public void requestStop() {
            this.stopRequested = true;
            pollTimeoutMs = 10;
        }

        /**
         * Waits in 10 ms steps until the writer sets finished or the timeout passes.
         */
        public void waitFinished(long timeoutMs) {
            long step = 10;
            long timeWaited = 0;
            while (!finished && timeWaited < timeoutMs) {
                try {
                    // Joining the calling thread with a timeout cannot complete early, so this
                    // just waits 10 ms.
                    Thread.currentThread().join(step);
                } catch (InterruptedException ex) {
                    Logger.getLogger(UdpReceiver.class.getName()).log(Level.SEVERE, null, ex);
                }
                timeWaited += step;
            }
        }

        @Override
        public void run() {
            Thread.currentThread().setName("UDPReceiver.BlockWriter " + writerId);
            final Stopwatch stopwatch = new Stopwatch();
            // Exits on an end marker, or after a stop request once the queue is empty.
            while (!exitRequested && (!this.stopRequested || !writeQueue.isEmpty())) {
                BlockAssembler block = null;
                try {
                    traceLog("writer" + writerId + " polling for block to write");
                    block = writeQueue.poll(pollTimeoutMs, TimeUnit.MILLISECONDS);

                } catch (InterruptedException ex) {
                    if (DEBUG_UDP && this.stopRequested) {
                        System.out.println("interupted - shutting down.");
                    }
                }
                if (block != null && block.getBlockId() != -1) {
                    this.currentBlock = block.getBlockId();

                    // The assembler's byte count leaves the in-flight total that getKbps uses.
                    queuedBytes -= blocks[currentBlock].getBytesReceived();
                    // Both operands are widened to long so positions beyond 2 GiB do not overflow.
                    this.blockPosition = baseOffset + ((long) blockSize * (long) (this.currentBlock));
                    compressed = block.isCompressed();
                    traceLog("writer" + writerId + " " + getSessionId() + ": starting to write block "
                            + this.currentBlock + " at position " + this.blockPosition);

                    int amountWritten = 0;
                    // The last block holds the remainder of the file. For example, 2500000 bytes
                    // in 1048576-byte blocks leaves 2500000 - 2097152 = 402848 bytes; an exact
                    // multiple writes a full block.
                    if (this.currentBlock == (blockCount - 1)) {
                        amountWritten = (int) (fileLength % blockSize);
                        if (amountWritten == 0) {
                            amountWritten = blockSize;
                        }
                        bytesWritten += amountWritten;
                    } else {
                        bytesWritten += blockSize;
                        amountWritten = blockSize;
                    }
                    // After closeFiles has run, blocks are no longer written, but the assembler
                    // slot is still cleared below.
                    if (!channelsClosed) {
                        final ByteBuffer buffer = blocks[this.currentBlock].getBuffer();
                        boolean bufferReleased = false;
                        try {
                            // Decompression happens in the block's buffer before the limit is set,
                            // so the bytes written and checked are the decompressed ones.
                            if (compressed) {

                                CompressionStats compressionStats = blocks[this.currentBlock].decompress(compressionType);
                                ioNanos += compressionStats.durationNanos;
                                ioCount += compressionStats.compressedSize;
                                ioBytes += compressionStats.originalSize;
                            }
                            buffer.position(0);
                            buffer.limit(amountWritten);
                            if (md5Enabled) {
                                stopwatch.start();
                                // Once MD5 checking is on, a block without its digest fails the
                                // transfer rather than being written unchecked.
                                if (md5Received[currentBlock] != 1) {

                                    final String message = "Could not verify the integrity of block " + this.currentBlock + " because the MD5 packet didnt arrive.";
                                    logger.warning(message);
                                    throw new IOException(message);

                                }
                                if (!digests.verifyDigest(buffer,
                                        amountWritten,
                                        this.currentBlock)) {
                                    String message = " MD5 Integrity check failed for block " + this.currentBlock;
                                    logger.warning(message);
                                    throw new IOException(message);
                                }
                                md5Nanos += stopwatch.stopAndReset();
                                md5Bytes += amountWritten;

                                buffer.position(0);
                                buffer.limit(amountWritten);
                            }
                            long startNanos = System.nanoTime();



                            // Blocks larger than the write buffer size are written in chunks. For
                            // example, 1048576 bytes with a 262144-byte chunk are four writes at
                            // offsets 0, 262144, 524288 and 786432.
                            if (amountWritten <= chunkSize) {
                                traceLog("writer" + writerId + " doing channel write (useful smaller than buffer) for block " + this.currentBlock);
                                this.channel.write(buffer, this.blockPosition);
                                traceLog("writer" + writerId + " done doing channel write (useful smaller than buffer) for block " + this.currentBlock);
                            } else {
                                int offset = 0;
                                int bytesLeft = amountWritten;
                                int sectionSize = chunkSize;
                                traceLog("writer" + writerId + " doing channel write  for block " + this.currentBlock);
                                while (bytesLeft > 0) {
                                    if (bytesLeft <= chunkSize) {
                                        sectionSize = bytesLeft;
                                    } else {
                                        sectionSize = chunkSize;
                                    }
                                    buffer.position(offset);
                                    buffer.limit(offset + sectionSize);
                                    this.channel.write(buffer, this.blockPosition + offset);
                                    offset = offset + sectionSize;
                                    bytesLeft -= sectionSize;
                                }
                                traceLog("writer" + writerId + " done doing channel write for block " + this.currentBlock);
                            }
                            // Forces the data to the storage device after every block unless the
                            // system property turns it off.
                            if (!UdpReceiver.DISABLE_FORCE_FLUSH) {
                                traceLog("writer" + writerId + " forcing flush for block " + this.currentBlock);
                                channel.force(false);
                                traceLog("writer" + writerId + " completed flush for block " + this.currentBlock);
                            }
                            UdpReceiver.this.writeNanos += System.nanoTime() - startNanos;
                            writtenBytes += amountWritten;

                            // writtenBlocks is what handleDataPacket polls while it waits for the
                            // last blocks to reach disk.
                            blockWritten[this.currentBlock] = true;
                            writtenBlocks++;
                            traceLog("writer" + writerId + " free buffer for block " + this.currentBlock);
                            synchronized (bufferPool) {
                                if (bufferPool != null) {
                                    bufferPool.release(buffer);
                                    bufferReleased = true;
                                }
                            }
                            traceLog("writer" + writerId + " done freeing buffer for block " + this.currentBlock);
                            // In TCP mode the written block is published for the TCP side to
                            // confirm; in UDP mode it is acknowledged and marked complete here.
                            if (useTcp) {
                                blockRemaining[blockRemaining.length - 1] = this.currentBlock;
                                pendingRequests.add(this.currentBlock);
                                notifyProgress();
                            } else {
                                sendBlockAck(this.currentBlock);
                                completeBlock(this.currentBlock);
                            }
                        } catch (Throwable e) {
                            traceLog("writer" + writerId + " " + e.toString());
                            e.printStackTrace(System.out);
                            failed = true;
                            errorMessage = ExceptionUtil.describe(e);
                        } finally {
                            // Removing by Integer object removes the block id value rather than
                            // the element at that index; the buffer is returned here if the write
                            // path did not release it.
                            activeBlocks.remove(new Integer(this.currentBlock));
                            if (!bufferReleased && bufferPool != null) {
                                bufferPool.release(buffer);
                                bufferReleased = true;
                            }
                        }
                    } else {
                        traceLog("writer" + writerId + " is closed");
                    }
                    // Clearing the slot frees the assembler; a packet arriving later for a
                    // completed block meets state 0 or is counted as wasted.
                    if (blocks[this.currentBlock] != null) {
                        blocks[this.currentBlock] = null;
                    }
                    lastWriteTime = Stopwatch.monotonicMillis();
                    traceLog("writer" + writerId + " " + getSessionId()
                            + ": done writing block " + this.currentBlock + " of " + (blockWritten.length - 1) + " at position "
                            + this.blockPosition);
                    traceLog("writer" + writerId + " " + getSessionId()
                            + ": done  " + writtenBlocks + " of " + blockCount);
                } else if (block != null && block.getBlockId() == -1) {
                    traceLog("got null block, stop processing");
                    exitRequested = true;
                    stopRequested = true;
                } else if (block == null) {
                    traceLog("got null block for some reason");
                } else {
                    traceLog("WRITE QUEUE IDLE");
                }
            }
            finished = true;
            if (DEBUG_UDP) {
                debugLog("block writer " + writerId + " done");
            }
        }

    }
}
