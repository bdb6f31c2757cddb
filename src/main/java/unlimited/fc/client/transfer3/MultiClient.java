/*
 * Presents a group of transfer sessions from a ChannelFactory as one TransferSession. Most calls
 * go to whichever ClientState is current, so behaviour changes when setCurrentClient swaps the
 * state. Jobs enter through enqueue into a TransferQueue. When the current state is a
 * ServerTransfer.AltTransfer, startWorkers submits one ClientWorker per session; the workers pull
 * tasks with takeNextTask, report through onTransferStarted and onTransferFinished, and end in
 * finishTask. Sessions move between two sets under clientsLock, and clientIdMap gives each one the
 * integer id used for its results in the shared CompositeTransfer. State changes and job outcomes
 * go out as property change events, which shutdown stops along with the workers.
 */
package unlimited.fc.client.transfer3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;
import java.util.logging.Handler;

import unlimited.core.util.AsyncPropertyChangeSupport;
import unlimited.core.util.monitor.FileEvent;
import unlimited.core.util.state.ConnectionContext;
import unlimited.fc.client.transfer2.TransferClient;
import unlimited.fc.client.transfer2.FileEntry;
import unlimited.fc.client.transfer2.FileListData;
import unlimited.fc.client.transfer2.FileOp;
import unlimited.fc.client.transfer2.Stoppable;
import unlimited.fc.client.transfer2.TransferModel;
import unlimited.fc.client.transfer2.FileSelectionFilter;
import unlimited.fc.client.transfer2.TransferSession;
import unlimited.fc.client.transfer2.Transmission;
import unlimited.fc.client.transfer.multi.event.JobListeners;
import unlimited.fc.client.transfer.multi.event.MultiClientEvents;
import unlimited.fc.client.transfer.multi.event.MultiClientEvents.JobEvents;
import unlimited.fc.client.session.ForwardingSession;
import unlimited.fc.client.session.TimedSession;
import unlimited.fc.client.cache.FileCache;
import unlimited.fc.client.updater.AsyncUpdater;
import unlimited.fc.logging.FileLogger;
import unlimited.fc.logging.ClientSettings;
import unlimited.fc.logging.LogException;
import unlimited.fc.tracking.TrackingException;
import unlimited.fc.report.TransferReport;
import unlimited.fc.tracking.store.RecordStore;

/**
 * Manages a collection (Vector) of client sessions
 */
public class MultiClient implements TransferSession {

	/**
	 * Marker that sessionId holds until generateSessionId or setServerPathValue replaces it with a
	 * real identifier.
	 */
	private static final String UNSET_SESSION_ID = "UNSET_MULTICLIENT_SESSION_ID";

	public String sessionId = UNSET_SESSION_ID;

	/**
	 * Static, so the counter is shared by every MultiClient in the process; only nextId reads or
	 * changes it, and only while holding idLock.
	 */
	private static int idCounter = 1;
	private static Object idLock = new Object();

	/**
	 * This must stay declared above sessionListener: field initializers run in textual order, and
	 * createSessionListener registers on changeSupport, which would still be null if the order
	 * were swapped.
	 */
	private AsyncPropertyChangeSupport changeSupport = new AsyncPropertyChangeSupport(this);

	/**
	 * Nearly every TransferSession method below forwards to this state object, so replacing it
	 * through setCurrentClient changes how the whole client behaves.
	 */
	private ClientState currentClient = ClientState.createState(this);
	/**
	 * Each constructor replaces this list with the factory's sessions; the element at index 0
	 * becomes primaryClient, and getClientById treats ids as positions in this list.
	 */
	protected Vector<TransferSession> clients = new Vector<TransferSession>();
	/**
	 * pausedClients and runningClients are only changed under clientsLock; markBusy and markIdle
	 * move a session from one set to the other, and the getters hand out clones.
	 */
	private HashSet<TransferSession> pausedClients = new HashSet<TransferSession>();
	private HashSet<TransferSession> runningClients = new HashSet<TransferSession>();
	
	/**
	 * Created during field initialization, so the logging listener is subscribed before any
	 * constructor code can fire an event.
	 */
	@SuppressWarnings("unchecked")
	protected JobListeners.LoggingJobTransferListener sessionListener = createSessionListener();
	/**
	 * Runs the Runnable from createRateUpdater; stopWorkers and flushPendingResults both stop it.
	 */
	protected AsyncUpdater rateTimer = new AsyncUpdater();
	protected Object clientsLock = new Object();

	/**
	 * One CompositeTransfer shared for the life of the client: enqueue returns it to every caller,
	 * in-flight transfers are stored in it by session id, and onTransferFinished locks on it while
	 * moving entries.
	 */
	private CompositeTransfer resultQueue = new CompositeTransfer(this);

	private String userName;
	private String password = null;
	/**
	 * Stays null until startWorkers builds a pool, and stopWorkers sets it back to null;
	 * handleSession checks it, but registerClient needs startWorkers to have run first.
	 */
	private ClientWorkerExecutor workerPool = null;

	/**
	 * createTransferQueue is overridable and runs during field initialization, so an override
	 * executes before any subclass fields are set. It also assigns uploadStats and downloadStats.
	 */
	private TransferQueue transferManager = createTransferQueue();

	private TimedSession primaryClient;
	private boolean active = false;
	/**
	 * Comes from the factory's getConnectionIndex and maps each session to its integer id; lookups
	 * for a session not in the map give null.
	 */
	private HashMap<TransferSession, Integer> clientIdMap;
	/**
	 * Defaults to 1000000. setFileLimit stores it, the rate updater re-applies it on each tick,
	 * and getPerClientRate divides it among sessions.
	 */
	private int bandwidthLimit = 1000000;
	/**
	 * Null until fetchSessionId stores the first server path it reads; once set, fetchSessionId
	 * and refreshSessionId keep it aligned with the server.
	 */
	String serverSessionId = null;
	/**
	 * The primary session's logger, captured once by the constructor; getLogger returns it, and
	 * setLogger forwards to the state without changing it.
	 */
	protected FileLogger defaultSettings = null;
	private FileCache fileCache;
	protected ClientSettings uploadStats;
	protected ClientSettings downloadStats;
	/**
	 * Only isMultiStream and setMultiStream use this flag; nothing else reads it, and it is not
	 * forwarded to the sessions.
	 */
	private boolean enabled = false;
	/**
	 * Appended to ids from generateSessionId; setProxyHost replaces it, and the default text is
	 * used until then.
	 */
	private String clientTag = "NULL";
	/**
	 * Defaults to 7; setMaxFileSize overwrites it and getThreadCountValue returns it.
	 */
	private int threadCount = 7;
	/*
	 * How much to allocate to "idle" clients. Values less than 1 are rounded to
	 * 1.
	 */
	private final int idleShareRatio = readIdleShareRatio();
	
	/**
	 * Makes finishTask's complete-and-check-idle step and requeue exclusive of each other, so the
	 * idle check never sees a task halfway back into the queue.
	 */
	private Object syncLock = new Object();

	/**
	 * Get the next incrementing number
	 */
	private static int nextId() {
		// Reads and then increments under idLock, so concurrent callers in any instance get
		// distinct numbers; the first call returns 1 and the second returns 2.
		int nextId;
		synchronized (idLock) {
			nextId = idCounter;
			idCounter++;
		}
		return nextId;
	}

	@SuppressWarnings("unchecked")
	private JobListeners.LoggingJobTransferListener createSessionListener() {
		// Adding the listener to changeSupport makes it receive every event passed to
		// firePropertyChange for as long as the dispatcher runs.
		JobListeners.LoggingJobTransferListener a = new JobListeners.LoggingJobTransferListener();
		changeSupport.addPropertyChangeListener(a);
		return a;
	}

	/**
	 * Builds the stats objects before the queue because setCaches needs both of them. An observer
	 * turns each queue notification into a JobUpdatedEvent for listeners.
	 */
	protected TransferQueue createTransferQueue() {
		uploadStats = new ClientSettings();
		downloadStats = new ClientSettings();
		TransferQueue s = new TransferQueue();

		s.addObserver(new Observer() {
			@Override
			public void update(Observable o, Object obj) {
				// The queue must pass a TransferTask as the notification argument; any other type
				// would fail this cast with a ClassCastException.
				TransferTask task = (TransferTask) obj;
				firePropertyChange(new JobEvents.JobUpdatedEvent(MultiClient.this, task));
			}
		});

		// Download stats come first and upload stats second; getLocalFileCount, isDebug and the
		// other stats accessors read the same uploadStats object that is passed here.
		s.setCaches(downloadStats, uploadStats);
		return s;
	}

