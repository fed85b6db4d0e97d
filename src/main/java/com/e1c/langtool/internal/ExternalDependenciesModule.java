package com.e1c.langtool.internal;

import com._1c.g5.wiring.AbstractServiceAwareModule;

import org.eclipse.core.runtime.Plugin;

/**
 * Binds all required external dependencies
 */
public class ExternalDependenciesModule extends AbstractServiceAwareModule {

    /**
     * The owning plug-in is handed to the base module, which uses it to look up external services.
     */
    public ExternalDependenciesModule(Plugin plugin) {
        super(plugin);
    }

    @Override
    protected void doConfigure() {
        //if addition binds are needed - use link methods of {@link AbstractServiceAwareModule}
    }
}
