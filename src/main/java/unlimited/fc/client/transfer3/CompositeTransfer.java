/*
 * Presents many transfers as one TransferModel, keeping the child models keyed by integer id in an
 * active map and a finished map, alongside lists of queued and completed TransferTasks. Most
 * getters sum or average the matching getter over the children; some also add values from the
 * MultiClient manager, such as pending task sizes or paused ids. refresh syncs the manager, then
 * refreshes every active child in parallel and copies each child's indexes, errors, files and
 * names into this object's own lists. Children are observed through one shared ChangeNotifier, so
 * their updates reach whoever observes the composite. resetState and clearAll return the object to
 * a fresh start.
 */
package unlimited.fc.client.transfer3;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import unlimited.core.util.ConcurrentUtils;
import unlimited.core.util.MovingAverage;
import unlimited.core.util.StringHelper;
import unlimited.core.util.WorkQueue;
import unlimited.fc.client.transfer2.FileEntry;
import unlimited.fc.client.transfer2.TransferModel;
import unlimited.fc.client.transfer2.TransferSession;
import unlimited.fc.client.transfer2.UdpTransferMetrics;

/**
 * Aggregates multiple transfers.
 *
 */
public class CompositeTransfer extends TransferModel {
	/**
	 * Source of the pending tasks, paused ids, task count, idle flag and current client state that
	 * several getters read.
	 */
	MultiClient manager;
	/**
	 * Keys are either the id a child had while active (finishTransfer) or a generated negative key
	 * (the keyless addTransfer).
	 */
	ConcurrentHashMap<Integer, TransferModel> finishedTransfers = new ConcurrentHashMap<>();
	ConcurrentHashMap<Integer, TransferModel> activeTransfers = new ConcurrentHashMap<Integer, TransferModel>();
	/**
	 * These five outcome fields are written together by applyTransferResult and cleared by
	 * resetState; hidden, verbose, secure, getHost and getPath return them.
	 */
	protected volatile boolean finished = false;
	volatile boolean failed = false;
	volatile String errorMessage = "";
	volatile boolean hasError = false;
	volatile String statusMessage = "";
	/**
	 * Reference point for the elapsed time that getTimeLeft and getFreeSpace report; resetState
	 * moves it to the current moment.
	 */
	volatile long startTime = System.currentTimeMillis();

	Vector<TransferTask> queuedTransfers = new Vector<>();

	Vector<TransferTask> completedTransfers = new Vector<>();

	public Vector<TransferTask> getQueuedTransfers() {
		return queuedTransfers;
	}

	public Vector<TransferTask> getCompletedTransfers() {
		return completedTransfers;
	}

	private StateListener listener;

	volatile boolean stalled = false;
	private volatile String label = "";

	protected int itemCount = 0;
	/**
	 * getTotalSize adds bytesTransferred and extraBytes, and getRemainingBytes adds
	 * bytesTransferred; resetState zeroes all three.
	 */
	volatile long bytesTransferred = 0, extraBytes = 0, overhead = 0;
	volatile int direction = 0;

	public Vector<TransferTask> getManagerTransfers() {
		return manager.getPendingResults();
	}

	public Vector<TransferModel> getActiveTransfers() {
		Vector<TransferModel> result = new Vector<TransferModel>();
		result.addAll(activeTransfers.values());
		return result;
	}

	public Vector<TransferModel> getFinishedTransfers() {
		Vector<TransferModel> result = new Vector<TransferModel>();
		result.addAll(finishedTransfers.values());
		return result;
	}

	/**
	 * A null model is ignored. The shared notifier is registered as an observer of the child
	 * inside the same lock as the map insert, so a stored child is never left unobserved.
	 */
	public void addTransfer(java.lang.Integer key, TransferModel transferStatus) {
		if (transferStatus == null) {
			return;
		}
		synchronized (this) {
			activeTransfers.put(key, transferStatus);
			transferStatus.addObserver(observers);
		}
	}

