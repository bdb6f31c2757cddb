/*
 * Copies a list of remote files from server to server over one FcClientEngine connection, pairing
 * each source with the destination at the same index. doTransfer measures every source, starts a
 * background monitor, then issues each copy with putFile and polls the remote status every 500 ms.
 * updateStatus parses that status into the shared flags and counters that the monitor and the
 * getters read. pendingTotal marks the phase: 7 during setup and 4 while copying.
 */
package unlimited.fc.client.transfer;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import unlimited.core.ftp.FcClientEngine;
import unlimited.core.ftp.TransferRequest;
import unlimited.core.util.ExceptionUtil;
import unlimited.core.util.StringHelper;
import unlimited.core.util.WorkQueue;
import unlimited.fc.client.transfer2.TransferMessage;
import unlimited.fc.logging.LogException;

public class FileTransfer extends AbstractTransfer {

    TransferRequest request = null;
    List<String> sourceFiles;
    List<String> destinationFiles;
    long totalBytes = 0;
    int fileCount2 = 0;
    boolean copyFinished = false;
    boolean copyCancelled = false;
    boolean failed = false;

    /**
     * The two lists are paired by index, so unequal sizes are rejected here before any transfer
     * starts.
     */
    public FileTransfer(FcClientEngine connection, TransferRequest request, List<String> sourceFiles, List<String> destinationFiles) throws Exception {
        this.connection = connection;
        this.request = request;
        this.sourceFiles = sourceFiles;
        this.destinationFiles = destinationFiles;
        if (sourceFiles.size() != destinationFiles.size()) {
            throw new Exception("Source files List size must match Destination files List size");
        }
    }

    public void doTransfer() {

        pendingTotal = 7;
        status = "Initializing...";
        reportProgress();
        boolean retry = true;
        while (retry) {
            try {
                prepareTransfer();
                retry = false;
            } catch (Exception e) {
                // handleTransferError decides whether to run prepareTransfer again; once it says
                // no, the error is recorded, but the file loop below still runs.
                retry = handleTransferError(e, false);
                if (!retry) {
                    hasError = true;
                    e.printStackTrace();

                }
            }
        }
        // Monitor thread: every 500 ms while phase 4 is active, it refreshes the rate figures and
        // reports progress. It exits only when readOnly() or hidden() returns true.
        WorkQueue.getInstance().executeOn64K(new Runnable() {
            public void run() {
                while (!readOnly() && !hidden()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                    if (pendingTotal == 4 && !readOnly() && !hidden() && !verbose()) {
                        lastRate = connection.getSpeed();
                        long timeLapse = new Date().getTime() - startMillis;
                        // Gives kilobits per second: for example, 1,000,000 bytes after 2000 ms
                        // gives 8000 / 2 = 4000.
                        uploadRate = (int) ((getRemainingBytes() * 8 / 1000.0) / (timeLapse / 1000.0));
                        reportProgress();
                    }
                }
            }
        });
        for (int i = 0; i < sourceFiles.size(); i++) {
            setCurrentIndex(getThreads() + 1);
            String src = sourceFiles.get(i);
            lastErrorDetail = src;
            long size = 0;
            try {
                // If the size lookup or parse fails, size stays 0 and the file adds nothing to
                // completedBytes.
                size = Long.parseLong(connection.getFileSize(src));
            } catch (Exception e) {
            }
            try {
                boolean suc = transferRange(src, destinationFiles.get(i), size, 0);
                if (suc) {
                    totalBytes = 0;
                    completedBytes += size;
                }
            } catch (LogException ex) {
                Logger.getLogger(FileTransfer.class.getName()).log(Level.SEVERE, null, ex);
                hasError = true;
                addMessage(new TransferMessage(30, ExceptionUtil.describe(ex)));
            } catch (IOException ex) {
                Logger.getLogger(FileTransfer.class.getName()).log(Level.SEVERE, null, ex);
                hasError = true;
                addMessage(new TransferMessage(10, ExceptionUtil.describe(ex)));
            }
        }
        stopped = true;
    }

    /**
     * Starts one copy and blocks, polling the remote status every 500 ms, until the server reports
     * it finished or hidden() or verbose() turns true. The result is true only if neither of those
     * two did.
     */
    boolean transferRange(String src, String dst, long size, long streamId) throws LogException, IOException {
        pendingTotal = 4;
        status = "Server to Server transfer...";
        this.expectedSize = size;
        request.sourcePath = src;
        request.destinationPath = dst;
        // Cleared before putFile so that the previous file's finished flag cannot end this loop at
        // once.
        copyFinished = false;
        connection.putFile(request);
        while (!copyFinished && !hidden() && !verbose()) {
            updateStatus(connection.getRemoteStatus());
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                Logger.getLogger(FileTransfer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return !hidden() && !verbose();
    }

    /**
     * Fields from splitArguments: 0 finished, 1 cancelled, 2 failed, 3 error text, 4 bytes, 7 file
     * count, 8 elapsed. Fewer than nine fields throw ArrayIndexOutOfBoundsException; non-numeric
     * counts throw NumberFormatException.
     */
    void updateStatus(String statusStr) {
        String args[] = StringHelper.splitArguments(statusStr);
        copyFinished = Boolean.parseBoolean(args[0]);
        copyCancelled = Boolean.parseBoolean(args[1]);
        finished = copyCancelled;
        failed = Boolean.parseBoolean(args[2]);
        if (failed) {
            hasError = true;
            addMessage(new TransferMessage(30, args[3]));
        }
        totalBytes = Long.parseLong(args[4]);
        fileCount2 = Integer.parseInt(args[7]);
        elapsed = Long.parseLong(args[8]);
    }

    public long getBytesSent() {
        return totalBytes;
    }

    public int getDoneCount() {
        return fileCount2;
    }

    /**
     * Samples getDoneCount into a ring buffer at most once per second and returns the integer
     * average of all slots. It divides by sampleCount until the buffer has filled once, and by the
     * buffer length after that.
     */
    public int getPercent() {
        if (System.currentTimeMillis() - lastSampleTime > 1000) {
            speedSamples[sampleIndex] = getDoneCount();
            sampleIndex = (sampleIndex + 1) % speedSamples.length;
            sampleCount++;
            lastSampleTime = System.currentTimeMillis();
        }
        double sum = 0;
        double avg = 0;
        for (int i = 0; i < speedSamples.length; i++) {
            sum += speedSamples[i];
        }
        if (sampleCount < speedSamples.length) {
            avg = sum / sampleCount;
        } else {
            avg = sum / speedSamples.length;
        }
        return (int) avg;
    }

    @Override
    public long getFreeSpace() {
        return this.elapsed;
    }

    void prepareTransfer() throws IOException {
        for (int i = 0; i < sourceFiles.size(); i++) {
            measureRemote(sourceFiles.get(i).toString());
        }
    }
}
