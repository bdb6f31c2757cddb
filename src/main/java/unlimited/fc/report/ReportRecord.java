package unlimited.fc.report;

/**
 * Denote a class that's meant to be part of the reporting system.
 */
public abstract class ReportRecord {
    /**
     * Each row is {bean property name, CSV header}, and row order is CSV column order.
     * initColumns() must fill this before any header or index lookup; while it is null those
     * methods throw NullPointerException.
     */
    public String[][] columnMap = null;
    protected long creationTime;
    /**
     * Same text as TransferReport.NO_AGENT_ID.
     */
    protected String agentId = "No Agent ID Assigned";
    protected String remoteAgentId = "No Agent ID Assigned";
    private boolean enabled = false;

    /**
     * Set the column headers.
     */
    protected abstract void initColumns();

    /**
     * Get the report column headers.
     * @return The headers.
     */
    public String[] getColumnHeaders() {
        // getColumnHeaders() and getFieldNames() are bean properties too. They are not in
        // columnMap, so CsvReportWriter skips them.
        String[] headers = new String[columnMap.length];
        for (int i = 0; i < columnMap.length; i++) {
            headers[i] = columnMap[i][1];
        }
        return headers;
    }

    /**
     * Get the names of the fields in this bean.
     * @return The names.
     */
    public String[] getFieldNames() {
        String[] headers = new String[columnMap.length];
        for (int i = 0; i < columnMap.length; i++) {
            headers[i] = columnMap[i][0];
        }
        return headers;
    }

    /**
     * Get the index of the field.
     * @param fieldName The name of the field.
     * @return The index of the field, or -1 if not found.
     */
    public int indexOfField(String fieldName) {
        // The first match wins, so a duplicate property name later in the map never gets a value.
        for (int i = 0; i < columnMap.length; i++) {
            if (columnMap[i][0].equals(fieldName))
                return i;
        }
        return -1;
    }

    /**
     * Get the header corresponding to the field.
     * @param fieldName The name of the field.
     * @return The header, or null if the field is not found.
     */
    public String getHeader(String fieldName){
        for (int i = 0; i < columnMap.length; i++) {
            if(columnMap[i][0].equals(fieldName)){
                return columnMap[i][1];
            }
        }
        return null;
    }

    /**
     * Set the creation time.
     * @param creationTime The time to set.
     */
    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    /**
     * Set the creation time.
     * @param creationTime The time to set.
     */
    public void setCreationTime(String creationTime) throws NumberFormatException {
        // Throws NumberFormatException on non-numeric text.
        this.creationTime = Long.parseLong(creationTime);
    }

    /**
     * Set the agent ID.
     * @param agentId The agent ID to set.
     */
    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    /**
     * Set the remote agent ID.
     * @param agentId The remote agent ID to set.
     */
    public void setRemoteAgentId(String agentId) {
        this.remoteAgentId = agentId;
    }

    /**
     * Get the creation time.
     * @return The time.
     */
    public long getCreationTime() {
        return creationTime;
    }

    /**
     * Get the local business ID of the agent reporting the record.
     * @return The local business ID.
     */
    public String getAgentId() {
        // The literal text "NULL" is treated the same as null.
        if (agentId == null || agentId.equals("NULL"))
            return TransferReport.NO_AGENT_ID;
        return this.agentId;
    }

    /**
     * Get the remote business ID of the agent reporting the record.
     * @return The remote business ID.
     */
    public String getRemoteAgentId() {
        if (remoteAgentId == null || remoteAgentId.equals("NULL"))
            return TransferReport.NO_AGENT_ID;
        return this.remoteAgentId;
    }

    /**
     * Determine if the record is enabled.
     * @return The enabled value.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Set whether the record is enabled.
     * @param enabled The flag to set.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
