package emds.util.collection;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A {@link ConcurrentHashMap} that also takes null as a key (the "empty key") for get, put,
 * containsKey and remove.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class ConcurrentHashMapEmptyKey<K, V> extends ConcurrentHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	/** stands for the null key inside the map */
	private static final Object EMPTY_KEY = new Object();

	@SuppressWarnings("unchecked")
	private K mask(Object key) {
		// ConcurrentHashMap rejects null keys, so null is swapped for EMPTY_KEY. Null values are
		// still rejected.
		return key == null ? (K) EMPTY_KEY : (K) key;
	}

	@Override
	public V get(Object key) {
		return super.get(mask(key));
	}

	@Override
	public boolean containsKey(Object key) {
		return super.containsKey(mask(key));
	}

	@Override
	public V put(K key, V value) {
		return super.put(mask(key), value);
	}

	@Override
	public V remove(Object key) {
		return super.remove(mask(key));
	}
}
