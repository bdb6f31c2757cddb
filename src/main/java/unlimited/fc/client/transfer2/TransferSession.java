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

public abstract interface TransferSession extends RemoteFileClient
{
  public abstract void startTransfer();

  public abstract void connect()
    throws LogException, IOException;

  public abstract void openControlConnection(boolean paramBoolean)
    throws LogException, IOException;

  public abstract boolean getUseProxy();

  public abstract void setUseProxy(boolean paramBoolean);

  public abstract void setDataTimeout(int paramInt);

  public abstract void setLogPrefix(String paramString);

  public abstract Observer getObserver();

  public abstract void setObserver(Observer paramObserver);

  public abstract FileOp getFileOp();

  public abstract void setFileOp(FileOp paramFileOp);

  public abstract String getUploadDirectory();

  public abstract void setUploadDirectory(String paramString);

  public abstract int getSendBufferSize();

  public abstract void setSendBufferSize(int paramInt);

  public abstract int getMaxThreads();

  public abstract void setMaxThreads(int paramInt);

  public abstract int getMaxAttempts();

  public abstract void setMaxAttempts(int paramInt);

  public abstract int getConnectTimeout();

  public abstract void setConnectTimeout(int paramInt);

  public abstract int getBlockSize();

  public abstract void setBlockSize(int paramInt);

  public abstract int getPollInterval();

  public abstract void setPollInterval(int paramInt);

  public abstract int getIdleTimeout();

  public abstract void setIdleTimeout(int paramInt);

  public abstract int getRetryDelay();

  public abstract void setRetryDelay(int paramInt);

  public abstract int getTimeout();

  public abstract void setTimeout(int paramInt);

  public abstract boolean isStarted();

  public abstract int getPort();

  public abstract void setVerbose(boolean paramBoolean);

  public abstract int getLocalPort();

  public abstract void setLocalPort(int paramInt);

  public abstract boolean isReady();

  public abstract void reset();

  public abstract void disconnect();

  public abstract void initialize();

  public abstract void configure(boolean paramBoolean1, boolean paramBoolean2);

  public abstract void setOptions(boolean paramBoolean1, boolean paramBoolean2);

  public abstract void resume();

  public abstract void setAutoDetect(boolean paramBoolean);

  public abstract void login(String paramString1, String paramString2)
    throws LogException, IOException;

  @Override
  public abstract void logout()
    throws LogException, IOException;

  public abstract void cancel();

  public abstract boolean exists(String paramString)
    throws LogException, IOException;

  public abstract long getFileSize(String paramString)
    throws LogException, IOException;

  public abstract TransferModel download(String paramString)
    throws IOException, LogException;

  public abstract TransferModel download(String paramString1, String paramString2)
    throws LogException, IOException;

  public abstract TransferModel upload(String paramString1, String paramString2)
    throws LogException, IOException;

  public abstract TransferModel downloadWith(String paramString1, String paramString2, String paramString3)
    throws LogException, IOException;

  public abstract TransferModel transferEntry(FileEntry paramFileEntry, String paramString1, String paramString2)
    throws LogException, IOException;

  public abstract TransferModel fetchAllDefault(Vector paramVector)
    throws IOException, LogException;

  public abstract TransferModel fetchListing(FileListData paramFileListData)
    throws IOException, LogException;

  public abstract TransferModel fetchListingInto(FileListData paramFileListData, String paramString)
    throws IOException, LogException;

  public abstract TransferModel fetchListingAs(FileListData paramFileListData, String paramString1, String paramString2)
    throws IOException, LogException;

  public abstract TransferModel fetchListingWith(FileListData paramFileListData, String paramString1, String paramString2, boolean paramBoolean)
    throws IOException, LogException;

  public abstract TransferModel fetchAllInto(Vector paramVector, String paramString)
    throws IOException, LogException;

  public abstract TransferModel fetchAllWith(Vector paramVector, String paramString1, String paramString2)
    throws IOException, LogException;

  public abstract TransferModel fetch(String paramString)
    throws IOException, LogException;

