package unlimited.fc.client.transfer3;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.util.List;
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
import unlimited.fc.client.session.TimedSession;
import unlimited.fc.logging.FileLogger;
import unlimited.fc.logging.LogException;

public class ClientState
{
	protected MultiClient connection;

	private ClientState parent = null;
	private int chainLimit = 100;
	protected Throwable cause = null;


	public static class UnsupportedStateException extends IllegalStateException
	{
		private static final long serialVersionUID = 1L;

		protected transient ClientState state = null;


	    public UnsupportedStateException(ClientState owner)
	    {
	        super(owner.getClass().getSimpleName());
	        state = owner;
	    }

	    @Override
	    public void printStackTrace()
	    {
	    	dumpToErr();
	        super.printStackTrace();
	    }

	    private void dumpToStream(PrintStream stream)
	    {
	        if ((state != null) && (state instanceof SessionException) && (state.cause != null))
	        	state.cause.printStackTrace(stream);
	    }

	    private void dumpToWriter(PrintWriter writer)
	    {
	    	if ((state != null) && (state instanceof SessionException) && (state.cause != null))
	    		state.cause.printStackTrace(writer);
	    }

	    private void dumpToErr()
	    {
	    	dumpToStream(System.err);
	    }

	    @Override
	    public void printStackTrace(PrintStream stream)
	    {
	        dumpToStream(stream);
	        super.printStackTrace(stream);
	    }

	    @Override
	    public void printStackTrace(PrintWriter writer)
	    {
	    	dumpToWriter(writer);
	        super.printStackTrace(writer);
	    }

	    public ClientState getOwner()
	    {
	        return state;
	    }
	}



	public void accept(TransferVisitor visitor) {
		visitor.visit(this);
	}


	private ClientState(MultiClient client)
	{
		connection = client;
	}


	protected ClientState(ClientState previous)
	{
		this(previous, null);
	}


	protected ClientState(ClientState previous, Throwable error)
	{
		ClientState updated = null;
		connection = previous.connection;

		synchronized(connection)
		{
			cause = error;

			if (!(connection.getCurrentClient() instanceof ClientCleanup))
			{
		        parent = previous;
		        trimChain(chainLimit);
				updated = this;
			}
			else
				updated = previous;

			connection.setCurrentClient(updated);
		}
	}


	private void trimChain(int depth)
	{
		ClientState node = parent;

		for (int i = 0; ((i < depth) && (node != null)); i++)
			node = node.parent;

		if (node != null)
			node.parent = null;
	}


	protected void unsupported()
	{
		throw new ClientState.UnsupportedStateException(this);
	}


	protected void notImplemented() throws RuntimeException
	{
		throw new RuntimeException("Method Not Implemented");
	}


	protected void close()
	{
		unsupported();
	}


	protected void initialize()
	{
		unsupported();
	}


	protected ClientState getChild()
	{
		ClientState child = null;

		if (parent != null)
			child = parent;
		else
		{
			child = createState(connection);
			parent = child;
		}

		return child;
	}


	protected void connect() throws LogException, IOException
	{
		unsupported();
	}


	protected void openControlConnection(boolean flag) throws LogException, IOException
	{
		unsupported();
	}


	protected boolean isUseProxy()
	{
		unsupported();
		return false;
	}


	protected void setUseProxy(boolean flag)
	{
		unsupported();
	}


	protected void setBufferSize(int size)
	{
		unsupported();
	}


	protected void setServletUrl(String text)
	{
		unsupported();
	}


	protected Observer getObserver()
	{
		unsupported();
		return null;
	}


	protected void setObserver(Observer observer)
	{
		unsupported();
	}


	protected FileOp getListener()
	{
		unsupported();
		return null;
	}


	protected void setListener(FileOp fileOp)
	{
		unsupported();
	}


	protected String getUploadDirectory()
	{
		unsupported();
		return null;
	}


	protected void setUploadDirectory(String uploadDirectory)
	{
		unsupported();
	}


	protected int getPort()
	{
		unsupported();
		return 0;
	}


	protected void setPort(int count)
	{
		unsupported();
	}


	protected int getTimeout()
	{
		unsupported();
		return 0;
	}


