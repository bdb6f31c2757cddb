/*
 * Base class for transfer jobs that a subclass runs on its own thread: run calls the subclass's
 * doTransfer and then releases the instance id. It holds the counters, flags and settings that the
 * transfer fills as it goes, and exposes them through TransferModel getters that observers poll
 * for byte counts, percentages, rates and time labels. Progress combines finished bytes, the live
 * count from the connection and separate delta and signature counters. MD5 checks hash the local
 * file and ask the server for its hash on two parallel threads, while a nested FileVerifier thread
 * drains a queue of "local;remote" keys. Recovery helpers classify exceptions by their message
 * text and reconnect up to maxRetries times, pausing retryWait milliseconds between attempts.
 */
package unlimited.fc.client.transfer;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import unlimited.core.ftp.FcClientEngine;
import unlimited.core.util.ExceptionUtil;
import unlimited.core.util.FileUtils;
import unlimited.core.util.InstanceIds;
import unlimited.core.util.Md5Cache;
import unlimited.core.util.StringHelper;
import unlimited.core.util.SystemHelper;
import unlimited.fc.client.cache.FileCache;
import unlimited.fc.client.transfer2.FileEntry;
import unlimited.fc.client.transfer2.FileListData;
import unlimited.fc.client.transfer2.FileOp;
import unlimited.fc.client.transfer2.FileSelectionFilter;
import unlimited.fc.client.transfer2.Stoppable;
import unlimited.fc.client.transfer2.TransferClient;
import unlimited.fc.client.transfer2.TransferMessage;
import unlimited.fc.client.transfer2.TransferModel;
import unlimited.fc.client.transfer2.UdpTransferMetrics;
import unlimited.fc.logging.FileLogger;
import unlimited.fc.logging.LogException;
import unlimited.fc.script.post.ScriptRunner;

/**
 *
 * @description This class provides interface for transfer implementations as well as some common functionality
 */
public abstract class AbstractTransfer extends TransferModel implements Runnable, Observer, Stoppable, ScriptRunner.ErrorListener {

    /**
     * At most one fraction digit, so 12.34 is printed as "12.3"; logTransferSummary uses it for
     * the average and last rates.
     */
    private static final DecimalFormat rateFormat = new DecimalFormat("#.#");

    /**
     * No digit grouping and at most two fraction digits, so a ratio of 1234.567 prints as
     * "1234.57" in the default locale.
     */
    private static final NumberFormat ratioFormat = createRatioFormat();

    private static NumberFormat createRatioFormat() {
        NumberFormat format = NumberFormat.getInstance();
        format.setGroupingUsed(false);
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(2);
        return format;
    }
    /**
     * Raw list of the current entries; getNames and isContentMatch iterate it, so it must be set
     * before either is called.
     */
    List entries = null;
    List pendingFiles = null;
    FcClientEngine connection = null;
    protected String status = "";
    /**
     * Index of the file being worked on, returned by getThreads; set it through setCurrentIndex so
     * the Android byte fallback is reset.
     */
    private int currentIndex = 0;
    int lastRate = 0;
    /**
     * Count of measured entries, raised by incrementFilesDone from measureRemote and measureEntry
     * and returned by getConnections.
     */
    int filesDone = 0;
    int uploadRate = 0;
    boolean skipDirectories = false;
    boolean enabled = true;
    long startTime = 0L;
    /**
     * Captured when the object is built; getTimeLeft measures from here, not from startTime.
     */
    long startMillis = System.currentTimeMillis();
    long elapsed = 0L;
    long elapsedTime = 0L;
    double compressionRatio = 1.0;
    long transferStart = 0L;
    /**
     * Bytes of files already finished; getRemainingBytes adds the connection's live count to this.
     */
    long completedBytes = 0L;
    long totalTransferred = 0L;
    long currentBytes = 0L;
    long totalSize = 0L;
    int spareCount = 0;
    int spareValue = 0;
    boolean stopped = false;
    boolean finished = false;
    boolean hasError = false;
    boolean cancelled = false;
    int pendingTotal = 0;
    /**
     * Per-file status codes; refresh writes 2 at index getFileLimit(), so that index must lie
     * inside the list whenever the list is non-empty.
     */
    List<Integer> fileStatuses = null;
    boolean connectionLost = false;
    String lastErrorMessage = "";
    String lastErrorDetail = "";
    /**
     * Newest message is kept at the head because addMessage uses addFirst; the MD5 threads and the
     * verifier add to it from other threads, hence the locking.
     */
    private LinkedList<TransferMessage> messageQueue = new LinkedList<TransferMessage>();
    boolean progressive = false;
    int threadCount = 0;
    boolean sizeChecked = false;
    boolean paused = false;
    FileLogger logger;
    boolean resumeAllowed = false;
    private long maxSize = Long.MAX_VALUE;
    List<File> files = null;
    boolean dirMode;
    boolean cancelRequested = false;
    boolean compressed = false;
    int bufferSize;
    private boolean syncEnabled = true;
    /**
     * Starts at 4; downgradeMode changes 4 to 1, logTransferSummary adds loss and RTT only for 4,
     * and isVerified treats 3 specially.
     */
    private int transferMode = 4;
    protected int streamCount = 0;
    int maxRetries = 10;
    int retryWait = 3000;
    private boolean deltaEnabled = false;
    private int deltaThreshold = 0;
    private String excludeFilter = "";
    boolean ignoreErrors = false;
    int fileCount = 0;
    boolean recursive = false;
    boolean done = false;
    List<String> fileNames = null;
    List<String> filePaths = null;
    boolean compressionEnabled = false;
    int blockSize = 0;
    int streamIndex;
    int threads = 0;
    String extensionList = "";
    int fileLimit = 0;
    private String localPath = "";
    long expectedSize = 0;
    long signatureBytes = 0;
    long deltaBytesIn = 0;
    long maxMd5Time = 0;
    long rttMillis = 0;
    /**
     * Starts at 2; setCompressed adds 1 and setIgnoreErrors adds 2 on every call, and getProbeTime
     * multiplies rttMillis by it.
     */
    int connectionCount = 2;
    String remoteDirectory = "";
    private boolean resumeSupported = false;
    private String includeFilter = "";
    private boolean sourceChanged;
    FileOp eventSink = null;
    int lastIndex = -1;
    int markIndex = -1;
    /**
     * Ring buffer of up to 30 readings, taken at most once per second by getPercent and averaged
     * there.
     */
    double[] speedSamples = new double[30];
    int sampleIndex = 0;
    int sampleCount = 0;
    long lastSampleTime = System.currentTimeMillis();
    String contentFilter = "";
    String fileFilterRegex = "";
    protected FileSelectionFilter fileFilter = null;
    boolean recoveryEnabled = false;
    Vector failedFiles = null;
    HashMap<String, Long> fileTimes = new HashMap();
    int connectionType = 0;
    FileVerifier verifier = null;
    /**
     * Keys of the form absolute local path, ";", remote name, appended by queueForVerification and
     * removed from the front by FileVerifier.
     */
    final Vector<String> pendingVerifications = new Vector<String>();
    private int hashBufferSize = 0;
    boolean complete = false;
    private boolean reconnected = false;
    int filesCount;
    String statusMessage = "";
    String progressMessage = "";
    /**
     * True only when the system property is exactly "true"; any other value or no value gives
     * false.
     */
    boolean diskBacked = System.getProperty("unlimited.fc.direct.disk_backed") != null
            && System.getProperty("unlimited.fc.direct.disk_backed").equals("true");
    boolean reconnectedOnce = false;
    long lastReconnectTime = System.currentTimeMillis();
    /**
     * Running count and sum of the readings taken in getTimeout, whose quotient becomes rttMillis.
     */
    long speedSampleCount = 0, speedSampleSum = 0;
    boolean stalled = false;
    /**
     * Enables checkFileSize; like the two flags below it, true only when the property text is
     * exactly "true".
     */
    boolean verifySize = System.getProperty("unlimited.fc.verifySizeAfterTransfer") != null
            && System.getProperty("unlimited.fc.verifySizeAfterTransfer").equals("true");
    boolean md5OnAppend = System.getProperty("unlimited.fc.doMD5onProgressiveAppend") != null
            && System.getProperty("unlimited.fc.doMD5onProgressiveAppend").equals("true");
    int appendDelay = 0;
    boolean fullMd5OnReconnect = System.getProperty("unlimited.fc.doFullMD5WhenReconnected") != null
            && System.getProperty("unlimited.fc.doFullMD5WhenReconnected").equals("true");
    /**
     * Parsed when the instance is built, so a non-numeric property value throws
     * NumberFormatException from the constructor.
     */
    long waitStaticMillis = System.getProperty("unlimited.fc.waitForSourceFileToBeStatic") == null
            ? 0
            : Integer.parseInt(System.getProperty("unlimited.fc.waitForSourceFileToBeStatic"));
    String waitStaticFilter = System.getProperty("unlimited.fc.waitForSourceFileToBeStaticFilter") == null ? "" : System.getProperty("unlimited.fc.waitForSourceFileToBeStaticFilter");
    private boolean forceFileCheck = false;
    /**
     * Once incrementalChecked is set, checkIncrementalPossible returns incrementalPossible without
     * asking the server again.
     */
    boolean incrementalChecked = false;
    boolean incrementalPossible = true;
    private long lastDataSize;
    private FileCache currentSession = null;

