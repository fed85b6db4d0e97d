/*
 * Keeps one ProjectStorageSettings per project in a concurrent map. Each entry is built on first
 * request from the project's settings file, or when there is none, from values in the project
 * preference node plus storages contributed by providers and configurators. Save methods change
 * the cached object and write it to the file. Evictions happen only in the workspace listener:
 * closing or deleting a project, or adding, removing or changing the settings file, removes the
 * entry and notifies settings listeners, so the next request rebuilds it. activate must be called
 * to register that listener.
 */
package com.e1c.langtool.internal.storage;

import com.e1c.langtool.common.StringUtils;
import com.e1c.langtool.internal.CorePlugin;
import com.e1c.langtool.storage.IProjectStorageSettingsConfigurator;
import com.e1c.langtool.storage.IStorageSettingsChangeListener;
import com.e1c.langtool.storage.IStorageSettingsManager;
import com.e1c.langtool.storage.ITranslationStorageManager;
import com.e1c.langtool.storage.ITranslationStorageProvider;
import com.e1c.langtool.storage.ITranslationStorageProvider.Storage;
import com.e1c.langtool.storage.StorageID;
import com.e1c.langtool.storage.model.ProjectStorageSettings;
import com.e1c.langtool.storage.model.ResourceStorageSettings;
import com.e1c.langtool.storage.model.StorageSettings;
import com.e1c.langtool.storage.model.StorageSettingsUtils;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ICoreRunnable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.osgi.service.prefs.Preferences;

/**
 * Class to prepare and manage storage settings for a project.
 * 
 */
@Singleton
public class StorageSettingsManager implements IStorageSettingsManager {

    /**
     * Extension point id read in loadConfigurators; only its settingsConfigurator elements are
     * used, and their class attribute is instantiated.
     */
    private static final String EXTENSION_POINT_ID =
            "translationStorageProvider";
    private static final String ELEMENT_SETTINGS_CONFIGURATOR = "settingsConfigurator";
    private static final String ATT_CLASS = "class";
    /**
     * Old storage node id in eclipse preference store.
     */
    private static final String STORE_NODE_ID = "storage";
    /**
     * Preference key whose value is a list of storage ids separated by ';', read when settings are
     * first created.
     */
    private static final String STORAGE_ORDER_KEY = "order"; //$NON-NLS-1$
    /**
     * Preference key holding a single default editing storage id.
     */
    private static final String STORAGE_DEFAULT_EDITING_KEY = "defaulEditing"; //$NON-NLS-1$
    /**
     * Project-relative path of the settings file; the workspace listener looks for deltas at this
     * path under each cached project.
     */
    private static final IPath SETTINGS_PATH = new Path(".settings/translation_storages.yml"); //$NON-NLS-1$


    /**
     * Provides the storage providers and the default-enabled flag for each contributed storage id.
     */
    @Inject
    private ITranslationStorageManager storageManager;

    /**
     * Entries are removed only by ProjectChangeListener.
     */
    private final Map<IProject, ProjectStorageSettings> settings = new ConcurrentHashMap<>();
    private final IResourceChangeListener projectChangeListener = new ProjectChangeListener();
    private final ListenerList<IStorageSettingsChangeListener> changeListeners =
            new ListenerList<>();
    /**
     * Loaded once on first use with double-checked locking; volatile so other threads see the
     * finished collection.
     */
    private volatile Collection<IProjectStorageSettingsConfigurator> configurators;
    /**
     * The projects whose settings this thread is getting.
     */
    private final ThreadLocal<Set<IProject>> creating = ThreadLocal.withInitial(HashSet::new);

    /**
     * Creates new StorageSettingsManager.
     */
    public StorageSettingsManager() {
    }

    /**
     * Activates StorageSettingsManager
     */
    public void activate() {
        // The single-argument form listens for PRE_CLOSE, PRE_DELETE and POST_CHANGE, the three
        // event types ProjectChangeListener handles.
        ResourcesPlugin.getWorkspace().addResourceChangeListener(projectChangeListener);
    }

