/*
 * Holds a list of regular-expression translation rules read from a workspace file and produces
 * translations from them. load reads the settings through RegExUtil, or starts empty settings when
 * nothing is read. Item edits set a volatile dirty flag, which either save overload clears after
 * writing. getTranslation tries the items in list order, skipping items whose model or interface
 * flags do not cover the key. The first item whose pattern matches the whole source text and whose
 * template fills completely supplies the result. The item methods expect load to have run first,
 * since settings stays null until then.
 */
package com.e1c.langtool.storage.regex;

import com.e1c.langtool.DictionaryTranslationKey;
import com.e1c.langtool.TranslationKey;
import com.e1c.langtool.common.StringUtils;
import com.e1c.langtool.platform.TranslateLanguage;
import com.e1c.langtool.settings.FeatureSettings;
import com.e1c.langtool.storage.ITranslationStorageProvider;
import com.e1c.langtool.storage.regex.model.RegExItem;
import com.e1c.langtool.storage.regex.model.RegExSettings;
import com.google.common.hash.HashFunction;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;

public class YamlRegExFile extends AbstractRegExtFileEditor<RegExSettings> implements RegExFile {

	/**
	 * Volatile so a flag set on one thread is seen by another thread calling isDirty.
	 */
	private volatile boolean dirty = false;
	private final String languageCode;
	/**
	 * Written into the settings on save only when the settings carry no comment of their own.
	 */
	private String comment;

	private RegExSettings settings;

	public YamlRegExFile(String languageCode, IFile file, String comment) {
		super(file);

		this.languageCode = languageCode;
		this.comment = comment;
	}

	@Override
	public RegExSettings getData() {
		return settings;
	}

	@Override
	public void save(IProgressMonitor monitor) throws IOException {
		// With nothing loaded there is nothing to write, and the dirty flag is left as it is.
		if (settings == null)
			return;

		// The constructor's language code and comment only fill fields that are empty, so values
		// read from the file win.
		if (StringUtils.isNotEmpty(this.languageCode) && StringUtils.isNullOrEmpty(settings.getLanguageCode())) {
			settings.setLanguageCode(this.languageCode);
		}

		if (StringUtils.isNotEmpty(comment) && StringUtils.isNullOrEmpty(settings.getComment())) {
			settings.setComment(comment);
		}

		RegExUtil.saveRegExSettings(settings, file, monitor);

		// Cleared only after the write returns; when it throws IOException the flag stays set.
		this.dirty = false;
	}

