package com.e1c.langtool.platform;

import java.util.List;

import org.eclipse.core.resources.IProject;

/**
 * A project that is the translation of a translating project.
 */
public interface ITranslatedProject
{
	IProject getProject();

	/**
	 * @return {@code false} for a project that translates nothing
	 */
	boolean isTranslated();

	/**
	 * @return the translating project this project translates, {@code null} if none
	 */
	ITranslatingProject getSourceProject();

	/**
	 * @return the name of the translated project, empty if it translates nothing
	 */
	String getProjectName();

	TranslateLanguage getDefaultLanguage();

	List<TranslateLanguage> getInterfaceLanguages();
}
