package com.e1c.langtool.storage.regex;

import com.e1c.langtool.TranslationKey;
import com.e1c.langtool.platform.TranslateLanguage;
import com.e1c.langtool.storage.IFileEditor;
import com.e1c.langtool.storage.ITranslationStorageProvider;
import com.e1c.langtool.storage.regex.model.RegExItem;
import com.e1c.langtool.storage.regex.model.RegExSettings;

import java.util.List;

public interface RegExFile extends IFileEditor<RegExSettings> {

	List<RegExItem> getItems();

	void addItem(RegExItem item);

	void removeItem(RegExItem item);

	void removeAllItems(String groupResourceKey);

	/**
	 * Returns first valid translation for first found valid pattern.
	 * 
	 * @param dictionaryStorage
	 *            dictionary storage for search translations in case of regex item
	 *            have link to other translation
	 * @param source
	 *            source value for search translation
	 * @param targetLanguage
	 *            target language for search translation
	 * 
	 * @return valid translation or null if nothing to satisfy translation.
	 */
	String getTranslation(ITranslationStorageProvider.DictionaryStorage dictionaryStorage, TranslationKey source,
			TranslateLanguage targetLanguage);
}