	/**
	 * Detaches the notifier from the removed child and returns that child, or null when the key is
	 * not active.
	 */
	public synchronized TransferModel removeTransfer(java.lang.Integer key) {
		TransferModel activeTransfer = activeTransfers.remove(key);
		if (activeTransfer != null) {
			activeTransfer.deleteObserver(observers);
		}
		return activeTransfer;
	}

	/**
	 * The key is derived from the current size: an empty map gives -1, one entry gives -2, and so
	 * on. The model is archived without the notifier being attached.
	 */
	public synchronized void addTransfer(TransferModel transferStatus) {
		finishedTransfers.put(-1 - finishedTransfers.size(), transferStatus);
	}

	public synchronized void addTask(TransferTask task) {
		queuedTransfers.add(task);
	}

	/** The tasks still queued when the queue is flushed end as failures. */
	public synchronized void flushState(Vector<TransferTask> pending) {
		completedTransfers.addAll(pending);
	}

	/**
	 * Moves the child to the finished map under the same key and stops forwarding its updates; an
	 * unknown key moves nothing and returns null.
	 */
	public TransferModel finishTransfer(java.lang.Integer key) {
		TransferModel activeTransfer = null;
		synchronized (this) {
			activeTransfer = activeTransfers.remove(key);
			if (activeTransfer != null) {
				finishedTransfers.put(key, activeTransfer);
				activeTransfer.deleteObserver(observers);
			}
		}
		return activeTransfer;
	}

	/**
	 * Copies the outcome from a result model into the fields this class reports through the same
	 * accessors: hidden to finished, verbose to failed, secure to hasError, getHost to
	 * errorMessage and getPath to statusMessage. A null result marks failure with a fixed message
	 * and leaves the other fields as they were.
	 */
	public synchronized void applyTransferResult(TransferModel transferResult) {

		if (transferResult != null) {
			finished = transferResult.hidden();
			failed = transferResult.verbose();
			hasError = transferResult.secure();
			errorMessage = transferResult.getHost();
			statusMessage = transferResult.getPath();

		} else {
			failed = true;
			errorMessage = "No TransferHook returned from transfer attempt";
		}

	}

	/**
	 * The finished children are scanned only when no active child has reported an error; hasError
	 * stays true once set until resetState or applyTransferResult changes it.
	 */
	protected void checkErrors() {
		updateErrorFlag(getActiveTransfers());
		if (!hasError) {
			updateErrorFlag(getFinishedTransfers());
		}
	}

	/**
	 * OR-accumulates secure() over the children and stops at the first child that reports true.
	 */
	private void updateErrorFlag(Vector<TransferModel> transfers) {
		for (TransferModel xfer : transfers) {
			hasError = hasError || xfer.secure();
			if (hasError) {
				break;
			}
		}
	}

	public CompositeTransfer(MultiClient client) {
		this.manager = client;
		listener = new StateListener(this);
		client.addPropertyChangeListener(listener);
	}

	/**
	 * Collects the metrics of every active and finished child under the lock, then combines them
	 * with UdpTransferMetrics.sumAll outside it.
	 */
	@Override
	public UdpTransferMetrics getClient() {
		List<UdpTransferMetrics> mets = new ArrayList<UdpTransferMetrics>();
		synchronized (this) {
			for (TransferModel mod : getActiveTransfers()) {
				mets.add(mod.getClient());
			}
			for (TransferModel mod : getFinishedTransfers()) {
				mets.add(mod.getClient());
			}
		}
		return UdpTransferMetrics.sumAll(mets);
	}

