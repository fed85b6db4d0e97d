package com.e1c.langtool.storage;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The main interface of the translation storage manager. Provides methods for working with
 * translation description storages.
 */
public interface ITranslationStorageManager
{
    /**
     * Getting list of storage IDs for the specified project.
     * @param project The project to which the translation project storage has been bound.
     * @return The list of storage identifiers, which can be received from
     * {@link #getStorage(IProject, StorageID)}}.
     */
    @NonNull
    List<StorageID> getStorageIds(@NonNull IProject project);

    /**
     * Gets the tanslations storage provider for specified provider ID.
     * @param providerId The identifier of the provider.
     * @return The translations storage provider, or {@code null} if a translations storage provider
     * with this ID does not exist.
     */
    @Nullable
    ITranslationStorageProvider getStorageProvider(@NonNull String providerId);

    /**
     * Gets the tanslations storage provider for specified provider ID.
     * @param storageId Identifier of the storage provider.
     * @return The translations storage provider, or {@code null} if a translations storage provider
     * with this ID does not exist.
     */
    @Nullable
    ITranslationStorageProvider getStorageProvider(@NonNull StorageID storageId);

    /**
     * Getting the translation storage.
     * @param project Project for getting the translation storage.
     * @param storageId Identifier of the storage that the method returns
     * @return Translation storage or {@code null} if translation storage with the specified
     * identifier is not configured in the project
     */
    ITranslationStorageProvider.@Nullable Storage getStorage(@NonNull IProject project, @NonNull StorageID storageId);

    /**
     * Checking if the storage must be used by default.
     * @param storageId Identifier of the storage that the method returns
     * @return True, if the storage is enabled, and it should be used if other storages
     * are not configured in the project.
     */
    boolean isDefaultEnable(@NonNull StorageID storageId);

    /**
     * Getting all the providers of the translated descriptions storages.
     * @return Collection of suppliers.
     */
    @NonNull
    Collection<ITranslationStorageProvider> allStorageProviders();

    /**
     * Getting an interface for reading data from project storages. The aggregated data is
     * considered taking into account the priorities and settings in the project, purchased
     * by the interface, because the interface just provides simple access to the received data with
     * all the settings accounted for.
     * @param project Project the translation of which is read.
     * @return Interface for reading the translation related to this project.
     */
    @NonNull
    IProjectTranslationReader getTranslationReader(@NonNull IProject project);
}