	protected void setConnectTimeout(int count)
	{
		unsupported();
	}


	protected int getMaxAttempts()
	{
		unsupported();
		return 0;
	}


	protected void setMaxAttempts(int count)
	{
		unsupported();
	}


	protected int getReconnectCount()
	{
		unsupported();
		return 0;
	}


	protected void setReconnectCount(int count)
	{
		unsupported();
	}


	protected int getRetryCount()
	{
		unsupported();
		return 0;
	}


	protected void setRetryCount(int count)
	{
		unsupported();
	}


	protected int getSocketTimeout()
	{
		unsupported();
		return 0;
	}


	protected void setSocketTimeout(int timeout)
	{
		unsupported();
	}


	protected int getSendBufferSize()
	{
		unsupported();
		return 0;
	}


	protected void setSendBufferSize(int size)
	{
		unsupported();
	}


	protected int getReceiveBufferSize()
	{
		unsupported();
		return 0;
	}


	protected void setReceiveBufferSize(int size)
	{
		unsupported();
	}


	protected int getLocalPort()
	{
		unsupported();
		return 0;
	}


	protected void setLocalPort(int port)
	{
		unsupported();
	}


	protected boolean isStarted()
	{
		unsupported();
		return false;
	}


	protected int getLinkSpeed()
	{
		unsupported();
		return 0;
	}


	protected void setResumeTransfers(boolean resume)
	{
		unsupported();
	}


	protected int getDataPort()
	{
		unsupported();
		return 0;
	}


	protected void setDataPort(int port)
	{
		unsupported();
	}


	protected boolean isReady()
	{
		unsupported();
		return false;
	}


	protected void reset()
	{
		unsupported();
	}


	protected void disconnect() throws LogException, IOException
	{
		unsupported();
	}


	protected void clearCache() throws LogException, IOException
	{
		unsupported();
	}


	protected void setFlags(boolean a, boolean b) throws LogException, IOException
	{
		unsupported();
	}


	protected void setOptions(boolean a, boolean b) throws LogException, IOException
	{
		unsupported();
	}


	protected void resume() throws LogException, IOException
	{
		unsupported();
	}


	protected void setAutoDetect(boolean autoDetect) throws LogException, IOException
	{
		unsupported();
	}


	protected void putPair(String key, String value) throws LogException, IOException
	{
		unsupported();
	}


	protected void logout() throws LogException, IOException
	{
		unsupported();
	}


	protected void cancel()
	{
		unsupported();
	}


	protected boolean exists(String fileName) throws LogException, IOException
	{
		unsupported();
		return false;
	}


	protected long getFileSize(String fileName) throws LogException, IOException
	{
		unsupported();
		return 0;
	}


	protected TransferModel download(String text) throws IOException, LogException
	{
		unsupported();
		return null;
	}


	protected TransferModel download(String key, String value) throws LogException, IOException
	{
		unsupported();
		return null;
	}


	protected TransferModel download(Vector vector) throws IOException, LogException
	{
		unsupported();
		return null;
	}


	protected TransferModel upload(FileListData item) throws IOException, LogException
	{
		unsupported();
		return null;
	}


	protected TransferModel loadItemWithOptions(FileListData item, String key, String value, boolean flag) throws IOException, LogException
	{
		unsupported();
		return null;
	}


	protected TransferModel loadListWithKey(Vector list, String key) throws IOException, LogException
	{
		unsupported();
		return null;
	}


	protected TransferModel loadListWithOptions(Vector list, String key, String value, boolean flag) throws IOException, LogException
	{
		unsupported();
		return null;
	}


	protected TransferModel upload(FileEntry node, String remotePath, String subdirectory) throws LogException, IOException
	{
		unsupported();
		return null;
	}


	protected TransferModel upload(String name) throws IOException, LogException
	{
		unsupported();
		return null;
	}


	protected TransferModel upload(File file) throws IOException, LogException
	{
		unsupported();
		return null;
	}


	protected TransferModel uploadFile(File file, String remoteFile) throws LogException, IOException
	{
		unsupported();
		return null;
	}


