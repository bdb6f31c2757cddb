package unlimited.core.util.archive;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import unlimited.fc.client.transfer2.Stoppable;
import unlimited.fc.logging.FileLogger;

/**
 * Unzips archives on its own thread while the transfer that hands them over
 * goes on downloading. {@link #start()} says no more archives will come;
 * {@link #state()} is 2 once all of them are extracted.
 */
public class ArchiveExtractor implements Runnable {

    private final Stoppable listener;
    private final LinkedList<File[]> pending = new LinkedList<File[]>();
    private final List<File> extracted = new ArrayList<File>();
    private boolean preserveAttributes = false;
    private FileLogger logger = null;
    private boolean inputDone = false;
    private int state = 0;
    private String currentFile = "";
    private long totalBytes = 0;

    public ArchiveExtractor(Stoppable listener) {
        this.listener = listener;
    }

    public void setPreserveAttributes(boolean preserveAttributes) {
        this.preserveAttributes = preserveAttributes;
    }

    public void setLogger(FileLogger logger) {
        this.logger = logger;
    }

    /** Queues an archive to be extracted into the folder. */
    public synchronized void extract(File archive, String outputDir) {
        pending.add(new File[]{archive, new File(outputDir)});
        notifyAll();
    }

    /** No more archives will be queued. */
    public synchronized void start() {
        inputDone = true;
        notifyAll();
    }

    public synchronized int state() {
        return state;
    }

    /** Waits up to the given time for the extraction to end. */
    public synchronized void step(long millis) {
        if (state != 2) {
            try {
                wait(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public synchronized String currentFile() {
        return currentFile;
    }

    public synchronized List<File> extractedFiles() {
        return new ArrayList<File>(extracted);
    }

    /** The size of the archives extracted. */
    public synchronized long totalBytes() {
        return totalBytes;
    }

    @Override
    public void run() {
        while (true) {
            File[] next;
            synchronized (this) {
                while (pending.isEmpty() && !inputDone) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        inputDone = true;
                    }
                }
                if (pending.isEmpty() || listener.isStopRequested()) {
                    state = 2;
                    notifyAll();
                    return;
                }
                next = pending.removeFirst();
                state = 1;
                currentFile = next[0].getName();
            }
            try {
                List<File> files = ZipUtils.unzip(next[0], next[1].getPath(), listener, preserveAttributes);
                synchronized (this) {
                    extracted.addAll(files);
                    totalBytes += next[0].length();
                }
                next[0].delete();
            } catch (Exception e) {
                if (logger != null) {
                    logger.log(Level.WARNING, "Error extracting " + next[0].getName() + ": " + e);
                }
            }
        }
    }
}
