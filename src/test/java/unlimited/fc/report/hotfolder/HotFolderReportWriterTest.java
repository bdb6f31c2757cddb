package unlimited.fc.report.hotfolder;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import au.com.bytecode.opencsv.CSVReader;
import unlimited.fc.report.ReportDate;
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

    @Test(timeout = 30000)
    public void recordWrittenWhilePurgeSwapsTheFileIsKept() throws Exception {
        File csv = new File(tmp.getRoot(), "reports/swap.csv");
        csv.getParentFile().mkdirs();
        long now = System.currentTimeMillis();
        Files.write(csv.toPath(), Collections.nCopies(20000, "\"" + now + "\",\"old\""));
        HotFolderReportWriter writer = HotFolderReportWriter.getInstance(csv.getPath());
        Thread purge = new Thread(() -> {
            try {
                writer.purge();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        File temp = new File(csv.getPath() + ".tmp");
        purge.start();
        while (!temp.exists()) {
        }
        synchronized (writer) {
            // the purge has copied the old rows and waits for the writer
            while (purge.getState() != Thread.State.BLOCKED) {
                Thread.sleep(5);
            }
            writer.write(record(now + 1));
        }
        purge.join();
        writer.close();
        List<String[]> rows = rows(csv);
        assertEquals(20001, rows.size());
        assertEquals(String.valueOf(now + 1), rows.get(20000)[0]);
    }

    @Test(timeout = 30000)
    public void reportDatesFormatRightFromSeveralThreads() throws Exception {
        AtomicInteger wrong = new AtomicInteger();
        List<Thread> threads = new ArrayList<Thread>();
        for (int t = 0; t < 4; t++) {
            long base = t * 987654321987L;
            threads.add(new Thread(() -> {
                SimpleDateFormat own = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
                for (int i = 0; i < 5000; i++) {
                    Date date = new Date(base + i * 3600001L);
                    if (!own.format(date).equals(new ReportDate(date).toString())) {
                        wrong.incrementAndGet();
                    }
                }
            }));
        }
        for (Thread thread : threads) {
            thread.start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(0, wrong.get());
    }
}
