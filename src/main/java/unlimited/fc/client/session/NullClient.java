/*
 * Provides a TransferSession that does no work: each setter and action method returns at once, and
 * each query answers with a fixed value (0, false, a constant string, null) or a newly built
 * object. Nothing passed in is stored, so a value given to a setter never comes back from the
 * matching getter, and calling order does not matter. The static wrapClient builds an anonymous
 * TimedSession that forwards each overridden call to the session it is given. It also adds
 * retrieve, which runs logout, connect, login, changeDirectory and getServerPath in that order on
 * the wrapped session. Only the private lock object affects identity, through hashCode and equals.
 */
package unlimited.fc.client.session;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;
import java.util.logging.Handler;

import unlimited.core.util.monitor.FileEvent;
import unlimited.core.util.state.ConnectionContext;
import unlimited.fc.client.transfer2.TransferClient;
import unlimited.fc.client.transfer2.FileEntry;
import unlimited.fc.client.transfer2.FileListData;
import unlimited.fc.client.transfer2.FileOp;
import unlimited.fc.client.transfer2.FileSelectionFilter;
import unlimited.fc.client.transfer2.Stoppable;
import unlimited.fc.client.transfer2.TransferModel;
import unlimited.fc.client.transfer2.TransferSession;
import unlimited.fc.client.transfer2.Transmission;
import unlimited.fc.logging.FileLogger;
import unlimited.fc.logging.LogException;
import unlimited.fc.report.TransferReport;

public class NullClient implements TransferSession {
    /**
     * The identity of this object alone drives hashCode and equals. No code in this class
     * synchronizes on it, so its only job is to give each NullClient an identity of its own.
     */
    private Object lock = new Object();
    /**
     * Single-element array that listNames returns as is. The same array object comes back on every
     * call rather than a copy.
     */
    String[] emptyValues = {""};

    /**
     * Nothing is opened anywhere in this class, so there is nothing to release, and calling close
     * again has no effect either.
     */
    @Override
    public void close() {}

    /**
     * No setup is done, so this class sets no required order between initialize, connect and
     * login.
     */
    @Override
    public void initialize() {}

    /**
     * Declares LogException and IOException to match the interface but throws neither; isConnected
     * still reports false afterwards.
     */
    @Override
    public void connect() throws LogException, IOException {}

    /**
     * The makeActive flag is ignored and no connection is made, whichever value is passed.
     */
    @Override
    public void openControlConnection(boolean makeActive) throws LogException, IOException {}

    /**
     * Fixed at false because setUseProxy does not record its argument.
     */
    @Override
    public boolean isUseProxy() {
        return false;
    }

    @Override
    public void setUseProxy(boolean useProxy) {}

    /**
     * The max value is dropped, so getBufferSize still returns 0 after this call.
     */
    @Override
    public void setBufferSize(int max) {}

    /**
     * Not stored; getServletUrl keeps returning its fixed string.
     */
    @Override
    public void setServletUrl(String servletUrl) {}

    /**
     * Builds a new anonymous Observer on every call, and its update does nothing. Two calls
     * therefore never return the same object, and an observer given to setObserver is never handed
     * back.
     */
    @Override
    public Observer getObserver() {
        return new Observer() {
            @Override
            public void update(Observable arg0, Object arg1) {
            }
        };
    }

    /**
     * The observer is not kept, so it never gets an update from this session.
     */
    @Override
    public void setObserver(Observer obs) {}

    /**
     * Creates a fresh FileOp on each call. Its remove ignores the file, and resolve and checkPath
     * both return 0 for any input, null included, because neither reads its argument.
     */
    @Override
    public FileOp getListener() {
        return new FileOp() {
            @Override
            public void remove(File f) {
            }

            @Override
            public int resolve(String command) {
                return 0;
            }

            @Override
            public int checkPath(String path) {
                return 0;
            }
        };
    }

    /**
     * Drops the listener; getListener keeps handing out new FileOp objects that do nothing.
     */
    @Override
    public void setListener(FileOp opListener) {
    }

    /**
     * Constant result, unaffected by setUploadDirectory or setRemoteDirectory.
     */
    @Override
    public String getUploadDirectory() {
        return "";
    }

    @Override
    public void setUploadDirectory(String uploadDirectory) {}

    /**
     * 0 whatever was passed to setPort, setDataPort or setLocalPort, since none of them store a
     * value.
     */
    @Override
    public int getPort() {
        return 0;
    }

    @Override
    public void setPort(int port) {}

    /**
     * 0 regardless of setConnectTimeout, setSocketTimeout, setTimeoutSeconds or setTimeout, none
     * of which keep their argument.
     */
    @Override
    public int getTimeout() {
        return 0;
    }

    @Override
    public void setConnectTimeout(int connectTimeout) {
    }

    /**
     * 0 regardless of setMaxAttempts or setMaxRetries.
     */
    @Override
    public int getMaxAttempts() {
        return 0;
    }

    @Override
    public void setMaxAttempts(int maxAttempts) {
    }

    /**
     * Reconnect and retry counters are never incremented; reconnect itself does nothing.
     */
    @Override
    public int getReconnectCount() {
        return 0;
    }

    @Override
    public void setReconnectCount(int reconnectCount) {
    }

    @Override
    public int getRetryCount() {
        return 0;
    }

    @Override
    public void setRetryCount(int retryCount) {
    }

    /**
     * Send and receive buffer sizes both read 0; their setters discard what they are given.
     */
    @Override
    public int getSocketTimeout() {
        return 0;
    }

    @Override
    public void setSocketTimeout(int socketTimeout) {
    }

    @Override
    public int getSendBufferSize() {
        return 0;
    }

    @Override
    public void setSendBufferSize(int sendBufferSize) {
    }

    @Override
    public int getReceiveBufferSize() {
        return 0;
    }

    @Override
    public void setReceiveBufferSize(int receiveBufferSize) {
    }

    /**
     * 0, since no local socket is ever bound.
     */
    @Override
    public int getLocalPort() {
        return 0;
    }

    @Override
    public void setLocalPort(int localPort) {}

    /**
     * false at every point, including after connect and login, because neither call changes any
     * state.
     */
    @Override
    public boolean isStarted() {
        return false;
    }

    /**
     * No measurement is taken; measureSpeed likewise returns 0 without any I/O.
     */
    @Override
    public int getLinkSpeed() {
        return 0;
    }

    @Override
    public void setResumeTransfers(boolean val) {}

    @Override
    public int getDataPort() {
        return 0;
    }

    @Override
    public void setDataPort(int dataPort) {
    }

    /**
     * false even after initialize and connect.
     */
    @Override
    public boolean isReady() {
        return false;
    }

    /**
     * No status is kept, so reset, resetStatus and resetState all have nothing to clear.
     */
    @Override
    public void reset() {}

    /**
     * No connection exists to tear down, so this is fine to call before connect or after close.
     */
    @Override
    public void disconnect() {}

    @Override
    public void clearCache() {}

    /**
     * Both flags are ignored.
     */
    @Override
    public void setFlags(boolean a, boolean b) {}

    /**
     * autoReconnect and throttle are not kept and change nothing elsewhere in the class.
     */
    @Override
    public void setOptions(boolean autoReconnect, boolean throttle) {
    }

    /**
     * Nothing is ever paused, which matches isPaused returning false.
     */
    @Override
    public void resume() {}

    @Override
    public void setAutoDetect(boolean detectPortRange) {}

    /**
     * The credentials are neither checked nor stored, so getUserName and getPassword do not
     * reflect them.
     */
    @Override
    public void login(String name, String passWd) throws LogException, IOException {}

