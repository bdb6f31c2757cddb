package unlimited.fc.block;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.FileChannel;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Level;
import java.util.logging.Logger;

import unlimited.core.ftp.AdaptiveRateLimiter;
import unlimited.core.ftp.PacedDatagramSocket;
import unlimited.core.ftp.RateControl2;
import unlimited.core.ftp.RateControl;
import unlimited.core.ftp.VersionProvider;
import unlimited.core.util.ArrayUtil;
import unlimited.core.util.ExceptionUtil;
import unlimited.core.util.DigestTable;
import unlimited.core.util.Stopwatch;
import unlimited.core.util.SystemHelper;
import unlimited.core.util.WorkQueue;
import unlimited.core.util.archive.CompressionStats;
import unlimited.core.util.control.StopException;
import unlimited.core.util.tree.TreeNode;
import unlimited.fc.client.transfer2.UdpTransferMetrics;
import unlimited.fc.crypto.AesCipher;

/**
 * Sends a file to a remote receiver over UDP, block by block.
 * Each block is a fixed sized chunk of the original file.  The receiver
 * acknowledges complete blocks and reports missing packets, which are sent again.
 */
public class UdpTransmitter extends RateControl2 implements  Runnable, Observer, ClientProvider
{
    static final int BIND_ANY=0;
    static final int BIND_FIRST=1;
    static final int BIND_SECOND=2;
    static final int BIND_THIRD=3;
    /** turns debugging on or off */
    static boolean DEBUG_UDP=System.getProperty("unlimited.fc.direct_debug_udp")!=null
                &&System.getProperty("unlimited.fc.direct_debug_udp").equals("true");

    /** turns debugging on or off */
    static boolean DEBUG_RATE=System.getProperty("unlimited.fc.direct_debug_rate")!=null
                &&System.getProperty("unlimited.fc.direct_debug_rate").equals("true");

    /** Maximum allowable rate. */
    private int maxRate=0;

    /** Rate handed to the rate limiter as its maximum bandwidth. */
    private int maxBandwidth=0;

    /**
     * Rate handed to the rate limiter as its minimum rate.
     */
    private int minRate=56;

    /**
     * The file that is being transferred.
     */
    private File file;

    /** The readers for grabbing data from the file.*/
    private RandomAccessFile[] readers;

    int bindMode=1;

    /**
     * The remote host that is being transferred to.
     */
    private String host;

    /** The remote address that the transfer is going to. */
    private volatile SocketAddress[] remoteAddresses=null;

    /** The local ports that packets are sent from */
    private int[] localPorts;

    /** The remote port that packets are sent to */
    private int[] remotePorts;

    /** The total number of bytes transferred out of the total number of bytes that make up the file. */
    private volatile long completedBytes=0;

    /** The total number of bytes that make up the file being transfered. */
    private long fileSize=0;

    /** An array for storing each file block's last packet progress and the current state(complete or not). */
    private BlockInfo[] blockStates=null;

    /** The blocks held by the sender threads. */
    FileBlock[] blockSenders=null;

    /** Guards the creation of the block senders. */
    private final Object blockLock=new Object();

    /** Sockets used to concurrently send the blocks through. */
    PacedDatagramSocket[] sockets = null;

    /** TRUE once the initialization succeeded. */
    boolean initialized=false;

    /** The end of the transfer */
    private boolean finished;

    /** Flag to indicate a failed transfer. */
    private boolean failed;

    /** Error message. */
    private String errorMessage="unknown";

    /** Set to TRUE when cancelled */
    private boolean cancelled;

    // cancel flag.  Only used locally
    private boolean cancelFlag=false;

    /**
     * Number of data packets sent.
     */
    private volatile long packetsSent=0;

    /**
     * Keep track of how many parallel send threads are running.
     */
    volatile int activeSenders = 0;

    /** The start time for when the sending began.  */
    long startTime = 0;


    /**
     * If sending only part of a file, how many bytes into the file to start from.
     */
    long fileOffset=0;

    /** Number of file blocks per file. */
    int blockCount;

    /** The encryption/decryption mechanism used for securing the data. */
    AesCipher cipher = null;

    public int getMinRate(){
        return minRate;
    }

    public void setMinRate(int minRate){
        this.minRate=minRate;
        // Applied at once to a live rate limiter. Before one exists, the RateController
        // constructor picks up the value.
        if(null!=rateControl)
            rateControl.setMinRate(minRate);
    }

    /**
     * Initializer for sending entire files.
     * @param host          The remote host to send to.
     * @param file          The file to send to the remote host.
     * @param fileSize      Usually the same as file.length().
     * @param fileOffset    Offset into the file to start reading from.
     * @param localPorts    Local port to attach sockets to.
     * @param remotePorts   UDP ports to communicate with.
     * @param config        Configuration information.
     */
    public UdpTransmitter(String host,File file,long fileSize, long fileOffset, int[] localPorts, int[] remotePorts, TransferConfig config, VersionProvider versionProvider, TreeNode<Bottleneck> parent)
    {
        this(host,file,fileSize,fileOffset,"",localPorts,remotePorts,config,versionProvider,parent);
    }

    /**
     * Initializer for sending entire files.
     * @param host          The remote host to send to.
     * @param file          The file to send to the remote host.
     * @param fileSize      Usually the same as file.length().
     * @param fileOffset    Offset into the file to start reading from.
     * @param bindAddress   Local address to bind the sockets to.
     * @param localPorts    Local port to attach sockets to.
     * @param remotePorts   UDP ports to communicate with.
     * @param config        Configuration information.
     */
    public UdpTransmitter(String host,File file,long fileSize, long fileOffset, String bindAddress, int[] localPorts, int[] remotePorts, TransferConfig config, VersionProvider versionProvider, TreeNode<Bottleneck> parent)
    {
        super(parent);
        this.versionProvider=versionProvider;
        this.host = host;
        this.fileSize=fileSize;
        this.fileOffset=fileOffset;
        this.localPorts = localPorts;
        this.remotePorts = remotePorts;
        // Sorting lets discoverRemotePorts compare its sorted result with Arrays.equals. This
        // sorts the caller's array in place, because the field holds that same array.
        Arrays.sort(this.remotePorts);
        this.bindAddress=bindAddress;
        this.config=config;
        maxRate=config.congCtrlStartRate;
        this.file = file;
    }

    /**
     * Initializes the UdpTransmitter.
     * @param file     Not used; the file given to the constructor is read.
     * @return TRUE if the initialization is successful, FALSE if not.
     */
    public boolean initialize(String file) throws IOException
    {
        log("start initialize");
        // initialize the sockets
        try{
            sockets = new PacedDatagramSocket[localPorts.length];
            remoteAddresses=new InetSocketAddress[remotePorts.length];
            for(int i=0;i<remoteAddresses.length;i++){
                remoteAddresses[i]  = new InetSocketAddress(host,remotePorts[i]);
            }

            for(int i=0;i<localPorts.length;i++){
                // An empty bindAddress means no local bind address, and a local port of -1 lets
                // the system choose. maxRate is split evenly across the sockets. Example: 1000
                // over 4 sockets gives each 250.
                if((!bindAddress.equals(""))&&localPorts[i]!=-1)
                    sockets[i]=new PacedDatagramSocket(bindAddress,localPorts[i],maxRate/localPorts.length,limitNode);
                else if(localPorts[i]!=-1)
                    sockets[i]=new PacedDatagramSocket(localPorts[i],maxRate/localPorts.length,limitNode);
                else
                    sockets[i]=new PacedDatagramSocket(maxRate/localPorts.length,limitNode);
                // The 5000 ms receive timeout keeps discoverRemotePorts and the AckListeners from
                // blocking forever. In discovery a timeout ends the search. In a listener it is
                // swallowed, and the loop checks its stop flags again.
                sockets[i].setSoTimeout(5000);
                // The send buffer defaults to 32,768,000 bytes, or 8,388,608 on AIX. The system
                // property overrides it only when it parses and is at least 1024. Otherwise the
                // default stays.
                int bufferSize=32768000;
                if(SystemHelper.isAix()){
                    Logger.getLogger(UdpTransmitter.class.getName()).info("AIX detected.  Buffers set to 8MB");
                    bufferSize=8388608;
                }
                if(System.getProperty("unlimited.fc.udpbuffersize")!=null)
                {
                    int size=-1;
                    try{
                        size=Integer.parseInt(System.getProperty("unlimited.fc.udpbuffersize"));
                        Logger.getLogger(UdpTransmitter.class.getName()).info("UDP Buffers overridden: "+size);
                        if(size>=1024)
                            bufferSize=size;
                    }catch(NumberFormatException ex){
                        Logger.getLogger(UdpTransmitter.class.getName()).info("UDP Buffers ("+size+") invalid.  Default selected.");
                    }
                }
                sockets[i].setSendBufferSize(bufferSize);
                // Writes back the port actually bound, so a port requested as -1 is reported as
                // the real port by getLocalPorts.
                localPorts[i]=sockets[i].getLocalPort();
            }
        }
        catch (IOException e) {
            // Socket setup failure is reported by returning false with failed set and errorMessage
            // filled in. Reader failures further down are rethrown instead.
            failed=true;
            errorMessage = ExceptionUtil.describe(e);
            e.printStackTrace();
            return false;
        }

        // make the encoders
        blockCount = (int)(fileSize/config.blockSize);
        // Rounds up so a partial tail gets its own block. Example: 10,000,000 bytes in
        // 4,000,000-byte blocks gives 2 with a remainder, so 3 blocks. A size of 0 gives 0 blocks.
        if(fileSize%config.blockSize!=0)
            blockCount++;

        try {
            // There are never more readers than blocks, so a file with no blocks gets no readers.
            // Each reader opens its own RandomAccessFile and channel.
            readers = new RandomAccessFile[Math.min(config.blockReaders,blockCount)];
            for(int i=0;i<readers.length;i++)
                readers[i]=new RandomAccessFile(this.file,"r");

            log("creating block senders");
            synchronized(blockLock){
                blockSenders=new FileBlock[config.senderThreads];
                for(int i=0;i<blockSenders.length;i++)
                    blockSenders[i]=new FileBlock(config.blockSize,config.payloadSize);
            }

            // make the work queue
            log("creating work queue");
            blockStates=new BlockInfo[blockCount];
            for(int i=0;i<blockStates.length;i++)
                blockStates[i]= new BlockInfo();

            blockHasher= new DigestTable(blockCount);

            initialized=true;
            log("done initialize");
            return initialized;
        } catch(IOException e){
            // Readers opened before the failure are closed before the IOException is rethrown.
            for(int i=0;i<readers.length;i++){
                try{if(readers!=null)readers[i].close();}catch(Exception ex){}
            }
            throw e;
        }
    }

