package com.e1c.langtool.storage;

import com.e1c.langtool.ContextTranslationKey;
import com.e1c.langtool.TranslationKey;
import com.e1c.langtool.collector.FeatureValue;
import com.e1c.langtool.platform.TranslateLanguage;
import com.google.common.hash.HashFunction;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * Describes the interface of the translation storage provider. This interface describes the means
 * of storing translation descriptions of modules and data entities.
 */
public interface ITranslationStorageProvider
{
    /**
     * Gets the unique ID of this provider, which can be use for storing the storage settings.
     * @return The unique ID of provider.
     */
    String getProviderId();

    /**
     * The translation storages provider is configured in the workspace at startup, but it
     * may not be required in the project (for example, languages are not viewed, or
     * the project configuration does not require). And in this case, this project can be marked as
     * not being used.
     *
     * @return {@code true}, if the provider is active and ready to use, and {@code false} in
     * the otherwise.
     */
    boolean isActive();

    /**
     * Initialization of the translation storages provider for a specific project, if they
     * are used in the functionality.
     * @param project Project for which storages are initialized.
     * @param segmentIds Segment IDs are the identifiers of the storage that are used in the project.
     */
    void initialize(IProject project, List<String> segmentIds);

    /**
     * Use this method to get storages that contain in the project.
     * @see Storage
     * @param project Project for which storage segments are obtained.
     * @return List of segment IDs of the provider storages.
     */
    List<String> getStorageSegments(IProject project);

    /**
     * Allows user to get the description of the storage segment that will be stored in
     * the project settings.
     * @param project Project for which description should be obtained.
     * @param segment Segment of the storage.
     * @return Storage description, or {@code null} if the old description should not be changed.
     * @see getStorageSegments
     */
    String getStorageDescription(IProject project, String segment);

    /**
     * The method is used to obtain a specific storage.
     * @param project Project for which a storage should be obtained.
     * @param segment Segment of the storage.
     * @return The translation storage.
     * @see getStorageSegments
     */
    Storage getStorage(IProject project, String segment);

    /**
     * Translation storage interface.
     */
    interface Storage
    {
        /**
         * Type of storage context.
         */
        public enum Type
        {
            /**
             * Context type. For such stored translations,
             * the storage key is comment on Metadata.
             */
            CONTEXT,

            /** Общий тип. Данный для хранения описаний, которые не имеют сложного контекста. */
            COMMON
        }

        /**
         * Gets the identifier of the storage.
         * @return Non-{@code null} storage identifier.
         */
        StorageID getId();
        
        /**
         * Gets the segment of the storage. This can be a physical storage path or other identifier.
         * @return Non-{@code null} storage segment.
         * @apiNote You should choose the segment in such way that it does not depend on
         * the project nor machine. For example, if the path is stored in one storage, the path
         * to the storage should be specified relative to the project.
         */
        String getSegment();

        /**
         * Add translation change event listener to the storage.
         * @param listener Translation change event listener.
         */
        void addValueChangedListener(IStorageValueChangedListener listener);

        /**
         * Delete translation change event listener from the storage.
         * @param listener Translation change event listener.
         */
        void removeValueChangedListener(IStorageValueChangedListener listener);

        /**
         * Get translation from the storage by source feature value and language.
         * @param source source feature value (include key and comment).
         * @param language Language for which the value should be got.
         * @return Translation value or {@code null} if storage does not contains translation.
         */
        String getTranslation(FeatureValue source, TranslateLanguage language);

        /**
         * Set translation in the storage by source feature value.
         *
         * Either {@code saveFiles} or {@link Storage#endBatchUpdate} after this method; or
         * {@link Storage#beginBatchUpdate} and after {@link Storage#endBatchUpdate} with
         * {@code autoSave == true}.
         *
         * @param source source feature value (include key and comment).
         * @param language Language for which the translation should be set.
         * @param translation Translation value that needs to be set in the storage.
         * @param autoSave Batch update flag, see {@link #beginBatchUpdate()}.
         */
        void setTranslation(FeatureValue source, TranslateLanguage language, String translation,
            boolean autoSave);

