/*
 * Stores translations and comments for one dictionary storage in a per-language file that lives in
 * the language project the translating project manager returns for the owning project. Every keyed
 * operation first checks that the settings can store the key's feature, then resolves the file,
 * then gets its DictionaryData through the inherited fileMediator. If any step fails, reads return
 * an empty string and writes do nothing. Each write fires a post-change event and, when autoSave
 * is set, asks the mediator to save on demand. The FeatureValue overloads delegate to the key
 * overloads through the value's context key.
 */
package com.e1c.langtool.internal.storage;

import com.e1c.langtool.TranslationKey;
import com.e1c.langtool.collector.FeatureValue;
import com.e1c.langtool.common.StringUtils;
import com.e1c.langtool.platform.ITranslatingProjectManager;
import com.e1c.langtool.platform.TranslateLanguage;
import com.e1c.langtool.storage.AbstractFileStorage;
import com.e1c.langtool.storage.IFileEditor;
import com.e1c.langtool.storage.IStorageSettingsManager;
import com.e1c.langtool.storage.ITranslationFileEditorFactory;
import com.e1c.langtool.storage.ITranslationStorageManager;
import com.e1c.langtool.storage.ITranslationStorageProvider;
import com.e1c.langtool.storage.ModelValueAlreadyInUseException;
import com.e1c.langtool.storage.StorageID;
import com.e1c.langtool.storage.StorageValueChangeEvent;
import com.e1c.langtool.storage.TranslationStorageUtils;
import com.e1c.langtool.storage.dictionary.DictionaryData;
import com.e1c.langtool.storage.dictionary.DictionaryFormatFactory;
import com.e1c.langtool.storage.model.DictionaryStorageSettings;
import com.e1c.langtool.storage.model.StorageSettings;
import com.e1c.langtool.storage.model.StorageSettingsUtils;
import com.google.common.hash.HashFunction;
import com.google.inject.Provider;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * The only storage state is the typed settings and the services; file contents are reached through
 * fileMediator on each call, never cached here.
 */
