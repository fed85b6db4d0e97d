/*
 * Decides whether a translation is ignored by probing for .transignore files in each folder above
 * the resource. Each folder is probed at most once through the per-project cache, and the walk
 * stops at the first loaded file that covers the resource. Both the source-only query and the
 * path-with-key query end in internalIgnoreTranslation.
 */
package com.e1c.langtool.ignore;

import com.e1c.langtool.TranslationSource;
import com.e1c.langtool.collector.FeatureKey;

import java.util.Map;
import java.util.Optional;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public class ResourceIgnoreTranslationChecker extends AbstractResourceIgnoreTranslationChecker
{
    @Override
    public boolean ignoreTranslation(IProject project, TranslationSource source,
        IProgressMonitor monitor)
    {
        // A null key limits the check to rules that cover every feature key of the resource.
        return internalIgnoreTranslation(project, source.getProjectRelativePath(), null, monitor);
    }

    @Override
    public boolean ignoreTranslation(IProject project, IPath resourceId,
        FeatureKey featureKey, IProgressMonitor monitor)
    {
        return internalIgnoreTranslation(project, resourceId, featureKey, monitor);
    }

    private boolean internalIgnoreTranslation(IProject project, IPath path,
        FeatureKey featureKey, IProgressMonitor monitor)
    {
        Map<IPath, Optional<TransIgnoreFile>> loadedCache = getProjectCache(project, monitor);

        // Worked: for a/b/c/d the loop visits a, then a/b, then a/b/c. Only folders above the
        // resource are probed, and the empty project path is not among them.
        for (int i = path.segmentCount() - 1; i > 0; i--)
        {
            if (monitor.isCanceled())
            {
                // Cancelling ends the walk, and the method then answers false.
                break;
            }

            IPath current = path.removeLastSegments(i);
            Optional<TransIgnoreFile> loaded = loadedCache.computeIfAbsent(current, p -> {

                IFile ignoreFile = project.getFile(current.append(TRANSIGNORE_FILE_NAME));
                if (ignoreFile.exists())
                {
                    // createAndLoad returns null on a read error, and that is cached as empty,
                    // just like a missing file.
                    return Optional.ofNullable(createAndLoad(ignoreFile));
                }
                else
                {
                    return Optional.empty();
                }
            });

            if (loaded.isPresent())
            {
                TransIgnoreFile file = loaded.get();

                if (file.ignoreAllChildren(path))
                {
                    return true;
                }
                else if (featureKey != null && file.ignore(path, featureKey))
                {
                    return true;
                }
            }
        }

        return false;
    }
}
