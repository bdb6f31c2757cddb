/*
 * Declares the contract of a client-side file transfer session, extending RemoteFileClient. It
 * covers opening and closing connections, logging in and out, and moving single files,
 * directories, Vectors, Lists and FileListData listings to and from a server. It also covers
 * browsing remote directories and reading or setting the many connection, buffer, timeout,
 * throttling, logging and stream values an implementation keeps. Calls that reach the server
 * declare LogException and IOException, while most plain getters and setters declare nothing, so
 * mainly the network-facing calls make callers handle failure. Every method named upload or
 * download returns a TransferModel, whatever shape its input takes; shared state and call order
 * are left to implementations.
 */
package unlimited.fc.client.transfer2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Observer;
import java.util.Vector;
import java.util.logging.Handler;
import unlimited.core.remote.file.api.RemoteFileClient;
import unlimited.core.util.monitor.FileEvent;
import unlimited.core.util.state.ConnectionContext;
import unlimited.fc.logging.FileLogger;
import unlimited.fc.logging.LogException;
import unlimited.fc.report.TransferReport;

/**
 * Interface members are implicitly public and abstract, so the explicit modifiers here and on each
 * method change nothing; a concrete implementer must supply every abstract method of this
 * interface and of RemoteFileClient.
 */
public abstract interface TransferSession extends RemoteFileClient
{
  public abstract void close();

  public abstract void initialize();

  /**
   * Like the other server-facing calls, connect declares LogException beside IOException, so
   * callers need a handler or throws clause covering both.
   */
  public abstract void connect()
    throws LogException, IOException;

  public abstract void openControlConnection(boolean makeActive)
    throws LogException, IOException;

  public abstract boolean isUseProxy();

  public abstract void setUseProxy(boolean useProxy);

  public abstract void setBufferSize(int max);

  public abstract void setServletUrl(String servletUrl);

  public abstract Observer getObserver();

  public abstract void setObserver(Observer obs);

  public abstract FileOp getListener();

  public abstract void setListener(FileOp opListener);

  public abstract String getUploadDirectory();

  public abstract void setUploadDirectory(String uploadDirectory);

  public abstract int getPort();

  public abstract void setPort(int port);

  public abstract int getTimeout();

  public abstract void setConnectTimeout(int connectTimeout);

  public abstract int getMaxAttempts();

  public abstract void setMaxAttempts(int maxAttempts);

  public abstract int getReconnectCount();

  public abstract void setReconnectCount(int reconnectCount);

  public abstract int getRetryCount();

  public abstract void setRetryCount(int retryCount);

  public abstract int getSocketTimeout();

  public abstract void setSocketTimeout(int socketTimeout);

  public abstract int getSendBufferSize();

  public abstract void setSendBufferSize(int sendBufferSize);

  public abstract int getReceiveBufferSize();

  public abstract void setReceiveBufferSize(int receiveBufferSize);

  public abstract int getLocalPort();

  public abstract void setLocalPort(int localPort);

  public abstract boolean isStarted();

  public abstract int getLinkSpeed();

  public abstract void setResumeTransfers(boolean val);

  public abstract int getDataPort();

  public abstract void setDataPort(int dataPort);

  public abstract boolean isReady();

  public abstract void reset();

  public abstract void disconnect();

  public abstract void clearCache();

  public abstract void setFlags(boolean a, boolean b);

  public abstract void setOptions(boolean autoReconnect, boolean throttle);

  public abstract void resume();

  public abstract void setAutoDetect(boolean detectPortRange);

  public abstract void login(String name, String passWd)
    throws LogException, IOException;

  @Override
  public abstract void logout()
    throws LogException, IOException;

  public abstract void cancel();

  /**
   * Even a plain existence probe can fail with both exception types and needs a handler;
   * getFileSize returns long, so sizes past int's limit of 2,147,483,647 bytes still fit.
   */
  public abstract boolean exists(String fname)
    throws LogException, IOException;

  public abstract long getFileSize(String fname)
    throws LogException, IOException;

  /**
   * This is one of six download overloads; a bare download(null) matches both this String version
   * and download(Vector), so the compiler reports an ambiguous call and the caller must cast.
   */
  public abstract TransferModel download(String fname)
    throws IOException, LogException;

  public abstract TransferModel download(String fname, String dir)
    throws LogException, IOException;

  /**
   * Vector is used raw, so the compiler checks nothing about its elements; the caller alone must
   * make sure they are what the implementation expects.
   */
  public abstract TransferModel download(Vector files)
    throws IOException, LogException;

  /**
   * Single-argument upload exists for FileListData, String, File and Vector; a bare null literal
   * matches all four and fails to compile, so callers pass a typed reference.
   */
  public abstract TransferModel upload(FileListData list)
    throws IOException, LogException;

