/*
 * Tests the storage settings manager and its YAML file .settings/translation_storages.yml. Reading
 * and saving must round-trip, and updates must rewrite the file and notify listeners. Without the
 * file, settings come from older project preferences, and validation findings become markers on
 * the offending lines. Static rule and feature-filter checks decide whether a storage may take a
 * given string. Most tests write the file through projectWithSettings and then call
 * getSettingsOrDefault, which loads it. The marker tests then wait for jobs before looking for
 * markers.
 */
package com.e1c.langtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.langtool.collector.SegmentFeatureKey;
import com.e1c.langtool.platform.TranslateLanguage;
import com.e1c.langtool.platform.TranslationOption;
import com.e1c.langtool.settings.CommonFeatureSettings;
import com.e1c.langtool.settings.FeatureSettings;
import com.e1c.langtool.storage.IStorageSettingsChangeListener;
import com.e1c.langtool.storage.IStorageSettingsManager;
import com.e1c.langtool.storage.StorageID;
import com.e1c.langtool.storage.model.FeatureSettingsFilter;
import com.e1c.langtool.storage.model.ProjectStorageSettings;
import com.e1c.langtool.storage.model.RuleSettings;
import com.e1c.langtool.storage.model.StorageSettingsUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;
import org.osgi.service.prefs.Preferences;

class StorageSettingsTest
{
    /**
     * Marker type used to find validation findings on the settings file.
     */
    static final String MARKER = "com.e1c.langtool.storage.settings.validation";

    /**
     * An edit section with one storage and a rule named models that sends English strings to
     * context:trans, a read list of two storages, and both storage definitions. The dictionary
     * also carries a model feature filter and free-form string settings.
     */
    static final String SETTINGS = String.join("\n",
        "edit:",
        "  storages: [dictionary:common]",
        "  rules:",
        "    models:",
        "      storages: [context:trans]",
        "      when:",
        "        language_code: en",
        "read: [dictionary:common, context:trans]",
        "dictionary:",
        "  common:",
        "    presentation: Common words",
        "    file_path: dict/common",
        "    feature_filter:",
        "      model: NONE",
        "    settings:",
        "      key_case_sensitve: 'true'",
        "context:",
        "  trans:",
        "    presentation: Per resource",
        "    settings:",
        "      max_context_folders: '1'",
        "");

    /**
     * The .settings folder is created only when absent, since IFolder.create fails on an existing
     * resource.
     */
    static IProject projectWithSettings(String yaml) throws Exception
    {
        IProject project = TestRuntime.createProject("Settings", "default=ru", "languages=en");
        if (!project.getFolder(".settings").exists())
            project.getFolder(".settings").create(true, true, null);
        TestRuntime.writeFile(project.getFile(".settings/translation_storages.yml"), yaml);
        return project;
    }

    @Test
    void settingsFileReadsBackAndSavesTheSame() throws Exception
    {
        IStorageSettingsManager manager = TestRuntime.get(IStorageSettingsManager.class);
        IProject project = projectWithSettings(SETTINGS);

        ProjectStorageSettings settings = manager.getSettingsOrDefault(project);
        // Read ids come back in the order the file lists them.
        assertEquals(List.of(StorageID.create("dictionary:common"), StorageID.create("context:trans")),
            manager.getReadStorageIds(project));
        assertEquals(List.of(StorageID.create("dictionary:common")), settings.getEdit().getStorageIDs());
        RuleSettings rule = settings.getEdit().getRules().get("models");
        assertEquals(List.of(StorageID.create("context:trans")), rule.getStorageIds());
        // A storage counts as available only when the settings declare it; context:other is not
        // declared.
        assertTrue(manager.isStorageAvailable(project, StorageID.create("context:trans")));
        assertFalse(manager.isStorageAvailable(project, StorageID.create("context:other")));

        // Saved and loaded again, the file says the same.
        IFile file = project.getFile(".settings/translation_storages.yml");
        manager.saveSettings(project, settings, null);
        // Reloads straight from the file through the utility rather than from the manager, so the
        // comparison reflects what was actually written.
        ProjectStorageSettings reloaded = StorageSettingsUtils.loadStorageSettings(file);
        assertEquals(settings.getReadStorageIds(), reloaded.getReadStorageIds());
        assertEquals(settings.getEdit().allStorageIds(), reloaded.getEdit().allStorageIds());
        // The filter text NONE is parsed into the enum constant, while entries under settings stay
        // plain strings such as "1".
        assertEquals(FeatureSettingsFilter.NONE, reloaded.getDictionary().get("common").getFeatureFilter().get("model"));
        assertEquals("1", reloaded.getContext().get("trans").getSettings().get("max_context_folders"));
    }

