package unlimited.core.util;

import java.util.HashMap;

/**
 * wrap hashmap to manage string/strings
 * 
 *
 */
public class StringMap {
	
	private HashMap map = new HashMap();
	
	public StringMap() {
		
	}
	
	/**
	 * remove all entries
	 */
	public void clear() {
		// Starts a fresh map instead of reusing the cleared one.
		map.clear();
		map = null;
		map = new HashMap();
	}
	
	/**
	 * add string with key
	 * @param key
	 * @param value
	 */
	public void put(String key, String value) {
		map.put(key, value);
	}
	
	/**
	 * return string value of key
	 * @param key
	 * @return
	 */
	public String get(String key) {
		Object obj = map.get(key);
		// Null means the key is absent or was stored with a null value. Only strings can be put,
		// so the cast holds.
		if (obj==null) {
			return null;
		}
		return (String)obj;
	}
	
	/**
	 * true if key is in dictionary
	 * @param key
	 * @return
	 */
	public boolean contains(String key) {
		return map.containsKey(key);
	}

	/**
	 * remove a key value
	 * @param key
	 */
	public void remove(String key) {
		map.remove(key);
	}
}
