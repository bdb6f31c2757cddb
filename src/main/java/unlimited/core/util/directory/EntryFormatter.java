/*
 * Turns one file's FileAttributes record into a formatted string.
 */
package unlimited.core.util.directory;

public interface EntryFormatter
{
    String format(FileAttributes attr);
}