	private int readIdleShareRatio() {
		int parsedRatio = 4;
		try {
			// Uses the system property when it is set and otherwise the text "4"; parseInt throws
			// for non-numeric text, which the catch turns into the default.
			parsedRatio = Integer.parseInt(System.getProperty("unlimited.fc.idleBandwidthShareRatio", "4"));
			// Clamps to at least 1, so zero and negative settings become 1 while larger values
			// pass through unchanged.
			parsedRatio = (parsedRatio < 1) ? 1 : parsedRatio;
		} catch (NumberFormatException nfe) {
			// defaults
		}
		return parsedRatio;
	}

	public void addStats(ClientSettings d) {
		// Copies only into downloadStats; uploadStats is left as it was.
		downloadStats.copyFrom(d);
	}

	@Override
	protected void finalize() throws Throwable {
		shutdown();
		super.finalize();
	}

	protected void shutdown() {
		// The dispatcher is stopped before the workers, so events fired while the pool is being
		// torn down are not delivered.
		changeSupport.stopDispatcher();
		stopWorkers();
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(listener);
	}

	protected void firePropertyChange(PropertyChangeEvent evt) {
		changeSupport.firePropertyChange(evt);
	}

	public MultiClient(String hostName, int numClients) {
		// Host-name constructors without a port use 21 and a MultiChannelFactory that opens
		// numClients sessions.
		this(hostName, 21, new ChannelFactory.MultiChannelFactory(numClients));
	}

	public MultiClient(String hostName, int port, int numClients) {
		this(hostName, port, new ChannelFactory.MultiChannelFactory(numClients));
	}

	/**
	 * Creates a multi client on the given socket
	 * 
	 * @param socket
	 * @param numClients
	 */
	public MultiClient(Socket socket, int numClients) {
		this(socket, new ChannelFactory.MultiChannelFactory(numClients));
	}

	/**
	 * Creates a multi client on the given socket
	 * 
	 * @param socket
	 * @param id
	 *            , a client identifier
	 * @param numClients
	 */
	public MultiClient(Socket socket, String id, int numClients) {
		this(socket, id, new ChannelFactory.MultiChannelFactory(numClients));
	}

	protected MultiClient(String hostName, ChannelFactory channelFactory) {
		this(hostName, 21, channelFactory);
	}

	/**
	 * Creates a connection to the specified host and port using the specified
	 * ChannelFactory
	 * 
	 * @param hostName
	 * @param port
	 * @param channelFactory
	 */
	protected MultiClient(String hostName, int port, ChannelFactory channelFactory) {
		// The factory must return at least one session, and the first must be a TimedSession;
		// otherwise get(0) or the cast throws and construction fails.
		clients = channelFactory.createChannelsForHost(hostName, port);
		primaryClient = (TimedSession) clients.get(0);
		defaultSettings = primaryClient.getLogger();
		// Ids come from the same factory that built the sessions, so every session in clients has
		// an entry in this map.
		clientIdMap = channelFactory.getConnectionIndex();
	}

	protected MultiClient(Socket socket, ChannelFactory channelFactory) {
		// Same setup as the host constructor, except the sessions are built on an existing socket.
		clients = channelFactory.createChannelsForSocket(socket);
		primaryClient = (TimedSession) clients.get(0);
		defaultSettings = primaryClient.getLogger();
		clientIdMap = channelFactory.getConnectionIndex();
	}

	protected MultiClient(Socket socket, String id, ChannelFactory channelFactory) {
		// Same as the socket constructor, except the factory also receives the id string.
		clients = channelFactory.createChannelsForSocketAndName(socket, id);
		primaryClient = (TimedSession) clients.get(0);
		defaultSettings = primaryClient.getLogger();
		clientIdMap = channelFactory.getConnectionIndex();
	}

	/**
	 * Returns the current client state
	 */
	public synchronized ClientState getCurrentClient() {
		// Synchronized on this, matching the block in setCurrentClient, so every caller sees the
		// latest state; the synchronized transfer methods hold the same monitor.
		return currentClient;
	}

	public boolean isOpen() {
		return currentClient.isOpen();
	}

	protected void setCurrentClient(ClientState client) {
		// The back-reference is set before the swap, so the new state already points at this
		// client when other threads first see it.
		client.connection = this;
		ClientState prev;
		synchronized (this) {
			prev = getCurrentClient();
			// A SessionException state is not stored itself; what its getSelf returns becomes
			// current instead.
			if (client instanceof SessionException) {
				this.currentClient = ((SessionException) client).getSelf();
			} else {
				this.currentClient = client;
			}
		}
		// Fired after the monitor is released, so listeners run without holding this object's lock
		// and cannot deadlock against getCurrentClient.
		firePropertyChange(new MultiClientEvents.StateChangeEvent(this, prev, this.currentClient));
	}

	@Override
	public void close() {
		getCurrentClient().close();
	}

	@Override
	public void initialize() {
		getCurrentClient().initialize();
	}

	public List<Integer> getPausedClientIds() {
		// Works on a clone of the set, so ids follow HashSet iteration order and not numeric
		// order; a session with no id contributes a null entry.
		List<Integer> idList = new ArrayList<Integer>();
		for (TransferSession c : getPausedClients()) {
			idList.add(clientIdMap.get(c));
		}
		return idList;
	}

	public List<Integer> getRunningClientIds() {
		List<Integer> ids = new ArrayList<Integer>();
		for (TransferSession c : getRunningClients()) {
			ids.add(clientIdMap.get(c));
		}
		return ids;
	}

	protected HashSet<TransferSession> getRunningClients() {
		HashSet<TransferSession> m = null;
		synchronized (clientsLock) {
			// Cloned under clientsLock so callers can iterate without holding the lock while
			// markBusy and markIdle keep changing the live set.
			m = (HashSet<TransferSession>) runningClients.clone();
		}
		return m;
	}

	@Override
	public void connect() throws LogException, IOException {
		getCurrentClient().connect();
	}

	public void startSession() throws LogException, IOException {
		getCurrentClient().onRefresh();
	}

	@Override
	public void openControlConnection(boolean value) throws LogException, IOException {
		// Stored before forwarding; active is also what isEnabledFlag returns, so it decides
		// whether recordStatus writes report records.
		this.active = value;
		getCurrentClient().openControlConnection(value);
	}

	@Override
	public boolean isUseProxy() {
		return getCurrentClient().isUseProxy();
	}

	@Override
	public void setUseProxy(boolean b) {
		getCurrentClient().setUseProxy(b);
	}

	@Override
	public void setBufferSize(int size) {
		getCurrentClient().setBufferSize(size);
	}

	@Override
	public void setServletUrl(String s) {
		getCurrentClient().setServletUrl(s);
	}

	@Override
	public Observer getObserver() {
		return getCurrentClient().getObserver();
	}

	@Override
	public void setObserver(Observer observer) {
		getCurrentClient().setObserver(observer);
	}

	@Override
	public FileOp getListener() {
		return getCurrentClient().getListener();
	}

	@Override
	public void setListener(FileOp listener) {
		getCurrentClient().setListener(listener);
	}

	@Override
	public String getUploadDirectory() {
		return getCurrentClient().getUploadDirectory();
	}

	@Override
	public void setUploadDirectory(String uploadDirectory) {
		getCurrentClient().setUploadDirectory(uploadDirectory);
	}

	@Override
	public int getPort() {
		return getCurrentClient().getPort();
	}

	@Override
	public void setPort(int count) {
		getCurrentClient().setPort(count);
	}

	@Override
	public int getTimeout() {
		return getCurrentClient().getTimeout();
	}

	@Override
	public void setConnectTimeout(int connectTimeout) {
		getCurrentClient().setConnectTimeout(connectTimeout);
	}

	@Override
	public int getMaxAttempts() {
		return getCurrentClient().getMaxAttempts();
	}

	@Override
	public void setMaxAttempts(int count) {
		getCurrentClient().setMaxAttempts(count);
	}

	@Override
	public int getReconnectCount() {
		return getCurrentClient().getReconnectCount();
	}

	@Override
	public void setReconnectCount(int reconnectCount) {
		getCurrentClient().setReconnectCount(reconnectCount);
	}

