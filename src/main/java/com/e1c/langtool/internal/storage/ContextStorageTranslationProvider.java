/*
 * Translation provider that answers only context queries, from stored context translations; both
 * plain-text translate overloads always return empty results. For a query it resolves the project
 * and target language from the query's project name, languages and the feature settings of its
 * context key. It then reads that key from CONTEXT storage only.
 */
package com.e1c.langtool.internal.storage;

import com.e1c.langtool.common.Pair;
import com.e1c.langtool.platform.ITranslatingProject;
import com.e1c.langtool.platform.TranslateLanguage;
import com.e1c.langtool.query.IContextTranslationQuery;
import com.e1c.langtool.storage.ITranslationStorageProvider;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ContextStorageTranslationProvider extends AbstractStorageTranslationProvider {
	
	@Override
	public List<String> translate(String text, String sourceLocale, String targetLocale) {
		return Collections.emptyList();
	}

	@Override
	public Map<String, List<String>> translate(List<String> texts, String sourceLocale, String targetLocale) {
		return Collections.emptyMap();
	}

	@Override
	public List<String> translate(IContextTranslationQuery query) {
		Pair<ITranslatingProject, TranslateLanguage> target = 
				getTargetProjectAndLanguage(query.getProjectName(), query.getSourceLanguage(), query.getTargetLanguage(), 
				query.getFeatureValue().getContextKey().getFeatureSettings());
		// Empty list when the project is not translating, a locale is missing, the source is not
		// its default language, or no allowed interface language matches.
		if (target == null) {
			return Collections.emptyList();
		}
		
		return translate(target.getKey().getProject(), query.getFeatureValue().getContextKey(), target.getValue(),
				ITranslationStorageProvider.Storage.Type.CONTEXT);
	}
	
}
