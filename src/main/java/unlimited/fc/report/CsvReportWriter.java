package unlimited.fc.report;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import unlimited.core.util.ExceptionUtil;

/**
 * Write {@link ReportRecord}s to a file in comma-separated-values (CSV) format as a target for {@link ReportSink}.
 */
public class CsvReportWriter implements ReportSink {
    /**
     * Default only; the constructor always replaces it with the path it is given.
     */
    String reportPath = "./reports/report.csv";
    CSVWriter writer = null;
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms. Rows older than this are dropped by purge().
     */
    long maxAgeMillis = (24L * 60L * 60L * 1000L);
    /**
     * 5 × 60 × 1000 = 300,000 ms between purge runs.
     */
    long purgeIntervalMillis = 5 * 60 * 1000;
    /**
     * Taken from the first record written. purge() puts it at the top of every rewritten file,
     * because the filter drops the old header row.
     */
    String[] header = null;
    /**
     * Set when createReportFile() had to create the file. write() then reopens the writer and may
     * add the header row.
     */
    boolean newFile = false;
    /**
     * Read by the purge thread between sleeps. After close() sets it, the thread ends once its
     * current sleep and purge are over.
     */
    boolean stopped = false;

    /**
     * Allocate a writer that will place records in the prescribed file.
     * @param reportPath The CSV file to use.
     * @throws ReportException
     */
    protected CsvReportWriter(String reportPath) throws ReportException {
        this.reportPath = reportPath;
        try {
            openWriter(createReportFile(reportPath));
        } catch (IOException e) {
            throw new ReportException(e);
        }

        // An interrupt only ends the sleep early. The loop then purges and keeps running until
        // stopped is set.
        Thread purgeThread = new Thread("CSV_Report_Purge_Thread for " + reportPath) {
            @Override
            public void run() {
                while (!stopped) {
                    try {
                        Thread.sleep(purgeIntervalMillis);
                    } catch (InterruptedException e) {
                    }

                    try{
                        purge();
                    } catch (ReportException e){
                        e.printStackTrace();
                    }
                }
            }
        };

        // Daemon, so this thread never keeps the JVM alive.
        purgeThread.setDaemon(true);
        purgeThread.start();
    }

    /**
     * Create or reopen the writer.
     * @param reportFile The file that the writter will use.
     * @throws IOException
     */
    private void openWriter(File reportFile) throws IOException {
        // The previous writer is closed so that only one writer holds the file.
        if (writer != null)
            writer.close();
        // Append mode keeps the rows already in the file.
        writer = new CSVWriter(new FileWriter(reportFile, true));
    }

    /**
     * Create the report file.
     * @param filename The filename to use.
     * @return The {@link File} created.
     * @throws IOException
     */
    private File createReportFile(String filename) throws IOException {
        File report = new File(filename);
        // newFile is set only when this call creates the file. An existing file never sets it.
        if (!report.exists()) {
            report.getParentFile().mkdirs();
            report.createNewFile();
            newFile = true;
        }
        return report;
    }

