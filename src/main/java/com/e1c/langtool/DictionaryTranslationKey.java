package com.e1c.langtool;

import com.e1c.langtool.settings.FeatureSettings;

import java.util.Objects;

/**
 * A translation key of a dictionary: a text with no context, looked up by its value alone. Equality
 * and the hash use only the value, as in a dictionary the feature settings do not tell entries apart.
 */
public final class DictionaryTranslationKey
    implements TranslationKey
{

	private static final long serialVersionUID = -2815380961470712263L;

	private final FeatureSettings featureSettings;

	private final String value;

	/**
	 * @param featureSettings - feature settings of the text
	 * @param value - the text
	 */
	public DictionaryTranslationKey(FeatureSettings featureSettings, String value)
	{
		this.featureSettings = featureSettings;
		this.value = value;
	}

	@Override
	public FeatureSettings getFeatureSettings()
	{
		return featureSettings;
	}

	@Override
	public String getValue()
	{
		return value;
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(value);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return Objects.equals(value, ((DictionaryTranslationKey)obj).value);
	}

	@Override
	public String toString()
	{
		return "DictionaryTranslationKey [value=" + value + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