    @Override
    public synchronized void addObserver(Observer obs) {
        super.addObserver(obs);
    }

    /**
     * Plain delegations to Observable; observers hear a notification only after setChanged, as
     * reportProgress does.
     */
    @Override
    public void notifyObservers() {
        super.notifyObservers();
    }

    @Override
    public void notifyObservers(Object arg) {
        super.notifyObservers(arg);
    }

    /**
     * The finally block releases the instance id even when doTransfer throws.
     */
    @Override
    public void run() {
        try {
            doTransfer();
        } finally {
            InstanceIds.forget(this);
        }
    }

    protected abstract void doTransfer();

    /**
     * Both a missing session and the NullFileCache placeholder count as not connected; any other
     * session counts as connected.
     */
    public boolean isControlConnected() {
        if (this.currentSession == null) {
            return false;
        }
        if (this.currentSession instanceof FileCache.NullFileCache) {
            return false;
        } else {
            return true;
        }
    }

    protected FileCache getSession() {
        return currentSession;
    }

    /**
     * Sets the session for the current transfer.
     * @param session
     */
    protected void setSession(FileCache session) {
        currentSession = session;
    }

    /**
     * Returns false if compression is disabled or the file name matches one of
     * the comma separated patterns of the extension list, otherwise true.
     * @param file The file to check.
     * @return
     */
    public boolean acceptsFile(File file) {
        // The result starts from compressionEnabled, so with compression off every file is
        // refused; with it on, a blank list accepts all files, and a list such as "*.zip, *.gz"
        // refuses "a.gz" because each token is trimmed before the wildcard match.
        boolean isAccepted = compressionEnabled;
        if (compressionEnabled && extensionList.trim().length() != 0) {
            StringTokenizer tk = new StringTokenizer(extensionList, ",");
            while (tk.hasMoreTokens()) {
                String wc = tk.nextToken().trim();
                if (StringHelper.wildcardMatch(file.getName(), wc)) {
                    isAccepted = false;
                    break;
                }
            }
        }
        return isAccepted;
    }

    /**
     * With connectionCount 2 and rttMillis 50 this gives 100 ms; progressive mode adds maxMd5Time,
     * the largest per-KB hashing time that verifyFileMd5 has recorded.
     */
    public long getProbeTime() {
        long ms = 0L;
        ms = connectionCount * rttMillis;
        if (progressive) {
            ms += maxMd5Time;
        }
        return ms;
    }

    public boolean isDone() {
        return done;
    }

    /**
     * Marking done also clears recursive; setting done to false leaves recursive as it is.
     */
    public void setDone(boolean done) {
        if (done) {
            recursive = false;
        }
        this.done = done;
    }

    /**
     * Returns the field's own list, so callers see later changes and share it.
     */
    @Override
    public List<String> getFiles() {
        return fileNames;
    }

    @Override
    public List<String> getErrors() {
        return filePaths;
    }

    @Override
    public List<Integer> getIndexes() {
        return fileStatuses;
    }

    /**
     * Throws if fileStatuses is still null or the index is out of range.
     */
    public Integer getFileStatus(int index) {
        return fileStatuses.get(index);
    }

    /**
     * When getWarningCount() returns 51 each entry is prefixed with the connection's current
     * remote directory; otherwise the entries' own text is used. If reading the directory fails
     * the error is logged and the prefix stays empty.
     */
    @Override
    public List<String> getNames() {
        List list = new ArrayList(entries.size());
        ListIterator li = entries.listIterator();
        String path = "";
        try {
            path = connection.getCurrentDirectory();
        } catch (IOException ex) {
            Logger.getLogger(AbstractTransfer.class.getName()).log(Level.SEVERE, null, ex);
        }

        while (li.hasNext()) {
            if (getWarningCount() == 51) {
                list.add(path + li.next().toString());
            } else {
                list.add(li.next().toString());
            }
        }
        return list;
    }

    /**
     * Sets cancelRequested, which makes isStopRequested true, copies connection.isRunning() into
     * finished, cancels a verifier only while it is running in progressive mode, and marks the
     * status at getFileLimit() with 2.
     */
    @Override
    public void refresh() {
        cancelRequested = true;
        finished = connection.isRunning();
        if (needsVerifierWait()) {
            verifier.cancel();
        }
        if (fileStatuses != null && fileStatuses.size() > 0) {
            fileStatuses.set(getFileLimit(), 2);
        }
    }

    @Override
    public final int getConnections() {
        return filesDone;
    }

    protected final void incrementFilesDone() {
        filesDone++;
    }

    @Override
    public int getThreads() {
        return currentIndex;
    }

    /**
     * Clearing lastDataSize keeps the Android fallback in resolveDataSize from showing the
     * previous file's byte count for the new one.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
        lastDataSize = 0;
    }

    /**
     * Call after updateCurrentBytes has set currentBytes for a finished file; zeroing currentBytes
     * means a second call adds nothing.
     */
    protected final void commitCurrentBytes() {
        completedBytes += currentBytes;
        currentBytes = 0;
    }

    @Override
    public String getStatusText() {
        return status;
    }

    /**
     * Once the connection reports the send as done, a reading of 0 is replaced by the previous
     * result, so with 5000 bytes shown and a final 0 reading this still returns 5000.
     */
    @Override
    public long getBytesSent() {
        long len = resolveDataSize(connection.getTotalBytes());

        if (connection.isSendDone() && len == 0) {
            len = lastBytes;
        }

        lastBytes = len;
        return len;
    }
    /**
     * Last value returned by getBytesSent, reused when a finished send reports 0.
     */
    private long lastBytes = 0;

    /**
     * Only on Android: every non-zero reading is remembered, and the remembered count is returned
     * while the connection is not transferring, or whenever the reading is 0 and a non-zero count
     * was seen. On other platforms the reading passes through unchanged.
     */
    private long resolveDataSize(long bytes) {
        if (SystemHelper.isAndroid()) {
            if (bytes != 0) {
                lastDataSize = bytes;
            }
            if (connection.isNotTransferring()) {
                bytes = lastDataSize;
            } else if (connection.isFinished()) {
                if (bytes == 0) {
                    bytes = lastDataSize;
                }
            } else if (!connection.isFinished() && bytes == 0) {
                if (lastDataSize > 0) {
                    bytes = lastDataSize;
                }
            }
        }
        return bytes;
    }

    /**
     * Returns expectedSize as set by setExpectedSize; getDirCount divides by it and getStartTime
     * and getStatus estimate remaining time from it.
     */
    @Override
    public long getElapsedTime() {
        return expectedSize;
    }

    @Override
    public long getTotalSize() {
        return totalSize;
    }

    public long getTotalTransferred() {
        return totalTransferred;
    }

    /**
     * Finished bytes plus the live connection count; with 300 finished and 200 in flight this is
     * 500.
     */
    @Override
    public long getRemainingBytes() {
        return completedBytes + getBytesSent();
    }

    /**
     * Percent of totalSize: with 500 from getRemainingBytes, 0 delta bytes and a total of 1000
     * this is 50. Values above 100 are capped; a total of 0 gives Infinity, which the int cast
     * turns into Integer.MAX_VALUE and the cap into 100, or NaN, which casts to 0.
     */
    @Override
    public int getFileCount() {
        int percent = (int) (((double) (getRemainingBytes() + getBytesDone()) / (float) getTotalSize()) * 100);
        return percent > 100 ? 100 : percent;
    }