	@Override
	public byte[] save(HashFunction hashFunction, IProgressMonitor monitor) throws IOException {

		if (settings == null)
			return null;

		if (StringUtils.isNotEmpty(this.languageCode) && StringUtils.isNullOrEmpty(settings.getLanguageCode())) {
			settings.setLanguageCode(this.languageCode);
		}

		if (StringUtils.isNotEmpty(comment) && StringUtils.isNullOrEmpty(settings.getComment())) {
			settings.setComment(comment);
		}

		// Same defaults as the other overload, but the bytes produced by RegExUtil with the given
		// hash function are returned to the caller.
		byte[] res = RegExUtil.saveRegExSettings(settings, file, hashFunction, monitor);

		this.dirty = false;

		return res;
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public void markDirty() {
		this.dirty = true;

	}

	@Override
	public void load() {
		// Replaces any settings in memory, so unsaved item edits are dropped; the default comment
		// is not applied here, only on save.
		this.settings = RegExUtil.loadSettings(file);

		if (this.settings == null) {
			this.settings = new RegExSettings();
		}

		if (StringUtils.isNotEmpty(this.languageCode) && StringUtils.isNullOrEmpty(settings.getLanguageCode())) {
			this.settings.setLanguageCode(this.languageCode);
		}
		
		this.dirty = false;
	}

	@Override
	public List<RegExItem> getItems() {
		return this.settings.getItems();
	}

	@Override
	public void addItem(RegExItem item) {
		this.settings.getItems().add(item);
		markDirty();
	}

	@Override
	public void removeItem(RegExItem item) {
		// List.remove drops only the first equal element, and the file is marked dirty only when
		// something was removed.
		if (this.settings.getItems().remove(item))
			markDirty();
	}

	@Override
	public void removeAllItems(String regEx) {
		Iterator<RegExItem> iterator = getItems().iterator();

		while (iterator.hasNext()) {
			RegExItem item = iterator.next();

			// A null argument removes items whose expression is null; every matching item is
			// removed through the iterator, not just the first.
			if ((regEx == null && item.getRegEx() == null) || regEx != null && regEx.equals(item.getRegEx())) {
				iterator.remove();
				markDirty();
			}
		}
	}

	@Override
	public String getTranslation(ITranslationStorageProvider.DictionaryStorage dictionary, TranslationKey source,
			TranslateLanguage language) {

		final String sourceText = source.getValue();
		// Blank source text returns null without looking at any item.
		if (StringUtils.isBlank(sourceText))
			return null;

		Iterator<RegExItem> iterator = getItems().iterator();

		while (iterator.hasNext()) {
			RegExItem item = iterator.next();

			// A model key needs a model item and an interface key needs an interface item; a key
			// with neither flag accepts every item.
			if (source.getFeatureSettings().isModel() && !item.isModel())
				continue;

			if (source.getFeatureSettings().isInterface() && !item.isInterface())
				continue;

			String translatedText = getTranslationByItem(item, dictionary, source.getFeatureSettings(), language,
					sourceText);
			if (StringUtils.isNotEmpty(translatedText)) {
				return translatedText;
			}
		}

		return null;
	}

	@Override
	public boolean isEmpty() {
		// there are no elements then dictionary is empty
		return settings.isEmpty();
	}
	
	/**
	 * Returns null unless the item is valid, its pattern matches the whole text, and every group
	 * gets non-empty text for the template.
	 */
	private String getTranslationByItem(RegExItem item, ITranslationStorageProvider.DictionaryStorage dictionary,
			FeatureSettings featureSettings, TranslateLanguage language, String sourceText) {

		if (!item.isValid())
			return null;

		Matcher srcRegExMatcher = item.getPattern().matcher(sourceText);
		if (!srcRegExMatcher.matches())
			return null;

		List<String> readyForTranslationGroups = RegExUtil.getRegExGroups(item, srcRegExMatcher);

		// Group names must be distinct here, because Collectors.toMap throws IllegalStateException
		// on a duplicate key.
		Map<String, String> mapTrGroups = readyForTranslationGroups.stream().collect(Collectors.toMap(k -> k, group -> {

			String srcRegExText = RegExUtil.getGroupSource(srcRegExMatcher, group);

			// Storage groups are replaced by their dictionary translation; blank captured text or
			// a missing translation yields an empty value, which makes the whole item fail below.
			if (item.getGroupsFromStorage().contains(group)) {
				if (!StringUtils.isBlank(srcRegExText)) {
					TranslationKey key = new DictionaryTranslationKey(featureSettings, srcRegExText);
					String trSrcRegExText = dictionary.getTranslation(key, language);

					if (StringUtils.isNotEmpty(trSrcRegExText)) {
						return trSrcRegExText;
					}
				}
				return "";
			}
			// Other groups are copied as captured; if that text is null or empty the item fails
			// below as well.
			return srcRegExText;
		}));

		String trTemplate = item.getTranslation();

		for (Map.Entry<String, String> entry : mapTrGroups.entrySet()) {
			if (StringUtils.isNullOrEmpty(entry.getValue())) {
				return null;
			}
			// String.replace substitutes every literal occurrence of the group name in the
			// template; for example a group named G translated as "File" turns "Open G" into "Open
			// File".
			trTemplate = trTemplate.replace(entry.getKey(), entry.getValue());
		}

		return trTemplate;
	}
}