    /**
     * Deactivates StorageSettingsManager.
     */
    public void deactivate() {
        // getWorkspace throws IllegalStateException once the workspace is closed; it is ignored so
        // deactivate always completes.
        try {
            ResourcesPlugin.getWorkspace().removeResourceChangeListener(projectChangeListener);
        } catch (IllegalStateException ex) {
        }
    }

    /**
     * Never returns null: a re-entrant call, or an inaccessible project without a settings file,
     * gets a fresh empty ProjectStorageSettings that is not cached.
     */
    @Override
    public ProjectStorageSettings getSettingsOrDefault(IProject project) {
        // Providers asked about the project while its settings are being made get empty settings:
        // the map cannot be updated again from inside computeIfAbsent.
        if (!creating.get().add(project)) {
            return new ProjectStorageSettings();
        }
        // Set inside the mapping function, so validation is started only after computeIfAbsent has
        // returned and the file was read on this call.
        AtomicBoolean needStartValidate = new AtomicBoolean();
        try {
            ProjectStorageSettings projectStorageSettings = settings.computeIfAbsent(project, p -> {
                ProjectStorageSettings storageSettings = null;
                IFile file = project.getFile(SETTINGS_PATH);
                if (file.isAccessible()) {
                    storageSettings = StorageSettingsUtils.loadStorageSettings(file);
                    needStartValidate.set(true);
                }
                // Returning null makes computeIfAbsent store nothing, so a later call tries again
                // once the project opens.
                if (storageSettings == null && !p.isAccessible()) {
                    return storageSettings;
                }
                // A missing file, or a load that returns null, leads to freshly built settings.
                if (storageSettings == null) {
                    storageSettings = createAndConfigureNewSettings(p);
                } else {
                    // As for new settings, default-enabled contributed storages join the read
                    // list only when the file's read list is empty.
                    addContributedSettings(p, storageSettings, !storageSettings.getRead().isEmpty());
                }
                return storageSettings;
            });
            if (projectStorageSettings == null) {
                projectStorageSettings = new ProjectStorageSettings();
            }
            return projectStorageSettings;
        } finally {
            // Cleared even when loading throws, or later calls for this project on this thread
            // would always get empty settings.
            creating.get().remove(project);
            // Runs whenever the file was accessible on a cache miss, even if loading it returned
            // null.
            if (needStartValidate.get()) {
                IFile file = project.getFile(SETTINGS_PATH);
                startValidation(file);
            }
        }
    }

    @Override
    public void saveSettings(IProject project, ProjectStorageSettings settings,
            IProgressMonitor monitor) {
        // The cached settings are not replaced here; the entry is refreshed only when the
        // workspace listener sees the file change.
        IFile file = project.getFile(SETTINGS_PATH);
        StorageSettingsUtils.saveStorageSettings(settings, file, monitor);
    }

    @Override
    public List<StorageID> getReadStorageIds(IProject project) {
        ProjectStorageSettings projectStorageSetting = getSettingsOrDefault(project);
        return projectStorageSetting.getReadStorageIds();
    }

    /**
     * The read list becomes the given ids in order. Entries are added to the storages map only for
     * ids that are not the edit storage, not resource storages, and not already present.
     */
    @Override
    public void saveReadSettings(IProject project, List<StorageSettings> settings) {
        ProjectStorageSettings projectSettings = getSettingsOrDefault(project);
        List<StorageID> ids = Lists.newArrayList();
        StorageID editing = projectSettings.getEdit().getStorageId();
        for (StorageSettings setting : settings) {
            ids.add(setting.getStorageId());
            if (editing.equals(setting.getStorageId())) {
                continue;
            }
            if (setting instanceof ResourceStorageSettings) {
                continue;
            }
            // An existing entry wins, so a changed presentation for an id already in the map is
            // not written.
            if (projectSettings.getStorages().containsKey(setting.getStorageId().toString())) {
                continue;
            }
            projectSettings.getStorages().put(setting.getStorageId().toString(), setting);
        }
        projectSettings.getRead().clear();
        projectSettings.getRead().addAll(ids);
        saveSettings(project, projectSettings, new NullProgressMonitor());
    }

