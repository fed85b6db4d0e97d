package com.e1c.langtool.collector;

import com.e1c.langtool.ContextTranslationKey;
import com.e1c.langtool.settings.FeatureSettings;

import java.io.Serializable;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * Every key accessor below forwards to getContextKey, so implementors supply only the context key,
 * the value flags and the local strings.
 */
public interface FeatureValue
    extends Serializable, ContextTranslationKey
{

	ContextTranslationKey getContextKey();

	boolean isComputedValue();

	boolean isUnknown();

	boolean isTag();

	Map<String, String> getLocalStrings();

	/**
	 * No comment unless an implementation overrides this method.
	 */
	default String getComment()
	{
		return null;
	}

	/**
	 * Depriecated. Use {@code getContextKey()} method instead.
	 * 
	 * @deprecated
	 */
	@Deprecated
	default String getFullPath()
	{
		return getContextKey().getFullPath();
	}

	/**
	 * Depriecated. Use {@code getContextKey()} method instead.
	 * 
	 * @deprecated
	 */
	@Deprecated
	default FeatureSettings getFeatureSettings()
	{
		return getContextKey().getFeatureSettings();
	}

	/**
	 * Depriecated. Use {@code getContextKey()} method instead.
	 * 
	 * @deprecated
	 */
	@Deprecated
	default String getValue()
	{
		return getContextKey().getValue();
	}

	/**
	 * Depriecated. Use {@code getContextKey()} method instead.
	 * 
	 * @deprecated
	 */
	@Deprecated
	default IProject getSourceProject()
	{
		return getContextKey().getSourceProject();
	}

	/**
	 * Depriecated. Use {@code getContextKey()} method instead.
	 * 
	 * @deprecated
	 */
	@Deprecated
	default IPath getResourceId()
	{
		return getContextKey().getResourceId();
	}

	/**
	 * Depriecated. Use {@code getContextKey()} method instead.
	 * 
	 * @deprecated
	 */
	@Deprecated
	default FeatureKey getFeatureKey()
	{
		return getContextKey().getFeatureKey();
	}
}