    /**
     * Only probes whether an OS file lock can be taken; the lock is released before returning. A
     * failure to open the file counts the same as a held lock and returns false.
     */
    boolean tryExclusiveLock() {
        FileLock lock = null;
        RandomAccessFile raFile = null;
        File csvFile = new File(reportPath);

        try {
            raFile = new RandomAccessFile(csvFile, "rw");
            lock = raFile.getChannel().tryLock();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (null == lock) {
            System.out.println("Unable to aquire exclusive lock on CSV file, unable to purge at this time");
            try {
                if (raFile != null)
                    raFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        } else {
            //purge can happen, release lock
            try {
                lock.release();
                raFile.close();
            } catch (IOException e) {
            }
        }

        //We have aquired an exclusive lock on the report file
        return true;
    }

    /**
     * Clear out older records from the file.
     * @throws ReportException
     */
    public void purge() throws ReportException {
        //Set an absolute timestamp notion, closing out any relative time fields
        long nowMillis = System.currentTimeMillis();
        String tempFileName = reportPath + ".tmp";
        String newFileName = reportPath + ".new";
        File tempFile = null;

        // While the main file is copied, write() calls go to the .tmp file. The writer swap must
        // happen under the same monitor that write() and close() use.
        synchronized (this) {
            try {
                //Close out the current file
                writer.close();
            } catch (IOException e) {
                throw new ReportException(e);
            }

            //If lock can't happen, reopen for writing and exit
            if (!tryExclusiveLock()) {
                try {
                    // The main writer was closed above, so it must be reopened in append mode
                    // before returning, or later writes fail.
                    writer = new CSVWriter(new FileWriter(reportPath, true));
                    return;
                } catch (IOException e) {
                    throw new ReportException("Exception re-opening report file: " + ExceptionUtil.describe(e));
                }
            }

            //Create our temp file
            try {
                tempFile = new File(tempFileName);
                if (!tempFile.exists()) {
                    tempFile.getParentFile().mkdirs();
                    tempFile.createNewFile();
                }

                //Open our new file
                writer = new CSVWriter(new FileWriter(tempFileName));
            } catch (IOException e) {
                throw new ReportException(e);
            }
        }

        //Open the file we're writing to, then the file we're reading from
        CSVWriter newWriter = null;
        try {
            newWriter = new CSVWriter(new FileWriter(newFileName));

            // header is null if no record has been written since construction; the new file then
            // has no header row.
            if (header != null) {
                newWriter.writeNext(header);
            }
            newWriter.flush();

            // Runs outside the monitor, so writes during the copy land in .tmp and are not lost.
            CSVReader reader = new CSVReader(new FileReader(reportPath));
            String[] line = null;
            while ( (line = reader.readNext()) != null) {
                // -1 marks a first column that is not a number, such as the header row; those rows
                // are dropped.
                long stamp = -1;

                try {
                    stamp = Long.parseLong(line[0]);
                } catch (NumberFormatException e) {
                }

                // A row is kept when its age is at most maxAgeMillis. With now = 100,000,000 and
                // stamp = 13,600,000 the age is 86,400,000 and the row stays; one millisecond
                // older and it is dropped.
                if (stamp != -1 && nowMillis - stamp <= maxAgeMillis) {
                    newWriter.writeNext(line);
                    newWriter.flush();
                }
            }
            reader.close();
        } catch (IOException e) {
            throw new ReportException("Exception while purging: " + ExceptionUtil.describe(e));
        }

        synchronized (this) {
            //Open the file we're reading from
            try {
                // Closing the .tmp writer puts all diverted rows on disk before they are read
                // back.
                writer.close();

                CSVReader reader = new CSVReader(new FileReader(tempFileName));
                String[] line = null;
                while ( (line = reader.readNext()) != null) {
                    long stamp = -1;

                    try {
                        stamp = Long.parseLong(line[0]);
                    } catch (NumberFormatException e) {
                    }

                    // The same age filter is applied to rows written during the copy.
                    if (stamp != -1 && nowMillis - stamp <= maxAgeMillis) {
                        newWriter.writeNext(line);
                        newWriter.flush();
                    }
                }
                reader.close();
                newWriter.close();

                File canonReportPathFile = new File(reportPath);
                // Between this delete and the rename below, no file exists at reportPath.
                boolean deleted = canonReportPathFile.delete();
                if (!deleted) {
                    throw new ReportException("Could not delete report file during purge.");
                }
                File newFile = new File(newFileName);
                boolean renamed = newFile.renameTo(new File(reportPath));

                if (!renamed) {
                    throw new ReportException("Could not rename new CSV file back to original name.");
                }

                //Reset our extinguished writer
                writer = new CSVWriter(new FileWriter(reportPath, true));

                deleted = tempFile.delete();
                if (!deleted) {
                    throw new ReportException("Could not delete temporary report file during purge.");
                }

            } catch (IOException e) {
                throw new ReportException("Exception moving temp reports back to master report file: " + ExceptionUtil.describe(e));
            }
        }
    }

    /**
     * Add a record to the file.
     * @param report The record to add.
     * @throws ReportException
     */
    @Override
    public synchronized void write(ReportRecord report) throws ReportException {
        try {
            // Recreates the file if it is gone. newFile then makes the writer reopen on the new
            // file.
            File canonReportPathFile = createReportFile(reportPath);
            if (newFile)
                openWriter(canonReportPathFile);

            BeanInfo beanInfo = null;
            try {
                beanInfo = Introspector.getBeanInfo(report.getClass());
            } catch (IntrospectionException e) {
            }

            PropertyDescriptor[] descriptors = beanInfo.getPropertyDescriptors();
            // Only the first record sets the header. Later records of other types are still
            // written under it.
            if (header == null) {
                header = report.getColumnHeaders();
                if (newFile) {
                    writer.writeNext(header);
                    newFile = false;
                }
            }


            // Values are placed by column index from columnMap, so property order from
            // introspection does not matter. Properties absent from columnMap are skipped, and
            // columns with no getter or a null value are written empty.
            String[] record = new String[report.columnMap.length];
            for (int i = 0; i < descriptors.length; i++) {
                Object result = null;
                try {
                    // Every bean property needs a read method; one without it makes this write
                    // fail with ReportException.
                    result = descriptors[i].getReadMethod().invoke(report, new Object[]{});

                    if (null != result) {
                        //Look up the index of our field by its name
                        int index = report.indexOfField(descriptors[i].getName());
                        if (index != -1) {
                            record[index] = result.toString();
                        }
                    }
                } catch (Exception e) {
                    throw new ReportException(e);
                }
            }
            writer.writeNext(record);
            try {
                writer.flush();
            } catch (IOException e) {
                throw new ReportException(e);
            }
        } catch (Exception e) {
            throw new ReportException(e);
        }
    }

    /**
     * Clean up upon closing.
     * @throws ReportException
     */
    @Override
    public synchronized void close() throws ReportException {
        // Also stops the purge thread after its current sleep.
        this.stopped = true;
        try {
            writer.close();
        } catch (IOException e) {
            throw new ReportException(e);
        }
    }

    /**
     * Get the maximum age of records.
     * @return The maximum age.
     */
    public long getMaxAgeMillis() {
        return maxAgeMillis;
    }

    /**
     * Get the path to the CSV file.
     * @return The path.
     */
    public String getReportPath() {
        return reportPath;
    }

    /**
     * Set the maximum age of records in the file.
     * @param maxAgeMillis The age to set.
     */
    public void setMaxAgeMillis(long maxAgeMillis) {
        this.maxAgeMillis = maxAgeMillis;
    }

    /**
     * Set the path to the CSV file.
     * @param reportFile The path to set.
     */
    public void setReportPath(String reportFile) {
        this.reportPath = reportFile;
    }
}