    @Test
    void savingTheEditingStorageRewritesTheFileAndTellsListeners() throws Exception
    {
        IStorageSettingsManager manager = TestRuntime.get(IStorageSettingsManager.class);
        IProject project = projectWithSettings(SETTINGS);
        // Loaded before the listener is registered, so only the later save can reach it.
        manager.getSettingsOrDefault(project);
        List<IProject> changed = new CopyOnWriteArrayList<>();
        IStorageSettingsChangeListener listener = (p, removed) -> changed.add(p);
        manager.addChangeListener(listener);
        try
        {
            // Saving a default editing storage replaces the edit list with that single id and
            // drops the rules section. It notifies listeners once for the project, as the next
            // assertions show.
            manager.saveDefaultEditingStorageId(project, StorageID.create("context:trans"));
            assertEquals(List.of(project), changed);
            String text = new String(project.getFile(".settings/translation_storages.yml").getContents().readAllBytes(),
                StandardCharsets.UTF_8);
            assertTrue(text.contains("context:trans"), text);
            ProjectStorageSettings settings = manager.getSettingsOrDefault(project);
            assertEquals(List.of(StorageID.create("context:trans")), settings.getEdit().getStorageIDs());
            assertTrue(settings.getEdit().getRules().isEmpty());

            // Replaces the read list wholesale; the previous two ids are gone afterwards.
            manager.saveReadStorageIds(project, List.of(StorageID.create("context:trans")));
            assertEquals(List.of(StorageID.create("context:trans")), manager.getReadStorageIds(project));
        }
        finally
        {
            manager.removeChangeListener(listener);
        }
    }

    @Test
    void projectWithoutFileGetsItsOlderPreferences() throws Exception
    {
        IStorageSettingsManager manager = TestRuntime.get(IStorageSettingsManager.class);
        IProject project = TestRuntime.createProject("NoSettings", "default=ru", "languages=en");
        // Older settings live in project preferences under the storage node: "order" holds read
        // ids separated by semicolons, and "defaulEditing" holds the editing id.
        Preferences node = new ProjectScope(project).getNode("com.e1c.langtool").node("storage");
        node.put("order", "dictionary:common;context:trans");
        node.put("defaulEditing", "context:trans");
        // Flushes so the preferences are stored before the manager reads them.
        node.flush();

        ProjectStorageSettings settings = manager.getSettingsOrDefault(project);
        assertEquals(List.of(StorageID.create("dictionary:common"), StorageID.create("context:trans")),
            settings.getReadStorageIds());
        assertEquals(List.of(StorageID.create("context:trans")), settings.getEdit().getStorageIDs());
        // Settings built from preferences do not create the YAML file.
        assertFalse(project.getFile(".settings/translation_storages.yml").exists());
    }

    @Test
    void malformedFileGetsAnErrorMarkerOnItsLine() throws Exception
    {
        IStorageSettingsManager manager = TestRuntime.get(IStorageSettingsManager.class);
        // The value "a: b" after "presentation:" on the fourth line is not valid YAML, so the
        // whole file fails to parse.
        IProject project = projectWithSettings("read: [dictionary:common]\ndictionary:\n  common:\n    presentation: a: b\n");
        manager.getSettingsOrDefault(project);
        TestRuntime.waitForJobs();

        IMarker[] markers = project.getFile(".settings/translation_storages.yml")
            .findMarkers(MARKER, true, IResource.DEPTH_ZERO);
        assertEquals(1, markers.length);
        assertEquals(IMarker.SEVERITY_ERROR, markers[0].getAttribute(IMarker.SEVERITY, -1));
        // The marker line is the fourth line, where the parse error sits.
        assertEquals(4, markers[0].getAttribute(IMarker.LINE_NUMBER, -1));
        assertTrue(markers[0].getAttribute(IMarker.MESSAGE, "").startsWith("Cannot parse YAML settings"));
    }

    @Test
    void validatorReportsFindingsAtTheirObjects() throws Exception
    {
        IStorageSettingsManager manager = TestRuntime.get(IStorageSettingsManager.class);
        // One fault of each kind: a rule with no storages, an edit storage that is not declared, a
        // read id that cannot be parsed, and an unsupported dictionary format.
        IProject project = projectWithSettings(String.join("\n",
            "edit:",
            "  storages: [dictionary:common, dictionary:missing]",
            "  rules:",
            "    norule:",
            "      when:",
            "        language_code: en",
            "read: [dictionary:common, broken]",
            "dictionary:",
            "  common:",
            "    presentation: Common",
            "    format: xml",
            ""));
        try
        {
            manager.getSettingsOrDefault(project);
            TestRuntime.waitForJobs();

            // Keys each marker by its message with its line as the value; toMap would throw on a
            // repeated message, so each finding must be reported once.
            Map<String, Integer> found = Arrays.stream(project.getFile(".settings/translation_storages.yml")
                .findMarkers(MARKER, true, IResource.DEPTH_ZERO))
                .collect(Collectors.toMap(m -> m.getAttribute(IMarker.MESSAGE, ""),
                    m -> m.getAttribute(IMarker.LINE_NUMBER, -1)));
            assertEquals(Map.of(
                "Rule should have at least one storage ID in the storages list", 5,
                "Storage ID \"dictionary:missing\" cannot be found in the project settings", 2,
                "Storage ID cannot be parsed from string \"broken\"", 7,
                "Dictionary format type \"xml\" is not supported", 10), found);
        }
        finally
        {
            // The broken read list would fail the readers that walk every project of the workspace.
            project.delete(true, null);
        }
    }

