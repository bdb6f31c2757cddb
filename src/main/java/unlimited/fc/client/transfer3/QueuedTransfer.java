/*
 * Runs a connection's transfer queue. applyRequest sends each TransferTask back to the visit
 * overload for its type. Each visit starts the matching upload or download on the given session,
 * reports start and finish to the connection, and blocks until the transfer ends. Request handling
 * chooses the next state: a non-sequential connection moves to a SequentialTransfer or a
 * QueuedTransfer2, and a sequential one gets the session directly. Directory and file operations
 * of the base state go through unsupported(), and writeFile always refuses. All work goes through
 * the inherited connection, whose client snapshot, default session and result queue this class
 * reads.
 */
package unlimited.fc.client.transfer3;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import unlimited.core.util.PageCalculator;
import unlimited.core.util.ObjectUtil.Pair;
import unlimited.fc.client.transfer2.FileEntry;
import unlimited.fc.client.transfer2.FileListData;
import unlimited.fc.client.transfer2.Stoppable;
import unlimited.fc.client.transfer2.TransferModel;
import unlimited.fc.client.transfer2.TransferSession;
import unlimited.fc.client.transfer3.TransferTask.FileTask;
import unlimited.fc.client.transfer3.TransferTask.FileSetTask;
import unlimited.fc.client.transfer3.TransferTask.NodeSetTask;
import unlimited.fc.client.transfer3.TransferTask.NodeTask;
import unlimited.fc.client.transfer3.TransferTask.StringListTask;
import unlimited.fc.client.transfer3.TransferTask.TaskVisitor;
import unlimited.fc.logging.LogException;

public class QueuedTransfer extends ServerTransfer implements TaskVisitor {

