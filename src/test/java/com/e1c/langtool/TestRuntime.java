/*
 * Gives every test class one platform, booted lazily through the host's launcher. get returns
 * services from the core plug-in's injector, and the project and file helpers work on the
 * workspace that start created. Because every test shares this workspace and its job manager,
 * tests give each project a unique name and wait on files or jobs instead of assuming fresh state.
 */
package com.e1c.langtool;

import com.e1c.langtool.host.Launcher;
import com.e1c.langtool.internal.CorePlugin;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.launch.Framework;

/**
 * The runtime the tests run in: booted once per test JVM through the host's launcher on a fresh
 * workspace under target/, stopped when the JVM ends.
 */
public final class TestRuntime
{
    public static final String HOST_NATURE = "com.e1c.langtool.host.nature";
    public static final String TRANSLATING_NATURE = "com.e1c.langtool.TranslatingNature";

    /**
     * The counter is shared by every prefix, so the first two projects of a JVM could be named
     * Source1 and External2.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();
    private static Framework framework;

    private TestRuntime()
    {
    }

    /**
     * Synchronized so that two tests starting at once cannot boot two frameworks.
     */
    public static synchronized Framework start() throws Exception
    {
        if (framework == null)
        {
            // The millisecond timestamp gives each JVM run a new, empty workspace folder.
            Path workspace = Paths.get("target", "workspace-" + System.currentTimeMillis()).toAbsolutePath();
            framework = Launcher.start(workspace);
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try
                {
                    Launcher.stop(framework);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }));
        }
        return framework;
    }

    public static <T> T get(Class<T> type) throws Exception
    {
        // start comes first so that the plug-in is running before its injector is asked for
        // anything.
        start();
        return CorePlugin.getDefault().getInjector().getInstance(type);
    }

    /**
     * Creates an open project of the host's nature with a unique name. With languages, it also gets
     * the languages file (lines of {@code languages.properties}) and the translating nature.
     */
    public static IProject createProject(String prefix, String... languages) throws Exception
    {
        start();
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(prefix + COUNTER.incrementAndGet());
        IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(project.getName());
        List<String> natures = new ArrayList<>(List.of(HOST_NATURE));
        // The translating nature is added only when language lines are given. Projects made
        // without them count as not translating.
        if (languages.length > 0)
            natures.add(TRANSLATING_NATURE);
        description.setNatureIds(natures.toArray(new String[0]));
        project.create(description, null);
        project.open(null);
        // The languages file is written only after open, because a closed project cannot have
        // files created in it.
        if (languages.length > 0)
            writeFile(project.getFile("languages.properties"), String.join("\n", languages));
        return project;
    }

    public static void writeFile(IFile file, String text) throws CoreException
    {
        ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        // create fails on a file that already exists, so an existing file has its contents
        // replaced instead. Both calls pass force as true.
        if (file.exists())
            file.setContents(in, true, false, null);
        else
            file.create(in, true, null);
    }

    /**
     * Waits until the background jobs (saves, validation, registration) are done.
     */
    public static void waitForJobs() throws InterruptedException
    {
        do
        {
            // Sleeping before the first check gives a job scheduled just before this call time to
            // be seen by isIdle.
            Thread.sleep(50);
        }
        while (!Job.getJobManager().isIdle());
    }
}