  public abstract TransferModel fetchFile(File paramFile)
    throws IOException, LogException;

  public abstract TransferModel fetchFileInto(File paramFile, String paramString)
    throws LogException, IOException;

  public abstract TransferModel transferFile(File paramFile, String paramString1, String paramString2)
    throws LogException, IOException;

  public abstract TransferModel fetchFileTo(File paramFile, String paramString)
    throws LogException, IOException;

  public abstract TransferModel fetchFileWith(File paramFile, String paramString1, String paramString2)
    throws LogException, IOException;

  public abstract TransferModel fetchAll(Vector paramVector)
    throws IOException, LogException;

  public abstract TransferModel fetchAllTo(Vector paramVector, String paramString)
    throws IOException, LogException;

  public abstract TransferModel transferAllWith(Vector paramVector, String paramString1, String paramString2)
    throws IOException, LogException;

  public abstract void setLogHandler(Handler paramHandler);

  public abstract String getRemoteText(String paramString)
    throws IOException, LogException;

  @Override
  public abstract String getServerPath()
    throws LogException, IOException;

  @Override
  public abstract void setServerPath(String paramString)
    throws LogException, IOException;

  @Override
  public abstract void clear()
    throws LogException, IOException;

  public abstract void changeDirectory()
    throws LogException, IOException;

  public abstract void setLocalDirectory(String paramString)
    throws LogException, IOException;

  public abstract void addEntries(List paramList)
    throws LogException, IOException;

  public abstract void listEntries(FileListData paramFileListData)
    throws IOException, LogException;

  public abstract void addArray(FileEntry[] paramArrayOfFileEntry)
    throws IOException, LogException;

  public abstract void enableFixedPassive();

  public abstract void setRemoteEncoding(String paramString)
    throws LogException, IOException;

  public abstract void setTempDirectory(String paramString)
    throws LogException, IOException;

  public abstract void setCredentials(String paramString1, String paramString2)
    throws LogException, IOException;

  @Override
  public abstract FileListData getFileListing()
    throws LogException, IOException;

  public abstract FileListData getEntries()
    throws LogException, IOException;

  @Override
  public abstract FileListData listFiles(String paramString)
    throws LogException, IOException;

  public abstract FileListData listDirectory(String paramString)
    throws LogException, IOException;

  public abstract String getHostName();

  public abstract void setHostName(String paramString);

  public abstract int getPort2();

  public abstract void setPort2(int paramInt);

  public abstract int getMaxBandwidth();

  public abstract void setMaxBandwidth(int paramInt);

  public abstract int getStreamCount();

  public abstract void setStreamCount(int paramInt);

  public abstract int getCompressionLevel();

  public abstract void setCompressionLevel(int paramInt);

  public abstract int getPacketSize();

  public abstract void setChunkSize(int paramInt);

  public abstract void setLocalPath(String paramString);

  public abstract boolean isPassiveMode();

  public abstract void setPassiveMode(boolean paramBoolean);

  public abstract boolean isSingleStream();

  public abstract void setSingleStream(boolean paramBoolean);

  public abstract boolean isCompressed();

  public abstract void setCompressed(boolean paramBoolean);

  public abstract boolean isChecksumEnabled();

  public abstract void setChecksumEnabled(boolean paramBoolean);

  public abstract boolean isUdpDisabled();

  public abstract void setUdpDisabled(boolean paramBoolean);

  public abstract boolean isResumeEnabled();

  public abstract void setResumeEnabled(boolean paramBoolean);

  public abstract String getUserName();

  public abstract void setUserName(String paramString);

  public abstract String getPassword();

  public abstract void setPassword(String paramString);

  public abstract boolean isIncremental();

  public abstract void setIncremental(boolean paramBoolean);

  public abstract String getPathSeparator();

  public abstract void setPathSeparator(String paramString);

  public abstract FileLogger getLogger();

  public abstract void setLogger(FileLogger paramFileLogger);

  public abstract int getRetryCount();

  public abstract void setRetryCount(int paramInt);

  public abstract int getTimeoutValue();

  public abstract void setTimeoutValue(int paramInt);