	/**
	 * True only when every session in the snapshot reports connected. Duplicates collapse in the
	 * HashSet before counting. An empty snapshot gives 0 == 0, so it counts as valid.
	 */
	public boolean isAllValid() {
		HashSet s = new HashSet(connection.getClientsSnapshot());
		int size = s.size();
		int count = 0;
		for (Iterator i = s.iterator(); i.hasNext();) {
			if (((TransferSession) i.next()).isConnected()) {
				count++;
			}
		}
		if (count != size) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Reads the listing through the default session, then closes and cancels that session. A
	 * failure during that cleanup is printed, and the listing is still returned.
	 */
	@Override
	protected FileListData getDetailFirst() throws LogException, IOException {
		TransferSession session = connection.getDefaultSession();
		FileListData list = session.getFileList();
		try {
			session.close();
			session.cancel();
			session = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Same pattern as getDetailFirst, but lists the entries for name.
	 */
	@Override
	protected FileListData listFilesIn(String name) throws LogException,
			IOException {
		TransferSession session = connection.getDefaultSession();
		FileListData list = session.listFilesIn(name);
		try {
			session.close();
			session.cancel();
			session = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Sums the retry delays of every session in the snapshot. For example, 100 and 250 give 350,
	 * and an empty snapshot gives 0.
	 */
	@Override
	protected int getRetryDelay() {
		int size = 0;
		for (TransferSession session : connection.getClientsSnapshot()) {
			size += session.getRetryDelay();
		}
		return size;
	}

	@Override
	public void accept(TransferVisitor visitor) {
		visitor.visit(this);
	}

	/**
	 * Clears the result queue only when arriving from a state outside the QueuedTransfer family
	 * and the queue is not yet initialized. The check and the clear run under the queue's lock, so
	 * other code locking on it sees them as one step. Moving between QueuedTransfer states, as
	 * SequentialTransfer.onPause does, keeps the queued results.
	 */
	protected QueuedTransfer(ServerTransfer previous) {
		super(previous);
		if (!(previous instanceof QueuedTransfer)) {
			synchronized (connection.getResultQueueValue()) {
				if (!connection.getResultQueueValue().isInitialized()) {
					connection.getResultQueueValue().clearAll();
				}
			}
		}

	}

	/**
	 * Reports non-empty in every case.
	 */
	@Override
	public boolean isEmpty() {
		return false;
	}

	/**
	 * Double dispatch: the task calls back the visit overload for its own type, with the same
	 * session.
	 */
	@Override
	protected void applyRequest(TransferTask task, TransferSession session)
			throws LogException, IOException {
		task.accept(this, session);
	}

	/**
	 * Downloads the task's items and blocks until the download ends. Any exception, including the
	 * LogException from waitForTransfer, is stored on the task rather than thrown.
	 * onTransferFinished runs in every case, with a null transfer if the download never started.
	 */
	@Override
	public void visit(NodeSetTask task, TransferSession session) {
		TransferModel transfer = null;
		try {
			transfer = session.download(task.listItems(), "",
					task.getRemoteFilename());
			connection.onTransferStarted(transfer, session, task);
			waitForTransfer(transfer, session);
		} catch (Exception e) {
			task.setError(e);
		} finally {
			connection.onTransferFinished(transfer, session, task);
		}
	}

	/**
	 * Removes each entry on its own, ignoring failures so the remaining entries are still tried.
	 * updateSize runs afterwards either way.
	 */
	private void removeItems(NodeSetTask task, TransferSession session) {
		for (FileEntry entry : task.listItems()) {
			try {
				session.removeEntry(entry);
			} catch (Exception e) {
			}
		}
		task.updateSize();
	}

	/**
	 * Polls every 200 ms until the transfer is hidden, read-only or verbose, or the thread is
	 * interrupted; a null transfer returns at once. Thread.interrupted clears the interrupt flag,
	 * so an interrupt ends the wait without an exception. After the loop, a verbose transfer
	 * becomes a LogException carrying its host, which the visit methods record on the task.
	 */
	private void waitForTransfer(TransferModel transfer, TransferSession session)
			throws InterruptedException, LogException {
		if (transfer != null) {
			while (!transfer.hidden()) {
				if (transfer.readOnly()) {
					break;
				}
				if (transfer.verbose()) {
					break;
				}
				if (Thread.interrupted()) {
					break;
				}
				Thread.sleep(200);
			}
			if (transfer.verbose()) {
				throw new LogException(transfer.getHost());
			}
		}
	}

	/**
	 * Same start, wait and report sequence as the NodeSetTask visit, uploading the list under the
	 * remote filename and unique ID.
	 */
	@Override
	public void visit(FileSetTask task, TransferSession session) {
		TransferModel transfer = null;
		try {
			transfer = session.uploadList(task.listItems(),
					task.getRemoteFilename(), task.getTransferUniqueID());
			connection.onTransferStarted(transfer, session, task);
			waitForTransfer(transfer, session);
		} catch (Exception e) {
			task.setError(e);
		} finally {
			connection.onTransferFinished(transfer, session, task);
		}
	}

	/**
	 * Same sequence, transferring the task's names and extras to its target.
	 */
	@Override
	public void visit(StringListTask task, TransferSession session) {
		TransferModel transfer = null;
		try {
			transfer = session.transfer(task.getTarget(), task.getNames(),
					task.getExtras());
			connection.onTransferStarted(transfer, session, task);
			waitForTransfer(transfer, session);
		} catch (Exception e) {
			task.setError(e);
		} finally {
			connection.onTransferFinished(transfer, session, task);
		}
	}

	/**
	 * Same sequence for a single uploaded file.
	 */
	@Override
	public void visit(FileTask task, TransferSession session) {
		TransferModel transfer = null;
		try {
			transfer = session.uploadFile(task.getItem(),
					task.getRemoteFilename());
			connection.onTransferStarted(transfer, session, task);
			waitForTransfer(transfer, session);
		} catch (Exception e) {
			task.setError(e);
		} finally {
			connection.onTransferFinished(transfer, session, task);
		}
	}

	/**
	 * Same sequence, downloading one item by name under the task's remote name.
	 */
	@Override
	public void visit(NodeTask task, TransferSession session) {
		TransferModel transfer = null;
		try {
			transfer = session.download(task.item.getName(),
					task.getRemoteName());
			connection.onTransferStarted(transfer, session, task);
			waitForTransfer(transfer, session);
		} catch (Exception e) {
			task.setError(e);
		} finally {
			connection.onTransferFinished(transfer, session, task);
		}
	}

	/**
	 * When the connection is neither sequential nor streaming, the request goes to a new
	 * QueuedTransfer2 built from this state; otherwise nothing happens here.
	 */
	@Override
	protected void onRequest(TransferSession session) {
		boolean sequential = connection.isSequential()
				|| connection.isStreaming();
		if (!sequential) {
			new QueuedTransfer2(this).onRequest(session);
		}
	}

	/**
	 * Pausing does nothing in this state; SequentialTransfer overrides it.
	 */
	@Override
	protected void onPause() {
	}

	/**
	 * This and the following file and directory operations call unsupported() before the
	 * superclass version, adding no behaviour of their own.
	 */
	@Override
	protected FileListData listFiles(String path) throws LogException,
			IOException {
		unsupported();
		return super.listFiles(path);
	}

	/**
	 * Non-sequential: the current client is wrapped in a SequentialTransfer when it is a
	 * QueuedTransfer, and in a QueuedTransfer2 when that cast fails. Sequential: the session goes
	 * straight to the connection.
	 */
	@Override
	protected void handleRequest(TransferSession session) throws LogException,
			IOException {
		if (!connection.isSequential()) {
			try {
				new SequentialTransfer(
						(QueuedTransfer) connection.getCurrentClient())
						.handleRequest(session);
			} catch (ClassCastException cce) {
				new QueuedTransfer2((ServerTransfer) connection
						.getCurrentClient()).handleRequest(session);
			}
		} else {
			connection.handleSession(session);
		}
	}

	@Override
	protected void uploadList(List list) throws LogException, IOException {
		unsupported();
	}

	@Override
	protected void deleteFile(String text) throws LogException, IOException {
		unsupported();
	}

	@Override
	protected String getRemoteText(String name) throws IOException, LogException {
		unsupported();
		return super.getRemoteText(name);
	}

	@Override
	protected void changeDirectory(String text) throws LogException, IOException {
		unsupported();
		super.changeDirectory(text);
	}

	@Override
	protected void createDirectory() throws LogException, IOException {
		unsupported();
		super.createDirectory();
	}

	@Override
	protected String getRemoteFileName(String name) throws LogException, IOException {
		unsupported();
		return super.getRemoteFileName(name);
	}

	@Override
	protected String getRemoteContent(String name) throws LogException, IOException {
		unsupported();
		return super.getRemoteContent(name);
	}

	@Override
	protected boolean transferFile(File file, String name, int mode,
			Stoppable stoppable) throws LogException, IOException, Exception {
		unsupported();
		return super.transferFile(file, name, mode, stoppable);
	}

	@Override
	protected boolean exists(String name) throws LogException, IOException {
		unsupported();
		return super.exists(name);
	}

	@Override
	protected long getFileSize(String name) throws LogException, IOException {
		unsupported();
		return super.getFileSize(name);
	}

	@Override
	protected void rename(String text) throws LogException, IOException {
		unsupported();
		super.rename(text);
	}

	@Override
	protected void makeDirectory(String text) throws LogException, IOException {
		unsupported();
		super.makeDirectory(text);
	}

	@Override
	protected void moveFile(String k, String v) throws LogException,
			IOException {
		unsupported();
		super.moveFile(k, v);
	}

	@Override
	protected int measureSpeed() throws FileNotFoundException, IOException {
		unsupported();
		return super.measureSpeed();
	}

	@Override
	protected int testWriteSpeed(File file, int offset, int length)
			throws FileNotFoundException, IOException {
		unsupported();
		return super.testWriteSpeed(file, offset, length);
	}

	@Override
	protected int getTransferCount() throws LogException, IOException {
		unsupported();
		return super.getTransferCount();
	}

	@Override
	protected int getMaxFileSize() throws LogException, IOException {
		unsupported();
		return super.getMaxFileSize();
	}

	@Override
	protected int getRemotePort() throws LogException, IOException {
		unsupported();
		return super.getRemotePort();
	}

	@Override
	protected int getBandwidthLimit() throws LogException, IOException {
		unsupported();
		return super.getBandwidthLimit();
	}

	/**
	 * Counts the busy sessions in the deduplicated snapshot, then passes total, snapshot size,
	 * busy count and the thread setting to PageCalculator. Idle sessions get the range's getValue
	 * and busy ones its getSecond as their bandwidth limit. A session that throws is skipped, so
	 * the rest are still set.
	 */
	@Override
	protected void setFileLimit(int total) {
		HashSet s = new HashSet(connection.getClientsSnapshot());
		int size = s.size();
		int count = 0;
		for (Iterator i = s.iterator(); i.hasNext();) {
			TransferSession session = (TransferSession) i.next();
			if (session.isBusy()) {
				count++;
			}
		}
		int threads = connection.getThreadCountValue();
		Pair range = new PageCalculator(total, size, count, threads).computeRange();
		for (Iterator i = s.iterator(); i.hasNext();) {
			TransferSession session = (TransferSession) i.next();

			try {
				if (!session.isBusy()) {
					session.setBandwidthLimit(((Integer) range.getValue()).intValue());
				} else {
					session.setBandwidthLimit(((Integer) range.getSecond()).intValue());
				}
			} catch (Exception e1) {
			}

		}
	}

	/**
	 * Applies the settings through the default session and closes it afterwards in every case.
	 * Exceptions from either call are dropped, so the caller sees none of them.
	 */
	@Override
	protected void setTransferSettings(String name, String path, int type, long size,
			long time, int mode, int flags, int priority, int threads)
			throws LogException, IOException, NoSuchAlgorithmException {
		TransferSession session = connection.getDefaultSession();
		try {
			session.setTransferSettings(name, path, type, size, time, mode, flags,
					priority, threads);
		} catch (Exception e) {
		} finally {
			try {
				session.close();
				session = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Always throws, so writing a file in this state gives the caller a LogException.
	 */
	@Override
	protected void writeFile(File file, String name) throws LogException,
			IOException {
		throw new LogException(
				"You cannot stream permissions while the client is transferring");
	}

	@Override
	protected void addEntry(FileEntry entry) throws Exception {
		unsupported();
		super.addEntry(entry);
	}

	/**
	 * State that passes each request session to the connection and then closes it, ignoring any
	 * failure to close.
	 */
	public static class SequentialTransfer extends QueuedTransfer {
		protected SequentialTransfer(QueuedTransfer previous) {
			super(previous);

		}

		@Override
		protected void handleRequest(TransferSession session)
				throws LogException, IOException {
			connection.handleSession(session);
			try {
				session.close();
			} catch (Exception e) {
			}
		}

		/**
		 * Builds a new QueuedTransfer from this state. Because the previous state is a
		 * QueuedTransfer, that constructor leaves the result queue untouched.
		 */
		@Override
		protected void onPause() {
			new QueuedTransfer(this);
		}

		@Override
		public void accept(TransferVisitor visitor) {
			visitor.visit(this);
		}
	}
}
