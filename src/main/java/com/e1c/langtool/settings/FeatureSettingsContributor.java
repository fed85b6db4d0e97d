/*
 * Supplies a list of feature settings to be registered.
 */
package com.e1c.langtool.settings;

import java.util.List;

public interface FeatureSettingsContributor
{

	public List<FeatureSettings> getFeatureSettings();

}
