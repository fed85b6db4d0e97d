/*
 * Supplies the validators that apply to the given feature settings.
 */
package com.e1c.langtool.settings;

import java.util.Collection;

public interface ValidatorContributor
{

	public Collection<FeatureValueValidator> getValidators(FeatureSettings settings);
}
