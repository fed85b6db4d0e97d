/*
 * Declares read and write operations on context translations keyed by ContextTranslationKey, with
 * one comment for the whole data set and one per key.
 */
package com.e1c.langtool.storage.context;

import com.e1c.langtool.ContextTranslationKey;

public interface ContextTranslationData {
	void setComment(String comment);

	String getComment();

	String removeTranslation(ContextTranslationKey key);

	String getComment(ContextTranslationKey key);

	String getTranslation(ContextTranslationKey key);

	String setTranslation(ContextTranslationKey key, String sourceString, String targetString);

}
