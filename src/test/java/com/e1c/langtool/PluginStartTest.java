/*
 * Checks plugin start-up in two ways. First, the bundle reaches the ACTIVE state and every binding
 * in its injector can be instantiated. Second, the translating project manager forwards a
 * workspace change to its post-change listeners as a single CHANGED event.
 */
package com.e1c.langtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.langtool.internal.CorePlugin;
import com.e1c.langtool.platform.ITranslatingProjectManager;
import com.e1c.langtool.platform.TranslatingProjectChangeEvent;
import com.e1c.langtool.platform.TranslatingProjectChangeListener;
import com.google.inject.Injector;
import com.google.inject.Key;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IFile;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

class PluginStartTest
{
    @Test
    void pluginStartsAndBuildsEveryBoundService() throws Exception
    {
        // Starts the test runtime and picks the bundle by symbolic name; orElseThrow fails the
        // test if it is not installed.
        Bundle bundle = Stream.of(TestRuntime.start().getBundleContext().getBundles())
            .filter(b -> "com.e1c.langtool".equals(b.getSymbolicName()))
            .findFirst()
            .orElseThrow();
        assertEquals(Bundle.ACTIVE, bundle.getState());

        Injector injector = CorePlugin.getDefault().getInjector();
        // Asking for an instance of each binding key forces every bound service to be built. A
        // failing constructor or unmet dependency therefore fails here, with the key named in the
        // message.
        for (Key<?> key : injector.getBindings().keySet())
            assertNotNull(injector.getInstance(key), key.toString());
    }

    @Test
    void managedServicesListenToTheWorkspace() throws Exception
    {
        IProject project = TestRuntime.createProject("Started", "default=ru", "languages=en");
        ITranslatingProjectManager manager = TestRuntime.get(ITranslatingProjectManager.class);
        assertTrue(manager.getProject(project).isTranslating());
        // CopyOnWriteArrayList is thread-safe, so events added from whatever thread delivers them
        // are seen by the assertions.
        List<TranslatingProjectChangeEvent> events = new CopyOnWriteArrayList<>();
        TranslatingProjectChangeListener listener = events::add;
        manager.addPostChangeListener(listener);
        try
        {
            // Only the resource listener that activate() registered sees the .project change.
            IFile file = project.getFile(".project");
            String text = new String(file.getContents().readAllBytes(), StandardCharsets.UTF_8);
            // Only the comment element of .project changes, and exactly one CHANGED event must
            // follow the write.
            TestRuntime.writeFile(file, text.replace("<comment></comment>", "<comment>changed</comment>"));
            assertEquals(1, events.size());
            assertEquals(TranslatingProjectChangeEvent.EventType.CHANGED, events.get(0).getType());
        }
        finally
        {
            // Removed in finally so the listener does not stay on the shared manager after a
            // failed assertion.
            manager.removePostChangeListener(listener);
        }
    }
}
