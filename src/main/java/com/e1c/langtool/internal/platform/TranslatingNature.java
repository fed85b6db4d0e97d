package com.e1c.langtool.internal.platform;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

/**
 * The nature {@code com.e1c.langtool.TranslatingNature}, which marks a project as translating. It
 * configures nothing: {@link TranslatingProjectManager} adds and removes it, and the project's own
 * nature tells its languages.
 */
public class TranslatingNature implements IProjectNature
{
	private IProject project;

	@Override
	public void configure()
	{
		// nothing to configure
	}

	@Override
	public void deconfigure()
	{
		// nothing to deconfigure
	}

	@Override
	public IProject getProject()
	{
		return project;
	}

	@Override
	public void setProject(IProject project)
	{
		this.project = project;
	}
}
