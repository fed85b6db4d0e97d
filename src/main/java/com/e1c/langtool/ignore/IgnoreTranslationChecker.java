/*
 * Answers whether a translation should be skipped, through four overloads whose defaults all end
 * at false. The overloads that take a source with a feature key, or a context key, forward to the
 * resource-path-with-key variant. An implementation therefore overrides that variant and the
 * source-only one.
 */
package com.e1c.langtool.ignore;

import com.e1c.langtool.ContextTranslationKey;
import com.e1c.langtool.TranslationSource;
import com.e1c.langtool.collector.FeatureKey;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IgnoreTranslationChecker
{
    default boolean ignoreTranslation(IProject project, TranslationSource source,
        IProgressMonitor monitor)
    {
        // The source-only query is not forwarded anywhere, so it needs its own override.
        return false;
    }

    default boolean ignoreTranslation(IProject project, TranslationSource source,
        FeatureKey featureKey, IProgressMonitor monitor)
    {
        return ignoreTranslation(project, source.getProjectRelativePath(), featureKey, monitor);
    }

    default boolean ignoreTranslation(IProject project, ContextTranslationKey source,
        IProgressMonitor monitor)
    {
        return ignoreTranslation(project, source.getResourceId(), source.getFeatureKey(), monitor);
    }

    default boolean ignoreTranslation(IProject project, IPath resourceId,
        FeatureKey featureKey, IProgressMonitor monitor)
    {
        return false;
    }
}
