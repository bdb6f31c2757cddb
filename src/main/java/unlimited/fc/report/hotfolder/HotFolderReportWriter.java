/*
 * Keeps one shared CSV writer for hot folder reports and replaces it when asked for a different
 * path; main writes a single sample upload record and then closes the writer.
 */
package unlimited.fc.report.hotfolder;

import unlimited.fc.report.CsvReportWriter;
import unlimited.fc.report.ReportException;
import unlimited.fc.report.TransferReport;

public class HotFolderReportWriter extends CsvReportWriter {
    static HotFolderReportWriter instance = null;

    private HotFolderReportWriter(String reportPath) throws ReportException {
        super(reportPath);
    }

    public static HotFolderReportWriter getInstance(String csvLocation) throws ReportException {
        // Asking for a different path closes the current writer, which sets its stop flag, before
        // a new one is built for that path.
        if (null == instance || (!csvLocation.equals(instance.getReportPath()))) {
            if (null != instance) {
                instance.close();
                instance = null;
            }
            instance = new HotFolderReportWriter(csvLocation);
        }
        return instance;
    }

    /**
     * Throws instead of creating a writer when none exists yet, so callers without a path rely on
     * an earlier getInstance call.
     */
    public static HotFolderReportWriter getInitializedInstance() throws ReportException {
        if (null == instance)
            throw new ReportException("Report Writer not yet initialized, use getInstance(String csvLocation) to initialize");
        return instance;
    }

    public static void main(String[] args) throws ReportException {

        HotFolderReportWriter instance = HotFolderReportWriter.getInstance(args.length > 0 ? args[0] : "c:/temp/test.csv");
        String address = "203.0.113.2";

        HotFolderDataReport report = new HotFolderDataReport("Hot Folder", "localID", address, TransferReport.PROTOCOL_UDP, TransferReport.TYPE_UPLOAD, 112358, "sessionId", 123456L, "serverID", address, "c:/path/filename.zip", "luser");

        instance.write(report);
        instance.close();
    }
}
