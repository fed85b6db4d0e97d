/*
 * Stand-in for the host IDE's launcher: boots the Eclipse runtime (Equinox through Apache Felix
 * Atomos) in this JVM, with every bundle found on the class path, the translation services plug-in
 * among them, on a given workspace folder.
 */
package com.e1c.langtool.host;

import com.e1c.langtool.internal.CorePlugin;
import com.e1c.langtool.platform.ITranslatingProject;
import com.e1c.langtool.platform.ITranslatingProjectManager;
import com.e1c.langtool.platform.TranslateLanguage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.felix.atomos.Atomos;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Starts and stops the runtime. {@link #main(String[])} opens a workspace folder, imports the project
 * folders in it as the IDE does, and prints the plug-in's state and what it takes each project for.
 */
public final class Launcher
{
    /**
     * Started first, in this order; every other bundle that is not a fragment follows.
     */
    private static final List<String> START_ORDER = List.of("org.apache.felix.scr", //$NON-NLS-1$
        "org.eclipse.equinox.common", "org.eclipse.core.jobs", "org.eclipse.equinox.registry", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        "org.eclipse.equinox.preferences", "org.eclipse.core.contenttype", "org.eclipse.core.runtime", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        "org.eclipse.core.resources"); //$NON-NLS-1$

    private Launcher()
    {
    }

    /**
     * Boots the runtime on the workspace folder, its framework storage in a fresh temporary folder.
     */
    public static Framework start(Path workspace) throws BundleException, IOException
    {
        Files.createDirectories(workspace);
        Path storage = Files.createTempDirectory("osgi-"); //$NON-NLS-1$
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, storage.toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put("osgi.instance.area", workspace.toUri().toString()); //$NON-NLS-1$
        // The bundles are started below, in an order that lets the workspace open.
        config.put("atomos.content.start", "false"); //$NON-NLS-1$ //$NON-NLS-2$
        // Plain jars without a bundle manifest: their packages come from the system bundle.
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "javax.inject;version=1.0.0," //$NON-NLS-1$
            + "org.aopalliance.intercept;version=1.0.0,org.aopalliance.aop;version=1.0.0," //$NON-NLS-1$
            + "com.google.errorprone.annotations,javax.annotation;version=3.0.2"); //$NON-NLS-1$
        Framework framework = Atomos.newAtomos(config).newFramework(config);
        framework.start();
        Bundle[] bundles = framework.getBundleContext().getBundles();
        for (String name : START_ORDER)
        {
            // The workspace needs the content type manager, which Declarative Services register.
            if ("org.eclipse.core.resources".equals(name)) //$NON-NLS-1$
                awaitService(framework, IContentTypeManager.class);
            for (Bundle bundle : bundles)
            {
                if (name.equals(bundle.getSymbolicName()))
                    bundle.start();
            }
        }
        for (Bundle bundle : bundles)
        {
            boolean fragment = (bundle.adapt(BundleRevision.class).getTypes() & BundleRevision.TYPE_FRAGMENT) != 0;
            if (!fragment && bundle.getState() != Bundle.ACTIVE)
                bundle.start();
        }
        return framework;
    }

    private static void awaitService(Framework framework, Class<?> type)
    {
        ServiceTracker<?, ?> tracker = new ServiceTracker<>(framework.getBundleContext(), type, null);
        tracker.open();
        try
        {
            tracker.waitForService(10000);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        finally
        {
            tracker.close();
        }
    }

    /**
     * Stops the plug-ins, then the runtime, which saves the workspace, and deletes the framework storage.
     */
    public static void stop(Framework framework) throws BundleException, InterruptedException, IOException
    {
        Path storage = Paths.get(framework.getBundleContext().getProperty(Constants.FRAMEWORK_STORAGE));
        // The framework stops bundles by their install order: the runtime's own must outlive the rest.
        Bundle[] bundles = framework.getBundleContext().getBundles();
        for (int i = bundles.length - 1; i > 0; i--)
        {
            if (!START_ORDER.contains(bundles[i].getSymbolicName()))
                bundles[i].stop();
        }
        framework.stop();
        framework.waitForStop(10000);
        try (Stream<Path> files = Files.walk(storage))
        {
            for (Path file : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList()))
                Files.deleteIfExists(file);
        }
    }

    /**
     * Imports every folder of the workspace that holds a {@code .project} file as an open project.
     */
    public static List<IProject> importProjects(Path workspaceFolder) throws IOException, CoreException
    {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        try (Stream<Path> folders = Files.list(workspaceFolder))
        {
            List<Path> projectFolders = folders.filter(f -> Files.isRegularFile(f.resolve(".project"))) //$NON-NLS-1$
                .sorted()
                .collect(Collectors.toList());
            for (Path folder : projectFolders)
            {
                IProjectDescription description = workspace.loadProjectDescription(
                    org.eclipse.core.runtime.Path.fromOSString(folder.resolve(".project").toString())); //$NON-NLS-1$
                IProject project = workspace.getRoot().getProject(description.getName());
                if (!project.exists())
                {
                    if (!folder.toAbsolutePath().getParent().equals(workspace.getRoot().getLocation().toFile().toPath()))
                        description.setLocation(org.eclipse.core.runtime.Path.fromOSString(folder.toString()));
                    project.create(description, null);
                }
                project.open(null);
            }
        }
        return List.of(workspace.getRoot().getProjects());
    }

    /**
     * @param args the workspace folder
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length != 1 || args[0].isBlank())
        {
            System.err.println("Usage: Launcher <workspace folder>"); //$NON-NLS-1$
            System.exit(2);
        }
        Path workspace = Paths.get(args[0]).toAbsolutePath().normalize();
        if (!new File(args[0]).isDirectory())
        {
            System.err.println("Not a folder: " + workspace); //$NON-NLS-1$
            System.exit(2);
        }
        Framework framework = start(workspace);
        try
        {
            Bundle plugin = Stream.of(framework.getBundleContext().getBundles())
                .filter(b -> "com.e1c.langtool".equals(b.getSymbolicName())) //$NON-NLS-1$
                .findFirst()
                .orElseThrow();
            System.out.println("Bundle " + plugin.getSymbolicName() + ": " + state(plugin.getState())); //$NON-NLS-1$ //$NON-NLS-2$
            ITranslatingProjectManager manager = CorePlugin.getDefault().getInjector()
                .getInstance(ITranslatingProjectManager.class);
            for (IProject project : importProjects(workspace))
            {
                ITranslatingProject translating = manager.getProject(project);
                if (translating.isTranslating())
                {
                    System.out.println("Project " + project.getName() + ": translating, default language " //$NON-NLS-1$ //$NON-NLS-2$
                        + translating.getDefaultLanguage().getLanguageCode() + ", languages " //$NON-NLS-1$
                        + translating.getInterfaceLanguages()
                            .stream()
                            .map(TranslateLanguage::getLanguageCode)
                            .collect(Collectors.joining(", "))); //$NON-NLS-1$
                }
                else
                {
                    System.out.println("Project " + project.getName() + ": not translating"); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            ResourcesPlugin.getWorkspace().save(true, null);
        }
        finally
        {
            stop(framework);
        }
    }

    private static String state(int state)
    {
        switch (state)
        {
        case Bundle.ACTIVE:
            return "ACTIVE"; //$NON-NLS-1$
        case Bundle.RESOLVED:
            return "RESOLVED"; //$NON-NLS-1$
        case Bundle.STARTING:
            return "STARTING"; //$NON-NLS-1$
        case Bundle.INSTALLED:
            return "INSTALLED"; //$NON-NLS-1$
        default:
            return String.valueOf(state);
        }
    }
}