public class DictionaryFileStorage extends AbstractFileStorage
        implements ITranslationStorageProvider.DictionaryStorage {
    
    
    // Services
    
    private final ITranslatingProjectManager translatingProjectManager;
    private final IStorageSettingsManager storageSettingsManager;
    private final ITranslationStorageManager translationStorageManager;
    
    // Data
    
    private final DictionaryStorageSettings settings;
    
    public DictionaryFileStorage(IProject project, StorageID id, DictionaryStorageSettings settings,
            ITranslatingProjectManager translatingProjectManager, IStorageSettingsManager storageSettingsManager,
            ITranslationStorageManager translationStorageManager) {
        // The superclass gets the same settings object; the typed copy kept below is what getFile
        // and the feature checks read.
        super(project, id, settings);
        this.settings = settings;
        this.translatingProjectManager = translatingProjectManager;
        this.storageSettingsManager = storageSettingsManager;
        this.translationStorageManager = translationStorageManager;
    }

    @Override
    public String getTranslation(FeatureValue source, TranslateLanguage language) {
        return getTranslation(source.getContextKey(), language);
    }

    @Override
    public void setTranslation(FeatureValue source, TranslateLanguage language, String translation, boolean autoSave) {
        // The translation is written first, carrying over the stored comment. setComment then
        // replaces that comment with the source's own. Listeners get two events, and with autoSave
        // there are two save requests.
        setTranslation(source.getContextKey(), language, translation, autoSave);
        setComment(source.getContextKey(), language, source.getComment(), autoSave);
    }

    @Override
    public void removeTranslation(FeatureValue source, TranslateLanguage language, boolean autoSave) {
        // The translation is removed before the comment, so removeComment rewrites the entry with
        // whatever translation the removal left.
        removeTranslation(source.getContextKey(), language, autoSave);
        removeComment(source.getContextKey(), language, autoSave);
    }

    @Override
    public void moveTranslation(FeatureValue fromSource, FeatureValue toSource, TranslateLanguage language, boolean autoSave) {
        // moveTranslation already carries the comment to toKey. moveComment then runs on the keys
        // as that first call left them.
        moveTranslation(fromSource.getContextKey(), toSource.getContextKey(), language, autoSave);
        moveComment(fromSource.getContextKey(), toSource.getContextKey(), language, autoSave);
    }
    
    @Override
    public Type getType() {
        // This is the type DictionaryStorageTranslationProvider asks for, so these storages answer
        // its lookups.
        return Type.COMMON;
    }

    @Override
    public String getTranslation(TranslationKey key, TranslateLanguage language) {
        // Callers never get null: every early exit and a missing key all yield this empty string.
        String translation = ""; //$NON-NLS-1$
        // A feature these settings cannot store reads as untranslated rather than failing.
        if (!StorageSettingsUtils.canStoreFeature(settings, key.getFeatureSettings())) {
            return translation;
        }
        IFile file = getFile(language);
        if (file == null) {
            return translation;
        }
        DictionaryData data = getDictionaryData(file, language);
        if (data != null) {
            translation = data.getTranslation(key);
        }
        // DictionaryData has no entry for the key, so the null becomes an empty string.
        if (translation == null) {
            translation = ""; //$NON-NLS-1$
        }
        return translation;
    }
    
    @Override
    public void setTranslation(TranslationKey key, TranslateLanguage language, String translation, boolean autoSave) {
        if (!StorageSettingsUtils.canStoreFeature(settings, key.getFeatureSettings())) {
            return;
        }
        IFile file = getFile(language);
        if (file == null) {
            return;
        }
        DictionaryData data = getDictionaryData(file, language);
        if (data != null) {
            // The uniqueness check applies only to unique features with a non-empty value, so
            // clearing a unique translation with null or "" can never throw.
            if (key.getFeatureSettings().isUnique() 
                    && !StringUtils.isNullOrEmpty(translation)
                    && data.hasKeyForValue(translation, key)) {
                String message = MessageFormat.format(Messages.DictionaryFileStorage_Translation__0__is_in_use_with_another_key_in_file__1__Source_key__2,
                        translation, file.getFullPath(), key.getValue());
                // The exception is thrown before anything is written, so the data stays unchanged
                // and no event fires.
                throw new ModelValueAlreadyInUseException(message);
            }
            // The existing comment is read first because setTranslation writes translation and
            // comment together. Passing null here would drop the comment.
            String comment = data.getComment(key);
            // The value returned here is the translation being replaced; it becomes the event's
            // old value.
            String oldTranslation = data.setTranslation(key, translation, comment);
            firePostValueChanged(new StorageValueChangeEvent(
                    this, id, key, language, oldTranslation, translation));
            if (autoSave) {
                fileMediator.runAutoSaveOnDemand();
            }
        }
    }

    @Override
    public void removeTranslation(TranslationKey key, TranslateLanguage language, boolean autoSave) {
        if (!StorageSettingsUtils.canStoreFeature(settings, key.getFeatureSettings())) {
            return;
        }
        IFile file = getFile(language);
        if (file == null) {
            return;
        }
        DictionaryData data = getDictionaryData(file, language);
        if (data != null) {
            // A null new value in the event tells listeners the translation was removed, not set
            // to an empty string.
            String oldTranslation = data.removeTranslation(key);
            StorageValueChangeEvent event = new StorageValueChangeEvent(
                    this,
                    getId(),
                    key,
                    language,
                    oldTranslation,
                    null);
            firePostValueChanged(event);
            if (autoSave) {
                fileMediator.runAutoSaveOnDemand();
            }
        }
    }

    @Override
    public void moveTranslation(TranslationKey fromKey, TranslationKey toKey, TranslateLanguage language, boolean autoSave) {
        // Both keys must be storable, so a move never leaves half an entry behind.
        if (!StorageSettingsUtils.canStoreFeature(settings, fromKey.getFeatureSettings())
                || !StorageSettingsUtils.canStoreFeature(settings, toKey.getFeatureSettings())) {
            return;
        }
        IFile file = getFile(language);
        if (file == null) {
            return;
        }
        DictionaryData data = getDictionaryData(file, language);
        if (data != null) {
            // Translation and comment are read before the removal below, which would otherwise
            // lose them.
            String translation = data.getTranslation(fromKey);
            String comment = data.getComment(fromKey);
            data.removeTranslation(fromKey);
            // Whatever toKey held is overwritten; its previous translation is returned and
            // reported as that key's old value.
            String oldTranslation = data.setTranslation(toKey, translation, comment);
            // Two events describe the move: fromKey goes from the moved translation to null, and
            // toKey goes from its old value to the moved one.
            StorageValueChangeEvent fromEvent = new StorageValueChangeEvent(
                    this,
                    getId(),
                    fromKey,
                    language,
                    translation,
                    null);
            firePostValueChanged(fromEvent);
            StorageValueChangeEvent toEvent = new StorageValueChangeEvent(
                    this,
                    getId(),
                    toKey,
                    language,
                    oldTranslation,
                    translation);
            firePostValueChanged(toEvent);
            if (autoSave) {
                fileMediator.runAutoSaveOnDemand();
            }
        }
    }    
    
    @Override
    public String getComment(TranslationKey key, TranslateLanguage language) {
        String comment = ""; //$NON-NLS-1$
        if (!StorageSettingsUtils.canStoreFeature(settings, key.getFeatureSettings())) {
            return comment;
        }
        IFile file = getFile(language);
        if (file == null) {
            return comment;
        }
        DictionaryData data = getDictionaryData(file, language);
        if (data != null) {
            // A key with no comment gives null here, which becomes an empty string below.
            comment = data.getComment(key);
        }
        if (comment == null) {
            comment = ""; //$NON-NLS-1$
        }
        return comment;
    }
        
    @Override
    public void setComment(TranslationKey key, TranslateLanguage language, String comment, boolean autoSave) {
        if (!StorageSettingsUtils.canStoreFeature(settings, key.getFeatureSettings())) {
            return;
        }
        IFile file = getFile(language);
        if (file == null) {
            return;
        }
        DictionaryData data = getDictionaryData(file, language);
        if (data != null) {
            // The entry is rewritten with its current translation because comments can only be set
            // together with one.
            String translation = data.getTranslation(key);
            String oldTranslation = data.setTranslation(key, translation, comment);
            // The event reports translations, not comments, so old and new are the translation as
            // it was just read.
            firePostValueChanged(new StorageValueChangeEvent(
                    this, id, key, language, oldTranslation, translation));
            if (autoSave) {
                fileMediator.runAutoSaveOnDemand();
            }
        }
    }
    
    @Override
    public void removeComment(TranslationKey key, TranslateLanguage language, boolean autoSave) {
        if (!StorageSettingsUtils.canStoreFeature(settings, key.getFeatureSettings())) {
            return;
        }
        IFile file = getFile(language);
        if (file == null) {
            return;
        }
        DictionaryData data = getDictionaryData(file, language);
        if (data != null) {
            String translation = data.getTranslation(key);
            // A null comment clears the comment and keeps the translation. Listeners get an event
            // whose old and new values are the same translation.
            data.setTranslation(key, translation, null);
            StorageValueChangeEvent event = new StorageValueChangeEvent(
                    this,
                    getId(),
                    key,
                    language,
                    translation,
                    translation);
            firePostValueChanged(event);
            if (autoSave) {
                fileMediator.runAutoSaveOnDemand();
            }
        }
    }

    @Override
    public void moveComment(TranslationKey fromKey, TranslationKey toKey, TranslateLanguage language, boolean autoSave) {
        if (!StorageSettingsUtils.canStoreFeature(settings, fromKey.getFeatureSettings())
                || !StorageSettingsUtils.canStoreFeature(settings, toKey.getFeatureSettings())) {
            return;
        }
        IFile file = getFile(language);
        if (file == null) {
            return;
        }
        DictionaryData data = getDictionaryData(file, language);
        if (data != null) {
            String translation = data.getTranslation(fromKey);
            String comment = data.getComment(fromKey);
            // fromKey keeps its translation and loses only its comment.
            data.setTranslation(fromKey, translation, null);

            String toTranslation = data.getTranslation(toKey);
            // toKey keeps its own translation and takes the moved comment, replacing any comment
            // it had.
            data.setTranslation(toKey, toTranslation, comment);

            // Both events carry unchanged translations and only tell listeners that the entries
            // changed.
            StorageValueChangeEvent fromEvent = new StorageValueChangeEvent(
                    this,
                    getId(),
                    fromKey,
                    language,
                    translation,
                    translation);
            firePostValueChanged(fromEvent);
            StorageValueChangeEvent toEvent = new StorageValueChangeEvent(
                    this,
                    getId(),
                    toKey,
                    language,
                    toTranslation,
                    toTranslation);
            firePostValueChanged(toEvent);
            if (autoSave) {
                fileMediator.runAutoSaveOnDemand();
            }
        }
    }
    
    @Override
    public Map<IFile, byte[]> saveFiles(TranslateLanguage language, HashFunction hashFunction) {
        // Only one file exists per language, so the map holds at most one entry.
        Map<IFile, byte[]> results = new HashMap<>();
        IFile file = getFile(language);
        byte[] hash = fileMediator.save(file, hashFunction);
        // A null or empty hash leaves the map empty, so callers see no saved file.
        if (hash != null && hash.length != 0) {
            results.put(file, hash);
        }
        return results;
    }
    
    @Override
    public boolean hasKeyForValue(String value, TranslateLanguage language, TranslationKey skipKey) {
        IFile file = getFile(language);
        if (file == null) {
            return false;
        }
        DictionaryData data = getDictionaryData(file, language);
        if (data != null) {
            return data.hasKeyForValue(value, skipKey);
        }
        return false;
    }

    @Override
    protected Provider<ITranslationFileEditorFactory<?>> getTranslationFileEditorFactory(StorageSettings settings) {
        // Each get() builds a new factory. The settings must be DictionaryStorageSettings, or the
        // cast fails when the provider is used.
        return () -> {
            return new DictionaryFormatFactory((DictionaryStorageSettings)settings,
                    translatingProjectManager, storageSettingsManager, translationStorageManager);
        };
    }

    private IFile getFile(TranslateLanguage language) {
        // The language project is resolved on every call. A project without one for this language
        // gives null, which every caller treats as "nothing stored".
        IProject languageProject = translatingProjectManager.getLanguageProject(project, language);
        if (languageProject != null) {
            // The file path comes from the settings and the language and is resolved relative to
            // the language project, not the source project.
            IPath path = TranslationStorageUtils.getDictionaryFilePath(settings, language);
            return languageProject.getFile(path);
        }
        return null;
    }
    
    private DictionaryData getDictionaryData(IFile file, TranslateLanguage language) {
        // A null editor gives null data, which callers handle the same way as a missing file.
        IFileEditor<DictionaryData> editor = fileMediator.getFileOrLoad(file, project, language);
        if (editor != null) {
            return editor.getData();
        } else {
            return null;
        }
    }
    
}
