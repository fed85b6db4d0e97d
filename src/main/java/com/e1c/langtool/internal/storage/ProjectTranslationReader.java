/*
 * Reads saved translations for one project by walking the project's configured read storages in
 * order and returning the first non-empty result. The list of read-storage settings is loaded
 * lazily from the injected settings manager and cached. When the manager reports a change for this
 * project, the cache is dropped and reloaded. Value-change listeners are kept in a local list so
 * they can be moved from the storages of the old settings to those of the new ones. The
 * constructor injects members itself, so instances can be created with a plain new.
 */
package com.e1c.langtool.internal.storage;

import com.e1c.langtool.ContextTranslationKey;
import com.e1c.langtool.TranslationKey;
import com.e1c.langtool.collector.FeatureValue;
import com.e1c.langtool.common.StringUtils;
import com.e1c.langtool.internal.CorePlugin;
import com.e1c.langtool.platform.TranslateLanguage;
import com.e1c.langtool.storage.IProjectTranslationReader;
import com.e1c.langtool.storage.IStorageSettingsChangeListener;
import com.e1c.langtool.storage.IStorageSettingsManager;
import com.e1c.langtool.storage.IStorageValueChangedListener;
import com.e1c.langtool.storage.ITranslationStorageManager;
import com.e1c.langtool.storage.ITranslationStorageProvider.ContextStorage;
import com.e1c.langtool.storage.ITranslationStorageProvider.DictionaryStorage;
import com.e1c.langtool.storage.ITranslationStorageProvider.Storage;
import com.e1c.langtool.storage.ITranslationStorageProvider.Storage.Type;
import com.e1c.langtool.storage.model.StorageSettings;
import com.e1c.langtool.storage.model.StorageSettingsUtils;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.ListenerList;

/**
 * Proxy class between project and storages. Allows to read saved translations and track changes.
 *
 */
public class ProjectTranslationReader implements IProjectTranslationReader {

    /**
     * Supplies the project's read storage settings and the change notifications that invalidate
     * the cached list.
     */
    @Inject
    private IStorageSettingsManager settingsManager;
    /**
     * Resolves storage ids to storages; every caller here treats a null result as a storage to
     * skip.
     */
    @Inject
    private ITranslationStorageManager storageManager;

    private final IProject project;

    /**
     * Held in one field so the same object is both added and removed; a fresh method reference
     * each time would be a different object and could not be removed.
     */
    private final IStorageSettingsChangeListener settingsListener = this::settingsChanged;

    /**
     * Guards storageSettings; the write lock is held while the list is loaded or cleared.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Kept so listeners can be re-registered on the new set of storages after the settings change.
     */
    private final ListenerList<IStorageValueChangedListener> listeners = new ListenerList<>();

    /**
     * Null means not loaded yet or invalidated; the next getStorageSettings call loads it again.
     */
    private volatile List<StorageSettings> storageSettings;

    /**
     * Constructor.
     * 
     * @param project
     */
    public ProjectTranslationReader(IProject project) {
        // Must run first, since injected fields are null until this call.
        CorePlugin.getDefault().getInjector().injectMembers(this);
        Assert.isNotNull(project);
        this.project = project;
    }

    @Override
    public String getStoredTranslation(TranslationKey key, TranslateLanguage language,
            final Type... storageTypes) {
        // A null or empty varargs array searches both CONTEXT and COMMON storages.
        if (storageTypes == null || storageTypes.length == 0) {
            return getStoredTranslationInternal(key, language,
                    ImmutableSet.of(Type.CONTEXT, Type.COMMON));
        } else {
            // Duplicate types collapse, so passing COMMON twice behaves like passing it once.
            Set<Type> types = ImmutableSet.copyOf(storageTypes);
            return getStoredTranslationInternal(key, language, types);
        }
    }

    @Override
    public void addValueChangedListener(IStorageValueChangedListener listener) {
        // The listener is remembered locally and also attached to every storage that currently
        // resolves.
        this.listeners.add(listener);
        for (StorageSettings settings : getStorageSettings()) {
            Storage storage = storageManager.getStorage(project, settings.getStorageId());
            if (storage == null) {
                continue;
            }
            storage.addValueChangedListener(listener);
        }
    }

    @Override
    public void removeValueChangedListener(IStorageValueChangedListener listener) {
        // Detaches from the current storages; storages of earlier settings are handled by
        // removeAllValueChangedListeners during a settings change.
        this.listeners.remove(listener);
        for (StorageSettings settings : getStorageSettings()) {
            Storage storage = storageManager.getStorage(project, settings.getStorageId());
            if (storage == null) {
                continue;
            }
            storage.removeValueChangedListener(listener);
        }
    }