    /**
     * Same capped percentage, but from sent plus signature bytes over expectedSize.
     */
    @Override
    public int getDirCount() {
        int count = (int) (((double) (getBytesSent() + getBytesTotal()) / getElapsedTime()) * 100);
        return count > 100 ? 100 : count;
    }

    @Override
    public int getErrorCount() {
        return uploadRate;
    }

    /**
     * Connection speed, or 0 when no connection is set; getRate divides it by 8, so 800 becomes
     * 100.0, the same divide-by-8 the summary log uses to turn Kbps into KB/s.
     */
    @Override
    public int getDoneCount() {
        int rate = 0;
        if (connection != null) {
            rate = connection.getSpeed();
        }
        return rate;
    }

    @Override
    public double getRate() {
        double rate = 0.0;
        rate = getDoneCount() / 8.0;
        return rate;
    }

    /**
     * At most once a second the connection's block count is stored in the ring buffer. Until 30
     * readings exist the sum is divided by the number taken, so readings 10, 20 and 30 average 20;
     * afterwards by 30. Before the first reading this is 0.0/0, NaN, which the cast turns into 0.
     */
    @Override
    public int getPercent() {
        if (System.currentTimeMillis() - lastSampleTime > 1000) {
            speedSamples[sampleIndex] = connection.getBlockCount();
            sampleIndex = (sampleIndex + 1) % speedSamples.length;
            sampleCount++;
            lastSampleTime = System.currentTimeMillis();
        }

        double total = 0;
        double average = 0f;
        for (int i = 0; i < speedSamples.length; i++) {
            total += speedSamples[i];
        }
        if (sampleCount < speedSamples.length) {
            average = total / sampleCount;
        } else {
            average = total / speedSamples.length;
        }
        return (int) average;
    }

    @Override
    public int getMode() {
        return connection.getBlockCount();
    }

    /**
     * The getPercent average divided by 8; the time estimates divide by this, so 0 here yields
     * Infinity there.
     */
    @Override
    public double getAverageRate() {
        double rate = 0.0;
        rate = getPercent() / 8.0;
        return rate;
    }

    /**
     * uploadRate divided by 8.
     */
    @Override
    public double getProgress() {
        double progress = 0.0;
        progress = getErrorCount() / 8.0;

        return progress;
    }

    /**
     * Remaining expectedSize bytes, less sent and signature bytes, in KB divided by the average
     * rate; the cast happens before multiplying by 1000, so the result is whole seconds in
     * milliseconds, e.g. 102400 bytes at rate 10 gives 10000.
     */
    @Override
    public long getStartTime() {
        return (long) (((getElapsedTime() - getBytesSent() - getBytesTotal()) / 1024.0 / getAverageRate())) * 1000L;
    }

    /**
     * Same estimate, but from totalSize less finished, live and delta bytes.
     */
    @Override
    public long getEndTime() {
        return (long) ((getTotalSize() - getRemainingBytes() - getBytesDone()) / 1024.0 / getAverageRate()) * 1000L;
    }

    /**
     * Rounds the getStartTime estimate and formats it as a clock; shows "unknown" when the rate
     * text is "Infinity", "0.0" or "NaN" or totalSize is not positive, even though the estimate
     * itself is built from expectedSize.
     */
    @Override
    public String getStatus() {
        String timeLeftLabel = "";
        String averageRate = "" + getAverageRate();
        timeLeftLabel = StringHelper.formatClock(Math.round((getElapsedTime() - getBytesSent() - getBytesTotal()) / 1024.0 / getAverageRate()) * 1000L);
        if (averageRate.equals("Infinity") || averageRate.equals("0.0") || getTotalSize() <= 0 || averageRate.equals("NaN")) {
            timeLeftLabel = "unknown";
        }
        return timeLeftLabel;
    }

    /**
     * Adds probe overhead for each entry counted but not yet reached: with a 2000 ms probe time,
     * 10 counted and current index 4 that is 2 s times 6 = 12 s. When the rate cannot be used,
     * only this overhead is shown.
     */
    @Override
    public String getSource() {
        String timeLeftLabel = "";
        String averageRate = "" + getAverageRate();
        long time = Math.round((getTotalSize() - getRemainingBytes() - getBytesDone()) / 1024.0 / getAverageRate());
        int tcpTime = (int) (getProbeTime() / 1000.0f * (getConnections() - getThreads()));
        timeLeftLabel = StringHelper.formatClock((time + tcpTime) * 1000L);
        if (averageRate.equals("Infinity") || averageRate.equals("0.0") || getTotalSize() <= 0 || averageRate.equals("NaN")) {
            timeLeftLabel = StringHelper.formatClock(tcpTime * 1000L);
        }
        return timeLeftLabel;
    }

    @Override
    public UdpTransferMetrics getClient() {
        return connection.getClient();
    }

    /**
     * setChanged must come first, since Observable only notifies after it.
     */
    public void reportProgress() {
        setChanged();
        notifyObservers();
    }

    /**
     * Incoming notifications are ignored.
     */
    @Override
    public void update(Observable o, Object arg) {
    }

    /**
     * A file smaller than the buffer goes in one chunk of its own size, an empty file gets a full
     * buffer, and an exact multiple keeps the buffer size. Otherwise the remainder is spread over
     * the chunks: 2500 bytes with a 1000 buffer has remainder 500 over 2 chunks, giving 1000 + 250
     * + 0 = 1250.
     */
    public static int computeChunkSize(long fileSize, int bufferSize) {
        int chunkSize = 0;
        if (fileSize < bufferSize) {
            if (fileSize == 0) {
                chunkSize = bufferSize;
            } else {
                chunkSize = (int) fileSize;
            }
        } else {
            int remainder = (int) (fileSize % bufferSize);
            if (remainder == 0) {
                chunkSize = bufferSize;
            } else {
                int div = (int) (fileSize / bufferSize);
                chunkSize = bufferSize + (remainder / div + remainder % div);
            }
        }
        return chunkSize;
    }

    /**
     * Buffer size less 18, limited to the file size for smaller non-empty files: a 1024 buffer
     * gives 1006, a 500-byte file gives 500 and an empty file keeps 1006.
     */
    protected static int computeRetryChunkSize(long fileSize, int bufferSize, int rttMillis) {
        int chunkSize = bufferSize;
        chunkSize -= 18;
        if (fileSize < chunkSize) {
            if (fileSize == 0) {
                chunkSize = chunkSize;
            } else {
                chunkSize = (int) fileSize;
            }
        }
        return chunkSize;
    }

    /**
     * Milliseconds since construction, recomputed until readOnly becomes true and then frozen at
     * the last value.
     */
    @Override
    public long getTimeLeft() {
        if (readOnly() == false) {
            elapsedTime = System.currentTimeMillis() - startMillis;
            return elapsedTime;
        }
        return elapsedTime;
    }

    @Override
    public String getDestination() {
        return StringHelper.formatClock(getTimeLeft());
    }

    /**
     * Time since transferStart, or a zero clock before it is set.
     */
    @Override
    public String getLabel() {
        if (getTransferStart() != 0L) {
            return StringHelper.formatClock(System.currentTimeMillis() - getTransferStart());
        } else {
            return StringHelper.formatClock(0L);
        }
    }

    /**
     * Formats getFreeSpace, the time elapsed since startTime.
     */
    @Override
    public String getMessage() {
        return StringHelper.formatClock(getFreeSpace());
    }

    /**
     * Stopped or finished counts as over only once no progressive verifier is still running, so
     * the timers keep moving while verification goes on.
     */
    @Override
    public boolean readOnly() {
        if ((stopped || finished) && needsVerifierWait() == false) {
            return true;
        }
        return false;
    }

    /**
     * Has a side effect: a cancelled connection sets finished, which then stays true.
     */
    @Override
    public boolean hidden() {
        if (connection != null) {
            if (connection.isCancelled()) {
                finished = true;
            }
        }
        return finished;
    }

    @Override
    public boolean isStopRequested() {
        return finished || cancelRequested;
    }

    @Override
    public boolean isAborted() {
        return cancelled;
    }

    @Override
    public boolean verbose() {
        return hasError;
    }

    @Override
    public boolean secure() {
        return connectionLost;
    }

    @Override
    public String getPath() {
        return lastErrorMessage;
    }

