package com.e1c.langtool.storage;

import com.e1c.langtool.TranslationKey;
import com.e1c.langtool.platform.TranslateLanguage;

import java.util.EventObject;

/**
 * Event about a change of a translation value in a storage.
 */
public class StorageValueChangeEvent extends EventObject
{
    private static final long serialVersionUID = -1692450290001934086L;

    /**
     * Identifies the storage separately from getSource(), which returns the sending storage object
     * itself.
     */
    private final StorageID id;

    private final TranslationKey translationKey;

    private final TranslateLanguage language;

    private final String oldTranslation;

    private final String newTranslation;

    /**
     * Constructor.
     *
     * @param storage Sender of the event.
     * @param id Identifier of the storage providing the value.
     * @param translationKey Translation key which change has happened.
     * @param language Language which has with changed translation value.
     * @param oldTranslation Old translation value (before changed).
     * @param newTranslation New translation value (after changed).
     */
    public StorageValueChangeEvent(ITranslationStorageProvider.Storage storage, StorageID id,
        TranslationKey translationKey, TranslateLanguage language, String oldTranslation, String newTranslation)
    {
        // The storage becomes the event source. EventObject rejects a null source with
        // IllegalArgumentException, so a storage must always be passed.
        super(storage);
        this.id = id;
        this.translationKey = translationKey;
        this.language = language;
        this.oldTranslation = oldTranslation;
        this.newTranslation = newTranslation;
    }

    /**
     * Gets the identifier of the storage.
     * @return Identifier of the storage providing the value.
     */
    public StorageID getStorageID()
    {
        return id;
    }

    /**
     * Gets the changed translation key.
     * @return Translation key.
     */
    public TranslationKey getTranslationKey()
    {
        return translationKey;
    }

    /**
     * Gets the current language.
     * @return language which has with changed translation value.
     */
    public TranslateLanguage getLanguage()
    {
        return language;
    }

    /**
     * Gets the new translation value.
     * @return New translation value (after changed).
     */
    public String getNewTranslation()
    {
        return newTranslation;
    }

    /**
     * Gets the old translation value.
     * @return Old translation value (before changed).
     */
    public String getOldTranslation()
    {
        return oldTranslation;
    }
}