	@Override
	public int getRetryCount() {
		return getCurrentClient().getRetryCount();
	}

	@Override
	public void setRetryCount(int count) {
		getCurrentClient().setRetryCount(count);
	}

	@Override
	public int getSocketTimeout() {
		return getCurrentClient().getSocketTimeout();
	}

	@Override
	public void setSocketTimeout(int count) {
		getCurrentClient().setSocketTimeout(count);
	}

	@Override
	public int getSendBufferSize() {
		return getCurrentClient().getSendBufferSize();
	}

	@Override
	public void setSendBufferSize(int len) {
		getCurrentClient().setSendBufferSize(len);
	}

	@Override
	public int getReceiveBufferSize() {
		return getCurrentClient().getReceiveBufferSize();
	}

	@Override
	public void setReceiveBufferSize(int count) {
		getCurrentClient().setReceiveBufferSize(count);
	}

	@Override
	public int getLocalPort() {
		return getCurrentClient().getLocalPort();
	}

	@Override
	public void setLocalPort(int count) {
		getCurrentClient().setLocalPort(count);
	}

	@Override
	public boolean isStarted() {
		return getCurrentClient().isStarted();
	}

	@Override
	public int getLinkSpeed() {
		return getCurrentClient().getLinkSpeed();
	}

	@Override
	public void setResumeTransfers(boolean b) {
		getCurrentClient().setResumeTransfers(b);
	}

	@Override
	public int getDataPort() {
		return getCurrentClient().getDataPort();
	}

	@Override
	public void setDataPort(int count) {
		getCurrentClient().setDataPort(count);
	}

	@Override
	public boolean isReady() {
		return getCurrentClient().isReady();
	}

	@Override
	public void reset() {
		getCurrentClient().reset();
	}