	protected TransferModel download(File file, String prefix, String suffix) throws LogException, IOException
	{
		unsupported();
		return null;
	}


	protected TransferModel upload(File file, String remotePath) throws LogException, IOException
	{
		unsupported();
		return null;
	}


	protected TransferModel upload(File file, String remoteFile, String subdirectory) throws LogException, IOException
	{
		unsupported();
		return null;
	}


	protected TransferModel upload(Vector vector) throws IOException, LogException
	{
		unsupported();
		return null;
	}


	protected TransferModel download(Vector vector, String remotePath) throws IOException, LogException
	{
		unsupported();
		return null;
	}


	protected TransferModel upload(Vector vector, String remotePath, String subdirectory) throws IOException, LogException
	{
		unsupported();
		return null;
	}


	protected TransferModel uploadList(List items, String remotePath, String subdirectory, boolean flag) throws IOException, LogException
	{
		unsupported();
		return null;
	}


	protected void setLogHandler(Handler handler)
	{
		unsupported();
	}


	protected String getRemoteText(String fileName) throws IOException, LogException
	{
		unsupported();
		return null;
	}


	protected String getServerPath() throws LogException, IOException
	{
		unsupported();
		return null;
	}


	protected void changeDirectory(String path) throws LogException, IOException
	{
		unsupported();
	}


	protected void createDirectory() throws LogException, IOException
	{
		unsupported();
	}


	protected void removeDirectory() throws LogException, IOException
	{
		unsupported();
	}


	protected void deleteFile(String text) throws LogException, IOException
	{
		unsupported();
	}


	protected void uploadList(List list) throws LogException, IOException
	{
		unsupported();
	}


	protected void writeItem(FileListData item) throws IOException, LogException
	{
		unsupported();
	}


	protected void writeNodes(FileEntry[] nodes) throws IOException, LogException
	{
		unsupported();
	}


	protected void resetStatus()
	{
		unsupported();
	}


	protected void rename(String text) throws LogException, IOException
	{
		unsupported();
	}


	protected void makeDirectory(String text) throws LogException, IOException
	{
		unsupported();
	}


	protected void moveFile(String fileName, String newName) throws LogException, IOException
	{
		unsupported();
	}


	protected FileListData getRemoteFileList() throws LogException, IOException
	{
		unsupported();
		return null;
	}


	protected FileListData listFiles(String name) throws LogException, IOException
	{
		unsupported();
		return null;
	}


	protected String getHostName()
	{
		unsupported();
		return null;
	}


	protected void setHostName(String text)
	{
		unsupported();		
	}


	protected int getSessionTimeout()
	{
		unsupported();
		return 0;
	}


	protected void setSessionTimeout(int value)
	{		
		unsupported();		
	}


	protected int getDebugLevel()
	{	
		unsupported();
		return 0;
	}


	protected void setDebugLevel(int value)
	{
		unsupported();	
	}


	protected void setFileLimit(int value)
	{
		unsupported();		
	}


	protected int getRateLimit()
	{
		unsupported();
		return 0;
	}


	protected void setRateLimit(int  value)
	{
		unsupported();
	}


	protected int getPacketSize()
	{
		unsupported();
		return 0;
	}


	protected void setPacketSize(int value)
	{
		unsupported();
	}


	protected void setRemoteDirectory(String text)
	{
		unsupported();
	}


	protected boolean isAutoResume()
	{
		unsupported();
		return false;
	}


	protected void setAutoResume(boolean flag)
	{
		unsupported();
	}


	protected boolean isCompressed()
	{
		unsupported();
		return false;
	}


	protected void setCompressed(boolean flag)
	{
		unsupported();
	}


	protected boolean isVerbose()
	{
		unsupported();
		return false;
	}


	protected void setVerbose(boolean flag)
	{
		unsupported();
	}


	protected boolean isQuiet()
	{
		unsupported();
		return false;
	}


	protected void setQuiet(boolean flag)
	{
		unsupported();
	}


	protected boolean isSecure()
	{
		unsupported();
		return false;
	}

	
	protected void setSecure(boolean flag)
	{
		unsupported();
	}


	protected String getUserName()
	{
		unsupported();
		return null;
	}


