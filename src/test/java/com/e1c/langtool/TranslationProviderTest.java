/*
 * Checks the external translation side: the registry's provider order, translation through the
 * manager and its shared cache, the dictionary storage as a provider, and the access limiter's
 * waits. Queries go from ru to en, and the cache keys use the same pair. Each cache test empties
 * the cache first and last, because the cache lives in the shared runtime.
 */
package com.e1c.langtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.langtool.external.ExternalApiAccessLimit;
import com.e1c.langtool.external.IExternalTranslationManager;
import com.e1c.langtool.external.ITranslationProviderRegistry;
import com.e1c.langtool.external.cache.ITranslationCacheManager;
import com.e1c.langtool.external.cache.TranslationQueryEntity;
import com.e1c.langtool.external.cache.TranslationResultEntity;
import com.e1c.langtool.query.ContextTranslationQuery;
import com.e1c.langtool.query.IMultiTranslationQuery;
import com.e1c.langtool.query.ISingleTranslationQuery;
import com.e1c.langtool.query.TranslationQuery;
import com.e1c.langtool.storage.ITranslationStorageProvider.DictionaryStorage;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

class TranslationProviderTest
{
    static final String TRANSLIT = "com.e1c.langtool.host.translit";
    static final String DICTIONARY = "com.e1c.langtool.storage.dictionary";

    static List<String> translate(String providerId, String text) throws Exception
    {
        // A single-text query answers with a list of translations for its one text.
        ISingleTranslationQuery query = new Text(text);
        return TestRuntime.get(IExternalTranslationManager.class).translate(query, providerId,
            new NullProgressMonitor());
    }

    /**
     * A plain text query, as a caller of the plug-in makes one.
     */
    static final class Text extends TranslationQuery implements ISingleTranslationQuery
    {
        private final String text;

        Text(String text)
        {
            // Both query types translate ru to en, the pair the cache keys below are built with.
            super("ru", "en", false);
            this.text = text;
        }

        @Override
        public String getText()
        {
            return text;
        }
    }

    /**
     * A query of several plain texts.
     */
    static final class Texts extends TranslationQuery implements IMultiTranslationQuery
    {
        private final List<String> texts;

        Texts(String... texts)
        {
            super("ru", "en", false);
            this.texts = List.of(texts);
        }

        @Override
        public List<String> getTexts()
        {
            return texts;
        }
    }

    @Test
    void providersComeInTheirOrder() throws Exception
    {
        ITranslationProviderRegistry registry = TestRuntime.get(ITranslationProviderRegistry.class);
        // The dictionary and context storages come first among the providers, followed by the
        // transliterating provider.
        assertEquals(List.of(DICTIONARY, "com.e1c.langtool.storage.context", TRANSLIT),
            registry.getExternalTranslationProvidersIds());
        // Only the transliterating provider passes the cacheable filter, so it is the only one
        // whose answers are cached.
        assertEquals(List.of(TRANSLIT), registry.getExternalTranslationProvidersIds(a -> a.isCacheable()));
    }

    @Test
    void namesAreTranslatedAsTextAndCached() throws Exception
    {
        IExternalTranslationManager manager = TestRuntime.get(IExternalTranslationManager.class);
        ITranslationCacheManager.ITranslationCache cache = TestRuntime.get(ITranslationCacheManager.ITranslationCache.class);
        // The cache is shared across tests, so it is emptied first to make the size checks exact.
        cache.removeAll();

        ContextTranslationQuery query = new ContextTranslationQuery.Builder("НаименованиеТовара", "en")
            .sourceLanguage("ru").build();
        // The name is split into words for the provider, and the answer is joined back into one
        // name. The cache entry below shows the split form "Наименование товара" and its answer
        // "Naimenovanie tovara".
        assertEquals(List.of("NaimenovanieTovara"), manager.translate(query, TRANSLIT, new NullProgressMonitor()));
        // The provider got the name as text, and its answer is kept under that text.
        TranslationQueryEntity key = new TranslationQueryEntity(TRANSLIT, "ru", "en", "Наименование товара");
        assertEquals(List.of("Naimenovanie tovara"), cache.get(key).getTranslations());
        assertEquals(1, cache.size());

        // The same query again is answered from the cache, not by the provider.
        cache.put(key, new TranslationResultEntity(List.of("Name of goods")));
        assertEquals(List.of("NameOfGoods"), manager.translate(query, TRANSLIT, new NullProgressMonitor()));
        assertEquals(1, cache.size());

        cache.removeAll();
        assertEquals(0, cache.size());
    }

