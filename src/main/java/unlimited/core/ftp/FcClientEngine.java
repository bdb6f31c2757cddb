package unlimited.core.ftp;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

import unlimited.core.util.StringMap;
import unlimited.core.util.monitor.FileEvent;
import unlimited.core.util.tree.TreeNode;
import unlimited.fc.block.TransferConfig;
import unlimited.fc.client.transfer2.FileEntry;
import unlimited.fc.client.transfer2.FileListData;
import unlimited.fc.client.transfer2.UdpTransferMetrics;
import unlimited.fc.logging.FileLogger;
import unlimited.fc.logging.LogException;
import unlimited.fc.report.hotfolder.HotFolderDataReport;

/**
 * The client engine of a FileCatalyst session: remote file operations, uploads and downloads, and the
 * state of the transfer under way, which the transfer classes and ConnectionTester read.
 * Subclasses carry the commands over their transport (FtpClient: the HTTP servlet); the methods written
 * here work through those commands. The native protocol (FTP control channel with UDP data) belongs to
 * {@link #createClient}, which reports it is not available yet.
 */
public abstract class FcClientEngine extends Observable implements Observer, VersionProvider {

    protected boolean verbose = false;
    protected String description = "";
    protected boolean connected = false;
    protected boolean ready = false;
    protected boolean licensed = false;
    protected boolean recording = false;

    /** Cache of the remote working directory (null = ask the server). */
    protected String currentDir = null;
    /** Initial remote directory of the session. */
    protected String directory = "";
    protected String localHost = "LOCALSERVER";
    protected String remoteHost = "LOCALSERVER";

    protected String clientType = "";
    protected String clientSessionId = "";
    protected String sessionId = "";
    protected String serverSessionId = "";
    protected String userName = "";
    protected String password = "";

    protected boolean fcEnabled = false;
    protected boolean fileCatalystServer = false;
    protected boolean ftpOnlyServer = false;
    /** Protocol version of the server, read from its banner at login. */
    protected ProtocolVersion serverInfo = new ProtocolVersion("v0", 1);
    /** Banner (status line) of the server. */
    protected String serverBanner = "";
    protected int setupMode = 0;
    protected int tosValue = 0;
    protected String bindAddress = "";
    protected boolean compressed = false;
    protected int compressLevel = 6;
    protected boolean secure = false;

    protected int maxBlockSize = 0;
    /** Rate cap in kbps, 0 = none. */
    protected int maxRate = 0;
    protected int sendLimit = 0;
    protected int streamCount = 1;
    protected TransferConfig udpConfig = new TransferConfig();

    protected StringMap sizeCache = new StringMap();
    protected StringMap dateCache = new StringMap();
    protected FtpReply lastReply = null;
    protected Random random = new Random();
    protected int transferId = 0;
    protected HotFolderDataReport transferRecord = null;

    /** Parent node of the transfers in the rate limit tree. */
    protected TreeNode<RateControl2.Bottleneck> limitTracker = null;
    /** The upload or download under way. */
    protected RateControl2 activeTransfer = null;
    protected UdpTransferMetrics metrics = new UdpTransferMetrics();
    /** Round trip of the last {@link #pingServer()}, ms. */
    protected int rtt = 0;

    /**
     * Opens a session with a FileCatalyst server over its native protocol.
     */
    public static FcClientEngine createClient(String host, int port, boolean passive, FileLogger logger, int timeout, boolean recordTransfers) throws IOException, LogException {
        throw notAvailable("connection to " + host + ":" + port);
    }

    private static LogException notAvailable(String what) {
        return new LogException(what + ": the native FileCatalyst protocol is not available");
    }

    // ---- operations each transport carries out

    public abstract void login(String username, String password) throws IOException, LogException;

    public abstract void initServerInfo() throws IOException, LogException;

    public abstract void disconnect() throws LogException, IOException;

    public abstract void quitSession() throws IOException, LogException;

    public abstract void reconnect() throws LogException, IOException;

    public abstract boolean verifyConnection() throws IOException, LogException;

    public abstract String getSystemType() throws IOException, LogException;

    public abstract void sendCommand(String cmd, String[] replyCodes) throws IOException, LogException;

    public abstract boolean siteCommand(String cmd) throws IOException, LogException;

    public abstract String getCurrentDirectory() throws LogException, IOException;

    public abstract void changeDirectory(String subdir) throws IOException, LogException;

    public abstract void changeToParent() throws IOException, LogException;

    public abstract void makeDirectories(String distdir) throws IOException, LogException;

    public abstract void removeDir(String dir) throws IOException, LogException;

    public abstract void removeEntry(FileEntry entry) throws Exception;

    public abstract void deleteFile(String filename) throws IOException, LogException;

    public abstract void deleteFiles(List filenames) throws IOException, LogException;

