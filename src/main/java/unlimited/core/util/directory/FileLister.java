/*
 * Produces directory listings of a source entry, either as names or as Unix-style long lines,
 * through a subclass chosen by platform. When hidden entries are excluded, each public listing
 * first tries the subclass's fast path and adds symlink children to its result. On a
 * ListingException it logs and falls back to walking source.listChildren() with the optional
 * filter. formatLong builds each long line by appending permissions, link count, fixed owner and
 * group, padded size, timestamp and name in that order.
 */
package unlimited.core.util.directory;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import unlimited.core.util.SystemHelper;
import unlimited.fc.client.transfer2.FileSelectionFilter;

public abstract class FileLister
{
    Logger logger = Logger.getLogger("unlimited.core.util.H.B");                                               

    FileEntry source = null;
    FileSelectionFilter filter = null;
    ListingOptions options;

    protected FileLister(FileEntry source, FileSelectionFilter filter, ListingOptions options)
    {
        this.source = source;
        this.filter = filter;
        // Null options become a NullListingOptions, so later calls such as options.includeHidden()
        // need no null check.
        this.options = (options == null?new NullListingOptions():options);
    }

    public String[] listLongFormat() throws IOException 
    {
        List<String> result = null;

        // The fast path runs only when hidden entries are excluded; a request that includes hidden
        // entries goes straight to the per-child walk.
        if (!options.includeHidden())
        {
            try
            {
                result = listDetailedFast();

                // For a symlinked source the fast result is extended with those children that
                // still exist and pass the filter.
                if (source.isSymlink())
                {
                    for (FileEntry m : source.getChildren())
                    {
                        if (m.getFile().exists())
                        {
                            if (filter == null || filter.accept(m.getFile()))
                                result.add(formatLong(m));
                        }
                    }
                }
            }
            catch (ListingException e)
            {
                // A ListingException leaves result null, which triggers the fallback below; an
                // IOException is not caught and propagates.
                logger.log(Level.WARNING, "Could not do fast Dir because of: " + e, e);
            }
        }
        
        if (result == null)
        {
            result = new LinkedList<String>();

            for (FileEntry m : source.listChildren())
            {
                if (filter == null || filter.accept(m.getFile()))
                {
                    result.add(formatLong(m));
                }
            }
        }

        return toArray(result);
    }

    public static boolean accept(FileSelectionFilter filter, FileAttributes attr)
    {
        if (filter == null)
        {
            return true;
        }
        else
        {
            // A null filter accepts everything; otherwise the record's path, directory flag,
            // length and modification time go to the filter.
            return filter.matches(attr.path, attr.directory, attr.length, attr.lastModified);
        }
    }

    abstract List<String> listDetailedFast() throws IOException, ListingException;
    
    static String[] toArray(List<String> list)
    {
        return list.toArray(new String[list.size()]);
    }
    
    static String formatLong(FileEntry m)
    {
        long size = m.getSize();
        long modified = m.getLastModified();

        StringBuffer result = new StringBuffer("");

        appendPermissions(result, m);
        appendLinkCount(result, m);
        // Owner and group columns are fixed text, not read from the file.
        result.append("root \t root \t");

        String sizeStr = Long.toString(size);
        // Left-pads the size with spaces to 13 characters, so 1234 gets nine spaces; longer
        // numbers are kept whole.
        while (sizeStr.length() < 13)
        {
            sizeStr = " " + sizeStr;
        }
        result.append(sizeStr).append(" ");

        result.append(UnixDirectoryLister.formatTimestamp(modified)).append(" ");
        result.append(m.getName());

        return result.toString();
    }

    static void appendLinkCount(StringBuffer result, FileEntry m)
    {
        result.append(Integer.toString(m.getLinkCount())).append("\t");
    }

    static void appendPermissions(StringBuffer out, FileEntry m)
    {
        // Clears the buffer, so this must be the first append when a line is built.
        out.setLength(0);

        // Only the type and the owner read and write bits vary; the rest is fixed, so a readable,
        // writable directory gives "drw-r--r--".
        out.append(m.isDirectory() ? 'd' : '-'); // 1
        out.append(m.canRead() ? 'r' : '-'); // 2
        out.append(m.canWrite() ? 'w' : '-'); // 3

        // group (r/w, rw, none)
        out.append("-r--r--");

        out.append("\t");
    }

    // Names only

    public String[] listNames() throws IOException, ListingException 
    {
        List<String> result = null;

        long start = System.currentTimeMillis();

        if (!options.includeHidden())
        {
            // Try a fast listing first

            try
            {
                result = listNamesFast();

                if (source.isSymlink())
                {
                    for (FileEntry m : source.getChildren())
                    {
                        // Unlike the long listing, children of a symlinked source are added here
                        // when isSpecial holds, not when they exist.
                        if (m.isSpecial())
                        {
                            if (filter == null || filter.accept(m.getFile()))
                                result.add(m.getName());
                        }
                    }
                }
            }
            catch (ListingException e)
            {
                logger.log(Level.WARNING, "Could not do fast Dir because of: "+e, e);
            }
        }

        //      If we didn't get a list above, do it manually here

        if (result == null)
        {
            result = new LinkedList<String>();

            for (FileEntry m : source.listChildren())
            {
                if (filter == null || filter.accept(m.getFile()))
                {
                    result.add(m.getName());
                }
            }
        }

        return toArray(result);
    }
    
    abstract List<String> listNamesFast() throws IOException, ListingException ;

    // factory method

    public static FileLister create(FileEntry source, FileSelectionFilter filter, ListingOptions options)
    {
        // Any non-Windows system gets the Unix lister.
        return (!SystemHelper.isWindows()) ? new UnixDirectoryLister(source,filter, options) : new WindowsDirectoryLister(source,filter, options);
    }
}
