/*
 * Keeps a collecting cache of feature values for each project, holding one
 * ProjectCollectingCacheStore per project in memory and creating it on first use. Reads and writes
 * go through getOrCreateCache, and every write or invalidation notifies the registered change
 * listeners with a CacheChangeEvent. A workspace listener, registered by activate and removed by
 * deactivate, deletes a project's cache when the project is closed or deleted and invalidates
 * files whose content changes. Projects in the closed-and-disabled set are skipped by reads,
 * writes and change tracking until enableTrackChanges takes them out.
 */
package com.e1c.langtool.internal.collector;

import com.e1c.langtool.collector.CacheChangeEvent;
import com.e1c.langtool.collector.CollectingServiceRegistry;
import com.e1c.langtool.collector.FeatureValue;
import com.e1c.langtool.collector.ICollectingCacheChangeListener;
import com.e1c.langtool.collector.ICollectingCacheManager;
import com.e1c.langtool.internal.CorePlugin;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.SafeRunner;

/**
 * Implementation of {@link ICollectingCacheManager}
 */
public final class CollectingCacheManager implements ICollectingCacheManager {
    private final CollectingServiceRegistry collectingServiceRegistry;
    // default eclipse listeners collection handles safety listeners calls and assure non concurrency modification
    private final ListenerList<ICollectingCacheChangeListener> changeListeners;
    private final IResourceChangeListener resourceChangeListener;
    /**
     * Live stores by project; a ConcurrentHashMap, so computeIfAbsent and computeIfPresent create
     * or drop a store atomically per project.
     */
    private final Map<IProject, ProjectCollectingCacheStore> projects;
    /**
     * Projects whose store was closed by closeAndDisableTrackChanges; while a project is here,
     * getters return null or empty iterators, and puts and invalidations do nothing, returning
     * false where a result is due.
     */
    private final Set<IProject> closedAndDisabled;

    @Inject
    public CollectingCacheManager(CollectingServiceRegistry collectingServiceRegistry) {
        this.changeListeners = new ListenerList<>();
        // The method reference is kept in a field so deactivate can remove the very same listener
        // object that activate registered.
        this.resourceChangeListener = this::resourceChanged;
        this.projects = new ConcurrentHashMap<>();
        this.closedAndDisabled = ConcurrentHashMap.newKeySet();
        this.collectingServiceRegistry = collectingServiceRegistry;
    }

    public void activate() {
        ResourcesPlugin.getWorkspace().addResourceChangeListener(resourceChangeListener, IResourceChangeEvent.PRE_CLOSE
                | IResourceChangeEvent.PRE_DELETE | IResourceChangeEvent.POST_CHANGE);
    }