  public abstract boolean isDebug();

  public abstract void setDebug(boolean paramBoolean);

  public abstract boolean isRecursive();

  public abstract void setRecursive(boolean paramBoolean);

  public abstract int getBatchSize();

  public abstract void setBatchSize(int paramInt);

  public abstract int getQueueSize();

  public abstract int getMaxConnections();

  public abstract void setMaxConnections(int paramInt)
    throws Exception;

  public abstract int getMaxFileSize();

  public abstract boolean isSecureMode();

  public abstract int getConnectionCount();

  public abstract boolean isRateLimited();

  public abstract boolean isStrictMode();

  public abstract int getDataTimeout();

  public abstract int getReadTimeout();

  public abstract int getRestartOffset();

  public abstract String getServletUrl();

  public abstract String getRemotePathSeparator();

  public abstract boolean isAutoDetectEnabled();

  public abstract boolean isVerifyOnFly();

  public abstract int getSocketTimeout();

  public abstract void setSocketTimeout(int paramInt);

  public abstract int[] getDataStreamPorts();

  public abstract void setDataStreamPorts(int[] paramArrayOfInt);

  public abstract int getLogLevel();

  public abstract String getSessionId();

  public abstract void setMaxFileSize(int paramInt);

  public abstract void setDataPort(int paramInt)
    throws Exception;

  public abstract void setMaxRetries(int paramInt)
    throws Exception;

  public abstract void setBinaryMode(boolean paramBoolean);

  public abstract void setMaxStreams(int paramInt)
    throws Exception;

  public abstract void setKeepAlive(boolean paramBoolean);

  public abstract void setFixedPassive(boolean paramBoolean);

  public abstract void setSecurityLevel(int paramInt);

  public abstract void setMaxHops(int paramInt);

  public abstract void setDataDirectory(String paramString);

  public abstract void setProxy(String paramString1, String paramString2, String paramString3);

  public abstract void setProxyHost(String paramString);

  public abstract void setLogging(boolean paramBoolean);

  public abstract void setVerify(boolean paramBoolean);

  public abstract void setMinThreads(int paramInt);

  public abstract void setCacheSize(int paramInt);

  public abstract void setRemoteDirectory(String paramString);

  public abstract void setQueueCapacity(int paramInt);

  public abstract void setRetry(boolean paramBoolean, int paramInt);

  public abstract int getLocalFileCount()
    throws FileNotFoundException, IOException;

  public abstract int testWriteSpeed(File paramFile, int paramInt1, int paramInt2)
    throws FileNotFoundException, IOException;

  public abstract int measureUploadSpeed()
    throws LogException, IOException;

  public abstract int measureDownloadSpeed()
    throws LogException, IOException;

  public abstract void cancelBandwidthTest();

  public abstract boolean verifyFile(File paramFile, String paramString, Stoppable paramStoppable)
    throws LogException, IOException, Exception;

  public abstract boolean checkFile(File paramFile, String paramString)
    throws LogException, IOException, Exception;

  public abstract boolean verifyFileWith(File paramFile, String paramString, int paramInt)
    throws LogException, IOException, Exception;

  public abstract boolean verifyFileWithStopper(File paramFile, String paramString, int paramInt, Stoppable paramStoppable)
    throws LogException, IOException, Exception;

  public abstract String getRemoteContent(String paramString)
    throws LogException, IOException;

  @Override
  public abstract void flush()
    throws LogException, IOException;

  public abstract String getRemotePath(String paramString)
    throws LogException, IOException;

  @Override
  public abstract boolean isConnected();

  public abstract String getErrorMessage()
    throws LogException;

  public abstract boolean isNativeServer()
    throws IOException, LogException;

  public abstract boolean supportsTcp()
    throws IOException, LogException;

  public abstract int getDataPortCount();

  public abstract void setDataPortCount(int paramInt);

  public abstract long getElapsedTime();

  public abstract boolean isAutoResume();

  public abstract void setAutoResume(boolean paramBoolean);

  public abstract void setPollCount(int paramInt);

  public abstract void reconnect()
    throws LogException, IOException;

