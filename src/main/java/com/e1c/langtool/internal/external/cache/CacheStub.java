package com.e1c.langtool.internal.external.cache;

import com.e1c.langtool.external.cache.ICache;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * A cache that keeps nothing: used in place of a cache whose file cannot be opened, so translation
 * goes on without caching.
 *
 * @param <K> type of key
 * @param <V> type of value
 */
public class CacheStub<K, V> implements ICache<K, V>
{
	@Override
	public void put(K key, V value)
	{
		// nothing is kept
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> entries)
	{
		// nothing is kept
	}

	@Override
	public V get(K key)
	{
		return null;
	}

	@Override
	public Map<K, V> getAll()
	{
		return Collections.emptyMap();
	}

	@Override
	public void remove(K key)
	{
		// nothing is kept
	}

	@Override
	public void removeAll(Iterator<?> keys)
	{
		// nothing is kept
	}

	@Override
	public void removeAll()
	{
		// nothing is kept
	}

	@Override
	public long size()
	{
		return 0;
	}
}
