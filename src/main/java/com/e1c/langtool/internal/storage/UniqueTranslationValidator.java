/*
 * Checks that a translation value is not already used by another key in the storage the validation
 * context names. The check itself is left to the storage; this class only picks the storage kind
 * and turns a hit into an error status.
 */
package com.e1c.langtool.internal.storage;

import com.e1c.langtool.ContextTranslationKey;
import com.e1c.langtool.TranslationKey;
import com.e1c.langtool.common.StringUtils;
import com.e1c.langtool.internal.CorePlugin;
import com.e1c.langtool.settings.FeatureValueValidator;
import com.e1c.langtool.storage.ITranslationStorageProvider.ContextStorage;
import com.e1c.langtool.storage.ITranslationStorageProvider.DictionaryStorage;
import com.e1c.langtool.storage.ITranslationStorageProvider.Storage;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * Rejects a translation of a unique feature that the target storage already holds for another key.
 * Empty values are always valid.
 */
public class UniqueTranslationValidator implements FeatureValueValidator {

    @Override
    public IStatus isValid(String value, ValidationContext context) {
        // Null, like empty, passes at once.
        if (StringUtils.isNullOrEmpty(value)) {
            return Status.OK_STATUS;
        }
        Storage storage = context.getStorage();
        TranslationKey key = context.getTranslationKey();
        boolean inUse = false;
        if (storage instanceof DictionaryStorage) {
            inUse = ((DictionaryStorage) storage).hasKeyForValue(value, context.getLanguage(), key);
        } else if (storage instanceof ContextStorage && key instanceof ContextTranslationKey) {
            inUse = ((ContextStorage) storage).hasKeyForValue(value, context.getLanguage(),
                    (ContextTranslationKey) key);
        }
        if (inUse) {
            // No throwable is attached; the message carries the value.
            return CorePlugin.createErrorStatus(
                    NLS.bind(Messages.UniqueTranslationValidator_Translation_value_for_model_feature_is_not_unique, value),
                    null);
        }
        return Status.OK_STATUS;
    }
}
