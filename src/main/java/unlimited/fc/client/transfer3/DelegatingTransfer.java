package unlimited.fc.client.transfer3;

import java.io.IOException;
import java.util.Observer;

import unlimited.fc.client.transfer2.TransferSession;
import unlimited.core.util.state.ConnectionContext;
import unlimited.fc.client.transfer2.FileSelectionFilter;
import unlimited.fc.client.transfer2.FileOp;
import unlimited.fc.client.session.NullClient;
import unlimited.fc.client.session.TimedSession;
import unlimited.fc.logging.FileLogger;
import unlimited.fc.logging.LogException;

/**
 * Acts as a proxy for the connection's default client. Queries the client details dynamically.
 * Falls back to a null client when none is available.
 */
public class DelegatingTransfer extends ClientState {
    protected DelegatingTransfer(ClientState stateMachine) {
        super(stateMachine);
    }

    @Override
    protected void sync() throws LogException, IOException {
    }

    protected DelegatingTransfer(ClientState stateMachine, Throwable ex) {
        super(stateMachine, ex);
    }

    @Override
    protected boolean isUseProxy() {
        return session().isUseProxy();
    }

    private TransferSession session() {
        TransferSession currentSession = null;
        try {
            currentSession = connection.getDefaultClient();
        } catch (Exception ignored) {

        } finally {
            if (currentSession == null) {
                currentSession = new NullClient() {
                    @Override
                    public String getServerName() {
                        return "NULL";
                    }
                };
            }
        }
        return currentSession;
    }

    @Override
    protected Observer getObserver() {
        return session().getObserver();
    }

    @Override
    protected FileOp getListener() {
        return session().getListener();
    }

    @Override
    protected String getUploadDirectory() {
        return session().getUploadDirectory();
    }

    @Override
    protected int getPort() {
        return session().getPort();
    }

    @Override
    protected int getTimeout() {
        return session().getTimeout();
    }

    @Override
    protected int getMaxAttempts() {
        return session().getMaxAttempts();
    }

    @Override
    protected int getReconnectCount() {
        return session().getReconnectCount();
    }

    @Override
    protected int getRetryCount() {
        return session().getRetryCount();
    }

    @Override
    protected int getSocketTimeout() {
        return session().getSocketTimeout();
    }

    @Override
    protected int getSendBufferSize() {
        return session().getSendBufferSize();
    }

    @Override
    protected int getReceiveBufferSize() {
        return session().getReceiveBufferSize();
    }

    @Override
    protected int getLocalPort() {
        return session().getLocalPort();
    }

    @Override
    protected boolean isStarted() {
        return session().isStarted();
    }

    @Override
    protected int getLinkSpeed() {
        return session().getLinkSpeed();
    }

    @Override
    protected int getDataPort() {
        return session().getDataPort();
    }

    @Override
    protected void disconnect() throws LogException, IOException {
        super.disconnect();
    }

    @Override
    protected void clearCache() throws LogException, IOException {
        super.clearCache();
    }

    @Override
    protected void resume() throws LogException, IOException {
        super.resume();
    }

    @Override
    protected String getHostName() {
        return session().getHostName();
    }

    @Override
    protected int getSessionTimeout() {
        return session().getSessionTimeout();
    }

    @Override
    protected int getDebugLevel() {
        return session().getDebugLevel();
    }

    @Override
    protected int getRateLimit() {
        return session().getRateLimit();
    }

    @Override
    protected int getPacketSize() {
        return session().getPacketSize();
    }

    @Override
    protected boolean isAutoResume() {
        return session().isAutoResume();
    }

    @Override
    protected boolean isCompressed() {
        return session().isCompressed();
    }

    @Override
    protected boolean isVerbose() {
        return session().isVerbose();
    }

    @Override
    protected boolean isQuiet() {
        return session().isQuiet();
    }

    @Override
    protected boolean isSecure() {
        return session().isSecure();
    }

    @Override
    protected String getUserName() {
        return session().getUserName();
    }

    @Override
    protected String getPassword() {
        return session().getPassword();
    }

    @Override
    protected boolean isLogEnabled() {
        return session().isLogEnabled();
    }

    @Override
    protected String getLocalPath() {
        return session().getLocalPath();
    }

    @Override
    protected FileLogger getLogger() {
        return session().getLogger();
    }