	@Override
	public void refresh() {
		// An exception from manager.sync is swallowed so the children are still refreshed.
		try {
			manager.sync();
		} catch (Exception e) {

		}
		synchronized (this) {
			Vector<TransferModel> transfers = getActiveTransfers();
			int count = transfers.size();
			// One permit per active child. Each loop step takes one permit and the work item
			// returns it when done, so acquire(count) below returns only after every refresh has
			// finished. With 3 children: 3 permits, 0 after the loop, back to 3 as each child
			// finishes. With no children, acquire(0) returns at once.
			final Semaphore slots = new Semaphore(count);
			// refersh the old transfer statistics
			for (final TransferModel transfer : transfers) {
				slots.acquireUninterruptibly();
				boolean queued = WorkQueue.getInstance().executeOnDefault(new Runnable() {
					@Override
					public void run() {
						try {
							refreshTransfer(transfer);
						} finally {
							slots.release();
						}
					}

				});
				// When the work queue does not accept the task, the refresh runs on this thread
				// and its permit is returned directly.
				if (!queued) {
					refreshTransfer(transfer);
					slots.release();
				}
			}
			// wait for the transfer models to get their synch values
			try {
				// An interrupt ends the wait early; the statistics may then be collected only in
				// part.
				slots.acquire(count);
			} catch (InterruptedException e) {

			}

		}
	}

	@Override
	public int getConnections() {
		int count;
		synchronized (this) {
			// Adds three sources: the manager's task count, the children's own getConnections
			// values, and getThreads, which counts the items of queued and completed tasks.
			count = manager.getTaskCount() + sumItemCounts(getActiveTransfers())
					+ getThreads();
		}
		return count;
	}

	protected int sumItemCounts(Vector<TransferModel> transfers) {
		int itemCount2 = 0;
		for (TransferModel transferModel : transfers) {
			itemCount2 += transferModel.getConnections();
		}
		return itemCount2;
	}

	@Override
	public int getThreads() {
		int count = 0;
		synchronized (this) {
			for (TransferTask t : queuedTransfers) {
				count += t.getCount();
			}
			for (TransferTask t : completedTransfers) {
				count += t.getCount();
			}
		}
		return count;
	}

	/**
	 * Sums getThreads over the given children, as opposed to getThreads here, which counts task
	 * items.
	 */
	protected int sumQueuedSizes(Vector<TransferModel> transfers) {
		int count = 0;
		for (TransferModel transferModel : transfers) {
			count += transferModel.getThreads();
		}
		return count;
	}

	@Override
	public long getBytesDone() {

		synchronized (this) {
			Vector<TransferModel> active = getActiveTransfers();

			Vector<TransferModel> finished = getFinishedTransfers();

			return sumData(active) + sumData(finished);
		}

	}

	protected long sumData(Vector<TransferModel> transfers) {
		long done = 0;
		for (TransferModel transferModel : transfers) {
			done += transferModel.getBytesDone();
		}
		return done;
	}

	private long lastKnownSize = 0;

	@Override
	public long getTotalSize() {
		// Total is what has already been accounted (bytesTransferred plus extraBytes), plus the
		// cached sizes of the manager's pending tasks, plus the total sizes of the active
		// children; finished children are not part of this sum.
		long queuedSize = sumSizes(manager.getPendingResults());
		long activeSize = sumActiveBytes();
		return bytesTransferred + extraBytes + queuedSize + activeSize;
	}

	private long sumActiveBytes() {

		long activeSize = 0;

		activeSize = sumBytes(getActiveTransfers());
		return activeSize;
	}

	protected long sumBytes(Vector<TransferModel> transfers) {
		long total = 0;
		for (TransferModel transferModel : transfers) {
			total += transferModel.getTotalSize();
		}
		return total;
	}

	@Override
	public long getRemainingBytes() {
		synchronized (this) {
			long transferred = bytesTransferred
					+ sumManagedTransferred();
			return transferred;
		}
	}

	protected int sumTransferred(Vector<TransferModel> queuedTransfers) {

		int transferred = 0;

		for (TransferModel transferModel : queuedTransfers) {
			transferred += transferModel.getRemainingBytes();
		}

		return transferred;
	}

