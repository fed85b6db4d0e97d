/*
 * Holds the localized message strings for this package; NLS fills each public static String field
 * from the properties bundle named by BUNDLE_NAME when the class loads.
 */
package com.e1c.langtool.generatestring;

import org.eclipse.osgi.util.NLS;

/**
 * The translation strings.
 */
public final class Messages extends NLS
{
    /**
     * The common bundle name.
     */
    private static final String BUNDLE_NAME = "com.e1c.langtool.generatestring.messages"; //$NON-NLS-1$

    /**
     * The localized strings.
     */
    public static String ProjectGenerateTranslationStrings_Collecting_source_strings;
    /**
     * NLS matches each field to a bundle key of the same name, so renaming a field requires
     * renaming its key.
     */
    public static String ProjectGenerateTranslationStrings_CollectingStringsFrom;
    public static String ProjectGenerateTranslationStrings_ErrorDialogStatusMsgWhileLangsChecking;
    public static String ProjectGenerateTranslationStrings_GettingTranslationFor;
    public static String ProjectGenerateTranslationStrings_Saving_translations;
    public static String ProjectGenerateTranslationStrings_UnknownStorageId;
    
    /**
     * the class constructor.
     */
    private Messages()
    {
    }

    /**
     * Runs once at class load, before any field is read.
     */
    static
    {
        // initialize the resource bundle values
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }
}