    @Override
    protected int getMaxThreads() {
        return session().getMaxThreads();
    }

    @Override
    protected int getIdleTimeout() {
        return session().getIdleTimeout();
    }

    @Override
    protected boolean isRateLimited() {
        return session().isRateLimited();
    }

    @Override
    protected boolean isResumeEnabled() {
        return session().isResumeEnabled();
    }

    @Override
    protected int getPort2() {
        return session().getPort2();
    }

    @Override
    protected int getConnectionStatus() {
        return session().getConnectionStatus();
    }

    @Override
    protected boolean isMultiThreaded() {
        return session().isMultiThreaded();
    }

    @Override
    protected int getBufferSize() {
        return session().getBufferSize();
    }

    @Override
    protected int getDataTimeout() {
        return session().getDataTimeout();
    }

    @Override
    protected int getServerPort() {
        return session().getServerPort();
    }

    @Override
    protected String getServletUrl() {
        return session().getServletUrl();
    }

    @Override
    protected String getRemotePathSeparator() {
        return session().getRemotePathSeparator();
    }

    @Override
    protected boolean isCompressionEnabled() {
        return session().isCompressionEnabled();
    }

    @Override
    protected boolean isKeepAlive() {
        return session().isKeepAlive();
    }

    @Override
    protected int getCode() {
        return session().getPortValue();
    }

    @Override
    protected String getName() {
        return session().getServerAddress();
    }

    @Override
    protected int getTimeoutValue() {
        return session().getTimeoutValue();
    }

    @Override
    protected int[] getDataStreamPorts() {
        return session().getDataStreamPorts();
    }

    @Override
    protected int getLogLevel() {
        return session().getLogLevel();
    }

    @Override
    protected String getServerVersion() {
        return session().getServerVersion();
    }

    @Override
    protected boolean isOpen() {
        return false;
    }

    @Override
    protected boolean isValid() throws IOException, LogException {
        return session().isSupportedServer();
    }

    @Override
    protected boolean supportsTcp() throws IOException, LogException {
        return session().supportsTcp();
    }

    @Override
    protected int getMaxBufferSize() {
        return session().getMaxBufferSize();
    }

    @Override
    protected long getTimeRemaining() {
        return session().getTimeRemaining();
    }

    @Override
    protected boolean isChecksumEnabled() {
        return session().isChecksumEnabled();
    }

    @Override
    protected boolean isDataStreamEnabled() {
        return session().isDataStreamEnabled();
    }

    @Override
    protected int getPacketSizeValue() {
        return session().getPacketSizeValue();
    }

    @Override
    protected int getStreamCount() {
        return session().getStreamCount();
    }

    @Override
    protected void flushLogs() throws LogException, IOException {
        super.flushLogs();
    }

    @Override
    protected int getCompressionLevel() {
        return session().getCompressionLevel();
    }

    @Override
    protected boolean isBusy() {
        return true;
    }

    @Override
    protected FileSelectionFilter getNetworkSettings() {
        return session().getNetworkSettings();
    }

    @Override
    protected TimedSession getDetail() {
        return connection.getPrimaryClient();
    }

    @Override
    protected int getFileCount() {
        return session().getFileCount();
    }

    @Override
    protected int getRetryDelay() {
        return session().getRetryDelay();
    }

    @Override
    protected String getLocalDirectory() {
        return session().getLocalDirectory();
    }

    @Override
    protected String getServerName() {
        String value = "NULL";
        try {
            value = session().getServerName();
        } catch (Exception ignored) {
        }
        return value;
    }

    @Override
    protected ConnectionContext getConnectionContext() {
        return session().getConnectionContext();
    }

    @Override
    protected int getMaxConnections() {
        return session().getMaxConnections();
    }

    @Override
    protected String getEncoding() {
        return session().getEncoding();
    }

    @Override
    protected boolean isDetailValid() {
        return session().isRunning();
    }

    @Override
    protected String getRemoteHost() {
        return session().getRemoteHost();
    }

    @Override
    protected int getDefaultTimeout() {
        return session().getDefaultTimeout();
    }

    @Override
    protected boolean isSkipExisting() {
        return session().isSkipExisting();
    }

    @Override
    protected boolean isTransferActive() {
        return session().isTransferActive();
    }
}