	@Override
	public int getDirCount() {
		synchronized (this) {
			long total = getTotalSize();
			long remaining = getRemainingBytes();
			if (total > 0) {
				return (int) (remaining * 100 / total);
			}
		}
		return (int) (0);
	}

	private long sumManagedTransferred() {
		long done = 0;
		// Ids with no matching child, active or finished, are skipped.
		for (Integer transferId : manager.getPausedClientIds()) {
			TransferModel xfer = getTransfer(transferId);
			if (xfer != null) {
				done += xfer.getRemainingBytes();
			}
		}
		return done;
	}

	/**
	 * Any exception while iterating the manager's Vector or reading a cached size makes this
	 * return the last sum that completed, starting at 0.
	 */
	private long sumSizes(Vector<TransferTask> queuedTransfers) {

		long count = 0;
		try {

			for (TransferTask transferTask : queuedTransfers) {
				count += transferTask.getCachedSize();
			}

			lastKnownSize = count;
		} catch (Exception e) {
			e.printStackTrace();
			count = lastKnownSize;

		}

		return count;
	}

	@Override
	public int getErrorCount() {
		synchronized (this) {

			int sum = 0;
			for (TransferModel transfer : getActiveTransfers()) {
				sum += transfer.getErrorCount();
			}
			return sum;
		}
	}

	@Override
	public int getDoneCount() {
		// Read from rateSampler, whose supply() sums getDoneCount over the active children.
		return rateSampler.get();
	}

	private ConcurrentUtils.ExpiringValue<Integer> rateSampler = new ConcurrentUtils.ExpiringValue<Integer>(0, 250L) {

		@Override
		public Integer supply() {
			int sum = 0;
			synchronized (CompositeTransfer.this) {
				for (TransferModel tm : getActiveTransfers()) {
					sum += tm.getDoneCount();
				}
			}
			return sum;
		}
	};

	/**
	 * getPercent adds the current getMode value here on each call and returns the truncated
	 * average of the samples.
	 */
	final MovingAverage<Integer> samples = new MovingAverage<Integer>(100);

	@Override
	public int getPercent() {
		synchronized (this) {
			samples.add(getMode());
			return (int) samples.average();
		}
	}

	@Override
	public double getRate() {
		synchronized (this) {
			Vector<TransferModel> active = getActiveTransfers();

			Vector<TransferModel> finished = getFinishedTransfers();
			return sumValues(active) + sumValues(finished);
		}

	}

	/**
	 * The int accumulator truncates at each step: children with rates 1.6 and 1.6 give (int)(0 +
	 * 1.6) = 1, then (int)(1 + 1.6) = 2.
	 */
	protected int sumValues(Vector<TransferModel> transfers) {
		int rate = 0;

		for (TransferModel transferModel : transfers) {
			rate += transferModel.getRate();
		}
		return rate;
	}

	@Override
	public double getAverageRate() {
		// Active children only, unlike getRate, which also counts the finished ones.
		return sumScores(getActiveTransfers());
	}

	protected int sumScores(Vector<TransferModel> transfers) {
		int total = 0;
		for (TransferModel transferModel : transfers) {
			total += transferModel.getAverageRate();
		}
		return total;
	}

	@Override
	public double getProgress() {
		synchronized (this) {
			Vector<TransferModel> active = getActiveTransfers();

			Vector<TransferModel> finished = getFinishedTransfers();
			return sumLoads(active) + sumLoads(finished);
		}
	}

	protected int sumLoads(Vector<TransferModel> transfers) {
		int total = 0;
		for (TransferModel transferModel : transfers) {
			total += transferModel.getProgress();
		}
		return total;
	}

