package com.e1c.langtool.storage;

import com.e1c.langtool.common.StringUtils;
import com.e1c.langtool.platform.TranslateLanguage;
import com.e1c.langtool.storage.model.ContextStorageSettings;
import com.e1c.langtool.storage.model.DictionaryStorageSettings;
import com.e1c.langtool.storage.model.StorageSettingsUtils;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Helper methods for translation storages.
 */
public final class TranslationStorageUtils
{
    private static final String LANGUAGE_CODE_SEPARATOR = "_"; //$NON-NLS-1$

    /**
     * Getting the name of a file for a language dictionary.
     *
     * @param settings Storage settings for which the file name needs to be obtained. Cannot be
     * {@code null}.
     * @param language Dictionary language. Cannot be {@code null}.
     * @return The path.
     */
    public static IPath getDictionaryFilePath(DictionaryStorageSettings settings, TranslateLanguage language)
    {
        final String code = language.getLanguageCode();
        IPath path = new Path(settings.getFilePath());
        String last = ""; //$NON-NLS-1$
        String fileExt = null;
        // With an empty file path, the name is only the separator and the code, such as "_en", and
        // the extension comes from the settings.
        if (!path.isEmpty())
        {
            fileExt = path.getFileExtension();
            last = path.removeFileExtension().lastSegment();
            path = path.removeLastSegments(1);
        }
        // For example, file path "dict/common" with code "en" gives "dict/common_en" plus the
        // settings extension. An extension already in the file path is used instead of the
        // settings one.
        last += LANGUAGE_CODE_SEPARATOR + code;
        if (fileExt == null)
        {
            fileExt = settings.getFileExtension();
        }
        return path.append(last).addFileExtension(fileExt);
    }

    /**
     * Getting the name of a file in which the context is stored in the language.
     *
     * @param settings Storage settings for which the file name needs to be obtained. Cannot be
     * {@code null}.
     * @param resourcePath The path to the resources for which the file path will be created. Can be
     * empty if the context does not lead to the file (for example, "Common" folder in Enterprise
     * dev).
     * @param language Dictionary language. Cannot be {@code null}.
     * @return The path.
     */
    public static IPath getContextFilePath(ContextStorageSettings settings, IPath resourcePath, TranslateLanguage language)
    {
        final String code = language.getLanguageCode();
        IPath path = resourcePath;
        String last = ""; //$NON-NLS-1$
        String fileExt = null;
        if (!path.isEmpty())
        {
            // The default of -1 keeps all folders. 0 drops them all. A positive value keeps only
            // that many leading folders.
            final int maxFolders =
                StorageSettingsUtils.getIntSettings(settings, "max_context_folders", -1); //$NON-NLS-1$
            fileExt = path.getFileExtension();
            // Takes the base name without its extension. For example, "a/b/c/Item.xml" gives
            // "Item" and path "a/b/c"; with max_context_folders 2, the path becomes "a/b".
            last = path.removeFileExtension().segment(path.segmentCount() - 1);
            path = path.removeLastSegments(1);
            if (maxFolders == 0)
            {
                path = Path.EMPTY;
            }
            else if (maxFolders > 0 && path.segmentCount() > maxFolders)
            {
                path = path.removeLastSegments(path.segmentCount() - maxFolders);
            }
        }
        final String replace =
            StorageSettingsUtils.getStringSettings(settings, "replace_file_name", ""); //$NON-NLS-1$ //$NON-NLS-2$
        // A non-empty replace_file_name replaces the base name, even when resourcePath is empty.
        if (StringUtils.isNotEmpty(replace))
        {
            last = replace;
        }
        last += LANGUAGE_CODE_SEPARATOR + code;
        // The settings extension overrides the resource's own extension only when it is set. For
        // example, the result is "a/b/Item_en.xml" when it is null.
        if (settings.getFileExtension() != null)
        {
            fileExt = settings.getFileExtension();
        }
        return path.append(last).addFileExtension(fileExt);
    }

    private TranslationStorageUtils()
    {
        // Throws even when called through reflection, so no instance of the class can be created.
        throw new IllegalAccessError();
    }
}
