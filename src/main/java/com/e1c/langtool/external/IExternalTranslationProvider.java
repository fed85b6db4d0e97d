package com.e1c.langtool.external;

import com.e1c.langtool.query.IContextTranslationQuery;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * External translation provider accesses external service and translates a single term from one language to another
 */
public interface IExternalTranslationProvider {
	/**
	 * This is the extension point from which the registry loads providers. The id string must
	 * match the plugin declaration.
	 */
	String EXTENSION_POINT_ID = "com.e1c.langtool.externalTranslationProvider"; //$NON-NLS-1$
	
	/**
	 * Translate the given text from source language to target
	 * 
	 * @param text
	 *            the text to translate
	 * @param sourceLanguage
	 *            the source language locale in ISO_639-1 or ISO_639-3 language code or RFC5646 or in {language-region} format
	 * @param targetLanguage
	 *            the target language locale in ISO_639-1 or ISO_639-3 language code or RFC5646 or in {language-region} format
	 * @return the list of translated items
	 * @throws TranslationServiceException
	 */
	List<String> translate(String text, String sourceLanguage, String targetLanguage);
	
	/**
	 * Translate the list of text from source language to target
	 * 
	 * @param texts
	 *            the texts
	 * @param sourceLanguage
	 *            the source language locale in ISO_639-1 or ISO_639-3 language code or RFC5646 or in {language-region} format
	 * @param targetLanguage
	 *            the target language locale in ISO_639-1 or ISO_639-3 language code or RFC5646 or in {language-region} format
	 * @return list of the translated items
	 */
	Map<String, List<String>> translate(List<String> texts, String sourceLanguage, String targetLanguage);
	
	/**
	 * Get the set of language codes supported by this provider in ISO_639-1 or ISO_639-3 language code or RFC5646
	 * or in {language-region} format
	 * 
	 * @return the set of supported language codes
	 * @throws TranslationServiceException
	 *             - exception in case of an error while getting supported languages
	 */
	Set<String> getLanguageCodes();
	
	/**
	 * Get a set of languages that are supported for translation in form of mapping between language codes to the
	 * language pair represses as {name in current locale (name in application UI language)} in form
	 * <code>{current locale}-{translation locale}</code>, e.g. for two languages
	 * <ul>
	 * <li>English for Deutsch is represents as <code>Englisch (English)</code></li>
	 * <li>Deutsch for English is represents as <code>Deutsch (German)</code></li>
	 * </ul>
	 * 
	 * @param localeId
	 *            the locale identifier in format {@code language} or {@code language-region} allowed, e.g. {@code en-US}
	 * @return the mapping between language codes to the language pair represses as {name in current locale (name in
	 *         application UI language)} in form <code>{current locale}-{translation locale}</code>, e.g. for two
	 *         languages English for Deutsch is represents as <code>Englisch (English)</code> and Deutsch for English
	 *         is represents as <code>Deutsch (German)</code>
	 */
	Map<String, String> getLanguages(String localeId);
	
	/**
	 * Gets whether provider is active to use it in automatic translation process
	 * <p>
	 * Otherwise it is possible to use it only in dictionary search
	 * </p>
	 * 
	 * @deprecated this method use to show or hide provider from user
	 * @return {@code true} if the provider is used in translation
	 */
	@Deprecated
	default boolean isActive() {
		// Implementations that do not override this are always treated as active.
		return true;
	}
	
	/**
	 * Translates the item considering the context
	 * 
	 * @param query
	 *            the translation query
	 * @return the translated items
	 */
	default List<String> translate(IContextTranslationQuery query) {
		// By default the context is ignored. Only the query text is translated, using the query's
		// source and target languages. Providers that can use context must override this method.
		return translate(query.getText(), query.getSourceLanguage(), query.getTargetLanguage());
	}
	
	/**
	 * Gets the translation item image name from the 'icons' folder in the the same bundle as provider
	 * 
	 * @return the translation provider image name
	 */
	default String getTranslationItemImageName() {
		// Null means the provider supplies no image. Otherwise the name is resolved in the 'icons'
		// folder of the provider's own bundle.
		return null;
	}
}