	// ETA
	@Override
	public long getStartTime() {
		synchronized (this) {
			// Estimated time left: (getTotalSize minus getRemainingBytes minus getBytesDone) in
			// KiB, divided by the summed integer rate of the active children, with the rate raised
			// to at least 1. The quotient is cast to long before the multiplication by 1000. With
			// 2000 KiB left and a rate of 100, this gives 20 times 1000 = 20000.
			double left = (getTotalSize() - getRemainingBytes() - getBytesDone()) / 1024d;
			int rate = sumValues(getActiveTransfers());
			return (long) (left / (rate < 1 ? 1 : rate)) * 1000;
		}
	}

	@Override
	public long getEndTime() {
		// Returns the same estimate; getStatus and getSource both format it with formatDuration.
		return getStartTime();
	}

	@Override
	public String getStatus() {
		return StringHelper.formatDuration(getStartTime());
	}

	@Override
	public String getSource() {
		return StringHelper.formatDuration(getEndTime());
	}

	@Override
	public long getTimeLeft() {
		// Milliseconds since startTime; getDestination and getLabel format it as a clock, and
		// getFreeSpace returns the same elapsed value.
		return System.currentTimeMillis() - startTime;
	}

	@Override
	public String getDestination() {
		return StringHelper.formatClock(getTimeLeft());
	}

	@Override
	public String getMessage() {
		return StringHelper.formatClock(getFreeSpace());
	}

	@Override
	public boolean readOnly() {
		// Once stalled is true, updateStalled no longer checks anything, so it stays true until
		// resetState clears it.
		updateStalled();
		return stalled;
	}

	private void updateStalled() {
		if (!stalled) {
			ClientState current = manager.getCurrentClient();
			// The flag is set only when the current client is a ServerTransfer but not a
			// QueuedTransfer and the manager is not idle.
			if (!(current instanceof QueuedTransfer) && current instanceof ServerTransfer) {
				// take note that the transfer stalled, until next idle state
				stalled = !manager.isIdle();
			}
		}
	}

	@Override
	public long getFreeSpace() {

		return System.currentTimeMillis() - startTime;
	}

	@Override
	public int getRetries() {
		synchronized (this) {

			Vector<TransferModel> active = getActiveTransfers();

			Vector<TransferModel> finished = getFinishedTransfers();
			return sumErrorCounts(active) + sumErrorCounts(finished);
		}

	}

	protected int sumErrorCounts(Vector<TransferModel> transfers) {
		int count = 0;
		for (TransferModel transferModel : transfers) {
			count += transferModel.getRetries();
		}
		return count;
	}

	// averaged over the active transfers
	@Override
	public double getRatio() {
		double sum = 0;
		Vector<TransferModel> active;
		synchronized (this) {
			active = getActiveTransfers();
			sum = sumAverages(active);
		}
		int count = active.size();
		double rate = 0;
		if (count > 0) {
			rate = sum / count;
		}
		return rate;
	}

	protected double sumAverages(Vector<TransferModel> transfers) {
		double sum;
		sum = 0;
		for (TransferModel transferModel : transfers) {
			sum += transferModel.getRatio();
		}
		return sum;
	}

	@Override
	public int getTimeout() {
		int dataConnections = 0;
		// Uses the timeout of whichever child the map's key iteration yields first, trying active
		// children before finished ones, and returns 0 when both maps are empty.
		if (!activeTransfers.isEmpty()) {
			dataConnections = activeTransfers.get(activeTransfers.keySet().iterator().next()).getTimeout();
		} else if (!finishedTransfers.isEmpty()) {
			dataConnections = finishedTransfers.get(finishedTransfers.keySet().iterator().next()).getTimeout();

		}
		return dataConnections;
	}

	/**
	 * messages, details, counts and fileNames grow through collectFromTransfer and the task
	 * visitor; the getters return copies of them.
	 */
	private ArrayList<String> messages = new ArrayList<>();

	private ArrayList<String> details = new ArrayList<>();

	private ArrayList<Integer> counts = new ArrayList<>();
	private ArrayList<String> fileNames = new ArrayList<>();
	private ArrayList<String> extras = new ArrayList<>();