	protected void setUserName(String text)
	{
		unsupported();
	}


	protected String getPassword()
	{
		unsupported();
		return null;
	}


	protected void setPassword(String text)
	{
		unsupported();
	}


	protected boolean isLogEnabled()
	{
		unsupported();
		return false;
	}


	protected void setLogEnabled(boolean flag)
	{
		unsupported();
	}


	protected String getLocalPath()
	{
		unsupported();
		return null;
	}


	protected void setLocalPath(String text)
	{
		unsupported();
	}


	public void setTextF(String text)
	{
		unsupported();
	}


	protected FileLogger getLogger()
	{
		unsupported();
		return null;
	}


	protected void setLogger(FileLogger logger)
	{
		unsupported();
	}


	protected int getMaxThreads()
	{
		unsupported();
		return 0;
	}


	protected void setMaxThreads(int value)
	{
		unsupported();
	}


	protected int getIdleTimeout()
	{
		unsupported();
		return 0;
	}


	protected void setIdleTimeout(int value)
	{
		unsupported();
	}


	protected boolean isRateLimited()
	{
		unsupported();
		return false;
	}


	protected void setRateLimited(boolean flag)
	{
		unsupported();
	}


	protected boolean isResumeEnabled()
	{
		unsupported();
		return false;
	}


	protected void setResumeEnabled(boolean flag)
	{
		unsupported();
	}


	protected int getPort2()
	{
		unsupported();
		return 0;
	}


	protected int getConnectionStatus()
	{
		unsupported();
		return 0;
	}


	protected boolean isMultiThreaded()
	{
		unsupported();
		return false;
	}


	protected int getBufferSize()
	{
		unsupported();
		return 0;
	}


	protected int getDataTimeout()
	{
		unsupported();
		return 0;
	}


	protected int getServerPort()
	{
		unsupported();
		return 0;
	}


	protected String getServletUrl()
	{
		unsupported();
		return null;
	}


	protected String getRemotePathSeparator()
	{
		unsupported();
		return null;
	}


	protected boolean isCompressionEnabled()
	{
		unsupported();
		return false;
	}


	protected boolean isKeepAlive()
	{
		unsupported();
		return false;
	}


	protected int getTimeoutValue()
	{
		unsupported();
		return 0;
	}


	protected int[] getDataStreamPorts()
	{
		unsupported();
		return null;
	}


	protected int getLogLevel()
	{
		unsupported();
		return 0;
	}


	protected String getServerVersion()
	{
		unsupported();
		return null;
	}


	protected void setTimeoutSeconds(int count)
	{
		unsupported();
	}


	protected void setBandwidthLimit(int count) throws Exception
	{
		unsupported();
	}


	protected void setUdpDisabled(boolean flag)
	{
		unsupported();
	}


	protected void setDataStreamPort(int value)
	{
		unsupported();
	}


	protected void setChunkSize(int count)
	{
		unsupported();
	}


	protected void setBlockSize(int count)
	{
		unsupported();
	}


	protected void setSessionId(String text)
	{
		unsupported();
	}


	protected void initSession(String a, String b, String c)
	{
		unsupported();
	}


	protected void setLogPrefix(String text)
	{
		unsupported();
	}


	protected void setServletMode(boolean flag)
	{
		unsupported();
	}


	protected void setDebug(boolean flag)
	{
		unsupported();
	}


	protected void setWriteBufferSize(int count)
	{
		unsupported();
	}


	protected void setDataStreamPorts(int[] values)
	{
		unsupported();
	}


	protected void setReadTimeout(int count)
	{
		unsupported();
	}


	protected void setTempDirectory(String text)
	{
		unsupported();
	}


	protected void setMaxFileSize(int count)
	{
		unsupported();
	}


	protected void setMaxBandwidth(int count)
	{
		unsupported();
	}


	protected void setNetworkMode(boolean flag, int count)
	{
		unsupported();
	}


	protected int measureSpeed() throws FileNotFoundException, IOException
	{
		unsupported();
		return 0;
	}


	protected int testWriteSpeed(File partial, int offset, int length) throws FileNotFoundException, IOException
	{
		unsupported();
		return 0;
	}


