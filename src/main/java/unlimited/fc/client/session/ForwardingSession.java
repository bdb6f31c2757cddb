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
	
	private TransferSession delegate;
		
    public ForwardingSession(TransferSession s) {
    	delegate = s;
    	
	}
    
    @Override
    public boolean verifyTransfer() throws IOException, LogException{
    	return delegate.verifyTransfer();
    }
    @Override
    public FileOp getFileOp() {
    	return delegate.getFileOp();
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
	public int getBlockSize() {
		return delegate.getBlockSize();
	}
	@Override
	public int getUnitSize() {
		return delegate.getUnitSize();
	}
	@Override
	public int getNumEncoders() {
		return delegate.getNumEncoders();
	}
	@Override
	public int getNumDecoders() {
		return delegate.getNumDecoders();
	}
	@Override
	public int getBandwidth() {
		return delegate.getBandwidth();
	}
	@Override
	public int getStartRate() {
		return delegate.getStartRate();
	}
	@Override
	public int getMinRate() {
		return delegate.getMinRate();
	}
	@Override
	public int getMaxRate() {
		return delegate.getMaxRate();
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
	public String getHost() {
		return delegate.getHost();
	}
	@Override
	public int getRetryInterval() {
		return delegate.getRetryInterval();
	}
	@Override
	public int getSocketBufferSize() {
		return delegate.getSocketBufferSize();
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
	public int getCongestionControl() {
		return delegate.getCongestionControl();
	}
	@Override
	public boolean isEncrypted() {
		return delegate.isEncrypted();
	}
	@Override
	public boolean isIncremental() {
		return delegate.isIncremental();
	}
	@Override
	public boolean isVerifyEnabled() {
		return delegate.isVerifyEnabled();
	}
	@Override
	public boolean isActive() {
		return delegate.isActive();
	}
	@Override
	public boolean isLoggingEnabled() {
		return delegate.isLoggingEnabled();
	}
	@Override
	public boolean isPreservePermissions() {
		return delegate.isPreservePermissions();
	}
	@Override
	public String getAccountName() {
		return delegate.getAccountName();
	}
	@Override
	public boolean isPreserveTimestamps() {
		return delegate.isPreserveTimestamps();
	}
	@Override
	public String getSessionId() {
		return delegate.getSessionId();
	}
	@Override
	public FileLogger getLogger() {
		return delegate.getLogger();
	}
	@Override
	public int getAggression() {
		return delegate.getAggression();
	}
	@Override
	public int getPriority() {
		return delegate.getPriority();
	}
	@Override
	public boolean isDeleteAfterTransfer() {
		return delegate.isDeleteAfterTransfer();
	}
	@Override
	public boolean isOverwriteEnabled() {
		return delegate.isOverwriteEnabled();
	}
	@Override
	public int getStatus() {
		return delegate.getStatus();
	}
	@Override
	public int getState() {
		return delegate.getState();
	}
	@Override
	public int getErrorCode() {
		return delegate.getErrorCode();
	}
	@Override
	public int getMode() {
		return delegate.getMode();
	}
	@Override
	public boolean isUseTempNames() {
		return delegate.isUseTempNames();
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
	public boolean isPassive() {
		return delegate.isPassive();
	}
	@Override
	public int getCurrentIndex() {
		return delegate.getCurrentIndex();
	}
	@Override
	public int getThreadCount() {
		return delegate.getThreadCount();
	}
	@Override
	public int getProgress() {
		return delegate.getProgress();
	}
	@Override
	public String getLocalDirectory() {
		return delegate.getLocalDirectory();
	}
	@Override
	public String getRemoteDirectory() {
		return delegate.getRemoteDirectory();
	}
	@Override
	public boolean isRetryEnabled() {
		return delegate.isRetryEnabled();
	}
	@Override
	public boolean isConnected() {
		return delegate.isConnected();
	}
	@Override
	public int getVersion() {
		return delegate.getVersion();
	}
	@Override
	public String getStatusMessage() {
		return delegate.getStatusMessage();
	}
	@Override
	public int getRtt() {
		return delegate.getRtt();
	}
	@Override
	public long getBytesTransferred() {
		return delegate.getBytesTransferred();
	}
	@Override
	public boolean isCancelled() {
		return delegate.isCancelled();
	}
	@Override
	public long getTotalBytes() {
		return delegate.getTotalBytes();
	}
	@Override
	public boolean isPaused() {
		return delegate.isPaused();
	}
	@Override
	public int getPacketLoss() {
		return delegate.getPacketLoss();
	}
	@Override
	public boolean isDone() {
		return delegate.isDone();
	}
	@Override
	public int getQueueSize() {
		return delegate.getQueueSize();
	}
	@Override
	public int getMaxQueueSize() {
		return delegate.getMaxQueueSize();
	}
	@Override
	public int getWindowSize() {
		return delegate.getWindowSize();
	}
	@Override
	public int getReadBufferSize() {
		return delegate.getReadBufferSize();
	}
	@Override
	public String getErrorMessage() {
		return delegate.getErrorMessage();
	}
	@Override
	public String getCharset() {
		return delegate.getCharset();
	}
	@Override
	public ConnectionContext getConnectionContext() {
		return delegate.getConnectionContext();
	}
	@Override
	public int getWriteBufferSize() {
		return delegate.getWriteBufferSize();
	}
	@Override
	public boolean confirmTransfer() throws IOException, LogException{
		return delegate.confirmTransfer();
	}
	@Override
	public void beginFileTransfer(String path, String filenamePreTransfer, int transferMode, long fileSize, long expectedTransferOffset, int transferIndex, int entryIndex, int definedEntryCount, int options) throws IOException, LogException, NoSuchAlgorithmException, LogException, IOException{
		delegate.beginFileTransfer(path, filenamePreTransfer, transferMode, fileSize, expectedTransferOffset, transferIndex, entryIndex, definedEntryCount, options);
	}
}
