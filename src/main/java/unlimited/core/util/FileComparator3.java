/*
 * Orders File and FileEntry objects for a listing. In ascending mode a ".." entry goes first,
 * directories come before files, directories sort by name and files from smallest to largest. In
 * descending mode there is no ".." check, directories still come first in ascending name order,
 * and files sort from largest to smallest.
 */
package unlimited.core.util;

import java.io.File;
import java.util.Comparator;

import unlimited.fc.client.transfer2.FileEntry;

/**
 * Comparator for file/directory listing. Directories come first, ordered by name; files after,
 * ordered by size.
 */

public class FileComparator3 implements Comparator {

    boolean ascending = true;

    public FileComparator3(boolean ascending) {
        this.ascending = ascending;
    }

    /**
     * Any object that is not a File is cast to FileEntry, so other types throw ClassCastException;
     * a FileEntry's path serves as its name.
     */
    private String nameOf(Object o) {
        if (o instanceof File) {
            File f = (File) o;
            return f.getName();
        } else {
            FileEntry fe = (FileEntry) o;
            return fe.getPath();
        }
    }

    private long sizeOf(Object o) {
        if (o instanceof File) {
            File f = (File) o;
            return FileUtils.length(f);
        } else {
            FileEntry fe = (FileEntry) o;
            return fe.getSize();
        }
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        if (ascending) {
            if (nameOf(obj1).equals(".."))
                return -1;
            else if (nameOf(obj2).equals(".."))
                return 1;
            else if ((!FileUtils.isDirectory(obj1)) && FileUtils.isDirectory(obj2))
                return 1;
            else if (FileUtils.isDirectory(obj1) && (!FileUtils.isDirectory(obj2)))
                return -1;
            else if ((FileUtils.isDirectory(obj1) && FileUtils.isDirectory(obj2)))
                return nameOf(obj1).compareTo(nameOf(obj2));
            else if (sizeOf(obj1) < sizeOf(obj2))
                return -1;
            else if (sizeOf(obj1) > sizeOf(obj2))
                return 1;
            else
                return 0;
        } else {
            // 10-byte and 20-byte files compare as -1 in ascending mode and as 1 here.
            if ((FileUtils.isDirectory(obj1) && FileUtils.isDirectory(obj2)))
                return nameOf(obj1).compareTo(nameOf(obj2));
            else if (FileUtils.isDirectory(obj1) && (!FileUtils.isDirectory(obj2)))
                return -1;
            else if ((!FileUtils.isDirectory(obj1)) && FileUtils.isDirectory(obj2))
                return 1;
            else if (sizeOf(obj1) > sizeOf(obj2))
                return -1;
            else if (sizeOf(obj1) < sizeOf(obj2))
                return 1;
            else
                return 0;
        }
    }

    @Override
    public boolean equals(Object aObj) {
        // Always false, even for the same instance.
        return false;
    }
}