	@Override
	public void disconnect() {
		// This wrapper and the similar ones below print and swallow any exception, so callers are
		// never told that the state's operation failed.
		try {
			getCurrentClient().disconnect();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void clearCache() {
		try {
			getCurrentClient().clearCache();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void setFlags(boolean a, boolean b) {
		try {
			getCurrentClient().setFlags(a, b);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void setOptions(boolean a, boolean b) {
		try {
			getCurrentClient().setOptions(a, b);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void resume() {
		try {
			getCurrentClient().resume();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void setAutoDetect(boolean a) {
		try {
			getCurrentClient().setAutoDetect(a);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void login(String userName, String password) throws LogException, IOException {
		// Credentials are kept locally so getUserName and getPassword answer without asking the
		// state, then passed on through putPair.
		this.userName = userName;
		this.password = password;
		getCurrentClient().putPair(userName, password);
	}

	@Override
	public void logout() throws LogException, IOException {
		getCurrentClient().logout();
	}

	protected void closeClients() {
		// Close the default client
		try {
			// The default client is logged out first, then every session in clients; failures are
			// ignored so one broken session does not stop the others from being logged out.
			getDefaultClient().logout();
		} catch (Exception ex) {
			// do nothing
		}
		// Close every managed client
		for (TransferSession client : getClientsSnapshot()) {
			try {
				client.logout();
			} catch (Exception ex) {
				// do nothing
			}
		}
	}
	
	@Override
	public void cancel() {
		// Besides cancelling in the state, this calls shutdown, which stops event delivery and the
		// worker pool.
		getCurrentClient().cancel();
		shutdown();
	}

	@Override
	public boolean exists(String fileName) throws LogException, IOException {
		return getCurrentClient().exists(fileName);
	}

	@Override
	public long getFileSize(String fileName) throws LogException, IOException {
		return getCurrentClient().getFileSize(fileName);
	}

	/**
	 * Synchronized on this, the monitor that setCurrentClient locks while swapping states, so a
	 * swap waits until this call returns.
	 */
	@Override
	public synchronized TransferModel download(String fileName) throws IOException, LogException {
		return getCurrentClient().download(fileName);
	}

	@Override
	public synchronized TransferModel download(String label, String value) throws LogException, IOException {
		return getCurrentClient().download(label, value);
	}

	@Override
	public synchronized TransferModel download(Vector nodeList) throws IOException, LogException {
		return getCurrentClient().download(nodeList);
	}

	@Override
	public synchronized TransferModel upload(FileListData nodeList) throws IOException, LogException {
		return getCurrentClient().upload(nodeList);
	}

	@Override
	public synchronized TransferModel upload(FileListData nodeList, String filterString) throws IOException,
			LogException {
		return getCurrentClient().loadItemWithOptions(nodeList, filterString, null, true);
	}

	@Override
	public synchronized TransferModel upload(FileListData nodeList, String filterString, String path)
			throws IOException, LogException {
		return getCurrentClient().loadItemWithOptions(nodeList, filterString, path, true);
	}

	@Override
	public TransferModel upload(FileListData nodeWithChildList, String path, String filterString,
			boolean locExpr) throws IOException, LogException {
		return getCurrentClient().loadItemWithOptions(nodeWithChildList, path, filterString, locExpr);
	}

	@Override
	public synchronized TransferModel upload(Vector itemList, String path) throws IOException, LogException {
		return getCurrentClient().loadListWithOptions(itemList, path, null, true);
	}

	@Override
	public synchronized TransferModel download(Vector itemList, String path, String filter) throws IOException,
			LogException {
		return getCurrentClient().loadListWithOptions(itemList, path, filter, true);
	}

	@Override
	public TransferModel upload(Vector itemList, String path, String filter, boolean locExpr)
			throws IOException, LogException {
		return getCurrentClient().loadListWithOptions(itemList, path, filter, locExpr);
	}

	@Override
	public TransferModel downloadRemote(String label, String value) throws LogException, IOException {
		return upload(label, value, "");
	}

	@Override
	public TransferModel upload(String label, String value, String uploadFilt) throws LogException, IOException {
		// The entry's size is asked from the server first; see createFileEntry for how a failed
		// lookup is handled.
		FileEntry node = createFileEntry(label);
		return upload(node, value, uploadFilt);
	}

	@Override
	public TransferModel upload(FileEntry node, String filterList, String uploadFilt) throws LogException,
			IOException {
		return getCurrentClient().upload(node, filterList, uploadFilt);
	}

	private FileEntry createFileEntry(String fileName) {
		// Any failure while reading the remote size leaves it at 0; the timestamp is the current
		// time, and the note is set to the name, which uploadListing later reads.
		long fileSize = 0;
		try {
			fileSize = getFileSize(fileName);
		} catch (Exception skip) {
			// skip
		}
		FileEntry n = new FileEntry(fileName, fileSize, System.currentTimeMillis(), FileEntry.KIND_FILE);
		n.setNote(fileName);
		return n;
	}

	@Override
	public synchronized TransferModel upload(String fileName) throws IOException, LogException {
		return getCurrentClient().upload(fileName);
	}

	@Override
	public synchronized TransferModel upload(File sourceFile) throws IOException, LogException {
		return getCurrentClient().upload(sourceFile);
	}

	@Override
	public String toString() {
		return getCurrentClient().toString();
	}

	@Override
	public synchronized TransferModel uploadFile(File file, String fileName) throws LogException, IOException {
		return getCurrentClient().uploadFile(file, fileName);
	}

	@Override
	public synchronized TransferModel download(File file, String key, String value) throws LogException,
			IOException {
		return getCurrentClient().download(file, key, value);
	}

	@Override
	public synchronized TransferModel upload(File sourceFile, String destFileName) throws LogException, IOException {
		return getCurrentClient().upload(sourceFile, destFileName);
	}

	@Override
	public synchronized TransferModel upload(File sourceFile, String key, String destFileName)
			throws LogException, IOException {
		return getCurrentClient().upload(sourceFile, key, destFileName);
	}

	@Override
	public synchronized TransferModel upload(Vector files) throws IOException, LogException {
		// Vector.clone makes a shallow copy, so the state gets its own list while still sharing
		// the element objects.
		return getCurrentClient().upload((Vector) files.clone());
	}

	@Override
	public synchronized TransferModel download(Vector files, String targetDirectory) throws IOException, LogException {
		return getCurrentClient().download(files, targetDirectory);
	}

	@Override
	public synchronized TransferModel upload(Vector files, String fileName, String path)
			throws IOException, LogException {
		return getCurrentClient().upload(files, fileName, path);
	}

	@Override
	public synchronized TransferModel uploadList(List itemList, String path, String defaultFile)
			throws IOException, LogException {
		// The short form passes true for fileList.
		return uploadList(itemList, path, defaultFile, true);
	}

	@Override
	public synchronized TransferModel uploadList(List itemList, String path, String defaultFile,
			boolean fileList) throws IOException, LogException {
		return getCurrentClient().uploadList(itemList, path, defaultFile, fileList);
	}

	@Override
	public void setLogHandler(Handler handler) {
		getCurrentClient().setLogHandler(handler);
	}

	@Override
	public String getRemoteText(String fileName) throws IOException, LogException {
		return getCurrentClient().getRemoteText(fileName);
	}

	@Override
	public String getServerPath() throws LogException, IOException {
		return getCurrentClient().getServerPath();
	}

	@Override
	public void changeDirectory(String path) throws LogException, IOException {
		getCurrentClient().changeDirectory(path);
	}

	@Override
	public void createDirectory() throws LogException, IOException {
		getCurrentClient().createDirectory();
	}

	@Override
	public void removeDirectory() throws LogException, IOException {
		getCurrentClient().removeDirectory();
	}

	@Override
	public void deleteFile(String fileName) throws LogException, IOException {
		getCurrentClient().deleteFile(fileName);
	}

	@Override
	public void uploadList(List itemList) throws LogException, IOException {
		getCurrentClient().uploadList(itemList);
	}

	@Override
	public void uploadListing(FileListData nodeList) throws IOException, LogException {
		// Builds one string per entry from its note, adding "/" for directories: a directory noted
		// "docs" becomes "docs/", and a file noted "a.txt" stays "a.txt".
		List nodes = new ArrayList();
		for (int i = 0; i < nodeList.size(); i++) {
			FileEntry n = nodeList.get(i);
			nodes.add(n.getNote() + (n.isDirectory() ? "/" : ""));
		}
		uploadList(nodes);
	}

	@Override
	public void addEntries(FileEntry[] nodeArray) throws IOException, LogException {
		// Same as uploadListing, but it takes each entry's path instead of its note.
		List nodes = new ArrayList();
		for (int i = 0; i < nodeArray.length; i++) {
			nodes.add(nodeArray[i].getPath() + (nodeArray[i].isDirectory() ? "/" : ""));
		}
		uploadList(nodes);
	}

	@Override
	public void resetStatus() {
		getCurrentClient().resetStatus();
	}

	@Override
	public void rename(String text) throws LogException, IOException {
		getCurrentClient().rename(text);
	}

	@Override
	public void makeDirectory(String directoryPath) throws LogException, IOException {
		getCurrentClient().makeDirectory(directoryPath);
	}

	@Override
	public void moveFile(String fileName, String txt) throws LogException, IOException {
		getCurrentClient().moveFile(fileName, txt);
	}

	@Override
	public FileListData getFileList() throws LogException, IOException {
		// A null folder is passed on, so the state decides what listing with no folder means.
		return listFilesIn(null);
	}

	@Override
	public FileListData getRemoteFileList() throws LogException, IOException {
		return getCurrentClient().getRemoteFileList();
	}

	@Override
	public FileListData listFiles(String fileName) throws LogException, IOException {
		return getCurrentClient().listFiles(fileName);
	}

	@Override
	public FileListData listFilesIn(String folder) throws LogException, IOException {
		return getCurrentClient().listFilesIn(folder);
	}

	@Override
	public String getHostName() {
		return getCurrentClient().getHostName();
	}

	@Override
	public void setHostName(String hostName) {
		getCurrentClient().setHostName(hostName);
	}

	@Override
	public int getSessionTimeout() {
		return getCurrentClient().getSessionTimeout();
	}

	@Override
	public void setSessionTimeout(int count) {
		getCurrentClient().setSessionTimeout(count);
	}

	@Override
	public int getDebugLevel() {
		return getCurrentClient().getDebugLevel();
	}

	@Override
	public void setDebugLevel(int debugLevel) {
		getCurrentClient().setDebugLevel(debugLevel);
	}

	@Override
	public int getFileLimit() {
		// Returns the locally stored limit, not the state's value; setFileLimit keeps both in
		// step, and the rate updater re-applies this copy on each tick.
		return bandwidthLimit;
	}

	@Override
	public void setFileLimit(int limit) {
		this.bandwidthLimit = limit;
		getCurrentClient().setFileLimit(limit);
	}

	@Override
	public int getRateLimit() {
		return getCurrentClient().getRateLimit();
	}

	@Override
	public void setRateLimit(int rateLimit) {
		getCurrentClient().setRateLimit(rateLimit);
	}

	@Override
	public int getPacketSize() {
		return getCurrentClient().getPacketSize();
	}

	@Override
	public void setPacketSize(int count) {
		getCurrentClient().setPacketSize(count);
	}

	@Override
	public void setRemoteDirectory(String remoteDirectory) {
		getCurrentClient().setRemoteDirectory(remoteDirectory);
	}

	@Override
	public boolean isAutoResume() {
		return getCurrentClient().isAutoResume();
	}

	@Override
	public void setAutoResume(boolean b) {
		getCurrentClient().setAutoResume(b);
	}

	@Override
	public boolean isCompressed() {
		return getCurrentClient().isCompressed();
	}

	@Override
	public void setCompressed(boolean a) {
		getCurrentClient().setCompressed(a);
	}

	@Override
	public boolean isVerbose() {
		return getCurrentClient().isVerbose();
	}

	@Override
	public void setVerbose(boolean verbose) {
		getCurrentClient().setVerbose(verbose);
	}

	@Override
	public boolean isQuiet() {
		return getCurrentClient().isQuiet();
	}

	@Override
	public void setQuiet(boolean quiet) {
		getCurrentClient().setQuiet(quiet);
	}

	@Override
	public boolean isMultiStream() {
		// Purely local; the flag is never forwarded to the current state or the sessions.
		return this.enabled;
	}

	@Override
	public void setMultiStream(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public boolean isSecure() {
		return getCurrentClient().isSecure();
	}

	@Override
	public void setSecure(boolean secure) {
		getCurrentClient().setSecure(secure);
	}

	@Override
	public String getUserName() {
		// Returns the value cached by login or setUserName, not one read back from the session.
		return userName;
	}

	@Override
	public void setUserName(String userName) {
		this.userName = userName;
		getCurrentClient().setUserName(userName);
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public void setPassword(String password) {
		this.password = password;
		getCurrentClient().setPassword(password);
	}

	@Override
	public boolean isLogEnabled() {
		return getCurrentClient().isLogEnabled();
	}

	@Override
	public void setLogEnabled(boolean logEnabled) {
		getCurrentClient().setLogEnabled(logEnabled);
	}

	@Override
	public String getLocalPath() {
		return getCurrentClient().getLocalPath();
	}

	@Override
	public void setLocalPath(String localPath) {
		getCurrentClient().setLocalPath(localPath);
	}

	public void setTextValueA(String textValueA) {
		getCurrentClient().setTextF(textValueA);
	}

	@Override
	public FileLogger getLogger() {
		// Returns the logger captured from the primary session at construction; setLogger below
		// forwards to the state and does not change what this returns.
		return defaultSettings;
	}

	@Override
	public void setLogger(FileLogger logger) {
		getCurrentClient().setLogger(logger);
	}

	@Override
	public int getMaxThreads() {
		return getCurrentClient().getMaxThreads();
	}

	@Override
	public void setMaxThreads(int count) {
		getCurrentClient().setMaxThreads(count);
	}

	@Override
	public int getIdleTimeout() {
		return getCurrentClient().getIdleTimeout();
	}

	@Override
	public void setIdleTimeout(int count) {
		getCurrentClient().setIdleTimeout(count);
	}

	@Override
	public boolean isRateLimited() {
		return getCurrentClient().isRateLimited();
	}

	@Override
	public void setRateLimited(boolean flag) {
		getCurrentClient().setRateLimited(flag);
	}

	@Override
	public boolean isResumeEnabled() {
		return getCurrentClient().isResumeEnabled();
	}

	@Override
	public void setResumeEnabled(boolean flag) {
		getCurrentClient().setResumeEnabled(flag);
	}

	@Override
	public int getPort2() {
		return getCurrentClient().getPort2();
	}

	@Override
	public int getLocalFileCount() {
		return uploadStats.threadCount;
	}

	@Override
	public int getProxyHost() {
		return uploadStats.timeout;
	}

	@Override
	public int getProxyPort() {
		return uploadStats.retryCount;
	}

	@Override
	public boolean isUdpDisabled() {
		return isDebug();
	}

	@Override
	public int getConnectionStatus() {
		return getCurrentClient().getConnectionStatus();
	}

	@Override
	public boolean isBandwidthTest() {
		// isBandwidthTest, setStrictMode and isStreaming all use the transfer queue's single
		// enabled flag.
		return transferManager.isEnabled();
	}

	@Override
	public boolean isMultiThreaded() {
		return getCurrentClient().isMultiThreaded();
	}

	@Override
	public int getBufferSize() {
		return getCurrentClient().getBufferSize();
	}

	@Override
	public int getDataTimeout() {
		return getCurrentClient().getDataTimeout();
	}

	@Override
	public int getServerPort() {
		return getCurrentClient().getServerPort();
	}

	@Override
	public String getServletUrl() {
		return getCurrentClient().getServletUrl();
	}

	@Override
	public String getRemotePathSeparator() {
		return getCurrentClient().getRemotePathSeparator();
	}

	@Override
	public boolean isCompressionEnabled() {
		return getCurrentClient().isCompressionEnabled();
	}

	@Override
	public boolean isKeepAlive() {
		return getCurrentClient().isKeepAlive();
	}

	@Override
	public int getTimeoutValue() {
		return getCurrentClient().getTimeoutValue();
	}

	public String getTextD() {
		return getCurrentClient().getPassword();
	}

	public int getCountQ() {
		return getCurrentClient().getStreamCount();
	}

	@Override
	public int[] getDataStreamPorts() {
		return getCurrentClient().getDataStreamPorts();
	}

	@Override
	public int getLogLevel() {
		return getCurrentClient().getLogLevel();
	}

	@Override
	public String getServerVersion() {
		return getCurrentClient().getServerVersion();
	}

	@Override
	public void setTimeoutSeconds(int count) {
		getCurrentClient().setTimeoutSeconds(count);
	}

	@Override
	public void setCompressionLevel(int value) throws Exception {
		uploadStats.retryCount = value;
	}

	@Override
	public void setConnectionMode(int value) throws Exception {
		uploadStats.threadCount = value;
	}

	@Override
	public void setTransferMode(int value) throws Exception {
		uploadStats.timeout = value;
	}

	@Override
	public void setSkipExisting(boolean secure) {
		setUseLocalTime(secure);
	}

	@Override
	public void setBandwidthLimit(int count) throws Exception {
		getCurrentClient().setBandwidthLimit(count);
	}

	@Override
	public void setStrictMode(boolean flag) {
		transferManager.setEnabled(flag);
	}

	@Override
	public void setUdpDisabled(boolean flag) {
		getCurrentClient().setUdpDisabled(flag);
	}

	@Override
	public void setDataStreamPort(int count) {
		getCurrentClient().setDataStreamPort(count);
	}

	@Override
	public void setChunkSize(int count) {
		getCurrentClient().setChunkSize(count);
	}

	@Override
	public void setBlockSize(int count) {
		getCurrentClient().setBlockSize(count);
	}

	@Override
	public void setSessionId(String text) {
		getCurrentClient().setSessionId(text);
	}

	@Override
	public void initSession(String first, String second, String third) {
		getCurrentClient().initSession(first, second, third);
	}

	@Override
	public void setLogPrefix(String text) {
		getCurrentClient().setLogPrefix(text);
	}

	@Override
	public void setServletMode(boolean flag) {
		getCurrentClient().setServletMode(flag);
	}

	@Override
	public void setDebug(boolean flag) {
		getCurrentClient().setDebug(flag);
	}

	@Override
	public void setWriteBufferSize(int count) {
		getCurrentClient().setWriteBufferSize(count);
	}

	public void setTextB(String text) {
		getCurrentClient().setRemoteDirectory(text);
	}

	public void setCountS(int count) {
		getCurrentClient().setCountV(count);
	}

	@Override
	public void setDataStreamPorts(int[] values) {
		getCurrentClient().setDataStreamPorts(values);
	}

	@Override
	public void setReadTimeout(int count) {
		getCurrentClient().setReadTimeout(count);
	}

	@Override
	public void setTempDirectory(String text) {
		getCurrentClient().setTempDirectory(text);
	}

	@Override
	public void setMaxFileSize(int count) {
		this.threadCount = count;
		getCurrentClient().setMaxFileSize(count);
	}

	@Override
	public void setMaxBandwidth(int count) {
		getCurrentClient().setMaxBandwidth(count);
	}

	@Override
	public void setNetworkMode(boolean flag, int index) {
		getCurrentClient().setNetworkMode(flag, index);
	}

	@Override
	public int measureSpeed() throws FileNotFoundException, IOException {
		return getCurrentClient().measureSpeed();
	}

	@Override
	public int testWriteSpeed(File sourceFile, int start, int numBytes) throws FileNotFoundException, IOException {
		return getCurrentClient().testWriteSpeed(sourceFile, start, numBytes);
	}

	@Override
	public int getTransferCount() throws LogException, IOException {
		return getCurrentClient().getTransferCount();
	}

	@Override
	public int getMaxFileSize() throws LogException, IOException {
		return getCurrentClient().getMaxFileSize();
	}

	@Override
	public void resetState() {
		getCurrentClient().resetState();
	}

	@Override
	public boolean transferFile(File sourceFile, String destFileName, Stoppable jobTracker) throws LogException,
			IOException, Exception {
		// These overloads fill in offset 0 and a null jobTracker before reaching the four-argument
		// form, which forwards to the state.
		return transferFile(sourceFile, destFileName, 0, jobTracker);
	}

	@Override
	public boolean downloadFile(File sourceFile, String destFileName) throws LogException, IOException, Exception {
		return transferFile(sourceFile, destFileName, 0, null);
	}

	@Override
	public boolean transferFile(File sourceFile, String destFileName, int offset) throws LogException, IOException,
			Exception {
		return transferFile(sourceFile, destFileName, offset, null);
	}

	@Override
	public boolean transferFile(File sourceFile, String destFileName, int offset, Stoppable jobTracker)
			throws LogException, IOException, Exception {
		return getCurrentClient().transferFile(sourceFile, destFileName, offset, jobTracker);
	}

	@Override
	public String getRemoteContent(String key) throws LogException, IOException {
		return getCurrentClient().getRemoteContent(key);
	}

	@Override
	public void sync() throws LogException, IOException {
		getCurrentClient().sync();
	}

	@Override
	public String getRemoteFileName(String key) throws LogException, IOException {
		return getCurrentClient().getRemoteFileName(key);
	}

	@Override
	public boolean isConnected() {
		return getCurrentClient().isOpen();
	}

	@Override
	public String getHost() throws LogException {
		return getCurrentClient().getKey();
	}

	@Override
	public boolean isSupportedServer() throws IOException, LogException {
		return getCurrentClient().isValid();
	}

	@Override
	public boolean supportsTcp() throws IOException, LogException {
		return getCurrentClient().supportsTcp();
	}

	@Override
	public int getMaxBufferSize() {
		return getCurrentClient().getMaxBufferSize();
	}

	@Override
	public void setMaxBufferSize(int limit) {
		getCurrentClient().setMaxBufferSize(limit);
	}

	@Override
	public long getTimeRemaining() {
		return getCurrentClient().getTimeRemaining();
	}

	@Override
	public boolean isChecksumEnabled() {
		return getCurrentClient().isChecksumEnabled();
	}

	@Override
	public void setChecksumEnabled(boolean a) {
		getCurrentClient().setChecksumEnabled(a);
	}

	@Override
	public void setMaxRetries(int count) {
		getCurrentClient().setMaxRetries(count);
	}

	@Override
	public void reconnect() throws LogException, IOException {
		getCurrentClient().reconnect();
	}

	@Override
	public long getMaxFileTimeout() {
		// getMaxFileTimeout and setTimeout work on the transfer queue's threshold, not on the
		// current state.
		return transferManager.getThreshold();
	}

	@Override
	public void setTimeout(long threshold) {
		transferManager.setSmallThreshold(threshold);
	}

	@Override
	public boolean isDataStreamEnabled() {
		return getCurrentClient().isDataStreamEnabled();
	}

	@Override
	public void setDataStreamEnabled(boolean a) {
		getCurrentClient().setDataStreamEnabled(a);
	}

	@Override
	public int getPacketSizeValue() {
		return getCurrentClient().getPacketSizeValue();
	}

	@Override
	public void setStreamCount(int count) {
		getCurrentClient().setStreamCount(count);
	}

	@Override
	public boolean isDebug() {
		// setSkipExisting, setUseLocalTime, isDebug and isUdpDisabled all read or write this one
		// uploadStats.secure field.
		return uploadStats.secure;
	}

	@Override
	public int getStreamCount() {
		return getCurrentClient().getStreamCount();
	}

	@Override
	public void setLogLevel(int level) {
		getCurrentClient().setLogLevel(level);
	}

	@Override
	public void flushLogs() {
		try {
			getCurrentClient().flushLogs();
		} catch (Exception ignore) {
		}
	}

	@Override
	public int getCompressionLevel() {
		return getCurrentClient().getCompressionLevel();
	}

	@Override
	public void setDataTimeout(int count) {
		getCurrentClient().setDataTimeout(count);
	}

	@Override
	public void setUseLocalTime(boolean secure) {
		uploadStats.secure = secure;
	}

	@Override
	public void setNetworkSettings(FileSelectionFilter settings) {
		getCurrentClient().setNetworkSettings(settings);
	}

	@Override
	public synchronized TransferModel transfer(TransferClient client, String source, String target)
			throws LogException, IOException, Exception {
		return getCurrentClient().transfer(client, source, target);
	}

	@Override
	public synchronized TransferModel transfer(TransferClient client, List<String> sources, List<String> targets)
			throws LogException, IOException, Exception {
		return getCurrentClient().transfer(client, sources, targets);
	}

	@Override
	public int getRemotePort() throws LogException, IOException {
		return getCurrentClient().getRemotePort();
	}

	@Override
	public int getBandwidthLimit() throws LogException, IOException {
		return getCurrentClient().getBandwidthLimit();
	}

	protected synchronized Vector<TransferSession> getClientsSnapshot() {
		// Returns the clients vector itself, not a copy; the monitor covers only reading the
		// field, so callers iterating it see later changes to the same vector.
		return clients;
	}

	protected boolean startWorkers() {
		// Workers start only when the current state is a ServerTransfer.AltTransfer; in any other
		// state nothing changes and false is returned.
		if (getCurrentClient() instanceof ServerTransfer.AltTransfer) {
			// Any earlier pool is shut down first, so each session never has more than one worker
			// from this client.
			stopWorkers();
			Vector<TransferSession> clientList = getClientsSnapshot();
			synchronized (clientsLock) {
				// Every session starts in runningClients; markBusy moves it out once it takes a
				// transfer.
				runningClients.addAll(clientList);
			}
			int size = clientList.size();
			// The pool is sized to the session count, one worker per session; with three sessions
			// it gets three workers.
			workerPool = new ClientWorkerExecutor(size);
			for (int i = 0; i < size; i++) {
				ClientWorker worker;
				// Compared by identity: only the exact default-client object gets a
				// SingleClientWorker, and every other session gets the generic worker.
				if (clientList.get(i) == getDefaultClient()) {
					worker = new ClientWorker.SingleClientWorker(this, getDefaultClient());
				} else {
					worker = new ClientWorker<>(this, clientList.get(i));
				}
				workerPool.submit(worker);
			}
			return true;
		}
		return false;
	}

	protected void stopWorkers() {
		// The pending queue is cleared and the field nulled along with the pool, so handleSession
		// stops resubmitting. The rate timer is stopped even when no pool existed.
		if (workerPool != null) {
			workerPool.shutdownNow();
			transferManager.clear();
			workerPool = null;
		}
		rateTimer.stop();
	}

	protected CompositeTransfer enqueue(TransferTask task) {
		// A task with items first puts the state into its paused handling through onPause, before
		// the task is queued.
		if (task.hasItems()) {
			getCurrentClient().onPause();
		}
		// A rejected task only produces a JobRejectedEvent; callers still get the same shared
		// resultQueue back and must watch events to learn of the rejection.
		if (!transferManager.enqueue(task)) {
			firePropertyChange(new JobEvents.JobRejectedEvent(this, task));
		}
		return resultQueue;
	}

	protected TransferTask takeNextTask() throws InterruptedException {
		// An InterruptedException from the queue passes straight through to the calling worker.
		return transferManager.takeNext();
	}

	protected void assignTask(TransferTask task, TransferSession client) throws LogException, IOException {
		// The task is stamped with the id of the session that will run it before the state applies
		// it; a session missing from clientIdMap gives a null id.
		task.setClientId(clientIdMap.get(client));
		getCurrentClient().applyRequest(task, client);
	}

	protected void onTransferStarted(TransferModel transfer, TransferSession client, TransferTask task) {
		// The session is marked busy before its transfer is stored under its id, so a finishing
		// transfer finds its entry in resultQueue.
		markBusy(client);
		Integer clientId = clientIdMap.get(client);
		resultQueue.addTransfer(clientId, transfer);
		firePropertyChange(new JobEvents.JobTransferringEvent(this, task, transfer));
	}

	protected void markBusy(TransferSession client) {
		// markBusy and markIdle each move a session between the two sets inside one clientsLock
		// block, so the cloning getters never see it in both sets or in neither.
		synchronized (clientsLock) {
			runningClients.remove(client);
			pausedClients.add(client);
		}
	}

	protected Runnable createRateUpdater() {
		return new Runnable() {
			@Override
			public void run() {
				// Reads bandwidthLimit on every run, so a later setFileLimit takes effect at the
				// next tick without restarting the timer.
				MultiClient.this.getCurrentClient().setFileLimit(MultiClient.this.bandwidthLimit);
			}
		};
	}

	protected void markIdle(TransferSession client) {
		synchronized (clientsLock) {
			runningClients.add(client);
			pausedClients.remove(client);
		}
	}

	protected void onTransferFinished(TransferModel transfer, TransferSession client, TransferTask task) {
		// Success means a non-null transfer that passes isSuccessful; it is computed before taking
		// the resultQueue lock.
		boolean succeeded = isSuccessful(transfer);
		synchronized (resultQueue) {
			markIdle(client);
			Integer clientId = clientIdMap.get(client);
			// The in-flight entry is removed by session id. It is re-added as a final result only
			// on success or when no retries remain, so a retried task is not recorded twice.
			TransferModel previous = resultQueue.removeTransfer(clientId);
			// For example, with a limit of 3 and a failed task on its first attempt, canRetry is
			// true and nothing is added; the retry's own result is recorded later.
			if (succeeded || !canRetry(task)) {
				if (previous != null) {
					resultQueue.addTransfer(previous);
				} else {
					resultQueue.addTask(task);
				}
			}
			// Only successful transfers add to bytesTransferred; failed ones, retried or not,
			// leave it unchanged.
			if (succeeded) {
				resultQueue.bytesTransferred += transfer.getTotalSize();
			}
		}
		// This runs outside the lock: failures go to the state's applyPair, and successes go
		// straight to finishTask.
		if (!succeeded) {
			getCurrentClient().applyPair(transfer, client, task);
		} else {
			finishTask(client, task, transfer);
		}
	}

	protected void handleTransferResult(TransferModel transfer, TransferSession client, TransferTask task) {
		finishTask(client, task, transfer);
	}

	protected void finishTask(TransferSession client, TransferTask task, TransferModel transfer) {
		// A null transfer counts as a failure. An aborted Stoppable fails at once without a retry,
		// whatever attempts remain.
		if (transfer == null || !isSuccessful(transfer)) {
			if (transfer instanceof Stoppable && ((Stoppable) transfer).isAborted()) {
				firePropertyChange(new JobEvents.JobTransferFailureEvent(this, task, transfer));
			} else {
				// If a retry is allowed, the task goes back into the queue and a retry event
				// fires. The return then skips the completion, record and release steps below.
				if (retryIfAllowed(task, transfer, client)) {
					requeue(task);
					firePropertyChange(new JobEvents.JobRetryEvent(this, task,
							transfer));
					return;
				}
				// With no retry left, a ClientVisitor visits the task with the file cache; its
				// errors are ignored and the failure event fires in finally either way.
				try {
					task.accept(new ClientVisitor(fileCache), client);
				} catch (Exception ignore) {
				} finally {
					firePropertyChange(new JobEvents.JobTransferFailureEvent(this, task,
							transfer));
				}
			}
		} else {
			// On success the task's files are added to the cache through CacheAddListener before
			// the success event goes out.
			task.accept(new CacheAddListener(fileCache), client);
			firePropertyChange(new JobEvents.JobTransferSuccessEvent(this, task, transfer));
		}
		// Marking the task complete and checking for an empty queue happen as one step under
		// syncLock, so requeue cannot slip in between; onRequest runs only when nothing is queued
		// or running.
		synchronized (syncLock) {
			setRunning(task);
			if (isIdle()) {
				getCurrentClient().onRequest(client);
			}
		}
		// The report is recorded before the session is released, so it is read from the session
		// that ran the task.
		recordStatus(client);
		releaseClient(client);
	}

	private final void releaseClient(TransferSession client) {
		// The primary session is never handed back; any other session goes to the state's
		// handleRequest, and failures there are only printed.
		if (!isSameClient(client)) {
			try {
				returnClient(client);
			} catch (LogException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void recordStatus(TransferSession client) {
		TransferReport record = client.getReportInfo();
		// Writes only when the session has a report and isEnabledFlag, that is the active flag, is
		// set; a failure to record is printed and ignored.
		if (record != null && isEnabledFlag()) {
			try {
				RecordStore.getInstance().record(record);
			} catch (TrackingException e) {
				e.printStackTrace();
			}
		}
	}

	private boolean retryIfAllowed(TransferTask task, TransferModel transfer, TransferSession client) {
		// The attempt counter grows only when a retry is granted. With a limit of 3, attempts 2 is
		// allowed and becomes 3; the next failure finds 3 > 3 false.
		boolean allowed = canRetry(task);
		if (allowed) {
			task.incrementAttempts();
		}
		return allowed;
	}

	private boolean canRetry(TransferTask task) {
		// The attempt limit is getMaxBufferSize from the current state, compared strictly, so a
		// limit of 0 allows no retries.
		return getMaxBufferSize() > task.getAttempts();
	}

	protected void requeue(TransferTask task) {
		synchronized (syncLock) {
			// The earlier error is cleared so the retried task does not carry the old failure; the
			// state also gets onPause, as enqueue does for new work.
			task.setError((Throwable) null);
			transferManager.requeue(task);
			getCurrentClient().onPause();
		}
	}

	private boolean isSuccessful(TransferModel transfer) {
		// A transfer counts as successful only if it is non-null, readOnly returns true, verbose
		// returns false, and it is not an aborted Stoppable.
		boolean succeeded = transfer != null;
		if (succeeded) {
			succeeded = transfer.readOnly() && !transfer.verbose() && !(transfer instanceof Stoppable && ((Stoppable) transfer).isAborted());
		}
		return succeeded;
	}

	protected TimedSession getDefaultClient() {
		// Comes from the current state's getDetail, so it can differ from primaryClient, which is
		// fixed at construction.
		return getCurrentClient().getDetail();
	}

	protected TimedSession getPrimaryClient() {
		return primaryClient;
	}

	protected void returnClient(TransferSession client) throws LogException, IOException {
		getCurrentClient().handleRequest(client);
	}

	public boolean hasPendingTransfers() {
		return !transferManager.isEmpty();
	}

	public int getTaskCount() {
		return transferManager.getPendingSize();
	}

	protected boolean tryAcquire(TransferSession client) {
		boolean acquired;
		// Locks on the primary session object, so acquisition checks from all workers run one at a
		// time.
		synchronized (getPrimaryClient()) {
			acquired = getCurrentClient().canHandle(client);
		}
		return acquired;
	}

	public boolean isActive() {
		return active;
	}

	/** No job is queued or running. */
	public boolean isIdle() {
		// finishTask checks this after marking a task complete, and isFinished returns the same
		// result.
		return transferManager.getTotalSize() == 0;
	}

	/**
	 * The TransferStatus code of the current state.
	 */
	public int getStatus() {
		// The state fills a fresh TransferStatus by visiting it, and its resulting state code is
		// returned.
		TransferStatus status = new TransferStatus();
		getCurrentClient().accept(status);
		return status.getState();
	}

	/** With a single session the jobs run one after another. */
	protected boolean isSequential() {
		// Counts entries in clients, so after resetClients empties the list this returns true.
		return clients.size() < 2;
	}

	protected boolean isStreaming() {
		return transferManager.isEnabled();
	}

	/** A session is done with its job: it is idle again and its worker takes the next one. */
	protected void handleSession(TransferSession client) {
		// With no pool, before startWorkers or after stopWorkers, the session is only marked idle.
		markIdle(client);
		if (workerPool != null) {
			workerPool.resubmit(client);
		}
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public void setRemotePath(String text) {
		getCurrentClient().setRemotePath(text);
	}

	@Override
	public void setAllowOverwrite(boolean flag) {
		getCurrentClient().setAllowOverwrite(flag);
	}

	@Override
	public void setServerName(String text) {
		getCurrentClient().setServerName(text);
	}

	@Override
	public void setMaxConnections(int count) {
		getCurrentClient().setMaxConnections(count);
	}

	@Override
	public void setPassiveMode(boolean flag) {
		getCurrentClient().setPassiveMode(flag);
	}

	@Override
	public boolean isOnline() throws LogException, IOException {
		// Both checks ask the current state; the key is compared with String.compareTo, which
		// compares the text character by character.
		return getCurrentClient().isValid() && getCurrentClient().getKey().compareTo("v2.8.1") >= 0;
	}

	@Override
	public List<FileEvent> getEvents(long sequenceNumber) throws IOException, LogException {
		return getCurrentClient().getEvents(sequenceNumber);
	}

	protected void doResume() {
		getCurrentClient().onResume();
	}

	protected void flushPendingResults() {
		try {
			// Queued tasks are handed to resultQueue.flushState before the queue is cleared; any
			// exception skips the clear, and the rate timer is stopped either way.
			getResultQueueValue().flushState(transferManager.getAll());
			transferManager.clear();
		} catch (Exception ignore) {
		}
		rateTimer.stop();
	}

	@Override
	public String[] listNames(String fileName) {
		try {
			// Returns null instead of an array when the state throws an IOException, so callers
			// must check for null.
			return getCurrentClient().listNames(fileName);
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public Vector<TransferTask> getPendingResults() {
		// If the queue throws, callers get an empty vector instead of an exception.
		Vector<TransferTask> results = new Vector<TransferTask>();
		try {
			results = transferManager.getAll();
		} catch (Exception ignore) {
		}
		return results;
	}

	public Vector<TransferTask> getCompletedResults() {
		Vector<TransferTask> results = new Vector<TransferTask>();
		try {
			// Returns the queue's in-progress list; an empty vector is returned if the queue
			// throws.
			results = transferManager.getInProgress();
		} catch (Exception ignore) {
		}
		return results;
	}

	@Override
	public int getFileCount() {
		return getCurrentClient().getFileCount();
	}

	public TransferSession getClientById(Integer clientId) {
		// The id is unboxed and used as a position in clients, so ids must match list positions; a
		// null id throws. The session is returned wrapped in a ForwardingSession.
		return new ForwardingSession(clients.get(clientId));
	}

	@Override
	public int getRetryDelay() {
		return getCurrentClient().getRetryDelay();
	}

	@Override
	public String getLocalDirectory() {
		return getCurrentClient().getLocalDirectory();
	}

	@Override
	public String getServerName() {
		return getCurrentClient().getServerName();
	}

	@Override
	public ConnectionContext getConnectionContext() {
		return getCurrentClient().getConnectionContext();
	}

	@Override
	public int getMaxConnections() {
		return getCurrentClient().getMaxConnections();
	}

	@Override
	public String getEncoding() {
		return getCurrentClient().getEncoding();
	}

	@Override
	public boolean isRunning() {
		return getCurrentClient().isDetailValid();
	}

	@Override
	public String getRemoteHost() {
		return getCurrentClient().getRemoteHost();
	}

	@Override
	public int getDefaultTimeout() {
		return getCurrentClient().getDefaultTimeout();
	}

	@Override
	public boolean isSkipExisting() {
		return getCurrentClient().isSkipExisting();
	}

	@Override
	public void setTransferSettings(String uploadDirectory, String requestId, int sessionId, long maxUploadSize,
			long currentUploadSize, int status, int bufferSize, int flags, int countValueE) throws IOException,
			LogException, NoSuchAlgorithmException, LogException, IOException {
		getCurrentClient().setTransferSettings(uploadDirectory, requestId, sessionId, maxUploadSize, currentUploadSize, status,
				bufferSize, flags, countValueE);
	}

	public boolean hasBandwidthLimitValue() {
		// True while the transfer queue reports at least one task in progress.
		return transferManager.getInProgressSize() > 0;
	}

	public boolean isConnectedValue() {
		return getCurrentClient().isBusy();
	}

	public boolean isAllowedValue() {
		return getCurrentClient().isAllowed();
	}

	public boolean isSameClient(TransferSession session) {
		// An identity comparison with the session from index 0 at construction.
		return session == primaryClient;
	}

	@Override
	public void writeFile(File sourceFile, String destFileName) throws IOException {
		getCurrentClient().writeFile(sourceFile, destFileName);
	}

	@Override
	public void transferPart(String directoryListing, int detailViewMode, String textValueE) throws LogException,
			IOException {
		getCurrentClient().transferPart(directoryListing, detailViewMode, textValueE);
	}

	public CompositeTransfer getResultQueueValue() {
		return resultQueue;
	}

	public TransferSession getDefaultSession() throws LogException {
		// A new TransferClient is opened to the primary session's host and port; if the state's
		// canHandle refuses it, a LogException is thrown.
		TransferClient client = new TransferClient(getPrimaryClient().getHostName(), getPrimaryClient().getPort());
		if (!getCurrentClient().canHandle(client)) {
			throw new LogException("Failed to get Synched Client from MultiManager");
		}
		return client;
	}

	@Override
	public void addEntry(FileEntry node) {
		try {
			currentClient.addEntry(node);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public FileSelectionFilter getNetworkSettings() {
		return getCurrentClient().getNetworkSettings();
	}

	@Override
	public boolean isTransferActive() {
		return getCurrentClient().isTransferActive();
	}

	protected Integer getClientIdValue(TransferSession client) {
		return clientIdMap.get(client);
	}
	
	public void resetClients() {
		// Empties the session list, both state sets and the result queue, then logs out the
		// primary session while ignoring errors; primaryClient and clientIdMap are left as they
		// were.
		this.clients.clear();
		runningClients.clear();
		pausedClients.clear();
		resultQueue.resetState();
		try {
			primaryClient.logout();
		} catch (Exception e) {
		}
	} 

	@Override
	public boolean isBusy() {
		return getCurrentClient().isAllowed();
	}

	@Override
	public boolean isPaused() {
		return getCurrentClient().isPaused();
	}

	public HashSet<TransferSession> getPausedClients() {
		HashSet<TransferSession> m = null;
		synchronized (clientsLock) {
			m = (HashSet<TransferSession>) pausedClients.clone();
		}
		return m;
	}

	protected void startRateUpdater() {
		if (!rateTimer.isRunning()) {
			// Only schedules when the timer is not already running; the period is given in
			// milliseconds, and the task is named "TargetRateUpdater".
			rateTimer.stop();
			// Every ten seconds re-apply the bandwidth limit
			rateTimer.submit(10000L, createRateUpdater(), "TargetRateUpdater");
		}
	}

	protected int getPerClientRate() {
		// Integer division: a limit of 1000000 with 3 paused sessions gives 250000 each, and with
		// none paused the full limit.
		int paused = pausedClients.size();
		// Share the bandwidth limit among the busy clients plus one
		return bandwidthLimit / (paused + 1);
	}

	@Override
	public void removeEntry(FileEntry node) {
		try {
			getCurrentClient().removeEntry(node);
		} catch (LogException ex) {
			ex.printStackTrace();
		}
	}

	protected void setRunning(TransferTask task) {
		// Tells the queue the task is complete, which is what lets isIdle reach zero.
		transferManager.completed(task);
	}

	public void setCache(FileCache cache) {
		// The same cache goes to the queue and to the visitors in finishTask; until this is called
		// both see null.
		transferManager.setFileCache(cache);
		this.fileCache = cache;
	}

	public long getTotalBytes() {
		return transferManager.getTotalBytes();
	}

	public void setTotalBytes(long totalBytes) {
		transferManager.setTotalBytes(totalBytes);
	}

	@Override
	public void addTransmission(Transmission transferListener) {
		getCurrentClient().addTransmission(transferListener);
	}

	@Override
	public void setRemoteEncoding(String encoding) {
		getCurrentClient().setRemoteEncoding(encoding);
	}

	@Override
	public void setProxyHost(String tag) {
		this.clientTag = tag;
		getCurrentClient().setProxyHost(tag);
	}

	@Override
	public TransferReport getReportInfo() {
		return null;
	}

	@Override
	public boolean isEnabledFlag() {
		return active;
	}

	public void generateSessionId() {
		long timeStamp = System.nanoTime();
		int counter = nextId();
		// For example, a nanoTime of 123456, counter 1 and the default tag give "M123456-1-NULL".
		setServerPathValue("M" + timeStamp + "-" + counter + "-" + clientTag);
		// The new id is also printed to standard output.
		System.out.println("SesssionID  = " + sessionId);
	}

	@Override
	public void setServerPathValue(String sessionId) {
		this.sessionId = sessionId;
		// Each session gets the base id plus "_client" and its own id, so session 2 gets
		// "...-NULL_client2"; a session missing from the map gets "_clientnull".
		for (TransferSession tClient : getClientsSnapshot()) {
			tClient.setServerPathValue(sessionId + "_client" + getClientIdValue(tClient));
		}
	}
	
	public void registerClient(TransferSession client) {
		// Submits to the existing pool, so startWorkers must have created one first.
		workerPool.submit(new ClientWorker<TransferSession>(this, client));
	}

	protected int getThreadCountValue() {
		return threadCount;
	}

	@Override
	public int getPortValue() {
		return getPrimaryClient().getPortValue();
	}

	protected String fetchSessionId() throws LogException, IOException {
		TimedSession mainClient = getDefaultClient();
		String retrievedSessionId = "";
		// Only the first call rethrows a failed read; later calls keep the stored id and leave
		// retrievedSessionId as an empty string.
		try {
			retrievedSessionId = mainClient.getServerPath();
		} catch (Exception e) {
			if (serverSessionId == null) {
				throw e;
			}
		}		
		// The first call adopts whatever path the server reports. Later, a mismatch moves the
		// default client back to the stored directory and stores the path it then reports;
		// failures during that are ignored.
		if (serverSessionId == null) {
			serverSessionId = retrievedSessionId;
		} else if (!serverSessionId.equals(retrievedSessionId)) {
			try {
				mainClient.changeDirectory(serverSessionId);
				serverSessionId = mainClient.getServerPath();
			} catch (Exception e) {
			}						
		}
		return serverSessionId;
	}	
	
	protected String getOrFetchSessionId() throws LogException, IOException {
		// Contacts the server only while no id is stored; afterwards the cached id is returned.
		return (serverSessionId == null) ? fetchSessionId() : serverSessionId;
	}

	@Override
	public boolean isEnabled() {
		return getCurrentClient().isEnabled();
	}

	public int getIdleShareRatioValue() {
		return idleShareRatio;
	}

	public void refreshSessionId() {
		// Does nothing until an id is stored; after that the id becomes whatever the primary
		// session's retrieve returns for it.
		if (serverSessionId != null)
			serverSessionId = getPrimaryClient().retrieve(serverSessionId);
	}

	@Override
	public boolean isFinished() {
		return isIdle();
	}

	@Override
	public int getLocalBufferSize() {
		// These accessors go to primaryClient directly and bypass the current state, unlike most
		// of the methods above.
		return getPrimaryClient().getLocalBufferSize();
	}

	@Override
	public String getServerAddress() {
		return getPrimaryClient().getServerAddress();
	}

	@Override
	public void setConnectionCount(int connectionCount) {
		getPrimaryClient().setConnectionCount(connectionCount);
	}

	@Override
	public void setServerPath(String serverPath) {
		getPrimaryClient().setServerPath(serverPath);
	}

	@Override
	public void setRemoteHost(String remoteHost) {
		getPrimaryClient().setRemoteHost(remoteHost);
	}

	public static void setCompressionFlag(boolean highComp) {
		// Static, so it needs no MultiClient instance and forwards straight to TransferClient's
		// static setter.
		TransferClient.setCompressionLevelFlag(highComp);
	}
	

}
