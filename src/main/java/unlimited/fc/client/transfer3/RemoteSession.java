package unlimited.fc.client.transfer3;

import java.io.File;
import java.io.IOException;
import java.util.List;

import unlimited.core.util.monitor.FileEvent;
import unlimited.fc.client.transfer2.FileEntry;
import unlimited.fc.client.transfer2.FileListData;
import unlimited.fc.client.transfer2.Stoppable;
import unlimited.fc.client.transfer2.TransferSession;
import unlimited.fc.client.session.TimedSession;

public class RemoteSession extends ConnectTransfer {
	@Override
	public void accept(TransferVisitor u) {
		u.visit(this);
	}

	protected RemoteSession(ConnectTransfer session) {
		super(session);
	}

	@Override
	protected void changeDirectory(String nickname)
			throws unlimited.fc.logging.LogException, IOException {
		connection.fetchSessionId();
		connection.getDefaultClient().changeDirectory(nickname);
		connection.serverSessionId = connection.getDefaultClient().getServerPath();
	}

	@Override
	protected TimedSession getDetail() {
		try {
			connection.getPrimaryClient().checkAlive();
		} catch (Exception e) {
			if (connection.getCurrentClient() instanceof ConnectTransfer) {
				new SessionException.CloseSessionsException(this, e);
			}
		}
		return connection.getPrimaryClient();
	}

	@Override
	protected void createDirectory() throws unlimited.fc.logging.LogException, IOException {
		connection.fetchSessionId();
		connection.getDefaultClient().createDirectory();
		connection.serverSessionId = getDetail().getServerPath();
	}

	@Override
	protected void onRefresh() throws unlimited.fc.logging.LogException, IOException {
		new ServerTransfer.AltTransfer(this).onRefresh();
	}

	@Override
	protected void putPair(String username, String password)
			throws unlimited.fc.logging.LogException, IOException {
		unsupported();
		super.putPair(username, password);
	}

	@Override
	protected String getRemoteFileName(String attributes)
			throws unlimited.fc.logging.LogException, IOException {

		return connection.getDefaultClient().getRemoteFileName(attributes);
	}

	@Override
	protected String getRemoteContent(String key)
			throws unlimited.fc.logging.LogException, IOException {
		return this.connection.getDefaultClient().getRemoteContent(key);
	}

	@Override
	protected boolean supportsTcp() throws IOException, unlimited.fc.logging.LogException {
		return connection.getDefaultClient().supportsTcp();
	}

	@Override
	protected boolean transferFile(File file, String parent, int startByte, Stoppable stoppable) throws unlimited.fc.logging.LogException, IOException, Exception {

		return connection.getDefaultClient().transferFile(file, parent, startByte, stoppable);

	}

	@Override
	protected void removeDirectory() throws unlimited.fc.logging.LogException, IOException {
		connection.getDefaultClient().removeDirectory();
	}

