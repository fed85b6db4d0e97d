package com.e1c.langtool.storage;

import com._1c.g5.wiring.IManagedService;
import com.e1c.langtool.storage.model.ProjectStorageSettings;
import com.e1c.langtool.storage.model.StorageSettings;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A service designed to operate project settings, which storages settings. 
 * The service allows you to get settings, edit and control the storage of settings. 
 * It provides the function of listening to changes in the storage settings of the project.
 * 
 * <br/>Derived from {@link IManagedService}.
 * 
 */
public interface IStorageSettingsManager extends IManagedService
{
    /**
     * Get {@link ProjectStorageSettings} for the project, which contains the current settings of the 
     * project storages. The list of perceived storages is determined by {@link #getReadStorageIds}. 
     * The first element of this list is the editing storage. 
     * If the settings was not configured in the project, the method returns default settings. 
     * If there are no dictionary storages in the project, it will add new dictionary storage.
     * 
     *
     * @param project Project whose storage settings will be retrieved. Cannot be {@code null}
     * @return Existing or default project storage settings. Never returns {@code null}
     */
    ProjectStorageSettings getSettingsOrDefault(IProject project);

    /**
     * Save {@link ProjectStorageSettings project storage settings}. If some settings have changed, 
     * the corresponding event will be sent.
     * 
     * @param project Project, in which settings will be modified.
     * @param settings The settings to be saved. Cannot be {@code null}.
     * @param monitor The progress monitor to use for reporting. Cannot be {@code null}.
     */
    void saveSettings(IProject project, ProjectStorageSettings settings, IProgressMonitor monitor);

    /**
     * Get identifiers of activated storages in the project.
     *
     * @param project project, in which settings will be obtained. Cannot be {@code null}.
     * @return List of identifiers of activated storages. Activated storages are read-only 
     * (except for storage that the first in the list. See {@link #saveReadStorageIds}). Any storage 
     * activated in the settings can be deleted, so if the storage was not found with the 
     * {@link ITranslationStorageManager#getStorage} method, then check whether the storage 
     * type {@link StorageSettings} has been removed from the settings. If you delete a type in 
     * the settings, the storage from {@link ITranslationStorageManager} will continue to be stored 
     * in the project until the list contains an identifier of this storage
     */
    List<StorageID> getReadStorageIds(IProject project);

    /**
     * Save storage settings for saving. Recommend saving to the beginning of the list storage
     * settings, otherwise its settings will be saved as new and the old ones will be deleted.
     * 
     * @param project Project, in which settings will be modified. Cannot be {@code null}.
     * @param settings An ordered list of storage types for .Some storage will not be activated, if 
     * storage settings are missing in the list in the project.
     */
    void saveReadSettings(IProject project, List<StorageSettings> settings);

    /**
     * Save the list of storage identifiers that are used only for reading. Storages with
     * identifiers from this list will be read-only. Also the first component of the list must be
     * {@link ProjectStorageSettings#defaultEditingStorageId}.
     * 
     * @param project Project, in which settings will be modified. Cannot be {@code null}.
     * @param storageIds An ordered list of identifiers.
     */
    void saveReadStorageIds(IProject project, List<StorageID> storageIds);

    /**
     * Assign default storage for editing.
     * <p>
     * This method allows setting an arbitrary storage as default storage for editing from the list 
     * of all available storages. Thus, you can change the storage for editing within the same type.
     * If the storage is read-only, it will be available for editing once this method is called.
     * 
     * @param project Project, in which setting will be modified. Cannot be {@code null}.
     * @param storageId Identifier of the storage, which will be assigned to default for editing.
     * Cannot be {@code null}
     */
    void saveDefaultEditingStorageId(IProject project, StorageID storageId);

    /**
     * This method determines which storages are available for the project.
     * These include both: the saved settings and only one default (automatically added) setting, 
     * which is currently in use, along with the added storage, if any.
     *
     * @param project project for storages configured
     * @param storageId Identifier of the storage, which must be checked whether it is available in 
     * the project.
     * @return {@code true} if this storage is available for the project storages.
     */
    boolean isStorageAvailable(IProject project, StorageID storageId);

    /**
     * Add storage settings change listener.
     *
     * @param listener Storage settings change listener to add, not {@code null}
     */
    void addChangeListener(IStorageSettingsChangeListener listener);

    /**
     * Remove storage settings change listener.
     *
     * @param listener Storage settings change listener to remove, not {@code null}
     */
    void removeChangeListener(IStorageSettingsChangeListener listener);
}
