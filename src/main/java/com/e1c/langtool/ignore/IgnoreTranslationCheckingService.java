/*
 * Declares the same four ignore queries as IgnoreTranslationChecker, but all of them are abstract.
 * An implementation must answer each one: a translation source alone, a source with a feature key,
 * a context translation key, and a resource path with a feature key.
 */
package com.e1c.langtool.ignore;

import com.e1c.langtool.ContextTranslationKey;
import com.e1c.langtool.TranslationSource;
import com.e1c.langtool.collector.FeatureKey;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IgnoreTranslationCheckingService
{
    public abstract boolean ignoreTranslation(IProject project, TranslationSource source,
        IProgressMonitor monitor);

    public abstract boolean ignoreTranslation(IProject project, TranslationSource source,
        FeatureKey featureKey, IProgressMonitor monitor);

    public abstract boolean ignoreTranslation(IProject project, ContextTranslationKey source,
        IProgressMonitor monitor);

    public abstract boolean ignoreTranslation(IProject project, IPath resourceId,
        FeatureKey featureKey, IProgressMonitor monitor);
}
