package com.e1c.langtool.internal.storage;

import com.e1c.langtool.internal.CorePlugin;
import com.e1c.langtool.storage.IProjectTranslationReader;
import com.e1c.langtool.storage.IStorageSettingsChangeListener;
import com.e1c.langtool.storage.IStorageSettingsManager;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalNotification;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.annotation.NonNull;

/**
 * Provides shared cache of {@code IProjectTranslationReader} for use and service purpose.<br>
 * 
 * This cache is not read only in any case and can be updated.
 * 
 */
@Singleton
public final class SharedProjectReaderCache {

    /**
     * A reader unused for this long is dropped; the next getReader builds a new one.
     */
    private static final long EXPIRATION_MINUTES = 20L;

    @Inject
    private IStorageSettingsManager storageSettingsManager;

    private final Cache<IProject, IProjectTranslationReader> projectReaders = CacheBuilder
            .newBuilder()
            .expireAfterAccess(EXPIRATION_MINUTES, TimeUnit.MINUTES)
            .removalListener(this::removedFromCache)
            .build();

    /**
     * One instance, so the same listener can be added and removed.
     */
    private final IStorageSettingsChangeListener storageSettingsChangeListener =
            this::settingsChanged;

    /**
     * Creates new SharedProjectReaderCache.
     */
    public SharedProjectReaderCache() {
    }

    /**
     * Gets read only version of ProjectTranslationReader for reading functionality. Do not cast to
     * IProjectTranslationSaver and do not save any data to storages.
     * 
     * @param project
     *            project for which to get reader
     * @return reader for project translations
     */
    public @NonNull IProjectTranslationReader getReader(IProject project) {
        try {
            // Added each time a reader is created. ListenerList ignores an equal listener already
            // present, so it is registered once.
            return projectReaders.get(project, () -> {
                storageSettingsManager.addChangeListener(storageSettingsChangeListener);
                return new ProjectTranslationReader(project);
            });
        } catch (ExecutionException e) {
            CorePlugin.logError(e);
            // If creation fails, a reader is still built and cached, so the method never returns
            // null.
            IProjectTranslationReader reader = new ProjectTranslationReader(project);
            projectReaders.put(project, reader);
            return reader;
        }
    }

    private void settingsChanged(IProject project, boolean projectClosed) {
        // Drops the project's reader so the next request sees the new settings. The removal also
        // reaches removedFromCache.
        this.projectReaders.invalidate(project);
    }

    private void removedFromCache(RemovalNotification<IProject, IProjectTranslationReader> notification) {
        // Stops listening once no readers remain. The listener is added again when the next reader
        // is created.
        if (projectReaders.size() == 0L) {
            storageSettingsManager.removeChangeListener(storageSettingsChangeListener);
        }
    }

}