    @Override
    public void logout() throws LogException, IOException {}

    /**
     * No transfer ever runs, so there is nothing to stop and isTransferActive stays false.
     */
    @Override
    public void cancel() {}

    /**
     * false for any name, null included, because the argument is never read.
     */
    @Override
    public boolean exists(String fname) throws LogException, IOException {
        return false;
    }

    /**
     * 0 for any name; no lookup is made.
     */
    @Override
    public long getFileSize(String fname) throws LogException, IOException {
        return 0;
    }

    /**
     * Returns null instead of a TransferModel. Every download and upload overload in this class,
     * along with uploadFile, downloadRemote, transfer and the list-returning uploadList overloads,
     * does the same, so a caller that reads progress from the result has to check for null first.
     */
    @Override
    public TransferModel download(String fname) throws IOException, LogException {
        return null;
    }

    /**
     * Neither the name nor the target directory is read.
     */
    @Override
    public TransferModel download(String fname, String dir) throws LogException, IOException {
        return null;
    }

    /**
     * The raw Vector is never iterated, so its element types make no difference here.
     */
    @Override
    public TransferModel download(Vector files) throws IOException, LogException {
        return null;
    }

    /**
     * The list is not inspected, so a null list is accepted.
     */
    @Override
    public TransferModel upload(FileListData list) throws IOException, LogException {
        return null;
    }

    @Override
    public TransferModel upload(FileListData list, String options)
            throws IOException, LogException {
        return null;
    }

    @Override
    public TransferModel upload(Vector filenames, String options)
            throws IOException, LogException {
        return null;
    }

    /**
     * Both directories are ignored along with the names.
     */
    @Override
    public TransferModel download(Vector filenames, String curDir, String newDir)
            throws IOException, LogException {
        return null;
    }

    @Override
    public TransferModel upload(String dir) throws IOException, LogException {
        return null;
    }

    /**
     * No file system access happens, so the File need not exist.
     */
    @Override
    public TransferModel upload(File dir) throws IOException, LogException {
        return null;
    }

    @Override
    public TransferModel uploadFile(File fromfile, String tofile) throws LogException, IOException {
        return null;
    }

    /**
     * The local File is not opened or created, and neither path string is used.
     */
    @Override
    public TransferModel download(File file, String remoteFile, String localFile)
            throws LogException, IOException {
        return null;
    }

    @Override
    public TransferModel upload(File fromfile, String tofile) throws LogException, IOException {
        return null;
    }

    @Override
    public TransferModel upload(File dir, String newFile, String oldFile) throws LogException, IOException {
        return null;
    }

    @Override
    public TransferModel upload(Vector filenames) throws IOException, LogException {
        return null;
    }

    @Override
    public TransferModel download(Vector filenames, String newDir) throws IOException, LogException {
        return null;
    }

    @Override
    public TransferModel upload(Vector filenames, String options, String uploaddir) throws IOException, LogException {
        return null;
    }

    /**
     * The Handler is not attached to any logger, so it receives no records from this session.
     */
    @Override
    public void setLogHandler(Handler ioHandler) {
    }

    /**
     * Fixed text for any filename; no remote read takes place.
     */
    @Override
    public String getRemoteText(String filename) throws IOException, LogException {
        return "";
    }

    /**
     * Constant answer with no server round trip. When wrapClient wraps a NullClient, retrieve
     * returns this value on success.
     */
    @Override
    public String getServerPath() throws LogException, IOException {
        return "";
    }

    /**
     * No current directory is tracked, so getServerPath does not change afterwards.
     */
    @Override
    public void changeDirectory(String dirname) throws LogException, IOException {}

    /**
     * No remote state changes, so a later exists or listFiles call gives the same answer as
     * before.
     */
    @Override
    public void createDirectory() throws LogException, IOException {}

    @Override
    public void removeDirectory() throws LogException, IOException {}

    @Override
    public void deleteFile(String filename) throws LogException, IOException {}

    /**
     * Unlike the three- and four-argument uploadList overloads, this one returns nothing; here it
     * also does nothing with the list.
     */
    @Override
    public void uploadList(List list) throws LogException, IOException {
    }

    @Override
    public void uploadListing(FileListData list) throws IOException, LogException {
    }

    /**
     * The array is not read, so a null or empty array is fine.
     */
    @Override
    public void addEntries(FileEntry[] entry) throws IOException, LogException {
    }

    @Override
    public void resetStatus() {}

    @Override
    public void rename(String newname) throws LogException, IOException {}

    @Override
    public void makeDirectory(String dirname) throws LogException, IOException {}

    /**
     * Neither path is used and nothing moves.
     */
    @Override
    public void moveFile(String oldFile, String newFile) throws LogException, IOException {}

    /**
     * A new FileListData is built on each call, so callers get separate objects they can change
     * without affecting later results.
     */
    @Override
    public FileListData getFileList() throws LogException, IOException {
        return new FileListData();
    }

    /**
     * Same as getFileList, and the directory argument is ignored.
     */
    @Override
    public FileListData listFilesIn(String s) throws LogException, IOException {
        return new FileListData();
    }

    /**
     * Constant result, unaffected by setHostName or setServerName.
     */
    @Override
    public String getHostName() {
        return "";
    }

    @Override
    public void setHostName(String hostName) {
    }

    @Override
    public int getSessionTimeout() {
        return 0;
    }

    @Override
    public void setSessionTimeout(int sessionTimeout) {
    }

    @Override
    public int getDebugLevel() {
        return 0;
    }

    @Override
    public void setDebugLevel(int debugLevel) {}

    @Override
    public int getFileLimit() {
        return 0;
    }

    @Override
    public void setFileLimit(int fileLimit) {}

    /**
     * 0 whether or not setRateLimit or setRateLimited was called.
     */
    @Override
    public int getRateLimit() {
        return 0;
    }

    @Override
    public void setRateLimit(int rateLimit) {}

    @Override
    public int getPacketSize() {
        return 0;
    }

    @Override
    public void setPacketSize(int packetSize) {
    }

    @Override
    public void setRemoteDirectory(String remoteDirectory) {
    }

    /**
     * false regardless of setAutoResume, setResumeEnabled or setResumeTransfers, none of which
     * store anything.
     */
    @Override
    public boolean isAutoResume() {
        return false;
    }

    @Override
    public void setAutoResume(boolean autoResume) {
    }

    /**
     * false, just like isCompressionEnabled, while getCompressionLevel returns 0; setCompressed
     * and setCompressionLevel leave all three unchanged.
     */
    @Override
    public boolean isCompressed() {
        return false;
    }

    @Override
    public void setCompressed(boolean compressed) {
    }

    /**
     * isVerbose and isQuiet both report false, so the two flags never disagree.
     */
    @Override
    public boolean isVerbose() {
        return false;
    }

    @Override
    public void setVerbose(boolean verbose) {
    }

    @Override
    public boolean isQuiet() {
        return false;
    }

    @Override
    public void setQuiet(boolean quiet) {
    }

    @Override
    public boolean isMultiStream() {
        return false;
    }

    @Override
    public void setMultiStream(boolean multiStream) {
    }

    /**
     * false whatever setSecure was given.
     */
    @Override
    public boolean isSecure() {
        return false;
    }

    @Override
    public void setSecure(boolean secure) {
    }

    /**
     * Constant string. When wrapClient wraps a NullClient, retrieve passes this value back into
     * login.
     */
    @Override
    public String getUserName() {
        return "";
    }

    @Override
    public void setUserName(String userName) {
    }

    /**
     * Constant string, unaffected by setPassword or initSession; retrieve reads it as the login
     * password.
     */
    @Override
    public String getPassword() {
        return "";
    }