    /**
     * Newest messages go to the front; getFirstMessage reads that end and getHost the other.
     */
    protected void addMessage(TransferMessage msg) {
        synchronized (messageQueue) {
            messageQueue.addFirst(msg);
        }
    }

    /**
     * Text of the oldest queued message, or "" when the queue is empty; checkFileSize logs this
     * after a size mismatch.
     */
    @Override
    public String getHost() {
        String host = "";
        if (messageQueue.size() > 0) {
            synchronized (messageQueue) {
                host = messageQueue.getLast().getText();
            }
        }
        return host;
    }

    /**
     * Newest message, or null when none has been added.
     */
    public TransferMessage getFirstMessage() {
        TransferMessage msg = null;
        if (messageQueue.size() > 0) {
            synchronized (messageQueue) {
                msg = messageQueue.getFirst();
            }
        }
        return msg;
    }

    /**
     * Snapshot taken under the lock, newest message first.
     */
    public TransferMessage[] getMessages() {
        TransferMessage[] msgs = null;
        synchronized (messageQueue) {
            msgs = new TransferMessage[messageQueue.size()];
            ListIterator iterator = messageQueue.listIterator();
            int i = 0;
            while (iterator.hasNext()) {
                msgs[i++] = (TransferMessage) iterator.next();
            }
        }
        return msgs;
    }

    @Override
    public int getPort() {
        return pendingTotal;
    }

    @Override
    public String getUser() {
        return lastErrorDetail;
    }

    /**
     * 0 until startTime has been set; after that milliseconds since startTime, frozen once
     * readOnly is true.
     */
    @Override
    public long getFreeSpace() {
        if (startTime == 0L) {
            return 0L;
        }
        if (readOnly() == false) {
            elapsed = System.currentTimeMillis() - startTime;
            return elapsed;
        }
        return elapsed;
    }

    public FileLogger getLogger() {
        return logger;
    }

    public void setLogger(FileLogger logger) {
        this.logger = logger;
    }

    public void setResumeAllowed(boolean resumeAllowed) {
        this.resumeAllowed = resumeAllowed;
    }

    public boolean isResumeAllowed() {
        return resumeAllowed;
    }

    public boolean isDirMode() {
        return dirMode;
    }

    public void setDirMode(boolean dirMode) {
        this.dirMode = dirMode;
    }

    /**
     * Mode 4 steps down to mode 1, logging whether the connection uses several streams; in mode 1
     * a multi-stream connection is cut to one stream; other modes are left alone.
     * handleTransferError calls it after a repeated reconnect.
     */
    protected void downgradeMode() {
        if (transferMode == 4) {
            transferMode = 1;
            if (logger != null) {
                if (connection.getStreamCount() > 1) {
                    logger.log(Level.INFO, "Downgraded mode to multi-stream TCP");
                } else {
                    logger.log(Level.INFO, "Downgraded mode to single-stream TCP");
                }
            }
        } else if (transferMode == 1) {
            if (this.connection != null) {
                if (connection.getStreamCount() > 1) {
                    logger.log(Level.INFO, "Downgraded mode to single-stream TCP");
                    connection.setStreamCount(1);
                }
            }
        }
    }

    /**
     * Only for local names ending in ".RDY" in any case: the remote file is renamed first, then
     * the local one, each to its base name from StringHelper.splitExtension plus ".PKD". If the
     * remote rename throws, the local file keeps its name.
     */
    protected void convertReadyToPkd(File local, String remoteName) throws LogException, IOException {
        String localName = local.getName();
        if (localName.toUpperCase().endsWith(".RDY") == true) {
            String base = StringHelper.splitExtension(remoteName)[0];
            String pkdFile = base + ".PKD";

            connection.rename(remoteName, pkdFile);

            base = StringHelper.splitExtension(localName)[0];
            File newFile = new File(local.getParent(), base + ".PKD");

            local.renameTo(newFile);
        }
    }

    /**
     * FileVerifier splits the key on ";" and uses the first two parts, so neither path may contain
     * ";".
     */
    protected void queueForVerification(File local, String remoteName) throws LogException, IOException {
        String key = local.getAbsolutePath() + ";" + remoteName;
        pendingVerifications.addElement(key);
    }

    protected boolean verifyFile(File local, String remotePath) throws LogException, IOException {
        return verifyFileMd5(local, remotePath, false);
    }

    /**
     * The local hash and the server's hash are computed at the same time on two threads and both
     * are joined before comparing. Local hashes are cached under modification time plus absolute
     * path, so an unchanged file is not hashed again. Failures set hasError and queue a type 10
     * message; a LogException from the server is only reported while the transfer is not finished.
     */
    protected boolean verifyFileMd5(File local, String remotePath, boolean fixTimeStamp) throws LogException, IOException {
        AbstractTransfer self = this;
        boolean matches = true;
        final String[] hex = new String[2];
        long timeTaken = System.currentTimeMillis();

        Thread localThread = new Thread() {

            @Override
            public void run() {
                Md5Cache cache = Md5Cache.getInstance();
                String key = local.lastModified() + local.getAbsolutePath();
                if (cache.containsKey(key) == true) {
                    hex[0] = cache.getValue(key).toString();
                } else {
                    try {
                        hex[0] = FileUtils.getMD5(local, self, hashBufferSize);
                        if (hex[0] != null) {
                            cache.put(key, hex[0]);
                        }
                    } catch (IOException ex) {
                        hasError = true;
                        addMessage(new TransferMessage(10, ExceptionUtil.describe(ex)));
                    } catch (NoSuchAlgorithmException ex) {
                    } catch (Exception ex) {
                        hasError = true;
                        addMessage(new TransferMessage(10, ExceptionUtil.describe(ex)));
                    }
                }
            }
        };

        localThread.start();

        Thread remoteThread = new Thread() {

            @Override
            public void run() {
                try {
                    hex[1] = connection.getMd5(remotePath);

                } catch (LogException ex) {
                    if (finished == false) {
                        hasError = true;
                        addMessage(new TransferMessage(10, ExceptionUtil.describe(ex)));
                    }
                } catch (IOException ex) {
                    hasError = true;
                    addMessage(new TransferMessage(10, ExceptionUtil.describe(ex)));
                }
            }
        };

        remoteThread.start();
        try {
            localThread.join();
        } catch (InterruptedException ex) {
        }
        try {
            remoteThread.join();
        } catch (InterruptedException ex) {
        }

        // Hashing a large file can take long, so the connection is checked and reconnected if
        // needed, but only when no error was seen.
        if (hasError == false) {
            reconnect();
        }

        timeTaken = System.currentTimeMillis() - timeTaken;
        //normalize for KB
        long timePerKB = 0;
        // Per-KB hashing time, e.g. 5000 ms for 500 KB gives 10; files under 1 KB use the whole
        // time. The largest value seen is kept for getProbeTime.
        if (local.length() < 1024) {
            timePerKB = timeTaken;
        } else {
            timePerKB = timeTaken / (local.length() / 1024);
        }
        maxMd5Time = Math.max(timePerKB, maxMd5Time);

        if (isStopRequested()) {
            logger.log(Level.INFO, "MD5 cancelled");
        }
        if (hex[0] != null && hex[1] != null) {
            if (hex[1].equals(hex[0]) == false) {
                // Dropping the cached local hash makes the next check hash the file again.
                Md5Cache.getInstance().remove(local.lastModified() + local.getAbsolutePath());
                if (fixTimeStamp == true) {
                    try {
                        // The remote modification time is set 10 minutes (600000 ms) before the
                        // local one; a failure here only queues a type 1 message.
                        connection.setModifiedTime(remotePath, new Date(local.lastModified() - 10 * 60 * 1000));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        addMessage(new TransferMessage(1, ExceptionUtil.describe(ex)));
                    }
                }
                matches = false;
            }
        } else {
            // If either hash is missing, the file counts as not matching.
            matches = false;
        }
        return matches;
    }

