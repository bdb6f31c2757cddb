package unlimited.core.ftp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.security.NoSuchAlgorithmException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.logging.Level;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamAdapter;

import unlimited.core.util.ListingParser;
import unlimited.core.util.StringCompressor;
import unlimited.core.util.StringMap;
import unlimited.core.util.Version;
import unlimited.core.util.monitor.FileEvent;
import unlimited.core.util.monitor.MonitorException;
import unlimited.core.util.tree.TreeNode;
import unlimited.fc.block.ClientProvider;
import unlimited.fc.block.TransferConfig;
import unlimited.fc.block.UdpReceiver;
import unlimited.fc.block.UdpTransmitter;
import unlimited.fc.client.transfer2.FileEntry;
import unlimited.fc.client.transfer2.FileListData;
import unlimited.fc.client.transfer2.TransferClient;
import unlimited.fc.client.transfer2.UdpTransferMetrics;
import unlimited.fc.logging.FileLogger;
import unlimited.fc.logging.LogException;
import unlimited.fc.report.hotfolder.HotFolderDataReport;

/**
 * The client engine of a FileCatalyst session: remote file operations, uploads and downloads, and the
 * state of the transfer under way, which the transfer classes and ConnectionTester read.
 * The engine itself speaks the native protocol to a host and port ({@link #createClient}): FTP commands and
 * replies on a control connection, data over TCP (transfer mode 1) or over UDP blocks (modes 2 and 4, set up by the
 * UDPSTOR/UDPRETR commands). Subclasses carry the commands over their own transport (FtpClient: the HTTP servlet).
 */
public class FcClientEngine extends Observable implements Observer, VersionProvider {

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

    /** The control connection of a native session (subclasses with their own transport leave it null). */
    private FTPClient control = null;
    private String host = "";
    private int port = 21;
    private boolean passive = true;
    private FileLogger logger = null;
    /** Bytes of the TCP upload under way (it has no transfer object of its own). */
    private volatile long streamedBytes = 0;

    protected FcClientEngine() {
    }

    protected FcClientEngine(String host, int port, boolean passive, FileLogger logger, int timeout, boolean recordTransfers) {
        this.host = host;
        this.port = port;
        this.passive = passive;
        this.logger = logger;
        description = host + ":" + port;
        remoteHost = host;
        limitTracker = new TreeNode<RateControl2.Bottleneck>(description, RateControl2.Bottleneck.registrar);
        control = new FTPClient();
        control.setConnectTimeout(timeout);
        control.setDefaultTimeout(timeout);
        control.setCopyStreamListener(new CopyStreamAdapter() {
            public void bytesTransferred(long total, int bytes, long size) {
                streamedBytes = total;
                setChanged();
                notifyObservers();
            }
        });
        setRecording(recordTransfers);
    }

    /**
     * Opens a session with a FileCatalyst server over its native protocol: the control connection is
     * open (banner read) when this returns; {@link #login} follows.
     */
    public static FcClientEngine createClient(String host, int port, boolean passive, FileLogger logger, int timeout, boolean recordTransfers) throws IOException, LogException {
        FcClientEngine client = new FcClientEngine(host, port, passive, logger, timeout, recordTransfers);
        client.connect();
        return client;
    }

    private void connect() throws IOException, LogException {
        control.connect(host, port);
        serverBanner = control.getReplyString().trim();
        if (control.getReplyCode() != 220) {
            control.disconnect();
            throw new LogException(serverBanner, String.valueOf(control.getReplyCode()));
        }
        connected = true;
        log(serverBanner);
    }

    private void log(String text) {
        if (logger != null) {
            logger.log(Level.INFO, text);
        }
    }

    /** Sends one command on the control connection and parses the last line of its reply against the codes expected. */
    private FtpReply quote(String cmd, String... replyCodes) throws IOException, LogException {
        control.sendCommand(cmd);
        return lastReply(replyCodes);
    }

    private FtpReply lastReply(String... replyCodes) throws LogException {
        String[] lines = control.getReplyStrings();
        log(String.join("\n", lines));
        lastReply = FtpReply.parse(lines[lines.length - 1], replyCodes);
        return lastReply;
    }