	protected int getTransferCount() throws LogException, IOException
	{
		unsupported();
		return 0;
	}


	protected int getMaxFileSize() throws LogException, IOException
	{
		unsupported();
		return 0;
	}


	protected void resetState()
	{
		unsupported();
	}


	protected boolean transferFile(File file, String destFileName, int offset, Stoppable stoppable) throws LogException, IOException, Exception
	{
		unsupported();
		return false;
	}


	protected String getRemoteContent(String key) throws LogException, IOException
	{
		unsupported();
		return null;
	}


	protected void sync() throws LogException, IOException
	{
		unsupported();
	}


	protected String getRemoteFileName(String value) throws LogException, IOException
	{
		unsupported();
		return null;
	}


	protected boolean isOpen()
	{
		return false;
	}


	protected String getKey() throws LogException
	{
		unsupported();
		return null;
	}


	protected boolean isValid() throws IOException, LogException
	{
		unsupported();
		return false;
	}


	protected boolean supportsTcp() throws IOException, LogException
	{
		unsupported();
		return false;
	}


	protected int getMaxBufferSize()
	{
		unsupported();
		return 0;
	}


	protected void setMaxBufferSize(int count)
	{
		unsupported();
	}


	protected long getTimeRemaining()
	{
		unsupported();
		return 0;
	}


	protected boolean isChecksumEnabled()
	{
		unsupported();
		return false;
	}


	protected void setChecksumEnabled(boolean flag)
	{
		unsupported();
	}


	protected void setMaxRetries(int count)
	{
		unsupported();
	}


	protected void reconnect() throws LogException, IOException
	{
		unsupported();
	}


	protected boolean isDataStreamEnabled()
	{
		unsupported();
		return false;
	}


	protected void setDataStreamEnabled(boolean flag)
	{
		unsupported();
	}


	protected int getPacketSizeValue()
	{
		unsupported();
		return 0;
	}


	protected void setStreamCount(int count)
	{
		unsupported();
	}


	protected int getStreamCount()
	{
		unsupported();
		return 0;
	}


	protected void setLogLevel(int level)
	{
		unsupported();
	}


	protected void flushLogs() throws LogException, IOException
	{
		unsupported();
	}


	protected int getCompressionLevel()
	{
		unsupported();
		return 0;
	}


	protected void setDataTimeout(int count)
	{
		unsupported();
	}


	protected void setNetworkSettings(FileSelectionFilter settings)
	{
		unsupported();
	}


	protected TransferModel transfer(TransferClient client, String fileName, String fileRoot) throws LogException, IOException, Exception
	{
		unsupported();
		return null;
	}


	protected TransferModel transfer(TransferClient client, List<String> fileNames, List<String> fileRoots) throws LogException, IOException, Exception
	{
		unsupported();
		return null;
	}


	protected int getRemotePort() throws LogException, IOException
	{
		unsupported();
		return 0;
	}


	protected int getBandwidthLimit() throws LogException, IOException
	{
		unsupported();
		return 0;
	}


	protected static ClientState createState(MultiClient client)
	{
		ClientState state = new ClientState(client);
		return new ClientSession(state);
	}


	protected void onRefresh() throws LogException, IOException
	{
		unsupported();
	}


	protected void applyRequest(TransferTask task, TransferSession session) throws LogException, IOException
	{
		unsupported();
	}


	protected void onRequest(TransferSession session)
	{
		unsupported();
	}


	protected void handleRequest(TransferSession session) throws LogException, IOException
	{
		unsupported();
	}


	@Override
	public String toString()
	{
		return getClass().getSimpleName();
	}


	protected void onPause()
	{
		unsupported();
	}


	protected boolean canHandle(TransferSession session)
	{
		unsupported();
		return false;
	}


	protected void setRemotePath(String text)
	{
		unsupported();
	}


	protected void setAllowOverwrite(boolean flag)
	{
		unsupported();
	}


	protected void setServerName(String text)
	{
		unsupported();
	}


	protected void setMaxConnections(int count)
	{
		unsupported();
	}


	protected void setPassiveMode(boolean flag)
	{
		unsupported();
	}


