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
import unlimited.fc.client.transfer.DirectClient;
import unlimited.fc.client.transfer2.FileEntry;
import unlimited.fc.client.transfer2.FileListData;
import unlimited.fc.client.transfer2.FileOp;
import unlimited.fc.client.transfer2.Stoppable;
import unlimited.fc.client.transfer2.TransferModel;
import unlimited.fc.client.transfer.TransferMonitor;
import unlimited.fc.client.transfer2.TransferSession;
import unlimited.fc.client.transfer2.Transmission;
import unlimited.fc.client.transfer.multi.event.JobListeners;
import unlimited.fc.client.transfer.multi.event.MultiClientEvents;
import unlimited.fc.client.transfer.multi.event.MultiClientEvents.JobEvents;
import unlimited.fc.client.session.ForwardingSession;
import unlimited.fc.client.session.TimedSession;
import unlimited.fc.client.cache.FileCache;
import unlimited.fc.client.updater.AsyncUpdater;
import unlimited.fc.logging.ClientLogger;
import unlimited.fc.logging.ClientSettings;
import unlimited.fc.logging.LogException;
import unlimited.fc.tracking.TrackingException;
import unlimited.fc.tracking.TransferRecord;
import unlimited.fc.tracking.store.ClientStatus;
import unlimited.fc.tracking.store.RecordStore;

/**
 * Manages a collection (Vector) of client sessions
 */
public class MultiClient implements TransferSession {

	private static final String UNSET_SESSION_ID = "UNSET_MULTICLIENT_SESSION_ID";

	public String sessionId = UNSET_SESSION_ID;

	private static int idCounter = 1;
	private static Object idLock = new Object();

	private AsyncPropertyChangeSupport changeSupport = new AsyncPropertyChangeSupport(this);

	private ClientState currentClient = ClientState.createState(this);
	protected Vector<TransferSession> clients = new Vector<TransferSession>();
	private HashSet<TransferSession> pausedClients = new HashSet<TransferSession>();
	private HashSet<TransferSession> runningClients = new HashSet<TransferSession>();
	
	@SuppressWarnings("unchecked")
	protected JobListeners.LoggingJobTransferListener sessionListener = createSessionListener();
	protected AsyncUpdater rateTimer = new AsyncUpdater();
	protected Object clientsLock = new Object();

	private CompositeTransfer resultQueue = new CompositeTransfer(this);

	private String userName;
	private String password = null;
	private ClientWorkerExecutor workerPool = null;

	private TransferQueue transferManager = createTransferQueue();

	private TimedSession primaryClient;
	private boolean active = false;
	private HashMap<TransferSession, Integer> clientIdMap;
	private int bandwidthLimit = 1000000;
	String serverSessionId = null;
	protected ClientLogger defaultSettings = null;
	private FileCache fileCache;
	protected ClientSettings uploadStats;
	protected ClientSettings downloadStats;
	private boolean enabled = false;
	private String clientTag = "NULL";
	private int threadCount = 7;
	/*
	 * How much to allocate to "idle" clients. Values less than 1 are rounded to
	 * 1.
	 */
	private final int idleShareRatio = readIdleShareRatio();
	
	private Object syncLock = new Object();

	/**
	 * Get the next incrementing number
	 */
	private static int nextId() {
		int nextId;
		synchronized (idLock) {
			nextId = idCounter;
			idCounter++;
		}
		return nextId;
	}

	@SuppressWarnings("unchecked")
	private JobListeners.LoggingJobTransferListener createSessionListener() {
		JobListeners.LoggingJobTransferListener a = new JobListeners.LoggingJobTransferListener();
		changeSupport.addPropertyChangeListener(a);
		return a;
	}

	protected TransferQueue createTransferQueue() {
		uploadStats = new ClientSettings();
		downloadStats = new ClientSettings();
		TransferQueue s = new TransferQueue();

		s.addObserver(new Observer() {
			@Override
			public void update(Observable o, Object obj) {
				TransferTask task = (TransferTask) obj;
				firePropertyChange(new JobEvents.JobUpdatedEvent(MultiClient.this, task));
			}
		});

		s.setCaches(downloadStats, uploadStats);
		return s;
	}

	private int readIdleShareRatio() {
		int parsedRatio = 4;
		try {
			parsedRatio = Integer.parseInt(System.getProperty("unlimited.fc.idleBandwidthShareRatio", "4"));
			parsedRatio = (parsedRatio < 1) ? 1 : parsedRatio;
		} catch (NumberFormatException nfe) {
			// defaults
		}
		return parsedRatio;
	}

	public void addStats(ClientSettings d) {
		downloadStats.copyFrom(d);
	}

	@Override
	protected void finalize() throws Throwable {
		shutdown();
		super.finalize();
	}

	protected void shutdown() {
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
		clients = channelFactory.createChannelsForHost(hostName, port);
		primaryClient = (TimedSession) clients.get(0);
		defaultSettings = primaryClient.getLogger();
		clientIdMap = channelFactory.getConnectionIndex();
	}

	protected MultiClient(Socket socket, ChannelFactory channelFactory) {
		clients = channelFactory.createChannelsForSocket(socket);
		primaryClient = (TimedSession) clients.get(0);
		defaultSettings = primaryClient.getLogger();
		clientIdMap = channelFactory.getConnectionIndex();
	}

	protected MultiClient(Socket socket, String id, ChannelFactory channelFactory) {
		clients = channelFactory.createChannelsForSocketAndName(socket, id);
		primaryClient = (TimedSession) clients.get(0);
		defaultSettings = primaryClient.getLogger();
		clientIdMap = channelFactory.getConnectionIndex();
	}

	/**
	 * Returns the current client state
	 */
	public synchronized ClientState getCurrentClient() {
		return currentClient;
	}

