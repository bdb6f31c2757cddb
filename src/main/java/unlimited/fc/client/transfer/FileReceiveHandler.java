/*
 * Downloads a list of remote entries into a local directory over a connection engine, covering
 * plain files, directory trees and archives that the server builds from the list. doTransfer
 * drives a run: it can ask the server to zip the entries, measures remote sizes through
 * prepareTransfer, starts a background progress poller, then hands each entry to downloadIntoDir
 * and downloadEntry. downloadEntry chooses between skipping, a signature-based delta rebuild in
 * deltaTransfer, a numbered side copy, or a full download through transferRange and download,
 * which handles resume checks, chunk sizing, retries and reconnects. Inherited fields such as
 * pendingTotal, status, fileStatuses, hasError, finished and cancelRequested carry state between
 * these steps and what reportProgress publishes. postProcessFiles records the files extracted from
 * archives.
 */
package unlimited.fc.client.transfer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.BindException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import unlimited.core.ftp.FcClientEngine;
import unlimited.core.util.DiskBackedList;
import unlimited.core.util.DmgBuilder;
import unlimited.core.util.ExceptionUtil;
import unlimited.core.util.FileUtils;
import unlimited.core.util.InstanceIds;
import unlimited.core.util.RequestCounter;
import unlimited.core.util.Rsync;
import unlimited.core.util.StringHelper;
import unlimited.core.util.SystemHelper;
import unlimited.core.util.WorkQueue;
import unlimited.core.util.archive.ArchiveExtractor;
import unlimited.core.util.archive.ZipUtils;
import unlimited.fc.client.cache.FileCache;
import unlimited.fc.client.transfer2.FileEntry;
import unlimited.fc.client.transfer2.FileListData;
import unlimited.fc.client.transfer2.LinkEntry;
import unlimited.fc.client.transfer2.TransferMessage;
import unlimited.fc.logging.LogException;
import unlimited.fc.logging.LogFileException;

/**
 * Receive side of a transfer: most of the state it reads and writes (entries, connection,
 * pendingTotal, status, fileStatuses, the byte counters and the many mode flags) is inherited from
 * AbstractTransfer and is shared with the progress poller that doTransfer starts.
 */
public class FileReceiveHandler extends AbstractTransfer {

    /**
     * Local destination root. downloadEntry appends the platform separator to it on first use, and
     * postProcessFiles strips exactly localDir.length() characters from extracted paths, so by the
     * time archives are post-processed it must end with that separator.
     */
    String localDir = ""; //$NON-NLS-1$
    /**
     * Baseline number of parallel segments per file; download and deltaTransfer lower it per file
     * when the remaining bytes fill fewer chunks, and never raise it.
     */
    int segmentCount = 1;
    /**
     * Created lazily by downloadEntry only on the FTP-only archive path, fed one archive volume at
     * a time, then drained and set back to null at the end of doTransfer.
     */
    private ArchiveExtractor unzipper = null;
    /**
     * Static, so the number is shared by every instance in the process; it only feeds the thread
     * name set at the start of doTransfer.
     */
    private static int threadCounter = 0;

    /**
     * Convenience form that delegates to the full constructor with skipFolders false and a null
     * session.
     */
    public FileReceiveHandler(FcClientEngine connection, Vector entries,
            String localDir, int initialChunkSize, int maxChunkSize,
            int segmentCount, int threadCount, boolean progressive,
            boolean sizeChecked, boolean permissionsEnabled) {
        this(connection, entries, localDir, initialChunkSize, maxChunkSize,
                segmentCount, threadCount, progressive, sizeChecked,
                permissionsEnabled, false, null);
    }

    /**
     * Copies the settings into inherited fields and builds the per-entry bookkeeping lists; when
     * entries is null, fileNames, filePaths and fileStatuses stay unset and setFileList must be
     * called before doTransfer.
     */
    public FileReceiveHandler(FcClientEngine connection, Vector entries,
            String localDir, int initialChunkSize, int maxChunkSize,
            int segmentCount, int threadCount, boolean progressive,
            boolean sizeChecked, boolean permissionsEnabled, boolean skipFolders,
            FileCache session) {
        this.applyProgressiveDelay();
        this.entries = entries;
        this.localDir = localDir;
        this.connection = connection;
        // spareCount holds the starting chunk size and blockSize the maximum chunk size; download
        // and deltaTransfer start from spareCount and pass blockSize to computeRetryChunkSize to
        // get the floor for the chunk size.
        this.spareCount = initialChunkSize;
        this.blockSize = maxChunkSize;
        this.segmentCount = segmentCount;
        this.progressive = progressive;
        this.threadCount = threadCount;
        this.sizeChecked = sizeChecked;
        // The permissionsEnabled argument is stored in paused; every later permissions step
        // (applyAttributes calls and the ArchiveExtractor setting) tests paused, not a separate
        // flag.
        this.paused = permissionsEnabled;
        this.enabled = true;
        if (entries != null) {
            // With diskBacked set, the name and path lists are kept in DiskBackedList; if its
            // backing file cannot be created, the IOException is logged and plain ArrayLists are
            // used instead so the lists are always present when entries is non-null.
            if (diskBacked) {
                try {
                    this.fileNames = new DiskBackedList();
                    this.filePaths = new DiskBackedList();
                } catch (IOException ex) {
                    Logger.getLogger(FileReceiveHandler.class.getName()).log(Level.SEVERE, null, ex);
                    this.fileNames = new ArrayList(entries.size());
                    this.filePaths = new ArrayList(entries.size());
                }
            } else {
                this.fileNames = new ArrayList(entries.size());
                this.filePaths = new ArrayList(entries.size());
            }
        }
        // fileStatuses runs parallel to entries, one slot per index, and doTransfer later sets
        // slot i to 1 on success, 2 on cancel and 3 on failure; the ArrayList branches pre-fill
        // every slot with 0 so those set(i, …) calls have a slot to replace.
        this.fileStatuses = null;
        if (entries != null) {
            if (diskBacked) {
                try {
                    fileStatuses = new DiskBackedList(entries.size());
                } catch (IOException ex) {
                    Logger.getLogger(FileReceiveHandler.class.getName()).log(Level.SEVERE, null, ex);
                    fileStatuses = new ArrayList(entries.size());
                    for (int i = 0; i < entries.size(); i++) {
                        fileStatuses.add(Integer.valueOf(0));
                    }
                }
            } else {
                this.fileStatuses = new ArrayList(entries.size());
                for (int i = 0; i < entries.size(); i++) {
                    fileStatuses.add(Integer.valueOf(0));
                }
            }
        }
        // The session may be null here; it is read back through getSession() wherever a downloaded
        // file's remote time and size are recorded.
        this.setSession(session);
        this.skipDirectories = skipFolders;
        // Starting state 7 paired with the Initializing status; doTransfer sets the same pair
        // again before its first reportProgress.
        this.pendingTotal = 7;
        status = "Initializing..."; //$NON-NLS-1$
    }

    /**
     * Swaps in a new entry list and rebuilds the name, path and status lists from scratch,
     * discarding anything recorded before. entries must be non-null, because entries.size() is
     * called on the fallback and ArrayList paths before the null test further down.
     */
    public void setFileList(List entries) {
        this.entries = entries;
        if (diskBacked) {
            try {
                this.fileNames = new DiskBackedList();
                this.filePaths = new DiskBackedList();
            } catch (IOException ex) {
                Logger.getLogger(FileReceiveHandler.class.getName()).log(Level.SEVERE, null, ex);
                this.fileNames = new ArrayList(entries.size());
                this.filePaths = new ArrayList(entries.size());
            }
        } else {
            this.fileNames = new ArrayList(entries.size());
            this.filePaths = new ArrayList(entries.size());
        }
        // Same status initialisation as the constructor: one 0 per entry on the ArrayList paths so
        // that later set(i, …) calls by index succeed.
        if (entries != null) {
            if (diskBacked) {
                try {
                    fileStatuses = new DiskBackedList(entries.size());
                } catch (IOException ex) {
                    Logger.getLogger(FileReceiveHandler.class.getName()).log(Level.SEVERE, null, ex);
                    fileStatuses = new ArrayList(entries.size());
                    for (int i = 0; i < entries.size(); i++) {
                        fileStatuses.add(Integer.valueOf(0));
                    }
                }
            } else {
                this.fileStatuses = new ArrayList(entries.size());
                for (int i = 0; i < entries.size(); i++) {
                    fileStatuses.add(Integer.valueOf(0));
                }
            }
        }

    }