    /** The last reply as an error, when a commons-net call answered false. */
    private LogException refused() {
        return new LogException(control.getReplyString().trim(), String.valueOf(control.getReplyCode()));
    }

    // ---- operations, each transport carries them out (these bodies: the native control connection)

    public void login(String username, String password) throws IOException, LogException {
        if (!control.login(username, password)) {
            throw new LogException("Can't login: " + control.getReplyString().trim(), String.valueOf(control.getReplyCode()));
        }
        userName = username;
        this.password = password;
        ready = true;
        control.setFileType(FTP.BINARY_FILE_TYPE);
        if (passive) {
            control.enterLocalPassiveMode();
        } else {
            control.enterLocalActiveMode();
        }
        initServerInfo();
    }

    /** Reads the server type (SYST) and version (banner), then sends SETUP; a server that is not FileCatalyst is refused unless licensed. */
    public void initServerInfo() throws IOException, LogException {
        String systemType = getSystemType().toLowerCase();
        fileCatalystServer = systemType.indexOf("filecatalyst") != -1;
        ftpOnlyServer = fileCatalystServer && systemType.indexOf("ftp only") != -1;
        fcEnabled = fileCatalystServer && !ftpOnlyServer;
        String[] version = serverBanner.split(" ");
        for (int i = 0; i < version.length; i++) {
            if (version[i].startsWith("v") && version[i].indexOf(".") != -1) {
                serverInfo = new ProtocolVersion(version[i], 1);
            }
        }
        if (fileCatalystServer && serverInfo.isAtLeast2_9()) {
            String[] tos = quote("SETUP " + Version.current().getVersionString() + " " + setupMode + " true " + getTosValue() + " \"" + getBindAddress() + "\"", "200").getText().split(" ");
            // the reply's ints after the code: [6] = 1, compression enabled
            compressed = tos.length > 6 && tos[6].equals("1");
        }
        if (!licensed && !fileCatalystServer) {
            throw new LogException("Unable to connect to non FileCatalyst server");
        }
    }

    public void disconnect() throws LogException, IOException {
        if (control.isConnected()) {
            try {
                control.logout();
            } catch (IOException e) {
            }
            control.disconnect();
        }
        connected = false;
        ready = false;
    }

    public void quitSession() throws IOException, LogException {
        disconnect();
    }

    public void reconnect() throws LogException, IOException {
        String cd = currentDir;
        disconnect();
        connect();
        login(userName, password);
        currentDir = null;
        if (cd != null && !cd.equals("/")) {
            changeDirectory(cd);
        }
    }

    /** True if the control connection is broken (a NOOP is not answered 2xx). */
    public boolean verifyConnection() throws IOException, LogException {
        return !control.sendNoOp();
    }

    public String getSystemType() throws IOException, LogException {
        return quote("SYST", "215").getText();
    }

    public void sendCommand(String cmd, String[] replyCodes) throws IOException, LogException {
        quote(cmd, (replyCodes == null || replyCodes.length == 0) ? new String[]{"200"} : replyCodes);
    }

    public boolean siteCommand(String cmd) throws IOException, LogException {
        control.sendSiteCommand(cmd);
        return control.getReplyCode() == 200;
    }

    public String getCurrentDirectory() throws LogException, IOException {
        if (currentDir == null) {
            currentDir = control.printWorkingDirectory();
            if (currentDir == null) {
                throw refused();
            }
        }
        return currentDir;
    }

    public void changeDirectory(String subdir) throws IOException, LogException {
        if (!control.changeWorkingDirectory(subdir)) {
            throw refused();
        }
        currentDir = null;
        getCurrentDirectory();
    }

    public void changeToParent() throws IOException, LogException {
        if (!control.changeToParentDirectory()) {
            throw refused();
        }
        currentDir = null;
        getCurrentDirectory();
    }

    public void makeDirectories(String distdir) throws IOException, LogException {
        if (!control.makeDirectory(distdir)) {
            throw refused();
        }
    }

    public void removeDir(String dir) throws IOException, LogException {
        if (!control.removeDirectory(dir)) {
            throw refused();
        }
    }

