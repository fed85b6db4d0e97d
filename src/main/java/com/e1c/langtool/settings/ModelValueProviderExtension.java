package com.e1c.langtool.settings;

/**
 * Feature settings that also turn an arbitrary object into the string stored for the feature.
 */
public interface ModelValueProviderExtension extends FeatureSettings
{

	/**
	 * Retrieves string value to store in feature storage.
	 * 
	 * @param object Extensible value
	 * @return String value to store
	 */
	public String getValue(Object object);
}