    /**
     * Old read storages settings, stored in eclipse project store.
     * 
     * @param project
     * @return don't return null
     */
    private List<StorageID> getOldSettingsOfStorageIds(IProject project) {
        // Ids that fail to parse are logged and skipped, so an order value with two ';'-separated
        // entries, one of them unparsable, yields one id.
        List<StorageID> ids = new ArrayList<StorageID>();
        IScopeContext projectScope = new ProjectScope(project);
        IEclipsePreferences projectNode = projectScope.getNode("com.e1c.langtool"); //$NON-NLS-1$
        if (projectNode != null) {
            Preferences storageNode = projectNode.node(STORE_NODE_ID);
            if (storageNode != null) {
                String orderString = storageNode.get(STORAGE_ORDER_KEY, ""); //$NON-NLS-1$
                if (StringUtils.isNotEmpty(orderString)) {
                    String[] strings = orderString.split(";"); //$NON-NLS-1$
                    for (String fullId : strings) {
                        try {
                            ids.add(StorageID.create(fullId));
                        } catch (Exception e) {
                            CorePlugin.logError(e);
                        }
                    }
                    return ids;
                }
            }
        }
        return ids;
    }

    @Override
    public void saveReadStorageIds(IProject project, List<StorageID> ids) {
        // Only the read list is replaced; the storages map is left as it is.
        ProjectStorageSettings projectSettings = getSettingsOrDefault(project);
        projectSettings.getRead().clear();
        projectSettings.getRead().addAll(ids);
        saveSettings(project, projectSettings, new NullProgressMonitor());
    }

