package unlimited.fc.client.transfer2;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observer;
import java.util.Vector;

import unlimited.core.ftp.FcClientEngine;
import unlimited.core.ftp.FtpClient;
import unlimited.core.ftp.RateControl2;
import unlimited.core.ftp.TransferRequest;
import unlimited.core.util.FileUtils;
import unlimited.core.util.monitor.FileEvent;
import unlimited.core.util.state.ConnectionContext;
import unlimited.core.util.state.RequestHandler;
import unlimited.core.util.tree.TreeNode;
import unlimited.fc.client.session.NullClient;
import unlimited.fc.client.transfer.AbstractTransfer;
import unlimited.fc.client.transfer.FileReceiveHandler;
import unlimited.fc.client.transfer.FileTransfer;
import unlimited.fc.client.transfer.FileTransferHandler;
import unlimited.fc.logging.FileLogger;
import unlimited.fc.logging.LogException;

/**
 * A session with one server: in servlet mode an FtpClient on the servlet URL, otherwise the native engine
 * of FcClientEngine.createClient. It keeps the settings, passes folder and file operations to the engine and
 * returns each upload, download and server-to-server copy as the TransferModel running it.
 */
public class TransferClient extends NullClient {

    private static int defaultCompressionLevel = 6;

    protected FcClientEngine connection = null;
    protected String tempDirectory = null;
    private TransferModel currentTransfer = null;
    private ConnectionContext context = new ConnectionContext(new RequestHandler() {
        @Override
        protected TreeNode<RateControl2.Bottleneck> createSubject() {
            return new TreeNode<RateControl2.Bottleneck>(hostName, rateLimit, RateControl2.Bottleneck.LIMIT_LINK, RateControl2.Bottleneck.registrar);
        }
    });

    private String hostName;
    private int port = 21;
    private String userName = "";
    private String password = "";
    private String servletUrl = "";
    private boolean servletMode = false;
    private boolean useProxy = false;
    private boolean passiveMode = true;
    private int transferMode = 4;
    private FileLogger logger = new FileLogger();
    private Observer observer = null;
    private FileOp listener = null;
    private String uploadDirectory = "";
    private String localPath = System.getProperty("user.dir");
    private int bufferSize = 65536;
    private int timeout = 30000;
    private int maxAttempts = 0;
    private int reconnectCount = 0;
    private int retryCount = 0;
    private int socketTimeout = 0;
    private int sendBufferSize = 0;
    private int receiveBufferSize = 0;
    private int localPort = 0;
    private int dataPort = 0;
    private int sessionTimeout = 0;
    private int debugLevel = 0;
    private int fileLimit = 0;
    private int rateLimit = 0;
    private int packetSize = 0;
    private boolean autoResume = false;
    private boolean compressed = false;
    private boolean verbose = false;
    private boolean quiet = false;
    private boolean multiStream = false;
    private boolean secure = false;
    private boolean logEnabled = false;
    private int maxThreads = 1;
    private int idleTimeout = 0;
    private boolean rateLimited = false;
    private boolean resumeEnabled = false;
    private int compressionLevel = defaultCompressionLevel;
    private boolean skipExisting = false;
    private boolean debug = false;
    private int[] dataStreamPorts = new int[0];
    private int maxBufferSize = 0;
    private boolean checksumEnabled = false;
    private long maxFileTimeout = 0;
    private boolean dataStreamEnabled = false;
    private int streamCount = 1;
    private int logLevel = 0;
    private int dataTimeout = 0;
    private FileSelectionFilter networkSettings = new FileSelectionFilter();
    private String serverName = "";
    private int maxConnections = 0;
    private int chunkSize = 65536;
    private int blockSize = 1048576;
    private boolean useLocalTime = false;

    public TransferClient(String host) {
        hostName = host;
    }

    public TransferClient(String host, int port) {
        hostName = host;
        this.port = port;
    }

    /** A session with the host and port the socket is connected to. */
    public TransferClient(Socket s) {
        this(s.getInetAddress().getHostAddress(), s.getPort());
    }

    public TransferClient(Socket s, String password) {
        this(s);
        this.password = password;
    }

    /** Sessions made from now on take the highest compression level (9) instead of the default (6). */
    public static void setCompressionLevelFlag(boolean highComp) {
        defaultCompressionLevel = highComp ? 9 : 6;
    }

