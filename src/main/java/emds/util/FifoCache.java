package emds.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache that holds at most a fixed number of entries; when it is full, the entry that was put
 * first is dropped. Thread safe.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class FifoCache<K, V> implements Cache<K, V> {

	private final Map<K, V> entries;

	/**
	 * @param maxSize the number of entries kept
	 */
	public FifoCache(final int maxSize) {
		this.entries = new LinkedHashMap<K, V>() {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				// Runs after each put. The map keeps insertion order, and putting a key that is
				// already there does not move it, so the oldest insertion is dropped. A maxSize of
				// 0 or less keeps nothing.
				return size() > maxSize;
			}
		};
	}

	public synchronized V get(K key) {
		return entries.get(key);
	}

	public synchronized void put(K key, V value) {
		entries.put(key, value);
	}

	public synchronized void remove(K key) {
		entries.remove(key);
	}

	/**
	 * Drops every entry.
	 */
	public synchronized void clear() {
		entries.clear();
	}
}
