package com.e1c.langtool.storage;

import com.e1c.langtool.storage.model.ProjectStorageSettings;

import org.eclipse.core.resources.IProject;

/**
 * The interface for description of the objects, that are responsible for the storage settings 
 * configuring in the project, that has no storage configured previously. 
 */
public interface IProjectStorageSettingsConfigurator
{
    /**
     * Checks whether this configurator can configure storage settings for the specified project.
     *
     * @param project project to check, not {@code null}
     *
     * @return {@code true} if the configurator applicable for this project
     */
    boolean canConfigure(IProject project);

    /**
     * Configures new settings.
     *
     * @param project project to check, not {@code null}
     * @param settings project storage settings to configure, not {@code null}
     */
    void configureNewSettings(IProject project, ProjectStorageSettings settings);
}
