package unlimited.fc.client.transfer2;

import java.io.File;

/**
 * Decisions a front end makes for a session's transfers: what to do with a
 * local file that already exists, and removing a local file.
 */
public interface FileOp {

    public void remove(File f);

    public int resolve(String command);

    public int checkPath(String path);
}
