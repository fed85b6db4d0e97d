package com.e1c.langtool.storage;

import java.util.EventListener;

import org.eclipse.core.resources.IProject;

/**
 * The listener interface for receiving notifications about changed storage settings. 
 * The following notifications can be received: 
 * <ul>
 * <li>Settings added (the {@code isRemove} parameter has the value {@code false}).</li>
 * <li>Settings deleted (the {@code isRemove} parameter has the value {@code true}).</li>
 * </ul>
 */
@FunctionalInterface
public interface IStorageSettingsChangeListener extends EventListener
{

    /**
     * Notify that settings changed. To monitor added or removed settings, use the
     * {@code isRemove} attribute.
     *
     * @param project Project, in which properties were modified.
     * @param isRemove {@code true} if the settings were deleted, or {@code false} if the settings were
     * added.
     */
    void settingsChanged(IProject project, boolean isRemove);

}
