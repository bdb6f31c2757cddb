package unlimited.core.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The MD5 sums already computed in this process, keyed by the file's
 * modification time and path (and region), so a file is hashed once.
 */
public class Md5Cache {

    private static final Md5Cache instance = new Md5Cache();

    private final ConcurrentHashMap<String, Object> sums = new ConcurrentHashMap<String, Object>();

    public static Md5Cache getInstance() {
        return instance;
    }

    public boolean containsKey(String key) {
        return sums.containsKey(key);
    }

    public Object getValue(String key) {
        return sums.get(key);
    }

    public void put(String key, Object value) {
        sums.put(key, value);
    }

    public void remove(String key) {
        sums.remove(key);
    }
}