        /**
         * Remove translation from the source feature value.
         *
         * Either {@code saveFiles} or {@link Storage#endBatchUpdate} after this method; or
         * {@link Storage#beginBatchUpdate} and after {@link Storage#endBatchUpdate} with
         * {@code autoSave == true}.
         *
         * @param source source feature value (include key and comment).
         * @param language Language for which the translation should be removed.
         * @param autoSave Batch update flag, see {@link #beginBatchUpdate()}.
         */
        void removeTranslation(FeatureValue source, TranslateLanguage language, boolean autoSave);

        /**
         * Move translation to a new feature object.
         *
         * Either {@code saveFiles} or {@link Storage#endBatchUpdate} after this method; or
         * {@link Storage#beginBatchUpdate} and after {@link Storage#endBatchUpdate} with
         * {@code autoSave == true}.
         *
         * @param fromSource Source feature value, translation of which will be changed to the target.
         * @param toSource Target feature value, to which translation will be moved.
         * @param language Language for which move translation.
         * @param autoSave Batch update flag, see {@link #beginBatchUpdate()}.
         */
        void moveTranslation(FeatureValue fromSource, FeatureValue toSource, TranslateLanguage language,
            boolean autoSave);

        /**
         * Gets the storage type.
         * @return The type of storage that was described above.
         */
        Type getType();

        /**
         * The {@link #setTranslation} and {@link #removeTranslation} methods can take a long time,
         * so it can be useful to execute twice and more in a pairs.
         *
         * The real execution of methods and optimization of the data structure of similar values
         * should occur after executing the {@link #endBatchUpdate}. It means that methods
         * {@link #getTranslation} can take a really long time and can be useful gather information
         * in a different way.
         */
        void beginBatchUpdate();

        /**
         * See {@link #beginBatchUpdate()}.
         */
        void endBatchUpdate();

        /**
         * Method for determine whether storage if read-only.
         *
         * @return By default interface determine all storages as {@code false} or not read-only.
         * This method can be overridden to avoid triggering of {@link UnsupportedOperationException}.
         */
        default boolean isReadOnly()
        {
            // Storages count as writable unless they override this. A storage that rejects writes
            // should return true here, so callers can check first instead of getting an
            // UnsupportedOperationException from the write methods.
            return false;
        }

    }

    /**
     * A field description store where the keys are the values of the fields. And the comment or URL
     * on the metdata object can be used as a context key value.
     * @see Storage.Type#COMMON
     */
    public interface DictionaryStorage extends Storage
    {
        /**
         * Every dictionary storage reports COMMON. A project translation reader accepts that type
         * even when no extra storage types are requested.
         */
        @Override
        default Storage.Type getType()
        {
            return Storage.Type.COMMON;
        }

        @Override
        default String getTranslation(FeatureValue source, TranslateLanguage language)
        {
            // Only the context key of the feature value is used for the lookup; its comment plays
            // no part. The source must not be null, since it is dereferenced here.
            return getTranslation(source.getContextKey(), language);
        }

        @Override
        default void setTranslation(FeatureValue source, TranslateLanguage language, String translation,
            boolean autoSave)
        {
            // The translation is written first, then the comment, and both calls get the same
            // autoSave flag. setComment does nothing by default, so a storage without comment
            // support stores only the translation. A null comment on the source reaches setComment
            // as null, which that method's contract treats as removal.
            setTranslation(source.getContextKey(), language, translation, autoSave);
            setComment(source.getContextKey(), language, source.getComment(), autoSave);
        }

        @Override
        default void removeTranslation(FeatureValue source, TranslateLanguage language, boolean autoSave)
        {
            // Removes the comment together with the translation for the same context key. Both
            // calls share the autoSave flag, so both follow the same immediate or batch saving.
            removeTranslation(source.getContextKey(), language, autoSave);
            removeComment(source.getContextKey(), language, autoSave);
        }

