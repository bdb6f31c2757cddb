/*
 * Speaks an FTP-style command protocol through a servlet-backed connection, so file transfers,
 * directory changes and server-side jobs such as zipping, deltas, signatures and checksums all go
 * over HTTP. Many commands follow the same path: quote a command, read the whole response, split
 * it on newlines, parse only the last line with FtpReply against the codes expected, and keep the
 * result in lastReply. Long server jobs raise the socket timeout to longTimeout and drop it back
 * to shortTimeout afterwards. Uploads and downloads hand a transfer object to the shared WorkQueue
 * and poll it every 200 ms, turning a failure into a LogException. login has to run first, because
 * initServerInfo sets serverInfo and the server flags that the version checks and later calls
 * depend on.
 */
package unlimited.core.ftp;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import unlimited.core.ftp.transfer.download.FtpDownloadTask;
import unlimited.core.util.ExceptionUtil;
import unlimited.core.util.ListingParser;
import unlimited.core.util.StringCompressor;
import unlimited.core.util.Version;
import unlimited.core.util.WorkQueue;
import unlimited.core.util.monitor.FileEvent;
import unlimited.core.util.monitor.MonitorException;
import unlimited.fc.client.transfer2.FileEntry;
import unlimited.fc.client.transfer2.FileListData;
import unlimited.fc.logging.FileLogger;
import unlimited.fc.logging.LogException;
import unlimited.fc.report.hotfolder.HotFolderDataReport;

public class FtpClient extends FcClientEngine {

    /**
     * Every server exchange in this class goes through this connection, which the constructor
     * creates.
     */
    ServletFtpClient connection = null;
    /**
     * Last uploader started by doUpload; setRateLimit checks it before activeTransfer, so a rate
     * change reaches it even after the upload has ended.
     */
    private HttpUploader upload = null;
    /**
     * Socket timeouts in milliseconds: 20000 ms (20 s) for ordinary replies, 1800000 ms (30 min)
     * for server jobs that can run long.
     */
    private int shortTimeout = 20000;
    private int longTimeout = 1800000;
    /**
     * Not counted as retries anywhere here; doUpload passes it to each HttpUploader as its speed
     * multiplier.
     */
    private int maxRetries = 2;

    /**
     * A non-empty root makes login send credentials through sendCredentials rather than
     * connection.login; the same string is also set as the connection's session id.
     */
    private String remoteRoot = "";
    /**
     * Only read and written through getResumeEnabled and setResumeEnabled.
     */
    private boolean resumeEnabled = false;
    
    /** Creates a new instance of FtpClient */
    public FtpClient(String hostname, int port, String servletUrl, FileLogger logger, boolean recordTransfers) {
        // Delegates with an empty remote root and psEnabled false.
        this(hostname, port, servletUrl, "", logger, false, recordTransfers);
    }
    
    public FtpClient(String hostname, int port, String servletUrl, String remoteRoot, FileLogger logger, boolean recordTransfers) {
        this(hostname, port, servletUrl, remoteRoot, logger, false, recordTransfers);
    }

    /**
     * The constructor sends no commands of its own and marks the client connected straight away.
     * The remote root doubles as the servlet session id, and transfer recording follows
     * recordTransfers.
     */
    public FtpClient(String hostname, int port, String servletUrl, String remoteRoot, FileLogger logger, boolean psEnabled, boolean recordTransfers) {
        verbose = true;
        description = servletUrl;

        connection = new ServletFtpClient(hostname, port, servletUrl, logger);
        connection.setPsEnabled(psEnabled);
        connection.setSessionId(remoteRoot);
        this.remoteRoot = remoteRoot;
        if (logger != null) {
            logger.log(Level.INFO, "Servlet Location: " + servletUrl);
        }
        connected = true;
        setRecording(recordTransfers);
    }

    @Override
    public void disconnect() throws LogException, IOException {
        connection.disconnect();
    }

    /**
     * Get current directory using PWD FTP command.
     */
    @Override
    public String getCurrentDirectory() throws LogException, IOException {
        // Cached until changeDirectory, changeToParent or reconnect resets it, so repeated calls
        // cost no round trip.
        if (currentDir != null) {
            return currentDir;
        }
        connection.printWorkingDir();
        // The first three characters of the reply are the reply code. For a reply such as `257
        // "/home/a" is current`, the text between the first and last quote gives /home/a. With
        // fewer than two quotes the whole trimmed text is used.
        String reply = connection.readResponse().substring(3).trim();
        int i = reply.indexOf('"');
        int j = reply.lastIndexOf('"');
        String dir = reply;
        if (0 <= i && i < j) {
            dir = reply.substring(i + 1, j);
        }
        currentDir = dir;
        return dir;
    }

    @Override
    public void uploadFile(String filename, String dest, int origRate, long origFsize, long offset, int numFiles, int index, int reltype, boolean destInCache) throws IOException, LogException {
        // Reorders the arguments into the resume overload, with resume set to false; destInCache
        // becomes its last boolean.
        uploadFile(filename, dest, origFsize, offset, origRate, numFiles, index, reltype, false, destInCache);
    }

    @Override
    public void uploadFile(String filename, String destPattern, long origFsize, long offset, int origRate, int numFiles, int index, int reltype, boolean resume, boolean meFeature) throws IOException, LogException {
        // Mode 3 is the direct upload path.
        uploadFile(filename, destPattern, origFsize, offset, origRate, numFiles, index, reltype, resume, meFeature, 3);
    }

