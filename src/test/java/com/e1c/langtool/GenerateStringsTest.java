/*
 * Tests generation of translation strings into a dictionary storage. Each test builds a project
 * whose settings read one dictionary named common and which has two source files. It then sets up
 * a generator with that project's interface languages, a storage id and a fill-up mode, runs
 * collection, and inspects the lines written to common_en.dict. The helpers are used in order:
 * project, then generator, and dictionary only after the generator has saved and been disposed.
 * The cases cover filling from the source text, restricting to chosen sources, keeping existing
 * translations, filling from a provider with its language check, an unknown storage id, and a
 * provider result refused because another key already uses it.
 */
package com.e1c.langtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.langtool.external.InvalidLanguagesException;
import com.e1c.langtool.generatestring.FillUpType;
import com.e1c.langtool.generatestring.InvalidStorageIdException;
import com.e1c.langtool.generatestring.ProjectGenerateTranslationStrings;
import com.e1c.langtool.generatestring.ProjectObjectsGenerateTranslationStrings;
import com.e1c.langtool.host.HostFeatureSettings;
import com.e1c.langtool.platform.ITranslatingProject;
import com.e1c.langtool.platform.ITranslatingProjectManager;
import com.e1c.langtool.platform.TranslateLanguage;
import com.e1c.langtool.storage.ITranslationStorageProvider.DictionaryStorage;
import com.e1c.langtool.storage.StorageID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

class GenerateStringsTest
{
    /**
     * Builds the shared fixture: storage settings that read only dictionary:common, a languages
     * file whose languages line is the argument verbatim, and two source files under src holding
     * CollectingTest's products and prices text. Passing "en, de" therefore gives a project with
     * two interface languages, which the provider test needs.
     */
    static IProject project(String languages) throws Exception
    {
        IProject project = StorageSettingsTest.projectWithSettings("read: [dictionary:common]\ndictionary: {common: {}}\n");
        TestRuntime.writeFile(project.getFile("languages.properties"), "default=ru\nlanguages=" + languages
            + "\nmodel=en\n");
        project.getFolder("src").create(true, true, null);
        TestRuntime.writeFile(project.getFile("src/Products.strings"), CollectingTest.PRODUCTS);
        TestRuntime.writeFile(project.getFile("src/Prices.strings"), CollectingTest.PRICES);
        return project;
    }

    static ProjectGenerateTranslationStrings generator(IProject project, FillUpType fillUp, String storage)
        throws Exception
    {
        return generator(TestRuntime.get(ProjectGenerateTranslationStrings.class), project, fillUp, storage);
    }

    /**
     * Generic, so a subclass such as ProjectObjectsGenerateTranslationStrings comes back with its
     * own type and its extra setters stay reachable. The language list is a fresh ArrayList of the
     * translating project's interface languages, so the generator targets exactly the languages
     * that project() wrote.
     */
    static <T extends ProjectGenerateTranslationStrings> T generator(T generator, IProject project,
        FillUpType fillUp, String storage) throws Exception
    {
        ITranslatingProject translating = TestRuntime.get(ITranslatingProjectManager.class).getProject(project);
        generator.setTranslatingProject(translating);
        generator.setLanguages(new ArrayList<>(translating.getInterfaceLanguages()));
        // The raw string is accepted here even when no such storage exists. An id like
        // "nosuch:storage" only shows up later, as an InvalidStorageIdException when strings are
        // collected.
        generator.setStorageId(StorageID.create(storage));
        generator.setFillUpType(fillUp);
        return generator;
    }

    /**
     * Splits common_en.dict on newlines into a set, so line order is ignored and duplicate lines
     * collapse. Keys appear in their escaped form, with a space written as backslash-space, as in
     * "Список\\ товаров".
     */
    static Set<String> dictionary(IProject project) throws Exception
    {
        return Arrays.stream(StorageTest.read(project.getFile("common_en.dict")).split("\n"))
            .collect(Collectors.toSet());
    }

    @Test
    void stringsAreGeneratedFromTheSourceLanguage() throws Exception
    {
        IProject project = project("en");
        ProjectGenerateTranslationStrings generator = generator(project, FillUpType.FROM_SOURCE_LANGUAGE,
            "dictionary:common");
        assertTrue(generator.checkSettings());
        generator.collectAndSaveStrings(new NullProgressMonitor());
        generator.dispose();
        // Copying the errors into a List makes the comparison with List.of() independent of the
        // collection type getErrors returns.
        assertEquals(List.of(), List.copyOf(generator.getErrors()));
        // With FROM_SOURCE_LANGUAGE each string is written with its own source text as the
        // translation, e.g. "Цены=Цены".
        assertEquals(Set.of("Товары=Товары", "Список\\ товаров=Список товаров", "Цены=Цены"), dictionary(project));
    }

