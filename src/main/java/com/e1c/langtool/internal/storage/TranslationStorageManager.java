/*
 * Loads the storage providers from the extension registry once, lazily, and answers lookups from
 * that read-only map. Storage IDs pair a provider ID with each segment the provider gives for a
 * project, and storages are fetched back through the same provider. Reader requests go to the
 * injected shared reader cache. The provider map and the set of default-enabled provider IDs are
 * filled together in one locked step.
 */
package com.e1c.langtool.internal.storage;

import com.e1c.langtool.internal.CorePlugin;
import com.e1c.langtool.storage.IProjectTranslationReader;
import com.e1c.langtool.storage.ITranslationStorageManager;
import com.e1c.langtool.storage.ITranslationStorageProvider;
import com.e1c.langtool.storage.StorageID;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * Gives the storage providers contributed to the extension point
 * {@code com.e1c.langtool.translationStorageProvider} (elements {@code storageProvider}) and their
 * storages. The providers are created on first use, in registry order; a later provider with the
 * same ID is skipped.
 */
@Singleton
public class TranslationStorageManager implements ITranslationStorageManager {

    private static final String EXTENSION_POINT_ID = "translationStorageProvider"; //$NON-NLS-1$
    private static final String ELEMENT_STORAGE_PROVIDER = "storageProvider"; //$NON-NLS-1$
    private static final String ATT_CLASS = "class"; //$NON-NLS-1$
    /**
     * Optional; "true" makes every storage of the provider enabled by default.
     */
    private static final String ATT_DEFAULT_ENABLE = "defaultEnable"; //$NON-NLS-1$

    @Inject
    private SharedProjectReaderCache readerCache;

    private volatile Map<String, ITranslationStorageProvider> providers;
    private volatile Set<String> defaultEnabledProviders;

    @Override
    public List<StorageID> getStorageIds(IProject project) {
        // IDs come in provider registry order, then in the order each active provider lists its
        // segments; inactive providers add none.
        List<StorageID> result = new ArrayList<>();
        for (ITranslationStorageProvider provider : allStorageProviders()) {
            if (provider.isActive()) {
                for (String segment : provider.getStorageSegments(project)) {
                    result.add(new StorageID(provider.getProviderId(), segment));
                }
            }
        }
        return result;
    }

    @Override
    public ITranslationStorageProvider getStorageProvider(String providerId) {
        return getProviders().get(providerId);
    }

    @Override
    public ITranslationStorageProvider getStorageProvider(StorageID storageId) {
        return getStorageProvider(storageId.getProviderId());
    }

    /**
     * Inactive providers give no storage.
     */
    @Override
    public ITranslationStorageProvider.Storage getStorage(IProject project, StorageID storageId) {
        ITranslationStorageProvider provider = getStorageProvider(storageId);
        if (provider == null || !provider.isActive()) {
            return null;
        }
        return provider.getStorage(project, storageId.getSegment());
    }

    @Override
    public boolean isDefaultEnable(StorageID storageId) {
        // Called for its side effect: it fills the default-enabled set, which is null until the
        // first load.
        getProviders();
        return defaultEnabledProviders.contains(storageId.getProviderId());
    }

    @Override
    public Collection<ITranslationStorageProvider> allStorageProviders() {
        return getProviders().values();
    }

    @Override
    public IProjectTranslationReader getTranslationReader(IProject project) {
        return readerCache.getReader(project);
    }

    private Map<String, ITranslationStorageProvider> getProviders() {
        if (providers == null) {
            synchronized (this) {
                if (providers == null) {
                    // LinkedHashMap keeps the registry order for allStorageProviders and
                    // getStorageIds.
                    Map<String, ITranslationStorageProvider> loaded = new LinkedHashMap<>();
                    Set<String> defaultEnabled = new HashSet<>();
                    IConfigurationElement[] elements = Platform.getExtensionRegistry()
                            .getConfigurationElementsFor("com.e1c.langtool", EXTENSION_POINT_ID); //$NON-NLS-1$
                    for (IConfigurationElement element : elements) {
                        // Other element kinds under the extension point are skipped.
                        if (!ELEMENT_STORAGE_PROVIDER.equals(element.getName())) {
                            continue;
                        }
                        try {
                            ITranslationStorageProvider provider =
                                    (ITranslationStorageProvider) element.createExecutableExtension(ATT_CLASS);
                            // putIfAbsent keeps the first provider for an ID; a later duplicate is
                            // dropped along with its defaultEnable flag. A missing attribute
                            // parses as false.
                            if (loaded.putIfAbsent(provider.getProviderId(), provider) == null
                                    && Boolean.parseBoolean(element.getAttribute(ATT_DEFAULT_ENABLE))) {
                                defaultEnabled.add(provider.getProviderId());
                            }
                        } catch (CoreException e) {
                            // A provider that fails to be created is logged and left out; the rest
                            // still load.
                            CorePlugin.logError(e);
                        }
                    }
                    // The set is published before the map: both fields are volatile, so a thread
                    // that sees the map non-null also sees the set, and the outer check can skip
                    // the lock.
                    defaultEnabledProviders = Set.copyOf(defaultEnabled);
                    providers = Collections.unmodifiableMap(loaded);
                }
            }
        }
        return providers;
    }
}
