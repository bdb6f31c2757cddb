/*
 * Holds the pending and in-progress transfer tasks for worker threads and keeps item counts beside
 * both lists. enqueue trims a new task against the file cache and against every queued and running
 * task, notifies observers and appends the task. takeNext blocks until work arrives, removes the
 * head or splits a part off a multiple task, passes it through the TransferBuffer and marks it in
 * progress. Workers then report back with completed, or with requeue to put the task back at the
 * head. close stops the wait loop and clears both lists.
 */
package unlimited.fc.client.transfer3;

import java.util.List;
import java.util.Observable;
import java.util.Vector;

import unlimited.fc.client.cache.FileCache;
import unlimited.fc.logging.ClientSettings;

/**
 * Thread safe transfer queue
 * 
 */
public class TransferQueue extends Observable {

	private Vector<TransferTask> pendingTransfers = new Vector<TransferTask>();
	private Vector<TransferTask> inProgressTransfers = new Vector<TransferTask>();
	private volatile boolean running = true;
	private FileCache listener;
	protected TransferFactory.TransferBuffer transferBuffer = new TransferFactory.TransferBuffer(this);
	/**
	 * These sizes count items through getCount, not tasks or bytes.
	 */
	private int inProgressSize = 0;
	private int pendingSize = 0;
	private long totalBytes = 0;

	public synchronized TransferTask takeNext() throws InterruptedException {
		while (pendingTransfers.isEmpty() && running) {
			// The timed wait rechecks running every second; once running is false the method
			// returns null.
			wait(1000);
		}
		TransferTask taken = null;
		if (running) {
			TransferTask next = removeNext();
			boolean pre = pendingTransfers.isEmpty();
			taken = transferBuffer.wrapTransfer(next);
			boolean post = pendingTransfers.isEmpty();
			markInProgress(taken);
			// The buffer may put its snapshot back into an empty pending list, and waiting takers
			// are woken only in that case.
			if (pre && !post)
				notifyAll();
			taken.stop();
		}
		return taken;
	}

	private void markInProgress(TransferTask taken) {
		inProgressTransfers.add(taken);
		inProgressSize += taken.getCount();
	}

	protected TransferTask removeNext() {
		TransferTask taken = pendingTransfers.get(0);
		// A multiple task stays at the head and only the split part's count is subtracted, so
		// later calls take the rest.
		if (taken.isMultiple()) {
			taken = taken.split();
			int sp = taken.getCount();
			pendingSize -= sp;
		} else {
			taken = pendingTransfers.remove(0);
			pendingSize -= taken.getCount();
		}
		return taken;
	}

	/**
	 * return true if this is a new task, or false if the item was already part
	 * of an in progress task or already pending;
	 */
	public boolean enqueue(TransferTask task) {
		boolean result = true;
		synchronized (this) {
			// When nothing is queued or running, the task is added as it is, without even applying
			// the file cache.
			if (!pendingTransfers.isEmpty() || !inProgressTransfers.isEmpty())
				propagateTransfer(task);
			// False when trimming left the task with no items; such a task is neither announced
			// nor added.
			if (task.hasItems()) {
				setChanged();
				notifyObservers(task);
				addPending(task);
			}else
				result = false;
		}
		return result;
	}

	/**
	 * The two counts are read under separate locks.
	 */
	public int getTotalSize() {
		return getInProgressSize() + getPendingSize();
	}

	synchronized public int getInProgressSize() {
		return inProgressSize;
	}

	synchronized public int getPendingSize() {
		return pendingSize + transferBuffer.getBufferedCount();
	}

	private void addPending(TransferTask task) {
		task.start();
		pendingTransfers.add(task);
		pendingSize += task.getCount();
		notifyAll();
	}

	/**
	 * applies the file cache and removes any overlaps with the queued tasks
	 * 
	 * @param transfer
	 */
	private void propagateTransfer(TransferTask transfer) {
		if (listener != null)
			transfer.applyTo(listener);
		if (transfer.hasItems())
			for (TransferTask t : inProgressTransfers) {
				// Each queued or running task compares itself with the new one through
				// visitIfSame; the hasItems checks skip a loop once the new task has no items
				// left.
				t.visitIfSame(transfer);
			}
		if (transfer.hasItems())
			for (TransferTask t : pendingTransfers) {
				t.visitIfSame(transfer);
			}
	}

	synchronized public void completed(TransferTask transfer) {
		// The count only drops if the task was still listed, so a repeated completion, or one
		// after clear, changes nothing.
		if (inProgressTransfers.remove(transfer))
			inProgressSize -= transfer.getCount();
	}

	synchronized public boolean isEmpty() {
		return pendingTransfers.isEmpty();
	}

	/**
	 * moves the transfer from in progress back to the head of the pending queue
	 * 
	 * @param transfer
	 */
	synchronized public void requeue(TransferTask transfer) {
		// Moves the task's count from inProgressSize back to pendingSize.
		completed(transfer);
		addFirst(transfer);
		notifyAll();
	}

	/**
	 * adds the transfer at the head of the pending queue
	 * 
	 * @param transfer
	 */
	protected void addFirst(TransferTask transfer) {
		// Not synchronized itself; requeue and the buffer, running inside takeNext, call it while
		// already holding the lock.
		pendingTransfers.add(0, transfer);
		pendingSize += transfer.getCount();
	}

	synchronized public void clear() {
		inProgressSize = 0;
		pendingSize = 0;
		for (TransferTask task : pendingTransfers)
			task.stop();
		pendingTransfers.clear();
		inProgressTransfers.clear();
		notifyAll();
	}

	public Vector<TransferTask> getAll() {
		Vector<TransferTask> vector = new Vector<TransferTask>(pendingTransfers);
		// The buffer's pending snapshot is listed last, although it is not in pendingTransfers.
		TransferTask snapshot = transferBuffer.getPendingTransfer();
		if(snapshot!=null)
			vector.add(snapshot);
		return vector;
	}

	public Vector<TransferTask> getInProgress() {
		return (Vector<TransferTask>) inProgressTransfers.clone();
	}

	public void close() {
		// running is cleared before the lock is taken, so a waiting takeNext returns null after
		// clear notifies it.
		running = false;
		synchronized (this) {
			clear();
		}
	}

	public void setFileCache(FileCache listener) {
		this.listener = listener;
	}

	public void setEnabled(boolean enabled) {
		transferBuffer.setEnabled(enabled);
	}

	public boolean isEnabled() {
		return transferBuffer.isEnabled();
	}

	public long getThreshold() {
		return transferBuffer.getSmallThreshold();
	}

	public void setCacheLimit(long cacheLimitBytes) {
		transferBuffer.setCacheLimit(cacheLimitBytes);
	}

	public ClientSettings getInputCache() {
		return transferBuffer.getInputCache();
	}

	public void setCaches(ClientSettings inputCache, ClientSettings outputCache) {
		transferBuffer.setCaches(inputCache, outputCache);
	}

	public long getSmallThreshold() {
		return transferBuffer.getSmallThreshold();
	}

	public void setSmallThreshold(long smallThreshold) {
		transferBuffer.setSmallThreshold(smallThreshold);
	}

	public long getFirstSize() {
		long size = 0;
		// The buffer's drain check uses this head size; it is 0 for an empty queue.
		if (!pendingTransfers.isEmpty())
			size = pendingTransfers.get(0).getSize();
		return size;
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	public void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}

	public void enqueueAll(List<TransferTask> failures) {
		for (TransferTask transfer : failures) {
			enqueue(transfer);
		}
	}

}