    @Test
    void selectedSourcesAloneAreGenerated() throws Exception
    {
        IProject project = project("en");
        ProjectObjectsGenerateTranslationStrings generator = generator(
            TestRuntime.get(ProjectObjectsGenerateTranslationStrings.class), project, FillUpType.FROM_SOURCE_LANGUAGE,
            "dictionary:common");
        // Only Prices.strings is passed, so the dictionary ends up holding its single string and
        // nothing from Products.strings.
        generator.setProjectObjects(List.of(TranslationUtils.getTranslationSource(project.getFile("src/Prices.strings"))));
        generator.collectAndSaveStrings(new NullProgressMonitor());
        generator.dispose();
        assertEquals(Set.of("Цены=Цены"), dictionary(project));
    }

    @Test
    void translatedStringsAreLeftOutUnlessNotFilledUp() throws Exception
    {
        IProject project = project("en");
        TranslateLanguage en = StorageTest.language(project, "en");
        DictionaryStorage common = StorageTest.storage(project, "dictionary:common");
        // Pre-translates one of the three strings so the fill-up modes below can be told apart by
        // how they treat it.
        common.setTranslation(new DictionaryTranslationKey(HostFeatureSettings.SYNONYM, "Цены"), en, "Prices", true);

        ProjectGenerateTranslationStrings notFilled = generator(project, FillUpType.NOT_FILLUP, "dictionary:common");
        notFilled.collectAndSaveStrings(new NullProgressMonitor());
        notFilled.dispose();
        // NOT_FILLUP writes untranslated strings with an empty value and keeps the stored "Prices"
        // for "Цены".
        assertEquals(Set.of("Товары=", "Список\\ товаров=", "Цены=Prices"), dictionary(project));

        // A second project gets the same pre-translation so the from-source mode can be checked on
        // the collected values alone, without saving.
        IProject other = project("en");
        DictionaryStorage otherCommon = StorageTest.storage(other, "dictionary:common");
        otherCommon.setTranslation(new DictionaryTranslationKey(HostFeatureSettings.SYNONYM, "Цены"), en, "Prices",
            true);
        ProjectGenerateTranslationStrings fromSource = generator(other, FillUpType.FROM_SOURCE_LANGUAGE,
            "dictionary:common");
        assertTrue(fromSource.collectStrings(new NullProgressMonitor()));
        // Collecting alone returns true, and the already translated "Цены" is absent from the
        // collected values; only the two untranslated strings remain.
        assertEquals(Set.of("Товары", "Список товаров"), fromSource.getCollectedValues().stream()
            .map(v -> v.getContextKey().getValue()).collect(Collectors.toSet()));
        fromSource.dispose();
    }

    @Test
    void providerFillsTheStringsAndItsLanguagesAreChecked() throws Exception
    {
        IProject project = project("en");
        ProjectGenerateTranslationStrings generator = generator(project, FillUpType.FROM_PROVIDER,
            "dictionary:common");
        // The TRANSLIT provider transliterates the Cyrillic text, giving e.g. "Цены" to "Tseny".
        generator.setTranslationProviderId(TranslationProviderTest.TRANSLIT);
        generator.collectAndSaveStrings(new NullProgressMonitor());
        generator.dispose();
        assertEquals(Set.of("Товары=Tovary", "Список\\ товаров=Spisok tovarov", "Цены=Tseny"), dictionary(project));

        ProjectGenerateTranslationStrings german = generator(project("en, de"), FillUpType.FROM_PROVIDER,
            "dictionary:common");
        german.setTranslationProviderId(TranslationProviderTest.TRANSLIT);
        // Once de is among the interface languages, checkSettings returns false and the first
        // recorded error is an InvalidLanguagesException. This shows the provider is refused for
        // that language set.
        assertFalse(german.checkSettings());
        assertTrue(german.getErrors().iterator().next() instanceof InvalidLanguagesException);
    }

    @Test
    void unknownStorageIsAnError() throws Exception
    {
        ProjectGenerateTranslationStrings generator = generator(project("en"), FillUpType.FROM_SOURCE_LANGUAGE,
            "nosuch:storage");
        // An unknown storage makes collectStrings return false instead of throwing, and the cause
        // is left in getErrors.
        assertFalse(generator.collectStrings(new NullProgressMonitor()));
        generator.dispose();
        assertTrue(generator.getErrors().iterator().next() instanceof InvalidStorageIdException);
    }

    @Test
    void translationUsedByAnotherUniqueKeyIsRefusedAndNotSaved() throws Exception
    {
        IProject project = project("en");
        TranslateLanguage en = StorageTest.language(project, "en");
        DictionaryStorage common = StorageTest.storage(project, "dictionary:common");
        common.setTranslation(new DictionaryTranslationKey(HostFeatureSettings.SYNONYM, "Расценки"), en, "Tseny", true);

        // The validator found through the registry refuses the provider's "Tseny" for "Цены".
        ProjectGenerateTranslationStrings generator = generator(project, FillUpType.FROM_PROVIDER,
            "dictionary:common");
        generator.setTranslationProviderId(TranslationProviderTest.TRANSLIT);
        generator.collectAndSaveStrings(new NullProgressMonitor());
        generator.dispose();
        // "Цены" is saved with an empty value, while the earlier entry "Расценки=Tseny" is left
        // untouched.
        assertTrue(dictionary(project).contains("Цены="));
        assertTrue(dictionary(project).contains("Расценки=Tseny"));
    }
}
