package com.e1c.langtool.platform;

import java.util.Objects;

/**
 * A language of a translating project: its code (for example "en"), its name, its presentation for
 * the user and what it covers. Two languages are equal when all four are equal.
 */
public final class TranslateLanguage
{
	private final String languageCode;
	private final String name;
	private final String presentation;
	private final TranslationOption option;

	public TranslateLanguage(String languageCode, String name, String presentation, TranslationOption option)
	{
		this.languageCode = languageCode;
		this.name = name;
		this.presentation = presentation;
		this.option = option;
	}

	public String getLanguageCode()
	{
		return languageCode;
	}

	public String getName()
	{
		return name;
	}

	public String getPresentation()
	{
		return presentation;
	}

	public TranslationOption getOption()
	{
		return option;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(languageCode, name, presentation, option);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof TranslateLanguage))
			return false;
		TranslateLanguage other = (TranslateLanguage)obj;
		return Objects.equals(languageCode, other.languageCode) && Objects.equals(name, other.name)
				&& Objects.equals(presentation, other.presentation) && option == other.option;
	}

	@Override
	public String toString()
	{
		return languageCode;
	}
}