    public int[] getLocalPorts(){
        return localPorts;
    }

    public void setLocalPorts(int[] ports){
        localPorts=ports;
    }

    /**
     * Sets the key for securing the data.
     * @param key               A byte array that is the shared secret key.
     * @throws NoSuchAlgorithmException     If the AES encryption is not supported.
     */
    public void setEncryptionKey(byte[] key) throws NoSuchAlgorithmException{
        cipher = new AesCipher(key,0);
    }

    /**
     * Find the sender in the given state holding the lowest block id.
     * @return  An index into the block senders array, or -1 if none is in the state.
     */
    public int findIdleSender(FileBlock.BlockState blockState){
        // Among senders in the given state, the one with the lowest block id wins, so earlier
        // blocks are served first. Returns -1 when none match.
        int blockIndex=-1;
        int lowestBlock=Integer.MAX_VALUE;
        synchronized(blockSenders){
            for(int i=0;i<blockSenders.length;i++){
                if(blockSenders[i].getState()==blockState&&blockSenders[i].getBlockId()<lowestBlock){
                    lowestBlock=blockSenders[i].getBlockId();
                    blockIndex = i;
                }
            }
        }

        return blockIndex;
    }

    /**
     * Queue up the packets for the underlying encoder with the blockId to send missing packets.
     * @param blockId   The block to send packets for.
     * @param missingPackets    An array of missing packet ids that the receiver reported to not have.
     */
    public void retransmitMissing(int blockId, int[] missingPackets){

        if(isCancelled()||isFailed()||blockSenders==null||isBlockComplete(blockId))
            return;

        try{
            // findSenderIndexForBlock returns -1 when no sender holds the block. Indexing with -1
            // throws the ArrayIndexOutOfBoundsException caught below, so the report is dropped and
            // missingPacketCount is not increased.
            int index = findSenderIndexForBlock(blockId);
            blockSenders[index].addMissing(missingPackets);
            missingPacketCount+=missingPackets.length;
        }catch(ArrayIndexOutOfBoundsException ex){
            // no sender currently holds this block
        }
    }

    /**
     * @param blockId   The id of the block to get the hash string of.
     * @return  A hash of the passed block id.
     */
    public String describeBlockHash(int blockId){
        return blockHasher.hexDigest(blockId);
    }

    /**
     * Sends the files to the server using UDP
     */
    public void run()
    {
        // The worker thread's name is borrowed for the run and restored in finally.
        String origName = Thread.currentThread().getName();
        Thread.currentThread().setName("UDPTransmitter_Thread");
        try{closeIfCancelled();

            sendNanos=0;
            windowStartNanos=stopwatch.elapsedNanos();
            initStats();
            WorkQueue.getInstance().executeOnDefault(createStatsTask());
            runTransfer();
        }catch(StopException ex){

        }finally{
            // The bottleneck node is released however the run ends, including after a
            // StopException.
            releaseNode();
            Thread.currentThread().setName(origName);
        }
    }

     /**
     * Performs the transfer
     */
    protected void runTransfer()
    {
        FileChannel[] channels = new FileChannel[readers.length];
        try{
            if(initialized){

                if(DEBUG_UDP){
                    log("=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-");
                    log(config.toString());
                    log("Number of file blocks: "+blockCount);
                    log("Number of readers: "+readers.length);
                    log("=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-");
                }

                // read the data to send
                blockReaders= new BlockReader[readers.length];
                for(int i=0;i<readers.length;i++)
                {
                    channels[i]=readers[i].getChannel();
                    blockReaders[i]=new BlockReader(channels[i], i);
                    WorkQueue.getInstance().executeOn64K(blockReaders[i]);
                }

                // set up congestion control.
                if(config.useCongestionControl){
                    rateController = new RateController(getRtt(),config.congCtrlAggression, config.autoTune);
                    WorkQueue.getInstance().executeOn64K(rateController);
                }

                log("discovering remote port ");
                // Remote port discovery has to finish before the ACK listeners start. Both call
                // receive on the same sockets, and a listener that was already running would take
                // the packets that discovery reads the receiver's source ports from.
                discoverRemotePorts();
                log("done discovering remote port ");

                // start the listeners for the ACKs and RTTs
                if(useAckListeners){
                    ackListeners=new AckListener[sockets.length];
                    for(int i=0;i<sockets.length;i++){
                        ackListeners[i]=new AckListener(sockets[i],i);
                        WorkQueue.getInstance().executeOn64K(ackListeners[i]);
                    }
                    rttProbe=new RttProbe(sockets[0], 200);
                    WorkQueue.getInstance().executeOn64K(rttProbe);
                }

                if(this.versionProvider.getProtocolVersion().supportsStatusPackets()){
                    statusSender=new StatusSender(sockets[0], 200);
                    WorkQueue.getInstance().executeOn64K(statusSender);
                }

                // start sending data
                startTime=Stopwatch.monotonicMillis();
                lastAckTime=startTime;
                rateWindowStart=Stopwatch.monotonicMillis();
                bytesInWindow=0;
                while(!isFinished() && !isCancelled() && !isFailed())
                {
                    sendNextBlock();
                }

                // stop sending data.
                log("out of while loop");
                if(config.useCongestionControl&&rateController!=null)
                    rateController.stop();
                if(useAckListeners)
                    for(AckListener i:ackListeners)
                        if(i!=null)
                            i.stop();
                if(rttProbe!=null)
                    rttProbe.stop();
                if(statusSender!=null)
                    statusSender.stop();

                // if no sending threads are in operation, then release the readers
                if(0==activeSenders||isCancelled()){
                    // Readers are closed here only when no sender is running or the transfer was
                    // cancelled. The finally block closes them again in every case.
                    synchronized(readers){
                        for(int i=0;i<readers.length;i++){
                            try{
                                readers[i].getChannel().close();
                                readers[i].close();
                            }catch(IOException ex){
                                //not logged, possible that the reader closure will throw an exception
                            }
                        }
                    }
                }

                //make sure all block senders in some way are released/freed.
                synchronized(blockSenders){
                    // Every slot is released and nulled. BlockSender checks for null and
                    // releaseBlock catches the resulting NullPointerException, so senders still
                    // running stop touching their block.
                    for(int i=0;i<blockSenders.length;i++)
                    {
                        if( (blockSenders[i].getState()!=FileBlock.BlockState.COMPLETE)
                         && (blockSenders[i].getState()!=FileBlock.BlockState.ENDOFFILE)
                         && (blockSenders[i].getState()!=FileBlock.BlockState.NEW)){
                            if(DEBUG_UDP)
                                log("BlockSend["+i+"] was in a state of "+blockSenders[i].getState()+" when it was asked to be released.");
                        }
                        blockSenders[i].release();
                        blockSenders[i] = null;
                    }
                }

                // A full collection is requested only when the sender buffers together exceed
                // 1,000,000 bytes. Example: 4 senders of 524,288 bytes is 2,097,152.
                if(config.senderThreads*config.blockSize>1000000)
                    System.gc();

                for(int i=0;i<sockets.length;i++){
                    sockets[i].close();
                }
                // finished is set only after senders are released and sockets closed. The stats
                // task and the readers stop on it.
                finished=true;
                cancelled=isCancelled();

                notifyChanged();
                blockHasher=null;
                log("done running");
            }
        }catch(Exception e){
            e.printStackTrace();
            failed=true;
            errorMessage=e.toString();
        }finally{
            // Closes everything again whether the transfer succeeded, threw or never initialized.
            // The closes repeat those above.
            for(int i=0;i<channels.length;i++){
                try{
                    if(channels!=null)
                        channels[i].close();
                }catch(IOException ex){}
            }
            for(int i=0;i<readers.length;i++){
                try{
                    readers[i].getChannel().close();
                    readers[i].close();
                }catch(IOException ex){}
            }
            for(int i=0;i<sockets.length;i++){
                sockets[i].close();
            }
            // waitForStop polls this flag.
            stopped=true;
        }
        // Can raise StopException, which run() catches.
        StopException.checkStop();
    }

    private final void initStats(){
        this.metrics.readThreads=readers.length;
        this.metrics.blockSenderThreads=config.senderThreads;
    }

 /**
      * Closes the readers if the transfer has been cancelled.
      */
    protected final void closeIfCancelled(){
        if(isCancelled()){
            for(int i=0;i<readers.length;i++){
                try {
                    readers[i].getChannel().close();
                    readers[i].close();
                } catch (IOException ex) {}
            }
            StopException.checkStop();
        }
    }

