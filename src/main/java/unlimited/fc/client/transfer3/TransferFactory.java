/*
 * Builds transfer tasks and buffers small ones. The static methods pick the TransferTask subtype
 * for each kind of input and fill in false for an omitted trashCache or quiet flag. TransferBuffer
 * sits between a TransferQueue and its takers. When enabled, it merges each task whose cached size
 * is at most smallThreshold into one pending TaskSnapshot, together with any small tasks that
 * follow at the queue head, while the snapshot stays under cacheLimit. The snapshot goes back to
 * the queue head once it is full or the queue is empty. Its methods run inside
 * TransferQueue.takeNext while the queue is locked, and they change the queue's pending list
 * directly.
 */
package unlimited.fc.client.transfer3;

import java.io.File;
import java.util.List;

import unlimited.fc.client.transfer2.TransferClient;
import unlimited.fc.client.transfer2.FileEntry;
import unlimited.fc.client.transfer2.FileListData;
import unlimited.fc.logging.ClientSettings;

public class TransferFactory {

	public static TransferTask newFileTransfer(File file, String sessionId, String comment, boolean quiet) {
		return new TransferTask.FileTask(file, sessionId, comment, quiet);
	}

	/**
	 * The Default and Opt variants build a FileSetTaskView with no trashCache flag, unlike the
	 * FileSetTask built by the variants below.
	 */
	public static TransferTask newFileListTransferDefault(List<File> commandFiles, String sessionId, String comment) {
		return newFileListTransferOpt(commandFiles, sessionId, comment, false);
	}

	public static TransferTask newFileListTransferOpt(List<File> commandFiles, String sessionId, String comment, boolean quiet) {
		return new TransferTask.FileSetTaskView(commandFiles, sessionId, comment, quiet);
	}
	
	public static TransferTask newFileListTransfer(List<File> commandFiles, String sessionId, String comment,
			boolean quiet) {
		return newFileListTransferWithFlags(commandFiles, sessionId, comment, false, quiet);
	}
	
	public static TransferTask newFileListTransferWithFlags(List<File> commandFiles, String sessionId, String comment,
			boolean trashCache, boolean quiet) {
		return new TransferTask.FileSetTask(commandFiles, sessionId, comment, trashCache, quiet);
	}

	public static TransferTask newClientTransfer(FileListData listData, String sessionId, String comment, boolean quiet) {
		return newClientTransferWithFlags(listData, sessionId, comment, false, quiet);
	}

	public static TransferTask newClientTransferWithFlags(FileListData listData, String sessionId, String comment,
			boolean trashCache, boolean quiet) {
		return new TransferTask.NodeSetTask(listData, sessionId, comment, trashCache, quiet);
	}

	/**
	 * As with file lists, the Default and Opt variants build a SetTaskView, while the other two
	 * build a NodeSetTask.
	 */
	public static TransferTask newClientTransferDefault(FileListData remoteListData, String sessionId, String comment) {
		return newClientTransferOpt(remoteListData, sessionId, comment, false);
	}

	public static TransferTask newClientTransferOpt(FileListData listData, String sessionId, String comment,
			boolean quiet) {
		return new TransferTask.SetTaskView(listData, sessionId, comment, quiet);
	}

	public static TransferTask newFileNameListTransfer(TransferClient sender, List<String> filenameList, List<String> arguments) {
		return new TransferTask.StringListTask(sender, filenameList, arguments);
	}

	public static TransferTask newNodeTransfer(FileEntry nextNode, String sessionId, String comment, boolean quiet) {
		return new TransferTask.NodeTask(nextNode, sessionId, comment, quiet);
	}

	public static class TransferBuffer {

		public TransferTask wrapTransfer(TransferTask transfer) {
			TransferTask result = transfer;
			if(enabled)
				result = bufferTransfer(transfer);
			return result;
		}

