/*
 * Checks how the translating and translated project managers classify workspace projects. A
 * project is translating only with the translating nature, whatever its languages file says.
 * register and deregister change that nature and notify post-change listeners. Languages can be
 * mapped to an external project until that project closes. A translated project is found through
 * the source project's languages file.
 */
package com.e1c.langtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.langtool.platform.ITranslatedProject;
import com.e1c.langtool.platform.ITranslatedProjectManager;
import com.e1c.langtool.platform.ITranslatingProject;
import com.e1c.langtool.platform.ITranslatingProjectManager;
import com.e1c.langtool.platform.TranslateLanguage;
import com.e1c.langtool.platform.TranslatingProjectChangeEvent;
import com.e1c.langtool.platform.TranslatingProjectChangeEvent.EventType;
import com.e1c.langtool.platform.TranslatingProjectChangeListener;
import com.e1c.langtool.platform.TranslationOption;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.junit.jupiter.api.Test;

class TranslatingProjectManagerTest
{
    @Test
    void projectWithTranslatingNatureIsTranslating() throws Exception
    {
        ITranslatingProjectManager manager = TestRuntime.get(ITranslatingProjectManager.class);
        IProject project = TestRuntime.createProject("Languages", "default=ru", "languages=en");

        // The project is looked up by its name here, not by the IProject.
        assertTrue(manager.getProject(project.getName()).isTranslating());
    }

    @Test
    void projectWithoutTranslatingNatureIsNotTranslating() throws Exception
    {
        ITranslatingProjectManager manager = TestRuntime.get(ITranslatingProjectManager.class);
        IProject plain = TestRuntime.createProject("Plain");
        // The languages file is present but the nature is not.
        TestRuntime.writeFile(plain.getFile("languages.properties"), "default=ru\nlanguages=en");

        ITranslatingProject translating = manager.getProject(plain);
        assertFalse(translating.isTranslating());
        // Without the nature the file is not used: there is no default language and the language
        // list is empty.
        assertEquals(null, translating.getDefaultLanguage());
        assertTrue(translating.getInterfaceLanguages().isEmpty());
    }

    @Test
    void registerAndDeregisterChangeTheNatureAndTellListeners() throws Exception
    {
        ITranslatingProjectManager manager = TestRuntime.get(ITranslatingProjectManager.class);
        IProject project = TestRuntime.createProject("Register");
        TestRuntime.writeFile(project.getFile("languages.properties"), "default=ru\nlanguages=en");
        List<TranslatingProjectChangeEvent> events = new CopyOnWriteArrayList<>();
        TranslatingProjectChangeListener listener = events::add;
        // The runtime is shared by all tests, so the listener is removed in finally to keep later
        // tests from filling this list.
        manager.addPostChangeListener(listener);
        try
        {
            ITranslatingProject registered = manager.register(project, List.of(language("en")));
            assertTrue(natures(project).contains(TestRuntime.TRANSLATING_NATURE));
            assertTrue(registered.isTranslating());
            // Only the last event is checked, as other events may come before the REGISTERED one.
            assertEquals(EventType.REGISTERED, events.get(events.size() - 1).getType());

            // Clearing the list leaves only events from the deregistration to check.
            events.clear();
            manager.deregister(project);
            assertFalse(natures(project).contains(TestRuntime.TRANSLATING_NATURE));
            assertFalse(manager.getProject(project).isTranslating());
            assertTrue(events.stream().anyMatch(e -> e.getType() == EventType.DEREGISTERED));
        }
        finally
        {
            manager.removePostChangeListener(listener);
        }
    }

    @Test
    void languageProjectIsTheProjectOrTheRegisteredExternalOne() throws Exception
    {
        ITranslatingProjectManager manager = TestRuntime.get(ITranslatingProjectManager.class);
        IProject project = TestRuntime.createProject("Source", "default=ru", "languages=en, de");
        IProject external = TestRuntime.createProject("External");
        ITranslatingProject translating = manager.getProject(project);
        TranslateLanguage en = translating.getInterfaceLanguages().get(0);
        TranslateLanguage de = translating.getInterfaceLanguages().get(1);
        // Before any mapping, a language is held by the project itself.
        assertEquals(project, manager.getLanguageProject(project, en));

        // Only en is mapped, so de stays with the source project at 482.
        manager.register(translating, external, List.of(en));
        assertEquals(external, manager.getLanguageProject(project, en));
        assertEquals(project, manager.getLanguageProject(project, de));
        assertEquals(List.of(en), List.copyOf(manager.getLanguagesForExternalProject(external)));
        assertEquals(project, manager.getTranslatingForExternalProject(external).orElseThrow().getProject());
        assertEquals(List.of(external), List.copyOf(manager.getAllExternalProjects(translating)));

        // Closing the external project drops its mapping.
        external.close(null);
        assertEquals(project, manager.getLanguageProject(project, en));
    }

    @Test
    void translatedProjectIsFoundThroughItsSource() throws Exception
    {
        ITranslatedProjectManager manager = TestRuntime.get(ITranslatedProjectManager.class);
        IProject translatedProject = TestRuntime.createProject("Translated");
        // The "translated=" line names the translated project, which is what links it to this
        // source.
        IProject source = TestRuntime.createProject("WithTranslation", "default=ru", "languages=en",
            "translated=" + translatedProject.getName());
        IProject unrelated = TestRuntime.createProject("Unrelated");

        ITranslatedProject translated = manager.getProject(translatedProject);
        assertTrue(translated.isTranslated());
        assertEquals(source, translated.getSourceProject().getProject());
        assertEquals(translatedProject.getName(), translated.getProjectName());

        ITranslatedProject none = manager.getProject(unrelated.getName());
        // A project that no source names is not translated. It reports an empty name and a null
        // source rather than failing.
        assertFalse(none.isTranslated());
        assertEquals("", none.getProjectName());
        assertEquals(null, none.getSourceProject());
    }

    private static TranslateLanguage language(String code)
    {
        // Passes the code as each of the three string arguments, with the interface option.
        return new TranslateLanguage(code, code, code, TranslationOption.INTERFACE);
    }

    private static List<String> natures(IProject project) throws CoreException
    {
        return Arrays.asList(project.getDescription().getNatureIds());
    }
}
