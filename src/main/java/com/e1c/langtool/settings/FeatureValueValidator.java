package com.e1c.langtool.settings;

import com.e1c.langtool.TranslationKey;
import com.e1c.langtool.platform.TranslateLanguage;
import com.e1c.langtool.storage.ITranslationStorageProvider;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;

public interface FeatureValueValidator
{

	/**
	 * Everything a validator receives besides the value: the project, translation key, language
	 * and target storage.
	 */
	public interface ValidationContext
	{
		public IProject getProject();

		public TranslationKey getTranslationKey();

		public TranslateLanguage getLanguage();

		public ITranslationStorageProvider.Storage getStorage();
	}

	/**
	 * Reports problems through the returned IStatus rather than by throwing, so the caller decides
	 * how to surface them.
	 */
	public IStatus isValid(String value, ValidationContext context);

	/**
	 * Transform value to valid one, consistent with its FeatureValue and internal representation. If value is not
	 * satisfying some constraints i.e. on desirable format or size it could be modified to represent dictionary
	 * correctly instead of setting error.
	 *
	 * @param value Initial value
	 * @param context Validation context
	 * @return pre-processed value
	 */
	public default String preprocessValue(String value, ValidationContext context)
	{
		// The default leaves the value unchanged.
		return value;
	}
}
