package com.e1c.langtool.platform;

import org.eclipse.core.resources.IProject;

/**
 * Base of the translating and translated project descriptions: holds the workspace project. As it
 * stands it is neither translating nor translated; real descriptions override the flag they stand for.
 */
public abstract class AbstractTranslateProject
{
	private final IProject project;

	protected AbstractTranslateProject(IProject project)
	{
		this.project = project;
	}

	public IProject getProject()
	{
		return project;
	}

	public boolean isTranslating()
	{
		return false;
	}

	public boolean isTranslated()
	{
		return false;
	}
}