    @Override
    public void setPassword(String password) {
    }

    @Override
    public boolean isLogEnabled() {
        return false;
    }

    @Override
    public void setLogEnabled(boolean b) {
    }

    @Override
    public String getLocalPath() {
        return "";
    }

    @Override
    public void setLocalPath(String localPath) {
    }

    /**
     * Builds a new FileLogger on every call, so settings applied to one returned logger are not
     * seen through the next call, and setLogger keeps nothing.
     */
    @Override
    public FileLogger getLogger() {
        return new FileLogger();
    }

    @Override
    public void setLogger(FileLogger logger) {
    }

    @Override
    public int getMaxThreads() {
        return 0;
    }

    @Override
    public void setMaxThreads(int maxThreads) {
    }

    @Override
    public int getIdleTimeout() {
        return 0;
    }

    @Override
    public void setIdleTimeout(int idleTimeout) {
    }

    /**
     * false, matching getRateLimit's 0.
     */
    @Override
    public boolean isRateLimited() {
        return false;
    }

    @Override
    public void setRateLimited(boolean rateLimited) {
    }

    @Override
    public boolean isResumeEnabled() {
        return false;
    }

    @Override
    public void setResumeEnabled(boolean resumeEnabled) {
    }

    @Override
    public int getPort2() {
        return 0;
    }

    @Override
    public int getLocalFileCount() {
        return 0;
    }

    @Override
    public int getProxyHost() {
        return 0;
    }

    @Override
    public int getProxyPort() {
        return 0;
    }

    @Override
    public boolean isUdpDisabled() {
        return false;
    }

    /**
     * 0 whatever has been called before, since connect, login and reconnect leave no trace.
     */
    @Override
    public int getConnectionStatus() {
        return 0;
    }

    @Override
    public boolean isBandwidthTest() {
        return false;
    }

    @Override
    public boolean isMultiThreaded() {
        return false;
    }

    @Override
    public int getBufferSize() {
        return 0;
    }

    @Override
    public int getDataTimeout() {
        return 0;
    }

    @Override
    public int getServerPort() {
        return 0;
    }

    @Override
    public String getServletUrl() {
        return "";
    }

    @Override
    public String getRemotePathSeparator() {
        return "";
    }

    @Override
    public boolean isCompressionEnabled() {
        return false;
    }

    @Override
    public boolean isKeepAlive() {
        return false;
    }

    @Override
    public int getTimeoutValue() {
        return 0;
    }

    /**
     * Allocates a new one-element int array on every call. Java zero-fills new arrays, so the
     * single port reads 0, and neither setDataStreamPorts nor setDataStreamPort changes it.
     */
    @Override
    public int[] getDataStreamPorts() {
        return new int[1];
    }

    @Override
    public int getLogLevel() {
        return 0;
    }

    @Override
    public String getServerVersion() {
        return "";
    }

    @Override
    public void setTimeoutSeconds(int secs) {
    }

    /**
     * Declares Exception but throws nothing for any level, negative or out-of-range values
     * included.
     */
    @Override
    public void setCompressionLevel(int level) throws Exception {

    }

    /**
     * The mode is ignored and no exception is thrown, whatever int is passed.
     */
    @Override
    public void setConnectionMode(int mode) throws Exception {
    }

    @Override
    public void setTransferMode(int type) throws Exception {
    }

    @Override
    public void setSkipExisting(boolean skip) {
    }

    /**
     * Nothing is enforced, and getBandwidthLimit still returns 0 afterwards.
     */
    @Override
    public void setBandwidthLimit(int val) throws Exception {
    }

    @Override
    public void setStrictMode(boolean b) {}

    @Override
    public void setUdpDisabled(boolean flag) {}

    @Override
    public void setDataStreamPort(int port) {
    }

    @Override
    public void setChunkSize(int size) {}

    @Override
    public void setBlockSize(int size) {}

    @Override
    public void setSessionId(String sessionId) {
    }

    /**
     * The name, user and password are dropped, so getUserName and getPassword are unaffected.
     */
    @Override
    public void initSession(String name, String user, String password) {
    }

    @Override
    public void setLogPrefix(String prefix) {
    }

    @Override
    public void setServletMode(boolean i) {
    }

    @Override
    public void setDebug(boolean b) {
    }

    @Override
    public void setWriteBufferSize(int size) {
    }

    /**
     * The array is not read or copied, so null is accepted.
     */
    @Override
    public void setDataStreamPorts(int[] ports) {
    }

    @Override
    public void setReadTimeout(int timeout) {
    }

    @Override
    public void setTempDirectory(String dirname) {
    }

    @Override
    public void setMaxFileSize(int size) {}

    /**
     * Uses the lock object's hash. For a plain Object that is its identity hash, which agrees with
     * equals comparing lock objects.
     */
    @Override
    public int hashCode() {
        return lock.hashCode();
    }

    /**
     * Two NullClients are equal only when their lock objects are equal. lock is a new plain Object
     * per instance, and Object.equals compares identity, so an instance equals only itself.
     */
    @Override
    public boolean equals(Object obj) {
        // Identity shortcut, taken before any field is read.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison rather than instanceof, so an object of any subclass, anonymous
        // ones included, is never equal to a plain NullClient.
        if (getClass() != obj.getClass()) {
            return false;
        }
        NullClient other = (NullClient) obj;
        // Null-tolerant comparison of the two lock fields. lock is set when the object is built
        // and is not reassigned in this class, so the else branch is the one that runs.
        if (lock == null) {
            if (other.lock != null) {
                return false;
            }
        } else if (!lock.equals(other.lock)) {
            return false;
        }
        return true;
    }

    @Override
    public void setMaxBandwidth(int bandwidth) {
    }

    @Override
    public void setNetworkMode(boolean flag, int mode) {

    }

    /**
     * No I/O is done despite the declared exceptions, and the speed is reported as 0.
     */
    @Override
    public int measureSpeed() throws FileNotFoundException, IOException {
        return 0;
    }

    /**
     * The file is not opened or written, and both mode arguments are ignored.
     */
    @Override
    public int testWriteSpeed(File file, int mode, int mode2) throws FileNotFoundException, IOException {
        return 0;
    }

    /**
     * 0, since no transfer is ever counted.
     */
    @Override
    public int getTransferCount() throws LogException, IOException {
        return 0;
    }

    @Override
    public int getMaxFileSize() throws LogException, IOException {
        return 0;
    }

    @Override
    public void resetState() {
    }

    /**
     * Returns false without starting anything, and the Stoppable is never consulted; the other
     * transferFile overloads and downloadFile behave the same way.
     */
    @Override
    public boolean transferFile(File file, String remoteFile, Stoppable stoppable) throws LogException, IOException, Exception {
        return false;
    }

    @Override
    public boolean downloadFile(File file, String remoteFile) throws LogException, IOException, Exception {
        return false;
    }

    @Override
    public boolean transferFile(File file, String remoteFile, int inverse) throws LogException, IOException, Exception {
        return false;
    }

    @Override
    public boolean transferFile(File file, String remoteFile, int mode, Stoppable stoppable) throws LogException, IOException, Exception {
        return false;
    }

    /**
     * Same constant answer as getRemoteText, for any filename.
     */
    @Override
    public String getRemoteContent(String filename) throws LogException, IOException {
        return "";
    }

    /**
     * Nothing is sent, so there is nothing to bring in line.
     */
    @Override
    public void sync() throws LogException, IOException {
    }

    @Override
    public String getRemoteFileName(String filename) throws LogException, IOException {
        return "";
    }

