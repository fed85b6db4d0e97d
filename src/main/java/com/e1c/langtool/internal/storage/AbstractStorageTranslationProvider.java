/*
 * Shared base for translation providers that answer from the translation storage of workspace
 * projects. Language lists are gathered from workspace projects that report themselves as
 * translating. getTargetProjectAndLanguage picks the project and target language for a request,
 * and translate reads the stored value through the storage manager's reader for that project.
 */
package com.e1c.langtool.internal.storage;

import com.e1c.langtool.TranslationKey;
import com.e1c.langtool.TranslationUtils;
import com.e1c.langtool.common.Pair;
import com.e1c.langtool.external.IExternalTranslationProvider;
import com.e1c.langtool.platform.ITranslatingProject;
import com.e1c.langtool.platform.ITranslatingProjectManager;
import com.e1c.langtool.platform.TranslateLanguage;
import com.e1c.langtool.settings.FeatureSettings;
import com.e1c.langtool.storage.IProjectTranslationReader;
import com.e1c.langtool.storage.ITranslationStorageManager;
import com.e1c.langtool.storage.ITranslationStorageProvider;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.annotation.NonNull;

public abstract class AbstractStorageTranslationProvider implements IExternalTranslationProvider {
	
	@Inject
	protected ITranslatingProjectManager translatingProjectManager;
	@Inject
	private ITranslationStorageManager storageManager;
	
	@Override
	public Set<String> getLanguageCodes() {
		// A set, so a code used by several projects appears once; each translating project adds
		// its default language and all its interface languages.
		Set<String> result = new HashSet<>();
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			@NonNull
			ITranslatingProject translating = translatingProjectManager.getProject(project);
			if (translating.isTranslating()) {
				result.add(translating.getDefaultLanguage().getLanguageCode());
				translating.getInterfaceLanguages()
						.forEach(l -> result.add(l.getLanguageCode()));
			}
		}
		return result;
	}

	@Override
	public Map<String, String> getLanguages(String targetLocale) {
		if (targetLocale == null) {
			return Collections.emptyMap();
		}
		
		// Only projects whose default language code equals targetLocale contribute; when two such
		// projects share an interface language code, the later project's presentation overwrites
		// the earlier one.
		Map<String, String> result = new HashMap<>();
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			@NonNull
			ITranslatingProject translating = translatingProjectManager.getProject(project);
			if (translating.isTranslating() && targetLocale.equals(translating.getDefaultLanguage().getLanguageCode())) {
				translating.getInterfaceLanguages()
					.forEach(l -> result.put(l.getLanguageCode(), l.getPresentation()));
			}
		}
		return result;
	}
	
	protected Pair<ITranslatingProject, TranslateLanguage> getTargetProjectAndLanguage(String projectName, String sourceLocale, String targetLocale,
			FeatureSettings settings) {
		ITranslatingProject translating = translatingProjectManager.getProject(projectName);
		// Returns null unless the project is translating, both locales are given and the source is
		// its default language; e.g. source "ru" with default "ru" and interface "en","de": target
		// "de" yields the pair, target "fr" yields null.
		if (translating.isTranslating() && sourceLocale != null && targetLocale != null
				&& sourceLocale.equals(translating.getDefaultLanguage().getLanguageCode())) {
			
			TranslateLanguage target = null;
			for (TranslateLanguage language : translating.getInterfaceLanguages()) {
				// A null settings skips the per-feature check; otherwise a language is taken only
				// if the feature is valid for it, and the first match wins.
				if ((settings == null || TranslationUtils.isValidFeatureForLanguage(settings, language))
						&& targetLocale.equals(language.getLanguageCode())) {
					target = language;
					break;
				}
			}
			
			if (target != null) {
				return new Pair<ITranslatingProject, TranslateLanguage>(translating, target);
			}
		}
		return null;
	}
	
	protected List<String> translate(IProject project, TranslationKey key, TranslateLanguage target,
			ITranslationStorageProvider.Storage.Type... storageTypes) {
		// The result is always a one-element list holding exactly what the reader returned for the
		// given storage types.
		IProjectTranslationReader reader = storageManager.getTranslationReader(project);
		String translation = reader.getStoredTranslation(key, target, storageTypes);
		return Lists.newArrayList(translation);
	}
}