    /**
     * Write permission is checked first and download permission only if writing is allowed; the
     * answer is cached after the first call.
     */
    protected boolean checkIncrementalPossible() {
        if (this.incrementalChecked) {
            return this.incrementalPossible;
        }
        if (logger != null) {
            logger.log(Level.INFO, "Checking if incremental transfer possible...");
        }
        this.incrementalChecked = true;

        if (connection.canWriteFiles()) {
            if (logger != null) {
                logger.logInfo("Upload/modify permissions - OK");
            }
        } else {
            if (logger != null) {
                logger.logInfo("Upload/modify permissions - NOT OK");
            }
            this.incrementalPossible = false;
        }
        if (this.incrementalPossible == true) {
            if (connection.canDownload()) {
                if (logger != null) {
                    logger.logInfo("Download permissions - OK");
                }
            } else {
                if (logger != null) {
                    logger.logInfo("Download permissions - NOT OK");
                }
                this.incrementalPossible = false;
            }
        }

        if (logger != null) {
            if (this.incrementalPossible == true) {
                logger.log(Level.INFO, "Permissions OK, incremental transfer possible.");
            } else {
                logger.log(Level.INFO, "Permissions NOT OK, incremental transfer not possible.");
            }
        }
        return this.incrementalPossible;

    }