    @Override
    public void uploadFile(String filename, String destPattern, long origFsize, long offset, int origRate, int numFiles, int index, int reltype, boolean resume, boolean linkFeature, int mode) throws IOException, LogException {
        //TODO: use all arguments.
        setMaxRate(origRate);
        // A rate of 0, or one above maxRate, means use maxRate. For example, with maxRate 5000, an
        // origRate of 0 gives 5000 and an origRate of 3000 stays 3000.
        maxBlockSize = origRate;
        int rate = (0 == origRate || origRate > maxRate) ? maxRate : origRate;

        // The upload changes sizes and dates on the server, so both caches are emptied to force
        // fresh SIZE and MDTM queries.
        sizeCache.clear();
        dateCache.clear();

        // Mode 2 turns into mode 3, either by switching fcEnabled on or through computeDelay. Here
        // computeDelay always returns 3, so modes 2 and 3 both upload, and any other mode returns
        // without transferring.
        if (mode == 2) {
            if (!fcEnabled) {
                mode = 3;
                fcEnabled = true;
            } else {
                mode = computeDelay(rate, origFsize - offset);
            }
        }
        if (mode == 3) {
            doUpload(filename, destPattern, origFsize, offset, resume, rate);
        }
    }

    /**
     * Override point for subclasses; in this class it ignores its inputs and always selects the
     * direct upload mode.
     */
    protected int computeDelay(int rate, long remaining) {
        return 3;
    }

