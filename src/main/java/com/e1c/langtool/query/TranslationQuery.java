/*
 * Holds a source language, a target language and a flag for whether default translation processing
 * should run, but carries no text of its own. The constructor accepts nulls and fixes all three
 * fields. equals and hashCode use all three fields, and two null languages count as equal.
 */
package com.e1c.langtool.query;

/**
 * Basic translation query.
 */
public class TranslationQuery implements ITranslationQuery
{

	private final String sourceLanguage;
	private final String targetLanguage;
	private final boolean isProcessingNeeded;

	/**
	 * Creates new translation query.
	 * 
	 * @param sourceLocale source language.
	 * @param targetLocale target language.
	 * @param isProcessingNeeded true if default translation process should be executed.
	 */
	public TranslationQuery(String sourceLocale, String targetLocale, boolean isProcessingNeeded)
	{
		sourceLanguage = sourceLocale;
		targetLanguage = targetLocale;
		this.isProcessingNeeded = isProcessingNeeded;
	}

	@Override
	public String getSourceLanguage()
	{
		return sourceLanguage;
	}

	@Override
	public String getTargetLanguage()
	{
		return targetLanguage;
	}

	@Override
	public boolean isProcessingNeeded()
	{
		return isProcessingNeeded;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// The processing flag adds the same 1231 or 1237 values that Boolean.hashCode uses, before
		// the two language hashes are mixed in.
		result = prime * result + (isProcessingNeeded ? 1231 : 1237);
		result = prime * result + (sourceLanguage == null ? 0 : sourceLanguage.hashCode());
		result = prime * result + (targetLanguage == null ? 0 : targetLanguage.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		// Because the check needs the exact class, an instance of a subclass is never equal to a
		// plain TranslationQuery, even when all three fields match.
		if (getClass() != obj.getClass())
		{
			return false;
		}
		TranslationQuery other = (TranslationQuery)obj;
		if (isProcessingNeeded != other.isProcessingNeeded)
		{
			return false;
		}
		if (sourceLanguage == null)
		{
			if (other.sourceLanguage != null)
			{
				return false;
			}
		}
		else if (!sourceLanguage.equals(other.sourceLanguage))
		{
			return false;
		}
		if (targetLanguage == null)
		{
			if (other.targetLanguage != null)
			{
				return false;
			}
		}
		else if (!targetLanguage.equals(other.targetLanguage))
		{
			return false;
		}
		return true;
	}

}
