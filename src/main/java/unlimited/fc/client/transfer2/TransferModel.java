package unlimited.fc.client.transfer2;

import java.util.List;
import java.util.Observable;

/**
 * The progress and result of one transfer job (AbstractTransfer) or of a
 * group of them (CompositeTransfer), observable by a user interface.
 */
public abstract class TransferModel extends Observable {

    public abstract List<String> getFiles();

    public abstract List<String> getErrors();

    public abstract List<Integer> getIndexes();

    public abstract List<String> getNames();

    public abstract void refresh();

    public abstract int getConnections();

    public abstract int getThreads();

    public abstract String getStatusText();

    public abstract long getBytesSent();

    public abstract long getElapsedTime();

    public abstract long getTotalSize();

    public abstract long getRemainingBytes();

    public abstract int getFileCount();

    public abstract int getDirCount();

    public abstract int getErrorCount();

    public abstract int getDoneCount();

    public abstract double getRate();

    public abstract int getPercent();

    public abstract int getMode();

    public abstract double getAverageRate();

    public abstract double getProgress();

    public abstract long getStartTime();

    public abstract long getEndTime();

    public abstract String getStatus();

    public abstract String getSource();

    public abstract UdpTransferMetrics getClient();

    public abstract long getTimeLeft();

    public abstract String getDestination();

    public abstract String getLabel();

    public abstract String getMessage();

    public abstract boolean readOnly();

    public abstract boolean hidden();

    public abstract boolean verbose();

    public abstract boolean secure();

    public abstract String getPath();

    public abstract String getHost();

    public abstract int getPort();

    public abstract String getUser();

    public abstract long getFreeSpace();

    public abstract int getSkippedCount();

    public abstract boolean isVerified();

    public abstract int getRetries();

    public abstract long getBytesTotal();

    public abstract long getBytesDone();

    public abstract double getRatio();

    public abstract int getTimeout();

    public abstract long getMaxSpeed();

    public abstract int getWarningCount();

    public abstract String getLocalPath();

    public abstract String getPassword();
}
