/*
 * Replacement for the maker's collections library, which cannot be had: name/value pairs,
 * written from the calls this project makes.
 */
package it.cynotix.lib.collections;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pairs in insertion order; a key may hold several values.
 */
public class PairList<K, V> {
	private final Map<K, List<V>> map = new LinkedHashMap<>();

	public void add(K key, V value) {
		map.computeIfAbsent(key, k -> new ArrayList<>(1)).add(value);
	}

	/**
	 * Null when the key has no value.
	 */
	public V getFirst(K key) {
		List<V> values = map.get(key);
		return values == null ? null : values.get(0);
	}

	public Iterable<V> getValues(K key) {
		return map.getOrDefault(key, List.of());
	}

	/**
	 * Each key once, in the order it was first added.
	 */
	public Iterable<K> iterableKeys() {
		return map.keySet();
	}
}