    /** True when the transfers run on this session's own connection, not on one opened for them. */
    protected boolean usesOwnTransfer() {
        return false;
    }

    public void setMode(int mode) {
        transferMode = mode;
        if (connection != null) {
            connection.setTransferMode(mode);
        }
    }

    /** Sends a NOOP; a connection that does not answer is opened and logged in again. */
    public void checkAlive() throws LogException, IOException {
        try {
            connection.keepAlive();
        } catch (IOException e) {
            reconnect();
        }
    }

    public void sendCommand(String command) throws LogException, IOException {
        connection.sendCommand(command, null);
    }

    /** The text of the last reply. */
    public String readResponse() throws IOException, LogException {
        return connection.getLastMessage();
    }

    @Override
    public void close() {
        disconnect();
    }

    @Override
    public void connect() throws LogException, IOException {
        connection = openConnection();
    }

    private FcClientEngine openConnection() throws LogException, IOException {
        FcClientEngine engine = servletMode
                ? new FtpClient(hostName, port, servletUrl, logger, false)
                : FcClientEngine.createClient(hostName, port, passiveMode, logger, timeout, false);
        engine.setTransferMode(transferMode);
        return engine;
    }

    @Override
    public boolean isUseProxy() {
        return useProxy;
    }

    @Override
    public void setUseProxy(boolean useProxy) {
        this.useProxy = useProxy;
    }

    @Override
    public void setBufferSize(int max) {
        bufferSize = max;
    }

    @Override
    public void setServletUrl(String servletUrl) {
        this.servletUrl = servletUrl;
    }

    @Override
    public Observer getObserver() {
        return observer;
    }

    @Override
    public void setObserver(Observer obs) {
        observer = obs;
    }

    @Override
    public FileOp getListener() {
        return listener;
    }

    @Override
    public void setListener(FileOp opListener) {
        listener = opListener;
    }

    @Override
    public String getUploadDirectory() {
        return uploadDirectory;
    }

    @Override
    public void setUploadDirectory(String uploadDirectory) {
        this.uploadDirectory = uploadDirectory;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    @Override
    public void setConnectTimeout(int connectTimeout) {
        timeout = connectTimeout;
    }

    @Override
    public int getMaxAttempts() {
        return maxAttempts;
    }

    @Override
    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    @Override
    public int getReconnectCount() {
        return reconnectCount;
    }

    @Override
    public void setReconnectCount(int reconnectCount) {
        this.reconnectCount = reconnectCount;
    }

    @Override
    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    @Override
    public int getSocketTimeout() {
        return socketTimeout;
    }

    @Override
    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    @Override
    public int getSendBufferSize() {
        return sendBufferSize;
    }

    @Override
    public void setSendBufferSize(int sendBufferSize) {
        this.sendBufferSize = sendBufferSize;
    }

    @Override
    public int getReceiveBufferSize() {
        return receiveBufferSize;
    }

    @Override
    public void setReceiveBufferSize(int receiveBufferSize) {
        this.receiveBufferSize = receiveBufferSize;
    }

    @Override
    public int getLocalPort() {
        return localPort;
    }

    @Override
    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    @Override
    public int getDataPort() {
        return dataPort;
    }

    @Override
    public void setDataPort(int dataPort) {
        this.dataPort = dataPort;
    }

    @Override
    public void disconnect() {
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (IOException e) {
                // the connection is dropped either way
            }
            connection = null;
        }
    }

    @Override
    public void login(String name, String passWd) throws LogException, IOException {
        userName = name;
        password = passWd;
        if (connection == null) {
            connect();
        }
        try {
            connection.login(name, passWd);
        } catch (LogException e) {
            disconnect();
            throw e;
        }
    }

    @Override
    public void logout() throws LogException, IOException {
        if (connection != null) {
            try {
                connection.quitSession();
            } finally {
                disconnect();
            }
        }
    }

    /** Stops the transfer under way. */
    @Override
    public void cancel() {
        if (currentTransfer != null) {
            currentTransfer.refresh();
        }
    }

    @Override
    public boolean exists(String fname) throws LogException, IOException {
        return connection.canChangeDirectory(fname);
    }

