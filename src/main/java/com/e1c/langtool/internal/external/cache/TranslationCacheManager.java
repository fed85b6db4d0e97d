/*
 * Keeps one translation cache per cacheable provider, building the id-to-cache map on first use
 * from the injected provider registry. Each cache keeps its files in a provider-named folder under
 * the workspace .metadata directory. Each cache is a dynamic proxy given a factory that builds the
 * real TranslationCache, or a CacheStub if that throws IOError. setCache adds or replaces entries
 * later.
 */
package com.e1c.langtool.internal.external.cache;

import com.e1c.langtool.external.ITranslationProviderRegistry;
import com.e1c.langtool.external.cache.ITranslationCacheManager;
import com.e1c.langtool.external.cache.TranslationCache;
import com.e1c.langtool.internal.CorePlugin;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.File;
import java.io.IOError;
import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.ResourcesPlugin;

@SuppressWarnings("nls")
public class TranslationCacheManager implements ITranslationCacheManager
{
	/**
	 * Computed at class initialisation, so the workspace must exist when this class is first used.
	 */
	private static final String WORKSPACE_PATH = Paths.get(ResourcesPlugin.getWorkspace().getRoot().getLocation().toString(), ".metadata").toString();
	@Inject
	private ITranslationProviderRegistry		providersRegistry;
	private Map<String, ITranslationCache> caches;
	
	
	@Override
	public synchronized ITranslationCache getCacheByProviderId(String providerId)
	{
		return getCaches().get(providerId);
	}
	
	@Override
	public synchronized void setCache(String providerId, ITranslationCache cache)
	{
		if (providerId == null)
		{
			throw new IllegalArgumentException("The provider's id can't be null");
		}
		if (cache == null)
		{
			throw new IllegalArgumentException("The cache can't be null");
		}
		getCaches().put(providerId, cache);
	}
	
	/**
	 * Not synchronized itself; every caller shown here holds the instance lock, so the map is
	 * built once.
	 */
	protected Map<String, ITranslationCache> getCaches()
	{
		if (caches == null)
		{
			caches = Maps.newHashMap();
			List<String> cacheableProviders = providersRegistry.getExternalTranslationProvidersIds(attrs -> (attrs.isCacheable()));
			for (String providerId : cacheableProviders)
			{
				try
				{
					File providerDir = new File(Paths.get(WORKSPACE_PATH, providerId).toString());
					if (!providerDir.exists())
					{
						providerDir.mkdir();
					}
					caches.put(providerId, createCacheProxy(providerDir.toString(), providerId));
				}
				catch (IOError exc)
				{
					// The provider is left out of the map, so getCacheByProviderId yields null for
					// it.
					CorePlugin.logError(exc);
				}
			}
		}
		return this.caches;
	}
	
	private ITranslationCache createCacheProxy(String path, String providerId)
	{
		// The proxy is defined in the interface's own class loader, so the cast to
		// ITranslationCache holds.
		ClassLoader classLoader = ITranslationCache.class.getClassLoader();
		Class<?>[] interfaces = new Class[] { ITranslationCache.class };
		Provider<Object> factory = () -> {
			try
			{
				return new TranslationCache(path, providerId);
			}
			catch (IOError exc)
			{
				CorePlugin.logError(exc);
				return new CacheStub<>();
			}
		};
		ITranslationCache cache = (ITranslationCache) Proxy.newProxyInstance(classLoader, 
			interfaces, 
			new LazyLoadingInvocationHandler(factory));
		
		return cache;
	}
}