  public abstract long getMaxFileTimeout();

  public abstract void setMaxFileTimeout(long paramLong);

  public abstract boolean isLocalOnly();

  public abstract void setLocalOnly(boolean paramBoolean);

  public abstract int getPacketSizeValue();

  public abstract void setHopLimit(int paramInt);

  public abstract boolean isResumeTransfers();

  public abstract int getPollCount();

  public abstract void setDataStreams(int paramInt);

  public abstract void clearStatistics();

  public abstract int getSocketBufferSize();

  public abstract void setPort(int paramInt);

  public abstract void setFlushEnabled(boolean paramBoolean);

  @Override
  public abstract int hashCode();

  @Override
  public abstract boolean equals(Object paramObject);

  @Override
  public abstract void setNetworkSettings(NetworkSettings paramNetworkSettings);

  public abstract TransferModel fetchEntry(RemoteClient paramRemoteClient, String paramString1, String paramString2)
    throws LogException, IOException, Exception;

  public abstract TransferModel transferEntries(RemoteClient paramRemoteClient, List<String> paramList1, List<String> paramList2)
    throws LogException, IOException, Exception;

  public abstract int getErrorCount()
    throws LogException, IOException;

  public abstract int getFailureCount()
    throws LogException, IOException;

  public abstract boolean isServerVersionAtLeast()
    throws LogException, IOException;

  public abstract List<FileEvent> pollEvents(long paramLong)
    throws IOException, LogException;

  public abstract void setFilter(String paramString);

  public abstract String getRemoteName();

  public abstract void setEnabled(boolean paramBoolean);

  public abstract boolean isValid();

  public abstract void setName(String paramString);

  public abstract String getName();

  public abstract void setSocketBufferSize(int paramInt);

  public abstract int getUploadBufferSize();

  public abstract void setUploadOnly(boolean paramBoolean);

  public abstract boolean isSkipExisting();

  public abstract String[] listNames(String paramString)
    throws LogException, IOException;

  public abstract int getBytesTransferred();

  public abstract int getSessionReuse();

  public abstract String getServerHost();

  public abstract String getServerName();

  public abstract ConnectionContext getConnectionContext();

  public abstract int getRetryLimit();

  public abstract void configureTransfer(String paramString1, String paramString2, int paramInt1, long paramLong1, long paramLong2, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
    throws IOException, LogException, NoSuchAlgorithmException, LogException, IOException;

  public abstract void saveFile(File paramFile, String paramString)
    throws IOException;

  public abstract void setServer(String paramString1, int paramInt, String paramString2)
    throws LogException, IOException;

  public abstract TransferModel fetchList(List paramList, String paramString1, String paramString2)
    throws IOException, LogException;

  public abstract TransferModel transferList(List paramList, String paramString1, String paramString2, boolean paramBoolean)
    throws IOException, LogException;

  public abstract TransferModel transferAll(Vector paramVector, String paramString1, String paramString2, boolean paramBoolean)
    throws IOException, LogException;

  public abstract NetworkSettings getNetworkSettings();

  public abstract void setTransmission(Transmission paramTransmission);

  public abstract boolean isReadOnly();

  public abstract void addEntry(FileEntry paramFileEntry)
    throws Exception;

  public abstract void refresh();

  public abstract boolean isBusy();

  public abstract boolean isTransferring();

  public abstract void removeEntry(FileEntry paramFileEntry)
    throws LogException;

  public abstract boolean isFinished();

  public abstract int getResultCode();

  public abstract String getLocalAddress();

  public abstract void setBatchSizeValue(int paramInt);

  public abstract void setRemoteAddress(String paramString);

  public abstract void setRemotePath(String paramString);

  public abstract void setLocalName(String paramString);

  public abstract TransferReport getTransferReport();

  public abstract boolean isUpload();

  public abstract void setSessionKey(String paramString);

  public abstract int getFileCount();

  public abstract boolean isLocked();

  public abstract void setSessionId(String paramString);

  public static enum TransferMode
  {
    UPLOAD,
    DOWNLOAD,
    BOTH;
  }
}