    protected void doUpload(String filename, String destPattern, long origFsize, long offset, boolean resume, int rate) throws IOException, LogException, IOException {
        boolean error = false;
        String sError = "";
        // Each upload gets a fresh random transfer id, and its report is typed UPLOAD or
        // UPLOAD_RESUME depending on resume.
        transferId = random.nextInt();
        File src = new File(filename);
        String name = src.getName();

        if (!resume) {
            transferRecord = new HotFolderDataReport(clientType, clientSessionId, getLocalHost(), "HTTP", "UPLOAD",
                    transferId, sessionId, origFsize, serverSessionId, getRemoteHost(), name, userName);
        } else {
            transferRecord = new HotFolderDataReport(clientType, clientSessionId, getLocalHost(), "HTTP", "UPLOAD_RESUME",
                    transferId, sessionId, origFsize, serverSessionId, getRemoteHost(), name, userName);
        }

        try {
            // Remembered so the working directory can be restored once the transfer ends.
            String curDir = getCurrentDirectory();
            connection.setResumeAllowed(true);//Always set Resume to true
            String msg = "";
            String rdir = "/";
            // A path such as a/b/c.txt changes into a/b and uploads c.txt. A name whose only slash
            // is the first character, such as /c.txt, gives index 0, so no directory change
            // happens and the name is sent as is.
            if (destPattern.lastIndexOf("/") > 0) {
                //Change into the destination's sub directory first
                rdir = destPattern.substring(0, destPattern.lastIndexOf("/"));
                changeDirectory(rdir);
                destPattern = destPattern.substring(destPattern.lastIndexOf("/") + 1);
            }
            File file = new File(filename);

            // Resume appends to the remote file; otherwise the remote file is stored afresh.
            if (resume) {
                connection.appendFile(destPattern);
            } else {
                connection.storeFile(destPattern);
            }

            // The uploader is told the full file length, and the stream is advanced past offset
            // before the work queue runs the uploader.
            FileInputStream input = new FileInputStream(filename);
            upload = new HttpUploader(input, connection.getUrl(), destPattern, file.length(), rate, limitTracker);
            upload.setSpeedMultiplier(maxRetries);
            input.skip(offset);
            activeTransfer = upload;
            upload.addObserver(this);
            WorkQueue.getInstance().executeOn128K(upload);
            
            // Blocks the caller until the uploader ends in any way. An interrupt is printed and
            // the loop keeps waiting.
            while (!upload.isFinished() && !upload.isStopped() && !upload.isFailed()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            // Only a failed uploader counts as an error; a stopped one returns normally.
            if (upload.isFailed()) {
                error = true;
                sError = upload.getDescription();
            }
            // Reached only when nothing above threw; after an exception the working directory
            // stays where the upload left it.
            changeDirectory(curDir);
        } catch (Exception e) {
            error = true;
            sError = e.toString();
        } finally {
            // Any failure, including a failed uploader, leaves the method as a LogException
            // carrying the error text.
            if (error) {
                throw new LogException(sError);
            }
        }
    }

    /**
     * Files are moved on the server only when the server reports that it cannot resume.
     */
    public void resumeUpload() throws LogException, IOException {
        //Only if Server don't support Resuming
        if (!connection.isResumeSupported()) {
            connection.moveFiles();
        }
    }

    @Override
    public void downloadStub(String dest, String src, long offset, long origFsize) throws IOException, LogException, IOException {
        boolean error = false;
        String msg = "";
        transferId = random.nextInt();
        File file = new File(dest);
        String name = file.getName();
        // An offset of 0 is recorded as a fresh DOWNLOAD. Any other offset is a DOWNLOAD_RESUME,
        // and the receiver is built with its extra true argument.
        if (offset == 0) {
            transferRecord = new HotFolderDataReport(clientType, clientSessionId, getLocalHost(), "HTTP", "DOWNLOAD",
                    transferId, sessionId, origFsize, serverSessionId, getRemoteHost(), name, userName);
        } else {
            transferRecord = new HotFolderDataReport(clientType, clientSessionId, getLocalHost(), "HTTP", "DOWNLOAD_RESUME",
                    transferId, sessionId, origFsize, serverSessionId, getRemoteHost(), name, userName);
        }

        try {
            // The server stream starts at offset, so the receiver only gets the remaining bytes.
            BufferedInputStream data = connection.retrieveResume(src, offset);
            StreamReceiver downloader = null;
            if (offset == 0) {
                downloader = new StreamReceiver(dest, data, origFsize, limitTracker);
            } else {
                downloader = new StreamReceiver(dest, data, origFsize, true, limitTracker);
            }
            activeTransfer = downloader;
            downloader.addObserver(this);
            WorkQueue.getInstance().executeOn128K(downloader);
            
            // Same 200 ms polling as doUpload; a stopped receiver is not treated as an error.
            while (!downloader.isFinished() && !downloader.isStopped() && !downloader.isFailed()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            if (downloader.isFailed()) {
                error = true;
                msg = downloader.getDescription();
            }
        } catch (Exception e) {
            // The exception's description from ExceptionUtil becomes the LogException message
            // thrown in finally.
            e.printStackTrace();
            msg = ExceptionUtil.describe(e);
            error = true;
        } finally {
            if (error) {
                throw new LogException(msg);
            }
        }
    }

    @Override
    protected String getLocalHost() {
        String tempLoc = super.getLocalHost();
        // The LOCALSERVER marker is reported as localhost in transfer records.
        if ("LOCALSERVER".equals(tempLoc)) {
            tempLoc = "localhost";
        }
        return tempLoc;
    }

    @Override
    protected String getRemoteHost() {
        String tempRemote = super.getRemoteHost();
        if ("LOCALSERVER".equals(tempRemote)) {
            // For the remote side, the LOCALSERVER marker is replaced by the host the servlet
            // connection was built with.
            tempRemote = connection.getHost();
        }
        return tempRemote;
    }

    @Override
    public String getFileSize(String filename) throws IOException, LogException {
        return getFileSizeCached(filename, false);
    }

    @Override
    public String getFileSizeCached(String filename, boolean folder) throws IOException, LogException {
        // Sends SIZE and accepts 257, 213 or 550 on the last reply line; 550 throws with the
        // server's text. For 213 1024 the result is 1024. Quoted text is unwrapped as in
        // getCurrentDirectory. Any other accepted code leaves the result empty.
        StringBuffer buff = new StringBuffer("SIZE ");
        buff.append(filename);
        connection.quote(buff.toString());
        String arry[] = {"257", "213"};

        String s1 = connection.readResponse();
        String s[] = s1.split("\n");

        s1 = "";
        lastReply = FtpReply.parse(s[s.length - 1], new String[]{"257", "213", "550"});
        String code = lastReply.getCode();
        if (code.equals("550")) {
            throw new LogException(lastReply.getText());
        }
        if (code.equals("257")) {
            s1 = lastReply.getText();
        }
        if (code.equals("213")) {
            s1 = lastReply.getText();
        }
        int i = s1.indexOf('"');
        int j = s1.lastIndexOf('"');
        String dir = s1;
        if (0 <= i && i < j) {
            dir = s1.substring(i + 1, j);
        }
        return dir;
    }

    /** Change current workingdir to ".."
     */
    @Override
    public void changeToParent() throws IOException, LogException {
        // Clearing currentDir before the PWD query makes the cache reflect where the server
        // actually is.
        connection.changeToParentDir();
        currentDir = null;
        getCurrentDirectory();
    }

    /** Change current workingdir to a subdir, with "cd".
     */
    @Override
    public void changeDirectory(String subdir) throws IOException, LogException {
        connection.changeDir(subdir);
        currentDir = null;
        getCurrentDirectory();
    }

    /**
     * Delete a group of files one by one.
     */
    @Override
    public void deleteFiles(List filenames) throws IOException, LogException {
        // Files are deleted in list order. The first failure propagates, and files already deleted
        // stay deleted.
        Iterator i = filenames.listIterator();
        while (i.hasNext()) {
            deleteFile((String) i.next());
        }
    }

    /**
     * Delete a single file.
     */
    @Override
    public void deleteFile(String filename) throws IOException, LogException {
        // The second flag is true only when the server was not detected as the vendor's server in
        // initServerInfo.
        connection.deleteFile(filename, !isFileCatalystServer());
    }

    /**
     * User authentication
     */
    @Override
    public void login(String username, String password) throws IOException, LogException {
        // With a remote root set, or after a previous login, credentials are pushed to the
        // connection; only the first login without a root calls connection.login and sets ready.
        // The credentials are then kept for reconnect, the server is probed, and resume support is
        // checked.
        if ((remoteRoot != null) && (!remoteRoot.equals(""))) {
            sendCredentials(username, password);
        } else if (!ready) {
            connection.login(username, password);
            ready = true;
        } else {
            sendCredentials(username, password);
        }
        userName = username;
        this.password = password;
        initServerInfo();
        connection.checkResumeSupport();
    }

    /**
     * Stores user, password and the known server info on the connection, then issues PWD.
     */
    private void sendCredentials(String username, String password) throws IOException, LogException {
        connection.setUser(username);
        connection.setPassword(password);
        connection.setStatus(getServerInfo());
        connection.printWorkingDir();
    }

    //Detect the server type and version
    @Override
    public void initServerInfo() throws IOException, LogException {
        // Matching is case-insensitive. The vendor name alone marks the vendor server. Vendor
        // without "ftp only" enables the full feature set, and vendor with "ftp only" marks an
        // FTP-only server, so those two flags never hold together.
        String systemType = getSystemType();
        fileCatalystServer = (systemType.toLowerCase().indexOf("filecatalyst") != -1);
        fcEnabled = (systemType.toLowerCase().indexOf("filecatalyst") != -1 && systemType.toLowerCase().indexOf("ftp only") == -1);
        ftpOnlyServer = (systemType.toLowerCase().indexOf("filecatalyst") != -1 && systemType.toLowerCase().indexOf("ftp only") != -1);
        
        if (fcEnabled || ftpOnlyServer) {
            // Falls back to the connection's status text when no server info was stored.
            if (getServerInfo() == null || getServerInfo().equals("")) {
                setServerInfo(connection.getStatus());
            }
            
            // The last space-separated token that starts with v and contains a dot becomes the
            // version. For example, Server v3.0.1 ready yields v3.0.1.
            String version[] = getServerInfo().split(" ");
            for (int i = 0; i < version.length; i++) {
                if (version[i].startsWith("v") && version[i].indexOf(".") != -1) {
                    serverInfo = new ProtocolVersion(version[i], 1);
                }
            }
            //only run the next part if version 2.9
            String cmd = "";
            // From 2.9 on, SETUP also sends the TOS value and the quoted bind address. From 3.0
            // on, the reply's last line must be space-separated integers, and any other token
            // throws NumberFormatException. Entry 7 equal to 1 turns compression on; for 0 0 0 0 0
            // 0 0 1, compressed becomes true.
            if (serverInfo.isAtLeast2_9()) {
                cmd = "SETUP " + Version.current().getVersionString() + " " + setupMode + " true " + getTosValue() + " \"" + getBindAddress() + "\"";
                connection.quote(cmd);
                if (serverInfo.isAtLeast3_0()) {
                    String response[] = connection.readResponse().split("\n");
                    String tosStrings[] = response[response.length - 1].split(" ");
                    int tos[] = new int[tosStrings.length];
                    for (int i = 0; i < tos.length; i++) {
                        tos[i] = Integer.parseInt(tosStrings[i]);
                    }
                    if (tos.length > 7) {
                        // 1 : compression enabled, 0 : disabled
                        compressed = (tos[7] == 1);
                    }
                }

            } else if (serverInfo.isAtLeast2_8()) {  //only run the next part if version 2.8
                // The 2.8 form of SETUP omits the TOS and bind address, and its reply is not read
                // here.
                cmd = "SETUP " + Version.current().getVersionString() + " " + setupMode + " true";
                connection.quote(cmd);
            }
        }
        // Runs after the setup exchange; the session is refused unless the client is licensed or
        // the server is the vendor's.
        if (licensed || fileCatalystServer) {
        } else {
            throw new LogException("Unable to connect to non FileCatalyst server");
        }
    }

    /** Create a new directory.
     */
    @Override
    public void makeDirectories(String distdir) throws IOException, LogException {
        // Absolute paths go straight to the server. Relative ones are joined to the current
        // directory with exactly one slash, so /home plus x becomes /home/x.
        if (distdir.startsWith("/")) {
            connection.makeDir(distdir);
        } else {
            String cd = getCurrentDirectory();
            if (!cd.endsWith("/")) {
                cd += "/";
            }
            connection.makeDir(cd + distdir);
        }
    }

    /** Remove a directory.
     */
    @Override
    public void removeDir(String dir) throws IOException, LogException {
        connection.removeDir(dir);
    }

    @Override
    public ArrayList<FileEvent> fetchEvents(long id) throws IOException, LogException {
        // Every response line that does not start with 250 is parsed as a FileEvent. Lines that
        // fail to parse are printed and skipped, so the list may be shorter than the response.
        ArrayList<FileEvent> results = new ArrayList<FileEvent>();
        connection.quote("FSEVT " + id);
        String response = connection.readResponse();
        String tmpStrings[] = response.split("\n");
        lastReply = FtpReply.parse(tmpStrings[tmpStrings.length - 1], "250");

        tmpStrings = response.split("\n");

        for (int i = 0; i < tmpStrings.length; i++) {
            if (!tmpStrings[i].startsWith("250")) {
                try {
                    results.add(FileEvent.parse(tmpStrings[i].trim()));
                } catch (MonitorException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return results;
    }

    /** Rename a file or directory */
    @Override
    public void rename(String oldname, String newname) throws IOException, LogException {
        connection.rename(oldname, newname);
    }

    /** The servlet session's id, which a server to server copy names as its destination. */
    public String getSessionId() {
        return connection.getSessionId();
    }

    /** Server to server copy: the servlet's FXP into the destination session. */
    @Override
    public void putFile(TransferRequest request) throws IOException, LogException {
        // The source path is read in this session and written to destinationPath in the session
        // named by destinationSessionId.
        connection.fxpTransfer(request.destinationSessionId, request.sourcePath, request.destinationPath, false);
    }

    @Override
    public boolean siteCommand(String cmd) throws IOException, LogException {
        connection.sendSite(cmd);
        // True only when the reply begins with 200; a reply shorter than three characters makes
        // substring throw.
        return connection.readResponse().substring(0, 3).equals("200");
    }

    @Override
    public void quitSession() throws IOException, LogException {
        // Clearing ready makes the next login without a remote root call connection.login again.
        connection.quit();
        ready = false;
    }

    @Override
    public void sendCommand(String cmd, String[] replyCodes) throws IOException, LogException {
        connection.quote(cmd);
        String response = connection.readResponse();
        String tmpStrings[] = response.split("\n");

        // 200 is expected unless the caller passes a non-empty list of accepted codes, which then
        // replaces it.
        lastReply = FtpReply.parse(tmpStrings[tmpStrings.length - 1], "200");
        if (null != replyCodes && 0 < replyCodes.length) {
            lastReply = FtpReply.parse(tmpStrings[tmpStrings.length - 1], replyCodes);
        }
    }

    @Override
    public void makeFile(String filename) throws IOException, LogException {
        // MKFILE with the bare name; the last reply line is parsed expecting 200.
        connection.quote("MKFILE " + filename);
        String response = connection.readResponse();
        String tmpStrings[] = response.split("\n");

        lastReply = FtpReply.parse(tmpStrings[tmpStrings.length - 1], "200");
    }

    @Override
    public void setServerFilter(long sd, long ed, long ss, long es, String pattern, int mode, boolean enabled) throws IOException, LogException {
        // Server-side filters need the vendor server at 2.8.1 or later; both checks fail before
        // anything is sent.
        if (!isFileCatalystServer()) {
            throw new LogException("Server side filter not supported on non-FileCatalyst server");
        }
        if (!serverInfo.isAtLeast2_8_1()) {
            throw new LogException("Server side filter not supported before v2.8.1");
        }

        // Format: FILT sd ed ss es "pattern" mode, with a trailing 1 or 0 for enabled only from
        // 3.0.1 on. For example, 0 0 0 0 "*.txt" 1 1.
        String buffer = "FILT " + sd + " " + ed + " " + ss + " " + es + " \"" + pattern + "\" " + mode;

        if (serverInfo.isAtLeast3_0_1()) {
            buffer += " " + (enabled ? "1" : "0");
        }
        connection.quote(buffer);
        String response = connection.readResponse();
        String tmpStrings[] = response.split("\n");

        lastReply = FtpReply.parse(tmpStrings[tmpStrings.length - 1], "250");
    }

    @Override
    public String getSignature(String filename, String digest) throws IOException, LogException {
        return getSignatureCmd(filename, false, digest);
    }

    @Override
    public String getSignatureCmd(String filename, boolean folder, String digest) throws IOException, LogException {
        // The long timeout covers the server computing the signature, and it is restored before
        // the 550 check. A 550 throws, 250 returns the reply text, and any other accepted code
        // returns -1.
        setTimeout(longTimeout);

        connection.quote("MKSIG " + "\"" + filename + "\" \"" + folder + "\" \"" + digest + "\"");
        String response = connection.readResponse();
        String tmpStrings[] = response.split("\n");

        lastReply = FtpReply.parse(tmpStrings[tmpStrings.length - 1], new String[]{"250", "550"});
        String code = lastReply.getCode();
        setTimeout(shortTimeout);

        if (code.equals("550")) {
            throw new LogException(lastReply.getText());
        }

        if (code.equals("250")) {
            return lastReply.getText();
        }

        return "-1";
    }

    @Override
    public void createDeltaFile(String signature, String oldFile, int blocksize, boolean folder, int digest, int iterations) throws IOException, LogException {
        setTimeout(longTimeout);
        // Every argument except iterations is double-quoted in this form.
        String com = "MKDLT " + "\"" + signature + "\" " + "\"" + oldFile + "\"" + " \"" + blocksize + "\" " + "\"" + folder + "\"" + " \"" + digest + "\" " + iterations;
        connection.quote(com);
        String response = connection.readResponse();
        String tmpStrings[] = response.split("\n");

        lastReply = FtpReply.parse(tmpStrings[tmpStrings.length - 1], new String[]{"250", "550"});
        String code = lastReply.getCode();
        setTimeout(shortTimeout);
        if (code.equals("550")) {
            throw new LogException(lastReply.getText());
        }
    }

    @Override
    public void createDeltaFileWithLog(String signature, String oldFile, int blocksize, boolean folder, int digest, int iterations, String symbol, boolean resume) throws IOException, LogException {
        setTimeout(longTimeout);
        // Unlike createDeltaFile, iterations is quoted here and the symbol is appended as a final
        // quoted argument.
        String com = "MKDLT " + "\"" + signature + "\" " + "\"" + oldFile + "\"" + " \"" + blocksize + "\" " + "\"" + folder + "\"" + " \"" + digest + "\"" + " \"" + iterations + "\" " + "\"" + symbol + "\"";

        connection.quote(com);
        String response = connection.readResponse();
        String tmpStrings[] = response.split("\n");

        lastReply = FtpReply.parse(tmpStrings[tmpStrings.length - 1], new String[]{"250", "550"});
        String code = lastReply.getCode();
        setTimeout(shortTimeout);
        if (code.equals("550")) {
            throw new LogException(lastReply.getText());
        }
    }

    @Override
    public String rebuildFile(String signature, String header, int blocksize, boolean isFolder, int type, boolean backup) throws IOException, LogException {
        setTimeout(longTimeout);
        String msg = signature;
        // Type is sent unquoted, followed by a fixed 0 and then 1 or 0 for backup.
        connection.quote("RBFIL " + "\"" + signature + "\" "
                + "\"" + header + "\" " + "\"" + blocksize + "\" "
                + "\"" + isFolder + "\" " + type + " 0 " + (backup ? "1" : "0"));

        String response = connection.readResponse();
        String tmpStrings[] = response.split("\n");

        lastReply = FtpReply.parse(tmpStrings[tmpStrings.length - 1], new String[]{"250", "550"});
        String code = lastReply.getCode();

        // On 250 the text after the first colon is returned, so Rebuilt: /a/b.txt gives /a/b.txt.
        // Without a colon, indexOf gives -1 and the whole trimmed text is returned. Otherwise the
        // signature passed in is returned.
        if (code.equals("250")) {
            String tmpMsg = lastReply.getText();
            int index = tmpMsg.indexOf(":");
            msg = tmpMsg.substring(index + 1).trim();
        }

        setTimeout(shortTimeout);

        if (code.equals("550")) {
            throw new LogException(lastReply.getText());
        }
        return msg;
    }

    /**
     * Thin wrapper so callers can switch between the short and long timeouts.
     */
    private void setTimeout(int ms) throws SocketException {
        connection.setTimeout(ms);
    }

    @Override
    public String getMd5Range(String filename, long start, long fsize) throws IOException, LogException {
        setTimeout(longTimeout);
        // Checksum of the byte range from start for fsize bytes; the 213 reply text is returned
        // unchanged.
        connection.quote("MD5 \"" + filename + "\" " + start + " " + fsize);
        String response = connection.readResponse();
        String tmpStrings[] = response.split("\n");

        lastReply = FtpReply.parse(tmpStrings[tmpStrings.length - 1], "213");
        setTimeout(shortTimeout);
        return lastReply.getText();
    }

    @Override
    public String getMd5(String filename) throws IOException, LogException {
        setTimeout(longTimeout);
        // Whole-file checksum with the quoted name; the reply text is returned as is.
        connection.quote("MD5 \"" + filename + "\"");
        String response = connection.readResponse();
        String tmpStrings[] = response.split("\n");
        lastReply = FtpReply.parse(tmpStrings[tmpStrings.length - 1], "213");
        setTimeout(shortTimeout);

        return lastReply.getText();
    }

    @Override
    public void postFile(String filename) throws IOException, LogException {
        setTimeout(longTimeout);
        // POST with the unquoted name under the long timeout; the last reply line is parsed
        // expecting 250.
        connection.quote("POST " + filename);
        String response = connection.readResponse();
        String tmpStrings[] = response.split("\n");

        lastReply = FtpReply.parse(tmpStrings[tmpStrings.length - 1], "250");
        setTimeout(shortTimeout);
    }

    @Override
    public void setModifiedTime(String fileName, Date date) throws IOException, LogException {
        // The cache is cleared so the next getModifiedTime asks the server. The time is sent as 14
        // digits, from year down to seconds, in the local time zone.
        dateCache.clear();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String dateTime = sdf.format(date);
        connection.quote("MDTM \"" + fileName + "\" " + dateTime);

        String response = connection.readResponse();
        String tmpStrings[] = response.split("\n");
        lastReply = FtpReply.parse(tmpStrings[tmpStrings.length - 1], "213");
    }

    @Override
    public Date getModifiedTime(String fileNames) throws IOException, LogException {
        String fileName = fileNames;
        // Names that start with neither slash nor backslash are keyed under the current directory
        // string joined directly to the name. The command itself still sends the name as given.
        if (!(fileNames.startsWith("\\") || fileNames.startsWith("/"))) {
            fileName = getCurrentDirectory() + fileNames;
        }

        // Cache values are milliseconds as strings, filled here and by listDirectoryFull with the
        // -cache option.
        if (dateCache.contains(fileName)) {
            return new Date(Long.parseLong(dateCache.get(fileName).trim()));
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String response = null;

        // The vendor server gets the name in quotes; other servers get it bare.
        if (isFileCatalystServer()) {
            connection.quote("MDTM \"" + fileNames + "\"");
            response = connection.readResponse();
        } else {
            connection.quote("MDTM " + fileNames);
            response = connection.readResponse();
        }
        String tmpStrings[] = response.split("\n");

        lastReply = FtpReply.parse(tmpStrings[tmpStrings.length - 1], "213");
        // Parsing starts at position 0 and reads the leading 14-digit timestamp; text after it is
        // ignored.
        Date d = sdf.parse(lastReply.getText(), new ParsePosition(0));
        dateCache.put(fileName, String.valueOf(d.getTime()).trim());
        return d;

    }

    /**
     * Always true in this class.
     */
    protected boolean supportsResume() {
        return true;
    }

    @Override
    public String getSystemType() throws IOException, LogException {
        // SYST; the server's type text from the 215 reply feeds initServerInfo.
        connection.quote("SYST");
        String response = connection.readResponse();
        String tmpStrings[] = response.split("\n");

        lastReply = FtpReply.parse(tmpStrings[tmpStrings.length - 1], "215");
        return lastReply.getText();
    }

    @Override
    public int setRateLimit(int rate) {
        // A rate of 0, or one above maxRate, becomes maxRate. With an uploader present, its bytes
        // per ms always follow the new rate. Its rate limit changes only when UDP is off or the
        // new rate is below getRate2. With a running download task, the rate is only stored in
        // sendLimit. Otherwise the rate is returned unchanged.
        if (upload != null) {
            rate = (0 == rate || rate > maxRate) ? maxRate : rate;
            upload.setBytesPerMs(rate);
            if (!udpConfig.enabled || rate < upload.getRate2()) {
                upload.setRateLimit(rate);
            }
            return rate;
        } else if (activeTransfer != null && activeTransfer instanceof HttpUploader && !activeTransfer.isFinished()) {
            rate = (0 == rate || rate > maxRate) ? maxRate : rate;
            ((HttpUploader) activeTransfer).setRate(rate);
            return rate;
        } else if (activeTransfer != null && activeTransfer instanceof FtpDownloadTask && !activeTransfer.isFinished()) {
            sendLimit = (0 == rate || rate > maxRate) ? maxRate : rate;
            return sendLimit;
        }
        return rate;
    }

    @Override
    public boolean isRunning() {
        // Marks the active transfer stopped and reports true. With no active transfer, the
        // resulting exception is caught and false is returned.
        try {
            activeTransfer.setStopped(true);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean isCancelled() {
        // False when no transfer has started.
        if (activeTransfer != null && activeTransfer.isStopped()) {
            return true;
        }
        return false;
    }

    @Override
    public FileListData listDirectory(String dir, boolean listDirs, String options) throws IOException, LogException {
        // An empty exclude pattern is passed to the full listing.
        return listDirectoryFull(dir, listDirs, options, "");
    }

    @Override
    public FileListData listDirectoryFull(String dir, boolean listDirs, String includeFile, String excludeFile) throws IOException, LogException {
        FileListData files = new FileListData();
        setTimeout(longTimeout);
        // LIST returns full listing lines, while anything else reads the names-only stream.
        List list = readListing(listDirs ? "LIST" : "NLST ", buildCommand(dir, includeFile, excludeFile));
        String name, path, size, modified;
        int numFiles = list.size();
        String prefix = getDirectoryPrefix(dir);

        // With a -cache option, each line is path|modified|size. For docs/a.txt|5000|2048 the
        // cache key is prefix plus docs/a.txt, with size 2048 and modified 5000. Absolute paths
        // are keyed as given. A missing field or non-numeric value throws.
        if (includeFile != null && includeFile.startsWith("-cache")) {
            for (Object o : list) {
                String entry = (String) o;
                StringTokenizer t = new StringTokenizer(entry, "|");
                path = t.nextToken();
                modified = t.nextToken().trim();
                size = t.nextToken().trim();
                name = path;
                if (!(path.startsWith("\\") || path.startsWith("/"))) {
                    name = prefix + path;
                }
                sizeCache.put(name, size);
                dateCache.put(name, modified);
                FileEntry fe = new FileEntry(path, Long.parseLong(size), Long.parseLong(modified), FileEntry.KIND_FILE);
                fe.setNote(prefix);

                files.add(fe);
            }
        } else {
            System.out.println("Parsing over FTP");
            // Without the cache option, raw listing lines are handed to ListingParser along with
            // the directory prefix.
            files = ListingParser.parseListingInDir((String[]) list.toArray(new String[list.size()]), prefix);
        }
        return files;
    }

    /**
     * Reads the entire data stream into memory as UTF-8 lines before returning; errors on closing
     * are ignored.
     */
    private List<String> readListing(final String cmd, final String options) throws UnsupportedEncodingException, IOException {
        BufferedReader in = null;
        if (cmd.equals("LIST")) {
            in = new BufferedReader(new InputStreamReader(connection.listFilesIn(options), "UTF-8"));
        } else {
            in = new BufferedReader(new InputStreamReader(connection.listNamesIn(options), "UTF-8"));
        }
        List<String> list = new LinkedList<String>();
        for (String line = in.readLine(); null != line; line = in.readLine()) {
            list.add(line);
        }
        try {
            in.close();
        } catch (IOException ioe) {
        }
        return list;
    }

    @Override
    public boolean verifyConnection() throws LogException {
        boolean netDown = false;
        // A 10 ms timeout keeps the check from blocking. A 421 reply means the service closed, so
        // the return value is true when the connection is down.
        connection.setTimeout(10);
        if (connection.readResponse().startsWith("421")) {
            netDown = true;
        }
        try {
            // The short timeout is restored whatever the reply, and a failure to set it is
            // ignored.
            setTimeout(shortTimeout);
        } catch (SocketException se) {
        }
        return netDown;
    }

    @Override
    public void zipFilesWithOptions(String zipFile, List files, long size, boolean async, boolean includeSubDirs) throws IOException, LogException {
        setTimeout(longTimeout);
        String filesToZip = "";
        // Each name is followed by a newline, so [a, b] becomes a, newline, b, newline. The
        // compression level set on the client is sent with it.
        for (int i = 0; i < files.size(); i++) {
            filesToZip = filesToZip + files.get(i) + "\n";
        }
        connection.zipFiles(zipFile, filesToZip, compressLevel, size);

        String response = connection.readResponse();
        String responseLines[] = response.split("\n");
        lastReply = FtpReply.parse(responseLines[responseLines.length - 1], new String[]{"150", "250", "550"});
        if (async) {
            // In async mode, the server is polled every 2 seconds for as long as isZipDone returns
            // true, meaning CHKZIP keeps answering 150.
            while (isZipDone()) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                    Logger.getLogger(FtpClient.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        setTimeout(shortTimeout);
    }

    @Override
    public boolean Deltifies() throws LogException, IOException {
        // Servers older than 2.7.7 get false without any command sent. Otherwise it runs the same
        // CHKZIP check as isZipDone: true on 150, false on 250, and 550 throws.
        if (!serverInfo.isAtLeast2_7_7()) {
            return false;
        }
        setTimeout(longTimeout);
        String r = "";
        //Execute CHKZIP, 150 if still running
        connection.quote("CHKZIP");
        r = connection.readResponse();
        String tmpStrings[] = r.split("\n");

        lastReply = FtpReply.parse(tmpStrings[tmpStrings.length - 1], new String[]{"150", "250", "550"});
        if (lastReply.getCode().equals("550")) {
            throw new LogException(lastReply.getText());
        }
        if (lastReply.getCode().equals("150")) {
            return true;
        } else {
            return false;
        }
    }

    //For checking if the Zipping is still going and in progress
    @Override
    public boolean isZipDone() throws LogException, IOException {
        // Returns true for a 150 reply and false for 250; a 550 throws with the server text.
        setTimeout(longTimeout);
        String r = "";
        //Execute CHKZIP, 150 if still running
        connection.quote("CHKZIP");
        r = connection.readResponse();
        String tmpStrings[] = r.split("\n");
        lastReply = FtpReply.parse(tmpStrings[tmpStrings.length - 1], new String[]{"150", "250", "550"});
        if (lastReply.getCode().equals("550")) {
            throw new LogException(lastReply.getText());
        }
        if (lastReply.getCode().equals("150")) {
            return true;
        } else {
            return false;
        }
    }

    //For checking if the UnZipping is still going and in progress
    @Override
    public boolean isUnzipDone() throws LogException, IOException {
        // Same pattern as isZipDone, using CHKUNZIP for the unzip job.
        setTimeout(longTimeout);
        String r = "";
        //Execute CHKUNZIP, 150 if still running
        connection.quote("CHKUNZIP");
        r = connection.readResponse();
        String tmpStrings[] = r.split("\n");
        lastReply = FtpReply.parse(tmpStrings[tmpStrings.length - 1], new String[]{"150", "250", "550"});
        if (lastReply.getCode().equals("550")) {
            throw new LogException(lastReply.getText());
        }
        if (lastReply.getCode().equals("150")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void unzipFile(String filename, boolean async) throws IOException, LogException {
        setTimeout(longTimeout);

        String unzipCmd = "";

        // Only servers at 2.9 or later get the async flag; older ones receive just the quoted file
        // name.
        if (serverInfo.isAtLeast2_9()) {
            unzipCmd = "UNZIP \"" + filename + "\" " + (async ? "true" : "false");
        } else {
            unzipCmd = "UNZIP \"" + filename + "\"";
        }
        connection.quote(unzipCmd);
        String response = connection.readResponse();
        String tmpStrings[] = response.split("\n");
        lastReply = FtpReply.parse(tmpStrings[tmpStrings.length - 1], "250");
        setTimeout(shortTimeout);
    }

    @Override
    public void sendEmail(String user, int code, String message) throws IOException, LogException {
        // An empty user name sends the message to admin.
        if (user.equals("")) {
            user = "admin";
        }

        //Anything >= 2.8.0, we try to compress the message
        if (serverInfo.isAtLeast2_8()) {
            // Servers from 2.8 on receive the compressed form. Either form is then URL-encoded
            // with the platform default charset, as the single-argument URLEncoder.encode does.
            message = StringCompressor.compress(message);
        }

        connection.sendEmail(user, code, URLEncoder.encode(message));
        String reply = connection.readResponse();
        String[] arr = reply.split("\n");
        lastReply = FtpReply.parse(arr[arr.length - 1], new String[]{"200"});
    }

    /**
     * The value handed to each new uploader as its speed multiplier.
     */
    public int getMaxRetries() {
        return maxRetries;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    @Override
    public void reconnect() throws LogException, IOException {
        // The directory is read first, cached or from the server; an IOException leaves it empty.
        // After a fresh login it changes back unless the directory was empty or the root.
        // currentDir is then set to the saved string, so an empty one is returned as is until the
        // next directory change.
        String cd = "";
        try {
            cd = getCurrentDirectory();
        } catch (IOException ioe) {
        }
        login(userName, password);
        if (!(cd.equals("") || cd.equals("/"))) {
            changeDirectory(cd);
        }
        currentDir = cd;
    }

    /**
     * Only read and written through this accessor pair.
     */
    public boolean getResumeEnabled() {
        return resumeEnabled;
    }

    public void setResumeEnabled(boolean resume) {
        this.resumeEnabled = resume;
    }
}
