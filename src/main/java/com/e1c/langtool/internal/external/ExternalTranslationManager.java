/*
 * Sends single, context and multi-text translation queries to an external provider chosen by id.
 * It can wrap each call in name pre- and post-processing and in a shared translation cache. On
 * every call, the provider's attributes from the injected registry decide whether text is
 * processed and whether results are cached. Pre-processing runs before the cache lookup, so cache
 * keys hold processed text and cached values hold raw provider output, which is post-processed on
 * each return. Each public method converts the monitor into 100 ticks and reports its phases
 * against that budget.
 */
package com.e1c.langtool.internal.external;

import com.e1c.langtool.external.IExternalTranslationManager;
import com.e1c.langtool.external.IExternalTranslationProvider;
import com.e1c.langtool.external.INameProcessor;
import com.e1c.langtool.external.ITranslationProviderRegistry;
import com.e1c.langtool.external.cache.ITranslationCacheManager;
import com.e1c.langtool.external.cache.TranslationQueryEntity;
import com.e1c.langtool.external.cache.TranslationResultEntity;
import com.e1c.langtool.query.ContextTranslationQuery;
import com.e1c.langtool.query.IContextTranslationQuery;
import com.e1c.langtool.query.IMultiTranslationQuery;
import com.e1c.langtool.query.ISingleTranslationQuery;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * This manager is used to get translation for a text to a specified language 
 * from external translation providers
 * <p>
 * The class is thread-safe
 *
 */
public class ExternalTranslationManager implements IExternalTranslationManager {
	private static final int AMOUNT_TICKS = 100;
	private static final int PREPROCESS_TICKS = 10;
	private static final int POSTPROCESS_TICKS = 10;
	/**
	 * With 100 ticks in all and 10 each for pre- and post-processing, the translate phase gets 80
	 * ticks whenever processing runs.
	 */
	private static final int TRANSLATE_WITH_PROCESSING_TICKS = 
			AMOUNT_TICKS - PREPROCESS_TICKS - POSTPROCESS_TICKS;
	/**
	 * Used when no processing runs, so the whole budget of 100 goes to translation.
	 */
	private static final int TRANSLATE_TICKS = 100;
	
	@Inject
	private ITranslationProviderRegistry providersManager;
	@Inject
	private INameProcessor nameProcessor;
	/**
	 * Shared by all overloads; an entry's key is the provider id, source and target languages and
	 * the text as sent to the provider.
	 */
	@Inject
	private ITranslationCacheManager.ITranslationCache cache;
	
	@Override
	public ITranslationProviderRegistry getTranslationProviderRegistry() {
		return providersManager;
	}

	@Override
	public List<String> translate(ISingleTranslationQuery query, String providerId, 
			IProgressMonitor monitor) {
		SubMonitor subMonitor = SubMonitor.convert(monitor, AMOUNT_TICKS);
		List<String> result;
		
		// Text is processed only when the query asks for it and the provider's attrs allow it;
		// context queries are processed by the context overload, which keeps their context.
		if (query.isProcessingNeeded() && isTextProcessable(providerId)
				&& !(query instanceof IContextTranslationQuery)) {
			// The provider and the cache key both see the pre-processed text, not the caller's
			// original.
			String processedString = nameProcessor.preProcess(query.getText());
			subMonitor.worked(PREPROCESS_TICKS);
			result = translate(processedString, query.getSourceLanguage(), query.getTargetLanguage(), providerId);
			subMonitor.worked(TRANSLATE_WITH_PROCESSING_TICKS);
			
			// Each returned alternative is post-processed on its own, so the list keeps its size
			// and order.
			result = result.stream()
					.map(nameProcessor::postProcess)
					.collect(Collectors.toList());
			subMonitor.worked(POSTPROCESS_TICKS);
		} else if (query instanceof IContextTranslationQuery) {
			// Context queries that need processing also land here, because the first branch
			// excludes them; the context overload does its own processing and caching.
			result = translate((IContextTranslationQuery)query, providerId, subMonitor);
		} else {
			// Without processing, the raw text goes through the cache path and all 100 ticks are
			// reported in one step.
			result = translate(query.getText(), query.getSourceLanguage(), query.getTargetLanguage(), providerId);
			subMonitor.worked(TRANSLATE_TICKS);
		}
	
		return result;
	}
	
	@Override
	public List<String> translate(IContextTranslationQuery query, String providerId, 
			IProgressMonitor monitor) {
		SubMonitor subMonitor = SubMonitor.convert(monitor, AMOUNT_TICKS);
		List<String> translations;
		// Computed once so that post-processing below runs exactly when pre-processing ran.
		boolean textProcessable =  query.isProcessingNeeded() && isTextProcessable(providerId);
		
		if (textProcessable) {
			// The query is rebuilt through the builder seeded from the original query, with the
			// pre-processed text, so the provider and the cache key both use that text.
			query = ContextTranslationQuery.Builder.valueOf(query)
				.text(nameProcessor.preProcess(query.getText()))
				.build();
			
			subMonitor.worked(PREPROCESS_TICKS);
		}
		
		// The cache key ignores the context: two context queries with the same provider, languages
		// and text share one entry.
		if (isCacheable(providerId)) {
			TranslationQueryEntity queryEntity = new TranslationQueryEntity(providerId,
					query.getSourceLanguage(), query.getTargetLanguage(), query.getText());
			TranslationResultEntity cachedResult = cache.get(queryEntity);
			
			if (cachedResult == null) {
				IExternalTranslationProvider provider = getProviderById(providerId);
				translations = provider.translate(query);
				// The raw provider output is stored before post-processing, so cached and fresh
				// results go through the same conversion below.
				cache.put(queryEntity, new TranslationResultEntity(translations));
			} else {
				translations = cachedResult.getTranslations();
			}
		} else {
			translations = getProviderById(providerId).translate(query);
		}
		
		if (textProcessable) {
			translations = translations.stream()
					.map(nameProcessor::postProcess)
					.collect(Collectors.toList());
			
			subMonitor.worked(POSTPROCESS_TICKS);
		}
		
		// The total is still 100 ticks, either 10 + 10 + 80 or 100, though here the translate
		// ticks are reported after post-processing.
		subMonitor.worked(textProcessable ? TRANSLATE_WITH_PROCESSING_TICKS : TRANSLATE_TICKS);
		return translations;
	}

