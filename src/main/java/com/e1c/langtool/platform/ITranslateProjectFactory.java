package com.e1c.langtool.platform;

import org.eclipse.core.resources.IProject;

/**
 * Describes the translating projects of one project nature. Contributed to the extension point
 * {@code com.e1c.langtool.translateProjectFactories} with a child {@code <nature id="...">} for each
 * nature it serves.
 */
public interface ITranslateProjectFactory
{
	/**
	 * @param project a project of a nature this factory serves that carries the translating nature
	 * @return its description, or {@code null} if it is not translating
	 */
	ITranslatingProject createTranslatingProject(IProject project);
}
