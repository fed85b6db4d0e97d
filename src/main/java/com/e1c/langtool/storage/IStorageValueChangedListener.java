package com.e1c.langtool.storage;

import java.util.EventListener;

/**
 * Listener and sender of the events related to storage values changing.
 */
@FunctionalInterface
public interface IStorageValueChangedListener extends EventListener
{
    /**
     * The method called, when languages giving a notification about the translation changed.
     * @param event Translation change event.
     */
    void changed(StorageValueChangeEvent event);
}