	@Override
	public Map<String, List<String>> translate(IMultiTranslationQuery query, String providerId, 
			IProgressMonitor monitor) {
		SubMonitor subMonitor = SubMonitor.convert(monitor, AMOUNT_TICKS);
		Map<String, List<String>> result;
		
		if (query.isProcessingNeeded() && isTextProcessable(providerId)) {
			List<String> texts = new ArrayList<String>(query.getTexts());
			texts = texts.stream()
					.map(nameProcessor::preProcess)
					.collect(Collectors.toList());
			subMonitor.worked(PREPROCESS_TICKS);
			
			// The returned keys stay as the provider or cache gave them, so cache hits are keyed
			// by the pre-processed text; only the values are post-processed.
			result = translate(texts, query.getSourceLanguage(), query.getTargetLanguage(), providerId);
			subMonitor.worked(TRANSLATE_WITH_PROCESSING_TICKS);
			
			for(Map.Entry<String, List<String>> entry : result.entrySet()){
				List<String> values = entry.getValue().stream()
						.map(nameProcessor::postProcess)
						.collect(Collectors.toList());
				
				// Values are replaced in place through the entry, so the map from the private
				// overload must allow Map.Entry.setValue.
				entry.setValue(values);
			}
			subMonitor.worked(POSTPROCESS_TICKS);
		} else {
			result = translate(query.getTexts(), query.getSourceLanguage(), query.getTargetLanguage(), providerId);
			subMonitor.worked(TRANSLATE_TICKS);
		}
		
		return result;
	}
	
	@Override
	public List<String> getSupportedLanguages(String providerId, IProgressMonitor monitor) {
		SubMonitor subMonitor = SubMonitor.convert(monitor, AMOUNT_TICKS);
		IExternalTranslationProvider provider = getProviderById(providerId);
		// Returns a new list built from the provider's codes, so callers can change the result
		// without touching the provider's collection.
		List<String> languages = new ArrayList<>(provider.getLanguageCodes());
		
		subMonitor.worked(AMOUNT_TICKS);
		return languages;
	}

	/**
	 * On a cache miss the provider is called and its list is stored; on a hit the stored list is
	 * returned without a provider call.
	 */
	private List<String> translate(String text, String source, String target, String providerId){
		List<String> translations;
		TranslationQueryEntity queryEntity = new TranslationQueryEntity(providerId, source, target, text);
		
		if (!isCacheable(providerId)) {
			IExternalTranslationProvider provider = getProviderById(providerId);
			translations = provider.translate(text, source, target);
		} else {
			TranslationResultEntity cachedResult = cache.get(queryEntity);
			
			if (cachedResult == null) {
				IExternalTranslationProvider provider = getProviderById(providerId);
				translations = provider.translate(text, source, target);
				cache.put(queryEntity, new TranslationResultEntity(translations));
			} else {
				translations = cachedResult.getTranslations();
			}
		}
		
		return translations;
	}
	
	/**
	 * Cache hits are kept aside and only the misses go to the provider; its answers are cached. The
	 * hits are then merged into the provider's map, so that map must be mutable. An empty text list
	 * gives an empty map without a provider call. Duplicate texts collapse into one key.
	 */
	private Map<String, List<String>> translate(List<String> texts, String source, String target, String providerId){
		Map<String, List<String>> translations;
		// Misses are kept in input order; a duplicated text that misses is added twice, while
		// duplicate hits collapse into one key.
		List<String> notCachedTexts = new LinkedList<String>();	

		if (isCacheable(providerId)) {
			Map<String, List<String>> cachedTranslations = new HashMap<>();
			
			for (String text : texts) {
				TranslationQueryEntity query = new TranslationQueryEntity(providerId, source, target, text);
				TranslationResultEntity result = cache.get(query);
				
				if (result != null) {
					cachedTranslations.put(text, result.getTranslations());
				} else {
					notCachedTexts.add(text);
				}
			}
			
			// When every text is a hit, the HashMap built here is returned and the provider is not
			// asked.
			if (notCachedTexts.isEmpty()) {
				translations = cachedTranslations;
			}else {
				IExternalTranslationProvider provider = getProviderById(providerId);
				translations = provider.translate(notCachedTexts, source, target);
				translations.forEach((text, result) -> cache.put(
						new TranslationQueryEntity(providerId, source, target, text), new TranslationResultEntity(result)));
				// Runs after the provider's answers are cached, so hits are not written again; if
				// a key is in both maps, the cached list wins.
				translations.putAll(cachedTranslations);
			}
		} else {
			IExternalTranslationProvider provider = getProviderById(providerId);
			translations = provider.translate(texts, source, target);
		}
		
		return translations;
	}
	
	private IExternalTranslationProvider getProviderById (String providerId) {
		return providersManager.getExternalTranslationProvider(providerId);
	}
	
	/**
	 * Attributes are read from the registry on every call rather than kept here.
	 */
	private boolean isCacheable (String providerId) {
		return providersManager.getExternalTranslationProviderAttrs(providerId).isCacheable();
	}
	
	private boolean isTextProcessable (String providerId) {
		return providersManager.getExternalTranslationProviderAttrs(providerId).isTextProcessable();
	}
}