  public abstract TransferModel upload(FileListData list, String options)
    throws IOException, LogException;

  public abstract TransferModel upload(Vector filenames, String options)
    throws IOException, LogException;

  public abstract TransferModel download(Vector filenames, String curDir, String newDir)
    throws IOException, LogException;

  public abstract TransferModel upload(String dir)
    throws IOException, LogException;

  public abstract TransferModel upload(File dir)
    throws IOException, LogException;

  public abstract TransferModel uploadFile(File fromfile, String tofile)
    throws LogException, IOException;

  public abstract TransferModel download(File file, String remoteFile, String localFile)
    throws LogException, IOException;

  public abstract TransferModel upload(File fromfile, String tofile)
    throws LogException, IOException;

  public abstract TransferModel upload(File dir, String newFile, String oldFile)
    throws LogException, IOException;

  public abstract TransferModel upload(Vector filenames)
    throws IOException, LogException;

  public abstract TransferModel download(Vector filenames, String newDir)
    throws IOException, LogException;

  /**
   * Vector uploads come with one, two, three and four arguments, and their String slots carry
   * different names (options, uploaddir, dir, dir2); since all are String, swapped arguments still
   * compile.
   */
  public abstract TransferModel upload(Vector filenames, String options, String uploaddir)
    throws IOException, LogException;

  public abstract void setLogHandler(Handler ioHandler);

  public abstract String getRemoteText(String filename)
    throws IOException, LogException;

  @Override
  public abstract String getServerPath()
    throws LogException, IOException;

  @Override
  public abstract void changeDirectory(String dirname)
    throws LogException, IOException;

  /**
   * createDirectory and removeDirectory take no name, unlike makeDirectory(String) and
   * changeDirectory(String), so the directory they act on is not given in the call itself.
   */
  @Override
  public abstract void createDirectory()
    throws LogException, IOException;

  public abstract void removeDirectory()
    throws LogException, IOException;

  public abstract void deleteFile(String filename)
    throws LogException, IOException;

  /**
   * This uploadList returns void, while the three- and four-argument uploadList overloads return a
   * TransferModel, so only those give the caller a result object.
   */
  public abstract void uploadList(List list)
    throws LogException, IOException;

  public abstract void uploadListing(FileListData list)
    throws IOException, LogException;

  public abstract void addEntries(FileEntry[] entry)
    throws IOException, LogException;

  public abstract void resetStatus();

  /**
   * rename receives only the new name; the entry being renamed is not an argument.
   */
  public abstract void rename(String newname)
    throws LogException, IOException;

  public abstract void makeDirectory(String dirname)
    throws LogException, IOException;

  public abstract void moveFile(String oldFile, String newFile)
    throws LogException, IOException;

  @Override
  public abstract FileListData getFileList()
    throws LogException, IOException;

  public abstract FileListData listFilesIn(String s)
    throws LogException, IOException;

  public abstract String getHostName();

  public abstract void setHostName(String hostName);

  public abstract int getSessionTimeout();

  public abstract void setSessionTimeout(int sessionTimeout);

  public abstract int getDebugLevel();

  public abstract void setDebugLevel(int debugLevel);

  public abstract int getFileLimit();

  public abstract void setFileLimit(int fileLimit);

  public abstract int getRateLimit();

  public abstract void setRateLimit(int rateLimit);

  public abstract int getPacketSize();

  public abstract void setPacketSize(int packetSize);

  public abstract void setRemoteDirectory(String remoteDirectory);

  public abstract boolean isAutoResume();

  public abstract void setAutoResume(boolean autoResume);

  public abstract boolean isCompressed();

  public abstract void setCompressed(boolean compressed);

  public abstract boolean isVerbose();

  public abstract void setVerbose(boolean verbose);

  public abstract boolean isQuiet();

  public abstract void setQuiet(boolean quiet);

  public abstract boolean isMultiStream();

  public abstract void setMultiStream(boolean multiStream);

  public abstract boolean isSecure();

  public abstract void setSecure(boolean secure);

  public abstract String getUserName();

  public abstract void setUserName(String userName);

  public abstract String getPassword();

  public abstract void setPassword(String password);

  public abstract boolean isLogEnabled();

  public abstract void setLogEnabled(boolean b);

  public abstract String getLocalPath();

  public abstract void setLocalPath(String localPath);

  public abstract FileLogger getLogger();

  public abstract void setLogger(FileLogger logger);

  public abstract int getMaxThreads();

  public abstract void setMaxThreads(int maxThreads);

  public abstract int getIdleTimeout();

  public abstract void setIdleTimeout(int idleTimeout);

  public abstract boolean isRateLimited();

  public abstract void setRateLimited(boolean rateLimited);

  public abstract boolean isResumeEnabled();

  public abstract void setResumeEnabled(boolean resumeEnabled);

