/*
 * Runs the project's translation storages end to end inside the shared test runtime. Each test
 * builds a project from lines of storage settings, edits dictionary or context storages, and
 * checks the result in two places: the files on disk and the storage manager's translation reader.
 * The static helpers at the top make projects, languages, keys and storages, and
 * TranslationProviderTest reuses them too. Edits passed with a last argument of true are written
 * to disk later, so those tests poll the workspace with awaitFile. The one test that passes false
 * writes its file at once with saveFiles.
 */
package com.e1c.langtool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.langtool.collector.PersistableFeatureValue;
import com.e1c.langtool.collector.SegmentFeatureKey;
import com.e1c.langtool.platform.ITranslatingProject;
import com.e1c.langtool.platform.ITranslatingProjectManager;
import com.e1c.langtool.platform.TranslateLanguage;
import com.e1c.langtool.settings.CommonFeatureSettings;
import com.e1c.langtool.settings.FeatureSettings;
import com.e1c.langtool.storage.GlobalEditingContext;
import com.e1c.langtool.storage.IStorageSettingsManager;
import com.e1c.langtool.storage.ITranslationStorageManager;
import com.e1c.langtool.storage.ITranslationStorageProvider.ContextStorage;
import com.e1c.langtool.storage.ITranslationStorageProvider.DictionaryStorage;
import com.e1c.langtool.storage.ModelValueAlreadyInUseException;
import com.e1c.langtool.storage.StorageID;
import com.e1c.langtool.storage.StorageValueChangeEvent;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;

class StorageTest
{
    /**
     * Three feature kinds the tests mix. INTERFACE is an interface string, MODEL is a model
     * string, and UNIQUE is marked as an id, which is what makes the storage refuse a translation
     * already used by another key.
     */
    static final FeatureSettings INTERFACE = new CommonFeatureSettings.Builder().setFeature("Title").setInterface().build();
    static final FeatureSettings MODEL = new CommonFeatureSettings.Builder().setFeature("Synonym").build();
    static final FeatureSettings UNIQUE = new CommonFeatureSettings.Builder().setFeature("Name").setId().build();

    /**
     * Each argument is one line of the settings text. For example, ("read: [dictionary:common]",
     * "dictionary: {common: {}}") becomes "read: [dictionary:common]\ndictionary: {common: {}}\n",
     * with a final newline added.
     */
    static IProject translatingProject(String... settings) throws Exception
    {
        IProject project = StorageSettingsTest.projectWithSettings(String.join("\n", settings) + "\n");
        return project;
    }

    static TranslateLanguage language(IProject project, String code) throws Exception
    {
        ITranslatingProject translating = TestRuntime.get(ITranslatingProjectManager.class).getProject(project);
        // Picks the first interface language with this code. orElseThrow fails the test at once
        // with NoSuchElementException if the project does not declare the language.
        return translating.getInterfaceLanguages().stream().filter(l -> l.getLanguageCode().equals(code)).findFirst()
            .orElseThrow();
    }

    static ContextTranslationKey key(IProject project, String resource, FeatureSettings settings, String value)
    {
        return new ContextTranslationKeyImpl(project, new Path(resource), SegmentFeatureKey.create("Catalog",
            new Path(resource).removeFileExtension().lastSegment(), settings.getName()), settings, value);
    }

    static <T> T storage(IProject project, String id) throws Exception
    {
        // The cast is unchecked, so nothing is checked here. A storage of the wrong kind fails
        // with ClassCastException only where the caller uses it as a concrete type.
        @SuppressWarnings("unchecked")
        T storage = (T)TestRuntime.get(ITranslationStorageManager.class).getStorage(project, StorageID.create(id));
        return storage;
    }

    /**
     * Waits for the save job to leave the file with this text (null: to delete it).
     */
    static void awaitFile(IFile file, String text) throws Exception
    {
        // The deadline is 15 seconds from the first call, polled every 50 ms.
        long end = System.currentTimeMillis() + 15000;
        // With null, the wait ends once the file is gone. Otherwise it ends once the readable
        // content equals the text exactly, including the final newline.
        while (!(text == null ? !file.exists() : text.equals(readIfWritten(file))))
        {
            if (System.currentTimeMillis() > end)
                assertEquals(text, readIfWritten(file), file.getFullPath().toString());
            Thread.sleep(50);
        }
    }