    public abstract void rename(String oldname, String newname) throws IOException, LogException;

    public abstract void makeFile(String filename) throws IOException, LogException;

    public abstract FileListData listDirectory(String dir, boolean listDirs, String options) throws IOException, LogException;

    public abstract FileListData listDirectoryFull(String dir, boolean listDirs, String includeFile, String excludeFile) throws IOException, LogException;

    public abstract String getFileSize(String filename) throws IOException, LogException;

    public abstract String getFileSizeCached(String filename, boolean folder) throws IOException, LogException;

    public abstract Date getModifiedTime(String fileName) throws IOException, LogException;

    public abstract void setModifiedTime(String fileName, Date date) throws IOException, LogException;

    public abstract String getMd5(String filename) throws IOException, LogException;

    public abstract String getMd5Range(String filename, long start, long fsize) throws IOException, LogException;

    public abstract void uploadFile(String filename, String dest, int origRate, long origFsize, long offset, int numFiles, int index, int reltype, boolean destInCache) throws IOException, LogException;

    public abstract void uploadFile(String filename, String destPattern, long origFsize, long offset, int origRate, int numFiles, int index, int reltype, boolean resume, boolean meFeature) throws IOException, LogException;

    public abstract void uploadFile(String filename, String destPattern, long origFsize, long offset, int origRate, int numFiles, int index, int reltype, boolean resume, boolean linkFeature, int mode) throws IOException, LogException;

    /**
     * Downloads remote file src into dest, from offset on (offset > 0 resumes into the existing file).
     */
    public abstract void downloadStub(String dest, String src, long offset, long origFsize) throws IOException, LogException;

    public abstract int setRateLimit(int rate);

    /** Stops the transfer under way. */
    public abstract boolean isRunning();

    public abstract boolean isCancelled();

    public abstract ArrayList<FileEvent> fetchEvents(long id) throws IOException, LogException;

    public abstract void setServerFilter(long sd, long ed, long ss, long es, String pattern, int mode, boolean enabled) throws IOException, LogException;

    public abstract String getSignature(String filename, String digest) throws IOException, LogException;

    public abstract String getSignatureCmd(String filename, boolean folder, String digest) throws IOException, LogException;

    public abstract void createDeltaFile(String signature, String oldFile, int blocksize, boolean folder, int digest, int iterations) throws IOException, LogException;

    public abstract void createDeltaFileWithLog(String signature, String oldFile, int blocksize, boolean folder, int digest, int iterations, String symbol, boolean resume) throws IOException, LogException;

    public abstract String rebuildFile(String signature, String header, int blocksize, boolean isFolder, int type, boolean backup) throws IOException, LogException;

    public abstract void postFile(String filename) throws IOException, LogException;

    public abstract void zipFilesWithOptions(String zipFile, List files, long size, boolean async, boolean includeSubDirs) throws IOException, LogException;

    /** True while the server is still building a delta archive. */
    public abstract boolean Deltifies() throws LogException, IOException;

    /** True while the server is still zipping. */
    public abstract boolean isZipDone() throws LogException, IOException;

    /** True while the server is still unzipping. */
    public abstract boolean isUnzipDone() throws LogException, IOException;

    public abstract void unzipFile(String filename, boolean async) throws IOException, LogException;

    public abstract void sendEmail(String user, int code, String message) throws IOException, LogException;

    // ---- built on the operations above

    public void downloadFile(String localPath, String remoteFile, int threadCount, long localSize, long remoteSize,
            int segments, int chunkSize, int maxThreads, int transferMode) throws IOException, LogException, NoSuchAlgorithmException {
        downloadStub(localPath, remoteFile, localSize, remoteSize);
    }

    public FileListData listCurrent() throws IOException, LogException {
        return listDirectory("", true, null);
    }

    /** NOOP round trip. */
    public void keepAlive() throws LogException, IOException {
        sendCommand("NOOP", null);
    }

    /** One round trip to the server, timed into {@link #getLossCount()}. */
    public void pingServer() throws LogException, IOException {
        long start = System.currentTimeMillis();
        keepAlive();
        rtt = (int) (System.currentTimeMillis() - start);
    }

    public void reconnect(boolean reconnectData) throws IOException, LogException {
        reconnect();
    }

    /** True if the remote path (file or folder) exists. */
    public boolean canChangeDirectory(String path) throws IOException, LogException {
        try {
            getModifiedTime(path);
            return true;
        } catch (LogException e) {
            return false;
        }
    }

    /** True once the server's zip job is over (finished or failed). */
    public boolean checkZipStatus() throws IOException {
        try {
            return !isZipDone();
        } catch (LogException e) {
            return true;
        }
    }

    /** True while the server is still building a delta archive. */
    public boolean isDeltaDone() throws LogException, IOException {
        return Deltifies();
    }