	@Override
	public List<String> getFiles() {
		List<String> detailList = new ArrayList<String>();
		synchronized (this) {
			detailList.addAll(details);
		}
		return detailList;
	}

	/**
	 * Concatenates the children's file lists and skips any child that returns null.
	 */
	protected List collectDetails(Vector<TransferModel> transfers) {
		List detailList = new ArrayList();
		for (TransferModel aModel : transfers) {
			List models = aModel.getFiles();
			if (models != null) {
				detailList.addAll(models);
			}
		}
		return detailList;
	}

	@Override
	public List<String> getErrors() {
		List<String> messageList = new ArrayList<String>();
		synchronized (this) {
			messageList.addAll(messages);
		}
		return messageList;
	}

	/**
	 * Serves both as the composite's own observable and as the observer attached to each active
	 * child, so child notifications pass through it to the composite's observers.
	 */
	private ChangeNotifier observers = new ChangeNotifier();

	/**
	 * Hands an update to the notifier as though it came from an observed child.
	 */
	public void onObservableUpdate(Observable observable, Object obj) {
		observers.update(observable, obj);
	}

	@Override
	public void addObserver(Observer observer) {
		observers.addObserver(observer);
	}

	@Override
	public void deleteObserver(Observer observer) {
		observers.deleteObserver(observer);
	}

	@Override
	public void notifyObservers() {
		observers.notifyObservers();
	}

	@Override
	public void notifyObservers(Object arg) {
		observers.notifyObservers(arg);
	}

	@Override
	public void deleteObservers() {
		observers.deleteObservers();
	}

	@Override
	public boolean hasChanged() {
		return observers.hasChanged();
	}

	@Override
	public int countObservers() {
		return observers.countObservers();
	}

	public void notifyStateChanged() {
		observers.notifyChanged();
	}

	@Override
	public String getStatusText() {
		// accept picks the visit overload for the current client state, and that overload sets a
		// fixed label; the plain ClientState overload leaves an empty string.
		final StatusText clientStatus = new StatusText();
		manager.getCurrentClient().accept(clientStatus);
		return clientStatus.getText();
	}

	static final class StatusText extends TransferVisitor.TransferVisitorAdapter {

		String text = "";

		public String getText() {
			return text;
		}

		@Override
		public void visit(SessionException sessionException) {
			text = "Transfer Failed";
		}

		@Override
		public void visit(StreamTransfer streamTransfer) {
			text = "Cancelled";
		}

		@Override
		public void visit(StreamTransfer.StreamTransferBase streamTransferBase) {
			text = "Cancelling";
		}

		@Override
		public void visit(ConnectTransfer connectTransfer) {
			text = "Connected";
		}

		@Override
		public void visit(ConnectTransfer.ReconnectingTransfer reconnectingTransfer) {
			text = "Connecting";
		}

		@Override
		public void visit(ServerTransfer.AltTransfer altTransfer) {
			text = "Initializing";
		}

		@Override
		public void visit(ClientLifecycle.ConnectRetry connectRetry) {
			text = "Disconnecting";
		}

		@Override
		public void visit(QueuedTransfer2 queuedTransfer2) {
			text = "Idle";
		}

		@Override
		public void visit(ClientLifecycle.PooledClientLifecycle pooledClientLifecycle) {
			text = "Initializing";
		}

		@Override
		public void visit(ClientLifecycle clientLifecycle) {
			text = "Initialized";
		}

		@Override
		public void visit(RemoteSession.ForwardingSession forwardingSession) {
			text = "Logging in";
		}

		@Override
		public void visit(RemoteSession remoteSession) {
			text = "Connected";
		}

		@Override
		public void visit(DirectTransfer directTransfer) {
			text = "Monitoring";
		}

		@Override
		public void visit(ServerTransfer serverTransfer) {
			text = "Initialized";
		}