    /**
     * The file's text, or null while the save job has not yet written it.
     */
    static String readIfWritten(IFile file) throws Exception
    {
        try
        {
            return file.exists() ? read(file) : null;
        }
        catch (CoreException e)
        {
            // A read that throws CoreException counts as not yet written, so awaitFile keeps
            // polling instead of failing on a transient error.
            return null;
        }
    }

    static String read(IFile file) throws Exception
    {
        // Passing true to getContents reads the file even when the workspace is out of sync with
        // the disk. The file is decoded as UTF-8 because the keys are Cyrillic.
        try (var in = file.getContents(true))
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void editStorageWritesTheDictionaryFileAndAReaderFindsIt() throws Exception
    {
        // The edit storage writes into dictionary:common, and the same dictionary is the only read
        // storage. With no file_path given, English lands in common_en.dict at the project root.
        IProject project = translatingProject("edit: {storages: [dictionary:common]}", "read: [dictionary:common]",
            "dictionary: {common: {}}");
        TranslateLanguage en = language(project, "en");
        ContextStorage edit = storage(project, "edit:default");
        List<StorageValueChangeEvent> events = new CopyOnWriteArrayList<>();
        edit.addValueChangedListener(events::add);

        ContextTranslationKey key = key(project, "src/Products.txt", INTERFACE, "Товар");
        // The comment carried by the PersistableFeatureValue is written as a "# " line directly
        // above its entry.
        edit.setTranslation(new PersistableFeatureValue(key, false, "Goods of the shop"), en, "Product", true);
        assertTrue(events.stream().anyMatch(e -> "Product".equals(e.getNewTranslation())));

        awaitFile(project.getFile("common_en.dict"), "# Goods of the shop\nТовар=Product\n");
        // The reader is asked with a dictionary key of only the feature settings and the source
        // text, so the resource that gave the context key plays no part in the lookup.
        assertEquals("Product", TestRuntime.get(ITranslationStorageManager.class).getTranslationReader(project)
            .getStoredTranslation(new DictionaryTranslationKey(INTERFACE, "Товар"), en));
        assertEquals("Goods of the shop", edit.getComment(key, en));
    }

    @Test
    void projectWithoutSettingsEditsItsDefaultDictionary() throws Exception
    {
        // Language lines are given but no storage settings, so both the edit and read storages
        // come from the defaults.
        IProject project = TestRuntime.createProject("NoSettings", "default=ru", "languages=en", "model=en");
        TranslateLanguage en = language(project, "en");
        ContextStorage edit = storage(project, "edit:default");
        // A key with no comment yields an entry with no "# " line.
        edit.setTranslation(key(project, "src/Products.txt", INTERFACE, "Товар"), en, "Goods", true);

        awaitFile(project.getFile("common_en.dict"), "Товар=Goods\n");
        assertEquals(List.of(StorageID.create("dictionary:common")),
            TestRuntime.get(IStorageSettingsManager.class).getReadStorageIds(project));
        assertEquals("Goods", TestRuntime.get(ITranslationStorageManager.class).getTranslationReader(project)
            .getStoredTranslation(new DictionaryTranslationKey(INTERFACE, "Товар"), en));
    }

    @Test
    void explicitSaveCreatesMissingFoldersAndReturnsTheFileWithItsHash() throws Exception
    {
        // file_path names l10n/glossary.dict. The language code goes in before the extension,
        // giving l10n/glossary_en.dict, and the l10n folder does not exist yet.
        IProject project = translatingProject("edit: {storages: [dictionary:glossary]}", "read: [dictionary:glossary]",
            "dictionary: {glossary: {file_path: l10n/glossary.dict}}");
        TranslateLanguage en = language(project, "en");
        ContextStorage edit = storage(project, "edit:default");
        ContextTranslationKey key = key(project, "src/Products.txt", INTERFACE, "Товар");
        // With false, nothing is written in the background. saveFiles below writes the file
        // instead.
        edit.setTranslation(key, en, "Product", false);

        IFile file = project.getFile("l10n/glossary_en.dict");
        Map<IFile, byte[]> saved = edit.saveFiles(List.of(key), en, Hashing.sha256());
        assertEquals(Set.of(file), saved.keySet());
        assertEquals("Товар=Product\n", read(file));
        assertArrayEquals(Hashing.sha256().hashBytes(file.getContents().readAllBytes()).asBytes(), saved.get(file));
    }

    @Test
    void malformedLineOfADictionaryFileIsPassedOver() throws Exception
    {
        IProject project = translatingProject("read: [dictionary:common]", "dictionary: {common: {}}");
        TestRuntime.writeFile(project.getFile("common_en.dict"), "Стол=Table\nСту\\u00zzл=Chair\nЦена=Price\n");
        DictionaryStorage common = storage(project, "dictionary:common");
        TranslateLanguage en = language(project, "en");
        assertEquals("Table", common.getTranslation(new DictionaryTranslationKey(INTERFACE, "Стол"), en));
        assertEquals("Price", common.getTranslation(new DictionaryTranslationKey(INTERFACE, "Цена"), en));
    }

    @Test
    void dictionaryRemovesMovesAndDeletesAFileLeftEmpty() throws Exception
    {
        IProject project = translatingProject("read: [dictionary:words]",
            "dictionary: {words: {file_path: dict/words}}");
        TranslateLanguage en = language(project, "en");
        DictionaryStorage words = storage(project, "dictionary:words");
        TranslationKey table = new DictionaryTranslationKey(INTERFACE, "Стол");
        TranslationKey chair = new DictionaryTranslationKey(INTERFACE, "Стул");
        IFile file = project.getFile("dict/words_en.dict");

        words.setTranslation(table, en, "Table", true);
        words.setComment(table, en, "furniture", true);
        // The move carries both the translation and the comment to the new key.
        words.moveTranslation(table, chair, en, true);
        // A key that holds nothing reads as an empty string, not null.
        assertEquals("", words.getTranslation(table, en));
        assertEquals("Table", words.getTranslation(chair, en));
        assertEquals("furniture", words.getComment(chair, en));
        awaitFile(file, "# furniture\nСтул=Table\n");

        // A file changed outside is read again.
        TestRuntime.writeFile(file, "Стул=Chair\n");
        assertEquals("Chair", words.getTranslation(chair, en));

        // Removing the only entry leaves nothing to keep, so the storage deletes the file.
        // awaitFile with null waits for that deletion.
        words.removeTranslation(chair, en, true);
        awaitFile(file, null);
    }

    @Test
    void contextStorageWritesOneFileAResourceAsItsSettingsSay() throws Exception
    {
        // Two context storages in read order: trans keeps one context folder, and single names
        // every file "all".
        IProject project = translatingProject("read: [context:trans, context:single]",
            "context:",
            "  trans: {settings: {max_context_folders: '1'}}",
            "  single: {settings: {replace_file_name: all}}");
        TranslateLanguage en = language(project, "en");
        // The expected paths show both settings for src/catalogs/Products.txt. With
        // max_context_folders '1' the file is src/Products_en.properties. With replace_file_name
        // all, the file stays in src/catalogs but is named all_en.properties. The storages are
        // cast inline because storage has no target type to infer here.
        ContextTranslationKey key = key(project, "src/catalogs/Products.txt", INTERFACE, "Товар");

        ((ContextStorage)storage(project, "context:trans")).setTranslation(key, en, "Product", true);
        ((ContextStorage)storage(project, "context:single")).setTranslation(key, en, "Goods", true);
        awaitFile(project.getFile("src/Products_en.properties"), "Catalog.Products.Title=Product\n");
        awaitFile(project.getFile("src/catalogs/all_en.properties"), "Catalog.Products.Title=Goods\n");

        // The first storage of the read order that holds a translation answers.
        assertEquals("Product", TestRuntime.get(ITranslationStorageManager.class).getTranslationReader(project)
            .getStoredTranslation(key, en));

        // A moved value takes its comment along.
        ContextStorage single = storage(project, "context:single");
        // The value carries the comment "Note", so the entry gets a "# Note" line.
        PersistableFeatureValue noted = new PersistableFeatureValue(key, false, "Note");
        single.setTranslation(noted, en, "Goods", true);
        single.moveTranslation(noted,
            new PersistableFeatureValue(key(project, "src/catalogs/Prices.txt", INTERFACE, "Цена"), false, "Note"), en,
            true);
        awaitFile(project.getFile("src/catalogs/all_en.properties"), "# Note\nCatalog.Prices.Title=Goods\n");
    }

    @Test
    void languageHeldByAnExternalProjectIsWrittenThere() throws Exception
    {
        IProject project = translatingProject("read: [dictionary:common]", "dictionary: {common: {}}");
        IProject external = TestRuntime.createProject("Language");
        ITranslatingProjectManager manager = TestRuntime.get(ITranslatingProjectManager.class);
        TranslateLanguage en = language(project, "en");
        manager.register(manager.getProject(project), external, List.of(en));

        DictionaryStorage common = storage(project, "dictionary:common");
        common.setTranslation(new DictionaryTranslationKey(INTERFACE, "Цена"), en, "Price", true);
        awaitFile(external.getFile("common_en.dict"), "Цена=Price\n");
        assertFalse(project.getFile("common_en.dict").exists());
    }

    @Test
    void readOrderAndFeatureFiltersChooseTheStorageThatAnswers() throws Exception
    {
        // models is read first and accepts model strings only. common is read second and takes
        // anything.
        IProject project = translatingProject("read: [dictionary:models, dictionary:common]",
            "dictionary:",
            "  models: {feature_filter: {model: ONLY}}",
            "  common: {}");
        TranslateLanguage en = language(project, "en");
        DictionaryStorage models = storage(project, "dictionary:models");
        DictionaryStorage common = storage(project, "dictionary:common");
        models.setTranslation(new DictionaryTranslationKey(MODEL, "Товар"), en, "Product", true);
        // The filter keeps an interface string out of the model dictionary.
        models.setTranslation(new DictionaryTranslationKey(INTERFACE, "Товар"), en, "Goods", true);
        // The interface translation lives only in common.
        common.setTranslation(new DictionaryTranslationKey(INTERFACE, "Товар"), en, "Goods", true);

        var reader = TestRuntime.get(ITranslationStorageManager.class).getTranslationReader(project);
        // The model key is answered by models. The interface key at 259 cannot be held by models,
        // so common answers it. An unknown key at 260 reads as an empty string.
        assertEquals("Product", reader.getStoredTranslation(new DictionaryTranslationKey(MODEL, "Товар"), en));
        assertEquals("Goods", reader.getStoredTranslation(new DictionaryTranslationKey(INTERFACE, "Товар"), en));
        assertEquals("", reader.getStoredTranslation(new DictionaryTranslationKey(INTERFACE, "Стол"), en));
    }

    @Test
    void uniqueFeatureRefusesATranslationUsedByAnotherKeyAndReadOnlyStoragesTakeNothing() throws Exception
    {
        IProject project = translatingProject("read: [dictionary:common, dictionary:fixed]",
            "dictionary:",
            "  common: {}",
            "  fixed: {read_only: true}");
        TranslateLanguage en = language(project, "en");
        DictionaryStorage common = storage(project, "dictionary:common");
        // UNIQUE is an id feature, so "Products" is now bound to this key.
        common.setTranslation(new DictionaryTranslationKey(UNIQUE, "Товары"), en, "Products", true);
        // The other key's translation differs only in case and is still refused, so the uniqueness
        // check ignores case.
        assertThrows(ModelValueAlreadyInUseException.class,
            () -> common.setTranslation(new DictionaryTranslationKey(UNIQUE, "Продукты"), en, "products", true));
        // Not unique: the same translation may serve several keys.
        common.setTranslation(new DictionaryTranslationKey(INTERFACE, "Продукты"), en, "Products", true);

        // The context edits by storage id rather than through a storage object.
        GlobalEditingContext context = new GlobalEditingContext(project,
            TestRuntime.get(ITranslationStorageManager.class));
        TranslationKey key = new DictionaryTranslationKey(INTERFACE, "Цена");
        // fixed is read_only, so this set raises no error but stores nothing, and the read below
        // gives an empty string.
        context.setTranslation(StorageID.create("dictionary:fixed"), key, en, "Price");
        assertEquals("", context.getTranslation(StorageID.create("dictionary:fixed"), key, en));
        context.setTranslation(StorageID.create("dictionary:common"), key, en, "Price");
        assertEquals("Price", context.getTranslation(StorageID.create("dictionary:common"), key, en));
    }
}