    /**
     * Creates a task to calculate the stats.
     */
    private final Runnable createStatsTask(){
        return new Runnable() {
            public void run() {
                String origName = Thread.currentThread().getName();
                Thread.currentThread().setName("UDPTransmitterStatsThread_"+sessionName);
                // Refreshes all stats once a second until the transfer finishes, fails or is
                // cancelled.
                while(!isFinished() && !isCancelled() && !isFailed()){
                    updateRateStats();
                    updateCounterStats();
                    updateMd5Stats();
                    updateCompressStats();
                    if(DEBUG_UDP){
                        log(metrics.describeSend());
                        log(metrics.describeReceive());
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(UdpTransmitter.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                Thread.currentThread().setName(origName);
            }

        };

    }

    /**
     * Sends the next block to the remote host.
     * @throws InterruptedException
     */
    private void sendNextBlock() throws InterruptedException
    {
 	    // check for pending transmissions
        long waitTime=10;
        int blockIndex = findIdleSender(FileBlock.BlockState.LOADED);

        if(blockIndex>=0)
	    {
            notifyChanged();
            BlockSender tempSender = new BlockSender(blockIndex);
            // The state moves to SENDERBUSY before the sender is queued, so the next call to
            // sendNextBlock cannot pick the same LOADED block again.
            blockSenders[blockIndex].setState(FileBlock.BlockState.SENDERBUSY);
            tempSender.addObserver(this);
	        // Start the transmission.
            if(DEBUG_UDP)
            {
                log("====================================");
                log(describeBlocks());
                log("====================================");
            }

            int blockSize = config.blockSize;

            WorkQueue.getInstance().executeOnDefault(tempSender);

            // delay the thread after spawning it depending upon the number of senders spawned.
            if(config.senderThreads>1&&sockets.length==1&&!compress){
                // With several senders sharing one socket and no compression, the pause after
                // starting a block is the block's send time scaled by the unused load share.
                // Example: 80 ms at a loadPercent of 25 gives 60 ms. A non-positive result becomes
                // 1 ms. The other branches keep the 10 ms default. Every wait ends early when a
                // BlockSender finishes and notifies senderMonitor.
                waitTime=(long)(computeBlockDelay(blockSize)*((100.0-getLoadPercent())/100.0));

                waitTime=waitTime<=0?1:waitTime;
                synchronized(senderMonitor){
                    senderMonitor.wait(waitTime);
                }
            }
            else if(sockets.length<=1&&!compress)
            {
                // throttle the block sending.
                synchronized(senderMonitor){
                    senderMonitor.wait(waitTime);
                }
            }
            else{
                // throttle the block sending.
                synchronized(senderMonitor){
                    senderMonitor.wait(waitTime);
                }
            }
        }else if(blockIndex == -1){
            // use the wait time to keep looking for senders.
            synchronized(senderMonitor){
                // This is the idle path, where no block is loaded. Only here is the ACK timeout
                // checked, so a transfer that keeps finding loaded blocks never times out here.
                senderMonitor.wait(waitTime);
            }
            // make sure the acks did not timeout
            if(isAckTimedOut())
            {
                timedOut=true;
                failed=true;
                errorMessage="Didn't receive an ACK in a reasonable amount of time.";
            }
        }

        // record how long the transfer has been sending
        lastDuration=Stopwatch.monotonicMillis()-startTime;
    }

    public void setFailed(boolean failed){
        this.failed=failed;
    }
    public void setErrorMessage(String error){
        this.errorMessage=error;
    }
    public int getSessionId(){
        return sessionId;
    }
    public void setSessionId(int sessionId){
        this.sessionId=sessionId;
    }

    /**
     * @return A string describing all of the blocks in the queue and their progress
     */
    private String describeBlocks(){
        // put the block info into a list
        LinkedList<BlockEntry> blockList=new LinkedList<BlockEntry>();
        String str="";
        for(int i=0;i<blockSenders.length;i++){
            int blockId=0;
            int progress=0;
            try{
                blockId =blockSenders[i].getBlockId();
                // An id of -1 means the sender holds no block, and it is shown with no progress.
                // Any exception drops that sender's line.
                if(blockId!=-1)
                    progress=blockStates[blockId].progress;

                String entry="block "+blockId+" thread["+i+"]"+FileBlock.stateName(blockSenders[i].getState())+": ";
                // Progress 0 to 99 prints 1 to 100 stars.
                for(int j=0;j<=progress;j++)
                    entry+="*";
                blockList.addFirst(new BlockEntry(blockSenders[i].getBlockId(),entry+"\n"));
            }catch(Exception ex){
                continue;
            }

        }
        // sort the list by the block id (ascending)
        Collections.sort(blockList);
        while(!blockList.isEmpty())
            str+=blockList.removeFirst().text;

        return str;
    }

     /**
     * Waits for this thread to shutdown.
     * @param millis    Number of milliseconds to wait before giving up.
     */
    public void waitForStop(long millis){
        long timeWaited=0;
        long step=10;
        while(!stopped&&timeWaited<millis){
            try
            {
                // A thread cannot finish while joining itself, so each call just waits the 10 ms
                // step. The method returns after about millis even if the transmitter has not
                // stopped.
                Thread.currentThread().join(step);
            } catch (InterruptedException ex) {
                Logger.getLogger(UdpReceiver.class.getName()).log(Level.SEVERE, null, ex);
            }
            timeWaited+=step;
        }
    }

    /**
     * @return          TRUE or FALSE depending upon if the block has been acknowledged.
     */
    public boolean isBlockComplete(int id)
    {
        synchronized(blockStates){
            try{
                // An out-of-range id, or states not yet built, counts as not complete instead of
                // throwing.
                return blockStates[id].isComplete();
            }catch(Exception ex){
               return false;
            }
        }
    }

    /**
     * Get the remote ports of the receiver from the packets it sends.
     */
    private void discoverRemotePorts(){
        // Only the source ports of incoming datagrams matter, and their content is ignored.
        // Sockets are read in turn until as many distinct ports are seen as are configured. Any
        // exception, including the 5 s timeout, abandons discovery and keeps the configured ports.
        if(isDiscoverRemotePort()){
            byte[] data=new byte[16];
            DatagramPacket packet=new DatagramPacket(data,data.length);
            boolean foundRemote=false;
            int[] ports=new int[remotePorts.length];
            Arrays.fill(ports,-1);
            HashMap<String,String> portMap=new HashMap<String,String>();
            while(!foundRemote){
                try{
                    for(int i=0;i<sockets.length;i++){
                        sockets[i].receive(packet);
                        int port=packet.getPort();
                        if(!portMap.containsKey(""+port)){
                            // The map size before the put is the count of distinct ports seen, so
                            // new ports fill the array from index 0.
                            ports[portMap.size()]=port;
                            portMap.put(""+port,""+port);
                        }
                        if(portMap.size()==ports.length){
                            foundRemote=true;
                            break;
                        }
                    }
                }catch (Exception e) {
                    break;
                }
            }
            if(foundRemote){
                // Sorted to match the sorted remotePorts. The ports are replaced only when the
                // sets differ.
                Arrays.sort(ports);
                if(!Arrays.equals(remotePorts,ports)){
                    log("new remote port: "+ArrayUtil.describe(ports)+" old: "+ArrayUtil.describe(remotePorts));
                    updateRemotePorts(ports);
                }
            }
        }
    }

    private void incActiveSenders(){
        activeSenders++;
    }
    private void decActiveSenders(){
        activeSenders--;
    }

    public int getActiveSenders(){
        return activeSenders;
    }

    /** use the acks to evaluate a rtt or rather the amount of time it takes to send a block */
    private boolean useAckListeners = false;

    /** specifies at what percent load the transmitter will not exceed when using multiple threads and one socket*/
    private int loadPercent = 25;

    public boolean isUsingAckListeners() {
        return useAckListeners;
    }

    public void setUsingAckListeners(boolean useAckListeners) {
        this.useAckListeners = useAckListeners;
    }

    public int getLoadPercent() {
        return loadPercent;
    }

    public void setLoadPercent(int loadPercent) {
        this.loadPercent = loadPercent;
    }

     /********************************************************************
     * CLIENT PROVIDER IMPLEMENTATION
     *******************************************************************/
     @Override
     public UdpTransferMetrics getClient(){
         return UdpTransferMetrics.copy(this.metrics);
     }

    /********************************************************************
     * INTERNAL CLASSES
     *
     *******************************************************************/

    /** A small class for holding a unique id of the block
     *  and storing the progress
     */
    class BlockInfo{
        /** The current progress for this block */
        public int progress=0;
        /** number of packets sent */
        public long packetsSent=0;
        /** Flag that indicates if this block is complete */
        public BlockStatus state=BlockStatus.NEW;

        /** @return TRUE if this block is complete and FALSE if not. */
        public boolean isComplete()
        {
            return state==BlockStatus.COMPLETE;
        }
    }

    public enum BlockStatus{
        NEW,PROCESSING,COMPLETE
    }

    /**
     * Endlessly accepts ACKs from the remote host.
     */
    private class AckListener implements Runnable {
        DatagramSocket socket = null;
        boolean stopRequested=false;
        byte[] buf = null;
        DatagramPacket packet = null;
        ByteBuffer byteBuffer = null;
        int index;

        public AckListener(DatagramSocket socket, int index){
            this.socket = socket;
            // One 65,000-byte buffer is reused for every datagram this listener receives.
            buf = new byte[65000];  // huge buffer for all-in-one blocks
            packet = new DatagramPacket(buf,buf.length);
            byteBuffer = ByteBuffer.wrap(buf);
            this.index=index;
        }

        public void run()
        {
            Thread.currentThread().setName("UDPTransmitter.BlockAckListener "+index);
            while(!stopRequested && !isFinished() && !isFailed() && !isCancelled())
            {
                // Receive timeouts and malformed or short packets end up in the catch below. The
                // loop then checks its stop flags again, so a quiet receiver never ends the
                // listener on its own.
                try {
                    // block until ack is received.
                    socket.receive(packet);
                    // check the type and handle the packet.
                    byteBuffer.clear();
                    // The first byte selects the handler: 0 block ACK, 1 missing packets, 4 RTT
                    // echo, 5 loss event, 7 receiver status. Any other type is ignored. The
                    // clear() before it resets the position, because the previous handler advanced
                    // it.
                    switch(byteBuffer.get()){
                        case 0: // block ack
                            handleAck(byteBuffer);
                            break;
                        case 1: // missing packets
                            handleMissing(byteBuffer);
                            break;
                        case 4: // rtt
                            handleRtt(byteBuffer);
                            break;
                        case 5: // loss event
                            handleLoss(byteBuffer);
                            break;
                        case 7: // receiver status
                            handleStatus(byteBuffer);
                            break;
                    }
                    byteBuffer.clear();
                } catch (Throwable ex) {
                    //not logged. possible for an exception to be thrown frequently
                }
            }
        }

        private void handleStatus(ByteBuffer buffer) {
            // Base status layout after the type byte: nine 4-byte fields in int/float/int order
            // for receive, process and write. Extended status adds five more. The reported receive
            // speed also becomes the max packet rate.
            metrics.packetReceiveSpeed=buffer.getInt();
            metrics.packetReceiveUsage=buffer.getFloat();
            metrics.packetReceiveThreads=buffer.getInt();
            metrics.packetProcessSpeed=buffer.getInt();
            metrics.packetProcessUsage=buffer.getFloat();
            metrics.packetProcessThreads=buffer.getInt();
            metrics.writeSpeed=buffer.getInt();
            metrics.writeUsage=buffer.getFloat();
            metrics.writeThreads=buffer.getInt();
            if(versionProvider.getProtocolVersion().supportsExtendedStatus()){
                metrics.receiveZipSpeed=buffer.getInt();
                metrics.receiveZipRatio=buffer.getFloat();
                metrics.receiveZipUsage=buffer.getFloat();
                metrics.receiveMD5Speed=buffer.getInt();
                metrics.receiveMD5Usage=buffer.getFloat();
            }
            setMaxPacketRate(metrics.packetReceiveSpeed);
            if(null!=rateControl)
                rateControl.recordRate(metrics.packetReceiveSpeed,false);
        }

        private void handleMissing(ByteBuffer buffer) {
            // Reports tagged with another session id are ignored. The layout after the session is
            // block index, count, then count packet ids, each a 4-byte int.
            int receivedSession=buffer.getInt();
            if(receivedSession==sessionId){
                int index=buffer.getInt();
                int nums=buffer.getInt();
                int[] missingPackets=new int[nums];
                for(int i=0;i<nums;i++)
                    missingPackets[i]=buffer.getInt();

                String entry="UDP BLOCK MISSING for "+index+":  [";
                for(int i=0;i<nums;i++)
                    entry+=missingPackets[i]+" ";
                entry+="]";
                if(DEBUG_UDP)
                    log(entry);
                retransmitMissing(index, missingPackets);
            }
        }

        private void handleLoss(ByteBuffer buffer) {
            int destinationRate=buffer.getInt();
            logRate("UDP LOSS EVENT.  Destination receive rate : "+destinationRate);
            // Loss events feed the rate limiter only under strategy 1, the AdaptiveRateLimiter
            // chosen in RateController. Otherwise they are only logged.
            if(null!=rateControl&&config.congCtrlStrategy==1){
                rateControl.recordSent();
                rateControl.recordRate(destinationRate,true);
            }
        }

        private void handleRtt(ByteBuffer buffer) {
            // The long read here is the sender's own monotonic timestamp placed by RttProbe, so
            // the round trip is measured on one clock. setRtt ignores negative results.
            int newRtt=(int)(Stopwatch.monotonicMillis()-buffer.getLong());
            setRtt(newRtt);
            if(DEBUG_UDP)
                log("UDP RTT: "+newRtt);
        }

        private void handleAck(ByteBuffer buffer) {
            // ACKs for other sessions are ignored. The debug line only logs ACKs for blocks
            // already complete. markBlockComplete is safe to repeat.
            int receivedSession=buffer.getInt();
            if(receivedSession==sessionId){
                int index=buffer.getInt();
                if(blockStates[index].isComplete()){
                    if(DEBUG_UDP)
                        log("UDP BLOCK ACK: "+index);
                }
                // mark the block as complete.
                markBlockComplete(index);
            }
        }


        public void stop(){
            stopRequested=true;
        }
    }

    /**
     * Sends portions of the file to the concentrator by sending all packets
     */
    private class BlockSender extends Observable implements Runnable
    {
        int blockId=0;
        // true if packets have been sent already, false if the first pass
        boolean firstPassDone=false;
        int senderIndex=-1;
        int doneSequence=0;
        int blockLength;
        byte compressedFlag=0;
        int socketIndex=0;
        int addressIndex=0;

        /**
         * Create a sender for a specific block id.
         * @param index   The index in the block senders array.
         */
        public BlockSender(int index){
            blockId=blockSenders[index].getBlockId();
            senderIndex=index;
        }

        public synchronized void releaseBlock(int senderIndex)
        {
            try{
                synchronized(blockSenders){
                    blockSenders[senderIndex].reset();
                    if(!hasMoreBlocks)
                        blockSenders[senderIndex].setState(FileBlock.BlockState.ENDOFFILE);
                }
            }catch(NullPointerException ex){
                // the block sender array got released elsewhere.
            }
        }

        /** sends all of the packets for the block to the concentrator */
        public void run()
        {
            Stopwatch stopwatch=new Stopwatch();
            Stopwatch md5Watch = new Stopwatch();

            Thread.currentThread().setName("UDPTransmitter.BlockSender "+senderIndex);
            log("creating sender for block "+blockId);

            if(md5Enabled)
            {
                if(blockSenders[senderIndex] != null)
                {
                    try{
                        blockSenders[senderIndex].setState(FileBlock.BlockState.MD5);
                        md5Watch.start();
                        // The digest covers the loaded bytes before any compression. The sender
                        // shows MD5 while hashing and is always put back to SENDERBUSY, even if
                        // hashing throws.
                        blockHasher.computeDigest(blockSenders[senderIndex].getBuffer(),blockSenders[senderIndex].getReceivedCount(),blockSenders[senderIndex].getBlockId());
                        md5Nanos+=md5Watch.stopAndReset();
                        md5Bytes+=blockSenders[senderIndex].getReceivedCount();
                    }finally{
                        blockSenders[senderIndex].setState(FileBlock.BlockState.SENDERBUSY);
                        md5Watch.stopAndReset();
                    }
                }
                sendHashPacket();
            }

            // On cancel or failure the sender only wakes sendNextBlock. activeSenders has not been
            // raised yet at this point.
            if(isCancelled()||failed){
                synchronized(senderMonitor){
                    senderMonitor.notifyAll();
                }
                return;
            }
            else
            {
                int packetType=0;
                int sessionId=getSessionId();
                int blockIdx =blockSenders[senderIndex].getBlockId();
                int packetsInBlock=0;

                // compute the packet size with compression in mind
                int packetSize=Protocol.HEADER_SIZE+config.payloadSize;
                blockLength=config.blockSize;

                // compress the data if requesting compression
                if(compress)
                {
                    try{
                        blockSenders[senderIndex].setState(FileBlock.BlockState.COMPRESSING);

                        try{
                            // pass the compression parameters
                            CompressionStats stats= blockSenders[senderIndex].compress(compressLevel, compressMode, compressionType);
                            compressNanos+=stats.durationNanos;
                            compressInBytes+=stats.compressedSize;
                            compressOutBytes+=stats.originalSize;
                        }
                        catch(Exception ex){
                            ex.printStackTrace();
                        }
                        // Compression errors are only printed. The block then goes out
                        // uncompressed with the full block length unless the block reports itself
                        // compressed.
                        if(blockSenders[senderIndex].isCompressed()){
                            compressedFlag=1;
                            blockLength=blockSenders[senderIndex].getCompressedSize();
                        }
                    }finally{
                        blockSenders[senderIndex].setState(FileBlock.BlockState.SENDERBUSY);
                    }
                }

                stopwatch.start();


                DatagramPacket[] packets=new DatagramPacket[remoteAddresses.length];
                // sendBuf is reused for every packet of this block, including resends. Only this
                // thread touches it.
                byte[] sendBuf=new byte[packetSize];
                incActiveSenders();

                // send all packets in the block once
                packetsInBlock=0;
                if(!isCancelled()&&!isFailed())
                    packetsInBlock=blockSenders[senderIndex].getPacketCount();

                // A block is tied to one socket and one remote address for its whole life, by
                // block id modulo the count. Example: block 7 with 3 sockets goes out through
                // socket 1. Done markers and hash packets use this socket too, but they always go
                // to remoteAddresses[0].
                socketIndex=blockIdx%sockets.length;
                addressIndex=blockIdx%packets.length;

                if(DEBUG_UDP)
                    log("start sending block "+blockId+" through socket "+socketIndex);

                    ByteBuffer buffer = ByteBuffer.wrap(sendBuf);

                    // create a datagram for each remote address
                    for(int j=0;j<packets.length;j++)
                    {
                        try {
                            packets[j]=new DatagramPacket(sendBuf,sendBuf.length,remoteAddresses[j]);
                        } catch (IllegalArgumentException ex) {
                        }
                    }

                    // put the static stuff in the buffer
                    buffer.put((byte)packetType);
                    buffer.putInt(sessionId);
                    buffer.putInt(blockIdx);
                    buffer.put(compressedFlag);
                    buffer.putInt(blockLength);
                    // The mark sits right after the 14-byte static header (type, session, block,
                    // compressed flag, length). Every reset() below returns here, so each packet
                    // overwrites only its packet id and payload, and the header stays in place for
                    // the whole block.
                    buffer.mark();
                    int retries=packetsInBlock==1?1:0;  // a single-packet block is sent twice.
                    int  sent = 0;
                    for(int i=0;i<packetsInBlock&& !isCancelled()&&!failed;i++)
                    {
                        if(i%100==19)
                            blockSenderNanos+=stopwatch.lap();

                        sent++;
                        // Progress is the percentage of the first pass done. Example: packet 50 of
                        // 200 gives 25. It never reaches 100 here.
                        blockStates[blockIdx].progress=(int)(((double)i/(double)packetsInBlock)*100);
                        buffer.putInt(i);  // put in the packet id

                        // copy the data from the encoders buffer
                        blockSenders[senderIndex].readInto(i,sendBuf,Protocol.HEADER_SIZE);

                        // send the packet
                        if(cipher!=null){
                            // The whole backing array is encrypted, so every encrypted packet
                            // covers the full packetSize whatever the payload length.
                            byte[] encrypted=cipher.transform(buffer.array());
                            try {
                                    sockets[socketIndex].send(new DatagramPacket(encrypted,encrypted.length,remoteAddresses[addressIndex]));
                                    blockSenderBytes+=packets[addressIndex].getLength();
                                    if(retries!=0)
                                    {
                                        sockets[socketIndex].send(new DatagramPacket(encrypted,encrypted.length,remoteAddresses[addressIndex]));
                                        blockSenderBytes+=packets[addressIndex].getLength();
                                    }
                            } catch(PortUnreachableException pe){
                            } catch (IOException ex) {
                                //not logged. frequent network fault exceptions could occur
                            } catch (Exception e) {
                                e.printStackTrace();
                                failed=true;
                            }
                         }else{
                            try{
                                // packets[addressIndex] wraps sendBuf, the same array the
                                // ByteBuffer writes into, so the packet id and payload just
                                // written are what gets sent. One DatagramPacket per remote
                                // address is reused for every packet of the block.
                                sockets[socketIndex].send(packets[addressIndex]);
                                blockSenderBytes+=packets[addressIndex].getLength();
                                if(retries!=0)
                                {
                                    sockets[socketIndex].send(packets[addressIndex]);
                                    blockSenderBytes+=packets[addressIndex].getLength();
                                }
                            } catch(PortUnreachableException pe){
                            } catch (IOException ex) {
                                //not logged. frequent i/o errors could occur
                            } catch(Throwable e){
                                e.printStackTrace();
                                failed=true;
                            }

                        }
                         // Returning to the mark leaves the header intact for the next packet id.
                         buffer.reset();
                         bytesInWindow+=packetSize;
                         packetsSent++;
                         blockStates[blockId].packetsSent++;
                    }

                    // send md5 if necessary
                    if(!isCancelled()&&!failed)
                    {
                        if(isMd5Enabled()){
                            sendHashPacket();
                        }

                        // RETRANSMIT is set only after the whole first pass and the optional hash,
                        // before the first done marker goes out.
                        if(blockSenders[senderIndex] != null && !isCancelled() && !failed){
                            blockSenders[senderIndex].setState(FileBlock.BlockState.RETRANSMIT);
                            if(DEBUG_UDP)
                                log(describeBlocks());
                        }
                        sendDoneMarker();
                        blockSenderNanos+=stopwatch.stopAndReset();

                        // resend missing packets until the block is acknowledged
                        while(!blockStates[blockId].isComplete() && blockSenders[senderIndex] != null && !isCancelled() && !failed)
                        {
                            // The wait before each resend round is clamped. The first round uses
                            // the larger of the RTT and the block's send time, capped at 5000 ms.
                            // Later rounds use the smaller of the RTT and the send time multiplied
                            // by the socket count. Both are raised to at least 500 ms. Example:
                            // with an RTT of 80 ms and a block delay of 40 ms, the first round
                            // gives 80, which becomes 500.
                            long sendTime;
                            if(firstPassDone)
                                sendTime = Math.min(getRtt(),computeBlockDelay(blockLength)*sockets.length);
                            else{
                                sendTime = Math.min(Math.max(getRtt(),computeBlockDelay(blockLength)),5000);
                                firstPassDone=true;
                            }
                            sendTime = Math.max(sendTime,500);

                            if(sendTime <= 10)
                            {
                                try{Thread.sleep(sendTime);}catch(InterruptedException ex){}
                            }
                            else{
                                // sleep but check for complete
                                long splits = sendTime/10;
                                if(DEBUG_UDP)
                                    log("sleeping: "+blockId+" for "+sendTime+"ms");
                                // The wait is taken in 10 ms slices and stops early on completion,
                                // cancellation, failure, release of the sender, or newly reported
                                // missing packets. Example: 500 ms is 50 slices.
                                for(int i=0;!isFailed()&& !isCancelled()&&!blockStates[blockId].isComplete() && blockSenders[senderIndex] != null && !blockSenders[senderIndex].hasPending() && i<splits;i++){
                                    try{Thread.sleep(10);}catch(InterruptedException ex){}
                                }
                                // delay for any remaining amount.
                                if(!isCancelled()&&!isFailed()&&!blockStates[blockId].isComplete() && blockSenders[senderIndex] != null && !blockSenders[senderIndex].hasPending())
                                    try{Thread.sleep(sendTime%10);}catch(InterruptedException ex){}
                            }

                            stopwatch.start();

                            // check for blocks to send again if available
                            if(isCancelled()|| blockStates[blockId].isComplete()
                                            || isFailed()
                                            || blockSenders[senderIndex]==null
                                            || !blockSenders[senderIndex].hasPending()){

                            }
                            else{
                                // look for pending missing packets until sender is complete.
                                while(!isCancelled()&&!isFailed()&&!blockStates[blockId].isComplete()&&blockSenders[senderIndex].hasPending())
                                {
                                    // Missing ids are drained in batches until none are pending or
                                    // the block is ACKed. Reports that arrive during a batch are
                                    // picked up by the next pollMissing.
                                    int[] missing= blockSenders[senderIndex].pollMissing();
                                    if(DEBUG_UDP)
                                        log("sending "+missing.length+" missing packets for block "+blockId);
                                    for(int j=0;j<missing.length;j++)
                                    {
                                        sent++;
                                        buffer.putInt(missing[j]);
                                        try{
                                            //attempt to get the packet
                                            buffer.put(blockSenders[senderIndex].getPacket(missing[j]));
                                        }
                                        catch(Exception ex){
                                            // An id the block cannot supply is skipped. The reset
                                            // puts the position back on the packet id, so the next
                                            // id overwrites it.
                                            buffer.reset();
                                            continue;
                                        }


                                        if(cipher!=null){
                                            byte[] encrypted=cipher.transform(buffer.array());
                                            int addressIndex=blockId%remoteAddresses.length;
                                            try {
                                                    sockets[socketIndex].send(new DatagramPacket(encrypted,encrypted.length,remoteAddresses[addressIndex]));
                                                    blockSenderBytes+=encrypted.length;
                                                    // retries is fixed on the first pass, so a
                                                    // single-packet block is doubled on every resend
                                                    // too.
                                                    if(retries!=0){
                                                        sockets[socketIndex].send(new DatagramPacket(encrypted,encrypted.length,remoteAddresses[addressIndex]));
                                                        blockSenderBytes+=encrypted.length;
                                                    }
                                            } catch(PortUnreachableException pe){
                                            } catch (IOException ex) {
                                                // not logged.  could be a fault
                                            } catch (Exception e) {
                                                    e.printStackTrace();
                                                failed=true;
                                            }
                                         }
                                         else{
                                            try{
                                                sockets[socketIndex].send(packets[addressIndex]);
                                                blockSenderBytes+=packets[addressIndex].getLength();
                                                if(retries!=0){
                                                    sockets[socketIndex].send(packets[addressIndex]);
                                                    blockSenderBytes+=packets[addressIndex].getLength();
                                                }
                                            } catch(PortUnreachableException pe){
                                            } catch (IOException ex) {
                                                // not logged.  could be a network fault
                                            } catch (Throwable e) {
                                                    e.printStackTrace();
                                                failed=true;
                                            }
                                        }
                                         buffer.reset();
                                         bytesInWindow+=packetSize;
                                         packetsSent++;
                                         blockStates[blockId].packetsSent++;
                                    }
                                }
                            }

                            // send the done marker once more for the next round.
                            if(!isCancelled()&&!isFailed()&&!blockStates[blockId].isComplete()&&blockSenders[senderIndex]!=null&&!blockSenders[senderIndex].hasPending())
                            {
                                if(isMd5Enabled()){
                                    sendHashPacket();
                                }
                                sendDoneMarker();
                            }
                            blockSenderNanos+=stopwatch.stopAndReset();
                        }

                        //mark block as complete here
                        synchronized(blockSenders){
                            if(blockSenders[senderIndex]!=null)
                                blockSenders[senderIndex].setState(FileBlock.BlockState.COMPLETE);
                        }

                        if(DEBUG_UDP)
                            log(describeBlocks());

                        // release the sender for the next block
                        releaseBlock(senderIndex);
                        packets=null;
                        if(DEBUG_UDP)
                            log("done sending block: "+blockId);
                        // The count drops, observers are told, and senderMonitor is notified, so a
                        // waiting sendNextBlock can start the next block at once.
                        decActiveSenders();
                        notifyListeners();
                        synchronized(senderMonitor){
                            senderMonitor.notifyAll();
                        }
                    }
                    else{
                        synchronized(senderMonitor){
                            senderMonitor.notifyAll();
                        }
                    }
                }
        }

        /** send a done marker to indicate the end of the block stream */
        private void sendDoneMarker(){
            log("sending first done: "+blockId);
            int packetType=2;
            ByteBuffer buffer = ByteBuffer.allocate(18);//1+4+4+4+1+4
            buffer.put((byte)packetType);
            buffer.putInt(sessionId);
            // Every done marker from this sender carries a new sequence number, so repeats of the
            // same block can be told apart.
            buffer.putInt(doneSequence++);
            buffer.putInt(blockId);
            buffer.put(compressedFlag);
            buffer.putInt(blockLength);
            buffer.flip();
            DatagramPacket packet=null;
            try {
                if(cipher!=null){
                    byte[] encrypted=cipher.transform(buffer.array());
                    try {
                        packet = new DatagramPacket(encrypted,encrypted.length,remoteAddresses[0]);
                    } catch (Exception e) {
                            e.printStackTrace();
                        failed=true;
                    }

                }else{
                    packet = new DatagramPacket(buffer.array(),buffer.capacity(),remoteAddresses[0]);
                }

                int tries=0;
                // Each done marker is sent twice and each hash packet five times. No reply is
                // awaited, so the repeats stand in for delivery checks.
                while(tries<2){
                    sockets[socketIndex].send(packet);
                    tries++;
                }
            }catch(PortUnreachableException ex){
            }catch (IOException ex) {
                //not logged.  // could cause lots of i/o errors
            } catch(Throwable ex){
                ex.printStackTrace();
                failed=true;
            }

            buffer=null;
        }

        /** send a hash string for the block for error correction */
        private void sendHashPacket(){

            // Layout: type 3, session, block id, then the block's digest, filling 25 bytes.
            int packetType=3;
            // packet type, session id, block id, hash string
            ByteBuffer buffer = ByteBuffer.allocate(25);//1+4+4+16
            buffer.put((byte)packetType);
            buffer.putInt(sessionId);
            buffer.putInt(blockId);
            buffer.put(blockHasher.getDigest(blockId));
            buffer.flip();

            DatagramPacket packet=null;
            try {
                if(cipher!=null){
                    byte[] encrypted=cipher.transform(buffer.array());
                    try {
                        packet = new DatagramPacket(encrypted,encrypted.length,remoteAddresses[0]);
                    } catch (Exception e) {
                            e.printStackTrace();
                        failed=true;
                    }

                }else{
                    packet = new DatagramPacket(buffer.array(),buffer.capacity(),remoteAddresses[0]);
                }

                int tries=0;
                while(tries<5){
                    sockets[socketIndex].send(packet);
                    tries++;
                }
            }catch(PortUnreachableException ex){
            }catch (IOException ex) {
                //not logged.  // could cause lots of i/o errors
            } catch(Throwable ex){
                ex.printStackTrace();
                failed=true;
            }

            buffer=null;
        }

        private void notifyListeners(){
            setChanged();
            notifyObservers();
        }

    }

    /**
     * The BlockReader is responsible for reading in blocks from the file and
     * placing them into available encoders.
     */
    private class BlockReader implements Runnable{

        private FileChannel channel=null;
        private int readerIndex=0;
        private final int blockSize=config.blockSize;

        public BlockReader(FileChannel fileChannel,int index)
        {
            channel=fileChannel;
            readerIndex=index;
        }

        public void run(){
            long bytesRead=0;
            long currentBlock=0;

            Thread.currentThread().setName("UDPTransmitter.BlockReader"+readerIndex);

            while(hasMoreBlocks&&!isFinished()&&!isFailed()&&!isCancelled()){
                try{
                    // use the next block sender
                    int senderIndex=-1;
                    // The idle sender is claimed and moved to LOADING inside the same lock, so no
                    // other reader can pick it between the search and the state change.
                    synchronized(blockSenders){
                        senderIndex=findIdleSender(FileBlock.BlockState.NEW);
                        if(senderIndex!=-1){
                            blockSenders[senderIndex].setState(FileBlock.BlockState.LOADING);
                        }
                    }

                    if(senderIndex==-1){
                        if(hasMoreBlocks){
                            try{ synchronized(readerLock){ readerLock.wait(20); }} catch(InterruptedException te){}
                        }
                        continue;
                    }

                    // get the next block to process from the work queue
                    int blockIdx=-1;
                    // Block ids are handed out in order under the blockStates lock, so two readers
                    // never load the same block. The first reader that draws an id at or past
                    // blockCount clears hasMoreBlocks and parks its sender in ENDOFFILE. The
                    // continue then exits the loop, and the other readers exit on their next
                    // check.
                    synchronized(blockStates){
                        blockIdx=nextBlock;
                        nextBlock++;
                        // This is the only place hasMoreBlocks turns false, which ends every
                        // reader loop.
                        hasMoreBlocks = blockIdx<blockCount;
                        if(!hasMoreBlocks){
                            blockSenders[senderIndex].setState(FileBlock.BlockState.ENDOFFILE);
                            continue;
                        }
                        try
                        {
                            blockStates[blockIdx].state=BlockStatus.PROCESSING;
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }

                    currentBlock=blockIdx;
                    int pendingLength=blockSize;
                    // if on last block, only read the pending bytes left in the file.
                    if(blockIdx==blockCount-1){
                        pendingLength=(int)(fileSize % blockSize);
                        // in case of zero...
                        if(pendingLength==0)
                            pendingLength=blockSize;
                        // readBlock reads exactly buf.limit() bytes, so the limit set here is what
                        // shortens the read of the last block.
                        blockSenders[senderIndex].getBuffer().limit(pendingLength);
                    }

                    int readCount=readBlock(channel, blockSenders[senderIndex].getBuffer(),blockIdx);
                    bytesRead+=readCount;

                    if(readCount > 0){
                        synchronized(blockSenders){
                            blockSenders[senderIndex].setReceivedCount(pendingLength);
                            // clear() restores the full limit shortened for the last block, so the
                            // next block loaded into this sender reads a full length.
                            blockSenders[senderIndex].getBuffer().clear();
                            blockSenders[senderIndex].setState(FileBlock.BlockState.LOADED);
                            blockSenders[senderIndex].setBlockId(blockIdx);
                        }

                        if(DEBUG_UDP){
                            log("loaded block "+currentBlock+" of "+(blockCount-1)+" into encoders "+senderIndex);
                            log(describeBlocks());
                        }
                        // notify a waiting reader
                        synchronized(readerLock){
                            readerLock.notify();
                        }
                    }else{
                        if(DEBUG_UDP)
                            log("no data read");
                    }
                }catch(NullPointerException ex){
                    // NullPointerExceptions are expected once shutdown nulls the sender slots, so
                    // they are printed only while the transfer is still live.
                    if(!isFinished()&&!isFailed()&&!isCancelled()){
                        // log a nullpointer
                        ex.printStackTrace();
                    }
                }
            }  //end while
            String reason=null;
            if(!hasMoreBlocks)
                reason="[no more blocks]";
            else if(isFinished())
                reason="[file complete]";
            else if(isFailed())
                reason="[error]";
            else if(isCancelled())
                reason="[file cancelled]";
            if(DEBUG_UDP)
                log("exiting reader thread "+reason);
        }

        /**
         * Read a block of data
         * @param in  The channel to read data from
         * @param buf The buffer to place the data into
         * @param blockIndex The index of the block to read
         * @return Returns the number of bytes read
         */
        private int readBlock (FileChannel in,ByteBuffer buf,int blockIndex)
        {
            long bytesRead=0;
            // Absolute file position of the block. Example: block 2 with 4,000,000-byte blocks and
            // a fileOffset of 100 starts at byte 8,000,100. Positional reads leave the channel
            // position alone.
            long totalBlockRead=(long)blockIndex*config.blockSize+fileOffset;
            long startTimeNanos=System.nanoTime();
            int totalBytes=0;
            try{
                // if there is a read buffer, read in chunks.
                if(config.readBufferSize>0&&config.readBufferSize<config.blockSize){
                    // In chunked mode each read goes into a position/limit window of at most
                    // readBufferSize bytes. Example: a 2,000,000-byte block with 524,288-byte
                    // chunks is read as three full chunks and one of 427,136 bytes. totalBytes
                    // counts the bytes requested, not the bytes the channel actually returned.
                    long pendingBytes=buf.limit();
                    int length=config.readBufferSize;
                    while(pendingBytes>0&&bytesRead>=0){
                        if(pendingBytes<config.readBufferSize)
                            length=new Long(pendingBytes).intValue();
                        else
                            length=config.readBufferSize;

                        buf.position(totalBytes); // get the position in the current buffer
                        buf.limit(totalBytes+length);
                        try {
                            bytesRead+=in.read(buf,totalBlockRead+totalBytes);
                        } catch (Exception e) {
                            throw e;
                        }

                        pendingBytes-=length;
                        totalBytes+=length;
                    }

                }else{
                    // if a read buffer is not specified, read the entire block.
                    bytesRead=in.read(buf,totalBlockRead);
                    totalBytes+=bytesRead;
                }

            }catch (AsynchronousCloseException e){
                // ignore this exception
            }catch (Exception ex){
                // A read error fails the transfer unless it is already stopping, in which case the
                // block reports 0 bytes. A channel closed during shutdown is ignored.
                if(blockSenders!=null&&!isCancelled()&&!isFinished()&&!isFailed()){
                    ex.printStackTrace();
                    errorMessage=ExceptionUtil.describe(ex);
                    failed=true;
                    bytesRead=-1;
                }else{
                    return 0;
                }
            }
            long endTime = System.nanoTime();
            // Read timing and byte counts feed the read stats only for reads that returned data.
            if(bytesRead>0){
                sendNanos+=endTime-startTimeNanos;
                sentBytesWindow+=totalBytes;
            }

            return new Long(bytesRead).intValue();
        }
    }

    /**
     * Periodically applies the rate calculated by the rate limiter as the maximum rate.
     */
    private class RateController extends Observable implements Runnable{

        int packetSize=Protocol.HEADER_SIZE+config.payloadSize;
        boolean stopRequested=false;

        /**
         * @param rtt   The minimum round trip time.
         * @param step  The step factor.
         * @param adaptive  Not used.
         */
        public RateController(int rtt, int step, boolean adaptive){
            // Strategy 1 uses the adaptive limiter. Any other value uses the core RateController.
            // Rates set before this point (current, min, max bandwidth) are copied in here.
            if(config.congCtrlStrategy==1)
                rateControl=new AdaptiveRateLimiter(limitNode);
            else
                rateControl=new unlimited.core.ftp.RateController(limitNode);
            rateControl.setPacketSize(packetSize);
            rateControl.addRttSample(rtt);
            rateControl.setCurrentRate(getMaxRate());
            rateControl.setMinRate(getMinRate());
            rateControl.setMaxBandwidth(getMaxBandwidth());
            rateControl.setStepFactor(step);
        }

        public void stop(){
            stopRequested=true;
        }

        public void run(){
            Thread.currentThread().setName("UDPTransmitter.RateControl");
            while(!stopRequested&&!isFinished()&&!isFailed()&&!isCancelled()){
               try{
                // wait for the period of time
                synchronized(this){wait(200);}
                }
                catch (InterruptedException ex) {
                    //not logged
                }
                // Every 200 ms the limiter's rate becomes the max rate, which also retunes the
                // bottleneck node and every socket's pace.
                setMaxRate(rateControl.calculateRate());
            }
        }
    }

    /**
     * Sends the sender's statistics to the receiver every X milliseconds
     */
    private class StatusSender implements Runnable{
        DatagramSocket socket = null;
        boolean stopRequested=false;
        long intervalMs=200;
        public StatusSender(DatagramSocket socket, long intervalMs){
            this.socket = socket;
            this.intervalMs=intervalMs;
        }

        public void run()
        {
            final int packetType=8;

            byte[] buf = null;
            // The status packet is 25 bytes: type plus six 4-byte fields. Extended status adds
            // five more for 45.
            if(UdpTransmitter.this.versionProvider.getProtocolVersion().supportsExtendedStatus())
                buf=new byte[45];
            else
                buf=new byte[25];
            ByteBuffer buffer = ByteBuffer.wrap(buf);

            DatagramPacket packet = null;
            try {
                packet = new DatagramPacket(buf,buf.length,remoteAddresses[0]);  // all packets go to the default
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }

            // Stops on its own flag or on the transmitter finishing, failing or being marked
            // stopped.
            while(!stopRequested&&!isFinished()&&!isFailed()&&!isStopped())
            {
                // fill in the status packet
                buffer.put((byte)packetType);
                buffer.putInt(metrics.readSpeed);
                buffer.putFloat(metrics.readUsage);
                buffer.putInt(metrics.readThreads);
                buffer.putInt(metrics.blockSenderSpeed);
                buffer.putFloat(metrics.blockSenderUsage);
                buffer.putInt(metrics.blockSenderThreads);
                if(UdpTransmitter.this.versionProvider.getProtocolVersion().supportsExtendedStatus()){
                    buffer.putInt(metrics.transmitMD5Speed);
                    buffer.putFloat(metrics.transmitMD5Usage);
                    buffer.putInt(metrics.transmitZipSpeed);
                    buffer.putFloat(metrics.transmitZipRatio);
                    buffer.putFloat(metrics.transmitZipUsage);
                }
                buffer.flip();

                try {
                    if(cipher!=null){
                        byte[] encrypted=cipher.transform(buffer.array());
                        ((PacedDatagramSocket)socket).sendAndAccount(new DatagramPacket(encrypted,encrypted.length,remoteAddresses[0]));
                    }else{
                        // send the packet to the receiver
                        ((PacedDatagramSocket)socket).sendAndAccount(packet);
                    }
                } catch (IOException  ex) {
                }

                buffer.clear();

                // pause for a time
                try {
                    Thread.sleep(intervalMs);
                } catch (InterruptedException  ex) {
                    // not logged or handled, the exception gets thrown frequently
                }
            }
        }

        public void stop(){
            stopRequested=true;
        }
    }

    /**
     * Checks for the RTT every X milliseconds
     */
    private class RttProbe implements Runnable{
        DatagramSocket socket = null;
        boolean stopRequested=false;
        long intervalMs=200;
        public RttProbe(DatagramSocket socket, long intervalMs){
            this.socket = socket;
            this.intervalMs=intervalMs;
        }

        public void  run(){
            final int packetType = 4;
            // Layout: type 4, an 8-byte monotonic timestamp that comes back for handleRtt, a byte
            // 6, then the current RTT, 14 bytes in all.
            byte[] buf = new byte[14];
            ByteBuffer buffer = ByteBuffer.wrap(buf);

            DatagramPacket packet = null;
            try {
                packet = new DatagramPacket(buf,buf.length,remoteAddresses[0]);  // all packets go to the default
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }

            while(!stopRequested&&!isFinished()&&!isFailed()&&!isStopped())
            {
                // send the rtt packet with the current time
                buffer.put((byte)packetType);
                buffer.putLong(Stopwatch.monotonicMillis());
                buffer.put((byte)6);
                buffer.putInt(rtt);
                buffer.flip();

                try {
                    if(cipher!=null){
                        byte[] encrypted=cipher.transform(buffer.array());
                        ((PacedDatagramSocket)socket).sendAndAccount(new DatagramPacket(encrypted,encrypted.length,remoteAddresses[0]));
                    }else{
                        ((PacedDatagramSocket)socket).sendAndAccount(packet);
                    }
                } catch (IOException  ex) {
                    // not logged or handled, this exception gets thrown frequently
                }
                buffer.clear();

                // pause for a time
                try {
                    Thread.sleep(intervalMs);
                } catch (InterruptedException  ex) {
                    // not logged
                }
            }
        }

        public void stop(){
            stopRequested=true;
        }
    }

    class BlockEntry implements Comparable<BlockEntry>{
        int blockId=-2;
        String text="";

        public BlockEntry(int blockId,String text){
            this.blockId=blockId;
            this.text=text;
        }

        public int compareTo(BlockEntry obj){
            // Orders entries by ascending block id for describeBlocks.
            if (!(obj instanceof BlockEntry))
                throw new ClassCastException("Invalid object");
            int that=obj.blockId;
            if (this.blockId > that)
                return 1;
            else if (this.blockId < that)
                return -1;
            return 0;

        }
    }

    public int getRtt() {
        return rtt;
    }

    public void setRtt(int rtt) {
        // negative values are ignored
        if(rtt>=0){
            // Accepted samples also go to the rate limiter when congestion control is running.
            this.rtt = rtt;
            if(null!=rateControl)
                rateControl.addRttSample(rtt);
        }
    }

    // the rtt for all of this transmission
    private int rtt;

    // the timestamp for when the last ack was received
    private long lastAckTime = 0;

    // the timedout flag
    private boolean timedOut;

    private String sessionName;
    private int sessionId;
    public void setMaxPacketRate(int packetsPerSecond){
        if(packetsPerSecond>=0)
            this.maxPacketRate=packetsPerSecond;
    }

    @Override
    public void update(Observable o, Object arg) {

    }

    @Override
    public long getBytesReceived(){
        // Counts every packet sent, retransmits and doubled single-packet blocks included, at the
        // full payload size.
        return packetsSent*config.payloadSize;
    }

    @Override
    public long getElapsedMillis() {
        return Stopwatch.monotonicMillis()-startTime;
    }

    public long getLastDuration() {
        return lastDuration;
    }
        /** Time from the start of sending to the last sendNextBlock call. */
    long lastDuration=1;
        /** The receive rate as reported by the remote host. */
    int maxPacketRate=0;

    @Override
    public int getPercentDone() {
        // Over a size of 0 the division yields NaN, and the cast turns that into 0.
        return (int) (((double)getBytesSent()/(double)getTotalSize())*100);
    }

    @Override
    public synchronized long getBytesSent() {
        return completedBytes+getProcessingBytes();
    }

    @Override
    public boolean isFailed() {
        return failed;
    }

    @Override
    public String getDescription() {
        return errorMessage;
    }

    @Override
    public boolean isStopped() {
        return cancelled;
    }

    @Override
    public void setStopped(boolean b) {
        setCancelled(true);
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public double getLossRatio() {
        // Below 5 reported missing packets the ratio reads 0. Otherwise it is a percentage of
        // packets sent, so 50 missing of 10,000 gives 0.5.
        if(missingPacketCount<5)
            return 0;
        return (double)missingPacketCount/(double)packetsSent*100;
    }

    @Override
    public int getAverageRate() {
        // Kilobits per second over the whole run. Example: 1,250,000 bytes in 2000 ms gives 5000.
        return (int)(getBytesReceived()*8/1000.0/((double)getElapsedMillis()/1000.0));
    }

    /**
     * Time window start for bytes transferred over the last second.
     */
    volatile long rateWindowStart=0;

    /**
     * Number of bytes sent over the last second.
     */
    volatile long bytesInWindow=0;

    volatile int cachedRate=0;

    @Override
    public int getCurrentRate() {
        // The rate is recomputed once the window is at least a second old, or when nothing usable
        // is cached. A zero elapsed time makes the division give Infinity, which casts to
        // Integer.MAX_VALUE, or NaN, which casts to 0. Neither value is cached, so the window
        // keeps growing until a real rate appears.
        if(rateWindowStart==0||Stopwatch.monotonicMillis()-rateWindowStart>=1000||(cachedRate==0||cachedRate==Integer.MAX_VALUE)){

            int rate=(int)(bytesInWindow*8/1000.0/((double)(Stopwatch.monotonicMillis()-rateWindowStart)/1000.0));
            if(rate!=0&&rate!=Integer.MAX_VALUE){
                cachedRate=rate;
                rateWindowStart=Stopwatch.monotonicMillis();
                bytesInWindow=0;
            }
        }
        if(cachedRate>peakRate)
            peakRate=cachedRate;
        return cachedRate;
    }

    /**
     * @return the timedOut
     */
    public boolean isTimedOut() {
        return timedOut;
    }

    /**
     * @param timedOut the timedOut to set
     */
    public void setTimedOut(boolean timedOut) {
        this.timedOut = timedOut;
    }

    public boolean isAdaptive() {
        return config.useCongestionControl;
    }

    public void setAdaptive(boolean adaptive){
        config.useCongestionControl=adaptive;
    }

    @Override
    public void setFinished(boolean finished) {
        this.finished=finished;
    }

    @Override
    public String getRemoteHost() {
        return sessionName;
    }

    @Override
    public void setRemoteHost(String name) {
        this.sessionName=name;
    }

    @Override
    public long getTotalSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize){
        this.fileSize=fileSize;
    }

    // configuration
    TransferConfig config=null;

    // statistical
    volatile long sendNanos=0;
    volatile long sentBytesWindow=0;
    volatile long windowStartNanos=0;

    volatile long md5Nanos=0;
    volatile long md5Bytes=0;
    volatile long md5WindowStart=0;

    volatile long compressNanos=0;
    volatile long compressOutBytes=0;
    volatile long compressInBytes=0;
    volatile long compressWindowStart=0;

    volatile long blockSenderNanos=0;
    volatile long blockSenderBytes=0;
    volatile long blockSenderWindowStart=0;

    volatile long spareCounter=0;

    /** Number of packets the receiver reported missing. */
    long missingPacketCount = 0;

    /** TRUE if the destination ports should be discovered from incoming packets */
    private boolean discoverRemotePort=false;

    /** This table is responsible for capturing MD5 checksums of blocks as they are read in */
    DigestTable blockHasher = null;

    /**
     * Peak send rate
     */
    int peakRate=0;

    String bindAddress="";

    /**
     * Notification that an observable sub-system has changed.
     */
    private void notifyChanged(){
        setChanged();
        notifyObservers();
    }

    /**
     * @return the peak rate
     */
    @Override
    public int getPeakRate() {
        // Until a current rate has been seen, the average rate stands in for the peak.
        if(peakRate==0)
            peakRate=getAverageRate();
        return peakRate;
    }

    public int getCongCtrlAggression() {
        return config.congCtrlAggression;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

        /**
     * Computes the new byte count.
     */
    void updateRateStats(){
        long now=System.nanoTime();
        // compute the delta
        long time=now-windowStartNanos;
        // raw time cannot be negative
        if(time<=0){
            windowStartNanos=System.nanoTime();
            return;
        }
        // Usage is busy nanoseconds over window nanoseconds. Speed is kilobits per second.
        // Example: 5,000,000 bytes in a 1-second window gives 40,000.
        metrics.readUsage=(float) ((double)sendNanos/(double)time);
        // speed in Kbps
        metrics.readSpeed=(int)(((double)sentBytesWindow*8/1000.0)/((double)time/1000000000));

        // reset to zero
        sendNanos=0;
        sentBytesWindow=0;
        windowStartNanos=System.nanoTime();
    }

    /**
     * Computes the new byte count.
     */
    public void updateCounterStats(){
        long now=System.nanoTime();
        // compute the delta
        long time=now-blockSenderWindowStart;
        // raw time cannot be negative
        if(time<=0){
            blockSenderWindowStart=System.nanoTime();
            return;
        }
        metrics.blockSenderUsage=(float) ((double)blockSenderNanos/(double)time);
        // speed in Kbps
        metrics.blockSenderSpeed=(int)(((double)blockSenderBytes*8/1000.0)/((double)time/1000000000));

        // reset to zero
        blockSenderNanos=0;
        blockSenderBytes=0;
        blockSenderWindowStart=System.nanoTime();
    }

    /**
     * Computes the new byte count.
     */
    public void updateCompressStats(){
        long now=System.nanoTime();
        // compute the delta
        long time=now-compressWindowStart;
        // raw time cannot be negative
        if(time<=0){
            compressWindowStart=System.nanoTime();
            return;
        }
        metrics.transmitZipUsage=(float) ((double)compressNanos/(double)time);
        // speed in Kbps
        metrics.transmitZipSpeed=(int)(((double)compressOutBytes*8/1000.0)/((double)time/1000000000));
        metrics.transmitZipRatio=CompressionStats.ratio(compressOutBytes, compressInBytes);

        // reset to zero
        compressNanos=0;
        compressInBytes=0;
        compressOutBytes=0;
        compressWindowStart=System.nanoTime();
    }

    public void updateMd5Stats(){
        long now=System.nanoTime();
        // compute the delta
        long time=now-md5WindowStart;
        // raw time cannot be negative
        if(time<=0){
            md5WindowStart=System.nanoTime();
            return;
        }
        metrics.transmitMD5Usage=(float) ((double)md5Nanos/(double)time);
        // speed in Kbps
        metrics.transmitMD5Speed=(int)(((double)md5Bytes*8/1000.0)/((double)time/1000000000));

        // reset to zero
        md5Nanos=0;
        md5Bytes=0;
        md5WindowStart=System.nanoTime();
    }

    public int getBlockReaderCount(){
        // Reports 1 before the readers are created.
        if(blockReaders==null)
            return 1;
        return blockReaders.length;
    }

    /** The readers for grabbing data from the file.*/
    BlockReader[] blockReaders=null;
    /** block lock*/
    private final Object readerLock=new Object();

    /** The listeners for packets sent back by the receiver. */
    AckListener[] ackListeners=null;

    /**
     * Sends RTT probes to the receiver.
     */
    RttProbe rttProbe=null;

    /**
     * Sends the sender's statistics to the receiver.
     */
    StatusSender statusSender=null;

    /** the object that controls the sending frequency */
    RateController rateController = null;

    /** Current position in the list of blocks */
    int nextBlock=0;

    /** Set to TRUE when there are more blocks to read  */
    boolean hasMoreBlocks=true;

    private static void log(String str){
        // Logged at FINEST, and echoed to standard output only when debugging is on.
        Logger.getLogger(UdpTransmitter.class.getName()).finest(str);
        if(DEBUG_UDP)
            System.out.println(str);
    }

    private void logRate(String str){
        Logger.getLogger(UdpTransmitter.class.getName()).finest(str);
        if(DEBUG_RATE)
            System.out.println(str);
    }

    /**
     * The new rate is split evenly across the sockets, matching the split used when they were
     * created.
     */
    public void setMaxRate(int maxRate){
        this.maxRate = maxRate;

        limitNode.setWeightAndValue(maxRate, Bottleneck.LIMIT_CONGESTION);

        if(null!=rateControl)
            rateControl.setCurrentRate(maxRate);

        if(sockets!=null){
            for(int i=0;i<sockets.length;i++){
                if(sockets[i]!=null)
                    sockets[i].setRate(maxRate/sockets.length);
            }
        }
    }

    /**
     * @return the maxBandwidth
     */
    public int getMaxBandwidth() {
        return maxBandwidth;
    }

    /**
     * @param maxBandwidth the maxBandwidth to set
     */
    public void setMaxBandwidth(int maxBandwidth) {
        this.maxBandwidth = maxBandwidth;
        if(null!=rateControl)
            rateControl.setMaxBandwidth(maxBandwidth);
    }

    /** Set to TRUE when to compress packets before sending. */
    boolean compress=false;

    public void setCompress(boolean compress){
        this.compress=compress;
    }

    /** Set to the compression type */
    int compressionType=0;

    public void setCompressionType(int type){
        this.compressionType=type;
    }

    /** The compression level */
    int compressLevel=4;

     /** The compression mode */
    int compressMode=0;

    public void setCompressLevel(int level){
        this.compressLevel=level;
    }

     public void setCompressMode(int mode){
        this.compressMode=mode;
    }

    /**
     * Rebuilds the addresses in place. It expects as many ports as there are remote addresses.
     */
    public void updateRemotePorts(int[] newPorts){
        this.remotePorts=newPorts;
        for(int i=0;i<remotePorts.length;i++){
            remoteAddresses[i]  = new InetSocketAddress(host,remotePorts[i]);
        }
    }

    public void setDiscoverRemotePort(boolean discover){
        discoverRemotePort=discover;
    }

    boolean md5Enabled=false;

    /** Signalled when a block sender finishes */
    final Object senderMonitor = new Object();

    /** Stopwatch for timing */
    Stopwatch stopwatch = new Stopwatch();

    long pendingBytes=0;

    long startMillis=Stopwatch.monotonicMillis();

    public void setMd5Enabled(boolean md5Enabled) {
        this.md5Enabled = md5Enabled;
    }

    public void setCongCtrlAggression(int aggression){
        config.congCtrlAggression=aggression;
        if(rateControl!=null)
            rateControl.setStepFactor(aggression);
    }

    /**
     * @return the maxRate
     */
    public int getMaxRate() {
        return maxRate;
    }

    /**
     * @return the number of senders to use
     */
    public int getParallelism() {
        return config.senderThreads;
    }

    /**
     * @return the compress
     */
    public boolean isCompress() {
        return compress;
    }

    /**
     * @return the compressLevel
     */
    public int getCompressLevel() {
        return compressLevel;
    }

    /**
     * @return the compressMode
     */
    public int getCompressMode() {
        return compressMode;
    }

    /**
     * @return the discoverRemotePort
     */
    public boolean isDiscoverRemotePort() {
        return discoverRemotePort;
    }

    /**
     * @return the md5Enabled
     */
    public boolean isMd5Enabled() {
        return md5Enabled;
    }

    /** the metrics of the server (for the client) */
    UdpTransferMetrics metrics=new UdpTransferMetrics();

    /** info about who is calling */
    VersionProvider versionProvider=null;

    /** The rate limiter used for congestion control. */
    RateControl rateControl;

    /** Set to TRUE once the transfer thread has released its resources. */
    boolean stopped=false;


     public synchronized void markBlockComplete(int blockId){
        synchronized(blockStates){
            try{
                // Bytes for a block are added only on its first completion, so repeated ACKs for
                // the same block count once. The last block adds only its remainder, for example
                // 2,000,000 for block 2 of a 10,000,000-byte file with 4,000,000-byte blocks. A
                // bad id is swallowed, but lastAckTime is still refreshed.
                if(!blockStates[blockId].isComplete())
                    completedBytes+=Math.min(config.blockSize,fileSize-(long)blockId*config.blockSize);
                blockStates[blockId].state=BlockStatus.COMPLETE;
            }catch(Exception ex){
            }
        }
        lastAckTime=Stopwatch.monotonicMillis();
    }

    /**
     * Estimates bytes in flight for blocks in PROCESSING as packets sent multiplied by the payload
     * size. Retransmits and repeats inflate packetsSent, so the result is capped at one block size
     * per processing block and at the bytes not yet completed. getBytesSent adds it to
     * completedBytes.
     */
    private long getProcessingBytes()
    {
        long processingBytes=0;
        int blockCount=0;
        // Returns nothing while not initialized, since blockStates does not exist yet, and nothing
        // once finished.
        if(isFinished())
            return 0;
        if(!initialized)
            return 0;
        synchronized(blockStates){
            for(int i=0;i<blockStates.length;i++){
                if(blockStates[i].state==BlockStatus.PROCESSING){
                    blockCount++;
                    processingBytes+=(blockStates[i].packetsSent*config.payloadSize);
                }
            }
        }
        // Sanity check.  Don't let the number exceed the block count times the block size.
        if(processingBytes>config.blockSize*blockCount)
            processingBytes=config.blockSize*blockCount;
        if(processingBytes>fileSize-completedBytes)
            processingBytes=fileSize-completedBytes;
        return processingBytes;
    }

    private int findSenderIndexForBlock(int id){
        for(int i=0;i<blockSenders.length;i++){
            if(blockSenders[i].getBlockId()==id)
                return i;
        }
        return -1;
    }

    /**
     * Check to see if too much time has elapsed between now and the last successful ack received.
     * @return  True if too much time has elapsed and false if not.
     */
    private boolean isAckTimedOut(){
        // The first 5 seconds of sending never time out. After that the transfer fails if no ACK
        // has arrived for 1,800,000 ms (30 minutes). Any ACK, even a duplicate, resets the clock
        // through markBlockComplete.
        if(getElapsedMillis()<5000)
            return false;
        if(Stopwatch.monotonicMillis()-lastAckTime>1800000)
            return true;
        else
            return false;
    }

    /**
     * The estimate is length*8/rate milliseconds, with rate in kilobits per second. Example:
     * 1,000,000 bytes at 100,000 gives 80 ms. A rate of 0, or one above 10,000,000, is treated as
     * 10,000,000, so 1,000,000 bytes then gives 0.8 ms, which truncates to 0.
     */
    private long computeBlockDelay(long length){
        int rate = getMaxRate();
        if(rate==0||rate> 10000000)
            rate = 10000000;                      // cap the rate used for the estimate
        // estimated time in milliseconds to send the given number of bytes at the maximum rate
        double timeSeconds=(length/1000.0)/((double)rate/8.0);
        return (long)(timeSeconds*1000);
    }

    private boolean isCancelled(){
        return cancelFlag;
    }
    private void setCancelled(boolean b){
        cancelFlag=b;
    }

    @Override
    public Bottleneck getCurrentLimit() {
        if(null!=rateControl)
            return rateControl.getLimitReason();
        return Bottleneck.LIMIT_MAXRATE;
    }

}
