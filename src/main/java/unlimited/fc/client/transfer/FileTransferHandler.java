package unlimited.fc.client.transfer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;

import unlimited.core.ftp.FcClientEngine;
import unlimited.core.util.ExceptionUtil;
import unlimited.fc.client.transfer2.TransferMessage;
import unlimited.fc.logging.LogException;

/**
 * The upload transfer: sends the local files, and folders with all they hold,
 * into a remote folder ("" for the current one).
 */
public class FileTransferHandler extends AbstractTransfer {

    String remoteDir = ""; //$NON-NLS-1$
    private static int threadCounter = 0;

    public FileTransferHandler(FcClientEngine connection, Vector entries, String remoteDir) {
        this.connection = connection;
        this.entries = entries;
        this.remoteDir = remoteDir == null ? "" : remoteDir;
        this.fileNames = new ArrayList(entries.size());
        this.filePaths = new ArrayList(entries.size());
        this.fileStatuses = new ArrayList(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            fileStatuses.add(Integer.valueOf(0));
        }
        this.pendingTotal = 7;
        status = "Initializing..."; //$NON-NLS-1$
    }

    @Override
    public void doTransfer() {
        Thread.currentThread().setName("FileCatalystTransferHandler_thread" + (threadCounter++)); //$NON-NLS-1$
        try {
            connection.resetState();
            connection.addObserver(this);
            startTime = System.currentTimeMillis();
            reportProgress();
            try {
                prepareTransfer();
            } catch (IOException ex) {
                hasError = true;
                addMessage(new TransferMessage(10, ExceptionUtil.describe(ex)));
            }
            for (int i = 0; i < entries.size() && !hasError && !cancelRequested; i++) {
                fileLimit = i;
                File local = new File(entries.get(i).toString());
                boolean retry = true;
                while (retry) {
                    try {
                        upload(local, remoteDir.equals("") ? local.getName() : remoteDir + "/" + local.getName()); //$NON-NLS-1$ //$NON-NLS-2$
                        retry = false;
                    } catch (Exception ex) {
                        retry = handleTransferError(ex, true);
                        if (!retry) {
                            hasError = true;
                            addMessage(new TransferMessage(1, ExceptionUtil.describe(ex)));
                        }
                    }
                }
                fileStatuses.set(i, hasError ? 3 : connection.isCancelled() ? 2 : 1);
            }
            connection.deleteObserver(this);
            this.stopped = true;
        } finally {
            reportProgress();
        }
    }

    private void upload(File local, String remote) throws Exception {
        if (local.isDirectory()) {
            try {
                connection.makeDirectories(remote);
            } catch (LogException ex) {
                if (!connection.canChangeDirectory(remote)) {
                    throw ex;
                }
            }
            File[] children = local.listFiles();
            for (int i = 0; children != null && i < children.length && !hasError && !cancelRequested; i++) {
                upload(children[i], remote + "/" + children[i].getName()); //$NON-NLS-1$
            }
        } else if (!transferRange(local.getPath(), remote, 0, local.length())) {
            hasError = true;
            addMessage(new TransferMessage(1, "Error transferring " + local.getName() + ":  " + connection.getLastMessage())); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    @Override
    boolean transferRange(String local, String remote, long start, long end) throws Exception {
        File file = new File(local);
        connection.resetState();
        commitCurrentBytes();
        setCurrentIndex(getThreads() + 1);
        progressMessage = file.getAbsolutePath();
        statusMessage = remote;
        lastErrorDetail = file.getAbsolutePath();
        expectedSize = end;
        pendingTotal = 4;
        status = "Uploading..."; //$NON-NLS-1$
        if (logger != null) {
            logger.log(Level.INFO, "Uploading " + remote);
        }
        reportProgress();
        transferStart = System.currentTimeMillis();
        connection.uploadFile(local, remote, end, start, 0, entries.size(), getThreads(), 0, start > 0, false, getSkippedCount());
        updateCurrentBytes(false, end - start);
        fileNames.add(remote);
        filePaths.add(file.getAbsolutePath());
        reportProgress();
        return !connection.isCancelled() && !connection.isFailed();
    }

    @Override
    void prepareTransfer() throws IOException {
        for (int i = 0; i < entries.size(); i++) {
            measureLocal(new File(entries.get(i).toString()));
        }
    }

    private void measureLocal(File file) throws IOException {
        if (!file.exists()) {
            throw new IOException(file + " does not exist"); //$NON-NLS-1$
        }
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            measureLocal(children[i]);
        }
        if (file.isFile()) {
            totalSize += file.length();
        }
        incrementFilesDone();
    }
}
