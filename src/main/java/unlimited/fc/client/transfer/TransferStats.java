package unlimited.fc.client.transfer;

/**
 * This interface groups all information that you might want to present to the
 * user about status of your file transfer.
 */
public interface TransferStats {

    /**
     * A read-only view; no method here changes the transfer.
     */
    public int getErrorCount();

    public double getProgress();

    public int getSpeed();

    public long getTotalBytes();

    public long getBytesDone();

    public long getStartTime();

    public boolean isFinished();

    public boolean isCancelled();

    public boolean isFailed();

    public boolean isRunning();
}
