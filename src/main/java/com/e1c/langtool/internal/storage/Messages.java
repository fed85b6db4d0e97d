/*
 * Holds localized message strings that Eclipse NLS loads from the named bundle into the static
 * fields whose names match its keys.
 */
package com.e1c.langtool.internal.storage;

import org.eclipse.osgi.util.NLS;

class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.e1c.langtool.internal.storage.messages"; //$NON-NLS-1$

    public static String DefaultEditingStorageProvider_default_description;
    
    /**
     * The pattern takes the translation as {0}, the file's full path as {1} and the source key's
     * value as {2}.
     */
    public static String DictionaryFileStorage_Translation__0__is_in_use_with_another_key_in_file__1__Source_key__2;
    
    public static String StorageSettingsManager_validation_job_name;
    
    public static String UniqueTranslationValidator_Translation_value_for_model_feature_is_not_unique;
    
    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * The class only holds static strings and is never instantiated.
     */
    private Messages() {}
}
