/*
 * Adds location to a translation key: the workspace full path, the source project, the
 * project-relative resource path and the feature key.
 */
package com.e1c.langtool;

import com.e1c.langtool.collector.FeatureKey;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

public interface ContextTranslationKey extends TranslationKey
{

	String getFullPath();

	IProject getSourceProject();

	IPath getResourceId();

	FeatureKey getFeatureKey();
}
