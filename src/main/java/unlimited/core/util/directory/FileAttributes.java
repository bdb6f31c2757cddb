/*
 * Per-file attribute record that FileScanner caches; each boxed field stays null until computed,
 * so null means not yet known rather than false.
 */
package unlimited.core.util.directory;

public class FileAttributes
{
    String path;
    Boolean directory = null;
    Boolean readable = null;
    Boolean writable = null;
    Boolean hidden = null;
    Long length = null;
    Long lastModified = null;
    Integer childCount = null;

    public FileAttributes()
    {
    }

    /**
     * Sets every field, leaving nothing to compute lazily; lastModified comes before length in the
     * parameter order.
     */
    public FileAttributes(String path, boolean directory, boolean readable, boolean writable, boolean hidden, long lastModified, long length, int childCount)
    {
        this.path = path;
        this.directory = directory;
        this.readable = readable;
        this.writable = writable;
        this.hidden = hidden;
        this.length = length;
        this.lastModified = lastModified;
        this.childCount = childCount;
    }
}
