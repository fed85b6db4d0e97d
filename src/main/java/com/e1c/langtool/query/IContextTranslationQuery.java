/*
 * Extends a single-text query with the feature value, storage ID and project name that give the
 * text its context.
 */
package com.e1c.langtool.query;

import com.e1c.langtool.collector.FeatureValue;
import com.e1c.langtool.storage.StorageID;

/**
 * Context sensitive translation query.
 */
public interface IContextTranslationQuery extends ISingleTranslationQuery
{

	public FeatureValue getFeatureValue();

	public StorageID getStorageId();

	public String getProjectName();
}
