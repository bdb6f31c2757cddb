/*
 * Copies directory modification times from the server onto the local parent folders of a
 * downloaded file. Starting from the remote file path, it walks upward one folder at a time. For
 * each level whose local folder name matches the remote segment, it sets that folder's
 * last-modified time to the server's time for the remote folder.
 */
package unlimited.fc.client.transfer;

import java.io.File;
import java.util.logging.Level;

import unlimited.core.ftp.FcClientEngine;
import unlimited.core.util.ExceptionUtil;
import unlimited.fc.logging.FileLogger;

public class TimestampUpdater {

    private final FcClientEngine server;
    private String path;
    private File file;
    private FileLogger logger;

    public TimestampUpdater(AbstractTransfer transfer, File file, String path) {
        this.server = transfer.connection;
        this.file = file;
        this.path = path;
    }

    public TimestampUpdater(AbstractTransfer transfer, File file, String path, FileLogger transferlog) {
        this.server = transfer.connection;
        this.file = file;
        this.path = path;
        this.logger = transferlog;
    }

    public final void applyTimestamps() {
        //make sure root element doesnt start with a slash
        path = path.startsWith("/") ? path.substring(1) : path;
        //parent path for file
        /*
         Folder1/Folder2/Folder3
         Folder1/Folder2
         Folder1

         */
        String parent = path.lastIndexOf("/") > 0 ? parentPath(path) : "";

        // For example, for A/B/C/f.txt the folders C, B and A get the server times of A/B/C, A/B
        // and A. The walk stops early at the first level whose name or server directory does not
        // check out. A file with no folder in its path gets nothing.
        if (parent.length() != 0) {
            try {
                //we know that path refers to a file. lets make sure its getting the time stamp
                //from the right parent
                if (parentNameMatches(file, parent)) {
                    file.getParentFile().setLastModified(server.getModifiedTime(parent).getTime());
                    File current = file;
                    while (parent.lastIndexOf("/") > 0) {
                        parent = parentPath(parent);
                        current = current.getParentFile();
                        if (verify(parent, current)) {
                            current.getParentFile().setLastModified(server.getModifiedTime(parent).getTime());
                        } else {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including a missing local parent folder, ends the walk. It is
                // logged only when a logger was supplied and is otherwise ignored.
                if (logger != null) {
                    logger.log(Level.INFO, "Error getting date/time on file " + file.getName() + ":  "
                            + ExceptionUtil.describe(e));
                }
            }
        }
    }

    private boolean verify(String path, File file) throws Exception {
        return parentNameMatches(file, path) && server.canChangeDirectory(path);
    }

    private String parentPath(String path) {
        //Folder1/Folder2 --> Folder1
        return path.substring(0, path.lastIndexOf("/"));
    }

    private boolean parentNameMatches(File file, String pwd) {
        //make sure parent of file is actually what it should be
        File parent = file.getParentFile();
        // Keeps only the last segment, so A/B yields B, which is compared with the local parent
        // folder's name.
        pwd = pwd.lastIndexOf("/") > 0 ? pwd.substring(pwd.lastIndexOf("/") + 1) : pwd;
        return parent.getName().equals(pwd);
    }

    public FileLogger getLogger() {
        return logger;
    }

    public void setLogger(FileLogger logger) {
        this.logger = logger;
    }
}