	@Override
	public boolean isOpen() {
		return currentClient.isOpen();
	}

	protected void setCurrentClient(ClientState client) {
		client.connection = this;
		ClientState prev;
		synchronized (this) {
			prev = getCurrentClient();
			if (client instanceof SessionException) {
				this.currentClient = ((SessionException) client).getSelf();
			} else {
				this.currentClient = client;
			}
		}
		firePropertyChange(new MultiClientEvents.StateChangeEvent(this, prev, this.currentClient));
	}

	@Override
	public void onStart() {
		getCurrentClient().onStart();
	}

	@Override
	public void onStop() {
		getCurrentClient().onStop();
	}

	public List<Integer> getPausedClientIds() {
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
			m = (HashSet<TransferSession>) runningClients.clone();
		}
		return m;
	}

	@Override
	public void doFirst() throws LogException, IOException {
		getCurrentClient().doFirst();
	}

	public void startSession() throws LogException, IOException {
		getCurrentClient().onRefresh();
	}

	@Override
	public void setFlagA(boolean value) throws LogException, IOException {
		this.active = value;
		getCurrentClient().setFlagA(value);
	}

	@Override
	public boolean isConnectedState() {
		return getCurrentClient().isConnectedState();
	}

	@Override
	public void setLevelA(boolean b) {
		getCurrentClient().setLevelA(b);
	}

	@Override
	public void setLevelB(int level) {
		getCurrentClient().setLevelB(level);
	}

	@Override
	public void setStatusText(String s) {
		getCurrentClient().setStatusText(s);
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
	public FileOp getFileOp() {
		return getCurrentClient().getSession();
	}

	@Override
	public void setFileOp(FileOp mode) {
		getCurrentClient().setMode(mode);
	}

	@Override
	public String getTitle() {
		return getCurrentClient().getTitle();
	}

	@Override
	public void setTitle(String title) {
		getCurrentClient().setTitle(title);
	}

	@Override
	public int getCountA() {
		return getCurrentClient().getCountA();
	}

	@Override
	public void setCountA(int count) {
		getCurrentClient().setCountA(count);
	}

	@Override
	public int getRetries() {
		return getCurrentClient().getRetries();
	}

	@Override
	public void setRetries(int retries) {
		getCurrentClient().setRetries(retries);
	}

	@Override
	public int getCountB() {
		return getCurrentClient().getCountB();
	}

	@Override
	public void setCountB(int count) {
		getCurrentClient().setCountB(count);
	}

	@Override
	public int getIndex() {
		return getCurrentClient().getIndex();
	}

	@Override
	public void setIndex(int index) {
		getCurrentClient().setIndex(index);
	}

	@Override
	public int getCountD() {
		return getCurrentClient().getCountD();
	}

	@Override
	public void setCountD(int count) {
		getCurrentClient().setCountD(count);
	}

	@Override
	public int getCountC() {
		return getCurrentClient().getCountC();
	}

	@Override
	public void setCountC(int count) {
		getCurrentClient().setCountC(count);
	}

	@Override
	public int getLength() {
		return getCurrentClient().getLength();
	}

	@Override
	public void setLength(int len) {
		getCurrentClient().setLength(len);
	}

	@Override
	public int getCountE() {
		return getCurrentClient().getCountE();
	}

	@Override
	public void setCountE(int count) {
		getCurrentClient().setCountE(count);
	}

	@Override
	public int getCountF() {
		return getCurrentClient().getCountF();
	}

	@Override
	public void setCountF(int count) {
		getCurrentClient().setCountF(count);
	}

	@Override
	public boolean isTransferring() {
		return getCurrentClient().isTransferring();
	}

	@Override
	public int getCountG() {
		return getCurrentClient().getCountG();
	}

	@Override
	public void setHidden(boolean b) {
		getCurrentClient().setHidden(b);
	}

	@Override
	public int getCountH() {
		return getCurrentClient().getCountH();
	}

	@Override
	public void setCountH(int count) {
		getCurrentClient().setCountH(count);
	}

	@Override
	public boolean isFlagB() {
		return getCurrentClient().isFlagB();
	}

	@Override
	public void doSecond() {
		getCurrentClient().doSecond();
	}

	@Override
	public void doThird() {
		try {
			getCurrentClient().doThird();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void doFourth() {
		try {
			getCurrentClient().doFourth();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void setFlagsPair(boolean a, boolean b) {
		try {
			getCurrentClient().applyFlags(a, b);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void updateFlags(boolean a, boolean b) {
		try {
			getCurrentClient().updateFlags(a, b);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void doFifth() {
		try {
			getCurrentClient().doFifth();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void setReadyB(boolean a) {
		try {
			getCurrentClient().setReadyB(a);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void login(String userName, String password) throws LogException, IOException {
		this.userName = userName;
		this.password = password;
		getCurrentClient().login(userName, password);
	}

	@Override
	public void logout() throws LogException, IOException {
		getCurrentClient().logout();
	}

	protected void closeClients() {
		// Close the default client
		try {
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
	public void onPause() {
		getCurrentClient().closeAll();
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

	@Override
	public synchronized TransferModel readItemByName(String fileName) throws IOException, LogException {
		return getCurrentClient().readItemByName(fileName);
	}

	@Override
	public synchronized TransferModel writePair(String label, String value) throws LogException, IOException {
		return getCurrentClient().writePair(label, value);
	}

	@Override
	public synchronized TransferModel writeList(Vector nodeList) throws IOException, LogException {
		return getCurrentClient().writeList(nodeList);
	}

	@Override
	public synchronized TransferModel writeItem(FileListData nodeList) throws IOException, LogException {
		return getCurrentClient().writeItem(nodeList);
	}

	@Override
	public synchronized TransferModel writeItem(FileListData nodeList, String filterString) throws IOException,
			LogException {
		return getCurrentClient().loadItem(nodeList, filterString, null, true);
	}

	@Override
	public synchronized TransferModel writeItem(FileListData nodeList, String filterString, String path)
			throws IOException, LogException {
		return getCurrentClient().loadItem(nodeList, filterString, path, true);
	}

	@Override
	public TransferModel loadItemWithOptions(FileListData nodeWithChildList, String path, String filterString,
			boolean locExpr) throws IOException, LogException {
		return getCurrentClient().loadItem(nodeWithChildList, path, filterString, locExpr);
	}

	@Override
	public synchronized TransferModel loadListOfItems(Vector itemList, String path) throws IOException, LogException {
		return getCurrentClient().loadListOfItems(itemList, path, null, true);
	}

	@Override
	public synchronized TransferModel loadListOfItems(Vector itemList, String path, String filter) throws IOException,
			LogException {
		return getCurrentClient().loadListOfItems(itemList, path, filter, true);
	}

	@Override
	public TransferModel loadListOfItems(Vector itemList, String path, String filter, boolean locExpr)
			throws IOException, LogException {
		return getCurrentClient().loadListOfItems(itemList, path, filter, locExpr);
	}

	@Override
	public TransferModel loadPair(String label, String value) throws LogException, IOException {
		return writeRecord(label, value, "");
	}

	@Override
	public TransferModel writeRecord(String label, String value, String uploadFilt) throws LogException, IOException {
		FileEntry node = createFileEntry(label);
		return writeRecord(node, value, uploadFilt);
	}

	@Override
	public TransferModel writeRecord(FileEntry node, String filterList, String uploadFilt) throws LogException,
			IOException {
		return getCurrentClient().loadNode(node, filterList, uploadFilt);
	}

	private FileEntry createFileEntry(String fileName) {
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
	public synchronized TransferModel loadFileWithKey(String fileName) throws IOException, LogException {
		return getCurrentClient().loadName(fileName);
	}

	@Override
	public synchronized TransferModel loadFileAs(File sourceFile) throws IOException, LogException {
		return getCurrentClient().loadFile(sourceFile);
	}

	@Override
	public String toString() {
		return getCurrentClient().toString();
	}

	@Override
	public synchronized TransferModel writeFile(File file, String fileName) throws LogException, IOException {
		return getCurrentClient().loadFileWithKey(file, fileName);
	}

	@Override
	public synchronized TransferModel loadFileWithPair(File file, String key, String value) throws LogException,
			IOException {
		return getCurrentClient().loadFileWithPair(file, key, value);
	}

	@Override
	public synchronized TransferModel loadFileAs(File sourceFile, String destFileName) throws LogException, IOException {
		return getCurrentClient().loadFileAs(sourceFile, destFileName);
	}

	@Override
	public synchronized TransferModel loadFileAsPair(File sourceFile, String key, String destFileName)
			throws LogException, IOException {
		return getCurrentClient().loadFileAsPair(sourceFile, key, destFileName);
	}

	@Override
	public synchronized TransferModel loadVectorOnly(Vector files) throws IOException, LogException {
		return getCurrentClient().loadVectorOnly((Vector) files.clone());
	}

	@Override
	public synchronized TransferModel loadVector(Vector files, String targetDirectory) throws IOException, LogException {
		return getCurrentClient().loadVector(files, targetDirectory);
	}

	@Override
	public synchronized TransferModel loadVectorWithPair(Vector files, String fileName, String path)
			throws IOException, LogException {
		return getCurrentClient().loadVectorWithPair(files, fileName, path);
	}

	@Override
	public synchronized TransferModel loadListWithOptions(List itemList, String path, String defaultFile)
			throws IOException, LogException {
		return loadListWithOptions(itemList, path, defaultFile, true);
	}

	@Override
	public synchronized TransferModel loadListWithOptions(List itemList, String path, String defaultFile,
			boolean fileList) throws IOException, LogException {
		return getCurrentClient().loadList(itemList, path, defaultFile, fileList);
	}

	@Override
	public void setHandler(Handler handler) {
		getCurrentClient().setHandler(handler);
	}

	@Override
	public String download(String fileName) throws IOException, LogException {
		return getCurrentClient().readString(fileName);
	}

	@Override
	public String getUploadDirectory() throws LogException, IOException {
		return getCurrentClient().getUploadDirectory();
	}

	@Override
	public void setUploadDirectoryPath(String path) throws LogException, IOException {
		getCurrentClient().setUploadDirectoryPath(path);
	}

	@Override
	public void cancel() throws LogException, IOException {
		getCurrentClient().cancel();
	}

	@Override
	public void resume() throws LogException, IOException {
		getCurrentClient().resume();
	}

	@Override
	public void deleteFile(String fileName) throws LogException, IOException {
		getCurrentClient().deleteFile(fileName);
	}

	@Override
	public void writeNodes(List itemList) throws LogException, IOException {
		getCurrentClient().writeNodes(itemList);
	}

	@Override
	public void writeNodes(FileListData nodeList) throws IOException, LogException {
		List nodes = new ArrayList();
		for (int i = 0; i < nodeList.size(); i++) {
			FileEntry n = nodeList.get(i);
			nodes.add(n.getNote() + (n.isDirectory() ? "/" : ""));
		}
		writeNodes(nodes);
	}

	@Override
	public void writeNodes(FileEntry[] nodeArray) throws IOException, LogException {
		List nodes = new ArrayList();
		for (int i = 0; i < nodeArray.length; i++) {
			nodes.add(nodeArray[i].getPath() + (nodeArray[i].isDirectory() ? "/" : ""));
		}
		writeNodes(nodes);
	}

	@Override
	public void onReady() {
		getCurrentClient().onReady();
	}

	@Override
	public void writeTextA(String text) throws LogException, IOException {
		getCurrentClient().writeTextA(text);
	}

	@Override
	public void writeTextC(String directoryPath) throws LogException, IOException {
		getCurrentClient().writeTextC(directoryPath);
	}

	@Override
	public void writePairText(String fileName, String txt) throws LogException, IOException {
		getCurrentClient().writePairText(fileName, txt);
	}

	@Override
	public FileListData getFileList() throws LogException, IOException {
		return getFileListFor(null);
	}

	@Override
	public FileListData getDetailList() throws LogException, IOException {
		return getCurrentClient().getDetail();
	}

	@Override
	public FileListData getFileListByName(String fileName) throws LogException, IOException {
		return getCurrentClient().listByName(fileName);
	}

	@Override
	public FileListData getFileListFor(String folder) throws LogException, IOException {
		return getCurrentClient().getDetailByName(folder);
	}

	@Override
	public String getHostAddress() {
		return getCurrentClient().getHost();
	}

	@Override
	public void setNameValue(String detailName) {
		getCurrentClient().setName(detailName);
	}

	@Override
	public int getPort() {
		return getCurrentClient().getPort();
	}

	@Override
	public void setLocalCount(int count) {
		getCurrentClient().setValueD(count);
	}

	@Override
	public int getDetailIndex() {
		return getCurrentClient().getDetailIndex();
	}

	@Override
	public void setDetailIndex(int index) {
		getCurrentClient().setDetailIndex(index);
	}

	@Override
	public int getBandwidthLimit() {
		return bandwidthLimit;
	}

	@Override
	public void setBandwidthLimit(int limit) {
		this.bandwidthLimit = limit;
		getCurrentClient().setBandwidthLimit(limit);
	}

	@Override
	public int getDetailSeconds() {
		return getCurrentClient().getDetailSeconds();
	}

	@Override
	public void setDetailSeconds(int seconds) {
		getCurrentClient().setDetailSeconds(seconds);
	}

	@Override
	public int getBlockCount() {
		return getCurrentClient().getBlockCount();
	}

	@Override
	public void setBlockCount(int count) {
		getCurrentClient().setBlockCount(count);
	}

	@Override
	public void setPrefix(String prefix) {
		getCurrentClient().setPrefix(prefix);
	}

	@Override
	public boolean isDetailFlag() {
		return getCurrentClient().isDirty();
	}

	@Override
	public void setDetailFlag(boolean b) {
		getCurrentClient().setDirty(b);
	}

	@Override
	public boolean isSelectedFlag() {
		return getCurrentClient().isSelected();
	}

	@Override
	public void setSelectedFlag(boolean a) {
		getCurrentClient().setSelected(a);
	}

	@Override
	public boolean isTrackedFlag() {
		return getCurrentClient().isTracked();
	}

	@Override
	public void setTrackedFlag(boolean tracked) {
		getCurrentClient().setTracked(tracked);
	}

	@Override
	public boolean isLimitedFlag() {
		return getCurrentClient().isLimited();
	}

	@Override
	public void setLimitedFlag(boolean limited) {
		getCurrentClient().setLimited(limited);
	}

	@Override
	public boolean isEnabledFlag() {
		return this.enabled;
	}

	@Override
	public void setEnabledFlag(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public boolean isLoggedIn() {
		return getCurrentClient().isLocked();
	}

	@Override
	public void setLoggedIn(boolean loggedIn) {
		getCurrentClient().setLocked(loggedIn);
	}

	@Override
	public String getUserNameValue() {
		return userName;
	}

	@Override
	public void setUserNameValue(String userName) {
		this.userName = userName;
		getCurrentClient().setUserName(userName);
	}

	@Override
	public String getPasswordValue() {
		return password;
	}

	@Override
	public void setPasswordValue(String password) {
		this.password = password;
		getCurrentClient().setPassword(password);
	}

	@Override
	public boolean isPendingFlag() {
		return getCurrentClient().isPending();
	}

	@Override
	public void setPendingFlag(boolean pending) {
		getCurrentClient().setPending(pending);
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
	public void setTextValueA(String textValueA) {
		getCurrentClient().setTextA(textValueA);
	}

	@Override
	public ClientLogger getLogger() {
		return defaultSettings;
	}

	@Override
	public void setLogger(ClientLogger logger) {
		getCurrentClient().setLogger(logger);
	}

	@Override
	public int getCountI() {
		return getCurrentClient().getCountI();
	}

	@Override
	public void setCountI(int count) {
		getCurrentClient().setCountI(count);
	}

	@Override
	public int getCountJ() {
		return getCurrentClient().getCountJ();
	}

	@Override
	public void setCountJ(int count) {
		getCurrentClient().setCountJ(count);
	}

	@Override
	public boolean isFlagC() {
		return getCurrentClient().isFlagC();
	}

	@Override
	public void setFlagC(boolean flag) {
		getCurrentClient().setFlagC(flag);
	}

	@Override
	public boolean isFlagD() {
		return getCurrentClient().isFlagD();
	}

	@Override
	public void setFlagD(boolean flag) {
		getCurrentClient().setFlagD(flag);
	}

	@Override
	public int getCountK() {
		return getCurrentClient().getCountK();
	}

	@Override
	public int getPrimarySetting() {
		return uploadStats.primaryValue;
	}

	@Override
	public int getSecondarySetting() {
		return uploadStats.secondaryValue;
	}

	@Override
	public int getTertiarySetting() {
		return uploadStats.tertiaryValue;
	}

	@Override
	public boolean isSecureAllowed() {
		return isSecure();
	}

	@Override
	public int getCountL() {
		return getCurrentClient().getCountL();
	}

	@Override
	public boolean isQueueFlag() {
		return transferManager.isFlagged();
	}

	@Override
	public boolean isFlagE() {
		return getCurrentClient().isFlagE();
	}

	@Override
	public int getCountM() {
		return getCurrentClient().getCountM();
	}

	@Override
	public int getCountN() {
		return getCurrentClient().getCountN();
	}

	@Override
	public int getCountO() {
		return getCurrentClient().getCountO();
	}

	@Override
	public String getTextB() {
		return getCurrentClient().getTextB();
	}

	@Override
	public String getTextC() {
		return getCurrentClient().getTextC();
	}

	@Override
	public boolean isFlagF() {
		return getCurrentClient().isFlagF();
	}

	@Override
	public boolean isFlagG() {
		return getCurrentClient().isFlagG();
	}

	@Override
	public int getCountP() {
		return getCurrentClient().getCountP();
	}

	@Override
	public String getTextD() {
		return getCurrentClient().getTextD();
	}

	@Override
	public int getCountQ() {
		return getCurrentClient().getCountQ();
	}

	@Override
	public int[] getValues() {
		return getCurrentClient().getValues();
	}

	@Override
	public int getCountR() {
		return getCurrentClient().getCountR();
	}

	@Override
	public String getTextE() {
		return getCurrentClient().getTextE();
	}

	@Override
	public void setCountM(int count) {
		getCurrentClient().setCountM(count);
	}

	@Override
	public void setTertiarySetting(int value) throws Exception {
		uploadStats.tertiaryValue = value;
	}

	@Override
	public void setPrimarySetting(int value) throws Exception {
		uploadStats.primaryValue = value;
	}

	@Override
	public void setSecondarySetting(int value) throws Exception {
		uploadStats.secondaryValue = value;
	}

	@Override
	public void setSecureFlag(boolean secure) {
		setSecure(secure);
	}

	@Override
	public void setCountN(int count) throws Exception {
		getCurrentClient().setCountN(count);
	}

	@Override
	public void setQueueFlag(boolean flag) {
		transferManager.setFlagged(flag);
	}

	@Override
	public void setFlagE(boolean flag) {
		getCurrentClient().setFlagE(flag);
	}

	@Override
	public void setCountO(int count) {
		getCurrentClient().setCountO(count);
	}

	@Override
	public void setCountP(int count) {
		getCurrentClient().setCountP(count);
	}

	@Override
	public void setCountQ(int count) {
		getCurrentClient().setCountQ(count);
	}

	@Override
	public void setTextF(String text) {
		getCurrentClient().setTextF(text);
	}

	@Override
	public void setTexts(String first, String second, String third) {
		getCurrentClient().setTexts(first, second, third);
	}

	@Override
	public void setTextG(String text) {
		getCurrentClient().setTextG(text);
	}

	@Override
	public void setFlagF(boolean flag) {
		getCurrentClient().setFlagF(flag);
	}

	@Override
	public void setFlagG(boolean flag) {
		getCurrentClient().setFlagG(flag);
	}

	@Override
	public void setCountR(int count) {
		getCurrentClient().setCountR(count);
	}

	@Override
	public void setTextB(String text) {
		getCurrentClient().setTextB(text);
	}

	@Override
	public void setCountS(int count) {
		getCurrentClient().setCountS(count);
	}

	@Override
	public void setValues(int[] values) {
		getCurrentClient().setValues(values);
	}

	@Override
	public void setCountT(int count) {
		getCurrentClient().setCountT(count);
	}

	@Override
	public void setTextC(String text) {
		getCurrentClient().setTextC(text);
	}

	@Override
	public void setThreadCount(int count) {
		this.threadCount = count;
		getCurrentClient().setThreadCount(count);
	}

	@Override
	public void setCountU(int count) {
		getCurrentClient().setCountU(count);
	}

	@Override
	public void setFlagAndCount(boolean flag, int index) {
		getCurrentClient().applyFlagAndCount(flag, index);
	}

	@Override
	public int getFileCount() throws FileNotFoundException, IOException {
		return getCurrentClient().getFileCount();
	}

	@Override
	public int readFileSlice(File sourceFile, int start, int numBytes) throws FileNotFoundException, IOException {
		return getCurrentClient().readFileSlice(sourceFile, start, numBytes);
	}

	@Override
	public int getSizeOfCurrent() throws LogException, IOException {
		return getCurrentClient().getSize();
	}

	@Override
	public int getTotalSize() throws LogException, IOException {
		return getCurrentClient().getTotalSize();
	}

	@Override
	public void clearCurrent() {
		getCurrentClient().clear();
	}

	@Override
	public boolean loadFileChecked(File sourceFile, String destFileName, Stoppable jobTracker) throws LogException,
			IOException, Exception {
		return loadFileChecked(sourceFile, destFileName, 0, jobTracker);
	}

	@Override
	public boolean loadFileChecked(File sourceFile, String destFileName) throws LogException, IOException, Exception {
		return loadFileChecked(sourceFile, destFileName, 0, null);
	}

	@Override
	public boolean loadFileChecked(File sourceFile, String destFileName, int offset) throws LogException, IOException,
			Exception {
		return loadFileChecked(sourceFile, destFileName, offset, null);
	}

	@Override
	public boolean loadFileChecked(File sourceFile, String destFileName, int offset, Stoppable jobTracker)
			throws LogException, IOException, Exception {
		return getCurrentClient().loadFileChecked(sourceFile, destFileName, offset, jobTracker);
	}

	@Override
	public String readTextKey(String key) throws LogException, IOException {
		return getCurrentClient().readTextKey(key);
	}

	@Override
	public void refreshState() throws LogException, IOException {
		getCurrentClient().refresh();
	}

	@Override
	public String readTextValue(String key) throws LogException, IOException {
		return getCurrentClient().readTextValue(key);
	}

	@Override
	public boolean isConnected() {
		return getCurrentClient().isOpen();
	}

	@Override
	public String getServerVersion() throws LogException {
		return getCurrentClient().getVersion();
	}

	@Override
	public boolean isReadyState() throws IOException, LogException {
		return getCurrentClient().isValid();
	}

	@Override
	public boolean isCompleteState() throws IOException, LogException {
		return getCurrentClient().isComplete();
	}

	@Override
	public int getRetryLimit() {
		return getCurrentClient().getRetryLimit();
	}

	@Override
	public void setRetryLimit(int limit) {
		getCurrentClient().setRetryLimit(limit);
	}

	@Override
	public long getTimestampValue() {
		return getCurrentClient().getTimestamp();
	}

	@Override
	public boolean isIdleState() {
		return getCurrentClient().isBusy();
	}

	@Override
	public void setIdleState(boolean a) {
		getCurrentClient().setBusy(a);
	}

	@Override
	public void setCountV(int count) {
		getCurrentClient().setCountV(count);
	}

	@Override
	public void flushAllState() throws LogException, IOException {
		getCurrentClient().flushAll();
	}

	@Override
	public long getModifiedValue() {
		return transferManager.getThreshold();
	}

	@Override
	public void setModifiedValue(long threshold) {
		transferManager.setThreshold(threshold);
	}

	@Override
	public boolean isSelectedState() {
		return getCurrentClient().isFlagH();
	}

	@Override
	public void setSelectedState(boolean a) {
		getCurrentClient().setFlagH(a);
	}

	@Override
	public int getOffsetValue() {
		return getCurrentClient().getOffset();
	}

	@Override
	public void setOffsetValue(int offset) {
		getCurrentClient().setOffset(offset);
	}

	@Override
	public boolean isSecure() {
		return uploadStats.secure;
	}

	@Override
	public int getSecureMode() {
		return getCurrentClient().getSecureMode();
	}

	@Override
	public void setSecureMode(int secureMode) {
		getCurrentClient().setSecureMode(secureMode);
	}

	@Override
	public void terminate() {
		try {
			getCurrentClient().terminate();
		} catch (Exception ignore) {
		}
	}

	@Override
	public int getCountW() {
		return getCurrentClient().getCountW();
	}

	@Override
	public void setCountW(int count) {
		getCurrentClient().setCountW(count);
	}

	@Override
	public void setSecure(boolean secure) {
		uploadStats.secure = secure;
	}

	@Override
	public void setTransferMonitor(TransferMonitor monitor) {
		getCurrentClient().setTransferMonitor(monitor);
	}

	@Override
	public synchronized TransferModel transferWith(DirectClient client, String source, String target)
			throws LogException, IOException, Exception {
		return getCurrentClient().transferWith(client, source, target);
	}

	@Override
	public synchronized TransferModel transferWith(DirectClient client, List<String> sources, List<String> targets)
			throws LogException, IOException, Exception {
		return getCurrentClient().transferWith(client, sources, targets);
	}

	@Override
	public int getRemoteCountA() throws LogException, IOException {
		return getCurrentClient().getRemoteCountA();
	}

	@Override
	public int getRemoteCountB() throws LogException, IOException {
		return getCurrentClient().getRemoteCountB();
	}

	protected synchronized Vector<TransferSession> getClientsSnapshot() {
		return clients;
	}

	protected boolean startWorkers() {
		if (getCurrentClient() instanceof ConnectedState.Ready) {
			stopWorkers();
			Vector<TransferSession> clientList = getClientsSnapshot();
			synchronized (clientsLock) {
				runningClients.addAll(clientList);
			}
			int size = clientList.size();
			workerPool = new ClientWorkerExecutor(size);
			for (int i = 0; i < size; i++) {
				ClientWorker worker;
				if (clientList.get(i) == getDefaultClient()) {
					worker = new ClientWorker.PrimaryWorker(this, getDefaultClient());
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
		if (workerPool != null) {
			workerPool.shutdownNow();
			transferManager.reset();
			workerPool = null;
		}
		rateTimer.stop();
	}

	protected CompositeTransfer enqueue(TransferTask task) {
		getCurrentClient().notifyQueueChanged();
		if (!transferManager.offer(task)) {
			firePropertyChange(new JobEvents.JobRejectedEvent(this, task));
		}
		return resultQueue;
	}

	protected TransferTask takeNextTask() throws InterruptedException {
		return transferManager.take();
	}

	protected void assignTask(TransferTask task, TransferSession client) throws LogException, IOException {
		task.setClientId(clientIdMap.get(client));
		getCurrentClient().startTask(task, client);
	}

	protected void onTransferStarted(TransferModel transfer, TransferSession client, TransferTask task) {
		markBusy(client);
		Integer clientId = clientIdMap.get(client);
		resultQueue.putTransfer(clientId, transfer);
		firePropertyChange(new JobEvents.JobStartedEvent(this, task, transfer.getTransferId()));
	}

	protected void markBusy(TransferSession client) {
		synchronized (clientsLock) {
			runningClients.remove(client);
			pausedClients.add(client);
		}
	}

	protected Runnable createRateUpdater() {
		return new Runnable() {
			@Override
			public void run() {
				MultiClient.this.getCurrentClient().setBandwidthLimit(MultiClient.this.bandwidthLimit);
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
		markIdle(client);
		boolean succeeded = isSuccessful(transfer);
		synchronized (resultQueue) {
			Integer clientId = clientIdMap.get(client);
			TransferModel previous = resultQueue.removeTransfer(clientId);
			if (succeeded || !canRetry(task)) {
				if (previous != null) {
					resultQueue.addTransfer(previous);
				} else {
					resultQueue.addTask(task);
				}
			}
		}
		if (!succeeded) {
			getCurrentClient().onTransferFinished(transfer, client, task);
		} else {
			finishTask(client, task, transfer);
		}
	}

	protected void handleTransferResult(TransferModel transfer, TransferSession client, TransferTask task) {
		finishTask(client, task, transfer);
	}

	protected void finishTask(TransferSession client, TransferTask task, TransferModel transfer) {
		if (transfer == null || !isSuccessful(transfer)) {
			if (transfer != null && transfer.isCancelled()) {
				firePropertyChange(new JobEvents.JobFailedEvent(this, task, transfer.getTransferId()));
			} else {
				if (retryIfAllowed(task, transfer, client)) {
					requeue(task);
					firePropertyChange(new JobEvents.JobRetryEvent(this, task,
							transfer == null ? null : transfer.getTransferId()));
					return;
				}
				try {
					task.fail(new FailedResult(fileCache), client);
				} catch (Exception ignore) {
				} finally {
					firePropertyChange(new JobEvents.JobFailedEvent(this, task,
							transfer == null ? null : transfer.getTransferId()));
				}
			}
		} else {
			task.complete(new CompletedResult(fileCache), client);
			firePropertyChange(new JobEvents.JobCompletedEvent(this, task, transfer.getTransferId()));
		}
		synchronized (syncLock) {
			setRunning(task);
			if (pausedClients.size() == 0 && transferManager.isEmpty()) {
				getCurrentClient().onAllTransfersDone(client);
			}
		}
		recordStatus(client);
		releaseClient(client);
	}

	private final void releaseClient(TransferSession client) {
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
		TransferRecord record = client.getClientStatus();
		if (record != null && isActiveValue()) {
			try {
				RecordStore.getInstance().record(record);
			} catch (TrackingException e) {
				e.printStackTrace();
			}
		}
	}

	private boolean retryIfAllowed(TransferTask task, TransferModel transfer, TransferSession client) {
		boolean allowed = canRetry(task);
		if (allowed) {
			task.incrementAttempts();
		}
		return allowed;
	}

	private boolean canRetry(TransferTask task) {
		return getRetryLimit() >= task.getAttempts();
	}

	protected void requeue(TransferTask task) {
		synchronized (syncLock) {
			task.setError((Throwable) null);
			transferManager.requeue(task);
			getCurrentClient().notifyQueueChanged();
		}
	}

	private boolean isSuccessful(TransferModel transfer) {
		boolean succeeded = transfer != null;
		if (succeeded) {
			succeeded = transfer.isDone() && !transfer.isFailed() && !transfer.isCancelled();
		}
		return succeeded;
	}

	protected TimedSession getDefaultClient() {
		return getCurrentClient().getDefaultClient();
	}

	protected TimedSession getPrimaryClient() {
		return primaryClient;
	}

	protected void returnClient(TransferSession client) throws LogException, IOException {
		getCurrentClient().releaseClient(client);
	}

	public boolean hasPendingTransfers() {
		return !transferManager.isEmpty();
	}

	public int getTaskCount() {
		return transferManager.getTaskCount();
	}

	protected boolean tryAcquire(TransferSession client) {
		boolean acquired;
		synchronized (getPrimaryClient()) {
			acquired = getCurrentClient().acquireClient(client);
		}
		return acquired;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public void setTextH(String text) {
		getCurrentClient().setTextH(text);
	}

	@Override
	public void setFlagI(boolean flag) {
		getCurrentClient().setFlagI(flag);
	}

	@Override
	public void setTextI(String text) {
		getCurrentClient().setTextI(text);
	}

	@Override
	public void setCountX(int count) {
		getCurrentClient().setCountX(count);
	}

	@Override
	public void setFlagJ(boolean flag) {
		getCurrentClient().setFlagJ(flag);
	}

	@Override
	public boolean isWindowsLike() throws LogException, IOException {
		return getCurrentClient().isValid() && getCurrentClient().getVersion().compareTo("v2.8.1") >= 0;
	}

	@Override
	public List<FileEvent> getItemsSince(long sequenceNumber) throws IOException, LogException {
		return getCurrentClient().getItemsSince(sequenceNumber);
	}

	protected void doResume() {
		getCurrentClient().onResume();
	}

	protected void flushPendingResults() {
		try {
			getResultQueueValue().flushState(transferManager.getAll());
			transferManager.flush();
		} catch (Exception ignore) {
		}
		rateTimer.stop();
	}

	@Override
	public String[] getPartsOf(String fileName) throws LogException, IOException {
		return getCurrentClient().getParts(fileName);
	}

	public Vector<TransferTask> getPendingResults() {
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
			results = transferManager.getInProgress();
		} catch (Exception ignore) {
		}
		return results;
	}

	@Override
	public int getTransferCount() {
		return getCurrentClient().getTransferCount();
	}

	public TransferSession getClientById(Integer clientId) {
		return new ForwardingSession(clients.get(clientId));
	}

	@Override
	public int getRetryTimes() {
		return getCurrentClient().getRetryTimes();
	}

	@Override
	public String getServerName() {
		return getCurrentClient().getServerName();
	}

	@Override
	public String getServerPath() {
		return getCurrentClient().getServerPath();
	}

	@Override
	public ConnectionContext getStateValue() {
		return getCurrentClient().getConnectionContext();
	}

	@Override
	public int getStateCode() {
		return getCurrentClient().getStateCode();
	}

	@Override
	public String getStateLabel() {
		return getCurrentClient().getStateLabel();
	}

	@Override
	public boolean isStateReady() {
		return getCurrentClient().isStateReady();
	}

	@Override
	public String getStateDetail() {
		return getCurrentClient().getStateDetail();
	}

	@Override
	public int getStateSize() {
		return getCurrentClient().getStateSize();
	}

	@Override
	public boolean isStateOpen() {
		return getCurrentClient().isStateOpen();
	}

	@Override
	public void setUploadStatus(String uploadDirectory, String requestId, int sessionId, long maxUploadSize,
			long currentUploadSize, int status, int bufferSize, int flags, int countValueE) throws IOException,
			LogException, NoSuchAlgorithmException, LogException, IOException {
		getCurrentClient().configure(uploadDirectory, requestId, sessionId, maxUploadSize, currentUploadSize, status,
				bufferSize, flags, countValueE);
	}

	public boolean hasBandwidthLimitValue() {
		return transferManager.getWaitingCount() > 0;
	}

	public boolean isConnectedValue() {
		return getCurrentClient().isConnectedValue();
	}

	public boolean isAllowedValue() {
		return getCurrentClient().isAllowed();
	}

	public boolean isSameClient(TransferSession session) {
		return session == primaryClient;
	}

	@Override
	public void writeStatus(File sourceFile, String destFileName) throws IOException {
		getCurrentClient().writeFile(sourceFile, destFileName);
	}

	@Override
	public void writeRecordValue(String directoryListing, int detailViewMode, String textValueE) throws LogException,
			IOException {
		getCurrentClient().writeRecord(directoryListing, detailViewMode, textValueE);
	}

	public CompositeTransfer getResultQueueValue() {
		return resultQueue;
	}

	public TransferSession getDefaultSession() throws LogException {
		DirectClient client = new DirectClient(getPrimaryClient().getHostAddress(), getPrimaryClient().getPort());
		if (!getCurrentClient().acquireClient(client)) {
			throw new LogException("Failed to get Synched Client from MultiManager");
		}
		return client;
	}

	@Override
	public void acceptNode(FileEntry node) throws Exception {
		currentClient.acceptNode(node);
	}

	@Override
	public TransferMonitor getTransferMonitor() {
		return getCurrentClient().getTransferMonitor();
	}

	@Override
	public boolean isRunningValue() {
		return getCurrentClient().isRunningValue();
	}

	protected Integer getClientIdValue(TransferSession client) {
		return clientIdMap.get(client);
	}
	
	public void resetState() {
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
	public boolean isReadyValue() {
		return getCurrentClient().isReadyValue();
	}

	@Override
	public boolean isFlagValue() {
		return getCurrentClient().isFlagValue();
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
			rateTimer.stop();
			// Every ten seconds re-apply the bandwidth limit
			rateTimer.submit(10000L, createRateUpdater(), "TargetRateUpdater");
		}
	}

	protected int getPerClientRate() {
		int paused = pausedClients.size();
		// Share the bandwidth limit among the busy clients plus one
		return bandwidthLimit / (paused + 1);
	}

	@Override
	public void releaseNode(FileEntry node) throws LogException {
		getCurrentClient().releaseNode(node);
	}

	protected void setRunning(TransferTask task) {
		transferManager.completed(task);
	}

	public void setCache(FileCache cache) {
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
	public void setTransferListener(Transmission transferListener) {
		getCurrentClient().setListener(transferListener);
	}

	@Override
	public void setLocation(String path) {
		getCurrentClient().setLocation(path);
	}

	@Override
	public void setClientTag(String tag) {
		this.clientTag = tag;
		getCurrentClient().setClientTag(tag);
	}

	@Override
	public ClientStatus getClientStatus() {
		return null;
	}

	@Override
	public boolean isActiveValue() {
		return active;
	}

	public void generateSessionId() {
		long timeStamp = System.nanoTime();
		int counter = nextId();
		setSessionId("M" + timeStamp + "-" + counter + "-" + clientTag);
		System.out.println("SesssionID  = " + sessionId);
	}

	@Override
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
		for (TransferSession tClient : getClientsSnapshot()) {
			tClient.setSessionId(sessionId + "_client" + getClientIdValue(tClient));
		}
	}
	
	public void registerClient(TransferSession client) {
		workerPool.submit(client);
	}

	protected int getThreadCountValue() {
		return threadCount;
	}

	@Override
	public int getDefaultThreads() {
		return getPrimaryClient().getDefaultThreads();
	}

	protected String fetchSessionId() throws LogException, IOException {
		TimedSession mainClient = getDefaultClient();
		String retrievedSessionId = "";
		try {
			retrievedSessionId = mainClient.getUploadDirectory();
		} catch (Exception e) {
		}		
		if (serverSessionId == null) {
			serverSessionId = retrievedSessionId;
		} else if (!serverSessionId.equals(retrievedSessionId)) {
			try {
				mainClient.setUploadDirectoryPath(serverSessionId);
				serverSessionId = mainClient.getUploadDirectory();
			} catch (Exception e) {
			}						
		}
		return serverSessionId;
	}	
	
	protected String getOrFetchSessionId() throws LogException, IOException {
		return (serverSessionId == null) ? fetchSessionId() : serverSessionId;
	}

	@Override
	public boolean isReadyFlag() {
		return getCurrentClient().isReadyA();
	}

	public int getIdleShareRatioValue() {
		return idleShareRatio;
	}

	public void refreshSessionId() {
		serverSessionId = getPrimaryClient().getSessionIdValue(serverSessionId);
	}

	public static void setCompressionFlag(boolean highComp) {
		DirectClient.setCompressionLevelFlag(highComp);
	}
	

}
