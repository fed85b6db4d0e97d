package com.e1c.langtool.storage;

import com.e1c.langtool.TranslationKey;
import com.e1c.langtool.platform.TranslateLanguage;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Gives access to the languages storages aggregated data with the consideration of the translation
 * settings and the priorities of the storages.
 */
public interface IProjectTranslationReader
{
    /**
     * Trying get stored translation with consideration of the project storage settings.
     *
     * @param key Translation key, cannot be {@code null}
     * @param language Target language, cannot be {@code null}
     * @param storageTypes Additional types of storage that can be used. If some of these types
     * missing in the project settings the method returns {@code null}. If there's no any types in
     * attribute or value is {@code null}, then it assumes that only Common
     * ({@link ITranslationStorageProvider.Storage.Type#COMMON}) storages are allowed for reading.
     *
     * @return Stored translation value or {@code null} if translation not exists
     */
    @Nullable
    String getStoredTranslation(@NonNull TranslationKey key, @NonNull TranslateLanguage language,
        ITranslationStorageProvider.Storage.Type... storageTypes);

    /**
     * Add value changed listener to all storages in the project.
     *
     * @param listener Value changed listener, cannot be {@code null}
     */
    void addValueChangedListener(@NonNull IStorageValueChangedListener listener);

    /**
     * Remove value changed listener from all storages in the project.
     *
     * @param listener Value changed listener, cannot be {@code null}
     */
    void removeValueChangedListener(@NonNull IStorageValueChangedListener listener);
}
