/*
 * Stand-in for the IDE maker's wiring library: the members the plug-in calls.
 */
package com._1c.g5.wiring;

import com.google.inject.AbstractModule;

import org.eclipse.core.runtime.Plugin;

/**
 * Guice module of a plug-in that binds the services it takes from outside. Subclasses put their
 * bindings into {@link #doConfigure()}.
 */
public abstract class AbstractServiceAwareModule
    extends AbstractModule
{
    /**
     * @param plugin the plug-in that owns the module, not {@code null}
     */
    protected AbstractServiceAwareModule(Plugin plugin)
    {
    }

    @Override
    protected final void configure()
    {
        doConfigure();
    }

    /**
     * Adds the module's own bindings.
     */
    protected abstract void doConfigure();
}
