/*
 * Supplies the inherited extension factory with the bundle and Guice injector of the CorePlugin
 * instance returned by getDefault, so both calls need the plug-in to be started.
 */
package com.e1c.langtool.internal;

import com._1c.g5.wiring.AbstractGuiceAwareExecutableExtensionFactory;
import com.google.inject.Injector;

import org.osgi.framework.Bundle;

/**
 * Implementation of {@link IExecutableExtensionFactory} refactory for injector
 */
public class ExecutableExtensionFactory extends AbstractGuiceAwareExecutableExtensionFactory {

    @Override
    protected Bundle getBundle() {
        return CorePlugin.getDefault().getBundle();
    }

    @Override
    protected Injector getInjector() {
        return CorePlugin.getDefault().getInjector();
    }
}
