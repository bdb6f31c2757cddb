/*
 * Adds an idle timer and a keep-alive flag to LockedSession so the inherited liveness check runs
 * only after more than a minute without activity and only while keep-alive is off. Every upload,
 * download and transfer overload calls setKeepAlive(true) before delegating, so once any transfer
 * starts, checkAlive does nothing until setKeepAlive(false) is called. The busy box is both the
 * monitor for the shared state and a flag letting one thread at a time run the check or reconnect.
 */
package unlimited.fc.client.session;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.Vector;

import unlimited.core.util.ObjectUtil;
import unlimited.fc.client.transfer2.FileEntry;
import unlimited.fc.client.transfer2.FileListData;
import unlimited.fc.client.transfer2.TransferClient;
import unlimited.fc.client.transfer2.TransferModel;
import unlimited.fc.logging.LogException;

public class TimedSession extends LockedSession{

	/**
	 * Serves as the lock for lastActivity, keepAlive and itself, and as the flag meaning a check
	 * is running; it is never reassigned, so every synchronized block uses the same monitor.
	 */
	private ObjectUtil.Box<Boolean> busy = new ObjectUtil.Box<Boolean>(false);
	/**
	 * Starts at construction time, so a new session is not idle until more than 60000 ms have
	 * passed.
	 */
	private long lastActivity = System.currentTimeMillis();
	private boolean keepAlive = false;

	@Override
	public TransferModel download(String string) throws IOException, LogException {
		// Set before delegating so any later checkAlive returns at once; the flag is not cleared
		// when the transfer returns.
		setKeepAlive(true);
		return super.download(string);
	}

	@Override
	public TransferModel download(String chosenPath, String saveLocation) throws LogException, IOException {
		setKeepAlive(true);
		return super.download(chosenPath, saveLocation);
	}

	@Override
	public TransferModel download(Vector fileTargets) throws IOException, LogException {
		setKeepAlive(true);
		return super.download(fileTargets);
	}

	@Override
	public TransferModel upload(FileListData fileListData) throws IOException, LogException {
		setKeepAlive(true);
		return super.upload(fileListData);
	}

	@Override
	public TransferModel upload(FileListData fileListData, String s) throws IOException, LogException {
		setKeepAlive(true);
		return super.upload(fileListData, s);
	}

	@Override
	public TransferModel upload(FileListData fileListData, String s, String s1, boolean b) throws LogException, IOException {
		setKeepAlive(true);
		return super.upload(fileListData, s, s1, b);
	}

	@Override
	public TransferModel upload(FileListData fileListData, String s, String s1) throws IOException, LogException {
		setKeepAlive(true);
		return super.upload(fileListData, s, s1);
	}

	@Override
	public TransferModel download(Vector fileEntries,  String location) throws IOException, LogException {
		setKeepAlive(true);
		return super.download(fileEntries, location);
	}

	@Override
	public TransferModel download(Vector fileEntries, String activeDirectory, String saveLocation) throws IOException, LogException {
		setKeepAlive(true);
		return super.download(fileEntries, activeDirectory, saveLocation);
	}

	@Override
	public TransferModel upload(Vector fileEntries, String activeDirectory, String saveLocation, boolean batchDownloadCompatible) throws IOException, LogException {
		setKeepAlive(true);
		return super.upload(fileEntries, activeDirectory, saveLocation, batchDownloadCompatible);
	}

	@Override
	public TransferModel upload(FileEntry fe, String activeDirectory, String saveLocation) throws LogException, IOException {
		setKeepAlive(true);
		return super.upload(fe, activeDirectory, saveLocation);
	}

	@Override
	public TransferModel downloadRemote(String chosenPath, String saveName) throws LogException, IOException {
		setKeepAlive(true);
		return super.downloadRemote(chosenPath, saveName);
	}

	@Override
	public TransferModel upload(String chosenPath, String saveTo, String directoryName) throws LogException, IOException {
		setKeepAlive(true);
		return super.upload(chosenPath, saveTo, directoryName);
	}

	@Override
	public TransferModel upload(String chosenPath) throws IOException, LogException {
		setKeepAlive(true);
		return super.upload(chosenPath);
	}

	@Override
	public TransferModel upload(File singleFile) throws IOException, LogException {
		setKeepAlive(true);
		return super.upload(singleFile);
	}

	@Override
	public TransferModel uploadFile(File singleFile, String target) throws LogException, IOException {
		setKeepAlive(true);
		return super.uploadFile(singleFile, target);
	}

	@Override
	public TransferModel download(File singleFile, String target, String directoryName) throws LogException, IOException {
		setKeepAlive(true);
		return super.download(singleFile, target, directoryName);
	}

	@Override
	public TransferModel upload(File singleFile, String triggerTag) throws LogException, IOException {
		setKeepAlive(true);
		return super.upload(singleFile, triggerTag);
	}

