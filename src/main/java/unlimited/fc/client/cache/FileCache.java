/*
 * Defines the operations of a client-side file cache: looking up, adding, removing and touching
 * entries keyed by a local File or a transfer FileEntry, plus clear, flush and reset. It also
 * supplies two built-in implementations that hold nothing. Both report every file as not cached
 * and return null for keys and entries; they differ only in how they react to put and remove.
 */
package unlimited.fc.client.cache;

import java.io.File;

import unlimited.fc.client.transfer2.FileEntry;
import unlimited.fc.data.cache.CacheEntry;

public interface FileCache {

    String getKey();

    String resolveKey(String d);

    boolean isFileCached(File f);

    CacheEntry getFileEntry(File f);

    CacheEntry getEntry(FileEntry e);

    void put(File f, long timestamp, long size);

    void remove(FileEntry fe);

    void removeFile(File f);

    void touch(FileEntry e);

    void clear();

    void flush();

    boolean isAvailable(FileEntry e);

    void reset();

    /**
     * Rejects writes: put and remove throw RuntimeException, so callers holding this variant must
     * not add or drop entries. removeFile, touch, clear, flush and reset do nothing.
     */
    public static final class NullFileCache implements FileCache {

        public String getKey() {
            return null;
        }

        public String resolveKey(String d) {
            return null;
        }

        public boolean isFileCached(File f) {
            return false;
        }

        public CacheEntry getFileEntry(File f) {
            return null;
        }

        public CacheEntry getEntry(FileEntry e) {
            return null;
        }

        public void put(File f, long timestamp, long size) {
            throw new RuntimeException("Can't add file to NullCache");
        }

        public void remove(FileEntry fe) {
            throw new RuntimeException("Can't add file to NullCache");
        }

        public void removeFile(File f) {
        }

        public void touch(FileEntry e) {
        }

        public void clear() {
        }

        public void flush() {
        }

        public boolean isAvailable(FileEntry e) {
            return false;
        }

        public void reset() {
        }
    }

    /**
     * Accepts every call silently, including put and remove, for callers that must not fail when
     * no cache is kept.
     */
    class NoOpFileCache implements FileCache {

        public String getKey() {
            return null;
        }

        public String resolveKey(String d) {
            return null;
        }

        public boolean isFileCached(File f) {
            return false;
        }

        public CacheEntry getFileEntry(File f) {
            return null;
        }

        public CacheEntry getEntry(FileEntry e) {
            return null;
        }

        public void put(File f, long timestamp, long size) {
        }

        public void remove(FileEntry fe) {
        }

        public void removeFile(File f) {
        }

        public void touch(FileEntry e) {
        }

        public void clear() {
        }

        public void flush() {
        }

        public boolean isAvailable(FileEntry e) {
            return false;
        }

        public void reset() {
        }
    }
}
