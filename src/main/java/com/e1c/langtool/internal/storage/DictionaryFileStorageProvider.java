/*
 * Builds DictionaryFileStorage instances for named segments of a project's dictionary settings,
 * and seeds new project settings with a default dictionary. createStorage finds the segment's
 * settings by case-insensitive id, falls back to fresh settings in the "dict" format, and returns
 * null when the format is unsupported or the file path is unusable. Settings lookups go through
 * the storage settings manager held by the superclass, with defaults used when a project has none.
 */
package com.e1c.langtool.internal.storage;

import com.e1c.langtool.common.StringUtils;
import com.e1c.langtool.platform.ITranslatingProjectManager;
import com.e1c.langtool.storage.AbstractFileStorageProvider;
import com.e1c.langtool.storage.IProjectStorageSettingsConfigurator;
import com.e1c.langtool.storage.IStorageSettingsManager;
import com.e1c.langtool.storage.ITranslationStorageManager;
import com.e1c.langtool.storage.ITranslationStorageProvider;
import com.e1c.langtool.storage.dictionary.DictionaryFormatFactory;
import com.e1c.langtool.storage.model.DictionaryStorageSettings;
import com.e1c.langtool.storage.model.ProjectStorageSettings;
import com.e1c.langtool.storage.model.ResourceStorageSettings;
import com.google.inject.Inject;

import java.util.Collection;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;

/**
 * Provides translation file driven storages for DICTIONARY resource; new settings without a
 * dictionary get the one of the default segment
 */
public class DictionaryFileStorageProvider extends AbstractFileStorageProvider
        implements IProjectStorageSettingsConfigurator {

    /**
     * Provider Id
     */
    public static final String PROVIDER_ID = "dictionary"; //$NON-NLS-1$
    
    /**
     * Default segment Id
     */
    public static final String SEGMENT = "common"; //$NON-NLS-1$
    
    // Services
    
    private final ITranslatingProjectManager translatingProjectManager;
    private final ITranslationStorageManager translationStorageManager;
    
    /**
     * Default constructor
     * 
     * @param translatingProjectManager translating project manager service, not {@code null}
     * @param storageSettingsManager storage settings manager service, not {@code null}
     * @param translationStorageManager translation storage manager service, not {@code null}
     */
    @Inject
    public DictionaryFileStorageProvider(ITranslatingProjectManager translatingProjectManager,
            IStorageSettingsManager storageSettingsManager, ITranslationStorageManager translationStorageManager) {
        // storageSettingsManager is stored by the superclass; this class reads it there in
        // createStorage and the lookups below.
        super(storageSettingsManager);
        this.translatingProjectManager = translatingProjectManager;
        this.translationStorageManager = translationStorageManager;
    }
    
    @Override
    public String getProviderId() {
        return PROVIDER_ID;
    }

    @Override
    protected ITranslationStorageProvider.Storage createStorage(IProject project, String segment) {
        
        // Settings come back only for a segment whose id matches, ignoring case; otherwise the
        // result is null.
        DictionaryStorageSettings settings = getSegmentSettings(project, segment);
        if (settings == null) {
            // Fallback settings carry only the segment id and the "dict" format. They pass
            // validation only if their default file path is non-blank and a valid POSIX path.
            settings = new DictionaryStorageSettings(segment);
            settings.setFormat("dict"); //$NON-NLS-1$
        }
        if (!isValidSettings(settings)) {
            // A null storage means this segment gets no dictionary storage for the project.
            return null;
        }
        return new DictionaryFileStorage(project, settings.getStorageId(), settings,
                translatingProjectManager, storageSettingsManager, translationStorageManager);
    }

    @Override
    public boolean canConfigure(IProject project) {
        // Every project accepts configuration; the check that matters is inside
        // configureNewSettings.
        return true;
    }

    /**
     * Adds the dictionary of the default segment to the dictionaries, the read list and the edit
     * storages, if the settings (migrated ones included) hold no dictionary.
     */
    @Override
    public void configureNewSettings(IProject project, ProjectStorageSettings settings) {
        // Any storage id with this provider id counts, whatever its segment. So a project that
        // already has a dictionary, even one not named "common", gets nothing added.
        if (settings.allStorageSettings().keySet().stream()
                .noneMatch(id -> PROVIDER_ID.equals(id.getProviderId()))) {
            DictionaryStorageSettings dictionary = new DictionaryStorageSettings(SEGMENT);
            settings.addDictionary(dictionary);
            // The same storage id goes into both the read list and the edit storages, so the new
            // dictionary is both read from and written to.
            settings.getRead().add(dictionary.getStorageId());
            settings.getEdit().getStorages().add(dictionary.getStorageId());
        }
    }

    @Override
    protected Collection<? extends ResourceStorageSettings> getProjectSettings(IProject project) {
        return storageSettingsManager.getSettingsOrDefault(project).getDictionarySettings();
    }
    
    private boolean isValidSettings(DictionaryStorageSettings settings) {
        // The format is checked first, so an unsupported format is rejected whatever its path is.
        if (!DictionaryFormatFactory.isFormatSupported(settings.getFormat())) {
            return false;
        }
        String path = settings.getFilePath();
        // A path such as "dict/common.dict" passes, while "" or "   " fails at the blank check
        // before the POSIX test runs.
        if (!StringUtils.isBlank(path) && Path.isValidPosixPath(path)) {
            return true;
        }
        return false;
    }

    private DictionaryStorageSettings getSegmentSettings(IProject project, String segment) {
        Collection<DictionaryStorageSettings> settingsList = storageSettingsManager
                .getSettingsOrDefault(project).getDictionarySettings();
        for (DictionaryStorageSettings settings : settingsList) {
            // With duplicate ids such as "Common" and "common", the first one in the list wins.
            if (segment.equalsIgnoreCase(settings.getId())) {
                return settings;
            }
        }
        return null;
    }

}
