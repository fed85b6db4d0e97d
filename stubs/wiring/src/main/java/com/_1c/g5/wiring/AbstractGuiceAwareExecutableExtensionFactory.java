/*
 * Stand-in for the IDE maker's wiring library: the members the plug-in calls.
 */
package com._1c.g5.wiring;

import com.google.inject.Injector;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IExecutableExtensionFactory;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

/**
 * Creates contributed classes through a plug-in's injector. A contribution names
 * {@code <factory class>:<class to create>}; the class is loaded from {@link #getBundle()} and built by
 * {@link #getInjector()}.
 */
public abstract class AbstractGuiceAwareExecutableExtensionFactory
    implements IExecutableExtensionFactory, IExecutableExtension
{
    private String className;

    @Override
    public void setInitializationData(IConfigurationElement config, String propertyName, Object data)
        throws CoreException
    {
        this.className = data instanceof String ? (String)data : null;
    }

    @Override
    public Object create() throws CoreException
    {
        if (className == null || className.isEmpty())
            throw new CoreException(error("No class named for the extension factory", null)); //$NON-NLS-1$
        try
        {
            return getInjector().getInstance(getBundle().loadClass(className));
        }
        catch (ClassNotFoundException | RuntimeException e)
        {
            throw new CoreException(error("Cannot create " + className, e)); //$NON-NLS-1$
        }
    }

    private IStatus error(String message, Throwable e)
    {
        return new Status(IStatus.ERROR, getBundle().getSymbolicName(), message, e);
    }

    /**
     * @return the bundle that holds the created classes
     */
    protected abstract Bundle getBundle();

    /**
     * @return the injector that builds the created classes
     */
    protected abstract Injector getInjector();
}
