/*
 * Stand-in for the host IDE: its description of a translating project, built by
 * HostTranslateProjectFactory from the project's languages.properties.
 */
package com.e1c.langtool.host;

import com.e1c.langtool.platform.AbstractTranslateProject;
import com.e1c.langtool.platform.ITranslatedProject;
import com.e1c.langtool.platform.ITranslatingProject;
import com.e1c.langtool.platform.TranslateLanguage;
import com.e1c.langtool.platform.TranslationOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * A translating project: the default language translates model and interface; the other languages
 * translate the interface, and the model too when listed as model languages.
 */
public class HostTranslatingProject
    extends AbstractTranslateProject
    implements ITranslatingProject
{
    /**
     * Holds a project's languages as read from languages.properties: the default language
     * translates model and interface, each listed language translates the interface and also joins
     * the model languages when it is in the model list, and each translated name becomes an inner
     * project that points back here and shares these lists. A code such as de is named German and
     * labelled German (de).
     */
    private final TranslateLanguage defaultLanguage;
    private final List<TranslateLanguage> interfaceLanguages = new ArrayList<>();
    private final List<TranslateLanguage> modelLanguages = new ArrayList<>();
    private final List<ITranslatedProject> translatedProjects = new ArrayList<>();

    HostTranslatingProject(IProject project, String defaultLanguage, String[] languages, String[] model,
        String[] translated)
    {
        super(project);
        this.defaultLanguage = language(defaultLanguage, TranslationOption.MODEL_AND_INTERFACE);
        List<String> modelCodes = Arrays.asList(model);
        for (String code : languages)
        {
            TranslateLanguage language = language(code,
                modelCodes.contains(code) ? TranslationOption.MODEL_AND_INTERFACE : TranslationOption.INTERFACE);
            interfaceLanguages.add(language);
            if (language.getOption() == TranslationOption.MODEL_AND_INTERFACE)
                modelLanguages.add(language);
        }
        for (String name : translated)
            translatedProjects.add(new HostTranslatedProject(name));
    }

    private static TranslateLanguage language(String code, TranslationOption option)
    {
        String name = new Locale(code).getDisplayLanguage(Locale.ENGLISH);
        return new TranslateLanguage(code, name, name + " (" + code + ")", option); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public boolean isTranslating()
    {
        return true;
    }

    @Override
    public TranslateLanguage getDefaultLanguage()
    {
        return defaultLanguage;
    }

    @Override
    public List<TranslateLanguage> getInterfaceLanguages()
    {
        return interfaceLanguages;
    }

    @Override
    public List<TranslateLanguage> getModelLanguages()
    {
        return modelLanguages;
    }

    @Override
    public List<ITranslatedProject> getTranslatedProjects()
    {
        return translatedProjects;
    }

    /**
     * A project that holds the translation of this one, found by its name.
     */
    private final class HostTranslatedProject
        extends AbstractTranslateProject
        implements ITranslatedProject
    {
        private final String name;

        HostTranslatedProject(String name)
        {
            super(ResourcesPlugin.getWorkspace().getRoot().getProject(name));
            this.name = name;
        }

        @Override
        public boolean isTranslated()
        {
            return true;
        }

        @Override
        public ITranslatingProject getSourceProject()
        {
            return HostTranslatingProject.this;
        }

        @Override
        public String getProjectName()
        {
            return name;
        }

        @Override
        public TranslateLanguage getDefaultLanguage()
        {
            return defaultLanguage;
        }

        @Override
        public List<TranslateLanguage> getInterfaceLanguages()
        {
            return interfaceLanguages;
        }
    }
}
