package unlimited.fc.report.hotfolder;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileReader;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import au.com.bytecode.opencsv.CSVReader;
import unlimited.fc.report.TransferReport;

public class HotFolderReportWriterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static HotFolderDataReport record(long created) {
        HotFolderDataReport report = new HotFolderDataReport("Hot Folder", "local-1", "Here", TransferReport.PROTOCOL_UDP,
                TransferReport.TYPE_UPLOAD, 7, "session-9", 2048L, "remote-2", "There", "/data/file.zip", "luser");
        report.setCreationTime(created);
        report.setTransferStatus(TransferReport.STATUS_SUCCESS);
        return report;
    }

    private static List<String[]> rows(File csv) throws Exception {
        try (CSVReader reader = new CSVReader(new FileReader(csv))) {
            return reader.readAll();
        }
    }

    @Test
    public void rowCarriesTheRecordValuesAndPurgeKeepsYoungRows() throws Exception {
        File csv = new File(tmp.getRoot(), "reports/hotfolder.csv");
        HotFolderReportWriter writer = HotFolderReportWriter.getInstance(csv.getPath());
        long now = System.currentTimeMillis();
        writer.write(record(now));
        writer.write(record(now - 2 * writer.getMaxAgeMillis()));

        List<String[]> rows = rows(csv);
        assertEquals(3, rows.size());
        String[] header = rows.get(0);
        String[] row = rows.get(1);
        assertEquals("TimeStamp", header[0]);
        assertEquals(String.valueOf(now), row[0]);
        assertEquals("local-1", row[4]);
        assertEquals("remote-2", row[6]);
        assertEquals("session-9", row[8]);
        assertEquals("7", row[9]);
        assertEquals(TransferReport.STATUS_SUCCESS, row[10]);
        assertEquals("2048", row[11]);
        assertEquals("/data/file.zip", row[20]);
        assertEquals(header.length, row.length);

        writer.purge();
        writer.write(record(now + 1));
        writer.close();
        rows = rows(csv);
        assertEquals(3, rows.size());
        assertEquals("TimeStamp", rows.get(0)[0]);
        assertEquals(String.valueOf(now), rows.get(1)[0]);
        assertEquals(String.valueOf(now + 1), rows.get(2)[0]);
    }
}
