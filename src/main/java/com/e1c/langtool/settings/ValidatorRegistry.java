/*
 * Returns a non-null validator for given feature settings, and exposes the ID of the validator
 * extension point.
 */
package com.e1c.langtool.settings;

import org.eclipse.jdt.annotation.NonNull;

public interface ValidatorRegistry
{

	public static final String EXTENSION_POINT_ID = "com.e1c.langtool.featureValueValidator"; //$NON-NLS-1$

	public @NonNull FeatureValueValidator getValidator(@NonNull FeatureSettings settings);
}