  public abstract int getPort2();

  public abstract int getLocalFileCount();

  public abstract int getProxyHost();

  public abstract int getProxyPort();

  public abstract boolean isUdpDisabled();

  public abstract int getConnectionStatus();

  public abstract boolean isBandwidthTest();

  public abstract boolean isMultiThreaded();

  public abstract int getBufferSize();

  public abstract int getDataTimeout();

  public abstract int getServerPort();

  public abstract String getServletUrl();

  public abstract String getRemotePathSeparator();

  public abstract boolean isCompressionEnabled();

  public abstract boolean isKeepAlive();

  public abstract int getTimeoutValue();

  public abstract int[] getDataStreamPorts();

  public abstract int getLogLevel();

  public abstract String getServerVersion();

  public abstract void setTimeoutSeconds(int secs);

  /**
   * These setters declare Exception, the broadest checked type, so callers must catch Exception
   * itself or rethrow it, even though most other setters declare nothing.
   */
  public abstract void setCompressionLevel(int level)
    throws Exception;

  public abstract void setConnectionMode(int mode)
    throws Exception;

  public abstract void setTransferMode(int type)
    throws Exception;

  public abstract void setSkipExisting(boolean skip);

  public abstract void setBandwidthLimit(int val)
    throws Exception;

  public abstract void setStrictMode(boolean b);

  public abstract void setUdpDisabled(boolean flag);

  public abstract void setDataStreamPort(int port);

  public abstract void setChunkSize(int size);

  public abstract void setBlockSize(int size);

  public abstract void setSessionId(String sessionId);

  public abstract void initSession(String name, String user, String password);

  public abstract void setLogPrefix(String prefix);

  public abstract void setServletMode(boolean i);

  public abstract void setDebug(boolean b);

  public abstract void setWriteBufferSize(int size);

  public abstract void setDataStreamPorts(int[] ports);

  public abstract void setReadTimeout(int timeout);

  public abstract void setTempDirectory(String dirname);

  public abstract void setMaxFileSize(int size);

  /**
   * Redeclaring hashCode and equals in an interface forces nothing on implementers, which still
   * inherit Object's versions unless they override them.
   */
  @Override
  public abstract int hashCode();

  @Override
  public abstract boolean equals(Object obj);

  public abstract void setMaxBandwidth(int bandwidth);

  public abstract void setNetworkMode(boolean flag, int mode);

  /**
   * FileNotFoundException is a subclass of IOException, so one catch of IOException covers both
   * exceptions declared here.
   */
  public abstract int measureSpeed()
    throws FileNotFoundException, IOException;

  public abstract int testWriteSpeed(File file, int mode, int mode2)
    throws FileNotFoundException, IOException;

  /**
   * Unlike most getters here, getTransferCount and getMaxFileSize declare LogException and
   * IOException, so reading them needs the same handling as a server call.
   */
  public abstract int getTransferCount()
    throws LogException, IOException;

  public abstract int getMaxFileSize()
    throws LogException, IOException;

  public abstract void resetState();

  /**
   * Declaring Exception alongside the narrower types means a caller has to handle Exception
   * itself; the boolean result is separate from any thrown failure.
   */
  public abstract boolean transferFile(File file, String remoteFile, Stoppable stoppable)
    throws LogException, IOException, Exception;

  /**
   * downloadFile returns a boolean, not the TransferModel that the download overloads return.
   */
  public abstract boolean downloadFile(File file, String remoteFile)
    throws LogException, IOException, Exception;

  public abstract boolean transferFile(File file, String remoteFile, int inverse)
    throws LogException, IOException, Exception;

  public abstract boolean transferFile(File file, String remoteFile, int mode, Stoppable stoppable)
    throws LogException, IOException, Exception;

  public abstract String getRemoteContent(String filename)
    throws LogException, IOException;

  @Override
  public abstract void sync()
    throws LogException, IOException;

  public abstract String getRemoteFileName(String filename)
    throws LogException, IOException;

  /**
   * isConnected declares no exception and can be polled without a handler, unlike isOnline, which
   * declares the server-facing exceptions.
   */
  @Override
  public abstract boolean isConnected();

  public abstract String getHost()
    throws LogException;

  public abstract boolean isSupportedServer()
    throws IOException, LogException;

  public abstract boolean supportsTcp()
    throws IOException, LogException;

  public abstract int getMaxBufferSize();

  public abstract void setMaxBufferSize(int size);

  public abstract long getTimeRemaining();

  public abstract boolean isChecksumEnabled();

  public abstract void setChecksumEnabled(boolean enabled);

  public abstract void setMaxRetries(int retries);

  public abstract void reconnect()
    throws LogException, IOException;

  public abstract long getMaxFileTimeout();

  public abstract void setTimeout(long sec);

