/*
 * Loads translation providers from an Eclipse extension point on first use and keeps them, with
 * their attributes, in one map keyed by provider id. Every public lookup first triggers the lazy
 * load, which uses double-checked locking on a volatile field. Because of that, the load runs once
 * even when several threads make the first call at the same time. Id lists are sorted by the order
 * attribute and then filtered by a predicate, and the provider map is rebuilt from the attributes
 * map on each call. Each extension supplies a provider created from its class attribute, cacheable
 * and text-processing flags, and an order that defaults to -1.
 */
package com.e1c.langtool.internal.external;

import com.e1c.langtool.external.ExternalTranslationProviderAttrs;
import com.e1c.langtool.external.IExternalTranslationProvider;
import com.e1c.langtool.external.ITranslationProviderRegistry;
import com.e1c.langtool.internal.CorePlugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * The registry of translation providers that represents a proxy to
 * cached collection of {@link IExternalTranslationProvider}
 * <p>
 * The class is thread-safe
 *
 */
public class TranslationProviderRegistry implements ITranslationProviderRegistry {
	
	/**
	 * Null until the first load; volatile, so a thread that sees it non-null also sees the fully
	 * built map.
	 */
	private volatile Map<String, ExternalTranslationProviderAttrs> providerAttrs;
	
	/**
	 * Attribute names read from each configuration element of the extension point.
	 */
	private static final String ATTR_CLASS = "class";
	private static final String ATTR_ID = "id";
	private static final String ATTR_ORDER = "order";
	private static final String ATTR_NAME = "name";
	private static final String ATTR_CACHEABLE = "cacheable";
	private static final String ATTR_TEXT_PROCESSABLE = "text_processable";

	@Override
	public IExternalTranslationProvider getExternalTranslationProvider (String id) {
		// Called only for its side effect of filling providerAttrs; its returned map is discarded.
		if (providerAttrs == null) {
			getAllExternalTranslationProviders();
		}
		
		ExternalTranslationProviderAttrs attrs = providerAttrs.get(id);
		
		if (attrs != null) {
			return attrs.getProvider();
		}
		
		// Null for an unknown id, and for an id whose provider could not be created and was only
		// logged.
		return null;
	}
	
	@Override
	public ExternalTranslationProviderAttrs getExternalTranslationProviderAttrs(String id) {
		if (providerAttrs == null) {
			getAllExternalTranslationProviders();
		}
		
		return providerAttrs.get(id);
	}

	@Override
	public List<String> getExternalTranslationProvidersIds(Predicate<ExternalTranslationProviderAttrs> predicate) {
		if (providerAttrs == null) {
			getAllExternalTranslationProviders();
		}
		
		List<ExternalTranslationProviderAttrs> configs = new ArrayList<>(providerAttrs.values());
		
		configs.sort (new Comparator<ExternalTranslationProviderAttrs>() {
			@Override
			public int compare(ExternalTranslationProviderAttrs c1, 
					ExternalTranslationProviderAttrs c2) {
				// When exactly one order is negative, the non-negative order sorts first. For
				// example, orders 3, -1, 0 and 1 sort as 0, 1, 3, -1.
				if ((c1.getOrder() < 0) != (c2.getOrder() < 0)) {
					return c1.getOrder() > c2.getOrder() ? -1: 1;
				}
				
				// Used for two orders of the same sign; for example, 1 and 3 gives -2, so 1 sorts
				// first, and -1 and -5 gives 4, so -5 sorts first among the negatives.
				return c1.getOrder() - c2.getOrder();
			}
		});
		
		List<String> providers = new ArrayList<>();
		
		for (ExternalTranslationProviderAttrs config : configs) {
			// The predicate only filters, so the returned ids keep the sorted order.
			if (predicate.test(config)) {
				providers.add(config.getId());
			}
		}
		
		return providers;
	}

	@Override
	public List<String> getExternalTranslationProvidersIds() {
		return getExternalTranslationProvidersIds(predicate -> true);
	}

	@Override 
	public Map<String, IExternalTranslationProvider> getAllExternalTranslationProviders() {
		if (providerAttrs == null) {
	        synchronized (this) { 
	        	// The second null check inside the lock stops a thread that waited for the lock
	        	// from loading again.
	        	if (providerAttrs == null) {
	        		providerAttrs = loadExternalTranslationProviders();
	        	}
	        }
		}
		
		// A new map is built on every call, so changes to it do not reach the registry.
		return extractProvidersFromAttrsMap();
	}

	private Map<String, IExternalTranslationProvider> extractProvidersFromAttrsMap() {
		Map<String, IExternalTranslationProvider> res = new HashMap<>();
		
		for (Map.Entry<String, ExternalTranslationProviderAttrs> entry : providerAttrs.entrySet()) {
			res.put(entry.getKey(), entry.getValue().getProvider());
		}
		
		return res;
	}

	private Map<String, ExternalTranslationProviderAttrs> loadExternalTranslationProviders() {
		IConfigurationElement[] configurationElements = Platform.getExtensionRegistry()
				.getConfigurationElementsFor("com.e1c.langtool.externalTranslationProvider");
		Map<String, ExternalTranslationProviderAttrs> providers = new HashMap<String, ExternalTranslationProviderAttrs>();
	
		for (int i = 0; i < configurationElements.length; i++) {
			IConfigurationElement configurationElement = configurationElements[i];
			String id = configurationElement.getAttribute(ATTR_ID);
			String name = configurationElement.getAttribute(ATTR_NAME);
			// Boolean.parseBoolean gives false for a missing attribute or for any value other than
			// "true", ignoring case.
			boolean isCacheable = Boolean.parseBoolean(configurationElement.getAttribute(ATTR_CACHEABLE));
			boolean textProcessable = Boolean.parseBoolean(configurationElement.getAttribute(ATTR_TEXT_PROCESSABLE));
			// A provider with a missing or non-numeric order keeps -1, which the comparator places
			// after all non-negative orders.
			int order = -1; 
			
			try {
				order = Integer.parseInt(configurationElement.getAttribute(ATTR_ORDER));
			} catch(NumberFormatException e) {
				// order stays -1 when the attribute is missing or invalid
			}
	
			// A CoreException while creating the class skips only this extension after logging it;
			// the remaining elements still load.
			try {
				IExternalTranslationProvider provider = (IExternalTranslationProvider) 
						configurationElement.createExecutableExtension(ATTR_CLASS);
				
				ExternalTranslationProviderAttrs attrs = new ExternalTranslationProviderAttrs.Builder(id, name, provider)
						.cacheable(isCacheable)
						.order(order)
						.textProcessable(textProcessable)
						.build();
				
				// A later element with the same id replaces an earlier one in the map.
				providers.put(id, attrs);
			} catch (CoreException e) {
				CorePlugin.logError(e);
			}
		}
		
		return providers;
	}
}