		private TransferTask bufferTransfer(TransferTask transfer) {
			TransferTask result = transfer;
			// Snapshots pass through unchanged, so a snapshot taken back from the queue is handed
			// out as it is.
			if (!(transfer instanceof TransferTask.TaskSnapshot)) {
				long th = transfer.getCachedSize();
				// A larger task leaves the snapshot pending unless the queue is now empty or the
				// snapshot is full; in either case the snapshot is flushed ahead of the remaining
				// queue.
				if (th <= smallThreshold) {
					// With the defaults, a taken task of 20 KiB starts a snapshot, a 30 KiB head
					// is absorbed and a 5 MiB head stops the drain; the queue is not empty and the
					// snapshot is under 50 MiB, so it stays pending and the 5 MiB task is taken,
					// after which the empty queue gets the snapshot at its head.
					stageAndFlush(transfer);
					// The queue is not empty here: if it ran empty, flushIfNeeded has just put the
					// snapshot at its head, so the next removal is taken from the snapshot.
					result = wrapTransfer(queue.removeNext());
				} else if(queue.isEmpty() || isCacheFull())
					flushIfNeeded();
			}
			return result;
		}

		private void stageAndFlush(TransferTask transfer) {
			startCaching(transfer);
			drainQueue();
			flushIfNeeded();
		}

		private void flushIfNeeded() {
			boolean cacheFull = isCacheFull();
			boolean queueEmpty = queue.isEmpty();
			// Flushing clears pendingTransfer, so the next small task starts a new snapshot.
			if ((cacheFull || queueEmpty) && pendingTransfer != null) {
				queue.addFirst((TransferTask) pendingTransfer);
				pendingTransfer = null;
			}
		}

		private boolean isCacheFull() {
			boolean result = false;
			// Full means a cached size of at least cacheLimit; with no snapshot the buffer is
			// never full.
			if(pendingTransfer != null)
				result = pendingTransfer.getCachedSize() >= cacheLimit;
			return result;
		}

		private void drainQueue() {
			// Heads are taken while their getSize is within smallThreshold and the snapshot's
			// cached size is still below cacheLimit.
			while (shouldDrain()) {
				TransferTask transfer = queue.removeNext();
				pendingTransfer.absorb(transfer);
			}
		}

		private void startCaching(TransferTask transfer) {
			if (pendingTransfer == null) {
				// The first small task creates the snapshot with both cache settings; later small
				// tasks are absorbed into it.
				pendingTransfer = transfer.createTaskSnapshot(inputCache, outputCache);
			} else {
				pendingTransfer.absorb(transfer);
			}
		}

		private boolean shouldDrain() {

			boolean cacheNotFull = pendingTransfer.getCachedSize() < cacheLimit;
			boolean hasNext = !queue.isEmpty();
			boolean withinDrain = false;
			if(hasNext)
				withinDrain=queue.getFirstSize() <= smallThreshold;
			return hasNext && cacheNotFull && withinDrain;
		}

		private boolean enabled = false;
		/**
		 * Defaults in bytes: 1024 * 1024 * 50 = 52,428,800 and 1024 * 100 = 102,400.
		 */
		private long cacheLimit = 1024 * 1024 * 50; // 50 MiB
		private long smallThreshold = 1024 * 100; // 100 KiB
		private ClientSettings inputCache = new ClientSettings();
		private ClientSettings outputCache = new ClientSettings();
		private TransferTask.TaskSnapshot pendingTransfer = null;
		private TransferQueue queue;

		public TransferBuffer(TransferQueue queue) {
			this.queue = queue;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public long getCacheLimit() {
			return this.cacheLimit;
		}

		public void setCacheLimit(long cacheLimitBytes) {
			this.cacheLimit = cacheLimitBytes;
		}

		public long getSmallThreshold() {
			return smallThreshold;
		}

		public void setSmallThreshold(long smallThreshold) {
			this.smallThreshold = smallThreshold;
		}

		public int getBufferedCount() {
			// TransferQueue adds this item count to its pending size.
			return pendingTransfer == null ? 0 : pendingTransfer.getCount();
		}

		public long getBufferedSize() {
			return pendingTransfer == null ? 0 : pendingTransfer.getCachedSize();
		}

		public ClientSettings getInputCache() {
			return inputCache;
		}

		public void setCaches(ClientSettings inputCache, ClientSettings outputCache) {
			this.inputCache = inputCache;
			this.outputCache = outputCache;
		}

		public TransferTask getPendingTransfer() {
			return pendingTransfer == null ? null : (TransferTask) pendingTransfer;
		}

	}

}