    @Override
    public long getFileSize(String fname) throws LogException, IOException {
        return Long.parseLong(connection.getFileSize(fname).trim());
    }

    @Override
    public TransferModel download(String fname) throws IOException, LogException {
        return download(fname, localPath);
    }

    @Override
    public TransferModel download(String fname, String dir) throws LogException, IOException {
        Vector files = new Vector();
        files.add(fname);
        return download(files, dir);
    }

    @Override
    public TransferModel download(Vector files) throws IOException, LogException {
        return download(files, localPath);
    }

    /** Downloads the listed remote entries into the local path: the listing variants are downloads. */
    @Override
    public TransferModel upload(FileListData list) throws IOException, LogException {
        return upload(list, localPath);
    }

    @Override
    public TransferModel upload(FileListData list, String options) throws IOException, LogException {
        return upload(list, "", options);
    }

    @Override
    public TransferModel upload(Vector filenames, String options) throws IOException, LogException {
        return startUpload(filenames, options);
    }

    /** Downloads the remote files (folders end with "/"), named relative to curDir (listed entries by their folder), into the local folder newDir. */
    @Override
    public TransferModel download(Vector filenames, String curDir, String newDir) throws IOException, LogException {
        Vector files = new Vector();
        for (Object name : filenames) {
            String path = name.toString();
            if (name instanceof FileEntry) {
                path = ((FileEntry) name).getNote();
                path += ((FileEntry) name).isDirectory() && !path.endsWith("/") ? "/" : "";
            }
            files.add(path.startsWith("/") || curDir == null || curDir.equals("") ? path : curDir + (curDir.endsWith("/") ? "" : "/") + path);
        }
        FcClientEngine engine = transferConnection();
        FileReceiveHandler receiver = new FileReceiveHandler(engine, files, newDir, chunkSize, blockSize,
                streamCount, maxThreads, false, useLocalTime, false, true, null);
        receiver.setRemoteDirectory(engine.getCurrentDirectory()); // entries named from / are stored relative to this folder
        return start(receiver, engine);
    }

    @Override
    public TransferModel upload(String dir) throws IOException, LogException {
        return upload(new File(dir));
    }

    @Override
    public TransferModel upload(File dir) throws IOException, LogException {
        return uploadFile(dir, "");
    }

    /** Uploads the local file or folder into the remote folder tofile ("" for the current one). */
    @Override
    public TransferModel uploadFile(File fromfile, String tofile) throws LogException, IOException {
        Vector files = new Vector();
        files.add(fromfile.getPath());
        return startUpload(files, tofile);
    }

    @Override
    public TransferModel download(File file, String remoteFile, String localFile) throws LogException, IOException {
        return downloadRemote(remoteFile, file.getPath());
    }

    @Override
    public TransferModel upload(File fromfile, String tofile) throws LogException, IOException {
        return uploadFile(fromfile, tofile);
    }

    @Override
    public TransferModel upload(File dir, String newFile, String oldFile) throws LogException, IOException {
        return uploadFile(dir, newFile);
    }

    @Override
    public TransferModel upload(Vector filenames) throws IOException, LogException {
        return startUpload(filenames, "");
    }

    @Override
    public TransferModel download(Vector filenames, String newDir) throws IOException, LogException {
        return download(filenames, "", newDir);
    }

    @Override
    public TransferModel upload(Vector filenames, String options, String uploaddir) throws IOException, LogException {
        return startUpload(filenames, options);
    }

    @Override
    public String getServerPath() throws LogException, IOException {
        return connection.getCurrentDirectory();
    }

    @Override
    public void changeDirectory(String dirname) throws LogException, IOException {
        connection.changeDirectory(dirname);
    }

    @Override
    public void deleteFile(String filename) throws LogException, IOException {
        connection.deleteFile(filename);
    }

    @Override
    public void makeDirectory(String dirname) throws LogException, IOException {
        connection.makeDirectories(dirname);
    }

    @Override
    public void moveFile(String oldFile, String newFile) throws LogException, IOException {
        connection.rename(oldFile, newFile);
    }

    @Override
    public FileListData getFileList() throws LogException, IOException {
        return connection.listCurrent();
    }

    @Override
    public FileListData listFilesIn(String s) throws LogException, IOException {
        return connection.listDirectory(s, true, null);
    }