    @Test
    void multiTextAnswersAreCachedAndRemovedKeyByKey() throws Exception
    {
        IExternalTranslationManager manager = TestRuntime.get(IExternalTranslationManager.class);
        ITranslationCacheManager.ITranslationCache cache = TestRuntime.get(ITranslationCacheManager.ITranslationCache.class);
        cache.removeAll();
        TranslationQueryEntity table = new TranslationQueryEntity(TRANSLIT, "ru", "en", "Стол");
        TranslationQueryEntity chair = new TranslationQueryEntity(TRANSLIT, "ru", "en", "Стул");

        // A multi-text query answers per text, and each text is cached under its own key.
        Map<String, List<String>> answers = manager.translate(new Texts("Стол", "Стул"), TRANSLIT, new NullProgressMonitor());
        assertEquals(answers.get("Стол"), cache.get(table).getTranslations());
        assertEquals(answers.get("Стул"), cache.get(chair).getTranslations());
        // Only the entry for Стол is replaced, so only that text's answer changes on the next
        // query.
        cache.put(table, new TranslationResultEntity(List.of("Table")));
        assertEquals(List.of("Table"),
            manager.translate(new Texts("Стол", "Стул"), TRANSLIT, new NullProgressMonitor()).get("Стол"));

        // This overload removes just the keys it is given. The entry for Стул survives.
        cache.removeAll(List.of(table).iterator());
        assertNull(cache.get(table));
        assertEquals(answers.get("Стул"), cache.get(chair).getTranslations());
        cache.removeAll();
    }

    @Test
    void dictionaryStorageProviderSuggestsStoredTranslations() throws Exception
    {
        // Reuses StorageTest's helpers to put a stored translation in a plain dictionary.
        IProject project = StorageTest.translatingProject("read: [dictionary:common]", "dictionary: {common: {}}");
        DictionaryStorage common = StorageTest.storage(project, "dictionary:common");
        common.setTranslation(new DictionaryTranslationKey(StorageTest.INTERFACE, "Прилавок"),
            StorageTest.language(project, "en"), "Counter", true);

        assertEquals(List.of("Counter"), translate(DICTIONARY, "Прилавок"));
        // A text with no stored translation gives an empty list, not null.
        assertEquals(List.of(), translate(DICTIONARY, "Витрина"));
    }

    @Test
    void accessLimitHoldsCallersBackForThePeriod() throws Exception
    {
        // Two calls are allowed per 500 ms, so the third call waits until the period has passed.
        // Checking for 450 ms rather than 500 leaves room for clock granularity.
        ExternalApiAccessLimit calls = new ExternalApiAccessLimit(Duration.ofMillis(500), 2, Duration.ZERO, 0);
        long start = System.currentTimeMillis();
        calls.checkOrWaitAccessApiLimits();
        calls.checkOrWaitAccessApiLimits();
        calls.checkOrWaitAccessApiLimits();
        assertTrue(System.currentTimeMillis() - start >= 450);

        // Ten symbols are allowed per 500 ms. Two calls of 4 use 8, and the third would make 12,
        // so it waits.
        ExternalApiAccessLimit symbols = new ExternalApiAccessLimit(Duration.ZERO, 0, Duration.ofMillis(500), 10);
        start = System.currentTimeMillis();
        symbols.checkOrWaitSymbolLimits(4);
        symbols.checkOrWaitSymbolLimits(4);
        symbols.checkOrWaitSymbolLimits(4);
        assertTrue(System.currentTimeMillis() - start >= 450);
    }
}
