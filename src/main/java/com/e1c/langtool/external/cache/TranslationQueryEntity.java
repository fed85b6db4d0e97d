package com.e1c.langtool.external.cache;

import java.util.Objects;

/**
 * The key of a cached translation: provider, languages and text. Stored as JSON, and its fields are
 * always written in the same order, so equal queries give the same JSON text.
 */
public final class TranslationQueryEntity
{
	private final String providerId;
	private final String sourceLanguage;
	private final String targetLanguage;
	private final String text;

	public TranslationQueryEntity(String providerId, String sourceLanguage, String targetLanguage, String text)
	{
		this.providerId = providerId;
		this.sourceLanguage = sourceLanguage;
		this.targetLanguage = targetLanguage;
		this.text = text;
	}

	public String getProviderId()
	{
		return providerId;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(providerId, sourceLanguage, targetLanguage, text);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof TranslationQueryEntity))
			return false;
		TranslationQueryEntity other = (TranslationQueryEntity)obj;
		return Objects.equals(providerId, other.providerId) && Objects.equals(sourceLanguage, other.sourceLanguage)
				&& Objects.equals(targetLanguage, other.targetLanguage) && Objects.equals(text, other.text);
	}
}