    /** Deletes a file, or a folder with all it holds. */
    public void removeEntry(FileEntry entry) throws Exception {
        if (entry.getPath().equals("./") || entry.getPath().equals("../")
                || entry.getPath().equals(".") || entry.getPath().equals("..")) {
            return;
        }
        if (!entry.isDirectory()) {
            deleteFile(entry.getPath());
            return;
        }
        String currentDir = getCurrentDirectory();
        try {
            changeDirectory(entry.getPath());
            FileListData listData = listDirectoryFull(null, true, "-a", null);
            for (int i = 0; i < listData.size(); i++) {
                removeEntry(listData.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            changeDirectory(currentDir);
            removeDir(entry.getPath());
        }
    }

    public void deleteFile(String filename) throws IOException, LogException {
        if (!control.deleteFile(filename)) {
            throw refused();
        }
    }

    public void deleteFiles(List filenames) throws IOException, LogException {
        for (Object name : filenames) {
            deleteFile((String) name);
        }
    }

    public void rename(String oldname, String newname) throws IOException, LogException {
        if (!control.rename(oldname, newname)) {
            throw refused();
        }
    }

    public void makeFile(String filename) throws IOException, LogException {
        quote("MKFILE " + filename, "200");
    }

    public FileListData listDirectory(String dir, boolean listDirs, String options) throws IOException, LogException {
        return listDirectoryFull(dir, listDirs, options, "");
    }

    /** LIST ("ls -l" lines parsed by ListingParser) or NLST of the folder dir (null or "": the current one). */
    public FileListData listDirectoryFull(String dir, boolean listDirs, String includeFile, String excludeFile) throws IOException, LogException {
        String args = buildCommand(dir, includeFile, excludeFile).trim();
        String[] lines;
        if (listDirs) {
            FTPFile[] files = control.listFiles(args);
            lines = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                lines[i] = files[i].getRawListing();
            }
        } else {
            lines = control.listNames(args);
        }
        if (lines == null || !FTPReply.isPositiveCompletion(control.getReplyCode())) {
            throw refused();
        }
        return ListingParser.parseListingInDir(lines, getDirectoryPrefix(dir));
    }

    /** The path the entries listed in dir (null or "": the current folder) are named by, ending in "/". */
    protected String getDirectoryPrefix(String dir) throws LogException, IOException {
        String prefix = getCurrentDirectory();
        if (!(prefix.endsWith("/") || prefix.endsWith("\\"))) {
            prefix = prefix + "/";
        }
        if (dir != null && dir.trim().length() > 0) {
            prefix = (dir.trim().startsWith("/") ? "" : prefix) + dir.trim() + (dir.trim().endsWith("/") ? "" : "/");
        }
        return prefix;
    }

    protected String buildCommand(String dir, String file2Browse, String fileExcludes) {
        StringBuilder command = new StringBuilder();
        if (null != file2Browse) {
            command.append(file2Browse.trim()).append(" ");
        }
        if (null != fileExcludes && !fileExcludes.equals("")) {
            command.append(fileExcludes).append(" ");
        }
        if (null != dir) {
            command.append(dir.trim());
        }
        return command.toString();
    }

    public String getFileSize(String filename) throws IOException, LogException {
        return getFileSizeCached(filename, false);
    }

    public String getFileSizeCached(String filename, boolean folder) throws IOException, LogException {
        return quote("SIZE " + filename, "213", "257").getText();
    }

    public Date getModifiedTime(String fileName) throws IOException, LogException {
        String text = quote(isFileCatalystServer() ? "MDTM \"" + fileName + "\"" : "MDTM " + fileName, "213").getText();
        return new SimpleDateFormat("yyyyMMddHHmmss").parse(text, new ParsePosition(0));
    }

    public void setModifiedTime(String fileName, Date date) throws IOException, LogException {
        dateCache.clear();
        quote("MDTM \"" + fileName + "\" " + new SimpleDateFormat("yyyyMMddHHmmss").format(date), "213");
    }

    public String getMd5(String filename) throws IOException, LogException {
        return quote("MD5 \"" + filename + "\"", "213").getText();
    }

    public String getMd5Range(String filename, long start, long fsize) throws IOException, LogException {
        return quote("MD5 \"" + filename + "\" " + start + " " + fsize, "213").getText();
    }

    public void uploadFile(String filename, String dest, int origRate, long origFsize, long offset, int numFiles, int index, int reltype, boolean destInCache) throws IOException, LogException {
        uploadFile(filename, dest, origFsize, offset, origRate, numFiles, index, reltype, false, destInCache);
    }

    public void uploadFile(String filename, String destPattern, long origFsize, long offset, int origRate, int numFiles, int index, int reltype, boolean resume, boolean meFeature) throws IOException, LogException {
        uploadFile(filename, destPattern, origFsize, offset, origRate, numFiles, index, reltype, resume, meFeature, setupMode);
    }

    /**
     * Uploads the local file from offset on: over UDP blocks in mode 2 or 4 on a server with FileCatalyst data,
     * else over a TCP data connection (STOR, or APPE when resuming).
     */
    public void uploadFile(String filename, String destPattern, long origFsize, long offset, int origRate, int numFiles, int index, int reltype, boolean resume, boolean linkFeature, int mode) throws IOException, LogException {
        File file = new File(filename);
        long size = file.length();
        boolean udp = (mode == 2 || mode == 4) && fcEnabled && size > offset;
        sizeCache.clear();
        dateCache.clear();
        resetState();
        transferId = random.nextInt();
        transferRecord = new HotFolderDataReport(clientType, clientSessionId, getLocalHost(), udp ? "UDP" : "FTP", offset == 0 ? "UPLOAD" : "UPLOAD_RESUME",
                transferId, sessionId, origFsize, serverSessionId, getRemoteHost(), file.getName(), userName);
        if (udp) {
            sendUdp(file, destPattern, size, offset, origRate);
            return;
        }
        try (InputStream input = new FileInputStream(file)) {
            input.skip(offset);
            boolean stored = (offset > 0 || resume) ? control.appendFile(destPattern, input) : control.storeFile(destPattern, input);
            if (!stored) {
                throw refused();
            }
        }
    }

    /** UDPSTOR "file" size offset session blockSize compression: the server's receiver port comes in the 150 reply, 226 ends it. */
    private void sendUdp(File file, String dest, long size, long offset, int rate) throws IOException, LogException {
        int session = random.nextInt(Integer.MAX_VALUE);
        int port = Integer.parseInt(quote("UDPSTOR \"" + dest + "\" " + size + " " + offset + " " + session + " " + udpConfig.blockSize
                + " " + (compressed ? 0 : -1), "150").getText().split(" ")[0]);
        UdpTransmitter sender = new UdpTransmitter(host, file, size - offset, offset, new int[]{-1}, new int[]{port}, udpConfig.clone(), this, limitTracker);
        sender.setSessionId(session);
        sender.setUsingAckListeners(true);
        sender.setCompress(compressed);
        sender.setCompressionType(0);
        if (rate > 0) {
            sender.setMaxRate(rate);
        }
        if (!sender.initialize(null)) {
            throw new LogException(sender.getDescription());
        }
        activeTransfer = sender;
        sender.addObserver(this);
        Thread thread = new Thread(sender);
        thread.start();
        long blocks = (size - offset + udpConfig.blockSize - 1) / udpConfig.blockSize;
        try {
            for (int i = 0; i < blocks && !sender.isFailed() && !sender.isStopped(); ) {
                if (sender.isBlockComplete(i)) {
                    i++;
                } else {
                    Thread.sleep(10);
                }
            }
            sender.setFinished(true);
            thread.join();
        } catch (InterruptedException e) {
            sender.setStopped(true);
        }
        control.getReply();
        lastReply("226");
        if (sender.isFailed()) {
            throw new LogException(sender.getDescription());
        }
    }

    /**
     * Downloads remote file src into dest, from offset on (offset > 0 resumes into the existing file): over
     * UDP blocks in mode 2 or 4 on a server with FileCatalyst data, else over a TCP data connection (REST and RETR).
     */
    public void downloadStub(String dest, String src, long offset, long origFsize) throws IOException, LogException {
        if (origFsize <= 0) {
            origFsize = Long.parseLong(getFileSize(src));
        }
        boolean udp = (setupMode == 2 || setupMode == 4) && fcEnabled && origFsize > offset;
        resetState();
        transferId = random.nextInt();
        transferRecord = new HotFolderDataReport(clientType, clientSessionId, getLocalHost(), udp ? "UDP" : "FTP", offset == 0 ? "DOWNLOAD" : "DOWNLOAD_RESUME",
                transferId, sessionId, origFsize, serverSessionId, getRemoteHost(), new File(dest).getName(), userName);
        if (udp) {
            receiveUdp(dest, src, offset, origFsize);
            return;
        }
        control.setRestartOffset(offset);
        InputStream data = control.retrieveFileStream(src);
        if (data == null) {
            throw refused();
        }
        StreamReceiver downloader = new StreamReceiver(dest, new BufferedInputStream(data), origFsize, offset > 0, limitTracker);
        activeTransfer = downloader;
        downloader.addObserver(this);
        downloader.run();
        data.close();
        if (!control.completePendingCommand()) {
            throw refused();
        }
        if (downloader.isFailed()) {
            throw new LogException(downloader.getDescription());
        }
    }

    /** UDPRETR "file" port offset session blockSize compression: the server sends to our receiver's port, 226 once all is acknowledged. */
    private void receiveUdp(String dest, String src, long offset, long size) throws IOException, LogException {
        int session = random.nextInt(Integer.MAX_VALUE);
        boolean existed = new File(dest).exists();
        FileChannel channel = FileChannel.open(new File(dest).toPath(), StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
        channel.truncate(offset);
        UdpReceiver receiver = new UdpReceiver(new FileChannel[]{channel}, size - offset, new int[]{-1}, udpConfig.clone(), this, limitTracker);
        receiver.setSessionId(session);
        receiver.setCompressionType(0);
        try {
            receiver.initialize(new File(dest).getName());
            quote("UDPRETR \"" + src + "\" " + receiver.getPorts()[0] + " " + offset + " " + session + " " + udpConfig.blockSize
                    + " " + (compressed ? 0 : -1), "150");
        } catch (IOException e) {
            receiver.closeSockets();
            channel.close();
            if (!existed) {
                new File(dest).delete();
            }
            throw e;
        }
        activeTransfer = receiver;
        receiver.addObserver(this);
        receiver.run();
        control.getReply();
        lastReply("226");
        if (!receiver.isFinished()) {
            throw new LogException(receiver.getDescription());
        }
    }

    /** Caps the rate (kbps) of the UDP upload under way; 0 = the session's maximum. */
    public int setRateLimit(int rate) {
        rate = (0 == rate || (maxRate > 0 && rate > maxRate)) ? maxRate : rate;
        if (activeTransfer instanceof UdpTransmitter) {
            ((UdpTransmitter) activeTransfer).setMaxRate(rate);
        }
        return rate;
    }

    /** Stops the transfer under way. */
    public boolean isRunning() {
        try {
            activeTransfer.setStopped(true);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isCancelled() {
        return activeTransfer != null && activeTransfer.isStopped();
    }

    /** FSEVT id: the file events after id, one a line before the final 250. */
    public ArrayList<FileEvent> fetchEvents(long id) throws IOException, LogException {
        quote("FSEVT " + id, "250");
        ArrayList<FileEvent> results = new ArrayList<FileEvent>();
        String[] lines = control.getReplyStrings();
        for (int i = 0; i < lines.length - 1; i++) {
            String line = lines[i].startsWith("250-") ? lines[i].substring(4) : lines[i];
            try {
                if (line.trim().length() > 0) {
                    results.add(FileEvent.parse(line.trim()));
                }
            } catch (MonitorException ex) {
                log(ex.getMessage());
            }
        }
        return results;
    }

    public void setServerFilter(long sd, long ed, long ss, long es, String pattern, int mode, boolean enabled) throws IOException, LogException {
        if (!isFileCatalystServer()) {
            throw new LogException("Server side filter not supported on non-FileCatalyst server");
        }
        quote("FILT " + sd + " " + ed + " " + ss + " " + es + " \"" + pattern + "\" " + mode + (serverInfo.isAtLeast3_0_1() ? (enabled ? " 1" : " 0") : ""), "250");
    }

    public String getSignature(String filename, String digest) throws IOException, LogException {
        return getSignatureCmd(filename, false, digest);
    }

    /** MKSIG: the server writes the file's signature; the reply names the signature file. */
    public String getSignatureCmd(String filename, boolean folder, String digest) throws IOException, LogException {
        return quote("MKSIG \"" + filename + "\" \"" + folder + "\" \"" + digest + "\"", "250").getText();
    }

    public void createDeltaFile(String signature, String oldFile, int blocksize, boolean folder, int digest, int iterations) throws IOException, LogException {
        quote("MKDLT \"" + signature + "\" \"" + oldFile + "\" \"" + blocksize + "\" \"" + folder + "\" \"" + digest + "\" " + iterations, "250");
    }

    public void createDeltaFileWithLog(String signature, String oldFile, int blocksize, boolean folder, int digest, int iterations, String symbol, boolean resume) throws IOException, LogException {
        quote("MKDLT \"" + signature + "\" \"" + oldFile + "\" \"" + blocksize + "\" \"" + folder + "\" \"" + digest + "\" \"" + iterations + "\" \"" + symbol + "\"", "250");
    }

    /** RBFIL: the server patches a file with a delta; returns the name after the reply's ':'. */
    public String rebuildFile(String signature, String header, int blocksize, boolean isFolder, int type, boolean backup) throws IOException, LogException {
        String text = quote("RBFIL \"" + signature + "\" \"" + header + "\" \"" + blocksize + "\" \"" + isFolder + "\" " + type + " 0 " + (backup ? "1" : "0"), "250").getText();
        return text.substring(text.indexOf(":") + 1).trim();
    }

    public void postFile(String filename) throws IOException, LogException {
        quote("POST " + filename, "250");
    }

    /** ZIP "zipFile" level limit "file"...: 150 while the server zips in the background, 250 once done. */
    public void zipFilesWithOptions(String zipFile, List files, long size, boolean async, boolean includeSubDirs) throws IOException, LogException {
        StringBuilder cmd = new StringBuilder("ZIP \"" + zipFile + "\" " + compressLevel + " " + size);
        for (Object name : files) {
            cmd.append(" \"").append(name).append("\"");
        }
        quote(cmd.toString(), "150", "250");
        while (async && isZipDone()) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    /** True while the server is still building a delta archive. */
    public boolean Deltifies() throws LogException, IOException {
        return isZipDone();
    }

    /** True while the server is still zipping. */
    public boolean isZipDone() throws LogException, IOException {
        return quote("CHKZIP", "150", "250").getCode().equals("150");
    }

    /** True while the server is still unzipping. */
    public boolean isUnzipDone() throws LogException, IOException {
        return quote("CHKUNZIP", "150", "250").getCode().equals("150");
    }

    public void unzipFile(String filename, boolean async) throws IOException, LogException {
        quote("UNZIP \"" + filename + "\" " + (async ? "true" : "false"), "250");
    }

    public void sendEmail(String user, int code, String message) throws IOException, LogException {
        if (serverInfo.isAtLeast2_8()) {
            message = StringCompressor.compress(message);
        }
        quote("SNDEML \"" + (user.equals("") ? "admin" : user) + "\" " + code + " \"" + message + "\"", "200");
    }

    // ---- built on the operations above

    public void downloadFile(String localPath, String remoteFile, int threadCount, long localSize, long remoteSize,
            int segments, int chunkSize, int maxThreads, int transferMode) throws IOException, LogException, NoSuchAlgorithmException {
        setTransferMode(transferMode);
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
        streamedBytes = 0;
    }

    // ---- native protocol operations

    /** Permissions and owner ("user:group") of a remote file, from its listing line. */
    public String[] getPermissions(String path) throws IOException, LogException {
        FTPFile[] files = control.listFiles(path);
        if (files.length == 0) {
            throw new LogException(path + ": no such file");
        }
        String[] fields = files[0].getRawListing().trim().split("\\s+");
        return new String[]{fields[0], fields[2] + ":" + fields[3]};
    }

    /**
     * Starts a server to server copy: FXP host port "user" "password" "source" "destination" has the server
     * send the file to the destination server's session; {@link #getRemoteStatus()} follows it.
     */
    public void putFile(TransferRequest request) throws IOException, LogException {
        quote("FXP " + request.destinationHost + " " + request.destinationPort + " \"" + request.destinationUser + "\" \""
                + request.destinationPassword + "\" \"" + request.sourcePath + "\" \"" + request.destinationPath + "\"", "200");
    }

    /**
     * FXP alone: the status of the last server to server copy, nine fields: finished cancelled failed
     * "message" bytes size kbps files elapsedMillis.
     */
    public String getRemoteStatus() throws IOException, LogException {
        sendCommand("FXP", new String[]{"200"});
        return lastReply.getText();
    }

    /** Server sends packetCount UDP packets (UDPTEST port size count); returns how many were lost. */
    public int startUdpTest(int packetSize, int packetCount, int optBuffer) throws IOException, LogException {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(1000);
            socket.setReceiveBufferSize(32768000);
            quote("UDPTEST " + socket.getLocalPort() + " " + packetSize + " " + packetCount, "200");
            return packetCount - countPackets(socket, packetSize, packetCount);
        }
    }

    /** Client sends numPackets UDP packets to the port of the 150 reply to UDPCOUNT size count; returns how many the server missed. */
    public int countUdpPackets(int probePackets, int numPackets, int optBuffer, int packetSize) throws IOException, LogException {
        int serverPort = Integer.parseInt(quote("UDPCOUNT " + packetSize + " " + numPackets, "150").getText().split(" ")[0]);
        sendPackets(host, serverPort, packetSize, numPackets);
        control.getReply();
        return numPackets - Integer.parseInt(lastReply("226").getText().split(" ")[0]);
    }

    /** Sends count UDP packets of size bytes, each numbered in its first int, to host:port (the UDP tests' burst, either way). */
    public static void sendPackets(String host, int port, int size, int count) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] data = new byte[size];
            for (int i = 0; i < count; i++) {
                ByteBuffer.wrap(data).putInt(0, i);
                socket.send(new DatagramPacket(data, size, InetAddress.getByName(host), port));
            }
        }
    }

    /** Counts the distinct packets of a {@link #sendPackets} burst, until all came or none came within the socket's timeout. */
    public static int countPackets(DatagramSocket socket, int size, int count) throws IOException {
        BitSet received = new BitSet(count);
        DatagramPacket packet = new DatagramPacket(new byte[size + 1], size + 1);
        try {
            while (received.cardinality() < count) {
                socket.receive(packet);
                int index = ByteBuffer.wrap(packet.getData()).getInt(0);
                if (packet.getLength() == size && index >= 0 && index < count) {
                    received.set(index);
                }
            }
        } catch (SocketTimeoutException e) {
        }
        return received.cardinality();
    }

    /** Switches the data connections to passive or active mode, and opens one (a listing) that way. */
    public void closeStream(boolean passive) throws IOException, LogException {
        this.passive = passive;
        if (passive) {
            control.enterLocalPassiveMode();
        } else {
            control.enterLocalActiveMode();
        }
        listCurrent();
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

    /** Metrics of the UDP transfer under way, else the session's own. */
    public UdpTransferMetrics getClient() {
        return (activeTransfer instanceof ClientProvider) ? ((ClientProvider) activeTransfer).getClient() : metrics;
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
        return (activeTransfer == null) ? 0 : activeTransfer.getCurrentRate();
    }

    /** Average rate of the transfer under way, kbps. */
    public int getBlockCount() {
        return (activeTransfer == null) ? 0 : activeTransfer.getKbps();
    }

    public long getTotalBytes() {
        return (activeTransfer == null) ? streamedBytes : activeTransfer.getBytesSent();
    }

    public long getBytesDone() {
        return (activeTransfer == null) ? streamedBytes : activeTransfer.getBytesReceived();
    }

    public boolean isNotTransferring() {
        return activeTransfer == null;
    }

    public boolean isFinished() {
        return activeTransfer != null && activeTransfer.isFinished();
    }

    /** The transfer under way has ended; false from {@link #resetState()} until the next one has. */
    public boolean isSendDone() {
        return isFinished();
    }

    public boolean isFailed() {
        return activeTransfer != null && activeTransfer.isFailed();
    }

    public String getLastMessage() {
        if (activeTransfer != null && activeTransfer.getDescription() != null) {
            return activeTransfer.getDescription();
        }
        return (lastReply == null) ? "" : lastReply.getText();
    }

    /** A second session on this server, logged in as this one: the transfers verify files over it. */
    public TransferClient createFcClient() throws LogException, IOException {
        TransferClient client = new TransferClient(host, port);
        client.connect();
        client.login(userName, password);
        return client;
    }
}