		@Override
		public void visit(QueuedTransfer queuedTransfer) {
			text = "Transferring";
		}

		@Override
		public void visit(QueuedTransfer.SequentialTransfer sequentialTransfer) {
			text = "Waiting for work";
		}

		@Override
		public void visit(ClientState clientState) {
			text = "";
		}

	}

	@Override
	public String getLabel() {
		return StringHelper.formatClock(getTimeLeft());
	}

	@Override
	public String getHost() {
		return errorMessage;
	}

	@Override
	public boolean secure() {
		checkErrors();
		return hasError;
	}

	@Override
	public String getPath() {
		return statusMessage;
	}

	@Override
	public long getBytesTotal() {
		return 0;
	}

	@Override
	public long getBytesSent() {
		return 0;
	}

	@Override
	public long getElapsedTime() {
		return 0;
	}

	@Override
	public boolean hidden() {
		return finished;
	}

	@Override
	public boolean verbose() {
		return failed;
	}

	@Override
	public int getFileCount() {
		return getDirCount();
	}

	/**
	 * One visitor is reused for every getPort call; getPort returns its state after it visits the
	 * current client.
	 */
	TransferStatus statsVisitor = new TransferStatus();

	@Override
	public int getPort() {

		manager.getCurrentClient().accept(statsVisitor);
		return statsVisitor.getState();
	}

	@Override
	public String getUser() {
		return null;
	}

	@Override
	public String getPassword() {
		return null;
	}

	@Override
	public String getLocalPath() {
		return null;
	}

	@Override
	public long getMaxSpeed() {
		return 0;
	}

	@Override
	public int getWarningCount() {
		return direction;
	}

	@Override
	public int getSkippedCount() {
		// The result is the character code '+' when there are no active children, the shared value
		// when all active children agree, and '*' otherwise. Children reporting 2, 2 and 3 give
		// '*'.
		int skippedCount = '+';
		Collection<TransferModel> transfers = activeTransfers.values();
		if (!transfers.isEmpty()) {
			skippedCount = transfers.iterator().next().getSkippedCount();
			for (TransferModel transferModel : transfers) {
				if (transferModel.getSkippedCount() != skippedCount) {
					skippedCount = '*';
				}
			}
		}
		return skippedCount;
	}

	@Override
	public boolean isVerified() {
		// True when there are no active children; the loop stops at the first child that is not
		// verified.
		boolean verified = true;
		for (TransferModel transferModel : activeTransfers.values()) {
			verified = verified && transferModel.isVerified();
			if (!verified) {
				break;
			}
		}
		return verified;
	}

	public TransferModel getTransfer(Integer processID) {
		// Active children win over finished ones with the same id; the result is null when the id
		// is in neither map.
		TransferModel output = null;
		if (containsActive(processID)) {
			output = activeTransfers.get(processID);
		} else if (containsFinished(processID)) {
			output = finishedTransfers.get(processID);
		}
		return output;
	}

	public boolean containsFinished(Integer processID) {
		return finishedTransfers.containsKey(processID);
	}

	public boolean containsActive(Integer processID) {
		return activeTransfers.containsKey(processID);
	}

	@Override
	public int getMode() {
		// Read from countSampler, whose supply() sums getMode over the active children.
		return countSampler.get();
	}

	private ConcurrentUtils.ExpiringValue<Integer> countSampler = new ConcurrentUtils.ExpiringValue<Integer>(0, 250L) {

		@Override
		public Integer supply() {
			int sum = 0;
			synchronized (CompositeTransfer.this) {
				for (TransferModel tm : getActiveTransfers()) {
					sum += tm.getMode();
				}
			}
			return sum;
		}
	};
	/**
	 * resetState sets this to true.
	 */
	private volatile boolean initialized;

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	public void resetState() {
		// Resets flags, counters and the start time, but leaves the transfer maps, task lists,
		// collected lists, lastKnownSize and the percent samples as they are; clearAll also
		// empties the maps and lists.
		synchronized (this) {
			startTime = System.currentTimeMillis();
			finished = false;
			failed = false;
			errorMessage = "";
			hasError = false;
			statusMessage = "";

			stalled = false;
			bytesTransferred = 0;
			extraBytes = 0;
			overhead = 0;
			direction = 0;
			setInitialized(true);
		}
	}

