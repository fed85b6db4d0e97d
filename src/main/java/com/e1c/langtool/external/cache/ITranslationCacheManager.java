package com.e1c.langtool.external.cache;

/**
 * Interface for translation cache manager
 */
public interface ITranslationCacheManager
{
	/**
	 * Translation cache interface
	 */
	public static interface ITranslationCache extends ICache<TranslationQueryEntity, TranslationResultEntity>
	{

	}

	/**
	 * Get cache for provider by providerId
	 * 
	 * @param providerId the provider id
	 * @return the cache
	 */
	ITranslationCache getCacheByProviderId(String providerId);
	
	/**
	 * Associates the cache with the provider id; getCacheByProviderId is the matching lookup.
	 */
	void setCache(String providerId, ITranslationCache cache);
}
