/*
 * Adapts the generic properties editor to dictionary data: the data view passes each
 * TranslationKey's value as the entry key, so the source text itself is the key. Key case
 * sensitivity is fixed at construction and goes to the base class, which lower-cases keys when it
 * is off. Value case sensitivity is kept here and used only when searching for a translation
 * already held by another key.
 */
package com.e1c.langtool.storage.properties;

import com.e1c.langtool.TranslationKey;
import com.e1c.langtool.platform.ITranslatingProjectManager;
import com.e1c.langtool.platform.TranslateLanguage;
import com.e1c.langtool.storage.IStorageSettingsManager;
import com.e1c.langtool.storage.ITranslationStorageManager;
import com.e1c.langtool.storage.dictionary.DictionaryData;
import com.e1c.langtool.storage.model.DictionaryStorageSettings;
import com.e1c.langtool.storage.model.StorageSettingsUtils;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * Edits a dictionary file of the format "dict": each entry's key is the source text, its value the
 * translation. Keys and translations compare ignoring case unless the storage settings
 * {@code key_case_sensitve} and {@code value_case_sensitive} say otherwise.
 */
public class PropertiesDictionaryFileEditor extends AbstractPropertiesFileEditor<DictionaryData> {

	/**
	 * Read once from the storage settings in the constructor; a later change to the settings does
	 * not reach an editor already built.
	 */
	private final boolean valueCaseSensitive;

	private final DictionaryData data = new DictionaryData() {

		@Override
		public void setComment(String comment) {
			PropertiesDictionaryFileEditor.this.setComment(comment);
		}

		@Override
		public String getComment() {
			return PropertiesDictionaryFileEditor.this.getComment();
		}

		@Override
		public String removeTranslation(TranslationKey key) {
			return PropertiesDictionaryFileEditor.this.removeTranslation(key.getValue());
		}

		@Override
		public String getComment(TranslationKey key) {
			return PropertiesDictionaryFileEditor.this.getComment(key.getValue());
		}

		@Override
		public String getTranslation(TranslationKey key) {
			return PropertiesDictionaryFileEditor.this.getTranslation(key.getValue());
		}

		@Override
		public String setTranslation(TranslationKey key, String translation, String comment) {
			return PropertiesDictionaryFileEditor.this.setTranslation(key.getValue(), translation, comment);
		}

		@Override
		public boolean hasKeyForValue(String translation, TranslationKey key) {
			// A null key skips no entry, so any entry with this translation counts. With values
			// not case-sensitive, "Goods" matches "goods" stored under another source text.
			return hasKeyForTranslation(translation, key == null ? null : key.getValue(), valueCaseSensitive);
		}
	};

	public PropertiesDictionaryFileEditor(IFile file, IProject project, DictionaryStorageSettings settings,
			TranslateLanguage language, ITranslatingProjectManager translatingProjectManager,
			IStorageSettingsManager storageSettingsManager, ITranslationStorageManager translationStorageManager) {
		// The storage's key case setting, or its default, becomes the base editor's key rule; when
		// it is false, "Apple" and "apple" map to one entry and the later one replaces the
		// earlier.
		super(file, StorageSettingsUtils.getBooleanSettings(settings, StorageSettingsUtils.SETTINGS_KEY_CASE_SENSITIVE,
				StorageSettingsUtils.SETTINGS_DEFAULT_KEY_CASE_SENSITIVE));
		this.valueCaseSensitive = StorageSettingsUtils.getBooleanSettings(settings,
				StorageSettingsUtils.SETTINGS_VALUE_CASE_SENSITIVE,
				StorageSettingsUtils.SETTINGS_DEFAULT_VALUE_CASE_SENSITIVE);
	}

	@Override
	public DictionaryData getData() {
		return data;
	}
}
