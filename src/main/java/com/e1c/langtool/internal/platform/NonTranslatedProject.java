/*
 * Null-object ITranslatedProject for a project that no translating project claims as its
 * translation: no default language, no source project, no interface languages and an empty project
 * name. TranslatedProjectManager caches one for each such project so the lookup is not repeated.
 */
package com.e1c.langtool.internal.platform;

import com.e1c.langtool.platform.AbstractTranslateProject;
import com.e1c.langtool.platform.ITranslatedProject;
import com.e1c.langtool.platform.ITranslatingProject;
import com.e1c.langtool.platform.TranslateLanguage;
import com.google.common.collect.Lists;

import java.util.List;

import org.eclipse.core.resources.IProject;

public final class NonTranslatedProject extends AbstractTranslateProject implements ITranslatedProject
{
	
	public NonTranslatedProject(IProject project)
	{
		super(project);
	}
	
	@Override
	public TranslateLanguage getDefaultLanguage()
	{
		return null;
	}
	
	@Override
	public ITranslatingProject getSourceProject()
	{
		return null;
	}
	
	@Override
	public List<TranslateLanguage> getInterfaceLanguages()
	{
		return Lists.newArrayList();
	}

	@SuppressWarnings("nls")
	@Override
	public String getProjectName()
	{
		return ""; //$NON-NLS-1$
	}
}
