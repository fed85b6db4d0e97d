package com.e1c.langtool.internal;

import com._1c.g5.wiring.IManagedService;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * The activator of the plug-in. Builds the injector of the plug-in's services when the bundle starts,
 * activates the managed services among them, and deactivates them when the bundle stops.
 */
public class CorePlugin extends Plugin {

    private static final String PLUGIN_ID = "com.e1c.langtool"; //$NON-NLS-1$

    private static volatile CorePlugin plugin;

    private volatile Injector injector;

    private final List<IManagedService> managedServices = new ArrayList<>();

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
        Injector started = getInjector();
        // Only the interface keys bound by the modules are taken: they name the shared instances.
        for (Key<?> key : started.getBindings().keySet()) {
            Class<?> type = key.getTypeLiteral().getRawType();
            if (type.isInterface() && IManagedService.class.isAssignableFrom(type)) {
                IManagedService service = (IManagedService) started.getInstance(key);
                service.activate();
                managedServices.add(service);
            }
        }
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        try {
            for (int i = managedServices.size() - 1; i >= 0; i--) {
                try {
                    managedServices.get(i).deactivate();
                } catch (RuntimeException e) {
                    logError(e);
                }
            }
            managedServices.clear();
            injector = null;
            plugin = null;
        } finally {
            super.stop(context);
        }
    }

    /**
     * @return the running plug-in, {@code null} before it starts and after it stops
     */
    public static CorePlugin getDefault() {
        return plugin;
    }

    /**
     * @return the injector of the plug-in's services, built on first use
     */
    public Injector getInjector() {
        Injector result = injector;
        if (result == null) {
            synchronized (this) {
                result = injector;
                if (result == null) {
                    result = Guice.createInjector(new ServiceModule(), new ExternalDependenciesModule(this));
                    injector = result;
                }
            }
        }
        return result;
    }

    /**
     * Writes the status to the plug-in's log.
     */
    public static void log(IStatus status) {
        CorePlugin current = plugin;
        if (current != null) {
            current.getLog().log(status);
        } else {
            System.err.println(status);
        }
    }

    /**
     * Writes the throwable to the plug-in's log as an error.
     */
    public static void logError(Throwable throwable) {
        log(createErrorStatus(throwable.getMessage(), throwable));
    }

    /**
     * @param throwable may be {@code null}
     */
    public static IStatus createErrorStatus(String message, Throwable throwable) {
        return new Status(IStatus.ERROR, PLUGIN_ID, 0, message, throwable);
    }

    public static IStatus createWarningStatus(String message) {
        return new Status(IStatus.WARNING, PLUGIN_ID, 0, message, null);
    }
}
