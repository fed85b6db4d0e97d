/*
 * Stand-in for the online translation services that the host IDE contributes: a small provider that
 * does real work on its input, transliterating Russian (Cyrillic) text into English (Latin) letters.
 */
package com.e1c.langtool.host;

import com.e1c.langtool.external.IExternalTranslationProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Translates from "ru" to "en" by transliteration; other pairs give no translation.
 */
public class HostTranslitProvider
    implements IExternalTranslationProvider
{
    private static final String RU = "ru"; //$NON-NLS-1$
    private static final String EN = "en"; //$NON-NLS-1$
    private static final String CYRILLIC = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя"; //$NON-NLS-1$
    private static final String[] LATIN = {"a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y", "k", "l", "m", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$ //$NON-NLS-14$
        "n", "o", "p", "r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "shch", "", "y", "", "e", "yu", "ya"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$ //$NON-NLS-14$ //$NON-NLS-15$ //$NON-NLS-16$ //$NON-NLS-17$ //$NON-NLS-18$ //$NON-NLS-19$

    @Override
    public List<String> translate(String text, String sourceLanguage, String targetLanguage)
    {
        if (!RU.equals(sourceLanguage) || !EN.equals(targetLanguage))
            return List.of();
        StringBuilder result = new StringBuilder();
        for (char ch : text.toCharArray())
        {
            int index = CYRILLIC.indexOf(Character.toLowerCase(ch));
            if (index < 0)
            {
                result.append(ch);
            }
            else if (Character.isUpperCase(ch) && !LATIN[index].isEmpty())
            {
                result.append(Character.toUpperCase(LATIN[index].charAt(0))).append(LATIN[index].substring(1));
            }
            else
            {
                result.append(LATIN[index]);
            }
        }
        return List.of(result.toString());
    }

    @Override
    public Map<String, List<String>> translate(List<String> texts, String sourceLanguage, String targetLanguage)
    {
        Map<String, List<String>> result = new HashMap<>();
        for (String text : texts)
            result.put(text, translate(text, sourceLanguage, targetLanguage));
        return result;
    }

    @Override
    public Set<String> getLanguageCodes()
    {
        return Set.of(RU, EN);
    }

    @Override
    public Map<String, String> getLanguages(String localeId)
    {
        Locale locale = localeId == null ? Locale.ENGLISH : new Locale(localeId);
        return Map.of(RU, new Locale(RU).getDisplayLanguage(locale), EN, new Locale(EN).getDisplayLanguage(locale));
    }
}
