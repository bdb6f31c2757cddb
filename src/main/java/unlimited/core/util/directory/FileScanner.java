/*
 * Answers directory, permission, hidden and child-count questions about files and caches each
 * answer in the FileAttributes record that a subclass returns from getAttributes. scanTree walks a
 * tree depth first, prefetches those attributes for every entry, pauses 50 ms between entries and
 * stops once the ScanControl reports not running. The scanner is its own ScanControl and always
 * reports running, so scan() walks the whole tree.
 */
package unlimited.core.util.directory;

import java.io.File;

import unlimited.core.util.SwingUiHelper;
import unlimited.core.util.SystemHelper;

public abstract class FileScanner implements ScanControl
{
    private int delay = 10000;
    
    private final static String[] SYSTEM_PATHS = { "/bin", "/dev", "/etc", "/cores", "/sbin", "/tmp", "/private", "/var", "/Network", "/usr", "/automount", "/home",
            "/net", "/System" };

    public boolean isDirectory(File f)
    {
        // A missing file is reported as not a directory without calling getAttributes.
        if (f.exists())
        {
            FileAttributes attr = getAttributes(f);
            if (attr.directory == null)
            {
                attr.directory = new Boolean(checkIsDirectory(f));
            }
            return attr.directory;
        }
        else
            return false;
    }

    public boolean isReadable(File f)
    {
        FileAttributes attr = getAttributes(f);
        if (attr.readable == null)
        {
            attr.readable = new Boolean(f.canRead());
        }
        return attr.readable;
    }

    public boolean isWritable(File f)
    {
        FileAttributes attr = getAttributes(f);
        if (attr.writable == null)
        {
            attr.writable = new Boolean(f.canWrite());
        }
        return attr.writable;
    }

    public boolean isHiddenOrSystem(File f)
    {
        FileAttributes attr = getAttributes(f);
        if (attr.hidden == null)
        {
            // Hidden covers the file's own hidden flag, Windows names ending in ".sys", and on Mac
            // the locations checked by isSystemPath.
            attr.hidden = new Boolean(f.isHidden() || (SystemHelper.isWindows() && f.getName().endsWith(".sys")) || (SystemHelper.isMac() && isSystemPath(f)));
        }
        return attr.hidden;
    }

    /**
     * Small helper to cater for mac specifics
     * @param f
     * @return true if the file is a system location
     */
    private boolean isSystemPath(File f)
    {
        if (f.isDirectory())
        {
            // In OSX let's assume that this folder is a reserved home directory only if
            // the following three conditions are satisfied
            if ("/Users".equals(f.getParent()))
            {
                if (!f.canWrite())
                {
                    return true;
                }
            }
        }

        // Only exact absolute paths match, so "/usr" is a system path but "/usr/local" is not.
        for (int i = 0; i < SYSTEM_PATHS.length; i++)
        {
            if (f.getAbsolutePath().equals(SYSTEM_PATHS[i]))
                return true;
        }

        // Also matches "/Volumes/" followed by the display name of the root directory.
        String volumeName = SwingUiHelper.getDisplayName(new File("/"));

        if (f.getAbsolutePath().equals("/Volumes/" + volumeName))
            return true;

        return false;
    }

    public int getChildCount(File directoryHandle)
    {
        FileAttributes attr = getAttributes(directoryHandle);
        if (attr.childCount == null)
        {
            attr.childCount = new Integer(countChildren(directoryHandle));
        }
        return attr.childCount;
    }

    private boolean checkIsDirectory(File f)
    {
        return f.isDirectory();
    }

    public int countChildren(File directoryHandle)
    {
        // Non-directories and missing files count as 1, and so does a directory whose list()
        // returns null; an empty directory gives 0.
        int count = 1; // well, looks like a file after all..
        if (directoryHandle.exists() && isDirectory(directoryHandle))
        {
            String[] entries = directoryHandle.list();
            if (entries != null)
            {
                count = entries.length;
            }
        }
        return count;
    }
    
    /**
     * Fetch and cache the attributes of this file.
     * @param directoryHandle
     */
    public void prefetchAttributes(File directoryHandle)
    {
        // getChildCount runs first and, through countChildren and isDirectory, also caches the
        // directory flag for existing files.
        getChildCount (directoryHandle);
        isReadable(directoryHandle);
        isWritable(directoryHandle);
        isHiddenOrSystem(directoryHandle);
    }
    
    public void scan(File directoryHandle)
    {
        scanTree(directoryHandle, this);
    }
    
    public void scanTree(File directoryHandle, ScanControl scanControl)
    {
        if (scanControl.isRunning())
        {
            prefetchAttributes(directoryHandle);
        
            if (isDirectory(directoryHandle))
            {
                File[] entries = directoryHandle.listFiles();
                // listFiles returns null on an I/O error, and then this subtree is skipped.
                if (entries == null)
                {
                    return;
                }

                for (File f : entries)
                {
                    try
                    {
                        // Pauses 50 ms before each entry, so a directory with 100 entries takes at
                        // least 5 seconds.
                        Thread.sleep(50);
                    }
                    catch (InterruptedException ie)
                    {
                    }

                    if (scanControl.isRunning())
                    {
                        scanTree(f, scanControl);
                    }
                    else
                    {
                        // Stops this level at once; each caller's loop then sees the same
                        // not-running state and returns too.
                        return;
                    }
                }
            }
        }
    }
    
    public int getDelay()
    {
        return delay;
    }

    public void setDelay(int delay)
    {
        this.delay = delay;
    }    
    
    /**
     * Every getter dereferences the result, so it must be non-null, and caching only works if the
     * same record comes back for the same file.
     */
    protected abstract FileAttributes getAttributes(File f);

    protected abstract void fillAttributes(File f, FileAttributes attr);

    public abstract int getCacheSize();
    
    @Override
    public boolean isRunning()
    {
        return true;
    }
}
