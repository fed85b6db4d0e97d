/*
 * Null-object ITranslatingProject for a project without translation support: it has no default
 * language and reports empty model, interface and translated-project lists. Each list getter
 * returns a new ArrayList per call, so a caller that changes one affects no other caller.
 */
package com.e1c.langtool.internal.platform;

import com.e1c.langtool.platform.AbstractTranslateProject;
import com.e1c.langtool.platform.ITranslatedProject;
import com.e1c.langtool.platform.ITranslatingProject;
import com.e1c.langtool.platform.TranslateLanguage;
import com.google.common.collect.Lists;

import java.util.List;

import org.eclipse.core.resources.IProject;

public final class NonTranslatingProject extends AbstractTranslateProject implements ITranslatingProject
{
	
	public NonTranslatingProject(IProject project)
	{
		super(project);
	}
	
	@Override
	public TranslateLanguage getDefaultLanguage()
	{
		return null;
	}
	
	@Override
	public List<TranslateLanguage> getModelLanguages()
	{
		return Lists.newArrayList();
	}
	
	@Override
	public List<TranslateLanguage> getInterfaceLanguages()
	{
		return Lists.newArrayList();
	}
	
	@Override
	public List<ITranslatedProject> getTranslatedProjects()
	{
		return Lists.newArrayList();
	}
	
}
