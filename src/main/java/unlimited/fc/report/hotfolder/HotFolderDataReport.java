package unlimited.fc.report.hotfolder;

import java.text.ParseException;
import java.util.Date;

import unlimited.fc.report.ReportDate;
import unlimited.fc.report.TransferReport;

/**
 * Keep track about details of hot folder transfers. The attributes of this class match directly to a column in the resulting csv file that will get generated.
 */
public class HotFolderDataReport extends TransferReport {
    /**
     * Denote the protocol of the transfer.
     */
    private String transferType;
    /**
     * Starts null. getSourceId() and the other direction-based getters call equals() on it, so it
     * must be set first.
     */
    private String transferDirection;
    private int transferId = NO_INDEX;
    private String sessionId = UNSET_SID;
    /**
     * A record counts as ERROR until a status is set.
     */
    private String transferStatus = STATUS_ERROR;
    private long fileSize = 0;
    private long fileSizeTransferred = 0;
    private Date startTime = null;
    private Date stopTime = null;
    private double averageRate = 0.0;
    private double peakRate = 0.0;
    private double effectiveRate = 0.0;
    private double packetLoss = 0.0;
    private String hotFolderName = "";
    /**
     * The getter is getUsername(), so the bean property is "username", matching the column map.
     */
    private String Username = "";
    private String location = "";
    private String remoteLocation = "";
    private String fileName = UNKNOWN_FILE;

    /**
     * Start and stop share one Date, so the duration is 0 until either is set. The setters replace
     * the reference rather than change the Date.
     */
    public HotFolderDataReport() {
        initColumns();
        creationTime = System.currentTimeMillis();
        startTime = new Date(creationTime);
        stopTime = startTime;
    }

    @Override
    protected void initColumns() {
        // creationTime must stay first: CsvReportWriter.purge() parses column 0 as the row's
        // timestamp. Property names must match getter names (localId → getLocalId). There is no
        // getRemoteHost(), so "Remote Host" is written empty. Source, destination and duration
        // getters have no column and are not written.
        columnMap = new String[][]{
                {"creationTime", "TimeStamp"},
                {"hotFolderName", "HotFolder"},
                {"transferType", "Transfer Type"},
                {"transferDirection", "Direction"},
                {"localId", "Local ID"},
                {"location", "Location"},
                {"remoteId", "Remote ID"},
                {"remoteLocation", "Remote Location"},
                {"sessionId", "Session ID"},
                {"transferId", "Transfer ID"},
                {"transferStatus", "Status"},
                {"fileSize", "File Size"},
                {"fileSizeTransferred", "Data Transferred"},
                {"startTime", "Transfer Start time"},
                {"stopTime", "Transfer stop time"},
                {"averageRate", "Average Rate (Kbps)"},
                {"peakRate", "Peak Rate (Kbps)"},
                {"effectiveRate", "Effective Rate (Kbps)"},
                {"packetLoss", "Packet Loss %"},
                {"remoteHost", "Remote Host"},
                {"fileName", "File Path"},
                {"username", "Username"}
        };
    }

    /**
     * Allocate.
     * @param hotFolderName The name of the hot folder.
     * @param localID The local agent's ID in business terms.
     * @param localLocation The local agent's business location.
     * @param protocolUsed The protocol used.
     * @param transfeDirectionType Download or upload.
     * @param transferId The local ID of the transfer.
     * @param sessionID The session between the local and remote agents.
     * @param fileSize The size of the file.
     * @param remoteID The remote agent's ID in business terms.
     * @param remoteLocation The remote agent's business location.
     * @param fileNameOrFilePatternName The name of the file, or the file pattern name.
     * @param Username The user with privileges on the remote agent.
     */
    public HotFolderDataReport(String hotFolderName, String localID, String localLocation, String protocolUsed, String transfeDirectionType, int transferId, String sessionID, long fileSize, String remoteID, String remoteLocation, String fileNameOrFilePatternName, String Username) {
        // Runs first so columnMap and the defaults exist before the setters run.
        this();

        this.setHotFolderName(hotFolderName);
        // localID is stored as the agent ID and read back through getLocalId().
        this.setAgentId(localID);
        this.setLocation(localLocation);
        this.setTransferType(protocolUsed);
        this.setTransferDirection(transfeDirectionType);
        this.setTransferId(transferId);
        this.setSessionId(sessionID);
        this.setFileSize(fileSize);
        this.setRemoteAgentId(remoteID);
        this.setRemoteLocation(remoteLocation);
        this.setFileName(fileNameOrFilePatternName);
        this.setUsername(Username);
    }

