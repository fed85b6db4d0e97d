/*
 * Declares dictionary operations keyed by TranslationKey: a data-set comment, per-key comments and
 * translations, and a check whether a target string has a given key.
 */
package com.e1c.langtool.storage.dictionary;

import com.e1c.langtool.TranslationKey;

public interface DictionaryData {

	void setComment(String comment);

	String getComment();

	String removeTranslation(TranslationKey key);

	String getComment(TranslationKey key);

	String getTranslation(TranslationKey key);

	String setTranslation(TranslationKey key, String sourceString, String targetString);

	boolean hasKeyForValue(String targetString, TranslationKey key);

}