	public synchronized void clearAll() {
		clearCollections();
		resetState();
	}

	// cintainers of new messages etc.
	private void clearCollections() {
		finishedTransfers.clear();
		activeTransfers.clear();
		queuedTransfers.clear();
		completedTransfers.clear();
		messages.clear();
		details.clear();
		counts.clear();
		fileNames.clear();
	}

	@Override
	public List<Integer> getIndexes() {
		return new ArrayList<Integer>(counts);
	}

	@Override
	public List<String> getNames() {
		return new ArrayList<String>(fileNames);
	}

	/**
	 * Appends names to fileNames according to the task kind: the remote filename of a node task,
	 * the absolute path of a file task, the names of a string list, the absolute path of each file
	 * in a file set, and getNote of each entry in a node set.
	 */
	public TransferTask.TaskVisitor createVisitor() {

		return new TransferTask.TaskVisitor() {

			@Override
			public void visit(TransferTask.NodeTask nodeTask, TransferSession output) {
				fileNames.add(nodeTask.getRemoteFilename());

			}

			@Override
			public void visit(TransferTask.FileTask fileTask, TransferSession output) {

				fileNames.add(fileTask.getItem().getAbsolutePath());
			}

			@Override
			public void visit(TransferTask.StringListTask stringListTask, TransferSession output) {
				List<String> names = stringListTask.getNames();
				fileNames.addAll(names);

			}

			@Override
			public void visit(TransferTask.FileSetTask fileSetTask, TransferSession output) {
				List<File> files = fileSetTask.listItems();
				for (File f : files) {
					fileNames.add(f.getAbsolutePath());
				}
			}

			@Override
			public void visit(TransferTask.NodeSetTask nodeEntryTask, TransferSession output) {
				List<FileEntry> files = nodeEntryTask.listItems();
				for (FileEntry f : files) {
					fileNames.add(f.getNote());
				}

			}

		};
	}

	private TransferTask.TaskVisitor visitor = createVisitor();

	/**
	 * For each task, records its item names and adds one 0 to counts per item; a task with 3 items
	 * adds three zeros.
	 */
	public void registerTransfers(Vector<TransferTask> transfers) {

		for (TransferTask transferTask : transfers) {
			transferTask.accept(visitor, null);
			for (int i = 0; i < transferTask.getCount(); i++) {
				counts.add(Integer.valueOf(0));
			}

		}
	}

	/**
	 * collects transfer statistics from a running transfer
	 *
	 */
	public void refreshTransfer(TransferModel aTransfer) {
		// copy and compose transfer statistics
		if (aTransfer.hidden()) {
			return;
		}
		aTransfer.refresh();

		collectFromTransfer(aTransfer);

	}

	protected void collectFromTransfer(TransferModel aTransfer) {
		// All four appends for one child happen under the counts monitor, so parallel refresh
		// workers cannot interleave their entries within a single child's batch.
		synchronized (counts) {
			counts.addAll(aTransfer.getIndexes());
			messages.addAll(aTransfer.getErrors());
			details.addAll(aTransfer.getFiles());
			fileNames.addAll(aTransfer.getNames());
		}
	}

	public void registerTransfer(TransferTask remainingTransfer) {
		// collects the transfer item names, if possible
		remainingTransfer.accept(visitor, null);
		// one index entry per transfer item
		int count = remainingTransfer.getCount();
		for (int i = 0; i < count; i++) {
			// Each entry here is 3, whereas registerTransfers adds 0 per item.
			counts.add(Integer.valueOf(3));
		}
	}

}