    /**
     * Stores are closed rather than deleted, and the map and disabled set are emptied, so a later
     * activate starts with no in-memory state.
     */
    public void deactivate() {
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(resourceChangeListener);
        changeListeners.clear();
        Iterator<Map.Entry<IProject, ProjectCollectingCacheStore>> iterator = projects.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<IProject, ProjectCollectingCacheStore> entry = iterator.next();
            entry.getValue().close();
            iterator.remove();
        }
        closedAndDisabled.clear();
    }

    @Override
    public void addChangeListener(ICollectingCacheChangeListener listener) {
        changeListeners.add(listener);
    }

    @Override
    public void removeChangeListener(ICollectingCacheChangeListener listener) {
        changeListeners.remove(listener);
    }

    @Override
    public void clear(IProject project) {
        if (project == null) {
            return;
        }
        // Checked before the removal because computeIfPresent returns null here whether or not a
        // store was present; the event fires only when a store was in memory.
        boolean needFireEvent = projects.containsKey(project);
        projects.computeIfPresent(project, (key, store) -> {
            // Returning null from the remapping function removes the entry from the map.
            internalDeleteCache(store);
            return null;
        });
        if (needFireEvent) {
            fireChanged(new CacheChangeEvent(project));
        }
        //remove disk cache for project in case if project was closed
        if (ProjectCollectingCacheStore.isCacheExist(project)) {
            ProjectCollectingCacheStore cache = new ProjectCollectingCacheStore(project, collectingServiceRegistry);
            internalDeleteCache(cache);
        }
    }

    @Override
    public void enableTrackChanges(IProject project) {
        if (project == null) {
            return;
        }
        closedAndDisabled.remove(project);
    }

    @Override
    public void closeAndDisableTrackChanges(IProject project) {
        if (project == null) {
            return;
        }
        // Added before the store is closed, so calls that check the set afterwards no longer
        // create a new store for the project; the closed store leaves the map without being
        // deleted, and after enableTrackChanges the next access creates a fresh store.
        closedAndDisabled.add(project);
        projects.computeIfPresent(project, (key, cache) -> {
            cache.close();
            System.gc();
            return null;
        });
    }

    /**
     * A failed delete is logged and the store is then closed so it does not stay open; errors from
     * that close are dropped.
     */
    private void internalDeleteCache(ProjectCollectingCacheStore cache) {
        if (cache != null) {
            try {
                cache.delete();
            } catch (Exception e) {
                CorePlugin.logError(e);
                try {
                    cache.close();
                } catch (Exception ex) {
                    // just ignore
                }
            }
        }
    }

    @Override
    public boolean invalidate(IProject project, IPath path) {
        if (project == null || path == null || path.isEmpty() || closedAndDisabled.contains(project)) {
            return false;
        }
        // No store is created for a project with neither a store in memory nor a cache on disk, so
        // invalidating a path there returns false without firing any event.
        ProjectCollectingCacheStore cache = projects.get(project);
        if (cache == null && ProjectCollectingCacheStore.isCacheExist(project)) {
            cache = getOrCreateCache(project); // create to load from disk
        }
        if (cache != null) {
            boolean result = cache.invalidate(path);
            // The event fires whenever a store exists, even if the store's invalidate returned
            // false.
            fireChanged(new CacheChangeEvent(project, path));
            return result;
        } else {
            return false;
        }
    }

    @Override
    public boolean isInvalidated(IProject project, IPath path) {
        if (project == null || path == null || path.isEmpty() || closedAndDisabled.contains(project)) {
            return false;
        }
        if (closedAndDisabled.contains(project)) {
            return true;
        }
        // Unlike invalidate, this creates a store for the project if none is in memory yet.
        ProjectCollectingCacheStore cache = getOrCreateCache(project);
        return cache.isInvalidated(path);
    }

    @Override
    public boolean invalidateAll(IProject project) {
        if (project == null || closedAndDisabled.contains(project)) {
            return false;
        }
        ProjectCollectingCacheStore cache = projects.get(project);
        if (cache == null && ProjectCollectingCacheStore.isCacheExist(project)) {
            cache = getOrCreateCache(project); // create to load from disk
        }
        if (cache != null) {
            boolean result = cache.invalidateAll();
            fireChanged(new CacheChangeEvent(project));
            return result;
        } else {
            return false;
        }
    }

    @Override
    public Iterator<IPath> allInvalidated(IProject project) {
        if (project == null || closedAndDisabled.contains(project)) {
            return Collections.emptyIterator();
        }
        // These readers create a store on demand, so asking about a project not seen before opens
        // its store.
        return getOrCreateCache(project).allInvalidated();
    }

    @Override
    public Iterator<IPath> allResources(IProject project) {
        if (project == null || closedAndDisabled.contains(project)) {
            return Collections.emptyIterator();
        }
        return getOrCreateCache(project).allResources();
    }

    @Override
    public Collection<FeatureValue> getInterface(IProject project, IPath path) {
        if (project == null || closedAndDisabled.contains(project)) {
            return null;
        }
        return getOrCreateCache(project).getInterface(path);
    }

    @Override
    public void putInterface(IProject project, IPath path, Collection<FeatureValue> values) {
        if (project == null || closedAndDisabled.contains(project)) {
            return;
        }
        // Listeners are told after the store has been updated, with the path of the written
        // resource.
        getOrCreateCache(project).putInterface(path, values);
        fireChanged(new CacheChangeEvent(project, path));
    }

    @Override
    public Collection<FeatureValue> getModel(IProject project, IPath path) {
        if (project == null || closedAndDisabled.contains(project)) {
            return null;
        }
        return getOrCreateCache(project).getModel(path);
    }

    @Override
    public void putModel(IProject project, IPath path, Collection<FeatureValue> values) {
        if (project == null || closedAndDisabled.contains(project)) {
            return;
        }
        getOrCreateCache(project).putModel(path, values);
        fireChanged(new CacheChangeEvent(project, path));
    }

    @Override
    public Collection<FeatureValue> getModelComputed(IProject project, IPath path) {
        if (project == null || closedAndDisabled.contains(project)) {
            return null;
        }
        return getOrCreateCache(project).getModelComputed(path);
    }

    @Override
    public void putModelComputed(IProject project, IPath path, Collection<FeatureValue> values) {
        if (project == null || closedAndDisabled.contains(project)) {
            return;
        }
        getOrCreateCache(project).putModelComputed(path, values);
        fireChanged(new CacheChangeEvent(project, path));
    }

    private ProjectCollectingCacheStore getOrCreateCache(IProject project) {
        Assert.isNotNull(project, "Project cannot be null");
        // computeIfAbsent on the ConcurrentHashMap gives concurrent callers a single store per
        // project.
        return projects.computeIfAbsent(project, key -> new ProjectCollectingCacheStore(key, collectingServiceRegistry));
    }

    private void resourceChanged(IResourceChangeEvent event) {
        IResource res = event.getResource();
        if (res instanceof IProject) {
            IProject project = (IProject) res;
            // For these two event types the event resource is the project itself; its cache is
            // deleted from memory and disk and it leaves the disabled set, so tracking starts anew
            // if the project is opened again.
            if (event.getType() == IResourceChangeEvent.PRE_CLOSE || event.getType() == IResourceChangeEvent.PRE_DELETE) {
                clear(project);
                closedAndDisabled.remove(project);
            }
        }
        if (event.getType() == IResourceChangeEvent.POST_CHANGE) {
            IResourceDelta delta = event.getDelta();
            // Only a root delta that includes removed or changed resources is walked; the visitor
            // then judges each child delta on its own.
            if (delta != null && ((delta.getKind() & (IResourceDelta.REMOVED | IResourceDelta.CHANGED)) != 0)) {
                try {
                    delta.accept(resourceDelta -> {
                        // changed resources without content changes need no invalidation, go deeper
                        if ((resourceDelta.getKind() & IResourceDelta.CHANGED) != 0
                                && (resourceDelta.getFlags() & (IResourceDelta.CONTENT | IResourceDelta.REPLACED)) == 0) {
                            return true;
                        }
                        IResource resource = resourceDelta.getResource();
                        // Subtrees that belong to a disabled project are not visited.
                        if (resource.getProject() != null && closedAndDisabled.contains(resource.getProject())) {
                            return false;
                        }
                        if (resource instanceof IFile) {
                            // Any other file delta, such as an added, removed or content-changed
                            // file, passes the file to invalidate(IFile); files have no members,
                            // so the walk stops there.
                            invalidate((IFile) resource);
                            return false;
                        }
                        // Folders and projects return true so the walk descends into their
                        // members; the flags below leave derived resources out of the walk.
                        return true;
                    }, IContainer.INCLUDE_TEAM_PRIVATE_MEMBERS | IContainer.EXCLUDE_DERIVED);
                } catch (CoreException e) {
                    CorePlugin.logError(e);
                }
            }

        }
    }

    private void fireChanged(CacheChangeEvent e) {
        // SafeRunner logs a listener's exception itself, so one failing listener does not stop the
        // rest; the outer catch logs anything that still escapes.
        for (ICollectingCacheChangeListener l : changeListeners) {
            try {
                SafeRunner.run(() -> l.cacheChanged(e));
            } catch (Throwable e1) {
                CorePlugin.logError(e1);
            }
        }
    }
}
