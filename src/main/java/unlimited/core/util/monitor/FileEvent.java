/*
 * Describes one file-system change as a type code, a root directory, a path and, for renames, a
 * new path, with a time and a size. The two constructors keep the rename case apart from the
 * others and turn backslashes into forward slashes, so stored paths use only '/'. toString writes
 * a one-line record of type name, quoted paths, time and size, and parse reads the fields back in
 * that order. compareTo sorts events by that text. getPath and getFile look at the disk, so their
 * results depend on whether the directory exists at the time of the call.
 */
package unlimited.core.util.monitor;

import java.io.File;

import unlimited.core.util.StringHelper;

/* A bean for monitor events.
 * When the Event is RENAMED the path is the original path and
 * newPath describes the new location and name.
 */
public class FileEvent implements Comparable
{
    public static final int TYPE_CREATED = 0;
    public static final int TYPE_MODIFIED = 1;
    public static final int TYPE_RENAMED = 2;
    public static final int TYPE_DELETED = 3;
    
    /**
     * Indexed by the TYPE_ constants, so the order must match their values 0 to 3; toString and
     * parse both rely on this.
     */
    public static final String TYPE_NAMES[] = {
        "CREATED",
        "MODIFIED",
        "RENAMED",
        "DELETED"
    };
    
    private int type;
    private String root;
    private String path;
    private String newPath;
    private long time = 0;
    private long size = 0;
    
    /**
     * Rejects TYPE_RENAMED and any code outside 0..3; type is assigned before the checks, but a
     * throw leaves no object behind. path must not be null, since replace is called on it.
     */
    public FileEvent(int type, String root, String path, long time, long size) throws MonitorException {
        this.type = type;
        
        if (TYPE_RENAMED == type) {
            throw new MonitorException("Must not be FILE_RENAMED type to use this constructor");
        }

        if (!(TYPE_CREATED <= type  && TYPE_DELETED >= type)) {
            throw new MonitorException("Illegal event type: " + type);
        }
        this.root = root;
        this.path = path.replace('\\', '/');
        this.time = time;
        this.size = size;
    }

    /**
     * Accepts only TYPE_RENAMED, so every event that has a newPath is a rename; both path and
     * newPath must be non-null.
     */
    public FileEvent(int type, String root, String path, String newPath, long time, long size) throws MonitorException {
        this.type = type;
    
        if (TYPE_RENAMED != type) {
            throw new MonitorException("Must be FILE_RENAMED type to use this constructor");
        }
        this.root = root;
        this.path = path.replace('\\', '/');
        this.newPath = newPath.replace('\\', '/');
        this.time = time;
        this.size = size;
    }

    public int getType() {
        return type;
    }

    public File getFile() {
        return new File(getRoot(), getPath());
    }

    /**
     * newPath is null for every type except renames.
     */
    public File getNewFile() {
        return new File(getRoot(), getNewPath());
    }
    
    public String getRoot() {
        return root;
    }

    /**
     * With a root set and a path that names an existing directory, e.g. root "/data" and path
     * "in", the result is "in/"; a path already ending in '/' or naming a plain file comes back
     * unchanged.
     */
    public String getPath() {
        // paths of existing directories get a trailing slash
        if (root != null && new File(root, path).isDirectory() && !path.endsWith("/")) {
            return path + "/";
        }
        return path;
    }
    
    public String getNewPath() {
        return newPath;
    }

    /**
     * Example: a CREATED event for "a/b.txt" at time 100 with size 5 gives CREATED "a/b.txt" 100
     * 5; a rename adds the quoted new path after the first one.
     */
    public String toString() {
        if (TYPE_RENAMED != type) {
            return TYPE_NAMES[getType()]
                + " \"" + getPath() + "\" " + getTime() + " "
                + getSize();
        }
        return TYPE_NAMES[getType()]
            + " \"" + getPath() + "\" \"" + getNewPath() + "\" " + getTime() + " "
            + getSize();
    }

    /**
     * Fields are read by position: name, path, then the new path for renames, then time and size.
     * An unknown name leaves t at -1, which the first constructor rejects. That case, a missing
     * field and a bad number all surface as MonitorException. Parsed events get an empty root
     * rather than the one they were recorded with.
     */
    public static FileEvent parse(String eventRecord) throws MonitorException {
        try {
            String args[] = StringHelper.splitArguments(eventRecord);
            int t = -1;
            for (int i = 0; i < TYPE_NAMES.length; i++) {
                if (TYPE_NAMES[i].equals(args[0])) {
                    t = i;
                    break;
                }
            }
            if (TYPE_RENAMED == t) {
                return new FileEvent(t, "", args[1], args[2],
                                     Long.parseLong(args[3]),
                                     Long.parseLong(args[4]));
            }
            
            return new FileEvent(t, "", args[1], Long.parseLong(args[2]),
                                 Long.parseLong(args[3]));
        }
        catch (Exception e) {
            throw new MonitorException(e);
        }
    }

    public long getTime() {
        return time;
    }

    public long getSize() {
        return size;
    }
   
    /**
     * Orders events by their toString text, so they sort by type name first and then by path; it
     * goes through getPath and so checks the disk.
     */
    public int compareTo (Object o) {
        return this.toString().compareTo(o.toString());
    }
}
