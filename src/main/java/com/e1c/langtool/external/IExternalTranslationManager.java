package com.e1c.langtool.external;

import com.e1c.langtool.query.IContextTranslationQuery;
import com.e1c.langtool.query.IMultiTranslationQuery;
import com.e1c.langtool.query.ISingleTranslationQuery;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Provides translation service, aggregates translations from all different translations services
 */
public interface IExternalTranslationManager {
	
	/**
	 * @return {@code ITranslationProviderRegistry}
	 */
	ITranslationProviderRegistry getTranslationProviderRegistry();
	
	/**
	 * Translate the name item
	 * 
	 * @param query
	 *            the query
	 * @param text
	 *            the text
	 * @param monitor
	 *            the progress monitor
	 * @return the translated names
	 */
	List<String> translate(ISingleTranslationQuery query, String text, IProgressMonitor monitor);
	
	/**
	 * Translate the name item in the context
	 * 
	 * @param query
	 *            the query
	 * @param contextText
	 *            the context text
	 * @param monitor
	 *            the progress monitor
	 * @return the translated names
	 */
	List<String> translate(IContextTranslationQuery query, String contextText, IProgressMonitor monitor);
	
	/**
	 * Translate the list of names
	 * 
	 * @param query
	 *            the query
	 * @param text
	 *            the text
	 * @param monitor
	 *            the progress monitor
	 * @return the translated names
	 */
	Map<String, List<String>> translate(IMultiTranslationQuery query, String text, IProgressMonitor monitor);
	
	/**
	 * Get supported languages
	 * 
	 * @param providerId
	 *            the provider identifier
	 * @param monitor
	 * 			the progress monitor
	 * @return the list of supported languages
	 */
	List<String> getSupportedLanguages(String providerId, IProgressMonitor monitor);
}
