/*
 * Answers translation queries from COMMON (dictionary) storages through the lookups inherited from
 * AbstractStorageTranslationProvider. A context query resolves its target project and language
 * from the query's project, languages and feature settings, then looks up the feature value's
 * context key. A plain-text query scans every workspace project, builds a dictionary key from the
 * text, and collects the non-empty translations each project gives. A list of texts maps each text
 * to the plain-text result.
 */
package com.e1c.langtool.internal.storage;

import com.e1c.langtool.DictionaryTranslationKey;
import com.e1c.langtool.TranslationKey;
import com.e1c.langtool.common.Pair;
import com.e1c.langtool.common.StringUtils;
import com.e1c.langtool.platform.ITranslatingProject;
import com.e1c.langtool.platform.TranslateLanguage;
import com.e1c.langtool.query.IContextTranslationQuery;
import com.e1c.langtool.settings.CommonFeatureSettings;
import com.e1c.langtool.settings.FeatureSettings;
import com.e1c.langtool.storage.ITranslationStorageProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

public class DictionaryStorageTranslationProvider
        extends AbstractStorageTranslationProvider {

    /**
     * Free text has no feature of its own, so every key built from plain text shares these
     * placeholder settings.
     */
    private FeatureSettings defaultSettings = new CommonFeatureSettings(
            "unknown", //$NON-NLS-1$
            false, false, "unknown", //$NON-NLS-1$
            false, false, false, false);

    @Override
    public List<String> translate(IContextTranslationQuery query) {
        Pair<ITranslatingProject, TranslateLanguage> target = getTargetProjectAndLanguage(query.getProjectName(),
                query.getSourceLanguage(), query.getTargetLanguage(),
                query.getFeatureValue().getContextKey().getFeatureSettings());
        if (target == null) {
            // An unresolvable project or language pair gives an empty list, not null.
            return Collections.emptyList();
        } else {
            return translate(target.getKey().getProject(),
                    query.getFeatureValue().getContextKey(),
                    target.getValue(), ITranslationStorageProvider.Storage.Type.COMMON);
        }
    }

    @Override
    public List<String> translate(String text, String sourceLocale, String targetLocale) {
        List<String> result = new ArrayList<>();
        // Every workspace project is tried; a project for which no target is found is skipped.
        IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
        for (int i = 0; i < projects.length; ++i) {
            IProject project = projects[i];

            Pair<ITranslatingProject, TranslateLanguage> target = getTargetProjectAndLanguage(
                    project.getName(), sourceLocale, targetLocale,
                    null);
            if (target != null) {
                TranslationKey key = new DictionaryTranslationKey(defaultSettings, text);
                List<String> translation =
                        translate(target.getKey().getProject(), key, target.getValue(),
                                ITranslationStorageProvider.Storage.Type.COMMON);
                // Null and empty entries are dropped. For example, ["Save", ""] from one project
                // and ["Save"] from another give ["Save", "Save"], because duplicates across
                // projects are kept.
                translation.removeIf(StringUtils::isNullOrEmpty);
                if (!translation.isEmpty()) {
                    result.addAll(translation);
                }
            }
        }
        return result;
    }

    @Override
    public Map<String, List<String>> translate(List<String> texts, String sourceLocale, String targetLocale) {
        Map<String, List<String>> result = new HashMap<>();
        // Each text scans the whole workspace. A text repeated in the input is translated again
        // and its map entry overwritten with an equal result.
        texts.forEach(t -> {
            result.put(t, translate(t, sourceLocale, targetLocale));
        });
        return result;
    }

}