    /**
     * false even straight after connect or reconnect.
     */
    @Override
    public boolean isConnected() {
        return false;
    }

    /**
     * Declares LogException but never throws it, and returns a constant string.
     */
    @Override
    public String getHost() throws LogException {
        return "";
    }

    /**
     * isSupportedServer and supportsTcp both answer false without contacting any server.
     */
    @Override
    public boolean isSupportedServer() throws IOException, LogException {
        return false;
    }

    @Override
    public boolean supportsTcp() throws IOException, LogException {
        return false;
    }

    @Override
    public int getMaxBufferSize() {
        return 0;
    }

    @Override
    public void setMaxBufferSize(int size) {
    }

    /**
     * 0, since no transfer is ever in progress.
     */
    @Override
    public long getTimeRemaining() {
        return 0;
    }

    @Override
    public boolean isChecksumEnabled() {
        return false;
    }

    @Override
    public void setChecksumEnabled(boolean enabled) {
    }

    @Override
    public void setMaxRetries(int retries) {
    }

    /**
     * Does nothing, so isConnected stays false afterwards.
     */
    @Override
    public void reconnect() throws LogException, IOException {
    }

    @Override
    public long getMaxFileTimeout() {
        return 0;
    }

    @Override
    public void setTimeout(long sec) {
    }

    /**
     * false regardless of setDataStreamEnabled; getStreamCount likewise stays 0 whatever
     * setStreamCount receives.
     */
    @Override
    public boolean isDataStreamEnabled() {
        return false;
    }

    @Override
    public void setDataStreamEnabled(boolean enabled) {
    }

    @Override
    public int getPacketSizeValue() {
        return 0;
    }

    @Override
    public void setStreamCount(int noOfStreams) {
    }

    @Override
    public boolean isDebug() {
        return false;
    }

    @Override
    public int getStreamCount() {
        return 0;
    }

    @Override
    public void setLogLevel(int level) {
    }

    @Override
    public void flushLogs() {
    }

    @Override
    public int getCompressionLevel() {
        return 0;
    }

    @Override
    public void setDataTimeout(int secs) {
    }

    @Override
    public void setUseLocalTime(boolean setTime) {
    }

    @Override
    public void setNetworkSettings(FileSelectionFilter settings) {
    }

    /**
     * The source client and both paths are ignored, and the result is null.
     */
    @Override
    public TransferModel transfer(TransferClient source, String localFile, String remoteFile) throws LogException, IOException, Exception {
        return null;
    }

    /**
     * Neither list is read, so their lengths and contents have no effect.
     */
    @Override
    public TransferModel transfer(TransferClient source, List<String> localFiles, List<String> remoteFiles) throws LogException, IOException,
            Exception {
        return null;
    }

    @Override
    public int getRemotePort() throws LogException, IOException {
        return 0;
    }

    @Override
    public int getBandwidthLimit() throws LogException, IOException {
        return 0;
    }

    @Override
    public void setRemotePath(String s) {
    }

    @Override
    public void setAllowOverwrite(boolean b) {
    }

    @Override
    public void setServerName(String serverName) {
    }

    @Override
    public void setMaxConnections(int connections) {
    }

    @Override
    public void setPassiveMode(boolean passive) {
    }

    /**
     * Hands back the shared emptyValues array for any argument, so every call returns the same
     * single-element array object.
     */
    @Override
    public String[] listNames(String s) {
        return emptyValues;
    }

    @Override
    public int getFileCount() {
        return 0;
    }

    @Override
    public int getRetryDelay() {
        return 0;
    }

    @Override
    public String getLocalDirectory() {
        return "";
    }

    @Override
    public String getServerName() {
        return "";
    }

    /**
     * Returns null rather than a ConnectionContext object, so callers must check before using it.
     */
    @Override
    public ConnectionContext getConnectionContext() {
        return null;
    }

    @Override
    public int getMaxConnections() {
        return 0;
    }

    /**
     * All nine values are discarded, and none of the declared exceptions is thrown.
     */
    @Override
    public void setTransferSettings(String s, String u, int maxConn, long minSize, long maxSize, int mode, int mode2,
            int maxAtt, int timeout) throws IOException, LogException, NoSuchAlgorithmException, LogException,
            IOException {
    }

    /**
     * A new FileListData per call, the same as getFileList and listFiles.
     */
    @Override
    public FileListData getRemoteFileList() throws LogException, IOException {
        return new FileListData();
    }

    @Override
    public FileListData listFiles(String dirname) throws LogException, IOException {
        return new FileListData();
    }

    /**
     * false without any network check.
     */
    @Override
    public boolean isOnline() throws LogException, IOException {
        return false;
    }

    /**
     * A new empty ArrayList on each call, whatever version is asked for, so callers may add to it
     * without affecting later results.
     */
    @Override
    public List<FileEvent> getEvents(long version) throws IOException, LogException {
        return new ArrayList<>();
    }

    @Override
    public TransferModel upload(FileListData list, String options, String options2) throws IOException,
            LogException {
        return null;
    }

    /**
     * Neither the File nor the target name is used, and no IOException is raised.
     */
    @Override
    public void writeFile(File file, String file2) throws IOException {
    }

    /**
     * All three arguments are ignored.
     */
    @Override
    public void transferPart(String a, int b, String c) throws LogException, IOException {
    }

    @Override
    public TransferModel uploadList(List a, String b, String c) throws IOException, LogException {
        return null;
    }

    /**
     * Nothing is stored, so a later removeEntry has nothing to take out.
     */
    @Override
    public void addEntry(FileEntry entry) {
    }

