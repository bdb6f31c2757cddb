package unlimited.fc.data.cache;

/**
 * An entry of a FileCache: a file the cache holds, with the modification time it was cached at.
 */
public class CacheEntry {

    private final long modified;

    public CacheEntry(long modified) {
        this.modified = modified;
    }

    public long getModified() {
        return modified;
    }
}