    @Test
    void rulesAndFeatureFiltersDecideWhatAStorageTakes() throws Exception
    {
        // Needs no settings file, since the checks below are static utilities applied to a
        // hand-built key.
        IProject project = TestRuntime.createProject("Rules");
        // The feature built with setId is refused by model NONE and accepted by unique ONLY below.
        // The one built with setInterface is accepted by model NONE and refused by unique ONLY.
        FeatureSettings model = new CommonFeatureSettings.Builder().setFeature("Synonym").setId().build();
        FeatureSettings iface = new CommonFeatureSettings.Builder().setFeature("Title").setInterface().build();
        // The feature_key_regex below matches this key as Catalog.Products.Synonym, its three
        // parts joined with dots.
        ContextTranslationKey key = new ContextTranslationKeyImpl(project, new Path("src/Catalog.txt"),
            SegmentFeatureKey.create("Catalog", "Products", "Synonym"), model, "Товар");
        TranslateLanguage en = new TranslateLanguage("en", "English", "English", TranslationOption.INTERFACE);
        TranslateLanguage de = new TranslateLanguage("de", "German", "German", TranslationOption.INTERFACE);

        RuleSettings rule = new RuleSettings();
        // A rule with no storages never admits a string, whatever its conditions.
        assertFalse(StorageSettingsUtils.canStoreByRule(rule, key, en), "a rule without storages");
        rule.getStorages().add(StorageID.create("dictionary:common"));
        // An empty when map places no condition, so any key and language pass.
        assertTrue(StorageSettingsUtils.canStoreByRule(rule, key, en), "an empty when");
        rule.getWhen().put("language_code", "en");
        assertTrue(StorageSettingsUtils.canStoreByRule(rule, key, en));
        // language_code is compared with the language's code, so de is refused when the rule asks
        // for en.
        assertFalse(StorageSettingsUtils.canStoreByRule(rule, key, de));
        rule.getWhen().put("feature_key_regex", "Catalog\\..*\\.Synonym");
        rule.getWhen().put("resource_path_regex", "src/.*");
        rule.getWhen().put("value_regex", "Тов.*");
        // All three regexes match here: the key, the path src/Catalog.txt, and the value "Товар".
        assertTrue(StorageSettingsUtils.canStoreByRule(rule, key, en));
        rule.getWhen().put("value_regex", "Цена");
        // A value regex that does not match "Товар" turns the result to false even though the
        // other conditions still hold.
        assertFalse(StorageSettingsUtils.canStoreByRule(rule, key, en));
        rule.getWhen().put("value_regex", "");
        rule.getWhen().put("resource_path_regex", "other/.*");
        // A path outside src makes the rule refuse the string.
        assertFalse(StorageSettingsUtils.canStoreByRule(rule, key, en));
        rule.getWhen().remove("resource_path_regex");
        rule.getWhen().put("feature_key_regex", "Document\\..*");
        // With the path condition removed, a feature key regex for Document still refuses a
        // Catalog key.
        assertFalse(StorageSettingsUtils.canStoreByRule(rule, key, en));

        // An empty filter map admits any feature, and ANY admits a feature whether or not it has
        // the property.
        assertTrue(StorageSettingsUtils.canStoreFeature(Map.of(), model));
        assertTrue(StorageSettingsUtils.canStoreFeature(Map.of("model", FeatureSettingsFilter.ANY), iface));
        assertFalse(StorageSettingsUtils.canStoreFeature(Map.of("model", FeatureSettingsFilter.NONE), model));
        assertTrue(StorageSettingsUtils.canStoreFeature(Map.of("model", FeatureSettingsFilter.NONE), iface));
        assertTrue(StorageSettingsUtils.canStoreFeature(Map.of("unique", FeatureSettingsFilter.ONLY), model));
        assertFalse(StorageSettingsUtils.canStoreFeature(Map.of("unique", FeatureSettingsFilter.ONLY), iface));
        // Requiring interface and forbidding id together refuse the feature built with setId.
        assertFalse(StorageSettingsUtils.canStoreFeature(
            Map.of("interface", FeatureSettingsFilter.ONLY, "id", FeatureSettingsFilter.NONE), model));
    }
}
