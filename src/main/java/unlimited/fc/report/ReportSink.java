package unlimited.fc.report;

/**
 * Denote a target for report records.
 */
public interface ReportSink {
    /**
     * Process a record.
     * @param record The record to process.
     * @throws ReportException
     */
    public abstract void write(ReportRecord record) throws ReportException;

    /**
     * Clean-up that may be required once no further records will be added.
     * @throws ReportException
     */
    public abstract void close() throws ReportException;
}
