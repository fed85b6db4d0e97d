/*
 * Filters collected values by their feature-settings flags. For each of five parameter keys
 * present in the map, the value's id, unique, camel-case, multi-line or prefer-context flag must
 * match the requested Boolean or the string "true" or "false". Raw objects are always accepted, so
 * only needCollect narrows the collection.
 */
package com.e1c.langtool.collector;

import com.e1c.langtool.TranslationSource;
import com.e1c.langtool.common.StringUtils;
import com.e1c.langtool.settings.FeatureSettings;

import java.util.Map;
import java.util.function.Function;

import org.eclipse.core.runtime.IProgressMonitor;

public class FeatureSettingsFilter
    implements CollectingFilterParticipant
{

	/**
	 * The keys are matched as exact strings, so callers should use these constants rather than
	 * retyping them.
	 */
	public static final String PARAM_FEATURE_SETTINGS_ID = "feature-settigs-id";

	public static final String PARAM_FEATURE_SETTINGS_UNIQUE = "feature-settigs-unique";

	public static final String PARAM_FEATURE_SETTINGS_CAMELCASE = "feature-settigs-camelcase";

	public static final String PARAM_FEATURE_SETTINGS_MULTILIE = "feature-settigs-miltiline";

	public static final String PARAM_FEATURE_SETTINGS_PREFERCONTEXT = "feature-settigs-prefercontext";

	public static final String FALSE_VALUE = "false";
	
	public static final String TRUE_VALUE = "true";
	
	/**
	 * Always true; the filtering happens only in needCollect, once the value's context key is
	 * available.
	 */
	@Override
	public boolean needCollectRaw(TranslationSource source, Object object, FeatureValue featureValue,
	    Map<String, Object> params, IProgressMonitor monitor)
	{
		return true;
	}

	@Override
	public boolean needCollect(TranslationSource source, FeatureValue value, Map<String, Object> params,
	    IProgressMonitor monitor)
	{
		// value and its context key are dereferenced and must be non-null.
		var settings = value.getContextKey().getFeatureSettings();
		// feature-settigs-id
		if (!checkSettings(params, PARAM_FEATURE_SETTINGS_ID, settings, FeatureSettings::isId))
		{
			return false;
		}
		// feature-settigs-unique
		if (!checkSettings(params, PARAM_FEATURE_SETTINGS_UNIQUE, settings, FeatureSettings::isUnique))
		{
			return false;
		}
		// feature-settigs-camelcase
		if (!checkSettings(params, PARAM_FEATURE_SETTINGS_CAMELCASE, settings, FeatureSettings::isCamelCase))
		{
			return false;
		}
		// feature-settigs-miltiline
		if (!checkSettings(params, PARAM_FEATURE_SETTINGS_MULTILIE, settings, FeatureSettings::isMultiLine))
		{
			return false;
		}
		// feature-settigs-prefercontext
		if (!checkSettings(params, PARAM_FEATURE_SETTINGS_PREFERCONTEXT, settings, FeatureSettings::isPreferContext))
		{
			return false;
		}
		return true;
	}
	
	/**
	 * A missing key, an empty string or an unrecognised string passes. A Boolean must equal the
	 * flag, and the strings "true" and "false" are compared ignoring case. For example, {unique:
	 * "TRUE"} with isUnique false rejects the value, while {unique: "yes"} passes.
	 */
	private boolean checkSettings(Map<String, Object> params, String key, FeatureSettings settings, Function<FeatureSettings, Boolean> checker)
	{
		if (!params.containsKey(key))
		{
			return true;
		}
		var value = params.get(key);
		if (value instanceof Boolean)
		{
			// checker must return a non-null Boolean; equals then compares the values, not the
			// references.
			return checker.apply(settings).equals(value); 
		}
		if (value instanceof String)
		{
			if (!StringUtils.isNotEmpty((String)value))
			{
				return true;
			}
			if (TRUE_VALUE.equalsIgnoreCase((String)value))
			{
				return checker.apply(settings);
			}
			else if (FALSE_VALUE.equalsIgnoreCase((String)value))
			{
				if (checker.apply(settings))
				{
					return false;
				}
				return true;
			}
			else
			{
				// An unrecognised string is replaced by an empty string in the caller's map, so
				// later calls take the empty-string path; the map passed in is changed.
				params.put(key, "");
			}
		}
		return true;
	}

}
