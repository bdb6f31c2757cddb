package unlimited.fc.data.cache;

/**
 * An entry of a FileCache: a file the cache holds.
 */
public class CacheEntry {
}
