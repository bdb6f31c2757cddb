/*
 * Keeps FileAttributes per File in an access-ordered map that is capped at MAX_ENTRIES, so the
 * least recently used entry is evicted first.
 */
package unlimited.core.util.directory;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class LruFileDetailsCache extends FileScanner {

	private static final int MAX_ENTRIES = 10000;

	/**
	 * The true argument orders the map by access, so removeEldestEntry drops the least recently
	 * read entry once the size goes past 10000.
	 */
	@SuppressWarnings("serial")
	LinkedHashMap<File, FileAttributes> entryCache = new LinkedHashMap<File, FileAttributes>(
			1000, 0.75f, true) {

		@Override
		protected boolean removeEldestEntry(Map.Entry eldest) {
			return size() > MAX_ENTRIES;
		}
	};

	@Override
	protected FileAttributes getAttributes(File f) {
		FileAttributes d = entryCache.get(f);
		// On a miss, a new FileAttributes is returned. It is stored only if the file exists, so
		// lookups for missing paths are never cached.
		if (d == null) {
			d = new FileAttributes();
			if (f.exists())
				fillAttributes(f, d);
		}
		return d;
	}

	@Override
	protected void fillAttributes(File f, FileAttributes d) {
		entryCache.put(f, d);
	}

	@Override
	public int getCacheSize() {
		return entryCache.size();
	}

}
