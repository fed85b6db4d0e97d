package com.e1c.langtool.platform;

import com._1c.g5.wiring.IManagedService;

import org.eclipse.core.resources.IProject;

/**
 * Tells which translating project a project translates.
 */
public interface ITranslatedProjectManager
	extends IManagedService
{
	/**
	 * @return the translated project, or a placeholder that is not translated, never {@code null}
	 */
	ITranslatedProject getProject(IProject project);

	/**
	 * @return the translated project of the workspace project with this name, never {@code null}
	 */
	ITranslatedProject getProject(String projectName);
}