        @Override
        default void moveTranslation(FeatureValue fromSource, FeatureValue toSource,
            TranslateLanguage language, boolean autoSave)
        {
            // The comment follows the translation from the old context key to the new one. Unless
            // moveComment is overridden, only the translation moves.
            moveTranslation(fromSource.getContextKey(), toSource.getContextKey(), language, autoSave);
            moveComment(fromSource.getContextKey(), toSource.getContextKey(), language, autoSave);
        }

        /**
         * Get translation from the storage by translation key and language, taking into account
         * dependencies.
         * @param key Translation key (key and context).
         * @param language Language for which the value should be got.
         * @return Translation value or {@code null} if storage does not contains translation.
         */
        String getTranslation(TranslationKey key, TranslateLanguage language);

        /**
         * Makes the description and context in the store with the specified key to take this value
         * and feature object as dependencies in other storages.
         * @param key Translation key (key and context).
         * @param language Language for which the value should be got.
         * @param translation Translation value that needs to be set in the storage.
         * Use {@code null} for shortcut of removing.
         * @param autoSave This value is used for predefined batch update operations. If the batch
         * update mode is on, then this method can be used to stage generated files, set file
         * hashes, get updated values and work correctly with generation pause and it requires
         * {@link #endBatchUpdate()} to call.
         */
        void setTranslation(TranslationKey key, TranslateLanguage language, String translation,
            boolean autoSave);

        /**
         * Take files stored on storage state and relocates it inside the specified language
         * dependent on the storage rules.
         * @param language Language for which the files will be taken.
         * @param hashFunction Hash function that needs to be used to set hashes of the accepted files.
         * @return Map for files that in the current state of storage.
         */
        Map<IFile, byte[]> saveFiles(TranslateLanguage language, HashFunction hashFunction);

        /**
         * Removes translation.
         * @param key Translation key (key and context).
         * @param language Language for which the value should be got.
         * @param autoSave Same in {@link #setTranslation(TranslationKey, TranslateLanguage, String, boolean)}.
         */
        void removeTranslation(TranslationKey key, TranslateLanguage language,
            boolean autoSave);

        /**
         * Move translation from the new object in metadata to the existing.
         * @param fromKey Source feature value, translation of which will be changed to the target.
         * @param toKey Target feature value, to which translation will be moved.
         * @param language Language for which move translation.
         * @param autoSave Same in {@link #setTranslation(TranslationKey, TranslateLanguage, String, boolean)}.
         */
        void moveTranslation(TranslationKey fromKey, TranslationKey toKey, TranslateLanguage language,
            boolean autoSave);

        /**
         * Get comment from the storage by key and language.
         *
         * @param key Translation key (key and context).
         * @param language Language for which the value should be got.
         * @return Translation comment or {@code null} if storage does not support comments feature or
         * storage does not contains comment for this key and language.
         */
        default String getComment(TranslationKey key, TranslateLanguage language)
        {
            // Returning null by default covers two cases: the storage has no comment support, or
            // it has no comment for this key. Callers cannot tell these apart.
            return null;
        }

        /**
         * Makes the comment in the store with the specified key.
         *
         * @param key Translation key (key and context).
         * @param language Language for which the value should be got.
         * @param comment Comment value that needs to be set in the storage.
         * Use {@code null} for shortcut of removing.
         * @param autoSave Same in {@link #setTranslation(TranslationKey, TranslateLanguage, String, boolean)}.
         */
        default void setComment(TranslationKey key, TranslateLanguage language, String comment, boolean autoSave)
        {
            // do nothing by default
        }

        /**
         * Removes comment from the storage.
         *
         * @param key Translation key (key and context).
         * @param language Language for which the value should be get.
         * @param autoSave Same in {@link #setTranslation(TranslationKey, TranslateLanguage, String, boolean)}.
         */
        default void removeComment(TranslationKey key, TranslateLanguage language, boolean autoSave)
        {
            // do nothing by default
        }