    /**
     * Same two-thread comparison for the byte range from start to end; the cache key adds both
     * bounds. Local failures are only logged, while server failures set hasError; a missing hash
     * on either side returns false.
     */
    protected boolean verifyRegionMd5(File local, String remotePath, final long start, final long end) {
        AbstractTransfer self = this;
        final String[] hex = new String[2];

        Thread localThread = new Thread() {

            @Override
            public void run() {
                Md5Cache cache = Md5Cache.getInstance();
                String key = local.lastModified() + local.getAbsolutePath() + start + end;
                if (cache.containsKey(key) == true) {
                    hex[0] = cache.getValue(key).toString();
                } else {
                    try {
                        hex[0] = FileUtils.getRegionMD5(local, start, end);
                        cache.put(key, hex[0]);
                    } catch (IOException ex) {
                        logger.logThrowable(ex.getCause());
                        ex.printStackTrace();
                    } catch (NoSuchAlgorithmException ex) {
                    } catch (Exception ex) {
                        logger.logThrowable(ex.getCause());
                        ex.printStackTrace();
                    }
                }
            }
        };

        localThread.start();

        Thread remoteThread = new Thread() {

            @Override
            public void run() {
                try {
                    hex[1] = connection.getMd5Range(remotePath, start, end);

                } catch (LogException ex) {
                    hasError = true;
                    addMessage(new TransferMessage(10, ExceptionUtil.describe(ex)));
                } catch (IOException ex) {
                    hasError = true;
                    addMessage(new TransferMessage(10, ExceptionUtil.describe(ex)));
                }
            }
        };

        remoteThread.start();
        try {
            localThread.join();
        } catch (InterruptedException ex) {
        }
        try {
            remoteThread.join();
        } catch (InterruptedException ex) {
        }

        if (hex[0] != null && hex[1] != null) {
            if (hex[1].equals(hex[0]) == false) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * The value "true" means a delay of 5; any other value must be an integer or
     * NumberFormatException is thrown; without the property appendDelay is unchanged.
     */
    protected void applyProgressiveDelay() throws NumberFormatException {
        if (System.getProperty("unlimited.fc.progressiveDelayBeforeAppending") != null) {
            if (System.getProperty("unlimited.fc.progressiveDelayBeforeAppending").equals("true")) {
                appendDelay = 5;
            } else {
                appendDelay = Integer.parseInt(System.getProperty("unlimited.fc.progressiveDelayBeforeAppending"));
            }
        }
    }

    /**
     *
     * @return true if reconnect was required
     * @throws IOException
     * @throws LogException
     */
    public boolean reconnect() throws IOException, LogException {
        boolean isBroken = false;
        try {
            isBroken = connection.verifyConnection();
        } catch (IOException ex) {
            if (ExceptionUtil.describe(ex).toLowerCase().indexOf("reset") != -1
                    || ExceptionUtil.describe(ex).toLowerCase().indexOf("recv failed") != -1
                    || ExceptionUtil.describe(ex).toLowerCase().indexOf("socket is closed") != -1
                    || ExceptionUtil.describe(ex).toLowerCase().indexOf("socket closed") != -1) {
                isBroken = true;
            }
        }
        if (isBroken == true) {
            boolean isFailed = true;
            int retries = 0;
            while (isFailed == true && retries < maxRetries) {
                try {
                    retries++;
                    if (logger != null) {
                        logger.log(Level.INFO, "Server disconnected, reconnecting (attempt " + retries + " of " + maxRetries + ")...");
                    }
                    connection.reconnect();
                    if (logger != null) {
                        logger.log(Level.INFO, "reconnected.");
                    }
                    isFailed = false;
                    return true;
                } catch (IOException ex3) {
                    isFailed = true;
                    try {
                        Thread.sleep(retryWait);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
        return false;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public void setCompressed(boolean compressed) {
        // Every call adds one to connectionCount, so calling it twice raises the probe estimate
        // twice.
        connectionCount++;
        this.compressed = compressed;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public void setStreamIndex(int streamIndex) {
        this.streamIndex = streamIndex;
    }

    public int getStreamIndex() {
        return streamIndex;
    }

    public void setThreads(int threads) {
        this.threads = threads;
    }

    public int getThreads2() {
        return threads;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public boolean isSyncEnabled() {
        return syncEnabled;
    }

    public void setSyncEnabled(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }

    /**
     * Returns transferMode.
     */
    @Override
    public int getSkippedCount() {
        return transferMode;
    }

    public void setTransferMode(int transferMode) {
        this.transferMode = transferMode;
    }

    /**
     * In mode 3 the answer comes from whether connection.getFileSize() text starts with "https" in
     * any case; in other modes from connection.isSecure().
     */
    @Override
    public boolean isVerified() {
        if (getSkippedCount() == 3) {
            return connection.getFileSize().toLowerCase().startsWith("https");
        } else {
            return connection.isSecure();
        }
    }

    /**
     * Returns streamCount; isContentMatch runs its script only when this is above 0.
     */
    @Override
    public int getRetries() {
        return streamCount;
    }

    public boolean isDeltaEnabled() {
        return deltaEnabled;
    }

    public void setDeltaEnabled(boolean deltaEnabled) {
        this.deltaEnabled = deltaEnabled;
    }

    public void setDeltaThreshold(int deltaThreshold) {
        this.deltaThreshold = deltaThreshold;
    }

    public int getDeltaThreshold() {
        return deltaThreshold;
    }

    public void setExcludeFilter(String excludeFilter) {
        this.excludeFilter = excludeFilter;
    }

    public String getExcludeFilter() {
        return excludeFilter;
    }

    boolean hasDeltaThreshold() {
        return getDeltaThreshold() > 0;
    }

    public boolean isIgnoreErrors() {
        return ignoreErrors;
    }

    public void setIgnoreErrors(boolean ignoreErrors) {
        // Each call adds 2 to connectionCount, which getProbeTime multiplies by rttMillis.
        this.connectionCount += 2;
        this.ignoreErrors = ignoreErrors;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isCompressionEnabled() {
        return compressionEnabled;
    }

    public int getFileCount2() {
        return fileCount;
    }

    public String getExtensionList() {
        return extensionList;
    }

    /**
     * A null or empty path is replaced once by an id from InstanceIds, and that id is returned
     * from then on.
     */
    public String getLocalPath2() {
        if (localPath == null || localPath.equals(""))
        localPath = InstanceIds.getId();
        return localPath;
    }

    public int getFileLimit() {
        return fileLimit;
    }

    /**
     * Indexes at or past the end are ignored; a negative index throws.
     */
    public void removeFileStatus(int index) {
        if (index < fileStatuses.size()) {
            fileStatuses.remove(index);
        }
    }

    /**
     * The larger of 13 times source over the square root of the destination, and the size
     * difference: 1,000,000 and 1,000,000 give 13,000 and 0, so 13,000. A destination below 1
     * makes the root 0 and the long division throws ArithmeticException.
     */
    public static long estimateDeltaCost(long sourceSize, long destSize) {
        long c1 = 0;
        long c2 = 0;
        c1 = 13L * sourceSize / (long) Math.sqrt(destSize);
        c2 = sourceSize - destSize; // differential size
        return Math.max(c1, c2);
    }

    /**
     * With both sizes 1,000,000 the root is 1000 and the result is 1005 times 1,000,000 over 1000,
     * 1,005,000; a destination below 1 throws ArithmeticException.
     */
    public static long estimateSignatureCost(long sourceSize, long destSize) {
        long root = (long) Math.sqrt(destSize);
        return (5L + root) * sourceSize / root;
    }

    /**
     *
     * @param sourceSize the size of source file in bytes
     * @param destSize the size of destination file in bytes
     * @return true if delta should be used, false otherwise
     */
    public static boolean shouldUseDelta(long sourceSize, long destSize) {
        if (sourceSize < 200 * 1024) // less than 200 KB
        {
            return false;
        }

        if (destSize <= Math.sqrt(sourceSize))
        {
            return false;
        }

        if (estimateDeltaCost(sourceSize, destSize) > sourceSize) {
            return false;
        }

        return true;
    }

    /**
     * Prints the decision for each pair of equal index; both arrays hold 17 values, and the loop
     * relies on their equal length.
     */
    public static void runDeltaDecisionTest(String[] args) {
        long sizes[] = {
            0L, 1L, 100L, 250L, 10 * 1000L, 100 * 1000L, 1000 * 1000L, 500 * 1000000L,
            500 * 1000000L, 500 * 1000000L, 500 * 1000000L, 500 * 1000000L,
            500 * 1000000L, 500 * 1000000L, 1000 * 1000000L, 2 * (1000 * 1000000L), 100 * 1000000000L + 234,
        };

        long destinationSizes[] = {
            500 * 1000000L, 500 * 1000000L, 500 * 1000000L, 500 * 1000000L,
            500 * 1000000L, 500 * 1000000L, 500 * 1000000L,
            0L, 1L, 100L, 250L, 10 * 1000L, 100 * 1000L,
            1000 * 1000L, 10 * 1000000000L + 234, 100 * 1000000000L + 234, 2 * (1000 * 1000000L),
        };

        for (int i = 0; i < sizes.length; i++) {
            System.out.println("source: " + sizes[i] + " dest: " + destinationSizes[i] + " perform deltas: "
                    + shouldUseDelta(sizes[i], destinationSizes[i]));
        }
    }

    /**
     * Returns signatureBytes; getBytesDone returns deltaBytesIn.
     */
    @Override
    public long getBytesTotal() {
        return signatureBytes;
    }

    @Override
    public long getBytesDone() {
        return deltaBytesIn;
    }

    public String getRemoteDirectory() {
        return remoteDirectory;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCompressionEnabled(boolean compressionEnabled) {
        this.compressionEnabled = compressionEnabled;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    public void setExtensionList(String extensionList) {
        this.extensionList = extensionList;
    }

    public void setLocalPath(String path) {
        this.localPath = path;
    }

    public void setRttMillis(long rttMillis) {
        this.rttMillis = rttMillis;
    }

    public void setRemoteDirectory(String remoteDirectory) {
        this.remoteDirectory = remoteDirectory;
    }

    /**
     * Drains the whole queue; only existing regular files are deleted, and a failure is printed
     * and skips just that entry because it was already removed.
     */
    protected void deleteLocalFiles(LinkedList deleteQueue) {
        while (!deleteQueue.isEmpty()) {
            try {
                File file = (File) deleteQueue.removeFirst();
                if (file.exists() && file.isFile()) {
                    file.delete();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Each name is removed before the delete, so failures are dropped silently and the queue
     * always ends empty.
     */
    protected void deleteRemoteFiles(LinkedList deleteQueue) {
        while (!deleteQueue.isEmpty()) {
            try {
                connection.deleteFile((String) deleteQueue.removeFirst());
            } catch (Exception ex) {
            }
        }
    }

    /**
     * ("a.bin", "x") gives "a.bin_x.fcsigs"; deltaFileName builds the same form with ".fcdeltas".
     */
    public static String signatureFileName(String name, String directory) {
        return name + "_" + directory + ".fcsigs";
    }

    public static String deltaFileName(String name, String directory) {
        return name + "_" + directory + ".fcdeltas";
    }

    public boolean isResumeSupported() {
        return resumeSupported;
    }

    public String getIncludeFilter() {
        return includeFilter;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public int getRetryWait() {
        return retryWait;
    }

    public boolean isSourceChanged() {
        return sourceChanged;
    }

    public FileOp getEventSink() {
        return eventSink;
    }

    public String getFileFilterRegex() {
        return fileFilterRegex;
    }

    public String getContentFilter() {
        return contentFilter;
    }

    public boolean isRecoveryEnabled() {
        return recoveryEnabled;
    }

    public void setResumeSupported(boolean resumeSupported) {
        this.resumeSupported = resumeSupported;
    }

    public void setExpectedSize(long totalBytes) {
        expectedSize = totalBytes;
    }

    public void setIncludeFilter(String includeFilter) {
        this.includeFilter = includeFilter;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public void setRetryWait(int retryWait) {
        this.retryWait = retryWait;
    }

    public void setSourceChanged(boolean sourceChanged) {
        this.sourceChanged = sourceChanged;
    }

    public void setEventSink(FileOp eventSink) {
        this.eventSink = eventSink;
    }

    public void setFileFilterRegex(String fileFilterRegex) {
        this.fileFilterRegex = fileFilterRegex;
    }

    /**
     * A null or empty regex accepts every name; otherwise the whole name must match, and an
     * invalid regex throws PatternSyntaxException.
     */
    public boolean matchesFilter(String fileName) {
        boolean isMatch = true;
        if (this.fileFilterRegex == null || this.fileFilterRegex.equals("")) {
            return isMatch;
        } else {
            return Pattern.matches(this.fileFilterRegex, fileName);
        }
    }

    public void setContentFilter(String filter) {
        contentFilter = filter;
    }

    public void setRecoveryEnabled(boolean enabled) {
        recoveryEnabled = enabled;
    }

    /**
     * Runs the script only when the filter is not blank, entries is not empty and streamCount is
     * above 0, passing filePaths, fileNames and getNames() with this object as error listener;
     * otherwise returns false.
     */
    boolean isContentMatch() {
        boolean matchesResult = false;
        boolean filter = contentFilter != null && contentFilter.trim().length() > 0;

        if (filter && entries.size() > 0 && getRetries() > 0) {
            matchesResult = ScriptRunner.execute(contentFilter, getErrors(), getFiles(), getNames(), this);
        }
        return matchesResult;
    }

    /**
     * ScriptRunner's error callback: marks the transfer as failed and queues a type 10 message
     * with the exception and path.
     */
    @Override
    public void reportError(String path, Exception e) {
        hasError = true;
        addMessage(new TransferMessage(10, e.toString() + " " + path));
    }

    public void setFailedFiles(Vector files) {
        failedFiles = files;
    }

    public void setFileTimes(HashMap<String, Long> times) {
        fileTimes = times;
    }

    abstract boolean transferRange(String local, String remote, long start, long end) throws Exception;

    /**
     * Returns the connection's progress figure, which logTransferSummary prints as packet loss in
     * percent; 0 without a connection.
     */
    @Override
    public double getRatio() {
        double lossPercent = 0.0;
        if (connection != null) {
            lossPercent = connection.getProgress();
        }
        return lossPercent;
    }

    /**
     * Besides returning the connection's loss count, each call folds that reading into a running
     * mean stored in rttMillis: readings 40 and 60 give 100 / 2 = 50. Any caller therefore changes
     * getProbeTime and the RTT in the summary log.
     */
    @Override
    public int getTimeout() {
        int rtt = 0;
        if (connection != null) {
            rtt = connection.getLossCount();
        }
        speedSampleCount++;
        speedSampleSum += rtt;
        rttMillis = speedSampleSum / speedSampleCount;
        return rtt;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    /**
     * True only for a progressive transfer with connection type 2 whose verifier exists and is
     * still running.
     */
    public boolean needsVerifierWait() {
        return progressive == true && connectionType == 2 && verifier != null && verifier.isRunning();
    }

    public int getHashBufferSize() {
        return this.hashBufferSize;
    }

    public void setHashBufferSize(int bufferSize) {
        this.hashBufferSize = bufferSize;
    }

    public boolean isForceFileCheck() {
        return forceFileCheck;
    }

    public void setForceFileCheck(boolean forceFileCheck) {
        this.forceFileCheck = forceFileCheck;
    }

    public long getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }

    public boolean isReconnected() {
        return reconnected;
    }

    public void setReconnected(boolean reconnected) {
        this.reconnected = reconnected;
    }

    public long getTransferStart() {
        if (transferStart == 0) {
            return 0L;
        }
        return transferStart;
    }

    /**
     * Milliseconds since transferStart; while it is 0 this is the current epoch time.
     */
    @Override
    public long getMaxSpeed() {
        return System.currentTimeMillis() - getTransferStart();
    }

    @Override
    public int getWarningCount() {

        return filesCount;
    }

    @Override
    public String getLocalPath() {
        return statusMessage;
    }

    @Override
    public String getPassword() {
        return progressMessage;
    }

        /**
         * The rate is expectedSize times 8 over elapsed milliseconds, bits per millisecond,
         * printed as Kbps: 1,000,000 bytes in 2000 ms gives 4000 Kbps and 500 KB/s. Loss and RTT
         * are added only in mode 4, the compression ratio only when compression is enabled, and
         * nothing is written without a logger.
         */
        public void logTransferSummary(File file) {
        getErrorCount();

        long elapsedTime = System.currentTimeMillis() - getTransferStart();
        double rate = getElapsedTime() * 8.0 / elapsedTime;
        StringBuffer msg = new StringBuffer("Done transferring " + file.getName() + ". ");
        msg.append("Average rate = " + rateFormat.format(rate)
                + " Kbps" + " (" + rateFormat.format(rate / 8.0) + " KB/s)");
        msg.append(", Last rate = " + lastRate + " Kbps" + " (" + rateFormat.format(lastRate / 8.0) + " KB/s)");
        msg.append(", Transfer Time " + StringHelper.formatDuration(elapsedTime));
        if (getSkippedCount() == 4) {
            msg.append("\nPacket Loss = " + rateFormat.format(getRatio()) + "%");
            msg.append(", RTT = " + rttMillis + " ms");
        }
        if (isCompressionEnabled() == true) {
            msg.append("\nCompression Ratio = " + ratioFormat.format(compressionRatio));
        }
        if (logger != null) {
            logger.log(Level.INFO, msg);
        }
    }

    private long getDefaultTime() {
        long defaultTime = 0;
        return defaultTime;
    }

    /**
     * Substring checks on the described exception, lower-cased except for the
     * ClosedChannelException name; any text containing "null", and text with "syntax error", also
     * count as connection errors.
     */
    boolean isConnectionError(Exception e) {
        if (ExceptionUtil.describe(e).toLowerCase().indexOf("null") != -1
                || ExceptionUtil.describe(e).toLowerCase().indexOf("connection reset") != -1
                || ExceptionUtil.describe(e).toLowerCase().indexOf("connection was forcibly closed") != -1
                || ExceptionUtil.describe(e).indexOf("java.nio.channels.ClosedChannelException") != -1
                || ExceptionUtil.describe(e).toLowerCase().indexOf("read timed out") != -1
                || ExceptionUtil.describe(e).toLowerCase().indexOf("socket is closed") != -1
                || ExceptionUtil.describe(e).toLowerCase().indexOf("socket closed") != -1
                || ExceptionUtil.describe(e).toLowerCase().indexOf("software caused connection abort") != -1
                || ExceptionUtil.describe(e).toLowerCase().indexOf("no route to host") != -1
                || ExceptionUtil.describe(e).toLowerCase().indexOf("broken pipe") != -1
                || ExceptionUtil.describe(e).toLowerCase().indexOf("connection has been shutdown") != -1
                || ExceptionUtil.describe(e).toLowerCase().indexOf("didn't receive an ack in a reasonable amount of time.") != -1
                || ExceptionUtil.describe(e).toLowerCase().indexOf("received close_notify during handshake") != -1
                || ExceptionUtil.describe(e).toLowerCase().indexOf("ssl peer shut down incorrectly") != -1
                || ExceptionUtil.describe(e).toLowerCase().indexOf("syntax error") != -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The first two phrases are matched in any case, "ETIMEDOUT" only in upper case.
     */
    boolean isTimeoutError(Exception e) {
        if (ExceptionUtil.describe(e).toLowerCase().indexOf("no data received") != -1
                || ExceptionUtil.describe(e).toLowerCase().indexOf("data receive timed out") != -1
                || ExceptionUtil.describe(e).indexOf("ETIMEDOUT") != -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks toString, so the class name counts as well as the message, in any case.
     */
    boolean isSslException(Exception e) {
        if (e.toString().toLowerCase().indexOf("sslexception") != -1) {
            return true;
        }
        return false;
    }

    /**
     * Both phrases are matched case-sensitively.
     */
    boolean isDiskFullError(Exception ex) {
        if (ExceptionUtil.describe(ex).indexOf("not enough space on the disk") != -1
                || ExceptionUtil.describe(ex).indexOf("Disk quota exceeded") != -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Connection, timeout and SSL errors, and any error in mode 3, are treated as recoverable:
     * connectionLost is set and lastErrorMessage says whether control or data was lost. Anything
     * else is logged and returns false without retrying.
     */
    boolean handleTransferError(Exception e, boolean reconnectData) {
        boolean isRecovered = false;
        boolean isFailed = true;
        int retries = 1;
        if (isConnectionError(e) == true || isTimeoutError(e) == true || isSslException(e) == true || getSkippedCount() == 3) {

            connectionLost = true;
            String message = ExceptionUtil.describe(e);
            if (isConnectionError(e) == true || isSslException(e) == true) {
                lastErrorMessage = "Control connection lost: " + message;
                if (logger != null) {
                    logger.log(Level.SEVERE, "Control connection lost: " + message);
                }
            } else if (isTimeoutError(e) == true) {
                lastErrorMessage = "Data connection lost: " + message;
                if (logger != null) {
                    logger.log(Level.SEVERE, "Data connection lost: " + message);
                }
            }
        } else {
            if (logger != null) {
                logger.log(Level.SEVERE, "Saw unrecoverable error: " + e.toString());
            }
            return false;
        }

        // Up to maxRetries attempts, each after a retryWait pause; the loop also ends as soon as
        // the transfer is over or hidden, i.e. stopped, finished or cancelled.
        while (isFailed == true && retries <= maxRetries && !readOnly() && !hidden()) {
            if (logger != null) {
                logger.log(Level.SEVERE, "Attempting to reconnect... (attempt " + retries + " of " + maxRetries + ")");
                lastErrorMessage = "Attempting to reconnect... (attempt " + retries + " of " + maxRetries + ")";

            }
            try {
                Thread.sleep(retryWait);
            } catch (InterruptedException ex2) {
            }
            isFailed = false;
            try {
                connection.reconnect(reconnectData);
                isRecovered = true;
            } catch (Exception ex3) {
                isFailed = true;
                retries++;
                if (logger != null) {
                    logger.log(Level.SEVERE, "Failed to reconnect: " + ExceptionUtil.describe(ex3));
                    lastErrorMessage = "Failed to reconnect: " + ExceptionUtil.describe(ex3);
                }
            }
        }

        if (isRecovered == true) {
            reconnectedOnce = true;
            // More than 600000 ms (10 minutes) since lastReconnectTime resets the local retry
            // count; a quicker reconnect while the reconnected flag is set steps the mode down.
            if (System.currentTimeMillis() - lastReconnectTime > 10 * 60 * 1000) {
                if (logger != null && retries > 1) {
                    logger.log(Level.SEVERE, "Previous transfer was sustained for more than 10 minutes, resetting retries to 1");
                }
                retries = 1;
            } else {
                if (isReconnected()) {
                    downgradeMode();
                }
            }

            if (logger != null) {
                logger.log(Level.SEVERE, "Reconnected");
                connectionLost = false;
                lastErrorMessage = "Reconnected";
            }
            return true;

        } else {
            if (logger != null) {
                logger.log(Level.SEVERE, "Unable to reconnect after retrying: " + e.toString());
            }
            return false;
        }

    }

    public FileSelectionFilter getFileFilter() {
        return fileFilter;
    }

    public void setFileFilter(FileSelectionFilter fileFilter) {
        this.fileFilter = fileFilter;
    }

    abstract void prepareTransfer() throws IOException;

    /**
     * Adds the size of the named remote file, or of the files below the named
     * remote directory when directories are descended into (skipDirectories),
     * to the total size and counts the entry.
     *
     * @param name
     * @throws java.io.IOException
     */
    void measureRemote(String name) throws IOException {
        if (!name.endsWith("/") && !name.endsWith("\\")) {
            long len = 0;
            String fileSize = null;
            try {
                fileSize = connection.getFileSize(name);
                len = Long.parseLong(fileSize);
            } catch (LogException e) {
                hasError = true;
                addMessage(new TransferMessage(30, ExceptionUtil.describe(e)));
                return;
            } catch (IOException ex) {
                hasError = true;
                addMessage(new TransferMessage(10, ExceptionUtil.describe(ex)));
                return;
            }
            totalSize += len;
        } else {
            if (name.endsWith("../") || name.endsWith("..\\")
                    || name.endsWith("./") || name.endsWith(".\\")) {
                return;
            } else if (skipDirectories) {
                String currentDir = connection.getCurrentDirectory();
                connection.changeDirectory(name);
                connection.getCurrentDirectory();
                FileListData childEntries = connection.listCurrent();
                FileEntry current = null;
                for (int i = 0; i < childEntries.size(); i++) {
                    // Cancel or failure ends the walk at once, returning before the directory is
                    // changed back.
                    if (connection.isCancelled() || connection.isFailed()) {
                        return;
                    }
                    current = childEntries.get(i);
                    if (current.isDirectory() == true) {
                        measureRemote(current.getPath() + "/");
                    } else {
                        measureEntry(current);
                    }
                }
                connection.changeDirectory(currentDir);
            }
        }
        incrementFilesDone();
    }

    /**
     * Plain files add their listed size; archives ask the server for the size of the name in
     * getNote, counting 0 on failure; other entries add nothing. Every entry is counted.
     */
    void measureEntry(FileEntry current) {
        if (current.isFile()) {
            totalSize += current.getSize();
        } else if (current.isArchive()) {
            String fileSize = null;
            long len = 0;
            String archiveName = current.getNote();
            try {
                fileSize = connection.getFileSize(archiveName);
                len = Long.parseLong(fileSize);
            } catch (LogException e) {
                len = 0;
            } catch (IOException ex) {
                len = 0;
            }
            totalSize += len;
        }
        incrementFilesDone();
    }

    /**
     * An empty exclude filter accepts every file; otherwise the result is the filter's name match
     * in mode 1.
     */
    protected boolean matchesFileFilter(File file) {

        boolean matchesFilter = false;
        boolean filter = getExcludeFilter().isEmpty();
        if (filter) {
            matchesFilter = true;
        } else {
            FileSelectionFilter fileFilter = new FileSelectionFilter();
            fileFilter.setPattern(getExcludeFilter());
            fileFilter.setMatchMode(1);
            matchesFilter = fileFilter.matchesName(file.getName());
        }
        return matchesFilter;
    }

    /**
     * Kilobits (1024) per second since startMillis: 1,048,576 bytes over 2000 ms is 8192 / 2 =
     * 4096. A call in the same millisecond divides by 0.0, and the int cast turns Infinity into
     * Integer.MAX_VALUE.
     */
    public int computeRate(long sizeBytes, long startMillis) {
        int rate = (int) (sizeBytes * 8L / 1024.0 / ((System.currentTimeMillis() - startMillis) / 1000.0));
        return rate;
    }

    /**
     * Runs only when the property is on, the connection is neither cancelled nor failed, the
     * transfer is not hidden or cancelled, no error was seen and the server is native. An
     * unparseable remote size stays 0, so any non-empty local file then fails the check with a
     * type 32 message.
     */
    protected void checkFileSize(File local, String remotePath) {
        if (verifySize == true
                && connection.isCancelled() == false && connection.isFailed() == false
                && hidden() == false && cancelRequested == false && hasError == false && connection.isNativeServer() == true) {
            long localSize = FileUtils.length(local, false);
            long remoteSize = 0L;
            try {
                remoteSize = Long.parseLong(connection.getFileSizeCached(remotePath, true));
            } catch (Exception ex) {
            }
            if (localSize != remoteSize) {
                hasError = true;
                addMessage(new TransferMessage(32, "Size check failed, file sizes don't match"));
                if (logger != null) {
                    logger.log(Level.WARNING, getHost());
                }
            }
        }
    }

    /**
     * A cancelled connection contributes its total byte count, a failed or cancel-requested one
     * its bytes done, and a normal finish the full fileSize; justCopy keeps the amount out of
     * totalTransferred. commitCurrentBytes then moves currentBytes into completedBytes.
     */
    protected void updateCurrentBytes(boolean justCopy, long fileSize) {
        if (connection.isCancelled()) {
            currentBytes = connection.getTotalBytes();
            if (justCopy == false) {
                totalTransferred += (connection.getTotalBytes());
            }
        } else if (connection.isFailed() || cancelRequested) {
            currentBytes = connection.getBytesDone();
            if (justCopy == false) {
                totalTransferred += (connection.getBytesDone());
            }
        } else {
            currentBytes = fileSize;
            if (justCopy == false) {
                totalTransferred += (fileSize);
            }
        }
    }

    /**
     * Background checker with its own client session; it keeps taking queued "local;remote" keys
     * until finish has been called and the queue is empty, or until cancel is called.
     */
    class FileVerifier implements Runnable, Stoppable {

        boolean done = false;
        int fileIndex = -1;
        long verifyStamp;
        boolean running = true;
        boolean verifying = false;
        Object lock = new Object();
        TransferClient verifierSession = null;
        boolean verifierRunning = false;
        boolean verifierCancelled = false;
        String currentStatus = "";
        int verifiedCount = 0;
        String currentFileName = "";

        /**
         * Opens a separate session from the shared connection, so creating a verifier can throw.
         */
        public FileVerifier() throws LogException, IOException {
            verifierSession = connection.createFcClient();
        }

        /**
         * The run loop still empties the queue before it stops.
         */
        public void finish() {
            done = true;
        }

        public String getCurrentStatus() {
            return currentStatus;
        }

        public boolean isRunning() {
            return verifierRunning;
        }

        /**
         * Stops before the remaining keys; isStopRequested then returns true, which the session's
         * transferFile sees through this object.
         */
        public void cancel() {
            verifierCancelled = true;
        }

        @Override
        public boolean isStopRequested() {
            return verifierCancelled;
        }

        public int getVerifiedCount() {
            return verifiedCount;
        }

        public String getCurrentFileName() {
            return currentFileName;
        }

        /**
         * Checks the queue every 500 ms while not finished, logs the session out at the end and
         * clears verifierRunning last, so needsVerifierWait turns false and readOnly may then
         * become true.
         */
        @Override
        public void run() {
            Thread.currentThread().setName("MultiTransferHandler.FileVerifier");

            boolean match = false;
            final FileVerifier self = this;
            verifierRunning = true;
            while ((done == false || pendingVerifications.size() > 0) && verifierCancelled == false) {
                while (pendingVerifications.size() > 0 && verifierCancelled == false) {
                    String parts[] = null;
                    try {
                        // Keys are taken from the front, in the order queueForVerification
                        // appended them, and the session is checked before each one.
                        parts = pendingVerifications.remove(0).toString().split(";");
                        verifierSession.checkAlive();
                        verifiedCount++;
                        logger.log(Level.INFO, "Verifying: " + parts[0] + " <--> " + parts[1]);
                        match = false;
                        File local = new File(parts[0]);
                        currentStatus = "Verifying";
                        currentFileName = local.getName();
                        match = verifierSession.transferFile(local, parts[1], hashBufferSize, self);
                        if (match) {
                            logger.log(Level.INFO, "Files match: " + parts[0] + " <---> " + parts[1]);
                        } else if (isStopRequested()) {
                            logger.log(Level.INFO, "MD5 cancelled: " + parts[0] + " <-X-> " + parts[1]);
                        } else {
                            logger.log(Level.INFO, "Error: Files do not match: " + parts[0] + " <-X-> " + parts[1]);
                            // A mismatch queues a type 32 message; an exception while verifying
                            // queues a type 10 message and moves on to the next key.
                            addMessage(new TransferMessage(32, "Error: Files do not match: " + parts[0] + " <--> " + parts[1]));
                        }
                    } catch (Exception ex) {
                        logger.log(Level.INFO, "Error: Could not verify: " + parts[0] + " <-X-> " + parts[1] + " : " + ExceptionUtil.describe(ex));
                        addMessage(new TransferMessage(10, ExceptionUtil.describe(ex)));
                    }
                }
                if (done == false) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(AbstractTransfer.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
            try {
                verifierSession.logout();
            } catch (Exception ex) {
                addMessage(new TransferMessage(10, ExceptionUtil.describe(ex)));
            }
            verifierRunning = false;
        }

        @Override
        public boolean isAborted() {
            return false;
        }
    }
}