    /**
     * Get the "average rate" in Kbps.
     * @return The average rate.
     */
    public double getAverageRate() {
        return averageRate;
    }

    /**
     * Get the "effective rate" in Kbps.
     * @return The effective rate.
     */
    public double getEffectiveRate() {
        return effectiveRate;
    }

    /**
     * Get the transfer ID.
     * @return The identifier.
     */
    public int getTransferId() {
        return transferId;
    }

    /**
     * Get the file size.
     * @return The size.
     */
    public long getFileSize() {
        return fileSize;
    }

    /**
     * Get the number of bytes transferred.
     * @return The size.
     */
    public long getFileSizeTransferred() {
        return fileSizeTransferred;
    }

    /**
     * Get the local business ID of the agent reporting the record.
     * @return The local business ID.
     */
    public String getLocalId() {
        // Delegates so that null or "NULL" comes back as NO_AGENT_ID.
        return super.getAgentId();
    }

    /**
     * Get the packet loss, in bytes, or as a percentage.
     * @return The loss.
     */
    public double getPacketLoss() {
        return packetLoss;
    }

    /**
     * Get the name of the file transferred.
     * @return The name of the file.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Get the "peak rate" in Kbps.
     * @return The peak rate.
     */
    public double getPeakRate() {
        return peakRate;
    }

    /**
     * Get the business ID of the source of the transfer.
     * @return The ID.
     */
    public String getSourceId() {
        // Returns the remote ID only when the direction equals TYPE_UPLOAD; otherwise the local
        // ID.
        return getTransferDirection().equals(TYPE_UPLOAD) ? this.getRemoteId() : this.getLocalId();
    }

    /**
     * Get the location of the source of the transfer.
     * @return The locaction.
     */
    public String getSourceLocation() {
        // Returns the local location only when the direction equals TYPE_UPLOAD; otherwise the
        // remote location.
        return getTransferDirection().equals(TYPE_UPLOAD) ? this.getLocation() : this.getRemoteLocation();
    }

    /**
     * Get the remote business ID of the agent reporting the record.
     * @return The remote business ID.
     */
    public String getRemoteId() {
        return super.getRemoteAgentId();
    }

    /**
     * Get the duration of the transfer, in milliseconds.
     * @return The duration, in milliseconds.
     */
    public long getTransferDuration() {
        // In ms, e.g. start 10,000 and stop 12,500 gives 2,500. It is negative if stop is before
        // start.
        return stopTime.getTime() - startTime.getTime();
    }

    /**
     * Get the time when the transfer started.
     * @return The start time.
     */
    public Date getStartTime() {
        // The ReportDate wrapper makes the CSV value use the yyyy/MM/dd HH:mm:ss.SSS pattern. A
        // null start time is reported as the current time.
        return new ReportDate(startTime);
    }

    /**
     * Get the time when the transfer stopped.
     * @return The stop time.
     */
    public Date getStopTime() {
        return new ReportDate(stopTime);
    }

    /**
     * Get the status of the transfer.
     * @return The status.
     * @see TransferReport
     */
    public String getTransferStatus() {
        return transferStatus;
    }

    /**
     * Get the type of transfer in software terms.
     * @return The type.
     * @see TransferReport
     */
    public String getTransferType() {
        return transferType;
    }