    /** Probes upload rights by creating and deleting an empty file. */
    public boolean canWriteFiles() {
        String probe = ".fcprobe." + Integer.toHexString(random.nextInt());
        try {
            makeFile(probe);
            deleteFile(probe);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Probes download rights by fetching an empty file. */
    public boolean canDownload() {
        String probe = ".fcprobe." + Integer.toHexString(random.nextInt());
        File local = null;
        try {
            local = File.createTempFile("fcprobe", null);
            makeFile(probe);
            downloadStub(local.getAbsolutePath(), probe, 0, 0);
            deleteFile(probe);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (local != null) {
                local.delete();
            }
        }
    }

    /** Names the server: the servlet URL for HTTP sessions. */
    public String getFileSize() {
        return description;
    }

    public void resetState() {
        activeTransfer = null;
        lastReply = null;
    }

    // ---- native protocol operations

    public String[] getPermissions(String path) throws IOException, LogException {
        throw notAvailable("permissions of " + path);
    }

    public void putFile(TransferRequest request) throws IOException, LogException {
        throw notAvailable("server to server transfer");
    }

    public String getRemoteStatus() throws IOException, LogException {
        throw notAvailable("server to server transfer status");
    }

    /** Server sends packetCount UDP packets; returns how many were lost. */
    public int startUdpTest(int packetSize, int packetCount, int optBuffer) throws IOException, LogException {
        throw notAvailable("UDP test");
    }

    /** Client sends numPackets UDP packets; returns how many the server missed. */
    public int countUdpPackets(int probePackets, int numPackets, int optBuffer, int packetSize) throws IOException, LogException {
        throw notAvailable("UDP test");
    }

    /** Switches the data connections to passive or active mode. */
    public void closeStream(boolean passive) throws IOException, LogException {
        throw notAvailable("data connection mode");
    }

    /** Opens a data connection (a listing of the current folder). */
    public void closeDataPair() throws IOException, LogException {
        listCurrent();
    }

    // ---- state of the session and of the transfer under way

    public void update(Observable o, Object arg) {
        setChanged();
        notifyObservers(arg);
    }

    public ProtocolVersion getProtocolVersion() {
        return serverInfo;
    }

    public boolean isFileCatalystServer() {
        return fileCatalystServer;
    }

    public boolean isNativeServer() {
        return isFileCatalystServer();
    }

    /** True if the server moves data over FileCatalyst (UDP) channels, not FTP only. */
    public boolean isFcWithData() {
        return fcEnabled;
    }

    public boolean isSecure() {
        return secure;
    }

    public String getServerInfo() {
        return serverBanner;
    }

    public void setServerInfo(String banner) {
        serverBanner = banner;
    }

    public int getTosValue() {
        return tosValue;
    }

    public String getBindAddress() {
        return bindAddress;
    }

    protected String getLocalHost() {
        return localHost;
    }

    protected String getRemoteHost() {
        return remoteHost;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public void setTransferMode(int mode) {
        setupMode = mode;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public void setMaxRate(int rate) {
        maxRate = rate;
    }

    public void setCompressionEnabled(boolean enabled) {
        compressed = enabled;
    }

    public int getStreamCount() {
        return streamCount;
    }

    public void setStreamCount(int count) {
        streamCount = count;
    }

    public UdpTransferMetrics getClient() {
        return metrics;
    }

    /** Round trip time, ms. */
    public int getLossCount() {
        return rtt;
    }

    /** Packet loss of the transfer under way, percent (none on TCP streams). */
    public double getProgress() {
        try {
            return (activeTransfer == null) ? 0 : activeTransfer.getLossRatio() * 100.0;
        } catch (UnsupportedOperationException e) {
            return 0;
        }
    }

    /** Current rate of the transfer under way, kbps. */
    public int getSpeed() {
        return (activeTransfer == null) ? 0 : activeTransfer.getWindowSize();
    }

    /** Average rate of the transfer under way, kbps. */
    public int getBlockCount() {
        return (activeTransfer == null) ? 0 : activeTransfer.getKbps();
    }

    public long getTotalBytes() {
        return (activeTransfer == null) ? 0 : activeTransfer.getBytesSent();
    }

    public long getBytesDone() {
        return (activeTransfer == null) ? 0 : activeTransfer.getBytesReceived();
    }

    public boolean isNotTransferring() {
        return activeTransfer == null;
    }

    public boolean isFinished() {
        return activeTransfer != null && activeTransfer.isEnabled();
    }

    public boolean isSendDone() {
        return isNotTransferring() || isFinished();
    }

    public boolean isFailed() {
        return activeTransfer != null && activeTransfer.isActive();
    }

    public String getLastMessage() {
        if (activeTransfer != null && activeTransfer.getDescription() != null) {
            return activeTransfer.getDescription();
        }
        return (lastReply == null) ? "" : lastReply.getText();
    }
}
