package unlimited.fc.tracking.store;

import java.util.ArrayList;
import java.util.List;

import unlimited.fc.report.TransferReport;
import unlimited.fc.tracking.TrackingException;

/**
 * Keeps the transfer records of the sessions that track their transfers.
 */
public class RecordStore {

    private static final RecordStore instance = new RecordStore();

    private final List<TransferReport> records = new ArrayList<TransferReport>();

    public static RecordStore getInstance() {
        return instance;
    }

    public synchronized void record(TransferReport record) throws TrackingException {
        records.add(record);
    }
}