    /**
     * Runs one whole receive: optional server-side zipping, size measurement, a polling thread for
     * progress, the per-entry download loop with retries, deferred archive extraction, and a final
     * wait for the background verifier. Failures are recorded in hasError, fileStatuses and
     * messages rather than thrown, and the finally block always publishes a last progress report,
     * even after the early return on a zipping error.
     */
    @Override
    public void doTransfer() {
        // Gives the worker thread a distinct name per run using the shared static counter, so
        // parallel receive runs can be told apart in thread dumps and logs.
        Thread.currentThread().setName("FileCatalystReceiveHandler_thread" + (threadCounter++)); //$NON-NLS-1$

        try {
            this.filesCount = 51;
            this.cancelRequested = false;
            // The connection's state is reset and this handler registered as its observer before
            // any transfer starts; the observer is removed again near the end of the run after
            // extraction.
            connection.resetState();
            connection.addObserver(this);
            startTime = System.currentTimeMillis();
            // The background verifier is only started for progressive mode with connectionType 2,
            // which matches the condition under which downloadEntry queues files for it; if
            // starting it fails the error is logged and the run continues without it.
            if (progressive && connectionType == 2) {
                try {
                    verifier = new FileVerifier();
                    (new Thread(verifier)).start();
                    logger.debug("Started File Verifier thread"); //$NON-NLS-1$
                } catch (Exception ex) {
                    logger.logThrowable(ex);
                    logger.debug("Unable to start File Verifier thread");
                }
            }
            pendingTotal = 7;
            status = "Initializing...";

            reportProgress();

            try {
                // Archive mode: instead of fetching entries one by one, the server is asked to
                // pack them all into a temporary zip whose name is derived from this instance's
                // id, and the handler then downloads only the archive volumes.
                if (resumeAllowed && entries.size() > 0) {
                    String tmpZipFileName = ".fctmp." + InstanceIds.getIdFor(this) + ".fczip";

                    status = "Creating zip archive..."; //$NON-NLS-1$
                    if (logger != null) {
                        logger.log(Level.INFO, status);
                    }
                    pendingTotal = 6;
                    reportProgress();
                    this.connection.zipFilesWithOptions(tmpZipFileName, entries, getMaxSize(), !this.isDeltaEnabled(), this.skipDirectories);

                    // In delta mode the archive is fetched while it is still being written, so
                    // this polls every second until the file exists with a non-zero size, or until
                    // checkZipStatus() returns true.
                    if (isDeltaEnabled()) {
                        // wait until the server has started writing the archive
                        while (!connection.canChangeDirectory(tmpZipFileName) || connection.getFileSize(tmpZipFileName).equals("0")) { //$NON-NLS-1$
                            if (connection.checkZipStatus()) {
                                break;
                            }
                            Thread.sleep(1000);
                        }
                    }

                    // The original entry list is kept in pendingFiles before entries is replaced;
                    // the disk-backed variant is cloned first because its backing file is deleted
                    // right after.
                    if (diskBacked) {
                        pendingFiles = ((DiskBackedList) entries).clone();
                        ((DiskBackedList) entries).deleteBackingFile();
                    } else {
                        pendingFiles = new ArrayList(entries);
                    }
                    // From here on entries holds archive volume names, not the user's entries.
                    // Outside delta mode the numbered volumes already on the server are appended
                    // in order, for example name, name.1, name.2, stopping at the first missing
                    // number, each with a new 0 status slot.
                    entries = new ArrayList();
                    entries.add(tmpZipFileName);
                    if (!isDeltaEnabled()) {
                        for (int i = 1; connection.canChangeDirectory(tmpZipFileName + "." + i); i++) { //$NON-NLS-1$
                            entries.add(tmpZipFileName + "." + i); //$NON-NLS-1$
                            fileStatuses.add(Integer.valueOf(0));
                        }
                    }
                    // The archive is already compressed, so both this handler's and the
                    // connection's compression are switched off for its download.
                    setIgnoreErrors(false);
                    setCompressionEnabled(false);
                    this.connection.setCompressionEnabled(false);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                hasError = true;
                addMessage(new TransferMessage(34, ExceptionUtil.describe(ex)));
            }

            if (hasError) {
                return;
            }

            // prepareTransfer is retried for as long as handleTransferError answers true; despite
            // its name, omitCurrentSize only serves as that retry flag, and a final refusal sets
            // hasError while still letting the code below run.
            boolean omitCurrentSize = true;
            while (omitCurrentSize) {
                try {
                    prepareTransfer();
                    omitCurrentSize = false;
                } catch (Exception ex) {
                    omitCurrentSize = handleTransferError(ex, false);
                    if (!omitCurrentSize) {
                        hasError = true;
                        ex.printStackTrace();
                    }
                }
            }

            // Progress poller running on the shared WorkQueue: every 500 ms it refreshes rates
            // while a file is downloading, and after the main work is complete it mirrors the
            // verifier's progress; it keeps going until readOnly() or hidden() is true and no
            // verifier wait is pending.
            WorkQueue.getInstance().executeOn64K(new Runnable() {
                @Override
                public void run() {
                    while (!readOnly() && !hidden() || needsVerifierWait()) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ex) {
                        }
                        if (pendingTotal == 4 && !readOnly() && !hidden() && !isAborted()) {
                            lastRate = connection.getSpeed();
                            long elapsedMillis = (new Date()).getTime() - startMillis;
                            // Converts the byte figure from getRemainingBytes() into kilobits per
                            // second over the time since startMillis; for example 10,000,000 bytes
                            // after 20 s gives 80,000,000 / 1000 / 20 = 4,000.
                            uploadRate = (int) (getRemainingBytes() * 8L / 1000.0 / (elapsedMillis / 1000.0));

                            reportProgress();
                        } else if (needsVerifierWait() && complete) {
                            status = verifier.getCurrentStatus();
                            setCurrentIndex(verifier.getVerifiedCount());
                            lastErrorDetail = verifier.getCurrentFileName();
                            pendingTotal = 5;
                            reportProgress();
                        }
                    }
                }
            });

            try {
                // A connection cancelled before the loop starts sets finished, so the loop below
                // runs no iteration at all.
                if (connection.isCancelled()) {
                    finished = true;
                }
                // entries.size() is re-read every iteration because archive mode appends further
                // volumes inside the loop. fileLimit records the current index so that download
                // and downloadEntry can update the right fileStatuses slot through getFileLimit().
                for (int i = 0; i < entries.size() && !finished && !hasError; i++) {
                    boolean retry = true;
                    fileLimit = i;
                    while (retry) {
                        try {
                            // When failedFiles holds exactly one local path per entry, each entry
                            // goes to that recorded path instead of a derived one. Paths with a
                            // drive colon or a leading double backslash on Windows, or a leading
                            // slash elsewhere, are used as given, for example C:\data\a.bin or
                            // /tmp/a.bin; any other path is resolved under localDir.
                            if (failedFiles != null && failedFiles.size() == entries.size()) {
                                String filePath = failedFiles.elementAt(i).toString();
                                if (SystemHelper.isWindows() && (filePath.indexOf(":") != -1 || filePath.startsWith("\\\\")) || !SystemHelper.isWindows() && filePath.startsWith("/")) { //$NON-NLS-1$//$NON-NLS-2$
                                    //windows absolute path or linux absolute path
                                    downloadEntry(entries.get(i).toString(), new File(filePath), 0);
                                } else {
                                    //windows relative path or linux relative path
                                    downloadEntry(entries.get(i).toString(), new File(localDir, filePath), 0);
                                }
                            } else {
                                // Normal case: the local path is derived from the remote path
                                // relative to the remote directory.
                                downloadIntoDir(entries.get(i).toString(), localDir, 0);
                            }
                            retry = false;
                        } catch (Exception ex) {
                            // handleTransferError decides whether the same entry is tried again;
                            // on a final refusal the entry ends with hasError set and the loop
                            // condition stops the remaining entries.
                            retry = handleTransferError(ex, true);
                            if (!retry) {
                                hasError = true;
                                ex.printStackTrace();
                            }
                        }
                    }
                    // Translates the entry's outcome into its status slot: a cancel sets 2 and
                    // stops the loop; a clean finish turns 0 or 4 into 1, while a 3 left by
                    // downloadEntry marks the run failed; a failed connection queues its last
                    // message and sets 3.
                    if (connection.isCancelled()) {
                        finished = true;
                        this.fileStatuses.set(i, 2);
                    } else if (!connection.isFailed() && !this.hasError) {
                        if (fileStatuses.get(i) != null) {
                            if (fileStatuses.get(i).intValue() == 3) {
                                hasError = true;
                            } else if (fileStatuses.get(i).intValue() != 2
                                    && (fileStatuses.get(i).intValue() == 0 || fileStatuses.get(i).intValue() == 4)) {
                                this.fileStatuses.set(i, 1);
                            }
                        }
                    } else {
                        hasError = true;
                        addMessage(new TransferMessage(1, connection.getLastMessage()));
                        this.fileStatuses.set(i, 3);
                    }
                    // In archive mode, after each volume this waits, one second at a time, while
                    // isZipDone() reports true and the next volume name from
                    // ZipUtils.nextVolumeName does not exist yet or is still empty. If the volume
                    // then exists it is appended with a fresh status slot and measured, so the
                    // loop picks it up next.
                    if (isResumeAllowed() && !connection.isCancelled()) {
                        String nextArchive = ZipUtils.nextVolumeName((String) entries.get(entries.size() - 1));
                        while (!isStopRequested() && connection.isZipDone() && (!connection.canChangeDirectory(nextArchive) || connection.getFileSize(nextArchive).equals("0"))) { //$NON-NLS-1$
                            Thread.sleep(1000);
                        }
                        if (connection.canChangeDirectory(nextArchive) && !connection.isCancelled()) {
                            entries.add(nextArchive);
                            fileStatuses.add(Integer.valueOf(0));
                            measureRemote(nextArchive);
                        }
                    }

                }
            } catch (Exception ex) {
                ex.printStackTrace();
                hasError = true;
                fileStatuses.set(this.fileLimit, 3);
                addMessage(new TransferMessage(1, ExceptionUtil.describe(ex)));

            }
            // On the FTP-only archive path the volumes were handed to the extractor during the
            // loop; this drains it in 500 ms steps until state() reports 2. count grows by 500 per
            // step, so every 10,000 (every 20 steps, about 10 s) progress is logged and
            // keepAlive() is sent to keep the control connection open.
            if (resumeAllowed && connection.getProtocolVersion().isFtpOnly() && this.unzipper != null) {
                this.pendingTotal = 19;
                this.status = "Decompressing..."; //$NON-NLS-1$
                this.reportProgress();

                this.unzipper.start();
                for (long count = 0; this.unzipper.state() != 2; count += 500) {
                    if (this.logger != null && count % 10000 == 0) {
                        this.logger.log(Level.INFO, "Unzip in progress.  Extracting " + this.unzipper.currentFile());
                        try {
                            this.connection.keepAlive();
                        } catch (LogException ex) {
                            Logger.getLogger(FileReceiveHandler.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (IOException ex) {
                            Logger.getLogger(FileReceiveHandler.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                    this.unzipper.step(500L);
                }
                if (this.logger != null) {
                    this.logger.log(Level.INFO, "All files were unzipped successfully.  Extracted " + this.unzipper.extractedFiles().size() + " files.");
                }
                // Records every extracted file, then logs the compression ratio as extracted bytes
                // over archive bytes and the effective rate; for example 300 MB extracted from a
                // 100 MB archive prints 3:1, and 800 Kbps prints as 100 KB/s after dividing by 8.
                long totalBytes = this.postProcessFiles(this.unzipper.extractedFiles());
                int transferRateKb = computeRate(totalBytes, startMillis);
                double transferRateKB = transferRateKb / 8.0;
                double ratio = (double) totalBytes / this.unzipper.totalBytes();
                StringBuffer summary = new StringBuffer("Compression ratio: " + (new DecimalFormat("#.#")).format(ratio) + ":1 - Effective rate: " + transferRateKb + " Kbps (" + (new DecimalFormat("#.#")).format(transferRateKB) + " KB/s)");
                if (this.logger != null) {
                    logger.log(Level.INFO, summary);
                }
                this.unzipper = null;
            }
            // Cleanup before the final state: ZipUtils' cache is cleared and the observer removed,
            // and complete tells the poller to switch to showing verifier progress.
            ZipUtils.clearCache();
            connection.deleteObserver(this);
            complete = true;
            // finish() tells the verifier no more files will be queued; the handler then reports
            // Verifying every 500 ms until needsVerifierWait() turns false.
            if (needsVerifierWait()) {
                verifier.finish();
                while (needsVerifierWait()) {
                    pendingTotal = 5;
                    status = "Verifying..."; //$NON-NLS-1$

                    reportProgress();
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(FileReceiveHandler.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
            this.stopped = true;
        } finally {
            reportProgress();
        }
    }

    /**
     * Full download of one file, starting at the given local size; delta rebuilds call download
     * directly with deltaOnly true instead.
     */
    @Override
    boolean transferRange(String localFilePathArg, String targetFile, long initialLocalFileSize, long remoteFileSize) throws Exception {
        return download(localFilePathArg, targetFile, initialLocalFileSize, remoteFileSize, false);
    }

    /**
     * Downloads remoteFileSize bytes of targetFile into localFilePathArg, resuming from
     * initialLocalFileSize when that prefix checks out, and returns true on success. It sizes
     * chunks and segments, retries up to maxRetries times, reconnects after connection losses, and
     * in delta mode keeps fetching while the remote file grows, then copies timestamps and
     * permissions. deltaOnly keeps the bytes out of totalTransferred, because deltaTransfer
     * credits the whole rebuilt file itself.
     */
    boolean download(String localFilePathArg, String targetFile, long initialLocalFileSize, long remoteFileSize, boolean deltaOnly) throws Exception {
        File fullFilePath = new File(localFilePathArg);
        progressMessage = fullFilePath.getAbsolutePath();
        statusMessage = targetFile;

        // streamCount counts every file download attempt and every directory or empty file this
        // handler creates.
        streamCount++;
        boolean resume = false;
        // Resuming is only considered for a local file that is non-empty and shorter than the
        // remote one, and only with sync enabled; otherwise the download restarts at offset 0.
        if ((initialLocalFileSize > 0) && (initialLocalFileSize < remoteFileSize) && isSyncEnabled()) {
            if (connection.isFileCatalystServer()) {
                if (logger != null) {
                    logger.log(Level.INFO, "Checking if " + fullFilePath.getName() + " can be resumed...");
                }
                // Only the tail of the local file is checked: segmentCount times spareCount bytes,
                // capped at the local size. With 4 segments of 1,048,576 bytes and 10 MiB on disk,
                // the check covers 4 MiB starting at 6 MiB; with 3 MiB on disk the window shrinks
                // to the whole 3 MiB from offset 0.
                long lastSegmentSize = this.segmentCount * spareCount;
                if (initialLocalFileSize < lastSegmentSize) {
                    lastSegmentSize = initialLocalFileSize;
                }
                resume = verifyRegionMd5(fullFilePath, targetFile, Math.max(0, initialLocalFileSize - lastSegmentSize), lastSegmentSize);
                // verifyRegionMd5 reports a failed check by setting hasError, which is turned into
                // an exception carrying getPath() so the caller's error handling takes over.
                if (hasError) {
                    throw new Exception(getPath());
                }
                if (logger != null) {
                    if (resume) {
                        logger.log(Level.INFO, "File can be resumed, starting at offset " + initialLocalFileSize);
                    } else {
                        logger.log(Level.INFO, "File cannot be resumed.");
                    }
                }
            } else if (this.eventSink != null) {
                // ask the event sink how an existing partial file should be handled
                if (this.lastIndex == -1) {
                    this.lastIndex = this.eventSink.resolve(fullFilePath.getName());
                } else if (this.lastIndex == 0 || this.lastIndex == 2) {
                    this.lastIndex = this.eventSink.resolve(fullFilePath.getName());
                }
                if (this.lastIndex == 0 || this.lastIndex == 1) {
                    resume = true;
                }
            }
        }
        // Without resume the file is rewritten from offset 0; the kept prefix, if any, is credited
        // to signatureBytes and deltaBytesIn as bytes that needed no transfer.
        long localFileSize = (resume) ? initialLocalFileSize : 0;
        signatureBytes = localFileSize;
        deltaBytesIn += localFileSize;
        long remainingFileSize = remoteFileSize - localFileSize;
        pendingTotal = 4;
        status = "Downloading..."; //$NON-NLS-1$
        if (logger != null) {
            logger.log(Level.INFO, "Downloading " + targetFile);
        }
        // A cancel noticed here returns before the request counter is touched, so the finally
        // block below never sees an unmatched decrement.
        if (connection.isCancelled()) {
            pendingTotal = 2;
            status = "Transfer Cancelled"; //$NON-NLS-1$

            reportProgress();
            return false;
        }
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        transferStart = System.currentTimeMillis();
        int currentChunkSize = spareCount;
        int currentSegmentCount = segmentCount;

        // Chunk sizing: computeRetryChunkSize gives a floor for the chunk size, dirMode may
        // reshape the chunk through computeChunkSize, and the segment count is then cut down to
        // ceil(remaining / chunk). For example 2,500,000 bytes left with 1,000,000-byte chunks and
        // 8 segments gives 2 with a remainder, so 3 segments; 0 bytes left gives 0, raised to 1.
        int maxThreads = computeRetryChunkSize(remainingFileSize, blockSize, getSkippedCount());

        if (dirMode) {
            currentChunkSize = computeChunkSize(remainingFileSize, currentChunkSize);
        }
        if (currentChunkSize < maxThreads) {
            currentChunkSize = maxThreads;
        }
        if (remainingFileSize / currentChunkSize < currentSegmentCount) {
            currentSegmentCount = (int) (remainingFileSize / currentChunkSize);
            if (remainingFileSize % currentChunkSize != 0) {
                currentSegmentCount++;
            }
            if (currentSegmentCount == 0) {
                currentSegmentCount = 1;
            }
        }
        // The global request counter is raised for the whole attempt and lowered in the finally
        // block, so early returns inside the retry loop still release it.
        RequestCounter counter = RequestCounter.getInstance();

        try {
            counter.increment();

            if (!connection.isCancelled() && !connection.isFailed()) {
                boolean callAgain = true;
                int retryCount = 0;
                long originalTotalSize = initialLocalFileSize;
                boolean retryForSize = false;
                // stalled starts true so that, with fullMd5OnReconnect, the first retry checks the
                // whole local file rather than only the tail window; it is cleared after that
                // first recheck and set again after a reconnect in delta mode.
                stalled = true;
                reconnectedOnce = false;
                lastReconnectTime = System.currentTimeMillis();

                // In delta mode the first pass waits appendDelay seconds under state 54 on the
                // current entry's slot, giving the remote file time to grow before the download
                // starts.
                if (isDeltaEnabled()) {
                    if (this.appendDelay != 0) {
                        logger.log(Level.INFO, "Waiting to start for " + this.appendDelay + " seconds to allow more growth.");
                        this.pendingTotal = 54;
                        this.fileStatuses.set(this.getFileLimit(), 54);
                        reportProgress();
                        try {
                            Thread.sleep(this.appendDelay * 1000);
                        } catch (InterruptedException ex) {
                        }
                    }
                }
                // retryCount only advances on real retries, not when retryForSize is set because
                // the remote file grew, so repeated growth passes do not use up the maxRetries
                // budget.
                while (callAgain && retryCount < maxRetries) {
                    lastReconnectTime = System.currentTimeMillis();
                    pendingTotal = 4;
                    status = "Downloading..."; //$NON-NLS-1$
                    if (!retryForSize) {
                        ++retryCount;
                    }
                    callAgain = false;
                    try {
                        // Every pass after the first starts from what is actually on disk, because
                        // the previous attempt may have written part of the file.
                        if (retryCount > 1 || retryForSize) {
                            localFileSize = fullFilePath.length();
                            if ((localFileSize > 0) && (localFileSize < remoteFileSize)) {
                                // Retry resume rules: delta mode without md5OnAppend trusts the
                                // existing prefix and appends; otherwise a server that passes
                                // isFileCatalystServer() must confirm the tail window by MD5,
                                // widened to the whole file when stalled and fullMd5OnReconnect
                                // are both set, and any other server simply resumes.
                                // reconnectedOnce is cleared so the next retry is judged afresh.
                                if (reconnectedOnce || isSyncEnabled() || isDeltaEnabled()) {
                                    if (isDeltaEnabled() && !this.md5OnAppend) {
                                        resume = true;
                                        logger.log(Level.INFO, "Progressive append, starting at offset " + localFileSize);
                                    } else {
                                        reconnectedOnce = false;
                                        if (logger != null) {
                                            logger.log(Level.INFO, "Checking if file can be resumed...");
                                        }
                                        if (connection.isFileCatalystServer()) {
                                            long lastSegmentSize = currentSegmentCount * currentChunkSize;
                                            if (stalled && fullMd5OnReconnect) {
                                                logger.log(Level.INFO, "...Full MD5 required for append...");
                                                lastSegmentSize = localFileSize;
                                            }
                                            if (localFileSize < lastSegmentSize) {
                                                lastSegmentSize = localFileSize;
                                            }
                                            resume = verifyRegionMd5(fullFilePath, targetFile, Math.max(0, localFileSize - lastSegmentSize), lastSegmentSize);
                                            if (hasError) {
                                                throw new Exception(getPath());
                                            }
                                            if (logger != null) {
                                                if (resume) {
                                                    logger.log(Level.INFO, "File can be resumed, starting at offset " + localFileSize);
                                                } else {
                                                    logger.log(Level.INFO, "File cannot be resumed.");
                                                }
                                            }
                                        } else {
                                            resume = true;
                                        }
                                    }
                                }
                            }
                            stalled = false;

                            // Byte accounting for the new pass: a normal retry credits what the
                            // failed pass added, the old remaining minus the new remaining. For
                            // example a 100 MB file with 40 MB on disk after a failure moves
                            // remaining from 100 to 60 MB and adds 40 MB; if the resume check
                            // failed, remaining stays 100 MB and nothing is added. A growth pass
                            // credits the whole previous span and sets totalTransferred to the
                            // local size.
                            localFileSize = (resume) ? localFileSize : 0;
                            signatureBytes = localFileSize;
                            long prevRemainingSize = remainingFileSize;
                            remainingFileSize = remoteFileSize - localFileSize;
                            if (!retryForSize) {
                                if (retryCount > 1) {
                                    completedBytes += (prevRemainingSize - remainingFileSize);
                                    signatureBytes = localFileSize;
                                    if (!deltaOnly) {
                                        totalTransferred += (prevRemainingSize - remainingFileSize);
                                    }
                                } else {
                                    completedBytes = 0;
                                    if (!deltaOnly) {
                                        totalTransferred = 0;
                                    }
                                }
                            } else {
                                retryForSize = false;
                                completedBytes += prevRemainingSize;
                                signatureBytes = localFileSize;
                                if (!deltaOnly) {
                                    totalTransferred = localFileSize;
                                }

                            }

                            // Chunk and segment sizing is redone from the base settings because
                            // remainingFileSize has changed; the rules and rounding are the same
                            // as before the loop.
                            currentChunkSize = spareCount;
                            currentSegmentCount = segmentCount;
                            maxThreads = blockSize;
                            maxThreads = computeRetryChunkSize(remainingFileSize, maxThreads, getSkippedCount());

                            if (dirMode) {
                                currentChunkSize = computeChunkSize(remainingFileSize, currentChunkSize);
                            }
                            if (currentChunkSize < maxThreads) {
                                currentChunkSize = maxThreads;
                            }
                            if (remainingFileSize / currentChunkSize < currentSegmentCount) {
                                currentSegmentCount = (int) (remainingFileSize / currentChunkSize);
                                if (remainingFileSize % currentChunkSize != 0) {
                                    currentSegmentCount++;
                                }
                                if (currentSegmentCount == 0) {
                                    currentSegmentCount = 1;
                                }
                            }

                            transferStart = System.currentTimeMillis();
                            if (logger != null) {
                                logger.log(Level.SEVERE, "Retrying " + fullFilePath.getName());
                            }
                        }
                        // The actual transfer of bytes localFileSize through remoteFileSize of
                        // targetFile; exceptions from it are sorted by the catch blocks below into
                        // retry, reconnect or fail.
                        connection.downloadFile(fullFilePath.getAbsolutePath(), targetFile, threadCount,
                                localFileSize, remoteFileSize, currentSegmentCount, currentChunkSize, maxThreads, getSkippedCount());
                        // Delta mode: after each completed pass the remote size is read again to
                        // find out whether the file grew while it was being copied.
                        if (isDeltaEnabled() && !cancelRequested && !connection.isCancelled()) {
                            String newSize = connection.getFileSizeCached(targetFile, true);
                            long currentRemoteSize = Long.parseLong(newSize);

                            // For an archive still being produced on the server, the handler waits
                            // while the size has not moved, isZipDone() reports true and no next
                            // volume exists yet, polling once a second.
                            while (resumeAllowed && !isStopRequested() && currentRemoteSize == fullFilePath.length() && connection.isZipDone() && !connection.canChangeDirectory(ZipUtils.nextVolumeName(targetFile))) {
                                logger.log(Level.INFO, "Zip file has not grown on server, but is still not complete.");
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception e) {
                                }
                                newSize = connection.getFileSizeCached(targetFile, true);
                                currentRemoteSize = Long.parseLong(newSize);
                            }
                            // If the file has stopped growing and a delta threshold is set, the
                            // handler waits up to deltaThreshold seconds for more growth, polling
                            // once a second; with a threshold of 30 that is at most 30 polls, or
                            // 30,000 ms. Any growth found updates expectedSize (and totalSize for
                            // a single entry) through setRemoteSize. Errors while waiting are only
                            // logged.
                            if (isDeltaEnabled() && !isStopRequested() && (fullFilePath.length() == currentRemoteSize) && hasDeltaThreshold() && matchesFileFilter(fullFilePath)) {
                                try {
                                    int deltaThreshold = getDeltaThreshold();
                                    long maxLatencyMilli = deltaThreshold * 1000L;
                                    long latencyMilli = 0;
                                    logger.log(Level.INFO, "File has not grown, waiting for up to " + deltaThreshold + " seconds for file to grow");
                                    this.pendingTotal = 54;
                                    this.fileStatuses.set(this.getFileLimit(), 54);
                                    reportProgress();
                                    while (!isStopRequested() && (fullFilePath.length() == currentRemoteSize) && (latencyMilli < maxLatencyMilli)) {
                                        try {
                                            Thread.sleep(1000);
                                            latencyMilli += 1000;
                                        } catch (InterruptedException ex) {
                                        }
                                        newSize = connection.getFileSizeCached(targetFile, true);
                                        currentRemoteSize = Long.parseLong(newSize);
                                    }
                                    if (currentRemoteSize > fullFilePath.length()) {
                                        setRemoteSize(currentRemoteSize);
                                        logger.log(Level.INFO, "File grew after " + (latencyMilli / 1000) + " seconds.");
                                    } else {
                                        logger.log(Level.INFO, "File has not grown after " + deltaThreshold + " seconds.");
                                    }
                                } catch (Exception ex) {
                                    String errTxt = ExceptionUtil.describe(ex);
                                    if (logger != null) {
                                        logger.logThrowable(ex);
                                        logger.log(Level.SEVERE, "Error transferring " + fullFilePath.getName() + ":  " + errTxt);
                                    }

                                }
                            }

                            // Puts the state and the entry's slot back to 4 after the threshold
                            // wait, so the display no longer shows the waiting state.
                            this.pendingTotal = 4;
                            this.fileStatuses.set(this.getFileLimit(), 4);
                            reportProgress();

                            if (isDeltaEnabled()) {
                                if (this.appendDelay != 0) {
                                    logger.log(Level.INFO, "Waiting additional " + this.appendDelay + " seconds to allow more growth.");
                                    this.pendingTotal = 54;
                                    this.fileStatuses.set(this.getFileLimit(), 54);
                                    reportProgress();
                                    try {
                                        Thread.sleep(this.appendDelay * 1000);
                                    } catch (InterruptedException ex) {
                                    }
                                }
                            }

                            this.pendingTotal = 4;
                            this.fileStatuses.set(this.getFileLimit(), 4);
                            reportProgress();

                            // Growth found: the loop runs again with retryForSize, resuming from
                            // the local length. totalSize is zeroed and prepareTransfer measures
                            // every entry again, so the overall total reflects the new size.
                            if (currentRemoteSize > fullFilePath.length() && !connection.isCancelled()) {
                                retryForSize = true;
                                this.totalSize = 0;
                                prepareTransfer();
                                this.expectedSize = currentRemoteSize;
                                remoteFileSize = currentRemoteSize;
                                logger.log(Level.INFO, "Remote file has increased in size.");
                                callAgain = true;

                            }
                        }
                    } catch (LogFileException ex) {
                        //keep retrying
                        if (logger != null) {
                            logger.log(Level.SEVERE, "Error transferring " + fullFilePath.getName() + ":  " + ExceptionUtil.describe(ex));
                        }
                        callAgain = true;
                    } catch (BindException ex) {
                        //multiple threads are using same listen port
                        if (logger != null) {
                            logger.log(Level.SEVERE, "Error transferring " + fullFilePath.getName() + ":  " + ExceptionUtil.describe(ex));
                            logger.log(Level.SEVERE, "Download tasks must specify unique incoming data ports.");
                        }
                        hasError = true;
                        //mark task as failed
                        return false;

                    } catch (IOException ex) {
                        ex.printStackTrace();
                        String errTxt = ExceptionUtil.describe(ex);

                        if (isConnectionError(ex) || isTimeoutError(ex) || isSslException(ex) || getSkippedCount() == 3) {
                            connectionLost = true;
                            if (isConnectionError(ex) || isSslException(ex)) {
                                lastErrorMessage = "Control connection lost: " + errTxt;
                                if (logger != null) {
                                    logger.log(Level.SEVERE, "Control connection lost: " + errTxt);
                                }
                            } else if (isTimeoutError(ex)) {
                                lastErrorMessage = "Data connection lost: " + errTxt;
                                if (logger != null) {
                                    logger.log(Level.SEVERE, "Data connection lost: " + errTxt);
                                }
                            }
                            boolean success = false;
                            boolean retry = true;

                            // Reconnect attempts wait retryWait milliseconds before each try and
                            // stop once readOnly() or hidden() turns true. Each failed attempt
                            // increments the same retryCount as the outer loop, so reconnecting
                            // uses up the file's retry budget.
                            while (retry && retryCount <= this.maxRetries && !readOnly() && !this.hidden()) {
                                this.pendingTotal = 18;
                                this.status = "Reconnecting..."; //$NON-NLS-1$
                                reportProgress();
                                if (logger != null) {
                                    logger.log(Level.SEVERE, "Attempting to reconnect... (attempt " + retryCount + " of " + maxRetries + ")");
                                    lastErrorMessage = "Attempting to reconnect... (attempt " + retryCount + " of " + maxRetries + ")";
                                }
                                try {
                                    Thread.sleep(this.retryWait);
                                } catch (InterruptedException ex1) {
                                }
                                retry = false;
                                try {
                                    connection.reconnect();
                                    success = true;
                                } catch (Exception ex1) {
                                    retry = true;
                                    ++retryCount;
                                    if (logger != null) {
                                        logger.log(Level.SEVERE, "Failed to reconnect: " + ExceptionUtil.describe(ex1));
                                        lastErrorMessage = "Failed to reconnect: " + ExceptionUtil.describe(ex1);
                                    }
                                }

                            }

                            // After a successful reconnect the file is tried again. If the pass
                            // that failed ran for more than 600,000 ms (10 minutes since
                            // lastReconnectTime), the retry count goes back to 1; otherwise
                            // downgradeMode() runs when isReconnected() is true.
                            if (success) {
                                callAgain = true;
                                reconnectedOnce = true;
                                if (System.currentTimeMillis() - lastReconnectTime > 60 * 10 * 1000) {
                                    if (logger != null && retryCount > 1) {
                                        logger.log(Level.SEVERE, "Previous transfer was sustained for more than 10 minutes, resetting retries to 1");
                                    }
                                    //we seem healthy again, reset counter
                                    retryCount = 1;
                                } else {
                                    if (isReconnected()) {
                                        downgradeMode();
                                    }
                                }
                                if (logger != null) {
                                    logger.log(Level.SEVERE, "Reconnected");
                                    this.connectionLost = false;
                                    lastErrorMessage = "Reconnected";
                                    if (isDeltaEnabled()) {
                                        stalled = true;
                                    }
                                }
                            } else {
                                if (logger != null) {
                                    logger.log(Level.SEVERE, "Error transferring " + fullFilePath.getName() + ":  " + errTxt);
                                }
                                addMessage(new TransferMessage(1, "Error transferring " + fullFilePath.getName() + ":  " + errTxt));
                                hasError = true;
                                return false;
                            }

                        } else if (isDiskFullError(ex)) {
                            if (logger != null) {
                                logger.log(Level.SEVERE, "Error transferring " + fullFilePath.getName() + ":  " + errTxt);
                            }
                            addMessage(new TransferMessage(1, "Error transferring " + fullFilePath.getName() + ":  " + errTxt));
                            hasError = true;
                            //don't retry disk full errors
                            throw new LogException("Aborting transfer.  Not enough disk space to complete.");
                        } else {

                            if (logger != null) {
                                logger.log(Level.SEVERE, "Error transferring " + fullFilePath.getName() + ":  " + errTxt);
                            }
                            addMessage(new TransferMessage(1, "Error transferring " + fullFilePath.getName() + ":  " + errTxt));
                            return false;
                        }
                    } catch (Throwable ex) {
                        if (logger != null) {
                            logger.log(Level.SEVERE, "Error transferring " + fullFilePath.getName() + ":  " + ExceptionUtil.describe(ex));
                        }
                        hasError = true;
                        addMessage(new TransferMessage(1, ExceptionUtil.describe(ex)));
                        return false;

                    }

                }

                // Final figures for the file: lastRate is kilobits per second over the time since
                // getTransferStart(); for example 52,428,800 bytes in 40 s gives 419,430,400 /
                // 1024 / 40 = 10,240.
                elapsed = System.currentTimeMillis() - getTransferStart();
                elapsedTime = System.currentTimeMillis() - startMillis;
                this.compressionRatio = connection.getClient().compressionRatio;
                updateCurrentBytes(deltaOnly, remainingFileSize);
                this.pendingTotal = 11;
                lastRate = (int) (remainingFileSize * 8 / 1024.0 / ((System.currentTimeMillis() - getTransferStart()) / 1000.0));
                // A cancel or failure noticed only now still returns false, without the progress
                // report or the summary.
                if (connection.isCancelled() || connection.isFailed() || cancelRequested) {
                    return false;
                }
                reportProgress();
                if (!connection.isCancelled() && !connection.isFailed() && !cancelRequested) {
                    logTransferSummary(fullFilePath);
                }
            }
        } finally {
            counter.decrement();
        }
        // The size check runs after the request counter has been released, and before verification
        // and metadata.
        checkFileSize(fullFilePath, targetFile);
        // Inline verification runs only for progressive mode with connectionType 0; with
        // connectionType 2 files are queued for the background verifier by downloadEntry instead.
        if (progressive && connectionType == 0 && !connection.isCancelled()
                && !connection.isFailed() && !hasError && !cancelRequested && connection.isFileCatalystServer()) {
            status = "Verifying... "; //$NON-NLS-1$
            if (logger != null) {
                logger.log(Level.INFO, status);
            }
            this.pendingTotal = 5;
            reportProgress();
            if (!verifyFile(fullFilePath, targetFile)) {
                hasError = true;
                addMessage(new TransferMessage(32, "Integrity check failed, files don't match")); //$NON-NLS-1$
                if (logger != null) {
                    logger.log(Level.WARNING, getPath());
                }
            } else {
                if (this.logger != null) {
                    this.logger.log(Level.INFO, "Files are identical.");
                }
            }

        }

        if (hasError) {
            return false;

        }
        // With sizeChecked set, the remote modification time is copied onto the local file and
        // TimestampUpdater applies its further timestamps; a LogException here is only logged and
        // does not fail the download.
        if (sizeChecked && !hidden() && !isAborted() && !cancelRequested) {
            status = "Getting Modification Date/Time";
            pendingTotal = 8;
            reportProgress();

            Date modDate = new Date();
            try {

                modDate = connection.getModifiedTime(targetFile);

                fullFilePath.setLastModified(modDate.getTime());
                new TimestampUpdater(this, fullFilePath, targetFile, logger).applyTimestamps();
                if (logger != null) {
                    logger.log(Level.INFO, "Date/Time for " + targetFile + " set successfully");
                }
            } catch (LogException ex) {
                if (logger != null) {
                    logger.log(Level.INFO, "Error getting date/time on file " + targetFile + ":  " + ExceptionUtil.describe(ex));
                }
            }

        }
        // Permissions are only applied on non-Windows systems and only when paused (set from
        // permissionsEnabled) is true.
        if (!SystemHelper.isWindows() && !SystemHelper.isWindowsNT() && paused && !hidden() && !isAborted() && !cancelRequested) {
            status = "Getting File Permissions";
            pendingTotal = 9;
            reportProgress();
            applyAttributes(fullFilePath, targetFile);
        }
        return true;

    }

    /**
     * Copies remote file metadata onto a local file. getPermissions returns up to three strings:
     * the permission text, an ownership string, and the name of a sidecar file beside the remote
     * file holding extended attributes. The sidecar is downloaded next to the local file and
     * applied with DmgBuilder.copyFileWithMetadata. A LogException is logged and swallowed; an
     * IOException reaches the caller.
     */
    public void applyAttributes(File fullFilePath, String targetFile) throws LogException, IOException {
        try {
            String[] fileInfo = connection.getPermissions(targetFile);
            String permissions = fileInfo[0];
            if (permissions != null) {
                if (FileUtils.setFilePermissions(fullFilePath, permissions)) {
                    if (logger != null) {
                        logger.log(Level.INFO, "Permissions for " + targetFile + " set successfully");
                    }
                } else {
                    if (logger != null) {
                        logger.log(Level.INFO, "Setting Permissions for " + targetFile + " failed.");
                    }
                }
            } else {
                if (logger != null) {
                    logger.log(Level.INFO, "Error setting permissions for file " + targetFile + "");
                }
            }

            // Ownership is applied only when the second element exists and is non-empty; a failure
            // to set it is logged and does not stop the method.
            if (fileInfo.length > 1 && fileInfo[1] != null && !fileInfo[1].equals("")) { //$NON-NLS-1$
                if (FileUtils.setFileOwnership(fullFilePath, fileInfo[1])) {
                    if (logger != null) {
                        logger.log(Level.INFO, "User and Group for " + targetFile + " set successfully");
                    }
                } else {
                    if (logger != null) {
                        logger.log(Level.INFO, "Setting User and group for " + targetFile + " failed.");
                    }
                }
            }
            // The sidecar name is rejected when it contains a ".." segment, so a name taken from
            // the server cannot point outside the local file's directory.
            if (fileInfo.length > 2 && fileInfo[2] != null && !fileInfo[2].equals("") && !hasParentReference(fileInfo[2])) { //$NON-NLS-1$

                logger.log(Level.INFO, "Remote file " + targetFile + " has extended attributes. Downloading...");
                // A trailing slash is removed so the parent folder of a directory target can be
                // found: /data/dir/ becomes /data/dir, the parent prefix becomes /data/, and the
                // sidecar path becomes /data/ plus the sidecar name.
                if (targetFile.endsWith("/")) {
                    targetFile = targetFile.substring(0, targetFile.length() - 1);
                }
                String fullPath = targetFile.substring(0, targetFile.lastIndexOf("/") + 1);
                String extendedAttributesFile = fullPath + fileInfo[2];

                File destFile = new File(fullFilePath.getParentFile(), fileInfo[2]);

                // If the sidecar's size cannot be read, 0 is used and the download below is still
                // attempted.
                long remoteFileSize = 0;

                try {
                    String sizeStr = connection.getFileSize(extendedAttributesFile);
                    remoteFileSize = Long.parseLong(sizeStr);
                } catch (LogException ex) {
                    remoteFileSize = 0;
                } catch (IOException ex) {
                    remoteFileSize = 0;
                }

                try {
                    // The sidecar is fetched in one segment whose chunk covers the whole file.
                    connection.downloadFile(destFile.getAbsolutePath(), extendedAttributesFile, threadCount,
                            0, remoteFileSize, 1, (int) remoteFileSize, blockSize, this.getSkippedCount());
                } catch (NoSuchAlgorithmException ex) {
                    Logger.getLogger(FileReceiveHandler.class.getName()).log(Level.SEVERE, null, ex);
                }

                logger.log(Level.INFO, "Done fetching extended attributes for " + targetFile + " Applying...");

                // Local names ending in a carriage return are moved aside under a _CR suffix while
                // the metadata is copied and then moved back; sidecar files are removed only in
                // the else branch's finally block.
                boolean attributesContainCR = fullFilePath.getName().endsWith("\r");

                if (attributesContainCR) {
                    File fileWithCR = new File(fullFilePath.getParentFile(), fullFilePath.getName() + "_CR");
                    fullFilePath.renameTo(fileWithCR);
                    DmgBuilder.copyFileWithMetadata(fileWithCR, destFile);
                    if (attributesContainCR) {
                        fileWithCR.renameTo(fullFilePath);
                    }
                } else {
                    try {
                        DmgBuilder.copyFileWithMetadata(fullFilePath, destFile);
                    } finally {
                        destFile.delete();
                        connection.deleteFile(extendedAttributesFile);
                    }
                }

                logger.log(Level.INFO, "Done applying extended attributes for " + targetFile + ".");
            }

        } catch (LogException ex) {
            if (logger != null) {
                logger.log(Level.INFO, "Error setting permissions for file " + targetFile + ":  " + ExceptionUtil.describe(ex));
            }
        }
    }

    /**
     * Maps a remote path onto a local file under localPath and hands it to downloadEntry. The
     * remote directory prefix is stripped when present: with remote directory /home/u,
     * /home/u/a/b.txt becomes a/b.txt and lands at localPath/a/b.txt. With enabled false only the
     * part from the last slash is kept, so the tree is flattened. hasError is reset for every
     * entry.
     */
    private void downloadIntoDir(String targetFile, String localPath, int depth) throws Exception {
        hasError = false;
        if (!connection.isCancelled() && !connection.isFailed() && !cancelRequested) {

            String pathToStrip = targetFile;
            if (!getRemoteDirectory().equals("") && !getRemoteDirectory().equals("/") && pathToStrip.startsWith("/")) { //$NON-NLS-1$//$NON-NLS-2$
                String sessionNoSlash = getRemoteDirectory();
                if (!sessionNoSlash.endsWith("/")) { //$NON-NLS-1$

                    sessionNoSlash += "/"; //$NON-NLS-1$
                }
                if (pathToStrip.startsWith(sessionNoSlash)) {

                    pathToStrip = pathToStrip.substring(sessionNoSlash.length());
                }
            }

            if (!enabled && pathToStrip.indexOf("/") != -1) { //$NON-NLS-1$
                pathToStrip = pathToStrip.substring(pathToStrip.lastIndexOf("/")); //$NON-NLS-1$
            }
            pathToStrip = FileUtils.getFriendlyFilename(pathToStrip);
            // Remote paths with a ".." segment are skipped, so no entry can be written outside the
            // download folder.
            if (hasParentReference(pathToStrip)) {
                if (logger != null) {
                    logger.log(Level.INFO, "Skipping " + targetFile + ".   Path leads outside the download folder");
                }
                return;
            }
            File relativeTarget = new File(localPath, pathToStrip);

            downloadEntry(targetFile, relativeTarget, depth);
        } else {
            if (connection.isCancelled()) {
                pendingTotal = 2;
            } else {
                pendingTotal = 3;
            }
            reportProgress();
        }
    }

    /**
     * Handles one remote entry at a local path: directories are created and optionally walked,
     * files are skipped, delta-rebuilt, written to a numbered copy or fully downloaded, then
     * recorded and post-processed. fullFilePath may be reassigned on the way (temp file, numbered
     * copy, renamed result), and the finally block clears the dirty mark on whatever File it holds
     * at that point.
     */
    private void downloadEntry(String targetFile, File fullFilePath, int depth) throws Exception {
        try {
            FileUtils.markDirty(fullFilePath, true);
            hasError = false;
            if (!connection.isCancelled() && !connection.isFailed() && !cancelRequested) {
                // Targets ending in ./ or ../ (either slash style) are pseudo-entries and are
                // ignored.
                if (targetFile.endsWith("../") || targetFile.endsWith("..\\") || targetFile.endsWith("./") || targetFile.endsWith(".\\")) { //$NON-NLS-1$//$NON-NLS-2$
                    return;
                }
                connection.resetState();
                commitCurrentBytes();
                setCurrentIndex(getThreads() + 1);
                status = "Checking"; //$NON-NLS-1$
                String origFileName = fullFilePath.getName();
                lastErrorDetail = fullFilePath.getAbsolutePath();
                pendingTotal = 12;
                reportProgress();
                // A trailing slash or backslash marks a directory; any other target is a file,
                // which is first checked against matchesFilter after reconnect().
                if (!targetFile.endsWith("/") && !targetFile.endsWith("\\")) { //$NON-NLS-1$//$NON-NLS-2$
                    reconnect();
                    if (!matchesFilter(targetFile)) {
                        if (logger != null) {
                            logger.log(Level.INFO, "Skipping " + targetFile + ".   Does not match regular expression");
                        }
                        return;
                    }
                } else {
                    // A regular file where the directory should go stops this entry with message
                    // 30 rather than overwriting it.
                    if (fullFilePath.exists() && !fullFilePath.isDirectory()) {
                        hasError = true;
                        addMessage(new TransferMessage(30, "File \"" + fullFilePath.getAbsolutePath() + "\" exists and is in the way." + //$NON-NLS-1$ //$NON-NLS-2$
                                "\n\nEither delete the existing file, or choose another location to save.")); //$NON-NLS-1$
                        if (logger != null) {
                            logger.log(Level.INFO, "Could not enter directory: " + targetFile);
                        }
                        return;
                    }
                    // Only directories actually created by mkdirs, with isEnabled() true, add to
                    // streamCount.
                    if (isEnabled() && fullFilePath.mkdirs()) {
                        streamCount++;
                    }
                    // When skipDirectories is set, the directory listing is walked and every entry
                    // accepted by fileFilter is handled recursively at depth + 1. Archive entries
                    // set their link target as the include filter and restore enabled afterwards;
                    // link entries are skipped; subdirectories get a trailing slash so the
                    // recursive call takes the directory branch. The original remote directory is
                    // restored after the walk.
                    if (skipDirectories) {
                        String parentDir = connection.getCurrentDirectory();
                        boolean retry = true;
                        while (retry) {
                            if (enabled) {
                                fullFilePath.mkdirs();
                            }
                            try {
                                connection.changeDirectory(targetFile);

                                FileListData fileList = connection.listDirectory("", true, null);
                                for (int i = 0; i < fileList.size(); i++) {
                                    if (connection.isCancelled() || connection.isFailed()) {
                                        return;
                                    }
                                    FileEntry fEntry = fileList.get(i);
                                    if (fileFilter == null || fileFilter.acceptEntry(fEntry)) {
                                        if (fEntry.isArchive()) {
                                            boolean originalMode = enabled;
                                            String savedDir = connection.getCurrentDirectory();
                                            setIncludeFilter(((LinkEntry) fEntry).getLinkTarget());
                                            downloadIntoDir(fEntry.getNote(), fullFilePath.getAbsolutePath(), depth + 1);
                                            connection.changeDirectory(savedDir);
                                            enabled = originalMode;
                                        } else if (fEntry.isLink()) {
                                            logger.log(Level.INFO, "Skipping link file: " + targetFile);
                                        } else if (!fEntry.getPath().equals(".") && !fEntry.getPath().equals("..")) { //$NON-NLS-1$
                                            downloadIntoDir((fEntry.isDirectory()) ? fEntry.getPath() + "/" : fEntry.getPath(), fullFilePath.getAbsolutePath(), depth + 1);
                                        }
                                    }
                                }
                                retry = false;
                            } catch (Exception ex) {
                                retry = handleTransferError(ex, true);
                                if (!retry) {
                                    hasError = true;
                                    ex.printStackTrace();
                                }
                            }
                        }
                        try {
                            if (!connection.isCancelled()) {
                                connection.changeDirectory(parentDir);
                            }
                        } catch (LogException ex) {
                            if (logger != null) {
                                logger.log(Level.INFO, "Could not change to parent directory");
                            }
                        }

                    }
                    // With done set the remote directory is removed after its contents; the same
                    // flag deletes remote files after download elsewhere in this class.
                    if (done) {
                        try {
                            connection.removeDir(targetFile);
                        } catch (LogException ex) {
                            logger.log(Level.INFO, ExceptionUtil.describe(ex));
                        }
                    }
                    // Directory timestamps are set after the contents, because writing files into
                    // a directory changes its modification time.
                    if (sizeChecked && !hidden() && !isAborted()) {

                        status = "Getting Modification Date/Time";
                        pendingTotal = 8;
                        reportProgress();

                        Date modDate = new Date();
                        try {
                            modDate = connection.getModifiedTime(targetFile);
                            fullFilePath.setLastModified(modDate.getTime());
                            new TimestampUpdater(this, fullFilePath, targetFile, logger).applyTimestamps();
                            if (logger != null) {
                                logger.log(Level.INFO, "Date/Time for " + fullFilePath.getName() + " set successfully");
                            }
                        } catch (LogException ex) {
                            if (logger != null) {
                                logger.log(Level.INFO, "Error getting date/time on file " + fullFilePath.getName() + ":  " + ExceptionUtil.describe(ex));
                            }
                        }

                    }
                    if (!SystemHelper.isWindows() && !SystemHelper.isWindowsNT() && paused && !hidden() && !isAborted()) {
                        status = "Getting File Permissions";
                        pendingTotal = 9;
                        reportProgress();
                        applyAttributes(fullFilePath, targetFile);
                    }
                    return;

                }

                // Connection errors are rethrown so doTransfer's retry handling can deal with
                // them; any other failure to read the size is treated as size 0, which sends the
                // entry down the empty-file path.
                String remoteSizeText;
                try {
                    remoteSizeText = connection.getFileSize(targetFile);
                } catch (LogException ex) {
                    if (isConnectionError(ex)) {
                        throw ex;
                    }
                    remoteSizeText = "0"; //$NON-NLS-1$
                }

                // The size may be held back until the remote file has stopped growing; see
                // waitForStableSize.
                String size = "" + waitForStableSize(targetFile, Long.parseLong(remoteSizeText));
                long existingFileSize = 0;
                // In temp-file mode (isIgnoreErrors) the size of an earlier temp copy is noted,
                // with -1 when none exists so it cannot equal any remote size.
                if (isIgnoreErrors()) {
                    File tmpFile = tempFile(fullFilePath);
                    if (tmpFile.exists()) {
                        existingFileSize = tmpFile.length();
                    } else {
                        existingFileSize = -1;
                    }
                }
                // The filter is applied only to top-level entries (depth 0); the modification time
                // is fetched only if the filter has a date bound. Archive mode checks size alone.
                // Errors while filtering are printed and the file is downloaded anyway.
                if (fileFilter != null && depth == 0) {
                    try {
                        long modTime = System.currentTimeMillis();
                        if (fileFilter.getMinModified() != 0L || fileFilter.getMaxModified() != Long.MAX_VALUE) {
                            Date modDate = connection.getModifiedTime(targetFile);
                            modTime = modDate.getTime();
                        }
                        long length = Long.parseLong(size);
                        boolean fileMatch = (resumeAllowed) ? fileFilter.inSizeRange(length) : fileFilter.matches(targetFile, false, length, modTime);
                        if (!fileMatch) {
                            if (logger != null) {
                                logger.log(Level.INFO, "Skipping " + targetFile + ".   Does not match filter");
                            }
                            return;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Empty remote files are never transferred: an empty local file is created,
                // replacing a non-empty one, then permissions, path records and the remote
                // deletion for done are handled here and the method returns.
                if (size.equals("0")) { //$NON-NLS-1$
                    if (!localDir.endsWith(System.getProperty("file.separator"))) { //$NON-NLS-1$
                        localDir += System.getProperty("file.separator"); //$NON-NLS-1$
                    }
                    if (enabled) {
                        fullFilePath.getParentFile().mkdirs();
                    }
                    if (fullFilePath.exists() && fullFilePath.length() > 0) {
                        fullFilePath.delete();
                        if (fullFilePath.createNewFile()) {
                            streamCount++;
                        }
                    } else {
                        if (!fullFilePath.exists()) {
                            if (fullFilePath.createNewFile()) {
                                streamCount++;
                            }
                        }
                    }
                    if (!SystemHelper.isWindows() && !SystemHelper.isWindowsNT() && paused && !hidden() && !isAborted() && !cancelRequested) {
                        status = "Getting File Permissions";
                        pendingTotal = 9;
                        reportProgress();
                        applyAttributes(fullFilePath, targetFile);
                    }
                    filePaths.add(fullFilePath.getAbsolutePath());
                    StringBuffer message = new StringBuffer("Done transferring " + //$NON-NLS-1$
                        fullFilePath.getName() +
                        ".  File was 0 bytes so no download required, just created 0 byte file locally."); //$NON-NLS-1$

                    // When the control connection is up, the remote modification time and size are
                    // stored against the local file in the session; the size is -1 if it cannot be
                    // read. The same step follows every successful outcome below.
                    if (this.isControlConnected()) {
                        long remoteSize = -1;
                        Date modDate = connection.getModifiedTime(targetFile);
                        long remoteTime = modDate.getTime();
                        try {
                            remoteSize = Long.parseLong(connection.getFileSize(targetFile));
                        } catch (Exception ex) {
                        }
                        getSession().put(fullFilePath, remoteTime, remoteSize);
                    }

                    if (logger != null) {
                        logger.log(Level.INFO, message);
                    }
                    if (done) {
                        try {
                            connection.deleteFile(targetFile);
                        } catch (LogException ex) {
                            logger.log(Level.INFO, "Error deleting file " + targetFile + ":  " + ExceptionUtil.describe(ex));
                        }
                    }
                    return;
                }
                // Compression is chosen per file according to acceptsFile.
                connection.setCompressionEnabled(acceptsFile(fullFilePath));
                if (!localDir.endsWith(System.getProperty("file.separator"))) { //$NON-NLS-1$
                    localDir += System.getProperty("file.separator"); //$NON-NLS-1$
                }
                if (enabled) {
                    fullFilePath.getParentFile().mkdirs();
                }
                // When the local file already exists, the event sink decides, with its answer
                // cached in markIndex the same way as lastIndex in download: -1, 0 and 2 ask again
                // next time, other answers stick. Answers 2 and 3 skip the file, so 3 means skip
                // every later existing file without asking.
                if (fullFilePath.exists() && this.eventSink != null) {
                    // ask the event sink what to do with the existing local file
                    if (this.markIndex == -1) {
                        this.markIndex = this.eventSink.checkPath(fullFilePath.getName());
                    } else if (this.markIndex == 0 || this.markIndex == 2) {
                        this.markIndex = this.eventSink.checkPath(fullFilePath.getName());
                    }
                    if (this.markIndex == 2) {
                        return;
                    } else if (this.markIndex == 3) {
                        return;
                    }
                }
                boolean doDownload = true;
                long remoteFileSize = Long.parseLong(size);

                expectedSize = remoteFileSize;

                // localSize stays -1 when there is no local file, so it cannot match any remote
                // size in the checks below.
                long localSize = -1;
                if (fullFilePath.exists()) {
                    localSize = fullFilePath.length();
                }

                // Incremental mode with a server that passes isFileCatalystServer(): a local file,
                // or an earlier temp copy, of the same size whose MD5 matches the remote file is
                // kept, and the download is skipped. A matching temp copy is renamed to the real
                // name and gets its timestamps.
                if (recursive && connection.isFileCatalystServer()) {
                    boolean didMd5 = (remoteFileSize == localSize && verifyFile(fullFilePath, targetFile)) || (remoteFileSize == existingFileSize && verifyFile(tempFile(fullFilePath), targetFile));
                    if (didMd5) {
                        if (isIgnoreErrors() && !fullFilePath.exists() && tempFile(fullFilePath).exists()) {
                            if (logger != null) {
                                logger.log(Level.INFO, "Skipping " + fullFilePath.getName() + ".  It hasn't been modified.  renaming back to original name");
                            }
                            tempFile(fullFilePath).renameTo(fullFilePath);
                            TimestampUpdater updater = new TimestampUpdater(this, fullFilePath, targetFile, logger);
                            updater.applyTimestamps();
                        } else if (logger != null) {
                            logger.log(Level.INFO, "Skipping " + fullFilePath.getName() + ".  It hasn't been modified."); //$NON-NLS-1$
                        }
                        // Skipped files still count their full size in deltaBytesIn.
                        deltaBytesIn += remoteFileSize;
                        if (isControlConnected()) {
                            long remoteSize = -1;
                            Date modDate = connection.getModifiedTime(targetFile);
                            long remoteTime = modDate.getTime();
                            try {
                                remoteSize = Long.parseLong(connection.getFileSize(targetFile));
                            } catch (Exception ex) {
                            }
                            getSession().put(fullFilePath, remoteTime, remoteSize);
                        }
                        doDownload = false;
                    } else if (hasError) {
                        if (logger != null) {
                            logger.log(Level.INFO, "Error during MD5: " + getPath());
                        }
                        return;
                    }
                    reconnect();
                    // A delta rebuild needs a non-empty local or temp copy, getBufferSize() of 1
                    // or 3, shouldUseDelta agreeing for one of the two sizes, and
                    // checkIncrementalPossible() returning true.
                    if (doDownload && ((fullFilePath.exists() && localSize != 0) || (tempFile(fullFilePath).exists() && existingFileSize != 0)) && //do a delta transfer
                        (getBufferSize() == 1 || getBufferSize() == 3) &&
                        (shouldUseDelta(localSize, remoteFileSize) || shouldUseDelta(existingFileSize, remoteFileSize)) &&
                        checkIncrementalPossible()) {
                        long startTime = System.currentTimeMillis();
                        if (logger != null) {
                            logger.log(Level.INFO, "Incremental download for " + fullFilePath.getName() + " (" + getThreads() + " of " + getFileCount() + ")");

                        }

                        try {
                            boolean supportTransparentResume = false;
                            reportProgress();
                            int maxStreams = getStreamIndex();
                            int deltaThreads = getThreads2();
                            String fileName = fullFilePath.getName();
                            String path = fullFilePath.getParentFile().getAbsolutePath();
                            if (isIgnoreErrors() && !fullFilePath.exists() && tempFile(fullFilePath).exists()) {
                                // In temp-file mode with only the temp copy present, the rebuild
                                // works on the temp copy, which is then renamed to the real name.
                                deltaTransfer(tempFile(fullFilePath), targetFile, remoteFileSize, supportTransparentResume, maxStreams, deltaThreads, InstanceIds.getId());
                                tempFile(fullFilePath).renameTo(fullFilePath);
                                TimestampUpdater updater = new TimestampUpdater(this, fullFilePath, targetFile, logger);
                                updater.applyTimestamps();
                            } else {
                                deltaTransfer(fullFilePath, targetFile, remoteFileSize, supportTransparentResume, maxStreams, deltaThreads, InstanceIds.getId());
                            }

                            if (this.isControlConnected()) {
                                long remoteSize = -1;
                                Date modDate = connection.getModifiedTime(targetFile);
                                long remoteTime = modDate.getTime();
                                try {
                                    remoteSize = Long.parseLong(connection.getFileSize(targetFile));
                                } catch (Exception ex) {
                                }
                                // The session key is rebuilt from the parent path and name taken
                                // before the transfer started.
                                getSession().put(new File(path, fileName), remoteTime, remoteSize);
                            }
                        } catch (Exception ex) {
                            // A failed rebuild sets hasError and state 3 but does not fall back to
                            // a full download, because doDownload is cleared either way.
                            ex.printStackTrace();
                            hasError = true;
                            pendingTotal = 3;
                            status = "Transfer error"; //$NON-NLS-1$
                            if (logger != null) {
                                logger.log(Level.SEVERE, ExceptionUtil.describe(ex));
                            }

                        }
                        doDownload = false;
                    } else if (getBufferSize() != 2 && getBufferSize() != 3 || didMd5) {
                        if (getBufferSize() == 0 && !didMd5) {
                            doDownload = true;
                        }
                    } else if (fullFilePath.exists()) {
                        // look for a free numbered name, or an existing numbered copy that already matches
                        int count = 0;
                        boolean fileMatches = false;
                        String fileName = fullFilePath.getName();
                        String path = fullFilePath.getParentFile().getAbsolutePath();
                        String[] parts = StringHelper.splitExtension(fileName);
                        File newLocalFile = new File(path, parts[0] + "_" + count + parts[1]); //$NON-NLS-1$
                        while (newLocalFile.exists()) {
                            fileMatches = verifyFile(newLocalFile, targetFile);
                            if (fileMatches) {
                                break;
                            } else {
                                ++count;
                                newLocalFile = new File(path, parts[0] + "_" + count + parts[1]);
                            }
                        }
                        if (!fileMatches) {
                            fullFilePath = newLocalFile;
                            origFileName = newLocalFile.getName();
                        } else {
                            if (logger != null) {
                                logger.log(Level.INFO, "Skipping " + fullFilePath.getName() + ".  It hasn't been modified. There is an existing file \"" + newLocalFile.getName() + "\" that matches"); //$NON-NLS-1$
                            }
                            deltaBytesIn += remoteFileSize;

                            if (this.isControlConnected()) {
                                long remoteSize = -1;
                                Date modDate = connection.getModifiedTime(targetFile);
                                long remoteTime = modDate.getTime();
                                try {
                                    remoteSize = Long.parseLong(connection.getFileSize(targetFile));
                                } catch (Exception ex) {
                                }
                                getSession().put(fullFilePath, remoteTime, remoteSize);
                            }

                            doDownload = false;
                        }
                    }
                }

                // This local startTime, not the field of the same name, is the start point for the
                // archive rate logged further down.
                long startTime = System.currentTimeMillis();

                if (doDownload && !cancelRequested) { //do a full download
                    // In temp-file mode the real file is deleted and the download goes to the temp
                    // name; the temp copy's current length becomes the offset that download tries
                    // to resume from.
                    if (isIgnoreErrors()) { //download to a temp location so a failure does not overwrite the local file
                        fullFilePath.delete();
                        fullFilePath = tempFile(fullFilePath);
                        localSize = fullFilePath.length();
                    }
                    // A failed download marks the entry 2 and finishes the run when cancelled, or
                    // marks it 3 with hasError otherwise; with recoveryEnabled the partial file is
                    // deleted.
                    if (!transferRange(fullFilePath.getAbsolutePath(), targetFile, localSize, remoteFileSize)) {
                        if (connection.isCancelled() || cancelRequested) {
                            pendingTotal = 2;
                            this.fileStatuses.set(this.getFileLimit(), 2);
                            this.finished = true;
                        } else {
                            pendingTotal = 3;
                            this.fileStatuses.set(this.getFileLimit(), 3);
                            hasError = true;
                        }
                        if (recoveryEnabled && !fullFilePath.delete() && logger != null) {
                            logger.log(Level.INFO, "Error deleting partial file after cancelled or failed download");
                        }
                        reportProgress();
                        return;

                    }
                }
                // The finished temp file is renamed to origFileName, which is the numbered name
                // when keep-both mode picked one; if the rename fails the temp file is left in
                // place and this is logged.
                if (doDownload && isIgnoreErrors() && !hidden() && !isAborted()) {

                    String path = fullFilePath.getParentFile().getAbsolutePath();
                    File newLocalFile = new File(path, origFileName);
                    if (!fullFilePath.renameTo(newLocalFile)) {
                        if (logger != null) {
                            logger.log(Level.INFO, "Error renaming temp file back to original name");
                        }
                    } else {
                        TimestampUpdater updater = new TimestampUpdater(this, fullFilePath, targetFile, logger);
                        updater.applyTimestamps();
                        if (logger != null) {
                            logger.log(Level.INFO, "Successfully renamed: " + fullFilePath.getAbsolutePath() + " --> " + newLocalFile.getAbsolutePath());
                        }
                        fullFilePath = newLocalFile;
                    }
                }

                // Files are queued for the background verifier with a full remote path; a target
                // without a slash is joined to the current remote directory, so a.bin in /in
                // becomes /in/a.bin.
                if (progressive && connectionType == 2 && !connection.isCancelled() && !connection.isFailed() && !hidden() && !cancelRequested && connection.isFileCatalystServer()) {
                    String fileToVerify = targetFile;
                    if (targetFile.indexOf("/") == -1) { //this is a relative path   //$NON-NLS-1$
                        String currentDir = connection.getCurrentDirectory();
                        fileToVerify = currentDir + ((currentDir.endsWith("/")) ? "" : "/") + targetFile; //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
                    }
                    queueForVerification(fullFilePath, fileToVerify);
                }
                // convertReadyToPkd runs only when isForceFileCheck() is true, outside archive
                // mode and when remote files are not being deleted.
                if ((isForceFileCheck()) && !done && !connection.isCancelled() && !cancelRequested && !connection.isFailed() && !resumeAllowed) {
                    convertReadyToPkd(fullFilePath, targetFile);
                }
                if ((done && !connection.isCancelled() && !cancelRequested && !connection.isFailed()) || resumeAllowed) { //transfer complete, so the remote file can be deleted
                    try {
                        connection.deleteFile(targetFile);
                    } catch (LogException ex) {
                        logger.log(Level.INFO, "Error deleting file " + targetFile + ":  " + ExceptionUtil.describe(ex));
                    }
                }
                // Archive handling: protocols that are not FTP-only unzip each volume at once into
                // localDir, record the files and log ratio and rate, then delete the local
                // archive. FTP-only protocols hand each volume to one shared ArchiveExtractor that
                // runs on the default WorkQueue and is drained at the end of doTransfer.
                if (resumeAllowed) {
                    if (!connection.getProtocolVersion().isFtpOnly()) {
                        if (!hidden() && !isAborted() && !connection.isCancelled() && !connection.isFailed()) {
                            status = "Uncompressing archive locally..."; //$NON-NLS-1$
                            if (logger != null) {
                                logger.log(Level.INFO, status);
                            }
                            this.pendingTotal = 6;
                            this.reportProgress();

                            List files = ZipUtils.unzip(fullFilePath, localDir);
                            reconnect();
                            long totalBytes = this.postProcessFiles(files);
                            int transferRateKb = computeRate(totalBytes, startTime);
                            double transferRateKB = transferRateKb / 8.0;
                            double ratio = (double) totalBytes / fullFilePath.length();
                            StringBuffer summary = new StringBuffer("Compression ratio: " + (new DecimalFormat("#.#")).format(ratio) + ":1 - Effective rate: " + transferRateKb + " Kbps (" + (new DecimalFormat("#.#")).format(transferRateKB) + " KB/s)");
                            if (logger != null) {
                                logger.log(Level.INFO, summary);
                            }
                        }
                        fullFilePath.delete();
                    } else {
                        if (this.unzipper == null) {
                            this.unzipper = new ArchiveExtractor(this);
                            this.unzipper.setPreserveAttributes(this.paused);
                            this.unzipper.setLogger(this.logger);
                            WorkQueue.getInstance().executeOnDefault(this.unzipper);
                        }
                        this.unzipper.extract(fullFilePath, localDir);
                    }
                }
                reportProgress();
                // Incremental skips leave here, so an unchanged file is not added to the name and
                // path lists.
                if (recursive && !doDownload) {
                    return;
                }
                if (!connection.isCancelled() && !cancelRequested) { //if not cancelled
                    if (!connection.isFailed() && !hasError) {
                        // For normal, non-archive downloads the remote name is recorded as the
                        // current directory with "./" removed and a trailing slash added, plus the
                        // target, for example /out/ plus x.txt; the canonical local path is
                        // recorded when it can be resolved, the absolute path otherwise.
                        if (!resumeAllowed) {
                            if (!hidden() && !isAborted() && !connection.isCancelled() && !connection.isFailed() && !cancelRequested) {
                                if (this.isControlConnected()) {
                                    long remoteSize = -1;
                                    Date modDate = connection.getModifiedTime(targetFile);
                                    long remoteTime = modDate.getTime();
                                    try {
                                        remoteSize = Long.parseLong(connection.getFileSize(targetFile));
                                    } catch (Exception ex) {
                                    }

                                    getSession().put(fullFilePath, remoteTime, remoteSize);
                                }

                                reportProgress();
                            }
                            String currentWorkingDirectory = connection.getCurrentDirectory();
                            if (!currentWorkingDirectory.endsWith("/")) { //$NON-NLS-1$
                                currentWorkingDirectory += "/"; //$NON-NLS-1$

                            }
                            currentWorkingDirectory = StringHelper.replaceAllOccurrences(currentWorkingDirectory, "./", ""); //$NON-NLS-1$ $NON-NLS-2$

                            fileNames.add(currentWorkingDirectory + targetFile);
                            try {
                                this.filePaths.add(fullFilePath.getCanonicalPath());
                            } catch (Exception ex) {
                                this.filePaths.add(fullFilePath.getAbsolutePath());
                            }
                        }
                    } else {
                        reportProgress();
                    }
                } else {
                    // A cancel during this entry marks the whole run finished.
                    finished = true;
                    reportProgress();
                }
            } else {
                if (connection.isCancelled()) {
                    pendingTotal = 2;
                } else {
                    pendingTotal = 3;
                }
                reportProgress();
            }
        } finally {
            FileUtils.markDirty(fullFilePath, false);
        }
    }

    /**
     * Records a batch of extracted archive files and returns their total size in bytes. Each
     * file's remote name is its local path with the localDir prefix cut off and backslashes turned
     * into slashes: /dl/a/b.txt under /dl/ becomes a/b.txt. Session data, permissions and remote
     * deletes follow per file, and fileStatuses is rebuilt at the end. Errors are logged and the
     * bytes counted so far are still returned.
     */
    long postProcessFiles(List<File> files) {
        if (this.logger != null) {
            this.logger.log(Level.INFO, "Post processing extracted files...");
        }
        long total = 0;
        try {
            String currentWorkingDirectory = connection.getCurrentDirectory();
            if (!currentWorkingDirectory.endsWith("/")) { //$NON-NLS-1$
                currentWorkingDirectory += "/"; //$NON-NLS-1$
            }
            currentWorkingDirectory = StringHelper.replaceAllOccurrences(currentWorkingDirectory, "./", ""); //$NON-NLS-1$ $NON-NLS-2$
            int count = 0;
            for (ListIterator<File> iterator = files.listIterator();
                    iterator.hasNext() && !hidden() && !isAborted() && !cancelRequested;) {
                // Every 10,000 files, starting with the first, progress is logged and a keepAlive
                // is sent, except when getSkippedCount() is 3, so that long extractions do not
                // drop the control connection.
                if (this.logger != null && count % 10000 == 0) {
                    logger.log(Level.INFO, "Processed " + count + " files sofar...");
                    if (getSkippedCount() != 3) {
                        this.connection.keepAlive();
                    }
                }
                File completeFile = iterator.next();

                total += completeFile.length();
                String pathToStore = completeFile.getAbsolutePath().substring(localDir.length()).replace('\\', '/');
                if (this.isControlConnected()) {
                    long remoteSize = -1;

                    try {
                        remoteSize = Long.parseLong(connection.getFileSize(pathToStore));
                    } catch (Exception ex) {
                    }

                    Date modDate = connection.getModifiedTime(pathToStore);
                    long remoteTime = modDate.getTime();
                    getSession().put(completeFile, remoteTime, remoteSize);
                }
                // Permissions and per-file remote deletion apply only to protocols that are not
                // FTP-only; FTP-only runs delete in one batch after the loop.
                if (!SystemHelper.isWindows() && !SystemHelper.isWindowsNT() && !connection.getProtocolVersion().isFtpOnly() && paused && !hidden() && !isAborted() && !cancelRequested) {
                    status = "Getting File Permissions";
                    pendingTotal = 9;
                    reportProgress();
                    applyAttributes(completeFile, pathToStore);
                }

                if (done && !connection.getProtocolVersion().isFtpOnly()) {
                    connection.deleteFile(pathToStore);
                }

                fileNames.add(currentWorkingDirectory + pathToStore);
                try {
                    this.filePaths.add(completeFile.getCanonicalPath());
                } catch (Exception ex) {
                    this.filePaths.add(completeFile.getAbsolutePath());
                }
                ++count;
            }
            // The batch delete receives every name recorded in fileNames so far, including names
            // added by earlier calls or by plain downloads.
            if (done && connection.getProtocolVersion().isFtpOnly()) {
                if (logger != null) {
                    logger.log(Level.INFO, "Deleteing files from server...");
                }
                connection.deleteFiles(fileNames);
                if (logger != null) {
                    logger.log(Level.INFO, "Done deleteing files from server.");
                }
            }
            // fileStatuses now runs parallel to filePaths rather than to the archive volumes: one
            // success (1) for each recorded path.
            fileStatuses.clear();
            for (int i = 0; i < filePaths.size(); i++) {
                fileStatuses.add(Integer.valueOf(1));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (this.logger != null) {
                this.logger.log(Level.INFO, "Error post processing files: " + ex.toString());
            }
        }
        if (this.logger != null) {
            this.logger.log(Level.INFO, "Finished post processing extracted files.");
        }
        return total;
    }

    /**
     * Rebuilds an existing local file from the remote one by exchanging signatures and deltas: a
     * signature of the local file is uploaded, the server builds a delta file, the delta is
     * downloaded and Rsync.rebuildFile applies it. downloadEntry passes the remote file size as
     * localFileSize, and that figure is what gets credited to the totals and the rate. The finally
     * block deletes the local signature and the listed remote temporary files.
     */
    public void deltaTransfer(File fullFilePath, String targetFile, long localFileSize, boolean supportResume, int maxStreams, int currentThreadCount, String algorithm) throws LogException, IOException, Exception {
        int remoteDeltaFile = 0;
        LinkedList fileList = new LinkedList();
        LinkedList remoteList = new LinkedList();
        try {

            String remoteSigFile = signatureFileName(targetFile, algorithm);
            String tmpSignatureFile = signatureFileName(fullFilePath.getName(), algorithm);
            String remoteDeltaFileName = "";
            String tmpDeltaName = "";
            File deltaFile = new File(fullFilePath.getParent(), tmpSignatureFile);
            transferStart = System.currentTimeMillis();
            status = "Initializing..."; //$NON-NLS-1$
            this.pendingTotal = 7;
            reportProgress();
            //generate signature of the local file
            if (logger != null) {
                logger.log(Level.INFO, "Generating signatures for " + fullFilePath.getName() + "...");
            }
            status = "Generating signatures for " + fullFilePath.getName() + "...";
            this.pendingTotal = 13;
            reportProgress();

            int blocksize = 0;
            try {
                // The signature block size is the square root of the local file length, rounded: a
                // 1,000,000-byte file uses 1,000-byte blocks, and 10,485,760 bytes gives about
                // 3238.2, so 3,238. The same block size is sent to the server and used for the
                // rebuild.
                blocksize = (int) (double) Math.round(Math.sqrt(fullFilePath.length()));
                if (connection.isCancelled() && connection.isFailed() && hidden() && cancelRequested) {
                    return;
                }
                Rsync.createSignature(fullFilePath, deltaFile, blocksize);
                fileList.add(deltaFile);
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (NoSuchAlgorithmException ex) {
                ex.printStackTrace();
            }

            //upload signature
            if (!(hidden() || cancelRequested)) {

                //calculate optimum chunk size
                int currentChunkSize = spareCount;
                int currentSegmentCount = segmentCount;
                int baseThreadCount = blockSize;
                int currentTransferMode = this.getSkippedCount();
                long tempFileSize = deltaFile.length();
                int maximumThreadCount = computeRetryChunkSize(tempFileSize, baseThreadCount, this.getSkippedCount());
                if (dirMode) {
                    currentChunkSize = computeChunkSize(tempFileSize, currentChunkSize);
                }
                if (currentChunkSize < maximumThreadCount) {
                    currentChunkSize = maximumThreadCount;
                }
                if (tempFileSize / currentChunkSize < currentSegmentCount) {
                    currentSegmentCount = (int) (tempFileSize / currentChunkSize);
                    if (tempFileSize % currentChunkSize != 0) {
                        currentSegmentCount++;
                    }
                    if (currentSegmentCount == 0) {
                        currentSegmentCount = 1;
                    }
                }
                setRemoteSize(tempFileSize);
                reconnect();
                status = "Uploading signature file...";
                pendingTotal = 4;
                reportProgress();
                if (logger != null) {
                    logger.log(Level.INFO, "Uploading signatures for " + fullFilePath.getName() + "...");
                }
                try {
                    connection.uploadFile(deltaFile.getAbsolutePath(), remoteSigFile, tempFileSize, 0, threadCount, currentSegmentCount, currentChunkSize, maximumThreadCount, false, false, currentTransferMode);
                    remoteList.add(remoteSigFile);
                } catch (LogException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                if (!(connection.isCancelled() || connection.isFailed() || hidden() || cancelRequested)) {

                    //calculate deltas on the server
                    if (logger != null) {
                        logger.log(Level.INFO, "Calculating deltas for " + fullFilePath.getName() + "...");
                    }
                    status = "Calculating deltas for " + fullFilePath.getName() + "...";
                    this.pendingTotal = 14;

                    reportProgress();
                    try {
                        if (connection.isCancelled() && connection.isFailed() && hidden() && cancelRequested) {
                            return;
                        }
                        // createDeltaFileWithLog is tried first, with its last flag true only
                        // outside delta mode. If the server answers with an error containing
                        // Invalid command arguments, the older createDeltaFile command is used
                        // instead, and remoteDeltaFile stays 0 so the older delta file naming is
                        // used below.
                        try {
                            if (isDeltaEnabled()) {
                                connection.createDeltaFileWithLog(targetFile, remoteSigFile, blocksize, supportResume, maxStreams, currentThreadCount, algorithm, false);
                            } else {
                                connection.createDeltaFileWithLog(targetFile, remoteSigFile, blocksize, supportResume, maxStreams, currentThreadCount, algorithm, true);
                            }
                            remoteDeltaFile = 1;
                        } catch (LogException ex) {
                            // older servers do not accept the extended command
                            if (ExceptionUtil.describe(ex).indexOf("Invalid command arguments") == -1) {
                                throw (ex);
                            }
                            connection.createDeltaFile(targetFile, remoteSigFile, blocksize, supportResume, maxStreams, currentThreadCount);
                            remoteDeltaFile = 0;
                        }
                    } catch (LogException ex) {
                        ex.printStackTrace();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    if (!(hidden() || cancelRequested)) {
                        // The delta file name depends on which command built it: the older command
                        // writes the target name plus .fcdeltas, the newer one the name returned
                        // by Rsync.deltaFileName for the algorithm.
                        if (remoteDeltaFile == 0) {
                            if (logger != null) {
                                logger.log(Level.INFO, "delta transfer using < v2.4.2 protocol for file:" + fullFilePath.getName() + "...");
                            }
                            remoteDeltaFileName = targetFile + ".fcdeltas";
                            tmpDeltaName = fullFilePath.getName() + ".fcdeltas";

                        } else {
                            remoteDeltaFileName = Rsync.deltaFileName(targetFile, algorithm);
                            tmpDeltaName = Rsync.deltaFileName(fullFilePath.getName(), algorithm);
                        }
                        remoteList.add(remoteDeltaFileName);

                        //get size of delta file from remote server
                        reconnect();

                        String deltaSizeText;
                        try {
                            deltaSizeText = connection.getFileSize(remoteDeltaFileName);
                        } catch (LogException ex) {
                            deltaSizeText = "0";
                            ex.printStackTrace();
                        } catch (IOException ex) {
                            deltaSizeText = "0";
                            ex.printStackTrace();
                        }

                        long tmpFileSize;
                        try {
                            tmpFileSize = Long.parseLong(deltaSizeText);
                        } catch (NumberFormatException ex) {
                            tmpFileSize = 0;
                        }
                        int deltaThreadCount = computeRetryChunkSize(tmpFileSize, maximumThreadCount, this.getSkippedCount());
                        if (dirMode) {
                            currentChunkSize = computeChunkSize(tmpFileSize, currentChunkSize);
                        }
                        if (currentChunkSize < deltaThreadCount) {
                            currentChunkSize = deltaThreadCount;
                        }
                        if (tmpFileSize / currentChunkSize < currentSegmentCount) {
                            int deltaSegmentCount = (int) (tmpFileSize / currentChunkSize);
                            if (tmpFileSize % currentChunkSize != 0) {
                                deltaSegmentCount++;
                            }
                            if (deltaSegmentCount == 0) {
                                deltaSegmentCount = 1;
                            }
                        }
                        // expectedSize, and totalSize for a single-entry run, now describe the
                        // delta file being downloaded rather than the target file.
                        setRemoteSize(tmpFileSize);

                        if (logger != null) {
                            logger.log(Level.INFO, "Downloading deltas for " + fullFilePath.getName() + "...");
                        }
                        status = "Downloading delta file...";
                        pendingTotal = 4;
                        reportProgress();

                        File outfile = new File(fullFilePath.getParent(), tmpDeltaName);
                        remoteList.add(outfile);
                        // deltaOnly keeps the delta bytes out of totalTransferred; the whole file
                        // size is credited once the rebuild succeeds.
                        if (!download(outfile.getAbsolutePath(), remoteDeltaFileName, 0, tmpFileSize, true)) {
                            if (connection.isCancelled()) {
                                pendingTotal = 2;
                            } else {
                                pendingTotal = 3;
                            }
                            reportProgress();
                            return;
                        }
                        // In delta mode the delta file may still be growing on the server: while
                        // isDeltaDone() reports true it is fetched again every second from its
                        // current local length, with sync forced on so the resume checks apply;
                        // the caller's sync setting is restored afterwards.
                        if (this.isDeltaEnabled()) {
                            boolean oldSync = isSyncEnabled();
                            setSyncEnabled(true);

                            while (connection.isDeltaDone()) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException ex) {
                                }
                                try {
                                    download(outfile.getAbsolutePath(), remoteDeltaFileName, outfile.length(), tmpFileSize, true);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            setSyncEnabled(oldSync);
                        }

                        if (!(connection.isCancelled() || connection.isFailed() || hidden() || cancelRequested)) {
                            if (logger != null) {
                                logger.log(Level.INFO, "Rebuilding file");
                            }
                            status = "Rebuilding file " + fullFilePath.getName() + "...";
                            pendingTotal = 15;
                            reportProgress();
                            try {
                                if (connection.isFinished() && connection.isFailed() && cancelRequested && hidden()) {
                                    return;
                                }
                                // rebuildFile returns the path of the rebuilt file, and the
                                // metadata and verification steps below work on that path.
                                fullFilePath = new File(Rsync.rebuildFile(fullFilePath, outfile, blocksize, supportResume, getBufferSize() == 3, this));
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                throw ex;
                            }
                            if (!(hidden() || cancelRequested)) {
                                reconnect();
                                status = "Transfer done...";
                                pendingTotal = 11;
                                reportProgress();
                                // The rebuilt file's full size counts as transferred, and the rate
                                // is computed from it over the time since getTransferStart().
                                totalTransferred += (localFileSize);
                                elapsed = System.currentTimeMillis() - getTransferStart();
                                elapsedTime = System.currentTimeMillis() - startMillis;
                                lastRate = (int) (localFileSize * 8 / 1024.0 / ((System.currentTimeMillis() - getTransferStart()) / 1000.0));
                                reportProgress();
                                if (!connection.isCancelled() && !connection.isFailed() && !cancelRequested) {
                                    logTransferSummary(fullFilePath);
                                }
                                if (sizeChecked && !hidden() && !isAborted() && !cancelRequested) {

                                    status = "Getting Modification Date/Time";
                                    pendingTotal = 8;
                                    reportProgress();

                                    Date modDate = new Date();
                                    try {

                                        modDate = connection.getModifiedTime(targetFile);
                                        fullFilePath.setLastModified(modDate.getTime());
                                        new TimestampUpdater(this, fullFilePath, targetFile, logger).applyTimestamps();
                                        if (logger != null) {
                                            logger.log(Level.INFO, "Date/Time for " + fullFilePath + " set successfully");
                                        }
                                    } catch (Exception ex) {
                                        if (logger != null) {
                                            logger.log(Level.INFO, "Error getting date/time on file " + fullFilePath + ":  " + ExceptionUtil.describe(ex));
                                        }
                                    }

                                }
                                if (!SystemHelper.isWindows() && !SystemHelper.isWindowsNT() && paused && !(connection.isCancelled() || connection.isFailed())) {
                                    status = "Setting File Permissions";
                                    pendingTotal = 9;
                                    reportProgress();
                                    applyAttributes(fullFilePath, targetFile);
                                }
                                // The rebuilt file goes through the same size check as a download
                                // and, in progressive mode, a full MD5 comparison whose failure
                                // sets hasError with message 32.
                                checkFileSize(fullFilePath, targetFile);
                                if (progressive && !(connection.isCancelled() || connection.isFailed() || hidden() || hasError || cancelRequested)) {
                                    status = "Verifying... "; //$NON-NLS-1$
                                    if (logger != null) {
                                        logger.log(Level.INFO, status);
                                    }
                                    this.pendingTotal = 5;
                                    reportProgress();
                                    if (!verifyFile(fullFilePath, targetFile)) {
                                        hasError = true;
                                        addMessage(new TransferMessage(32, "Integrity check failed, files don't match")); //$NON-NLS-1$
                                        if (logger != null) {
                                            logger.log(Level.WARNING, getPath());
                                        }
                                        return;
                                    }
                                    if (this.logger != null) {
                                        this.logger.log(Level.INFO, "Files are identical.");
                                    }

                                }
                            } else {
                                return;
                            }

                        } else {
                            if (connection.isCancelled() || hidden()) {
                                pendingTotal = 2;
                                status = "Transfer Cancelled..."; //$NON-NLS-1$
                            }
                            if (connection.isFailed()) {
                                pendingTotal = 3;
                                status = "Transfer error..."; //$NON-NLS-1$
                            }
                            if (cancelRequested) {
                                pendingTotal = 2;
                                status = "Transfer stopped..."; //$NON-NLS-1$
                            }
                        }
                    } else {
                        return;
                    }

                } else {
                    if (connection.isCancelled() || hidden()) {
                        pendingTotal = 2;
                        status = "Transfer Cancelled..."; //$NON-NLS-1$
                    }
                    if (connection.isFailed()) {
                        pendingTotal = 3;
                        status = "Transfer error..."; //$NON-NLS-1$
                    }
                    if (cancelRequested) {
                        pendingTotal = 2;
                        status = "Transfer stopped..."; //$NON-NLS-1$
                    }
                }
            } else {
                return;
            }

        } finally {
            deleteLocalFiles(fileList);
            deleteRemoteFiles(remoteList);
        }
    }

    /**
     * Splits on either slash style and looks for a segment that is exactly "..": a/../b and ..\x
     * match, while a/..b does not.
     */
    private static boolean hasParentReference(String path) {
        for (String part : path.split("[/\\\\]")) { //$NON-NLS-1$
            if (part.equals("..")) { //$NON-NLS-1$
                return true;
            }
        }
        return false;
    }

    /**
     * In a single-entry run the overall total follows the current file's size, so overall and
     * per-file progress stay the same.
     */
    private void setRemoteSize(long tmpFileSize) {
        this.expectedSize = tmpFileSize;
        if (entries.size() == 1) {
            this.totalSize = this.expectedSize;
        }
    }

    /**
     * Appends a timing record to benchmark_Linux.txt, benchmark_Win.txt or benchmark_Mac.txt in
     * the working directory. Elapsed time is written as HH:MM:SS followed by the raw milliseconds:
     * 3,725,500 ms is 3,725 s, or 62 min 5 s, or 1 h 2 min 5 s, giving 01:02:05:3725500. The line
     * labelled Bandwidth prints threadCount. I/O errors are ignored.
     */
    public void writeBenchmark() {
        long etime = System.currentTimeMillis() - startTime;
        int elapsedSeconds = (int) etime / 1000;
        int minutes = elapsedSeconds / 60;
        int seconds = elapsedSeconds % 60;
        int hours = minutes / 60;
        minutes = minutes % 60;
        String strHour = hours + "";
        while (strHour.length() < 2) {
            strHour = "0" + strHour;
        }
        String strMinute = minutes + "";
        while (strMinute.length() < 2) {
            strMinute = "0" + strMinute;
        }
        String strSecond = seconds + "";
        while (strSecond.length() < 2) {
            strSecond = "0" + strSecond;
        }

        String incrementalMode = "off";
        if (recursive) {
            incrementalMode = "on";
        }
        StringBuffer inputData = new StringBuffer();
        inputData.append("Incremental mode " + incrementalMode + " \r\n");
        inputData.append("Bandwidth " + threadCount + " Kbps \r\n");

        String platform;
        // Platform choice: Linux first, Windows only when the system is not a Mac, and anything
        // else is reported as Mac.
        if (SystemHelper.isLinux()) {
            platform = "Linux";
        } else if (!SystemHelper.isMac() && SystemHelper.isWindows()) {
            platform = "Windows";
        } else {
            platform = "Mac";
        }

        inputData.append("Platform " + platform + " \r\n");
        inputData.append("Total elapsed time for downloading ");

        String platInfo;
        if (SystemHelper.isLinux()) {
            platInfo = "_Linux";
        } else if (!SystemHelper.isMac() && SystemHelper.isWindows()) {
            platInfo = "_Win";
        } else {
            platInfo = "_Mac";
        }
        String timeData = strHour + ":" + strMinute + ":" + strSecond + ":" + etime;
        try {
            BufferedWriter out = new BufferedWriter(new FileWriter("benchmark" + platInfo + ".txt", true));
            out.write(inputData.toString());
            out.write(timeData + "\r\n");
            out.close();
        } catch (IOException e) {
        }
    }

    /**
     * Measures every entry's remote size through measureRemote; it runs once before the download
     * loop and again after a file grows, right after totalSize has been reset to 0.
     */
    @Override
    void prepareTransfer() throws IOException {
        for (int i = 0; i < this.entries.size(); i++) {
            this.measureRemote(this.entries.get(i).toString());
        }
    }

    /**
     * Temp copy name, chosen by fileCount: 0 gives a prefixed name .fctmp.<id>.<name>, 1 gives
     * <name>.<id>.tmp, and any other value returns the file unchanged, so temp-file mode then
     * writes to the real name. For a.txt that is .fctmp.<id>.a.txt or a.txt.<id>.tmp.
     */
    protected File tempFile(File actualFile) {
        if (this.fileCount == 0) {
            String fileName = actualFile.getName();
            String path = actualFile.getParentFile().getAbsolutePath();
            actualFile = new File(path, ".fctmp." + InstanceIds.getId() + "." + fileName);
        } else if (this.fileCount == 1) {
            String fileName = actualFile.getName();
            String path = actualFile.getParentFile().getAbsolutePath();
            actualFile = new File(path, fileName + "." + InstanceIds.getId() + ".tmp");
        }
        return actualFile;

    }

    /**
     * For targets matching waitStaticFilter, polls the remote size once a second until it has
     * stayed the same for waitStaticMillis seconds; every change restarts that quiet period. With
     * a value of 5, a size going from 100 to 150 two seconds in keeps the wait going until 5 s
     * pass without change. The final size replaces the first one in totalSize and is returned; if
     * hidden() ends the wait early, totalSize is left as it was.
     */
    protected long waitForStableSize(String targetFile, long remoteFileSize) throws IOException {
        long originalRemoteFileSize = remoteFileSize;
        if ((waitStaticMillis != 0) && !waitStaticFilter.equals("") && StringHelper.wildcardMatch(targetFile, waitStaticFilter)) {
            String newSize;
            int count = 0;
            if (logger != null) {
                logger.debug("Waiting for " + targetFile + " to remain static for " + waitStaticMillis + " seconds...");
            }
            long timeMillis = System.currentTimeMillis();
            while ((System.currentTimeMillis() - timeMillis) < (waitStaticMillis * 1000L) && !hidden()) {
                newSize = connection.getFileSizeCached(targetFile, true);
                long newRemoteFileSize = Long.parseLong(newSize);
                if (newRemoteFileSize != remoteFileSize) {
                    remoteFileSize = newRemoteFileSize;
                    timeMillis = System.currentTimeMillis();
                    // Size changes and static results are only logged on every tenth poll, to keep
                    // the log short during long waits.
                    if (count != 0 && (count % 10 == 0) && logger != null) {
                        logger.debug(targetFile + " size now " + StringHelper.formatSize(remoteFileSize));
                    }
                } else {
                    if (count != 0 && (count % 10 == 0) && logger != null) {
                        logger.debug(targetFile + " is static");
                    }
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    Logger.getLogger(FileTransferHandler.class.getName()).log(Level.SEVERE, null, ex);
                }
                count++;
            }
            if (!hidden()) {
                if (logger != null) {
                    // count is the number of one-second polls, so count minus waitStaticMillis
                    // approximates how long the file kept growing: 8 polls with a 5-second window
                    // logs 3 seconds.
                    logger.debug(targetFile + " stopped growing after " + (count - waitStaticMillis) + " seconds and has remained static for " + waitStaticMillis + " seconds.");
                }
                this.totalSize -= originalRemoteFileSize;
                this.totalSize += remoteFileSize;
            }
        }
        return remoteFileSize;

    }

}