    @Override
    public String getEncoding() {
        return "";
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public String getRemoteHost() {
        return "";
    }

    @Override
    public int getDefaultTimeout() {
        return 0;
    }

    @Override
    public boolean isSkipExisting() {
        return false;
    }

    /**
     * Builds a new FileSelectionFilter per call; setNetworkSettings does not keep its argument.
     */
    @Override
    public FileSelectionFilter getNetworkSettings() {
        return new FileSelectionFilter();
    }

    /**
     * No transfer is tracked, so this, isBusy, isPaused, isRunning and isFinished all report
     * false.
     */
    @Override
    public boolean isTransferActive() {
        return false;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public void removeEntry(FileEntry entry) {
    }

    @Override
    public TransferModel uploadList(List a, String b, String c, boolean local) throws IOException, LogException {
        return null;
    }

    @Override
    public TransferModel upload(Vector files, String dir, String dir2, boolean fileOnly) throws IOException,
            LogException {
        return null;
    }

    @Override
    public TransferModel upload(FileListData list, String dir, String destFile, boolean useRemoteDir) throws IOException,
            LogException {
        return null;
    }

    @Override
    public boolean isFinished() {
        return false;
    }

    /**
     * The Transmission is not kept or started.
     */
    @Override
    public void addTransmission(Transmission dest) {
    }

    @Override
    public TransferModel downloadRemote(String fromName, String toName) throws LogException, IOException {
        return null;
    }

    @Override
    public TransferModel upload(String dir, String filename, String options) throws LogException, IOException {
        return null;
    }

    @Override
    public TransferModel upload(FileEntry entry, String dir, String filter) throws LogException, IOException {
        return null;
    }

    @Override
    public int getLocalBufferSize() {
        return 0;
    }

    /**
     * Returns null, unlike the other string getters in this class, which return a constant string.
     */
    @Override
    public String getServerAddress() {
        return null;
    }

    /**
     * setConnectionCount, setRemoteEncoding, setProxyHost and setServerPath all discard their
     * argument.
     */
    @Override
    public void setConnectionCount(int connectionCount) {
    }

    @Override
    public void setRemoteEncoding(String remoteEncoding) {
    }

    @Override
    public void setProxyHost(String proxyHost) {
    }

    @Override
    public void setServerPath(String serverPath) {
    }

    /**
     * Wraps the given session in a {@link TimedSession} that delegates every call to it.
     */
    public static TimedSession wrapClient(final TransferSession client) {
        // The name passed to the TimedSession constructor is a fixed label. Each override below
        // calls the method of the same name on client with the same arguments and returns its
        // result, so any exception client throws reaches the caller unchanged.
        return new TimedSession("testClient") {

            // Closing the wrapper closes client directly.
            @Override
            public void close() {
                client.close();
            }

            @Override
            public void initialize() {
                client.initialize();
            }

            // retrieve calls this right after logout, through the wrapper.
            @Override
            public void connect() throws LogException, IOException {
                client.connect();
            }

            // The parameter here is named connect, but it is passed through as client's makeActive
            // argument.
            @Override
            public void openControlConnection(boolean connect) throws LogException, IOException {
                client.openControlConnection(connect);
            }

            @Override
            public boolean isUseProxy() {
                return client.isUseProxy();
            }

            @Override
            public void setUseProxy(boolean useProxy) {
                client.setUseProxy(useProxy);
            }

            @Override
            public void setBufferSize(int max) {
                client.setBufferSize(max);
            }

            @Override
            public void setServletUrl(String servletUrl) {
                client.setServletUrl(servletUrl);
            }

            @Override
            public Observer getObserver() {
                return client.getObserver();
            }

            @Override
            public void setObserver(Observer obs) {
                client.setObserver(obs);
            }

            @Override
            public FileOp getListener() {
                return client.getListener();
            }

            @Override
            public void setListener(FileOp opListener) {
                client.setListener(opListener);
            }

            @Override
            public String getUploadDirectory() {
                return client.getUploadDirectory();
            }

            @Override
            public void setUploadDirectory(String uploadDirectory) {
                client.setUploadDirectory(uploadDirectory);
            }

            @Override
            public int getPort() {
                return client.getPort();
            }

            @Override
            public void setPort(int port) {
                client.setPort(port);
            }

            @Override
            public int getTimeout() {
                return client.getTimeout();
            }

            @Override
            public void setConnectTimeout(int connectTimeout) {
                client.setConnectTimeout(connectTimeout);
            }

            @Override
            public int getMaxAttempts() {
                return client.getMaxAttempts();
            }

            @Override
            public void setMaxAttempts(int maxAttempts) {
                client.setMaxAttempts(maxAttempts);
            }

            @Override
            public int getReconnectCount() {
                return client.getReconnectCount();
            }

            @Override
            public void setReconnectCount(int reconnectCount) {
                client.setReconnectCount(reconnectCount);
            }

            @Override
            public int getRetryCount() {
                return client.getRetryCount();
            }

            @Override
            public void setRetryCount(int retryCount) {
                client.setRetryCount(retryCount);
            }

            @Override
            public int getSocketTimeout() {
                return client.getSocketTimeout();
            }

            @Override
            public void setSocketTimeout(int socketTimeout) {
                client.setSocketTimeout(socketTimeout);
            }

            @Override
            public int getSendBufferSize() {
                return client.getSendBufferSize();
            }

            @Override
            public void setSendBufferSize(int sendBufferSize) {
                client.setSendBufferSize(sendBufferSize);
            }

            @Override
            public int getReceiveBufferSize() {
                return client.getReceiveBufferSize();
            }

            @Override
            public void setReceiveBufferSize(int receiveBufferSize) {
                client.setReceiveBufferSize(receiveBufferSize);
            }

            @Override
            public int getLocalPort() {
                return client.getLocalPort();
            }

            @Override
            public void setLocalPort(int localPort) {
                client.setLocalPort(localPort);
            }

            @Override
            public boolean isStarted() {
                return client.isStarted();
            }

            @Override
            public int getLinkSpeed() {
                return client.getLinkSpeed();
            }

            @Override
            public void setResumeTransfers(boolean val) {
                client.setResumeTransfers(val);
            }

            @Override
            public int getDataPort() {
                return client.getDataPort();
            }

            @Override
            public void setDataPort(int dataPort) {
                client.setDataPort(dataPort);
            }

            @Override
            public boolean isReady() {
                return client.isReady();
            }

            @Override
            public void reset() {
                client.reset();
            }

            @Override
            public void disconnect() {
                client.disconnect();
            }

            @Override
            public void clearCache() {
                client.clearCache();
            }

            @Override
            public void setFlags(boolean a, boolean b) {
                client.setFlags(a, b);
            }

            @Override
            public void setOptions(boolean autoReconnect, boolean throttle) {
                client.setOptions(autoReconnect, throttle);
            }

            @Override
            public void resume() {
                client.resume();
            }

            @Override
            public void setAutoDetect(boolean detectPortRange) {
                client.setAutoDetect(detectPortRange);
            }

            // The credentials go to client exactly as given; the wrapper does not inspect them.
            // retrieve calls this with client's own getUserName and getPassword results.
            @Override
            public void login(String name, String passWd) throws LogException, IOException {
                client.login(name, passWd);
            }

            // The first step of retrieve.
            @Override
            public void logout() throws LogException, IOException {
                client.logout();
            }

            @Override
            public void cancel() {
                client.cancel();
            }

            @Override
            public boolean exists(String fname) throws LogException, IOException {
                return client.exists(fname);
            }

            @Override
            public long getFileSize(String fname) throws LogException, IOException {
                return client.getFileSize(fname);
            }

            // Returns the TransferModel from client as is, null included, without wrapping it.
            @Override
            public TransferModel download(String fname) throws IOException, LogException {
                return client.download(fname);
            }

            @Override
            public TransferModel download(String fname, String dir) throws LogException, IOException {
                return client.download(fname, dir);
            }

            @Override
            public TransferModel downloadRemote(String fromName, String toName) throws LogException, IOException{
               return client.downloadRemote(fromName, toName);
            }

            @Override
            public TransferModel upload(String dir, String filename, String options) throws LogException, IOException{
               return client.upload(dir, filename, options);
            }

            @Override
            public TransferModel upload(FileEntry entry, String dir, String filter) throws LogException, IOException{
               return client.upload(entry, dir, filter);
            }

            @Override
            public TransferModel download(Vector files) throws IOException, LogException {
                return client.download(files);
            }

            @Override
            public TransferModel upload(FileListData list) throws IOException, LogException {
                return client.upload(list);
            }

            @Override
            public TransferModel upload(FileListData list, String options) throws IOException, LogException {
                return client.upload(list, options);
            }

            // Both option strings are passed on in the same order.
            @Override
            public TransferModel upload(FileListData list, String options, String options2) throws IOException, LogException {
                return client.upload(list, options, options2);
            }
            @Override
            public TransferModel upload(FileListData list, String dir, String destFile, boolean useRemoteDir) throws IOException, LogException {
                return client.upload(list, dir, destFile, useRemoteDir);
            }

            @Override
            public TransferModel upload(Vector filenames, String options) throws IOException, LogException {
                return client.upload(filenames, options);
            }

            @Override
            public TransferModel download(Vector filenames, String curDir, String newDir) throws IOException, LogException {
                return client.download(filenames, curDir, newDir);
            }

            @Override
            public TransferModel download(Vector files, String curDir) throws IOException, LogException{
               return client.download(files, curDir);
            }

            @Override
            public TransferModel upload(Vector files, String dir, String dir2) throws IOException, LogException{
               return client.upload(files, dir, dir2);
            }

            @Override
            public TransferModel upload(Vector files, String dir, String dir2, boolean fileOnly) throws IOException, LogException{
               return client.upload(files, dir, dir2, fileOnly);
            }
            @Override
            public TransferModel upload(String dirname) throws IOException, LogException{
               return client.upload(dirname);
            }

            // The File goes to client untouched; the wrapper does not check whether it exists.
            @Override
            public TransferModel upload(File file) throws IOException, LogException {
                return client.upload(file);
            }

            @Override
            public TransferModel uploadFile(File fromfile, String tofile) throws LogException, IOException {
                return client.uploadFile(fromfile, tofile);
            }

            @Override
            public TransferModel download(File file, String remoteFile, String localFile) throws LogException, IOException{
               return client.download(file, remoteFile, localFile);
            }

            @Override
            public TransferModel upload(File fromfile, String tofile) throws LogException, IOException {
                return client.upload(fromfile, tofile);
            }

            @Override
            public TransferModel upload(File dir, String newFile, String oldFile) throws LogException, IOException {
                return client.upload(dir, newFile, oldFile);
            }

            @Override
            public TransferModel upload(Vector filenames) throws IOException, LogException {
                return client.upload(filenames);
            }

            // The Handler is attached only if client attaches it; a NullClient discards it.
            @Override
            public void setLogHandler(Handler ioHandler) {
                client.setLogHandler(ioHandler);
            }

            @Override
            public String getRemoteText(String filename) throws IOException, LogException {
                return client.getRemoteText(filename);
            }

            // retrieve gets its result from here when every earlier step succeeds.
            @Override
            public String getServerPath() throws LogException, IOException {
                return client.getServerPath();
            }

            // retrieve calls this with its own argument after logging in again.
            @Override
            public void changeDirectory(String dirname) throws LogException, IOException {
                client.changeDirectory(dirname);
            }

            @Override
            public void createDirectory() throws LogException, IOException {
                client.createDirectory();
            }

            @Override
            public void removeDirectory() throws LogException, IOException {
                client.removeDirectory();
            }

            @Override
            public void deleteFile(String filename) throws LogException, IOException {
                client.deleteFile(filename);
            }

            @Override
            public void uploadList(List list) throws LogException, IOException {
                client.uploadList(list);
            }

            @Override
            public void uploadListing(FileListData list) throws IOException, LogException {
                client.uploadListing(list);
            }

            @Override
            public void addEntries(FileEntry[] entry) throws IOException, LogException {
                client.addEntries(entry);
            }

            @Override
            public void resetStatus() {
                client.resetStatus();
            }

            @Override
            public void rename(String newname) throws LogException, IOException {
                client.rename(newname);
            }

            @Override
            public void makeDirectory(String dirname) throws LogException, IOException {
                client.makeDirectory(dirname);
            }

            @Override
            public void moveFile(String oldFile, String newFile) throws LogException, IOException {
                client.moveFile(oldFile, newFile);
            }

            @Override
            public FileListData getFileList() throws LogException, IOException {
                return client.getFileList();
            }

            @Override
            public FileListData getRemoteFileList() throws LogException, IOException{
               return client.getRemoteFileList();
            }
            @Override
            public FileListData listFiles(String dirname) throws LogException, IOException{
               return client.listFiles(dirname);
            }

            @Override
            public FileListData listFilesIn(String s) throws LogException, IOException {
                return client.listFilesIn(s);
            }

            @Override
            public String getHostName() {
                return client.getHostName();
            }

            @Override
            public void setHostName(String hostName) {
                client.setHostName(hostName);
            }

            @Override
            public int getSessionTimeout() {
                return client.getSessionTimeout();
            }

            @Override
            public void setSessionTimeout(int sessionTimeout) {
                client.setSessionTimeout(sessionTimeout);
            }

            @Override
            public int getDebugLevel() {
                return client.getDebugLevel();
            }

            @Override
            public void setDebugLevel(int debugLevel) {
                client.setDebugLevel(debugLevel);
            }

            @Override
            public int getFileLimit() {
                return client.getFileLimit();
            }

            @Override
            public void setFileLimit(int fileLimit) {
                client.setFileLimit(fileLimit);
            }

            @Override
            public int getRateLimit() {
                return client.getRateLimit();
            }

            @Override
            public void setRateLimit(int rateLimit) {
                client.setRateLimit(rateLimit);
            }

            @Override
            public int getPacketSize() {
                return client.getPacketSize();
            }

            @Override
            public void setPacketSize(int packetSize) {
                client.setPacketSize(packetSize);
            }

            @Override
            public void setRemoteDirectory(String remoteDirectory) {
                client.setRemoteDirectory(remoteDirectory);
            }

            @Override
            public boolean isAutoResume() {
                return client.isAutoResume();
            }

            @Override
            public void setAutoResume(boolean autoResume) {
                client.setAutoResume(autoResume);
            }

            @Override
            public boolean isCompressed() {
                return client.isCompressed();
            }

            @Override
            public void setCompressed(boolean compressed) {
                client.setCompressed(compressed);
            }

            @Override
            public boolean isVerbose() {
                return client.isVerbose();
            }

            @Override
            public void setVerbose(boolean verbose) {
                client.setVerbose(verbose);
            }

            @Override
            public boolean isQuiet() {
                return client.isQuiet();
            }

            @Override
            public void setQuiet(boolean quiet) {
                client.setQuiet(quiet);
            }

            @Override
            public boolean isMultiStream() {
                return client.isMultiStream();
            }

            @Override
            public void setMultiStream(boolean multiStream) {
                client.setMultiStream(multiStream);
            }

            @Override
            public boolean isSecure() {
                return client.isSecure();
            }

            @Override
            public void setSecure(boolean secure) {
                client.setSecure(secure);
            }

            // retrieve reads the user name from client at the moment it logs back in.
            @Override
            public String getUserName() {
                return client.getUserName();
            }

            @Override
            public void setUserName(String userName) {
                client.setUserName(userName);
            }

            // Read by retrieve at the moment it logs back in, so any change to client's password
            // before that point is picked up.
            @Override
            public String getPassword() {
                return client.getPassword();
            }

            @Override
            public void setPassword(String password) {
                client.setPassword(password);
            }

            @Override
            public boolean isLogEnabled() {
                return client.isLogEnabled();
            }

            @Override
            public void setLogEnabled(boolean b) {
                client.setLogEnabled(b);
            }

            @Override
            public String getLocalPath() {
                return client.getLocalPath();
            }

            @Override
            public void setLocalPath(String localPath) {
                client.setLocalPath(localPath);
            }

            @Override
            public FileLogger getLogger() {
                return client.getLogger();
            }

            @Override
            public void setLogger(FileLogger logger) {
                client.setLogger(logger);
            }

            @Override
            public int getMaxThreads() {
                return client.getMaxThreads();
            }

            @Override
            public void setMaxThreads(int maxThreads) {
                client.setMaxThreads(maxThreads);
            }

            @Override
            public int getIdleTimeout() {
                return client.getIdleTimeout();
            }

            @Override
            public void setIdleTimeout(int idleTimeout) {
                client.setIdleTimeout(idleTimeout);
            }

            @Override
            public boolean isRateLimited() {
                return client.isRateLimited();
            }

            @Override
            public void setRateLimited(boolean rateLimited) {
                client.setRateLimited(rateLimited);
            }

            @Override
            public boolean isResumeEnabled() {
                return client.isResumeEnabled();
            }

            @Override
            public void setResumeEnabled(boolean resumeEnabled) {
                client.setResumeEnabled(resumeEnabled);
            }

            @Override
            public int getPort2() {
                return client.getPort2();
            }

            @Override
            public int getLocalFileCount() {
                return client.getLocalFileCount();
            }

            @Override
            public int getProxyHost() {
                return client.getProxyHost();
            }

            @Override
            public int getProxyPort() {
                return client.getProxyPort();
            }

            @Override
            public boolean isUdpDisabled() {
                return client.isUdpDisabled();
            }

            @Override
            public int getConnectionStatus() {
                return client.getConnectionStatus();
            }

            @Override
            public boolean isBandwidthTest() {
                return client.isBandwidthTest();
            }

            @Override
            public boolean isMultiThreaded() {
                return client.isMultiThreaded();
            }

            @Override
            public int getBufferSize() {
                return client.getBufferSize();
            }

            @Override
            public int getDataTimeout() {
                return client.getDataTimeout();
            }

            @Override
            public int getServerPort() {
                return client.getServerPort();
            }

            @Override
            public String getServletUrl() {
                return client.getServletUrl();
            }

            @Override
            public String getRemotePathSeparator() {
                return client.getRemotePathSeparator();
            }

            @Override
            public boolean isCompressionEnabled() {
                return client.isCompressionEnabled();
            }

            @Override
            public boolean isKeepAlive() {
                return client.isKeepAlive();
            }

            @Override
            public int getTimeoutValue() {
                return client.getTimeoutValue();
            }

            // Returns client's array as is; with a NullClient each call yields a new one-element
            // array.
            @Override
            public int[] getDataStreamPorts() {
                return client.getDataStreamPorts();
            }

            @Override
            public int getLogLevel() {
                return client.getLogLevel();
            }

            @Override
            public String getServerVersion() {
                return client.getServerVersion();
            }

            @Override
            public void setTimeoutSeconds(int secs) {
                client.setTimeoutSeconds(secs);
            }

            @Override
            public void setCompressionLevel(int level) throws Exception {
                client.setCompressionLevel(level);
            }

            @Override
            public void setConnectionMode(int mode) throws Exception {
                client.setConnectionMode(mode);
            }

            @Override
            public void setTransferMode(int type) throws Exception {
                client.setTransferMode(type);
            }

            @Override
            public void setSkipExisting(boolean skip) {
                client.setSkipExisting(skip);
            }

            @Override
            public void setBandwidthLimit(int val) throws Exception {
                client.setBandwidthLimit(val);
            }

            @Override
            public void setStrictMode(boolean b) {
                client.setStrictMode(b);
            }

            @Override
            public void setUdpDisabled(boolean flag) {
                client.setUdpDisabled(flag);
            }

            @Override
            public void setDataStreamPort(int port) {
                client.setDataStreamPort(port);
            }

            @Override
            public void setChunkSize(int size) {
                client.setChunkSize(size);
            }

            @Override
            public void setBlockSize(int size) {
                client.setBlockSize(size);
            }

            @Override
            public void setSessionId(String sessionId) {
                client.setSessionId(sessionId);
            }

            @Override
            public void setLogPrefix(String prefix) {
                client.setLogPrefix(prefix);
            }

            @Override
            public void initSession(String name, String user, String password) {
                client.initSession(name, user, password);
            }

            @Override
            public void setServletMode(boolean i) {
                client.setServletMode(i);
            }

            @Override
            public void setDebug(boolean b) {
                client.setDebug(b);
            }

            @Override
            public void setWriteBufferSize(int size) {
                client.setWriteBufferSize(size);
            }

            @Override
            public void setDataStreamPorts(int[] ports) {
                client.setDataStreamPorts(ports);
            }

            @Override
            public void setReadTimeout(int timeout) {
                client.setReadTimeout(timeout);
            }

            @Override
            public void setTempDirectory(String dirname) {
                client.setTempDirectory(dirname);
            }

            @Override
            public void setMaxFileSize(int size) {
                client.setMaxFileSize(size);
            }

            @Override
            public void setMaxBandwidth(int bandwidth) {
                client.setMaxBandwidth(bandwidth);
            }

            @Override
            public void setNetworkMode(boolean flag, int mode) {
                client.setNetworkMode(flag, mode);
            }

            @Override
            public int measureSpeed() throws FileNotFoundException, IOException {
                return client.measureSpeed();
            }

            @Override
            public int testWriteSpeed(File file, int mode, int mode2) throws FileNotFoundException, IOException {
                return client.testWriteSpeed(file, mode, mode2);
            }

            @Override
            public int getTransferCount() throws LogException, IOException {
                return client.getTransferCount();
            }

            @Override
            public int getMaxFileSize() throws LogException, IOException {
                return client.getMaxFileSize();
            }

            @Override
            public void resetState() {
                client.resetState();
            }

            @Override
            public boolean transferFile(File file, String remoteFile, Stoppable stoppable) throws LogException, IOException, Exception {
                return client.transferFile(file, remoteFile, stoppable);
            }

            @Override
            public boolean downloadFile(File file, String remoteFile) throws LogException, IOException, Exception {
                return client.downloadFile(file, remoteFile);
            }

            @Override
            public boolean transferFile(File file, String remoteFile, int inverse) throws LogException, IOException, Exception {
                return client.transferFile(file, remoteFile, inverse);
            }

            @Override
            public boolean transferFile(File file, String remoteFile, int mode, Stoppable stoppable) throws LogException, IOException, Exception {
                return client.transferFile(file, remoteFile, mode, stoppable);
            }

            @Override
            public String getRemoteContent(String filename) throws LogException, IOException {
                return client.getRemoteContent(filename);
            }

            @Override
            public void sync() throws LogException, IOException {
                client.sync();
            }

            @Override
            public String getRemoteFileName(String filename) throws LogException, IOException {
                return client.getRemoteFileName(filename);
            }

            @Override
            public boolean isConnected() {
                return client.isConnected();
            }

            @Override
            public String getHost() throws LogException {
                return client.getHost();
            }

            @Override
            public boolean isSupportedServer() throws IOException, LogException {
                return client.isSupportedServer();
            }

            @Override
            public boolean supportsTcp() throws IOException, LogException {
                return client.supportsTcp();
            }

            @Override
            public int getMaxBufferSize() {
                return client.getMaxBufferSize();
            }

            @Override
            public void setMaxBufferSize(int size) {
                client.setMaxBufferSize(size);
            }

            @Override
            public long getTimeRemaining() {
                return client.getTimeRemaining();
            }

            @Override
            public boolean isChecksumEnabled() {
                return client.isChecksumEnabled();
            }

            @Override
            public void setChecksumEnabled(boolean enabled) {
                client.setChecksumEnabled(enabled);
            }

            @Override
            public void setMaxRetries(int retries) {
                client.setMaxRetries(retries);
            }

            @Override
            public void reconnect() throws LogException, IOException {
                client.reconnect();
            }

            @Override
            public long getMaxFileTimeout() {
                return client.getMaxFileTimeout();
            }

            @Override
            public void setTimeout(long sec) {
                client.setTimeout(sec);
            }

            @Override
            public boolean isDataStreamEnabled() {
                return client.isDataStreamEnabled();
            }

            @Override
            public void setDataStreamEnabled(boolean enabled) {
                client.setDataStreamEnabled(enabled);
            }

            @Override
            public int getPacketSizeValue() {
                return client.getPacketSizeValue();
            }

            @Override
            public void setStreamCount(int noOfStreams) {
                client.setStreamCount(noOfStreams);
            }

            @Override
            public boolean isDebug() {
                return client.isDebug();
            }

            @Override
            public int getStreamCount() {
                return client.getStreamCount();
            }

            @Override
            public void setLogLevel(int level) {
                client.setLogLevel(level);
            }

            @Override
            public void flushLogs() {
                client.flushLogs();
            }

            @Override
            public int getCompressionLevel() {
                return client.getCompressionLevel();
            }

            @Override
            public void setDataTimeout(int secs) {
                client.setDataTimeout(secs);
            }

            @Override
            public void setUseLocalTime(boolean setTime) {
                client.setUseLocalTime(setTime);
            }
            // Delegates, so the wrapper has the same hash code as client.
            @Override
            public int hashCode() {
                return client.hashCode();
            }

            // Passes obj straight to client.equals, so the answer is whatever client decides for
            // that object.
            @Override
            public boolean equals(Object obj) {
                return client.equals(obj);
            }

            @Override
            public void setNetworkSettings(FileSelectionFilter settings) {
                client.setNetworkSettings(settings);
            }

            @Override
            public TransferModel transfer(TransferClient source, String localFile, String remoteFile) throws LogException, IOException, Exception {
                return client.transfer(source, localFile, remoteFile);
            }

            @Override
            public TransferModel transfer(TransferClient source, List<String> localFiles, List<String> remoteFiles) throws LogException, IOException, Exception {
                return client.transfer(source, localFiles, remoteFiles);
            }

            @Override
            public int getRemotePort() throws LogException, IOException {
                return client.getRemotePort();
            }

            @Override
            public int getBandwidthLimit() throws LogException, IOException {
                return client.getBandwidthLimit();
            }

            // The version number is handed on unchanged, and the list returned is client's own
            // object.
            @Override
            public List<FileEvent> getEvents( long version ) throws IOException,
                    LogException
            {
               return client.getEvents( version );
            }
            @Override
            public void setRemotePath(String s) {
                client.setRemotePath(s);
            }
            @Override
            public void setAllowOverwrite(boolean b) {
                client.setAllowOverwrite(b);
            }
            // With a NullClient this returns the same shared array on every call.
            @Override
            public String[] listNames(String s) {
                return client.listNames(s);
            }
            @Override
            public void setServerName(String serverName) {
                client.setServerName( serverName );
            }

            @Override
            public void setMaxConnections(int connections) {
                client.setMaxConnections( connections );
            }

            @Override
            public void setPassiveMode(boolean passive) {
                client.setPassiveMode( passive );

            }

            @Override
            public int getFileCount()
            {
               return client.getFileCount();
            }

            @Override
            public int getRetryDelay() {
               return client.getRetryDelay();
            }

            @Override
            public String getLocalDirectory() {
               return client.getLocalDirectory();
            }

            @Override
            public String getServerName() {
               return client.getServerName();
            }

            @Override
            public ConnectionContext getConnectionContext() {
               return client.getConnectionContext();
            }
            @Override
            public int getMaxConnections() {
               return client.getMaxConnections();
            }

            // All nine values pass through in their original order.
            @Override
            public void setTransferSettings(String s, String u, int maxConn,
                  long minSize, long maxSize, int mode, int mode2, int maxAtt, int timeout) throws IOException,
                  LogException, NoSuchAlgorithmException, LogException,
                  IOException
            {
               client.setTransferSettings( s, u, maxConn, minSize, maxSize,
                     mode, mode2, maxAtt, timeout );
            }

            @Override
            public void writeFile(File file, String file2) throws IOException {
               client.writeFile( file, file2 );
            }
            @Override
            public void transferPart(String a, int b, String c) throws LogException, IOException{
               client.transferPart( a, b, c );

            }
           @Override
         public TransferModel uploadList( List a, String b, String c ) throws IOException, LogException
           {
               return client.uploadList( a, b, c );
           }
           @Override
         public TransferModel uploadList( List a, String b, String c, boolean local ) throws IOException, LogException
           {
               return client.uploadList( a, b, c, local );
           }
            @Override
            public void addEntry(FileEntry entry) {
               client.addEntry( entry );
            }
            @Override
            public String getEncoding()
            {
               return client.getEncoding();
            }
            @Override
            public boolean isRunning()
            {
               return client.isRunning();
            }
            @Override
            public String getRemoteHost()
            {
               return client.getRemoteHost();
            }
            @Override
            public int getDefaultTimeout()
            {
               return client.getDefaultTimeout();
            }
            @Override
            public boolean isSkipExisting()
            {
               return client.isSkipExisting();
            }
            @Override
            public FileSelectionFilter getNetworkSettings()
            {
               return client.getNetworkSettings();
            }
            @Override
            public boolean isTransferActive()
            {
               return client.isTransferActive();
            }
            @Override
            public boolean isBusy() {
               return client.isBusy();
            }
            @Override
            public void removeEntry(FileEntry entry) {
               client.removeEntry( entry );
            }
            @Override
            public boolean isPaused() {
               return client.isPaused();
            }
            @Override
            public boolean isFinished() {
               return client.isFinished();
            }
            @Override
            public void addTransmission( Transmission dest ) {
               client.addTransmission( dest );
            }

            @Override
            public int getLocalBufferSize()
            {
               return client.getLocalBufferSize();
            }

            @Override
            public String getServerAddress()
            {
              return client.getServerAddress();
            }
            @Override
            public void setConnectionCount(int connectionCount) {
              client.setConnectionCount( connectionCount );
            }
            @Override
            public void setRemoteEncoding(String remoteEncoding) {
               client.setRemoteEncoding( remoteEncoding );
            }
            @Override
            public void setProxyHost(String proxyHost) {
               client.setProxyHost( proxyHost );
            }
            @Override
            public void setServerPath(String serverPath) {
               client.setServerPath( serverPath );
            }

            // Forwards to client; a NullClient answers false.
            @Override
            public boolean isEnabled()
            {
               return client.isEnabled();
            }

            // Logs out, reconnects and logs in again, then changes into the given directory;
            // returns the resulting server path, or the given path if any step fails.
            @Override
            public String retrieve( String s )
            {
               // Starts from the requested path so that, if any step throws before getServerPath
               // returns, the caller gets s back.
               String path = s;
               try
               {
               // The order matters: logout comes before connect, and login comes before
               // changeDirectory, so the directory change happens only after a new login. Each
               // call goes through this wrapper's own overrides and so reaches client.
               logout();
               connect();
               // Reuses the credentials client reports at this moment, read through the wrapper's
               // getters.
               login( getUserName(), getPassword() );
               // Changes into the directory retrieve was given; if this throws, path keeps the
               // value s.
               changeDirectory( s );
               // Reached only when every earlier step returned normally. With a NullClient this
               // replaces s with that client's constant server path.
               path = getServerPath();
               }
               catch (Exception e)
               {

               }
               // The catch above swallows any Exception from the five calls, so no Exception
               // leaves retrieve and s comes back unchanged on failure; an Error still propagates.
               return path;
            }
         };
    }

    /**
     * Returns null; no TransferReport is built.
     */
    @Override
    public TransferReport getReportInfo()
    {
       return null;
    }

    /**
     * false with no stored flag behind it.
     */
    @Override
    public boolean isEnabledFlag()
    {
       return false;
    }

    /**
     * The value is ignored, like setServerPath.
     */
    @Override
    public void setServerPathValue( String s )
    {

    }

    /**
     * 0, in line with the other port getters here.
     */
    @Override
    public int getPortValue()
    {
       return 0;
    }

    /**
     * false; when wrapClient wraps a NullClient, the wrapper's isEnabled forwards here.
     */
    @Override
    public boolean isEnabled()
    {
       return false;
    }

    /**
     * Ignored, so getRemoteHost keeps returning its constant string.
     */
    @Override
    public void setRemoteHost( String remoteHost )
    {

    }

}