	@Override
	protected FileListData listFiles(String target)
			throws unlimited.fc.logging.LogException, IOException {
		FileListData data = null;
		TransferSession current = null;
		try {
			current = connection.getDefaultSession();
			if (current != null) {
				if (target == null) {
					data = current.getFileList();
				} else {
					data = current.listFiles(target);
				}
			}
		} finally {
			try {
				current.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return data;

	}

	@Override
	protected FileListData getDetailFirst()
			throws unlimited.fc.logging.LogException, IOException {
		FileListData data = null;
		TransferSession current = null;
		try {
			current = connection.getDefaultSession();
			if (current != null) {
				data = current.getFileList();

			}
		} finally {
			try {
				current.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return data;

	}

	@Override
	protected FileListData listFilesIn(String target)
			throws unlimited.fc.logging.LogException, IOException {
		FileListData data = null;
		TransferSession current = null;
		try {
			current = connection.getDefaultSession();
			if (current != null) {
				data = current.listFilesIn(target);
			}
		} finally {
			try {
				current.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return data;

	}

	// Open sessions are assigned directly, others have to pass the parent's check;
	// accepted sessions are then logged in and given the current session id.
	@Override
	protected boolean canHandle(TransferSession session) {
		boolean bl = true;
		if (!session.isConnected()) {
			bl = super.canHandle(session);
		} else {
			assign(connection, session);
		}
		synchronized (this) {
			if (bl) {
				try {
					applySettings(session);
					syncLabel(session);
				} catch (Exception e) {
					bl = false;
				}
			}
		}
		return bl;
	}

	private void syncLabel(TransferSession client)
			throws unlimited.fc.logging.LogException, IOException {
		String id = connection.getOrFetchSessionId();
		boolean bl = id.equals(client.getServerPath());
		if (!bl) {
			client.changeDirectory(id);
		}
	}

	private void applySettings(TransferSession client)
			throws unlimited.fc.logging.LogException, IOException {
		if (!client.isReady()) {
			client.login(connection.getUserName(), connection.getPassword());
		}
	}

	@Override
	protected void reconnect() throws unlimited.fc.logging.LogException, IOException {
		for (TransferSession next : connection.getClientsSnapshot()) {
			try {
				next.reconnect();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void uploadList(java.util.List queueEntries)
			throws unlimited.fc.logging.LogException, IOException {
		TransferSession current = null;
		try {
			current = connection.getDefaultSession();
			current.uploadList(queueEntries);
		} finally {
			try {
				current.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void deleteFile(String fileName) throws unlimited.fc.logging.LogException, IOException {
		TransferSession current = null;
		try {
			current = connection.getDefaultSession();
			current.deleteFile(fileName);
		} finally {
			try {
				current.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected boolean exists(String filePath)
			throws unlimited.fc.logging.LogException, IOException {
		TransferSession current = null;
		try {
			current = connection.getDefaultSession();
			return current.exists(filePath);
		} finally {
			try {
				current.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected long getFileSize(String filePath)
			throws unlimited.fc.logging.LogException, IOException {
		TransferSession current = null;
		try {
			current = connection.getDefaultSession();
			return current.getFileSize(filePath);
		} finally {
			try {
				current.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected String getServerPath()
			throws unlimited.fc.logging.LogException, IOException {
		return connection.getOrFetchSessionId();
	}

	@Override
	protected boolean isReady() {
		return connection.getDefaultClient().isReady();
	}

	@Override
	protected String getRemoteText(String fileName) throws IOException, unlimited.fc.logging.LogException {
		TransferSession currentSession = null;
		try {
			currentSession = connection.getDefaultSession();
			return currentSession.getRemoteText(fileName);
		} finally {
			try {
				currentSession.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void rename(String pathname) throws unlimited.fc.logging.LogException, IOException {
		TransferSession session = null;
		try {
			session = connection.getDefaultSession();
			session.rename(pathname);
		} finally {
			try {
				session.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void makeDirectory(String pathname)
			throws unlimited.fc.logging.LogException, IOException {
		TransferSession current = null;
		try {
			current = connection.getDefaultSession();
			current.makeDirectory(pathname);
		} finally {
			try {
				current.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void moveFile(String fileName, String newName)
			throws unlimited.fc.logging.LogException, IOException {
		TransferSession session = null;
		try {
			session = connection.getDefaultSession();
			session.moveFile(fileName, newName);
		} finally {
			try {
				session.close();
			} catch (Exception e) {
			}
		}

	}

	@Override
	protected int measureSpeed()
			throws java.io.FileNotFoundException, IOException {
		TransferSession session = null;
		try {
			session = connection.getDefaultSession();
			return session.measureSpeed();
		} finally {
			try {
				session.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected int testWriteSpeed(File file, int readLen, int blockSize)
			throws java.io.FileNotFoundException, IOException {

		TransferSession session = null;
		try {
			session = connection.getDefaultSession();
			return session.testWriteSpeed(file, readLen, blockSize);
		} finally {
			try {
				session.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected int getTransferCount()
			throws unlimited.fc.logging.LogException, IOException {
		TransferSession session = null;
		try {
			session = connection.getDefaultSession();
			return session.getTransferCount();
		} finally {
			try {
				session.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected int getMaxFileSize()
			throws unlimited.fc.logging.LogException, IOException {
		TransferSession session = null;
		try {
			session = connection.getDefaultSession();
			return session.getMaxFileSize();
		} finally {
			try {
				session.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected String getKey()
			throws unlimited.fc.logging.LogException {
		TransferSession current = null;
		try {
			current = connection.getDefaultSession();
			return current.getHost();
		} finally {
			try {
				current.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected String[] listNames(String partsKey)
			throws unlimited.fc.logging.LogException, IOException {
		TransferSession current = null;
		try {
			current = connection.getDefaultSession();
			return current.listNames(partsKey);
		} finally {
			try {
				current.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected boolean isValid() throws IOException, unlimited.fc.logging.LogException {
		TransferSession current = null;
		try {
			current = connection.getDefaultSession();
			return current.isReady();
		} finally {
			try {
				current.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected int getDebugLevel() {
		int valueS = 0;
		TransferSession current = null;
		try {
			current = connection.getDefaultSession();
			return current.getDebugLevel();
		} catch (unlimited.fc.logging.LogException e) {
			return valueS;
		} finally {
			try {
				current.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected int getBandwidthLimit()
			throws unlimited.fc.logging.LogException, IOException {
		TransferSession current = null;
		try {
			current = connection.getDefaultSession();
			return current.getBandwidthLimit();
		} finally {
			try {
				current.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void sync()
			throws unlimited.fc.logging.LogException, IOException {
		try {
			connection.getPrimaryClient().checkAlive();
		} catch (Exception e) {
			e.printStackTrace();
			connection.stopWorkers();
			new SessionException.CloseSessionsException(connection.getCurrentClient(), e);
		}
	}

	@Override
	protected void writeFile(File file, String targetName)
			throws unlimited.fc.logging.LogException, IOException {

		TransferSession session = null;
		try {
			session = connection.getDefaultSession();
			session.writeFile(file, targetName);
		} finally {
			try {
				session.close();
			} catch (Exception e) {
			}
		}

	}

	@Override
	protected List<FileEvent> getEvents(long lastTimestamp)
			throws unlimited.fc.logging.LogException, IOException {

		TransferSession current = null;
		try {
			current = connection.getDefaultSession();
			return current.getEvents(lastTimestamp);
		} finally {
			try {
				current.close();
			} catch (Exception e) {
			}
		}

	}

	@Override
	protected void transferPart(String key, int valueI, String valueS)
			throws unlimited.fc.logging.LogException, IOException {

		TransferSession current = null;
		try {
			current = connection.getDefaultSession();
			current.transferPart(key, valueI, valueS);
		} finally {
			try {
				current.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void addEntry(FileEntry first)
			throws Exception {

		TransferSession current = null;
		try {
			current = connection.getDefaultSession();
			current.addEntry(first);
		} finally {
			try {
				current.close();
			} catch (Exception e) {
			}
		}

	}

	@Override
	protected boolean isAllowed() {
		return true;
	}

	@Override
	protected void removeEntry(FileEntry first) throws unlimited.fc.logging.LogException {

		TransferSession current = null;
		try {
			current = connection.getDefaultSession();
			current.removeEntry(first);
		} finally {
			try {
				current.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public static class ForwardingSession extends ConnectTransfer {
		public ForwardingSession(ConnectTransfer session) {
			super(session);
		}

		// Logs in and continues in a new RemoteSession; a failure falls back.
		@Override
		protected void putPair(String username, String password)
				throws unlimited.fc.logging.LogException, IOException {
			try {
				login(username, password);
				new RemoteSession(this);
			} catch (Exception e) {
				new SessionException.FallbackException(this, e);
			}
		}

		@Override
		public void accept(TransferVisitor u) {
			u.visit(this);
		}

		private void login(String userName, String password)
				throws unlimited.fc.logging.LogException, IOException {
			connection.getDefaultClient().login(userName, password);

		}
	}

}
