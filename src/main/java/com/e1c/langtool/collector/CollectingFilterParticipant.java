/*
 * A hook for filters that can veto collecting. Every default allows everything, so an
 * implementation overrides only the checks it needs.
 */
package com.e1c.langtool.collector;

import com.e1c.langtool.TranslationSource;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public interface CollectingFilterParticipant
{

	default boolean canCollect(TranslationSource source, Map<String, Object> params, IProgressMonitor monitor)
	{
		return true;
	}

	default boolean needCollectRaw(TranslationSource source, Object object, FeatureValue featureValue,
	    Map<String, Object> params, IProgressMonitor monitor)
	{
		return true;
	}

	default boolean canUseCollectingCache(Map<String, Object> params)
	{
		return true;
	}

	/**
	 * The default forwards to needCollectRaw with a null raw object, so overriding only
	 * needCollectRaw also filters resolved values.
	 */
	default boolean needCollect(TranslationSource source, FeatureValue value, Map<String, Object> params,
	    IProgressMonitor monitor)
	{
		return needCollectRaw(source, null, value, params, monitor);
	}

}
