package com.e1c.langtool.external;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Provides access to external translation providers
 */
public interface ITranslationProviderRegistry {
	
	/**
	 * Returns the list of installed external translation providers
	 * 
	 * @return the list of installed external translation providers
	 */
	Map<String, IExternalTranslationProvider> getAllExternalTranslationProviders();
	
	/**
	 * Returns the list of installed external translation providers identifiers
	 * <p>
	 * External translation providers are loaded from the extension point {@code com.e1c.langtool.externalTranslationProvider}
	 * </p>
	 * 
	 * @return external translation providers
	 */
	List<String> getExternalTranslationProvidersIds();
	
	/**
	 * Returns the list of installed external translation providers ids
	 * <p>
	 * External translation providers are loaded from the extension point {@code com.e1c.langtool.externalTranslationProvider}
	 * </p>
	 * 
	 * @param filter
	 *            the filter function
	 * @return external translation providers
	 */
	List<String> getExternalTranslationProvidersIds(Predicate<ExternalTranslationProviderAttrs> filter);
	
	/**
	 * Returns the installed external translation provider
	 * <p>
	 * External translation provider are loaded from the extension point {@code com.e1c.langtool.externalTranslationProvider}
	 * </p>
	 * 
	 * @param id
	 *            the provider id
	 * @return {@link IExternalTranslationProvider} by id
	 */
	IExternalTranslationProvider getExternalTranslationProvider(String id);
	
	/**
	 * Returns the installed external translation provider attributes
	 * <p>
	 * External translation provider are loaded from the extension point {@code com.e1c.langtool.externalTranslationProvider}
	 * </p>
	 * 
	 * @param id
	 *            the provider id
	 * @return {@link ExternalTranslationProviderAttrs} by id
	 */
	ExternalTranslationProviderAttrs getExternalTranslationProviderAttrs(String id);
}