    /**
     * Get the business ID of the destination.
     * @return The ID.
     */
    public String getDestinationId() {
        return getTransferDirection().equals(TYPE_UPLOAD) ? this.getLocalId() : this.getRemoteId();
    }

    /**
     * Get the location of the destination.
     * @return The location.
     */
    public String getDestinationLocation() {
        return getTransferDirection().equals(TYPE_UPLOAD) ? this.getRemoteLocation() : this.getLocation();
    }

    /**
     * Get the agent session ID.
     * @return The ID.
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Get the direction of transfer.
     * @return The direction.
     * @see TransferReport
     */
    public String getTransferDirection() {
        return transferDirection;
    }

    /**
     * Get the username of the sender.
     * @return The username.
     */
    public String getUsername() {
        return Username;
    }

    /**
     * Get the hot folder name.
     * @return The name.
     */
    public String getHotFolderName() {
        return hotFolderName;
    }

    /**
     * Set the username of the sender.
     * @param Username The username.
     */
    public void setUsername(String Username) {
        this.Username = Username;
    }

    /**
     * Set the "average rate" in Kbps.
     * @param averageRate The average rate.
     */
    public void setAverageRate(double averageRate) {
        this.averageRate = averageRate;
    }

    /**
     * Set the "average rate" in Kbps.
     * @param averageRate The average rate.
     * @throws NumberFormatException
     */
    public void setAverageRate(String averageRate) throws NumberFormatException {
        // Throws NumberFormatException on bad text, as do the other String setters.
        this.setAverageRate(Double.parseDouble(averageRate));
    }

    /**
     * Set the "effective rate" in Kbps.
     * @param effectiveRate The effective rate.
     */
    public void setEffectiveRate(double effectiveRate) {
        this.effectiveRate = effectiveRate;
    }

    /**
     * Set the "effective rate" in Kbps.
     * @param effectiveRate The effective rate.
     * @throws NumberFormatException
     */
    public void setEffectiveRate(String effectiveRate) throws NumberFormatException {
        this.setEffectiveRate(Double.parseDouble(effectiveRate));
    }

    /**
     * Set the file size.
     * @param fileSize The size.
     */
    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Set the file size.
     * @param fileSize The size.
     * @throws NumberFormatException
     */
    public void setFileSize(String fileSize) throws NumberFormatException {
        this.setFileSize(Long.parseLong(fileSize));
    }

    /**
     * Set the size, so far, of the transmitted file.
     * @param fileSize The size.
     */
    public void setFileSizeTransferred(long fileSize) {
        this.fileSizeTransferred = fileSize;
    }

    /**
     * Set the size, so far, of the transmitted file.
     * @param fileSize The size.
     * @throws NumberFormatException
     */
    public void setFileSizeTransferred(String fileSize) throws NumberFormatException {
        this.setFileSizeTransferred(Long.parseLong(fileSize));
    }

    /**
     * Set the transfer type from the transfer protocol.
     * @param transferType The type.
     */
    public void setTransferType(String transferType) {
        this.transferType = transferType;
    }

    /**
     * Set the packet loss, in bytes or as a percentage.
     * @param packetLoss The packet loss.
     */
    public void setPacketLoss(double packetLoss) {
        this.packetLoss = packetLoss;
    }

    /**
     * Set the packet loss, in bytes or as a percentage.
     * @param packetLoss The packet loss.
     * @throws NumberFormatException
     */
    public void setPacketLoss(String packetLoss) throws NumberFormatException {
        this.setPacketLoss(Double.parseDouble(packetLoss));
    }

    /**
     * Set the name of the file.
     * @param fileName The name of the file.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Set the "peak rate" in Kbps.
     * @param peakRate The peak rate.
     */
    public void setPeakRate(double peakRate) {
        this.peakRate = peakRate;
    }

    /**
     * Set the "peak rate" in Kbps.
     * @param peakRate The peak rate.
     * @throws NumberFormatException
     */
    public void setPeakRate(String peakRate) throws NumberFormatException {
        this.setPeakRate(Double.parseDouble(peakRate));
    }

