package com.e1c.langtool.ignore;

import com.e1c.langtool.internal.CorePlugin;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Caches parsed .transignore files per project, keyed by project-relative folder, and drops
 * entries when the workspace reports that a file was added, removed or changed. An Optional.empty
 * value records a folder with no usable file, so that folder is not probed again until its file
 * changes.
 */
public abstract class AbstractResourceIgnoreTranslationChecker implements IgnoreTranslationChecker
{
    public static final String TRANSIGNORE_FILE_NAME = ".transignore"; //$NON-NLS-1$

    protected Map<IProject, ProjectCache> projects = Maps.newConcurrentMap();

    private IResourceChangeListener resourceListener = new ResourceChangeListener();

    /**
     * The monitor is not used here. The returned map is live: callers fill it with computeIfAbsent
     * and the change listener removes from it.
     */
    protected Map<IPath, Optional<TransIgnoreFile>> getProjectCache(IProject project, IProgressMonitor monitor)
    {
        var loadedCache = projects //
            .computeIfAbsent(project, p -> {
                ResourcesPlugin.getWorkspace().addResourceChangeListener(resourceListener);
                return new ProjectCache(p);
            }) //
            .getCache();

        return loadedCache;
    }

    /**
     * On a read error this logs and returns null, and callers cache that as an absent file. The
     * listener is added with each new project cache and after a successful load, and it removes
     * itself once no project is cached, so a later lookup turns it back on.
     */
    protected TransIgnoreFile createAndLoad(IFile file)
    {
        TransIgnoreFile transignore = null;
        try
        {
            transignore = TransIgnoreFileUtil.createAndLoad(file);
        }
        catch (CoreException | IOException e)
        {
            CorePlugin.logError(e);
            return null;
        }
        ResourcesPlugin.getWorkspace().addResourceChangeListener(resourceListener);
        return transignore;
    }

    public class ProjectCache
    {
        private final IProject project;

        private final Map<IPath, Optional<TransIgnoreFile>> loadedCache = Maps.newConcurrentMap();

        public ProjectCache(IProject project)
        {
            this.project = project;
        }

        public IProject getProject()
        {
            return project;
        }

        public Map<IPath, Optional<TransIgnoreFile>> getCache()
        {
            return loadedCache;
        }

        /**
         * True when no folder holds a loaded file; entries that record missing files do not count.
         */
        public boolean isEmpty()
        {
            if (!loadedCache.isEmpty()
                && loadedCache.values().stream().anyMatch(f -> f.isPresent()))
            {
                return false;
            }

            return true;
        }
    }

    class ResourceChangeListener implements IResourceChangeListener
    {
        @Override
        public void resourceChanged(IResourceChangeEvent event)
        {
            if (projects.isEmpty())
            {
                return;
            }

            switch (event.getType())
            {
            case IResourceChangeEvent.POST_CHANGE:
            {
                // Removing through the iterator is allowed on the concurrent map while other
                // threads read it.
                var iterator = projects.entrySet().iterator();
                while (iterator.hasNext())
                {
                    var entry = iterator.next();

                    // pathPreffix is project-relative, so it is appended to the project's full
                    // path to find the delta. Example: project "/P" with prefix "a/b" gives
                    // "/P/a/b/.transignore".
                    var path = entry.getKey().getFullPath();

                    Set<IPath> pathToRemove = Sets.newHashSet();

                    for (var fileEntry : entry.getValue().getCache().entrySet())
                    {
                        // A folder cached without a file is watched too, so a file created there
                        // is loaded on the next lookup.
                        IPath filePath = fileEntry.getValue().isPresent()
                            ? fileEntry.getValue().get().getPathPreffix().append(TRANSIGNORE_FILE_NAME)
                            : fileEntry.getKey().append(TRANSIGNORE_FILE_NAME);

                        IResourceDelta delta = event.getDelta().findMember(path.append(filePath));
                        if (delta != null)
                        {
                            // the file was added or removed, or its content was changed or replaced
                            if (delta.getKind() == IResourceDelta.REMOVED
                                || delta.getKind() == IResourceDelta.ADDED)
                            {
                                pathToRemove.add(fileEntry.getKey());
                            }
                            else if (delta.getKind() == IResourceDelta.CHANGED
                                && (delta.getFlags() & (IResourceDelta.CONTENT | IResourceDelta.REPLACED)) != 0)
                            {
                                pathToRemove.add(fileEntry.getKey());
                            }
                        }
                    }

                    // clean
                    for (var rem : pathToRemove)
                    {
                        // Removes the changed folder and every cached folder beneath it. All of
                        // them are probed and loaded again on the next lookup.
                        var fileIterator = entry.getValue().getCache().entrySet().iterator();
                        while (fileIterator.hasNext())
                        {
                            var fileEntry = fileIterator.next();
                            if (rem.isPrefixOf(fileEntry.getKey()))
                            {
                                fileIterator.remove();
                            }
                        }
                    }

                    // A project with nothing left in its cache is dropped; getProjectCache
                    // recreates it on demand.
                    if (entry.getValue().getCache().isEmpty())
                    {
                        iterator.remove();
                    }
                }
                break;
            }

            case IResourceChangeEvent.PRE_CLOSE:
            case IResourceChangeEvent.PRE_DELETE:
            {
                // For these event types the resource is the project being closed or deleted, and
                // its whole cache is discarded.
                var res = event.getResource();
                if (res instanceof IProject)
                {
                    projects.remove(res);
                }
                break;
            }
            }

            // Runs after either event type. Projects that hold only missing-file entries keep the
            // listener registered, so a file created in such a folder is noticed.
            if (projects.isEmpty())
            {
                ResourcesPlugin.getWorkspace().removeResourceChangeListener(resourceListener);
            }
        }
    }
}
