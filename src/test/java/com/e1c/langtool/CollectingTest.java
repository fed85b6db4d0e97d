/*
 * Integration tests of feature value collection over a project built on disk with two string
 * files. Each test makes its project with sourceProject and collects with parameters from the
 * all() builder or a narrower one. It then compares the values turned into "resource|feature
 * key|settings name|text" strings. collectAll runs the service on a two-thread pool and sorts the
 * result, so expected lists are sorted, while collectFile returns values in file order. The tests
 * cover source detection, the on-disk cache and its in-memory fallback, .transignore rules and the
 * collecting flags.
 */
package com.e1c.langtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.langtool.collector.CacheChangeEvent;
import com.e1c.langtool.collector.CollectingParameters;
import com.e1c.langtool.collector.FeatureSettingsFilter;
import com.e1c.langtool.collector.FeatureValue;
import com.e1c.langtool.collector.ICollectingCacheChangeListener;
import com.e1c.langtool.collector.ICollectingCacheManager;
import com.e1c.langtool.collector.ICollectingParameters;
import com.e1c.langtool.collector.IFeatureValueCollectingService;
import com.e1c.langtool.internal.CorePlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;

class CollectingTest
{
    /**
     * Text in one key=text line per string; each key comes back as the feature key of a collected
     * value.
     */
    static final String PRODUCTS = "Catalog.Products.Synonym=Товары\nCatalog.Products.Form.Title=Список товаров\n";
    static final String PRICES = "Catalog.Prices.Synonym=Цены\n";
    /**
     * Three values in all; sorted, Prices comes before Products, and within Products
     * "Catalog.Products.Form.Title" sorts before "Catalog.Products.Synonym" because F comes before
     * S.
     */
    static final List<String> ALL_VALUES = List.of("src/Prices.strings|Catalog.Prices.Synonym|Synonym|Цены",
        "src/Products.strings|Catalog.Products.Form.Title|Title|Список товаров",
        "src/Products.strings|Catalog.Products.Synonym|Synonym|Товары");

    static IProject sourceProject() throws Exception
    {
        IProject project = TestRuntime.createProject("Sources", "default=ru", "languages=en", "model=en");
        // The src folder is created first so both files written next have a parent folder.
        project.getFolder("src").create(true, true, null);
        TestRuntime.writeFile(project.getFile("src/Products.strings"), PRODUCTS);
        TestRuntime.writeFile(project.getFile("src/Prices.strings"), PRICES);
        return project;
    }

    static CollectingParameters.Builder all()
    {
        // Enables child objects, sub-resources, model and interface at once, and returns the
        // builder unbuilt so a test can add the cache or filters before build.
        return new CollectingParameters.Builder().collectChildObjects().collectSubResources().collectModel()
            .collectInterface();
    }

    /**
     * Every collected value as "resource|feature key|settings name|text", sorted.
     */
    static List<String> collectAll(IProject project, ICollectingParameters parameters) throws Exception
    {
        // The consumer may be called from the pool's threads, so the list must take concurrent
        // adds; the result is sorted because the order of those adds is not fixed.
        List<String> values = new CopyOnWriteArrayList<>();
        ExecutorService executor = Executors.newFixedThreadPool(2);
        TestRuntime.get(IFeatureValueCollectingService.class).collectAll(project, parameters,
            v -> values.add(describe(v)), executor, new NullProgressMonitor());
        executor.shutdown();
        // Shutdown lets queued tasks finish; the assertion fails the test if they have not all
        // ended within 30 seconds.
        assertTrue(executor.awaitTermination(30, TimeUnit.SECONDS));
        return values.stream().sorted().collect(Collectors.toList());
    }

    static String describe(FeatureValue value)
    {
        // The settings name is that of the feature settings, for example "Synonym" or "Title" in
        // the expected lists.
        return value.getContextKey().getResourceId() + "|" + value.getContextKey().getFeatureKey() + "|"
            + value.getContextKey().getFeatureSettings().getName() + "|" + value.getContextKey().getValue();
    }

    @Test
    void fileOfTheHostFormatIsCollectedWithItsKeysAndSettings() throws Exception
    {
        IProject project = sourceProject();
        // The properties file at the project root is not a translation source, while a .strings
        // file under src is one and has a collector.
        assertNull(TranslationUtils.getTranslationSource(project.getFile("languages.properties")));
        assertNotNull(TranslationUtils.getTranslationSource(project.getFile("src/Products.strings")));
        IFeatureValueCollectingService service = TestRuntime.get(IFeatureValueCollectingService.class);
        assertTrue(service.hasCollector(project.getFile("src/Products.strings")));

        List<FeatureValue> values = new ArrayList<>();
        service.collectFile(project.getFile("src/Products.strings"), all().build(), values::add,
            new NullProgressMonitor());
        // Unsorted here: collectFile gives the values in the order of the file's lines, Synonym
        // first.
        assertEquals(List.of("src/Products.strings|Catalog.Products.Synonym|Synonym|Товары",
            "src/Products.strings|Catalog.Products.Form.Title|Title|Список товаров"),
            values.stream().map(CollectingTest::describe).collect(Collectors.toList()));
    }