    /**
     * Set the remote business ID of the agent reporting the record.
     * @param remoteId The remote business ID.
     */
    public void setRemoteId(String remoteId) {
        // Uses the same field as setRemoteAgentId(), so getRemoteId() reads it back.
        super.setRemoteAgentId(remoteId);
    }

    /**
     * Get the location of the other endpoint.
     * @return The location.
     */
    public String getRemoteLocation() {
        return remoteLocation;
    }

    /**
     * Get the location of the local endpoint.
     * @return The location.
     */
    public String getLocation() {
        return location;
    }

    /**
     * Set the location of the local endpoint.
     * @param location The location to set.
     */
    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Set the location of the other endpoint.
     * @param remoteHost The host to set.
     */
    public void setRemoteLocation(String remoteHost) {
        this.remoteLocation = remoteHost;
    }

    /**
     * Set the direction of transfer.
     * @param transferDirection The direction. Expected to be UPLOAD, or DOWNLOAD.
     * @see TransferReport
     */
    public void setTransferDirection(String transferDirection) {
        this.transferDirection = transferDirection;
    }

    /**
     * Set the hot folder name.
     * @param hotFolderName The hot folder name.
     */
    public void setHotFolderName(String hotFolderName) {
        this.hotFolderName = hotFolderName;
    }

    /**
     * Set ID of the session between local and remote agents.
     * @param sessionId The ID.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Set the time when the transfer started.
     * @param startTime The start time.
     */
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    /**
     * Set the time when the transfer started.
     * @param startTime The start time.
     */
    public void setStartTime(String startTime) {
        // The text must match ReportDate's pattern, the same one written to the CSV. Text that
        // does not parse leaves the start time unchanged without any error.
        try {
            synchronized (ReportDate.dateFormat) {
                this.setStartTime(ReportDate.dateFormat.parse(startTime));
            }
        } catch (ParseException e) {
        }
    }

    /**
     * Set the time when the transfer stopped.
     * @param stopTime The stop time.
     */
    public void setStopTime(Date stopTime) {
        this.stopTime = stopTime;
    }

    /**
     * Set the time when the transfer stopped.
     * @param stopTime The stop time.
     */
    public void setStopTime(String stopTime) {
        // Same parsing rules as setStartTime(String).
        try {
            synchronized (ReportDate.dateFormat) {
                this.setStopTime(ReportDate.dateFormat.parse(stopTime));
            }
        } catch (ParseException e) {
        }
    }

    /**
     * Set the local ID of the file transfer running on the local agent.
     * @param transferId The ID.
     */
    public void setTransferId(int transferId) {
        this.transferId = transferId;
    }

    /**
     * Set the status of the transfer.
     * @param transferStatus The transfer status. Expected to be a member of the group of statuses kept as constants in the {@link TransferReport} class.
     * @see TransferReport
     */
    public void setTransferStatus(String transferStatus) {
        this.transferStatus = transferStatus;
    }

    /**
     * Set the local ID of the local agent in business terms.
     * @param localId The ID.
     */
    public void setLocalId(String localId) {
        super.setAgentId(localId);
    }

    @Override
    public String toString() {
        // Prints the raw Dates, not ReportDate formatting, and omits the IDs and locations.
        return "HotFolderDataReport [transferType=" + transferType + ", transferDirection=" + transferDirection + ", transferID=" + transferId + ", sessionID=" + sessionId + ", transferStatus=" + transferStatus + ", fileSize=" + fileSize + ", fileSizeTransferred=" + fileSizeTransferred + ", transferFileStartTime=" + startTime + ", transferFileStopTime=" + stopTime + ", averageRate=" + averageRate + ", peakRate=" + peakRate + ", effectiveRate=" + effectiveRate + ", packetLoss=" + packetLoss + ", hotFolderName=" + hotFolderName + ", path=" + fileName + ", username=" + Username + "]";
    }
}