        /**
         * Move comment from the new object in metadata to the existing.
         *
         * @param fromKey Source feature value, comment of which will be changed to the target.
         * @param toKey Target feature value, to which comment will be moved.
         * @param language Language for which move comment.
         * @param autoSave Same in {@link #setTranslation(TranslationKey, TranslateLanguage, String, boolean)}.
         */
        default void moveComment(TranslationKey fromKey, TranslationKey toKey, TranslateLanguage language,
            boolean autoSave)
        {
            // do nothing by default
        }

        /**
         * Checks whether the storage has a translation for the passed key and specified value.
         * @param value Translation value for which key will be searched.
         * @param language Target language storage.
         * @param foundKey This parameter is used both as input and output. If the {@code foundKey}
         * value not the same as the key found in the storage, then this method returns {@code false}.
         * Also if the context of the key stored in the storage is {@code null}, then it means that
         * this key will be written over the passed found key.
         * @return Whether the storage has a translation for the passed key and specified value.
         */
        boolean hasKeyForValue(String value, TranslateLanguage language, TranslationKey foundKey);
    }

    /**
     * The storage stores descriptions with additional context.
     * @see Storage.Type#CONTEXT
     */
    public interface ContextStorage extends Storage
    {
        /**
         * Every context storage reports CONTEXT. A project translation reader reads it only when
         * CONTEXT is among the requested storage types.
         */
        @Override
        default Storage.Type getType()
        {
            return Storage.Type.CONTEXT;
        }

        @Override
        default String getTranslation(FeatureValue source, TranslateLanguage language)
        {
            // Looks up by the context key of the feature value, as in DictionaryStorage, but
            // through the ContextTranslationKey overload, whose key carries the description,
            // context type and context.
            return getTranslation(source.getContextKey(), language);
        }

        @Override
        default void setTranslation(FeatureValue source, TranslateLanguage language, String translation,
            boolean autoSave)
        {
            // Same order as in DictionaryStorage: first the translation, then the comment, with
            // the same autoSave flag. Comment handling does nothing unless overridden, and a null
            // comment on the source clears a stored one.
            setTranslation(source.getContextKey(), language, translation, autoSave);
            setComment(source.getContextKey(), language, source.getComment(), autoSave);
        }

        @Override
        default void removeTranslation(FeatureValue source, TranslateLanguage language, boolean autoSave)
        {
            // The translation and the comment for the context key are removed together under the
            // same autoSave flag.
            removeTranslation(source.getContextKey(), language, autoSave);
            removeComment(source.getContextKey(), language, autoSave);
        }

        @Override
        default void moveTranslation(FeatureValue fromSource, FeatureValue toSource,
            TranslateLanguage language, boolean autoSave)
        {
            // The comment moves after the translation, between the same pair of context keys.
            // Without a moveComment override, only the translation moves.
            moveTranslation(fromSource.getContextKey(), toSource.getContextKey(), language, autoSave);
            moveComment(fromSource.getContextKey(), toSource.getContextKey(), language, autoSave);
        }

        /**
         * Get translation from the storage by context translation key and language.
         * @param key Context translation key (key, type and context).
         * @param language Language for which the value should be got.
         * @return Translation value or {@code null} if storage does not contains translation.
         */
        String getTranslation(ContextTranslationKey key, TranslateLanguage language);

        /**
         * Set the translation description with the specified unique key.
         * @param key Contextual translation key (unique description, context type and context
         * itself). It is assumed that the storage has a single relation from the context description
         * to the context type, otherwise the results on the output can be indeterminate, because
         * when filling out the relation from the description, then the reverse relation is registered
         * to replace the type of the first stored relation. And, accordingly, on output,
         * a context is obtained by a random type, which is stored in the reverse relation.
         * @param language Language for which the translation should be obtained.
         * @param translation Translation value that needs to be set in the storage.
         * Use {@code null} for shortcut of removing
         * @param autoSave This value is used for predefined batch update operations. If the batch
         * update mode is on, then this method can be used to stage generated files, set file
         * hashes, get updated values and work correctly with generation pause and it requires
         * {@link #endBatchUpdate()} to call.
         */
        void setTranslation(ContextTranslationKey key, TranslateLanguage language, String translation,
            boolean autoSave);

