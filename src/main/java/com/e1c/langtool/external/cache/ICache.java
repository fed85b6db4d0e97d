package com.e1c.langtool.external.cache;

import java.util.Iterator;
import java.util.Map;

/**
 * Interface for cache storages
 *
 * @param <K> type of key
 * @param <V> type of value
 */
public interface ICache<K, V>
{
	/**
	 * @param key the key
	 * @param value the value
	 */
	void put(K key, V value);

	/**
	 * @param entries the entries to put
	 */
	void putAll(Map<? extends K, ? extends V> entries);

	/**
	 * @param key the key
	 * @return the cached value or null
	 */
	V get(K key);

	/**
	 * @return all cached entries
	 */
	Map<K, V> getAll();

	/**
	 * @param key the key
	 */
	void remove(K key);
	
	/**
	 * @param keys the keys
	 */
	void removeAll(Iterator<?> keys);

	/**
	 * Removes all cached entries
	 */
	void removeAll();

	/**
	 * @return the cache element count
	 */
	long size();
}