    /**
     * Returns null when the key is absent, empty, or cannot be parsed.
     */
    private StorageID getOldSettingsDefaultEditingStorageId(IProject project) {
        IScopeContext projectScope = new ProjectScope(project);
        IEclipsePreferences projectNode = projectScope.getNode("com.e1c.langtool"); //$NON-NLS-1$
        if (projectNode != null) {
            Preferences storageNode = projectNode.node(STORE_NODE_ID);
            if (storageNode != null) {
                String defaultEditingString = storageNode.get(STORAGE_DEFAULT_EDITING_KEY, ""); //$NON-NLS-1$
                if (StringUtils.isNotEmpty(defaultEditingString)) {
                    try {
                        return StorageID.create(defaultEditingString);
                    } catch (Exception e) {
                        CorePlugin.logError(e);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public boolean isStorageAvailable(IProject project, StorageID storageId) {
        // Loads the project settings on first use, so even this check can trigger loading and
        // validation.
        List<StorageID> availableStorageIds = getReadStorageIds(project);
        return availableStorageIds.contains(storageId);
    }

    @Override
    public void saveDefaultEditingStorageId(IProject project, StorageID id) {
        // When the id differs, the edit rules are cleared and the edit storages are reduced to
        // this one id; when it is the same, nothing is written.
        ProjectStorageSettings projectSettings = getSettingsOrDefault(project);
        if (!projectSettings.getEdit().getStorageId().equals(id)) {
            projectSettings.getEdit().getRules().clear();
            projectSettings.getEdit().getStorages().clear();
            projectSettings.getEdit().getStorages().add(id);
            saveSettings(project, projectSettings, new NullProgressMonitor());
        }
    }

    @Override
    public void addChangeListener(IStorageSettingsChangeListener listener) {
        changeListeners.add(listener);
    }

    @Override
    public void removeChangeListener(IStorageSettingsChangeListener listener) {
        changeListeners.remove(listener);
    }

    /**
     * Each listener runs through SafeRunner, so one failing listener does not stop the others; a
     * null project notifies nobody.
     */
    protected void fireSettingsChanged(IProject project, boolean projectClosed) {
        if (project == null) {
            return;
        }
        for (IStorageSettingsChangeListener l : changeListeners) {
            try {
                SafeRunner.run(() -> l.settingsChanged(project, projectClosed));
            } catch (Throwable e) {
                CorePlugin.logError(e);
            }

        }
    }

    /**
     * Preference values are migrated first, so hasAvailable reflects them. Contributed storages
     * come next, and configurators run last and may change the result.
     */
    private ProjectStorageSettings createAndConfigureNewSettings(IProject project) {
        ProjectStorageSettings storageSettings = new ProjectStorageSettings();
        migrateOldSettings(project, storageSettings);

        boolean hasAvailable = !storageSettings.getRead().isEmpty();

        addContributedSettings(project, storageSettings, hasAvailable);
        for (IProjectStorageSettingsConfigurator configurator : getConfigurators()) {
            if (configurator.canConfigure(project)) {
                configurator.configureNewSettings(project, storageSettings);
            }
        }

        return storageSettings;
    }

    /**
     * Edit, dictionary and context providers are skipped. Every other provider's segments each
     * become a contributed entry. Default-enabled ids are appended to the read list only when the
     * third argument is false.
     */
    private void addContributedSettings(IProject project, ProjectStorageSettings storageSettings,
            boolean addDefaultEnabledToRead) {
        for (ITranslationStorageProvider provider : storageManager.allStorageProviders()) {
            String providerId = provider.getProviderId();
            if ("edit".equals(providerId) || "dictionary".equals(providerId) //$NON-NLS-1$ //$NON-NLS-2$
                    || "context".equals(providerId)) { //$NON-NLS-1$
                // TODO: need fix constant
                continue;
            }

            List<String> segments = provider.getStorageSegments(project);
            for (String segment : segments) {
                StorageID id = new StorageID(providerId, segment);
                StorageSettings settings = new StorageSettings();
                settings.setId(id.toString());
                settings.setPresentation(provider.getStorageDescription(project, id.getSegment()));
                Storage storage = provider.getStorage(project, id.getSegment());
                // With no storage, the read-only flag keeps its default value.
                if (storage != null) {
                    settings.setReadOnly(storage.isReadOnly());
                }

                if (!addDefaultEnabledToRead && storageManager.isDefaultEnable(id)) {
                    storageSettings.getRead().add(id);
                }

                storageSettings.addContributed(settings);
            }
        }
    }

    /**
     * Миграция со старых версий.
     * 
     * @param project
     *            может быть закрыт!
     * @param storageSettings
     *            не нулевой
     */
    private void migrateOldSettings(IProject project, ProjectStorageSettings storageSettings) {
        // старое хранилище редактирования по умолчанию
        StorageID editingId = getOldSettingsDefaultEditingStorageId(project);
        // The preference-defined default editing storage becomes the edit storage.
        if (editingId != null) {
            storageSettings.getEdit().getStorages().add(editingId);
        }

        // старый порядок
        for (StorageID id : getOldSettingsOfStorageIds(project)) {
            // Each id keeps its preference order in the read list and gets a storage entry;
            // without a provider the entry carries only the id.
            storageSettings.getRead().add(id);

            StorageSettings setting = new StorageSettings();
            setting.setId(id.toString());

            ITranslationStorageProvider provider = this.storageManager.getStorageProvider(id);
            if (provider != null) {
                setting.setPresentation(provider.getStorageDescription(project, id.getSegment()));
                Storage storage = provider.getStorage(project, id.getSegment());
                if (storage != null) {
                    setting.setReadOnly(storage.isReadOnly());
                }
            }
            storageSettings.addStorages(setting);
        }
    }

    /**
     * The scheduling rule on the file keeps the job from running at the same time as other jobs
     * that hold a rule covering that file.
     */
    private void startValidation(IFile file) {
        Job validationJob = Job.create(Messages.StorageSettingsManager_validation_job_name,
                (ICoreRunnable)monitor -> StorageSettingsUtils.validateStorageSettings(file, monitor));
        validationJob.setRule(file);
        validationJob.schedule();
    }

    /**
     * The lock is on the class, and a second check inside it stops two threads from loading the
     * configurators twice.
     */
    private Collection<IProjectStorageSettingsConfigurator> getConfigurators() {
        if (configurators == null) {
            synchronized (StorageSettingsManager.class) {
                if (configurators == null) {
                    configurators = loadConfigurators();
                } else {
                    return configurators;
                }
            }
        }
        return configurators;
    }

    /**
     * Elements whose class cannot be created are logged and skipped; the result is an unmodifiable
     * copy.
     */
    private Collection<IProjectStorageSettingsConfigurator> loadConfigurators() {
        List<IProjectStorageSettingsConfigurator> result = new ArrayList<>();
        final IConfigurationElement[] configElements =
                Platform.getExtensionRegistry()
                        .getConfigurationElementsFor("com.e1c.langtool", EXTENSION_POINT_ID); //$NON-NLS-1$
        for (int i = 0; i < configElements.length; i++) {
            final IConfigurationElement element = configElements[i];

            if (!ELEMENT_SETTINGS_CONFIGURATOR.equals(element.getName())) {
                continue;
            }
            try {
                IProjectStorageSettingsConfigurator configurator =
                        (IProjectStorageSettingsConfigurator)element
                                .createExecutableExtension(ATT_CLASS);
                result.add(configurator);
            } catch (CoreException e) {
                CorePlugin.logError(e);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Listener to close and deletion of projects to reset settings
     */
    private class ProjectChangeListener implements IResourceChangeListener {

        /**
         * Creates ProjectChangeListener.
         */
        ProjectChangeListener() {
        }

        /**
         * Before a cached project closes or is deleted, its entry is removed and listeners get
         * projectClosed true. After a change, each cached project whose settings file was added,
         * removed or had its content changed is evicted and listeners get projectClosed false.
         */
        @Override
        public void resourceChanged(IResourceChangeEvent event) {
            IResource res = event.getResource();
            if ((event.getType() == IResourceChangeEvent.PRE_CLOSE
                    || event.getType() == IResourceChangeEvent.PRE_DELETE)
                    && res instanceof IProject) {
                ProjectStorageSettings removed = settings.remove(res);
                if (removed != null) {
                    fireSettingsChanged((IProject)res, true);
                }
            } else if (event.getType() == IResourceChangeEvent.POST_CHANGE) {
                IResourceDelta delta = event.getDelta();
                // A delta that is neither changed, added nor removed carries nothing to check.
                if (delta == null || (delta.getKind() != IResourceDelta.CHANGED
                        && delta.getKind() != IResourceDelta.ADDED
                        && delta.getKind() != IResourceDelta.REMOVED)) {
                    return;
                }
                Iterator<Map.Entry<IProject, ProjectStorageSettings>> iterator =
                        settings.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<IProject, ProjectStorageSettings> entry = iterator.next();
                    IProject project = entry.getKey();
                    IPath path = project.getFullPath().append(SETTINGS_PATH);
                    // The path is workspace-relative, built from the project's full path plus the
                    // settings file path, matching the root delta.
                    IResourceDelta changed = delta.findMember(path);
                    if (changed != null
                            && (changed.getKind() == IResourceDelta.CHANGED
                                    && (changed.getFlags() & IResourceDelta.CONTENT) != 0
                                    || changed.getKind() == IResourceDelta.ADDED
                                    || changed.getKind() == IResourceDelta.REMOVED)) {
                        iterator.remove();
                        fireSettingsChanged(project, false);
                    }
                }
            }
        }
    }
}