    /**
     * Fast path under the read lock; on a miss it takes the write lock and checks again, so only
     * one thread loads the list and registers settingsListener.
     */
    private List<StorageSettings> getStorageSettings() {

        lock.readLock().lock();
        try {
            if (storageSettings != null) {
                return storageSettings;
            }
        } finally {
            lock.readLock().unlock();
        }

        lock.writeLock().lock();
        try {
            synchronized (this) {
                if (storageSettings != null) {
                    return storageSettings;
                }

                // An inaccessible project yields an empty list that is not cached, so a later call
                // tries again.
                if (!project.isAccessible()) {
                    return Collections.emptyList();
                }
                storageSettings = settingsManager.getSettingsOrDefault(project).getReadStorageSettings();
                // Registered once per successful load; settingsChanged unregisters it when it
                // clears the list, so at most one registration is outstanding.
                settingsManager.addChangeListener(settingsListener);
                return storageSettings;
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * The order matters: listeners come off the storages of the still-cached old list, then the
     * cache is cleared, then they are attached to storages resolved from freshly loaded settings.
     */
    private void settingsChanged(IProject changed, boolean projectClosed) {
        if (project.equals(changed)) {
            // Must run before the list is cleared, otherwise it would reload and see the new
            // storages instead of the old ones.
            removeAllValueChangedListeners();
            lock.writeLock().lock();
            try {
                synchronized (this) {
                    storageSettings = null;
                    settingsManager.removeChangeListener(settingsListener);
                }
            } finally {
                lock.writeLock().unlock();
            }
            addAllValueChangedListeners(projectClosed);
        }
    }

    /**
     * For a closed or inaccessible project nothing is reloaded; the listeners stay in the local
     * list but are not attached to any storage.
     */
    private void addAllValueChangedListeners(boolean projectClosed) {
        if (projectClosed || !project.isAccessible()) {
            this.lock.writeLock().lock();
            try {
                this.storageSettings = null;
            } finally {
                this.lock.writeLock().unlock();
            }
            return;
        }
        // Returning early avoids loading settings, and re-registering settingsListener, when
        // nobody listens.
        if (listeners.isEmpty()) {
            return;
        }
        // This call reloads the settings and registers settingsListener again.
        for (StorageSettings settings : getStorageSettings()) {
            Storage storage = storageManager.getStorage(project, settings.getStorageId());
            if (storage == null) {
                continue;
            }
            for (IStorageValueChangedListener listener : listeners) {
                storage.addValueChangedListener(listener);
            }
        }
    }

    /**
     * Uses the still-cached list, so listeners are removed from the storages they were attached
     * to.
     */
    private void removeAllValueChangedListeners() {
        if (listeners.isEmpty()) {
            return;
        }
        for (StorageSettings settings : getStorageSettings()) {
            Storage storage = storageManager.getStorage(project, settings.getStorageId());
            if (storage == null) {
                continue;
            }
            for (IStorageValueChangedListener listener : listeners) {
                storage.removeValueChangedListener(listener);
            }
        }
    }

    /**
     * Settings that cannot store the key's feature, unresolved storages and storages of
     * unrequested types are skipped. The first non-empty translation wins. Otherwise the value
     * from the last storage consulted is returned, or an empty string if none was consulted.
     */
    private String getStoredTranslationInternal(TranslationKey key, TranslateLanguage language,
            Collection<Type> storageTypes) {

        String translation = ""; //$NON-NLS-1$
        for (StorageSettings settings : getStorageSettings()) {
            if (!StorageSettingsUtils.canStoreFeature(settings, key.getFeatureSettings())) {
                continue;
            }
            Storage storage = storageManager.getStorage(project, settings.getStorageId());
            if (storage == null || !storageTypes.contains(storage.getType())) { // TODO: It's a bad idea to make
                                                             // a storage that reads different
                                                             // types based on key
                continue;
            }
            // Feature values go to any storage. Context keys go to context storages. Other keys,
            // and context keys meeting a dictionary storage, go to dictionary storages.
            if (key instanceof FeatureValue) {
                translation = storage.getTranslation((FeatureValue)key, language);
            } else if (key instanceof ContextTranslationKey
                    && storage instanceof ContextStorage) {
                translation = ((ContextStorage)storage).getTranslation((ContextTranslationKey)key,
                        language);
            } else if (storage instanceof DictionaryStorage) {
                translation = ((DictionaryStorage)storage).getTranslation(key, language);
            }
            // With read storages A then B, where A returns an empty string and B returns a text,
            // B's text is returned.
            if (StringUtils.isNotEmpty(translation)) {
                return translation;
            }
        }
        return translation;
    }

}
