/*
 * Combines the per-provider caches of the inherited manager into one cache: keyed calls route by
 * the query's provider id, and bulk calls fan out over all caches. Every method is synchronized on
 * this instance, which is the same lock the inherited lookups use.
 */
package com.e1c.langtool.internal.external.cache;

import com.e1c.langtool.external.cache.ITranslationCacheManager;
import com.e1c.langtool.external.cache.TranslationQueryEntity;
import com.e1c.langtool.external.cache.TranslationResultEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressWarnings("nls")
public class SharedTranslationCache extends TranslationCacheManager implements ITranslationCacheManager.ITranslationCache
{
	
	@Override
	public synchronized void put(TranslationQueryEntity key, TranslationResultEntity value)
	{
		// A query whose provider has no cache is dropped without error.
		putIfExists(key, value);
	}
	
	@Override
	public synchronized void putAll(Map<? extends TranslationQueryEntity, ? extends TranslationResultEntity> map)
	{
		for (Map.Entry<? extends TranslationQueryEntity, ? extends TranslationResultEntity> entry : map.entrySet())
		{
			putIfExists(entry.getKey(), entry.getValue());
		}
	}
	
	@Override
	public synchronized TranslationResultEntity get(TranslationQueryEntity key)
	{
		ITranslationCache cache = getCacheByProviderId(key.getProviderId());
		// Null both when the provider has no cache and when its cache lacks the key.
		return cache != null ? cache.get(key) : null;
	}
	
	@Override
	public synchronized Map<TranslationQueryEntity, TranslationResultEntity> getAll()
	{
		Map<TranslationQueryEntity, TranslationResultEntity> result = new HashMap<>();
		// Merges into a fresh map; if two caches hold an equal key, the value from whichever cache
		// is iterated later is kept.
		getCaches().values().forEach(c -> result.putAll(c.getAll()));
		return result;
	}
	
	@Override
	public synchronized void remove(TranslationQueryEntity key)
	{
		ITranslationCache cache = getCacheByProviderId(key.getProviderId());
		if (cache != null)
		{
			cache.remove(key);
		}
	}
	
	@Override
	public synchronized void removeAll(Iterator<?> keys)
	{
		// Each element must be a TranslationQueryEntity or the cast throws ClassCastException;
		// calling remove re-enters the lock already held.
		keys.forEachRemaining(k -> remove((TranslationQueryEntity)k));
	}
	
	@Override
	public synchronized void removeAll()
	{
		getCaches().values().forEach(c -> c.removeAll());
	}
	
	@Override
	public synchronized long size()
	{
		long sizes = 0;		
		// For example, provider caches holding 3 and 5 entries give 8.
		for(ITranslationCache cache : getCaches().values())
			sizes += cache.size();
		
		return sizes;
	}
	
	private void putIfExists(TranslationQueryEntity key, TranslationResultEntity value)
	{
		ITranslationCache cache = getCacheByProviderId(key.getProviderId());
		if (cache != null)
		{
			cache.put(key, value);
		}
	}
}
