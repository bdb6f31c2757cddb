/*
 * Holds the shared string and index constants that transfer records use for protocols, directions,
 * statuses and placeholders, leaving column setup and fields to subclasses.
 */
package unlimited.fc.report;

/**
 * Record transfers in CSV.
 */
public abstract class TransferReport extends ReportRecord {
    public static final String LOCAL_SERVER = "LOCALSERVER";
    public static final int NO_INDEX = -1;
    public static final String UNSET_SID = "UnsetSID";
    /**
     * ReportRecord's ID getters return this text whenever the stored ID is null or the literal
     * string NULL.
     */
    public static final String NO_AGENT_ID = "No Agent ID Assigned";
    public static final String UNKNOWN_FILE = "Unknown File";
    public static final String PROTOCOL_UDP = "UDP";
    public static final String PROTOCOL_FTP = "FTP";
    public static final String PROTOCOL_HTTP = "HTTP";
    public static final String TYPE_UPLOAD = "UPLOAD";
    public static final String TYPE_DOWNLOAD = "DOWNLOAD";
    public static final String TYPE_UPLOAD_RESUME = "UPLOAD_RESUME";
    public static final String TYPE_DOWNLOAD_RESUME = "DOWNLOAD_RESUME";
    public static final String STATUS_SUCCESS = "SUCCESS";
    public static final String STATUS_CANCELLED = "CANCELLED";
    public static final String STATUS_ERROR = "ERROR";

    public static final String PROTOCOL_SFTP = "SFTP";
    
}
