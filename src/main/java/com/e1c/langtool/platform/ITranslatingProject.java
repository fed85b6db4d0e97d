package com.e1c.langtool.platform;

import java.util.List;

import org.eclipse.core.resources.IProject;

/**
 * A project whose strings are translated: its source (default) language, the languages it is
 * translated into, and the projects that hold its translations.
 */
public interface ITranslatingProject
{
	IProject getProject();

	/**
	 * @return {@code false} for a project that is not set up for translation
	 */
	boolean isTranslating();

	/**
	 * @return the language the project is written in, {@code null} if it is not translating
	 */
	TranslateLanguage getDefaultLanguage();

	/**
	 * @return the languages the interface strings are translated into
	 */
	List<TranslateLanguage> getInterfaceLanguages();

	/**
	 * @return the languages the model strings are translated into
	 */
	List<TranslateLanguage> getModelLanguages();

	/**
	 * @return the translated projects built from this project
	 */
	List<ITranslatedProject> getTranslatedProjects();
}
