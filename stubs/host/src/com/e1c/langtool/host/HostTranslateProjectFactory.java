/*
 * Stand-in for the host IDE: the translate-project factory of its project nature. The IDE keeps a
 * project's languages in its own model; here they come from the plain file languages.properties at
 * the project's root.
 */
package com.e1c.langtool.host;

import com.e1c.langtool.platform.ITranslateProjectFactory;
import com.e1c.langtool.platform.ITranslatingProject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Reads {@code languages.properties} of the project:
 *
 * <pre>
 * default=ru            the language the project is written in
 * languages=en,de       the languages it is translated into
 * model=en              those of them that translate the model strings too (optional)
 * translated=P_en       names of the projects that are its translations (optional)
 * </pre>
 *
 * A project without the file, or without a default language, is not translating.
 */
public class HostTranslateProjectFactory
    implements ITranslateProjectFactory
{
    static final String LANGUAGES_FILE = "languages.properties"; //$NON-NLS-1$

    @Override
    public ITranslatingProject createTranslatingProject(IProject project)
    {
        IFile file = project.getFile(LANGUAGES_FILE);
        if (!file.exists())
            return null;
        Properties properties = new Properties();
        try (InputStream in = file.getContents(true))
        {
            properties.load(in);
        }
        catch (IOException | CoreException e)
        {
            return null;
        }
        String defaultLanguage = properties.getProperty("default", "").trim(); //$NON-NLS-1$ //$NON-NLS-2$
        if (defaultLanguage.isEmpty())
            return null;
        return new HostTranslatingProject(project, defaultLanguage, list(properties, "languages"), //$NON-NLS-1$
            list(properties, "model"), list(properties, "translated")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private static String[] list(Properties properties, String key)
    {
        String value = properties.getProperty(key, "").trim(); //$NON-NLS-1$
        return value.isEmpty() ? new String[0] : value.split("\\s*,\\s*"); //$NON-NLS-1$
    }
}