	@Override
	public TransferModel upload(File singleFile, String triggerTag, String path) throws LogException, IOException {
		setKeepAlive(true);
		return super.upload(singleFile, triggerTag, path);
	}

	@Override
	public TransferModel upload(Vector fileTargets) throws IOException, LogException {
		setKeepAlive(true);
		return super.upload(fileTargets);
	}

	@Override
	public TransferModel upload(Vector fileTargets, String path) throws IOException, LogException {
		setKeepAlive(true);
		return super.upload(fileTargets, path);
	}

	@Override
	public TransferModel upload(Vector fileTargets, String path, String triggerTag) throws IOException, LogException {
		setKeepAlive(true);
		return super.upload(fileTargets, path, triggerTag);
	}

	@Override
	public TransferModel uploadList(List fileTargets, String target, String activeDirectory) throws IOException, LogException {
		setKeepAlive(true);
		return super.uploadList(fileTargets, target, activeDirectory);
	}

	@Override
	public TransferModel uploadList(List fileTargets, String target, String activeDirectory, boolean calculateMD5Hash) throws IOException, LogException {
		setKeepAlive(true);
		return super.uploadList(fileTargets, target, activeDirectory, calculateMD5Hash);
	}
	
	@Override
	public TransferModel transfer(TransferClient sourceSession, String sourcePath, String targetPath) throws LogException, IOException, Exception {
		// Same keep-alive step as the other transfer methods; the declared Exception from the
		// parent transfer passes through.
		setKeepAlive(true);
		return super.transfer(sourceSession, sourcePath, targetPath);
	}
	@Override
	public TransferModel transfer(TransferClient sourceSession, List<String> sourcePaths, List<String> targetPaths) throws LogException, IOException, Exception {
		setKeepAlive(true);
		return super.transfer(sourceSession, sourcePaths, targetPaths);
	}

	public TimedSession(Socket socket) {
		super(socket);
	}

	public TimedSession(Socket sock, String password) {
		super(sock, password);
	}

	public TimedSession(String IP, int port) {
		super(IP, port);
	}

	public TimedSession(String IP) {
		super(IP);
	}
	
	@Override
	public void login(String loginName, String password) throws LogException, IOException {
		super.login(loginName, password);
		// Reads one more server response after the inherited login and any directory change it
		// made, and discards it.
		readResponse();
	}
	/** Only runs the check when the session is not kept alive and has been idle for over a minute. */
	@Override 
	public void checkAlive() throws LogException, IOException {
		// Fast path without the lock: a kept-alive session, or one active within the last 60000
		// ms, returns at once.
		if(keepAlive || ! (isIdleTooLong())) {
			return;
		}
		synchronized (busy) {
			// Checked again under the lock because another thread may have started a check, set
			// keep-alive or touched the session since the fast path. Example: idle 61000 ms, busy
			// and keep-alive false, this thread sets busy and resets the timer; a second caller
			// then sees about 0 ms idle and returns.
			if(busy.getValue() || keepAlive ||  ! (isIdleTooLong())) {
				return;
			}else {
				touch();
				busy.setValue(true);
			}
			touch();
		}
		try {
			// Runs outside the lock so touch and setKeepAlive are not held up during the inherited
			// check; retrieve sees busy true meanwhile and returns its input.
			super.checkAlive();
		} finally {
			// Cleared in finally so a failing check does not leave busy true, which would make
			// every later check and retrieve skip their work.
			synchronized (busy) {
				busy.setValue(false);
			}
		}
	}

	public void setKeepAlive(boolean value) {
		synchronized (busy) {
			// Also resets the idle timer, so turning keep-alive off still waits another full
			// minute before a check can run.
			touch();
			keepAlive = value;
		}
	}
	
	private boolean isIdleTooLong() {
		// Strictly greater than 60000 ms, so an idle time of exactly 60000 ms does not yet count.
		return ((System.currentTimeMillis() - lastActivity)  > 60000);
	}

	public void touch() {
		synchronized (busy) {
			lastActivity = System.currentTimeMillis();
		}
	}

	/**This will only return the specified string if you are busy or if the call generates an exception*/
	public String retrieve(String input) {
		// Stays the input when busy is true or when a LogException or IOException is caught part
		// way through.
		String result = input;
		// The lock is held for the whole reconnect, so touch, setKeepAlive and checkAlive past its
		// fast path wait until the reply is read.
		synchronized (busy) {
			if( !busy.getValue()) {
				try{
					logout();
					connect();
					// Goes through this class's login, which also reads one extra response before
					// the command is sent.
					login(getUserName(), getPassword());
					sendCommand(input);
					result = readResponse();
					touch();
				}catch(LogException le) {
					// Errors are only printed; exception types other than these two are not caught
					// and leave the method.
					le.printStackTrace();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		return result;
	}

}
