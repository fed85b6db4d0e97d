/*
 * Answers translation lookups for one language code from the ordered regex items of a
 * RegExSettings. The public getTranslation resolves the project's matching interface language,
 * raises a per-thread depth counter and walks the items; the first item that matches the whole
 * value and gets a non-empty value for every one of its groups wins. A group takes its captured
 * text or, for the item's storage groups, a COMMON translation of that text read through the
 * project's translation reader. The per-key editing methods change nothing and return null or
 * false.
 */
package com.e1c.langtool.storage.regex;

import com.e1c.langtool.DictionaryTranslationKey;
import com.e1c.langtool.TranslationKey;
import com.e1c.langtool.common.StringUtils;
import com.e1c.langtool.internal.CorePlugin;
import com.e1c.langtool.platform.ITranslatingProjectManager;
import com.e1c.langtool.platform.TranslateLanguage;
import com.e1c.langtool.settings.FeatureSettings;
import com.e1c.langtool.storage.IProjectTranslationReader;
import com.e1c.langtool.storage.ITranslationStorageManager;
import com.e1c.langtool.storage.ITranslationStorageProvider;
import com.e1c.langtool.storage.dictionary.DictionaryData;
import com.e1c.langtool.storage.regex.model.RegExItem;
import com.e1c.langtool.storage.regex.model.RegExSettings;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;

public class RegExDictionaryData implements DictionaryData {

	public RegExDictionaryData(String languageCode, IProject project, ITranslatingProjectManager translatingProjectManager,
			ITranslationStorageManager storageManager) {
		this.languageCode = languageCode;
		this.project = project;
		this.translatingProjectManager = translatingProjectManager;
		this.storageManager = storageManager;
	}

	/**
	 * Depth limit per thread. The check is strictly greater, so nested lookups at depths 0 through
	 * 20 run, 21 in all, and the next one logs and returns an empty string.
	 */
	private final static int MAX_CALLS = 20;

	/**
	 * Kept per thread so that lookups running at the same time on different threads do not add to
	 * each other's depth.
	 */
	private final ThreadLocal<AtomicInteger> callCounters = new ThreadLocal<AtomicInteger>();

	private final String languageCode;
	private final IProject project;
	private final ITranslatingProjectManager translatingProjectManager;
	private final ITranslationStorageManager storageManager;

	/**
	 * volatile so settings handed over by setSettings on one thread are seen by lookups on
	 * another; null until then, when the comment accessors fall back to doing nothing and empty.
	 */
	private volatile RegExSettings settings;

	/**
	 * Resolved on first use and cached, an empty Optional included, so a code the project does not
	 * list keeps giving null for the life of this object.
	 */
	private Optional<TranslateLanguage> optionalLanguage;

	public RegExSettings getSettings() {
		return settings;
	}

	public void setSettings(RegExSettings settings) {
		this.settings = settings;
	}

	@Override
	public void setComment(String comment) {
		if (getSettings() != null) {
			getSettings().setComment(comment);
		}
	}

	@Override
	public String getComment() {
		if (getSettings() != null) {
			return getSettings().getComment();
		}
		return StringUtils.EMPTY;
	}

	@Override
	public String getComment(TranslationKey originalTranslationKey) {
		return null;
	}

	@Override
	public String setTranslation(TranslationKey originalTranslationKey, String translation, String comment) {
		return null;
	}

	@Override
	public boolean hasKeyForValue(String alternativeValue, TranslationKey skipTranslationKey) {
		return false;
	}

	@Override
	public String removeTranslation(TranslationKey originalTranslationKey) {
		return null;
	}

	@Override
	public String getTranslation(TranslationKey originalTranslationKey) {

		TranslateLanguage language = getTranslateLanguage();
		if (language == null) {
			return null;
		}

		AtomicInteger callCounter = callCounters.get();
		if (callCounter == null) {
			callCounter = new AtomicInteger();
			callCounters.set(callCounter);
		}

		// Guards against regex items that recursively refer to each other's translations. The
		// counter is not reset here: each frame's finally brings it back to zero.
		if (callCounter.get() > MAX_CALLS) {
			String message = MessageFormat.format("RegEx cycle calls: {0}, value \"{1}\", settings: {2}",//$NON-NLS-1$
					callCounter.get(), originalTranslationKey.getValue(), originalTranslationKey.getFeatureSettings());
			CorePlugin.log(CorePlugin.createErrorStatus(message, null));
			return StringUtils.EMPTY;
		}

		// Raised only after the check passes, so a refused call leaves the depth unchanged.
		callCounter.incrementAndGet();
		try {
			IProjectTranslationReader translationReader = getProjectTranslationReader();
			return getTranslation(translationReader, originalTranslationKey, language);
		} finally {
			callCounter.decrementAndGet();
		}
	}