  public abstract boolean isDataStreamEnabled();

  public abstract void setDataStreamEnabled(boolean enabled);

  public abstract int getPacketSizeValue();

  public abstract void setStreamCount(int noOfStreams);

  public abstract boolean isDebug();

  public abstract int getStreamCount();

  public abstract void setLogLevel(int level);

  public abstract void flushLogs();

  public abstract int getCompressionLevel();

  public abstract void setDataTimeout(int secs);

  public abstract void setUseLocalTime(boolean setTime);

  @Override
  public abstract void setNetworkSettings(FileSelectionFilter settings);

  public abstract TransferModel transfer(TransferClient source, String localFile, String remoteFile)
    throws LogException, IOException, Exception;

  public abstract TransferModel transfer(TransferClient source, List<String> localFiles, List<String> remoteFiles)
    throws LogException, IOException, Exception;

  public abstract int getRemotePort()
    throws LogException, IOException;

  public abstract int getBandwidthLimit()
    throws LogException, IOException;

  public abstract void setRemotePath(String s);

  public abstract void setAllowOverwrite(boolean b);

  public abstract void setServerName(String serverName);

  public abstract void setMaxConnections(int connections);

  public abstract void setPassiveMode(boolean passive);

  public abstract String[] listNames(String s);

  public abstract int getFileCount();

  public abstract int getRetryDelay();

  public abstract String getLocalDirectory();

  public abstract String getServerName();

  public abstract ConnectionContext getConnectionContext();

  public abstract int getMaxConnections();

  /**
   * NoSuchAlgorithmException, from java.security, is the JDK's checked exception for a requested
   * cryptographic algorithm the runtime does not provide, so callers of this nine-argument setter
   * must handle it too.
   */
  public abstract void setTransferSettings(String s, String u, int maxConn, long minSize, long maxSize, int mode, int mode2, int maxAtt, int timeout)
    throws IOException, LogException, NoSuchAlgorithmException, LogException, IOException;

  public abstract FileListData getRemoteFileList()
    throws LogException, IOException;

  @Override
  public abstract FileListData listFiles(String dirname)
    throws LogException, IOException;

  public abstract boolean isOnline()
    throws LogException, IOException;

  public abstract List<FileEvent> getEvents(long version)
    throws IOException, LogException;

  public abstract TransferModel upload(FileListData list, String options, String options2)
    throws IOException, LogException;

  /**
   * writeFile declares only IOException, not LogException.
   */
  public abstract void writeFile(File file, String file2)
    throws IOException;

  public abstract void transferPart(String a, int b, String c)
    throws LogException, IOException;

  public abstract TransferModel uploadList(List a, String b, String c)
    throws IOException, LogException;

  public abstract void addEntry(FileEntry entry);

  public abstract String getEncoding();

  public abstract boolean isRunning();

  public abstract String getRemoteHost();

  public abstract int getDefaultTimeout();

  public abstract boolean isSkipExisting();

  public abstract FileSelectionFilter getNetworkSettings();

  public abstract boolean isTransferActive();

  public abstract boolean isBusy();

  public abstract boolean isPaused();

  public abstract void removeEntry(FileEntry entry);

  public abstract TransferModel uploadList(List a, String b, String c, boolean local)
    throws IOException, LogException;

  public abstract TransferModel upload(Vector files, String dir, String dir2, boolean fileOnly)
    throws IOException, LogException;

  public abstract TransferModel upload(FileListData list, String dir, String destFile, boolean useRemoteDir)
    throws IOException, LogException;

  public abstract boolean isFinished();

  public abstract void addTransmission(Transmission dest);

  public abstract TransferModel downloadRemote(String fromName, String toName)
    throws LogException, IOException;

  public abstract TransferModel upload(String dir, String filename, String options)
    throws LogException, IOException;

  public abstract TransferModel upload(FileEntry entry, String dir, String filter)
    throws LogException, IOException;

  public abstract int getLocalBufferSize();

  public abstract String getServerAddress();

  public abstract void setConnectionCount(int connectionCount);

  public abstract void setRemoteEncoding(String remoteEncoding);

  public abstract void setProxyHost(String proxyHost);

  public abstract void setServerPath(String serverPath);

  public abstract TransferReport getReportInfo();

  public abstract boolean isEnabledFlag();

  public abstract void setServerPathValue(String s);

  public abstract int getPortValue();

  public abstract boolean isEnabled();

  public abstract void setRemoteHost(String remoteHost);

  /**
   * A nested enum is implicitly public and static; declaration order fixes ordinal(), with UPLOAD
   * 0, DOWNLOAD 1 and BOTH 2, so reordering changes any stored or compared ordinal.
   */
  public static enum TransferMode
  {
    UPLOAD,
    DOWNLOAD,
    BOTH;
  }
}