	protected FileListData getDetailFirst() throws LogException, IOException
	{
		unsupported();
		return null;
	}


	protected FileListData listFilesIn(String folder) throws LogException, IOException
	{
		unsupported();
		return null;
	}


	protected List<FileEvent> getEvents(long timestamp) throws LogException, IOException
	{
		unsupported();
		return null;
	}


	protected void onResume()
	{
		unsupported();
	}


	protected void applyPair(TransferModel model, TransferSession session, TransferTask task)
	{
		unsupported();
	}


	protected String[] listNames(String text) throws LogException, IOException
	{
		unsupported();
		return null;
	}


	protected void setTransferSettings(String host, String mode, int port, long offset, long length, int width, int height, int depth, int type) throws LogException, IOException, NoSuchAlgorithmException
	{
		unsupported();
	}


	protected boolean isBusy()
	{
		unsupported();
		return false;
	}


	public ClientState self()
	{
		return this;
	}


	public boolean isRunning()
	{
		return false;
	}


	protected TimedSession getDetail()
	{
		unsupported();
		return null;
	}


	protected void writeFile(File file, String text) throws LogException, IOException
	{
		unsupported();
	}


	protected void transferPart(String date, int count, String text) throws LogException, IOException
	{
		unsupported();
	}


	protected void addEntry(FileEntry node) throws Exception
	{
		unsupported();
	}


	public boolean isEmpty()
	{
		return false;
	}


	protected int getFileCount()
	{
		unsupported();
		return getDetail().getFileCount();
	}


	protected int getRetryDelay()
	{
		unsupported();
		return getDetail().getRetryDelay();
	}


	protected String getLocalDirectory()
	{
		unsupported();
		return getDetail().getLocalDirectory();
	}


	protected String getServerName()
	{
		unsupported();
		return getDetail().getServerName();
	}


	protected ConnectionContext getConnectionContext()
	{
		unsupported();
		return getDetail().getConnectionContext();
	}


	protected int getMaxConnections()
	{
		unsupported();
		return getDetail().getMaxConnections();
	}


	protected String getEncoding()
	{
		unsupported();
		return getDetail().getEncoding();
	}


	protected boolean isDetailValid()
	{
		unsupported();
		return getDetail().isRunning();
	}


	protected String getRemoteHost()
	{
		unsupported();
		return getDetail().getRemoteHost();
	}


	protected int getDefaultTimeout()
	{
		unsupported();
		return getDetail().getDefaultTimeout();
	}


	protected boolean isSkipExisting()
	{
		unsupported();
		return getDetail().isReady();
	}


	protected FileSelectionFilter getNetworkSettings()
	{
		unsupported();
		return null;
	}


	protected boolean isTransferActive()
	{
		unsupported();
		return false;
	}


	protected void onReplace(TransferTask task)
	{
		unsupported();
	}


	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ClientState other = (ClientState) obj;

		if (!getClass().getSimpleName().equals(other.getClass().getSimpleName()))
			return false;

