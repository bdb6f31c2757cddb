/*
 * Wraps a TransferSession and answers each overridden query by calling the same method on that
 * wrapped session, so the listener, logger, settings and connection state all come from it. Only
 * the methods overridden here reach the wrapped session; any other NullClient method keeps
 * NullClient's behavior. The session is given once to the constructor and never replaced.
 */
package unlimited.fc.client.session;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import unlimited.core.util.state.ConnectionContext;
import unlimited.fc.client.transfer2.FileOp;
import unlimited.fc.client.transfer2.TransferSession;
import unlimited.fc.logging.FileLogger;
import unlimited.fc.logging.LogException;

/** Passes every call on to the wrapped session. */
public class ForwardingSession extends NullClient{
	
	/**
	 * Set only by the constructor; a null value makes every overridden call fail with
	 * NullPointerException.
	 */
	private TransferSession delegate;
		
    /**
     * Keeps a reference to the given session rather than a copy, so later changes to that session
     * show through every getter.
     */
    public ForwardingSession(TransferSession s) {
    	delegate = s;
    	
	}
    
    @Override
    public FileOp getListener() {
    	return delegate.getListener();
    }
	@Override
	public boolean isAutoResume() {
		return delegate.isAutoResume();
	}
    @Override
    public String getUploadDirectory() {
    	return delegate.getUploadDirectory();
    }
	@Override
	public boolean isCompressionEnabled() {
		return delegate.isCompressionEnabled();
	}
	@Override
	public int getBandwidthLimit() throws LogException, IOException {
		return delegate.getBandwidthLimit();
	}
	@Override
	public int getRateLimit() {
		return delegate.getRateLimit();
	}
	@Override
	public int getPort() {
		return delegate.getPort();
	}
	@Override
	public boolean isStarted() {
		return delegate.isStarted();
	}
	@Override
	public int getTimeout() {
		return delegate.getTimeout();
	}
	@Override
	public int getRetryCount() {
		return delegate.getRetryCount();
	}
	@Override
	public String getHost() throws LogException {
		return delegate.getHost();
	}
	@Override
	public int getRetryDelay() {
		return delegate.getRetryDelay();
	}
	@Override
	public int getBufferSize() {
		return delegate.getBufferSize();
	}
	@Override
	public int getPacketSize() {
		return delegate.getPacketSize();
	}
	@Override
	public int getCompressionLevel() {
		return delegate.getCompressionLevel();
	}
	@Override
	public boolean isChecksumEnabled() {
		return delegate.isChecksumEnabled();
	}
	@Override
	public boolean isLogEnabled() {
		return delegate.isLogEnabled();
	}
	@Override
	public String getUserName() {
		return delegate.getUserName();
	}
	@Override
	public FileLogger getLogger() {
		return delegate.getLogger();
	}
	@Override
	public int getConnectionStatus() {
		return delegate.getConnectionStatus();
	}
	@Override
	public int getFileCount() {
		return delegate.getFileCount();
	}
	@Override
	public boolean isSecure() {
		return delegate.isSecure();
	}
	@Override
	public int getMaxThreads() {
		return delegate.getMaxThreads();
	}
	@Override
	public String getLocalDirectory() {
		return delegate.getLocalDirectory();
	}
	@Override
	public String getServerPath() throws LogException, IOException {
		return delegate.getServerPath();
	}
	@Override
	public boolean isConnected() {
		return delegate.isConnected();
	}
	@Override
	public boolean isPaused() {
		return delegate.isPaused();
	}
	@Override
	public boolean isFinished() {
		return delegate.isFinished();
	}
	@Override
	public int getReceiveBufferSize() {
		return delegate.getReceiveBufferSize();
	}
	@Override
	public String getEncoding() {
		return delegate.getEncoding();
	}
	@Override
	public ConnectionContext getConnectionContext() {
		return delegate.getConnectionContext();
	}
	@Override
	public int getSendBufferSize() {
		return delegate.getSendBufferSize();
	}
	@Override
	public void setTransferSettings(String path, String filenamePreTransfer, int transferMode, long fileSize, long expectedTransferOffset, int transferIndex, int entryIndex, int definedEntryCount, int options) throws IOException, LogException, NoSuchAlgorithmException, LogException, IOException{
		delegate.setTransferSettings(path, filenamePreTransfer, transferMode, fileSize, expectedTransferOffset, transferIndex, entryIndex, definedEntryCount, options);
	}
}
