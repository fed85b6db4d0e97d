package com.e1c.langtool.external.cache;

import java.util.List;

/**
 * The cached translations of a query, stored as JSON.
 */
public final class TranslationResultEntity
{
	private final List<String> translations;

	public TranslationResultEntity(List<String> translations)
	{
		this.translations = translations;
	}

	public List<String> getTranslations()
	{
		return translations;
	}
}