		return true;
	}


	protected boolean isAllowed()
	{
		return false;
	}


	protected boolean isPaused()
	{
		return false;
	}


	protected void removeEntry(FileEntry node) throws LogException
	{
		unsupported();
	}


	protected void addTransmission(Transmission command)
	{
		unsupported();
	}


	protected void setCountV(int count)
	{
		unsupported();
	}


	protected void setRemoteEncoding(String text)
	{
		unsupported();
	}


	protected int getCode()
	{
		return -1;
	}


	protected String getName()
	{
		return "";
	}


	protected void setProxyHost(String text)
	{
		unsupported();
	}


	protected void setTextQ(String text)
	{
		unsupported();
	}


	public static void copyState(MultiClient client, TransferSession destination)
	{
		TransferSession source = client.getPrimaryClient();

		try{destination.setUseProxy(source.isUseProxy());} catch(Exception f) {};
		try{destination.setResumeEnabled(false);} catch(Exception f) {};
		try{destination.setServerName(source.getServerName());} catch(Exception f) {};
		try{destination.setConnectTimeout(source.getTimeout());} catch(Exception f) {};
		try{destination.setMaxAttempts(source.getMaxAttempts());} catch(Exception f) {};
		try{destination.setHostName(source.getHostName());} catch(Exception f) {};
		try{destination.setPort(source.getPort());} catch(Exception f) {};
		try{destination.setUserName(client.getUserName());} catch(Exception f) {};
		try{destination.setPassword(client.getPassword());} catch(Exception f) {};
		try{destination.setSendBufferSize(source.getSendBufferSize());} catch(Exception f) {};
		try{destination.setSecure(source.isSecure());} catch(Exception f) {};
		try{destination.setRateLimit(source.getRateLimit());} catch(Exception f) {};
		try{destination.setCompressed(source.isCompressed());} catch(Exception f) {};
		try{destination.setCompressionLevel(source.getCompressionLevel());} catch(Exception f) {};
		try{destination.setRemoteHost(source.getRemoteHost());} catch(Exception f) {};
		try{destination.setPacketSize(source.getPacketSize());} catch(Exception f) {};
		try{destination.setBufferSize(source.getBufferSize());} catch(Exception f) {};
		try{destination.setNetworkSettings(source.getNetworkSettings());} catch(Exception f) {};
		try{destination.setChecksumEnabled(source.isChecksumEnabled());} catch(Exception f) {};
		try{destination.setRetryCount(source.getRetryCount());} catch(Exception f) {};
		try{destination.setServletUrl(source.getServletUrl());} catch(Exception f) {};
		try{destination.setReceiveBufferSize(source.getReceiveBufferSize());} catch(Exception f) {};
		try{destination.setIdleTimeout(source.getIdleTimeout());} catch(Exception f) {};
		try{destination.setMultiStream(source.isMultiStream());} catch(Exception f) {};
		try{destination.setMaxThreads(source.getMaxThreads());} catch(Exception f) {};
		try{destination.setResumeEnabled(source.isResumeEnabled());} catch(Exception f) {};
		try{destination.setLogLevel(source.getLogLevel());} catch(Exception f) {};
		try{destination.setSkipExisting(source.isSkipExisting());} catch(Exception f) {};
		try{destination.setMaxBufferSize(source.getMaxBufferSize());} catch(Exception f) {};
		try{destination.setVerbose(source.isVerbose());} catch(Exception f) {};
		try{destination.setDataStreamEnabled(source.isDataStreamEnabled());} catch(Exception f) {};
		try{destination.setMaxFileSize(source.getMaxFileSize());} catch(Exception f) {};
		try{destination.setAutoResume(source.isAutoResume());} catch(Exception f) {};
		try{destination.setRateLimited(source.isRateLimited());} catch(Exception f) {};
		try{destination.setStreamCount(source.getStreamCount());} catch(Exception f) {};
		try{destination.setFileLimit(source.getFileLimit());} catch(Exception f) {};
		try{destination.setBandwidthLimit(source.getBandwidthLimit());} catch(Exception f) {};
		try{destination.setMaxConnections(source.getMaxConnections());} catch(Exception f) {};
		try{destination.setSessionTimeout(source.getSessionTimeout());} catch(Exception f) {};
		try{destination.setUdpDisabled(source.isUdpDisabled());} catch(Exception f) {};
		try{destination.setLogEnabled(source.isLogEnabled());} catch(Exception f) {};
		try{destination.setUploadDirectory(source.getUploadDirectory());} catch(Exception f) {};
		try{destination.setQuiet(source.isQuiet());} catch(Exception f) {};
		try{destination.setDataTimeout(source.getDataTimeout());} catch(Exception f) {};
		try{destination.setDebugLevel(source.getDebugLevel());} catch(Exception f) {};
		try{destination.setDataStreamPorts(source.getDataStreamPorts());} catch(Exception f) {};
		try{destination.setLocalPath(source.getLocalPath());} catch(Exception f) {};
		try{destination.setSecure(client.isSecure());} catch(Exception f) {};
		try{destination.setRemoteEncoding(source.getEncoding());} catch(Exception f) {};
		try{destination.setLogger(source.getLogger());} catch(Exception f) {};
	}


	protected boolean isEnabled()
	{
		return true;
	}
}