        /**
         * Removes translation.
         * @param key Contextual translation key (unique description, context type and context
         * itself).
         * @param language Language for which the value should be get.
         * @param autoSave Same in {@link #setTranslation(ContextTranslationKey, TranslateLanguage, String, boolean)}.
         */
        void removeTranslation(ContextTranslationKey key, TranslateLanguage language,
            boolean autoSave);

        /**
         * Take files stored in storage state and relocates it inside the specified language,
         * dependent on the storage rules.
         * @param contextKeys the storage context keys. Not {@code null}.
         * @param language Language for which the files will be taken.
         * @param hashFunction Hash function that needs to be used to set hashes of the accepted files.
         * @return Map for files that in the current state of storage.
         */
        Map<IFile, byte[]> saveFiles(Collection<ContextTranslationKey> contextKeys,
            TranslateLanguage language, HashFunction hashFunction);

        /**
         * Move translation from the new object in metadata to the existing.
         * @param fromKey Source contextual translation key (unique description, context type and
         * context), translation of which will be changed to the target.
         * @param toKey Target contextual translation key (unique description, context type and
         * context), to which translation will be moved.
         * @param language Language for which move translation.
         * @param autoSave Same in {@link #setTranslation(ContextTranslationKey, TranslateLanguage, String, boolean)}.
         */
        void moveTranslation(ContextTranslationKey fromKey, ContextTranslationKey toKey,
            TranslateLanguage language, boolean autoSave);

        /**
         * Get comment from the storage by contextual translation key and language.
         *
         * @param key Context translation key (key, type and context).
         * @param language Language for which the value should be got.
         * @return Translation comment or {@code null} if storage does not support comments feature or
         * storage does not contains comment for this key and language.
         */
        default String getComment(ContextTranslationKey key, TranslateLanguage language)
        {
            // As in DictionaryStorage, null means either no comment support or no comment for this
            // key.
            return null;
        }

        /**
         * Makes the comment in the store with the specified key.
         *
         * @param key Context translation key (key, type and context).
         * @param language Language for which the value should be got.
         * @param comment Comment value that needs to be set in the storage.
         * Use {@code null} for shortcut of removing.
         * @param autoSave Same in {@link #setTranslation(ContextTranslationKey, TranslateLanguage, String, boolean)}.
         */
        default void setComment(ContextTranslationKey key, TranslateLanguage language, String comment, boolean autoSave)
        {
            // do nothing by default
        }

        /**
         * Removes comment from the storage.
         *
         * @param key Context translation key (key, type and context).
         * @param language Language for which the value should be get.
         * @param autoSave Same in {@link #setTranslation(ContextTranslationKey, TranslateLanguage, String, boolean)}.
         */
        default void removeComment(ContextTranslationKey key, TranslateLanguage language, boolean autoSave)
        {
            // do nothing by default
        }

        /**
         * Move comment from the new object in metadata to the existing.
         *
         * @param fromKey Source contextual translation key (unique description, context type and
         * context), comment of which will be changed to the target.
         * @param toKey Target contextual translation key (unique description, context type and
         * context), to which comment will be moved.
         * @param language Language for which move comment.
         * @param autoSave Same in {@link #setTranslation(ContextTranslationKey, TranslateLanguage, String, boolean)}.
         */
        default void moveComment(ContextTranslationKey fromKey, ContextTranslationKey toKey, TranslateLanguage language,
            boolean autoSave)
        {
            // do nothing by default
        }

        /**
         * Checks whether the storage has a translation for the passed key and specified value.
         * @param value Translation value for which key will be searched.
         * @param language Target language storage.
         * @param foundKey This parameter is used both as input and output. If the {@code foundKey}
         * value not the same as the key found in the storage, then this method returns {@code false}.
         * Also if the context of the key stored in the storage is {@code null}, then it means that
         * this key will be written over the passed found key.
         * @return Whether the storage has a translation for the passed key and specified value.
         */
        boolean hasKeyForValue(String value, TranslateLanguage language, ContextTranslationKey foundKey);
    }
}
