/*
 * Replacement for the maker's collections library, which cannot be had: a cache whose entries
 * expire, written from the calls this project makes.
 */
package it.cynotix.lib.collections;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Values come from the loader and are kept for ttlMillis, a null value too.
 */
public class ExpiringCache<K, V> {
	private final Function<K, V> loader;
	private final long ttlMillis;
	private final Map<K, Entry<V>> map = new HashMap<>();

	private record Entry<V>(V value, long expires) {
	}

	public ExpiringCache(Function<K, V> loader, long ttlMillis) {
		this.loader = loader;
		this.ttlMillis = ttlMillis;
	}

	public synchronized V get(K key) {
		long now = System.currentTimeMillis();
		Entry<V> e = map.get(key);
		if (e == null || e.expires() <= now) {
			e = new Entry<>(loader.apply(key), now + ttlMillis);
			map.put(key, e);
		}
		return e.value();
	}

	public synchronized void reset() {
		map.clear();
	}

	public synchronized int size() {
		return map.size();
	}
}