	/**
	 * Blank values never match; items are tried in list order and the first non-empty result wins,
	 * otherwise null.
	 */
	private String getTranslation(IProjectTranslationReader translationReader, TranslationKey source,
			TranslateLanguage language) {

		String value = source.getValue();
		if (StringUtils.isBlank(value)) {
			return null;
		}

		for (RegExItem item : getSettings().getItems()) {

			// A model key uses only items enabled for models and an interface key only items
			// enabled for interface; a key that is both needs both flags, a key that is neither
			// accepts every item.
			if ((source.getFeatureSettings().isModel() && !item.isModel())
					|| (source.getFeatureSettings().isInterface() && !item.isInterface())) {
				continue;
			}

			String translation = getTranslationByItem(item, translationReader, source.getFeatureSettings(), language,
					value);
			if (StringUtils.isNotEmpty(translation)) {
				return translation;
			}
		}
		return null;
	}

	private String getTranslationByItem(RegExItem item, IProjectTranslationReader translationReader,
			FeatureSettings featureSettings, TranslateLanguage language, String value) {

		if (!item.isValid()) {
			return null;
		}

		// matches() needs the pattern to cover the whole value; a match on part of it is not
		// enough.
		Matcher matcher = item.getPattern().matcher(value);
		if (!matcher.matches()) {
			return null;
		}

		List<String> groupNames = RegExUtil.getRegExGroups(item, matcher);
		// toMap accepts no duplicate keys; named placeholders start with a letter and numbered
		// ones are digits, so they never collide.
		Map<String, String> translations = groupNames.stream().collect(Collectors.toMap(k -> k, group -> {

			String capturedValue = RegExUtil.getGroupSource(matcher, group);

			if (item.getGroupsFromStorage().contains(group)) {

				// A storage group that captured the entire value would ask storage for the very
				// text being translated; it is logged and left empty, which voids this item.
				// Example: regex '(.*)' on 'Save' captures 'Save' in group 1.
				if (StringUtils.isNotEmpty(value) && value.equals(capturedValue)) {

					String message = MessageFormat.format(
							"RegEx \"{0}\" captures from \"{1}\" invalid group #{2} with the same captured value: \"{3}\"", //$NON-NLS-1$
							item.getDescription(), value, groupNames.indexOf(group), capturedValue);

					CorePlugin.log(CorePlugin.createErrorStatus(message, null));
					return StringUtils.EMPTY;
				}

				if (!StringUtils.isBlank(capturedValue)) {

					TranslationKey key = new DictionaryTranslationKey(featureSettings, capturedValue);

					String translation = translationReader.getStoredTranslation(key, language,
							ITranslationStorageProvider.Storage.Type.COMMON);

					if (StringUtils.isNotEmpty(translation)) {
						return translation;
					}
				}
				// A blank capture or no stored translation also gives empty, so this item ends up
				// returning null.
				return StringUtils.EMPTY;
			}
			// A group that took no part in the match comes back null from the matcher and is
			// turned into empty, which voids the item as well.
			return capturedValue != null ? capturedValue : StringUtils.EMPTY;
		}));

		String pattern = item.getTranslation();

		// Any empty group makes the whole item return null; replacement is literal text. Example:
		// regex 'Open (\\w+)', template 'Ouvrir ${1}' and value 'Open file', with group 1 not from
		// storage, give 'Ouvrir file'.
		for (Map.Entry<String, String> entry : translations.entrySet()) {
			if (StringUtils.isNullOrEmpty(entry.getValue())) {
				return null;
			}
			pattern = pattern.replace(entry.getKey(), entry.getValue());
		}
		return pattern;
	}

	private TranslateLanguage getTranslateLanguage() {

		if (optionalLanguage == null) {
			optionalLanguage = translatingProjectManager.getProject(project).getInterfaceLanguages().stream()
					.filter(l -> languageCode.equals(l.getLanguageCode())).findAny();
		}

		return optionalLanguage.orElse(null);
	}

	private IProjectTranslationReader getProjectTranslationReader() {
		return storageManager.getTranslationReader(project);
	}

}
