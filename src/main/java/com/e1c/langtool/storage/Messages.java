/*
 * Loads the storage package's message bundle into this class's public static string fields once,
 * when the class is first initialized.
 */
package com.e1c.langtool.storage;

import org.eclipse.osgi.util.NLS;

/**
 * Message resolver for {@link java.util.ResourceBundle}.
 */
class Messages extends NLS
{
    private static final String BUNDLE_NAME = "com.e1c.langtool.storage.messages"; //$NON-NLS-1$

    /**
     * NLS fills this field from the bundle entry whose key matches the field name.
     */
    public static String CachedFileMediator_Saving_translations;
    
    static
    {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages()
    {
        // Do nothing
    }
}
