/*
 * Tests the regex dictionary format. A YAML file of pattern items is read through a project's
 * translation reader, ahead of an ordinary dictionary that supplies words for captured groups. A
 * separate test checks that such a file is recognised by its own content type.
 */
package com.e1c.langtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.e1c.langtool.platform.TranslateLanguage;
import com.e1c.langtool.storage.IProjectTranslationReader;
import com.e1c.langtool.storage.ITranslationStorageManager;
import com.e1c.langtool.storage.ITranslationStorageProvider.DictionaryStorage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.junit.jupiter.api.Test;

class RegExDictionaryTest
{
    /**
     * The first item has a pattern that cannot compile, and the second has a test string that its
     * own pattern does not match. The third also serves model strings. The fourth looks up its
     * first group in storage before putting it into "Price of ${1}".
     */
    static final String REGEX_FILE = String.join("\n",
        "!!com.e1c.langtool.storage.regex.model.RegExSettings",
        "languageCode: en",
        "items:",
        "- regEx: '('",
        "  translation: 'Broken'",
        "  testString: 'Товар 1'",
        "  isInterface: true",
        "- regEx: 'Цена (.+)'",
        "  translation: 'Cost of ${1}'",
        "  testString: 'Стоимость'",
        "  groupsFromStorage: ['${1}']",
        "  isInterface: true",
        "- regEx: 'Товар (\\d+)'",
        "  translation: 'Product ${1}'",
        "  testString: 'Товар 1'",
        "  isInterface: true",
        "  isModel: true",
        "- regEx: 'Цена (.+)'",
        "  translation: 'Price of ${1}'",
        "  testString: 'Цена товара'",
        "  groupsFromStorage: ['${1}']",
        "  isInterface: true",
        "");

    @Test
    void regexDictionaryTranslatesByPatternsAndStorageGroups() throws Exception
    {
        // Patterns come first in the read list and common second; common holds the word that a
        // captured group is translated through.
        IProject project = StorageTest.translatingProject(
            "read: [dictionary:patterns, dictionary:common]",
            "dictionary:",
            "  patterns: {format: dict-regex, file_path: patterns_regex, file_extension: yml}",
            "  common: {}");
        // The file name joins the configured file_path, the language code and file_extension:
        // patterns_regex, en and yml.
        TestRuntime.writeFile(project.getFile("patterns_regex_en.yml"), REGEX_FILE);
        TranslateLanguage en = StorageTest.language(project, "en");
        DictionaryStorage common = StorageTest.storage(project, "dictionary:common");
        // "Стол" mapped to "Table" is what the group in "Цена Стол" resolves to below.
        common.setTranslation(new DictionaryTranslationKey(StorageTest.INTERFACE, "Стол"), en, "Table", true);

        IProjectTranslationReader reader = TestRuntime.get(ITranslationStorageManager.class)
            .getTranslationReader(project);
        // "Товар 5" matches the third item, so ${1} is 5 and the result is "Product 5".
        assertEquals("Product 5",
            reader.getStoredTranslation(new DictionaryTranslationKey(StorageTest.INTERFACE, "Товар 5"), en));
        // The broken pattern and the item whose test string does not match are passed over.
        assertEquals("Price of Table",
            reader.getStoredTranslation(new DictionaryTranslationKey(StorageTest.INTERFACE, "Цена Стол"), en));
        // A group the dictionary does not know leaves the item without a result.
        assertEquals("",
            reader.getStoredTranslation(new DictionaryTranslationKey(StorageTest.INTERFACE, "Цена Стул"), en));
        // Model strings only take the items marked for the model.
        assertEquals("Product 7",
            reader.getStoredTranslation(new DictionaryTranslationKey(StorageTest.MODEL, "Товар 7"), en));
        // For a model key only the third item applies, and "Цена Стол" does not match it, so the
        // result is empty.
        assertEquals("",
            reader.getStoredTranslation(new DictionaryTranslationKey(StorageTest.MODEL, "Цена Стол"), en));
    }

    @Test
    void regexSettingsFileIsRecognised() throws Exception
    {
        IProject project = TestRuntime.createProject("RegEx");
        IFile file = project.getFile("rules_regex_en.yml");
        TestRuntime.writeFile(file, REGEX_FILE);

        // The id under which the regex settings content type is registered.
        IContentType regex = Platform.getContentTypeManager().getContentType("com.e1c.langtool.regexSettings");
        try (var in = file.getContents())
        {
            // findContentTypeFor looks at both the stream contents and the file name.
            assertEquals(regex, Platform.getContentTypeManager().findContentTypeFor(in, file.getName()));
        }
        // A plain storage settings text under a different .yml name does not get the regex type,
        // so the .yml extension alone does not select it.
        var other = new ByteArrayInputStream("read: [dictionary:common]\n".getBytes(StandardCharsets.UTF_8));
        assertNotEquals(regex, Platform.getContentTypeManager().findContentTypeFor(other, "settings.yml"));
    }
}