    @Override
    public String getHostName() {
        return hostName;
    }

    @Override
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    @Override
    public int getSessionTimeout() {
        return sessionTimeout;
    }

    @Override
    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    @Override
    public int getDebugLevel() {
        return debugLevel;
    }

    @Override
    public void setDebugLevel(int debugLevel) {
        this.debugLevel = debugLevel;
    }

    @Override
    public int getFileLimit() {
        return fileLimit;
    }

    @Override
    public void setFileLimit(int fileLimit) {
        this.fileLimit = fileLimit;
    }

    @Override
    public int getRateLimit() {
        return rateLimit;
    }

    @Override
    public void setRateLimit(int rateLimit) {
        this.rateLimit = rateLimit;
    }

    @Override
    public int getPacketSize() {
        return packetSize;
    }

    @Override
    public void setPacketSize(int packetSize) {
        this.packetSize = packetSize;
    }

    @Override
    public boolean isAutoResume() {
        return autoResume;
    }

    @Override
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    @Override
    public boolean isCompressed() {
        return compressed;
    }

    @Override
    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    @Override
    public boolean isVerbose() {
        return verbose;
    }

    @Override
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    @Override
    public boolean isQuiet() {
        return quiet;
    }

    @Override
    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }

    @Override
    public boolean isMultiStream() {
        return multiStream;
    }

    @Override
    public void setMultiStream(boolean multiStream) {
        this.multiStream = multiStream;
    }

    @Override
    public boolean isSecure() {
        return secure;
    }

    @Override
    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public boolean isLogEnabled() {
        return logEnabled;
    }

    @Override
    public void setLogEnabled(boolean b) {
        logEnabled = b;
    }

    @Override
    public String getLocalPath() {
        return localPath;
    }

    @Override
    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    @Override
    public FileLogger getLogger() {
        return logger;
    }

    @Override
    public void setLogger(FileLogger logger) {
        this.logger = logger;
    }

    @Override
    public int getMaxThreads() {
        return maxThreads;
    }

    @Override
    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    @Override
    public int getIdleTimeout() {
        return idleTimeout;
    }

    @Override
    public void setIdleTimeout(int idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    @Override
    public boolean isRateLimited() {
        return rateLimited;
    }

    @Override
    public void setRateLimited(boolean rateLimited) {
        this.rateLimited = rateLimited;
    }

    @Override
    public boolean isResumeEnabled() {
        return resumeEnabled;
    }

    @Override
    public void setResumeEnabled(boolean resumeEnabled) {
        this.resumeEnabled = resumeEnabled;
    }

    @Override
    public int getBufferSize() {
        return bufferSize;
    }

    @Override
    public int getDataTimeout() {
        return dataTimeout;
    }

    @Override
    public String getServletUrl() {
        return servletUrl;
    }

    @Override
    public int[] getDataStreamPorts() {
        return dataStreamPorts;
    }

    @Override
    public int getLogLevel() {
        return logLevel;
    }

    @Override
    public String getServerVersion() {
        return connection == null ? "" : connection.getServerInfo();
    }

    @Override
    public void setCompressionLevel(int level) throws Exception {
        compressionLevel = level;
    }

    @Override
    public void setTransferMode(int type) throws Exception {
        setMode(type);
    }

    @Override
    public void setSkipExisting(boolean skip) {
        skipExisting = skip;
    }

    @Override
    public void setChunkSize(int size) {
        chunkSize = size;
    }

    @Override
    public void setBlockSize(int size) {
        blockSize = size;
    }

    @Override
    public void setServletMode(boolean i) {
        servletMode = i;
    }

    @Override
    public void setDebug(boolean b) {
        debug = b;
    }

    @Override
    public void setDataStreamPorts(int[] ports) {
        dataStreamPorts = ports;
    }

    @Override
    public void setTempDirectory(String dirname) {
        tempDirectory = dirname;
    }

    /** Compares the local file with the remote one by MD5; false when the stopper stops it. */
    @Override
    public boolean transferFile(File file, String remoteFile, int mode, Stoppable stoppable) throws LogException, IOException, Exception {
        String local = FileUtils.getMD5(file, stoppable, mode > 0 ? mode : 65536);
        return local != null && local.equalsIgnoreCase(connection.getMd5(remoteFile).trim());
    }

    @Override
    public boolean transferFile(File file, String remoteFile, Stoppable stoppable) throws LogException, IOException, Exception {
        return transferFile(file, remoteFile, 0, stoppable);
    }

    @Override
    public boolean downloadFile(File file, String remoteFile) throws LogException, IOException, Exception {
        return transferFile(file, remoteFile, 0, null);
    }

    @Override
    public boolean transferFile(File file, String remoteFile, int inverse) throws LogException, IOException, Exception {
        return transferFile(file, remoteFile, inverse, null);
    }

    @Override
    public boolean isConnected() {
        return connection != null;
    }

    @Override
    public boolean isSupportedServer() throws IOException, LogException {
        return connection.isFileCatalystServer();
    }

    @Override
    public int getMaxBufferSize() {
        return maxBufferSize;
    }

    @Override
    public void setMaxBufferSize(int size) {
        maxBufferSize = size;
    }

    @Override
    public boolean isChecksumEnabled() {
        return checksumEnabled;
    }

    @Override
    public void setChecksumEnabled(boolean enabled) {
        checksumEnabled = enabled;
    }

    /** Logs in again on a new connection, back in the folder of the old one. */
    @Override
    public void reconnect() throws LogException, IOException {
        String dir = null;
        try {
            dir = (connection == null) ? null : connection.getCurrentDirectory();
        } catch (IOException e) {
            // the old connection is gone: start in the home folder
        }
        disconnect();
        login(userName, password);
        if (dir != null && !dir.equals(connection.getCurrentDirectory())) {
            connection.changeDirectory(dir);
        }
    }

    @Override
    public long getMaxFileTimeout() {
        return maxFileTimeout;
    }

    @Override
    public void setTimeout(long sec) {
        maxFileTimeout = sec;
    }

    @Override
    public boolean isDataStreamEnabled() {
        return dataStreamEnabled;
    }

    @Override
    public void setDataStreamEnabled(boolean enabled) {
        dataStreamEnabled = enabled;
    }

    @Override
    public void setStreamCount(int noOfStreams) {
        streamCount = noOfStreams;
    }

    @Override
    public boolean isDebug() {
        return debug;
    }

    @Override
    public int getStreamCount() {
        return streamCount;
    }

    @Override
    public void setLogLevel(int level) {
        logLevel = level;
    }

    @Override
    public int getCompressionLevel() {
        return compressionLevel;
    }

    @Override
    public void setDataTimeout(int secs) {
        dataTimeout = secs;
    }

    @Override
    public void setUseLocalTime(boolean setTime) {
        useLocalTime = setTime;
    }

    @Override
    public void setNetworkSettings(FileSelectionFilter settings) {
        networkSettings = settings;
    }

    /** Copies the source session's file to this session's server (the source's server sends it). */
    @Override
    public TransferModel transfer(TransferClient source, String localFile, String remoteFile) throws LogException, IOException, Exception {
        List<String> sources = new ArrayList<String>();
        List<String> targets = new ArrayList<String>();
        sources.add(localFile);
        targets.add(remoteFile);
        return transfer(source, sources, targets);
    }

    @Override
    public TransferModel transfer(TransferClient source, List<String> localFiles, List<String> remoteFiles) throws LogException, IOException, Exception {
        TransferRequest request = new TransferRequest();
        request.destinationHost = hostName;
        request.destinationPort = port;
        request.destinationUser = userName;
        request.destinationPassword = password;
        if (connection instanceof FtpClient) {
            request.destinationSessionId = ((FtpClient) connection).getSessionId();
        }
        return start(new FileTransfer(source.connection, request, localFiles, remoteFiles), null);
    }

    @Override
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    @Override
    public void setMaxConnections(int connections) {
        maxConnections = connections;
    }

    @Override
    public void setPassiveMode(boolean passive) {
        passiveMode = passive;
    }

    @Override
    public String[] listNames(String s) {
        try {
            FileListData list = connection.listDirectory(s, true, null);
            String[] names = new String[list.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = list.get(i).getName();
            }
            return names;
        } catch (IOException e) {
            return new String[0];
        }
    }

    @Override
    public String getServerName() {
        return serverName;
    }

    @Override
    public ConnectionContext getConnectionContext() {
        return context;
    }

    @Override
    public int getMaxConnections() {
        return maxConnections;
    }

    @Override
    public FileListData getRemoteFileList() throws LogException, IOException {
        return connection.listCurrent();
    }

    @Override
    public FileListData listFiles(String dirname) throws LogException, IOException {
        return listFilesIn(dirname);
    }

    /** The server's file events since the given one. */
    @Override
    public List<FileEvent> getEvents(long version) throws IOException, LogException {
        return connection.fetchEvents(version);
    }

    @Override
    public TransferModel upload(FileListData list, String options, String options2) throws IOException, LogException {
        return download(list, options, options2);
    }

    @Override
    public TransferModel uploadList(List a, String b, String c) throws IOException, LogException {
        return startUpload(new Vector(a), b);
    }

    @Override
    public boolean isSkipExisting() {
        return skipExisting;
    }

    @Override
    public FileSelectionFilter getNetworkSettings() {
        return networkSettings;
    }

    /** True while the last transfer runs. */
    @Override
    public boolean isBusy() {
        return currentTransfer != null && !currentTransfer.readOnly();
    }

    @Override
    public void removeEntry(FileEntry entry) {
        try {
            connection.removeEntry(entry);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public TransferModel uploadList(List a, String b, String c, boolean local) throws IOException, LogException {
        return uploadList(a, b, c);
    }

    @Override
    public TransferModel upload(Vector files, String dir, String dir2, boolean fileOnly) throws IOException, LogException {
        return download(files, dir, dir2);
    }

    @Override
    public TransferModel upload(FileListData list, String dir, String destFile, boolean useRemoteDir) throws IOException, LogException {
        return download(list, dir, destFile);
    }

    @Override
    public TransferModel downloadRemote(String fromName, String toName) throws LogException, IOException {
        File to = new File(toName);
        Vector files = new Vector();
        files.add(fromName);
        FcClientEngine engine = transferConnection();
        FileReceiveHandler receiver = new FileReceiveHandler(engine, files, to.getAbsoluteFile().getParent(), chunkSize, blockSize,
                streamCount, maxThreads, false, useLocalTime, false, true, null);
        receiver.setFailedFiles(new Vector(Arrays.asList(to.getAbsolutePath()))); // saved under the local name asked for
        return start(receiver, engine);
    }

    @Override
    public TransferModel upload(String dir, String filename, String options) throws LogException, IOException {
        Vector files = new Vector();
        files.add(dir);
        return download(files, "", filename);
    }

    @Override
    public TransferModel upload(FileEntry entry, String dir, String filter) throws LogException, IOException {
        Vector files = new Vector();
        files.add(entry.getPath());
        return download(files, dir, filter);
    }

    private TransferModel startUpload(Vector files, String remoteDir) throws LogException, IOException {
        Vector paths = new Vector();
        for (Object file : files) {
            paths.add(file.toString());
        }
        FcClientEngine engine = transferConnection();
        return start(new FileTransferHandler(engine, paths, remoteDir), engine);
    }

    /** The connection a transfer runs on: this one, or a new one logged in the same folder. */
    private FcClientEngine transferConnection() throws LogException, IOException {
        if (usesOwnTransfer()) {
            return connection;
        }
        FcClientEngine engine = openConnection();
        engine.login(userName, password);
        engine.changeDirectory(connection.getCurrentDirectory());
        return engine;
    }

    /** Runs the transfer in a thread; a connection opened for it is closed when it ends. */
    private TransferModel start(final AbstractTransfer transfer, final FcClientEngine engine) {
        transfer.setLogger(logger);
        transfer.setEventSink(listener);
        transfer.setTransferMode(servletMode ? 3 : transferMode); // a servlet moves the data over http: mode 3
        if (observer != null) {
            transfer.addObserver(observer);
        }
        currentTransfer = transfer;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    transfer.run();
                } finally {
                    if (engine != null && engine != connection) {
                        try {
                            engine.quitSession();
                            engine.disconnect();
                        } catch (IOException e) {
                            // the transfer is over either way
                        }
                    }
                }
            }
        }, "TransferClient " + hostName);
        thread.setDaemon(true);
        thread.start();
        return transfer;
    }
}