    @Test
    void cacheKeepsTheValuesUntilAFileChanges() throws Exception
    {
        IProject project = sourceProject();
        ICollectingCacheManager cacheManager = TestRuntime.get(ICollectingCacheManager.class);
        List<CacheChangeEvent> events = new CopyOnWriteArrayList<>();
        ICollectingCacheChangeListener listener = events::add;
        cacheManager.addChangeListener(listener);
        try
        {
            // Collected twice with the cache on: the second run must give the same values, and the
            // index file must exist under the plug-in state location in a folder named after the
            // project.
            assertEquals(ALL_VALUES, collectAll(project, all().enableCache().build()));
            assertEquals(ALL_VALUES, collectAll(project, all().enableCache().build()));
            assertTrue(Platform.getStateLocation(CorePlugin.getDefault().getBundle())
                .append("cache").append(project.getName()).append("index.db").toFile().exists());

            // Events from the first runs are cleared so only the file change can satisfy the check
            // below, which runs right after the write, so the event must have arrived by then.
            events.clear();
            TestRuntime.writeFile(project.getFile("src/Prices.strings"), "Catalog.Prices.Synonym=Прайс\n");
            assertTrue(events.stream().anyMatch(e -> e.getProject().equals(project)));
            // The new text must show up in the next cached run, which shows the change reached the
            // cache.
            assertTrue(collectAll(project, all().enableCache().build())
                .contains("src/Prices.strings|Catalog.Prices.Synonym|Synonym|Прайс"));
        }
        finally
        {
            cacheManager.removeChangeListener(listener);
        }
    }

    @Test
    void cacheThatCannotBeOpenedOnDiskKeepsTheValuesInMemory() throws Exception
    {
        IProject project = sourceProject();
        File folder = Platform.getStateLocation(CorePlugin.getDefault().getBundle()).append("cache")
            .append(project.getName()).toFile();
        // The parents are made so createNewFile can succeed; a plain file now sits where the cache
        // folder goes, and the assertion fails if something was already there.
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        // Both runs must still give every value, the second as well, even though nothing can be
        // stored on disk.
        assertEquals(ALL_VALUES, collectAll(project, all().enableCache().build()));
        assertEquals(ALL_VALUES, collectAll(project, all().enableCache().build()));
    }

    @Test
    void transignoreRulesRemoveExactlyWhatTheyName() throws Exception
    {
        IProject project = sourceProject();
        assertEquals(ALL_VALUES, collectAll(project, all().build()));
        // A bare resource name drops every value of that resource.
        TestRuntime.writeFile(project.getFile("src/.transignore"), "Prices.strings\n");
        assertEquals(List.of("src/Products.strings|Catalog.Products.Form.Title|Title|Список товаров",
            "src/Products.strings|Catalog.Products.Synonym|Synonym|Товары"), collectAll(project, all().build()));

        // A "resource:key" rule drops one value only; this run uses the cache, so the rule must
        // also hold there.
        TestRuntime.writeFile(project.getFile("src/.transignore"), "Products.strings:Catalog.Products.Synonym\n");
        assertEquals(List.of("src/Prices.strings|Catalog.Prices.Synonym|Synonym|Цены",
            "src/Products.strings|Catalog.Products.Form.Title|Title|Список товаров"),
            collectAll(project, all().enableCache().build()));

        // Rules on feature keys act on the values as they enter the cache.
        IProject other = sourceProject();
        // Wildcards on both sides drop every Synonym in any .strings file, leaving only the Title
        // value of Products.
        TestRuntime.writeFile(other.getFile("src/.transignore"), "*.strings:*.Synonym\n");
        assertEquals(List.of("src/Products.strings|Catalog.Products.Form.Title|Title|Список товаров"),
            collectAll(other, all().enableCache().build()));

        // A wildcard inside a resource matches the whole name, not its literal parts joined.
        IProject third = sourceProject();
        // "P*es.strings" must match Prices.strings but not Products.strings, whose name ends in
        // "ts.strings", so only the Products values stay.
        TestRuntime.writeFile(third.getFile("src/.transignore"), "P*es.strings\n");
        assertEquals(List.of("src/Products.strings|Catalog.Products.Form.Title|Title|Список товаров",
            "src/Products.strings|Catalog.Products.Synonym|Synonym|Товары"), collectAll(third, all().build()));
    }

    @Test
    void parametersChooseInterfaceModelAndFeatureFlags() throws Exception
    {
        IProject project = sourceProject();
        CollectingParameters.Builder interfaceOnly = new CollectingParameters.Builder().collectChildObjects()
            .collectSubResources().collectInterface();
        // Interface alone gives only the Title value, so the two Synonym values are the ones
        // collected as model.
        assertEquals(List.of("src/Products.strings|Catalog.Products.Form.Title|Title|Список товаров"),
            collectAll(project, interfaceOnly.enableCache().build()));

        CollectingParameters.Builder modelOnly = new CollectingParameters.Builder().collectChildObjects()
            .collectSubResources().collectModel().enableCache();
        // setCollectModelType on the next statement changes this same builder, so modelOnly is
        // computed-only from then on.
        assertEquals(2, collectAll(project, modelOnly.build()).size());
        // The host's strings are not computed, so a computed-only request takes none of them.
        assertEquals(List.of(), collectAll(project,
            modelOnly.setCollectModelType(ICollectingParameters.CollectModelType.COMPUTED_ONLY).build()));

        // The plug-in's own filter keeps the values whose settings fit, as they are read from the cache.
        assertEquals(2, collectAll(project, all().enableCache()
            .setFilterParameters(Map.of(FeatureSettingsFilter.PARAM_FEATURE_SETTINGS_ID, "true")).build()).size());
        // The filter parameter was given above as the string "true", which left two values, and
        // here as the boolean false, which leaves only the Title value.
        assertEquals(List.of("src/Products.strings|Catalog.Products.Form.Title|Title|Список товаров"),
            collectAll(project, all().enableCache()
                .setFilterParameters(Map.of(FeatureSettingsFilter.PARAM_FEATURE_SETTINGS_ID, false)).build()));
    }
}
