/*
 * Editor for one language's regex dictionary file, serving lookups through the single
 * RegExDictionaryData it owns. load reads the YAML into settings, or starts from an empty
 * RegExSettings when the file is absent, and hands them to the data; both save methods write only
 * when settings exist and first stamp this editor's language code on them, so the file always
 * names the language it was opened for.
 */
package com.e1c.langtool.storage.regex;

import com.e1c.langtool.platform.ITranslatingProjectManager;
import com.e1c.langtool.platform.TranslateLanguage;
import com.e1c.langtool.storage.IStorageSettingsManager;
import com.e1c.langtool.storage.ITranslationStorageManager;
import com.e1c.langtool.storage.model.DictionaryStorageSettings;
import com.e1c.langtool.storage.regex.model.RegExSettings;
import com.google.common.hash.HashFunction;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

public class RegExDictionaryFileEditor extends AbstractRegExtFileEditor<RegExDictionaryData> {

	private final RegExDictionaryData data;
	private final String languageCode;

	public RegExDictionaryFileEditor(IFile file, IProject project, DictionaryStorageSettings storageSettings,
			TranslateLanguage language, ITranslatingProjectManager translatingProjectManager,
			IStorageSettingsManager storageSettingsManager, ITranslationStorageManager translationStorageManager) {

		super(file);

		// Only the code is kept; the data resolves the language again from the project on its
		// first lookup.
		this.languageCode = language.getLanguageCode();

		data = new RegExDictionaryData(languageCode, project, translatingProjectManager, translationStorageManager);
	}

	@Override
	public void save(IProgressMonitor progress) throws IOException {
		RegExSettings settings = data.getSettings();
		if (settings == null) {
			return;
		}
		settings.setLanguageCode(languageCode);
		RegExUtil.saveRegExSettings(settings, file, progress);
	}

	@Override
	public byte[] save(HashFunction hashFunction, IProgressMonitor progress) throws IOException {
		RegExSettings settings = data.getSettings();
		if (settings == null) {
			// With nothing loaded there is nothing to write, so no hash is returned.
			return null;
		}
		settings.setLanguageCode(languageCode);
		return RegExUtil.saveRegExSettings(settings, file, hashFunction, progress);
	}

	@Override
	public boolean isEmpty() {
		if (data.getSettings() != null && !data.getSettings().getItems().isEmpty()) {
			return false;
		}
		return true;
	}

	@Override
	public void load() {
		// A read failure throws out of load before setSettings, leaving any earlier settings in
		// place.
		RegExSettings settings = RegExUtil.loadSettings(file);
		if (settings == null) {
			settings = new RegExSettings();
		}
		data.setSettings(settings);
	}

	@Override
	public RegExDictionaryData getData() {
		return data;
	}
}
