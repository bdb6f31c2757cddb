package unlimited.fc.report;

/**
 * Denote an exception that happens with records or reports.
 */
public class ReportException extends Exception {
    /**
     * Allocate.
     */
    public ReportException() {
        super();
    }

    /**
     * Allocate.
     * @param message Description of the error.
     */
    public ReportException(String message) {
        super(message);
    }

    /**
     * Allocate.
     * @param t The exception that triggered this one.
     */
    public ReportException(Throwable t) {
        // Keeps the cause's stack trace. CsvReportWriter wraps I/O and reflection failures this
        // way.
        super(t);
    }
}
