package emds.util;

/**
 * A bounded key/value cache: entries may be dropped by the cache at any time, so a miss means
 * "load it again", not "it does not exist".
 *
 * @param <K> key type
 * @param <V> value type
 */
public interface Cache<K, V> {

	/** @return the cached value, or null when the key is not (or no longer) cached */
	V get(K key);

	/**
	 * A value put here may already be dropped at the next get.
	 */
	void put(K key, V value);

	void remove(K key);
}
